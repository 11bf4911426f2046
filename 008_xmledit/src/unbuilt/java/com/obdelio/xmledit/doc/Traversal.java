/*
 * Walks a node tree depth-first and calls a Handler for each text, processing instruction, comment
 * and element; the first non-null value a callback returns stops the walk and is passed back to
 * the caller. The predefined handlers find the first node of a kind, match one given node by
 * identity, collect text into a buffer, or find an element by name. The From, After and Before
 * methods carry the walk beyond one subtree into the nodes that follow or precede it, climbing
 * through ancestors.
 */
package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.xmlutil.Name;

public class Traversal {
    /**
     * Each callback returns null to let the walk continue; any other value ends it and becomes the
     * traversal's result, except LEAVE_ELEMENT from enterElement.
     */
    public static interface Handler {
	Object processText(Text node);
	Object processPI(ProcessingInstruction node);
	Object processComment(Comment node);
	Object enterElement(Element element);
	Object leaveElement(Element element);
    }

    /**
     * Returned by enterElement to skip that element's children and its leaveElement call; the
     * traversal turns it into null, so the walk goes on with the next node.
     */
    public static final Object
    LEAVE_ELEMENT = new Object();

    /**
     * Returns null from every callback, so a subclass that overrides one callback still walks all
     * other nodes without stopping.
     */
    public static class HandlerBase implements Handler {
	public Object processText(Text node) {
	    return null;
	}

	public Object processPI(ProcessingInstruction node) {
	    return null;
	}

	public Object processComment(Comment node) {
	    return null;
	}

	public Object enterElement(Element element) {
	    return null;
	}

	public Object leaveElement(Element element) {
	    return null;
	}
    }

    /////////////////////////////////////////////////////////////////////////
    // Predefined Handlers.
    /////////////////////////////////////////////////////////////////////////

    public static class TextFinder extends HandlerBase {
	public Object processText(Text node) {
	    return node;
	}
    }

    /**
     * Shared instance, usable because the finder classes hold no state, unlike the matchers and
     * grabbers, which carry fields.
     */
    public static final TextFinder textFinder = new TextFinder();

    public static class TextNodeFinder extends TextFinder {
	public Object processPI(ProcessingInstruction node) {
	    return node;
	}
	public Object processComment(Comment node) {
	    return node;
	}
    }

    public static final TextNodeFinder textNodeFinder = new TextNodeFinder();

    public static class NodeFinder extends TextNodeFinder {
	public Object enterElement(Element element) {
	    return element;
	}
    }

    public static final NodeFinder nodeFinder = new NodeFinder();

    public static class TextMatcher extends HandlerBase {
	/**
	 * Compared with ==, so it must be set to the very node being looked for before the traversal
	 * starts.
	 */
	public Node searchedNode;

	public Object processText(Text node) {
	    if (node == searchedNode) {
		return node;
	    }
	    return null;
	}
    }

    public static class TextNodeMatcher extends TextMatcher {
	public Object processPI(ProcessingInstruction node) {
	    if (node == searchedNode) {
		return node;
	    }
	    return null;
	}
	public Object processComment(Comment node) {
	    if (node == searchedNode) {
		return node;
	    }
	    return null;
	}
    }

    public static class NodeMatcher extends TextNodeMatcher {
	public Object enterElement(Element element) {
	    if (element == searchedNode) {
		return element;
	    } else {
		return null;
	    }
	}
    }

    public static class TextGrabber extends HandlerBase {
	/**
	 * Nothing here clears this buffer, so text piles up across every traversal using the same
	 * instance; returning null keeps the walk going over the whole subtree.
	 */
	public StringBuffer grabbed = new StringBuffer();

	public Object processText(Text node) {
	    grabbed.append(node.getText());
	    return null;
	}
    }

    public static class TextNodeGrabber extends TextGrabber {
	public Object processPI(ProcessingInstruction node) {
	    grabbed.append(node.getText());
	    return null;
	}

	public Object processComment(Comment node) {
	    grabbed.append(node.getText());
	    return null;
	}
    }

    public static class ElementFinder extends HandlerBase {
	public Name searchedName;

	public Object enterElement(Element element) {
	    // Uses ==, so only an element whose getName returns the same Name object as searchedName
	    // matches.
	    if (element.getName() == searchedName) {
		return element;
	    } else {
		return null;
	    }
	}
    }

    /////////////////////////////////////////////////////////////////////////
    // Tree traversal.
    /////////////////////////////////////////////////////////////////////////

