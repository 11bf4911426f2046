package com.obdelio.xmledit.cmd.select;

import com.obdelio.guiutil.SystemSelection;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.cmd.RecordMacro;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Start text selection.
 *
 * 
 * <div class="command">
 * Parameter: <span class="param">[word | all | line]</span>
 * </div>
 *
 * @xce.implicit <code>dot</code>
 * @xce.explicit none
 * @xce.undoable false
 * @xce.markers <code>MARK</code>
 */
public class SelectText extends RecordableCommand
					 implements RecordMacro.Abort {
    // This command starts text selection. Thus dot and mark are initially at 
    // same location.

    /**
     * Update the system (e.g. X-Windows) selection with the text between
     * mark and dot.
     */
    static void updateSystemSelection(DocumentView view,
				      TextLocation mark, TextLocation dot) {
	final String s;

	// A missing or removed location, or an empty range, still replaces the system selection with
	// an empty string.
	if (mark == null || dot == null || mark.isRemoved() || dot.isRemoved()) {
	    s = "";
	} else {
	    final TextNode beginTextNode = mark.getTextNode();
	    final int beginOffset = mark.getOffset();
	    final TextNode endTextNode = dot.getTextNode();
	    final int endOffset = dot.getOffset();

	    if (beginTextNode == endTextNode && 
		beginOffset == endOffset) {	
		s = "";
	    } else {
		s = view.getTextEditor().copyChars(beginTextNode, beginOffset, 
						   endTextNode, endOffset);
	    }
        }

	if (s != null) { // Just in case.
	    SystemSelection.put(view.getPanel(), s);
	}
    }

    public SelectText() {}

    public boolean prepare(DocumentView view, String param, int x, int y) {
	final MarkManager markManager = view.getMarkManager();
	if (markManager == null) {
	    return false;
	}

	final TextLocation dot = markManager.getDot();
	if (dot == null) {
	    return false;
	}

        return true;
    }

    protected Object doExecute(DocumentView view, String param, int x, int y) {
	final MarkManager markManager = view.getMarkManager();

	final TextLocation dot = markManager.getDot();

	markManager.beginMark();

	// Text and node selections are exclusive here, so both node marks are dropped.
	markManager.remove("SELECTED");
        markManager.remove("SELECTED2");

	// MARK starts at the dot, so the range is empty until one of the branches below moves it.
	final TextLocation mark = markManager.set("MARK", dot.getTextNode(), 
						  dot.getOffset());

	if ("word".equals(param)) {
	    mark.moveToWordBegin();
	    dot.moveToWordEnd();
	} else if ("all".equals(param)) {
	    mark.moveToDocumentBegin();
	    dot.moveToDocumentEnd();
	} else if ("line".equals(param)) {
	    // Delegates to other commands. If moving the dot fails, MARK stays at the dot and the
	    // selection is empty.
	    if (view.executeCommand("moveDotTo", "lineBegin", -1, -1)) {
		view.executeCommand("selectTo", "lineEnd", -1, -1);
	    }
	} else {
	    // Any other parameter: select the whole text node.
	    mark.moveToTextNodeBegin();
	    dot.moveToTextNodeEnd();
	}

	// Runs between beginMark and endMark, after MARK and the dot have been moved.
	updateSystemSelection(view, mark, dot);

	markManager.endMark();

        return null;
    }
}
