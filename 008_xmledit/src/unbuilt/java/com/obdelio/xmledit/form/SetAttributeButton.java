/*
 * Builds a button that sets one attribute of the styled element from a menu of values.
 * createGadget parses the attribute name and the unset-attribute flag into fields. createButton
 * hands them to a new SetAttributeButtonVP and then clears them, so the fields only carry values
 * from one call to the other.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;

public class SetAttributeButton extends CommandButton {
    private Name attributeName;
    private boolean unsetAttribute;

    public SetAttributeButton() {
	this.attributeName = null;
	this.unsetAttribute = false;
    }

    public Gadget createGadget(
    StyledElementView view, int flags,
    Style style, StyleValue[] parameters,
    StyledViewFactory factory) {
	Element context = view.getElement();
	attributeName = null;
	unsetAttribute = false;

	// A later "attribute" pair overwrites an earlier one, and any name entry not of type 2 cancels
	// the gadget.
	for (int i = 0, n = parameters.length/2*2; i < n; i += 2) {
	    StyleValue p = parameters[i];

	    if (p.type != 2) {
		return null;
	    }
	    
	    String pname = p.string;
	    StyleValue pvalue = parameters[i + 1];	    

	    if ("attribute".equals(pname)) {
		attributeName = pvalue.nameValue(
		    context, factory.getStyleSheet());
	    } else if ("unset-attribute".equals(pname)) {
		unsetAttribute = pvalue.booleanValue(context, false);
	    }
	}

	// No gadget is built without a resolvable attribute name.
	if (attributeName == null) {
	    return null;
	}
	
	ButtonBaseVP button;

	button = (ButtonBaseVP)super.createGadget(
	    view, flags, style, parameters, factory);

	if (!button.hasText() && !button.hasIcon()) {
	    button.setIcon(Icon.get(17, button.getStyle().color));
	}
	
	return button;
    }

    protected ButtonBaseVP createButton(
    Style style, StyledElementView view, int flags) {
	ButtonBaseVP button = new SetAttributeButtonVP(
	    style, view, flags, attributeName, unsetAttribute);

	attributeName = null;
	unsetAttribute = false;

	return button;
    }
}
