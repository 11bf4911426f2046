/*
 * Builds, from the stylesheet, a button that opens the document view's replace menu. CommandButton
 * builds the gadget, and ReplaceButtonVP is supplied as the button type. A button given neither
 * text nor an icon falls back to the stock "replace" icon.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.StockImage;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class ReplaceButton extends CommandButton {
    public Gadget createGadget(StyledElementView elementView, 
                               StyledElementViewPart.Role role, 
                               Style style,
                               StyleValue[] parameters, 
                               StyledViewFactory viewFactory) {

        ButtonBaseVP button = (ButtonBaseVP)
            super.createGadget(elementView, role, style, parameters, 
                               viewFactory);

        // The stock icon is tinted with the button style's color and is used only on a button that
        // would otherwise be blank.
        if (!button.hasText() && !button.hasIcon()) {
            button.setIcon(StockImage.get("replace", 
                                          button.getStyle().color));
        }

        return button;
    }

    /**
     * ReplaceButtonVP computes its menu from the replace command each time.
     */
    protected ButtonBaseVP createButton(Style style,
                                        StyledElementView elementView, 
                                        StyledElementViewPart.Role role) {
        return new ReplaceButtonVP(style, elementView, role);
    }
}
