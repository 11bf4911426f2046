/*
 * Menu button whose entries and action both come from the shared "replace" command. getMenuSpec
 * asks that command to prepare itself for the root document view and to list menu items, then
 * turns them into the menu. executeCommand runs the same command with the chosen item's parameter.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.cmd.edit.Replace;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.DocumentView;

public class ReplaceButtonVP extends MenuButtonVP
{
    public ReplaceButtonVP(Style style,
                           StyledElementView viewport, 
                           StyledElementViewPart.Role role)
    {
        super(style, viewport, role);
    }

    /**
     * Returns null, meaning no menu, when the command is not registered, cannot be prepared for
     * this view, or yields no items.
     */
    public MenuSpec getMenuSpec()
    {
        Replace command = (Replace)
            Commands.getCommand("replace");

        if (command == null)
            return null;

        DocumentView documentView = (DocumentView) getRoot();

        // A null parameter and -1 coordinates prepare the command for the view in general, before
        // any item is chosen.
        if (!command.prepareCommand(documentView, null, -1, -1))
            return null;

        String[] items = command.makeMenuItems(documentView, null);
        if (items == null || items.length == 0)
            return null;

        return createMenuSpec(items);    
    }

    public Object executeCommand(Gadget button, String param, int x, int y) 
    {
        Command command = Commands.getCommand("replace");
        if (command == null)
            return null;

        DocumentView documentView = (DocumentView) getRoot();

        // The selected item's string is passed as both prepare and execute parameter; a failed
        // prepare silently does nothing, and null is always returned.
        if (command.prepareCommand(documentView, param, -1, -1))
            command.executeCommand(documentView, param, -1, -1);

        return null;
    }
}
