/*
 * Shows a modal dialog with two tabs: one defines a shortcut of one or two keystrokes and binds it
 * to a command with an optional parameter or to a macro script, and the other lists existing
 * shortcuts and lets the user remove them. getShortcut resets every control, loads the table and
 * shows the dialog, which blocks until ok or cancel hides it, then returns the result that ok
 * filled in (null after cancel). ok reads the keystrokes through validateUserInputs, rejects
 * conflicts with the listed shortcuts, then lets validateAction fill in the command or parse the
 * macro. The macro is parsed by wrapping it in a configuration document that the Loader reads.
 * Buttons, combos and radios register action command strings that match the names of public
 * methods here, and commandHistory, lastRecordedMacro and prefixes hold per-call state set by
 * getShortcut.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.ItemChooserDialog;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.guiutil.LinkButton;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.PlaceholderIcon;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xmledit.edit.CommandEntry;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.UserInput;
import com.obdelio.xmledit.view.BindingSpec;
import com.obdelio.xmleditapp.cmd.macro.MacroCommand;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.KeyCode;
import com.obdelio.xmleditapp.config.LoadError;
import com.obdelio.xmleditapp.config.Loader;

import java.awt.AWTKeyStroke;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.BadLocationException;

import org.xml.sax.SAXParseException;

// =====================================================================

public class AddKeyboardShortcutDialog extends DialogBase
	implements ChangeListener, ListSelectionListener
{
    // ====================================================================
    // Public API.
    // ====================================================================

    /*
     * A keyboard shortcut.
     */
    public static final class Shortcut implements Comparable<Shortcut>
    {
	/**
	 * Builds a shortcut bound to a menu item; getAction then shows menuItemLabel, which takes
	 * precedence over any command name.
	 */
	public Shortcut(UserInput[] userInputs, boolean predefined, 
			boolean reserved, String menuItemLabel)
	{
	    this.userInputs = userInputs;
	    this.predefined = predefined;
	    this.reserved = reserved;
	    this.menuItemLabel = menuItemLabel;
	}

	/**
	 * Builds a shortcut bound to a command; a null commandParameter makes getAction show the
	 * command name alone.
	 */
	public Shortcut(UserInput[] userInputs, boolean predefined, 
			boolean reserved, 
			String commandName, String commandParameter)
	{
	    this.userInputs = userInputs;
	    this.predefined = predefined;
	    this.reserved = reserved;
	    this.commandName = commandName;
	    this.commandParameter = commandParameter;
	}

	/**
	 * Builds a shortcut bound to a menu; menuItemLabel and commandName stay null, so getAction
	 * shows the localized menu word in parentheses.
	 */
	public Shortcut(UserInput[] userInputs, boolean predefined, 
			boolean reserved, BindingSpec.Menu menu)
	{
	    this.userInputs = userInputs;
	    this.predefined = predefined;
	    this.reserved = reserved;
	    this.menu = menu;
	}

	/**
	 * The hash is computed from the keystrokes only, matching equals, so two shortcuts with the
	 * same keystrokes but different actions count as equal.
	 */
	public int hashCode()
	{
	    return Binding.hashCode(userInputs);
	}

	public boolean equals(Object obj)
	{
	    if (obj == null || !(obj instanceof Shortcut))
		return false;
	    else {
		Shortcut shortcut = (Shortcut) obj;
		return Binding.equals(userInputs, shortcut.userInputs);
	    }
	}

	/**
	 * Orders by trigger text first, then reserved before non-reserved, then predefined before
	 * user-defined, and returns 0 only when all three tie; for example, two "Ctrl-S" entries where
	 * only one is reserved give -1 for the reserved one, so it sorts first.
	 */
	public int compareTo(Shortcut other)
	{
	    int c = getTrigger().compareTo(other.getTrigger());
	    if (c == 0) {
		if (reserved == other.reserved) {
		    if (predefined == other.predefined)
			return 0;
		    else if (predefined)
			c = -1;
		    else
			c = 1;
		} else if (reserved)
		    c = -1;
		else
		    c = 1;
	    }

	    return c;
	}

	public String getTrigger()
	{
	    // The trigger text is used for display, for sorting and for the best-match scan done when
	    // the user switches to the existing-shortcuts tab.
	    return Binding.toString(userInputs);
	}

	public String getAction()
	{	
	    // Precedence is menu label, then command name with any parameter appended after one space
	    // (name "insert" with parameter "p" gives "insert p"), and finally the parenthesized menu
	    // placeholder.
	    if (menuItemLabel == null) {
		if (commandName == null)
		    return '(' + Msg.msg("AKSD.menu") + ')';
		else if (commandParameter == null)
		    return commandName;
		else {
		    StringBuilder buf = new StringBuilder();
		    buf.append(commandName);
		    buf.append(' ');
		    buf.append(commandParameter);
		    return buf.toString();
		}
	    } else
	    	return menuItemLabel;
	}

	public String toString()
	{
	    StringBuilder buf = new StringBuilder();
	    // The flags are written as "P " and "R ", or as two spaces when unset, so the triggers
	    // line up in a listing.
	    buf.append(predefined ? "P " : "  ");
	    buf.append(reserved ? "R " : "  ");
	    buf.append(getTrigger());
	    buf.append(" - ");
	    buf.append(getAction());
	    return buf.toString();
	}
	
	/**
	 * The keystrokes of the shortcut; shortcuts created by this dialog hold one or two.
	 */
	public UserInput[] userInputs;

	/**
	 * Predefined shortcuts are drawn grayed in the table and cannot be removed from this dialog.
	 */
	public boolean predefined;

	public boolean reserved; // displayed with an icon

	public String menuItemLabel;

	public String commandName;
	public String commandParameter;

	public BindingSpec.Menu menu;

	/**
	 * Filled in by validateAction only when a macro is chosen; it stays null for plain commands.
	 */
	public MacroCommand macroCommand;
    }
    
