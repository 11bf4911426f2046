/*
 * Looks up localized messages in XML properties resources, choosing the language from the nearest
 * lang or xml:lang attribute on an element or its ancestors. getMessage tries names derived from
 * the base name by addLang, from the most specific to none, and getProperties loads each name only
 * once into a shared cache. Loading first asks the resolver for the file under the xsl directory,
 * or under the EBOOKC_XSL_DIR directory when that property is set, and otherwise uses a resource
 * relative to baseClass.
 */
package com.obdelio.ebookc.process;

import com.obdelio.domutil.DOMUtil;
import com.obdelio.domutil.Resolver;
import com.obdelio.util.LocaleUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

import org.w3c.dom.Element;

public final class ResourceUtil {
    /**
     * For base name "msg.xml" and lang "fr-CA" the order tried is msg_fr-CA.xml, then msg_fr.xml,
     * then msg.xml, then defaultValue. When foundLang is given, it receives the language of the
     * file that held the key, "en" for the base file, or null when the default was returned. An
     * element with no lang anywhere above it is treated as "en".
     */
    public static String getMessage(String key, Element elem, String defaultValue,
                                    String resourceBasename, Resolver resolver,
                                    Class<?> baseClass, String[] foundLang) {
        String message = null;

        String lang = lookupLang(elem);
        if (lang == null) {
            lang = "en";
        }

        String[] langParts = new String[2];
        String lang2 = LocaleUtil.normalizeLang(lang, langParts);

        // The regional file is only tried when normalizeLang left a second part in langParts.
        if (langParts[1] != null) {
            String resource = addLang(resourceBasename, langParts);
            Properties props = getProperties(resource, resolver, baseClass);
            message = props.getProperty(key);
            if (message != null && foundLang != null) {
                foundLang[0] = lang2;
            }
        }

        if (message == null) {
            // Clearing the second part makes addLang build the language-only name.
            langParts[1] = null;
            String resource = addLang(resourceBasename, langParts);
            Properties props = getProperties(resource, resolver, baseClass);
            message = props.getProperty(key);
            if (message != null && foundLang != null) {
                foundLang[0] = langParts[0];
            }
        }
	
        if (message == null) {
            Properties props = getProperties(resourceBasename, resolver, baseClass);
            message = props.getProperty(key);
            if (message != null && foundLang != null) {
                foundLang[0] = "en";
            }
        }

        if (message == null) {
            message = defaultValue;
            if (foundLang != null) {
                foundLang[0] = null;
            }
        }

        return message;
    }
    
    /**
     * Inserts "_" plus lang[0], and "-" plus lang[1] when present, before the last dot:
     * {"fr","CA"} turns "msg.xml" into "msg_fr-CA.xml". A name with no dot, a leading dot or a
     * trailing dot is returned unchanged.
     */
    private static String addLang(String resourceBasename, String[] lang) {
        assert lang.length == 2;

        int pos = resourceBasename.lastIndexOf('.');
        if (pos > 0 &&
            pos < (resourceBasename.length() - 1)) {

            StringBuilder buf = new StringBuilder();
            buf.append(resourceBasename.substring(0, pos));
            buf.append('_');
            buf.append(lang[0]);
            if (lang[1] != null) {
                buf.append('-');
                buf.append(lang[1]);
            }
            buf.append(resourceBasename.substring(pos));

            resourceBasename = buf.toString();
        }

        return resourceBasename;
    }
    
    private static Properties getProperties(String resourceBasename, Resolver resolver,
                                            Class<?> baseClass) {
        // A name that fails to load is cached as an empty Properties, so each name is read at most
        // once and later lookups simply find no key.
        synchronized (resToProps) {
            Properties props = resToProps.get(resourceBasename);
            if (props == null) {
                props = new Properties();                
                try {
                    loadProperties(props, resourceBasename, resolver, baseClass);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                resToProps.put(resourceBasename, props);
            }

            return props;
        }
    }

    /**
     * Tries the XSL resource URL first, then baseClass.getResource with the raw base name. The
     * content is read with loadFromXML, so resources must use the XML properties format. Returns
     * true only when a stream was opened and parsed, and the stream is closed even when parsing
     * throws.
     */
    private static boolean loadProperties(Properties props, String resourceBasename,
                                          Resolver resolver, Class<?> baseClass)
                                          throws IOException {
        boolean resourceWasFound = false;
        InputStream in = null;

        URL url = getXSLResource(resourceBasename, resolver);
        if (url != null) {
            try {
                in = URLUtil.openStreamNoCache(url);
            } catch (Exception ignored) {
            }
        }

        if (in == null && baseClass != null) {
            String basename = URIComponent.getRawBaseName(resourceBasename);
            if (basename != null) {
                url = baseClass.getResource(basename);
                if (url != null) {
                    try {
                        in = URLUtil.openStreamNoCache(url);
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        
        if (in != null) {
            in = new BufferedInputStream(in, 64*1024);
            try {
                props.loadFromXML(in);
                resourceWasFound = true;
            } finally {
                in.close();
            }
        }

        return resourceWasFound;
    }
    
    /**
     * Shared by all callers and guarded by synchronizing on the map itself. Entries are keyed only
     * by resource name, so the resolver and baseClass of the first lookup decide what is cached
     * for that name.
     */
    private static final HashMap<String, Properties> resToProps = new HashMap<String, Properties>();

    /**
     * The nearest element carrying a language wins, so a lang on a child overrides one on its
     * ancestors; returns null when none is found up to the root.
     */
    public static String lookupLang(Element elem) {
        for (; elem != null; elem = DOMUtil.getParentElement(elem)) {
            String lang = getLang(elem);
            if (lang != null) {
                return lang;
            }
        }

        return null;
    }

    /**
     * An unqualified lang attribute takes precedence over xml:lang; empty values count as absent.
     */
    public static String getLang(Element elem) {
        String lang = DOMUtil.getNonEmptyAttribute(elem, null, "lang");
        if (lang == null) {
            lang = DOMUtil.getNonEmptyAttribute(elem, "http://www.w3.org/XML/1998/namespace", "lang");
        }

        return lang;
    }

    // When system property EBOOKC_XSL_DIR is set, resources are looked up
    // in that directory instead of "ebookc-home:xsl/".
    public static URL getXSLResource(String file, Resolver resolver) {
        URL url = null;

        String dir = System.getProperty("EBOOKC_XSL_DIR");
        // A blank property value is treated as unset, and any failure to build the URL below
        // leaves the result null.
        if (dir != null &&
            (dir = dir.trim()).length() > 0) {

            try {
                URL uri = URLUtil.urlOrFile(dir, true, true, null);
                url = URLUtil.createURL(uri, file);
            } catch (Exception ignored) {
            }
        } else {
            url = getResource("xsl/" + file, resolver);
        }

        return url;
    }

    /**
     * Resolves file under the "ebookc-home:" scheme through the resolver. Returns null without a
     * resolver, when the resolver returns null, or when the result cannot be turned into a URL.
     */
    public static URL getResource(String file, Resolver resolver) {
        URL url = null;

        if (resolver != null) {
            String uri = resolver.resolveURI("ebookc-home:" + file);
            if (uri != null) {
                try {
                    url = URLUtil.createURL(uri);
                } catch (Exception ignored) {
                }
            }
        }

        return url;
    }

}
