/*
 * Labeled item gadget acting as one part of a styled element view. It keeps the owning view and
 * the role it plays, stored as a byte, and returns them through the view-part accessors. Detaching
 * from the model does nothing.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.styledgadget.LabeledItem;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

public class LabeledItemVP extends LabeledItem
    implements StyledElementViewPart
{
    private StyledElementView view;
    private byte role;

    public LabeledItemVP(Style style, StyledElementView view, int role) {
        super(style);
        this.view = view;
        this.role = (byte) role;
    }

    public NodeView getView() {
        return view;
    }

    public ElementView getElementView() {
        return view;
    }

    public StyledElementView getStyledElementView() {
        return view;
    }

    public int getRole() {
        return role;
    }

    public void detachingViewFromModel(Document doc, int classId) {
        // Nothing to do
    }
}
