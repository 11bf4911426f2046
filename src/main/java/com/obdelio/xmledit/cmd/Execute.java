/*
 * Asks the user, in a modal dialog, for a command name and a parameter, then looks the command up
 * by name, prepares and executes it at the caret position, and reports the outcome in the status
 * area. While the command runs, this instance listens to the command history so that a command
 * which records itself is not recorded a second time. The nested Dialog builds the form, offers
 * auto-completion of command names and of the parameters found in the view's bindings
 * (ParameterChoices), and lets the user pick an earlier command line from the history list.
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
import java.awt.Container;
import java.awt.Dimension;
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
 * Allows the user to edit a command line and execute that command line.
 * A command line may be explicitly typed or it may be selected in a list of
 * history.
 */
public class Execute extends RecordableCommand
    implements CommandHistoryListener
{
    public Execute() {
        // Reused buffer for splitCommandLine: slot 0 receives the command name, slot 1 the
        // parameter or null.
        split = new String[2];
    }

    public boolean prepare(DocumentView source, String parameter,
                           int requestX, int requestY)
    {
	// An open document is required; without one the dialog is never shown.
	return (source.getDocument() != null);
    }

    protected Object doExecute(DocumentView source, String parameter,
			       int requestX, int requestY)
    {
	Container container = source.getPanel();
	
	Dialog dialog = new Dialog(container);
	// A null line means the user cancelled the dialog, which is reported as EXECUTION_FAILED
	// without any status message.
	String commandLine = dialog.getCommandLine(source);

	if (commandLine == null) {
	    return EXECUTION_FAILED;
	}

	// For example, "cmd a b" splits at the first space into name "cmd" and parameter "a b"; a line
	// with no space gives a null parameter.
	splitCommandLine(commandLine, split);
	String name = split[0];
	String pp = split[1];

	// Error messages show the whole command line the user entered, not just the name.
	String errorHint = name;
	if (pp != null) {
	    errorHint = errorHint + " " + pp;
	}

	// An unknown name is reported in the status area, and nothing is prepared or recorded.
	Command command = Commands.getCommand(name);
	if (command == null) {
	    ShowStatus.showStatus(container,
                Msg.msg("E.commandNotFound", name));
	    return EXECUTION_FAILED;
	}

	// Both coordinates stay -1 when the view reports no caret bounds.
	int caretY = -1;
	int caretX = -1;

	Rectangle bounds = source.getCaretBounds();
	if (bounds != null) {
	    caretX = bounds.x;
	    caretY = bounds.y;
	}

	Object result = EXECUTION_FAILED;
	boolean ok = command.prepareCommand(source, pp, caretX, caretY);

	if (ok) {
	    CommandHistory commandHistory = source.getCommandHistory();

	    if (commandHistory != null) {
		// Remembers the serial number the next history entry will receive, so that commandAdded
		// can reveal whether executing the command itself added that entry.
		expectedSerialNumber = commandHistory.getNextSerialNumber();
		addedCommandEntry = null;
		commandHistory.addCommandHistoryListener(this);
	    }

	    try {
		result = command.executeCommand(source, pp, caretX, caretY);
	    } finally {
		// The listener is removed in finally so that an exception does not leave it attached to
		// the history.
		if (commandHistory != null) {
		    commandHistory.removeCommandHistoryListener(this);
		}
	    }

	    // If the command we just executed is written to the command
	    // history by its executeCommand () method directly, don't write
	    // it twice.
	    boolean addToHistory = true;

	    if (commandHistory != null) {
		// A self-recorded entry is recognised only by its serial number matching the expected one;
		// if nothing was added, or some other entry was added, this method records the command
		// itself.
		addToHistory = addedCommandEntry == null ||
		    addedCommandEntry.getSerialNumber() !=
		    expectedSerialNumber;

		addedCommandEntry = null;
		expectedSerialNumber = -1;
	    }

	    // Failed executions are never added to the history.
	    if (addToHistory && commandHistory != null &&
		result != EXECUTION_FAILED) {
		commandHistory.addCommand(command, pp, null);
		source.notifyContextChangeListeners();
	    }
	}

	if (!ok) {
	    ShowStatus.showStatus(container,
                Msg.msg("E.cannotExecute", errorHint));
	} else {
	    // A null result shows no status message; any other successful result is displayed through
	    // its toString().
	    if (result != null) {
		if (result != EXECUTION_FAILED) {
		    ShowStatus.showStatus(container,
                        Msg.msg("E.commandResult", result.toString()));
		} else {
		    ShowStatus.showStatus(container,
                        Msg.msg("E.executionFailed", errorHint));
		}
	    }
	}

	return result;
    }

    /**
     * Called only while doExecute has this instance registered; it keeps the latest added entry
     * and overwrites any earlier one from the same execution.
     */
    public void commandAdded(CommandHistoryEvent event) {
        addedCommandEntry = event.getEntry();
    }

    /**
     * Splits at the first space only and trims the remainder, so "a  b c " gives "a" and "b c"; a
     * line ending in a single space gives an empty parameter rather than null.
     */
    private static final void splitCommandLine(
	String commandLine, String[] split)
    {
	int i = commandLine.indexOf(' ');
	if (i < 0) {
	    split[0] = commandLine;
	    split[1] = null;
	} else {
	    split[0] = commandLine.substring(0, i);
	    split[1] = commandLine.substring(i+1).trim();
	}
    }

    /**
     * Holds -1 when no execution is in progress; doExecute sets it before running a command and
     * resets it afterwards.
     */
    private long expectedSerialNumber = -1;
    private CommandEntry addedCommandEntry = null;

    // Transient.
    // Filled in method doExecute ().
    private String[] split;

    /**
     * Modal dialog whose result is the command line, either "name" or "name parameter", or null
     * when cancelled.
     */
    public static final class Dialog extends DialogBase
	implements ListSelectionListener, MouseListener
    {
	public Dialog(Component anchor) {
	    super(anchor, Msg.msg("E.executeCommand"), 27);
	}

	/**
	 * Lays out a two-column grid with the labels in row 0, the command and parameter fields in row
	 * 1, and the history label and list spanning both columns in rows 2 and 3. The parameter field
	 * gets more horizontal weight (3.0 against 2.0), and the list takes all extra vertical space.
	 */
	protected Component createForm() {
	    JPanel panel = new JPanel(new GridBagLayout());
	    GridBagConstraints gridBag = new GridBagConstraints();

	    gridBag.anchor = GridBagConstraints.WEST;
	    gridBag.insets.left = 5;

	    final String commandLabel = Msg.msg("E.command");
	    JLabel label = new JLabel(DialogUtil.buttonLabel(commandLabel));
	    DialogUtil.setDisplayedMnemonic(label, commandLabel);

	    gridBag.gridx = 0;
	    gridBag.gridy = 0;
	    gridBag.insets.top = 5;
	    panel.add(label, DialogUtil.px(gridBag));

	    commandField = new JTextField(20);
	    // Pressing Enter in either text field fires the "ok" action, the same action as the
	    // default button.
	    commandField.addActionListener(this);
	    commandField.setActionCommand("ok");

	    gridBag.gridx = 0;
	    gridBag.gridy = 1;
	    gridBag.fill = GridBagConstraints.HORIZONTAL;
	    gridBag.weightx = 2.0;
	    gridBag.insets.top = 2;
	    panel.add(commandField, DialogUtil.px(gridBag));

	    label.setLabelFor(commandField);

	    // The command field's completion appends on accept; the parameter field's completion does
	    // not.
	    commandAutoCompletion = new AutoCompletion(commandField);
	    commandAutoCompletion.setAppendOnAccept(true);

	    // Both Ctrl+Space and a plain space are registered as append keystrokes for the command
	    // name, whereas the parameter field registers only Ctrl+Space.
	    AWTKeyStroke[] strokes = new AWTKeyStroke[2];
	    strokes[0] = AWTKeyStroke.getAWTKeyStroke(
		KeyEvent.VK_SPACE, KeyEvent.CTRL_MASK);
	    strokes[1] = AWTKeyStroke.getAWTKeyStroke(' ');
	    commandAutoCompletion.setAppendKeyStrokes(strokes);

	    final String parameterLabel = Msg.msg("E.parameter");
	    label = new JLabel(DialogUtil.buttonLabel(parameterLabel));
	    DialogUtil.setDisplayedMnemonic(label, parameterLabel);

	    gridBag.gridx = 1;
	    gridBag.gridy = 0;
	    gridBag.fill = GridBagConstraints.NONE;
	    gridBag.weightx = 0.0;
	    gridBag.insets.top = 5;
	    gridBag.insets.right = 5;
	    panel.add(label, DialogUtil.px(gridBag));

	    parameterField = new JTextField(30);
	    parameterField.addActionListener(this);
	    parameterField.setActionCommand("ok");

	    gridBag.gridx = 1;
	    gridBag.gridy = 1;
	    gridBag.fill = GridBagConstraints.HORIZONTAL;
	    gridBag.weightx = 3.0;
	    gridBag.insets.top = 2;
	    panel.add(parameterField, DialogUtil.px(gridBag));

	    label.setLabelFor(parameterField);

	    parameterAutoCompletion = new AutoCompletion(parameterField);
	    parameterAutoCompletion.setAppendOnAccept(false);

	    strokes = new AWTKeyStroke[1];
	    strokes[0] = AWTKeyStroke.getAWTKeyStroke(
		KeyEvent.VK_SPACE, KeyEvent.CTRL_MASK);
	    parameterAutoCompletion.setAppendKeyStrokes(strokes);

	    final String historyLabel = Msg.msg("E.commandHistory");
	    label = new JLabel(DialogUtil.buttonLabel(historyLabel));
	    DialogUtil.setDisplayedMnemonic(label, historyLabel);

	    gridBag.gridx = 0;
	    gridBag.gridy = 2;
	    // The span of 2 stays in effect for the list added next.
	    gridBag.gridwidth = 2;
	    gridBag.fill = GridBagConstraints.NONE;
	    gridBag.weightx = 0.0;
	    gridBag.insets.top = 5;
	    panel.add(label, DialogUtil.px(gridBag));

	    historyList = new JList();
	    historyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    historyList.setVisibleRowCount(15);
	    historyList.addListSelectionListener(this);
	    // The mouse listener is only used to accept a double-clicked entry; the other four
	    // MouseListener methods are empty.
	    historyList.addMouseListener(this);

	    label.setLabelFor(historyList);

	    scroller = new JScrollPane(historyList);

	    // gridy++ places the list on row 3, under its label and with the same span.
	    gridBag.gridy++;
	    gridBag.fill = GridBagConstraints.BOTH;
	    gridBag.weightx = 5.0;
	    gridBag.weighty = 1.0;
	    gridBag.insets.top = 2;
	    gridBag.insets.bottom = 5;
	    panel.add(scroller, DialogUtil.px(gridBag));

	    return panel;
	}

	public void valueChanged(ListSelectionEvent event) {
	    // Events fired while the selection is still changing are ignored, so the fields are filled
	    // once for each final selection.
	    if (event.getValueIsAdjusting()) {
		return;
	    }

	    // A selected history line is split the same way doExecute splits it, and its name and
	    // parameter are copied into the two fields for editing; the dialog uses its own split
	    // buffer for this.
	    String commandLine = (String)historyList.getSelectedValue();
	    if (commandLine != null) {
		// Edit commandLine (i.e., present it in commandField and
		// parameterField, as if the user had typed it).

		splitCommandLine(commandLine, split);
		commandAutoCompletion.setEntry(split[0]);
		parameterAutoCompletion.setEntry(
		    (split[1] != null) ? split[1] : "");
	    }
	}

	public void mouseClicked(MouseEvent event) {
	    // A double-click submits whatever the fields hold; the selection made by the click fills
	    // them through valueChanged.
	    if (event.getClickCount() == 2) {
		int index = historyList.locationToIndex(event.getPoint());

		// locationToIndex returns -1 for an empty list, so a double-click with no items does
		// nothing.
		if (index >= 0) {
		    ok();
		}
	    }
	}

	public void mousePressed(MouseEvent event) { }
	public void mouseReleased(MouseEvent event) { }
	public void mouseEntered(MouseEvent event) { }
	public void mouseExited(MouseEvent event) { }

	/**
	 * Clears both fields, installs fresh completion choices for this view, fills the history list,
	 * shows the dialog modally, and returns the line set by ok() or the null set by cancel().
	 */
	public String getCommandLine(DocumentView source) {
	    commandAutoCompletion.setEntry("");
	    String[] names = Commands.getAllNames();

	    AutoCompletion.ChoicesBase choices;
	    // The same preference flag also tells ParameterChoices whether to filter its list by
	    // prefix.
	    if (AutoCompletion.getPreferMinimalChoices()) {
		choices = new AutoCompletion.MinimalChoices(names);
	    } else {
		choices = new AutoCompletion.SimpleChoices(names);
	    }

	    commandAutoCompletion.setChoices(choices);

	    parameterAutoCompletion.setEntry("");

	    // ParameterChoices receives the command field so that it can look up the parameters for
	    // whatever name is typed at the moment.
	    ParameterChoices pc = new ParameterChoices(
		commandField, source.getBindings(), 
		AutoCompletion.getPreferMinimalChoices());
	    parameterAutoCompletion.setChoices(pc);

	    // getHistory reverses the history order, so row 0 holds the history's last entry, and that
	    // row is scrolled into view.
	    historyList.setListData(getHistory(source));
	    historyList.ensureIndexIsVisible(0);

	    Dimension preferredSize = scroller.getPreferredSize();
	    // The list's preferred size is capped at 600 by 400, scaled by pxDimension, so that a long
	    // history does not enlarge the dialog beyond that.
	    Dimension maxSize = DialogUtil.pxDimension(600, 400);

	    if (preferredSize.width > maxSize.width) {
		preferredSize.width = maxSize.width;
	    }
	    if (preferredSize.height > maxSize.height) {
		preferredSize.height = maxSize.height;
	    }

	    scroller.setPreferredSize(preferredSize);

	    getRootPane().setDefaultButton(dialogButtons[0]);
	    setLocationRelativeTo(dialogAnchor);
	    pack();

	    commandField.requestFocus();

	    setVisible(true);
	    // this == modal ==> result is set by ok () or cancel ().

	    commandAutoCompletion.setChoices(null);
	    parameterAutoCompletion.setChoices(null);
	    return result;
	}

	private String[] getHistory(DocumentView source) {
	    String[] commandLines = null;

	    CommandHistory commandHistory = source.getCommandHistory();
	    if (commandHistory != null) {
		// Entries are read from the highest index down to 0; three entries at indices 0, 1 and 2
		// become the rows 2, 1, 0.
		commandLines = new String[commandHistory.getCommandCount()];

		int i = 0;
		for (int c = commandLines.length - 1; c >= 0; --c) {
		    CommandEntry ce = commandHistory.getCommand(c);
		    commandLines[i++] = ce.toString();
		}
	    }

	    if (commandLines == null) {
		// A view without a history gets an empty array instead of null.
		commandLines = new String[0]; // Empty list.
	    }

	    return commandLines;
	}

	public void ok() {
	    // An empty command name marks the field as bad and keeps the dialog open.
	    String name = commandField.getText().trim();
	    if (name.length() == 0) {
		DialogUtil.badField(commandField);
		return;
	    }

	    String pp = parameterField.getText().trim();

	    if (pp.length() == 0) {
		// Without a parameter no trailing space is added, so splitCommandLine later yields a null
		// parameter.
		result = name;
	    } else {
		result = name + ' ' + pp;
	    }

	    setVisible(false);
	    dispose();
	}

	public void cancel() {
	    // A null result tells doExecute that the user cancelled.
	    result = null;

	    setVisible(false);
	    dispose();
	}

	private JTextField commandField;
	private AutoCompletion commandAutoCompletion;

	private JTextField parameterField;
	private AutoCompletion parameterAutoCompletion;

	private JList historyList;
	private JScrollPane scroller;

	private String result = null;

	// Transient.
	// Filled in method valueChanged ().
	private String[] split = new String[2];
    }

    /**
     * Completion source for the parameter field: the parameters bound to each command name in the
     * view's bindings, grouped by name and sorted. It reads the command field on every request, so
     * its choices follow whichever command is typed at that moment.
     */
    public static final class ParameterChoices
        implements AutoCompletion.Choices
    {
        public ParameterChoices(JTextField commandField_, Binding[] bindings_,
                                boolean dependsOnPrefix_)
        {
            this.commandField = commandField_;
            this.dependsOnPrefix = dependsOnPrefix_;

            // We need a mapping: command name -> array S of parameters
            // associated with the command in bindings_.

            this.commandToParameters = new HashMap<String, String[]>();

            for (int i = 0; i < bindings_.length; ++i) {
                Binding binding = bindings_[i];
                Command command = binding.getCommand();
                String name;

                // A binding is skipped when it has no command, when its command has no registered
                // name, or when its parameter is null or blank; kept parameters are stored
                // trimmed.
                if (command != null && (name = Commands.getName(command)) != null) {
                    String parameter = binding.getParameter();
                    String trimmed;

                    if (parameter != null &&
                        (trimmed = parameter.trim()).length() != 0)
                    {
                        addToMap(name, trimmed);
                    }
                }
            }

            // Sort the parameters of each command.

            String[][] arrays = commandToParameters.values().toArray(
                new String[0][]);

            // Sorting these arrays sorts the map's contents in place, because toArray copies the
            // references and not the arrays.
            for (int i = 0; i < arrays.length; ++i) {
                String[] a = arrays[i];

                if (a.length > 1) {
                    Arrays.sort(a);
                }
            }
        }

        /**
         * Each added parameter copies the array into one a slot longer; a parameter bound twice is
         * stored twice.
         */
        private void addToMap(String name, String parameter)
        {
            String[] parameters = commandToParameters.get(name);

            if (parameters == null) {
                parameters = new String[] { parameter };
            } else {
                String[] a = new String[parameters.length + 1];
                System.arraycopy(parameters, 0, a, 0, parameters.length);
                a[parameters.length] = parameter;
                parameters = a;
            }

            commandToParameters.put(name, parameters);
        }

        public void getChoices(String prefix, 
                               AutoCompletion.ChoiceList cl)
        {
            // The name is trimmed the same way ok() trims it, so surrounding spaces still find the
            // entry.
            String name = commandField.getText().trim();
            String[] parameters = commandToParameters.get(name);

            if (parameters == null) {
                // For an unknown command the list is empty and no entry is pointed at.
                cl.list = NO_PARAMETERS;
                cl.first = -1;
                return;
            }

            if (dependsOnPrefix) {
                // Only the parameters starting with prefix are listed.
                if (prefix.length() == 0) {
                    cl.list = parameters;
                    cl.first = -1;
                    return;
                }

                // Example: with parameters {"a", "ab", "b"}, prefix "a" gives the list {"a", "ab"}
                // with first 0, and prefix "c" gives an empty list with first -1.
                int j = 0;
                String[] filteredParameters = new String[parameters.length];

                for (int i = 0; i < parameters.length; ++i) {
                    if (parameters[i].startsWith(prefix)) {
                        filteredParameters[j++] = parameters[i];
                    }
                }

                // Shrink?
                if (j != filteredParameters.length) {
                    parameters = new String[j];
                    System.arraycopy(filteredParameters, 0, parameters, 0, j);
                } else {
                    parameters = filteredParameters;
                }
                    
                cl.list = parameters;
                cl.first = (j > 0) ? 0 : -1;                
                return;
            }

            // Else: all parameters are listed and the first one starting
            // with prefix is pointed at.

            cl.list = parameters;
            // In this mode, prefix "b" on {"a", "ab", "b"} keeps the full list and points first at
            // index 2.
            cl.first = -1;

            if (prefix.length() == 0) {
                return;
            }

            for (int i = 0; i < parameters.length; ++i) {
                if (parameters[i].startsWith(prefix)) {
                    cl.first = i;
                    return;
                }
            }

            return;
        }

        public boolean choiceListDependsOnPrefix() {
            return dependsOnPrefix;
        }

        private JTextField commandField;
        private boolean dependsOnPrefix;
        private HashMap<String, String[]> commandToParameters;
        /**
         * Shared empty array used for commands that have no bound parameters.
         */
        private static final String[] NO_PARAMETERS = new String[0];
    }
}
