/*
 * Edits the content between two text points of an XML node tree: reads, deletes, cuts, pastes and
 * converts that content, and splits or joins elements at a point. The public range methods accept
 * the two points in either order. checkRange classifies the points, and each caller swaps them
 * into document order before working. Edits that change the tree are checked against element types
 * through Structure item lists, and they run inside the document's batch-editing calls when the
 * nodes belong to a document. The TextLocation overloads also bracket the edit with the mark
 * manager's batch marking, remove the first location and restore the second from a saved position.
 * Helper objects and scratch arrays held in fields are reused by every call, so an instance serves
 * one call at a time.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.doc.Tree;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.Item;
import com.obdelio.xmledit.doctype.Structure;
import com.obdelio.xmledit.doctype.TextItem;
import com.obdelio.xmledit.doctype.UncheckedElementType;
import com.obdelio.xmledit.doctype.UnconstrainedElementType;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.PrefixEntry;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Stack;

/**
 * Text-level editing operations (copy, cut, delete, paste, split, join,
 * convert) on ranges delimited by two text points.
 * <p>A text point is a text node and an offset in this text node. The two
 * points of a range may be given in any order.
 */
public final class TextEditor extends Editor
{
    public TextEditor()
    {
        this(null);
    }

    public TextEditor(DocumentType dtd)
    {
        super(dtd);

        // Every helper is created once per editor and reused by each operation, which resets what
        // it needs before using it.
        canEditChecker = new CanEditChecker();
        textCollector = new TextCollector();
        rangeList = new TextRangeList();
        textNodeMatcher = new Traversal.TextNodeMatcher();
        nodeMatcher = new Traversal.NodeMatcher();
        structure = new Structure();
        elementCopier = new ElementCopier();
        textTransferEvent = new TextTransferEvent();
        replaceInfo = new ReplaceInfo();

        // The scratch arrays start empty and are grown on demand by getNodeList, getItemList and
        // getAttributeList.
        nodeList = new Node[0];
        itemList = new Item[0];
        attributeList = new Attribute[0];

        emptyElementFinder = new EmptyElementFinder();
    }

    //----------------------------------------------------------------------
    // Can edit etc.
    //----------------------------------------------------------------------

    /**
     * Checks if the range of characters delimited by the two specified
     * locations can be edited.
     */
    public boolean canEdit(TextLocation loc1, TextLocation loc2)
    {
        // Unpacks both locations and delegates; which location comes first in the document does
        // not matter.
        return canEdit(loc1.getTextNode(), loc1.getOffset(), 
			loc2.getTextNode(), loc2.getOffset());
    }

    /**
     * Checks if the range of characters delimited by the begin point and
     * the end point can be edited.
	<p>A text range can be edited iff
        <ol>
        <li> it consists of a single text node and this text node is 
		editable, or
        <li> it spans several text nodes and these text nodes are 
		editable.
        </ol>
     */
    public boolean canEdit(TextNode beginText, int beginOffset, 
			TextNode endText, int endOffset)
    {
        // Any offset outside 0..length of its own text node makes the range uneditable, e.g.
        // offset 6 in a 5-character node.
        if (!checkOffsets(beginText, beginOffset, endText, endOffset)) {
            return false;
        }

        // Within one text node only that node's own editability matters, whatever the two offsets
        // are.
        if (beginText == endText) {
            return beginText.isEditable();
        } else {
            // The checker is told where to stop and the walk goes forward from beginText; a null
            // answer means endText was not reached that way.
            canEditChecker.setEndNode(endText);
            Boolean ans = (Boolean)Traversal.traverseFrom(beginText,
										 canEditChecker);
			
            if (ans == null) {
                // begin is located after end. Try again.
                canEditChecker.setEndNode(endText);
                // Reaching endText only backwards means the points were given in reverse order;
                // reaching it in neither direction refuses the range.
                ans = (Boolean)Traversal.traverseBackwardsFrom(beginText,
										canEditChecker);
				
                if (ans == null) {
                    return false;
                }
            }

            return ans.booleanValue();
        }
    }

    // static helpers

    private static final boolean 
    checkOffsets(TextNode beginText, int beginOffset,
		 TextNode endText, int endOffset)
    {
        // An offset may equal the text length, pointing just after the last character; a negative
        // or longer offset on either side fails the whole check.
        return beginOffset >= 0 && beginOffset <= beginText.getTextLength() &&
            endOffset >= 0 && endOffset <= endText.getTextLength();
    }

    //----------------------------------------------------------------------
    // Copy etc.
    //----------------------------------------------------------------------
    /**
     * Returns the characters contained in the range, or null if the range
     * is invalid or contains no characters.
     */
    public String copyChars(TextNode beginText, int beginOffset, 
		TextNode endText, int endOffset)
    {
        if (!checkOffsets(beginText, beginOffset, endText, endOffset)) {
            return null;
        }

        // The shared range list is emptied before collecting and again after use, so no text node
        // references remain between calls.
        rangeList.removeAll();
        textCollector.collect(beginText, beginOffset, endText, endOffset,
			rangeList);

        if (rangeList.size == 0) {
            return null;
        }

        String s = copyChars(rangeList);
        rangeList.removeAll();
        return s;
    }

    private static final String copyChars(TextRangeList rangeList)
    {
        // Concatenates each collected piece (text node, start offset, count) in list order; pieces
        // with a zero count add nothing. Pieces "ab" from offset 1 count 1 and "cd" from offset 0
        // count 2 give "bcd".
        StringBuffer buf = new StringBuffer();

        TextRange[] list = rangeList.list;
        int size = rangeList.size;

        for (int i = 0; i < size; ++i) {
					TextRange textRange = list[i];

					if (textRange.count > 0) {
							buf.append(textRange.text.getTextChars(),
								 textRange.offset, textRange.count);
					}
        }

        return buf.toString();
    }

    //----------------------------------------------------------------------
    // Delete Chars etc.
    //----------------------------------------------------------------------

    /**
     * Deletes the characters contained in the range. Nodes are not removed.
     * Returns false if the range cannot be edited or contains no characters.
     */
    public boolean deleteChars(TextNode beginText, int beginOffset,
			TextNode endText, int endOffset)
    {
        // Unlike copyChars, the range must also be editable, not just have valid offsets.
        if (!canEdit(beginText, beginOffset, endText, endOffset)) {
            return false;
        }

        rangeList.removeAll();
        textCollector.collect(beginText, beginOffset, endText, endOffset,
			rangeList);

        if (rangeList.size == 0) {
            return false;
        }

        // The document is taken from beginText; a detached tree has none, and its edits are then
        // made without batching.
        Document document = beginText.getDocument();

        if (document != null) {
            // All per-node deletions of the range are made between one begin and one end of batch
            // editing.
            document.beginBatchEditing();
        }

        deleteChars(rangeList);
        rangeList.removeAll();

        if (document != null) {
            document.endBatchEditing();
        }
		return true;
    }

    private static final void deleteChars(TextRangeList rangeList)
    {
        // Each piece is deleted within its own text node; text nodes emptied this way stay in the
        // tree, only characters go.
        TextRange[] list = rangeList.list;
        int size = rangeList.size;

        for (int i = 0; i < size; ++i) {
			TextRange textRange = list[i];

			if (textRange.count > 0) {
					textRange.text.deleteText(textRange.offset, 
						 textRange.count);
			} 
        }
    }

    //----------------------------------------------------------------------
    // Cut etc.
    //----------------------------------------------------------------------

    /**
     * Returns the characters contained in the range and deletes them.
     * Returns null if the range cannot be edited or contains no characters.
     */
    public String cutChars(TextNode beginText, int beginOffset,
					TextNode endText, int endOffset)
    {
        // Same checks and collection as deleteChars, but the text is read from the pieces before
        // they are deleted.
        if (!canEdit(beginText, beginOffset, endText, endOffset)) {
            return null;
        }

        rangeList.removeAll();
        textCollector.collect(beginText, beginOffset, endText, endOffset,
			rangeList);

        if (rangeList.size == 0) {
            return null;
        }

        // Copying must happen before deleteChars changes the nodes and offsets the pieces refer
        // to.
        String s = copyChars(rangeList);

        Document document = beginText.getDocument();

        if (document != null) {
            document.beginBatchEditing();
        }

        deleteChars(rangeList);
        rangeList.removeAll();

        if (document != null) {
            document.endBatchEditing();
        }

        return s;
    }

    //----------------------------------------------------------------------
    // Paste etc.
    //----------------------------------------------------------------------

    // paste begin

    /**
     * Checks if {@link #pasteChars pasteChars} can replace the range by the
     * specified string.
     */
    public boolean canPasteChars(TextNode beginText, int beginOffset,
				TextNode endText, int endOffset, String s)
    {
        return canEdit(beginText, beginOffset, endText, endOffset) &&
            isPastableText(s);
    }

    private static final boolean isPastableText(String s)
    {
        // The empty string is refused, as is any string starting with "<?xml " including the
        // trailing space; "abc" passes.
        return s.length() > 0 && !s.startsWith("<?xml ");
    }

    /**
     * Replaces the characters contained in the range by the specified
     * string. The string is inserted into the end text node.
     */
    public boolean pasteChars(TextNode beginText, int beginOffset,
				TextNode endText, int endOffset, String s)
    {
        // Points given in reverse order are swapped so that beginText and beginOffset are the
        // earlier point; an invalid range returns false with no change.
        switch (checkRange(beginText, beginOffset, endText, endOffset)) {
        case RANGE_OK:
            break;

        case RANGE_REVERSED:
            TextNode tmpNode = beginText;
            beginText = endText;
            endText = tmpNode;
            
            int tmpOffset = beginOffset;
            beginOffset = endOffset;
            endOffset = tmpOffset;
            break;
            
        default:
             return false;
        }

        // Characters are filtered through XMLUtil before insertion, so the inserted text may
        // differ from s.
        s = XMLUtil.filterText(s);

        if (beginText == endText) {
            // A collapsed range is a plain insertion; otherwise the characters between the offsets
            // are replaced, e.g. offsets 2 and 5 in "abcdefg" with "X" give "abXfg".
            if (beginOffset == endOffset) {
                beginText.insertText(beginOffset, s);
            } else {
                beginText.replaceText(beginOffset, endOffset - beginOffset, s);
            }
        } else {
            Document document = beginText.getDocument();
            if (document != null) {
                document.beginBatchEditing();
            }

            // Across nodes, deleting first leaves endText holding only the characters that
            // followed endOffset, so inserting at its offset 0 puts s exactly at the old end
            // point. With endText "wxyz" and endOffset 2, endText becomes "yz" and then s followed
            // by "yz".
            deleteChars(beginText, beginOffset, endText, endOffset);
            endText.insertText(0, s);

            if (document != null) {
                document.endBatchEditing();
            }
        }

        return true;
    }

    /**
     * Classifies two points: RANGE_INVALID for bad offsets or nodes not reachable from each other,
     * RANGE_REVERSED when the end point precedes the begin point, RANGE_OK otherwise, including a
     * collapsed range.
     */
    private int checkRange(TextNode beginText, int beginOffset, 
                           TextNode endText, int endOffset)
    {
       if (!checkOffsets(beginText, beginOffset, endText, endOffset)) {
            return RANGE_INVALID;
        }

        if (beginText == endText) {
             if (beginOffset > endOffset) {
                 return RANGE_REVERSED;
             }
        } else {    
            // Finding endText when searching forward from beginText means the points are already
            // in document order.
            textNodeMatcher.searchedNode = endText;
            if (Traversal.traverseAfter(beginText, textNodeMatcher) == null) {
                // Found only when searching backwards means the order is reversed; found in
                // neither direction means the two nodes are not in one traversable tree.
                if (Traversal.traverseBefore(beginText, textNodeMatcher) == null) {
                    return RANGE_INVALID;
                } else {
                    // swap
                    return RANGE_REVERSED;
                }
            }
        }

        return RANGE_OK;
    }

    // paste end

    /**
     * Deletes the range: its characters are deleted and the nodes it
     * contains are removed where the content model allows it.
     */
    public boolean delete(TextNode beginText, int beginOffset, 
				TextNode endText, int endOffset)
    {
        // Editability is checked before ordering, since canEdit accepts the points in either
        // order.
        if (!canEdit(beginText, beginOffset, endText, endOffset)) {
            return false;
        }

        switch (checkRange(beginText, beginOffset, endText, endOffset)) {
        case RANGE_OK:
            break;

        case RANGE_REVERSED:
            TextNode tmpNode = beginText;
            beginText = endText;
            endText = tmpNode;
            
            int tmpOffset = beginOffset;
            beginOffset = endOffset;
            endOffset = tmpOffset;
            break;
            
        default:
             return false;
        }

        Document document = beginText.getDocument();

        if (document != null) {
            document.beginBatchEditing();
        }

        // Pruning works on the nearest element containing both points, the highest level at which
        // whole children may be removed.
        Element ancestor = findCommonAncestor(beginText, endText);
        rangeList.removeAll();

        // prune deletes the characters of the range first, then removes the nodes the range
        // covers, as far as each element's content model allows.
        prune(ancestor, beginText, beginOffset, endText, endOffset);

        if (document != null) {
            document.endBatchEditing();
        }

         return true;
    }

    /*
     * Returns the nearest common ancestor element of the 2 nodes.
     */
    private static final Element findCommonAncestor(Node node1, Node node2)
    {
         // When the common ancestor is not an element, such as a text node shared by both points,
         // its parent element is used instead.
         Node ancestor = node1.findCommonAncestor(node2);
         if (!(ancestor instanceof Element)) {
             ancestor = ancestor.getParentElement();
         }

         return (Element)ancestor;
    }

