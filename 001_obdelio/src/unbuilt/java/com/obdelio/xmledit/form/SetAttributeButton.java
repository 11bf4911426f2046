/*
 * Builds a button whose menu sets one attribute of the element. createGadget reads the attribute
 * name and the unset-attribute flag from name/value stylesheet parameters and stores them in
 * fields. createButton hands those fields to a new SetAttributeButtonVP and then resets them.
 * createGadget must therefore set the fields before createButton runs.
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

public class SetAttributeButton extends CommandButton {
    /**
     * Carries the parsed parameters from createGadget to createButton. They are null and false
     * between builds.
     */
    private Name attributeName;
    private boolean unsetAttribute;

    public Gadget createGadget(StyledElementView elementView,
                               StyledElementViewPart.Role role, 
                               Style style,
                               StyleValue[] parameters, 
                               StyledViewFactory viewFactory) {
        Element element = elementView.getElement();
        attributeName = null;
        unsetAttribute = false;

        // Pairs are read in order. A trailing unpaired parameter is ignored, and a later repeat of
        // a name overrides an earlier one.
        int n = (parameters.length/2)*2;
        for (int i = 0; i < n; i += 2) {
            StyleValue name = parameters[i];

            // A name that is not an identifier rejects the whole button instead of skipping the
            // pair.
            if (name.type != StyleValue.Type.IDENTIFIER) {
                return null;
            }

            if ("attribute".equals(name.string)) {
                attributeName = parameters[i+1].nameValue(element, 
                                                          viewFactory.
                                                          getStyleSheet());
            } else if ("unset-attribute".equals(name.string)) {
                unsetAttribute = parameters[i+1].booleanValue(element, false);
            }
        }

        // Without an attribute parameter, no button is built.
        if (attributeName == null) {
            return null;
        }
            
        ButtonBaseVP button = (ButtonBaseVP)
            super.createGadget(elementView, role, style, parameters, 
                               viewFactory);

        // Falls back to the stock "pop-down" icon, tinted with the style color, only when the
        // button has neither text nor an icon.
        if (!button.hasText() && !button.hasIcon()) {
            button.setIcon(StockImage.get("pop-down", 
                                          button.getStyle().color));
        }

        return button;
    }

    protected ButtonBaseVP createButton(Style style,
                                        StyledElementView elementView, 
                                        StyledElementViewPart.Role role) {
        SetAttributeButtonVP button = 
            new SetAttributeButtonVP(style, elementView, role, 
                                     attributeName, unsetAttribute);
        // Clearing the fields keeps one button's parameters from carrying over into the next
        // build.
        attributeName = null;
        unsetAttribute = false;

        return button;
    }
}
