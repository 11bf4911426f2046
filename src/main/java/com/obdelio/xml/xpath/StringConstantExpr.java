/*
 * Holds a fixed string. eval ignores the context node and the expression context, and
 * constantValue gives the same string without evaluation.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * A string literal (or any constant string).
 */
class StringConstantExpr extends ConvertibleStringExpr
{
    private final String value;

    StringConstantExpr(String value)
    {
        this.value = value;
    }

    public String eval(XNode context, ExprContext exprContext)
    {
        return value;
    }

    public String constantValue()
    {
        return value;
    }
}
