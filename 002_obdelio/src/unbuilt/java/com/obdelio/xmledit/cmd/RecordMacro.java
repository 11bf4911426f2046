/*
 * Records the commands run in a document view and later replays them as one command sequence. A
 * "start" stores a fresh State on the view's panel and registers this object as a command
 * listener. From then on, executingCommand and commandExecuted bracket each command, using a
 * nesting count so that only outermost commands are stored; they prefer the entry the command
 * history reports under the expected serial number over the raw event. A "stop" removes the
 * listeners and turns the entries into a CommandSequence that "replay", "view" and "get" then use.
 * A "cancel", a failed or forbidden command, or reaching the length limit discards the state.
 */
package com.obdelio.xmledit.cmd;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xmledit.edit.CommandEntry;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.edit.CommandHistoryEvent;
import com.obdelio.xmledit.edit.CommandHistoryListener;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.edit.UndoManagerEvent;
import com.obdelio.xmledit.edit.UndoManagerListener;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.CommandEvent;
import com.obdelio.xmledit.view.CommandListener;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComponent;

/**
 * This %Command records the %Commands executed in a DocumentView
 * (except forbidden ones, see {@link Abort}) and replays them.
 * A %Command which is a subclass of RecordableCommand
 * notifies CommandListeners and is therefore recordable.
 */
