package com.obdelio.xml.xpath;

/**
 * A parsed expression which can be turned into an expression of any of
 * the XPath types, applying the conversions of XPath 1.0.
 */
abstract class ConvertibleExpr
{
    /**
     * Each conversion builds a new expression once, at parse time. The value itself is converted
     * on every evaluation.
     */
    abstract ConvertibleStringExpr makeStringExpr();

    abstract ConvertibleNumberExpr makeNumberExpr();

    abstract ConvertibleBooleanExpr makeBooleanExpr();

    abstract ConvertibleVariantExpr makeVariantExpr();

    /**
     * Only node-sets (and variants, checked when evaluated) can be
     * converted to node-sets.
     */
    ConvertibleNodeSetExpr makeNodeSetExpr() throws ParseException
    {
        throw new ParseException("value is not a node-set");
    }
}
