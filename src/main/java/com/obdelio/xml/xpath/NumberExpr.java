package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * Number expression.
 */
public interface NumberExpr
{
    /**
     * Evaluates an expression which deals with numbers.
     *
     * @param context the context node
     * @param exprContext the expression context (variables, IDs, keys, ...)
     * @exception EvalException if a dynamic error occurs
     */
    public double eval(XNode context, ExprContext exprContext)
        throws EvalException;
}
