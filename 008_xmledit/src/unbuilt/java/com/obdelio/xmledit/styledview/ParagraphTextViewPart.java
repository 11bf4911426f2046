/*
 * Paragraph text gadget showing a text node's text whose owning view is found through its
 * paragraph rather than stored. copy makes a new part with the same style and text that shares
 * this part's parent.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.TextNodeView;

public class ParagraphTextViewPart extends TextNodeViewTextBase
{
    // -----------------------------------------------------------------------
    // Construction
    // -----------------------------------------------------------------------

    public ParagraphText copy() {
        ParagraphText copy = new ParagraphTextViewPart(style, (TextNode) text);
        copy.parent = this.parent;
        return copy;
    }

    public ParagraphTextViewPart(Style style, TextNode text) {
        super(style, text);
    }

    // -----------------------------------------------------------------------
    // NodeViewPart
    // -----------------------------------------------------------------------

    public NodeView getView() {
        return getTextNodeView();
    }

    public TextNodeView getTextNodeView() {
        // Takes the first paragraph text the parent paragraph holds for the same text as the text
        // node view; the parent must be a Paragraph and that first gadget a TextNodeView.
        return (TextNodeView) 
               ((Paragraph) parent).getFirstParagraphText(text);
    }
}
