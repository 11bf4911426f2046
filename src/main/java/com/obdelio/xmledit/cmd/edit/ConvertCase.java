/*
 * Changes the letter case of text chosen either by a node selection or by dot and mark. prepare
 * derives the case from the parameter and finds a begin and an end text position, which it stores
 * in fields. doExecute converts the text between them, removes the selection marks, places the dot
 * and clears the fields, so prepare must run first. Text inside one node is converted directly. A
 * span over several nodes is split into per-node ranges by TextCollector inside a single document
 * edit. Uneditable text nodes inside the span are left unchanged.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextCollector;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextRange;
import com.obdelio.xmledit.edit.TextRangeList;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Converts all text between mark and dot to either lower, upper, or capital 
 * case.
 * <p>
 * Recordable command.
 * <p>
 * Parameter: <code>lower</code>, <code>upper</code> or
 * <code>capital</code>.
 */
public class ConvertCase extends RecordableCommand
{
    private enum CharCase
    {
	LOWER, UPPER, CAPITAL;
    }

    /**
     * Creates a <code>ConvertCase</code>.
     */
    public ConvertCase()
    {
    }

    @Override
    public boolean
    prepare(DocumentView view, String param, int x, int y)
    {
	// Fields are reset first, so a refused prepare leaves no stale positions for doExecute.
	charCase = null;
	convertToWordEnd = false;
	endText = beginText = null;
	endOffset = beginOffset = -1;

	MarkManager mgr = view.getMarkManager();
	if (mgr == null)
	    return false;

	if ("lower".equals(param))
	    charCase = CharCase.LOWER;
	else if ("upper".equals(param))
	    charCase = CharCase.UPPER;
	else if ("capital".equals(param))
	    charCase = CharCase.CAPITAL;
	else
	    return false;

	// A selected node wins over dot and mark: its whole text is converted, from the first text
	// node found in it to the end of the last one. A second selected node that differs from the
	// first disables the command.
	NodeMark mark = mgr.getSelected();
	if (mark != null) {
	    Node node = mark.getNode();

	    NodeMark selected2 = mgr.getSelected2();
	    if (selected2 != null && selected2.getNode() != node)
		return false;

	    beginText = (TextNode) Traversal.traverse
		(node, Traversal.textNodeFinder);
	    if (beginText == null)
		return false;

	    beginOffset = 0;

	    endText = (TextNode) Traversal.traverseBackwards
		(node, Traversal.textNodeFinder);

	    endOffset = endText.getTextLength();

	    // A selected node whose only text is empty has nothing to convert.
	    if (beginText == endText &&
		beginOffset == endOffset)
		return false;
	} else {
	    TextLocation dot = mgr.getDot();
	    if (dot == null)
		return false;

	    beginText = dot.getTextNode();
	    beginOffset = dot.getOffset();

	    TextLocation other = mgr.getMark();
	    if (other != null) {
		endText = other.getTextNode();
		endOffset = other.getOffset();
	    } else {
		endText = beginText;
		endOffset = beginOffset;
	    }

	    if (beginText == endText) {
		// With no range, conversion runs from the dot up to the next XML space. In "hello world"
		// with the dot at 0, endOffset stops at 5, so "hello" is converted. A dot already on a
		// space or at the end gives an empty span and disables the command.
		if (beginOffset == endOffset) {
		    // "Convert to word (end)".
		    int length = beginText.getTextLength();
		    while (endOffset < length) {
			char c = beginText.getTextChar(endOffset);
			if (! XMLText.isXMLSpace(c)) {
			    ++endOffset;
			    continue;
			}
			//else

			break;
		    }

		    if (endOffset == beginOffset)
			return false;

		    convertToWordEnd = true;
		} else  {
		    // Within one node the offsets are put in order, so the count passed to convertCase is
		    // not negative.
		    if (beginOffset > endOffset) {
			int tmp = beginOffset;
			beginOffset = endOffset;
			endOffset = tmp;
		    }
		}
	    }
	}

	// Only the two end nodes are checked here; every range in between is checked again in
	// convertCase.
	if (beginText == endText)
	    return beginText.isEditable();
	else
	    return beginText.isEditable() && endText.isEditable();
    }

