/*
 * Implements a regular-expression test that is true when the pattern occurs anywhere in the input
 * string, with an optional third flags argument.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.PrefixToNamespace;

import java.util.regex.PatternSyntaxException;

class MatchesFunction implements Function {
    public ConvertibleExpr
    makeCallExpr(ConvertibleExpr[] arguments,
                 PrefixToNamespace prefixToNamespace,
                 boolean acceptUnknownPrefix) throws ParseException {
        if (arguments.length < 2 || arguments.length > 3) {
            throw new ParseException("wrong number of arguments:" +
                                     " should be: input pattern flags?");
        }

        // Every argument becomes a string expression at parse time; flags stays null when the
        // third argument is omitted.
        final ConvertibleStringExpr input = arguments[0].makeStringExpr();
        final ConvertibleStringExpr pattern = arguments[1].makeStringExpr();
        final ConvertibleStringExpr flags =
            (arguments.length == 3 ? arguments[2].makeStringExpr() : null);

        return new ConvertibleBooleanExpr() {
            public boolean eval(XNode context, ExprContext exprContext)
                throws EvalException {
                String inputString = input.eval(context, exprContext);
                String patternString = pattern.eval(context, exprContext);

                String flagsString = "";
                if (flags != null) {
                    flagsString = flags.eval(context, exprContext);
                }

                // Only the letters i and m are recognised, anywhere in the flags string, and other
                // characters are ignored; for example, "mi" sets both CASE_INSENSITIVE and
                // MULTILINE, while "x" sets neither.
                int compileFlags = 0;
                if (flagsString.indexOf('i') >= 0) {
                    compileFlags |= java.util.regex.Pattern.CASE_INSENSITIVE;
                }
                if (flagsString.indexOf('m') >= 0) {
                    compileFlags |= java.util.regex.Pattern.MULTILINE;
                }

                // The pattern is compiled on each evaluation, since its string is evaluated per
                // context; a syntax error becomes an EvalException that carries the regex message.
                java.util.regex.Pattern regex = null;
                try {
                    regex = java.util.regex.Pattern.compile(patternString, compileFlags);
                } catch (PatternSyntaxException e) {
                    throw new EvalException("invalid pattern '" + patternString +
                                            "': " + e.getMessage());
                }

                java.util.regex.Matcher matcher = regex.matcher(inputString);
                return matcher.find(); // NOT matcher.matches
            }
        };
    }
}
