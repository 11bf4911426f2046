package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

import java.util.ArrayList;

/**
 * A parsed XSLT pattern (see {@link ExprParser#parsePattern}): one or
 * more location path patterns separated by '|'. A node matches the pattern
 * if it matches one of the location path patterns.
 */
public final class PathPattern implements Pattern
{
    private final Alternative[] alternatives;

    PathPattern(Alternative[] alternatives)
    {
        this.alternatives = alternatives;
    }

    public boolean matches(XNode node, ExprContext exprContext)
        throws EvalException
    {
        // Alternatives are tried in order and the first match wins; an empty array matches
        // nothing.
        for (Alternative alternative : alternatives) {
            if (alternative.matches(node, exprContext)) {
                return true;
            }
        }
        return false;
    }

    // -----------------------------------------------------------------------

    /**
     * Anchor of a pattern starting with '/'.
     */
    static final Object ROOT = new Object();

    /**
     * A location path pattern: an optional anchor ('/', id() or key())
     * followed by steps separated by '/' or '//'. Steps are matched from
     * the last one to the first one.
     */
    static final class Alternative
    {
        /**
         * null (relative pattern), ROOT or the ConvertibleNodeSetExpr of an
         * id() or key() call.
         */
        Object anchor;

        /**
         * The anchor is followed by '//' rather than '/'.
         */
        boolean anchorIsAncestor;

        private final ArrayList<StepPattern> steps = 
            new ArrayList<StepPattern>();

        /**
         * ancestorSeparators.get(i) tells if steps i and i + 1 are
         * separated by '//'.
         */
        private final ArrayList<Boolean> ancestorSeparators = 
            new ArrayList<Boolean>();

        void addStep(boolean attribute, NodeTest test, 
                     ConvertibleExpr[] predicates)
        {
            steps.add(new StepPattern(attribute, test, predicates));
        }

        void addSeparator(boolean ancestor)
        {
            ancestorSeparators.add(ancestor);
        }

        boolean matches(XNode node, ExprContext exprContext)
            throws EvalException
        {
            // A pattern made of an anchor alone: '/' matches only the document node, id() or key()
            // the nodes they return.
            if (steps.isEmpty()) {
                if (anchor == ROOT) {
                    return node.type() == XNode.Type.DOCUMENT;
                }
                return matchesAnchor(node, exprContext);
            }
            // Matching starts from the last step, which must match the node itself.
            return matches(node, steps.size() - 1, exprContext);
        }

        private boolean matches(XNode node, int stepIndex, 
                                ExprContext exprContext)
            throws EvalException
        {
            if (!steps.get(stepIndex).matches(node, exprContext)) {
                return false;
            }

            XNode parent = node.parent();

            // First step reached: what remains is to check its parent against the anchor.
            if (stepIndex == 0) {
                if (anchor == null) {
                    return true;
                }
                if (anchor == ROOT) {
                    return parent != null && 
                        parent.type() == XNode.Type.DOCUMENT;
                }
                // '/' after the anchor: only the parent may match it; with '//' any ancestor may.
                if (!anchorIsAncestor) {
                    return parent != null && matchesAnchor(parent, exprContext);
                }
                for (; parent != null; parent = parent.parent()) {
                    if (matchesAnchor(parent, exprContext)) {
                        return true;
                    }
                }
                return false;
            }

            // '/' separator: the previous step must match the parent itself.
            if (!ancestorSeparators.get(stepIndex - 1)) {
                return parent != null && 
                    matches(parent, stepIndex - 1, exprContext);
            }

            // '//' separator: every ancestor is tried in turn, with backtracking. For a//b/c, the
            // parent of c must be b and some ancestor of that b must be a.
            for (; parent != null; parent = parent.parent()) {
                if (matches(parent, stepIndex - 1, exprContext)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A node matches id(...) or key(...) if it is one of the nodes it
         * returns when evaluated with this node as the context node.
         */
        private boolean matchesAnchor(XNode node, ExprContext exprContext)
            throws EvalException
        {
            // The anchor is evaluated with the node as context, once per candidate node, and its
            // result is scanned for the node.
            NodeIterator nodes = 
                ((ConvertibleNodeSetExpr) anchor).eval(node, exprContext);
            for (;;) {
                XNode n = nodes.next();
                if (n == null) {
                    return false;
                }
                if (n.equals(node)) {
                    return true;
                }
            }
        }
    }

    /**
     * A child or attribute step of a pattern.
     */
    private static final class StepPattern
    {
        private final boolean attribute;
        private final NodeTest test;
        private final ConvertibleExpr[] predicates;

        /**
         * The nodes of the same axis of the parent which pass the node test,
         * filtered by the predicates.
         */
        private final ConvertibleNodeSetExpr candidates;

        StepPattern(boolean attribute, NodeTest test, 
                    ConvertibleExpr[] predicates)
        {
            this.attribute = attribute;
            this.test = test;
            this.predicates = predicates;

            // Built once: the predicates filter the parent's child or attribute nodes that pass
            // the test, so positions count among those siblings. For para[2], a node matches if it
            // is the second para child of its parent.
            ConvertibleNodeSetExpr expr = new StepExpr(
                attribute ? new AxisExpr.AttributeAxisExpr() : 
                new AxisExpr.ChildAxisExpr(), test);
            for (ConvertibleExpr predicate : predicates) {
                expr = new PredicateExpr(expr, predicate);
            }
            candidates = expr;
        }

        boolean matches(XNode node, ExprContext exprContext)
            throws EvalException
        {
            XNode.Type type = node.type();
            // An attribute step matches only attributes; a child step never matches attributes or
            // the document node, which are no one's children.
            if (attribute) {
                if (type != XNode.Type.ATTRIBUTE) {
                    return false;
                }
            } else if (type == XNode.Type.ATTRIBUTE || 
                       type == XNode.Type.DOCUMENT) {
                return false;
            }

            if (!test.matches(node)) {
                return false;
            }

            // Without predicates the node test decides, and the parent's candidates are never
            // evaluated.
            if (predicates.length == 0) {
                return true;
            }

            XNode parent = node.parent();
            if (parent == null) {
                // A node without parent has no position: evaluate the
                // predicates with this node alone.
                return matchesAlone(node, exprContext);
            }

            // The node matches if it survives the predicates among its siblings.
            NodeIterator nodes = candidates.eval(parent, exprContext);
            for (;;) {
                XNode n = nodes.next();
                if (n == null) {
                    return false;
                }
                if (n.equals(node)) {
                    return true;
                }
            }
        }

        private boolean matchesAlone(final XNode node, 
                                     ExprContext exprContext)
            throws EvalException
        {
            // A one-node set, so position() and last() are both 1 in the predicates.
            ConvertibleNodeSetExpr expr = new ConvertibleNodeSetExpr() {
                public NodeIterator eval(XNode context, ExprContext cx)
                {
                    return new SingleNodeIterator(node);
                }
            };
            for (ConvertibleExpr predicate : predicates) {
                expr = new PredicateExpr(expr, predicate);
            }
            // Matches if the node survives every predicate.
            return expr.eval(node, exprContext).next() != null;
        }
    }
}
