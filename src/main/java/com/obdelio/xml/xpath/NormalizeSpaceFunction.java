/*
 * Implements whitespace normalisation: leading and trailing whitespace is dropped, and each
 * internal run of whitespace becomes one space.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

import java.util.StringTokenizer;

class NormalizeSpaceFunction extends FunctionOpt1 {
    ConvertibleExpr makeCallExpr(ConvertibleExpr a0) throws ParseException {
        final ConvertibleStringExpr value = a0.makeStringExpr();

        return new ConvertibleStringExpr() {
            public String eval(XNode context, ExprContext exprContext) throws EvalException {
                String str = value.eval(context, exprContext);
                return normalize(str);
            }
        };
    }

    private static final String normalize(String str) {
        StringBuilder sb = new StringBuilder();
        // StringTokenizer's default delimiters are space, tab, newline, carriage return and form
        // feed; for example, '  a \t b\n' becomes 'a b', and an all-whitespace string becomes
        // empty.
        for (StringTokenizer st = new StringTokenizer(str);;) {
            if (!st.hasMoreTokens()) {
                break;
            }
            // A space is added only between tokens, never before the first one.
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(st.nextToken());
        }
        return sb.toString();
    }
}
