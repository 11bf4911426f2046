/*
 * A menu button view part whose menu items and action come from the registered "convert" command
 * rather than from the style. getMenuSpec prepares that command against the enclosing document
 * view and turns the strings it offers into a MenuSpec. executeCommand runs the same command with
 * the parameter of the chosen item.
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

public class ConvertButtonVP extends MenuButtonVP
{
    public ConvertButtonVP(Style style, StyledElementView view,
			   StyledElementViewPart.Role role)
    {
	super(style, view, role);
    }

    // Overriding
    // ----------------------------------------

    public MenuSpec getMenuSpec()
    {
	Convert cmd = (Convert) Commands.getCommand("convert");
	// No menu is offered when the command is not registered, cannot be prepared for this view, or
	// yields no item strings.
	if (cmd == null)
	    return null;

	// The root of this view part is used as the document view the command works on.
	DocumentView docView = (DocumentView) getRoot();
	if (!cmd.prepareCommand(docView, null, -1, -1))
	    return null;

	String[] items = cmd.makeMenuItems(docView, null);
	if (items == null || items.length == 0)
	    return null;

	return createMenuSpec(items);
    }

    public Object executeCommand(Gadget gadget, String commandParameter,
				 int x, int y)
    {
	Command cmd = Commands.getCommand("convert");
	if (cmd == null)
	    return null;

	DocumentView docView = (DocumentView) getRoot();
	if (docView == null)
	    return null;

	// The command runs only if preparation succeeds with the chosen parameter; the gadget and
	// coordinates are not used, and the result is always null.
	if (cmd.prepareCommand(docView, commandParameter, -1, -1))
	    cmd.executeCommand(docView, commandParameter, -1, -1);
	return null;
    }
}
