/*
 * Supplies a distinct look for remark processing instructions (target REMARK_TARGET) in the styled
 * view: the node's style is copied, its font becomes bold sans-serif at the original size, the
 * copy is shared through the factory and passed to a RemarkIndicatorTVP, and every other text node
 * gets null.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.GadgetFactory2;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.TextNodeView;

import java.awt.Font;

public final class RemarkIndicator
    implements GadgetFactory2
{
    public Gadget createGadget(TextNodeView tnv, Style style, StyleValue[] vv, 
			       StyledViewFactory factory)
    {
	TextNode textNode = tnv.getTextNode();

	if (textNode.getType() == Node.Type.PROCESSING_INSTRUCTION &&
	    Remark.REMARK_TARGET.equals(
		((ProcessingInstruction) textNode).getTarget())) {
	    // Copy first, so the incoming style stays as it was and only the copy's font changes.
	    Style cloned = style.copy();
	    cloned.font = factory.getFont("sans-serif", Font.BOLD, 
					  style.font.getSize());

	    Style shared = factory.shareStyle(cloned);
	    return new RemarkIndicatorTVP(shared, tnv);
	}

	return null;
    }
}
