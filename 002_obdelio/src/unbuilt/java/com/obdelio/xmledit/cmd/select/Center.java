/*
 * Command that scrolls the view to center the current text selection, or else the node selection,
 * or else the caret. It is enabled only when a dot or a selected node exists.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Rectangle;

public class Center extends RecordableCommand {
	public Center() {
	}
	
	public boolean prepare(DocumentView view, String data, int x, int y) {
		MarkManager markManager = view.getMarkManager();
		if (markManager == null) {
			return false;
		}
		
		return markManager.getDot() != null || 
			   markManager.getSelected() != null;
	}
	
	protected Object doExecute(
		DocumentView view, String data, int x, int y) {
		
		Rectangle bounds = view.getTextSelectionBounds();
		if (bounds == null) {
			bounds = view.getNodeSelectionBounds();
			if (bounds == null) {
				bounds = view.getCaretBounds();
			}
		}
		
		// A rectangle with zero width or height is skipped, so no scrolling happens in that case.
		if (bounds != null && bounds.width > 0 && bounds.height > 0) {
			view.centerRectangle(bounds, false, true);
		}
		
		return null;
	}
}
