/*
 * Implements a regular-expression replace taking input, pattern, replacement and optional flags.
 * All arguments become string expressions at parse time. Each evaluation recompiles the pattern
 * with java.util.regex, so a pattern computed from node content can differ per context node.
 * Matcher.replaceAll does the substitution, so the replacement string follows Java's rules for
 * group references and escapes.
 */
package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * @exclude
 */
class ReplaceFunction implements Function {
    public ReplaceFunction()
    {
    }

    public ConvertibleExpr makeCallExpr(final ConvertibleExpr[] args)
                                        throws ParseException {
        if (args.length < 3 || args.length > 4) {
            // Only the argument count is checked here; pattern syntax can only be checked once the
            // pattern string is known during evaluation.
            throw new ParseException("wrong number of arguments: should be: input pattern replacement flags?");
        }

        final ConvertibleStringExpr inputExpr;
        final ConvertibleStringExpr patternExpr;
        final ConvertibleStringExpr replacementExpr;
        final ConvertibleStringExpr flagsExpr; // null or not null

        inputExpr = args[0].makeStringExpr();
        patternExpr = args[1].makeStringExpr();
        replacementExpr = args[2].makeStringExpr();
        flagsExpr = (args.length == 4 ? args[3].makeStringExpr() : null);

        ConvertibleStringExpr expr = new ConvertibleStringExpr() {
                public String eval(XNode context, ExprContext exprContext)
                                   throws EvalException {
                    String input = inputExpr.eval(context, exprContext);
                    String pattern = patternExpr.eval(context, exprContext);
                    String replacement = replacementExpr.eval(context, 
                                                              exprContext);
                    
                    // Without a flags argument the empty string means no flags, and the same
                    // lookups below then leave flags at 0.
                    String sFlags = "";
                    if (flagsExpr != null) {
                        sFlags = flagsExpr.eval(context, exprContext);
                    }

                    int flags = 0;
                    // Only 'i' and 'm' are recognised; any other character is ignored, and
                    // repeating a letter changes nothing. For example, "mi" gives CASE_INSENSITIVE
                    // | MULTILINE.
                    if (sFlags.indexOf('i') >= 0) {
                        flags |= Pattern.CASE_INSENSITIVE;
                    }
                    if (sFlags.indexOf('m') >= 0) {
                        flags |= Pattern.MULTILINE;
                    }

                    Pattern pat;
                    try {
                        // A syntax error is rethrown as EvalException with the pattern text and
                        // the regex library's message.
                        pat = Pattern.compile(pattern, flags);
                    } catch (PatternSyntaxException e) {
                        throw new EvalException("invalid pattern '"+ pattern + "': " + e.getMessage());
                    }

                    Matcher matcher = pat.matcher(input);

                    // Java replacement syntax applies, so "$1" inserts group 1 and a backslash
                    // escapes the next character; for example, "a-b" with pattern "(\w)-(\w)" and
                    // replacement "$2-$1" gives "b-a".
                    return matcher.replaceAll(replacement);
                }
            };

        return expr;
    }
}
