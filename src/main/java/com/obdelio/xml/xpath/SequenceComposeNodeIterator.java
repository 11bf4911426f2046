/*
 * Lazily flattens a two-step evaluation. For each node from iter1 it evaluates expr with that node
 * as context, and drains the result before pulling the next outer node. Nodes come out in the
 * order produced, and duplicates reachable from several outer nodes are returned each time.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * @exclude
 */
class SequenceComposeNodeIterator implements NodeIterator
{
    private NodeIterator iter1;
    private NodeIterator iter2;
    private NodeSetExpr expr;
    private ExprContext context;

    SequenceComposeNodeIterator(NodeIterator iter1, NodeSetExpr expr, 
                                ExprContext context)
    {
        this.iter1 = iter1;
        this.expr = expr;
        this.context = context;
        // Starting with an empty inner iterator makes the first next() pull the first outer node.
        iter2 = new NullNodeIterator();
    }

    public XNode next() throws EvalException
    {
        for (;;) {
            XNode node = iter2.next();
            if (node != null) {
                return node;
            }

            node = iter1.next();
            if (node == null) {
                return null;
            }

            // The loop goes on while inner results are empty, so an outer node that yields nothing
            // is skipped and the next one is tried.
            iter2 = expr.eval(node, context);
        }
    }
}
