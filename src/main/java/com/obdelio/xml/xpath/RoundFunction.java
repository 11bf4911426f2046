/*
 * Implements round() as floor(x + 0.5), so a half rounds toward positive infinity: 2.5 gives 3 and
 * -2.5 gives -2.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * @exclude
 */
class RoundFunction extends Function1 {
    public RoundFunction()
    {
    }

    ConvertibleExpr makeCallExpr(ConvertibleExpr arg) throws ParseException {
        final ConvertibleNumberExpr numberExpr;

        numberExpr = arg.makeNumberExpr();

        ConvertibleNumberExpr expr = new ConvertibleNumberExpr() {
                public double eval(XNode context, ExprContext exprContext) 
                                   throws EvalException {
                    double number = numberExpr.eval(context, exprContext);
                    double result = Math.floor(number + 0.5);

                    // Values in [-0.5, 0) floor to +0.0, so the sign is put back to give -0.0. For
                    // example, -0.3 gives floor(0.2) = 0.0, which is returned as -0.0. NaN fails
                    // both tests and is returned as NaN.
                    if (result == 0.0 && number < 0.0) {
                        return -result;
                    } else {
                        return result;
                    }
                }
            };

        return expr;
    }
}
