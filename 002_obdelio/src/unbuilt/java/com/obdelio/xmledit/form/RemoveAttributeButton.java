/*
 * Builds the button that removes one attribute of the viewed element, configured by key/value
 * style parameters. The "attribute" key names the attribute. With "check-required" true, no button
 * is made when the attribute must be given and has no default. The button comes from the inherited
 * createGadget. If the parameters set neither a command nor a menu, it gets the "removeAttribute"
 * command with the attribute name as its parameter. Without text or icon it shows a minus icon.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class RemoveAttributeButton extends CommandButton
{
    public RemoveAttributeButton()
    {}

    public Gadget createGadget(StyledElementView viewport, 
                               StyledElementViewPart.Role role, 
                               Style style, 
                               StyleValue[] parameters,
                               StyledViewFactory factory)
    {
        Element element = viewport.getElement();

        Name attrName = null;
        
        // --------------------------------------------------

        int nPara = (parameters.length/2)*2; // just in case...

        // Parameters are read as key/value pairs; nPara drops a trailing unpaired value, so
        // parameters[i + 1] is always in range.
        for (int i = 0; i < nPara; i += 2)
        {
            StyleValue key = parameters[i];

            // Any key that is not an identifier rejects the whole parameter list, so no button is
            // made.
            if (key.type != StyleValue.Type.IDENTIFIER)
                return null;

            if ("attribute".equals(key.string)) {
                attrName = parameters[i + 1].nameValue(element,
                                                       factory.getStyleSheet());
                // An "attribute" value that does not resolve to a name also means no button; the
                // first "attribute" key wins because of the break.
                if (attrName == null)                
                    return null;
                
                break;
            }
        }

        // --------------------------------------------------

        if (attrName != null) {
            // This second pass over the same pairs runs only once a name is known; its keys were
            // already checked to be identifiers.
            for (int i = 0; i < nPara; i += 2) {
                StyleValue key = parameters[i];
                
                if ("check-required".equals(key.string) && 
                    parameters[i + 1].booleanValue(element, false))
                {
                    // One-element array used as an out-parameter that getAttributeType fills.
                    boolean[] unspecifiedNAD = new boolean[1];
                    AttributeType attrType = 
                        DocumentTypeUtil.getAttributeType(element, attrName, unspecifiedNAD);

                    if (attrType != null && unspecifiedNAD[0])
                        // required and have no fixed or default value.
                        return null;

                    break;
                }
            }
        }

        // --------------------------------------------------

        ButtonBaseVP button = (ButtonBaseVP)
            super.createGadget(viewport, role, style, parameters, factory);

        // A command or menu given in the style takes priority; only without both is the default
        // remove command installed, and then only if an attribute name was found.
        if (!button.hasCommand() && !button.hasMenuSpec()) {
            if (attrName != null) {
                button.setCommand(Commands.getCommand("removeAttribute"));
                button.setCommandParameter(attrName.toString());
            } else
                return null;
        }

        // The minus icon is drawn in the button style's color.
        if (!button.hasText() && !button.hasIcon())
            button.setIcon(Icon.get(Icon.Id.MINUS, button.getStyle().color));

        return button;
    }
}
