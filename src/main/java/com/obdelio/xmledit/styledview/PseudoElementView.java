/*
 * Shows a text node as a paragraph whose body is editable text. The constructor puts a
 * PseudoElementViewPart for the node at child index 0, and every text-node lookup reads it back
 * from there, so that child must stay first. The typing callbacks pass the node, with the
 * character and offset, to the three-argument charInserted and charDeleted. Tab and newline are
 * accepted only under white-space: pre.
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

public class PseudoElementView
	extends Paragraph
	implements TextNodeView, TextNodeViewPart, StyledView
{
	protected final boolean isInline;
	
	public PseudoElementView(Style style, TextNode textNode, boolean isInline) 
	{
		super(style);
		this.isInline = isInline;
		
		insertChild(0, new PseudoElementViewPart(style, textNode));	
	}

	// ------------------------------------------------------------------
	// NodeView
	// ------------------------------------------------------------------

	public Node getModel()
	{
		return getTextNode();
	}

	public void getGadgets(GadgetList gadgets, int listenerIndex)
	{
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
		return (TextNode) ((PseudoElementViewPart) children[0]).getTextAccess();
	}

	public void getTextGadgets(GadgetList gadgets, int listenerIndex)
	{
		// Each child is appended, so the text part is what gets reported as the text gadget.
		for (Gadget c : children) {
			gadgets.appendGadget(c);
		}
	}

	// ------------------------------------------------------------------
	// TextNodeViewPart
	// ------------------------------------------------------------------

	// PseudoElementView body can contain only text.
	public boolean acceptsControlChar(char ch)
	{
		switch( ch )
		{
		case '\t':	// Tab
		case '\n':	// Enter
			// For example, with white-space pre a tab is accepted. With any other value it returns
			// false, like every other control character.
			return (style.whiteSpace == Style.WhiteSpace.PRE);
		}
		
		return false;
	}
	
	public void charInserted(char ch, int offset)
	{
		charInserted(ch, getTextNode(), offset);	
	}

	public void charDeleted(char ch, int offset)
	{
		charDeleted(ch, getTextNode(), offset);	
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
