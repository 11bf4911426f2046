package com.obdelio.xml.xpath;

/**
 * A NodeIterator which can be cloned. The clone starts at the current
 * position of the original iterator and the two then advance
 * independently.
 */
interface CloneableNodeIterator extends NodeIterator, Cloneable
{
    /**
     * Public, so callers outside the class can call it. Callers cast the result.
     */
    public Object clone();
}
