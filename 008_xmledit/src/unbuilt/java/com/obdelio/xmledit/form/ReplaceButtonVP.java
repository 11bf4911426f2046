/*
 * Menu button that lists the items of the editor's replace command and runs that command with the
 * item chosen. Both methods act on the document view at the root of this view tree.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.command.Replace;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.view.DocumentView;

public class ReplaceButtonVP extends MenuButtonVP {
    public ReplaceButtonVP(Style style, StyledElementView view, int flags) {
	super(style, view, flags);
    }

    public MenuSpec getMenuSpec() {
	Replace command = (Replace)Commands.getCommand("replace");
	// There is no menu when the command is missing, cannot be prepared without a parameter, or
	// yields no items.
	if (command == null) {
	    return null;
	}

	DocumentView docView = (DocumentView)getRoot();
	
	if (!command.prepareCommand(docView, null, -1, -1)) {
	    return null;
	}

	String[] items = command.getMenuItems(docView, null);
	if (items == null || items.length == 0) {
	    return null;
	}

	return createMenuSpec(items);
    }

    public Object executeCommand(
    Gadget gadget, String item, int flags, int count) {
	Command command = Commands.getCommand("replace");
	if (command == null) {
	    return null;
	}

	DocumentView docView = (DocumentView)getRoot();
	
	// The chosen item is passed as the command parameter, and the method returns null in every
	// case.
	if (command.prepareCommand(docView, item, -1, -1)) {
	    command.executeCommand(docView, item, -1, -1);
	}

	return null;
    }
}
