package com.obdelio.xmledit.view;

/**
 * Both callbacks receive a CommandEvent describing the command.
 */
public interface CommandListener
{
	// Invoked before a command is executed.
	boolean executingCommand(CommandEvent event);

	// Invoked after a command has been executed.
	void commandExecuted(CommandEvent event);
}
