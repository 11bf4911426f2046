/*
 * Base for functions whose single argument is optional: a missing argument is replaced by a
 * self-axis expression, so subclasses receive exactly one argument.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.name.PrefixToNamespace;

// package private
abstract class FunctionOpt1 implements Function {
    public ConvertibleExpr
    makeCallExpr(ConvertibleExpr[] arguments,
                 PrefixToNamespace prefixToNamespace,
                 boolean acceptUnknownPrefix) throws ParseException {
        if (arguments.length > 1) {
            throw new ParseException("expected zero or one argument");
        }

        // With no argument, the self-axis expression stands in; for example,
        // NormalizeSpaceFunction then converts it to a string.
        ConvertibleExpr argument = (arguments.length == 0) ?
            new SelfAxisExpr() : arguments[0];
        return makeCallExpr(argument);
    }

    abstract ConvertibleExpr makeCallExpr(ConvertibleExpr a0)
        throws ParseException;
}
