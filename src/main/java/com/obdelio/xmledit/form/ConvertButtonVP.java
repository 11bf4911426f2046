/*
 * Menu button whose menu is rebuilt on each getMenuSpec call from the items the "convert" command
 * offers for the current document view. Picking an item runs that command with the item's id. The
 * root view must be a DocumentView, or the casts throw ClassCastException.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.cmd.edit.Convert;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.DocumentView;

public class ConvertButtonVP extends MenuButtonVP {
    public ConvertButtonVP(Style style,
                           StyledElementView root,
                           StyledElementViewPart.Role role) {
        super(style, root, role);
    }

    public MenuSpec getMenuSpec() {
        Convert command = (Convert) Commands.getCommand("convert");
        if (command == null) {
            return null;
        }

        DocumentView docView = (DocumentView) getRoot();
        // If the command cannot be prepared for this view, there is no menu, so the button shows
        // nothing to pick.
        if (!command.prepareCommand(docView, null, -1, -1)) {
            return null;
        }

        String[] items = command.makeMenuItems(docView, null);
        if (items == null || items.length == 0) {
            return null;
        } else {
            return createMenuSpec(items);
        }
    }

    public Object executeCommand(Gadget gadget, String id, int x, int y) {
        Command command = Commands.getCommand("convert");
        if (command == null) {
            return null;
        }

        DocumentView docView = (DocumentView) getRoot();
        // The chosen id is passed both to prepare and to execute, and execution happens only when
        // preparation succeeds; the result is always null.
        if (command.prepareCommand(docView, id, -1, -1)) {
            command.executeCommand(docView, id, -1, -1);
        }

        return null;
    }
}
