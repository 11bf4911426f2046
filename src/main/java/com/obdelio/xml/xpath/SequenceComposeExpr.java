/*
 * Composes two node-set expressions as consecutive path steps. expr1 is evaluated once on the
 * context node, and expr2 is evaluated on each node it yields, lazily, through
 * SequenceComposeNodeIterator. Results are concatenated in production order, with no sorting and
 * no duplicate removal. The optimize flags are those of the second step.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * @exclude
 */
class SequenceComposeExpr extends ConvertibleNodeSetExpr
{
    private ConvertibleNodeSetExpr expr1;
    private ConvertibleNodeSetExpr expr2;

    SequenceComposeExpr(ConvertibleNodeSetExpr expr1,
                        ConvertibleNodeSetExpr expr2)
    {
        this.expr1 = expr1;
        this.expr2 = expr2;
    }

    public NodeIterator eval(XNode context, ExprContext exprContext)
                             throws EvalException {
        NodeIterator nodes1 = expr1.eval(context, exprContext);
        // Only the first step is evaluated now; expr2 runs per node as the returned iterator is
        // consumed.
        return new SequenceComposeNodeIterator(nodes1, expr2, exprContext);
    }

    int getOptimizeFlags()
    {
        return expr2.getOptimizeFlags();
    }
}
