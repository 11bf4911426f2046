/*
 * Base for three-argument functions: the array entry point checks for exactly three arguments at
 * parse time and forwards them positionally, so a0, a1 and a2 match the call's argument order.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.name.PrefixToNamespace;

// package private
abstract class Function3 implements Function {
    public ConvertibleExpr
    makeCallExpr(ConvertibleExpr[] arguments,
                 PrefixToNamespace prefixToNamespace,
                 boolean acceptUnknownPrefix) throws ParseException {
        if (arguments.length != 3) {
            throw new ParseException("expected three arguments");
        }
        return makeCallExpr(arguments[0], arguments[1], arguments[2]);
    }

    abstract ConvertibleExpr makeCallExpr(ConvertibleExpr a0, ConvertibleExpr a1,
                                          ConvertibleExpr a2) throws ParseException;
}
