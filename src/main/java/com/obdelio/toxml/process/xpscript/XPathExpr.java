/*
 * Pairs a parsed expression with the source text it came from; toString returns that text
 * unchanged.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.xml.xpath.VariantExpr;

// --- XPathExpr ----------------------------------------------------

final class XPathExpr 
{
    public final VariantExpr expr;
    public final String stringForm;

    public XPathExpr(VariantExpr expr, String stringForm) 
    {
        this.expr = expr;
        this.stringForm = stringForm;
    }

    public String toString() 
    {
        return this.stringForm;
    }
}
