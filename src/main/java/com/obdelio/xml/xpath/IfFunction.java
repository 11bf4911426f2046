/*
 * Implements a multi-way conditional: arguments alternate test and result, ending with a default,
 * and evaluation yields the result paired with the first true test.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.PrefixToNamespace;

class IfFunction implements Function {
    public ConvertibleExpr
    makeCallExpr(ConvertibleExpr[] arguments,
                 PrefixToNamespace prefixToNamespace,
                 boolean acceptUnknownPrefix) throws ParseException {
        // Valid counts are odd and at least 3 (3, 5, 7, ...); with 5 arguments, n = 2 test/result
        // pairs and the last argument is the default.
        if (arguments.length % 2 != 1 || arguments.length < 3) {
            throw new ParseException("expected an even number, at least 3, arguments");
        }

        int n = arguments.length / 2;

        final BooleanExpr[] test = new BooleanExpr[n];
        final VariantExpr[] ifTrue = new VariantExpr[n];
        for (int i = 0; i < n; ++i) {
            test[i] = arguments[2 * i].makeBooleanExpr();
            ifTrue[i] = arguments[2 * i + 1].makeVariantExpr();
        }

        final ConvertibleVariantExpr ifFalse =
            arguments[arguments.length - 1].makeVariantExpr();

        return new ConvertibleVariantExpr() {
            public Variant eval(XNode context, ExprContext exprContext)
                throws EvalException {
                // Tests run in order and stop at the first true one, so later tests and unchosen
                // results are not evaluated.
                for (int i = 0; i < test.length; ++i) {
                    if (test[i].eval(context, exprContext)) {
                        return ifTrue[i].eval(context, exprContext);
                    }
                }
                return ifFalse.eval(context, exprContext);
            }
        };
    }
}
