/*
 * Shows a text node as an outline row, acting as both its own node view and its own view part. It
 * adds only itself as a gadget, supplies no text gadgets, and refuses control characters.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;

public class TextNodeOutline extends Outline
    implements TextNodeView, TextNodeViewPart
{
    public TextNodeOutline(TextNode text, Outline.Settings settings)
    {
        super(settings);
        this.text = text;
    }

    protected Node getNode() { return text; }

    public Node getModel() { return text; }

    public void getGadgets(GadgetList gadgetList,
                           int maxDescendentCount)
    {
        gadgetList.appendGadget(this);
    }

    public void detachingFromModel(Document doc, int relation)
    {
    }

    public TextNode getTextNode() { return text; }

    public void getTextGadgets(GadgetList gadgetList,
                               int maxDescendentCount) {}

    public NodeView getView() { return this; }
    public TextNodeView getTextNodeView() { return this; }

    public boolean acceptsControlChar(char c) { return false; }

    /**
     * Only Text nodes with an auto label repaint, and only for edits within the first
     * TEXT_AUTO_LABEL_MAX_LENGTH characters. A repaint is enough because a Text row's width
     * doesn't depend on its content.
     */
    public void charInserted(char c, int offset)
    {
        if (text instanceof Text &&
            settings.autoLabel &&
            offset < TEXT_AUTO_LABEL_MAX_LENGTH) {
            repaint();
        }
    }

    public void charDeleted(char c, int offset)
    {
        if (text instanceof Text &&
            settings.autoLabel &&
            offset < TEXT_AUTO_LABEL_MAX_LENGTH) {
            repaint();
        }
    }

    // Privates.

    private TextNode text;
}
