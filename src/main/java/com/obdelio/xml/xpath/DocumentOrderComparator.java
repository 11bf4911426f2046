/*
 * Orders nodes through XNode.compareTo, returning 0 directly when both arguments are the same
 * object.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

import java.util.Comparator;

/**
 * Orders nodes in document order.
 */
class DocumentOrderComparator implements Comparator<XNode>
{
    public int compare(XNode node1, XNode node2)
    {
        return (node1 == node2) ? 0 : node1.compareTo(node2);
    }
}