    /**
     * Similar to {@link #delete(TextNode,int,TextNode,int)} but the range is
     * here specified by 2 text locations: [loc1, loc2) or [loc2, loc1).
     * On success, loc1 is removed and loc2 is repositioned.
     */
    public boolean delete(TextLocation loc1, TextLocation loc2)
    {
        TextNode beginText = loc1.getTextNode();
        int beginOffset = loc1.getOffset();
        
        TextNode endText = loc2.getTextNode();
        int endOffset = loc2.getOffset();
        
        if (!canEdit(beginText, beginOffset, endText, endOffset)) {
            return false;
        }

        // forward records whether loc2 is the later point; it decides how loc2's position is saved
        // and restored around the edit.
        boolean forward = true;
        
        switch (checkRange(beginText, beginOffset, endText, endOffset)) {
        case RANGE_OK:
            break;

        case RANGE_REVERSED:
            TextNode tmpNode = beginText;
            beginText = endText;
            endText = tmpNode;
            
            int tmpOffset = beginOffset;
            beginOffset = endOffset;
            endOffset = tmpOffset;
            
            forward = false;
            break;
            
        default:
             return false;
        }

        // The saved value is read from the side of loc2 that faces away from the range (from the
        // end when loc2 is later, from the beginning when it is earlier), and it is applied again
        // only if the deletion succeeds.
        int endPos = forward ? loc2.getPositionFromEnd() : 
                               loc2.getPositionFromBegin();
        
        // Marks are batched around both the edit and the relocation of loc2, and the batch is
        // closed whether or not the deletion succeeded.
        MarkManager manager = loc2.getManager();
        if (manager != null) {
			manager.beginBatchMarking();
        }

        boolean done = delete(beginText, beginOffset, endText, endOffset);

        if (done) {
			// On success the range is gone, so loc1 is discarded and loc2 alone marks the
			// collapsed position.
			loc1.remove();

			if (forward) {
					loc2.setPositionFromEnd(endPos);
			} else {
					loc2.setPositionFromBegin(endPos);
			}
        }
        
        if (manager != null) {
			manager.endBatchMarking();
        }

       return done; 
    }

    private void prune(Element root, TextNode beginText, int beginOffset,
			TextNode endText, int endOffset)
    {
        // Without a type map, element types are looked up through the document type while pruning.
        prune(root, beginText, beginOffset, endText, endOffset, null);
    }

    /*
     * Deletes the range [beginText, endText] contained in element root.
     * A null beginText stands for the start of root, a null endText for the
     * end of root. When elementTypes is not null, it gives the element types
     * of the elements contained in root.
     */
    private void prune(Element root, TextNode beginText, int beginOffset,
			TextNode endText, int endOffset, IdentityHashMap elementTypes)
    {
        TextNode firstText = beginText;
        int firstOffset = beginOffset;
        TextNode lastText = endText;
        int lastOffset = endOffset;

        if (firstText == null) {
            // Start from the first text node of root.
            firstText = (TextNode)Traversal.traverse(root,
											 Traversal.textNodeFinder);
            firstOffset = 0;
        }
        if (lastText == null) {
            // End at the last text node of root.
            lastText = (TextNode)Traversal.traverseBackwards(root,
										 Traversal.textNodeFinder);
            if (lastText != null) {
                lastOffset = lastText.getTextLength();
            }
        }

        // When root holds no text node, both text ends are null, no characters are deleted and
        // only node pruning follows.
        if (firstText != null) {
            // Delete all the characters of the range.
            deleteChars(firstText, firstOffset, lastText, lastOffset);
        }

        /*
         * Locate first node to prune in document order and last node to prune
         * in document order. These nodes and all the nodes between them
         * will be pruned.
         */

        Node beginNode = null;
        // beginNode and endNode are computed from the original arguments, not from firstText and
        // lastText, so the null cases below mean the edges of root.
        Node endNode = null;

        if (beginText == null) {
            // Start of root => begin node is the first leaf of root.
            Node node = root.getFirstChild();

            // Descends through first children until a non-element or an element without children
            // is reached; root <a><b>x</b></a> gives the text x.
            while (node != null) {
                beginNode = node;

                if (beginNode instanceof Element) {
                    node = ((Element)beginNode).getFirstChild();
                    if (node == null) {
                        break;
                    }
                } else {
                    break;
                }
            }
        } else { 
            // After the deletion above, an empty beginText has no character left to keep and is
            // itself the first node to prune; a non-empty one keeps its leading characters, so
            // pruning starts at the next node in document order.
            if (beginText.getTextLength() == 0) {
                beginNode = beginText;
            } else {
                // Begin node is the node following beginText.
                Node n = (Node)Traversal.traverseAfter(beginText,
	                                         Traversal.nodeFinder);
                // When nothing follows beginText, beginNode stays null and no node is pruned.
                if (n != null) {
                    // Go down to first leaf node of n, if it exists.
                    beginNode = n;

                    // Descending to the first leaf makes beginNode a leaf, the unit from which
                    // collectDiscardableNodes starts.
                    while (beginNode instanceof Element) {
                        n = ((Element)beginNode).getFirstChild();
                        if (n == null) {
                            break;
                        } else {
                            beginNode = n;
                        }
                    }
                }
            }
        }

        if (endText == null) {
            // End of root => end node is the last leaf of root.
            Node node = root.getLastChild();

            while (node != null) {
                endNode = node;

                if (endNode instanceof Element) {
                    node = ((Element)endNode).getLastChild();
                    if (node == null) {
                        break;
                    }
                } else {
                    break;
                }
            }
        } else { 
            // Mirrors the begin side: an emptied endText is pruned itself; otherwise the last leaf
            // before it ends the pruned span.
            if (endText.getTextLength() == 0) {
                endNode = endText;
            } else {
                // End node is the node preceding endText.
                Node n = (Node)Traversal.traverseBefore(endText,
						Traversal.nodeFinder);
					
                if (n != null) {
                    // Go down to last leaf node of n, if it exists.
                    endNode = n;

                    while (endNode instanceof Element) {
                        n = ((Element)endNode).getLastChild();
                        if (n == null) {
                            break;
                        } else {
                            endNode = n;
                        }
                    }
                }
            }
        }

        // Both ends must exist. When the range lies inside one text node that keeps characters,
        // the node after it follows the node before it, and nothing is pruned.
        if (beginNode != null && endNode != null) {
            // Prune only if beginNode does not follow endNode.
            nodeMatcher.searchedNode = beginNode;
            // traverseAfter returns non-null only when beginNode is found after endNode, which
            // means the span between them is empty.
            if (Traversal.traverseAfter(endNode, nodeMatcher) == null) {
                pruneNodes(root, beginNode, endNode, elementTypes);
            }
        }
    }

    /*
     * Prune nodes in range [first, last].
     */
    private void pruneNodes(Element root, Node first, Node last,
				IdentityHashMap elementTypes)
    {
        // The identity map serves as a set of node references, so nodes are matched by identity
        // rather than by equals.
        IdentityHashMap touchedNodes = new IdentityHashMap();
        collectDiscardableNodes(root, first, last, touchedNodes);
        pruneNodes(root, touchedNodes, elementTypes);
    }

    /*
     * Collects the nodes in range [first, last] and the ancestors, below
     * root, which are entirely contained in this range.
     */
    private static final void
    collectDiscardableNodes(Element root, final Node first, final Node last,
			final IdentityHashMap touchedNodes)
    {
        // Records every leaf from first onward, and each element when the traversal leaves it; it
        // stops as soon as last is recorded, because a non-null return ends the traversal.
        Traversal.traverseFrom(first, new Traversal.Handler() {

            public Object processText(Text node)
            {
                return processNode(node);
            }

            public Object processPI(ProcessingInstruction node)
            {
                return processNode(node);
            }

            public Object processComment(Comment node)
            {
                return processNode(node);
            }

            public Object enterElement(Element node)
            {
                // Elements are recorded on leave, not on enter, so an element whose end is not
                // reached before last, one only partly covered, is not recorded.
                return null;
            }

            public Object leaveElement(Element node)
            {
                return processNode(node);
            }

            private Object processNode(Node node)
            {
                touchedNodes.put(node, node);
                if (node == last) {
                    // stop traversal
                    return node;
                }
                return null;
            }
        });

        // Climbs from first while it is the first child of its parent; that parent is wholly
        // covered when its last child was recorded or last is reached from that child through last
        // children only, and it is then recorded too.
        Node a = first;
        Element b = a.getParentElement();
        while (b != root && a == b.getFirstChild()) {
            Node c = b.getLastChild();
            if ((touchedNodes.containsKey(c) || isRightmostDescendant(last, c))) {
                touchedNodes.put(b, b);
            } else {
                // Once one ancestor is only partly covered, no higher ancestor can be whole, so
                // the climb stops.
                break;
            }
            a = b;
            b = a.getParentElement();
        }

        // Mirror climb from last: an ancestor whose last child leads to last is recorded when its
        // first child was recorded or first is reached from that child through first children
        // only.
        a = last;
        b = a.getParentElement();
        while (b != root && a == b.getLastChild()) {
            Node c = b.getFirstChild();
            if ((touchedNodes.containsKey(c)) || isLeftmostDescendant(first, c)) {
                touchedNodes.put(b, b);
            } else {
                break;
            }
            a = b;
            b = a.getParentElement();
        }
    }

    /**
     * True when elem is node itself or each step from elem up to node is a last child; false at
     * the first step that is not, or at the top of the tree. For <p><i>a</i><b>c</b></p>, text c
     * is a rightmost descendant of p, text a is not.
     */
    private static final boolean isRightmostDescendant(Node elem, Node node)
    {
        while (elem != null) {
            if (elem == node) {
                return true;
            }
            Element parent = elem.getParentElement();
            if (parent == null) {
                return false;
            } else if (elem != parent.getLastChild()) {
                return false;
            }
            elem = parent;
        }
        return false;
    }

    /**
     * Mirror of isRightmostDescendant using first children: text a of <p><i>a</i><b>c</b></p> is a
     * leftmost descendant of p.
     */
    private static final boolean isLeftmostDescendant(Node elem, Node node)
    {
        while (elem != null) {
            if (elem == node) {
                return true;
            }
            Element parent = elem.getParentElement();
            if (parent == null) {
                return false;
            } else if (elem != parent.getFirstChild()) {
                return false;
            }
            elem = parent;
        }
        return false;
    }

    /*
     * Removes the touched children of root, as far as the content model of
     * root allows it, then recurses into the child elements.
     */
    private void pruneNodes(Element root, IdentityHashMap touchedNodes,
			IdentityHashMap elementTypes)
    {
        // min and max become the positions of the first and last touched children of root, or stay
        // -1 when none is touched; touched children at positions 1 and 3 give min 1 and max 3.
        int min = -1;
        int max = -1;
        boolean modified = false;

        // Find the positions of the first and last touched children.

        int pos = 0;
        Node child = root.getFirstChild();

        while (child != null) {
            if (touchedNodes.containsKey(child)) {
                modified = true;
                if (min < 0) {
                    min = pos;
                }
                max = pos;
            }
            child = child.getNextSibling();
            pos += 1;
        }

        if (modified) {
            // Get root element type.

            ElementType type;

            // Copied elements have their types in the map filled while copying, which is used here
            // instead of the document type.
            if (elementTypes != null) {
                type = (ElementType)elementTypes.get(root);
            } else {
                type = documentType.getElementType(root);
            }

            // An element without a declared type is treated as unconstrained.
            if (type == null) {
                type = UnconstrainedElementType.INSTANCE;
            }

            // From here modified records whether anything is actually removed.
            modified = false;

            if (max >= 0) {
                // getStructure fills the shared structure with one item per child of root, in
                // child order, so child positions index into childNodeItems.
                if (type.getStructure(root, false, structure)) {
                    Item[] items = new Item[structure.childNodeItemCount];

                    // Shrink the range of removed children until the
                    // remaining content is valid.
                    for (; min <= max; ++min) {
                        // The removed span shrinks from the left only: each pass leaves out
                        // positions min..max and asks the type whether the remaining items are
                        // valid. With min 1 and max 3 the passes try removing 1-3, then 2-3, then
                        // 3; if none is valid, min ends at max + 1 and nothing is removed.
                        int items_length = 0;

                        pos = 0;
                        child = root.getFirstChild();

                        while (child != null) {
                            if (pos < min || pos > max) {
                                items[items_length++] = 
                                        structure.childNodeItems[pos];
                            }
                            child = child.getNextSibling();
                            pos += 1;
                        }

                        if (type.checkElementStructure(
                                structure.attributeFields, 
                                structure.attributeFieldCount,
				items, items_length)) {
                            break;
                        }
                    }
                } else {
                    // If the current content of root does not fit its type, no child is removed at
                    // this level.
                    min = -1;
                    max = -1;
                }
            }

            // Now really modify!
            pos = 0;
            // Only touched children inside the accepted span are removed; the next sibling is read
            // before removal because removal detaches the child.
            child = root.getFirstChild();

            while (child != null) {
                Node next = child.getNextSibling();
                if (touchedNodes.containsKey(child) && pos >= min && pos <= max) {
                    root.removeChild(child);
                    modified = true;
                }
                pos += 1;
                child = next;
            }

            // Removing children can leave text nodes adjacent; they are normalized or merged
            // depending on the element type.
            if (modified) {
                if (EditUtil.needNormalizeText(type)) {
                    EditUtil.normalizeText(root);
                } else {
                    EditUtil.mergeContiguousText(root);
                }
            }
        }

        // Recursively prune nodes under root.
        child = root.getFirstChild();
        // Descends into every remaining child element, including touched ones that could not be
        // removed, so their own touched children are pruned too.
        while (child != null) {
            if (child instanceof Element) {
                pruneNodes((Element)child, touchedNodes, elementTypes);
            }
            child = child.getNextSibling();
        }
    }

    //----------------------------------------------------------------------
    // Copy etc.
    //----------------------------------------------------------------------

