/*
 * Binds an application action to a named editing command, which is looked up once when the action
 * is built. Both doIt and updateEnabled run the command's prepare step against the active document
 * view, with -1, -1 as coordinates, so the action is enabled exactly when its command could run
 * now.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.helper.Fail;

/**
 An action bound to a {@link com.obdelio.xmledit.edit.Commands} command.
*/

public class EditAction extends AppAction
{
    protected String commandName;

    protected String parameter;

    protected boolean editingContextSensitive;

    protected Command command;

    public EditAction(String commandName, String parameter, 
		      boolean editingContextSensitive) {
	this.commandName = commandName;
	this.parameter = parameter;
	this.editingContextSensitive = editingContextSensitive;

	// An unknown name is logged to stderr and replaced by Fail.INSTANCE, which keeps command
	// non-null for doIt and updateEnabled.
	command = Commands.getCommand(commandName);
	if(command == null) {
	    System.err.println("'" + commandName + "' unknown command");
	    command = Fail.INSTANCE; // HINT: avoids null pointer exception...
	}
    }

    // -------------------------------------------------------------------
    // Public
    // -------------------------------------------------------------------

    public String getCommandName() {
	return commandName;
    }

    public String getParameter() {
	return parameter;
    }

    public Command getCommand() {
	return command;
    }

    // -------------------------------------------------------------------
    // AppAction
    // -------------------------------------------------------------------

    public void doIt() {
	DocumentView docView = app.getActiveDocumentView();
	if(docView == null) {
	    return;
	}

	// The command runs only after a successful prepare, and focus goes back to the view only in
	// that case.
	if(command.prepareCommand(docView, parameter, -1, -1)) {
	    command.executeCommand(docView, parameter, -1, -1);

	    docView.requestFocus();
	}
    }

    public void updateEnabled() {
	// With no active document view, the action stays disabled.
	boolean enabled = false;

	DocumentView docView = app.getActiveDocumentView();
	if(docView != null) {
	    enabled = command.prepareCommand(docView, parameter, -1, -1);
	}

	setEnabled(enabled);
    }

    public boolean isEditingContextSensitive() {
	return editingContextSensitive;
    }
}
