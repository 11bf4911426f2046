/*
 * Builds an insert-before button through CommandButton's gadget creation, supplying an
 * InsertBeforeButtonVP as the button part.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
Custom button used to add a sibling element before the element associated
with this button.

<p>
See InsertBeforeButtonVP.
*/
public class InsertBeforeButton
    extends CommandButton
{
    @Override
    public Gadget createGadget(StyledElementView view, StyledElementViewPart.Role role, Style style,
                               StyleValue[] values, StyledViewFactory svFactory)
    {
        ButtonBaseVP button = (ButtonBaseVP)
            super.createGadget(view, role, style, values, svFactory);

        // The insert-before icon, tinted with the style colour, is used only when the style gave
        // neither text nor an icon.
        if (!button.hasText() && !button.hasIcon()) {
            button.setIcon(Icon.get(Icon.Id.INSERT_BEFORE, 
                           button.getStyle().color));
        }
        
        return button;
    }

    @Override
    protected ButtonBaseVP createButton(Style style, StyledElementView view, StyledElementViewPart.Role role)
    {
        return new InsertBeforeButtonVP(style, view, role);
    }
}
