package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;

import java.net.URL;

/**
 * An ExprContext which is not nested in another one: the context position
 * and size are both 1. It knows no variables and no keys, finds elements
 * by their <code>xml:id</code> attribute and loads no documents. Subclasses
 * override what they support.
 */
public class OutermostExprContext implements ExprContext
{
    public int getPosition() throws EvalException
    {
        return 1;
    }

    public int getLastPosition() throws EvalException
    {
        return 1;
    }

    public Variant getVariableValue(Name name, XNode contextNode)
        throws EvalException
    {
        return null;
    }

    public XNode findElementWithId(XNode context, String id)
        throws EvalException
    {
        // Searches from the document node, or from the topmost ancestor when the node has no
        // document.
        XNode root = context.document();
        if (root == null) {
            // Detached node: search its whole tree.
            root = context;
            while (root.parent() != null) {
                root = root.parent();
            }
        }

        // Returns the first element found whose xml:id equals id exactly, or null if the tree has
        // none.
        for (XNode node = root; node != null; 
             node = AxisExpr.nextInSubtree(node, root)) {
            if (node.type() == XNode.Type.ELEMENT &&
                id.equals(node.attributeValue(Name.XML_ID))) {
                return node;
            }
        }
        return null;
    }

    public boolean isElementWithId(XNode element, String id)
        throws EvalException
    {
        // Non-elements never match, whatever their attributes.
        return (element.type() == XNode.Type.ELEMENT &&
                id.equals(element.attributeValue(Name.XML_ID)));
    }

    public NodeIterator getKeyedNodes(Name name, String value, XNode context)
        throws EvalException
    {
        // No keys here, so key() always gives an empty node-set.
        return NullNodeIterator.INSTANCE;
    }

    public NodeIterator getDocument(String uriReference, URL baseURL)
        throws EvalException
    {
        return NullNodeIterator.INSTANCE;
    }
}
