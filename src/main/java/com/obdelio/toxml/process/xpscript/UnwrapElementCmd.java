/*
 * Implements unwrap-element: detaches every child of the given element, in order, and passes the
 * element with those children to NodeUtil.replace. An element without a parent is left as it is.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprContext;

// --- unwrap-element -----------------------------------------------

final class UnwrapElementCmd extends Command
{
    private static final String[] ARG_SPEC = new String[] {
        "element", "Element", "(context node)",
    };

    public UnwrapElementCmd()
    {
    }

    public void executeCommand(Object[] argv,
                               XNode contextNode,
                               ExprContext context,
                               NamespacePrefixMap prefixMap,
                               Console console)
        throws IllegalArgumentException
    {
        Object[] args = 
            parseArguments(argv, ARG_SPEC, "unwrap-element", 
                           contextNode, context, prefixMap);

        Element element = (Element) args[0];

        if (element.getParent() != null) {
            // Move all children up.
            Node[] replaces = new Node[element.getChildCount()];

            int i = 0;
            // The next sibling is read before removeChild, so the walk does not rely on the links
            // of a node already detached. The array was sized from getChildCount before any
            // removal.
            for (Node n = element.getFirstChild(); n != null; ) {
                Node next = n.getNextSibling();

                element.removeChild(n);
                replaces[i++] = n;

                n = next;
            }

            NodeUtil.replace(element, replaces);
        }
    }
}
