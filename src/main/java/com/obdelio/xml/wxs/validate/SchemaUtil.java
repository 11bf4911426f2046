/*
 * Static helpers for schema loading: listing the target namespaces of a schema, reading an
 * element's xsi:schemaLocation and xsi:noNamespaceSchemaLocation hints into namespace/URL pairs,
 * and merging lists of source URLs without repeats.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.util.LinearHashtable;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.load.NamespaceURLPair;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.util.XMLText;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Utility methods.
 */
public final class SchemaUtil
{
    // schema may be an WXSchema or a MultiWXSchema.
    public static Namespace[] getTargetNamespaces(Schema schema)
    {
        // A WXSchema yields its single target namespace, a MultiWXSchema its list, and any other
        // schema an empty array.
        if (schema instanceof WXSchema) {
            return new Namespace[] {
                ((WXSchema) schema).getTargetNamespace()
            };
        } else if (schema instanceof MultiWXSchema) {
            return ((MultiWXSchema) schema).getTargetNamespaces();
        } else {
            return new Namespace[] {
            };
        }
    }

    public static NamespaceURLPair[] getSchemaLocations(Document doc)
        throws MalformedURLException
    {
        return getSchemaLocations(doc.getRootElement());
    }

    public static NamespaceURLPair[] getSchemaLocations(Element e)
        throws MalformedURLException
    {
        // Only the attributes of e itself are read, and relative locations are resolved against
        // e's source URL.
        URL docURL = e.getSourceURL();
        LinearHashtable schemaLocations = new LinearHashtable();

        addSchemaLocations(e, docURL, schemaLocations);

        NamespaceURLPair[] pairs = new NamespaceURLPair[schemaLocations.size()];
        schemaLocations.copyElementsInto(pairs);

        return pairs;
    }

    private static void addSchemaLocations(Element documentElement,
                                           URL docURL,
                                           LinearHashtable schemaLocations)
        throws MalformedURLException
    {
        String value = documentElement.getAttribute
                           (Name.XSI_SCHEMA_LOCATION);

        if (value != null) {
            String[] tokens = XMLText.splitList(value);

            // Tokens are taken as namespace/location pairs and an odd trailing token is dropped;
            // for example, 5 tokens give n = 4 and two pairs.
            int n = 2 * (tokens.length / 2);
            for (int i = 0; i < n; i += 2) {
                Namespace ns = Namespace.get(tokens[i]);
                // The location is resolved through the XML catalogs, relative to docURL.
                URL url = XMLCatalogs.resolveURI(tokens[i+1], docURL);

                NamespaceURLPair pair = new NamespaceURLPair(ns, url);
                schemaLocations.put(pair.namespace, pair);
            }
        }

        value = documentElement.getAttribute
                    (Name.XSI_NO_NAMESPACE_SCHEMA_LOCATION);

        if (value != null) {
            URL url = XMLCatalogs.resolveURI(value.trim(), docURL);

            NamespaceURLPair pair = new NamespaceURLPair(Namespace.NONE, url);
            // The no-namespace hint is stored under Namespace.NONE, after the schemaLocation pairs
            // have been added.
            schemaLocations.put(pair.namespace, pair);
        }
    }

    /**
     * Returns one argument unchanged when the other is null or empty; otherwise returns the old
     * URLs in order followed by each new URL not found among them. Example: old [A,B] and new
     * [B,C] fill a 4-slot array up to n = 3, which is then trimmed to [A,B,C]. New URLs are
     * compared only against the old ones, so a repeat within newURLs is kept.
     */
    public static final URL[] mergeURLs(URL[] oldURLs, URL[] newURLs)
    {
        if (oldURLs == null || oldURLs.length == 0) {
            return newURLs;
        } else if (newURLs == null || newURLs.length == 0) {
            return oldURLs;
        }

        URL[] urls = new URL[oldURLs.length + newURLs.length];
        System.arraycopy(oldURLs, 0, urls, 0, oldURLs.length);
        int n = oldURLs.length;

        for (int i = 0; i < newURLs.length; ++i) {
            URL url = newURLs[i];
            boolean found = false;

            for (int j = 0; j < oldURLs.length; ++j) {
                if (oldURLs[j].equals(url)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                urls[n++] = url;
            }
        }

        if (n != urls.length) {
            URL[] buffer = new URL[n];
            System.arraycopy(urls, 0, buffer, 0, n);
            urls = buffer;
        }

        return urls;
    }
}