    /**
     * Similar to {@link #copy(TextNode,int,TextNode,int)} but the range is 
         * here specified by 2 {@link TextLocation text location}s: [loc1, loc2) 
         * or [loc2, loc1).
     */
    public String copy(TextLocation loc1, TextLocation loc2)
    {
        return copy(loc1.getTextNode(), loc1.getOffset(), 
			loc2.getTextNode(), loc2.getOffset());
    }

    /**
     * Returns the range, nodes included, formatted for the clipboard.
	<p>Returns null if the range is invalid. Returns an empty string if
	nothing needs to be copied.
     */
    public String copy(TextNode beginText, int beginOffset, 
			TextNode endText, int endOffset)
    {
        // doCopy returns null for an invalid range and an empty array when the range covers
        // nothing to copy.
        Node[] nodes = doCopy(beginText, beginOffset, endText, endOffset);
        if (nodes == null) {
            return null;
        }
        if (nodes.length == 0) {
            return "";
        }

        PrefixEntry[] prefixes = null;

        // The document's preferred prefixes are handed to the formatter; nodes without a document
        // are formatted with none.
        Document document = beginText.getDocument();
        if (document != null) {
            prefixes = document.getPreferredPrefixes(false);
        }

        return clipboardSupport.formatNodes(nodes, nodes.length, prefixes);
    }

    private Node[] doCopy(TextNode beginText, int beginOffset, 
		TextNode endText, int endOffset)
    {
        // An invalid range yields null and a reversed one is swapped; RANGE_OK reaches the empty
        // default.
        switch (checkRange(beginText, beginOffset, endText, endOffset)) {
        case RANGE_INVALID:
            return null;

        case RANGE_REVERSED:
            TextNode tmpNode = beginText;
            beginText = endText;
            endText = tmpNode;
            
            int tmpOffset = beginOffset;
            beginOffset = endOffset;
            endOffset = tmpOffset;
            break;

        default:
        }

        Element ancestor = findCommonAncestor(beginText, endText);

        // Find the children of ancestor containing beginText and endText.

        Node beginNode = null;
        // Climbs from beginText to the child of ancestor that contains it, which is beginText
        // itself when it is a direct child.
        for (Node node = beginText; node != null; ) {
            Node parent = node.getParent();
            if (parent == ancestor) {
                beginNode = node;
                break;
            }
            node = parent;
        }

        Node endNode = null;
        for (Node node = endText; node != null; ) {
            Node parent = node.getParent();
            if (parent == ancestor) {
                endNode = node;
                break;
            }
            node = parent;
        }

        /*
         * Determine if the sub-trees rooted at beginNode and endNode should 
         * be copied in their entirety or in part only.
         */

        boolean atTextBegin = true;

        // A begin point at the end of a text that closes beginNode contributes nothing there, so
        // copying starts at the next sibling and atTextBegin records that no partial cut is
        // needed.
        if (beginOffset == beginText.getTextLength() && 
                isRightmostDescendant(beginText, beginNode)) {
            // Nothing to copy in begin sub-tree.
            beginNode = beginNode.getNextSibling();
            atTextBegin = false;
        }

        boolean atTextEnd = true;

        // Likewise an end point at offset 0 of the text that opens endNode contributes nothing, so
        // copying stops at the previous sibling.
        if (endOffset == 0 && isLeftmostDescendant(endText, endNode)) {
            // Nothing to copy in end sub-tree.
            endNode = endNode.getPreviousSibling();
            atTextEnd = false;
        }

        // After these shifts beginNode may follow endNode: from the end of <p>one</p> to the start
        // of the adjacent next paragraph, beginNode becomes the second paragraph and endNode the
        // first, and nothing is copied.
        if (beginNode == null ||
                endNode == null || !isFollowingSibling(beginNode, endNode)) {
            // Nothing to copy.
            return new Node[0];
        }

		//----------------------------------------
		// Actually copy
		//----------------------------------------

		if (beginNode == endNode) {
			if (beginNode instanceof Element) {
	            /*
				 * Copy the element, then prune what lies outside the range.
				 */

				IdentityHashMap elementTypes = new IdentityHashMap();

		        // The offsets start on the original text nodes; ElementCopier rewrites them in
		        // place to the matching copied nodes so that prune can work on the copy.
		        TextOffset[] offsets = {null, null};
		        if (atTextBegin) {
					offsets[0] = new TextOffset(beginText, beginOffset);
		        }
		        if (atTextEnd) {
					offsets[1] = new TextOffset(endText, endOffset);
		        }

				// The copier also fills elementTypes with the type of each copied element, which
				// prune uses in place of the document type.
				Element element = elementCopier.run((Element)beginNode,
									 documentType, elementTypes,
							 		 offsets[0], offsets[1]);

		        // The part from the start of the copy up to the begin point is pruned first, then
		        // the part from the end point to the end of the copy.
		        if (atTextBegin) {
					prune(element, null, -1, 
							offsets[0].text, offsets[0].offset, elementTypes);
		        }
		        if (atTextEnd) {
					prune(element, offsets[1].text, offsets[1].offset, 
							null, -1, elementTypes);
		        }

				return new Node[] {element};
			}
				
			/*
			 * Single text node
			 */
	
			TextNode partial = (TextNode)beginNode.copy();

			// The tail is deleted before the head so that endOffset still counts from the start of
			// the text; "hello" with offsets 1 and 3 becomes "hel" and then "el".
			if (atTextEnd) {
				partial.deleteText(endOffset, 
									partial.getTextLength() - endOffset);
			}
			if (atTextBegin) {
				partial.deleteText(0, beginOffset);
			}

			return new Node[] {partial};
		}

		/*
		 * beginNode -> endNode in following sibling relationship
		 */

		int nodeCount = 0;
		// A first pass counts the siblings from beginNode through endNode so the result array is
		// sized exactly.
		for (Node node = beginNode; node != null; node = node.getNextSibling()){
			++nodeCount;
			if (node == endNode) {
				break;
			}
		}

		Node[] nodes = new Node[nodeCount];
		int n = 0;

		for (Node node = beginNode; node != null; node = node.getNextSibling()){
			Node duplicate = null;

			if (node == beginNode) {
				if (node instanceof Element) {
		            /*
				 	 * Copy begin sub tree. Discard any characters before
				 	 * (beginText, beginOffset).
				 	 */
	
					IdentityHashMap elementTypes = new IdentityHashMap();


					// A TextOffset exists only when the begin point cuts into beginNode; the
					// copier remaps it into the copy and prune removes everything before it.
					TextOffset beginPoint = atTextBegin ?  
						new TextOffset(beginText, beginOffset)
						: null;
					Element element =
								elementCopier.run((Element)node, documentType,
									elementTypes, beginPoint, null);

					if (atTextBegin) {
						prune(element, null, -1, 
									beginPoint.text, beginPoint.offset,
									elementTypes);
					}

					duplicate = element;

				} else {
					// When atTextBegin holds, a non-element beginNode is beginText itself, so
					// beginOffset applies directly to its copy.
					TextNode partial = (TextNode) node.copy();

					if (atTextBegin) {
						partial.deleteText(0, beginOffset);
					}
		
					duplicate = partial;
				}
	        } else if (node == endNode) {
				if (node instanceof Element) {
		            /*
				 	 * Copy end sub tree. Discard any characters after
				 	 * (endText, endOffset).
				 	 */
	
					IdentityHashMap elementTypes = new IdentityHashMap();

					// Mirror of the begin case: the end point is remapped into the copy and
					// everything after it is pruned.
					TextOffset endPoint = atTextEnd ?  
						new TextOffset(endText, endOffset)
						: null;
					Element element =
								elementCopier.run((Element)node, documentType,
									elementTypes, null, endPoint);

					if (atTextEnd) {
						prune(element, endPoint.text, endPoint.offset, 
									null, -1, elementTypes);
					}

					duplicate = element;

				} else {
					TextNode partial = (TextNode) node.copy();

					if (atTextEnd) {
						partial.deleteText(endOffset, 
											partial.getTextLength() - endOffset);
					}

					duplicate = partial;
				}
			} else {
				// Siblings strictly between the two ends are copied whole.
				duplicate = node.copy();
			}

			nodes[n++] = duplicate;

			if (node == endNode) {
				break;
			}
		}

        return nodes;
    }

    /**
     * True when node2 is node1 or one of its following siblings; false when node2 precedes node1
     * or has another parent.
     */
    private static final boolean isFollowingSibling(Node node1, Node node2)
    {
        while (node1 != null) {
            if (node1 == node2) {
                return true;
            }
            node1 = node1.getNextSibling();
        }
        return false;
    }

    /**
     * Frame on the copier's stack for one entered element: its copy, its element type and the
     * structure mapping each of its children to a content-model item.
     */
    private static final class ElementCopierInfo
    {
        public Element elementCopy;
        public ElementType type;
        public Structure structure;
    }

    /*
     * Copies an element and records the element type of each copied
     * element. The given text offsets are updated to point into the copy.
     */
    private static final class ElementCopier implements Traversal.Handler
    {
        // Given

        private DocumentType documentType;
        /**
         * Receives the type used for each copied element, keyed by the copy.
         */
        private IdentityHashMap elementTypes;
        /**
         * Text points supplied by the caller; they are updated in place to refer to the copied
         * text nodes.
         */
        private TextOffset startPoint, endPoint;

        // Computed

        private Stack stack;

        public ElementCopier()
        {

            // Holds one frame per element currently entered during a copy.
            stack = new Stack();
        }

        /**
         * Copies originalElement depth-first with this object as the handler; the copy of the top
         * element is the non-null value returned on leaving it, which ends the traversal and
         * becomes the result.
         */
        public Element run(Element originalElement, DocumentType documentType,
			 IdentityHashMap elementTypes, TextOffset startPoint,
						TextOffset endPoint)
        {
            this.documentType = documentType;
            this.elementTypes = elementTypes;
            this.startPoint = startPoint;
            this.endPoint = endPoint;

            Element copiedElement = null;
            // Clearing the stack and the per-run fields in finally leaves the copier ready for the
            // next run even if the traversal throws, and releases the caller's map and points.
            try {
            copiedElement = (Element)Traversal.traverse(originalElement, this);
            } finally {
		// makes sure to completely unwind the stack.
		while (!stack.empty()) {
			stack.pop();
		}
		this.documentType = null;
		this.elementTypes = null;
		this.startPoint = null;
		this.endPoint = null;
            }

            return copiedElement;
        }

        //----------------------------------------------------------------------
        // Handler
        //----------------------------------------------------------------------

        public Object processComment(Comment originalComment)
        {
            return processTextNode(originalComment);
        }

        public Object processPI(ProcessingInstruction originalPI)
        {
            return processTextNode(originalPI);
        }

        public Object processText(Text originalText)
        {
            return processTextNode(originalText);
        }

        /**
         * Text, comments and processing instructions are copied and appended to the copy of the
         * element on top of the stack.
         */
        private Object processTextNode(TextNode originalText)
        {
			/*
			 * Make text points refer to the copy of the text node.
			 */
            TextNode copiedText = (TextNode)originalText.copy();

            // A point on this original node is moved to the copy with its offset unchanged, since
            // the copy holds the same characters.
            if (startPoint != null && startPoint.text == originalText) {
                startPoint.text = copiedText;
            }
            if (endPoint != null && endPoint.text == originalText) {
                endPoint.text = copiedText;
            }

            // The stack is not empty here because the traversal starts at an element, which pushes
            // a frame first.
            Element parent = ((ElementCopierInfo)stack.peek()).elementCopy;
            parent.appendChild(copiedText);
				
            return null;
        }

        public Object enterElement(Element originalElement)
        {
            // The copy takes the original's name and each attribute's name and value; children are
            // appended later as the traversal reaches them.
            Element copiedElement = new Element(originalElement.getName());

            if (originalElement.getAttributeCount() > 0) {
                Enumeration attrs = originalElement.getAttributes();
                while (attrs.hasMoreElements()) {
                    Attribute originalAttr = (Attribute)attrs.nextElement();
                    copiedElement.putAttribute(originalAttr.name,
										originalAttr.value);
                }
            }

            ElementType type;

            // The top element's type comes from the document type; each nested copy's type is
            // derived from its parent's type and the content-model field at the child's position.
            if (stack.empty()) {
                type = documentType.getElementType(originalElement);
            } else {
                ElementCopierInfo ancestorInfo = 
                            (ElementCopierInfo)stack.peek();
                
                Element ancestorCopy = ancestorInfo.elementCopy;
                ElementType ancestorType = ancestorInfo.type;
                Structure ancestorStructure = ancestorInfo.structure;

                // Every earlier sibling, text or element, was appended in order, so after
                // appending, the copy's index equals the original's index and selects the matching
                // item in the parent's structure.
                ancestorCopy.appendChild(copiedElement);

                int pos = ancestorCopy.indexOfChild(copiedElement);

                type = ancestorType.getChildElementType((Field)
                          ancestorStructure.childNodeItems[pos],
                                                           originalElement);
            }

            if (type == null) {
                type = UnconstrainedElementType.INSTANCE;
            }

            Structure structure = new Structure();

            // The wrapped type is used to compute the structure again, so child items are still
            // available to the elements nested inside.
            if (!type.getStructure(originalElement, false, structure)) {
                // Invalid original element: do not check its content.
                type = new UncheckedElementType(type);
                type.getStructure(originalElement, false, structure);
            }

            // The type is recorded under the copy, which is the key prune looks up later.
            elementTypes.put(copiedElement, type);

            ElementCopierInfo info = new ElementCopierInfo();
            info.elementCopy = copiedElement;
            info.type = type;
            info.structure = structure;

            stack.push(info);

            return null; // continue
        }

