package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * An XSLT pattern: a condition that a node may satisfy.
 */
public interface Pattern
{
    /**
     * Returns true if <code>node</code> matches this pattern.
     */
    public boolean matches(XNode node, ExprContext exprContext)
        throws EvalException;
}