    public static final Object traverse(Node node, Handler handler) {
	Object result;
	Node child;

	// Document type declarations and any unlisted node type are skipped by returning null.
	switch (node.getNodeType()) {
	default:
	case Node.DOCUMENT_TYPE_DECLARATION_NODE:
	    return null;
	case Node.TEXT_NODE:
	    return handler.processText((Text)node);
	case Node.PROCESSING_INSTRUCTION_NODE:
	    return handler.processPI((ProcessingInstruction)node);
	case Node.COMMENT_NODE:
	    return handler.processComment((Comment)node);
	case Node.ELEMENT_NODE:
	    Element element = (Element) node;

	    // Called before the children, so a non-null result prunes the whole subtree and
	    // leaveElement is never reached.
	    result = handler.enterElement(element);
	    if (result != null) {
		return (result == LEAVE_ELEMENT) ? null : result;
	    }

	    for (child = element.getFirstChild();
		 child != null;
		 child = child.getNextSibling())
	    {
		result = traverse(child, handler);
		if (result != null) {
		    return result;
		}
	    }

	    result = handler.leaveElement(element);
	    if (result != null) {
		return result;
	    }

	    return null;
	}
    }

    public static final Object traverseBackwards(Node node, Handler handler) {
	Object result;
	Node child;

	switch (node.getNodeType()) {
	default:
	case Node.DOCUMENT_TYPE_DECLARATION_NODE:
	    return null;
	case Node.TEXT_NODE:
	    return handler.processText((Text)node);
	case Node.PROCESSING_INSTRUCTION_NODE:
	    return handler.processPI((ProcessingInstruction)node);
	case Node.COMMENT_NODE:
	    return handler.processComment((Comment)node);
	case Node.ELEMENT_NODE:
	    Element element = (Element) node;

	    result = handler.enterElement(element);
	    if (result != null) {
		return (result == LEAVE_ELEMENT) ? null : result;
	    }

	    // Children run last to first, yet each element is still entered before its children and
	    // left after them.
	    for (child = element.getLastChild();
		 child != null;
		 child = child.getPreviousSibling())
	    {
		result = traverseBackwards(child, handler);
		if (result != null) {
		    return result;
		}
	    }

	    result = handler.leaveElement(element);
	    if (result != null) {
		return result;
	    }

	    return null;
	}
    }

    // traverseFrom traverses a Node and then the nodes following it.
    public static final Object traverseFrom(Node node, Handler handler) {
	Object result = traverse(node, handler);
	if (result != null) {
	    return result;
	}

	return traverseAfter(node, handler);
    }

    // traverseAfter traverses the nodes following a Node.
    public static final Object traverseAfter(Node node, Handler handler) {
	Node sibling;
	Object result;
	Element parent;

	// A node with no parent element has no following nodes to visit.
	parent = node.getParentElement();
	if (parent == null) {
	    return null;
	}

	for (sibling = node.getNextSibling();
	     sibling != null;
	     sibling = sibling.getNextSibling())
	{
	    result = traverse(sibling, handler);
	    if (result != null) {
		return result;
	    }
	}

	Element grandParent;
 	// Climbs until an ancestor with a next sibling is found; e.g. for C under A under R, with C's
 	// siblings exhausted, A's next sibling S is walked by traverseFrom, which itself continues
 	// past S. Siblings of the element without a parent element are never visited.
 	for (;;) {
	    grandParent = parent.getParentElement();
	    if (grandParent == null) {
		break;
	    }

	    sibling = parent.getNextSibling();
	    if (sibling != null) {
		return traverseFrom(sibling, handler);
	    }

	    parent = grandParent;
	}

	return null;
    }

    public static final Object traverseBackwardsFrom(Node node, Handler handler) {
	Object result = traverseBackwards(node, handler);
	if (result != null) {
	    return result;
	}

	return traverseBefore(node, handler);
    }

    /**
     * Mirror of traverseAfter: earlier siblings walked backwards, then the nearest ancestor's
     * previous sibling via traverseBackwardsFrom.
     */
    public static final Object traverseBefore(Node node, Handler handler) {
	Node sibling;
	Object result;
	Element parent;
 
	parent = node.getParentElement();
	if (parent == null) {
	    return null;
	}

	for (sibling = node.getPreviousSibling();
	     sibling != null;
	     sibling = sibling.getPreviousSibling())
	{
	    result = traverseBackwards(sibling, handler);
	    if (result != null) {
		return result;
	    }
	}

	Element grandParent;
	for (;;) {
	    grandParent = parent.getParentElement();
	    if (grandParent == null) {
		break;
	    }

	    sibling = parent.getPreviousSibling();
	    if (sibling != null) {
		return traverseBackwardsFrom(sibling, handler);
	    }

	    parent = grandParent;
	}

	return null;
    }
}
