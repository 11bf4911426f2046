/*
 * Wraps a one-pass NodeIterator so that it can be cloned. A Buffer shared by the original and
 * every clone pulls nodes from the source on demand and keeps them, while each iterator holds only
 * its own position. Cloning copies that position, so the clone first sees what the original would
 * see next, and the two then advance without affecting each other.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

import java.util.ArrayList;

/**
 * Makes any NodeIterator cloneable: the nodes read from the wrapped
 * iterator are buffered, so that all the clones can replay them.
 */
class CloneableNodeIteratorImpl implements CloneableNodeIterator
{
    /**
     * Shared by the original iterator and all its clones.
     */
    private static final class Buffer
    {
        final NodeIterator source;
        final ArrayList<XNode> nodes = new ArrayList<XNode>();
        boolean exhausted;

        Buffer(NodeIterator source)
        {
            this.source = source;
        }

        XNode get(int index) throws EvalException
        {
            // The source is read only as far as the furthest-ahead iterator has asked, one node
            // per missing index.
            while (index >= nodes.size()) {
                // Once the source has returned null it is never called again, and reads past the
                // end simply give null.
                if (exhausted) {
                    return null;
                }

                XNode node = source.next();
                if (node == null) {
                    exhausted = true;
                    return null;
                }
                nodes.add(node);
            }
            return nodes.get(index);
        }
    }

    private final Buffer buffer;
    private int index;

    CloneableNodeIteratorImpl(NodeIterator source)
    {
        this(new Buffer(source), 0);
    }

    private CloneableNodeIteratorImpl(Buffer buffer, int index)
    {
        this.buffer = buffer;
        this.index = index;
    }

    public XNode next() throws EvalException
    {
        XNode node = buffer.get(index);
        // At the end the position stays put, so repeated calls keep returning null.
        if (node != null) {
            ++index;
        }
        return node;
    }

    public Object clone()
    {
        return new CloneableNodeIteratorImpl(buffer, index);
    }
}
