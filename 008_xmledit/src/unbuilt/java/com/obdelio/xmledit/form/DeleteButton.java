package com.obdelio.xmledit.form;

import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * A {@link CommandButton command button} that defaults to the
 * <code>delete</code> command.
 * <p>
 * This button defaults to a {@link com.obdelio.xmledit.styledgadget.Icon
 * Icon} (specifically
 * <code>Icon.get(22, <em>text-color</em>)</code>, see
 * {@link #parameters text-color}) if no {@link #parameters button-text}
 * or {@link #parameters button-icon} is explicitly set.
 * </p>
 * 
 * @see com.obdelio.xmledit.styledgadget.Icon Icon
 */
public class DeleteButton extends CommandButton
{
    /**
     * Inherited template method.
     */    
    public Gadget createGadget(StyledElementView elementView, int status,
                               Style style, StyleValue[] paramValues, 
                               StyledViewFactory factory)
    {
        // The base class has already applied any command, menu and text parameters; defaults below
        // fill only what is still unset.
        ButtonBaseVP vp = (ButtonBaseVP)
            super.createGadget(elementView, status, 
                               style, paramValues, factory);

        // The delete default applies only when neither a command nor a menu was configured; a menu
        // alone is enough to suppress it.
        if (!vp.hasCommand() && !vp.hasMenuSpec())
        {
            // no command or menu given: use the delete command

            vp.setCommand(Commands.getCommand("delete"));
            // Clears any parameter given without a command, so delete always runs without an
            // argument.
            vp.setCommandParameter(null);
        }
        
        if (!vp.hasText() && !vp.hasIcon())
            vp.setIcon(Icon.get(22, vp.getStyle().color));
        
        return vp;
    }
}
