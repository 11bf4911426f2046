/*
 * Paragraph text that is itself the view of a text node, so one object is both gadget and
 * NodeView. Listing gadgets asks the enclosing Paragraph for the gadgets it holds for this text,
 * or yields the view alone when it is not inside a paragraph. Character insertions and deletions
 * are forwarded to the parent, which must be a Paragraph.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.GadgetList;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.TextNodeView;

public class ParagraphTextView extends ParagraphTextViewPart
    implements TextNodeView
{
    // -----------------------------------------------------------------------
    // Construction
    // -----------------------------------------------------------------------

    public ParagraphTextView(Style style, TextNode text) {
        super(style, text); 
    }

    // -----------------------------------------------------------------------
    // NodeView 
    // -----------------------------------------------------------------------

    public Node getModel() {
        return (Node) text;
    }

    public void getGadgets(GadgetList result, int docListenerClassId) {
        getTextGadgets(result, docListenerClassId);
    }

    public void detachingFromModel(Document doc, int classId) {
        // Nothing to do
    }

    // ------------------------------------------------------------------------
    // TextNodeView
    // ------------------------------------------------------------------------

    public TextNode getTextNode() {
        return (TextNode) text;
    }

    public void getTextGadgets(GadgetList result, int docListenerClassId) {
        if (parent instanceof Paragraph) {
            ((Paragraph) parent).getParagraphTexts(text, result);
        } else {
            result.appendGadget(this);
        }
    }

    public boolean acceptsControlChar(char ch) {
        switch (ch) {
        case '\t':
        case '\n':
            // Tab and newline are accepted only when the style's whiteSpace is 1; every other
            // control character is refused.
            return (style.whiteSpace == 1);
        }

        return false;
    }

    /**
     * The view must already be placed in a paragraph, since the parent is cast without a check.
     */
    public void charInserted(char ch, int offset) {
        ((Paragraph) parent).charInserted(ch, text, offset);
    }

    public void charDeleted(char ch, int offset) {
        ((Paragraph) parent).charDeleted(ch, text, offset);
    }

    public NodeView getView() {
        return this;
    }

    public TextNodeView getTextNodeView() {
        return this;
    }
}
