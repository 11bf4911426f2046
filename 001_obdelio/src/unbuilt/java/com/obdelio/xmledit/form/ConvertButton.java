/*
 * A CommandButton variant that reuses the parent's parsing of the style list but builds a
 * ConvertButtonVP through createButton. If the list gives the button neither text nor an icon, it
 * gets the stock "convert" image, fetched for the style's color.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.StockImage;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class ConvertButton extends CommandButton
{
    public ConvertButton()
    {
	super();
    }

    // Overriding
    // ----------------------------------------

    public Gadget createGadget(StyledElementView view,
			       StyledElementViewPart.Role role, Style style,
			       StyleValue[] values,
			       StyledViewFactory styledViewFactory)
    {
	ButtonBaseVP vp = (ButtonBaseVP)
	    super.createGadget(view, role, style, values, styledViewFactory);

	// Checked after every pair has been applied, so explicit text or an explicit icon always takes
	// precedence over the stock image.
	if (!vp.hasText() && !vp.hasIcon()) {
	    vp.setIcon(StockImage.get("convert", vp.getStyle().color));
	}

	return vp;
    }

    protected ButtonBaseVP 
    createButton(Style style, StyledElementView view,
		 StyledElementViewPart.Role role)
    {
	return new ConvertButtonVP(style, view, role);
    }
}
