/*
 * A NodeIterator whose next() is redeclared without EvalException, so callers holding this type
 * need no exception handling.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * @exclude
 */
interface SafeNodeIterator extends NodeIterator
{
    public XNode next();
}
