/*
 * Provides an XPath extension function that builds a new id from a prefix by scanning every id
 * attribute in the document of the first given node.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.NodeIterator;

public final class XPathFunctions
    implements Constants
{
    private XPathFunctions()
    {
    }

    // Returns prefix followed by one plus the largest number found
    // after prefix in the IDs of the document, e.g. p97.
    public static String uniqueId(String prefix, NodeIterator nodes)
    {
        Element element = toElement(nodes);
        if (element == null) {
            return "???";
        }

        // result[0] starts at zero, so when no id matches the answer is the prefix plus 1; ids p3,
        // p12 and px with prefix p give p13.
        int[] result = new int[1];
        findMaxNumber(prefix, prefix.length(), element.getDocument().getRootElement(), result);
        return prefix + Integer.toString(result[0]+1);
    }

    /**
     * Only the first node is used; an evaluation error or a node that is not an element gives
     * null.
     */
    private static Element toElement(NodeIterator nodes)
    {
        XNode node = null;
        try {
            node = nodes.next();
        } catch (EvalException ignored) {
        }

        if (node != null && node instanceof Element) {
            return (Element) node;
        } else {
            return null;
        }
    }

    private static void findMaxNumber(String prefix, int prefixLength,
                                      Element element, int[] result)
    {
        String id = element.getAttribute(ID_ATTR);

        if (id != null) {
            id = id.trim();

            if (id.startsWith(prefix)) {
                // A suffix that is not an integer leaves -1, which never raises the maximum.
                int number = -1;
                try {
                    number = Integer.parseInt(id.substring(prefixLength));
                } catch (NumberFormatException ignored) {
                }

                if (number > result[0]) {
                    result[0] = number;
                }
            }
        }

        for (Node child=element.getFirstChild(); child!=null; child=child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                findMaxNumber(prefix, prefixLength, (Element) child, result);
            }
        }
    }
}
