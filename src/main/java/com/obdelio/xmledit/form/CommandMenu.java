/*
 * A command button factory whose button pops down a menu built from the "labels" and "values"
 * entries of the style's key/value list. createGadget picks those two entries out of the list and
 * returns null when "values" is missing; otherwise it lets the parent build the button, and the
 * parent calls createButton, which hands the stored pair to a new CommandMenuVP and then clears
 * the fields. The fields therefore carry data between these two calls within one createGadget run.
 * Since neither key is built in for the parent, the parent also converts the whole list to a
 * style.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.StockImage;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class CommandMenu extends CommandButton
{
    public CommandMenu()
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
	view.getElement();

	// Reset so entries from an earlier call cannot leak into this one.
	this.values = null;
	this.labels = null;

	int npairs = (values.length/2) * 2;

	for (int i = 0; i < npairs; i += 2) {
	    StyleValue key = values[i];

	    if (key.type != StyleValue.Type.IDENTIFIER)
		return null;

	    // If a key repeats, its last occurrence wins.
	    if ("labels".equals(key.string)) {
		this.labels = values[i+1];
	    } else if ("values".equals(key.string)) {
		this.values = values[i+1];
	    }
	}

	// Without a "values" entry no gadget is built.
	if (this.values == null)
	    return null;

	ButtonBaseVP vp = (ButtonBaseVP)
	    super.createGadget(view, role, style, values, styledViewFactory);

	if (!vp.hasText() && !vp.hasIcon()) {
	    // The stock "pop-down" image is used only when no text or icon was given.
	    vp.setIcon(StockImage.get("pop-down", vp.getStyle().color));
	}

	return vp;
    }

    protected ButtonBaseVP createButton(Style style,
					StyledElementView view,
					StyledElementViewPart.Role role)
    {
	CommandMenuVP vp = new CommandMenuVP(style, view, role,
					     labels, values);
	// Cleared once handed over, so the factory keeps no reference after the button is built.
	labels = null;
	values = null;
	return vp;
    }

    // Variables.
    // ----------------------------------------

    private StyleValue labels;
    private StyleValue values;
}
