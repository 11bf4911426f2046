/*
 * Builds a command button for inserting into the selected element. createGadget lets CommandButton
 * build the gadget and casts it to ButtonBaseVP. A configured text or icon is kept; otherwise the
 * button gets icon 25 from Icon.get in the style's color. createButton supplies an InsertButtonVP,
 * whose menu uses the "into" placement.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
   A {@link CommandButton} whose menu lists the elements which can be
   inserted <em>into</em> the selected element.
*/
public class InsertButton extends CommandButton
{
    public Gadget createGadget(StyledElementView view, int role, 
                               Style style, StyleValue[] properties,
                               StyledViewFactory viewFactory)
    {
        ButtonBaseVP button =
            (ButtonBaseVP) super.createGadget(view, role, 
                                              style, properties, viewFactory);

        if(!button.hasText() && !button.hasIcon()) {
            button.setIcon(Icon.get(25, 
                                    button.getStyle().color));
        }

        return button;
    }

    protected ButtonBaseVP createButton(Style style, StyledElementView view, 
                                        int role)
    {
        return new InsertButtonVP(style, view, role);
    }
}