// --------------------------------------------------------------------
    
    /*
     * Interface implemented by a view wishing to use this dialog.
     */
    public static interface ShortcutRemover
    {
	/*
	 * Called when the user removes a <code>shortcut</code>.
	 * Should return true if the <code>shortcut</code> was successfully
	 * removed.
	 */
	public boolean removeShortcut(Shortcut shortcut);
    }

    /*
     * Creates an AddKeyboardShortcutDialog.
     */
    public AddKeyboardShortcutDialog(
	Dialog owner, String title,
	URL documentationBaseURL,
	ShortcutRemover shortcutRemover)
    {
	// The URL and remover are stored here; toggleAction and getShortcut use the URL to enable the
	// documentation link, and removeShortcut calls the remover.
	super(owner, title, true); // true=modal

	this.documentationBaseURL = documentationBaseURL;
	this.shortcutRemover = shortcutRemover;
	initialize(owner, 94);
    }

    /*
     * Creates an AddKeyboardShortcutDialog.
     */
    public AddKeyboardShortcutDialog(
	Component anchor, String title,
	URL documentationBaseURL,
	ShortcutRemover shortcutRemover)
    {
	// Same as the other constructor, but the dialog is positioned against an arbitrary component
	// instead of an owner dialog.
	super(anchor, title, true); // true=modal

	this.documentationBaseURL = documentationBaseURL;
	this.shortcutRemover = shortcutRemover;
	initialize(anchor, 94);
    }

    /**
     * Tab index 0 is the add form and index 1 the existing-shortcuts table; stateChanged, ok and
     * getShortcut rely on these two indexes.
     */
    protected Component createForm()
    {
	tabs = new JTabbedPane();
	
	String s = Msg.msg("AKSD.addShortcut");
	tabs.addTab(DialogUtil.buttonLabel(s), createAddForm());
	DialogUtil.setDisplayedMnemonic(tabs, 0, s);

	s = Msg.msg("AKSD.existingShortcuts");
	tabs.addTab(DialogUtil.buttonLabel(s), createRemoveForm());
	DialogUtil.setDisplayedMnemonic(tabs, 1, s);

	// Listening for tab changes lets the table scroll to the typed shortcut when the user switches
	// to it.
	tabs.addChangeListener(this);

	return tabs;
    }

    // Implementation of ChangeListener
    //------------------------------------------------------------------

    public void stateChanged(ChangeEvent event)
    {
	// The keystrokes are read silently (report false) so that switching tabs never pops up an
	// error about an incomplete entry.
	if (tabs.getSelectedIndex() == 1) {
	    // Make sure that tab "Existing Shortcuts" shows the 
	    // shortcuts that best match the shortcut being created.

	    UserInput[] userInputs = validateUserInputs(false);
	    if (userInputs != null) {
		// find the row that best match userInputs

		int row = -1;
		boolean matches = false;

		ShortcutTableModel model = (ShortcutTableModel) 
					   shortcutTable.getModel();
		ArrayList shortcuts = model.getShortcutList();
		
		int N = shortcuts.size();
		String trigger = Binding.toString(userInputs);

		// Picks the first row whose trigger text is not smaller than the typed one, which gives
		// the insertion point only when rows are in ascending trigger order; for example, typing
		// "Ctrl-B" among "Ctrl-A" and "Ctrl-C" stops at "Ctrl-C" without selecting it, while an
		// existing "Ctrl-B" row is also selected.
		for (int r=0; r<N; ++r) {
		    Shortcut shortcut = (Shortcut) shortcuts.get(r);
		    String triggerStr = shortcut.getTrigger();

		    int d = triggerStr.compareTo(trigger);

		    if (d >= 0) {
			row = r;
			matches = (d == 0);
			break;
		    }
		}

		// When every row sorts before the typed trigger, or the table is empty, row stays -1 and
		// nothing is scrolled or selected.
		if (row >= 0) {
		    showShortcutTableRow(row);

		    if (matches)
			shortcutTable.getSelectionModel().
				      setSelectionInterval(row, row);
		}
	    }

	    // Focus moves to the table even when no keystroke was entered, so the arrow keys browse
	    // the list right away.
	    shortcutTable.requestFocus();
	}
    }

    // Tab "Add Shortcut"
    //------------------------------------------------------------------

    private Component createAddForm()
    {
	JPanel panel = new JPanel(new BorderLayout(5, 5));
	panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

	// The keystroke grid has a header row followed by one row per keystroke: a label in column 0,
	// the modifiers combo in column 1, the key combo in column 2 and the typed-character field in
	// column 4, while column 3 holds only the italic header.
	JPanel box = new JPanel(new GridBagLayout());
	box.setBorder(BorderFactory.createTitledBorder(
			  Msg.msg("AKSD.keyboardShortcut")));
	panel.add(box, BorderLayout.NORTH);

	JPanel box2 = new JPanel(new GridBagLayout());
	box2.setBorder(BorderFactory.createTitledBorder(
			   Msg.msg("AKSD.associatedCommand")));
	panel.add(box2, BorderLayout.CENTER);

	// Keyboard shortcut.
	// -----------------
	
	GridBagConstraints gc = new GridBagConstraints();
	gc.insets.top  = 5;
	gc.insets.left = 5;

	// key pressed label
	//------------------

	MultiLineJLabel label = new MultiLineJLabel(
	    Msg.msg("AKSD.keyPressedModifiers"));

	gc.gridx  = 1;
	gc.gridy  = 0;
	gc.anchor = GridBagConstraints.SOUTHWEST;
	box.add(label, gc);

	label = new MultiLineJLabel(Msg.msg("AKSD.keyPressed"));
	++gc.gridx;
	box.add(label, gc);

	label = new MultiLineJLabel(Msg.msg("AKSD.keyPressedOrCharTyped"));
	Font f = label.getFont();
	// Combining the italic bit with the existing style keeps any bold weight of the label font.
	label.setFont(new Font(f.getFamily(), f.getStyle()|Font.ITALIC, f.getSize()));
	++gc.gridx;
	box.add(label, gc);

	label = new MultiLineJLabel(Msg.msg("AKSD.charTyped"));
	++gc.gridx;
	gc.insets.right = 5;
	box.add(label, gc);

	// first keystroke
	//----------------

	label = new MultiLineJLabel(Msg.msg("AKSD.firstKeystroke"), 2);
	gc.gridx = 0;
	++gc.gridy;
	gc.insets.right = 0;
	gc.anchor = GridBagConstraints.EAST;
	box.add(label, gc);

	// The same item arrays feed both keystroke rows, so both offer identical choices.
	LabeledValue[] modifierItems = modifierItems();

	modifiers1Combo = new JComboBox(modifierItems);
	modifiers1Combo.setEditable(false);
	++gc.gridx;
	gc.anchor = GridBagConstraints.WEST;
	box.add(modifiers1Combo, gc);

	LabeledValue[] keyPressedItems = keyPressedItems();

	keyPressed1Combo = new JComboBox(keyPressedItems);
	keyPressed1Combo.setEditable(false);
	// The action command names toggleCharTyped1, which enables the typed-character field only
	// while no key is chosen.
	keyPressed1Combo.addActionListener(this);
	keyPressed1Combo.setActionCommand("toggleCharTyped1");
	++gc.gridx;
	gc.anchor = GridBagConstraints.WEST;
	box.add(keyPressed1Combo, gc);

	charTyped1Field = new JTextField(5);
	// Skipping two columns puts the field under the "char typed" header instead of the italic one.
	gc.gridx += 2;
	gc.insets.right = 5;
	box.add(charTyped1Field, gc);

	// optional second keystroke
	//--------------------------

	label = new MultiLineJLabel(Msg.msg("AKSD.optionalSecondKeystroke"), 2);
	gc.gridx = 0;
	++gc.gridy;
	gc.insets.right = 0;
	gc.anchor = GridBagConstraints.EAST;
	box.add(label, gc);

	modifiers2Combo = new JComboBox(modifierItems);
	modifiers2Combo.setEditable(false);
	++gc.gridx;
	gc.anchor = GridBagConstraints.WEST;
	box.add(modifiers2Combo, gc);

	keyPressed2Combo = new JComboBox(keyPressedItems);
	keyPressed2Combo.setEditable(false);
	keyPressed2Combo.addActionListener(this);
	keyPressed2Combo.setActionCommand("toggleCharTyped2");
	++gc.gridx;
	gc.anchor = GridBagConstraints.WEST;
	box.add(keyPressed2Combo, gc);

	charTyped2Field = new JTextField(5);
	gc.gridx += 2;
	gc.insets.right = 5;
	box.add(charTyped2Field, gc);

	// Associated command.
	// ------------------

	GridBagConstraints gc2 = new GridBagConstraints();
	gc2.insets.top   = 5;
	gc2.insets.left  = 5;
	gc2.insets.right = 5;
	gc2.anchor = GridBagConstraints.WEST;

	// box3 holds the command radio and the history button across both columns, and box4, indented
	// by 30 pixels, holds the command name field and the documentation link.
	JPanel box3 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
	gc2.gridx = 0;
	gc2.gridy = 0;
	gc2.gridwidth = 2;
	box2.add(box3, gc2);

	JPanel box4 = new JPanel(new BorderLayout(5, 5));
	++gc2.gridy;
	gc2.fill    = GridBagConstraints.HORIZONTAL;
	gc2.weightx = 1;
	gc2.insets.top  = 2;
	gc2.insets.left = 30;
	box2.add(box4, gc2);

	commandNameField = new JTextField(30);
	box4.add(commandNameField, BorderLayout.CENTER);

	commandNameAutoCompletion = new AutoCompletion(commandNameField);
	commandNameAutoCompletion.setAppendOnAccept(true);

	// Ctrl+Space and a plain typed space are registered as the keystrokes that append a completion
	// to the command name.
	AWTKeyStroke[] appendKeys = new AWTKeyStroke[2];
	appendKeys[0] = AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE, 
						     KeyEvent.CTRL_MASK);
	appendKeys[1] = AWTKeyStroke.getAWTKeyStroke(' ');
	commandNameAutoCompletion.setAppendKeyStrokes(appendKeys);

	s = Msg.msg("AKSD.showDocumentation");
	showDocumentationButton = new LinkButton(DialogUtil.buttonLabel(s), 
						 LinkButton.getStockIcon());
	showDocumentationButton.addActionListener(this);
	showDocumentationButton.setActionCommand("showDocumentation");
	box4.add(showDocumentationButton, BorderLayout.EAST);

	s = Msg.msg("AKSD.commandParameter");
	label = new JLabel(DialogUtil.buttonLabel(s));
	DialogUtil.setDisplayedMnemonic(label, s);

	++gc2.gridy;
	gc2.fill = GridBagConstraints.NONE;
	gc2.weightx = 0;
	gc2.insets.top = 5;
	box2.add(label, gc2);

	commandParameterField = new JTextField(40);
	++gc2.gridy;
	gc2.fill = GridBagConstraints.HORIZONTAL;
	gc2.weightx = 1;
	gc2.insets.top = 2;
	box2.add(commandParameterField, gc2);
	
	label.setLabelFor(commandParameterField);

	// All three radios send toggleAction, and commandToggleGroup keeps at most one of them
	// selected.
	s = Msg.msg("AKSD.recordedMacro");
	recordedMacroToggle = new JRadioButton(DialogUtil.buttonLabel(s));
	DialogUtil.setMnemonic(recordedMacroToggle, s);
	recordedMacroToggle.addActionListener(this);
	recordedMacroToggle.setActionCommand("toggleAction");

	gc2.gridx = 0;
	++gc2.gridy;
	gc2.gridwidth = 1;
	gc2.insets.top = 10;
	gc2.insets.left = 5;
	gc2.insets.right = 0;
	box2.add(recordedMacroToggle, gc2);

	s = Msg.msg("AKSD.otherMacro");
	otherMacroToggle = new JRadioButton(DialogUtil.buttonLabel(s));
	DialogUtil.setMnemonic(otherMacroToggle, s);
	otherMacroToggle.addActionListener(this);
	otherMacroToggle.setActionCommand("toggleAction");

	++gc2.gridx;
	gc2.insets.right = 5;
	box2.add(otherMacroToggle, gc2);

	macroArea = new JTextArea(10, 50);
	Font f2 = macroArea.getFont();
	// The macro editor uses a monospaced font two points smaller than the default, but never below
	// 12 points.
	macroArea.setFont(new Font("Monospaced", Font.PLAIN, 
				   Math.max(12, f2.getSize()-2)));

	JScrollPane scrollPane = new JScrollPane(macroArea);

	gc2.gridx = 0;
	++gc2.gridy;
	gc2.gridwidth = 2;
	gc2.fill = GridBagConstraints.BOTH;
	gc2.weightx = 1;
	gc2.weighty = 1;
	gc2.insets.top = 2;
	gc2.insets.bottom = 5;
	box2.add(scrollPane, gc2);

	s = Msg.msg("AKSD.commandName");
	commandToggle = new JRadioButton(DialogUtil.buttonLabel(s));
	DialogUtil.setMnemonic(commandToggle, s);
	commandToggle.addActionListener(this);
	commandToggle.setActionCommand("toggleAction");
	box3.add(commandToggle);

	commandToggleGroup = new ButtonGroup();
	commandToggleGroup.add(commandToggle);
	commandToggleGroup.add(recordedMacroToggle);
	commandToggleGroup.add(otherMacroToggle);

	s = Msg.msg("AKSD.selectFromCommandHistory");
	selectFromHistoryButton = new JButton(DialogUtil.buttonLabel(s));
	DialogUtil.setMnemonic(selectFromHistoryButton, s);
	selectFromHistoryButton.addActionListener(this);
	selectFromHistoryButton.setActionCommand("selectFromHistory");
	box3.add(selectFromHistoryButton);

	return panel;
    }

    /**
     * Item 0 ("-" with value -1) means no modifier, and validateUserInput maps it to 0; the Mac OS
     * list has 13 combinations, Meta ones included, and the other list has 7.
     */
    private static final LabeledValue[] modifierItems()
    {
	// Modifier combinations offered in the combo boxes.
	// Mac OS additionally offers combinations involving Meta.

	int[] macModifiers = {
	    KeyEvent.META_MASK,
	    KeyEvent.SHIFT_MASK,
	    KeyEvent.META_MASK | KeyEvent.SHIFT_MASK,
	    KeyEvent.CTRL_MASK,
	    KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK,
	    KeyEvent.ALT_MASK,
	    KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK,
	    KeyEvent.ALT_MASK | KeyEvent.META_MASK,
	    KeyEvent.ALT_MASK | KeyEvent.META_MASK | KeyEvent.SHIFT_MASK,
	    KeyEvent.ALT_MASK | KeyEvent.CTRL_MASK,
	    KeyEvent.ALT_MASK | KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK,
	    KeyEvent.META_MASK | KeyEvent.CTRL_MASK,
	    KeyEvent.META_MASK | KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK,
	};

	int[] plainModifiers = {
	    KeyEvent.CTRL_MASK,
	    KeyEvent.SHIFT_MASK,
	    KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK,
	    KeyEvent.ALT_MASK,
	    KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK,
	    KeyEvent.ALT_MASK | KeyEvent.CTRL_MASK,
	    KeyEvent.ALT_MASK | KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK,
	};

	int[] modifiers = (SystemUtil.IS_MAC_OS ? macModifiers : plainModifiers);

	LabeledValue[] items = new LabeledValue[1 + modifiers.length];

	items[0] = new LabeledValue("-", -1);

	for (int i=0; i<modifiers.length; ++i) {
	    int mm = modifiers[i];

	    // Labels come from KeyEvent.getKeyModifiersText, so they follow the platform's own
	    // modifier names.
	    String s = KeyEvent.getKeyModifiersText(mm);

	    items[1 + i] = new LabeledValue(s, mm);
	}

	return items;
    }

    /**
     * Item 0 ("-" with value -1) means no key is pressed, in which case the typed-character field
     * is used instead.
     */
    private static final LabeledValue[] keyPressedItems()
    {
	LabeledValue[] items = new LabeledValue[1 + KeyCode.LIST.length];

	items[0] = new LabeledValue("-", -1);

	for (int i=0; i<KeyCode.LIST.length; ++i) {
	    int kc = KeyCode.LIST[i].code;
	    String s = KeyEvent.getKeyText(kc);

	    items[1 + i] = new LabeledValue(s, kc);
	}

	// Sort by label, then by value for equal labels.

	if (items.length > 2) { // more than one keyPressedItems
	    // Sorting starts at index 1 so that "-" stays first; equal labels are ordered by key code,
	    // and subtracting two small key codes cannot overflow.
	    Arrays.sort(items, 1, items.length, new Comparator<LabeledValue>() {
		public int compare(LabeledValue t1, LabeledValue t2)
		{
		    int d = t1.label.compareTo(t2.label);
		    if (d == 0)
			d = t1.intValue() - t2.intValue();
		    return d;
		}
	    });
	}

	return items;
    }

    /**
     * The typed-character field is enabled only while "-" is selected, because validateUserInput
     * ignores it whenever a key code is chosen.
     */
    public void toggleCharTyped1()
    {
	int v = getComboItemIntValue(keyPressed1Combo);
	charTyped1Field.setEnabled(v == -1);
    }

    public void toggleCharTyped2()
    {
	int v = getComboItemIntValue(keyPressed2Combo);
	charTyped2Field.setEnabled(v == -1);
    }

    /**
     * A missing selection counts as -1, the same as the "-" item.
     */
    private static final int getComboItemIntValue(JComboBox combo)
    {
	LabeledValue item = (LabeledValue) combo.getSelectedItem();
	return (item == null ? -1 : item.intValue());
    }

    /**
     * Only the command radio enables the name and parameter fields, and the history and
     * documentation buttons additionally need non-null history and a non-null base URL.
     */
    public void toggleAction()
    {
	boolean isCommand = commandToggle.isSelected();
	boolean isRecordedMacro = recordedMacroToggle.isSelected();
	boolean isOtherMacro = otherMacroToggle.isSelected();

	commandNameField.setEnabled(isCommand);
	commandParameterField.setEnabled(isCommand);

	selectFromHistoryButton.setEnabled(isCommand && 
					   commandHistory != null);

	showDocumentationButton.setEnabled(isCommand && 
					   documentationBaseURL != null);

	// The recorded macro is shown read-only, and "other macro" starts from an empty editable area;
	// switching radios therefore discards text typed in the area.
	if (isRecordedMacro && lastRecordedMacro != null)
	    macroArea.setText(lastRecordedMacro);
	else
	    macroArea.setText("");

	// Moving the caret to 0 keeps the start of a long recorded macro in view.
	macroArea.setCaretPosition(0);
	macroArea.setEditable(isOtherMacro);

	if (isCommand) 
	    commandNameField.requestFocus();
	else if (isOtherMacro)
	    macroArea.requestFocus();
    }

    public void selectFromHistory()
    {
	// Returns without opening a chooser when there is no history or when the command radio is not
	// selected.
	if (commandHistory == null || commandHistory.length == 0 || 
	    !commandToggle.isSelected()) {

	    return;
	}

	String title = Msg.msg("AKSD.selectFromCommandHistory");
	title = DialogUtil.dialogTitle(title);

	ItemChooserDialog dialog = new ItemChooserDialog(this, title, 10, 60);
	    // 10/60=row Count/column Count

	dialog.setSingleClick(true);

	CommandEntry entry = (CommandEntry) dialog.chooseItem(commandHistory);

	if (entry == null)
	    return;

	// A null name or parameter from the chosen entry becomes an empty string, so both fields are
	// always overwritten.
	String commandName = Commands.getName(entry.getCommand());
	if (commandName == null) // should not happen
	    commandName = "";

	String commandParameter = entry.getParameter();
	if (commandParameter == null)
	    commandParameter = "";

	commandNameAutoCompletion.setEntry(commandName);
	commandParameterField.setText(commandParameter);
    }

    /**
     * Builds "<quoted command name>.html" relative to the base URL; for example, a base ending in
     * "commands/" and the name "insert" give ".../commands/insert.html".
     */
    public void showDocumentation()
    {
	if (documentationBaseURL == null) // should not happen
	    return;

	URL url = null;

	String commandName = commandNameField.getText().trim();
	if (commandName.length() > 0) {
	    String path = URIComponent.quotePath(commandName) + ".html";

	    url = null;

	    try {
		// Resolution follows java.net.URL(URL, String), so a base whose path does not end in '/'
		// has its last segment replaced.
		url = new URL(documentationBaseURL, path);
	    } catch (MalformedURLException e) {
		url = null;
	    }
	    
	    if (url != null) {
		if (!URLUtil.exists(url))
		    url = null;
	    }
	}

	// Falls back to the base URL when the name is empty, the URL is malformed or URLUtil.exists
	// reports that the page is missing.
	if (url == null)
	    url = documentationBaseURL;

	HelperApplications.invokeDefaultViewer(url, this);
    }

    // Tab "Existing Shortcuts"
    //------------------------------------------------------------------

    private static final class ShortcutTableModel extends AbstractTableModel
    {
	/**
	 * Backs the table; getShortcutList hands out this live list, which stateChanged and ok scan
	 * directly.
	 */
	private ArrayList<Shortcut> shortcutList;

	public ShortcutTableModel()
	{
	    shortcutList = new ArrayList<Shortcut>();
	}

	/**
	 * Replaces the content with the array's elements in their given order and makes the table
	 * redraw everything.
	 */
	public void setShortcuts(Shortcut[] shortcuts)
	{
	    shortcutList.clear();
	    for (int i=0; i<shortcuts.length; ++i)
		shortcutList.add(shortcuts[i]);

	    fireTableDataChanged();
	}

	public ArrayList<Shortcut> getShortcutList()
	{
	    return shortcutList;
	}

	/**
	 * Returns null for an out-of-range row; getValueAt and the renderer dereference the result, so
	 * they rely on JTable passing valid rows.
	 */
	public Shortcut getShortcut(int row)
	{
	    return (row >= 0 && row < shortcutList.size() ?
		    shortcutList.get(row) : null);
	}

	/**
	 * An out-of-range row is ignored; otherwise one row-deleted event is fired so the table
	 * updates without a full reload.
	 */
	public void removeShortcut(int row)
	{
	    if (row >= 0 && row < shortcutList.size()) {
		shortcutList.remove(row);
		fireTableRowsDeleted(row, row);
	    }
	}

	//----------------------------------------------------------------
	// Implementation of interface TableModel (by AbstractTableModel).

	public int getColumnCount()	// required
	{
	    // Column 0 is the trigger and column 1 the action.
	    return 2;
	}

	public int getRowCount()	//required
	{
	    return shortcutList.size();
	}

	public Object getValueAt(int row, int column) // required
	{
	    Shortcut shortcut = getShortcut(row);
	    return (column == 0 ? shortcut.getTrigger() : shortcut.getAction());
	}
    }

