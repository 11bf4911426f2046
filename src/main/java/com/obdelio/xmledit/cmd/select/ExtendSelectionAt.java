/*
 * Extends the current node selection to the node under a view point, making it a range of
 * siblings. With no node selection the point goes to the selectAt command when a caret exists, and
 * to selectNodeAt otherwise.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xmledit.cmd.RecordMacro;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.view.DocumentView;

public class ExtendSelectionAt extends RecordableCommand 
    implements RecordMacro.Abort {

    private TextOffset textOffset;

    public ExtendSelectionAt() {
	textOffset = new TextOffset();
    }

    public boolean prepare(DocumentView view,
	String argument, int view_x, int view_y) {
	textOffset.text = null;

	return (view.getDocument() != null);
    }

    protected Object doExecute(DocumentView view,
	String argument, int view_x, int view_y) {
	MarkManager markManager = view.getMarkManager();
	NodeMark nodeMark = markManager.getSelected();

	if (nodeMark != null) {
	    Node searchedNode = view.viewToModel(view_x, view_y);
	    if (searchedNode != null) {
		extendNodeSelection(view, nodeMark.getNode(), searchedNode);
	    }
	} else if (markManager.getDot() != null) {
	    view.executeCommand("selectAt", null, view_x, view_y);
	} else {
	    view.executeCommand("selectNodeAt", null, view_x, view_y);
	}
	return null;
    }

    /**
     * Shared across calls; its searchedNode is set only for a single traverseAfter and cleared
     * right after.
     */
    private static Traversal.NodeMatcher nodeMatcher = 
	new Traversal.NodeMatcher();

    /**
     * Maps searchedNode to a sibling of node and selects the range between them, returning true
     * when a selection is made. A searchedNode that contains node is selected on its own.
     */
    public static final boolean extendNodeSelection(DocumentView view,
	Node node, Node searchedNode) {
	if (searchedNode.getParent() != node.getParent()) {
	    if (searchedNode.isAncestorOf(node)) {
		view.selectNode(searchedNode);
		return true;
	    }

	    // Forward pass, starting at node itself: the first sibling containing searchedNode wins,
	    // and at the last sibling a non-null traverseAfter result with the primed matcher makes
	    // the last sibling the range end.
	    Node sibling = null;
	    Node n = node;
	    while (n != null) {
		if (n.isAncestorOf(searchedNode)) {
		    sibling = n;
		    break;
		} else {
		    Node next = n.getNextSibling();

		    if (next == null) {
			// No next sibling.
			nodeMatcher.searchedNode = searchedNode;
			boolean found = 
			    (Traversal.traverseAfter(n, nodeMatcher) != null);
			nodeMatcher.searchedNode = null;

			if (found) {
			    sibling = n;
			    break;
			}
		    }
		    n = next;
		}
	    }

	    // Backward pass: the preceding sibling containing searchedNode, or else the first sibling;
	    // when node has no preceding sibling, sibling stays null and false is returned.
	    if (sibling == null) {
		n = node.getPreviousSibling();
		while (n != null) {
		    if (n.isAncestorOf(searchedNode)) {
			sibling = n;
			break;
		    } else {
			Node previous = n.getPreviousSibling();
			if (previous == null) {
			    // No previous sibling.
			    sibling = n;
			    break;
			}
			n = previous;
		    }
		}
	    }
	    searchedNode = sibling;
	}

	// Nothing is selected when searchedNode resolves to node itself, as when the point lies inside
	// the selected node.
	if (searchedNode != node && 
	    searchedNode != null && 
	    searchedNode.getParent() == node.getParent()) {

	    view.selectNodeRange(node, searchedNode);
	    return true;
	} else {
	    return false;
	}
    }
}
