package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.validate.AnyElementType;
import com.obdelio.xml.validate.ElementType;

public final class EditUtil
{
    private EditUtil()
    {        
    }

    public static enum RangeStatus
    {
        INVALID,
        OK,
        REVERSED;
    }
    
    /**
     * Checks whether <i>start</i> and <i>end</i> are children of
     * <i>parent</i> and whether <i>start</i> comes before <i>end</i>.
     */
    public static RangeStatus checkRange(Tree parent, Node start, Node end)
    {        
	// A null start or end throws NullPointerException instead of returning INVALID.
	if (parent == null || start.getParent() != parent ||
	    end.getParent() != parent) {
	    return RangeStatus.INVALID;
	}

	// Find out if start is before end.
	Node node = start;

	while (node != null) {
	    if (node == end) {
		return RangeStatus.OK;
	    }

	    node = node.getNextSibling();
	}

	// Both nodes share the parent, so if end is not reached going forward it must lie before
	// start.
	return RangeStatus.REVERSED;
    }
    
    /**
     * Gets an array of Nodes given the range <i>start,end</i>.  The
     * nodes are the siblings found between <i>start</i> and
     * <i>end</i>, including <i>start</i> and <i>end</i>.
     *
     * @param parent the common parent of <i>start</i> and <i>end</i>,
     *      or null in which case this method returns null.
     * @param start the first Node of the range.
     * @param end the last Node of the range.
     *
     *
     * @return a new Node array or null when something's not OK.
     *
     */
    public static Node[] getRange(Tree parent, Node start, Node end)
    {
	switch (checkRange(parent, start, end)) {
	case INVALID:
	    return null;

	case OK:
	    break;

	case REVERSED:
	    Node temp = start;
	    start = end;
	    end = temp;
	    break;
	}

	// Start and end now point to the first and last Node of the
	// range in the parent's children.

	int num = 0;
	Node node = start;
		
	// checkRange guarantees that end is reachable from start, so this loop terminates. Start equal
	// to end gives a one-element array.
	while (node != end) {
	    num++;
	    node = node.getNextSibling();
	}
	num++;

	Node[] children = new Node[num];

	int i = 0;
	node = start;
		
	while (node != end) {
	    children[i++] = node;
	    node = node.getNextSibling();
	}
	children[i] = end;

	return children;
    }

    // Used by checkRange(TextNode,int,TextNode,int)
    private static Traversal.TextNodeMatcher textNodeMatcher =
        new Traversal.TextNodeMatcher();
    
    /**
     * Checks whether (<i>node1.text[offset1]</i>,
     * <i>node2.text[offset2]</i>) is a valid non-reversed range.
     *
     * @param node1 one TextNode.
     * @param offset1 an offset in <i>node1.text</i>.
     * @param node2 another TextNode.
     * @param offset2 another offset in <i>node2.text</i>.
     *
     * @return {@link RangeStatus#INVALID RangeStatus.INVALID}
     *		if <i>offset1,offset2</i> is an invalid range,
     *		{@link RangeStatus#REVERSED RangeStatus.REVERSED} if
     *		a valid but <i>reversed</i> range or
     *		{@link RangeStatus#OK RangeStatus.OK} if 
     *		a valid, <i>non-reversed</i> range.
     *
     */
    public static RangeStatus checkRange(
        TextNode node1, int offset1, TextNode node2, int offset2)
    {
	// An offset may equal the text length, which stands for the position just after the last
	// character.
	if (!checkOffsets(node1, offset1, node2, offset2)) {
	    return RangeStatus.INVALID;
	}
	
	if (node1 == node2) {
	    // Equal offsets in the same node form an empty but valid range.
	    if (offset1 > offset2) {
		return RangeStatus.REVERSED;
	    } else {
		return RangeStatus.OK;
	    }
	}

	// node1 != node2.

	textNodeMatcher.searchedNode = node2;

	if (Traversal.traverseAfter(node1, textNodeMatcher) != null) {
	    return RangeStatus.OK;
	}

	// node2 is not after node1.

	if (Traversal.traverseBefore(node1, textNodeMatcher) != null) {
	    return RangeStatus.REVERSED;
	} else {
	    // INVALID here means node2 was not found in either direction, for example when it is in
	    // another tree.
	    return RangeStatus.INVALID;
	}
    }

