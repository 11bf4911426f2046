/*
 * Makes sure the point (x, y) lies inside the view's selection, selecting the node found there
 * when it does not; in "selectElement" mode a non-element hit is replaced by its parent element.
 */
package com.obdelio.xmleditapp.cmd.select;

import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.RecordMacro;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

public class EnsureSelectionAt extends RecordableCommand
    implements RecordMacro.Abort {
    @Override
    public boolean prepare(DocumentView view, 
	String mode, int x, int y) {
	
	return view.getDocument() != null;
    }

    @Override
    protected Object doExecute(DocumentView view, 
	String mode, int x, int y) {
	
	// An existing selection that already covers the point is left alone, and the command then
	// returns null.
	if (!view.selectionContains(x, y)) {
	    Node node = view.viewToModel(x, y);
	    if (node != null) {
		if ("selectElement".equals(mode) 
		    && node.getType() != Node.Type.ELEMENT) {

		    node = node.getParentElement();
		}
	    }
	    // Also reached when a non-element node has no parent element.
	    if (node == null) {
		return EXECUTION_FAILED;
	    }

	    view.selectNode(node);
	}
	return null;
    }
}
