/*
 * Handles a control character and, for a newline only, falls back to splitting an element.
 * prepareCommand first tries the inherited insertion check. When that refuses and the parameter is
 * exactly "\n", it looks for an element to split at a bare caret, storing the element, text node
 * and offset. executeCommand picks insertion or split by whether a split element was stored, and
 * clears that state after splitting.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
   Inserts a control character or, when a newline cannot be inserted,
   splits the element containing the caret.
*/
public class InsertControlCharOrSplit extends InsertControlChar {
    private Split splitCommand = null;
    private Element splitElement = null;
    private TextNode splitText = null;
    private int splitOffset = 0;

    public InsertControlCharOrSplit() { 
    } 

    public boolean prepareCommand(Gadget theGadget, String s, int x, int y)
    {
	// Reset first so a split prepared earlier cannot make executeCommand split when this
	// preparation ends in insertion.
	splitElement = null;
	splitText = null;
	splitOffset = -1;

	if (super.prepareCommand(theGadget, s, -1, -1)) {
	    return true;
	}

	if (s != null && s.length() == 1 && s.charAt(0) == '\n') {
	    return prepareSplit((DocumentView) theGadget);
	} else {
	    return false;
	}
    }

    private boolean prepareSplit(DocumentView documentView) {
	MarkManager markManager = documentView.getMarkManager();
	
	// Splitting needs a bare caret: any mark or any selected node makes the command refuse.
	if (markManager == null || markManager.getMark() != null ||
	    markManager.getSelected() != null ||
	    markManager.getSelected2() != null)
	{
	    return false;
	}

	TextLocation dotLocation = markManager.getDot();
	if (dotLocation == null) {
	    return false;
	}
	
	splitText = dotLocation.getTextNode();
	splitOffset = dotLocation.getOffset();
	// The text editor's findSplit chooses the element to split; null means nothing can be split
	// here.
	splitElement = documentView.getTextEditor().findSplit(splitText);
	return (splitElement != null);
    }

    public Object executeCommand(Gadget theGadget, String s, int x, int y) {
	if (splitElement == null) {
	    super.executeCommand(theGadget, s, -1, -1);
	} else {
	    if (splitCommand == null) {
		splitCommand = (Split) Commands.getCommand("split");
	    }

	    Split.executeSplit((DocumentView) theGadget, splitElement, splitText, 
		splitOffset);

	    splitElement = null;
	    splitText = null;
	    splitOffset = -1;
	}

	return null;
    }
}
