package com.obdelio.xml.load;

import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Tree;

/**
 * Traverses the inclusions of a tree: each run of consecutive siblings
 * having the same inclusion is passed to a {@link Handler}. The content of
 * an inclusion is not traversed.
 */
public final class InclusionTraversal
{
    /**
     * Receives the inclusions found by
     * {@link InclusionTraversal#traverse traverse}.
     */
    public interface Handler
    {
        /**
         * Processes an inclusion.
         *
         * @param first the first node having this inclusion
         * @param last the last node having this inclusion
         * @return null to continue the traversal, any other object to stop
         *   it, this object being returned by traverse
         */
        public Object processInclusion(Inclusion inclusion,
                                       Node first, Node last);
    }

    private InclusionTraversal()
    {
    }

    /**
     * Traverses the inclusions found in specified node: the node itself, if
     * it has an inclusion, else its descendants.
     *
     * @return the first non-null object returned by the handler, or null
     */
    public static Object traverse(Node node, Handler handler)
    {
        // A node that has an inclusion is handed over as both first and last, and its descendants
        // are not visited.
        Inclusion inclusion = node.getInclusion();
        if (inclusion != null) {
            return handler.processInclusion(inclusion, node, node);
        }

        if (!(node instanceof Tree)) {
            return null;
        }

        Node child = ((Tree) node).getFirstChild();
        while (child != null) {
            inclusion = child.getInclusion();
            // next is read before the handler runs.
            Node next = child.getNextSibling();

            Object result;
            if (inclusion != null) {
                Node last = child;
                // Runs are grouped by identity, not equality. Siblings A, B with inclusion X, then
                // C with Y, give (X, A, B) and (Y, C, C).
                while (next != null && next.getInclusion() == inclusion) {
                    last = next;
                    next = next.getNextSibling();
                }
                result = handler.processInclusion(inclusion, child, last);
            } else {
                // Only nodes without an inclusion are descended into. Recursion is as deep as the
                // tree.
                result = traverse(child, handler);
            }

            if (result != null) {
                return result;
            }
            child = next;
        }

        return null;
    }
}
