package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;

/**
 * Static methods for traversing an XML {@link Document Document}.
 * Traversal starts from a {@link Node Node} which becomes the current
 * {@link Node Node} and ends when one of the <i>Handler</i> methods
 * returns a non-null value.
 */
public final class Traversal {

    /**
     * Node handler used by {@link Traversal#traverse traverse} and
     * {@link Traversal#traverseFrom traverseFrom}.
     */
    public static interface Handler {
        /**
         * Called when a {@link Text Text} is encountered.
         *
         * @return the {@link Object Object} to be return by
         * <i>traverse</i> or <i>traverseFrom</i>.
         * Null means continue traversal.
         */
        public Object processText(Text text);

        /**
         * Called when a {@link ProcessingInstruction ProcessingInstruction}
         * is encountered.
         *
         * @return the {@link Object Object} to be return by
         * <i>traverse</i> or <i>traverseFrom</i>.
         * Null means continue traversal.
         */
        public Object processPI(ProcessingInstruction pi);

        /**
         * Called when a {@link Comment Comment} is encountered.
         *
         * @return the {@link Object Object} to be return by
         * <i>traverse</i> or <i>traverseFrom</i>.
         * Null means continue traversal.
         */
        public Object processComment(Comment comment);

        /**
         * Called when an {@link Element Element} is entered.
         *
         * @return the {@link Object Object} to be return by
         * <i>traverse</i> or <i>traverseFrom</i>.
         * Null means continue traversal and call {@link Handler#leaveElement
         * leaveElement} when the Element is left.
         * <i>Traversal.LEAVE_ELEMENT</i> means continue traversal but
         * skip the children of the Element and do not call
         * <i>leaveElement</i>.
         */
        public Object enterElement(Element element);

        /**
         * Called when an {@link Element Element} is left. Called only if
         * the leaved Element has been entered.
         *
         * @return the {@link Object Object} to be return by
         * <i>traverse</i> or <i>traverseFrom</i>.
         * Null means continue traversal.
         */
        public Object leaveElement(Element element);
    }

    /**
     * Base class for implementing {@link Handler Handler}.
     */
    public static class HandlerBase implements Handler {
        public Object processText(Text text) {
            return null;
        }

        public Object processPI(ProcessingInstruction pi) {
            return null;
        }

        public Object processComment(Comment comment) {
            return null;
        }

        public Object enterElement(Element element) {
            return null;
        }

        public Object leaveElement(Element element) {
            return null;
        }
    }

    /**
     * Node handler which finds the first {@link Text Text} in the traversed
     * document.
     */
    public static class TextFinder extends HandlerBase {
        public Object processText(Text text) {
            return text;
        }
    }

    /**
     * Shared instance of {@link Traversal.TextFinder TextFinder}
     * which finds {@link Text Text}s.
     */
    public static final TextFinder textFinder =
        new TextFinder();

    /**
     * Node handler which finds the first {@link Text Text},
     * {@link ProcessingInstruction ProcessingInstruction} or
     * {@link Comment Comment} in the traversed document.
     */
    public static class TextNodeFinder extends TextFinder {
        public Object processPI(ProcessingInstruction pi) {
            return pi;
        }

        public Object processComment(Comment comment) {
            return comment;
        }
    }

    /**
     * Shared instance of {@link Traversal.TextNodeFinder TextNodeFinder}
     * which finds {@link Text Text}s,
     * {@link ProcessingInstruction ProcessingInstruction}s and
     * {@link Comment Comment}s.
     */
    public static final TextNodeFinder textNodeFinder =
        new TextNodeFinder();

    /**
     * Node handler which finds the first {@link Element Element},
     * {@link Text Text}, {@link ProcessingInstruction ProcessingInstruction}
     * or {@link Comment Comment} in the traversed document.
     */
    public static class NodeFinder extends TextNodeFinder {
        public Object enterElement(Element element) {
            return element;
        }
    }