        public Object leaveElement(Element orignalElement)
        {
            // Popping the top-level frame empties the stack; returning its copy stops the
            // traversal, while null lets it continue.
            ElementCopierInfo info = (ElementCopierInfo)stack.pop();

            if (stack.empty()) {
                return info.elementCopy;
            } else {
                return null;
            }
        }
    }

    /**
     * Copies the range like {@link #copy(TextNode,int,TextNode,int) copy},
     * then deletes it like {@link #delete(TextNode,int,TextNode,int) delete}.
     * Returns null if the range cannot be edited.
     */
    public String cut(TextNode beginText, int beginOffset, 
						TextNode endText, int endOffset)
    {
        // copy and delete order the points themselves, so the arguments are passed unchanged.
        if (!canEdit(beginText, beginOffset, endText, endOffset)) {
            return null;
        }

        String s = copy(beginText, beginOffset, endText, endOffset);
        // A null copy means the range is invalid, and nothing is deleted then.
        if (s == null) {
            return null;
        }

        delete(beginText, beginOffset, endText, endOffset);

        return s;
    }

    /**
     * Similar to {@link #cut(TextNode,int,TextNode,int)} but the range is
     * here specified by 2 text locations: [loc1, loc2) or [loc2, loc1).
     * On success, loc1 is removed and loc2 is repositioned.
     */
    public String cut(TextLocation loc1, TextLocation loc2)
    {
        TextNode beginText = loc1.getTextNode();
        int beginOffset = loc1.getOffset();

        TextNode endText = loc2.getTextNode();
        int endOffset = loc2.getOffset();

        boolean forward = true;

        if (!canEdit(beginText, beginOffset, endText, endOffset)) {
            return null;
        }

        switch (checkRange(beginText, beginOffset, endText, endOffset)) {
        case RANGE_OK:
            break;

        case RANGE_REVERSED:
            TextNode tmpNode = beginText;
            beginText = endText;
            endText = tmpNode;
            
            int tmpOffset = beginOffset;
            beginOffset = endOffset;
            endOffset = tmpOffset;
            
            forward = false;
            break;
            
        default:
             return null;
        }

        // Same save and restore of loc2 as in delete(TextLocation, TextLocation): counted from the
        // end when loc2 is the later point, from the beginning otherwise.
        int endPos = forward ? loc2.getPositionFromEnd() : loc2.getPositionFromBegin();
        MarkManager manager = loc2.getManager();

        if (manager != null) {
			manager.beginBatchMarking();
        }

		// The inner cut runs on the sorted points; loc1 and loc2 are changed only when it returns
		// a string.
		String s = cut(beginText, beginOffset, endText, endOffset);

        if (s != null) {
			loc1.remove();

			if (forward) {
					loc2.setPositionFromEnd(endPos);
			} else {
					loc2.setPositionFromBegin(endPos);
			}
        }

        if (manager != null) {
			manager.endBatchMarking();
        }

        return s;
    }

    //----------------------------------------------------------------------
    // Paste etc.
    //----------------------------------------------------------------------

    // paste begin

    /**
     * Checks if the range delimited by the two locations can be replaced by
     * the nodes parsed from the specified string.
     */
    public boolean canPaste(TextLocation loc1, TextLocation loc2,
							String s)
    {
        // The string is turned into nodes by the clipboard support, and both are passed on, the
        // non-null string marking a string paste.
        Node[] pastedNodes = clipboardSupport.getPastableNodes(s);
        return canPaste(loc1.getTextNode(), loc1.getOffset(),
		        loc2.getTextNode(), loc2.getOffset(), s, pastedNodes);
    }

    /**
     * Checks if the range delimited by the two locations can be replaced by
     * the specified nodes.
     */
    public boolean canPaste(TextLocation loc1, TextLocation loc2,
					Node[] pastedNodes)
    {
		return canPaste(loc1.getTextNode(), loc1.getOffset(), 
		        loc2.getTextNode(), loc2.getOffset(), null, pastedNodes);
    }

    /**
     * Checks if the range delimited by the two locations can be replaced by
     * plain text.
     */
    public boolean canPasteString(TextLocation loc1, TextLocation loc2)
    {
		// The literal "any" only serves as a non-null string; the private check never reads its
		// characters and tests plain text by the identity of ClipboardSupport.PLAIN_TEXT.
		return canPaste(loc1.getTextNode(), loc1.getOffset(), 
		        loc2.getTextNode(), loc2.getOffset(), 
				"any", ClipboardSupport.PLAIN_TEXT);
    }

    /**
     * Checks if the range can be replaced by the nodes parsed from the
     * specified string.
	<p><code>beginText</code>, <code>beginOffset</code>, <code>endText</code> and 
	<code>endOffset</code> are not modified.
     */
    public boolean canPaste(TextNode beginText, int beginOffset,
				TextNode endText, int endOffset, String s)
    {
        return canPaste(beginText, beginOffset, endText, endOffset, s,
				clipboardSupport.getPastableNodes(s));
    }


    /**
     * Checks if the range can be replaced by the specified nodes.
     */
    public boolean canPaste(TextNode beginText, int beginOffset,
				TextNode endText, int endOffset, 
				Node[] pastedNodes)
    {
		return canPaste(beginText, beginOffset, endText, endOffset, null, 
						pastedNodes);
    }


    /**
     * Checks if the range can be replaced by plain text.
     */
    public boolean canPasteString(TextNode beginText, int beginOffset,
				TextNode endText, int endOffset)
    {
		return canPaste(beginText, beginOffset, endText, endOffset, 
		        "any", ClipboardSupport.PLAIN_TEXT);
    }

    /*
     * Called by the public canPaste and canPasteString methods.
     */
    private boolean canPaste(
			TextNode beginText, int beginOffset, 
			TextNode endText, int endOffset, 
			String s, // non-null when pasting a string
			Node[] pastedNodes)
    {
        // Editability is checked first; content-model validity comes after.
        if (!canEdit(beginText, beginOffset, endText, endOffset)) {
			return false;
        }

        // Plain text inside one text node needs no content-model check, since no node is added or
        // removed.
        if (beginText == endText && s != null && 
				pastedNodes == ClipboardSupport.PLAIN_TEXT) {
			// Plain text pasted within a single text node.
			return true;
        }

        // compileReplace sorts the points and fills the shared replaceInfo with the element whose
        // children change and the way they change.
        if (!compileReplace(beginText, beginOffset, endText, endOffset,
				 replaceInfo)) {
			return false;
        }

        // Make sure new element content will be legal.

        ElementType type = documentType.getElementType(replaceInfo.element);
        if (type == null) {
			type = UnconstrainedElementType.INSTANCE;
        }

        Node newNodes[] = pastedNodes;

        // The scratch node array must hold the current children plus all pasted nodes; it is
        // overwritten, not appended to.
        Node[] children = 
			getNodeList(replaceInfo.element.getChildCount() + 
								newNodes.length);
        int len = 0;

        // Insert mode: the pasted nodes go before insertBefore, or at the end when it is null, and
        // every existing child stays. A partial text replacement is modelled the same way, with
        // the pasted nodes placed before that text node, or after it when the cut point is at its
        // end.
        if (replaceInfo.insertBefore != null || replaceInfo.replaceText != null) {
			if (replaceInfo.replaceText != null) {
					replaceInfo.insertBefore = 
						replaceInfo.replaceOffset == 
								replaceInfo.replaceText.getTextLength() ?
								replaceInfo.replaceText.getNextSibling() :
								replaceInfo.replaceText;
			}

			for (Node child = replaceInfo.element.getFirstChild(); child != null; 
							child = child.getNextSibling()) {
					if (child == replaceInfo.insertBefore) {
						for (int i = 0; i < newNodes.length; ++i) {
							children[len++] = newNodes[i];
						}
					}
	
					children[len++] = child;
			}

			if (replaceInfo.insertBefore == null) {
					for (int i = 0; i < newNodes.length; ++i) {
						children[len++] = newNodes[i];
					}
			}
        } else {
			// Replace mode: children from replaceFrom to replaceTo are left out and the pasted
			// nodes take their place; setting child to replaceTo makes the loop resume after it.
			// Children a,b,c,d with b..c replaced by X give a,X,d.
			for (Node child = replaceInfo.element.getFirstChild(); child != null; 
							child = child.getNextSibling()) {
					if (child == replaceInfo.replaceFrom) {
						for (int i = 0; i < newNodes.length; ++i) {
							children[len++] = newNodes[i];
						}

						child = replaceInfo.replaceTo;
					} else {
						children[len++] = child;
					}
			}
        }

		// The candidate children are checked together with the element's current attributes; the
		// shared structure receives the result.
		Attribute[] attributes = 
				replaceInfo.element.getAllAttributes();

		return type.getElementStructure(
				attributes, attributes.length,
				children, len, false, structure);
    }

    /**
     * Replaces the range by the nodes parsed from the specified string.
     * Returns the pasted nodes, or null on failure.
	<p><code>beginText</code>, <code>beginOffset</code>, <code>endText</code> and 
	<code>endOffset</code> are not modified.
     */
    public Node[] paste(TextNode beginText, int beginOffset, 
						TextNode endText, int endOffset, 
						String s)
    {
        return paste(beginText, beginOffset, endText, endOffset, s,
				clipboardSupport.copyPastableNodes(s));
    }


    /**
     * Replaces the range by the specified nodes.
     */
    public Node[] paste(TextNode beginText, int beginOffset, 
						TextNode endText, int endOffset, 
						Node[] pastedNodes)
    {
        return paste(beginText, beginOffset, endText, endOffset, null, 
		pastedNodes);
    }


    /**
     * Replaces the range by the specified string as plain text.
     */
    public Node[] pasteString(TextNode beginText, int beginOffset, 
						TextNode endText, int endOffset, 
						String s)
    {
        return paste(beginText, beginOffset, endText, endOffset, s, 
		         ClipboardSupport.PLAIN_TEXT);
    }


    private Node[] paste(TextNode beginText, int beginOffset, 
			TextNode endText, int endOffset, 
			String s, // non-null when pasting a string
			Node[] pastedNodes)
    {
        // Fast path for plain text inside one text node: the characters go into the existing node
        // through pasteChars, and no node is inserted.
        if (beginText == endText && s != null && 
				pastedNodes == ClipboardSupport.PLAIN_TEXT) {
					if (!pasteChars(beginText, beginOffset, endText, endOffset,
							s)) {
							return null;
					}

					// Build the returned nodes from the pasted text.

					String filteredString = XMLUtil.filterText(s);
					// The returned node is a new, detached node of the same kind as beginText
					// holding the filtered text, not a node of the tree; a processing instruction
					// keeps beginText's target.
					Node[] pastedNodes_ = null;

					switch (beginText.getNodeType()) {
					case 1: // comment
							pastedNodes_ = new Node[] {
									new Comment(filteredString)
								};
							break;
		
					case 2: // processing instruction
							ProcessingInstruction target =
									(ProcessingInstruction)beginText;
							pastedNodes_ = new Node[] {
								new ProcessingInstruction(
										target.getTarget(), filteredString)
							};
					break;
		
					default:
							pastedNodes_ = new Node[] {
								new Text(filteredString)
							};
					}

					return pastedNodes_;
        }

        if (!compileReplace(beginText, beginOffset, endText, endOffset,
					replaceInfo)) {
			return null;
        }

        Node[] pastedNodes_ = pastedNodes;

        // A plain string pasted across nodes becomes a single new Text node holding the filtered
        // characters.
        if (pastedNodes_ == ClipboardSupport.PLAIN_TEXT) {
            pastedNodes_ = new Node[] {new Text(XMLUtil.filterText(s))};
        }

        Document document = replaceInfo.element.getDocument();
        if (document != null) {
            document.beginBatchEditing();
        }

        // replace trims partially covered ends, removes or splits as compileReplace decided,
        // inserts the new nodes and merges adjacent text.
        replace(replaceInfo, pastedNodes_);

        if (document != null) {
	        // Trimming and registration of preferred prefixes happen only for nodes in a document,
	        // inside the same batch as the paste.
	        clipboardSupport.trimPastedNodes(pastedNodes_);
			document.addPreferredPrefixes(replaceInfo.element, false, true);
            document.endBatchEditing();
        }

        return pastedNodes_;
    }

    /**
     * Similar to {@link #paste(TextNode,int,TextNode,int,String) paste(TextNode, int, TextNode, int, String)} but the range is here specified by 2 {@link TextLocation text location}s: [loc1, loc2) or [loc2, loc1).
     */
    public Node[] paste(TextLocation loc1, TextLocation loc2, String s)
    {
        return paste(loc1, loc2, s, clipboardSupport.copyPastableNodes(s));
    }

    /**
     * Similar to {@link #paste(TextNode,int,TextNode,int,Node[]) paste(TextNode,int,TextNode,int,Node[])} but the range is here specified by 2 {@link TextLocation text location}s: [loc1, loc2) or [loc2, loc1).
     */
    public Node[] paste(TextLocation loc1, TextLocation loc2,
                                        Node[] pastedNodes)
    {
        return paste(loc1, loc2, null, pastedNodes);
    }

    /**
     * Similar to {@link #pasteString(TextNode,int,TextNode,int,String) pasteString(TextNode,int,TextNode,int,String)} but the range is here specified by 2 {@link TextLocation text location}s: [loc1, loc2) or [loc2, loc1).
     */
    public Node[] pasteString(TextLocation loc1, TextLocation loc2, String s)
    {
        return paste(loc1, loc2, s, ClipboardSupport.PLAIN_TEXT);
    }

