/*
 * Base for one-argument functions: the array entry point checks for exactly one argument, raising
 * ParseException at parse time otherwise, then hands it to the single-argument factory.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.name.PrefixToNamespace;

// package private
abstract class Function1 implements Function {
    public ConvertibleExpr
    makeCallExpr(ConvertibleExpr[] arguments,
                 PrefixToNamespace prefixToNamespace,
                 boolean acceptUnknownPrefix) throws ParseException {
        if (arguments.length != 1) {
            throw new ParseException("expected one argument");
        }
        return makeCallExpr(arguments[0]);
    }

    abstract ConvertibleExpr makeCallExpr(ConvertibleExpr a0)
        throws ParseException;
}
