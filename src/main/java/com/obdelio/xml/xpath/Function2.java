/*
 * Base for two-argument functions: arity is checked when the call is parsed, so a wrong count
 * fails with ParseException before any evaluation, and arguments are forwarded in source order.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.name.PrefixToNamespace;

// package private
abstract class Function2 implements Function {
    public ConvertibleExpr
    makeCallExpr(ConvertibleExpr[] arguments,
                 PrefixToNamespace prefixToNamespace,
                 boolean acceptUnknownPrefix) throws ParseException {
        if (arguments.length != 2) {
            throw new ParseException("expected two arguments");
        }
        return makeCallExpr(arguments[0], arguments[1]);
    }

    abstract ConvertibleExpr makeCallExpr(ConvertibleExpr a0, ConvertibleExpr a1)
        throws ParseException;
}