    /**
     * Overridden to convert the selected text to one of the specified cases.
     */
    @Override
    protected Object
    doExecute(DocumentView view, String param, int x, int y)
    {
	MarkManager mgr = view.getMarkManager();
	mgr.beginMark();

	boolean swappedInterval = false;

	if (beginText == endText) {
	    convertCase(beginText, beginOffset, endOffset - beginOffset);
	} else {
	    Document doc = view.getDocument();
	    doc.beginEdit();

	    TextRangeList list = new TextRangeList();

	    TextCollector collector = new TextCollector();
	    // The collector fills the list with per-node ranges and returns COLLECTED_AFTER_SWAP when
	    // it swapped the two ends.
	    TextCollector.Status status = collector.collect
		(beginText, beginOffset, endText, endOffset, list);

	    if (status == TextCollector.Status.COLLECTED_AFTER_SWAP)
		swappedInterval = true;

	    TextRange[] array = list.list;
	    int count = list.size;

	    for (int i = 0; i < count; ++i) {
		TextRange range = array[i];
		convertCase(range.text, range.offset, range.count);
	    }

	    doc.endEdit();
	}

	view.describeUndo(Msg.msg("CC.convertCase"));

	// All selection marks are removed, so only the dot remains once the conversion is done.
	mgr.remove("SELECTED");
	mgr.remove("SELECTED2");
	mgr.remove("MARK");

	TextLocation dot = mgr.getDot();

	// After a swap the dot moves to begin; otherwise it moves to the next word for a word-end
	// conversion, or to end when there is no next word.
	if (swappedInterval) {
	    dot.moveTo(beginText, beginOffset);
	} else {
	    if (! convertToWordEnd || ! dot.moveToNextWord())
		dot.moveTo(endText, endOffset);
	}

	mgr.endMark();

	convertToWordEnd = false;
	beginText = endText = null;
	beginOffset = endOffset = -1;

	return null;
    }

    private void
    convertCase(TextNode text, int offset, int count)
    {
	if (! text.isEditable())
	    // Uneditable text is left unchanged.
	    return;

	char[] array = text.getTextChars();

	switch (charCase) {
	case LOWER: {
	    // The no-argument String case mappings follow the default locale.
	    String replacement = (new String(array, offset, count)).toLowerCase();
	    text.replaceText(offset, count, replacement);
	    break;
	}
	case UPPER: {
	    String replacement = (new String(array, offset, count)).toUpperCase();
	    text.replaceText(offset, count, replacement);
	    break;
	}
	// The first character of the range, and every character after an XML space, is uppercased, and
	// all others are lowercased: "hELLO wORLD" becomes "Hello World". The range start counts as a
	// word start even when it falls inside a word.
	case CAPITAL: {
	    char[] replacement = new char[count];
	    System.arraycopy(array, offset, replacement, 0, count);
	    boolean initial = true;

	    for (int i = 0; i < count; ++i) {
		char c = replacement[i];

		if (XMLText.isXMLSpace(c)) {
		    initial = true;
		    continue;
		}

		if (initial) {
		    initial = false;
		    replacement[i] = Character.toUpperCase(c);
		} else {
		    replacement[i] = Character.toLowerCase(c);
		}
	    }

	    text.replaceText(offset, count, new String(replacement));
	    break;
	}
	}
    }

    // ConvertCase's implementation detail .................................

    private CharCase charCase;

    // "Convert to word (end)".
    private boolean convertToWordEnd;

    /**
     * Begin and end as found by prepare; when they lie in different nodes, begin may follow end in
     * the document, and TextCollector deals with that order.
     */
    private TextNode beginText;
    private int beginOffset;
    private TextNode endText;
    private int endOffset;
}
