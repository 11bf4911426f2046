/*
 * Command button for the "convert" command whose parts are ConvertButtonVPs. When the parameters
 * give neither text nor icon, it supplies a stock "convert" image tinted with the foreground
 * colour of the button's style.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.StockImage;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;

/**
 * A {@link CommandButton} which displays the menu of the "convert" command.
 */
public class ConvertButton extends CommandButton {

    public Gadget createGadget(StyledElementView view,
                               StyledElementViewPart.Role role,
                               Style style,
                               StyleValue[] parameters,
                               StyledViewFactory factory) {
        ButtonBaseVP vp = (ButtonBaseVP) super.createGadget(
                                               view, role, style,
                                               parameters, factory);

        // The null check is needed because the superclass returns null when a parameter name is
        // not an identifier.
        if (vp != null && !vp.hasText() && !vp.hasIcon()) {
            Color foreground = vp.getStyle().color;
            vp.setIcon(StockImage.get("convert", foreground));
        }

        return vp;
    }

    protected ButtonBaseVP createButton(Style style,
                                        StyledElementView view,
                                        StyledElementViewPart.Role role) {
        return new ConvertButtonVP(style, view, role);
    }
}
