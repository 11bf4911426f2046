/*
 * A Paragraph gadget that serves as a text node's view and as its own view part, editable in
 * place. The constructor places one PseudoElementViewPart at child index 0. The text node is not
 * stored here but read back from that part each time it is needed. The text gadgets are the
 * paragraph's children. Character edits are forwarded, together with that node, to the inherited
 * Paragraph handlers. Newline and tab are accepted only under one whiteSpace style value.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewPart;

/**
 * @exclude
 */
public class PseudoElementView extends Paragraph
    implements TextNodeView, InlineOrBlockView, TextNodeViewPart
{
    private boolean isInline;

    // ---------------------------------------------------------------------
    // PseudoElementView
    // ---------------------------------------------------------------------

    public PseudoElementView(Style style, TextNode textNode, boolean isInline)
    {
        super(style);
        this.isInline = isInline;
        // getTextNode always casts children[0] to PseudoElementViewPart. Inserting any other
        // gadget ahead of this part would break that lookup.
        insertChild(0, new PseudoElementViewPart(style, textNode));
    }

    /**
     * From NodeView.getModel().
     */
    public Node getModel()
    {
        // Derived on each call from the first child, so it reflects whatever node that part holds.
        return getTextNode();
    }

    /**
     * From NodeView.getGadgets().
     */
    public void getGadgets(com.obdelio.xmledit.view.GadgetList gadgets, int role)
    {
        gadgets.appendGadget(this);
    }

    /**
     * From NodeView.detachingFromModel().
     */
    public void detachingFromModel(Document doc, int role)
    {
    }

    // ---------------------------------------------------------------------
    // TextNodeView
    // ---------------------------------------------------------------------

    /**
     * From TextNodeView.getTextNode().
     */
    public TextNode getTextNode()
    {
        // getTextAccess is cast to TextNode. If the part's text access is not a TextNode, this
        // throws a ClassCastException.
        return (TextNode) ((PseudoElementViewPart) children[0]).getTextAccess();
    }

    /**
     * From TextNodeView.getTextGadgets().
     */
    public void getTextGadgets(com.obdelio.xmledit.view.GadgetList gadgets, int role)
    {
        // Lists every child in order; with only the constructor's part, that is one gadget.
        for (int i = 0; i < children.length; ++i) {
            gadgets.appendGadget(children[i]);
        }
    }

    /**
     * From TextNodeView.acceptsControlChar().
     */
    public boolean acceptsControlChar(char x)
    {
	switch (x) {
	case '\n':
        case '\t':
            // For example, '\n' is accepted when whiteSpace is 1 and refused for any other value.
            // Characters other than newline and tab fall to the default and are always refused.
            return (style.whiteSpace == 1);

        default:
            return false;
	}
    }

    /**
     * From TextNodeView.charInserted().
     */
    public void charInserted(char x, int index)
    {
        // Passes the node looked up through the first child to the inherited three-argument
        // overload.
        charInserted(x, getTextNode(), index);
    }

    /**
     * From TextNodeView.charDeleted().
     */
    public void charDeleted(char x,int index)
    {
        charDeleted(x, getTextNode(), index);
    }

    // ---------------------------------------------------------------------
    // TextNodeViewPart
    // ---------------------------------------------------------------------

    /**
     * From TextNodeViewPart.getView().
     */
    public NodeView getView()
    {
        return this;
    }

    /**
     * From TextNodeViewPart.getTextNodeView().
     */
    public TextNodeView getTextNodeView()
    {
        return this;
    }

    // ---------------------------------------------------------------------
    // InlineOrBlockView
    // ---------------------------------------------------------------------

    public boolean isInlineView()
    {
        return isInline;
    }
}
