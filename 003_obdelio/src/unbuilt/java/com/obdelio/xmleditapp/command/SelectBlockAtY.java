/*
 * Selects the nearest block-level element, meaning a non-inline paragraph, row, row group or table
 * view, at a vertical position in a styled document view. prepareCommand gathers the leaf gadgets
 * crossing row y, reduces their elements to a common ancestor and climbs until it reaches such a
 * block. doExecuteCommand then selects that element. Repeating the "orParent" gesture on the same
 * gadget at the same point instead selects the parent of the current selection, using the position
 * the last execute recorded. prepareCommand must run first because it sets selectedElement.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.command.RecordMacro;
import com.obdelio.xmledit.command.RecordableCommand;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.styledview.DisplayedView;
import com.obdelio.xmledit.styledview.ParagraphView;
import com.obdelio.xmledit.styledview.RowGroupView;
import com.obdelio.xmledit.styledview.RowView;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.styledview.TableCellView;
import com.obdelio.xmledit.styledview.TableView;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.GadgetListImpl;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.NodeViewPart;

public class SelectBlockAtY
    extends RecordableCommand implements RecordMacro.Abort
{
    /**
     * Integer.MIN_VALUE marks that no "orParent" position has been recorded.
     */
    private Gadget lastGadget = null;
    private int lastX = Integer.MIN_VALUE;
    private int lastY = Integer.MIN_VALUE;
    private Element selectedElement;
    /**
     * Reused buffer, emptied in finally after each scan.
     */
    private GadgetListImpl gadgetList = new GadgetListImpl();

    public boolean prepareCommand(Gadget gadget, String gesture, int x, int y)
    {
	selectedElement = null;
	 
	// A repeated gesture climbs one level from the current selection and skips the scan. If there
	// is no parent, it falls through to a fresh scan.
	if ("orParent".equals(gesture) && gadget == lastGadget &&
            x == lastX && y == lastY) {
	    selectedElement = 
		((DocumentView) gadget).getSelectedElement(false);
	    if (selectedElement != null) {
		selectedElement = selectedElement.getParentElement();
		if (selectedElement != null) {
		    return true;
		}
	    }
	}

	// Clears the recorded position so only back-to-back repeats keep climbing.
	lastGadget = null;
	lastY = lastX = Integer.MIN_VALUE;

	if (!(gadget instanceof StyledDocumentView)) {
	    return false;
	}

	StyledDocumentView sdv = (StyledDocumentView) gadget;
	Element commonAncestor = null;

	try {
	    findGadgetsIntersecting(sdv, y, gadgetList);

	    Gadget[] gadgets = gadgetList.list;

	    for (int i=0; i<gadgetList.size; ++i) {
		Gadget g = gadgets[i];

		if (g instanceof NodeViewPart) {
		    Node n = ((NodeViewPart) g).getView().getModel();
		    Element e;
		    if (n instanceof Element) {
			e = (Element) n;
		    } else {
			e = n.getParentElement();
		    }

		    if (e != null) {
			if (commonAncestor == null) {
			    commonAncestor = e;
			} else if (commonAncestor != e) {
			    // Widens the ancestor to cover each new element. A result that isn't an Element
			    // leaves the ancestor unchanged.
			    n = commonAncestor.findCommonAncestor(e);
			    if (n != null && n instanceof Element) {
				commonAncestor = (Element) n;
			    }
			}
		    }
		}
	    }
	} finally {
	    gadgetList.removeAll();
	}

	while (commonAncestor != null) {
	    NodeView nodeView = sdv.getNodeView(commonAncestor);

	    if (nodeView != null &&
		(nodeView instanceof ParagraphView ||
		 nodeView instanceof RowView ||
		 nodeView instanceof RowGroupView ||
		 nodeView instanceof TableView) &&
		(!((DisplayedView) nodeView).isInlineDisplay())) {
		// A cell view is passed over, so the climb goes on to its row, row group or table.
		if (nodeView instanceof TableCellView) {
		    // Cell -> Row -> RowGroup -> Table.
		} else {
		    // Not a Cell.
		    selectedElement = commonAncestor;
		    break;
		}
	    }

	    commonAncestor = commonAncestor.getParentElement();
	}

	return selectedElement != null;
    }

    /**
     * y is relative to gc and is shifted by each child's top before recursing; x plays no part in
     * the search.
     */
    private static final void findGadgetsIntersecting(GadgetContainer gc,
	int y, GadgetListImpl result)
    {
	if (y < 0  || y >= gc.height) {
	    return;
	}

	int size = result.size;
	Gadget[] children = gc.getChildren();

	for (int i=0; i<children.length; ++i) {
	    Gadget g = children[i];

	    if (y >= g.y && y < (g.y + g.height)) {
		if (g instanceof GadgetContainer) {
		    findGadgetsIntersecting((GadgetContainer) g,
			y - g.y, result);
		} else {
		    result.appendGadget(g);
		}
	    }
	}

	// A container with no children at y adds itself, so blank areas still yield an element.
	if (result.size == size) {
	    result.appendGadget(gc);
	}
    }

    protected Object doExecuteCommand(DocumentView dv, 
	String gesture, int x, int y)
    {
	dv.selectNode(selectedElement);
	// Cleared after use, so each execute needs a fresh prepare.
	selectedElement = null;

	if ("orParent".equals(gesture)) {
	    lastGadget = dv;
	    lastX = x;
	    lastY = y;
	}

	return null;
    }
}
