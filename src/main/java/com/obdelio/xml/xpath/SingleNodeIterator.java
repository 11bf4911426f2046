/*
 * Yields its node once and null on every later call; constructed with null, it is empty from the
 * start.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * @exclude
 */
public class SingleNodeIterator implements NodeIterator
{
    private XNode node;

    public SingleNodeIterator(XNode node)
    {
        this.node = node;
    }

    public XNode next()
    {
        XNode temp = node;
        node = null;

        return temp;
    }
}
