package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * Iterates over the nodes stored in an array. The array is not copied.
 */
public class ArrayNodeIterator implements SafeNodeIterator, CloneableNodeIterator
{
    private final XNode[] nodes;
    private int index;
    private final int end;

    public ArrayNodeIterator(XNode[] nodes)
    {
        this(nodes, 0, nodes.length);
    }

    /**
     * Iterates over <code>nodes[start]</code> to <code>nodes[end-1]</code>.
     */
    public ArrayNodeIterator(XNode[] nodes, int start, int end)
    {
        this.nodes = nodes;
        this.index = start;
        this.end = end;
    }

    public XNode next()
    {
        // Once the range is used up every later call returns null again, and the array is not
        // read.
        return (index < end) ? nodes[index++] : null;
    }

    public Object clone()
    {
        // The clone shares the array and copies only the current position and end.
        return new ArrayNodeIterator(nodes, index, end);
    }
}
