/*
 * Implements a one-argument boolean call that reports whether a named function is known to
 * ExprParser.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixToNamespace;

class FunctionAvailableFunction implements Function {
    public ConvertibleExpr
    makeCallExpr(ConvertibleExpr[] arguments,
                 final PrefixToNamespace prefixToNamespace,
                 final boolean acceptUnknownPrefix) throws ParseException {
        if (arguments.length != 1) {
            throw new ParseException("expected one argument");
        }
        // The name is only resolved at evaluation, so it may be computed per context.
        final ConvertibleStringExpr name = arguments[0].makeStringExpr();

        return new ConvertibleBooleanExpr() {
            public boolean eval(XNode context, ExprContext exprContext)
                throws EvalException {
                String qname = name.eval(context, exprContext);
                // Uses the prefix mappings captured at the parse site; a malformed name or unknown
                // prefix raises EvalException rather than returning false.
                Name name = KeyFunction.parseName(qname, prefixToNamespace,
                                                  acceptUnknownPrefix);
                return ExprParser.isFunctionAvailable(name);
            }
        };
    }
}
