package com.obdelio.xmledit.form;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 Custom button used to add a sibling element
 after the element associated with this button.

 <p>
 Differs from InsertBeforeButton by its default icon and by the button
 it creates.
*/
public class InsertAfterButton
    extends CommandButton
{
    @Override
    public Gadget createGadget(StyledElementView view, StyledElementViewPart.Role role, Style style,
                               StyleValue[] values, StyledViewFactory svFactory)
    {
        ButtonBaseVP button = (ButtonBaseVP)
            super.createGadget(view, role, style, values, svFactory);

        // The default icon is used only when the style supplied neither text nor an icon.
        if (!button.hasText() && !button.hasIcon()) {
            // The icon takes the style's color so it matches the surrounding text.
            button.setIcon(Icon.get(Icon.Id.INSERT_AFTER, 
                           button.getStyle().color));
        }
        
        return button;
    }

    @Override
    protected ButtonBaseVP createButton(Style style, StyledElementView view, StyledElementViewPart.Role role)
    {
        return new InsertAfterButtonVP(style, view, role);
    }
}
