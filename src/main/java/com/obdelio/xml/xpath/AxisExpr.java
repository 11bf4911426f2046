/*
 * Implements the thirteen XPath axes as expressions whose eval returns an iterator over the
 * context node's axis; most axes compute each next node from the previous one instead of
 * collecting them first. forName maps an axis name to a fresh instance. The static helpers
 * nextSibling, previousSibling, firstChild and lastChild step through the tree while passing over
 * document type declarations, and nextInSubtree builds a document-order walk on top of them.
 * Reverse axes extend ReverseAxisExpr, and each axis reports its shape through getOptimizeFlags.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * An expression returning all the nodes of an axis of the context node,
 * without any node test. Forward axes return their nodes in document
 * order; reverse axes (see {@link ReverseAxisExpr}) return them nearest
 * first. Document type declarations are not part of the XPath data model
 * and are never returned.
 */
abstract class AxisExpr extends ConvertibleNodeSetExpr
{
    /**
     * Returns the axis called <code>name</code> (e.g. "child",
     * "ancestor-or-self") or null if there is no such axis.
     */
    static AxisExpr forName(String name)
    {
        // The two -or-self axes share a class with their plain form and differ only by the flag;
        // an unknown name, such as a misspelled one, yields null.
        switch (name) {
        case "child":
            return new ChildAxisExpr();
        case "attribute":
            return new AttributeAxisExpr();
        case "self":
            return new SelfAxisExpr();
        case "parent":
            return new ParentAxisExpr();
        case "descendant":
            return new DescendantAxisExpr(false);
        case "descendant-or-self":
            return new DescendantAxisExpr(true);
        case "ancestor":
            return new AncestorAxisExpr(false);
        case "ancestor-or-self":
            return new AncestorAxisExpr(true);
        case "following-sibling":
            return new FollowingSiblingAxisExpr();
        case "preceding-sibling":
            return new PrecedingSiblingAxisExpr();
        case "following":
            return new FollowingAxisExpr();
        case "preceding":
            return new PrecedingAxisExpr();
        case "namespace":
            return new NamespaceAxisExpr();
        default:
            return null;
        }
    }

    /**
     * The attribute axis is the only one whose principal node type is
     * attribute; it is element for all the other axes.
     */
    boolean isAttributeAxis()
    {
        return false;
    }

    static boolean isSkipped(XNode node)
    {
        // The sibling and child steps below all filter through this test.
        return node.type() == XNode.Type.DOCUMENT_TYPE_DECLARATION;
    }

    static XNode nextSibling(XNode node)
    {
        // Keeps stepping until it reaches a node that is not skipped or runs out, so a declaration
        // between two siblings is passed over.
        do {
            node = node.following();
        } while (node != null && isSkipped(node));
        return node;
    }

    static XNode previousSibling(XNode node)
    {
        do {
            node = node.preceding();
        } while (node != null && isSkipped(node));
        return node;
    }

    static XNode firstChild(XNode node)
    {
        XNode child = node.firstChild();
        // When the first child is skipped, the search moves on to the next sibling that is kept;
        // the result is null if there are no children or only skipped ones.
        return (child != null && isSkipped(child)) ? nextSibling(child) : child;
    }

    static XNode lastChild(XNode node)
    {
        XNode child = node.lastChild();
        return (child != null && isSkipped(child)) ?
            previousSibling(child) : child;
    }

    /**
     * Returns the node following <code>node</code> in document order,
     * without leaving the subtree of <code>root</code> (null if there is no
     * such node).
     */
    static XNode nextInSubtree(XNode node, XNode root)
    {
        // Children come first in document order, and only leaf nodes climb. Example with root X
        // having children A (with child a1) and B: from a1 there is no child or sibling, so node
        // climbs to A, whose sibling B is returned; from B, node climbs to X, which ends the loop
        // and yields null.
        XNode child = firstChild(node);
        if (child != null) {
            return child;
        }

        // The check comes before taking a sibling, so siblings of root itself are never returned;
        // a null root never matches, and the walk then runs to the end of the document.
        while (node != root) {
            XNode sibling = nextSibling(node);
            if (sibling != null) {
                return sibling;
            }
            node = node.parent();
            // Reached when the climb passes the top of the tree, which happens when root is null
            // or is not an ancestor of node.
            if (node == null) {
                break;
            }
        }
        return null;
    }

