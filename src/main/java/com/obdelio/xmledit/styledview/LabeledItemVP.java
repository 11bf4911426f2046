/*
 * A labeled item gadget that also serves as a part of a styled element view, keeping the view that
 * created it and its role; every view accessor returns that same view.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.styledgadget.LabeledItem;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

/**
 * @exclude
 */
public class LabeledItemVP extends LabeledItem implements StyledElementViewPart {

    private StyledElementView view;
    private Role role;

    public LabeledItemVP(Style style, StyledElementView view, Role role) {
        super(style);
        this.view = view;
        this.role = role;
    }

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
    public Role getRole() {
        return role;
    }

    /**
     * Nothing to release when the view detaches from the document.
     */
    @Override
    public void detachingViewFromModel(Document doc, int docListenerIndex) {
    }

    @Override
    public String toString() {
        return "LabeledItemVP_"+view.getElement();
    }
}