    /**
     * Shared instance of {@link Traversal.NodeFinder NodeFinder}
     * which finds {@link Element Element}s, {@link Text Text}s,
     * {@link ProcessingInstruction ProcessingInstruction}s and
     * {@link Comment Comment}s.
     */
    public static final NodeFinder nodeFinder =
        new NodeFinder();

    /**
     * Node handler which finds a particular {@link Text Text}.
     */
    public static class TextMatcher extends HandlerBase {
        public Node searchedNode;

        public Object processText(Text text) {
            if (text == searchedNode) {
                return text;
            } else {
                return null;
            }
        }
    }

    /**
     * Node handler which finds a particular {@link Text Text},
     * {@link ProcessingInstruction ProcessingInstruction}
     * or {@link Comment Comment}.
     */
    public static class TextNodeMatcher extends TextMatcher {
        public Object processPI(ProcessingInstruction pi) {
            if (pi == searchedNode) {
                return pi;
            } else {
                return null;
            }
        }

        public Object processComment(Comment comment) {
            if (comment == searchedNode) {
                return comment;
            } else {
                return null;
            }
        }
    }

    /**
     * Node handler which finds a particular {@link Element Element},
     * {@link Text Text}, {@link ProcessingInstruction ProcessingInstruction}
     * or {@link Comment Comment}.
     */
    public static class NodeMatcher extends TextNodeMatcher {
        public Object enterElement(Element element) {
            if (element == searchedNode) {
                return element;
            } else {
                return null;
            }
        }
    }

    /**
     * Node handler which gathers the value of all the traversed
     * {@link Text Text}s.
     */
    public static class TextGrabber extends HandlerBase {
        public StringBuilder grabbed = new StringBuilder();

        public Object processText(Text text) {
            grabbed.append(text.getText());
            return null;
        }
    }

    /**
     * Node handler which gathers the value of all the traversed
     * {@link Text Text}s, {@link ProcessingInstruction ProcessingInstruction}s
     * or {@link Comment Comment}s.
     */
    public static class TextNodeGrabber extends TextGrabber {
        public Object processPI(ProcessingInstruction pi) {
            grabbed.append(pi.getText());
            return null;
        }

        public Object processComment(Comment comment) {
            grabbed.append(comment.getText());
            return null;
        }
    }

    /**
     * Node handler which looks for an {@link Element Element} having
     * the specified {@link Name Name}.
     */
    public static class ElementFinder extends HandlerBase {
        public Name searchedName;

        public Object enterElement(Element element) {
            if (element.getName() == searchedName) {
                return element;
            } else {
                return null;
            }
        }
    }

    /**
     * An arbitrary object which signals a special value to
     * {@link Handler#enterElement enterElement}.
     */
    public static final Object LEAVE_ELEMENT = new Object();

    private Traversal() {
    }

    /**
     * Does not ignore the node itself.
     */
    public static final Object traverse(Node node,
                                        Handler handler) {
        // This switch decides which handler callback each node type gets. Node types other than
        // these four are skipped and never reach the handler.
        switch (node.getType()) {
        case TEXT:
            return handler.processText((Text) node);
        case PROCESSING_INSTRUCTION:
            return handler.processPI((ProcessingInstruction) node);
        case COMMENT:
            return handler.processComment((Comment) node);
        case ELEMENT:
            break;
        default:
            return null;
        }

        Element element = (Element) node;
        Object v = handler.enterElement(element);
        if (v != null) {
            // LEAVE_ELEMENT skips the subtree without calling leaveElement and without stopping
            // the traversal. Any other non-null value stops everything and is returned.
            return ((v == LEAVE_ELEMENT) ? null : v);
        }

        // Ecco le children.
        for (Node child = element.getFirstChild();
             child != null; 
             child = child.getNextSibling()
        ) {
            // The first non-null result from any descendant ends the whole traversal. Ancestors'
            // leaveElement is then never called.
            v = traverse(child, handler);
            if (v != null) {
                return v;
            }
        }

        // leaveElement runs only after all children were traversed without a stop.
        v = handler.leaveElement(element);
        if (v != null) {
            return v;
        }

        return null;
    }

