/*
 * Base for views of an element whose gadgets are collected in three steps. First come the start
 * label gadgets, then either each child node's view gadgets or the view's own custom gadgets, then
 * the end label gadgets. Subclasses supply the label and custom lists, while child views are read
 * from each child's document listener data for the given view class. Adding or removing a child's
 * gadgets is not done here but passed to the nearest ContainerView found by walking up the
 * element's ancestors.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.GadgetList;
import com.obdelio.xmledit.view.NodeView;

public abstract class GroupView extends ViewBase
{
    protected GroupView(Element element, Style style) {
        super(element, style);
    }

    // ------------------------------------------------------------------------
    // Gadgets public API -- see Gadget also
    // ------------------------------------------------------------------------

    public void getGadgets(GadgetList gadgets, int viewClassId) {
        getStartLabelGadgets(gadgets);

        if (!isCustomView()) {
            // Children without a view for this class contribute nothing, and a custom view
            // replaces the children's gadgets entirely.
            Node child = element.getFirstChild();
        
            while (child != null) {
                NodeView childView =  
                         (NodeView) child.getDocumentListenerData(viewClassId);

                if (childView != null) {
                    childView.getGadgets(gadgets, viewClassId);
                }

                child = child.getNextSibling();
            }
        } else {
            getCustomViewGadgets(gadgets);
        }
            
        getEndLabelGadgets(gadgets);
    }

    public abstract void getStartLabelGadgets(GadgetList result);

    public abstract void getCustomViewGadgets(GadgetList result);

    public abstract void getEndLabelGadgets(GadgetList result);

    public Gadget addChildViewGadgets(NodeView addedView, int view) {
        // Null when no container view is found, in which case nothing is added.
        ContainerView containerView = findContainerView(element, view);
        if (containerView == null) {
            return null;
        }

        return containerView.addChildViewGadgets(addedView, view);
    }

    public Gadget removeChildViewGadgets(NodeView removedView, int view) {
        ContainerView containerView = findContainerView(element, view);
        if (containerView == null) {
            return null;
        }

        return containerView.removeChildViewGadgets(removedView, view);
    }

    /**
     * Starts at current itself, not its parent. Returns null at the first element that has no view
     * for this class or after passing the root, so a container above a view-less element is never
     * reached.
     */
    private static final ContainerView findContainerView(Element current,
        int view)
    {
        while (current != null) {
            ElementView currentView = 
                (ElementView) current.getDocumentListenerData(view);
            if (currentView == null) {
                return null;
            }

            if (currentView instanceof ContainerView) {
                return (ContainerView) currentView;
            }

            current = current.getParentElement();
        }

        return null;
    }
}
