/*
 * Holds a process-wide list of XML catalog URLs and a resolver built from them on first use. The
 * static block loads the list from the xml.catalog.files property. set and setList replace the
 * list and discard the resolver, so the next lookup rebuilds it from the new list. resolveEntity
 * and resolveURI ask the catalogs first and fall back to resolving against a base URL.
 */
package com.obdelio.xmledit.xmlutil;

import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.transform.URIResolver;

import org.apache.xml.resolver.Catalog;
import org.apache.xml.resolver.CatalogManager;
import org.apache.xml.resolver.tools.CatalogResolver;
import org.xml.sax.EntityResolver;

public final class XMLCatalogs {
    private final static URL[] NO_URLS = new URL[0];
    private static URL[] urls = NO_URLS;
    private static CatalogResolver catalogResolver = null;

    static {
        // Picks a default SAX parser factory class only when none is configured, leaving an
        // explicit property untouched.
        if (System.getProperty("javax.xml.parsers.SAXParserFactory") == null) {
            System.setProperty("javax.xml.parsers.SAXParserFactory", "com.jclark.xml.jaxp.SAXParserFactoryImpl");
        }

        String catalogFiles = null;

        try {
            // Errors while reading the property list are ignored, leaving urls empty.
            catalogFiles = System.getProperty("xml.catalog.files");
            setList(catalogFiles);
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }
    }

    public static void set(URL[] catalogs) {
        if (catalogs == null) {
            catalogs = NO_URLS;
        }
        urls = catalogs;

        // Dropping the resolver forces getCatalogResolver to parse the new catalogs on next use.
        catalogResolver = null;
    }

    public static URL[] get() {
        return urls;
    }

    public static void setList(String catalogList) throws MalformedURLException, IOException {
        if (catalogList == null ||
            (catalogList = catalogList.trim()).length() == 0) {
            set(NO_URLS);
        } else {
            String[] s = StringUtil.split(catalogList, ';');

            ArrayList catalogs = new ArrayList();

            // Entries are trimmed and empty ones skipped, so "x;;y" yields at most two catalogs.
            for (int i = 0; i < s.length; ++i) {
                String c = s[i].trim();
                if (c.length() == 0) {
                    continue;
                }

                URL url = null;
                try {
                    // An entry that is not a valid URL is tried as a file path; one that converts
                    // to neither is dropped.
                    url = new URL(c);
                } catch (MalformedURLException e) {
                    url = null;
                }
                if (url == null) {
                    url = FileUtil.fileToURL(c);
                }

                if (url != null) {
                    catalogs.add(url);
                }
            }

            set((URL[])catalogs.toArray(NO_URLS));
        }
    }

    public static String getList() {
        StringBuffer b = new StringBuffer();

        for (int i = 0; i < urls.length; ++i) {
            if (i > 0) {
                b.append(';');
            }

            b.append(urls[i]);
        }

        return b.toString();
    }

    /**
     * Resolves an entity using the XML catalogs, falling back to
     * systemIdentifier resolved against base.
     **/
    public static URL resolveEntity(String publicId, String systemIdentifier, URL base) throws MalformedURLException {
        // Called for its side effect of building catalogResolver, which the next line reads
        // directly.
        getCatalogResolver();
        String resolvedId =
        catalogResolver.getResolvedEntity(publicId, systemIdentifier);

        // With no catalog match, systemIdentifier is resolved against base as a relative
        // reference.
        return (resolvedId != null) ?
               new URL(resolvedId) :
               new URL(base, systemIdentifier);
    }

    public static URL resolveURI(String uri, URL base) throws MalformedURLException {
        getCatalogResolver();

        // Handle fragment.
        int i = uri.lastIndexOf('#');
        String noFragment;
        String fragment;

        // Catalogs map URIs without fragments, so the part from the last '#' is split off and
        // re-attached: "doc.xml#sec" resolved to R becomes R#sec.
        if (i >= 0) {
            noFragment = uri.substring(0, i);
            fragment = uri.substring(i);
        } else {
            noFragment = uri;
            fragment = null;
        }

        String resolvedUri = null;

        try {
            resolvedUri = catalogResolver.getCatalog().resolveURI(noFragment);
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }

        if (resolvedUri != null) {
            if (fragment != null) {
                return new URL(
                new StringBuffer().
                append(resolvedUri).
                append(fragment).toString());
            } else {
                return new URL(resolvedUri);
            }
        } else {
            // The fallback resolves the full uri, fragment included, against base.
            return new URL(base, uri);
        }
    }

    public static EntityResolver getEntityResolver() {
        return getCatalogResolver();
    }

    public static URIResolver getURIResolver() {
        return getCatalogResolver();
    }

    private static CatalogResolver getCatalogResolver() {
        if (catalogResolver == null) {
            // Set before the resolver is created, so the catalog manager does not complain about a
            // missing properties file.
            CatalogManager.getStaticManager().setIgnoreMissingProperties(true);
            catalogResolver = new CatalogResolver(/*namespaceAware*/true);

            Catalog c = catalogResolver.getCatalog();

            for (int i = 0; i < urls.length; ++i) {
                String url = urls[i].toString();

                try {
                    // Each catalog is parsed separately; I/O and URL errors are skipped silently
                    // and others are reported on standard error, so one bad catalog does not stop
                    // the rest.
                    c.parseCatalog(url);
                } catch (MalformedURLException e) {
                } catch (IOException e) {
                } catch (Exception e) {
                    System.err.println("Cannot parse XML catalog '" + url + "':\n"
                    + MiscUtil.detailedReason(e));
                }
            }
        }

        return catalogResolver;
    }
}
