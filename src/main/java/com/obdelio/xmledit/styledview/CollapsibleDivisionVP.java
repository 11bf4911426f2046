/*
 * Collapsible division that belongs to a StyledElementView and records its part role. Whenever its
 * collapsed flag changes, it collects the view's gadgets and tells every ToggleCollapsed that acts
 * as the same view's start or end label to re-read the state and repaint. This keeps the arrows in
 * step with the division without waiting for a layout pass.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetListImpl;
import com.obdelio.xmledit.styledgadget.CollapsibleDivision;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.ToggleCollapsed;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

public class CollapsibleDivisionVP extends CollapsibleDivision
    implements StyledElementViewPart
{
    private StyledElementView view;
    private Role role;

    public CollapsibleDivisionVP(Style style, StyledElementView view,
                                 Role role)
    {
        super(style);

        this.view = view;
        this.role = role;
    }

    public NodeView getView()
    {
        return view;
    }

    public ElementView getElementView()
    {
        return view;
    }

    public StyledElementView getStyledElementView()
    {
        return view;
    }

    public Role getRole()
    {
        return role;
    }

    public void detachingViewFromModel(Document document, int listenerIndex)
    {
    }

    public String toString()
    {
        return "CollapsibleDivisionVP_" + view.getElement();
    }

    //----------------------------------------------------------------------

    public void setCollapsed(boolean collapsed)
    {
        // The superclass state is set first, so the toggles read the new value in updateState.
        super.setCollapsed(collapsed);

        // The gadgets are gathered for this view's own listener index in the model.
        int modelIndex = view.getModel().indexOfDocumentListenerData(view);
        GadgetListImpl list = new GadgetListImpl();
        view.getGadgets(list, modelIndex);

        int size = list.size;
        Gadget[] gadgets = list.list;
        for (int i = 0; i < size; ++i) {
            updateToggleCollapsed(gadgets[i]);
        }        
    }

    private void updateToggleCollapsed(Gadget gadget)
    {
        // Gadgets of other views are skipped, and the descent stops at them, so nested elements'
        // toggles are left alone.
        if (!(gadget instanceof StyledElementViewPart)) {
            return;
        }
        StyledElementViewPart vp = (StyledElementViewPart) gadget; 
        if (vp.getView() != view) {
            return;
        }

        // A toggle used in any role other than START_LABEL or END_LABEL is not updated.
        if (gadget instanceof ToggleCollapsed) {
            switch (vp.getRole()) {
            case START_LABEL:
            case END_LABEL:
                ((ToggleCollapsed) gadget).updateState(this);
                gadget.repaint(false);
                break;
            }
        } else if (gadget instanceof GadgetContainer) {
            Gadget[] children = ((GadgetContainer) gadget).getChildren();
            for (int i = 0; i < children.length; ++i) {
                updateToggleCollapsed(children[i]);
            }
        }
    }
}
