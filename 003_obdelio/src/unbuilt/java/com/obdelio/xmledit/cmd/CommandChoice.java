/*
 * Runs the first of several alternative commands that says it can run in the current view. prepare
 * walks the entries in order, gives each its own parameter after substituting the caller's input,
 * and keeps the first command whose prepareCommand succeeds together with that parameter.
 * doExecute then runs that stored command and clears the stored state, so a successful prepare
 * must come right before each doExecute.
 */
package com.obdelio.xmledit.cmd;

import com.obdelio.util.StringUtil;
import com.obdelio.xmledit.edit.CommandEntry;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

public class CommandChoice extends RecordableCommand {

	/**
	 * Tried in array order, so an earlier entry wins whenever several could run.
	 */
	private CommandEntry[] choices;
	/**
	 * Set by a successful prepare and cleared by the next prepare or by doExecute.
	 */
	private Command preparedCommand;
	private String preparedCommandParameter;

    public CommandChoice(CommandEntry[] choices) {
	this.choices = choices;
    }

    public CommandEntry[] getChoices() {
	return choices;
    }

    public boolean prepare(DocumentView view, String parameter,
			   int mouseX, int mouseY) {
	// Clearing first means a failed prepare never leaves an earlier choice behind.
	preparedCommand = null;
	preparedCommandParameter = null;

	// With an empty array no command is tried and prepare returns false.
	for (CommandEntry entry : choices) {
	    Command command = entry.getCommand();

	    final String entryParameter =
		substituteVars(entry.getParameter(), parameter);
	    if (command.prepareCommand(view, entryParameter, mouseX, mouseY)) {
		preparedCommand = command;
		preparedCommandParameter = entryParameter;
		break;
	    }
	}

	return preparedCommand != null;
    }

    // <choice><at>%S</at><do>backward-word</do></choice>
    static final String substituteVars(String parameter, String input) {
	// Substitution happens only when there is input and the entry parameter holds a '%'; otherwise
	// the parameter is returned unchanged, including when it is null.
	if (input != null && parameter != null && parameter.indexOf('%') >= 0) {
	    final String[] args = StringUtil.splitArguments(input);
	    // Input that splits into no arguments leaves the parameter as written.
	    if (args.length == 0) {
		return parameter;
	    }

	    return StringUtil.substituteVars(parameter, null, null, args, input);
	} else {
	    return parameter;
	}
    }

    protected Object doExecute(DocumentView view, String parameter,
			       int mouseX, int mouseY) {
	// The parameter passed to doExecute is ignored in favour of the one computed for the chosen
	// entry during prepare.
	Object object =
	    preparedCommand.executeCommand(view, preparedCommandParameter,
					   mouseX, mouseY);

	// Be ready for "next time".
	preparedCommand = null;
	preparedCommandParameter = null;

	return object;
    }
}
