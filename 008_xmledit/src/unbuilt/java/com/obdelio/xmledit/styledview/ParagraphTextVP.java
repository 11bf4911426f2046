/*
 * Paragraph text gadget acting as one part of a styled element view, as used for inline labels. It
 * keeps the owning view and its role, stored as a byte. Text comes either as a string, which is
 * wrapped in a ParagraphText.Access, or as an existing TextAccess. Detaching from the model does
 * nothing.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.TextAccess;
import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

public class ParagraphTextVP extends ParagraphText
    implements StyledElementViewPart
{
    private StyledElementView view;
    private byte role;

    public ParagraphTextVP(Style style, String text, 
                           StyledElementView view, int role) {
        this(style, new ParagraphText.Access(text), view, role);
    }

    public ParagraphTextVP(Style style, TextAccess text, 
                           StyledElementView view, int role) {
        super(style, text);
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
