/*
 * Base for functions that take no arguments: the array entry point rejects any argument with a
 * ParseException and delegates to a no-argument factory.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.name.PrefixToNamespace;

// package private
abstract class Function0 implements Function {
    public ConvertibleExpr
    makeCallExpr(ConvertibleExpr[] arguments,
                 PrefixToNamespace prefixToNamespace,
                 boolean acceptUnknownPrefix) throws ParseException {
        if (arguments.length != 0) {
            throw new ParseException("expected zero arguments");
        }
        return makeCallExpr();
    }

    /**
     * Subclasses build the expression here; the prefix mappings and unknown-prefix flag are not
     * passed down.
     */
    abstract ConvertibleExpr makeCallExpr() throws ParseException;
}
