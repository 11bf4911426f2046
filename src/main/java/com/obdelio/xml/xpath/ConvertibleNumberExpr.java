/*
 * Lets a number-valued expression stand wherever a string, boolean or variant is expected. Each
 * make method returns a new expression that evaluates this one with the same arguments and
 * converts the double it gets. makeNumberExpr returns this expression itself. Nothing is cached,
 * so a wrapper evaluated twice evaluates this expression twice.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * An expression whose value is a number.
 */
abstract class ConvertibleNumberExpr extends ConvertibleExpr
    implements NumberExpr
{
    ConvertibleStringExpr makeStringExpr()
    {
        // Kept under its own name because inside the anonymous class an unqualified eval would
        // refer to the wrapper's own method.
        final ConvertibleNumberExpr ne = this;
        return new ConvertibleStringExpr() {
            public String eval(XNode context, ExprContext exprContext)
                throws EvalException
            {
                return Converter.toString(ne.eval(context, exprContext));
            }
        };
    }

    ConvertibleNumberExpr makeNumberExpr()
    {
        // No conversion needed; returning this avoids a wrapper.
        return this;
    }

    ConvertibleBooleanExpr makeBooleanExpr()
    {
        final ConvertibleNumberExpr ne = this;
        return new ConvertibleBooleanExpr() {
            public boolean eval(XNode context, ExprContext exprContext)
                throws EvalException
            {
                return Converter.toBoolean(ne.eval(context, exprContext));
            }
        };
    }

    ConvertibleVariantExpr makeVariantExpr()
    {
        final ConvertibleNumberExpr ne = this;
        return new ConvertibleVariantExpr() {
            public Variant eval(XNode context, ExprContext exprContext)
                throws EvalException
            {
                return new NumberVariant(ne.eval(context, exprContext));
            }
        };
    }
}
