/*
 * Evaluates both operands against the same context node and expression context, expr1 first. Both
 * iterators are passed to MergeNodeIterator with a count of 2, and the result is whatever that
 * iterator yields.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * <i>expr1</i> | <i>expr2</i>.
 */
class UnionExpr extends ConvertibleNodeSetExpr
{
    private final ConvertibleNodeSetExpr expr1;
    private final ConvertibleNodeSetExpr expr2;

    UnionExpr(ConvertibleNodeSetExpr expr1, ConvertibleNodeSetExpr expr2)
    {
        this.expr1 = expr1;
        this.expr2 = expr2;
    }

    public NodeIterator eval(XNode context, ExprContext exprContext)
        throws EvalException
    {
        return new MergeNodeIterator(
            new NodeIterator[] {
                expr1.eval(context, exprContext),
                expr2.eval(context, exprContext)
            }, 2);
    }
}
