/*
 * A view whose gadgets are added to an enclosing container's list instead of to a gadget of its
 * own. getGadgets emits start labels, then the children's gadgets or the custom-view gadgets, then
 * end labels. Adding and removing child gadgets is delegated to the nearest element, starting with
 * this one, whose view is a ContainerView.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

public abstract class GroupView extends ViewBase
{
    protected GroupView(Element element, Style style)
    {
	super(element, style);
    }

    public void getGadgets(GadgetList gadgets, int listenerIndex)
    {
	getStartLabelGadgets(gadgets);

	// A custom view supplies its own gadgets in place of the children's.
	if (isCustomView()) {
	    getCustomViewGadgets(gadgets);
	} else {
	    for (Node child = element.getFirstChild(); child != null; 
		child = child.getNextSibling()) {
		NodeView childView = (NodeView)
		    child.getDocumentListenerData(listenerIndex);
		// Children with no view for this listenerIndex contribute nothing.
		if (childView != null) {
		    childView.getGadgets(gadgets, listenerIndex);
		}
	    }
	}

	getEndLabelGadgets(gadgets);
    }

    public abstract void getStartLabelGadgets(GadgetList gadgets);

    public abstract void getCustomViewGadgets(GadgetList gadgets);

    public abstract void getEndLabelGadgets(GadgetList gadgets);

    public Gadget addChildViewGadgets(NodeView child, int listenerIndex)
    {
	StyledElementView container = findContainerView(element, listenerIndex);
	if (container == null) {
	    // Returns null when no container view is found, so nothing is added.
	    return null;
	}

	return container.addChildViewGadgets(child, listenerIndex);
    }

    public Gadget removeChildViewGadgets(NodeView child, int listenerIndex)
    {
	StyledElementView container = findContainerView(element, listenerIndex);
	if (container == null) {
	    return null;
	}

	// Returns null when no container view is found, so nothing is removed.
	return container.removeChildViewGadgets(child, listenerIndex);
    }

    private static final StyledElementView findContainerView(
	Element element, int listenerIndex)
    {
	// Starts at the element itself and gives up at the first element that has no view for this
	// listenerIndex.
	while (element != null) {
	    ElementView view = (ElementView) 
		element.getDocumentListenerData(listenerIndex);
	    if (view == null) {
		break;
	    }

	    if (view instanceof ContainerView) {
		// Assumes every ContainerView found here is also a StyledElementView.
		return (StyledElementView) view; // container
	    }

	    element = element.getParentElement(); // go up
	}

	return null;
    }
}
