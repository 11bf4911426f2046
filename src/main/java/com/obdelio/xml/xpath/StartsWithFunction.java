/*
 * Implements starts-with(): both arguments are converted to strings and compared with
 * String.startsWith. The match is exact and case-sensitive, and an empty prefix always gives true;
 * for example, ("abc", "ab") is true and ("abc", "B") is false.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * @exclude
 */
class StartsWithFunction extends Function2 {
    public StartsWithFunction()
    {
    }

    ConvertibleExpr makeCallExpr(ConvertibleExpr arg1, 
                                 ConvertibleExpr arg2) throws ParseException {
        final ConvertibleStringExpr expr1;
        final ConvertibleStringExpr expr2;

        expr1 = arg1.makeStringExpr();
        expr2 = arg2.makeStringExpr();

        ConvertibleBooleanExpr expr = new ConvertibleBooleanExpr() {
                public boolean eval(XNode context, ExprContext exprContext) 
                                    throws EvalException {
                    String string = expr1.eval(context, exprContext);
                    String prefix = expr2.eval(context, exprContext);

                    return string.startsWith(prefix);
                }
            };

        return expr;
    }
}
