/*
 * Sets up a command button gadget that deletes by default. The superclass builds the button from
 * the style parameters first. Only then does this class fill in defaults, so anything the style
 * sets explicitly is kept.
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

/**
   Creates a button that, by default, invokes the "delete" command.

   Supported parameters: the same style parameters as {@link CommandButton}.

   Default <i>command</i>: delete
*/
public class DeleteButton extends CommandButton 
{
    public Gadget createGadget(StyledElementView view, StyledElementViewPart.Role role,
        Style style, StyleValue[] p, StyledViewFactory factory)
    {
        ButtonBaseVP vp = (ButtonBaseVP)
            super.createGadget(view, role, style, p, factory);

        // The delete command is supplied only when the style gave neither a command nor a menu.
        // Its parameter is then cleared so no value from the style carries over.
        if (! vp.hasCommand() && ! vp.hasMenuSpec())
        {
            vp.setCommand(Commands.getCommand("delete"));
            vp.setCommandParameter(null);
        }

        // When there is no text or icon, the delete icon is drawn in the button style's color.
        if (! vp.hasText() && ! vp.hasIcon())
        {
            vp.setIcon(Icon.get(Icon.Id.DELETE, vp.getStyle().color));
        }

        return vp;
    }
}
