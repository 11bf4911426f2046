/*
 * Gadget factory for styled views. For a text node view whose node is an "xxe-formula" processing
 * instruction, it builds a FormulaTVP. For any other node it returns null. Icon images are
 * resolved against the instruction's parent element and the matched style.
 */
package com.obdelio.xmleditapp.spreadsheet;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.form.FormUtil;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.GadgetFactory2;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.TextNodeView;

import java.awt.Image;

/**
 * Creates a FormulaTVP gadget for "xxe-formula" processing instructions.
 * When 5 style values are given, they are used as the gadget's icons.
 */
public final class Formula implements GadgetFactory2, Constants
{
    public Gadget createGadget( TextNodeView textNodeView, 
                                Style matchedStyle,
                                StyleValue[] styleValues, 
				StyledViewFactory factory)
    {
	TextNode node = textNodeView.getTextNode();

	if (!(node instanceof ProcessingInstruction &&
	      "xxe-formula".equals( ((ProcessingInstruction) node).getTarget())))
        {
	    return null;
	}

	Image[] icons = null;

	// Icons are attempted only when exactly five style values are given. In that case an
	// instruction with no parent element gets no gadget at all, and any other count of values is
	// ignored.
	if (styleValues.length == 5) {
	    Element element = node.getParentElement();
	    if (element == null)
		return null;

	    icons = new Image[ 5];

	    for (int i = 0; i < 5; ++i) {
		icons[ i] = FormUtil.styleValueToImage( styleValues[ i], 
		                                        element, matchedStyle);
		// Icon conversion is all-or-nothing. If one value cannot become an image, every icon is
		// dropped and setIcons is never called.
		if (icons[ i] == null) {
		    icons = null;
		    break;
		}
	    }
	}

	FormulaTVP gadget = new FormulaTVP( matchedStyle, textNodeView);
	if (icons != null)
	    gadget.setIcons( icons);

	return gadget;
    }
}