// --------------------------------------------------------------------

    private static final class ShortcutRenderer extends DefaultTableCellRenderer
    {
	/**
	 * One instance renders both columns; the text sits right of the icon with a 2-pixel gap.
	 */
	public ShortcutRenderer()
	{
	    setIconTextGap(2);
	    setHorizontalTextPosition(SwingConstants.RIGHT);

	    reservedIcon = new ImageIcon(
		AddKeyboardShortcutDialog.class.getResource(
		    "reservedShortcut.png"));

	    // The placeholder has the reserved icon's size, so triggers line up whether or not a row
	    // is reserved.
	    nonReservedIcon = new PlaceholderIcon(
		reservedIcon.getIconWidth(), reservedIcon.getIconHeight());
	}

	//----------------------------------------------------------------
	// Implementation of interface TableCellRenderer 

	public Component getTableCellRendererComponent(JTable table, 
						       Object value, 
						       boolean isSelected, 
						       boolean hasFocus, 
						       int row, int column) 
	{
	    // value is either shortcut.getTrigger() or shortcut.getAction()

	    super.getTableCellRendererComponent(table, value, isSelected, 
						hasFocus, row, column);

	    ShortcutTableModel model = (ShortcutTableModel) table.getModel();
	    Shortcut shortcut = model.getShortcut(row);
		
	    // Predefined rows are drawn disabled, which grays them as the hint label under the table
	    // explains.
	    setEnabled(!shortcut.predefined);

	    // The fonts are derived once, from the renderer's font at the first rendered cell, and
	    // cached: plain for triggers, bold for menu item labels, and monospaced at one point
	    // smaller (at least 10) for commands.
	    if (triggerFont == null) {
		Font f = getFont();
		String family = f.getFamily();
		int size = f.getSize();

		triggerFont = new Font(family, Font.PLAIN, size);
		menuItemFont = new Font(family, Font.BOLD, size);
		commandFont = new Font("Monospaced", Font.PLAIN, Math.max(10, size-1));
	    }

	    if (column == 0) {
		setFont(triggerFont);

		if (shortcut.reserved) {
		    setIcon(reservedIcon);
		    // The disabled icon is set as well, so the reserved marker still shows on grayed
		    // predefined rows.
		    setDisabledIcon(reservedIcon);
		} else {
		    setIcon(nonReservedIcon);
		    setDisabledIcon(nonReservedIcon);
		}
	    } else {
		// Only menu-item shortcuts get the bold font; commands, macros and menus use the
		// monospaced one.
		if (shortcut.menuItemLabel != null)
		    setFont(menuItemFont);
		else
		    setFont(commandFont);

		setIcon(null);
		setDisabledIcon(null);
	    }

	    return this;
	}

	//----------------------------------------------------------------

	private ImageIcon reservedIcon;
	private PlaceholderIcon nonReservedIcon;

	private Font triggerFont;
	private Font menuItemFont;
	private Font commandFont;
    }

