/*
 * Runs a fixed list of commands in order as one operation, each with a parameter built from the
 * caller's input. Only the first step is checked in prepare; each later step is prepared just
 * before it runs, and the first step that cannot be prepared or that returns EXECUTION_FAILED
 * stops the rest. When the sequence is undoable, all its edits are merged into one undo step named
 * by its label. When it is repeatable and the history is writable, the history is held read-only
 * while the steps run, and afterwards the sequence itself is added to it as a single entry.
 */
package com.obdelio.xmledit.cmd;

import com.obdelio.xmledit.edit.CommandEntry;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

public class CommandSequence extends RecordableCommand {

	private CommandEntry[] sequence;

    private boolean undoable;
    private boolean repeatable;
    private String label;

    /**
     * Builds a sequence that is neither undoable nor repeatable and has no label.
     */
    public CommandSequence(CommandEntry[] sequence) {
	this(sequence, false, false, null);
    }

    public CommandSequence(CommandEntry[] sequence,
			   boolean undoable, boolean repeatable, String label) {
	this.sequence = sequence;
	this.undoable = undoable;
	this.repeatable = repeatable;
	this.label = label;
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

    public boolean prepare(DocumentView view, String parameter,
			   int mouseX, int mouseY) {
	// An empty or null sequence can never be prepared, so executeSequence is not reached with zero
	// steps through a prepare that succeeded.
	if (sequence == null || sequence.length == 0) {
	    return false;
	}

	CommandEntry entry = sequence[0];
	Command command = entry.getCommand();

	return command.prepareCommand(view,
				      CommandChoice.substituteVars(entry.getParameter(), parameter),
				      mouseX, mouseY);
    }

    protected Object doExecute(DocumentView view, String parameter,
			       int mouseX, int mouseY) {
	CommandHistory history = null;
	if (repeatable) {
	    history = view.getCommandHistory();
	    if (history != null) {
		// A history that is already read-only is left as found and the sequence is not recorded,
		// because history is then null for the rest of the method.
		if (history.isReadOnly()) {
		    history = null;
		} else {
		    history.setReadOnly(true);
		}
	    }
	}

	UndoManager undoManager = null;
	if (undoable) {
	    undoManager = view.getUndoManager();
	    if (undoManager != null) {
		undoManager.beginMerge();
	    }
	}

	Object object;
	// The finally block ends the undo merge and makes the history writable again even when a step
	// throws.
	try {
	    object = executeSequence(view, parameter, mouseX, mouseY);
	} finally {
	    if (undoManager != null) {
		undoManager.endMerge(guiLabel());
	    }
	    if (history != null) {
		history.setReadOnly(false);
	    }
	}

	// Recorded only after a normal return that did not fail, and after the history is writable again.
	if (history != null && object != EXECUTION_FAILED) {
	    history.addCommand(this, parameter, guiLabel());
	    view.notifyContextChangeListeners();
	}

	return object;
    }

    private String guiLabel() {
	// Used both as the undo step name and as the history label when no label was given.
	return label != null ? label : "sequence"; // XXX NOT TRANSLATED
    }

    private Object executeSequence(DocumentView view, String parameter,
				   int mouseX, int mouseY) {
	// Returns the last step's result; for example with three steps the result of the third is
	// returned, while a failure at step two returns EXECUTION_FAILED, leaves step three unrun and
	// keeps step one's effects.
	Object object = null;

	int count = sequence.length;
	for (int i = 0; i < count; ++i) {
	    CommandEntry entry = sequence[i];
	    Command command = entry.getCommand();
	    // Every step gets the same caller input, substituted into its own parameter.
	    final String entryParameter =
		CommandChoice.substituteVars(entry.getParameter(), parameter);

	    if (i > 0) { // The first command has already been prepared by prepare().
		if (!command.prepareCommand(view, entryParameter, mouseX, mouseY)) {
		    return EXECUTION_FAILED;
		}
	    }

	    object = command.executeCommand(view, entryParameter, mouseX, mouseY);

	    if (object == EXECUTION_FAILED) {
		return EXECUTION_FAILED;
	    }
	}

	return object;
    }
}
