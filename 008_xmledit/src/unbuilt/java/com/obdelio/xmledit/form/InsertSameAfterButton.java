/*
 * Builds a command button that inserts a copy of the selected element's type after it. If the
 * configuration set neither a command nor a menu, the button gets the "insertNode" command with
 * the parameter "sameElementAfter". Separately, if it has neither text nor an icon, it gets icon
 * 26 from Icon.get in the style's color.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
   A {@link CommandButton} which, unless configured otherwise, inserts
   an element of the same type <em>after</em> the selected element.
 */
public class InsertSameAfterButton extends CommandButton
{
    public Gadget createGadget(StyledElementView view, int role, 
                               Style style, StyleValue[] properties,
                               StyledViewFactory viewFactory)
    {
        ButtonBaseVP button =
            (ButtonBaseVP) super.createGadget(view, role, 
                                              style, properties, viewFactory);

        // A configured command or menu takes precedence, so the default is applied only when both
        // are missing.
        if(!button.hasCommand() && !button.hasMenuSpec()) {
            button.setCommand(Commands.getCommand("insertNode"));
            button.setCommandParameter("sameElementAfter");
        }

        if(!button.hasText() && !button.hasIcon()) {
            button.setIcon(Icon.get(26, 
                                    button.getStyle().color));
        }

        return button;
    }
}
