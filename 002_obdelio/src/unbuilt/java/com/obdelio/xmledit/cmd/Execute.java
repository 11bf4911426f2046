/*
 * Lets the user pick and run any registered command by hand. A modal dialog gathers a command name
 * and an optional parameter, offering autocompletion and the command history as a list of earlier
 * entries. The resulting line is split at its first space, and the named command is looked up,
 * prepared and executed at the caret. While that command runs, this object listens to the command
 * history to learn whether the command recorded itself. If it did not and it succeeded, the
 * command is recorded directly. The outcome is reported in the status line.
 */
package com.obdelio.xmledit.cmd;

import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.xmledit.edit.CommandEntry;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.edit.CommandHistoryEvent;
import com.obdelio.xmledit.edit.CommandHistoryListener;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.AWTKeyStroke;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Command that allows to execute a command interactively.
 * 
 * <p>If the command cannot be executed or if the command fails, the Execute
 * command does not create an entry in the command history/undo stack.
 *
 */
public class Execute extends RecordableCommand
    implements CommandHistoryListener
{
    // -------------------------------------------------------------------
    // The following fields are used to find out whether the executed
    // command has added an entry to the command history by itself.
    // -------------------------------------------------------------------

    // -1 when no command history is available/writable.
    private long expectedSerialNumber;
    /**
     * Last entry reported by commandAdded() while this object is registered as a history listener;
     * compared against expectedSerialNumber once the command returns.
     */
    private CommandEntry addedCommandEntry;

    /**
     * Two-slot buffer reused by every call to splitCommandLine(): slot 0 gets the command name,
     * slot 1 the parameter or null.
     */
    private String[] split;

    public Execute()
    {
	expectedSerialNumber = -1;
	addedCommandEntry = null;

	split = new String[2];
    }

    // Implementation of Command.prepare().
    public boolean prepare(DocumentView view, String parameter, int x, int y)
    {
	// Only an open document is required here; the command chosen later is checked by its own
	// prepareCommand().
	return (view.getDocument() != null);
    }

    // Implementation of RecordableCommand.doExecute().
    protected Object doExecute(DocumentView view, String parameter,
			       int x, int y)
    {
	Dialog dialog = new Dialog(view.getPanel());
	// Returns after the dialog closes; null means the user cancelled, which counts as a failure.
	String commandLine = dialog.getCommandLine(view);
	if (commandLine == null) {
	    return EXECUTION_FAILED;
	}

	// For "insert-string  Hello world ", the name becomes "insert-string" and the parameter
	// becomes "Hello world", since everything after the first space is trimmed.
	splitCommandLine(commandLine, split);
	String name = split[0];
	String param = split[1];

	String fullCommand = name; // for display.
	if (param != null) {
	    fullCommand = fullCommand + ' ' + param;
	}

	Command c = Commands.getCommand(name);

	if (c == null) {
	    ShowStatus.showStatus(Msg.msg("E.commandNotFound", name));
	    return EXECUTION_FAILED;
	}

	Object result = EXECUTION_FAILED;

	// The parameter given to Execute itself is discarded in favour of the one the user typed.
	parameter = param;

	// The command runs at the caret's top-left corner, or at (-1, -1) when getCaretBounds()
	// returns null.
	int extX = -1;
	int extY = -1;
	Rectangle r = view.getCaretBounds();

	if (r != null) {
	    extX = r.x;
	    extY = r.y;
	}

	boolean ok = false;

	ok = c.prepareCommand(view, parameter, extX, extY);

	if (ok) {
	    CommandHistory commandHistory = view.getCommandHistory();

	    if (commandHistory != null) {
		// The serial number the next history entry will get is noted before execution, so that an
		// entry the command adds by itself can be recognised afterwards.
		expectedSerialNumber =
		    commandHistory.getNextSerialNumber();
		addedCommandEntry = null;

		commandHistory.addCommandHistoryListener(this);
	    }

	    try {
		result = c.executeCommand(view, parameter, extX, extY);
	    } finally {
		if (commandHistory != null) {
		    commandHistory.removeCommandHistoryListener(this);
		}
	    }

	    // ---------------------------------------------------------------
	    // Create an entry in the command history/undo stack corresponding
	    // to this Execute command?
	    // ---------------------------------------------------------------

	    boolean addEntry = true;

	    // Example: the next serial number is 42. If the command adds entry 42 itself, no second
	    // entry is made. If it adds nothing, or an entry with another number, addEntry stays true.
	    if (commandHistory != null) {
		// No entry is needed if the executed command has already
		// added itself to the command history.

		addEntry = (addedCommandEntry != null &&
			    addedCommandEntry.getSerialNumber() ==
			    expectedSerialNumber) ? false : true;

		// Cleared so that the next run starts without stale listener data.
		addedCommandEntry = null;
		expectedSerialNumber = -1;
	    }

	    if (addEntry && result != EXECUTION_FAILED &&
		commandHistory != null) {
		// The executed command c, not Execute, is recorded with the typed parameter and no label.
		commandHistory.addCommand(c, parameter, null);
		view.notifyContextChangeListeners();
	    }
	}

	// Status messages: "cannot execute" when prepare failed; for a failed execution, an "execution
	// failed" message; otherwise the result's toString() is shown, and a null result shows
	// nothing.
	if (!ok) {
	    ShowStatus.showStatus(Msg.msg("E.cannotExecute", fullCommand));
	} else if (result != null) {
	    if (result != EXECUTION_FAILED) {
		ShowStatus.showStatus(Msg.msg("E.commandResult",
					      result.toString()));
	    } else {
		ShowStatus.showStatus(Msg.msg("E.executionFailed",
					      fullCommand));
	    }
	}

	return result;
    }

    // Implementation of CommandHistoryListener.commandAdded().
    public void commandAdded(CommandHistoryEvent event)
    {
	// Called only while registered during execution; if several entries are added, the last one
	// wins.
	addedCommandEntry = event.getEntry();
    }

    /**
     * With no space, the whole line is the name and the parameter is null. A trailing space gives
     * an empty, non-null parameter; for example, "undo " gives "undo" and "".
     */
    private static final void splitCommandLine(String commandLine,
					       String[] split)
    {
	int index = commandLine.indexOf(' ');

	if (index < 0) {
	    split[0] = commandLine;
	    split[1] = null;
	} else {
	    split[0] = commandLine.substring(0, index);

	    String param = commandLine.substring(index + 1).trim();
	    split[1] = param;
	}
    }

    // -----------------------------------------------------------------------

    public static final class Dialog extends DialogBase
	implements ListSelectionListener, MouseListener
    {
	private JTextField commandField;
	private AutoCompletion commandAutoCompletion;

	private JTextField parameterField;
	private AutoCompletion parameterAutoCompletion;

	private JList historyList;

	/**
	 * Command line built by ok(), or null after cancel(); getCommandLine() returns it once the
	 * dialog is hidden.
	 */
	private String result;

	/**
	 * Separate split buffer used when a history entry is copied back into the two fields.
	 */
	private String[] split;

	public Dialog(Component dialogAnchor)
	{
	    super(dialogAnchor, Msg.msg("E.executeCommand"), 27);

	    result = null;

	    split = new String[2];
	}

	// Override DialogBase.createForm().
	protected Component createForm()
	{
	    JPanel panel = new JPanel(new GridBagLayout());
	    GridBagConstraints gc = new GridBagConstraints();
	    JLabel label;

	    gc.anchor = GridBagConstraints.WEST;
	    gc.insets.left = 5;

	    String labelText = Msg.msg("E.command");
	    label = new JLabel(DialogUtil.buttonLabel(labelText));
	    DialogUtil.setDisplayedMnemonic(label, labelText);
	    gc.gridx = 0;
	    gc.gridy = 0;
	    gc.insets.top = 5;
	    panel.add(label, gc);

	    // Pressing Enter in either field sends the action command "ok" to this dialog.
	    commandField = new JTextField(20);
	    commandField.addActionListener(this);
	    commandField.setActionCommand("ok");
	    gc.gridx = 0;
	    gc.gridy = 1;
	    gc.fill = GridBagConstraints.HORIZONTAL;
	    gc.weightx = 2.0;
	    gc.insets.top = 2;
	    panel.add(commandField, gc);

	    label.setLabelFor(commandField);

	    commandAutoCompletion = new AutoCompletion(commandField);
	    // Accepted command-name completions are appended. Ctrl+Space and a plain space are
	    // registered as the command field's append keystrokes.
	    commandAutoCompletion.setAppendOnAccept(true);

	    AWTKeyStroke keyStrokes[] = {
		AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE, KeyEvent.CTRL_MASK),
		AWTKeyStroke.getAWTKeyStroke(' ')
	    };
	    commandAutoCompletion.setAppendKeyStrokes(keyStrokes);

	    labelText = Msg.msg("E.parameter");
	    label = new JLabel(DialogUtil.buttonLabel(labelText));
	    DialogUtil.setDisplayedMnemonic(label, labelText);
	    gc.gridx = 1;
	    gc.gridy = 0;
	    gc.fill = GridBagConstraints.NONE;
	    gc.weightx = 0.0;
	    gc.insets.top = 5;
	    gc.insets.right = 5;
	    panel.add(label, gc);

	    parameterField = new JTextField(30);
	    parameterField.addActionListener(this);
	    parameterField.setActionCommand("ok");
	    gc.gridx = 1;
	    gc.gridy = 1;
	    gc.fill = GridBagConstraints.HORIZONTAL;
	    gc.weightx = 3.0;
	    gc.insets.top = 2;
	    panel.add(parameterField, gc);

	    label.setLabelFor(parameterField);

	    parameterAutoCompletion = new AutoCompletion(parameterField);
	    // The parameter field's completions are not appended on accept, and only Ctrl+Space is
	    // registered, not a plain space.
	    parameterAutoCompletion.setAppendOnAccept(false);

	    keyStrokes = new AWTKeyStroke[]{
		AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE, KeyEvent.CTRL_MASK),
	    };
	    parameterAutoCompletion.setAppendKeyStrokes(keyStrokes);

	    labelText = Msg.msg("E.commandHistory");
	    label = new JLabel(DialogUtil.buttonLabel(labelText));
	    DialogUtil.setDisplayedMnemonic(label, labelText);
	    gc.gridx = 0;
	    gc.gridy = 2;
	    // The history label and list span both columns. The list goes in the next row and fills
	    // both directions with weighty 1.0, so it takes any extra height.
	    gc.gridwidth = 2;
	    gc.fill = GridBagConstraints.NONE;
	    gc.weightx = 0.0;
	    gc.insets.top = 5;
	    panel.add(label, gc);

	    historyList = new JList();
	    historyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    historyList.setVisibleRowCount(15);
	    historyList.addListSelectionListener(this);
	    historyList.addMouseListener(this);
	    label.setLabelFor(historyList);

	    JScrollPane listPanel = new JScrollPane(historyList);
	    gc.gridy++;
	    gc.fill = GridBagConstraints.BOTH;
	    gc.weightx = 5.0;
	    gc.weighty = 1.0;
	    gc.insets.top = 2;
	    gc.insets.bottom = 5;
	    panel.add(listPanel, gc);

	    return panel;
	}

	// Implementation of ListSelectionListener.valueChanged().
	public void valueChanged(ListSelectionEvent event)
	{
	    // Intermediate events sent while a selection is still changing are ignored; only the final
	    // selection fills the fields.
	    if (event.getValueIsAdjusting()) {
		return;
	    }

	    String commandLine = (String) historyList.getSelectedValue();
	    if (commandLine != null) {
		splitCommandLine(commandLine, split);

		commandAutoCompletion.setEntry(split[0]);
		// A history entry without a parameter clears the parameter field rather than leaving old
		// text.
		parameterAutoCompletion.setEntry((split[1] == null) ? "" : split[1]);
	    }
	}

	// Implementation of MouseListener.mouseClicked().
	public void mouseClicked(MouseEvent event)
	{
	    if (event.getClickCount() == 2) {
		// locationToIndex() returns -1 when the list is empty, so a double click there does
		// nothing. On a row, the preceding click has already filled the fields through
		// valueChanged().
		int row = historyList.locationToIndex(event.getPoint());
		if (row >= 0) {
		    ok();
		}
	    }
	}

	// Implementation of MouseListener.

	public void mousePressed(MouseEvent event) {}
	public void mouseReleased(MouseEvent event) {}
	public void mouseEntered(MouseEvent event) {}
	public void mouseExited(MouseEvent event) {}

	public String getCommandLine(DocumentView view)
	{
	    commandAutoCompletion.setEntry("");
	    // Completion choices are rebuilt on every call, from the current command names and the
	    // view's bindings.
	    String names[] = Commands.getAllNames();
	    AutoCompletion.ChoicesBase choices;

	    if (AutoCompletion.getPreferMinimalChoices()) {
		choices = new AutoCompletion.MinimalChoices(names);
	    } else {
		choices = new AutoCompletion.SimpleChoices(names);
	    }

	    commandAutoCompletion.setChoices(choices);

	    parameterAutoCompletion.setEntry("");
	    // ParameterChoices reads commandField at completion time, so the parameters offered follow
	    // whatever command name is typed.
	    ParameterChoices pc = new
		ParameterChoices(commandField, view.getBindings(),
				 AutoCompletion.getPreferMinimalChoices());

	    parameterAutoCompletion.setChoices(pc);
	    
	    String[] history = getHistory(view);
	    historyList.setListData(history);
	    // Make sure 1st command is visible.
	    historyList.ensureIndexIsVisible(0);

	    // The first dialog button becomes the default button for Enter.
	    getRootPane().setDefaultButton(dialogButtons[0]);

	    setLocationRelativeTo(dialogAnchor);
	    pack();

	    commandField.requestFocus();

	    // result is read as soon as setVisible() returns, so this relies on setVisible() blocking
	    // until ok() or cancel() hides the dialog.
	    setVisible(true);

	    // The choices are dropped once the dialog closes; the next call builds new ones.
	    commandAutoCompletion.setChoices(null);
	    parameterAutoCompletion.setChoices(null);

	    return result;
	}

	private String[] getHistory(DocumentView view)
	{
	    String[] history = null;

	    CommandHistory commandHistory = view.getCommandHistory();

	    if (commandHistory != null) {
		history = new String[commandHistory.getCommandCount()];
		int k = 0;

		// Entries are listed in reverse index order: with three entries at indexes 0 to 2, the
		// list shows entry 2, entry 1, entry 0.
		for (int i = history.length - 1; i >= 0; --i) {
		    CommandEntry entry = commandHistory.getCommand(i);
		    history[k++] = entry.toString();
		}
	    }

	    // With no command history, an empty array is returned, so setListData() never receives
	    // null.
	    if (history == null) {
		history = new String[0];
	    }

	    return history;
	}

	// Implementation of DialogBase.ok().
	public void ok()
	{
	    String name = commandField.getText().trim();
	    // A blank name flags the field and keeps the dialog open.
	    if (name.length() == 0) {
		DialogUtil.badField(commandField);
		return;
	    }

	    String parameter = parameterField.getText().trim();

	    // Name and parameter are joined by one space; for example, "insert-string" and "  x " give
	    // "insert-string x".
	    if (parameter.length() == 0) {
		result = name;
	    } else {
		result = name + ' ' + parameter;
	    }

	    setVisible(false);
	    dispose();
	}

	// Implementation of DialogBase.cancel().
	public void cancel()
	{
	    // A null result makes doExecute() return EXECUTION_FAILED.
	    result = null;

	    setVisible(false);
	    dispose();
	}
    }

    // -----------------------------------------------------------------------

    public static final class ParameterChoices
	implements AutoCompletion.Choices
    {
	private JTextField commandField;
	private boolean dependsOnPrefix;
	/**
	 * Maps each command name to the trimmed, non-blank parameters found in the bindings, sorted
	 * once built; duplicates are kept.
	 */
	private HashMap<String,String[]> commandToParameters;

	private static final String[] NO_PARAMETERS = new String[0];

	public ParameterChoices(JTextField commandField, Binding[] bindings,
				boolean dependsOnPrefix)
	{
	    this.commandField = commandField;
	    this.dependsOnPrefix = dependsOnPrefix;

	    commandToParameters = new HashMap<String,String[]>();

	    for (int i = 0; i < bindings.length; ++i) {
		Binding binding = bindings[i];
		Command cmd = binding.getCommand();
		String name;

		// Bindings without a command, or whose command has no registered name, are skipped.
		if (cmd == null || (name = Commands.getName(cmd)) == null) {
		    continue;
		}

		{
		    String param = binding.getParameter();
		    String trimmedParam;

		    // Null or blank parameters add nothing.
		    if (param == null ||
			(trimmedParam = param.trim()).length() == 0) {
			continue;
		    }
		    param = trimmedParam;

		    addToMap(name, param);
		}
	    }

	    // Sort into lexicographical order.
	    for (String[] parameters : commandToParameters.values()) {
		if (parameters.length > 1) {
		    Arrays.sort(parameters);
		}
	    }
	}

	private void addToMap(String name, String param)
	{
	    // Each addition copies the current array into a new one that is one slot longer, with the
	    // new parameter last.
	    String[] parameters = commandToParameters.get(name);
	    String[] tmp;

	    if (parameters == null) {
		tmp = new String[]{param};
	    } else {
		tmp = new String[parameters.length + 1];
		System.arraycopy(parameters, 0, tmp, 0, parameters.length);
		tmp[parameters.length] = param;
	    }

	    commandToParameters.put(name, tmp);
	}

	// Implementation of AutoCompletion.Choices.getChoices().
	public void getChoices(String prefix, AutoCompletion.ChoiceList choices)
	{
	    String commandName = commandField.getText().trim();
	    // The lookup uses the trimmed text of the command field; an unknown name offers
	    // NO_PARAMETERS with no first match.
	    String[] parameters = commandToParameters.get(commandName);

	    if (parameters == null) {
		// No parameter for this command.
		choices.list = NO_PARAMETERS;
		choices.first = -1;
		return;
	    }

	    // Example with parameters ["ab", "ac", "b"]: in prefix mode, the prefix "a" gives the list
	    // ["ab", "ac"] with first 0, and "z" gives an empty list with first -1. In the other mode,
	    // the full list is kept and "b" sets first to 2.
	    if (dependsOnPrefix) {
		if (prefix.length() == 0) {
		    choices.list = parameters;
		    choices.first = -1;
		    return;
		}

		String[] tmp = new String[parameters.length];
		int k = 0;

		for (int i = 0; i < parameters.length; ++i) {
		    if (parameters[i].startsWith(prefix)) {
			tmp[k++] = parameters[i];
		    }
		}

		if (k != tmp.length) {
		    String[] tmp2 = new String[k];
		    System.arraycopy(tmp, 0, tmp2, 0, k);
		    tmp = tmp2;
		}

		choices.list = tmp;
		choices.first = (k > 0) ? 0 : -1;

	    } else {
		choices.list = parameters;
		choices.first = -1;

		if (prefix.length() == 0) {
		    return;
		}

		for (int i = 0; i < parameters.length; ++i) {
		    if (parameters[i].startsWith(prefix)) {
			choices.first = i;
			break;
		    }
		}
	    }
	}

	/**
	 * Tells AutoCompletion whether getChoices() filters the list by prefix or only moves the first
	 * match.
	 */
	public boolean choiceListDependsOnPrefix()
	{
	    return dependsOnPrefix;
	}
    }
}
