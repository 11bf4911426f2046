/*
 * Implements the self axis: evaluation yields exactly the context node, and compose hands back the
 * expression it is given unchanged.
 */
package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

/**
 * @exclude
 */
class SelfAxisExpr extends AxisExpr
{
    public SelfAxisExpr()
    {
    }

    /**
     * Returns a fresh single-use iterator on each call, so repeated evaluations do not interfere.
     */
    public NodeIterator eval(XNode context, ExprContext exprContext)
    {
        return new SingleNodeIterator(context);
    }

    int getOptimizeFlags()
    {
        return 3;
    }

    ConvertibleNodeSetExpr compose(final ConvertibleNodeSetExpr expr)
    {
        return expr;
    }
}
