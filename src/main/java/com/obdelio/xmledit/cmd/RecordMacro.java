/*
 * Records the commands a user runs in a document view as a macro, then replays it or prints it as
 * XML configuration text. start puts a fresh State on the view's panel as a client property and
 * listens to the view's commands. executingCommand and commandExecuted then bracket each command
 * and count nesting so that only outermost commands are kept. They also listen to the command
 * history and undo manager for the length of each command, to learn what the history stored and
 * whether anything was edited. stop turns the entries into a CommandSequence and moves the State
 * into a map keyed by configuration name, where replay, view and get also look.
 */
package com.obdelio.xmledit.cmd;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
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
import com.obdelio.xmledit.view.CommandEvent;
import com.obdelio.xmledit.view.CommandListener;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;

/**
 * Acts as a command and as a listener to a view's commands, command history and undo manager;
 * recording state lives on each view's panel, while finished macros are shared through
 * configNameToState.
 */
public class RecordMacro extends RecordableCommand
                         implements CommandListener,
                             CommandHistoryListener, UndoManagerListener {
    /**
     * Implemented by commands whose parameter may hold pasted text. When recording stops,
     * setCommandSequence asks the first such command after a Copy for that text; if it equals the
     * copied text, the text is replaced by "%_" and a clipboardGet entry is put before the paste.
     */
    public static interface Paste {
        /**
            Returns the part of the parameter of this command which is
            possibly pasted text, or null if there is none.
            
            @param pastedText the parameter of this command
            
            @return the possibly pasted text or null.
        */
        public String getPossiblyPastedText(String pastedText);
        
        /**
            Replaces the value returned by {@link
            #getPossiblyPastedText getPossiblyPastedText} by something
            else.
            
            @param pastedText the parameter of this command
            @param newPastedText the replacement for the possibly pasted text
            
            @return the replacement parameter.
        */
        public String setPossiblyPastedText(String pastedText, String newPastedText);
    }
    
    /**
     * Implemented by commands that copy text. State.add reads the copied text right after the
     * command runs and keeps it in the entry, where setCommandSequence reads it back as the
     * description to match the next paste.
     */
    public static interface Copy {
        /** 
            Returns the text last copied by this command.
            
            @return the text last copied by this command or null.
        */
        public String getLastCopiedText();
    }
    
    /**
     * Marker interface: when an outermost command implements it, commandExecuted cancels the
     * recording with a forbidden-command message.
     */
    public static interface Abort {}
    
    /**
     * Recording state of one view. It is either in progress (entries set, command null) or
     * finished (entries null, command set), and prepare, toggle, start and stop tell the two apart
     * by testing command.
     */
    private static final class State {
        /**
         * Depth of commands now executing. executingCommand raises it and commandExecuted lowers
         * it, and only a return to 0 records a command, so commands run from inside another
         * command are not stored again.
         */
        public int nesting;
        
        // When state.command != null then state.entries == null;
        public ArrayList<CommandEntry> entries;
        
        /**
         * Becomes true once the undo manager reported a change during any recorded command, and is
         * passed to the CommandSequence; once true, later commands no longer listen to the undo
         * manager.
         */
        public boolean undoable;
        
        public CommandSequence command;
        
        public State() {
            entries = new ArrayList<CommandEntry>();
        }
        
        /**
         * Appends one entry, except that an InsertString following an InsertString only grows the
         * last parameter: "ab" then "c" give one entry "abc", so typing does not use up
         * SEQUENCE_MAX_LENGTH. For a Copy, the copied text is stored with the entry.
         */
        public void add(Command c, String parameter) {
            String text = null;
            
            if (c instanceof InsertString) {
                // Combine consecutive insertString's
                int i = entries.size() - 1;
                if (i >= 0) {
                    CommandEntry lastEntry = entries.get(i);
                    if (lastEntry.getCommand() instanceof InsertString) {
                        String lastParameter = lastEntry.getParameter();
                        lastParameter += parameter;
                        lastEntry.setParameter(lastParameter);
                        return;
                    }
                }
            } else if (c instanceof Copy) {
                text = ((Copy) c).getLastCopiedText();
            }

            entries.add(new CommandEntry(c, parameter, text, -1));
        }
    }
    
    /**
     * Upper bound on entries: commandExecuted checks the size before adding, so with 100 entries
     * the next outermost command cancels the recording instead of being added.
     */
    public static final int SEQUENCE_MAX_LENGTH = 100;
    
    /**
     * Client property key under which a view's panel holds its State.
     */
    private static final String STATE_PROPERTY = 
        "com.obdelio.xmledit.cmd.RecordMacro.state";
    
    /**
     * Finished macros by configuration name, so a macro recorded in one document can be replayed,
     * viewed or fetched from any view whose document has the same configuration; a newer recording
     * replaces it.
     */
    private HashMap<String, State> configNameToState = 
        new HashMap<String, State>();
    
    /**
     * Serial number that the history entry of the current outermost command should carry, taken in
     * executingCommand; -1 when none is expected.
     */
    private long expectedSerialNumber = -1;
    /**
     * Last entry reported by commandAdded between executingCommand and commandExecuted.
     */
    private CommandEntry addedCommandEntry;
    /**
     * Set by undoManagerChange while the current outermost command runs, and folded into
     * State.undoable by commandExecuted.
     */
    private boolean markAsUndoable;
    
    public RecordMacro() {}
    
    /**
     * Enables a parameter only when its action applies. replay, view and get need a finished macro
     * on the view or for its configuration. start needs no recording in progress, stop and cancel
     * need one, toggle is always allowed, and any other parameter never is.
     */
    public boolean prepare(DocumentView view, String parameter, 
        int x, int y) {
        if (view.getDocument() == null) {
            return false;
        }
        
        if ("replay".equals(parameter) || "view".equals(parameter) ||
            "get".equals(parameter)) {
            State state = loadState(view);
            return (state != null && state.command != null);
        } else {
            State state = getState(view);
            
            if ("start".equals(parameter)) {
                return (state == null || state.command != null);
            } else if ("stop".equals(parameter) || "cancel".equals(parameter)) {
                return (state != null && state.command == null);
            } else if ("toggle".equals(parameter)) {
                return true;
            } else {
                return false;
            }
        }
    }
    
    private State loadState(DocumentView view) {
        // Falls back to the sequence recorded for the configuration of the
        // document.
        State state = getState(view);
        
        // No state on the panel: fall back to the macro stored for the document's configuration,
        // if the document has a configuration name.
        if (state == null) {
            Document doc = view.getDocument();
            if (doc != null) { // just in case
                String configName = (String)
                    doc.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);
                if (configName != null) {
                    state = configNameToState.get(configName);
                }
            }
        }
        
        return state;
    }
    
    /**
     * Looks only at this view's panel, not at configNameToState, so callers use it to tell whether
     * this view is recording.
     */
    private static final State getState(DocumentView view) {
        JComponent docPanel = (JComponent) view.getPanel();
        return (State) docPanel.getClientProperty(STATE_PROPERTY);
    }
    
    /**
     * Moves a finished state from the panel into configNameToState; null removes the entry.
     * Without a configuration name nothing is stored and the state stays on the panel, where
     * loadState still finds it.
     */
    private void storeState(DocumentView view, State state) {
        Document doc = view.getDocument();
        
        if (doc != null) { // just in case
            String configName = (String)
                doc.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);
            if (configName != null) {
                if (state == null) {
                    configNameToState.remove(configName);
                } else {
                    configNameToState.put(configName, state);
                }
                setState(view, null);
            }
        }
    }
    
    private static final void setState(DocumentView view, State state) {
        JComponent docPanel = (JComponent) view.getPanel();
        docPanel.putClientProperty(STATE_PROPERTY, state);
    }
    
    /**
     * Only start, stop, toggle and cancel change the recording state, so only they set done and,
     * unless they returned EXECUTION_FAILED, notify document listeners with a RecordMacroEvent.
     */
    protected Object doExecute(DocumentView view, String parameter, 
        int x, int y) {

        Object result;
        boolean done = false;
        
        if ("replay".equals(parameter)) {
            result = replay(view);
        } else if ("toggle".equals(parameter)) {
            done = true;
            result = toggle(view);
        } else if ("start".equals(parameter)) {
            done = true;
            result = start(view);
        } else if ("stop".equals(parameter)) {
            done = true;
            result = stop(view);
        } else if ("cancel".equals(parameter)) {
            done = true;
            result = cancel(view, Msg.msg("RM.canceled"));
        } else if ("view".equals(parameter)) {
            result = view(view);
        } else if ("get".equals(parameter)) {
            result = get(view, false, true);
        } else {
            result = EXECUTION_FAILED;
        }
        
        if (result != EXECUTION_FAILED && done) {
            notifyListeners(view);
        }
        
        return result;
    }
    
    private void notifyListeners(DocumentView view) {
        RecordMacroEvent evt = new RecordMacroEvent(this, view);
        view.getDocument().notifyDocumentListeners(evt);
    }
    
    /**
     * Runs the stored sequence with a null parameter and no position (-1, -1), and only after
     * prepareCommand agrees.
     */
    private Object replay(DocumentView view) {
        State state = loadState(view);
        
        if (state != null && state.command != null) {
            if (state.command.prepareCommand(view, null, -1, -1)) {
                return state.command.executeCommand(view, null, -1, -1);
            } else {
                return EXECUTION_FAILED;
            }
        } else {
            return EXECUTION_FAILED;
        }
    }
    
    /**
     * Shows the XML, wrapped in a command element with namespace declarations, in a 25-row by
     * 80-column info dialog, and returns null on success.
     */
    private Object view(DocumentView view) {
        Object xml = get(view, true, true);
        if (xml != null && xml instanceof String) {
            Alert.showInfo(view.getPanel(), Msg.msg("RM.viewTitle"), 
                (String) xml, false, 25, 80);
            return null;
        } else {
            return EXECUTION_FAILED;
        }
    }
    
    /**
     * Builds the macro as configuration XML. An optional command element named COMMAND_NAME_HERE
     * wraps a macro element whose undoable attribute follows the sequence, with repeatable and
     * trace false. The macro element holds one command element per entry, with label and parameter
     * escaped by XMLText.escapeXML. An entry insertString with parameter abc gives <command
     * name="insertString" with parameter="abc"/> on the next indented line. A null parameter
     * writes no attribute.
     */
    private Object get(DocumentView view, boolean enclosingCommandTag, 
        boolean declarePrefixes) {
        State state = loadState(view);
        
        if (state != null && state.command != null) {
            StringBuilder buffer = new StringBuilder();
            String indent;
            
            if (enclosingCommandTag) {
                buffer.append("<command name=\"COMMAND_NAME_HERE\"");
                if (declarePrefixes) {
                    indent = "\n         ";
                    addPrefixes(view, indent, buffer);
                }
                buffer.append(">\n");
            }

            // Same indentation in both XML formats to make the code simpler.
            indent = "  ";
            
            buffer.append(indent);
            buffer.append("<macro undoable=\"");
            buffer.append(state.command.isUndoable() ? "true" : "false");
            buffer.append("\"\n");
            indent = "         ";
            buffer.append(indent);
            buffer.append("repeatable=\"false\"\n");
            buffer.append(indent);
            buffer.append("trace=\"false\"");
            
            // Without the enclosing command element, the namespace declarations go on the macro
            // element instead.
            if (! enclosingCommandTag && declarePrefixes) {
                addPrefixes(view, "\n         ", buffer);
            }
            buffer.append(">\n");
            
            indent = "    ";
            buffer.append(indent);
            buffer.append("<sequence>\n");
            
            CommandEntry[] sequence = state.command.getSequence();
            for (int i = 0; i < sequence.length; ++i) {
                CommandEntry cmd = sequence[i];

                indent = "      ";
                buffer.append(indent);
                buffer.append("<command name=\"");
                XMLText.escapeXML(Commands.getLabel(cmd.getCommand()), buffer);
                buffer.append('"');
                
                String parameter = cmd.getParameter();
                if (parameter != null) {
                    indent = "\n               ";
                    buffer.append(indent);
                    buffer.append("parameter=\"");
                    XMLText.escapeXML(parameter, buffer);
                    buffer.append('"');
                }
                
                buffer.append("/>\n");
            }

            indent = "    ";
            buffer.append(indent);
            buffer.append("</sequence>\n");

            indent = "  ";
            buffer.append(indent);
            buffer.append("</macro>\n");
            
            if (enclosingCommandTag) {
                buffer.append("</command>\n");
            }

            return buffer.toString();
        } else {
            return EXECUTION_FAILED;
        }
    }
    
    /**
     * Writes xmlns for the configuration namespace, then one xmlns:prefix per prefix preference of
     * the document, each preceded by indent so they line up. Several preferences are sorted first
     * so the order is stable; the URI is escaped, the prefix is written as is.
     */
    private void addPrefixes(DocumentView view, String indent, 
        StringBuilder buffer) {

        buffer.append(indent);
        buffer.append("xmlns=\"");
        buffer.append(Namespace.CONFIGURATION.uri);
        buffer.append('"');
        
        PrefixEntry[] prefixPreferences = 
            view.getDocument().getPrefixPreferences(false);
        if (prefixPreferences != null) {
            if (prefixPreferences.length > 1) {
                Arrays.sort(prefixPreferences);
            }

            for (int i = 0; i < prefixPreferences.length; ++i) {
                PrefixEntry pe = prefixPreferences[i];
				
                buffer.append(indent);
                buffer.append("xmlns:");
                buffer.append(pe.prefix);
                buffer.append("=\"");
                XMLText.escapeXML(pe.namespace.uri, buffer);
                buffer.append('"');
            }
        }
    }
    
    private Object toggle(DocumentView view) {
        State state = getState(view);
        // Recording in progress means a state with no command yet; otherwise start runs, which
        // also discards a finished macro left on the panel.
        return (state != null && state.command == null) ?
            stop(view) : start(view);
    }
    
    /**
     * Fails only if this view is already recording; the history and undo manager listeners are
     * added per command in executingCommand, not here.
     */
    private Object start(DocumentView view) {
        State state = getState(view);
        if (state != null && state.command == null) {
            return EXECUTION_FAILED;
        } else {
            setState(view, new State());

            view.addCommandListener(this);

            ShowStatus.showStatus(view.getPanel(), Msg.msg("RM.recording"));
            
            return null;
        }
    }
    
    private Object stop(DocumentView view) {
        State state = getState(view);
        
        // An empty recording leaves no state; otherwise the entries become a CommandSequence and
        // storeState moves it to the configuration map.
        if (state != null && state.command == null) {
            doStop(view);

            if (state.entries.size() == 0) {
                // Nothing to do.
                setState(view, null);
                ShowStatus.showStatus(view.getPanel(), Msg.msg("RM.emptyMacro"));
            } else {
                setCommandSequence(state);

                ShowStatus.showStatus(view.getPanel(), Msg.msg("RM.recorded"));

                // Remember this command sequence as being associated with this
                // configuration.
                storeState(view, state);
            }
            
            return null;
        } else {
            return EXECUTION_FAILED;
        }
    }
    
    /**
     * Removes all three listeners. The history and undo manager ones may still be attached when
     * cancel runs from inside commandExecuted.
     */
    private void doStop(DocumentView view) {
        UndoManager um = view.getUndoManager();
        if (um != null) {
            um.removeUndoManagerListener(this);
        }

        CommandHistory hist = view.getCommandHistory();
        if (hist != null) {
            hist.removeCommandHistoryListener(this);
        }

        view.removeCommandListener(this);
    }
    
    /**
     * Rewrites copy/paste pairs, then freezes the entries. Each Copy remembers its copied text and
     * drops its description. The first Paste after it whose pasted text equals that text gets "%_"
     * instead, preceded by a new clipboardGet entry. Example: copy (copied "foo"), paste ("foo")
     * becomes copy, clipboardGet, paste ("%_"). If clipboardGet is not registered, the paste is
     * left unchanged.
     */
    private void setCommandSequence(State state) {
        List entries = state.entries;
        int n = state.entries.size();

        String clipboardPasted = null;
        for (int i = 0; i < n; ++i) {
            CommandEntry entry = (CommandEntry) entries.get(i);
            Command c = entry.getCommand();

            if (c instanceof Copy) {
                clipboardPasted = entry.getDescription();
                entry.setDescription(null); // not needed anymore
            } else if (c instanceof Paste && clipboardPasted != null) {
                // Only the first paste following a copy is considered.
                String suffix = clipboardPasted;
                // Cleared whether or not the texts match, so a second paste after one copy is
                // never rewritten.
                clipboardPasted = null;

                String text = entry.getParameter();
                if (text != null) {
                    text = ((Paste) c).getPossiblyPastedText(text);

                    if (text != null && suffix.equals(text)) {
                        // A paste of exactly the last copied text is
                        // preceded by a "clipboardGet" command and pastes
                        // "%_" instead.
                        c = Commands.getCommand("clipboardGet");
                        if (c != null) {
                            text = ((Paste)entry.getCommand()).
                                setPossiblyPastedText(entry.getParameter(),
                                    "%_");
                            entry.setParameter(text);

                            entry = new CommandEntry(c, null);

                            entries.add(i, entry);

                            // Skip the paste entry, which moved one step
                            // forward.
                            ++i;
                            // clipboardGet now sits at i and pushes the paste to i + 1. ++i
                            // resumes the loop after the paste, and ++n keeps the bound in step
                            // with the longer list.
                            ++n;
                        }
                    }
                }
            }
        }

        CommandEntry[] sequence = new CommandEntry[entries.size()];
        entries.toArray(sequence);
        // entries becomes null as command is set, which keeps the in-progress/finished distinction
        // of State.
        state.entries = null;
        state.command = new CommandSequence(sequence, state.undoable, false, 
            Msg.msg("RM.recordedMacro"));
    }
    
    /**
     * Drops any state on the panel, whether in progress or finished, after detaching listeners,
     * and shows message as status.
     */
    private Object cancel(DocumentView view, String message) {
        doStop(view);
        setState(view, null);

        ShowStatus.showStatus(view.getPanel(), message);
        
        return null;
    }
    
    /**
     * True while any RecordMacro is a command listener of the view, that is from start until
     * doStop.
     */
    public static boolean isRecording(DocumentView view) {
        CommandListener[] listeners = view.getCommandListeners();
        
        for (int i = 0; i < listeners.length; ++i) {
            if (listeners[i] instanceof RecordMacro) {
                return true;
            }
        }
        return false;
    }

    // CommandListener
    public boolean executingCommand(CommandEvent evt) {
        // Only at nesting 0 does this note the history's next serial number, clear
        // addedCommandEntry and listen to the history. If no edit has been seen yet, it also
        // resets markAsUndoable and listens to the undo manager. Inner commands only raise
        // nesting. Always returns true.
        DocumentView view = evt.getSource();
        State state = getState(view);
        
        // Still listening but no state on the panel: recording is cancelled and document listeners
        // told.
        if (state == null) {
            // Something went really wrong.
            cancel(view, Msg.msg("RM.internalError"));
            notifyListeners(view);
            return true;
        }
        
        if (state.nesting == 0) {
            CommandHistory hist = view.getCommandHistory();
            if (hist != null) {
                // Remember the serial number which the entry added to the
                // CommandHistory by this command should have.
                expectedSerialNumber = hist.getNextSerialNumber();
                addedCommandEntry = null;

                hist.addCommandHistoryListener(this);
            }

            if (! state.undoable) {
                // Listen to UndoManager's changes
                UndoManager um = view.getUndoManager();
                if (um != null) {
                    markAsUndoable = false;
                    um.addUndoManagerListener(this);
                }
            }
        }
        ++state.nesting;

        return true;
    }
    
    /**
     * Works only when nesting returns to 0. The recording is cancelled when the sequence is full,
     * when the command failed or did not end as EXECUTED, when it is an Abort, or when it is this
     * command with a parameter other than stop, cancel or toggle. Those three return without being
     * recorded.
     */
    public void commandExecuted(CommandEvent evt) {
        DocumentView view = evt.getSource();
        State state = getState(view);
        
        if (state == null) {
            return;
        }
        --state.nesting;
        if (state.nesting > 0) {
            return;
        }
        
        String message = null;

        // entries is null once stop has built the sequence.
        if (state.entries != null && 
            state.entries.size() >= SEQUENCE_MAX_LENGTH) {
            message = Msg.msg("RM.tooManyRecordedCommands", 
                Integer.toString(SEQUENCE_MAX_LENGTH));
        } else if (evt.getStatus() != CommandEvent.Status.EXECUTED ||
            evt.getResult() == EXECUTION_FAILED) {
            message = Msg.msg("RM.commandExecutionHasFailed", commandLine(evt));
        } else {
            Command c = evt.getCommand();
            if (c instanceof RecordMacro) {
                String parameter = evt.getParameter();
                if ("stop".equals(parameter) ||
                    "cancel".equals(parameter) ||
                    "toggle".equals(parameter)) {
                    return;
                } else {
                    message = Msg.msg("RM.forbiddenCommand", commandLine(evt));
                }
            } else if (c instanceof Abort) {
                message = Msg.msg("RM.forbiddenCommand", commandLine(evt));
            }
        }
        
        if (message != null) {
            cancel(view, message);
            notifyListeners(view);
            return;
        }

        // At this point, message == null.
        boolean addCommand = true;

        CommandHistory hist = view.getCommandHistory();
        if (hist != null) {
            hist.removeCommandHistoryListener(this);

            // Prefers what the history stored when its serial number is the one expected: expected
            // 42 and entry 42 record the entry's command and parameter. Any other entry, or none,
            // falls back to the event's own command and parameter.
            if (addedCommandEntry != null) {
                if (addedCommandEntry.getSerialNumber() ==
                    expectedSerialNumber) {
                    // Record the command as added to the CommandHistory.
                    state.add(addedCommandEntry.getCommand(),
                              addedCommandEntry.getParameter());
                    addCommand = false;
                }
            }

            addedCommandEntry = null;
            expectedSerialNumber = -1;
        }

        if (addCommand) {
            state.add(evt.getCommand(), evt.getParameter());
        }
        
        // Any change reported during this command makes the whole macro undoable.
        if (! state.undoable) {
            UndoManager um = view.getUndoManager();
            if (um != null) {
                um.removeUndoManagerListener(this);
                if (markAsUndoable) {
                    // A edit has been made by this macro.
                    state.undoable = true;
                }
                markAsUndoable = false;
            }
        }
    }

    /**
     * Joins label and parameter with a space for messages, e.g. "insertString abc"; with no
     * parameter it is just the label.
     */
    private static String commandLine(CommandEvent evt) {
        Command c = evt.getCommand();
        String parameter = evt.getParameter();

        String line = Commands.getLabel(c);
        if (parameter != null) {
            line += ' ' + parameter;
        }
        return line;
    }
    
    // CommandHistoryListener
    public void commandAdded(CommandHistoryEvent evt) {
        // Keeps the latest entry the history added during the outermost command; commandExecuted
        // checks its serial number.
        addedCommandEntry = evt.getEntry();
    }
    
    // UndoManagerListener
    public void undoManagerChange(UndoManagerEvent evt) {
        // Any change reported while recording makes the macro undoable.
        markAsUndoable = true;
    }
}
