/*
 * A paragraph text gadget owned by a styled element view, carrying the role it plays in that view.
 * It can be built from a plain string or from an existing TextAccess, and every view accessor
 * returns the owning view.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.TextAccess;
import com.obdelio.xml.doc.TextAccessImpl;
import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

/**
 * @exclude
 */
public class ParagraphTextVP extends ParagraphText implements StyledElementViewPart {

    private StyledElementView view;
    private Role role;

    public ParagraphTextVP(Style style, String text, StyledElementView view,
    Role role) {
        // A plain string is wrapped in a new TextAccessImpl and handed to the other constructor.
        this(style, new TextAccessImpl(text), view, role);
    }

    public ParagraphTextVP(Style style, TextAccess textAccess,
    StyledElementView view, Role role) {
        super(style, textAccess);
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
        return "ParagraphTextVP_"+view.getElement();
    }
}
