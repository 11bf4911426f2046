package com.obdelio.xmledit.cmd;

import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Base class for Command implementations.
 * 
 */
public abstract class CommandBase implements Command
{
    /**
     * Implementation of Command.prepareCommand().
     */
    public boolean prepareCommand(Gadget gadget,
				  String parameter, int x, int y)
    {
	// The gadget must be a DocumentView. Any other Gadget makes this cast throw ClassCastException
	// before prepare() runs.
	return prepare((DocumentView) gadget, parameter, x, y);
    }

    /**
     * Implementation of Command.executeCommand().
     */
    public Object executeCommand(Gadget gadget,
				 String parameter, int x, int y)
    {
	// Same precondition as prepareCommand(): the cast fails for any gadget that is not a
	// DocumentView.
	return execute((DocumentView) gadget, parameter, x, y);
    }

    /**
     * Subclasses should override this method in order to test whether this
     * command can be executed.
     *
     * @param view the View that currently owns the focus.
     * @param parameter an optional parameter (in most cases, null).
     * @param x the x-coordinate where to execute this command.
     * @param y the y-coordinate where to execute this command.
     * @return true if this Command can be executed in this context.
     */
    public abstract boolean prepare(DocumentView view, String parameter,
				    int x, int y);

    /**
     * Subclasses should override this method in order to implement the
     * actual logic executed by this command.
     *
     * @param view the View that currently owns the focus.
     * @param parameter an optional parameter (in most cases, null).
     * @param x see prepare().
     * @param y see prepare().
     * @return EXECUTION_FAILED on failure or an arbitrary object
     * (possibly null) on success.
     */
    public abstract Object execute(DocumentView view, String parameter,
				   int x, int y);
}
