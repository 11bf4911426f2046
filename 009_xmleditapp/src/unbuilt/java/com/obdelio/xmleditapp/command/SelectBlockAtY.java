/*
 * Picks the element to select for a horizontal line at a given y in a styled document view. It
 * gathers every leaf gadget crossing that line and reduces their elements to one common ancestor.
 * It then climbs to the nearest ancestor shown as a non-inline paragraph, row, row group or table
 * that is not a table cell. With the "orParent" parameter, repeating the command at the same
 * gadget and point selects the parent of the current selection, so each repeat climbs one level;
 * prepareCommand must succeed before executeCommand, which consumes the chosen element.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.styledview.InlineOrBlockView;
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

public class SelectBlockAtY implements Command
{
    public SelectBlockAtY() {
    }

    public boolean prepareCommand(Gadget source, String param, 
				  int x, int y) {
	selectedElement = null;

	// Only a repeat of the last executed "orParent" call matches here, and lastGadget stays set on
	// this path, so a further call at the same point climbs again.
	if ("orParent".equals(param) &&
	    source == lastGadget && x == lastX && y == lastY) {
	    DocumentView dview = (DocumentView) source;

	    Element elem = dview.getSelectedElement(false);

	    if (elem != null) {
		elem = elem.getParentElement();

		if (elem != null) {
		    this.selectedElement = elem;
		    return true;
		}
	    }
	}

	// Any other call forgets the last point, so the next "orParent" call starts from a fresh hit
	// test.
	lastGadget = null;
	lastX = lastY = Integer.MIN_VALUE;

	if (! (source instanceof StyledDocumentView))
	    return false;

	StyledDocumentView dview = (StyledDocumentView) source;

	Element elem = null;

	try {
	    // x is ignored, so the whole row at y is hit-tested.
	    findGadgetsIntersecting(dview, y, gadgetList);

	    for (int k = 0; k < gadgetList.size; ++k) {
		Gadget gadget = gadgetList.list[k];

		if (gadget instanceof NodeViewPart) {
		    NodeView view = ((NodeViewPart) gadget).getView();

		    Node node = view.getModel();
		    Element e = (node instanceof Element) ? 
			(Element) node : node.getParentElement();

		    if (e != null) {
			if (elem == null) {
			    elem = e;
			} else {
			    // Folding each new element in keeps elem as the deepest element found so far that
			    // contains every hit.
			    if (elem != e) {
				// Look for the nearest common ancestor.
				node = elem.findCommonAncestor(e);

				if (node != null && node instanceof Element)
				    elem = (Element) node;
			    }
			}
		    }
		}
	    }

	} finally {
	    // The list is a reused field, emptied here even on an exception so the next call starts
	    // with it empty.
	    gadgetList.removeAll();
	}

	// Climbs from the common ancestor; if no ancestor qualifies, selectedElement stays null and
	// the command is not prepared.
	for (; elem != null; elem = elem.getParentElement()) {
	    NodeView view = dview.getNodeView(elem);

	    if (view != null &&
		(view instanceof ParagraphView ||
		 view instanceof RowView ||
		 view instanceof RowGroupView ||
		 view instanceof TableView) &&
		! ((InlineOrBlockView) view).isInlineView() &&
		! (view instanceof TableCellView)) {
		this.selectedElement = elem;
		break;
	    }
	}

	return (selectedElement != null);
    }

    public Object executeCommand(Gadget source, String param, 
				 int x, int y) {
	StyledDocumentView dview = (StyledDocumentView) source;
	dview.selectNode(selectedElement);
	selectedElement = null;

	// Recording the point lets the next call at the same spot take the parent branch.
	if ("orParent".equals(param)) {
	    lastGadget = source;
	    lastX = x;
	    lastY = y;
	}

	return null;
    }

    /**
     * targetY is relative to container. E.g. a child at y=20 with height 30 covers 20..49, so
     * targetY 25 recurses with 5 in the child's coordinates. A y outside the container adds
     * nothing.
     */
    private static final void 
    findGadgetsIntersecting(GadgetContainer container, int targetY,
			    GadgetListImpl list) {
	if (targetY < 0 || targetY >= container.height)
	    return;

	// The size before scanning tells whether the children added anything; a nested container that
	// appended itself counts as a hit.
	int oldLength = list.size;

	Gadget[] gadgets = container.getChildren();

	for (int k = 0; k < gadgets.length; ++k) {
	    Gadget gadget = gadgets[k];

	    if (targetY >= gadget.y && targetY < gadget.y + gadget.height) {
		if (gadget instanceof GadgetContainer) {
		    findGadgetsIntersecting((GadgetContainer) gadget,
					    targetY - gadget.y,
					    list);
		} else {
		    list.appendGadget(gadget);
		}
	    }
	}

	if (list.size == oldLength) {
	    // No child found at targetY: use the container itself.
	    list.appendGadget(container);
	}
    }

    /**
     * Gadget and point of the last executed "orParent" call; MIN_VALUE marks that there is none.
     */
    private Gadget lastGadget = null;
    private int lastX = Integer.MIN_VALUE;
    private int lastY = Integer.MIN_VALUE;

    private Element selectedElement;
    private GadgetListImpl gadgetList = new GadgetListImpl();
}
