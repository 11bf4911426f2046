/*
 * Creates a pop-down button that sets an attribute of the viewed element. createGadget reads the
 * "attribute" and "unset-attribute" style parameters into two fields and then builds the button
 * through the inherited createGadget. createButton hands those fields to the new
 * SetAttributeButtonVP and resets them. Because the fields carry values between these two calls,
 * one createGadget must finish before the next one starts on the same factory.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.StockImage;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class SetAttributeButton extends CommandButton
{
    // Transmitted from createGadget to createButton.
    private Name attributeName; 
    /**
     * Carries the "unset-attribute" value, false unless given.
     */
    private boolean unsetAttribute;

    public SetAttributeButton()
    {}

    public Gadget createGadget(StyledElementView view, 
                               StyledElementViewPart.Role role, 
                               Style style, 
                               StyleValue[] parameters,
                               StyledViewFactory factory)
    {
        Element element = view.getElement();

        // Reset first so nothing from a previous call leaks into this button.
        attributeName = null;
        unsetAttribute = false;

        // --------------------------------------------------

        int nPara = (parameters.length/2)*2; // just in case...

        for (int i = 0; i < nPara; i += 2) {
            StyleValue key = parameters[i];

            if (key.type != StyleValue.Type.IDENTIFIER)
                return null;

            // If "attribute" appears more than once, the last value wins, unlike the first-wins
            // rule of the remove button.
            if ("attribute".equals(key.string)) {
                attributeName = parameters[i + 1].nameValue(element, 
                                                            factory.getStyleSheet());
            } else if ("unset-attribute".equals(key.string)) {
                unsetAttribute = 
                    parameters[i + 1].booleanValue(element, false);
            }
        }

        // No button without a resolvable attribute name, which also covers an unresolvable name.
        if (attributeName == null)
            return null;

        // --------------------------------------------------

        ButtonBaseVP button = (ButtonBaseVP)
            super.createGadget(view, role, style, parameters, factory);

        if (!button.hasText() && !button.hasIcon())
            button.setIcon(StockImage.get("pop-down", button.getStyle().color));

        return button;
    }

    /**
     * Consumes the carried values and clears them, so a later button cannot reuse this attribute
     * name by accident.
     */
    protected ButtonBaseVP createButton(Style style, 
                                        StyledElementView view, 
                                        StyledElementViewPart.Role role)
    {
        SetAttributeButtonVP button = 
            new SetAttributeButtonVP(style, view, role,
                                     attributeName, unsetAttribute);

        attributeName = null;
        unsetAttribute = false;

        return button;
    }
}
