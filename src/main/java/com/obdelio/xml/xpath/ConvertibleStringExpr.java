/*
 * Lets a string-valued expression stand wherever a number, boolean or variant is expected. Each
 * wrapper evaluates this expression on every call and converts the string it gets. makeStringExpr
 * returns this expression itself. The number conversion goes through Converter, while the boolean
 * test is done inline.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * An expression whose value is a string.
 */
abstract class ConvertibleStringExpr extends ConvertibleExpr
    implements StringExpr
{
    /**
     * Not a constant by default.
     */
    public String constantValue()
    {
        // A null result means the value is only known by evaluating; only a non-null result may be
        // taken as the fixed value.
        return null;
    }

    ConvertibleStringExpr makeStringExpr()
    {
        return this;
    }

    ConvertibleNumberExpr makeNumberExpr()
    {
        final ConvertibleStringExpr se = this;
        return new ConvertibleNumberExpr() {
            public double eval(XNode context, ExprContext exprContext)
                throws EvalException
            {
                return Converter.toNumber(se.eval(context, exprContext));
            }
        };
    }

    ConvertibleBooleanExpr makeBooleanExpr()
    {
        final ConvertibleStringExpr se = this;
        return new ConvertibleBooleanExpr() {
            public boolean eval(XNode context, ExprContext exprContext)
                throws EvalException
            {
                // Converted without Converter: true exactly when the string is non-empty, so " "
                // gives true and "" gives false.
                return se.eval(context, exprContext).length() > 0;
            }
        };
    }

    ConvertibleVariantExpr makeVariantExpr()
    {
        final ConvertibleStringExpr se = this;
        return new ConvertibleVariantExpr() {
            public Variant eval(XNode context, ExprContext exprContext)
                throws EvalException
            {
                return new StringVariant(se.eval(context, exprContext));
            }
        };
    }
}
