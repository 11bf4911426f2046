/*
 * Builds the XPath substring() call. makeCallExpr converts two or three arguments into string and
 * number expressions, and a missing length becomes positive infinity. The private substring method
 * counts characters from 1, treating a surrogate pair as one position, and returns the characters
 * whose position lies in the rounded range.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.PrefixToNamespace;

/**
 * Implementation of XPath function "substring".
 * See Function for details.
 */
class SubstringFunction implements Function
{
    public SubstringFunction() {
    }

    public ConvertibleExpr 
    makeCallExpr(ConvertibleExpr[] args, 
                 PrefixToNamespace namespacePrefixMap, boolean acceptUnknownPrefix) 
        throws ParseException
    {
        if (args.length < 2 || args.length > 3) {
            throw new ParseException("expected 2 or 3 arguments");
        }

        final ConvertibleStringExpr se = args[0].makeStringExpr();
        final ConvertibleNumberExpr ne1 = args[1].makeNumberExpr();
        // With no length argument the end is infinite, so every character from the start position
        // onward is kept.
        final ConvertibleNumberExpr ne2 = (args.length == 2) ? 
            new NumberConstantExpr(Double.POSITIVE_INFINITY):
            args[2].makeNumberExpr();

        return new ConvertibleStringExpr() {
            @Override
            public String eval(XNode context, ExprContext exprContext) 
                throws EvalException 
            {
                return substring(
                    ((StringExpr)se).eval(context, exprContext),
                    ((NumberExpr)ne1).eval(context, exprContext),
                    ((NumberExpr)ne2).eval(context, exprContext));
            }
        };
    }

    private static final String substring(String s, 
                                          double start, double length)
    {
        // Start and length are rounded half up: substring("12345", 1.5, 2.6) gives start1 2 and
        // end 5, so positions 2 to 4 give "234". NaN fails every comparison below and yields "".
        double start1 = Math.floor(start + 0.5);
        double end = start1 + Math.floor(length + 0.5);

        int firstIdx = -1;
        int lastIdx = -1;
        int chrPos = 1;
        int idx = 0;
        int len = s.length();

        while (idx < len) {
            if (chrPos >= start1 && chrPos < end) {
                if (firstIdx < 0) {
                    firstIdx = idx;
                }

                // When this test matches, idx moves onto the next char, so a surrogate pair takes
                // one position and lastIdx covers both halves.
                if (isLowSurrogate(s.charAt(idx))) {
                    ++idx;
                }
                lastIdx = idx;
            } else if (isLowSurrogate(s.charAt(idx))) {
                ++idx;
            }

            ++idx;
            ++chrPos;
        }

        // firstIdx stays -1 when no position fell in the range, and the result is then the empty
        // string.
        return firstIdx >= 0 ? s.substring(firstIdx, lastIdx + 1) : "";
    }

    /**
     * True for chars from 0xD800 to 0xDBFF, the code units the loop treats as the start of a
     * two-char pair.
     */
    private static final boolean isLowSurrogate(char c) {
        return (c & 0xFC00) == 0xD800;
    }
}