    /*
     * Called by the public paste and pasteString methods taking locations.
     */
    private Node[] paste(TextLocation loc1, TextLocation loc2,
					 String s, // non-null when pasting a string
					 Node[] pastedNodes)
    {
        TextNode beginText = loc1.getTextNode();
        int beginOffset = loc1.getOffset();

        TextNode endText = loc2.getTextNode();
        int endOffset = loc2.getOffset();

        boolean forward = true;

        switch (checkRange(beginText, beginOffset, endText, endOffset)) {
        case RANGE_OK:
            break;

        case RANGE_REVERSED:
            TextNode tmpNode = beginText;
            beginText = endText;
            endText = tmpNode;
            
            int tmpOffset = beginOffset;
            beginOffset = endOffset;
            endOffset = tmpOffset;
            
            forward = false;
            break;
            
        default:
             return null;
        }

        int endPos;
        // For plain text only, atEnd records that loc2 sits at the outer edge of its text node: at
        // its end when loc2 is the later point, at offset 0 when it is the earlier one.
        boolean atEnd = false;

        if (forward) {
            endPos = loc2.getPositionFromEnd();
            if (pastedNodes == ClipboardSupport.PLAIN_TEXT &&
                    endOffset == endText.getTextLength()) {
                atEnd = true;
            }
        } else {
            endPos = loc2.getPositionFromBegin();
            if (pastedNodes == ClipboardSupport.PLAIN_TEXT &&
                    beginOffset == 0) {
                atEnd = true;
            }
        }

        MarkManager manager = loc2.getManager();
        if (manager != null) {
			manager.beginBatchMarking();
        }

		// The paste itself uses the sorted points; loc1 and loc2 change only when nodes were
		// pasted.
		Node[] pastedNodes_ = paste(beginText, beginOffset, 
										endText, endOffset, s, pastedNodes);
        if (pastedNodes_ != null) {
			loc1.remove();
				
			if (forward) {
					loc2.setPositionFromEnd(endPos);
						 
					if (atEnd) {
						// After loc2 is restored from the saved position, the atEnd case moves it
						// one more character forward, or one character back in the reversed case.
						loc2.moveTo(loc2.getTextNode(), loc2.getOffset()+1);
					}
			} else {
					loc2.setPositionFromBegin(endPos);

					if (atEnd) {
						loc2.moveTo(loc2.getTextNode(), loc2.getOffset()-1);
					}
			}
        }

        if (manager != null) {
			manager.endBatchMarking();
        }

        return pastedNodes_;
    }

    // paste end

    //----------------------------------
    // Split etc.
    //----------------------------------

    // canSplit etc. begin

    /**
     * Checks if {@link #split split} can split element root at the specified text node.
     */
    public boolean canSplit(Element root, TextNode splitText)
    {
        // The checks mirror split: the element holding splitText and every ancestor up to root
        // must accept being cut at the split point, and root's parent must accept a second copy of
        // root.
        if (!splitText.isEditable()) {
            return false;
        }
        if (!checkSplitPosition(root, splitText)) {
            return false;
        }

        Element splitElement = splitText.getParentElement();

        ElementType type = documentType.getElementType(splitElement);
        if (type == null) {
            type = UnconstrainedElementType.INSTANCE;
        }

        if (!checkCanSplit(type, splitElement, splitText)) {
            return false;
        }

        /*
         * Make sure we can split intermediary elements and finally duplicate
         * root element.
         */

        while (splitElement != root) {
            // At each higher level, the child element on the path plays the role of the split
            // node, since it is the node cut in two there.
            Element childElement = splitElement;
            splitElement = splitElement.getParentElement();

            type = documentType.getElementType(splitElement);
            if (type == null) {
                type = UnconstrainedElementType.INSTANCE;
            }

            if (!checkCanSplit(type, splitElement, childElement)) {
                return false;
            }
        }
        // splitElement == root

        Element parentElement = root.getParentElement();
        // checkSplitPosition already ensured that root has a parent element, so the duplicate of
        // root is checked against that parent's type.
        type = documentType.getElementType(parentElement);
        if (type == null) {
         type = UnconstrainedElementType.INSTANCE;
        }

        return checkCanDuplicate(type, parentElement, root);
    }

    private static final boolean checkSplitPosition(Element root,
						TextNode splitText)
    {
        // Fails for a null node or root, for a root without a parent element, whose duplicate
        // would have nowhere to go, and for a text node outside root.
        return 
            splitText != null && 
            root != null && // root != document_element
            root.getParentElement() != null &&
            root.isAncestorOf(splitText);
    }

    private boolean checkCanSplit(ElementType type, Element element, 
						Node splitNode)
    {
        // Content types 0 and 1 refuse any split outright.
        switch (type.getElementContentType()) {
        case 0:
        case 1:
            return false;
        }

        // Paragraph-like types accept the split without building the two child lists.
        if (isParagraphLike(type)) {
            return true;
        }

        // Some kind of structured element type => complex check.

        Node[] children = getNodeList(element.getChildCount());
        // The scratch array is sized to the child count, which is enough for both lists below
        // since each holds at most all children.
        int len = 0;

        // Can we put splitNode and everything which follows splitNode in the 
	// duplicate of element?

        children[len++] = splitNode;

        // The tail list starts with splitNode because that node is divided and a piece of it goes
        // into the duplicate; it is checked with no attributes, as split creates duplicates
        // without any.
        Node child = splitNode.getNextSibling();        
        while (child != null) {
            children[len++] = child;
            child = child.getNextSibling();
        }

        if (!type.getStructure(NO_ATTRIBUTES, 0, 
				children, len, false, structure)) {
            return false;
        }

        // Can we keep everything from beginning of element up to splitNode
        // included in element?

		Attribute[] attributes = 
				element.getAllAttributes();
        // The head list runs from the first child through splitNode, again including it, and is
        // checked with the element's own attributes, which it keeps.
        len = 0;

        child = element.getFirstChild();
        while (child != splitNode) {
            children[len++] = child;
            child = child.getNextSibling();
        }
        children[len++] = splitNode;
        
        return type.getStructure(
				attributes, attributes.length,
                children, len, false, structure);
    }

    private static final boolean isParagraphLike(ElementType type)
    {
        // Paragraph-like means content type 4 with no required attribute field, so a copy made
        // without attributes still has every attribute its type requires.
        if (type.getElementContentType() != 4) {
            return false;
        } else {
            /*
             * No required attribute.
             */

            Field[] attributeFields = type.getAttributeFields();

            for (int i = 0; i < attributeFields.length; ++i) {
                if (type.isRequiredAttribute(attributeFields[i])) {
                    return false;
                }
            }
        }

        return true;
    }

    /*
     * Return true if child can be duplicated in element.
     */
    private boolean checkCanDuplicate(ElementType type, Element element, 
						Element child)
    {
        // Validates the element's item list with the item at child's position doubled; for items
        // a,b,c and pos 1 the candidate is a,b,b,c.
        int pos = element.indexOfChild(child);

        // A child not found in element cannot be duplicated.
        if (pos < 0) {
            return false;
        }

        // If the element's current content does not fit its type, no duplicate is allowed.
        if (!type.getStructure(element, false, structure)) {
            return false;
        }

        int attribute_fields_length = structure.attributeFieldCount;
        Field[] attributeFields = structure.attributeFields;

        int items_length = structure.childNodeItemCount;
        Item[] items = structure.childNodeItems;

        // create a new list of items containing one additional item ...

        Item[] extended_items = getItemList(items_length + 1);
        // Copies items 0..pos inclusive, repeats items[pos] at pos + 1 and shifts the rest one
        // place to the right.
        System.arraycopy(items, 0, extended_items, 0, pos + 1);
        extended_items[pos + 1] = items[pos];

        int remaining = items_length - (pos + 1);
        if (remaining > 0) {
            System.arraycopy(items, pos + 1, extended_items, pos + 2, remaining);
        }

        return type.checkElementStructure(attributeFields,
				attribute_fields_length, extended_items, items_length + 1);
    }

    // canSplit etc. end

    /**
     * Returns the top-most paragraph-like ancestor of the specified text
     * node which can be split, or null.
     */
    public Element findSplit(TextNode splitText)
    {
        // Walks up from the parent of splitText through paragraph-like elements while each parent
        // accepts a duplicate of the current element, and returns the highest element reached that
        // way; any undeclared or unconstrained type on the way makes the answer null.
        if (!splitText.isEditable()) {
            return null;
        }

        Element splitElement = splitText.getParentElement();

        ElementType type = documentType.getElementType(splitElement);
        if (type == null || type instanceof UnconstrainedElementType) {
            return null;
        }

        Element topMostSplitElement = null;

        // On each pass type is reassigned to the parent's type, so the next test of the loop
        // condition asks whether the parent is paragraph-like.
        while (splitElement != null && isParagraphLike(type)) {
            Element parent = splitElement.getParentElement();
            // The document element has no parent to receive a duplicate, so the climb ends there.
            if (parent == null) {
                // root element
                break;
            }

            type = documentType.getElementType(parent);
            if (type == null || type instanceof UnconstrainedElementType) {
                return null;
            }

            if (!checkCanDuplicate(type, parent, splitElement)) {
                // parent doesn't accept a duplicate of splitElement.
                break;
            }

            topMostSplitElement = splitElement;
            splitElement = parent;
        }

        // Null when even the element directly holding splitText cannot be duplicated in its
        // parent.
        return topMostSplitElement;
    }


    /**
     * Splits element root at the specified offset in the specified text
     * node. The part following the split point is moved to a new element
     * inserted after root. Returns this new element, or null on failure.
     */
    public Element split(Element root, TextNode splitText, int offset)
    {
        // No content-model check is made here; those checks are in canSplit.
        if (!checkSplitPosition(root, splitText)) {
            return null;
        }

        Document document = root.getDocument();
        if (document != null) {
            document.beginBatchEditing();
        }

        Element splitElement = splitText.getParentElement();
        // The duplicate gets only the element name; attributes of the split elements are not
        // copied.
        Element duplicate = new Element(splitElement.getName());

        // Split text node at given offset.

        int textLength = splitText.getTextLength();

        // Out-of-range offsets are clamped: -3 becomes 0 and, for a 5-character text, 9 becomes 5.
        if (offset < 0) {
            offset = 0;
        } else if (offset > textLength) {
            offset = textLength;
        }

        TextNode duplicateText;
        char[] textChars = splitText.getTextChars();

        // The tail of the text goes into a new node of the same kind, so a comment stays a comment
        // and a processing instruction keeps its target; "abcde" at offset 2 gives a new node
        // holding "cde".
        switch (splitText.getNodeType()) {
        case 1: // comment
            duplicateText = new Comment(textChars, offset, textLength - offset);
            break;

        case 2: // processing instruction
            ProcessingInstruction target = (ProcessingInstruction)splitText;
            duplicateText = new ProcessingInstruction(target.getTarget(), 
				 textChars, offset, textLength - offset);
            break;

        default:
            duplicateText = new Text(textChars, offset, textLength - offset);
        }

        duplicate.appendChild(duplicateText);

        // Relocate all siblings of split text after split text into duplicate..

        transferChildren(splitElement, splitText, duplicate);

        // Do the same for every parent up to root.

        while (splitElement != root) {
            // At each level up, a new duplicate wraps the previous one as its first child,
            // followed by the siblings after the element on the path. Splitting
            // <p>ab<b>cd|ef</b>gh</p> with root p builds <p><b>ef</b>gh</p>, inserted after the
            // original.
            Element childDuplicate = duplicate;

            Element childElement = splitElement;
            splitElement = splitElement.getParentElement();

            duplicate = new Element(splitElement.getName());
            duplicate.appendChild(childDuplicate);

            transferChildren(splitElement, childElement, duplicate);
        }

        // Insert the duplicate right after root.

        root.getParentElement().insertChild(root.getNextSibling(), duplicate);

        if (document != null) {
            // The transfer event is sent while splitText still holds its tail, before the deletion
            // below, to report that characters from offset to the end now begin duplicateText.
            textTransferEvent.initialize(this,
					splitText, offset,
					duplicateText, 0, textLength - offset);
			
            document.notifyDocumentListeners(textTransferEvent);
        }

        // Now chop text after split offset.

        splitText.deleteText(offset, textLength - offset);

        /*
         * If we split a Text node, remove the empty text nodes which are not
         * the only content of their parent.
         */

         if (splitText instanceof Text) {
                // An emptied text node is dropped unless it is the only content of its parent.
                // Splitting at offset 0 empties splitText; splitting at the end empties
                // duplicateText.
                if (splitText.getTextLength() == 0) {
                    Element parent = splitText.getParentElement();
                    if (hasContentOtherThan(parent, splitText)) {
                        parent.removeChild(splitText);
                    }
                }
                if (duplicateText.getTextLength() == 0) {
                    Element parent = duplicateText.getParentElement();
                    if (hasContentOtherThan(parent, duplicateText)) {
                        parent.removeChild(duplicateText);
                    }
                }
        }

        if (document != null) {
            document.endBatchEditing();
        }

        return duplicate;
    }

    // static helpers

    private static final void transferChildren(Element sourceElement,
						Node referenceNode, Element duplicate)
    {
        // Moves every sibling after referenceNode from sourceElement into duplicate, in order:
        // each is removed from the source and a copy of it is appended. The next sibling is read
        // before removal, since removal detaches the node.
        Node node = referenceNode.getNextSibling();
        while (node != null) {
            Node committed = node;
            node = node.getNextSibling();
            sourceElement.removeChild(committed);

            Node duplicateNode = committed.copy();
            duplicate.appendChild(duplicateNode);
        }
    }

    private static final boolean hasContentOtherThan(Element root, Node node)
    {
        /*
         * Comments and processing instructions are not content.
         */

        for (Node child = root.getFirstChild();
            child != null; 
            child = child.getNextSibling()) {
            
            // Node types 1 and 2 are skipped; any other child that is not node makes the answer
            // true, so an element holding only node and comments answers false.
            switch (child.getNodeType()) {
            case 1:
            case 2:
                break;
                
            default:
                if (child != node) {
                    return true;
                }
            }
        }

        return false;
    }


