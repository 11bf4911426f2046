/*
 * Builds a button whose view is a ReplaceButtonVP, and gives it a default icon tinted with its
 * style color when the parameters supply neither text nor icon.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class ReplaceButton extends CommandButton {
    public ReplaceButton() {
    }

    public Gadget createGadget(
    StyledElementView view, int flags, 
    Style style, StyleValue[] parameters,
    StyledViewFactory factory) {
	ButtonBaseVP button = (ButtonBaseVP)super.createGadget(
	    view, flags, style, parameters, factory);

	if (!button.hasText() && !button.hasIcon()) {
	    button.setIcon(Icon.get(23, button.getStyle().color));
	}
	
	return button;
    }

    /**
     * Supplies the button view type for this factory.
     */
    protected ButtonBaseVP createButton(
    Style style, StyledElementView view, int flags) {
	return new ReplaceButtonVP(style, view, flags);
    }
}
