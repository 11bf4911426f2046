/*
 * Creates an insert-before button gadget for a styled element view and gives it a default look.
 * createGadget takes the button from the superclass and, only when it has neither text nor an
 * icon, assigns the stock "insert-before" image tinted with the button's style color. createButton
 * supplies an InsertBeforeButtonVP as the button object.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.StockImage;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class InsertBeforeButton extends CommandButton
{
    public InsertBeforeButton()
    {
    }

    //--------------------------------------------------------------------
    // Creation
    //--------------------------------------------------------------------

    public Gadget
	createGadget(
            StyledElementView view, StyledElementViewPart.Role role,
            Style style, StyleValue[] values,
            StyledViewFactory factory)
    {
	// The cast assumes the superclass returns a ButtonBaseVP; any other gadget causes a
	// ClassCastException.
	ButtonBaseVP button = (ButtonBaseVP)
	    super.createGadget(view, role, style, values, factory);
	
	// Existing text or an existing icon is kept; the stock image is only a default.
	if (!button.hasText() && !button.hasIcon()) {
            button.setIcon(StockImage.get(
                "insert-before", button.getStyle().color));
	}

	return button;
    }

    protected ButtonBaseVP 
        createButton(Style style, StyledElementView view,
                     StyledElementViewPart.Role role)
    {
	return new InsertBeforeButtonVP(style, view, role);
    }
}
