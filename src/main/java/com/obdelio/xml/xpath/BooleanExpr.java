package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * Boolean expression.
 */
public interface BooleanExpr
{
    /**
     * Evaluates an expression which deals with booleans.
     *
     * @param context the context node
     * @param exprContext the expression context (variables, IDs, keys, ...)
     * @exception EvalException if a dynamic error occurs
     */
    public boolean eval(XNode context, ExprContext exprContext)
        throws EvalException;
}
