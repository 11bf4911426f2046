/*
 * Adapts an expression whose type is only known once evaluated. Each wrapper evaluates it and lets
 * the resulting Variant convert itself through its convertTo methods, so the conversion is picked
 * per evaluation from the actual value. The base class rejects node-set conversion at parse time;
 * here makeNodeSetExpr always builds a wrapper, which moves the check to evaluation. A variant
 * that turns out not to be a node-set is then handled inside convertToNodeSet.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * An expression whose type is only known once evaluated (variable
 * references, extension functions, ...).
 */
abstract class ConvertibleVariantExpr extends ConvertibleExpr
    implements VariantExpr
{
    ConvertibleStringExpr makeStringExpr()
    {
        final ConvertibleVariantExpr ve = this;
        return new ConvertibleStringExpr() {
            public String eval(XNode context, ExprContext exprContext)
                throws EvalException
            {
                // The conversion depends on the kind of value this evaluation returned, so two
                // evaluations of the same wrapper may take different paths.
                return ve.eval(context, exprContext).convertToString();
            }
        };
    }

    ConvertibleNumberExpr makeNumberExpr()
    {
        final ConvertibleVariantExpr ve = this;
        return new ConvertibleNumberExpr() {
            public double eval(XNode context, ExprContext exprContext)
                throws EvalException
            {
                return ve.eval(context, exprContext).convertToNumber();
            }
        };
    }

    ConvertibleBooleanExpr makeBooleanExpr()
    {
        final ConvertibleVariantExpr ve = this;
        return new ConvertibleBooleanExpr() {
            public boolean eval(XNode context, ExprContext exprContext)
                throws EvalException
            {
                return ve.eval(context, exprContext).convertToBoolean();
            }
        };
    }

    ConvertibleVariantExpr makeVariantExpr()
    {
        // Already a variant: returned as is.
        return this;
    }

    /**
     * Whether the value is a node-set is checked when evaluated.
     */
    ConvertibleNodeSetExpr makeNodeSetExpr()
    {
        final ConvertibleVariantExpr ve = this;
        return new ConvertibleNodeSetExpr() {
            public NodeIterator eval(XNode context, ExprContext exprContext)
                throws EvalException
            {
                // Whatever convertToNodeSet does with a non-node-set value happens here, at each
                // evaluation, not when the call is parsed.
                return ve.eval(context, exprContext).convertToNodeSet();
            }
        };
    }
}
