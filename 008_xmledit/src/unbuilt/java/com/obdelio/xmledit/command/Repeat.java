package com.obdelio.xmledit.command;

import com.obdelio.xmledit.edit.CommandEntry;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Repeats one of the document-related commands you
 * recently issued.
 ** 
 * The command parameter specifies the index in the command history of
 * the command which should be repeated. Without a parameter, the last
 * command of the history is repeated.
 *
 * @see com.obdelio.xmledit.edit.CommandHistory
 */
public class Repeat implements Command {
    private Command repeatedCommand = null;
    private String repeatedCommandParam = null;

    public Repeat() {}

    public boolean prepareCommand(Gadget gadget, String param,
				  int button, int modifiers) {
	DocumentView doc = (DocumentView)gadget;

	CommandHistory commandHistory = doc.getCommandHistory();
	if (commandHistory == null) {
	    return false;
	}

	int numCommands = commandHistory.getCommandCount();

	int i;
	// Without a parameter the last history entry is used; with an empty history this gives -1 and
	// the command is disabled.
	if (param == null) {
	    i = numCommands - 1;
	} else {
	    try {
		i = Integer.parseInt(param.trim());
	    } catch (NumberFormatException e) {
		// An unparsable index is mapped to -1 so the range check below rejects it.
		i = -1;
	    }
	}

	if (i >= 0 && i < numCommands) {
	    CommandEntry commandEntry = commandHistory.getCommand(i);
	    repeatedCommand = commandEntry.getCommand();
	    repeatedCommandParam = commandEntry.getParameter();

	    // The repeated command is prepared with its recorded parameter, not with this command's
	    // parameter, and decides whether Repeat is enabled.
	    return repeatedCommand.prepareCommand(
		doc, repeatedCommandParam, button, modifiers);
	} else {
	    return false;
	}
    }

    public Object executeCommand(Gadget gadget, String param,
				 int button, int modifiers) {
	// Relies on prepareCommand having set repeatedCommand; the current parameter is ignored.
	return repeatedCommand.executeCommand(
	    gadget, repeatedCommandParam, button, modifiers);
    }
}
