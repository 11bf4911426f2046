package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;

import java.util.Stack;

/**
 * A kind of {@link Mark} occurring at a particular {@link com.obdelio.xml.doc.Node}
 * of a {@link com.obdelio.xml.doc.Document}.
*/
public final class NodeMark extends Mark {
    Node marked;

    /**
     * Holds the children left by moveToParent, with the newest on top, so moveToChild can return
     * to them. It is created on first push.
     */
    private Stack<Node> stack = null;

    /**
     * Initializer.
     *
     * @param id id of this Mark.
     * @param marked node on which to place this Mark.
    */
    NodeMark(Object id, Node marked) {
	super(id);
	this.marked = marked;
    }

    public Type getType() {
	return Type.NODE_MARK;
    }

    public Node getNode() {
	return marked;
    }

    /**
     * Move this Mark to the specified node.
     * @param node a Node in the Document.
     * @return true if this Mark was moved, false if <tt>node</tt> is
     * already the marked node.
     */
    public boolean moveTo(Node node) {
	if (!doMoveTo(node)) {
	    return false;
	}

	// An explicit move makes the remembered path meaningless, so the path is cleared. Moves made
	// by moveToParent and moveToChild keep it.
	popAll();
	return true;
    }

    private void popAll() {
	if (stack != null) {
	    while (!stack.empty()) {
		stack.pop();
	    }
	}
    }

    private boolean doMoveTo(Node node) {
	if (node == marked) {
	    return false;
	}

	Node oldLocation = marked;
	marked = node;

	if (manager != null) {
	    // The manager is told the old location so it can report the previous position in its
	    // change event.
	    manager.markMoved(this, oldLocation);
	}

	return true;
    }

    /**
     * Move this mark to the parent element of its current location.
     * @return true if this mark was successfully moved, false if the
     * marked node has no parent element.
     */
    public boolean moveToParent() {
	Element parent = marked.getParentElement();
	if (parent == null) {
	    return false;
	}

	// The child is remembered before moving. The move cannot fail, because the parent always
	// differs from the child.
	push(marked);
	return doMoveTo(parent);
    }

    private void push(Node node) {
	if (stack == null) {
	    stack = new Stack<Node>();
	}

	stack.push(node);
    }

    /**
     * Move this mark to a child of its current location: the previously
     * marked child if any, otherwise the first child.
     * @return true if this mark was successfully moved, false if the
     * marked node is not an element or has no child.
     */
    public boolean moveToChild() {
	Node node = pop();
	if (node == null) {
	    // Only elements are descended into when nothing is remembered; other node types return
	    // false.
	    if (marked.getType() != Node.Type.ELEMENT) {
		return false;
	    }

	    Element element = (Element) marked;
	    node = element.getFirstChild();
	    if (node == null) {
		return false;
	    }

	    return doMoveTo(node);

	} else {
	    // A remembered child is returned to without checking that it is still a child of the
	    // marked node.
	    return doMoveTo(node);
	}
    }

    private Node pop() {
	if (stack == null || stack.empty()) {
	    return null;
	}

	Node node = stack.peek();
	stack.pop();

	return node;
    }

    /**
     * Move this Mark to the previous sibling. That is, to the
     * previous child of the same parent of its current location.
     * @return true if this mark has a previous sibling and if it was
     * successfully moved, false otherwise. False is returned if the
     * marked node has no parent element.
     */
    public boolean moveToPreviousSibling() {
	Node node = marked.getPreviousSibling();
	// Siblings of a node without a parent element, such as the root element, are not visited.
	if (node == null || marked.getParentElement() == null) {
	    return false;
	} else {
	    return moveTo(node);
	}
    }

    /**
     * Move this Mark to the next sibling. That is, to the next
     * child of the same parent of its current location.
     * @return true if this mark has a next sibling and if it was
     * successfully moved, false otherwise. False is returned if the
     * marked node has no parent element.
     */
    public boolean moveToNextSibling() {
	Node node = marked.getNextSibling();
	if (node == null || marked.getParentElement() == null) {
	    return false;
	} else {
	    return moveTo(node);
	}
    }

    /**
     * Returns the number of previously marked children remembered
     * by {@link #moveToParent}.
     */
    public int getPreviouslyMarkedChildCount() {
	return (stack == null) ? 0 : stack.size();
    }

    /**
     * Returns the previously marked child at the specified index,
     * the most recent one being at index 0, or <code>null</code>.
     */
    public Node getPreviouslyMarkedChild(int index) {
	if (stack == null) {
	    return null;

	} else {
	    int size = stack.size();
	    // Index 0 maps to the top of the stack; e.g. with size 3, index 0 reads element 2 and
	    // index 2 reads element 0.
	    int n = size - 1 - index;
	    if (n >= 0 && n < size) {
		return stack.get(n);
	    } else {
		return null;
	    }
	}
    }
}
