/*
 * Builds a command button for inserting before the selected element. createGadget lets
 * CommandButton build the gadget and casts it to ButtonBaseVP. If the configuration gave the
 * button neither text nor an icon, it gets icon 24 from Icon.get in the style's color.
 * createButton supplies an InsertBeforeButtonVP, whose menu asks the insert command for the
 * "before" placement.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
   Same as {@link InsertButton} but adds new elements
   <em>before</em> rather than <em>into</em> the selected element.
 */
public class InsertBeforeButton extends CommandButton
{
    public Gadget createGadget(StyledElementView view, int role, 
                               Style style, StyleValue[] properties,
                               StyledViewFactory viewFactory)
    {
        ButtonBaseVP button =
            (ButtonBaseVP) super.createGadget(view, role, 
                                              style, properties, viewFactory);

        if(!button.hasText() && !button.hasIcon()) {
            button.setIcon(Icon.get(24, 
                                    button.getStyle().color));
        }

        return button;
    }

    protected ButtonBaseVP createButton(Style style, StyledElementView view, 
                                        int role)
    {
        return new InsertBeforeButtonVP(style, view, role);
    }
}
