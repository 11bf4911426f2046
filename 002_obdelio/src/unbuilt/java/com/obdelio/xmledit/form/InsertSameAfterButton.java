/*
 * Gadget factory for a button that inserts another element of the same kind after the current one.
 * After the inherited factory builds the button, a missing command and a missing face are filled
 * with defaults, and whatever the style already set is kept.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class InsertSameAfterButton extends CommandButton 
{
    public Gadget createGadget(
        StyledElementView xview, StyledElementViewPart.Role role,
        Style style, StyleValue[] params, StyledViewFactory vf)
    {
        ButtonBaseVP lb = (ButtonBaseVP) super.createGadget(
            xview, role, style, params, vf);
        
        if(!(lb.hasCommand() || lb.hasMenuSpec())) {
            // The default action is the insertNode command with parameter sameElementAfter; a
            // command or menu given by the style takes precedence.
            lb.setCommand(Commands.getCommand("insertNode"));
            lb.setCommandParameter("sameElementAfter");
        }
        
        if(!(lb.hasText() || lb.hasIcon())) {
            lb.setIcon(Icon.get(Icon.Id.INSERT_AFTER, lb.getStyle().color));
        }
        
        return lb;
    }
}
