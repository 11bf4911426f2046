/*
 * A menu button that offers the editor's replace command. Each time the menu is needed,
 * getMenuSpec asks the registered replace command for its menu items in the current document view.
 * executeCommand then runs that command with the chosen item's command string as parameter.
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

public class ReplaceButtonVP extends MenuButtonVP {
    public ReplaceButtonVP(Style style, StyledElementView elementView, 
                           StyledElementViewPart.Role role) {
        super(style, elementView, role);
    }

    //-----------------------------------------------------------------------

    public MenuSpec getMenuSpec() {
        // Returns null, meaning no menu, when the command is not registered, cannot be prepared
        // for this view, or produces no items.
        Replace command = (Replace) Commands.getCommand("replace");
        if (command == null) {
            return null;
        }

        DocumentView view = (DocumentView) getRoot();
        // The command is prepared with a null parameter and no location before its menu items are
        // requested.
        if (!command.prepareCommand(view, null, -1, -1)) {
            return null;
        }

        String[] items = command.makeMenuItems(view, null);
        if (items == null || items.length == 0) {
            return null;
        }

        return createMenuSpec(items);
    }

    public Object executeCommand(Gadget eventSource,
                                 String menuItemCommand,
                                 int xLocation, int yLocation) {
        // The command runs only if it is registered, the view exists and prepareCommand accepts
        // the parameter. The result is always null.
        Command command = Commands.getCommand("replace");
        if (command == null) {
            return null;
        }

        DocumentView view = (DocumentView) getRoot();
        if (view != null) {
            if (command.prepareCommand(view, menuItemCommand, -1, -1)) {
                command.executeCommand(view, menuItemCommand, -1, -1);
            }
        }

        return null;
    }
}
