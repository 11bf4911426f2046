/*
 * Selects the node under a view point and places the caret there; with an argument containing
 * "orParent", repeated presses at the same point climb to ever higher ancestors. lastDocView,
 * lastX and lastY remember the last orParent press, and prepare forgets them when the view
 * changes.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.RecordMacro;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.view.DocumentView;

public class SelectNodeAt extends RecordableCommand 
    implements RecordMacro.Abort {
    private DocumentView lastDocView;
    private int lastX;
    private int lastY;

    private TextOffset textOffset;

    public SelectNodeAt() {
	textOffset = new TextOffset();
    }

    public boolean prepare(DocumentView view,
	String argument, int view_x, int view_y) {
	textOffset.text = null;

	if (view != lastDocView) {
	    lastDocView = null;
	    lastY = lastX = Integer.MIN_VALUE;
	}

	return (view.getDocument() != null);
    }

    protected Object doExecute(DocumentView view,
	String argument, int view_x, int view_y) {
	MarkManager markManager = view.getMarkManager();
	NodeMark nodeMark = markManager.getSelected();

	// Same view and exactly the same point as the last orParent press selects the parent of the
	// current selection instead. The remembered point is kept, so each further press climbs one
	// more level; at a node without a parent element control falls through to a fresh selection.
	if (nodeMark != null && orParent(argument) && 
	    view == lastDocView && view_x == lastX && view_y == lastY) {
	    Element elem = nodeMark.getNode().getParentElement();
	    if (elem != null) {
		view.selectNode(elem);
		return null;
	    }
	}

	lastDocView = null;
	lastY = lastX = Integer.MIN_VALUE;

	Node node = view.viewToModel(view_x, view_y);
	if (node != null) {
	    boolean hit = view.pickText(view_x, view_y, textOffset);

	    // MARK and SELECTED2 are removed so the result is a single-node selection, with every
	    // change grouped between beginMark and endMark.
	    markManager.beginMark();
	    markManager.remove("MARK");
	    markManager.remove("SELECTED2");
	    markManager.set("SELECTED", node);

	    if (hit && node.isAncestorOf(textOffset.text)) {
		// view_x, view_y is over textOffset.text.
		markManager.set("DOT", textOffset.text, textOffset.offset, true);
	    } else {
		view.ensureDotIsInside(node);
	    }

	    markManager.endMark();

	    // The point is remembered only for orParent presses, so a plain press never arms the
	    // climb.
	    if (orParent(argument)) {
		lastDocView = view;
		lastX = view_x;
		lastY = view_y;
	    }
	}
	return null;
    }

    private static final boolean orParent(String argument) {
	return (argument != null && argument.indexOf("orParent") >= 0);
    }
}
