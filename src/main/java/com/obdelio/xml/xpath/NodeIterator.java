package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * Iterates over the nodes of a node-set.
 */
public interface NodeIterator
{
    /**
     * Returns the next node or <code>null</code> when there are no more
     * nodes.
     */
    public XNode next() throws EvalException;
}