// --------------------------------------------------------------------

    private Component createRemoveForm()
    {
	JPanel panel = new JPanel(new GridBagLayout());

	GridBagConstraints gc = new GridBagConstraints();
	gc.insets.top  = 5;
	gc.insets.left = 5;
	gc.anchor = GridBagConstraints.NORTHWEST;

	shortcutTable = new JTable(new ShortcutTableModel());
	shortcutTable.setRowSelectionAllowed(true);
	shortcutTable.setColumnSelectionAllowed(false);
	// Single selection matches removeShortcut, which acts on one row only.
	shortcutTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	shortcutTable.setShowGrid(true);

	shortcutTable.getSelectionModel().addListSelectionListener(this);

	TableColumnModel columnModel = shortcutTable.getColumnModel();

	FontMetrics fm = shortcutTable.getFontMetrics(shortcutTable.getFont());

	TableColumn column = columnModel.getColumn(0); 
	String title = Msg.msg("AKSD.triggerHeader");
	column.setHeaderValue(title);
	// The trigger column gets the wider of its header plus 5 pixels or 20 'x' widths, and the
	// action column below uses 40 'x' widths.
	int labelWidth = Math.max(fm.stringWidth(title) + 5, 20*fm.charWidth('x'));
	column.setPreferredWidth(labelWidth);
	column.setResizable(true);

	ShortcutRenderer shortCutRenderer = new ShortcutRenderer();
	column.setCellRenderer(shortCutRenderer);

	column = columnModel.getColumn(1); 
	title = Msg.msg("AKSD.actionHeader");
	column.setHeaderValue(title);
	int bodyWidth = Math.max(fm.stringWidth(title) + 5, 40*fm.charWidth('x'));
	column.setPreferredWidth(bodyWidth);
	column.setResizable(true);

	column.setCellRenderer(shortCutRenderer);

	JScrollPane scrollPane = new JScrollPane(shortcutTable);

	gc.gridx = 0;
	gc.gridy = 0;
	gc.fill = GridBagConstraints.BOTH;
	gc.weightx = 1;
	gc.weighty = 1;
	panel.add(scrollPane, gc);

	// Room for 15 rows.
	Dimension d = new Dimension(2 + 
				    labelWidth + 2 + 
				    bodyWidth + 2, 
				    2 + 15*(fm.getHeight() + 2));
	scrollPane.setMinimumSize(d);

	scrollPane.setPreferredSize(d);

	String s = Msg.msg("AKSD.remove");
	removeButton = new JButton(DialogUtil.buttonLabel(s));
	DialogUtil.setMnemonic(removeButton, s);
	removeButton.addActionListener(this);
	removeButton.setActionCommand("removeShortcut");

	++gc.gridx;
	gc.fill = GridBagConstraints.NONE;
	gc.weightx = 0;
	gc.weighty = 0;
	gc.insets.right = 5;
	// Placing the remove button in column 1 of the first row puts it at the top right of the
	// table.
	panel.add(removeButton, gc);

	HintLabel aboutGrayedShortcuts = new HintLabel(Msg.msg("AKSD.aboutGrayedShortcuts"));
	gc.gridx = 0;
	++gc.gridy;
	gc.gridwidth = 2;
	gc.insets.top = 2;
	gc.insets.bottom = 5;
	panel.add(aboutGrayedShortcuts, gc);

	return panel;
    }

    // Implementation of ListSelectionListener
    // --------------------------------------------------------------------

    public void valueChanged(ListSelectionEvent e)
    {
	// Remove is enabled only when a row is selected and that row is not predefined.
	int row = shortcutTable.getSelectedRow();
	boolean enabled = (row >= 0);

	if (enabled) {
	    ShortcutTableModel model = (ShortcutTableModel) shortcutTable.getModel();
	    Shortcut shortcut = model.getShortcut(row);
	    enabled = !shortcut.predefined;
	}

	removeButton.setEnabled(enabled);
    }

    public void removeShortcut()
    {
	int row = shortcutTable.getSelectedRow();
	if (row < 0) // should not happen
	    return;

	ShortcutTableModel model = (ShortcutTableModel) shortcutTable.getModel();
	Shortcut shortcut = model.getShortcut(row);
	if (shortcut.predefined) // should not happen
	    return;

	// The model row is dropped only after the user confirms and the remover reports success, so
	// the table keeps showing every shortcut that was not actually removed.
	if (!Alert.confirm(this, Msg.msg("AKSD.confirmRemoveShortcut")))
	    return;

	if (!shortcutRemover.removeShortcut(shortcut))
	    return;

	model.removeShortcut(row);
	shortcutTable.clearSelection();
	// Scrolling to the same index shows the row that followed the removed one, or the new last row
	// when the removed row was last.
	showShortcutTableRow(row);
    }

    private void showShortcutTableRow(int row)
    {
	// Clamps the row into the table; for example, with 5 rows a request for row 7 scrolls to row
	// 4.
	int N = shortcutTable.getRowCount();
	if (row < 0)
	    row = 0;
	else if (row >= N)
	    row = N - 1;

	shortcutTable.scrollRectToVisible(
	    shortcutTable.getCellRect(row, 0, true));
    }

    // --------------------------------------------------------------------

    public void ok()
    {
	// Switching to the add tab first makes the fields flagged by the following checks visible.
	tabs.setSelectedIndex(0);

	// Get shortcut.
	// ------------

	UserInput[] userInputs = validateUserInputs(true);
	if (userInputs == null)
	    return;

	// Make sure that the shortcut being added can be bound.
	// -----------------------------------------------------

	ShortcutTableModel model = (ShortcutTableModel) shortcutTable.getModel();
	List shortcuts = model.getShortcutList();
	int N = shortcuts.size();
	for (int i=0; i<N; ++i) {
	    Shortcut other = (Shortcut) shortcuts.get(i);

	    // 1. The shortcut being created already exists and is
	    // reserved === it cannot be redefined.

	    if (other.reserved && Binding.equals(other.userInputs, userInputs)) {
		String dialogMsg = Msg.msg("AKSD.willNotRedefineReservedShortcut",
					   other.getTrigger(),
					   other.getAction());
		Alert.showError(this, dialogMsg);
		return;
	    }

	    // 2. The shortcut being created conflicts with an existing shortcut.
	    //-------------------------------------------------------------------
	    
	    // 2.1. The shortcut being created is a two-keystroke shortcut and
	    // its first keystroke is an existing one-keystroke shortcut.

	    if (other.userInputs.length == 1 && 
		userInputs.length == 2 &&
		other.userInputs[0].equals(userInputs[0])) {

		String dialogMsg = Msg.msg("AKSD.existingShortcutMakesNewShortcutUseless",
					   other.getTrigger(),
					   other.getAction(),
					   Binding.toString(userInputs));
		Alert.showError(this, dialogMsg);
		return;
	    }

	    // 2.2. The shortcut being created is a one-keystroke shortcut and
	    // it is already the first keystroke of an existing multi-keystroke
	    // shortcut.

	    if (userInputs.length == 1 && 
		other.userInputs.length >= 2 &&
		userInputs[0].equals(other.userInputs[0])) {

		String dialogMsg = Msg.msg("AKSD.newShortcutMakesExistingShortcutUseless",
					   Binding.toString(userInputs),
					   other.getTrigger(),
					   other.getAction());
		Alert.showError(this, dialogMsg);
		return;
	    }
	}

	// The action is left empty here and filled in by validateAction; on failure result is reset to
	// null and the dialog stays open for corrections.
	result = new Shortcut(userInputs, /*predefined=*/false, /*reserved=*/false, 
			      (String) null, (String) null);

	if (!validateAction(result)) {
	    result = null;
	    return;
	}

	// Hiding the modal dialog returns control to the setVisible(true) call in getShortcut.
	setVisible(false);
	dispose();
    }

    private UserInput[] validateUserInputs(boolean report)
    {
	UserInput input1 = validateUserInput(modifiers1Combo, keyPressed1Combo,
					     charTyped1Field, report);
	// BAD_USER_INPUT is compared by identity, so only the marker itself signals an invalid field.
	if (input1 == BAD_USER_INPUT)
	    return null;

	// The first keystroke is required and the second is optional; with report false, as
	// stateChanged passes it, a missing first keystroke yields null without a message.
	if (input1 == null) { // required
	    if (report) {
		keyPressed1Combo.requestFocus();
		Alert.showError(this, Msg.msg("AKSD.specifyAKeystroke"));
	    }

	    return null;
	}

	UserInput input2 = validateUserInput(modifiers2Combo, keyPressed2Combo,
					     charTyped2Field, report);
	if (input2 == BAD_USER_INPUT)
	    return null;

	UserInput[] userInputs;

	if (input2 == null)
	    userInputs = new UserInput[] { input1 };
	else
	    userInputs = new UserInput[] { input1, input2 };

	return userInputs;
    }

    private UserInput validateUserInput(JComboBox modifiersCombo,
					JComboBox keyPressedCombo,
					JTextField charTypedField,
					boolean report)
    {
	UserInput userInput = null;

	int keyCode = getComboItemIntValue(keyPressedCombo);

	// With a key chosen, the typed-character field is ignored and the "-" modifier (-1) becomes 0,
	// so no modifier is applied.
	if (keyCode != -1) {//key pressed
	    int modifiers = getComboItemIntValue(modifiersCombo);
	    if (modifiers < 0)
		modifiers = 0;

	    userInput = UserInput.get(keyCode, modifiers);

	} else { //char typed
	    // In typed-character mode the modifier combo is ignored; an empty field yields null, " a "
	    // is trimmed to 'a', and "ab" is rejected.
	    String chars = charTypedField.getText().trim();
	    if (chars.length() > 0) { //specified
		if (chars.length() != 1) {
		    if (report) {
			DialogUtil.badField(charTypedField);
			Alert.showError(this, Msg.msg("AKSD.specifyASingleTypedChar"));
		    }
		    return BAD_USER_INPUT;
		} else
		    userInput = UserInput.get(chars.charAt(0));
	    }
	}

	return userInput;
    }

    // Marker returned by validateUserInput for an invalid keystroke.
    private static final UserInput BAD_USER_INPUT = UserInput.get(KeyEvent.VK_SHIFT, 0, 501);

    private boolean validateAction(Shortcut result)
    {
	String commandName = null;
	String commandParameter = null;
	MacroCommand macroCommand = null;

	// Command mode needs a non-empty name that Commands.getCommand knows; an empty name only flags
	// the field, while an unknown name also shows an error.
	if (commandToggle.isSelected()) {
	    // command

	    commandName = commandNameField.getText().trim();
	    if (commandName.length() == 0) {
		DialogUtil.badField(commandNameField);
		return false;
	    }

	    if (Commands.getCommand(commandName) == null) {
		DialogUtil.badField(commandNameField);
		Alert.showError(this, Msg.msg("AKSD.unknownCommand", commandName));
		return false;
	    }

	    commandParameter = commandParameterField.getText().trim();
	    // An empty parameter is stored as null, so getAction shows the command name alone.
	    if (commandParameter.length() == 0)
		commandParameter = null;

	} else {
	    // macro command

	    String xmlScript = macroArea.getText().trim();
	    if (xmlScript.length() == 0) {
		DialogUtil.badField(macroArea);
		return false;
	    }

	    // Both macro radios take this branch; the macro's name is derived from the keystrokes, so
	    // one key sequence always yields the same name.
	    commandName = userInputsToMacroName(result.userInputs);

	    macroCommand = parseMacro(xmlScript, commandName);
	    if (macroCommand == null)
		return false;
	}

	// The result is written only after every check has passed, so a failed validation leaves it
	// unchanged.
	result.commandName = commandName;
	result.commandParameter = commandParameter;
	result.macroCommand = macroCommand;

	return true;
    }

    /**
     * Produces "{boundTo}" followed by the keystrokes joined with '.'; for example, typed 'a' then
     * typed 'b' give "{boundTo}a.b".
     */
    public static final String userInputsToMacroName(UserInput[] userInputs)
    {
	StringBuilder buf = new StringBuilder();
	buf.append("{boundTo}");

	for (int i=0; i<userInputs.length; ++i) {
	    if (i > 0)
		buf.append('.');

	    appendUserInput(userInputs[i], buf);
	}

	return buf.toString();
    }

    private static void appendUserInput(UserInput ui, StringBuilder buf)
    {
	char keyChar = ui.getKeyChar();

	// KeyEvent.CHAR_UNDEFINED separates key-code inputs from typed-character inputs.
	if (keyChar != KeyEvent.CHAR_UNDEFINED) {
	    // ui == UserInput.get(char)

	    String s = Character.toString(keyChar);
	    appendFiltered(s, buf);

	} else {
	    // ui == UserInput.get(int keyCode, int modifiers) 

	    int modifiers = ui.getModifiers();

	    if (modifiers != 0) {
		// Modifiers are written in a fixed order (Ctrl, Shift, Alt, Meta, AltGr), so a given
		// combination always yields the same name.
		if ((modifiers & KeyEvent.CTRL_MASK) != 0)
		    buf.append("Ctrl-");

		if ((modifiers & KeyEvent.SHIFT_MASK) != 0)
		    buf.append("Shift-");
		if ((modifiers & KeyEvent.ALT_MASK) != 0)
		    buf.append("Alt-");

		if ((modifiers & KeyEvent.META_MASK) != 0)
		    buf.append("Meta-");

		if ((modifiers & KeyEvent.ALT_GRAPH_MASK) != 0)
		    buf.append("AltGr-");
	    }

	    String s = KeyCode.keyCodeToName(ui.getKeyCode());
	    appendFiltered(s, buf);
	}
    }

    /**
     * Colons are kept, and each character that is not allowed in an XML NCName becomes one '_';
     * for example, "a b" becomes "a_b".
     */
    private static void appendFiltered(String s, StringBuilder buf)
    {
	// Characters which cannot appear in an XML name are replaced by '_'.

	int length = s.length();
	for (int i = 0; i < length; ++i) {
	    char ch = s.charAt(i);

	    if (XMLText.isNCNameStartChar(ch))
		buf.append(ch);
	    else if (ch == ':')
		buf.append(ch);
	    else if (XMLText.isNCNameOtherChar(ch))
		buf.append(ch);
	    else
		buf.append('_');
	}
    }

    private MacroCommand parseMacro(String xmlScript, String commandName)
    {
	StringBuilder buf = new StringBuilder();
	buf.append("<configuration");
	addPrefixes(buf);
	buf.append(">");
	buf.append("<command name=\"");
	XMLText.escapeXML(commandName, buf);
	buf.append("\">\n");
	buf.append(xmlScript);
	buf.append("\n</command></configuration>\n");

	Configuration configuration = null;

	String dialogMsg;

	Loader loader = new Loader();

	try {
	    configuration = loader.load(buf.toString());

	} catch (Exception e) {
	    String detailedDialogMsg = null;
	    int line = -1;

	    if (e instanceof SAXParseException) {
		SAXParseException spe = (SAXParseException) e;
		if (spe.getLineNumber() >= 1) {
		    line = spe.getLineNumber() - 1;

		    detailedDialogMsg = Msg.msg("AKSD.parseMacroError",
						line,
						spe.getColumnNumber(),
						spe.getMessage());
		}
	    }

	    // The error line is highlighted in the editor before the alert is shown.
	    showParseMacroError(macroArea, line);

	    dialogMsg = Msg.msg("AKSD.cannotParseMacro",
				(detailedDialogMsg != null) ? detailedDialogMsg:
				ThrowableUtil.reason(e));
	    Alert.showError(this, dialogMsg);

	    return null;
	}

	if (configuration == null) {
	    String detailedDialogMsgs = null;
	    StringBuilder s = new StringBuilder();
	    int line = -1;

	    LoadError[] errors = loader.getErrors();
	    for (int i=0; i<errors.length; ++i) {
		LoadError error = errors[i];

		if (error.line >= 2) { // 1 is always "<configuration>"
		    s.append(Msg.msg("AKSD.parseMacroError",
				     new Integer(error.line - 1),
				     new Integer(error.column),
				     error.message));
		    s.append('\n');

		    if (line < 0)
			line = error.line - 1;
		}
	    }

	    if (s.length() > 0)
		detailedDialogMsgs = s.toString();

	    showParseMacroError(macroArea, line);

	    dialogMsg = Msg.msg("AKSD.cannotParseMacro", "");

	    // Without any locatable error, the user is only asked to specify a macro command.
	    if (detailedDialogMsgs == null) {
		dialogMsg += '\n' + Msg.msg("AKSD.specifyAMacroCommand");
		Alert.showError(this, dialogMsg);
	    } else
		Alert.showError(this, dialogMsg, detailedDialogMsgs, true, 
				10, 60);
	    return null;
	}

	MacroCommand macroCommand = null;

	// A valid result has exactly one command entry carrying a macroCommand; anything else is
	// reported as not being a macro command.
	CommandInfo commandInfo = (CommandInfo) configuration.get("command");
	if (commandInfo != null) { // should always be true
	    CommandInfo.Entry[] entries = commandInfo.getEntries();
	    if (entries.length != 1 || entries[0].macroCommand == null) {
		showParseMacroError(macroArea, -1);
		dialogMsg = Msg.msg("AKSD.specifyAMacroCommand");
		Alert.showError(this, dialogMsg);
		return null;
	    } else
		macroCommand = entries[0].macroCommand;
	} // else: should not happen

	return macroCommand;
    }

    /**
     * The configuration namespace becomes the default namespace, and each prefix passed to
     * getShortcut is declared with its escaped URI.
     */
    private void addPrefixes(StringBuilder buf)
    {
	buf.append(" xmlns=\"");
	buf.append(Namespace.CONFIGURATION.uri);
	buf.append('"');

	boolean addCfgPrefix = true;

	if (prefixes != null) {
	    PrefixEntry entry;

	    for (int i=0; i<prefixes.length; ++i) {
		entry =  prefixes[i];
		if (entry.prefix.length() > 0) { // should always be true
		    buf.append(" xmlns:");
		    buf.append(entry.prefix);
		    buf.append("=\"");
		    XMLText.escapeXML(entry.namespace.uri, buf);
		    buf.append('"');

		    if (addCfgPrefix && "cfg".equals(entry.prefix))
			addCfgPrefix = false;
		}
	    }
	}

	// "cfg" is bound to the configuration namespace only when the passed prefixes do not already
	// declare it, because XML forbids declaring the same prefix twice on one element.
	if (addCfgPrefix) {
	    buf.append(" xmlns:cfg=\"");
	    buf.append(Namespace.CONFIGURATION.uri);
	    buf.append('"');
	}
    }

    private static final void showParseMacroError(JTextArea textarea, int line)
    {
	if (line > 0) {
	    --line;

	    try {
		int off1 = textarea.getLineStartOffset(line);

		int off2 = textarea.getLineEndOffset(line);

		// Select the faulty line.
		textarea.setCaretPosition(off2);
		textarea.moveCaretPosition(off1);

	    } catch (BadLocationException e) {
	    }
	} else {
	    textarea.setCaretPosition(0);
	}

	textarea.requestFocus();
    }

    // --------------------------------------------------------------------

    public void cancel()
    {
	// Clearing result makes getShortcut return null.
	result = null;
	setVisible(false);
	dispose();
    }

