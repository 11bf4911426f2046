package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

/**
 * @exclude
 */
interface SafeNodeIterator extends NodeIterator
{
    /**
     * Unlike NodeIterator, next declares no EvalException, so callers need no handler.
     */
    public XNode next();
}
