package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * Merges several node iterators, each one returning its nodes in document
 * order, into a single iterator returning all the nodes in document order,
 * without duplicates.
 */
class MergeNodeIterator implements NodeIterator
{
    private final NodeIterator[] iterators;
    private final XNode[] heads;
    private int count;
    private boolean started;

    /**
     * Merges the first <code>count</code> iterators of
     * <code>iterators</code>.
     */
    MergeNodeIterator(NodeIterator[] iterators, int count)
    {
        this.iterators = iterators;
        this.count = count;
        heads = new XNode[count];
    }

    public XNode next() throws EvalException
    {
        // Heads are read on the first call rather than in the constructor, so no iterator is read
        // before a node is requested.
        if (!started) {
            started = true;
            for (int i = 0; i < count; ++i) {
                heads[i] = iterators[i].next();
            }
        }

        int min = -1;
        // Picks the smallest head in document order; on a tie the lowest index wins, and the loop
        // below advances the other tied iterators.
        for (int i = 0; i < count; ++i) {
            XNode head = heads[i];
            if (head != null &&
                (min < 0 || head.compareTo(heads[min]) < 0)) {
                min = i;
            }
        }

        // All heads are null: every iterator is exhausted.
        if (min < 0) {
            return null;
        }

        XNode result = heads[min];

        // Advance all the iterators positioned on this node, so that a node
        // found in several iterators is returned only once.
        for (int i = 0; i < count; ++i) {
            if (heads[i] != null && heads[i].equals(result)) {
                heads[i] = iterators[i].next();
            }
        }
        return result;
    }
}
