/*
 * A Paragraph gadget that serves as a text node's view and as its own view part. It keeps the text
 * node it was given and shows whatever parts initView adds. It reports itself as its only gadget
 * and reports no text gadgets. It refuses every control character and ignores character insertions
 * and deletions, so its display stays fixed while the node's text changes. Whether it counts as
 * inline or block is fixed by the constructor.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewPart;

/**
 * @exclude
 */
public class PseudoElementCustomView extends Paragraph
    implements TextNodeView, InlineOrBlockView, TextNodeViewPart
{
    /**
     * Used only to answer getModel and getTextNode. The children added in initView are not built
     * from it.
     */
    private TextNode textNode;
    private boolean isInline;

    // ---------------------------------------------------------------------
    // PseudoElementCustomView
    // ---------------------------------------------------------------------

    public PseudoElementCustomView(Style style, TextNode textNode, boolean isInline)
    {
        super(style);
        this.textNode = textNode;
        this.isInline = isInline;
    }

    /**
     * @param children A list of TextNodeViewPart.
     */
    public void initView(TextNodeViewPart[] children)
    {
        // Parts are appended in array order, which becomes their display order. Each element must
        // also be a Gadget, or the cast throws a ClassCastException.
        for (int i = 0; i < children.length; ++i) {
            addChild((Gadget) children[i]);
        }
    }

    /**
     * From NodeView.getModel().
     */
    public Node getModel()
    {
        return textNode;
    }

    /**
     * From NodeView.getGadgets().
     */
    public void getGadgets(com.obdelio.xmledit.view.GadgetList gadgets, int role)
    {
        // Only this paragraph is reported, not the parts inside it. ParagraphView therefore
        // inserts and removes the whole paragraph as one unit.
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
        return textNode;
    }

    /**
     * From TextNodeView.getTextGadgets().
     */
    public void getTextGadgets(com.obdelio.xmledit.view.GadgetList gadgets, int role)
    {
    }

    /**
     * From TextNodeView.acceptsControlChar().
     */
    public boolean acceptsControlChar(char x)
    {
        // Every character is refused here, including newline and tab.
        return false;
    }

    /**
     * From TextNodeView.charInserted().
     */
    public void charInserted(char x, int index)
    {
    }

    /**
     * From TextNodeView.charDeleted().
     */
    public void charDeleted(char x,int index)
    {
    }
    
    // ---------------------------------------------------------------------
    // TextNodeViewPart
    // ---------------------------------------------------------------------
    
    /**
     * From TextNodeViewPart.getView().
     */
    public NodeView getView()
    {
        // The gadget is its own part, so a part's view lookup lands on this same object.
        return this;
    }

    /**
     * From TextNodeViewPart.getTextNodeView().
     */
    public TextNodeView getTextNodeView()
    {
        return this;
    }

    // -----------------------------------------------------------------------

    public boolean isInlineView()
    {
        // ParagraphView's addChildViewGadgets treats a false result as a block and inserts it
        // beside paragraphs rather than inside one.
        return isInline;
    }
}
