/*
 * Compiles each XSLT stylesheet once per URL and hands out a new Transformer from the cached
 * Templates on every call. newTransformer does the lookup and, on a miss, compiles with one lazily
 * built TransformerFactory. All of this runs under the lock of the shared cache map, so
 * compilations never overlap. clear empties the cache but keeps the factory.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.toxml.process.ConsoleErrorListener;
import com.obdelio.util.Console;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.net.URL;
import java.util.HashMap;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

public final class XSLTCache {
    private XSLTCache() {
    }

    public static Transformer newTransformer(URL xsltURL, Console console)
      throws Exception {
        Transformer transformer = null;

        // The lock covers lookup and insert together, so two threads asking for the same URL
        // compile it once; getTransformerFactory is only called from inside this block, which
        // serialises its lazy setup.
        synchronized (cache) {
            Templates templates = (Templates) cache.get(xsltURL);

            if (templates == null) {
                if (console != null) {
                    console.showMessage(Msg.msg("loadingXSLT", xsltURL),
                        Console.MessageType.DEBUG);
                }

                TransformerFactory factory = getTransformerFactory(console);

                Source stylesheet =
                    new StreamSource(xsltURL.toExternalForm());

                // If compilation throws, nothing is cached, so the next call for this URL tries
                // again.
                templates = factory.newTemplates(stylesheet);
                cache.put(xsltURL, templates);
            }

            // Compiled stylesheets are cached; a new transformer is created
            // on each call.
            transformer = templates.newTransformer();
        }

        return transformer;
    }

    private static TransformerFactory getTransformerFactory(Console console)
      throws Exception {
        if (transformerFactory == null) {
            try {
                // Saxon's factory is requested by class name first; any failure, including a
                // missing class, falls back to the platform default below.
                transformerFactory =
                    TransformerFactory.newInstance(
                        "com.icl.saxon.TransformerFactoryImpl", null);
            } catch (Throwable ignored) {
            }

            if (transformerFactory == null) {
                transformerFactory = TransformerFactory.newInstance();
            }

            URIResolver resolver = XMLCatalogs.getURIResolver();
            transformerFactory.setURIResolver(resolver);
        }

        // Set on every call, so errors from the stylesheet being compiled now go to the current
        // caller's console.
        ConsoleErrorListener listener = new ConsoleErrorListener(console);
        transformerFactory.setErrorListener(listener);

        return transformerFactory;
    }

    public static void clear() {
        synchronized (cache) {
            cache.clear();
        }
    }

    /* Class data */
    private static HashMap<URL, Templates> cache =
        new HashMap<URL, Templates>();

    private static TransformerFactory transformerFactory = null;

}
