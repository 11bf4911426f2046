/*
 * When the point (column, row) lies outside the current selection's highlight, selects the node
 * whose view part is under the point; with the selectElement option a non-element is replaced by
 * its parent element. selectionContains finds the highlight whose ends are the current node mark
 * or text mark and tests the point against it. If the point is already inside, nothing changes and
 * execution succeeds.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.command.RecordMacro;
import com.obdelio.xmledit.command.RecordableCommand;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.Highlight;
import com.obdelio.xmledit.view.NodeViewPart;

import java.awt.Point;

/**
 * If specified location is not inside the selection, selects the node
 * found at specified location.
 * <p>Unique option: <kbd>selectElement</kbd>, selects the element
 * containing this node rather than the node itself.</p>
 */
public class EnsureSelectionAt extends RecordableCommand
    implements RecordMacro.Abort
{
    /**
     * Reused scratch point for the hit test.
     */
    Point point = new Point();

    public EnsureSelectionAt()
    {
    }

    public boolean prepareCommand(Gadget target, 
	String options, int column, int row)
    {
	// target is not necessarily a NodeViewPart.
	DocumentView view = (DocumentView) target;

	return (view.getDocument() != null);
    }

    protected Object doExecuteCommand(DocumentView view, 
	String options, int column, int row)
    {
	if (!selectionContains(view, column, row)) {
	    point.x = column;
	    point.y = row;

	    Gadget gadget = view.findGadgetAt(point);
	    if (gadget == null || !(gadget instanceof NodeViewPart)) {
		return Command.EXECUTION_FAILED;
	    }

	    Node node = ((NodeViewPart) gadget).getView().getModel();

	    if ("selectElement".equals(options)) {
		// A non-element, such as a text node, gives way to its parent element; an element is kept
		// as it is.
		if (node != null && !(node instanceof Element)) {
		    node = node.getParentElement();
		}
	    }

	    // node is null when the view part has no model, or when a non-element has no parent
	    // element.
	    if (node == null) {
		return Command.EXECUTION_FAILED;
	    }

	    view.selectNode(node);
	}

	return null;
    }

    private static final boolean selectionContains(
	DocumentView view, int column, int row)
    {
	MarkManager mm = view.getMarkManager();

	TextLocation tl1 = null, tl2 = null;

	NodeMark selectedNode = mm.getSelected();
	// Without a node selection only a non-collapsed text range counts: a missing mark, or a mark
	// equal to the dot, means there is nothing that could contain the point.
	if (selectedNode == null) {	
	    tl1 = mm.getDot();

	    tl2 = mm.getMark();
	    if (tl2 == null) {
		return false;
	    }

	    TextNode t1 = tl1.getTextNode();
	    TextNode t2 = tl2.getTextNode();

	    if (t1 == t2 && tl1.getOffset() == tl2.getOffset()) {
		return false;
	    }
	}

	Highlight highlight = null;

	Highlight[] selectedHighlights = view.getAllHighlights(); 
	for (int i = 0; i < selectedHighlights.length; ++i) {
	    Highlight h = selectedHighlights[i];

	    Mark f = h.getMark();
	    Mark l = h.getMark2();

	    // The selection's highlight is the one that has the selected node mark, or the text mark,
	    // at either end.
	    if ((selectedNode != null && (f == selectedNode || l == selectedNode)) ||
		(tl2 != null && (f == tl2 || l == tl2))) {
		highlight = h;
		break;
	    }
	}
	
	if (highlight == null) {
	    return false;
	}

	return highlight.contains(column, row);
    }
}
