/*
 * A collapsible division that is also a styled element view part, tying the gadget back to the
 * view that made it and to its role. When its collapsed state changes, it gets the view's index in
 * the model's document listener data and collects the gadgets the view returns for that index. It
 * then walks those gadgets recursively and refreshes every start or end label toggle that belongs
 * to the same view.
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

/**
 * @exclude
 */
public class CollapsibleDivisionVP extends CollapsibleDivision
    implements StyledElementViewPart {

    // Instance variables

    private StyledElementView view;
    private StyledElementViewPart.Role role;

    public CollapsibleDivisionVP(Style style,
                                 StyledElementView view,
                                 StyledElementViewPart.Role role) {
        super(style);

        this.view = view;
        this.role = role;
    }

    // Implementation of StyledElementViewPart.

    @Override
    public NodeView getView() {
        return view;
    }

    @Override
    public ElementView getElementView() {
        return view;
    }

    @Override
    public StyledElementView getStyledElementView() {
        return view;
    }

    @Override
    public StyledElementViewPart.Role getRole() {
        return role;
    }

    @Override
    public void detachingViewFromModel(Document document, int index) {
        // No-op
    }

    @Override
    public String toString() {
        return "CollapsibleDivisionVP_" + view.getElement();
    }

    // Tweak inherited from CollapsibleDivision.

    @Override
    public void setCollapsed(boolean collapsed) {
        // The inherited state is set first, so each toggle handed this division below sees the new
        // value.
        super.setCollapsed(collapsed);

        // This index picks which listener's gadgets getGadgets appends to the list.
        int index =
            view.getModel().indexOfDocumentListenerData(view);

        GadgetListImpl gl = new GadgetListImpl();
        view.getGadgets(gl, index);

        int count = gl.size;
        Gadget[] gadgets = gl.list;
        for (int i = 0; i < count; i++) {
            updateToggleCollapsed(gadgets[i]);
        }
    }

    /**
     * Gadgets that are not view parts of this view end the descent, including any children they
     * have. A toggle is refreshed only in a START_LABEL or END_LABEL role. A container that is a
     * part of this view is searched child by child.
     */
    private void updateToggleCollapsed(Gadget gadget) {
        if (!(gadget instanceof StyledElementViewPart)) {
            return;
        }
        
        StyledElementViewPart part = 
            (StyledElementViewPart) gadget;
        // Stopping at another view's gadgets keeps nested elements' toggles untouched.
        if (part.getView() != view) {
            return;
        }

        if (gadget instanceof ToggleCollapsed) {
            switch (part.getRole()) {
            case START_LABEL:
            case END_LABEL:
                ((ToggleCollapsed) gadget).updateState(this);
                // Repainted so the refreshed state becomes visible.
                gadget.repaint(false);
                break;
            default:
                break;
            }
        } else if (gadget instanceof GadgetContainer) {
            Gadget[] gadgets = 
                ((GadgetContainer) gadget).getChildren();

            for (Gadget gc : gadgets) {
                updateToggleCollapsed(gc);
            }
        }
    }
}
