/*
 * Menu button whose menu lists what the shared "insert" command offers at the current position,
 * and which runs that command for the chosen entry. getMenuSpec prepares the command with the
 * placement from getInsertParameter, which subclasses override, and builds the menu from the
 * returned items. executeCommand prepares and runs the command again with the chosen entry's
 * parameter.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.command.Insert;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.view.DocumentView;

public class InsertButtonVP extends MenuButtonVP
{
    public InsertButtonVP(Style style, StyledElementView view, int role)
    {
        super(style, view, role);
    }

    // -----------------------------------------------------------------------

    @Override
    public MenuSpec getMenuSpec()
    {
        Insert insert = 
            (Insert) Commands.getCommand("insert");
        if(insert == null) {
            return null;
        }

        // Assumes the gadget's root is the document view; the cast fails otherwise.
        DocumentView docView = (DocumentView) (getRoot());
        String parameter = getInsertParameter();
        if(!insert.prepareCommand(docView, parameter, -1, -1)) {
            return null;
        }

        String[] items = insert.getMenuItems(docView, parameter);
        // No menu is offered when the command is absent, cannot be prepared here, or has no items.
        if(items == null || items.length == 0) {
            return null;
        }

        return createMenuSpec(items);
    }

    protected String getInsertParameter()
    {
        return "into";
    }

    @Override
    public Object executeCommand(Gadget sender, String parameter, 
                                 int bx, int by)
    {
        Command insert = Commands.getCommand("insert");
        if(insert == null) {
            return null;
        }

        DocumentView docView = (DocumentView) (getRoot());
        // The command runs only if preparation succeeds. It gets the parameter of the chosen
        // entry, not getInsertParameter.
        if(insert.prepareCommand(docView, parameter, -1, -1)) {
            insert.executeCommand(docView, parameter, -1, -1);
        }

        return null;
    }
}
