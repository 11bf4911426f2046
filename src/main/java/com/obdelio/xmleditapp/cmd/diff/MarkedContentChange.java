/*
 * Turns a ContentChange into marks in both documents and, on rejection, rewrites the revised
 * element so that it holds the original content again. The constructor handles three cases:
 * replaced, deleted or inserted content. In each case it marks each side's content and, on a side
 * with no content, the position where content belongs. Rejection first resolves every recorded
 * mark pair back to a text range, text position or node, and fails before any edit if one no
 * longer fits. It then deletes the revised items, inserts copies of the original items, or both,
 * joining or splitting text nodes and moving diff marks so they keep pointing at the same
 * characters.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.load.XIncluder;
import com.obdelio.xml.load.XInclusion;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xmledit.cmd.include.LoadDocument;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.edit.TextRange;
import com.obdelio.xmledit.edit.UndoManager;

import java.util.ArrayList;

/**
 * A marked <code>ContentChange</code>.
 *
 * @see MarkedChange
 * @see #mark
 * @see #reject
 */
public final class MarkedContentChange extends MarkedChange {
    /**
     * True when both sides of the change (or its only side) are
     * contained in a single text node;
     * false for any other type of <code>ContentChange</code>.
     */
    public final boolean isTextChange;

    /**
     * Exactly one branch runs for each ContentChange shape: both sides present (a replacement),
     * only the original side (a deletion), or only the revised side (an insertion). The prefixes
     * tell the kinds apart, and diff_R. is the one reject looks for to find a reinsertion point.
     */
    public MarkedContentChange(ContentChange change) {
        super(change.originalElement, change.revisedElement);

        if (change.originalFirst != null) {
            if (change.revisedFirst != null) {
                boolean oriTextMarked =
                    mark(true, "diff_cd.",
                     change.originalFirst, change.originalLast);

                boolean revTextMarked = 
                    mark(false, "diff_ca.",
                     change.revisedFirst, change.revisedLast);

                // Example: if the original side lies inside one text node but the revised side
                // spans a text node and an element, isTextChange is false.
                isTextChange = oriTextMarked && revTextMarked;
            } else {
                // A deletion: change.revisedFirst == null.

                isTextChange = mark(true, "diff_cD.",
                                    change.originalFirst, change.originalLast);

                // Marks the position in the revised document where the
                // deleted content is to be reinserted.

                if (change.deletionBefore != null) {
                    // In the deletion case this single-position mark is the only one recorded on
                    // the revised side, which is why reject can stop when it reaches it.
                    mark(false, "diff_R.",
                         change.deletionBefore);
                }
            }
        } else {
            if (change.insertionBefore != null) {
                // Mirrors the deletion case: the original side gets only a position mark, which
                // reject checks but never edits.
                mark(true, "diff_R.",
                     change.insertionBefore);
            }

            isTextChange =
                mark(false, "diff_cA.",
                 change.revisedFirst, change.revisedLast);
        }
    }

