/*
 * Paragraph text for a document text node that finds its view through the enclosing Paragraph. The
 * first paragraph text that paragraph holds for the same text node is taken as the text node view.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.TextNodeView;

/**
 * @exclude
 */
public class ParagraphTextViewPart extends TextNodeViewTextBase {

    @Override
    public ParagraphText copy() {
        // The copy shares style, text node and parent, so it resolves to the same view.
        ParagraphTextViewPart copy =
            new ParagraphTextViewPart(style, (TextNode) text);
        copy.parent = parent;
        return copy;
    }

    public ParagraphTextViewPart(Style style, TextNode text) {
        super(style, text);
    }

    @Override
    public NodeView getView() {
        return getTextNodeView();
    }

    @Override
    public TextNodeView getTextNodeView() {
        return (TextNodeView) ((Paragraph) parent).getFirstParagraphText(text);
    }
}
