/*
 * A paragraph text gadget built from a plain string and tied to a text node view, which it reports
 * both as its view and as its text node view.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.TextAccessImpl;
import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewPart;

/**
 * @exclude
 */
public class ParagraphTextTVP extends ParagraphText implements TextNodeViewPart {

    private TextNodeView view;

    public ParagraphTextTVP(Style style, String text, TextNodeView view) {
        // The string is wrapped in a new TextAccessImpl rather than taken from a document text
        // node.
        super(style, new TextAccessImpl(text));
        this.view = view;
    }

    @Override
    public NodeView getView() {
        return view;
    }

    @Override
    public TextNodeView getTextNodeView() {
        return view;
    }

    @Override
    public String toString() {
        return "ParagraphTextTVP_"+view.getModel();
    }
}
