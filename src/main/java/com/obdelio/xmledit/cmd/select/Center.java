package com.obdelio.xmledit.cmd.select;

import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Rectangle;

/**
 * Command that scrolls the view so the current text selection, node selection or caret is
 * centered.
 */
public class Center extends RecordableCommand {
    public Center() {
    }

    public boolean prepare(DocumentView view,
	String argument, int view_x, int view_y) {
	MarkManager markManager = view.getMarkManager();
	if (markManager == null) {
	    return false;
	}

	// Enabled only when there is a caret or a node selection to center on.
	return (markManager.getDot() != null || 
		markManager.getSelected() != null);
    }

    protected Object doExecute(DocumentView view,
	String argument, int view_x, int view_y) {
	// If there is a text selection then use its bounds, otherwise
	// use the bounds of a node selection, otherwise those of the caret.

	Rectangle bounds = view.getTextSelectionBounds();
	if (bounds == null) {
	    bounds = view.getNodeSelectionBounds();
	    if (bounds == null) {
		bounds = view.getCaretBounds();
	    }
	}

	// A zero-width or zero-height rectangle is not centered, so an empty selection leaves the view
	// where it is.
	if (bounds != null && 
	    bounds.width > 0 && bounds.height > 0) {

	    view.centerRectangle(bounds, true, true, true);
	}
	return null;
    }
}
