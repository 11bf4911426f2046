package com.obdelio.xml.resolve;

import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;

import org.apache.xml.resolver.Catalog;
import org.apache.xml.resolver.CatalogManager;
import org.apache.xml.resolver.tools.CatalogResolver;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * A place for centralising the management of XML catalogs and for the
 * default implementations of the javax.xml.transform.URIResolver and
 * org.xml.sax.EntityResolver interfaces based on these catalogs.
 */
public final class XMLCatalogs {
    private static final URL[] NO_URLS = {};

    private static URL[] urls = NO_URLS;

    private static CatalogResolver catalogResolver;

    private XMLCatalogs() {
    }

    static {
        // Unless configured, JAXP's SAX parser is XP's factory (over the JDK's parser), not the
        // Aelfred that saxon.jar declares as a service, which Batik's SVG loading cannot use.
        if (System.getProperty("javax.xml.parsers.SAXParserFactory") == null) {
            System.setProperty("javax.xml.parsers.SAXParserFactory",
                               com.jclark.xml.jaxp.SAXParserFactoryImpl.class.getName());
        }

        // Initialize the XML catalogs from the "xml.catalog.files" system
        // property and store back the normalized list.

        String xmlCatalogFiles = System.getProperty("xml.catalog.files");
        // A list that fails to load is ignored. Otherwise the property is rewritten as the
        // converted URLs joined by ';'. If nothing converted, the original value is kept.
        if (xmlCatalogFiles != null && xmlCatalogFiles.length() > 0) {
            try {
                XMLCatalogs.setList(xmlCatalogFiles);

                xmlCatalogFiles = XMLCatalogs.getList();
                if (xmlCatalogFiles != null && xmlCatalogFiles.length() > 0) {
                    System.setProperty("xml.catalog.files", xmlCatalogFiles);
                }
            } catch (MalformedURLException ignored) {
            } catch (IOException ignored) {
            }
        }
    }

    /**
       Splits <code>catalog</code> at semicolon signs. Each non-empty
       component is converted to a URL or to a file URL. Components
       which cannot be converted are silently ignored.

       <p>This method is thread safe.
     */
    public static void setList(String catalog)
        throws MalformedURLException, IOException
    {
        // A null or blank list memorizes no catalogs. The trim inside the condition also means the
        // split below works on the trimmed string.
        if (catalog == null ||
            (catalog = catalog.trim()).length() == 0) {
            XMLCatalogs.set(NO_URLS);
            return;
        }

        ArrayList urls = new ArrayList();

        String[] components = StringUtil.split(catalog, ';');
        for (int i = 0; i < components.length; ++i) {
            String component = components[i].trim();
            if (component.length() == 0) {
                continue;
            }

            URL url = URLUtil.urlOrFile(component);
            if (url != null) {
                urls.add(url);
            }
        }

        // The zero-length URL[] gives the result its type. When no component converted, NO_URLS
        // itself comes back.
        XMLCatalogs.set((URL[])urls.toArray(NO_URLS));
    }

    /**
       Gets the XML catalogs previously memorized with a call to
       setList(). In this case, the returned string is a semicolon-separated
       list of URLs/files.

       <p>If <code>set()</code> was used to memorize an empty
       XML catalog, this method returns the empty string.

       <p>This method is thread safe.
     */
    public static String getList() {
        StringBuilder catalog = new StringBuilder();

        URL[] urls = XMLCatalogs.get();
        for (int i = 0; i < urls.length; ++i) {
            if (i > 0) {
                catalog.append(';');
            }
            catalog.append(urls[i]);
        }

        return catalog.toString();
    }

    /**
       Memorizes the specified array of XML catalog URLs.

       <p>null is synonym of an empty array.

       <p>This method is thread safe.
     */
    public static void set(URL[] urls) {
        if (urls == null) {
            urls = NO_URLS;
        }

        // The caller's array is stored without a copy, so changing it later changes the memorized
        // list.
        synchronized (XMLCatalogs.class) {
            XMLCatalogs.urls = urls;
            // Dropping the resolver makes getCatalogResolver rebuild it from the new URLs on its
            // next call. Entries added by addRewriteURIEntry are lost at that point.
            XMLCatalogs.catalogResolver = null;
        }
    }

    /**
       Gets the XML catalogs previously memorized with a call to
       setList() or set().

       <p>An empty array means an empty catalog.

       <p>This method is thread safe.
     */
    public static URL[] get() {
        synchronized (XMLCatalogs.class) {
            // This returns the internal array itself, so callers must not modify it.
            return XMLCatalogs.urls;
        }
    }