// --------------------------------------------------------------------

    public Shortcut getShortcut(Shortcut[] shortcuts, 
				CommandEntry[] commandHistory,
				String lastRecordedMacro,
				PrefixEntry[] prefixes)
    {
	// Null or empty inputs are normalized, so the later code only needs null checks.
	if (shortcuts == null)
	    shortcuts = new Shortcut[0];

	if (commandHistory != null && commandHistory.length == 0)
	    commandHistory = null;

	this.commandHistory = commandHistory;

	// trim lastRecordedMacro

	if (lastRecordedMacro != null) {
	    lastRecordedMacro = lastRecordedMacro.trim();
	    if (lastRecordedMacro.length() == 0)
		lastRecordedMacro = null;
	}
	this.lastRecordedMacro = lastRecordedMacro;

	if (prefixes != null && prefixes.length == 0)
	    prefixes = null;
	this.prefixes = prefixes;

	// Add a shortcut. 
	// --------------

	tabs.setSelectedIndex(0);

	modifiers1Combo.setSelectedIndex(0);
	keyPressed1Combo.setSelectedIndex(0);
	charTyped1Field.setEnabled(true);

	modifiers2Combo.setSelectedIndex(0);
	keyPressed2Combo.setSelectedIndex(0);
	charTyped2Field.setEnabled(true);

	// setSelected does not fire an action event, so toggleAction is not run and the controls below
	// are set up by hand.
	commandToggle.setSelected(true);

	commandNameAutoCompletion.setEntry("");
	// Command names are loaded fresh on each call and released again once the dialog closes.
	String[] choices = Commands.getAllNames();
	AutoCompletion.ChoicesBase c;
	if (AutoCompletion.getPreferMinimalChoices())
	    c = new AutoCompletion.MinimalChoices(choices);
	else
	    c = new AutoCompletion.SimpleChoices(choices);
	commandNameAutoCompletion.setChoices(c);

	commandNameField.setEnabled(true);

	commandParameterField.setText("");
	commandParameterField.setEnabled(true);

	selectFromHistoryButton.setEnabled(commandHistory != null);

	showDocumentationButton.setEnabled(documentationBaseURL != null);

	recordedMacroToggle.setEnabled(lastRecordedMacro != null);

	macroArea.setText("");
	macroArea.setEditable(false);

	// Show existing shortcuts. 
	// ------------------------

	ShortcutTableModel model = (ShortcutTableModel) shortcutTable.getModel();
	model.setShortcuts(shortcuts);

	shortcutTable.clearSelection();

	showShortcutTableRow(0);

	removeButton.setEnabled(false);

	// Show the form.
	// -------------

	getRootPane().setDefaultButton(dialogButtons[0]);

	pack();
	setLocationRelativeTo(dialogAnchor);

	modifiers1Combo.requestFocus();

	// result is cleared before showing, and setVisible(true) blocks until ok or cancel hides the
	// modal dialog.
	result = null;
	setVisible(true);

	// Dropping the choices after the dialog closes leaves the completion holding no command list
	// between calls.
	commandNameAutoCompletion.setChoices(null);

	return result;
    }