    /**
     * Marks the content between two positions, each a TextOffset or a node, treating end offsets
     * as inclusive. When both resolve to the same node, one range or node mark results. Otherwise
     * it marks, one by one, the partial first text or first node, each sibling after it up to the
     * last position's node, and the partial last text or last node. Returns true only when both
     * positions are in the same text node.
     */
    private boolean mark(boolean original, String prefix,
                         Object first, Object last) {
        boolean oneTextNode = false;

        Node parent0 = ContentChange.positionToNode(first);
        Node parent1 = ContentChange.positionToNode(last);

        if (parent0 == parent1) {
            if (first instanceof TextOffset) {
                TextOffset start = (TextOffset) first;
                TextOffset end = (TextOffset) last;

                // An empty text node is marked 0 to 0, because adding one to its end offset would
                // go past its length of 0.
                if (start.text.getText().length() == 0) {
                    mark(original, prefix,
                         (Text) start.text, 0, 0);
                } else {
                    // The end offset is inclusive, hence the +1: start 2 and end 4 in "abcdefg"
                    // give marks at 2 and 5, covering "cde".
                    mark(original, prefix,
                         (Text) start.text, start.offset, end.offset + 1);
                }

                oneTextNode = true;
            } else {
                mark(original, prefix, (Node) first);
            }
        } else {
            // Not one unique Text leaf in the range.

            if (first instanceof TextOffset) {
                TextOffset start = (TextOffset) first;

                int length = start.text.getText().length();
                if (length == 0) {
                    mark(original, prefix,
                         (Text) start.text, 0, 0);
                } else {
                    // The first text is covered from the start offset to its end: offset 3 in a
                    // 10-character text gives marks at 3 and 10.
                    mark(original, prefix,
                         (Text) start.text, start.offset, length);
                }
            } else {
                mark(original, prefix, (Node) first);
            }

            // Relies on the last position's node being a later sibling of the first position's
            // node; the loop also stops at the end of the sibling list.
            for (Node child = parent0.getNextSibling();
                 child != null && child != parent1;
                 child = child.getNextSibling()) {
                mark(original, prefix, child);
            }

            if (last instanceof TextOffset) {
                TextOffset end = (TextOffset) last;

                if (end.text.getText().length() == 0) {
                    mark(original, prefix,
                         (Text) end.text, 0, 0);
                } else {
                    // The last text is covered from its start through the inclusive end offset.
                    mark(original, prefix,
                         (Text) end.text, 0, end.offset + 1);
                }
            } else {
                mark(original, prefix, (Node) last);
            }
        }

        return oneTextNode;
    }

    /**
     * Marks a single point: a TextOffset becomes a text-position mark, anything else a node mark.
     */
    private void mark(boolean original, String prefix, Object position) {
        if (position instanceof TextOffset) {
            TextOffset offset = (TextOffset) position;
            mark(original, prefix, (Text) offset.text, offset.offset);
        } else {
            mark(original, prefix, (Node) position);
        }
    }

    /**
     * Every mark pair on both sides is checked and converted before revdoc is touched, so a
     * DiffException from these checks leaves both documents unedited. The edit, the undo
     * description and the removal of the revised marks all happen before the revised manager's
     * bracket closes.
     */
    public void reject(Document oridoc, Document revdoc)
        throws DiffException {
        // A document with no mark manager is reported with the oriDocModified message, as if it
        // had been modified.
        MarkManager oriManager = getMarkManager(oridoc);
        if (oriManager == null) {
            throwOriDocModified(oridoc);
        }

        MarkManager revManager = getMarkManager(revdoc);
        if (revManager == null) {
            throwRevDocModified(revdoc);
        }

        Object[] oriItems = new Object[0];

        Object[] revItems = new Object[0];
        Object revBefore = null;

        // Ids are taken two at a time, start then end, matching how MarkedChange records them.
        for (int i = 0; i < oriMarkIds.length; ) {
            String startId = oriMarkIds[i++];
            String endId = oriMarkIds[i++];

            // A diff_R. pair is only checked to still resolve inside originalElement, and then the
            // loop ends: in the case that records it, it is this side's only mark.
            if (startId.startsWith("diff_R.")) {
                // Insertion position mark: only checked.

                Object item = toRangeItem(oriManager, startId, endId,
                                          originalElement);
                if (item == null) {
                    throwOriDocModified(oridoc);
                }
                break;
            }

            Object item = toRangeItem(oriManager, startId, endId,
                                      originalElement);
            if (item == null) {
                throwOriDocModified(oridoc);
            }
            oriItems = ArrayUtil.append(oriItems, item);
        }

        for (int i = 0; i < revMarkIds.length; ) {
            String startId = revMarkIds[i++];
            String endId = revMarkIds[i++];

            // Kept as revBefore, the point before which the original content is reinserted.
            if (startId.startsWith("diff_R.")) {
                // Position where the original content is to be reinserted.

                revBefore = toRangeItem(revManager, startId, endId,
                                        revisedElement);
                if (revBefore == null) {
                    throwRevDocModified(revdoc);
                }
                break;
            }

            Object item = toRangeItem(revManager, startId, endId,
                                      revisedElement);
            if (item == null) {
                throwRevDocModified(revdoc);
            }
            revItems = ArrayUtil.append(revItems, item);
        }

        // The last precondition, still checked before anything in revdoc changes.
        if (!revisedElement.isEditable()) {
            throwRevElementReadOnly(revisedElement);
        }

        // The revised manager's bracket stays open until its marks are removed below, so the edit
        // and those removals share one begin/end pair.
        revManager.beginMark();
        revdoc.beginEdit();

        boolean[] included = new boolean[1];

        // Items on both sides mean a replacement. Original items only mean a rejected deletion,
        // reinserted at revBefore. Otherwise it is a rejected insertion, whose revised content is
        // simply deleted.
        if (oriItems.length > 0) {
            if (revItems.length > 0) {
                replace(oriItems, revItems, revisedElement, revManager,
                        included);
            } else {
                // A reinsertion.

                insert(oriItems, revBefore, revisedElement, revManager,
                       included);
            }
        } else {
            // A redeletion.

            assert revItems.length > 0;
            // A null cursor makes delete join the text nodes left on either side of the removed
            // content.
            delete(revItems, revisedElement, revManager, null);
        }

        if (included[0]) {
            // Some nodes were unincluded: process the XIncludes again.
            reinclude(revdoc, revisedElement);
        }

        revdoc.endEdit();

        // The undo entry is labeled by whether the change stayed within single text nodes on each
        // side.
        UndoManager.describeUndo(revdoc, isTextChange ?
            Msg.msg("rejectTextChange") : Msg.msg("rejectContentChange"));

        removeMarks(revdoc, revMarkIds);
        revManager.endMark();

        // Original marks are removed last, outside the revised bracket; removeMarks opens its own
        // bracket on the original manager.
        removeMarks(oridoc, oriMarkIds);
    }

