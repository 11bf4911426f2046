/*
 * Builds the button gadget for the convert command. The parent's createGadget makes the view
 * through the createButton hook, which here returns a ConvertButtonVP. A fixed icon is then added
 * when the style gave neither text nor icon.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class ConvertButton extends CommandButton
{
    public ConvertButton()
    {}

    public Gadget createGadget(StyledElementView elementView, int status,
                               Style style, StyleValue[] paramValues, 
                               StyledViewFactory factory)
    {
        ButtonBaseVP vp = (ButtonBaseVP)
            super.createGadget(elementView, status, 
                               style, paramValues, factory);

        if (!vp.hasText() && !vp.hasIcon())
        {
            // The icon is tinted with the style's color, so it matches the text it stands in for.
            vp.setIcon(Icon.get(27, vp.getStyle().color));
        }

        return vp;
    }

    // Template method.
    protected ButtonBaseVP createButton(Style style, 
                                        StyledElementView elementView, 
                                        int status)
    {
        return new ConvertButtonVP(style, elementView, status);
    }
}