    public static boolean checkOffsets(
        TextNode node1, int offset1, TextNode node2, int offset2)
    {
	if (offset1 < 0 || offset1 > node1.getTextLength()) {
	    return false;
	}

	if (offset2 < 0 || offset2 > node2.getTextLength()) {
	    return false;
	}

	return true;
    }

    /**
     * Checks whether some element having a specified ElementType may
     * contain textual content (PCDATA).
     */
    public static boolean mayContainText(ElementType elementType)
    {
	boolean mayContainText;

	switch (elementType.getElementContentType()) {
	// Every content type except the element-only kinds may hold PCDATA.
	case DATA:
	case MIXED1:
	case MIXED2:
	case OTHER:
	    mayContainText = true;
	    break;

	default:
	    mayContainText = false;
	    break;
	}

	return mayContainText;
    }

    /**
     * Ensures that the children of an element having specified
     * ElementType contain <i>valid</i> Text's.
     */
    public static void normalizeText(Element element, ElementType elementType)
    {
	boolean addNullText;

	if (element.hasNoContent()) {
	    switch (elementType.getElementContentType()) {
	    case DATA:
	    case MIXED1:
		addNullText = true;
		break;

	    case MIXED2:
		// Empty elements of AnyElementType get no placeholder Text.
		addNullText = !(elementType instanceof AnyElementType);
		break;

	    case OTHER:
		// An empty element of the OTHER type gets a placeholder Text only when it also has no
		// attributes.
		addNullText = (element.getAttributeCount() == 0);
		break;

	    default:
		addNullText = false;
	    }
	} else {
	    addNullText = false;
	}
		
	if (addNullText) {
	    // An empty Text is added so the element has a text node to place a caret in.
	    element.appendChild(new Text());
	} else {
	    // Merge any two or more adjacent Text's.  Should notify
	    // DocumentListener's of any text modification.
	    mergeContiguousText(element);
	}
    }

    /**
     * Finds contiguous Text's inside a parent and merge them into one
     * single Text.  Notify DocumentListener's of length increase for
     * each merged Text.
     */
    public static void mergeContiguousText(Element parent)
    {
	Document doc = parent.getDocument();
        TextTransferEvent evt = null;

	Node next2;
	for (Node next1 = parent.getFirstChild(); next1 != null; /**/) {
	    next2 = next1.getNextSibling();

	    Inclusion incl1 = next1.getInclusion();
	    // A run of siblings from the same inclusion is skipped as a whole and never merged.
	    if (incl1 != null) {
		while (next2 != null) {
		    Inclusion incl2 = next2.getInclusion();
		    if (incl2 != incl1) {
			break;
		    }
		    next2 = next2.getNextSibling();
		}

		next1 = next2;
		continue;
	    }

	    if (next1.getType() != Node.Type.TEXT) {
		next1 = next2;
		continue;
	    }

	    Text prevText = (Text) next1;
	    int prevTextLength = prevText.getTextLength();
	    
	    while (next2 != null) {
		if (next2.getType() != Node.Type.TEXT ||
		    next2.getInclusion() != null) {
		    break;
		}

		Text text = (Text) next2;
		int textLength = text.getTextLength();
		
		// Empty texts are still removed, but nothing is appended for them.
		if (textLength > 0) {
		    prevText.appendText(text.getText());		    
		}

		if (doc != null) {
                    if (evt == null) {
                        evt = new TextTransferEvent();
                    }
                    
                    // Reports that textLength characters moved from offset 0 of text to offset
                    // prevTextLength of prevText. For example, "ab" followed by "cd" gives a
                    // transfer to offset 2.
                    evt.initialize(EditUtil.class, text, 0,
                                   prevText, prevTextLength, textLength);

                    doc.notifyDocumentListeners(evt);

		    // prevTextLength is only advanced when an event is sent, because outside a document it
		    // is never read again.
		    prevTextLength += textLength;
		}
		
		Node tempNext = next2.getNextSibling();
		parent.removeChild(next2);
		next2 = tempNext;
	    }

	    next1 = next2;
	}
    }
}
