package com.obdelio.xmleditapp.cmd.link;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.load.LoadDocument;

import java.io.IOException;
import java.net.URL;

/**
 * Utility methods used by LinkScheme implementations.
 */
public final class LinkSchemeUtil
{
    private LinkSchemeUtil() {}

    /**
     * Returns the LinkType of scheme whose {@link LinkType#getLabel
     * label} equals label; the last one if several match. Returns null if
     * no such LinkType can be found.
     */
    public static LinkType findLinkType(LinkScheme scheme, String label)
    {
        LinkType[] types = scheme.getLinkTypes();
        // Scans backwards so that, when several types share a label, the last declared one wins.
        for (int i = types.length-1; i >= 0; i--) {
            if (types[i].getLabel().equals(label)) {
                return types[i];
            }
        }
        return null;
    }

    /**
     * Returns the Anchor in anchors whose {@link Anchor#getLabel
     * label} equals label; the last one if several match. Returns null if
     * no such Anchor can be found.
     */
    public static Anchor findAnchor(Anchor[] anchors, String label)
    {
        // Scans backwards so that the last matching anchor wins, as for findLinkType.
        for (int i = anchors.length-1; i >= 0; i--) {
            if (anchors[i].getLabel().equals(label)) {
                return anchors[i];
            }
        }
        return null;
    }

    /**
     * Loads a specified Document using the host of scheme if any, and
     * {@link LoadDocument#load LoadDocument.load} otherwise.
     */
    public static Document loadDocument(LinkScheme scheme, URL url)
        throws IOException
    {
        LinkSchemeHost host = scheme.getHost();
        // Without a host, loading falls back to LoadDocument.load, and begin and
        // endLengthyOperation do nothing.
        if (host != null) {
            return host.loadDocument(url);
        } else {
            return LoadDocument.load(url);
        }
    }

    /**
     * A lengthy operation involving a linked document is in progress.
     */
    public static void beginLengthyOperation(LinkScheme scheme)
    {
        LinkSchemeHost host = scheme.getHost();
        if (host != null) {
            host.beginLengthyOperation();
        }
    }

    /**
     * A lengthy operation involving a linked document has been completed.
     */
    public static void endLengthyOperation(LinkScheme scheme)
    {
        LinkSchemeHost host = scheme.getHost();
        if (host != null) {
            host.endLengthyOperation();
        }
    }

    /**
     * Returns a short description of an Element: its concatenated and
     * collapsed text contents, including the text of descendant elements.
     *
     * @param element an "anchor element".
     *
     * @param maxLength maximum number of characters collected.
     *
     * @return the description or null if nothing was collected.
     */
    public static String getAnchorDescription(Element element, int maxLength)
    {
        StringBuilder buf = new StringBuilder();
        getAnchorDescription(element, maxLength, buf);

        // Whitespace is collapsed after truncation, so the result may be shorter than maxLength.
        // For example, maxLength 10 over text "a   b" gives "a b".
        return buf.length() == 0 ? null :
               XMLText.collapseWhiteSpace(buf.toString());
    }

    /**
     * Returns false once maxLength is reached so that every enclosing call stops at once; true
     * means the subtree was fully collected.
     */
    private static boolean getAnchorDescription(Element element,
                                                final int maxLength,
                                                StringBuilder buf)
    {
        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            switch (child.getType()) {
            case TEXT:
                buf.append(((Text) child).getTextChars());

                if (buf.length() >= maxLength) {
                    // A text node may overshoot maxLength, so the buffer is cut back to exactly
                    // maxLength characters.
                    buf.setLength(maxLength);
                    return false;
                }
                break;

            case ELEMENT:
                // The space keeps words of adjacent elements apart. It is not counted against
                // maxLength until the next text append.
                buf.append(' ');

                if (!getAnchorDescription((Element) child, maxLength, buf)) {
                    return false;
                }
                break;
            }
        }

        return true;
    }
}
