/*
 * Builds a button that removes an attribute from the element. It reads the attribute name and an
 * optional check-required flag from name/value stylesheet parameters. It builds no button when the
 * attribute being removed is required. If the stylesheet gave the button neither a command nor a
 * menu, it is bound to removeAttribute with the attribute name as parameter. A button with no text
 * and no icon gets the stock "minus" icon.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.StockImage;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class RemoveAttributeButton extends CommandButton {
    public Gadget createGadget(StyledElementView elementView,
                               StyledElementViewPart.Role role, 
                               Style style,
                               StyleValue[] parameters, 
                               StyledViewFactory viewFactory) {
        Element element = elementView.getElement();
        Name attributeName = null;

        int n = (parameters.length/2)*2;
        // Only the first attribute pair counts. A name that is not an identifier, met before that
        // pair, or an attribute value that yields no name, means no button.
        for (int i = 0; i < n; i += 2) {
            StyleValue name = parameters[i];

            if (name.type != StyleValue.Type.IDENTIFIER) {
                return null;
            }

            if ("attribute".equals(name.string)) {
                attributeName = parameters[i+1].nameValue(element, 
                                                          viewFactory.
                                                          getStyleSheet());
                if (attributeName == null) {
                    return null;
                }
                break;
            }
        }

        if (attributeName != null) {
            // This second pass does not check the name's type. A false check-required pair is
            // passed over, so a later one may still apply; the first true one decides.
            for (int i = 0; i < n; i += 2) {
                StyleValue name = parameters[i];

                if ("check-required".equals(name.string)) {
                    boolean check = parameters[i+1].booleanValue(element, 
                                                                 false);
                    if (check) {
                        boolean[] required = new boolean[1];
                        AttributeType type = 
                            DocumentTypeUtil.getAttributeType(element,
                                                              attributeName,
                                                              required);
                        // The button is withheld only when the document type declares the
                        // attribute and marks it required. An undeclared attribute keeps the
                        // button.
                        if (type != null && required[0]) {
                            return null;
                        }

                        break;
                    }
                }
            }
        }

        ButtonBaseVP button = (ButtonBaseVP)
            super.createGadget(elementView, role, style, parameters, 
                               viewFactory);

        // With no attribute, a button is still built if the stylesheet gave it its own command or
        // menu.
        if (!button.hasCommand() && !button.hasMenuSpec()) {
            if (attributeName == null) {
                return null;
            } else {
                button.setCommand(Commands.getCommand("removeAttribute"));
                button.setCommandParameter(attributeName.toString());
            }
        }

        if (!button.hasText() && !button.hasIcon()) {
            button.setIcon(StockImage.get("minus", 
                                          button.getStyle().color));
        }

        return button;
    }
}