    /**
       Gets the CatalogResolver built from the memorized XML catalogs.

       <p>This method is thread safe.
     */
    public static CatalogResolver getCatalogResolver() {
        synchronized (XMLCatalogs.class) {
            if (catalogResolver == null) {
                CatalogManager cm = new CatalogManager();

                cm.setIgnoreMissingProperties(true);

                // Each resolver gets its own Catalog, so rewrite entries added later do not go
                // into a shared static catalog.
                cm.setUseStaticCatalog(false);

                cm.setPreferPublic(true);

                // A value of -1 means unset. Only positive values reach the CatalogManager, and a
                // non-numeric property leaves the value at -1.
                int verbosity = -1;

                String tmp = System.getProperty("XXE_CATALOG_RESOLVER_VERBOSITY");
                if (tmp != null && (tmp = tmp.trim()).length() > 0) {
                    try {
                        verbosity = Integer.parseInt(tmp);
                    } catch (NumberFormatException ignored) {
                    }
                }

                if (verbosity > 0) {
                    cm.setVerbosity(verbosity);
                }

                catalogResolver = new CatalogResolver(cm);
                Catalog catalog = catalogResolver.getCatalog();

                // The URL array is read while holding the class lock that set() also uses, so the
                // resolver always matches the list it was built from.
                for (int i = 0; i < urls.length; ++i) {
                    URL url = urls[i];

                    try {
                        catalog.parseCatalog(url);
                    } catch (IOException e) {
                        // An IOException, such as a missing or unreadable catalog, is only
                        // reported at verbosity 10 or more. Any other parse failure is always
                        // printed.
                        if (verbosity >= 10) {
                            System.err.println("Cannot parse XML catalog '" + url + "':\n" +
                                ThrowableUtil.reason(e));
                        }
                    } catch (Exception e) {
                        System.err.println("Cannot parse XML catalog '" + url + "':\n" +
                            ThrowableUtil.detailedReason(e));
                    }
                }
            }

            return catalogResolver;
        }
    }

