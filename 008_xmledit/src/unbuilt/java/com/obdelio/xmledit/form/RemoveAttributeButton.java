/*
 * Builds a button that removes one attribute from the styled element. It reads the attribute name
 * from the style parameters and, if check-required is set, drops the button when the document type
 * declares that attribute required. The inherited builder creates the button, then the
 * removeAttribute command and a default icon are filled in where the parameters gave none.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.AttributeType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;

public class RemoveAttributeButton extends CommandButton {
    public RemoveAttributeButton() {
    }

    public Gadget createGadget(
    StyledElementView view, int flags, 
    Style style, StyleValue[] parameters,
    StyledViewFactory factory) {
	Element context = view.getElement();
	Name attributeName = null;

	// Returns no gadget if a name entry before "attribute" is not of type 2, or if the attribute
	// name cannot be resolved; the first "attribute" pair wins.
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
		
		if (attributeName == null) {
		    return null;
		}

		break;
	    }
	}

	// With check-required, no button is created for a required
	// attribute.

	if (attributeName != null) {
	    for (int i = 0, n = parameters.length/2*2; i < n; i += 2) {
		StyleValue name = parameters[i];

		if ("check-required".equals(name.string)) {
		    StyleValue value = parameters[i + 1];		    
		    // getAttributeType fills required[0]; the button is suppressed only when the type is
		    // found and marked required.
		    if (value.booleanValue(context, false)) {
			boolean[] required = new boolean[1];
			
			AttributeType attribute = 
			    DocumentTypeUtil.getAttributeType(
				context, attributeName, required);
			
			if (attribute != null && required[0]) {
			    return null;
			}

			break;
		    }
		}
	    }
	}
	
	ButtonBaseVP button = (ButtonBaseVP)super.createGadget(
	    view, flags, style, parameters, factory);

	// A command or menu from the parameters takes precedence; without one, an attribute name is
	// needed for the default command.
	if (!button.hasCommand() && !button.hasMenuSpec()) {
	    if (attributeName == null) {
		return null;
	    }

	    button.setCommand(Commands.getCommand("removeAttribute"));
	    button.setCommandParameter(attributeName.toString());
	}

	// Fallback icon tinted with the button's style color, used only when the button has neither
	// text nor icon.
	if (!button.hasText() && !button.hasIcon()) {
	    button.setIcon(Icon.get(31, button.getStyle().color));
	}

	return button;
    }
}
