/*
 * Builds the XPath replace() call on top of java.util.regex. makeCallExpr converts three or four
 * arguments to string expressions: input, pattern, replacement and optional flags. It returns a
 * string expression that evaluates them all per context, compiles the pattern with the chosen
 * flags and replaces every match in the input.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.PrefixToNamespace;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Implementation of XPath function "replace".
 * See Function for details.
 */
class ReplaceFunction implements Function
{
    public ReplaceFunction() {
    }

    public ConvertibleExpr
    makeCallExpr(ConvertibleExpr[] args, 
                 PrefixToNamespace namespacePrefixMap, boolean acceptUnknownPrefix) 
        throws ParseException
    {
        // The flags argument is optional; with three arguments flagsExpr stays null and no flags
        // apply.
        if (args.length < 3 || args.length > 4) {
            throw new ParseException(
                "wrong number of arguments: should be: input pattern replacement flags?");
        }

        final ConvertibleStringExpr inputExpr = args[0].makeStringExpr();
        final ConvertibleStringExpr patternExpr = args[1].makeStringExpr();
        final ConvertibleStringExpr replacementExpr = args[2].makeStringExpr();
        final ConvertibleStringExpr flagsExpr =
            (args.length == 4) ? args[3].makeStringExpr() : null;

        return new ConvertibleStringExpr() {
            @Override
            public String eval(XNode context, ExprContext exprContext) 
                throws EvalException 
            {
                String input = ((StringExpr)inputExpr).eval(
                    context, exprContext);
                String pattern = ((StringExpr)patternExpr).eval(
                    context, exprContext);
                String replacement = ((StringExpr)replacementExpr).eval(
                    context, exprContext);
                String flags = "";

                if (flagsExpr != null) {
                    flags = ((StringExpr)flagsExpr).eval(
                        context, exprContext);
                }

                // Only the letters 'i' and 'm' are looked for; their order does not matter and
                // other letters are ignored, so "mi" sets both CASE_INSENSITIVE and MULTILINE.
                int patternFlags = 0;
                if (flags.indexOf('i') >= 0) {
                    patternFlags |= Pattern.CASE_INSENSITIVE;
                }
                if (flags.indexOf('m') >= 0) {
                    patternFlags |= Pattern.MULTILINE;
                }

                Pattern p = null;
                try {
                    // The pattern is compiled on every evaluation because it can depend on the
                    // context. A bad pattern is therefore only reported at evaluation time, as an
                    // EvalException carrying the regex engine's message.
                    p = Pattern.compile(pattern, patternFlags);
                } catch (PatternSyntaxException e) {
                    throw new EvalException(
                        "invalid pattern '" + pattern + "': " + e.getMessage());
                }
                // The replacement follows Matcher.replaceAll rules, so $n inserts group n and a
                // backslash escapes: replace('ab12', '([a-z]+)(\d+)', '$2$1') gives "12ab".
                return p.matcher(input).replaceAll(replacement);
            }
        };
    }
}

/*
  <xsl:value-of select="replace('Gnus', '[GgNn]', '')"/>
 */