    // -----------------------------------------------------------------------

    static final class ChildAxisExpr extends AxisExpr
    {
        public NodeIterator eval(XNode context, ExprContext exprContext)
        {
            final XNode first = firstChild(context);
            return new SafeNodeIterator() {
                private XNode node = first;

                public XNode next()
                {
                    XNode result = node;
                    if (node != null) {
                        node = nextSibling(node);
                    }
                    return result;
                }
            };
        }

        int getOptimizeFlags()
        {
            return SINGLE_LEVEL | STAYS_IN_SUBTREE;
        }
    }

    static final class AttributeAxisExpr extends AxisExpr
    {
        public NodeIterator eval(XNode context, ExprContext exprContext)
        {
            // Only elements have attributes; any other context gets the empty iterator.
            final Iterator<XNode> attributes = 
                (context.type() == XNode.Type.ELEMENT) ? 
                context.attributes() : null;
            if (attributes == null) {
                return NullNodeIterator.INSTANCE;
            }

            return new SafeNodeIterator() {
                public XNode next()
                {
                    return attributes.hasNext() ? attributes.next() : null;
                }
            };
        }

        boolean isAttributeAxis()
        {
            return true;
        }

        int getOptimizeFlags()
        {
            return SINGLE_LEVEL | STAYS_IN_SUBTREE;
        }
    }

    static final class ParentAxisExpr extends AxisExpr
    {
        public NodeIterator eval(XNode context, ExprContext exprContext)
        {
            return new SingleNodeIterator(context.parent());
        }

        int getOptimizeFlags()
        {
            return SINGLE_LEVEL;
        }
    }

    static final class DescendantAxisExpr extends AxisExpr
    {
        private final boolean orSelf;

        DescendantAxisExpr(boolean orSelf)
        {
            this.orSelf = orSelf;
        }

        public NodeIterator eval(final XNode context, ExprContext exprContext)
        {
            // With orSelf, the context itself is returned first, followed by its descendants.
            final XNode first = orSelf ? context : firstChild(context);
            return new SafeNodeIterator() {
                private XNode node = first;

                public XNode next()
                {
                    XNode result = node;
                    if (node != null) {
                        // Passing the context as root stops the walk at the end of its subtree.
                        node = nextInSubtree(node, context);
                    }
                    return result;
                }
            };
        }

        int getOptimizeFlags()
        {
            return STAYS_IN_SUBTREE;
        }
    }

    static final class AncestorAxisExpr extends ReverseAxisExpr
    {
        private final boolean orSelf;

        AncestorAxisExpr(boolean orSelf)
        {
            this.orSelf = orSelf;
        }

        public NodeIterator eval(XNode context, ExprContext exprContext)
        {
            // Ancestors come nearest first, up to the node that has no parent; with orSelf the
            // walk begins at the context itself.
            final XNode first = orSelf ? context : context.parent();
            return new SafeNodeIterator() {
                private XNode node = first;

                public XNode next()
                {
                    XNode result = node;
                    if (node != null) {
                        node = node.parent();
                    }
                    return result;
                }
            };
        }
    }

    static final class FollowingSiblingAxisExpr extends AxisExpr
    {
        public NodeIterator eval(XNode context, ExprContext exprContext)
        {
            // An attribute is not among its element's children, so it has no siblings on this
            // axis.
            if (context.type() == XNode.Type.ATTRIBUTE) {
                return NullNodeIterator.INSTANCE;
            }

            final XNode first = nextSibling(context);
            return new SafeNodeIterator() {
                private XNode node = first;

                public XNode next()
                {
                    XNode result = node;
                    if (node != null) {
                        node = nextSibling(node);
                    }
                    return result;
                }
            };
        }

        int getOptimizeFlags()
        {
            return SINGLE_LEVEL;
        }
    }

    static final class PrecedingSiblingAxisExpr extends ReverseAxisExpr
    {
        public NodeIterator eval(XNode context, ExprContext exprContext)
        {
            // Same rule as on the following-sibling axis.
            if (context.type() == XNode.Type.ATTRIBUTE) {
                return NullNodeIterator.INSTANCE;
            }

            final XNode first = previousSibling(context);
            return new SafeNodeIterator() {
                private XNode node = first;

                public XNode next()
                {
                    XNode result = node;
                    if (node != null) {
                        node = previousSibling(node);
                    }
                    return result;
                }
            };
        }

