/*
 * A number expression that ignores its context and returns the value fixed at construction, and
 * that can be rewritten as an equivalent string constant.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * A number literal (or any constant number).
 */
class NumberConstantExpr extends ConvertibleNumberExpr
{
    private final double value;

    NumberConstantExpr(double value)
    {
        this.value = value;
    }

    public double eval(XNode context, ExprContext exprContext)
    {
        return value;
    }

    ConvertibleStringExpr makeStringExpr()
    {
        // The value is converted once, here, so the string expression does no conversion on each
        // evaluation.
        return new StringConstantExpr(Converter.toString(value));
    }
}
