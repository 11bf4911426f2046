package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * Node-set expression.
 */
public interface NodeSetExpr
{
    /**
     * Evaluates an expression which deals with node-sets.
     *
     * @param context the context node
     * @param exprContext the expression context (variables, IDs, keys, ...)
     * @return the nodes of the node-set, in document order, without
     * duplicates
     * @exception EvalException if a dynamic error occurs
     */
    public NodeIterator eval(XNode context, ExprContext exprContext)
        throws EvalException;
}