public class RecordMacro extends RecordableCommand implements CommandListener,
	CommandHistoryListener,
	UndoManagerListener
{
	/**
	 * Value is 100.
	 */
	static public final int SEQUENCE_MAX_LENGTH = 100;

	/**
	 * Per-view recording state: nesting counts commands currently between executingCommand and
	 * commandExecuted, undoable turns true once any recorded command changed the undo manager, and
	 * command stays null while recording and holds the finished macro afterwards.
	 */
	private static final class State {
		public int nesting;
		public ArrayList<CommandEntry> entries;// null once stopping macro
		public boolean undoable;
		public CommandSequence command;

		public State() {
			this.nesting = 0;
			this.entries = new ArrayList<CommandEntry>();
			this.undoable = false;
			this.command = null;
		}

		/**
		 * For example, recording InsertString "a" then InsertString "b" leaves one entry with
		 * parameter "ab"; any other command in between starts a new entry.
		 */
		public void add(Command command, String parameter) {
			// Accumulate strings inserted in a row
			// into a single "insertString" CommandEntry.

			if (command instanceof InsertString) {
				int last = entries.size() - 1;
				if (last >= 0) {
					CommandEntry entry = entries.get(last);
					if (entry.getCommand() instanceof InsertString) {
						entry.setParameter(entry.getParameter() + parameter);
						return;
					}
				}
			}

			entries.add(new CommandEntry(command, parameter));
		}
	}

	/**
	 * Client property key under which the State lives on the view's panel, so each view keeps its
	 * own recording or macro independently of which RecordMacro instance handles it.
	 */
	private static final String STATE_PROPERTY = 
		"com.obdelio.xmledit.cmd.RecordMacro.state";

	/**
	 * Returns null when the view has neither a recording in progress nor a stored macro; the panel
	 * must be a JComponent or the cast throws.
	 */
	private static final State getState(Gadget gadget) {
		return (State) 
			(((JComponent) gadget.getPanel()).getClientProperty(STATE_PROPERTY));
	}
	
	private static final void setState(Gadget gadget, State state) {
		((JComponent) gadget.getPanel()).putClientProperty(STATE_PROPERTY, state);
	}
	
	/**
	 * expectedSerialNumber is the serial number the command history will assign next, captured
	 * before an outermost command, with -1 meaning none; addedCommandEntry is the latest entry
	 * reported by commandAdded; markAsUndoable is set by undoManagerChange. These three fields are
	 * kept on the instance rather than in State.
	 */
	private long expectedSerialNumber;
	private CommandEntry addedCommandEntry;
	private boolean markAsUndoable;

	/**
	 * Constructor.
	 */
	public RecordMacro()
	{
		expectedSerialNumber = -1L;
		addedCommandEntry = null;
		markAsUndoable = false;
	}

	/**
	 * Enabling table: replay, view and get need a stored macro; start is refused only while a
	 * recording is in progress; stop and cancel need one in progress; toggle is always allowed;
	 * any other parameter, or a view without a document, is refused.
	 */
	public boolean prepare(DocumentView docView, String param, int p1, int p2)
	{
		if (docView.getDocument() == null) {
			return false;
		}

		State state = getState(docView);

		if ("replay".equals(param) ||
		    "view".equals(param) ||
		    "get".equals(param)) {
			return (state != null && state.command != null);
		} else if ("start".equals(param)) {
			return (state == null || state.command != null);
		} else if ("stop".equals(param) || "cancel".equals(param)) {
			return (state != null && state.command == null);
		} else if ("toggle".equals(param)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only the state-changing parameters toggle, start, stop and cancel send a RecordMacroEvent to
	 * document listeners, and only when they did not return EXECUTION_FAILED.
	 */
	protected Object doExecute(DocumentView docView, String param, int p1, int p2)
	{
		boolean notifyListeners = false;

		Object result;
		if ("replay".equals(param)) {
			result = replay(docView);	// Not recordable
		} else if ("toggle".equals(param)) {
			result = toggle(docView);
			notifyListeners = true;
		} else if ("start".equals(param)) {
			result = start(docView);
			notifyListeners = true;
		} else if ("stop".equals(param)) {
			result = stop(docView);
			notifyListeners = true;
		} else if ("cancel".equals(param)) {
			result = cancel(docView, Msg.msg("RM.canceled"));
			notifyListeners = true;
		} else if ("view".equals(param)) {
			result = view(docView);		// Not recordable
		} else if ("get".equals(param)) {
			result = get(docView, false, true);	// Not recordable
		} else {
			result = EXECUTION_FAILED;
		}

		if (result != EXECUTION_FAILED && notifyListeners) {
			notifyListeners(docView);
		}

		return result;
	}

	private void notifyListeners(DocumentView docView)
	{
		RecordMacroEvent event = new RecordMacroEvent(this, docView);
		docView.getDocument().notifyDocumentListeners(event);
	}

	/**
	 * The stored sequence is prepared, then executed, with a null parameter and -1 coordinates; a
	 * failed preparation skips execution.
	 */
	private Object replay(DocumentView docView)
	{
		State state = getState(docView);
		if (state != null && state.command != null) {
			if (!state.command.prepareCommand(docView, null, -1, -1)) {
				return EXECUTION_FAILED;
			}
			return state.command.executeCommand(docView, null, -1, -1);
		} else {
			return EXECUTION_FAILED;
		}
	}

	/**
	 * Uses the wrapped form of get, with an outer command element and namespace declarations, and
	 * returns null after showing it; any non-string result counts as failure.
	 */
	private Object view(DocumentView docView)
	{
		Object result = get(docView, true, true);
		if (result != null && result instanceof String) {
			Alert.showInfo(docView.getPanel(), Msg.msg("RM.viewTitle"),
				  (String) result, false, 25, 80);
			return null;
		} else {
			return EXECUTION_FAILED;
		}
	}

	/**
	 * With resolveLabels, the macro is wrapped in a command element whose name is a placeholder,
	 * and the xmlns declarations go on that wrapper; otherwise they go on the macro element. Each
	 * entry becomes a command element named by its label, with a parameter attribute only when the
	 * parameter is non-null, both escaped. The undoable attribute comes from the sequence, while
	 * repeatable and trace are always written as false.
	 */
	private Object get(DocumentView docView, boolean resolveLabels, boolean addXMLNS)
	{
		State state = getState(docView);
		if (state != null && state.command != null) {
			StringBuilder buf = new StringBuilder();

			if (resolveLabels) {
				buf.append("<command name=\"COMMAND_NAME_HERE\"");
				if (addXMLNS) {
					addPrefixes(docView, "\n         ", buf);
				}
				buf.append(">\n");
			}

			buf.append("  <macro undoable=\"");
			buf.append(state.command.isUndoable() ? "true" : "false");
			buf.append("\"\n");
			buf.append("         repeatable=\"false\"\n");
			buf.append("         trace=\"false\"");
			if (!resolveLabels && addXMLNS) {
				addPrefixes(docView, "\n         ", buf);
			}
			buf.append(">\n");
			buf.append("    <sequence>\n");
			CommandEntry[] sequence = state.command.getSequence();
			for (int i = 0; i < sequence.length; ++i) {
				CommandEntry entry = sequence[i];

				buf.append("      <command name=\"");
				XMLText.escapeXML(Commands.getLabel(entry.getCommand()), buf);

				buf.append('"');

				String param = entry.getParameter();
				if (param != null) {
					buf.append('\n');
					buf.append("               parameter=\"");
					XMLText.escapeXML(param, buf);
					buf.append('"');
				}

				buf.append("/>\n");
			}
			buf.append("    </sequence>\n");
			buf.append("  </macro>\n");

			if (resolveLabels) {
				buf.append("</command>\n");
			}

			return buf.toString();
		} else {
			return EXECUTION_FAILED;
		}
	}

	/**
	 * Writes the default namespace declaration first, then one xmlns:prefix declaration per prefix
	 * preference, sorted in natural order, each preceded by the given line break and indent.
	 */
	private void addPrefixes(DocumentView docView, String prefix, StringBuilder buf)
	{
		// Default namespace declaration.

		buf.append(prefix);
		buf.append("xmlns=\"");
		buf.append(Namespace.CONFIGURATION.uri);
		buf.append('"');

		PrefixEntry[] prefixes = docView.getDocument().getPrefixPreferences(false);
		if (prefixes != null) {
			if (prefixes.length > 1) {
				Arrays.sort(prefixes);
			}

			for (int i = 0; i < prefixes.length; ++i) {
				PrefixEntry entry = prefixes[i];

				buf.append(prefix);
				buf.append("xmlns:");
				buf.append(entry.prefix);
				buf.append("=\"");
				XMLText.escapeXML(entry.namespace.uri, buf);
				buf.append('"');
			}
		}// EOF if prefixes not null
	}

	/**
	 * A recording is in progress exactly when a State exists whose command is still null.
	 */
	private Object toggle(DocumentView docView)
	{
		State state = getState(docView);
		if (state != null && state.command == null) {
			// Was recording macro
			return stop(docView);
		} else {
			return start(docView);
		}
	}

	/**
	 * Replacing the State discards any previously stored macro. The history and undo listeners are
	 * attached later, per command, in executingCommand.
	 */
	private Object start(DocumentView docView)
	{
		State state = getState(docView);
		if (state != null && state.command == null) {
			return EXECUTION_FAILED;
		}

		setState(docView, new State());
		docView.addCommandListener(this);

		ShowStatus.showStatus(Msg.msg("RM.recording"));
		return null;
	}

	/**
	 * An empty recording clears the state entirely, so replay, view and get become unavailable.
	 * Otherwise the entries are frozen into a CommandSequence and entries is set to null.
	 */
	private Object stop(DocumentView docView)
	{
		State state = getState(docView);
		if (state != null && state.command == null) {
			doStop(docView);

			int nEntries = state.entries.size();
			if (nEntries == 0) {
				setState(docView, null);

				ShowStatus.showStatus(Msg.msg("RM.emptyMacro"));
			} else {
				CommandEntry[] sequence = new CommandEntry[nEntries];
				state.entries.toArray(sequence);
				state.entries = null;
				state.command =
					new CommandSequence(sequence,
							    state.undoable, false,
							    Msg.msg("RM.recordedMacro"));

				ShowStatus.showStatus(Msg.msg("RM.recorded"));
			}

			return null;
		} else {
			return EXECUTION_FAILED;
		}
	}

	/**
	 * Detaches all three registrations; the history and undo listeners are normally attached only
	 * while a command is running, so removing them may find nothing to remove.
	 */
	private void doStop(DocumentView docView)
	{
		UndoManager undoManager = docView.getUndoManager();
		if (undoManager != null) {
			undoManager.removeUndoManagerListener(this);
		}

		CommandHistory commandHistory = docView.getCommandHistory();
		if (commandHistory != null) {
			commandHistory.removeCommandHistoryListener(this);
		}
		docView.removeCommandListener(this);
	}

	/**
	 * Convenience method which tells whether a RecordMacro gadget
	 * is currently recording its macro.
	 *
	 * @param docView the DocumentView on which to check whether the
	 * RecordMacro gadget is recording its macro.
	 *
	 * @return true if the RecordMacro gadget is recording its macro.
	 */
	public static boolean isRecording(DocumentView docView)
	{
		// Any RecordMacro among the listeners counts, so this is true from start until doStop,
		// independent of the stored State.
		CommandListener[] listeners = docView.getCommandListeners();
		for (int i = 0; i < listeners.length; ++i) {
			if (listeners[i] instanceof RecordMacro) {
				return true;
			}
		}

		return false;
	}

        /**
         * Drops the State unconditionally, so a previously stored macro is lost as well as the
         * current recording.
         */
        private Object cancel(DocumentView docView, String message)
	{
		doStop(docView);
		setState(docView, null);

		ShowStatus.showStatus(message);
		return null;
	}

	/**
	 * Implements the recording process.
	 * This method is called by the {@link DocumentView} just before
	 * any %Command is executed.
	 *
	 * @param event a CommandEvent representing the
	 * notification of what is about to happen.
	 *
	 * @return true if ObdeLio XML Editor should continue
	 * with the notification of the other listeners which may also be
	 * listening for the same Command.
	 */
	public boolean executingCommand(CommandEvent event)
	{
		// Without a State the listener detaches itself and reports the change, but still returns
		// true so the command itself runs.
		DocumentView docView = event.getSource();

		State state = getState(docView);
		if (state == null) {
			cancel(docView, Msg.msg("RM.internalError"));
			notifyListeners(docView);
			return true;
		}

		// At the outermost level only, the history listener is attached to catch this command's
		// entry, and the undo listener is attached only until some command has already proved
		// undoable.
		if (state.nesting == 0) {
			CommandHistory commandHistory = docView.getCommandHistory();
			if (commandHistory != null) {
				expectedSerialNumber = commandHistory.getNextSerialNumber();
				addedCommandEntry = null;

				commandHistory.addCommandHistoryListener(this);
			}

			if (!state.undoable) {
				UndoManager undoManager = docView.getUndoManager();
				if (undoManager != null) {
					markAsUndoable = false;
					undoManager.addUndoManagerListener(this);
				}
			}
		}

		// Incremented for nested commands too, so commandExecuted can tell when the outermost one
		// finishes.
		++state.nesting;
		return true;
	}

	/**
	 * If several entries are added during one outermost command, the last one is kept and must
	 * match expectedSerialNumber to be used.
	 */
	public void commandAdded(CommandHistoryEvent event)
	{
		addedCommandEntry = event.getEntry();
	}

	/**
	 * Any undo manager change during an outermost command marks the whole macro as undoable.
	 */
	public void undoManagerChange(UndoManagerEvent event)
	{
		markAsUndoable = true;
	}

	/**
	 * Implements the recording process.
	 * This method is called by the {@link DocumentView} just after
	 * any %Command has been executed.
	 *
	 * @param event an CommandEvent representing the notification.
	 */
	public void commandExecuted(CommandEvent event)
	{
		DocumentView docView = event.getSource();

		State state = getState(docView);
		if (state == null) {
			return;
		}

		// Nested commands return here; their effect is recorded through the outermost command that
		// invoked them.
		--state.nesting;
		if (state.nesting > 0) {
			// Nested command: recorded as part of the outermost
			// command.
			return;
		}

		String mess = null;

		// The limit is checked before the result, so once 100 entries exist the next outermost
		// command cancels the recording even if it succeeded.
		if (state.entries != null && state.entries.size() >= SEQUENCE_MAX_LENGTH) {
			mess = Msg.msg("RM.tooManyRecordedCommands",
				       Integer.toString(SEQUENCE_MAX_LENGTH));
		} else if (event.getStatus() != CommandEvent.Status.EXECUTED
			   	|| event.getResult() == EXECUTION_FAILED) {
			mess = Msg.msg("RM.commandExecutionHasFailed",
				  commandLine(event));
		} else {
			Command command = event.getCommand();
			// stop, cancel and toggle return without recording anything, because stop and cancel
			// have already detached the listeners; any other RecordMacro parameter, or any Abort
			// command, cancels the recording.
			if (command instanceof RecordMacro) {
				String param = event.getParameter();
				if ("stop".equals(param) ||
				    "cancel".equals(param) ||
				    "toggle".equals(param)) {
					return;
				}

				mess = Msg.msg("RM.forbiddenCommand",
					  commandLine(event));
			} else if (command instanceof Abort) {
				mess = Msg.msg("RM.forbiddenCommand",
					  commandLine(event));
			}
		}

		if (mess != null) {
			cancel(docView, mess);
			notifyListeners(docView);
			return;
		}

		boolean useCommandEvent = true;
		CommandHistory commandHistory = docView.getCommandHistory();

		// The history listener is removed before the entry is used. The entry stored in history
		// replaces the event's command and parameter only when its serial number is the one
		// predicted before execution, which ties it to this outermost command.
		if (commandHistory != null) {
			commandHistory.removeCommandHistoryListener(this);

			if (addedCommandEntry != null &&
			    addedCommandEntry.getSerialNumber() == expectedSerialNumber) {

				state.add(addedCommandEntry.getCommand(),
					  addedCommandEntry.getParameter());
				useCommandEvent = false;
			}

			addedCommandEntry = null;
			expectedSerialNumber = -1L;
		}

		if (useCommandEvent) {
			state.add(event.getCommand(), event.getParameter());
		}

		// The undo listener is removed under the same condition under which it was attached, since
		// undoable changes only here and never back to false.
		if (!state.undoable) {
			UndoManager undoManager = docView.getUndoManager();
			if (undoManager != null) {
				undoManager.removeUndoManagerListener(this);

				if (markAsUndoable) {
					state.undoable = true;
				}
				markAsUndoable = false;
			}
		}
	}

	/**
	 * Builds the text used in failure messages, for example label "insertString" with parameter
	 * "abc" gives "insertString abc".
	 */
	private static String commandLine(CommandEvent event)
	{
		Command command = event.getCommand();
		String param = event.getParameter();
		String line = Commands.getLabel(command);
		if (param != null) {
			line += ' ';
			line += param;
		}
		return line;
	}

    /**
     * Marks a %Command as forbidden. A %Command which is
     * forbidden cannot be recorded by the RecordMacro %Command:
     * executing it while a macro is being recorded cancels the
     * recording.
     */
    public static interface Abort
    {
    }
}
