/*
 * Ties a collapsible division to the styled element view that built it and to its role there, and
 * keeps that view's label toggles in step with it. Each time the collapsed state changes, the
 * setCollapsed override gathers the view's top-level gadgets and walks down through those
 * belonging to the same view, so toggle boxes placed outside the division still show the new
 * state.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.styledgadget.CollapsibleDivision;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.ToggleCollapsed;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.GadgetListImpl;
import com.obdelio.xmledit.view.NodeView;

/**
 * A CollapsibleDivision bound to a view part.
 */
public class CollapsibleDivisionVP extends CollapsibleDivision
    implements StyledElementViewPart
{
    private StyledElementView view;
    private byte role;

    public CollapsibleDivisionVP(Style style, StyledElementView view, int role)
    {
        super(style);

        this.view = view;
        // The role is kept as a byte; the label roles 2 and 4 fit, but a value above 127 would
        // wrap.
        this.role = (byte) role;
    }

    public NodeView getView()
    {
        return(view);
    }

    public ElementView getElementView()
    {
        return(view);
    }

    public StyledElementView getStyledElementView()
    {
        return(view);
    }

    public int getRole()
    {
        return(role);
    }

    public void detachingViewFromModel(Document doc, int docListenerIdx) {}

    public void setCollapsed(boolean collapsed)
    {
        super.setCollapsed(collapsed);

        // getGadgets needs the index under which this view listens to its document.
        int docListenerIdx = view.getModel().documentListenerIndex(view);

        GadgetListImpl list = new GadgetListImpl();
        view.getGadgets(list, docListenerIdx);

        int n = list.size;
        Gadget[] cache = list.list;
        for(int i = 0; i < n; ++i)
            updateToggleCollapsed(cache[i]);
    }

    // Refreshes the start/end label toggles belonging to this view.
    private void updateToggleCollapsed(Gadget gadget)
    {
        if(gadget instanceof StyledElementViewPart) {
            StyledElementViewPart elementVP = (StyledElementViewPart) gadget;

            // Only gadgets of this same view are examined or descended into; parts of nested
            // element views are left alone.
            if(elementVP.getView() == view) {
                if(gadget instanceof ToggleCollapsed) {
                    switch(elementVP.getRole()) {
                    // Roles 2 and 4 are the ones ContainerView.initView gives to start and end
                    // label content; the toggle is handed this division directly instead of
                    // searching its own parents for one.
                    case 2:
                    case 4:
                        ((ToggleCollapsed) gadget).updateState(this);
                        gadget.repaint();
                        break;
                    }
                } else if(gadget instanceof GadgetContainer) {
                    Gadget[] children = ((GadgetContainer) gadget).getChildren();
                    for(int i = 0; i < children.length; ++i)
                        updateToggleCollapsed(children[i]);
                } 
            }
        }
    }
}