    /**
       This method allows to add an entry in the XML catalog like this:
       <p><code>&lt;rewriteURI uriStartString="<i>uriStartString</i>"
       rewritePrefix="<i>rewritePrefix</i>" /&gt;</code>
     */
    public static void addRewriteURIEntry(String uriStartString,
        String rewritePrefix) {
        // The entry goes only into the current resolver's Catalog and is discarded when set() or
        // setList() replaces that resolver.
        CatalogResolver cr = XMLCatalogs.getCatalogResolver();
        Catalog catalog = cr.getCatalog();

        StringBuilder xmlCatalog = new StringBuilder();
        xmlCatalog.append("<?xml version='1.0' ?>\n");
        xmlCatalog.append("<catalog");
        xmlCatalog.append(" xmlns='urn:oasis:names:tc:entity:xmlns:xml:catalog'");
        xmlCatalog.append(" prefer='public'>\n");

        xmlCatalog.append("<rewriteURI");
        xmlCatalog.append(" uriStartString='");
        // Values are escaped before going inside the single-quoted attributes.
        XMLText.escapeXML(uriStartString, xmlCatalog);
        xmlCatalog.append("'");
        xmlCatalog.append(" rewritePrefix='");
        XMLText.escapeXML(rewritePrefix, xmlCatalog);
        xmlCatalog.append("'");
        xmlCatalog.append(" />\n");

        xmlCatalog.append("</catalog>\n");

        try {
            // The XML declaration names no encoding, so the parser reads the bytes as UTF-8, which
            // matches this conversion.
            byte[] bytes = xmlCatalog.toString().getBytes("UTF-8");
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);

            catalog.parseCatalog("application/xml", in);
            in.close();
        } catch (Exception e) {
            System.err.println("Internal error: cannot add rewriteURI entry");
            System.err.println("uriStartString='" + uriStartString + "'" +
                " rewritePrefix='" + rewritePrefix + "':");
            System.err.println("--------------------------------------------");
            e.printStackTrace();
            System.err.println("--------------------------------------------");
        }
    }

    /**
       Resolves a possibly relative <b>href</b> and/or a <b>href</b> which
       is possibly not a valid URL but an XML catalog entry, into a URL
       which can be used to open a connection to.
     */
    public static URL resolveURI(String href, URL base) throws MalformedURLException {
        // A catalog match is used as it is. Only an unmatched href is resolved against base.
        String resolved = XMLCatalogs.resolveURI(href);
        if (resolved != null) {
            return URLUtil.createURL(resolved);
        } else {
            return URLUtil.createURL(base, href);
        }
    }

    /**
       Resolves <b>href</b> using the XML catalogs. Returns null if
       <b>href</b> cannot be resolved this way.
     */
    public static String resolveURI(String href) {
        String systemId;
        String fragment;

        //>>> Special case: <tag href="#id"/> or <tag href="#"/>
        int n = href.lastIndexOf('#');
        // The fragment is split off before the catalog lookup and appended again afterwards. For
        // example, "doc.xml#sec" gives systemId "doc.xml" and fragment "#sec". A bare "#" gives an
        // empty systemId. A null href throws NullPointerException.
        if (n >= 0) {
            systemId = href.substring(0, n);
            fragment = href.substring(n); // can be empty.
        } else {
            systemId = href;
            fragment = null;
        }

        String resolved = null;

        CatalogResolver cr = XMLCatalogs.getCatalogResolver();

        try {
            Catalog catalog = cr.getCatalog();
            resolved = catalog.resolveURI(systemId);
        } catch (MalformedURLException ignored) {
        } catch (IOException ignored) {
        }

        if (resolved != null) {
            if (fragment != null) {
                return resolved + fragment;
            } else {
                return resolved;
            }
        } else {
            return null;
        }
    }

    /**
       Gets the org.xml.sax.EntityResolver implementation for the
       application.
     */
    public static EntityResolver getEntityResolver() {
        synchronized (XMLCatalogs.class) {
            // These are lazy singletons that keep no state of their own, so every caller shares
            // one instance.
            if (entityResolver == null) {
                entityResolver = new EntityResolverImpl();
            }

            return entityResolver;
        }
    }

    private static EntityResolver entityResolver;

    static final class EntityResolverImpl implements EntityResolver {
        EntityResolverImpl() {
        }

        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // The current resolver is fetched on every call, so catalog changes take effect
            // without creating a new EntityResolver.
            String resolved = XMLCatalogs.getCatalogResolver().
                getResolvedEntity(publicId, systemId);

            if (resolved == null) {
                // Returning null lets the parser open systemId itself.
                return null;
            } else {
                String tmp = URIComponent.encode(resolved);

                InputSource source = new InputSource(tmp);
                // The public ID is kept on the source, and only the resolved system ID is encoded.
                source.setPublicId(publicId);
                return source;
            }
        }
    }

    /**
       Gets the javax.xml.transform.URIResolver implementation for the
       application.
     */
    public static URIResolver getURIResolver() {
        synchronized (XMLCatalogs.class) {
            if (uriResolver == null) {
                uriResolver = new URIResolverImpl();
            }

            return uriResolver;
        }
    }

    private static URIResolver uriResolver;

    static final class URIResolverImpl implements URIResolver {
        URIResolverImpl() {
        }

        @Override
        public Source resolve(String href, String base)
            throws TransformerException {
            String systemId;
            String fragment;

            //>>> Special case: href="#id" or href="#"
            int n = href.lastIndexOf('#');
            if (n >= 0) {
                systemId = href.substring(0, n);
                fragment = href.substring(n); // can be empty.
            } else {
                systemId = href;
                fragment = null;
            }

            String resolved;

            // The lookup uses href without its fragment. In the fallback below, the whole href is
            // encoded, so the fragment is carried inside the URL.
            String tmp = XMLCatalogs.resolveURI(systemId);
            if (tmp != null) {
                resolved = URIComponent.encode(tmp);
                if (fragment != null) {
                    resolved = resolved + fragment;
                }
            } else {
                tmp = URIComponent.encode(href);

                URL url = null;

                try {
                    url = new URL(tmp);
                } catch (MalformedURLException ignored) {
                }

                // An href that already forms an absolute URL ignores base. A malformed base throws
                // only when it is actually needed.
                if (url == null && base != null) {
                    base = URIComponent.encode(base);

                    URL urlBase;

                    try {
                        urlBase = new URL(base);
                    } catch (MalformedURLException e) {
                        throw new TransformerException("'" + base + "' malformed URL");
                    }

                    // An empty href refers to the base document itself.
                    if (tmp.length() == 0) {
                        url = urlBase;
                    } else {
                        try {
                            url = new URL(urlBase, tmp);
                        } catch (MalformedURLException ignored) {
                        }
                    }
                }

                if (url == null) {
                    tmp = "'" + tmp + "' malformed URL";
                    if (base != null) {
                        tmp += " (even with base '" + base + "')";
                    }
                    throw new TransformerException(tmp);
                }

                resolved = url.toExternalForm();
                // fragment is in "resolved."
            }

            SAXSource source = new SAXSource();
            InputSource input = new InputSource(resolved);
            source.setInputSource(input);

            XMLReader reader = null;
            // If no parser can be created, the SAXSource has no reader and the transformer uses
            // its own. Entities in the loaded document are then not resolved through the catalogs.
            try {
                SAXParser parser = XMLUtil.newSAXParser();
                reader = parser.getXMLReader();
                // This makes entities inside the loaded document resolve through the catalogs too.
                reader.setEntityResolver(getEntityResolver());
            } catch (Throwable ignored) {
            }

            if (reader != null) {
                source.setXMLReader(reader);
            }

            return source;
        }
    }
}
