/*
 * Wraps an editing command, looked up by name, into an application action, and resolves and caches
 * that command only on first use. doIt runs the command on the active document view with the
 * stored parameter when its prepare step agrees. updateEnabled uses the same prepare step to
 * enable or disable the action.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.helper.Fail;

/**
* Standard editing command by name.
*/
public class LazyEditAction extends AppAction
{
    /**
    * Command name.
    */
    protected String commandName;
    
    /**
    * Command parameter.
    * <code>null</code> if none.
    */
    protected String parameter;

    protected boolean editingContextSensitive;

    private Command command;
       
    public LazyEditAction(String commandName, String parameter, 
			  boolean editingContextSensitive)
    {
	this.commandName = commandName;
	this.parameter = parameter;
	this.editingContextSensitive = editingContextSensitive;
    }

    public String getCommandName()
    {
	return commandName;
    }

    public String getParameter()
    {
	return parameter;
    }

    /**
     * Lookup happens once. An unknown name is reported on standard error and replaced by
     * Fail.INSTANCE, so later calls neither repeat the message nor return null.
     */
    public final Command getCommand()
    {
	if (command == null) {
	    command = Commands.getCommand(commandName);

	    if (command == null) {
		System.err.println("'" + commandName + "' unknown command");
		command = Fail.INSTANCE;
	    }
	}

	return command;
    }
    
    public void doIt()
    {
	DocumentView view = app.getActiveDocumentView();

	if (view == null) {
	    return;
	}
	
	Command cmd = getCommand();

	// Execution depends on prepareCommand returning true, the same test updateEnabled uses, and
	// focus goes back to the view only after the command has run.
	if (cmd.prepareCommand(view, parameter, -1, -1)) {
	    cmd.executeCommand(view, parameter, -1, -1);
	    view.requestFocus();
	}
    }

    public void updateEnabled()
    {
	boolean enabled;

	DocumentView view = app.getActiveDocumentView();

	if (view == null) {
	    enabled = false;
	} else {
	    Command cmd = getCommand();
	    enabled = cmd.prepareCommand(view, parameter, -1, -1);
	}

	setEnabled(enabled);
    }

    public boolean isEditingContextSensitive()
    {
	return editingContextSensitive;
    }
}
