/*
 * Menu button whose menu and action both come from the registered convert command, which is looked
 * up by name on every call rather than stored. The menu is rebuilt each time it is asked for, and
 * choosing an item runs the command on the root document view.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.command.Convert;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.view.DocumentView;

public class ConvertButtonVP extends MenuButtonVP
{
    public ConvertButtonVP(Style style, StyledElementView elementView, 
                           int status)
    {
        super(style, elementView, status);
    }

    public MenuSpec getMenuSpec()
    {
        Convert command = (Convert) Commands.getCommand("convert");
        if (command == null)
            return null;
        
        DocumentView documentView = (DocumentView) getRoot();

        // Returns null, meaning no menu, when the command cannot run here, just as when it is
        // unregistered or offers no items.
        if (!command.prepareCommand(documentView, null, -1, -1))
            return null;

        String[] menuItems = command.getMenuItems(documentView, null);
        if (menuItems == null || menuItems.length == 0)
            return null;

        return createMenuSpec(menuItems);
    }

    public Object executeCommand(Gadget gadget,
                                 String command, int x, int y)
    {
        Command cmd = Commands.getCommand("convert");
        if (cmd == null)
            return null;
        
        DocumentView documentView = (DocumentView) getRoot();

        // The chosen menu item string becomes the command parameter, and prepareCommand must
        // succeed before executeCommand runs.
        if (cmd.prepareCommand(documentView, command, -1, -1))
        {
            cmd.executeCommand(documentView, command, -1, -1);
            // result ignored
        }

        return null;
    }
}