        int getOptimizeFlags()
        {
            return SINGLE_LEVEL;
        }
    }

    static final class FollowingAxisExpr extends AxisExpr
    {
        public NodeIterator eval(XNode context, ExprContext exprContext)
        {
            XNode first;

            if (context.type() == XNode.Type.ATTRIBUTE) {
                // The children of the parent element follow its attributes.
                XNode element = context.parent();
                // An attribute precedes its element's children, so the axis starts at the first
                // child, or past the element when it has none; an attribute without a parent has
                // an empty axis.
                first = (element == null) ? null : skipSubtree(element, true);
            } else {
                // Descendants of the context are not following nodes, so the walk starts after its
                // whole subtree.
                first = skipSubtree(context, false);
            }

            final XNode start = first;
            return new SafeNodeIterator() {
                private XNode node = start;

                public XNode next()
                {
                    XNode result = node;
                    if (node != null) {
                        // A null root lets nextInSubtree climb and continue up to the end of the
                        // document.
                        node = nextInSubtree(node, null);
                    }
                    return result;
                }
            };
        }

        /**
         * Returns the first node following the subtree of
         * <code>node</code> (or its first child if
         * <code>enter</code> is true).
         */
        private static XNode skipSubtree(XNode node, boolean enter)
        {
            if (enter) {
                XNode child = firstChild(node);
                if (child != null) {
                    return child;
                }
            }

            // Climbs until some ancestor has a next sibling; when the context ends the document,
            // every level fails and the null result ends the axis.
            for (; node != null; node = node.parent()) {
                XNode sibling = nextSibling(node);
                if (sibling != null) {
                    return sibling;
                }
            }
            return null;
        }
    }

    static final class PrecedingAxisExpr extends ReverseAxisExpr
    {
        public NodeIterator eval(XNode context, ExprContext exprContext)
        {
            // The preceding axis of an attribute is the same as that of its element.
            final XNode start = (context.type() == XNode.Type.ATTRIBUTE) ?
                context.parent() : context;
            if (start == null) {
                return NullNodeIterator.INSTANCE;
            }

            // Reverse document order: each preceding sibling of the context
            // node or of one of its ancestors comes after its descendants
            // (last descendant first); ancestors are skipped.
            final Set<XNode> ancestors =
                Collections.newSetFromMap(new IdentityHashMap<XNode,Boolean>());
            // The set compares nodes by reference and holds only the proper ancestors of start,
            // which this axis excludes.
            for (XNode a = start.parent(); a != null; a = a.parent()) {
                ancestors.add(a);
            }

            return new SafeNodeIterator() {
                private XNode node = previous(start, ancestors);

                public XNode next()
                {
                    XNode result = node;
                    if (node != null) {
                        node = previous(node, ancestors);
                    }
                    return result;
                }
            };
        }

        /**
         * The node preceding <code>node</code> in document order, skipping
         * <code>ancestors</code>.
         */
        private static XNode previous(XNode node, Set<XNode> ancestors)
        {
            // Example with root R having children A (with children a1 and a2) and the context B:
            // from B, the previous sibling A is entered down to its last descendant a2; from a2,
            // the sibling a1 has no children and is returned; from a1 there is no sibling, so the
            // parent A, not an ancestor, is returned; from A the parent R is an ancestor, so the
            // loop climbs on and ends with null.
            for (;;) {
                XNode sibling = previousSibling(node);
                if (sibling != null) {
                    // Last descendant of the sibling.
                    for (;;) {
                        XNode child = lastChild(sibling);
                        if (child == null) {
                            break;
                        }
                        sibling = child;
                    }
                    return sibling;
                }

                node = node.parent();
                // A parent outside the ancestors comes after all its descendants in reverse order,
                // so it is returned now; an ancestor is passed over and the search resumes from
                // its own previous sibling.
                if (node == null || !ancestors.contains(node)) {
                    return node;
                }
            }
        }
    }

    static final class NamespaceAxisExpr extends AxisExpr
    {
        /**
         * Namespace nodes are not part of the document model: this axis is
         * always empty.
         */
        public NodeIterator eval(XNode context, ExprContext exprContext)
        {
            return NullNodeIterator.INSTANCE;
        }

        int getOptimizeFlags()
        {
            return SINGLE_LEVEL | STAYS_IN_SUBTREE;
        }
    }
}
