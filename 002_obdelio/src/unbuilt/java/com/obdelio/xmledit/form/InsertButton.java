/*
 * Gadget factory for an insert button: the inherited factory builds the button, and if the style
 * gave it neither text nor icon it gets the insert icon in the style's colour. Its createButton
 * hook yields an InsertButtonVP.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class InsertButton extends CommandButton 
{
    public Gadget createGadget(
        StyledElementView xview, StyledElementViewPart.Role role,
        Style style, StyleValue[] params, StyledViewFactory vf)
    {
        ButtonBaseVP lb = (ButtonBaseVP) super.createGadget(
            xview, role, style, params, vf);
        
        // Text or an icon set by the style is kept; the default icon only fills an empty face.
        if(!(lb.hasText() || lb.hasIcon())) {
            lb.setIcon(Icon.get(Icon.Id.INSERT, lb.getStyle().color));
        }
        
        return lb;
    }
    
    protected ButtonBaseVP createButton(Style style,
        StyledElementView xview, StyledElementViewPart.Role role)
    {
        return new InsertButtonVP(style, xview, role);
    }
}