    /**
     * Resolves a recorded mark pair to what reject edits or copies. It returns a TextRange when
     * both ids name positions in the same text node with the end not before the start, a
     * TextOffset when there is no end id, and the node itself for a node mark. It returns null
     * when the start mark is gone, the text node is no longer a TEXT child of element, the node
     * has another parent, or the end mark is missing, of another type, in another node or before
     * the start.
     */
    private static Object toRangeItem(MarkManager manager,
                                      String startId, String endId,
                                      Element element) {
        Object item = null;

        Mark mark0 = manager.get(startId);
        if (mark0 != null) {
            if (mark0.getType() == Mark.Type.TEXT_LOCATION) {
                TextLocation loc = (TextLocation) mark0;

                TextNode text0 = loc.getTextNode();
                int offset = loc.getOffset();

                if (text0.getType() == Node.Type.TEXT &&
                    text0.getParentElement() == element) {
                    TextLocation loc1 = null;

                    if (endId != null) {
                        Mark mark1 = manager.get(endId);
                        if (mark1 != null &&
                            mark1.getType() == Mark.Type.TEXT_LOCATION) {
                            loc1 = (TextLocation) mark1;

                            if (loc1.getTextNode() != text0 ||
                                loc1.getOffset() < offset) {
                                return null;
                            }
                        } else {
                            return null;
                        }
                    }

                    if (loc1 != null) {
                        // Example: start offset 2 and end offset 5 give a TextRange of 3
                        // characters starting at offset 2.
                        item = new TextRange(text0, offset,
                                             loc1.getOffset() - offset);
                    } else {
                        item = new TextOffset(text0, offset);
                    }
                }
                // else return null
            } else {
                // A node mark resolves only while its node is still a direct child of element.
                Node node = mark0.getNode();
                if (node.getParentElement() == element) {
                    item = node;
                }
                // else return null;
            }
        }
        // else return null;

        return item;
    }

    /**
     * Expands the XIncludes under element again, using the schemes stored on the document; a
     * document without that property is left as it is. Errors and warnings are collected and
     * passed to LoadDocument.reportErrors instead of being thrown.
     */
    private static void reinclude(Document document, Element element) {
        XInclusionScheme[] schemes = (XInclusionScheme[]) 
            document.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);

