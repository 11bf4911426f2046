/*
 * Picks a node in prepareCommand and then rebuilds or refreshes its view in executeCommand,
 * showing the result on the status line. prepareCommand must run first: it stores the chosen node
 * in a field that executeCommand reads and then clears.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Refreshes or rebuilds the view of the selected node, the node or element
 * containing dot, or the root element of the document.
 */
public class Refresh implements Command {
    /**
     * Node chosen by prepareCommand for executeCommand; null between command runs.
     */
    private Node refreshed = null;

    public Refresh() {}

    public boolean prepareCommand(Gadget gadget, String param,
				  int button, int modifiers) {
	DocumentView doc = (DocumentView)gadget;
	refreshed = null;

	MarkManager markManager = doc.getMarkManager();
	if (markManager == null) {
	    return false;
	}

	NodeMark selection = markManager.getSelected();
	if (selection != null) {
	    // A selection is defined.

	    refreshed = selection.getNode();
	    NodeMark lastSelected = markManager.getSelected2();
	    if (lastSelected != null) {
		// When a second selection mark exists, the parent element of the first selected node is
		// used instead of the node itself.
		refreshed = refreshed.getParentElement();
	    }
	} else {
	    if (param == null) {
		return false;
	    }

	    if (param.endsWith("[implicitDocument]")) {
		refreshed = doc.getDocument().getRootElement();
		return true;
	    }

	    TextLocation dot = markManager.getDot();
	    if (dot == null) {
		return false;
	    }
	    TextLocation mark = markManager.getMark();
	    // A non-empty text range (mark at a different node or offset than dot) makes the implicit
	    // node and element targets unavailable.
	    if (mark != null &&
		(mark.getTextNode() != dot.getTextNode() ||
		 mark.getOffset() != dot.getOffset())) {
		return false;
	    }

	    if (param.endsWith("[implicitNode]")) {
		refreshed = dot.getTextNode();
	    } else if (param.endsWith("[implicitElement]")) {
		refreshed = dot.getTextNode().getParentElement();
	    } else {
		return false;
	    }
	}

	return true;
    }

    public Object executeCommand(Gadget gadget, String param,
				 int button, int modifiers) {
        DocumentView doc = (DocumentView)gadget;

	// A parameter starting with "rebuild" selects a full rebuild; any other value, including null,
	// only refreshes.
	if (param != null && param.startsWith("rebuild")) {
	    doc.rebuildView(refreshed);
	    CommonDialog.showStatus(Msg.msg("RV.rebuilt", refreshed));
	} else {
	    doc.refreshView(refreshed);
	    CommonDialog.showStatus(Msg.msg("RV.refreshed", refreshed));
	}

	refreshed = null;
	return null;
    }
}
