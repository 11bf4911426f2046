/*
 * Wraps a named editing command as an application action that runs it on the active document view.
 * The action is enabled only when the command's prepare step succeeds there. The command is looked
 * up once, at construction. An unknown name is reported on standard error and replaced by
 * Fail.INSTANCE, so command is not null afterwards.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.helper.Fail;

public class EditAction extends AppAction implements CommandWrapper
{
    protected String commandName;
    protected String parameter;
    /**
     * Stored as given and only reported back by isEditingContextSensitive.
     */
    protected boolean editingContextSensitive;
    protected Command command;

    public EditAction(String commandName, String parameter, 
		      boolean editingContextSensitive)
    {
	this.commandName = commandName;
	this.parameter = parameter;
	this.editingContextSensitive = editingContextSensitive;

	command = Commands.getCommand(commandName);
	if (command == null) {
	    System.err.println("'" + commandName + "' unknown command");
	    command = Fail.INSTANCE;
	}
    }

    public String getCommandName()
    {
	return commandName;
    }

    public String getParameter()
    {
	return parameter;
    }

    // ---------------------------------------------------------------------
    // com.obdelio.xmleditapp.kit.CommandWrapper
    // ---------------------------------------------------------------------

    @Override
    public String getWrappedCommandName()
    {
	return commandName;
    }

    @Override
    public String getWrappedCommandParameter()
    {
	return parameter;
    }

    // ---------------------------------------------------------------------

    public Command getCommand()
    {
	return command;
    }

    // ---------------------------------------------------------------------
    // AppAction
    // ---------------------------------------------------------------------

    @Override
    public void doIt()
    {
	DocumentView docView = app.checkActiveDocumentView();
	// With no active view, nothing is prepared or executed.
	if (docView == null) {
	    return;
	}

	// prepareCommand guards execution, and both calls receive the same parameter and -1 arguments.
	if (command.prepareCommand(docView, parameter, -1, -1)) {
	    command.executeCommand(docView, parameter, -1, -1);
	}
    }

    @Override
    public void updateEnabled()
    {
	boolean enabled;

	DocumentView docView = app.checkActiveDocumentView();
	if (docView == null) {
	    enabled = false;
	} else {
	    // Uses the same prepare call as doIt, so the action is enabled exactly when doIt would
	    // execute on the current view.
	    enabled = command.prepareCommand(docView, parameter, -1, -1);
	}

	setEnabled(enabled);
    }

    @Override
    public boolean isEditingContextSensitive()
    {
	return editingContextSensitive;
    }
}
