package com.obdelio.xmledit.cmd;

import com.obdelio.xmledit.edit.CommandEntry;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

/**
 * CommandSequence is a Command made up of several other Commands.
 *
 * <p>In a binding file CommandSequence looks like this:
 *
 * <pre>
 * &lt;binding>
 *
 *   &lt;keySequence spec="..."/>
 *   &lt;command name="sequence">
 *
 *     &lt;command name="..." parameter='...'/>
 *     &lt;command name="..." parameter='...'/>
 *     &lt;command name="..." parameter='...'/>
 *
 *   &lt;/command>
 *
 * &lt;/binding>
 * </pre>
 *
 * <p>When the sequence is undoable, there is only one entry in the
 * Edit/Undo menu for the entire sequence.
 *
 */
public class CommandSequence extends RecordableCommand
{
    /**
     * Run in array order. prepare() refuses a null or empty array, so executeSequence() sees at
     * least one entry when prepare() is honoured.
     */
    private CommandEntry sequence[];

    private boolean undoable;
    private boolean repeatable;
    // Maybe null.
    private String label;

    public CommandSequence(CommandEntry sequence[])
    {
	this(sequence, false, false, null);
    }

    public CommandSequence(CommandEntry sequence[], boolean undoable,
			   boolean repeatable, String label)
    {
	this.sequence = sequence;
	this.undoable = undoable;
	this.repeatable = repeatable;
	this.label = label;
    }

    public CommandEntry[] getSequence()
    {
	return sequence;
    }

    public boolean isUndoable()
    {
	return undoable;
    }

    public boolean isRepeatable()
    {
	return repeatable;
    }

    public String getLabel()
    {
	return label;
    }

    // Implementation of Command.prepare().
    public boolean prepare(DocumentView view, String parameter, int x, int y)
    {
	// Only the first command of the sequence can be checked in advance;
	// the others are checked by executeSequence().

	if (sequence != null && sequence.length != 0) {
	    CommandEntry entry = sequence[0];
	    Command command = entry.getCommand();
	    String param = entry.getParameter();

	    return command.prepareCommand(view, param, x, y);
	}

	return false;
    }

    // Implementation of RecordableCommand.doExecute().
    protected Object doExecute(DocumentView view, String parameter,
			       int x, int y)
    {
	CommandHistory history = null;

	// While the sequence runs, the history is made read-only so the inner commands are not
	// recorded one by one. The whole sequence is recorded once, below.
	if (repeatable) {
	    history = view.getCommandHistory();

	    if (history != null) {
		if (history.isReadOnly()) {
		    // The command history is already locked: do not record
		    // this sequence.
		    history = null;
		} else {
		    // Prevent the commands of the sequence from being recorded
		    // one by one.
		    history.setReadOnly(true);
		}
	    }
	}

	UndoManager undoManager = null;

	if (undoable) {
	    undoManager = view.getUndoManager();

	    if (undoManager != null) {
		// Edits made by all inner commands merge into a single undo entry. The merge is closed in
		// the finally block, even if a command throws.
		undoManager.beginMerge();
	    }
	}

	Object result = EXECUTION_FAILED;

	try {
	    result = executeSequence(view, parameter, x, y);
	} finally {
	    if (undoManager != null) {
		undoManager.endMerge(guiLabel());
	    }

	    // Unlocked in finally, so an exception thrown by a command does not leave the history
	    // read-only.
	    if (history != null) {
		history.setReadOnly(false);
	    }
	}

	if (history != null && result != EXECUTION_FAILED) {
	    // A sequence that did not fail goes into the history as one entry, under its label.
	    history.addCommand(this, parameter, guiLabel());
	    view.notifyContextChangeListeners();
	}

	return result;
    }

    private String guiLabel()
    {
	// Fallback used when no label was given.
	return (label != null) ? label : "sequence";
    }

    private Object executeSequence(DocumentView view, String parameter,
				   int x, int y)
    {
	Object result = null;

	// Each command is prepared just before it runs, because earlier commands may have changed the
	// context. The first refusal or failure stops the loop and skips the remaining commands. On
	// success, the result is the last command's result.
	for (int i = 0; i < sequence.length; ++i) {
	    CommandEntry entry = sequence[i];
	    Command command = entry.getCommand();
	    String param = entry.getParameter();

	    if (!command.prepareCommand(view, param, x, y)) {
		return EXECUTION_FAILED;
	    }

	    result = command.executeCommand(view, param, x, y);
	    // Identity comparison against the shared EXECUTION_FAILED marker.
	    if (result == EXECUTION_FAILED) {
		return EXECUTION_FAILED;
	    }
	}

	return result;
    }
}
