/*
 * Lets a boolean-valued expression stand wherever a string, number or variant is expected. Each
 * make method wraps this expression in a new one that evaluates it with the same context node and
 * ExprContext, then converts the result. The one exception is makeBooleanExpr, which returns this
 * expression unchanged. The wrappers keep a reference, not a value, so every evaluation of a
 * wrapper evaluates this expression again.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * An expression whose value is a boolean.
 */
abstract class ConvertibleBooleanExpr extends ConvertibleExpr
    implements BooleanExpr
{
    ConvertibleStringExpr makeStringExpr()
    {
        // Captured under its own name so the anonymous class can call this expression's eval; an
        // unqualified eval inside it would mean the wrapper's own method.
        final ConvertibleBooleanExpr be = this;
        return new ConvertibleStringExpr() {
            public String eval(XNode context, ExprContext exprContext)
                throws EvalException
            {
                return Converter.toString(be.eval(context, exprContext));
            }
        };
    }

    ConvertibleNumberExpr makeNumberExpr()
    {
        final ConvertibleBooleanExpr be = this;
        return new ConvertibleNumberExpr() {
            public double eval(XNode context, ExprContext exprContext)
                throws EvalException
            {
                return Converter.toNumber(be.eval(context, exprContext));
            }
        };
    }

    ConvertibleBooleanExpr makeBooleanExpr()
    {
        // Already boolean, so no wrapper is allocated.
        return this;
    }

    ConvertibleVariantExpr makeVariantExpr()
    {
        final ConvertibleBooleanExpr be = this;
        return new ConvertibleVariantExpr() {
            public Variant eval(XNode context, ExprContext exprContext)
                throws EvalException
            {
                return new BooleanVariant(be.eval(context, exprContext));
            }
        };
    }
}
