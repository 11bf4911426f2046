/*
 * Builds the XPath translate() call. makeCallExpr turns its three arguments into string
 * expressions. Evaluation feeds them to the private translate method, which maps each input char
 * through the first string to the char at the same index in the second.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * Implementation of XPath function "translate".
 * See Function for details.
 */
class TranslateFunction extends Function3
{
    public TranslateFunction() {
    }

    @Override
    ConvertibleExpr makeCallExpr(ConvertibleExpr arg1, ConvertibleExpr arg2, 
                                 ConvertibleExpr arg3) 
    {
        final ConvertibleStringExpr se1 = arg1.makeStringExpr();
        final ConvertibleStringExpr se2 = arg2.makeStringExpr();
        final ConvertibleStringExpr se3 = arg3.makeStringExpr();

        return new ConvertibleStringExpr() {
            @Override
            public String eval(XNode context, ExprContext exprContext) 
                throws EvalException 
            {
                return translate(
                    ((StringExpr)se1).eval(context, exprContext),
                    ((StringExpr)se2).eval(context, exprContext),
                    ((StringExpr)se3).eval(context, exprContext));
            }
        };
    }

    /**
     * translate("abc", "abc", "AB") gives "AB": 'a' and 'b' are mapped, and 'c' has no counterpart
     * so it is dropped.
     */
    private static final String translate(String input, 
                                          String s1, String s2) 
    {
        StringBuilder sb = new StringBuilder();
        int len = input.length();

        for (int i = 0; i < len; ++i) {
            char c = input.charAt(i);
            // indexOf returns the first occurrence, so a char repeated in s1 always maps by its
            // first position. A char absent from s1 gives -1, which passes the length test and is
            // copied unchanged.
            int idx = s1.indexOf(c);
            // Characters of s1 with no counterpart in s2 are removed.
            if (idx < s2.length()) {
                sb.append(idx < 0 ? c : s2.charAt(idx));
            }
        }
        return sb.toString();
    }
}
