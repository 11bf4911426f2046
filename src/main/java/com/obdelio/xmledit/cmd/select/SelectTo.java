/*
 * Extends the selection by moving the dot with one of the MoveDotTo operations while the mark
 * stays where it is. If no mark exists, it removes the SELECTED and SELECTED2 marks and anchors a
 * new MARK at the dot's position before the move. It then moves the dot, drops the mark if the dot
 * ended on it, and passes the range to the system selection, all between beginMark and endMark.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Rectangle;

/**
 * Moves the dot, extending the selection from the mark.
 **/
public class SelectTo extends MoveDotTo {

    @Override
    protected Object doExecute(DocumentView view, String key, int requestX, int requestY) {
	MarkManager markManager = view.getMarkManager();
	TextLocation dot = markManager.getDot();

	// Break mark chain. Mark assumes the previous position of dot.
	markManager.beginMark();

	// A null mark means no selection is active. The new MARK is added before the dot moves, so it
	// records the position the dot had before the move.
	TextLocation mark = markManager.getMark();
	if (mark == null) {
	    markManager.remove("SELECTED");
	    markManager.remove("SELECTED2");

	    mark = markManager.add("MARK", dot.getTextNode(), dot.getOffset());
	}

	int savedMagicX = -1;
	int magicX = -1;

	// The key must map to an entry in ops, because a null op makes the enum switch throw
	// NullPointerException.
	MoveDotTo.Op op = ops.get(key);
	switch (op) {
	case PREVIOUS_CHAR:
	    dot.moveToPreviousChar();
	    break;
	case NEXT_CHAR:
	    dot.moveToNextChar();
	    break;

	case PREVIOUS_WORD:
	    dot.moveToPreviousWord();
	    break;
	case NEXT_WORD:
	    dot.moveToNextWord();
	    break;

	case PREVIOUS_TEXT_NODE:
	    dot.moveToPreviousTextNode();
	    break;
	case NEXT_TEXT_NODE:
	    dot.moveToNextTextNode();
	    break;

	case PREVIOUS_ELEMENT:
	    dot.moveToPreviousElement();
	    break;
	case NEXT_ELEMENT:
	    dot.moveToNextElement();
	    break;

	case TEXT_NODE_BEGIN:
	    dot.moveToTextNodeBegin();
	    break;
	case TEXT_NODE_END:
	    dot.moveToTextNodeEnd();
	    break;

	case ELEMENT_BEGIN:
	    dot.moveToElementBegin();
	    break;
	case ELEMENT_END:
	    dot.moveToElementEnd();
	    break;

	case DOCUMENT_BEGIN:
	    dot.moveToDocumentBegin();
	    break;
	case DOCUMENT_END:
	    dot.moveToDocumentEnd();
	    break;

	case LINE_BEGIN:
	    moveDotToLine(dot, MoveDotTo.Line.BEGIN, -1, view);
	    break;
	case LINE_END:
	    moveDotToLine(dot, MoveDotTo.Line.END, -1, view);
	    break;

	case PREVIOUS_LINE:
	case NEXT_LINE:
	    {
		// A negative magic X means no column is remembered. The dot's current screen x is used
		// instead, or 0 when the dot has no on-screen rectangle.
		int x = view.getMagicX();
		if (x < 0) {
		    Rectangle r = view.modelToView(dot);
		    x = (r == null) ? 0 : r.x;
		}
		savedMagicX = x;

		if (op == MoveDotTo.Op.PREVIOUS_LINE) {
		    // When there is no line above, the dot goes to the document start instead, so the
		    // selection still grows up to that edge.
		    if (!moveDotToLine(dot, MoveDotTo.Line.PREVIOUS, x, view)) {
			dot.moveToDocumentBegin();
		    }
		} else {
		    if (!moveDotToLine(dot, MoveDotTo.Line.NEXT, x, view)) {
			dot.moveToDocumentEnd();
		    }
		}
	    }
	    break;

	case WORD_BEGIN:
	    dot.moveToWordBegin();
	    break;
	case WORD_END:
	    dot.moveToWordEnd();
	    break;

	default:
	    break;
	}

	// If the dot and mark share a node and offset, the move ended on the anchor and there is
	// nothing to select.
	if (mark.getTextNode() == dot.getTextNode() &&
	    mark.getOffset() == dot.getOffset()) {
	    // Selection failed. Make the selection empty.
	    mark.remove();
	}	

	SelectText.updateSystemSelection(view, mark, dot);
	markManager.endMark();

	// This runs after updateSystemSelection and endMark, so the view keeps the column computed
	// above as its magic X for the next PREVIOUS_LINE or NEXT_LINE.
	switch (op) {
	case PREVIOUS_LINE:
	case NEXT_LINE:
	    // Do not mistake this with setMagicX(magicX).
	    view.setMagicX(savedMagicX);
	    break;
	default:
	    break;
	}

	return null;
    }
}