    // canJoin etc. begin


    /**
     * Checks if {@link #join join} can join the specified element to its
     * preceding sibling.
     */
    public boolean canJoin(Element joinLeft)
    {
            // getJoined returns the preceding sibling that joinLeft would be merged into, held
            // here in joinRight, or null when there is none or the pair cannot be joined.
            Element joinRight = getJoined(joinLeft);
            if (joinRight == null) {
                return false;
            }

            Element parent = joinLeft.getParentElement();
            // Both the receiving sibling and the parent, which loses joinLeft, must be editable.
            if (!joinRight.isEditable() || !parent.isEditable()) {
                return false;
            }

            ElementType type = documentType.getElementType(parent);
            if (type == null) {
                type = UnconstrainedElementType.INSTANCE;
            }

            // Joining removes joinLeft from the parent, so the parent's content model must accept
            // one fewer child at that position.
            return checkCanRemove(type, parent, joinLeft);
    }

    private Element getJoined(Element joinLeft)
    {
            // Only an element directly preceding joinLeft can receive it; a text, comment or no
            // sibling at all gives null.
            Node previous = joinLeft.getPreviousSibling();
            if (previous == null || !(previous instanceof Element)) {
                return null;
            }

            Element previousSibling = (Element)previous;
            if (!checkCanJoin(previousSibling, joinLeft)) {
                return null;
            }

            return previousSibling;
    }

    /*
     * Two sibling elements can be joined iff they have the same name and
     * the contents of the second one can be appended to the contents of the
     * first one.
     */
    private boolean checkCanJoin(Element joinLeft, Element joinRight)
    {
        // Names are compared with !=, by reference, so both elements must hold the same Name
        // object.
        if (joinLeft.getName() != joinRight.getName()) {
            return false;
        }

        Element parent = joinLeft.getParentElement();
        ElementType type = documentType.getElementType(parent);
        if (type == null) {
            type = UnconstrainedElementType.INSTANCE;
        }

        // The parent's structure maps each child to the field of the content model it fills.
        if (!type.getElementStructure(parent, false, structure)) {
            return false;
        }

        int pos = parent.indexOfChild(joinLeft);
        Field field = (Field)structure.childNodeItems[pos];

        // When the two elements are adjacent, joinRight is at pos + 1 and must fill the same field
        // as joinLeft.
        if (joinLeft.getNextSibling() == joinRight &&
            field != (Field)structure.childNodeItems[pos+1]) {
            // Stop join across boundaries
            return false;
        }

        type = type.getChildElementType(field, joinLeft);

        if (type == null) {
            // unspecified child type
            type = UnconstrainedElementType.INSTANCE;
        }

        // Content types 0 and 1 refuse; paragraph-like child types always accept.
        switch (type.getElementContentType()) {
        case 0:
        case 1:
            return false;
        }
        
        if (isParagraphLike(type)) {
            return true;
        }

        // Check that the joined contents are valid.

        Node[] children = new Node[joinLeft.getChildCount() + 
                                   joinRight.getChildCount()];
        // The candidate content is joinLeft's children followed by joinRight's, validated with
        // joinLeft's attributes, which the joined element keeps.
        int len = 0;

        

        Node child = joinLeft.getFirstChild();

        Node lastChildOfJoinLeft = null;

        while (child != null) {
            children[len++] = child;

            lastChildOfJoinLeft = child;
            child = child.getNextSibling();
        }

        child = joinRight.getFirstChild();
        // If joinRight starts with an element that would itself merge into joinLeft's last
        // element, as join does recursively, that first child is left out of the candidate list.
        if (child != null && lastChildOfJoinLeft != null &&
            child instanceof Element && lastChildOfJoinLeft instanceof Element) {
            // These 2 elements would be joined too => skip first child 
                        // of joinRight.
            if (checkCanJoin((Element)lastChildOfJoinLeft, (Element)child)) {
                child = child.getNextSibling();
            }
        }
        while (child != null) {
            children[len++] = child;
            child = child.getNextSibling();
        }

	Attribute[] attributes = joinLeft.getAllAttributes();
	return type.getElementStructure(
				attributes, attributes.length,
				children, len, false, structure);
    }

    /*
     * Return true if child can be removed from element.
     */
    private boolean checkCanRemove(ElementType type, Element element, 
	Element child)
    {
        // Validates the element's item list with the item at child's position removed; for items
        // a,b,c and pos 1 the candidate is a,c.
        int pos = element.indexOfChild(child);

        if (pos < 0) {
            return false;
        }

        if (!type.getStructure(element, false, structure)) {
            return false;
        }

        int attributes_length = structure.attributeFieldCount;
        Field[] attributeFields = structure.attributeFields;

        int items_length = structure.childNodeItemCount;
        Item[] items = structure.childNodeItems;

        // Modify copy of list of items ...

        Item[] shrinked_items = getItemList(items_length - 1);

        if (pos > 0) {
            System.arraycopy(items, 0, shrinked_items, 0, pos);
        }

        int remaining = items_length - (pos + 1);
        if (remaining > 0) {
            System.arraycopy(items, pos + 1, shrinked_items, pos, remaining);
        }

        return type.checkElementStructure(attributeFields,
				attributes_length, shrinked_items, items_length - 1);
    }

    // canJoin etc. end

    /**
     * When the specified offset is at the start of its paragraph-like
     * ancestor, returns this ancestor if it can be joined to its preceding
     * sibling; otherwise returns null.
     */
    public Element findJoinBefore(Text joinRight, int offset)
    {
        // Applies only at offset 0 of a text node that has no preceding sibling.
        if (offset != 0 || joinRight.getPreviousSibling() != null) {
            return null;
        }

        Node joinLeftSibling = null;
        Element joinRightParent = joinRight.getParentElement();

        Element joinLeft = null;

        // Climbs to the nearest ancestor with a preceding sibling; each ancestor passed has no
        // preceding sibling, so the point is at the very start of joinLeft, the element to merge
        // into that sibling.
        while (joinRightParent != null) {
            joinLeftSibling = joinRightParent.getPreviousSibling();
            if (joinLeftSibling != null) {
            joinLeft = joinRightParent;
                break;
            }

            joinRightParent = joinRightParent.getParentElement();
        }

        // The preceding sibling must be an element with the same Name object.
        if (joinLeft == null ||
                joinLeftSibling == null || 
	joinLeftSibling instanceof Element == false || 
                ((Element)joinLeftSibling).getName() != joinLeft.getName()) {
            return null;
        }

        Element parent = joinLeft.getParentElement();

        if (!joinLeftSibling.isEditable() || !parent.isEditable()) {
            return null;
        }

        ElementType type = documentType.getElementType(parent);

        // Unlike canJoin, an undeclared or unconstrained parent type stops the search.
        if (type == null || type instanceof UnconstrainedElementType) {
            return null;
        }

        if (!type.getElementStructure(parent, false, structure)) {
            return null;
        }

        int pos = parent.indexOfChild(joinLeftSibling);
        // The preceding sibling at pos and joinLeft at pos + 1 must fill the same field.
        Field field = (Field)structure.childNodeItems[pos];

        if (field != (Field)structure.childNodeItems[pos + 1]) {
            // Stop join across boundaries
            return null;
        }

        ElementType childType =
            type.getChildElementType(field, (Element)joinLeftSibling);

        if (childType == null || childType instanceof UnconstrainedElementType) {
            return null;
        }

        // Only paragraph-like child types are joined this way.
        if (!isParagraphLike(childType)) {
            return null;
        }

        // The parent must also stay valid without joinLeft.
        if (checkCanRemove(type, parent, joinLeft)) {
            return joinLeft;
        } else {
            return null;
        }
    }

    /**
     * When the specified offset is at the end of its paragraph-like
     * ancestor, returns the following sibling of this ancestor if it can be
     * joined to this ancestor; otherwise returns null.
     */
    public Element findJoinAfter(Text joinLeft, int offset)
    {
        // Mirror of findJoinBefore: the point must be at the end of a text node with no following
        // sibling, and the climb stops at the first ancestor with a following sibling.
        if (offset != joinLeft.getTextLength() ||
                joinLeft.getNextSibling() != null) {
            return null;
        }

        Node joinRightSibling = null;
        Element joinLeftParent = joinLeft.getParentElement();

        Element joinRight = null;

        while (joinLeftParent != null) {
            joinRightSibling = joinLeftParent.getNextSibling();
            if (joinRightSibling != null) {
            joinRight = joinLeftParent;
                break;
            }

            joinLeftParent = joinLeftParent.getParentElement();
        }

        if (joinRight == null ||
                joinRightSibling == null || 
        joinRightSibling instanceof Element == false || 
                ((Element)joinRightSibling).getName() != joinRight.getName() ) {
            return null;
        }
        
        Element parent = joinRight.getParentElement();
                
        if (!joinRight.isEditable() || !parent.isEditable()) {
            return null;
        }
        
        ElementType type = documentType.getElementType(parent);
        if (type == null || type instanceof UnconstrainedElementType) {
            return null;
        }

        if (!type.getElementStructure(parent, false, structure)) {
            return null;
        }

        int pos = parent.indexOfChild(joinRight);
        Field field = (Field)structure.childNodeItems[pos];
        if (field != (Field)structure.childNodeItems[pos + 1]) {
            // Stop join across boundaries
            return null;
        }


        ElementType childType = type.getChildElementType(field, joinRight);

        if (childType == null || childType instanceof UnconstrainedElementType) {
            return null;
        }

        if (!isParagraphLike(childType)) {
            return null;
        }

        // The element returned is the following sibling, the one a join removes.
        Element toBeRemoved = (Element)joinRightSibling;

        if (checkCanRemove(type, parent, toBeRemoved)) {
			return toBeRemoved;
        } else {
			return null;
        }
    }

    /**
     * Joins the specified element to its preceding sibling: the children of
     * the element are appended to the preceding sibling and the element is
     * removed. Returns the first joined node, or the former last child of
     * the preceding sibling; null if the element cannot be joined.
     */
    public Node join(Element root)
    {
        // Merges root into its preceding sibling intoLeft: copies of root's children are appended
        // to intoLeft, then root is removed.
        Element intoLeft = getJoined(root);
        if (intoLeft == null) {
            return null;
        }

        Document document = root.getDocument();
        if (document != null) {
            document.beginBatchEditing();
        }

        // lastChild is kept so it can be returned if the first appended node is merged away by the
        // nested join.
        Node lastChild = intoLeft.getLastChild();

        Node first = null;
        Node child = root.getFirstChild();
        boolean hasTextChildren = false;

        while (child != null) {
           Node duplicateChild = child.copy();
            if (first == null) {
                first = duplicateChild;
            }
            
            if (child instanceof Text) {
                hasTextChildren = true;
            }
            
            intoLeft.appendChild(duplicateChild); 
            child = child.getNextSibling();
        }

        // A first appended element is in turn joined into intoLeft's former last child when the
        // pair passes checkCanJoin, so <p><i>a</i></p> followed by <p><i>b</i></p> can become
        // <p><i>ab</i></p>.
        if (first != null) {
            if (first instanceof Element) {
                join((Element)first);
            }
        }

        // Text nodes made adjacent at the seam, such as "ab" and "cd", are merged in intoLeft.
        if (hasTextChildren) {
            EditUtil.mergeContiguousText(intoLeft);
        }

        Element parent = root.getParentElement();
        parent.removeChild(root);

        if (document != null) {
            document.endBatchEditing();
        }

        // first has no document once the nested join removed it, and the former last child is
        // returned then; an empty root also returns that last child.
        return (first == null || first.getDocument() == null)? lastChild : first;
    }


    //----------------------------------------------------------------------
    // Convert etc.
    //----------------------------------------------------------------------

    /**
     * Checks if the range can be converted to an element or to text.
     */
    public boolean canConvert(TextNode beginText, int beginOffset,
                              TextNode endText, int endOffset)
    {
        // Convertible means the detailed check returns 1 or 2.
        return canConvert(beginText, beginOffset, endText, endOffset,
                          null) != 0;
    }

