package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * An AxisExpr that matches the context node itself.
 * Use a special class so that callers can take advantage of it
 * if needed. 
 */
class SelfAxisExpr extends AxisExpr
{
    public SelfAxisExpr() {
    }

    /**
     * Always yields exactly one node: the context node.
     */
    @Override
    public NodeIterator eval(XNode context, ExprContext exprContext) {
        return new SingleNodeIterator(context);
    }

    @Override
    int getOptimizeFlags() {
        return 3;
    }

    /**
     * Composing with the self axis leaves the other expression unchanged.
     */
    @Override
    ConvertibleNodeSetExpr compose(ConvertibleNodeSetExpr expr) {
        return expr;
    }
}
