package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;

/**
 * Implements key(name, node-set): returns, one after the other, the nodes
 * keyed by the string value of each node of a node-set. The result is
 * neither sorted nor free of duplicates.
 */
class KeyedNodeIterator implements NodeIterator
{
    private final Name name;
    private final NodeIterator values;
    private final XNode context;
    private final ExprContext exprContext;
    private NodeIterator current;

    KeyedNodeIterator(Name name, NodeIterator values, XNode context,
                      ExprContext exprContext)
    {
        this.name = name;
        this.values = values;
        this.context = context;
        this.exprContext = exprContext;
        // Starts empty so that the first call to next() reads the first value.
        current = NullNodeIterator.INSTANCE;
    }

    public XNode next() throws EvalException
    {
        // Loops past values for which no node has the key, so null is returned only once values is
        // exhausted.
        for (;;) {
            XNode node = current.next();
            if (node != null) {
                return node;
            }

            XNode value = values.next();
            if (value == null) {
                return null;
            }

            // Each value is looked up by its string-value, together with the key name and the
            // context node.
            current = exprContext.getKeyedNodes(name, Converter.toString(value),
                                                context);
        }
    }
}