        if (schemes != null) {
            XIncluder xincluder = new XIncluder(schemes);

            ArrayList errors = new ArrayList();
            ArrayList warnings = new ArrayList();

            xincluder.process(element, null, null, errors, warnings);

            LoadDocument.reportErrors(null, null, errors, warnings);
        }
    }

    /**
     * Removes items, given in document order, from element. A TextRange covering a whole text node
     * removes the node, a partial one deletes only its characters, and any other item is removed
     * as a node. When cursor is given, it receives the place where the removed content was: a
     * TextOffset in the last partial text, or the node after the last removed node. In that case
     * the surrounding texts are not joined, so the insertion that follows can do it.
     */
    private static void delete(Object[] items, Element element,
                               MarkManager markManager,
                               Object[] cursor) {
        Node beforeFirst = null;
        Node afterLast = null;

        int last = items.length - 1;

        for (int i = 0; i <= last; ++i) {
            Object item = items[i];
            Node node = null;

            if (item instanceof TextRange) {
                TextRange range = (TextRange) item;

                TextNode text = range.text;

                // Example: offset 0 and count 10 on a 10-character text remove the whole node,
                // while offset 0 and count 4 only delete those characters.
                if (range.offset <= 0 &&
                    range.count >= text.getTextLength()) {
                    // The whole text node is deleted.
                    node = text;
                } else {
                    text.deleteText(range.offset, range.count);

                    // A partially deleted text stays in the tree, so it is itself the boundary
                    // node on that side.
                    if (i == 0) {
                        beforeFirst = text;
                    }
                    if (i == last) {
                        afterLast = text;

                        if (cursor != null) {
                            // Points at where the deleted characters were, which is where replace
                            // inserts the original content.
                            cursor[0] = new TextOffset(text, range.offset);
                        }
                    }
                }
            } else {
                node = (Node) item;
            }

            if (node != null) {
                // Neighbours are read while the node is still in element.
                if (i == 0) {
                    beforeFirst = node.getPreviousSibling();
                }
                if (i == last) {
                    afterLast = node.getNextSibling();

                    if (cursor != null) {
                        // Null when the last removed node had no next sibling.
                        cursor[0] = afterLast;
                    }
                }

                element.removeChild(node);
            }
        }

        if (cursor == null) {
            // Join the text nodes which surrounded the deleted content.
	    mergeContiguousTexts(beforeFirst, afterLast, element, markManager);
        }
    }

    /**
     * Appends the text of <tt>last</tt> to <tt>first</tt> when both are
     * contiguous text nodes and removes <tt>last</tt>.
     * Returns the removed text node, if any; <code>null</code> otherwise.
     */
    private static Node mergeContiguousTexts(Node first, Node last,
            Element element, MarkManager markManager) {
        Node joinedText = null;

        // Joins nothing, and returns null, when either node is missing, both are the same node,
        // either is not TEXT, or the first is not editable.
        if (first != null && last != null && first != last) {
            if (first.getType() == Node.Type.TEXT &&
                last.getType() == Node.Type.TEXT) {

                if (first.isEditable()) {
                    Text firstText = (Text) first;
                    Text lastText = (Text) last;

                    int firstLength = firstText.getTextLength();

                    // Example: first "ab" and last "cd" give "abcd", and a diff mark at offset 1
                    // in last moves to offset 3 in first before last is removed.
                    firstText.insertText(firstLength, lastText.getText());

                    moveMarksAfterJoin(markManager, lastText, firstText,
                                       firstLength);

                    element.removeChild(lastText);

                    joinedText = lastText;
                }
            }
        }

        return joinedText;
    }

    /**
     * Only TEXT_LOCATION marks whose String id starts with diff_ are moved; any other mark in
     * oldText stays where it is.
     */
    private static void moveMarksAfterJoin(MarkManager markManager,
                                           TextNode oldText,
                                           TextNode newText,
                                           int offsetDelta) {
        for (Mark mark : markManager.getAll()) {
            if (mark.getType() == Mark.Type.TEXT_LOCATION) {
                Object id = mark.getId();
                if (id instanceof String &&
                    ((String) id).startsWith("diff_")) {
                    TextLocation loc = (TextLocation) mark;
                    if (loc.getTextNode() == oldText) {
                        loc.moveTo(newText, offsetDelta + loc.getOffset());
                    }
                }
            }
        }
    }

    /**
     * Inserts items before a point taken from before. For a TextOffset, offset 0 means before its
     * text and an offset at or past the end means after it. An offset in between splits the text
     * when it is editable and otherwise means before it. A node means before that node. Items in
     * an XInclusion are unincluded as a group where possible, and the rest are copied. Afterwards
     * the texts at both ends of the inserted run are joined with their neighbours. included[0]
     * tells whether any uninclusion happened.
     */
    public static void insert(Object[] items, Object before, Element element,
                              MarkManager markManager,
                              boolean[] included) {
        Node next = null;

        if (before != null) {
            if (before instanceof TextOffset) {
                TextOffset offset = (TextOffset) before;

                TextNode text = offset.text;
                int off = offset.offset;

                if (off <= 0) {
                    next = text;
                } else if (off >= text.getTextLength()) {
                    next = text.getNextSibling();
                } else if (text.isEditable()) {
                    // split text
                    Text nextText = new Text(text.getText().substring(off));
                    // Example: splitting "hello" at 2 inserts "llo" after it, moves the diff marks
                    // past offset 2 into the new node, and then cuts the old node to "he".
                    element.insertChild(text.getNextSibling(), nextText);

                    next = nextText;

                    moveMarksAfterSplit(markManager, text, off, nextText);

                    text.deleteText(off, text.getTextLength() - off);
                } else {
                    next = text;
                }
            } else {
                next = (Node) before;
            }
        }

        ArrayList nodes = new ArrayList();
        // Reset here so the flag reflects only this call.
        included[0] = false;

        int last = items.length;
        for (int i = 0; i < last; ++i) {
            Object item = items[i];
            boolean copy = true;

            Node node = itemToNode(item);

            Inclusion incl = node.getInclusion();
            // The following items whose nodes share this inclusion are gathered, so the whole run
            // is unincluded in one call.
            if (incl != null && incl instanceof XInclusion) {
                assert item instanceof Node;

                // The following items which refer to the same inclusion
                // are unincluded together.

                Node inclLast = node;
                int seqLast = i;

                for (int j = i + 1; j < last; ++j) {
                    Node n = itemToNode(items[j]);
                    if (n.getInclusion() == incl) {
                        assert items[j] instanceof Node;
                        inclLast = n;
                        seqLast = j;
                    } else {
                        break;
                    }
                }

                Node[] nodes0 = null;
                // On any exception nodes0 stays null, so this item is copied instead and the
                // following items are handled in their own iterations.
                try {
                    nodes0 = ((XInclusion) incl).uninclude(node, inclLast);
                } catch (Exception e/*ignore */) {
                }

                if (nodes0 != null && nodes0.length > 0) {
                    included[0] = true;

                    copy = false;
                    for (Node n : nodes0) {
                        nodes.add(n);
                    }

                    // Jumps to the last grouped item; the loop's ++i then moves past the group.
                    i = seqLast;
                }
            }

            if (copy) {
                nodes.add(copyItem(item));
            }
        }

        Node[] toInsert = new Node[nodes.size()];
        nodes.toArray(toInsert);

	Node beforeFirst = null;
	Node firstInserted = null;
	Node lastInserted = null;
	Node afterLast = null;
        // Each node goes in before the same next node, so the nodes end up in list order.
        for (int i = 0, length = toInsert.length - 1; i <= length; ++i) {
            Node child = toInsert[i];
            element.insertChild(next, child);
	    
	    if (i == 0) {
		beforeFirst = child.getPreviousSibling();
		firstInserted = child;
	    } 
	    if (i == length) {
		lastInserted = child;
		// May be null, in which case the trailing join does nothing.
		afterLast = next;
	    }
        }

	// Join the inserted text nodes with their neighbor text nodes.
	Node merged = mergeContiguousTexts(beforeFirst, firstInserted, element,
					   markManager);
	// If the only inserted node was a text just merged into its predecessor, that predecessor now
	// holds the inserted text and is the one to join with afterLast. Example: inserting "X"
	// between texts "a" and "b" gives "aX" first, then "aXb".
	if (merged == lastInserted) {
	    lastInserted = beforeFirst;
	}

	mergeContiguousTexts(lastInserted, afterLast, element, markManager);
    }

    /**
     * Marks past the split point move into newText with their offset rebased: offset 4 with a
     * split at 2 becomes offset 2. A mark exactly at the split point stays at the end of oldText.
     */
    private static void moveMarksAfterSplit(MarkManager markManager,
                                            TextNode oldText, int offset,
                                            TextNode newText) {
        for (Mark mark : markManager.getAll()) {
            if (mark.getType() == Mark.Type.TEXT_LOCATION) {
                Object id = mark.getId();
                if (id instanceof String &&
                    ((String) id).startsWith("diff_")) {
                    TextLocation loc = (TextLocation) mark;
                    if (loc.getTextNode() == oldText) {
                        int off = loc.getOffset();
                        if (off > offset) {
                            loc.moveTo(newText, off - offset);
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives the text node behind a text item, or the item itself when it is a node.
     */
    private static Node itemToNode(Object item) {
        Node node;

        if (item instanceof TextRange) {
            node = ((TextRange) item).text;
        } else if (item instanceof TextOffset) {
            node = ((TextOffset) item).text;
        } else {
            node = (Node) item;
        }

        return node;
    }

    /**
     * Works on copies, so the original document's nodes stay in place. A partial TextRange is
     * trimmed to its characters: offset 1 and count 3 over "abcdef" yield "bcd".
     */
    private static Node copyItem(Object item) {
        Node node;

        if (item instanceof TextRange) {
            TextRange range = (TextRange) item;

            TextNode text = range.text;
            TextNode copy = (TextNode) copyNode(text);

            int offset = range.offset;
            int end = range.offset + range.count;
            if (offset > 0 || end < text.getTextLength()) {
                copy.setText(text.getText().substring(offset, end));
            }

            node = copy;
        } else {
            node = (Node) item;
            node = copyNode(node);
        }

        return node;
    }

    /**
     * Element copies also receive the diff serial numbers of the element and all its descendants.
     */
    private static Node copyNode(Node node) {
        Node copy = node.copy();
        if (node.getType() == Node.Type.ELEMENT) {
            copySerialNumber((Element) node, (Element) copy);
        }
        return copy;
    }

    /**
     * Walks both trees in step, so it relies on element1 having the same sequence of children as
     * element0.
     */
    private static void copySerialNumber(Element element0, Element element1) {
        {
            Object serialNumber = element0.getProperty(
                DiffSupport.SERIAL_NUMBER_PROPERTY);
            if (serialNumber != null) {
                element1.putProperty(DiffSupport.SERIAL_NUMBER_PROPERTY,
                                     serialNumber);
            }
        }

        Node child0 = element0.getFirstChild();
        Node child1 = element1.getFirstChild();

        while (child0 != null) {
            if (child0.getType() == Node.Type.ELEMENT) {
                copySerialNumber((Element) child0, (Element) child1);
            }

            child0 = child0.getNextSibling();
            child1 = child1.getNextSibling();
        }
    }

    /**
     * Deletes the revised items first, capturing where they were, then inserts the original items
     * there. Joining texts is left to insert, because delete is given a cursor.
     */
    private static void replace(Object[] oriItems,
                                Object[] revItems,
                                Element element,
                                MarkManager manager,
                                boolean[] included) {
        Object[] posHolder = new Object[1];

        delete(revItems, element, manager, posHolder);
        insert(oriItems, posHolder[0], element, manager, included);
    }
}
