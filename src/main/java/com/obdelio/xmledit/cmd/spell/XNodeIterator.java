/*
 * Walks a document tree depth-first from an element or a text node, returning attributes and text
 * nodes but never elements. The state is either a current element with its pending attribute
 * iterator, or a current text node. next moves down to a first child, or else to the next sibling
 * of the nearest ancestor that has one. The walk therefore runs past the starting subtree until a
 * node with no parent element is reached, and then returns null. skipElement leaves the current
 * element without visiting its remaining content.
 */
package com.obdelio.xmledit.cmd.spell;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.XNode;

import java.util.Iterator;

// A depth-first iterator over a document tree, starting from an element
// or a text node. Returns attributes and text nodes.
public final class XNodeIterator {
    private Element curElement;
    private Iterator<Attribute> curElementAttributes;
    private TextNode curTextNode;
    /**
     * True until the first next call, which returns the starting text node or the element's first
     * attribute without moving on.
     */
    private boolean start;

    public XNodeIterator(Element element) {
	this.curElement = element;
	this.curElementAttributes = curElement.getAttributeCount() == 0 ?
	    null : curElement.getAttributes();
	this.start = true;
    }

    public XNodeIterator(TextNode textNode) {
	this.curTextNode = textNode;
	this.start = true;
    }

    public XNode next() {
	if (start) {
	    start = false;

	    if (curTextNode != null) {
		return curTextNode;
	    }

	    if (curElementAttributes != null && curElementAttributes.hasNext()) {
		return curElementAttributes.next();
	    }
	}

	if (curTextNode != null) {
	    Node n = nodeAfter(curTextNode);
	    if (n == null) {
		return null;
	    }

	    return setCurrent(n);
	}

	if (curElementAttributes != null && curElementAttributes.hasNext()) {
	    return curElementAttributes.next();
	}

	// Once the attributes are used up, descend to the first child, or else move to the following
	// node.
	Node n = curElement.getFirstChild();
	if (n == null) {
	    n = nodeAfter(curElement);
	}
	if (n == null) {
	    return null;
	}

	return setCurrent(n);
    }

    /**
     * Climbs ancestors until one has a next sibling; a node with no parent element yields null
     * even if it has siblings.
     */
    private static Node nodeAfter(Node n) {
	while (n != null) {
	    Node parent = n.getParentElement();
	    if (parent == null) {
		return null;
	    }

	    Node nextSibling = n.getNextSibling();
	    if (nextSibling != null) {
		return nextSibling;
	    }

	    n = parent;
	}

	return null;
    }

    private XNode setCurrent(Node n) {
	if (n instanceof Element) {
	    curElement = (Element) n;
	    curElementAttributes = curElement.getAttributeCount() == 0 ?
		null : curElement.getAttributes();
	    curTextNode = null;

	    // An element yields nothing itself, so next() returns its first attribute or moves further
	    // on; empty elements are passed over this way.
	    return next();
	} else {
	    curElement           = null;
	    curElementAttributes = null;

	    curTextNode = (TextNode) n;
	    return curTextNode;
	}
    }

    public XNode skipElement() {
	// Skip the rest of the current element (for a text node, its parent
	// element) and continue with the node that comes after it.
	Node n = curTextNode != null ? curTextNode.getParentElement() : curElement;

	n = nodeAfter(n);
	if (n == null) {
	    return null;
	}

	return setCurrent(n);
    }
}
