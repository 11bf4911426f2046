package com.obdelio.xml.doc;

/**
 * Abstract class implementing generic tree functionalities: a Tree (an
 * {@link Element} or a {@link Document}) is a Node which has child Nodes.
 * <p>
 * Changes to the list of children are reported to the DocumentListeners of
 * the Document containing this Tree by means of {@link TreeEvent}s and
 * {@link InclusionUpdatedEvent}s.
 */
public abstract class Tree extends Node {
    /**
     * Head of the child list, which is linked through sibling pointers; there is no tail pointer,
     * so last-child lookups take linear time.
     */
    protected Node first;

    /**
     * Appends a child to this Tree.
     * Equivalent to <code>insertChild(null, child)</code>.
     *
     * @see #insertChild(Node,Node)
     */
    public final void appendChild(Node child) {
	insertChild(null, child);
    }

    /**
     * Inserts a detached Node before a child of this Tree and fires a
     * CHILD_ADDED event.
     *
     * @param before the child before which <var>child</var> is inserted;
     * <code>null</code> means append.
     * @param child the node to be inserted; must be detached.
     * @exception IllegalArgumentException if <var>child</var> is attached or
     * if <var>before</var> is not a child of this Tree.
     */
    public void insertChild(Node before, Node child) {
	// A node must be detached before it is inserted, so it never has two parents.
	if (! child.isDetached()) {
	    throw new IllegalArgumentException("added already attached");
	}

	Node previous;
	if (before == null) {
	    // Appending walks the whole child list to find the tail.
	    previous = getLastChild();
	} else {
	    if (before.parent != this) {
		throw new IllegalArgumentException("before not a child");
	    }
	    // Example: children A,B with before=B gives previous=A, so the list becomes A,child,B.
	    previous = before.previous;
	}

	if (previous != null) {
	    previous.next = child;
	}

	if (before != null) {
	    before.previous = child;
	}

	// With before == null this is true only when the list is empty, so the child becomes first
	// only in that case.
	if (this.first == before) {
	    this.first = child;
	}

	child.setAttached(this, previous, before);

	Document doc = getDocument();
	if (doc != null) {
	    doc.fireTreeChanged(this, DocumentEvent.Type.CHILD_ADDED, 
				before, null, child);
	}
    }

    /**
     * Removes a child of this Tree and fires a CHILD_REMOVED event.
     * Equivalent to <code>replaceChild(child, null)</code>.
     *
     * @see #replaceChild(Node,Node)
     */
    public final void removeChild(Node child) {
	replaceChild(child, null);
    }

    /**
     * Replaces a child of this Tree by a detached Node and fires a
     * CHILD_REPLACED event or, if <var>newChild</var> is <code>null</code>,
     * removes the child and fires a CHILD_REMOVED event.
     *
     * @exception IllegalArgumentException if <var>child</var> is not a child
     * of this Tree or if <var>newChild</var> is attached.
     */
    public void replaceChild(Node child, Node newChild) {
	// Check ownership before changing anything, so a bad call leaves both lists unchanged.
	if (child.parent != this) {
	    throw new IllegalArgumentException("removed not a child");
	}
	// Checked only after confirming ownership, but before any link is changed.
	if (newChild != null && ! newChild.isDetached()) {
	    throw new IllegalArgumentException("added already attached");
	}

	Node previous = child.previous;
	Node next = child.next;

	// Called after previous and next were read, since detaching clears the child's links.
	child.setDetached();

	if (newChild == null) {
	    if (previous != null) {
		previous.next = next;
	    }

	    if (next != null) {
		next.previous = previous;
	    }

	    if (child == this.first) {
		this.first = next;
	    }
	} else {
	    if (previous != null) {
		previous.next = newChild;
	    }

	    if (next != null) {
		next.previous = newChild;
	    }

	    if (child == this.first) {
		this.first = newChild;
	    }

	    newChild.setAttached(this, previous, next);
	}

	Document doc = getDocument();
	if (doc != null) {
	    doc.fireTreeChanged(this, 
				(newChild == null) ? 
				DocumentEvent.Type.CHILD_REMOVED : 
				DocumentEvent.Type.CHILD_REPLACED,
				next, child, newChild);
	}
    }

