package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts the nodes returned by a NodeIterator.
 */
final class NodeListSorter
{
    private NodeListSorter() {}

    /**
     * Reads all the nodes of <code>nodes</code> and returns them sorted
     * using <code>comparator</code>. The sort is stable; duplicates are
     * kept.
     */
    static NodeIterator sort(NodeIterator nodes, Comparator<XNode> comparator)
        throws EvalException
    {
        XNode[] array = toArray(nodes);
        // Zero or one node is already sorted. Arrays.sort on objects is a stable merge sort, so
        // equal nodes keep their reading order.
        if (array.length > 1) {
            Arrays.sort(array, comparator);
        }
        return new ArrayNodeIterator(array);
    }

    /**
     * Reads nodes until null and returns them in reading order. The array length is exactly the
     * count, so callers may use array.length; an empty iterator gives an empty array.
     */
    static XNode[] toArray(NodeIterator nodes)
        throws EvalException
    {
        XNode[] array = new XNode[8];
        int count = 0;

        for (;;) {
            XNode node = nodes.next();
            if (node == null) {
                break;
            }

            // Capacity doubles when full: 8, 16, 32, ...
            if (count == array.length) {
                array = Arrays.copyOf(array, 2 * count);
            }
            array[count++] = node;
        }

        return (count == array.length) ? array : Arrays.copyOf(array, count);
    }
}
