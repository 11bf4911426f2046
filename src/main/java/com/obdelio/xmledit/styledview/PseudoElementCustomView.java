/*
 * Acts as both the node view and the single view part for a text node shown through custom
 * content. initView builds nothing itself and only adopts the given children. The view offers
 * itself as its only gadget, adds no text gadgets and rejects all typing. Display is inline-block
 * or block according to the flag given at construction.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewPart;

public class PseudoElementCustomView
	extends Paragraph
	implements TextNodeView, TextNodeViewPart, StyledView
{
	protected final TextNode textNode;
	protected final boolean isInline;
	
	public PseudoElementCustomView(Style style, TextNode textNode, boolean isInline) 
	{
		super(style);
		this.textNode = textNode;
		this.isInline = isInline;
	}
	
	// ------------------------------------------------------------------

    public void initView(TextNodeViewPart[] children, StyledViewFactory factory)
	{
		// Don't create anything, just add the given children.

		for (TextNodeViewPart c : children) {
			// Children are added in array order, and each must be a Gadget.
			addChild((Gadget) c);
		}
	}

	// ------------------------------------------------------------------
	// NodeView
	// ------------------------------------------------------------------

	public Node getModel()
	{
		return textNode;
	}

	public void getGadgets(GadgetList gadgets, int listenerIndex)
	{
		// Only this paragraph is appended, not its children.
		gadgets.appendGadget(this);
	}

	public void detachingFromModel(Document document, int listenerIndex)
	{
	}
	
	// ------------------------------------------------------------------
	// TextNodeView
	// ------------------------------------------------------------------

	public TextNode getTextNode()
	{ 
		return textNode;
	}

	/**
	 * The list is left unchanged.
	 */
	public void getTextGadgets(GadgetList gadgets, int listenerIndex)
	{
		// Not sure to understand this method's contract...
		// It seems that getGadgets() is enough.
	}

	// ------------------------------------------------------------------
	// TextNodeViewPart
	// ------------------------------------------------------------------

	// PseudoElementCustomview body cannot contain text.
	public boolean acceptsControlChar(char ch)
	{
		// Every character, tab and newline included, is refused.
		return false;
	}
	
	/**
	 * Nothing is updated here, whatever the character or offset.
	 */
	public void charInserted(char ch, int offset)
	{
		// PseudoElementCustomview body cannot contain text.
	}

	public void charDeleted(char ch, int offset)
	{
		// PseudoElementCustomview body cannot contain text.
	}
	
	// ------------------------------------------------------------------
	// StyledView
	// ------------------------------------------------------------------

	public NodeView getView()
	{
		return this;
	}

	public TextNodeView getTextNodeView()
	{
		return this;
	}

	public Display getDisplay()
	{
		return (isInline ? Display.INLINE_BLOCK : Display.BLOCK);
	}
	
	public boolean isInlineDisplay()
	{
		return isInline;
	}

	public String getViewToolTip()
    {
        return null;
    }
}
