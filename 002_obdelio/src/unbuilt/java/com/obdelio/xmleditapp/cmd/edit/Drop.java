/*
 * Handles a string dropped onto a document view. Data that begins with an XML declaration is
 * pasted into the text under the drop point, or else inserted after the dropped node or its
 * nearest ancestor that accepts it. Other data is first offered to the command named "XXE.open".
 * If that command declines, the data is only tried as a text paste. prepare must accept the data
 * before doExecute runs, and doExecute assumes the data is non-null. Every successful paste goes
 * through paste(), which groups its mark changes, names the undo step and selects the pasted node.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.RecordMacro;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.helper.Fail;

public class Drop extends RecordableCommand implements RecordMacro.Abort
{
    public Drop()
    {}

    public boolean prepare(DocumentView view, String data, int panelX, int panelY)
    {
        // A view without a document, or empty data, refuses the drop, so doExecute never sees null
        // data.
        return view.getDocument() != null && data != null && data.length() > 0;
    }

    protected Object doExecute(DocumentView view, String data, int panelX, int panelY)
    {
	// Try to open data as a file.

	boolean tryXMLFragment;
	boolean tryCatchAll;

	if (data.startsWith("<?xml ")) {
	    // XML fragment: paste into text, else insert after.

	    tryXMLFragment = true;
	    tryCatchAll = true;
	} else {
	    // The open command is looked up on the first non-XML drop and kept in the field for later
	    // drops on this instance.
	    if (openCmd == null) {
		// Try the classical XXE.open command.

		openCmd = Commands.getCommand("XXE.open");
		if (openCmd == null) {
		    // Storing Fail.INSTANCE leaves openCmd non-null, so the lookup by name runs at most
		    // once.
		    openCmd = Fail.INSTANCE;
		}
	    }

	    if (openCmd != null && openCmd.prepareCommand(view, data, panelX, panelY)) {
		openCmd.executeCommand(view, data, panelX, panelY);

		tryXMLFragment = false;
		tryCatchAll = false;
	    } else {
		// When open declines, only the text paste is tried; non-XML data is never inserted as
		// sibling nodes.
		tryXMLFragment = true;
		tryCatchAll = false;
	    }
	}

	if (tryXMLFragment) {
	    // Try to paste data into text.

	    TextOffset offset = new TextOffset();

	    // pickText fills offset with the text node and character offset under the point; on false,
	    // tryCatchAll keeps its value.
	    if (view.pickText(panelX, panelY, offset)) {
		ElementEditor edit = view.getElementEditor();
		Element elem = offset.text.getParentElement();

		if (elem != null) {
		    // The editor is pointed at the element that owns the text before canPaste and paste
		    // are called.
		    edit.editElement(elem);

		    if (edit.canPaste(offset.text, offset.offset, data)) {
			paste(view, data, offset, null, edit);
			tryCatchAll = false;
		    }
		}
	    }
	}

	if (tryCatchAll) {
	    // Try to insert after the dropped node or one of its ancestors.

	    ElementEditor edit = view.getElementEditor();
	    Node dropped = view.viewToModel(panelX, panelY);

	    // A non-element hit, such as a text node, is lifted to its parent element so the walk
	    // starts from an element.
	    if (dropped != null && dropped.getType() != Node.Type.ELEMENT) {
		dropped = dropped.getParentElement();
	    }

	    // At each level the data is tried just after dropped, inside its parent, climbing one
	    // level per failure: a drop on b in p in body tries after b in p, then after p in body,
	    // and stops at the root.
	    while (dropped != null) {
		Element elem = dropped.getParentElement();
		if (elem == null) {
		    dropped = null;
		    break;
		}

		edit.editElement(elem);

		// Check insertion-after.

		Node insertAfter = dropped.getNextSibling();
		if (edit.canPaste(insertAfter, data)) {
		    paste(view, data, null, insertAfter, edit);
		    dropped = null;
		    break;
		}

		dropped = dropped.getParentElement();
	    }
	}

	return null;
    }

    private void paste(DocumentView view, String data, TextOffset offset, 
		       Node before, ElementEditor edit)
    {
	// All mark changes up to endMark form one group.
	MarkManager mm = view.getMarkManager();
	mm.beginMark();

	Node[] nodes;

	if (offset != null) {
	    nodes = edit.paste(offset.text, offset.offset, data);
	} else {
	    nodes = edit.paste(before, data);
	}

	Node primaryNode = null;

        if (nodes != null) {
	    // The primary node is the first pasted node still attached to a document; a text paste
	    // falls back to the target text node when it is still attached.
	    for (int ii = 0; ii < nodes.length; ++ii) {
		if (nodes[ii].getDocument() != null) {	
		    primaryNode = nodes[ii];
		    break;
		}
	    }
	}

	if (primaryNode == null && offset != null && offset.text.getDocument() != null) {
	    primaryNode = offset.text;
	}

	view.describeUndo(Msg.msg("drop"));

	// MARK and SELECTED2 are cleared, then either the primary node becomes SELECTED with the dot
	// moved into it, or SELECTED is cleared.
	mm.remove("MARK");
	mm.remove("SELECTED2");
	if (primaryNode == null) {
	    mm.remove("SELECTED");
	} else {
	    mm.set("SELECTED", primaryNode);
	    view.moveDotInto(primaryNode);
	}

	mm.endMark();
    }

    // private

    private Command openCmd;
}
