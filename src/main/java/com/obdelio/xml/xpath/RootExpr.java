/*
 * Evaluates the wrapped expression with the context node's document, instead of the node itself,
 * as its context node, so results do not depend on where in the document evaluation starts.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * @exclude
 */
class RootExpr extends ConvertibleNodeSetExpr
{
    private NodeSetExpr expr;

    RootExpr(NodeSetExpr expr)
    {
        this.expr = expr;
    }

    public NodeIterator eval(XNode context, ExprContext exprContext) 
        throws EvalException
    {
        XNode root = context.document();
        return expr.eval(root, exprContext);
    }

    // No respect for: int getOptimizeFlags().
}
