package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * Iterates over the empty node-set.
 */
public class NullNodeIterator implements SafeNodeIterator, CloneableNodeIterator
{
    /**
     * Holds no state, so this single instance can be shared.
     */
    public static final NullNodeIterator INSTANCE = new NullNodeIterator();

    public NullNodeIterator()
    {
    }

    /**
     * Always empty.
     */
    public XNode next()
    {
        return null;
    }

    /**
     * Stateless, so a clone can be the same instance.
     */
    public Object clone()
    {
        return this;
    }
}
