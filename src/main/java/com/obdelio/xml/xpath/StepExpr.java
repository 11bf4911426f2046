/*
 * Filters an axis lazily. The axis is evaluated once per call, and the returned iterator pulls its
 * nodes on demand, skipping those the node test rejects, so the result keeps the axis order.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * The nodes of an axis which pass a node test, in the order of the axis.
 */
class StepExpr extends ConvertibleNodeSetExpr
{
    private final AxisExpr axis;
    private final NodeTest test;

    StepExpr(AxisExpr axis, NodeTest test)
    {
        this.axis = axis;
        this.test = test;
    }

    public NodeIterator eval(XNode context, ExprContext exprContext)
        throws EvalException
    {
        final NodeIterator nodes = axis.eval(context, exprContext);
        return new NodeIterator() {
            public XNode next() throws EvalException
            {
                for (;;) {
                    XNode node = nodes.next();
                    // A null node marks the end and is passed through; nodes that do not match are
                    // skipped by looping.
                    if (node == null || test.matches(node)) {
                        return node;
                    }
                }
            }
        };
    }

    int getOptimizeFlags()
    {
        return axis.getOptimizeFlags();
    }
}
