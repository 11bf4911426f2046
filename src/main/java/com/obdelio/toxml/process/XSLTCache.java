/*
 * Compiles each stylesheet URL once into Templates and hands out a new Transformer on each call.
 * The lock on the cache covers lookup, compilation and factory setup, so two callers asking for
 * the same URL at once compile it only one time. The factory is a single Saxon instance created on
 * first use and shared by every stylesheet.
 */
package com.obdelio.toxml.process;

import com.obdelio.util.Console;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.net.URL;
import java.util.HashMap;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

final class XSLTCache
{
    private XSLTCache()
    {
    }

    private static HashMap<URL,Templates> cache = new HashMap<URL,Templates>();
    /**
     * Only read and written while the cache lock is held, inside newTransformer.
     */
    private static TransformerFactory XMLTransformerFactory;

    public static Transformer newTransformer(URL url, Console console)
        throws Exception
    {
        synchronized (cache)
        {
            Templates templates = cache.get(url);
            if (templates == null)
            {
                if (console != null)
                {
                    console.showMessage(Msg.msg("loadingXSLT", url),
                                        Console.MessageType.VERBOSE);
                }

                TransformerFactory factory = getTransformerFactory(console);

                StreamSource source = new StreamSource(url.toExternalForm());
                templates = factory.newTemplates(source);
                cache.put(url, templates);
            }

            // Each caller gets its own Transformer to set parameters on, while the compiled
            // Templates stay shared.
            return templates.newTransformer();
        }
    }

    private static TransformerFactory getTransformerFactory(Console console)
        throws Exception
    {
        if (XMLTransformerFactory == null)
        {
            // The Saxon factory is loaded by class name, and Class.forName throws if that class
            // cannot be found.
            String name = "com.icl.saxon.TransformerFactoryImpl";
            XMLTransformerFactory = (TransformerFactory) 
                Class.forName(name).newInstance();
            URIResolver uriResolver = XMLCatalogs.getURIResolver();
            XMLTransformerFactory.setURIResolver(uriResolver);
        }

        // The error listener is replaced on every compile, so errors go to the console of the
        // caller that caused the compile.
        ConsoleErrorListener cel = new ConsoleErrorListener(console);
        XMLTransformerFactory.setErrorListener(cel);

        return XMLTransformerFactory;
    }
}
