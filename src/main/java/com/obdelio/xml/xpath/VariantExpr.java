package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * Expression whose type is only known once evaluated.
 */
public interface VariantExpr
{
    /**
     * Evaluates an expression of any type.
     *
     * @param context the context node
     * @param exprContext the expression context (variables, IDs, keys, ...)
     * @exception EvalException if a dynamic error occurs
     */
    public Variant eval(XNode context, ExprContext exprContext)
        throws EvalException;
}
