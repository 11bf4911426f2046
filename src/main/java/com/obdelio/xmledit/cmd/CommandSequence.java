/*
 * Runs a list of command entries in order, filling each entry's parameter from the caller's
 * arguments and, through the '_' variable, from the previous entry's result. prepare() checks only
 * the first entry; doExecute() prepares each later entry just before running it, because its
 * parameter depends on a result that is not known until then. Optionally the whole run is merged
 * into a single undo step and recorded as a single command-history entry instead of one entry per
 * command.
 */
package com.obdelio.xmledit.cmd;

import com.obdelio.xmledit.edit.CommandEntry;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Executes its command entries one after the other.
 */
public class CommandSequence extends RecordableCommand
{
    public CommandSequence(CommandEntry[] sequence_) {
        this(sequence_, false, false, null);
    }

    public CommandSequence(CommandEntry[] sequence_,
			   boolean undoable_, boolean repeatable_, 
			   String label_)
    {
        this.sequence = sequence_;
	this.undoable = undoable_;
	this.repeatable = repeatable_;
	this.label = label_;
    }

    public CommandEntry[] getSequence() {
        return sequence;
    }

    public boolean isUndoable() {
        return undoable;
    }

    public boolean isRepeatable() {
        return repeatable;
    }

    public String getLabel() {
        return label;
    }

    public boolean prepare(DocumentView source, String parameter,
                           int requestX, int requestY)
    {
        // An empty or null sequence cannot be prepared, so executeSequence never runs with zero
        // entries.
        if (sequence == null || sequence.length == 0) {
            return false;
        }

        CommandEntry ce = sequence[0];
        Command command = ce.getCommand();
        // Passing "" as result matches what executeSequence uses for entry 0 (its result is still
        // null there), so the parameter prepared here is the one executed later.
        String pp = CommandChoice.substituteVars(ce.getParameter(), parameter,
                                                 "");

        return command.prepareCommand(source, pp, requestX, requestY);
    }

    protected Object doExecute(DocumentView source, String parameter,
			       int requestX, int requestY)
    {
	CommandHistory history = null;
	if (repeatable) {
	    // The commands of the sequence are not recorded one by one;
	    // the sequence itself is recorded instead.
	    history = source.getCommandHistory();
	    if (history != null) {
		// If the history is already read-only, for example while an enclosing sequence runs, this
		// sequence neither records itself nor switches read-only off afterwards.
		if (history.isReadOnly()) {
		    history = null;
		} else {
		    history.setReadOnly(true);
		}
	    }
	}

	UndoManager undoManager = null;
	if (undoable) {
	    // Undo the whole sequence as a single step.
	    undoManager = source.getUndoManager();
	    if (undoManager != null) {
		undoManager.beginMerge();
	    }
	}

	Object result;

	// The finally block closes the undo merge and restores the history even when an entry throws.
	try {
            result = executeSequence(source, parameter, requestX, requestY);
	} finally {
	    if (undoManager != null) {
		undoManager.endMerge(guiLabel());
	    }

	    if (history != null) {
		history.setReadOnly(false);
	    }
	}

	// The sequence is recorded as one entry, and only when no exception escaped and it did not
	// fail.
	if (history != null && result != EXECUTION_FAILED) {
	    history.addCommand(this, parameter, guiLabel());
	    source.notifyContextChangeListeners();
	}

	return result;
    }

    private String guiLabel() {
	return (label != null) ? label : "sequence"; // XXX localize.
    }

    private Object executeSequence(DocumentView source, String parameter,
                                   int requestX, int requestY)
    {
        Object result = null;
	int len = sequence.length;

	for (int i = 0; i < len; i++) {
	    CommandEntry ce = sequence[i];
	    Command command = ce.getCommand();
	    // A null result from the previous entry becomes "", so '_' is always bound.
	    String pp = CommandChoice.substituteVars(ce.getParameter(),
                parameter, (result != null) ? result : "");

	    // Entry 0 was already prepared in prepare(); a later entry that refuses preparation stops
	    // the run and leaves the effects of earlier entries in place.
	    if (i > 0 && !command.prepareCommand(source, pp, requestX, requestY)) {
		return EXECUTION_FAILED;
	    }

            result = command.executeCommand(source, pp, requestX, requestY);

	    if (result == EXECUTION_FAILED) {
		return EXECUTION_FAILED;
	    }
	}

	// The last entry's result becomes the result of the whole sequence.
	return result;
    }

    private CommandEntry[] sequence;
    private boolean undoable;
    private boolean repeatable;
    private String label;
}
