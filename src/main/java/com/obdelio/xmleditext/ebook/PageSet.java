/*
 * Exposes the pages an ebook refers to as a document set that has no outline. update loads the
 * ebook through AppProcessor with the ebook's profiling attributes, then walks its elements in the
 * ebook namespace. It collects each href as a URL, resolved through the XML catalogs, as an
 * absolute URL or against the element's base URL, and drops any fragment. The resulting set and
 * array replace the previous members only when loading succeeds.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.domutil.ConsoleHelper2;
import com.obdelio.domutil.DOMUtil;
import com.obdelio.util.Console;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmleditapp.docset.DocumentSetBase;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class PageSet
    extends DocumentSetBase
{
    private final Document ebook;
    private final URL ebookURL;

    /**
     * Both start empty and are replaced together by a successful update; the array is built from
     * the set.
     */
    private Set<URL> memberURLSet;
    private URL[] memberURLs;

    PageSet(Document ebook)
    {
        this.ebook = ebook;
        this.ebookURL = ebook.getSourceURL();

        memberURLSet = new HashSet<URL>(); // So that getMemberURLSet() never returns null (if never updated).
        memberURLs = URLUtil.EMPTY_LIST;
    }

    public URL getSpecificationURL()
    {
        return ebookURL;
    }

    public Set<URL> getMemberURLSet()
    {
        return memberURLSet;
    }

    public URL[] getMemberURLs()
    {
        return memberURLs;
    }

    /**
     * Returns false when loading throws, after showing the reason on the console as an ERROR, and
     * also when the image is null; in both cases the earlier members stay in place.
     */
    public boolean update(Console console)
    {
        ConsoleHelper2 ch = new ConsoleHelper2(console);
        ch.setVerbosity(Console.MessageType.INFO);

        AppProcessor processor = new AppProcessor(ch);
        processor.setProfile(ProcessEbook.getProfile(ebook));

        org.w3c.dom.Document ebookImage = null;
        try {
            ebookImage = processor.loadEbook(ebookURL);
        } catch (Exception e) {
            console.showMessage(ThrowableUtil.reason(e), Console.MessageType.ERROR);
        }

        if (ebookImage == null) {
            return false;
        }

        memberURLSet = new HashSet<URL>();
        addMemberURLs(ebookImage.getDocumentElement(), memberURLSet);
        memberURLs = memberURLSet.toArray(URLUtil.EMPTY_LIST);

        return true;
    }

    /**
     * Same as update(Console), but throws an exception giving the errors when the ebook cannot
     * be loaded.
     */
    public void update(Component parent)
        throws Exception
    {
        // Keeps only ERROR messages, one per line, with the character U+EEEE turned into a colon,
        // and throws them as a single message when update fails.
        StringBuilder errors = new StringBuilder();
        Console console = (message, type) -> {
            if (type == Console.MessageType.ERROR) {
                errors.append(message.replace('\ueeee', ':')).append('\n');
            }
        };
        if (!update(console)) {
            throw new Exception(errors.toString().trim());
        }
    }

    /**
     * A page set has no outline.
     */
    public Document createOutline()
    {
        return null;
    }

    public Document updateOutline(Document outline, Document[] members)
    {
        return outline;
    }

    public URL getOutlineStyleSheetURL()
    {
        return null;
    }

    public URL getMemberURL(com.obdelio.xml.doc.Element outlineElement)
    {
        return null;
    }

    /**
     * An element outside the ebook namespace stops the walk for its whole subtree, so none of its
     * descendants are visited.
     */
    private static void addMemberURLs(Element page, Set<URL> urlSet)
    {
        if (!ObjectUtil.equals("http://www.obdelio.com/schema/ebook", page.getNamespaceURI())) {
            // Not an ebook element.
            return;
        }

        String href = DOMUtil.getNonEmptyAttribute(page, null, "href");

        if (href != null) {
            URL url = null;

            // The order is: catalog mapping, then href as an absolute URL, then href relative to
            // the element's base URL. For example "ch1.html#s2" under base file:/b/book.xml, when
            // it is neither catalogued nor absolute, becomes file:/b/ch1.html#s2, and its fragment
            // is then dropped.
            String s = XMLCatalogs.resolveURI(href);
            if (s != null) {
                // href is a catalog entry.
                try {
                    url = URLUtil.createURL(s);
                } catch (MalformedURLException ingored) {
                }
            }

            if (url == null) {
                // The URI in href is not a catalog entry.
                try {
                    url = URLUtil.createURL(href);
                } catch (MalformedURLException ignored) {
                }

                if (url == null) {
                    try {
                        url = URLUtil.createURL(DOMUtil.getBaseURL(page), href);
                    } catch (MalformedURLException ignored) {
                    }
                }
            }

            if (url != null) {
                // Dropping the fragment gives links to different anchors of one page the same URL,
                // so that page is a single member of the set.
                if (url.getRef() != null) {
                    url = URLUtil.setRawFragment(url, null);
                }

                urlSet.add(url);
            }
        }

        for (Node child=page.getFirstChild(); child!=null; child=child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                addMemberURLs((Element) child, urlSet);
            }
        }
    }
}
