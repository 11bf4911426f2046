/*
 * Creates the style-driven button that offers the "replace" menu. The button object is a
 * ReplaceButtonVP, which builds the menu and runs the chosen replacement. A button with neither
 * text nor icon from the style gets the stock "replace" image in its style color.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.StockImage;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class ReplaceButton extends CommandButton
{
    public ReplaceButton()
    {}

    public Gadget createGadget(StyledElementView view, 
                               StyledElementViewPart.Role role, 
                               Style style, 
                               StyleValue[] parameters,
                               StyledViewFactory factory)
    {
        // The inherited createGadget does the parameter handling; only the default icon is added
        // here.
        ButtonBaseVP button = (ButtonBaseVP)
            super.createGadget(view, role, style, parameters, factory);

        if (!button.hasText() && !button.hasIcon())
            button.setIcon(StockImage.get("replace", button.getStyle().color));

        return button;
    }

    /**
     * Supplies ReplaceButtonVP as the concrete button instead of the inherited default.
     */
    protected ButtonBaseVP createButton(Style style, 
                                        StyledElementView view, 
                                        StyledElementViewPart.Role role)
    {
        return new ReplaceButtonVP(style, view, role);
    }
}
