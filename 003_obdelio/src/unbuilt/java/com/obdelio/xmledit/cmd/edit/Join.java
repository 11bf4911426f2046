/*
 * Joins an element chosen from the selection or the dot with the text editor's join. prepare picks
 * the element, stores it in joinElement and asks canJoin whether the join is possible. doExecute
 * then joins that stored element, selects the node that results and moves the dot into it. prepare
 * must run before doExecute, and subclasses may set joinElement themselves.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

// A parameter ending with "[implicitElement]" allows joining the element
// containing the dot when nothing is selected. A parameter starting with
// "after" joins the following sibling element instead.
public class Join extends RecordableCommand {
    /**
     * Target chosen by prepare and read by doExecute, which sets it back to null afterwards;
     * JoinBlock also assigns it.
     */
    protected Element joinElement;

    public boolean prepare(DocumentView document, String param,
			   int x0, int x1) {
	// Cleared first so a prepare that fails leaves no stale target from an earlier call.
	joinElement = null;

	MarkManager markManager = document.getMarkManager();
	// Joining is refused while a mark exists or while a second selection exists.
	if (markManager == null || markManager.getMark() != null) {
	    return false;
	}
        if (markManager.getSelected2() != null) {
            return false;
        }

	NodeMark s1 = markManager.getSelected();
	if (s1 == null) {
	    // With nothing selected, only a parameter ending in "[implicitElement]" goes on, using the
	    // element that holds the dot's text node.
	    if (!isImplicitElement(param)) {
		return false;
	    }

	    TextLocation dot = markManager.getDot();
	    if (dot == null) {
		return false;
	    }
	    joinElement = dot.getTextNode().getParentElement();
	} else {
	    Node node = s1.getNode();
	    // A selected node that is not an element cannot be joined.
	    if (node.getType() != Node.Type.ELEMENT) {
		return false;
	    }
	    joinElement = (Element) node;
	}

	// Both tests can match one parameter: "after[implicitElement]" takes the dot's element and
	// then moves to its next sibling, failing if that sibling is missing or not an element.
	if (isAfter(param)) {
	    Node node = joinElement.getNextSibling();
	    if (node == null || node.getType() != Node.Type.ELEMENT) {
		return false;
	    }
	    joinElement = (Element) node;
	}

	// The text editor gives the final answer for the chosen element.
	return document.getTextEditor().canJoin(joinElement);
    }

    protected static final boolean isImplicitElement(String param) {
	return (param != null && param.endsWith("[implicitElement]"));
    }

    protected static final boolean isAfter(String param) {
	return (param != null && param.startsWith("after"));
    }

    protected Object doExecute(DocumentView document, String param,
			    int x0, int x1) {
	MarkManager markManager = document.getMarkManager();
	// The join, selection and dot move sit between beginMark and endMark.
	markManager.beginMark();

	Node newNode = document.getTextEditor().join(joinElement);

	document.describeUndo(Msg.msg("J.join"));

	markManager.set("SELECTED", newNode);
	document.moveDotInto(newNode);

	markManager.endMark();
	joinElement = null;

	return null;
    }
}
