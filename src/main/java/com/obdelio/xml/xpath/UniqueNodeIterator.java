package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * Removes the duplicates from a node iterator whose nodes are sorted in
 * document order: duplicates are then consecutive.
 */
class UniqueNodeIterator implements NodeIterator
{
    private final NodeIterator nodes;
    private XNode last;

    UniqueNodeIterator(NodeIterator nodes)
    {
        this.nodes = nodes;
    }

    public XNode next() throws EvalException
    {
        for (;;) {
            XNode node = nodes.next();
            // The end (null) is passed on at once; the first node is always kept. Only consecutive
            // equal nodes are dropped, so unsorted input can still repeat nodes.
            if (node == null || last == null || !node.equals(last)) {
                last = node;
                return node;
            }
        }
    }
}
