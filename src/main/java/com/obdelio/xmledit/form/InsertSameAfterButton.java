/*
 * Creates an insert-same-after button by adding defaults to the gadget that the superclass
 * returns. Unless the button already has a command or a menu spec, it gets the "insertNode"
 * command with the parameter "sameElementAfter". Unless it has text or an icon, it gets the stock
 * "insert-after" image in its style color; the button object itself comes from the inherited
 * CommandButton code.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.StockImage;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class InsertSameAfterButton extends CommandButton
{
    public InsertSameAfterButton()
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
	
	// A menu spec counts as an existing action, so such a button keeps its menu instead of getting
	// the default command.
	if (!button.hasCommand() && !button.hasMenuSpec()) {
	    button.setCommand(Commands.getCommand("insertNode"));
	    button.setCommandParameter("sameElementAfter");
	}

	// Existing text or an existing icon is kept; the same stock image as InsertAfterButton is
	// used.
	if (!button.hasText() && !button.hasIcon()) {
            button.setIcon(StockImage.get(
                "insert-after", button.getStyle().color));
	}

	return button;
    }
}
