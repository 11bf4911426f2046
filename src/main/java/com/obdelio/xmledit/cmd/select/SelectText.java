/*
 * Turns the caret into a text selection covering the current word, the line, the whole document
 * or, by default, the current text node, and copies the selected text to the system selection.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.guiutil.ClipboardUtil;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.cmd.RecordMacro;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Select text.
 */
public class SelectText extends RecordableCommand 
    implements RecordMacro.Abort {

    public SelectText() {
    }

    public boolean prepare(DocumentView view,
	String argument, int view_x, int view_y) {
	MarkManager markManager = view.getMarkManager();
	if (markManager == null) {
	    return false;
	}

	if (markManager.getDot() == null) {
	    return false;
	}
	return true;
    }

    protected Object doExecute(DocumentView view, 
	String argument, int view_x, int view_y) {
	MarkManager markManager = view.getMarkManager();

	TextLocation start = markManager.getDot();

	// remove any node selection.
	markManager.beginMark();
	markManager.remove("SELECTED");
	markManager.remove("SELECTED2");

	// start is the caret, and the MARK created at the same spot becomes the other end; each case
	// moves MARK back and the caret forward.
	TextLocation end = markManager.set("MARK", 
	    start.getTextNode(), start.getOffset());

	if ("word".equals(argument)) {
	    // Select current word.
	    end.moveToWordBegin();
	    start.moveToWordEnd();
	} else if ("all".equals(argument)) {
	    // Select all.
	    end.moveToDocumentBegin();
	    start.moveToDocumentEnd();
	} else if ("line".equals(argument)) {
	    // Select current line.
	    if (view.executeCommand("moveDotTo", "lineBegin", -1, -1)) {
		// The line case is left to the moveDotTo and selectTo commands, and selectTo runs only if
		// the move to the line start succeeds.
		view.executeCommand("selectTo", "lineEnd", -1, -1);
	    }
	} else {
	    // Select current text node.
	    end.moveToTextNodeBegin();
	    start.moveToTextNodeEnd();
	}

	// Update the system selection.
	updateSystemSelection(view, end, start);

	markManager.endMark();

	return null;
    }

    /**
     * Missing or removed locations, or two equal ones, give an empty string; a null from copyChars
     * leaves the system selection unchanged.
     */
    static void updateSystemSelection(DocumentView view, 
	TextLocation start, TextLocation end) {
	String str;
	if (start == null || end == null || 
	    start.isRemoved() || end.isRemoved()) {
	    str = "";
	} else {
	    TextNode n1 = start.getTextNode();
	    int offset1 = start.getOffset();

	    TextNode n2 = end.getTextNode();
	    int offset2 = end.getOffset();

	    if (n1 == n2 && offset1 == offset2) {
		str = "";
	    } else {
		str = view.getTextEditor().copyChars(n1, offset1, n2, offset2);
	    }
	}

	if (str != null) {
	    ClipboardUtil.setSelection(str);
	}
    }
}
