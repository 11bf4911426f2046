/*
 * Inserts one character at the caret; prepareCommand checks the conditions and stores the
 * character, and executeCommand then inserts that stored character. prepareCommand refuses when
 * there is no caret, when a range is selected, when the caret's text node is not editable or has
 * no view, or when the parameter does not resolve to exactly one character. Otherwise it asks the
 * node's view whether that character is accepted. The two calls share the inserted field, so
 * executeCommand is only meaningful after prepareCommand has returned true.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.TextNodeView;

/**
   Inserts a single control character at the caret, provided that
   the view of the text node accepts it.
   @see InsertControlCharOrSplit
*/
public class InsertControlChar implements Command {
    // ------------------------------------------------------------------
    // Private variables
    // ------------------------------------------------------------------

    // Initialized by prepareCommand.

    private String inserted;

    // ------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------

    public InsertControlChar() {
    }

    // ------------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------------

    public boolean prepareCommand(Gadget theGadget, String s, int x, int y) {
	if (s == null) {
	    return false;
	}

	DocumentView documentView = (DocumentView) theGadget;

	MarkManager markManager = documentView.getMarkManager();
	if (markManager == null) {
	    return false;
	}
	
	TextLocation dotLocation = markManager.getDot();
	if (dotLocation == null) {
	    return false;
	}

	// A mark sitting on the same text node and offset as the dot counts as no selection; a mark
	// anywhere else means a range is selected, and the command refuses.
	TextLocation markLocation = markManager.getMark();
	if (markLocation != null) {
	    if (markLocation.getTextNode() != dotLocation.getTextNode() ||
		markLocation.getOffset() != dotLocation.getOffset()) 
	    {
		return false;
	    }
	}

	TextNode textNode = dotLocation.getTextNode();

	if (!textNode.isEditable()) {
	    return false;
	}

	TextNodeView nodeView = (TextNodeView)
	    documentView.getNodeView(textNode);
	if (nodeView == null) {
	    return false;
	}
	    
	// A one-character parameter is taken literally; a longer one is passed through
	// StringUtil.unescape and must yield exactly one character, otherwise the command refuses.
	if (s.length() == 1) {
	    inserted = s;
	} else {
	    inserted = StringUtil.unescape(s);
	    if (inserted.length() != 1) {
		return false;
	    }
	}

	return nodeView.acceptsControlChar(inserted.charAt(0));
    }

    /**
     * Inserts the character stored by the last successful prepareCommand; the parameter s is not
     * read again here.
     */
    public Object executeCommand(Gadget theGadget, String s, int x, int y) {
	DocumentView documentView = (DocumentView) theGadget;
	documentView.insertString(inserted);
	return null;
    }
}
