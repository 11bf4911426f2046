/*
 * Lists the distinct files that a DITA map references through local topicrefs, after transclusion
 * has pulled in indirectly reachable references. The public method loads and transcludes the map
 * and turns a failure into an IOException. It then walks the resulting DOM recursively and gathers
 * each local topicref href with its fragment removed.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.preprocess.LoadedDocument;
import com.obdelio.ditac.preprocess.Transcluder;
import com.obdelio.ditac.util.DITAUtil;
import com.obdelio.util.Console;
import com.obdelio.util.URLUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class TopicrefCollector
{
    private TopicrefCollector()
    {}

    public static URL[] collectTopicrefs(URL mapUrl)
	throws IOException
    {
        // Initialize Ditac now.
        Ditac.initResolve();

	LoadedDocument ldoc = LoadedDocument.load(mapUrl);

        // Expand indirectly reachable topicrefs.
        final ArrayList<String> errors = new ArrayList<String>();

        // Only error messages are recorded.
        Console errorConsole = new Console() {
                public void showMessage(String message, MessageType type) {
                    if (type == MessageType.ERROR) {
                        errors.add(message);
                    }
                }
            };
        
        // On failure the message lists at most the first five recorded errors, each after a blank
        // line and a bullet; with none recorded it ends after the map's label.
        if (!new Transcluder(true, errorConsole).process(ldoc)) {
            StringBuilder msg = 
                new StringBuilder(Msg.msg("cannotCollectTopicrefs",
                                          URLUtil.toLabel(mapUrl)));
            int n = errors.size();
            n = Math.min(5, n);

            if (n > 0) {
                msg.append(":");

                for (int i = 0; i < n; ++i) {
                    msg.append("\n\n\u2022 ");
                    msg.append(errors.get(i));
                }
            }

	    throw new IOException(msg.toString());
        }
	
        // The set drops repeated references, including ones that differ only in fragment, e.g.
        // a.dita#t1 and a.dita#t2 give one URL; the array order is unspecified.
        HashSet<URL> urlSet = new HashSet<URL>();
        collectTopicrefs(ldoc.document, urlSet);
        
        URL[] urls = new URL[urlSet.size()];
        urlSet.toArray(urls);
        
        return urls;
    }

    /**
     * Visits every element child and recurses into each one, so topicrefs nested inside topicrefs
     * or inside other elements are found too.
     */
    private static void collectTopicrefs(Node node, Set<URL> urlSet)
    {
	for (Node child = node.getFirstChild(); child != null;
             child = child.getNextSibling()) {
	    if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

	    Element elem = (Element) child;
            
            if (DITAUtil.hasClass(elem, "map/topicref") &&
                DITAUtil.isLocalMapOrTopicRef(elem, null)) {
                String s_href = 
                    DITAUtil.getNonEmptyAttribute(elem, null, "href");
                // Blank and ??? hrefs are skipped, and an href that cannot form a URL is silently
                // ignored.
                if (s_href != null && (s_href = s_href.trim()).length() > 0) {
                    if (!"???".equals(s_href)) {
                        try {
                            URL url = URLUtil.createURL(s_href);
                            url = URLUtil.setFragment(url, null);
                            urlSet.add(url);
                        } catch (MalformedURLException ignored) {}
                    }
                }
            }
            
	    collectTopicrefs(elem, urlSet);
        }
    }
}