    /**
     * Does not ignore the node itself.
     */
    public static final Object traverseBackwards(Node node,
                                                 Handler handler) {
        switch (node.getType()) {
        case TEXT:
            return handler.processText((Text) node);
        case PROCESSING_INSTRUCTION:
            return handler.processPI((ProcessingInstruction) node);
        case COMMENT:
            return handler.processComment((Comment) node);
        case ELEMENT:
            break;
        default:
            return null;
        }

        Element element = (Element) node;
        Object v = handler.enterElement(element);
        if (v != null) {
            return ((v == LEAVE_ELEMENT) ? null : v);
        }

        // Ecco le children.
        for (Node child = element.getLastChild();
             child != null; 
             child = child.getPreviousSibling()
        ) {
            v = traverseBackwards(child, handler);
            if (v != null) {
                return v;
            }
        }

        v = handler.leaveElement(element);
        if (v != null) {
            return v;
        }

        return null;
    }

    /**
     * Does not ignore the node itself.
     */
    public static final Object traverseFrom(Node node,
                                            Handler handler) {
        Object v = traverse(node, handler);
        if (v != null) {
            return v; //--
        }

        // After the subtree of node, document order continues with its following siblings and then
        // its ancestors' following siblings.
        return traverseAfter(node, handler);
    }

    /**
     * Ignores the node itself.
     */
    public static final Object traverseAfter(Node node,
                                             Handler handler) {
        Element parent = node.getParentElement();
        // A node with no parent element has no following nodes to visit.
        if (parent == null) {
            return null;
        }

        for (Node sib = node.getNextSibling();
             sib != null; 
             sib = sib.getNextSibling()
        ) {
            Object v = traverse(sib, handler);
            if (v != null) {
                return v; //--
            }
        }

        do {
            Element parentParent = parent.getParentElement();
            // The root element is never passed to leaveElement here. Climbing stops before it,
            // because the root has no siblings to visit.
            if (parentParent == null) {
                return null;
            }

            Node sib = parent.getNextSibling();
            if (sib != null) {
                // Recursing through traverseFrom keeps climbing from the sibling, so every
                // remaining node in document order is visited. Ancestors are never passed to
                // leaveElement, since their entry happened before the starting node.
                return traverseFrom(sib, handler); //--
            } 

            parent = parentParent;
        } while (true);
    }

    /**
     * Does not ignore the node itself.
     */
    public static final Object traverseBackwardsFrom(Node node,
                                                     Handler handler) {
        Object v = traverseBackwards(node, handler);
        if (v != null) {
            return v; //--
        }

        // Visits node's subtree in reverse, then preceding siblings and ancestors' preceding
        // siblings. Ancestors themselves are never entered.
        return traverseBefore(node, handler);
    }

    /**
     * Ignores the node itself.
     */
    public static final Object traverseBefore(Node node,
                                              Handler handler) {
        Element parent = node.getParentElement();
        if (parent == null) {
            return null;
        }

        for (Node sib = node.getPreviousSibling();
             sib != null; 
             sib = sib.getPreviousSibling()
        ) {
            Object v = traverseBackwards(sib, handler);
            if (v != null) {
                return v; //--
            }
        }

        do {
            Element parentParent = parent.getParentElement();
            if (parentParent == null) {
                return null;
            }

            Node sib = parent.getPreviousSibling();
            if (sib != null) {
                // Mirror of traverseAfter: goes up until an ancestor has a previous sibling, then
                // continues backwards from that sibling.
                return traverseBackwardsFrom(sib, handler); //--
            } 

            parent = parentParent;
        } while (true);
    }
}