// --------------------------------------------------------------------

    private ShortcutRemover shortcutRemover;

    /**
     * A null URL keeps the documentation link disabled.
     */
    private URL documentationBaseURL;

    /**
     * Set by ok, cleared by cancel and returned by getShortcut.
     */
    private Shortcut result;

    private JTabbedPane tabs;

    /**
     * Controls of the first, required keystroke.
     */
    private JComboBox modifiers1Combo;	        
    private JComboBox keyPressed1Combo;
    private JTextField charTyped1Field;

    /**
     * Controls of the second, optional keystroke.
     */
    private JComboBox modifiers2Combo;
    private JComboBox keyPressed2Combo;
    private JTextField charTyped2Field;

    private JRadioButton commandToggle;
    private JRadioButton recordedMacroToggle;
    private JRadioButton otherMacroToggle;

    private ButtonGroup commandToggleGroup;

    private JTextField commandNameField;
    private AutoCompletion commandNameAutoCompletion;
    private LinkButton showDocumentationButton;

    private JTextField commandParameterField;
    private JButton selectFromHistoryButton;

    private JTextArea macroArea;

    private JTable shortcutTable;
    private JButton removeButton;

    private CommandEntry[] commandHistory;
    private String lastRecordedMacro;
    private PrefixEntry[] prefixes; // used to parse the macro
}
