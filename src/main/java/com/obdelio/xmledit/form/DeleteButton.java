/*
 * Command button that, unless the style says otherwise, runs the "delete" command with no
 * parameter and shows the stock delete icon, passing the style's color.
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

public class DeleteButton extends CommandButton
{
	public DeleteButton()
	{}

	/** Overridden. */
	@Override
	public Gadget createGadget(StyledElementView view, StyledElementViewPart.Role role, 
							   Style style, StyleValue[] parameters, StyledViewFactory viewFactory)
	{
		ButtonBaseVP gadget = (ButtonBaseVP)
			super.createGadget(view, role, style, parameters, viewFactory);

		// The default command is applied only when the style gives neither a command nor a menu,
		// so either one overrides it.
		if (!gadget.hasCommand() && !gadget.hasMenuSpec()) {
			gadget.setCommand(Commands.getCommand("delete"));
			gadget.setCommandParameter(null);
		}

		// The stock icon is used only when the button has neither text nor an icon of its own.
		if (!gadget.hasText() && !gadget.hasIcon()) {
			gadget.setIcon(StockImage.get("delete", gadget.getStyle().color));
		}

		return gadget;
	}
}
