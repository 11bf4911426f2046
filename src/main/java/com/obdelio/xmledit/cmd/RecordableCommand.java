package com.obdelio.xmledit.cmd;

import com.obdelio.xmledit.gadget.Bindings;
import com.obdelio.xmledit.view.CommandEvent;
import com.obdelio.xmledit.view.DocumentView;

/**
 * An auxiliary class for commands which can be recorded
 * by {@link RecordMacro}.
 *
 */
public abstract class RecordableCommand extends CommandBase
{
	/**
	 * Takes care of notifying CommandListeners.
	 */
	public Object execute(DocumentView docView, String param, int x, int y)
	{
		// With no listeners there are no events, so nothing can veto the command or record it.
		if (!docView.hasCommandListeners()) {
			return doExecute(docView, param, x, y);
		}

		// Notify listeners that execution is about to start;
		// any of them may veto the execution.

		if (!this.notifyCommandListeners(docView, param, x, y, 
				      CommandEvent.Status.UNKNOWN, null)) {
			return EXECUTION_FAILED;
		}

		Object result;
		CommandEvent.Status status;
		// Exceptions become CRASHED, so listeners always get the post-notification that matches
		// the pre-notification. RecordMacro's nesting count depends on this pairing.
		try {
			result = doExecute(docView, param, x, y);
			status = CommandEvent.Status.EXECUTED;
		} catch (Exception e) {
			// Catches NullPointerException, etc.
			Bindings.reportCommandError(e, this, param);

			result = EXECUTION_FAILED;
			status = CommandEvent.Status.CRASHED;
		}

		// The return value is ignored, because a veto only applies before execution.
		this.notifyCommandListeners(docView, param, x, y, status, result);
		return result;
	}

	/**
	 * Used to decorate (hide) {@link DocumentView#notifyCommandListeners}.
	 *
	 * @param docView the DocumentView on which this %Command
	 * is executed.
	 * @param param a parameter for the %Command.
	 * @param x the x-coordinate where the %Command is executed.
	 * @param y the y-coordinate where the %Command is executed.
	 * @param status status of the execution.
	 * @param result result of the execution. May be null.
	 *
	 * @return true if no listener vetoed the execution.
	 */
	protected boolean notifyCommandListeners(DocumentView docView, String param,
				    int x, int y, CommandEvent.Status status, Object result)
	{
		return docView.notifyCommandListeners(this, param, x, y, status, result);
	}

	/**
	 * Implements this %Command.
	 * Same semantic as {@link Command#execute}.
	 * Called only when no listener is vetoing the execution.
	 */
	protected abstract Object doExecute(DocumentView docView, String param,
					    int x, int y);
}