    /**
     * Checks if the range can be converted to an element or to text.
     * Returns 0 if it cannot be converted, 2 if it can be converted to text,
     * 1 if it can only be converted to an element. If fields is not null,
     * it receives the fields of the elements to which the range can be
     * converted.
     */
    public int canConvert(TextNode beginText, int beginOffset,
                          TextNode endText, int endOffset,
                          ArrayList fields)
    {
        if (!canEdit(beginText, beginOffset, endText, endOffset)) {
            return 0;
        }

        // compileReplace fills replaceInfo, including the points in document order used from here
        // on.
        if (!compileReplace(beginText, beginOffset, endText, endOffset,
                            replaceInfo)) {
            return 0;
        }

        // The range, in document order.
        beginText = replaceInfo.beginText;
        beginOffset = replaceInfo.beginOffset;
        endText = replaceInfo.endText;
        endOffset = replaceInfo.endOffset;

        // beginNode and endNode become the children of replaceInfo.element containing the two
        // points.
        Node beginNode = beginText;
        while (beginNode.getParent() != replaceInfo.element) {
            beginNode = beginNode.getParent();
        }

        Node endNode = endText;
        while (endNode.getParent() != replaceInfo.element) {
            endNode = endNode.getParent();
        }

        // Same edge trimming as in doCopy: a point at the end of the text closing beginNode, or at
        // offset 0 of the text opening endNode, contributes nothing there.
        if (beginOffset == beginText.getTextLength() &&
                isRightmostDescendant(beginText, beginNode)) {
            beginNode = beginNode.getNextSibling();
        }

        if (endOffset == 0 && isLeftmostDescendant(endText, endNode)) {
            endNode = endNode.getPreviousSibling();
        }

        if (beginNode == null ||
                endNode == null || !isFollowingSibling(beginNode, endNode)) {
            return 0;
        }

        // The covered children are counted and then gathered, in order, into the scratch node
        // array.
        int nodeCount = 0;
        for (Node node = beginNode; node != null; node = node.getNextSibling()) {
            ++nodeCount;
            if (node == endNode) {
                break;
            }
        }

        Node[] nodes = getNodeList(nodeCount);
        int nodesLength = 0;
        for (Node node = beginNode; node != null; node = node.getNextSibling()) {
            nodes[nodesLength++] = node;
            if (node == endNode) {
                break;
            }
        }

        ElementType type = documentType.getElementType(replaceInfo.element);
        if (type == null) {
            type = UnconstrainedElementType.INSTANCE;
        }

        // A separate Structure is used because checkPossibleField fills the shared structure
        // during the loop below, while this one must stay intact.
        Structure elementStructure = new Structure();

        // Content that does not fit its type is checked through an unchecked wrapper, as
        // ElementCopier does.
        if (!type.getStructure(replaceInfo.element, false, elementStructure)) {
            type = new UncheckedElementType(type);
            type.getStructure(replaceInfo.element, false, elementStructure);
        }

        // Items of the content after conversion. The item at convertedIndex
        // stands for the converted range.

        Item[] items = getItemList(elementStructure.childNodeItemCount + 1);
        int itemsLength = 0;
        int convertedIndex = -1;

        // Replace mode: items of children outside replaceFrom..replaceTo are kept and the covered
        // run becomes one null placeholder; for items a,b,c,d with b..c covered the list is
        // a,null,d and convertedIndex is 1. pos still advances over covered children so later
        // items stay aligned.
        if (replaceInfo.insertBefore == null &&
                replaceInfo.replaceText == null) {
            int pos = 0;
            boolean replaced = false;

            for (Node child = replaceInfo.element.getFirstChild(); child != null;
                            child = child.getNextSibling()) {
                if (child == replaceInfo.replaceFrom) {
                    convertedIndex = itemsLength;
                    items[itemsLength++] = null;
                    replaced = true;
                }

                if (replaced) {
                    ++pos;
                } else {
                    items[itemsLength++] = elementStructure.childNodeItems[pos++];
                }

                if (child == replaceInfo.replaceTo) {
                    replaced = false;
                }
            }
        } else {
            // Insert mode: every item stays and a placeholder goes before insertBefore, or at the
            // end; for a range inside one text node, that node, or its next sibling when the point
            // is at its end, serves as insertBefore.
            if (replaceInfo.replaceText != null) {
                replaceInfo.insertBefore =
                    replaceInfo.replaceOffset ==
                            replaceInfo.replaceText.getTextLength() ?
                            replaceInfo.replaceText.getNextSibling() :
                            replaceInfo.replaceText;
            }

            int pos = 0;
            for (Node child = replaceInfo.element.getFirstChild(); child != null;
                            child = child.getNextSibling()) {
                if (child == replaceInfo.insertBefore) {
                    convertedIndex = itemsLength;
                    items[itemsLength++] = null;
                }

                items[itemsLength++] = elementStructure.childNodeItems[pos++];
            }

            if (replaceInfo.insertBefore == null) {
                convertedIndex = itemsLength;
                items[itemsLength++] = null;
            }
        }

        Field[] childElementFields = type.getChildElementFields();
        boolean canConvertToElement = false;

        if (fields != null) {
            fields.clear();
        }

        // Each child element field is tried in the placeholder: the field must accept the covered
        // nodes as content and the parent must accept the field there. Without a fields list the
        // first success ends the search.
        for (int i = 0; i < childElementFields.length; ++i) {
            if (checkPossibleField(type, childElementFields[i],
                                   nodes, nodesLength)) {
                items[convertedIndex] = childElementFields[i];

                if (type.checkElementStructure(elementStructure.attributeFields,
                        elementStructure.attributeFieldCount,
                        items, itemsLength)) {
                    canConvertToElement = true;
                    if (fields == null) {
                        break;
                    }
                    fields.add(childElementFields[i]);
                }
            }
        }

        // Text conversion requires a parent that may contain text, a range not already made of
        // Text nodes only, no element without children between the points, and a parent model
        // accepting text in the placeholder.
        boolean canConvertToText = EditUtil.mayContainText(type);

        if (canConvertToText) {
            // A range made of text nodes only is already text.
            canConvertToText = false;
            for (Node node = beginNode; node != null; node = node.getNextSibling()) {
                if (!(node instanceof Text)) {
                    canConvertToText = true;
                    break;
                }
                if (node == endNode) {
                    break;
                }
            }
        }

        if (canConvertToText) {
            // No empty element in the range.
            emptyElementFinder.endText = endText;
            // The finder returns endText only when it reaches it before meeting an element without
            // children.
            if (Traversal.traverseFrom(beginText, emptyElementFinder) != endText) {
                canConvertToText = false;
            }
        }

        if (canConvertToText) {
            items[convertedIndex] = TextItem.INSTANCE;
            if (!type.checkElementStructure(elementStructure.attributeFields,
                    elementStructure.attributeFieldCount,
                    items, itemsLength)) {
                canConvertToText = false;
            }
        }

        // Text wins when both are possible: 2 for text, 1 for element only, 0 for neither.
        return (!canConvertToElement && !canConvertToText)? 0 :
               (canConvertToText? 2 : 1);
    }

    /*
     * Returns true if an element of the specified field can contain the
     * specified nodes.
     */
    private boolean checkPossibleField(ElementType type, Field field,
                                       Node[] nodes, int nodesLength)
    {
        // A field without a name gives no name for the new element, so it is not a candidate.
        Name name = field.getFieldName();
        if (name == null) {
            return false;
        }

        ElementType childType = type.getChildElementType(field, name);
        if (childType == null) {
            childType = UnconstrainedElementType.INSTANCE;
        }

        // A child type with content type 1 is rejected.
        if (childType.getElementContentType() == 1) {
            return false;
        }

        Attribute[] attributes;
        int attributesLength;

        // When the child type cannot check attribute structure, each named required attribute
        // field gets a placeholder attribute with an empty value from the scratch list; otherwise
        // no attributes are passed.
        if (!childType.canCheckAttributeStructure()) {
            // Give the element its required attributes.
            Field[] attributeFields = childType.getAttributeFields();

            attributes = getAttributeList(attributeFields.length);
            attributesLength = 0;

            for (int i = 0; i < attributeFields.length; ++i) {
                Field attributeField = attributeFields[i];
                Name attributeName;

                if (childType.isRequiredAttribute(attributeField) &&
                    (attributeName = attributeField.getFieldName()) != null) {
                    // Scratch attributes are reused objects, so every field is overwritten,
                    // including element, which is cleared.
                    Attribute attribute = attributes[attributesLength++];
                    attribute.element = null;
                    attribute.name = attributeName;
                    attribute.value = "";
                }
            }
        } else {
            attributes = NO_ATTRIBUTES;
            attributesLength = 0;
        }

        // The covered nodes themselves, not copies, are checked as the content of the new element.
        return childType.getElementStructure(attributes, attributesLength,
                                             nodes, nodesLength, false,
                                             structure);
    }

    /*
     * Describes how a range is replaced. Computed by compileReplace.
     */
    private static final class ReplaceInfo
    {
        /**
         * Points of the range in document order, as sorted by compileReplace.
         */
        public TextNode beginText;
        public int beginOffset;
        public TextNode endText;
        public int endOffset;

        /**
         * Nearest common ancestor element; only its children are replaced or inserted among.
         */
        public Element element;

        /**
         * Whole children from replaceFrom to replaceTo inclusive are replaced; both stay null in
         * insert or partial-text mode.
         */
        public Node replaceFrom;
        public Node replaceTo;
        /**
         * Reference child before which new nodes go when no whole child is covered.
         */
        public Node insertBefore;

        /**
         * Set when the range lies inside one text node child: replaceCount characters from
         * replaceOffset are replaced.
         */
        public TextNode replaceText;
        public int replaceOffset;
        public int replaceCount;

        /**
         * Partially covered first child, whose content after the begin point must be removed.
         */
        public Node pruneRight;
        public TextNode pruneRightText;
        public int pruneRightOffset;

        /**
         * Partially covered last child, whose content before the end point must be removed.
         */
        public Node pruneLeft;
        public TextNode pruneLeftText;
        public int pruneLeftOffset;

        /**
         * Cached type of element, filled lazily by getElementType and cleared by reset.
         */
        private ElementType elementType;

        public void reset()
        {
            // Every field but beginOffset and endOffset is reset; compileReplace sets those two
            // right after calling reset.
            beginText = null;
            endText = null;
            element = null;
            replaceFrom = null;
            replaceTo = null;
            insertBefore = null;
            replaceText = null;
            replaceOffset = -1;
            replaceCount = -1;
            pruneRight = null;
            pruneRightText = null;
            pruneRightOffset = -1;
            pruneLeft = null;
            pruneLeftText = null;
            pruneLeftOffset = -1;
            elementType = null;
        }

        public ElementType getElementType(DocumentType documentType)
        {
            // The type is looked up once per compiled replacement, with the unconstrained type as
            // fallback.
            if (elementType == null) {
                elementType = documentType.getElementType(element);
                if (elementType == null) {
                    elementType = UnconstrainedElementType.INSTANCE;
                }
            }
            return elementType;
        }
    }

    /*
     * Called by canPaste, paste, canConvert and doConvert.
     */
    private boolean compileReplace(TextNode beginText, int beginOffset, 
			TextNode endText, int endOffset, ReplaceInfo replaceInfo) 
    {
        switch (checkRange(beginText, beginOffset, endText, endOffset)) {
        case RANGE_OK:
            break;

        case RANGE_REVERSED:
            TextNode tmpNode = beginText;
            beginText = endText;
            endText = tmpNode;
            
            int tmpOffset = beginOffset;
            beginOffset = endOffset;
            endOffset = tmpOffset;
            break;
            
        default:
             return false;
        }

        replaceInfo.reset();

        replaceInfo.beginText = beginText;
        replaceInfo.beginOffset = beginOffset;

        replaceInfo.endText = endText;
        replaceInfo.endOffset = endOffset;

        Element element = findCommonAncestor(beginText, endText);
        replaceInfo.element = element;

        // Check begin text node:

        Node beginNode = null;
        // Ends true only when beginText is reached from beginNode through first children alone and
        // beginOffset is 0, which means beginNode is covered from its start.
        boolean isBeginRightMostDescendant = true;

        for (Node node = beginText; node != null; ) {
            Tree parent = node.getParent();
            if (parent == element) {
                beginNode = node;
                break;
            }

            if (node != parent.getFirstChild()) {
                isBeginRightMostDescendant = false;
            }

            node = parent;
        }

        if (beginOffset > 0) {
            isBeginRightMostDescendant = false;
        }

        Node endNode = null;
        // Ends true only when endText is reached from endNode through last children alone and
        // endOffset is at the end of endText, which means endNode is covered up to its end.
        boolean isEndLeftMostDescendant = true;
        
        for (Node node = endText; node != null; ) {
            Tree parent = node.getParent();
            if (parent == element) {
                endNode = node;
                break;
            } 
            
            if (node != parent.getLastChild()) {
                isEndLeftMostDescendant = false;
            }

            node = parent;
        }

        if (endOffset < endText.getTextLength()) {
            isEndLeftMostDescendant = false;
        }

        // beginNode equals endNode when both points lie under one child; if it is fully covered it
        // is replaced whole, otherwise the characters between the offsets of beginText are
        // replaced, e.g. "abcdef" with offsets 1 and 4 gives offset 1 and count 3.
        if (beginNode == endNode) { 
            if (isBeginRightMostDescendant && isEndLeftMostDescendant) {
                replaceInfo.replaceFrom = beginNode;
                replaceInfo.replaceTo = beginNode;
            } else {
                // Replace part of a text node.
                    replaceInfo.replaceText = beginText;
                replaceInfo.replaceOffset = beginOffset;
                replaceInfo.replaceCount = endOffset - beginOffset;
            }
        } else {
            // A partially covered beginNode stays; replacement starts at its next sibling and its
            // covered tail is pruned.
            if (isBeginRightMostDescendant) {
                replaceInfo.replaceFrom = beginNode;
            } else {
                replaceInfo.replaceFrom = beginNode.getNextSibling();
                
                // But some characters must be removed as well:
                replaceInfo.pruneRight = beginNode;
                replaceInfo.pruneRightText = beginText;
                replaceInfo.pruneRightOffset = beginOffset;
            }
    
            if (isEndLeftMostDescendant) {
                replaceInfo.replaceTo = endNode;
            } else {
                replaceInfo.replaceTo = endNode.getPreviousSibling();
                
                // But some characters must be removed as well:
                replaceInfo.pruneLeft = endNode;
                replaceInfo.pruneLeftText = endText;
                replaceInfo.pruneLeftOffset = endOffset;
            }

            // With both ends partial and adjacent, e.g. children p1,p2 and a range from inside p1
            // to inside p2, replaceFrom is p2 and replaceTo is p1, so no whole child is covered
            // and new nodes go before p2.
            if (replaceInfo.replaceFrom == endNode &&
                        replaceInfo.replaceTo == beginNode) {
				// No whole node to replace: insert before endNode.
				replaceInfo.replaceTo = null;
				replaceInfo.replaceFrom = null;
				replaceInfo.insertBefore = endNode;
            }
        }

		return true;
    }

