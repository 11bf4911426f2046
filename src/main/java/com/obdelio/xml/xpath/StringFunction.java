/*
 * Implements string(x) by returning the argument's string-converted expression directly, with no
 * extra wrapper around it.
 */
package com.obdelio.xml.xpath;

/**
 * @exclude
 */
class StringFunction extends FunctionOpt1 {
    public StringFunction()
    {
    }

    ConvertibleExpr makeCallExpr(ConvertibleExpr arg) throws ParseException {
        return arg.makeStringExpr();
    }
}
