/*
 * View of a document text node that is also the paragraph text gadget showing it, so it returns
 * itself as both view and text node view. Character edits are forwarded to the enclosing Paragraph
 * together with the text node.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.TextNodeView;

/**
 * @exclude
 */
public class ParagraphTextView extends ParagraphTextViewPart
implements TextNodeView {

    public ParagraphTextView(Style style, TextNode text) {
        super(style, text);
    }

    @Override
    public Node getModel() {
        return (Node) text;
    }

    @Override
    public void getGadgets(GadgetList gadgets, int docListenerIndex) {
        getTextGadgets(gadgets, docListenerIndex);
    }

    @Override
    public void detachingFromModel(Document doc, int docListenerIndex) {
    }

    @Override
    public TextNode getTextNode() {
        return (TextNode) text;
    }

    @Override
    public void getTextGadgets(GadgetList gadgets, int docListenerIndex) {
        // Inside a Paragraph, the paragraph supplies the texts it holds for this text node;
        // otherwise this gadget alone is added.
        if (parent instanceof Paragraph) {
            ((Paragraph) parent).getParagraphTexts(text, gadgets);
        } else {
            gadgets.appendGadget(this);
        }
    }

    @Override
    public boolean acceptsControlChar(char ch) {
        // Tab and newline are accepted only under pre white-space; every other control character
        // is refused.
        switch (ch) {
        case '\t':
        case '\n':
            return (style.whiteSpace == Style.WhiteSpace.PRE);
        default:
            return false;
        }
    }

    @Override
    public void charInserted(char ch, int offset) {
        // parent must be a Paragraph here, or the cast fails.
        Paragraph para = (Paragraph) parent;
        para.charInserted(ch, text, offset);
    }

    @Override
    public void charDeleted(char ch, int offset) {
        Paragraph para = (Paragraph) parent;
        para.charDeleted(ch, text, offset);
    }

    @Override
    public NodeView getView() {
        return this;
    }

    @Override
    public TextNodeView getTextNodeView() {
        return this;
    }
}