    /*
     * Replaces the range described by replaceInfo by the specified nodes.
     */
    private void replace(final ReplaceInfo replaceInfo, 
		Node newNodes[])
    {
        // Partial ends are trimmed before the DOM update: the part of pruneRight after its point
        // and the part of pruneLeft before its point.
        if (replaceInfo.pruneRight != null) {
            if (replaceInfo.pruneRight instanceof Element) {
	            TextOffset[] offsets = {
					new TextOffset(replaceInfo.pruneRightText, 
									replaceInfo.pruneRightOffset) };

                prune((Element)replaceInfo.pruneRight, 
					offsets[0].text, offsets[0].offset,
                    null, -1);
            } else {
                // A text pruneRight loses everything from its offset to its end.
                replaceInfo.pruneRightText.deleteText(replaceInfo.pruneRightOffset,
                    replaceInfo.pruneRightText.getTextLength() - replaceInfo.pruneRightOffset);
            }
        }

        if (replaceInfo.pruneLeft != null) {

            if (replaceInfo.pruneLeft instanceof Element) {
	            TextOffset[] offsets = {
					new TextOffset(replaceInfo.pruneLeftText, 
									replaceInfo.pruneLeftOffset) };
                prune((Element)replaceInfo.pruneLeft,
					null, -1,
                    offsets[0].text, offsets[0].offset);
            } else {
                // A text pruneLeft loses its first pruneLeftOffset characters.
                replaceInfo.pruneLeftText.deleteText(0, 
                    replaceInfo.pruneLeftOffset);
            }
        }

        // DOM update
        if (replaceInfo.replaceText == null) {
            if (replaceInfo.insertBefore != null) {
                // Inserting each node before the same reference keeps them in array order.
                Node child=replaceInfo.insertBefore;
                for (int i = 0; i < newNodes.length; ++i) {
                    replaceInfo.element.insertChild(child, newNodes[i]);
                }
            } else {
                // Remove replaced nodes.

                Node child = replaceInfo.replaceFrom;

                // Removes replaceFrom up to but not including replaceTo; replaceTo is removed
                // after its next sibling is read, and that sibling, possibly null, is the
                // insertion reference.
                while (child != replaceInfo.replaceTo) {
                    Node next = child.getNextSibling();
                    replaceInfo.element.removeChild(child);
                    child = next;
                }
            
                child = replaceInfo.replaceTo.getNextSibling();
                replaceInfo.element.removeChild(replaceInfo.replaceTo);

                // Insert new nodes
                for (int i = 0; i < newNodes.length; ++i) {
                    replaceInfo.element.insertChild(child, newNodes[i]);
                }
            }
        } else {
            // Delete
            replaceInfo.replaceText.deleteText(replaceInfo.replaceOffset,
                                replaceInfo.replaceCount);

            // After the replaced characters are deleted, the new nodes are inserted at the same
            // offset, splitting the text node when needed.
            insertNodes(replaceInfo.replaceText,
				replaceInfo.replaceOffset, newNodes);
        }

        // Merge contiguous text nodes
        if (EditUtil.needNormalizeText(
				replaceInfo.getElementType(documentType))) {
                EditUtil.normalizeText(replaceInfo.element);
        } else { 
                EditUtil.mergeContiguousText(replaceInfo.element);
        }
    }

    /*
     * Inserts the specified nodes at the specified offset in the text node,
     * splitting it if needed.
     */
    private void insertNodes(TextNode preTruncText, int truncOffset,
		Node[] newNodes)
    {
        // An offset outside the text is ignored and nothing is inserted.
        int textLength = preTruncText.getTextLength();

        if (truncOffset < 0 || truncOffset > textLength) {
                return;
        }

        Element parent = preTruncText.getParentElement();

        int len = newNodes.length;

        // At the end of the text the nodes go after it and at offset 0 before it; neither case
        // needs a split.
        if (truncOffset == textLength) {
            Node refChild = preTruncText.getNextSibling();

            for (int i = 0; i < len; ++i) {
                parent.insertChild(refChild, newNodes[i]);
            }
        } else if (truncOffset == 0) {
            for (int i = 0; i < len; ++i) {
                parent.insertChild(preTruncText, newNodes[i]);
            }
        } else {
            // Split given text node

            char[] textChars = preTruncText.getTextChars();
            TextNode preTruncTextNode;

            // Mid-text, the tail from truncOffset is copied into a new node of the same kind
            // inserted after the original; "abcd" at offset 1 gives "a" and "bcd", and the new
            // nodes go between them.
            switch (preTruncText.getNodeType()) {
            case 1: // comment
                preTruncTextNode = new Comment(textChars, 
                                    truncOffset, textLength - truncOffset);
                break;
                
            case 2: // processing instruction
                ProcessingInstruction target = (ProcessingInstruction)preTruncText;
                preTruncTextNode = new ProcessingInstruction(target.getTarget(), 
                                    textChars, truncOffset, textLength - truncOffset);
                break;
                
            default:
                preTruncTextNode = new Text(textChars, truncOffset, textLength - truncOffset);
            }
            
            parent.insertChild(preTruncText.getNextSibling(), preTruncTextNode);

            Document document = parent.getDocument();
            // Listeners learn about the moved characters before they are deleted from the
            // original.
            if (document != null) {
                textTransferEvent.initialize(this,
					preTruncText, truncOffset,
					preTruncTextNode, 0, textLength - truncOffset);
                document.notifyDocumentListeners(textTransferEvent);
            }

            preTruncText.deleteText(truncOffset, textLength - truncOffset);

            for (int i = 0; i < len; ++i) {
                parent.insertChild(preTruncTextNode, newNodes[i]);
            }
        }
    }

    /*
     * Stops at endText, or at the first empty element found before it.
     */
    private static final class EmptyElementFinder
                    extends Traversal.HandlerBase {
        /**
         * Stop target; processTextNode returns it when reached.
         */
        public TextNode endText;

        public Object processComment(Comment node)
        {
            return processTextNode(node);
        }

        public Object processPI(ProcessingInstruction node)
        {
            return processTextNode(node);
        }

        public Object processText(Text node)
        {
            return processTextNode(node);
        }

        private Object processTextNode(TextNode node)
        {
            if (node == endText) {
                return endText;
            } else {
                return null;
            }
        }

        public Object enterElement(Element node)
        {
            // An element without children ends the traversal and is returned instead of endText.
            if (node.hasNoChildren()) {
                return node;
            } else {
                // continue
                return null;
            }
        }
    }

    /**
     * Replaces the range by a new element of the specified name containing
     * a copy of the range. Returns the new element, or null on failure.
     */
    public Element convert(
		TextNode beginText, int beginOffset, 
		TextNode endText, int endOffset,
		Field elementInstanceField,
		Name elementName)
    {
		return (Element)doConvert(
			beginText, beginOffset,
			endText, endOffset,
			elementInstanceField, elementName);
    }

    /**
     * Replaces the range by a text node containing the characters of the
     * range. Returns the new text node, or null on failure.
     */
    public Text convertToText(TextNode beginText, int beginOffset, 
			TextNode endText, int endOffset)
    {
		return (Text)doConvert(
			beginText, beginOffset, endText, endOffset,
			null, null);
    }


    /*
     * Called by convert and convertToText.
     */
    private Node doConvert(TextNode beginText, int beginOffset, 
			TextNode endText, int endOffset,
			Field elementInstanceField, Name elementName) // null if to text
    {
        // compileReplace fills replaceInfo first; doCopy and copyChars below do not touch it, so
        // it is still valid when replace runs.
        if (!compileReplace(beginText, beginOffset, endText, endOffset,
				 replaceInfo)) {
			return null;
        }

        Node replacingNode;

        if (elementName != null) {
            // The range is copied, with partial nodes trimmed, before the tree is changed.
            Node[] replacedNodes = doCopy(beginText, beginOffset, 
                            endText, endOffset);                

            if (replacedNodes == null || replacedNodes.length == 0) {
                return null;
            }

            // The new element's type comes from the container's type for the chosen field and
            // name.
            ElementType type = replaceInfo.getElementType(documentType).
                                    getChildElementType(elementInstanceField,
								elementName);
            if (type == null) {
                type = UnconstrainedElementType.INSTANCE;
            }
            
	    // Whatever children the created instance has are removed, so only the copied range
	    // remains.
	    Element replacingElement = createInstance(
					replaceInfo.element, type, elementName);
            replacingElement.removeAllChildren();

            // Add copied nodes to element ...

            for (int i = 0; i < replacedNodes.length; ++i) {
                // Each copied node is copied once more before being appended.
                replacingElement.appendChild(replacedNodes[i].copy());
            }

            if (EditUtil.needNormalizeText(type)) { 
                EditUtil.normalizeText(replacingElement);
            } else { 
                EditUtil.mergeContiguousText(replacingElement);
            }

            replacingNode = replacingElement;
        } else {
            // Conversion to text keeps only the characters of the range, not its nodes.
            String replacedString = copyChars(beginText, beginOffset, 
				endText, endOffset);
            if (replacedString == null) {
                return null;
            }

            replacingNode = new Text(replacedString);
        }

         Document document = replaceInfo.element.getDocument();
        if (document != null) {
            document.beginBatchEditing();
        }
        // The whole range is replaced by the single new node within one batch.
        replace(replaceInfo, new Node[] {replacingNode});
		
        if (document != null) {
            document.endBatchEditing();
        }
		
        return replacingNode;
    }

    /**
           * Similar to {@link #convert(TextNode,int,TextNode,int,Field,Name) convert(TextNode,int,TextNode,int,Field,Name)} but the range is here specified by 2 {@link TextLocation text location}s.
           */
          public Element convert(TextLocation loc1, TextLocation loc2,
                  Field elementInstanceField,
               Name elementName)
          {
               return (Element)doConvert(loc1, loc2, 
                        elementInstanceField,
                        elementName);
          }
  
            /**
           * Similar to {@link #convertToText(TextNode,int,TextNode,int) convertToText(TextNode,int,TextNode,int)} but the range is here specified by 2 {@link TextLocation text location}s.
           */
          public Text convertToText(TextLocation loc1, TextLocation loc2)
          {
                return (Text)doConvert(loc1, loc2, null, null);
          }
  
          /*
           * Called by convert and convertToText taking locations.
           */
          private Node doConvert(TextLocation loc1, TextLocation loc2,
                                  Field elementInstanceField,
                               Name elementName)
          {
               TextNode beginText = loc1.getTextNode();
                int beginOffset = loc1.getOffset();
  
                TextNode endText = loc2.getTextNode();
                int endOffset = loc2.getOffset();
  
                boolean forward = true;
  
                switch (checkRange(beginText, beginOffset, endText, endOffset)) {
                case RANGE_OK:
                     break;
  
                case RANGE_REVERSED:
                     TextNode tmpNode = beginText;
                     beginText = endText;
                     endText = tmpNode;
                    
                     int tmpOffset = beginOffset;
                     beginOffset = endOffset;
                     endOffset = tmpOffset;
  
                     forward = false;
                     break;
                    
                default:
                     return null;
                }
  
                // Same save and restore of loc2 as the other location-based edits.
                int endPos = forward ? loc2.getPositionFromEnd() : 
                                    loc2.getPositionFromBegin();
                
                MarkManager manager = loc2.getManager();
                if (manager != null) {
		     manager.beginBatchMarking();
                }
  
                Node replacingNode = doConvert(beginText, beginOffset, 
                               endText, endOffset,
                          elementInstanceField, elementName);
  
                if (replacingNode != null) {
		     loc1.remove();
  
                     if (forward) {
			  loc2.setPositionFromEnd(endPos);
                     } else {
			  loc2.setPositionFromBegin(endPos);
                     }
                }
                
                if (manager != null) {
		     manager.endBatchMarking();
                }
  
               return replacingNode;
          }

    // scratch buffers

    private Node[] getNodeList(int min)
    {
        // Grows to at least min and at least double the old length, e.g. length 4 and min 5 give
        // 8; old contents are not kept, so callers fill the array before reading, and it may be
        // longer than min.
        if (min > nodeList.length) {
            nodeList = new Node[Math.max(min, 2 * nodeList.length)];
        }
        return nodeList;
    }

    private Item[] getItemList(int min)
    {
        // Same growth rule as getNodeList; old contents are not kept.
        if (min > itemList.length) {
            itemList = new Item[Math.max(min, 2 * itemList.length)];
        }
        return itemList;
    }

    private Attribute[] getAttributeList(int min)
    {
        // Unlike the other two, existing Attribute objects are kept and each new slot gets a fresh
        // Attribute, because callers write into the entries instead of storing new ones.
        if (min > attributeList.length) {
            Attribute[] n = new Attribute[Math.max(min, 2 * attributeList.length)];

            System.arraycopy(attributeList, 0, n, 0, attributeList.length);
            for (int i = attributeList.length; i < n.length; ++i) {
                n[i] = new Attribute();
            }

            attributeList = n;
        }
        return attributeList;
    }

    //----------------------------------------------------------------------

    private CanEditChecker canEditChecker;

    private TextCollector textCollector;

    /**
     * Shared list of collected text pieces, emptied before and after each use.
     */
    private TextRangeList rangeList;

    private Traversal.TextNodeMatcher textNodeMatcher;

    private Traversal.NodeMatcher nodeMatcher;

    /**
     * Shared result buffer for structure checks; each check overwrites it.
     */
    private Structure structure;

    private ElementCopier elementCopier;

    private TextTransferEvent textTransferEvent;

    /**
     * Shared compiled replacement, overwritten by each call to compileReplace.
     */
    private ReplaceInfo replaceInfo;

    //---

    /*
     * Reusable scratch arrays.
     */
    private Node[] nodeList;

    private Item[] itemList;

    private Attribute[] attributeList;

    //---

    private EmptyElementFinder emptyElementFinder;

    //----------------------------------------------------------------------

    private static final Attribute[] NO_ATTRIBUTES = new Attribute[0];

    /**
     * Results of checkRange.
     */
    private static final int RANGE_INVALID = 0;
    private static final int RANGE_OK = 1;
    private static final int RANGE_REVERSED = 2;
}