    /**
     * Replaces the range of siblings going from <var>firstChild</var> to
     * <var>lastChild</var> (both inclusive) by the specified detached Nodes
     * and fires a single INCLUSION_UPDATED event. This is how the nodes of an
     * {@link Inclusion} are replaced by up-to-date nodes.
     *
     * @param firstChild first child of the replaced range.
     * @param lastChild last child of the replaced range; may be
     * <var>firstChild</var> itself.
     * @param nodes the new children; must not be empty.
     * @exception IllegalArgumentException if the range does not consist in
     * children of this Tree or if one of <var>nodes</var> is attached.
     */
    public void updateInclusion(Node firstChild, Node lastChild, 
				Node[] nodes) {
	if (firstChild.parent != this || lastChild.parent != this) {
	    throw new IllegalArgumentException("replaced not a child");
	}

	int count = 1;
	for (Node n = firstChild; n != lastChild; n = n.next) {
	    if (n == null) {
		throw new IllegalArgumentException("invalid replaced range");
	    }
	    ++count;
	}

	for (int i = 0; i < nodes.length; ++i) {
	    if (! nodes[i].isDetached()) {
		throw new IllegalArgumentException("added already attached");
	    }
	}

	Node[] oldNodes = new Node[count];
	Node n = firstChild;
	for (int i = 0; i < count; ++i) {
	    oldNodes[i] = n;
	    n = n.next;
	}

	Node previous = firstChild.previous;
	Node next = lastChild.next;

	for (int i = 0; i < count; ++i) {
	    oldNodes[i].setDetached();
	}

	// Links the new nodes between previous and next, in order.
	Node last = previous;
	for (int i = 0; i < nodes.length; ++i) {
	    Node node = nodes[i];
	    if (last == null) {
		this.first = node;
	    } else {
		last.next = node;
	    }
	    node.setAttached(this, last, null);
	    last = node;
	}

	if (last == null) {
	    this.first = next;
	} else {
	    last.next = next;
	}
	if (next != null) {
	    next.previous = last;
	}

	Document doc = getDocument();
	if (doc != null) {
	    doc.fireInclusionUpdated(this, 
				     (nodes.length > 0) ? 
				     nodes[0].getInclusion() : null,
				     oldNodes, nodes);
	}
    }

    /**
     * Returns the first child of this Tree, <code>null</code> if this Tree
     * has no children.
     */
    public final Node getFirstChild() {
	return this.first;
    }

    /**
     * Returns the last child of this Tree, <code>null</code> if this Tree
     * has no children.
     */
    public final Node getLastChild() {
	Node last = null;

	for (Node node = first; node != null; node = node.next) {
	    last = node;
	}

	return last;
    }

    /**
     * Returns the number of children of this Tree.
     */
    public final int getChildCount() {
	int nc = 0;

	for (Node node = first; node != null; node = node.next) {
	    ++nc;
	}

	return nc;
    }

    /**
     * Returns <code>true</code> if this Tree has no children.
     */
    public final boolean hasNoChildren() {
	return (this.first == null);
    }

    /**
     * Returns the child at specified (0-based) index, <code>null</code> if
     * the index is out of bounds.
     */
    public final Node getChild(int index) {
	int i = 0;

	for (Node child = first; child != null; child = child.next) {
	    if (i == index) {
		return child;
	    }

	    ++i;
	}

	// A negative or too-large index returns null rather than throwing.
	return null;
    }

    /**
     * Returns the index of specified child, -1 if <var>child</var> is not a
     * child of this Tree.
     */
    public final int indexOfChild(Node child) {
	int i = 0;

	for (Node node = first; node != null; node = node.next) {
	    if (node == child) {
		return i;
	    }

	    ++i;
	}

	return -1;
    }

    /**
     * Returns a newly allocated array containing all the children of this
     * Tree.
     */
    public final Node[] getChildren() {
	Node[] allChildren = new Node[getChildCount()];

	int i = 0;
	for (Node child = first; child != null; child = child.next) {
	    allChildren[i++] = child;
	}

	return allChildren;
    }

    /**
     * Removes all the children of this Tree.
     */
    public final void removeAllChildren() {
	Node child, nextChild;
	child = first;

	while (child != null) {
	    // The next sibling is read before removal because detaching clears the child's links.
	    nextChild = child.next;
	    removeChild(child);
	    child = nextChild;
	}
    }

    /**
     * This method is overidden because we must set the document
     * for all the children of the Tree.
     */
    @Override
    void setDocument(Document doc, boolean disabled, int count) {
	// Passed down recursively, so a whole subtree joins or leaves a document together.
	super.setDocument(doc, disabled, count);

	for (Node child = first; child != null; child = child.next) {
	    child.setDocument(doc, disabled, count);
	}
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Implementation of methods from XNode
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public XNode firstChild() { return first; }

    @Override
    public XNode lastChild() { return getLastChild(); }
}
