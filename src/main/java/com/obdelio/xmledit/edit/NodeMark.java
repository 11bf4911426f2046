package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;

import java.util.Stack;

/**
 * Mark pointing to a node.
 *
 * <p>
 *
 * Moving this mark to its parent remembers the child it came from, so that
 * {@link #moveToChild} can later return to it.
 *
 * @see MarkManager
 * @see TextLocation
 */
public final class NodeMark extends Mark {
    /** Marked node. */
    Node marked;
    
    /**
     * Nodes left by moveToParent, most recent on top; created lazily and cleared by any explicit
     * moveTo.
     */
    private Stack<Node> stack;
    
    NodeMark(Object owner, Node node) {
        super(owner);
        this.marked = node;
    }
    
    @Override
    public Mark.Type getType() {
        return Mark.Type.NODE_MARK;
    }
    
    @Override
    public Node getNode() {
        return marked;
    }
    
    /**
     * Moves this mark to another node.
     *
     * @return true if this mark has been effectively moved.
     */
    public boolean moveTo(Node node) {
        boolean moved = doMoveTo(node);
        if (moved) {
            // Forget the children remembered by moveToParent.
            popAll();
        }
        
        return moved;
    }

    private void popAll() {
        if (stack != null) {
            while (!stack.empty()) {
                stack.pop();
            }
        }
    }
    
    private boolean doMoveTo(Node node) {
        boolean moved;
        
        if (node == marked) {
            moved = false;
        } else {
            Node old = marked;
            marked = node;
            // The manager is told of each real move, so it can react to this mark's change of
            // node.
            if (manager != null) {
                manager.markMoved(this, old);
            }
            moved = true;
        }

        return moved;
    }
    
    /**
     * Moves this mark to its parent element. The node left is remembered
     * for {@link #moveToChild}.
     *
     * @return true if this mark has been effectively moved.
     */
    public boolean moveToParent() {
        Element parent = marked.getParentElement();
        if (parent == null) {
            return false;
        } else {
            // The child is pushed before the move, so it is remembered even if doMoveTo reports no
            // move (it always moves here, since the parent differs from the child).
            push(marked);
            return doMoveTo(parent);
        }
    }
    
    private void push(Node node) {
        if (stack == null) {
            stack = new Stack<Node>();
        }
        stack.push(node);
    }
    
    /**
     * Moves this mark to a child node: the child last left by
     * {@link #moveToParent} if any, otherwise the first child.
     *
     * @return true if this mark has been effectively moved.
     */
    public boolean moveToChild() {
        Node node = pop();
        if (node == null) {
            if (marked.getType() != Node.Type.ELEMENT) {
                return false;
            } else {
                Node child = ((Element) marked).getFirstChild();
                if (child == null) {
                    return false;
                } else {
                    return doMoveTo(child);
                }
            }
        } else {
            return doMoveTo(node);
        }
    }
    
    private Node pop() {
        if (stack != null && !stack.empty()) {
            Node node = stack.peek();
            stack.pop();
            return node;
        } else {
            return null;
        }
    }
    
    /**
     * Moves this mark to its previous sibling.
     *
     * @return true if this mark has been effectively moved.
     */
    public boolean moveToPreviousSibling() {
        Node sibling = marked.getPreviousSibling();
        // A node without parent element, such as the root element, never moves to a sibling.
        if (sibling == null || marked.getParentElement() == null) {
            return false;
        } else {
            // moveTo, not doMoveTo: a sideways move forgets the children remembered by
            // moveToParent.
            return moveTo(sibling);
        }
    }
    
    /**
     * Moves this mark to its next sibling.
     *
     * @return true if this mark has been effectively moved.
     */
    public boolean moveToNextSibling() {
        Node sibling = marked.getNextSibling();
        if (sibling == null || marked.getParentElement() == null) {
            return false;
        } else {
            return moveTo(sibling);
        }
    }
    
    /**
     * Returns the number of nodes remembered by <code>moveToParent</code>
     * and not yet returned to by <code>moveToChild</code>.
     *
     * @see #moveToParent
     * @see #moveToChild
     */
    public int getPreviouslyMarkedChildCount() {
        return (stack == null ? 0 : stack.size());
    }
    
    /**
     * Returns the specified node remembered by {@link #moveToParent}. Index 0
     * is the most recently remembered node. Null if the index is out of
     * range.
     *
     * @see #getPreviouslyMarkedChildCount
     */
    public Node getPreviouslyMarkedChild(int index) {
        if (stack == null) {
            return null;
        }
        
        final int n = stack.size();
        // Index 0 maps to the top of the stack, e.g. with 3 remembered nodes index 0 reads stack
        // slot 2.
        index = n - 1 - index;
        if (index < 0 || index >= n) {
            return null;
        } else {
            return stack.get(index);
        }
    }
}
