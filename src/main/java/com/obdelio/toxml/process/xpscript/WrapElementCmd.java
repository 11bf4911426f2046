/*
 * Implements wrap-element: puts a copy of the container where the element was, moves the element
 * inside it, and moves the element's attributes onto the copy, with existing container attributes
 * winning. Example: container <div class='x'/> and element <p class='y' id='1'/> give <div
 * class='x' id='1'><p/></div>.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprContext;

// --- wrap-element -------------------------------------------------

final class WrapElementCmd extends Command
{
    private static final String[] ARG_SPEC = new String[] {
        "container", "Element", null,
        "element", "Element", "(context node)",
    };

    public WrapElementCmd()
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
            parseArguments(argv, ARG_SPEC, "wrap-element", 
                           contextNode, context, prefixMap);

        Element container = (Element) args[0];
        Element element = (Element) args[1];
        Tree parent = element.getParent();

        if (parent != null) {
            // A copy is inserted, so the container argument itself is never placed in the tree and
            // can be reused. The element is replaced in its parent before it is appended to the
            // copy.
            Element c = (Element) container.copy(); 
            parent.replaceChild(element, c);
            c.appendChild(element);

            for (Attribute a : element.getAllAttributes()) { 
                Name name = a.name;

                if (!c.hasAttribute(name)) {
                    c.putAttribute(name, a.value);
                }

                // Every attribute leaves the element, even one the container already had and so
                // did not take.
                element.removeAttribute(name);
            }
        }
    }
}
