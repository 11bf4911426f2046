package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * String expression.
 *
 * @see Expr
 */
public interface StringExpr
{
    /**
     * Evaluates an expression which deals with strings.
     *
     * @param context the context node to be used during the evaluation of
     * this expression
     * @param exprContext an e.g. <code>com.obdelio.xmledit.cursor.Cursor</code>
     *
     * @exception EvalException if a dynamic error occurs during the evaluation of
     * this expression
     */
    public String eval(XNode context, ExprContext exprContext) 
                       throws EvalException;

    /**
     * Returns <code>null</code> or a constant string.
     */
    public String constantValue();
}
