/*
 * Runs a modal, reusable dialog where the user picks one or two keystrokes and binds them either
 * to a named command with an optional parameter or to a macro written as configuration XML. A
 * second tab lists existing shortcuts for removal. getShortcut resets all controls, fills the
 * table, shows the dialog and returns what ok() stores, or null after cancel(). ok() checks the
 * keystrokes against the listed shortcuts, then validateAction resolves the command or parses the
 * wrapped macro text. Action command strings on controls equal the names of public no-argument
 * methods here, and removal goes through the caller's ShortcutRemover first.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ItemChooserDialog;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.guiutil.LinkButton;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.PlaceholderIcon;
import com.obdelio.guiutil.ZebraCellRenderer;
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
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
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
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.BadLocationException;

import org.xml.sax.SAXParseException;

/**
 * Listens to tab switches (stateChanged) to locate the typed keystrokes in the existing-shortcut
 * list. Listens to table selection (valueChanged) to enable the remove button only for removable
 * rows.
 */
public class AddKeyboardShortcutDialog extends DialogBase 
    implements ChangeListener, ListSelectionListener
{
    /**
    * The result of the dialog.
    */
    public static final class Shortcut implements Comparable<Shortcut>
    {
        /**
         * One keystroke, or two for a sequence. equals and hashCode compare only this array
         * through Binding, so two shortcuts with the same keystrokes are equal whatever their
         * flags or action.
         */
        public UserInput[] userInputs;
        /**
         * Predefined rows are drawn disabled by ShortcutRenderer and can never be removed:
         * valueChanged keeps the remove button off for them and removeShortcut returns early.
         */
        public boolean predefined;
        /**
         * A reserved trigger cannot be redefined: ok() rejects a new shortcut whose keystrokes
         * equal a reserved one, and the renderer marks reserved rows with an icon.
         */
        public boolean reserved;

        public String menuItemLabel;  // important: != null if menu item shortcut

        /**
         * For macro shortcuts built by validateAction, this holds the generated name from
         * userInputsToMacroName rather than a registered command name.
         */
        public String commandName;
        public String commandParameter;

        /**
         * Set only by the menu constructor. Such a shortcut has neither a label nor a command
         * name, so getAction shows the localized menu placeholder in parentheses.
         */
        public BindingSpec.Menu menu;

        /**
         * Filled only by validateAction when one of the macro toggles is chosen; it stays null for
         * plain command shortcuts.
         */
        public MacroCommand macroCommand;

        /**
         * Menu item shortcut: only the label is set, and its non-null value is what getAction and
         * the renderer test to tell this kind apart.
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
         * Command shortcut. ok() uses this form with both names null and lets validateAction fill
         * them in afterwards. A null parameter means the command takes none.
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
         * Menu shortcut without a label or a command; every action field except menu stays null.
         */
        public Shortcut(UserInput[] userInputs, boolean predefined, 
                        boolean reserved, BindingSpec.Menu menu)
        {
            this.userInputs = userInputs;
            this.predefined = predefined;
            this.reserved = reserved;

            this.menu = menu;
        }

        public int hashCode()
        {
            // Keeps hashCode in line with equals by hashing the same keystroke array.
            return Binding.hashCode(userInputs);
        }

        public boolean equals(Object o)
        {
            // The instanceof test already fails on null. Only the keystrokes are compared, never
            // the flags or the action.
            if (o != null && o instanceof Shortcut) {
                return Binding.equals(userInputs, ((Shortcut) o).userInputs);
            }

            return false;
        }

        // Comparable

        public int compareTo(Shortcut s)
        {
            // Orders by trigger text first. For equal text, reserved shortcuts sort before
            // non-reserved ones, then predefined before user-defined: for two entries with the
            // same trigger where only the receiver is reserved, the result is -1. Equal triggers
            // with different flags compare non-zero, so this order separates shortcuts that equals
            // treats as the same.
            int c = getTrigger().compareTo(s.getTrigger());
            if (c == 0) {
                if (reserved == s.reserved) {
                    if (predefined == s.predefined) {
                        c = 0;
                    } else {
                        // predefined one 1st
                        c = predefined ? -1 : 1;
                    }
                } else {
                    // reserved one 1st
                    c = reserved ? -1 : 1;
                }
            }

            return c;
        }

        public String getTrigger()
        {
            // This text is what the table shows, what compareTo sorts on, and what stateChanged
            // compares against the keystrokes typed on the first tab.
            return Binding.toString(userInputs);
        }

        public String getAction()
        {
            String s;

            // A menu item label takes precedence over everything else. Otherwise a command with a
            // parameter yields name, space, parameter, so name insert with parameter p gives
            // "insert p". A missing command name means a menu shortcut.
            if (menuItemLabel == null) {
                if (commandName == null) {
                    s = "(" + Msg.msg("AKSD.menu") + ")";
                } else if (commandParameter == null) {
                    s = commandName;
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append(commandName);
                    sb.append(' ');
                    sb.append(commandParameter);
                    s = sb.toString();
                }
            } else {
                s = menuItemLabel;
            }

            return s;
        }

        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            // Two-character flag columns keep the trigger aligned: a predefined, non-reserved
            // shortcut starts with "P" followed by three spaces.
            sb.append(predefined ? "P " : "  ");
            sb.append(reserved ? "R " : "  ");
            sb.append(getTrigger());
            sb.append(" - ");
            sb.append(getAction());
            return sb.toString();
        }
    }

    /**
     * Supplied by the caller, so the dialog never edits the shortcut store itself. removeShortcut
     * drops the table row only when this returns true.
     */
    public interface ShortcutRemover
    {
        /**
        * <xsl:param name='shortcut'>the shortcut to remove.</xsl:param>
        * <xsl:return>true if shortcut successfully removed.</xsl:return>
        */
        public boolean removeShortcut(Shortcut shortcut);
    }

    /**
     * When null, the documentation link is disabled. Otherwise showDocumentation resolves
     * per-command pages relative to it.
     */
    private URL documentationBaseURL;
    private ShortcutRemover shortcutRemover;

    // Components  ............................................................

    private JTabbedPane tabs;

    // 1st page with no name ----------------------------------------

    private JComboBox modifiers1Combo;
    /**
     * Holds a key code, or -1 for the leading "-" item. Choosing any key disables the
     * typed-character field beside it through toggleCharTyped1.
     */
    private JComboBox keyPressed1Combo;
    /**
     * Read only while its key combo is on "-", and it must hold exactly one character after
     * trimming.
     */
    private JTextField charTyped1Field;

    /**
     * The second row mirrors the first but is optional. Leaving both its key and its character
     * empty yields a one-keystroke shortcut.
     */
    private JComboBox modifiers2Combo;
    private JComboBox keyPressed2Combo;
    private JTextField charTyped2Field;

    /**
     * The three toggles share commandToggleGroup, so exactly one action kind is chosen once
     * getShortcut selects commandToggle.
     */
    private JRadioButton commandToggle;
    private JRadioButton recordedMacroToggle;
    private JRadioButton otherMacroToggle;
    private ButtonGroup commandToggleGroup;

    /**
     * Its text is checked against Commands.getCommand in validateAction and is used to build the
     * documentation page name.
     */
    private JTextField commandNameField;
    private AutoCompletion commandNameAutoCompletion;
    private LinkButton showDocumentationButton;

    private JTextField commandParameterField;

    private JButton selectFromHistoryButton;

    /**
     * Holds the macro body that parseMacro wraps in a command element. It is editable only while
     * otherMacroToggle is selected.
     */
    private JTextArea macroArea;

    // 2nd page with name "Existing shortcuts" ----------------------------------

    private JTable shortcutTable;
    /**
     * Enabled only while a non-predefined row is selected.
     */
    private JButton removeButton;

    // Cached  ....................................................................

    private CommandEntry[] commandHistory;
    /**
     * Trimmed by getShortcut and null when blank, which also disables recordedMacroToggle.
     */
    private String lastRecordedMacro;
    /**
     * Namespace prefixes that addPrefixes declares on the wrapper document, so the macro text may
     * use them; null when none were given.
     */
    private PrefixEntry[] prefixes;

    // ............................................................................

    /**
    * The result of the dialog (null if dialog Cancelled).
    */
    private Shortcut result;

    // ............................................................................

    public AddKeyboardShortcutDialog(Component parent, String title, 
        URL documentationBaseURL, ShortcutRemover shortcutRemover)
    {
        super(parent, title, true);

        // Both values are kept for the dialog's lifetime, and the URL gates the documentation link
        // on every getShortcut call.
        this.documentationBaseURL = documentationBaseURL;
        this.shortcutRemover = shortcutRemover;

        initialize(parent, 94);
    }

    // Components  ............................................................

    protected Component createForm()
    {
        // Tab index 0 is the add form and index 1 is the shortcut list. stateChanged, ok and
        // getShortcut all select or test tabs by these indices, so the order of the addTab calls
        // matters.
        tabs = new JTabbedPane();

        // 1st page with no name ----------------------------------------

        String s = Msg.msg("AKSD.addShortcut");
        tabs.addTab(DialogUtil.buttonLabel(s), createAddForm());
        DialogUtil.setDisplayedMnemonic(tabs, 0, s);

        // 2nd page with name "Existing shortcuts" ----------------------------------

        s = Msg.msg("AKSD.existingShortcuts");
        tabs.addTab(DialogUtil.buttonLabel(s), createRemoveForm());
        DialogUtil.setDisplayedMnemonic(tabs, 1, s);

        // ...................................................................

        tabs.addChangeListener(this);
        return tabs;
    }

    /**
     * Runs on every tab switch but acts only when the list tab becomes visible. It reads the first
     * tab's keystrokes quietly, finds the first row whose trigger text is not less than the typed
     * one, scrolls to it, and selects it only on an exact match. The scan relies on rows being in
     * trigger order, as Shortcut.compareTo sorts them.
     */
    public void stateChanged(ChangeEvent e)
    {
        if (tabs.getSelectedIndex() == 1) {
            // Passing false suppresses alerts. Incomplete or invalid input gives null, and then
            // the table just gets focus.
            UserInput[] userInputs = validateUserInputs(false);
            if (userInputs != null) {
                int row = -1;
                boolean exact = false;

                ArrayList shortcutList = ((ShortcutTableModel) shortcutTable
                                          .getModel()).getShortcutList();
                int size = shortcutList.size();
                String trigger = Binding.toString(userInputs);
                for (int i = 0; i < size; ++i) {
                    Shortcut shortcut = (Shortcut) shortcutList.get(i);
                    int c = shortcut.getTrigger().compareTo(trigger);
                    // Example: with rows for triggers A and C and a typed B, the loop stops at C
                    // with c > 0, so C is scrolled into view but left unselected. A typed C stops
                    // there with c == 0 and is selected. Text above every row leaves row at -1,
                    // and nothing scrolls.
                    if (c >= 0) {
                        row = i;
                        exact = (c == 0);
                        break;
                    }
                }

                if (row >= 0) {
                    showShortcutTableRow(row);
                    if (exact) {
                        shortcutTable.getSelectionModel().setSelectionInterval(row, row);
                    }
                }
            }

            // Focus moves to the table even when nothing matched, so keyboard navigation starts
            // there.
            shortcutTable.requestFocus();
        }
    }

    // 1st page with no name ----------------------------------------

    private Component createAddForm()
    {
        // The keystroke panel sits on top and the action panel fills the rest, so the macro area
        // gets any extra height.
        JPanel addPanel = new JPanel(DialogUtil.pxBorderLayout(5, 5));
        addPanel.setBorder(DialogUtil.pxEmptyBorder(5, 5, 5, 5));

        JPanel keyStrokePanel = new JPanel(new GridBagLayout());
        keyStrokePanel.setBorder(BorderFactory
                                 .createTitledBorder(Msg.msg("AKSD.keyboardShortcut")));
        addPanel.add(keyStrokePanel, BorderLayout.NORTH);

        JPanel associatedCommandPanel = new JPanel(new GridBagLayout());
        associatedCommandPanel.setBorder(BorderFactory
                                         .createTitledBorder(Msg.msg("AKSD.associatedCommand")));
        addPanel.add(associatedCommandPanel, BorderLayout.CENTER);

        // Grid of the keystroke panel: column 0 holds the row labels, 1 the modifiers, 2 the key,
        // 3 only an italic heading between key and character, and 4 the typed character. Row 0
        // holds the headings.
        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;

        MultiLineJLabel l = new MultiLineJLabel(Msg.msg("AKSD.keyPressedModifiers"));
        c.gridx = 1;
        c.gridy = 0;
        c.anchor = GridBagConstraints.SOUTHWEST;
        keyStrokePanel.add(l, DialogUtil.px(c));

        l = new MultiLineJLabel(Msg.msg("AKSD.keyPressed"));
        ++c.gridx;
        keyStrokePanel.add(l, DialogUtil.px(c));

        l = new MultiLineJLabel(Msg.msg("AKSD.keyPressedOrCharTyped"));
        Font font = l.getFont();
        // Keeps the label's family and size but adds italic to whatever style it already has.
        l.setFont(new Font(font.getFamily(), 
                                     font.getStyle() | Font.ITALIC, font.getSize()));
        ++c.gridx;
        keyStrokePanel.add(l, DialogUtil.px(c));

        l = new MultiLineJLabel(Msg.msg("AKSD.charTyped"));
        ++c.gridx;
        c.insets.right = 5;
        keyStrokePanel.add(l, DialogUtil.px(c));

        l = new MultiLineJLabel(Msg.msg("AKSD.firstKeystroke"), SwingConstants.LEFT);
        c.gridx = 0;
        ++c.gridy;
        c.insets.right = 0;
        c.anchor = GridBagConstraints.EAST;
        keyStrokePanel.add(l, DialogUtil.px(c));

        // The same item arrays, built once here, back the combos of both rows.
        LabeledValue[] items = modifierItems();
        modifiers1Combo = new JComboBox(items);
        modifiers1Combo.setEditable(false);
        ++c.gridx;
        c.anchor = GridBagConstraints.WEST;
        keyStrokePanel.add(modifiers1Combo, DialogUtil.px(c));

        LabeledValue[] keyItems = keyPressedItems();
        keyPressed1Combo = new JComboBox(keyItems);
        keyPressed1Combo.setEditable(false);
        // Each selection change in the key combo fires toggleCharTyped1, which keeps the character
        // field usable only while no key is chosen.
        keyPressed1Combo.addActionListener(this);
        keyPressed1Combo.setActionCommand("toggleCharTyped1");
        ++c.gridx;
        keyStrokePanel.add(keyPressed1Combo, DialogUtil.px(c));

        charTyped1Field = new JTextField(5);
        // Skips column 3, which holds only the heading between the key and character columns.
        c.gridx += 2;
        c.insets.right = 5;
        keyStrokePanel.add(charTyped1Field, DialogUtil.px(c));

        //

        l = new MultiLineJLabel(Msg.msg("AKSD.optionalSecondKeystroke"), SwingConstants.LEFT);
        c.gridx = 0;
        ++c.gridy;
        c.insets.right = 0;
        c.anchor = GridBagConstraints.EAST;
        // Only the last row gets a bottom inset, which leaves space above the titled border's
        // lower edge.
        c.insets.bottom = 5;
        keyStrokePanel.add(l, DialogUtil.px(c));

        modifiers2Combo = new JComboBox(items);
        modifiers2Combo.setEditable(false);
        ++c.gridx;
        c.anchor = GridBagConstraints.WEST;
        keyStrokePanel.add(modifiers2Combo, DialogUtil.px(c));

        keyPressed2Combo = new JComboBox(keyItems);
        keyPressed2Combo.setEditable(false);
        keyPressed2Combo.addActionListener(this);
        keyPressed2Combo.setActionCommand("toggleCharTyped2");
        ++c.gridx;
        keyStrokePanel.add(keyPressed2Combo, DialogUtil.px(c));

        charTyped2Field = new JTextField(5);
        c.gridx += 2;
        c.insets.right = 5;
        keyStrokePanel.add(charTyped2Field, DialogUtil.px(c));

        // ...................................................................

        final GridBagConstraints c2 = new GridBagConstraints();
        // Separate constraints for the action panel's two columns. Its rows hold, in turn, the
        // type toggles with the history button, the name field with the documentation link, the
        // parameter label, the parameter field, the two macro toggles, and the macro area.
        c2.insets.top = 5;
        c2.insets.left = 5;
        c2.insets.right = 5;
        c2.anchor = GridBagConstraints.WEST;

        JPanel typePanel = new JPanel(DialogUtil.pxFlowLayout(FlowLayout.LEFT, 5, 5));
        c2.gridx = 0;
        c2.gridy = 0;
        // typePanel spans both columns. commandToggle and the history button are added to it at
        // the end of this method.
        c2.gridwidth = 2;
        associatedCommandPanel.add(typePanel, DialogUtil.px(c2));

        final JPanel commandNamePanel = new JPanel(DialogUtil.pxBorderLayout(5, 5));
        ++c2.gridy;
        c2.fill = GridBagConstraints.HORIZONTAL;
        c2.weightx = 1.0;
        c2.insets.top = 2;
        // The deep left inset indents the name and parameter rows beneath the command toggle.
        c2.insets.left = 30;
        associatedCommandPanel.add(commandNamePanel, DialogUtil.px(c2));

        commandNameField = new JTextField(30);
        commandNamePanel.add(commandNameField, BorderLayout.CENTER);
        // This completion is filled with command names in getShortcut and emptied again after each
        // run.
        commandNameAutoCompletion = new AutoCompletion(commandNameField);
        commandNameAutoCompletion.setAppendOnAccept(true);
        AWTKeyStroke[] keyStrokes = new AWTKeyStroke[] {
            AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE, 
                InputEvent.CTRL_MASK),
            AWTKeyStroke.getAWTKeyStroke(' ')
        };
        commandNameAutoCompletion.setAppendKeyStrokes(keyStrokes);

        String s = Msg.msg("AKSD.showDocumentation");
        showDocumentationButton = 
            new LinkButton(DialogUtil.buttonLabel(s), LinkButton.getStockIcon());
        // Its action command, showDocumentation, names the method that opens the page. The button
        // is enabled only in command mode and only when a base URL exists.
        showDocumentationButton.addActionListener(this);
        showDocumentationButton.setActionCommand("showDocumentation");
        commandNamePanel.add(showDocumentationButton, BorderLayout.EAST);

        s = Msg.msg("AKSD.commandParameter");
        JLabel parameterLabel = new JLabel(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(parameterLabel, s);
        c2.gridy += 1;
        c2.fill = GridBagConstraints.NONE;
        c2.weightx = 0.0;
        c2.insets.top = 5;
        associatedCommandPanel.add(parameterLabel, DialogUtil.px(c2));

        commandParameterField = new JTextField(40);
        c2.gridy += 1;
        c2.fill = GridBagConstraints.HORIZONTAL;
        c2.weightx = 1.0;
        c2.insets.top = 2;
        associatedCommandPanel.add(commandParameterField, DialogUtil.px(c2));

        // Links the label's mnemonic to the parameter field, so the key moves focus there.
        parameterLabel.setLabelFor(commandParameterField);

        // ...................................................................

        s = Msg.msg("AKSD.recordedMacro");
        recordedMacroToggle = new JRadioButton(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(recordedMacroToggle, s);
        // All three toggles report toggleAction, which refreshes the field states and the macro
        // area text.
        recordedMacroToggle.addActionListener(this);
        recordedMacroToggle.setActionCommand("toggleAction");

        // Both macro toggles share one row below the parameter field, one per column, so gridwidth
        // drops back to one.
        c2.gridx = 0;
        c2.gridy += 1;
        c2.gridwidth = 1;
        c2.insets.top = 10;
        c2.insets.left = 5;
        c2.insets.right = 0;
        associatedCommandPanel.add(recordedMacroToggle, DialogUtil.px(c2));

        s = Msg.msg("AKSD.otherMacro");
        otherMacroToggle = new JRadioButton(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(otherMacroToggle, s);
        otherMacroToggle.addActionListener(this);
        otherMacroToggle.setActionCommand("toggleAction");

        c2.gridx += 1;
        c2.insets.right = 5;
        associatedCommandPanel.add(otherMacroToggle, DialogUtil.px(c2));

        macroArea = new JTextArea(10, 50);
        font = macroArea.getFont();
        // A monospaced font at the area's original size keeps macro lines aligned, which matters
        // because parse errors are highlighted line by line.
        macroArea.setFont(new Font("Monospaced", Font.PLAIN, font.getSize()));
        JScrollPane scrollPane = new JScrollPane(macroArea);
        c2.gridx = 0;
        c2.gridy += 1;
        c2.gridwidth = 2;
        // BOTH fill with vertical weight makes the macro area take all the extra height of the
        // action panel.
        c2.fill = GridBagConstraints.BOTH;
        c2.weightx = 1.0;
        c2.weighty = 1.0;
        c2.insets.top = 2;
        c2.insets.bottom = 5;
        associatedCommandPanel.add(scrollPane, DialogUtil.px(c2));

        // ...................................................................

        s = Msg.msg("AKSD.commandName");
        // Created after the other toggles but placed in typePanel, which sits in row 0, so it
        // appears above them.
        commandToggle = new JRadioButton(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(commandToggle, s);
        commandToggle.addActionListener(this);
        commandToggle.setActionCommand("toggleAction");
        typePanel.add(commandToggle);

        // Grouping makes the selection exclusive. No toggle is selected until getShortcut selects
        // commandToggle.
        commandToggleGroup = new ButtonGroup();
        commandToggleGroup.add(commandToggle);
        commandToggleGroup.add(recordedMacroToggle);
        commandToggleGroup.add(otherMacroToggle);

        s = Msg.msg("AKSD.selectFromCommandHistory");
        selectFromHistoryButton = new JButton(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(selectFromHistoryButton, s);
        selectFromHistoryButton.addActionListener(this);
        selectFromHistoryButton.setActionCommand("selectFromHistory");

        // The history button sits next to the command toggle in the same flow row.
        typePanel.add(selectFromHistoryButton);

        return addPanel;
    }

    /**
     * Builds the modifier combo items: a leading "-" with value -1, which validateUserInput turns
     * into no modifiers, then one item per mask combination labelled by
     * KeyEvent.getKeyModifiersText. Off Mac OS there are 7 combinations, giving 8 items. On Mac OS
     * there are 13 combinations, led by Meta, giving 14 items.
     */
    private static final LabeledValue[] modifierItems()
    {
        int[] plainModifiers = new int[] {
            InputEvent.CTRL_MASK,
            InputEvent.SHIFT_MASK,
            InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK,
            InputEvent.ALT_MASK,
            InputEvent.ALT_MASK | InputEvent.SHIFT_MASK,
            InputEvent.ALT_MASK | InputEvent.CTRL_MASK,
            InputEvent.ALT_MASK | InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK
        };
        int[] macModifiers = new int[] {
            InputEvent.META_MASK,
            InputEvent.SHIFT_MASK,
            InputEvent.META_MASK | InputEvent.SHIFT_MASK,
            InputEvent.CTRL_MASK,
            InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK,
            InputEvent.ALT_MASK,
            InputEvent.ALT_MASK | InputEvent.SHIFT_MASK,
            InputEvent.ALT_MASK | InputEvent.META_MASK,
            InputEvent.ALT_MASK | InputEvent.META_MASK | InputEvent.SHIFT_MASK,
            InputEvent.ALT_MASK | InputEvent.CTRL_MASK,
            InputEvent.ALT_MASK | InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK,
            InputEvent.META_MASK | InputEvent.CTRL_MASK,
            InputEvent.META_MASK | InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK
        };
        int[] m = (SystemUtil.IS_MAC_OS ? macModifiers : plainModifiers);

        LabeledValue[] items = new LabeledValue[1 + m.length];
        items[0] = new LabeledValue("-", -1);

        for (int i = 0; i < m.length; ++i) {
            items[1+i] = new LabeledValue(KeyEvent.getKeyModifiersText(m[i]), m[i]);
        }

        return items;
    }

    /**
     * Lists every code in KeyCode.LIST under its KeyEvent.getKeyText label, after a "-" item with
     * value -1 meaning no key. Only the entries after index 0 are sorted, by label and then by
     * code, so "-" stays first whatever its text compares to. Two codes with the same label end up
     * in ascending code order.
     */
    private static final LabeledValue[] keyPressedItems()
    {
        LabeledValue[] items = new LabeledValue[1 + KeyCode.LIST.length];
        items[0] = new LabeledValue("-", -1);

        for (int i = 0; i < KeyCode.LIST.length; ++i) {
            int code = KeyCode.LIST[i].code;
            String name = KeyEvent.getKeyText(code);
            items[1+i] = new LabeledValue(name, code);
        }

        // Sorting only matters when there are at least two key entries beyond the "-" item.
        if (items.length > 2) {
            Arrays.sort(items, 1, items.length, new Comparator<LabeledValue>() {
                public int compare(LabeledValue i1, LabeledValue i2)
                {
                    int c = i1.label.compareTo(i2.label);
                    if (c == 0) {
                        c = i1.intValue() - i2.intValue();
                    }
                    return c;
                }
            });
        }

        return items;
    }

    /**
     * The character field is enabled only while the first key combo is on "-"; when a key is
     * chosen, validateUserInput ignores the field anyway.
     */
    public void toggleCharTyped1()
    {
        charTyped1Field.setEnabled(getComboItemIntValue(keyPressed1Combo) == -1);
    }

    /**
     * Same rule for the second row.
     */
    public void toggleCharTyped2()
    {
        charTyped2Field.setEnabled(getComboItemIntValue(keyPressed2Combo) == -1);
    }

    /**
     * A combo with no selection counts the same as "-".
     */
    private static final int getComboItemIntValue(JComboBox combo)
    {
        LabeledValue item = (LabeledValue) combo.getSelectedItem();
        return (item == null ? -1 : item.intValue());
    }

    /**
     * Called whenever any action toggle fires. Command mode enables the name, parameter, history
     * and documentation controls. Recorded-macro mode fills the area, read-only, with the last
     * recorded macro. Other-macro mode empties the area and makes it editable. Every call replaces
     * the area text, so text typed in other-macro mode is lost whenever a toggle fires again,
     * including the same one.
     */
    public void toggleAction()
    {
        boolean command = commandToggle.isSelected();
        boolean recorded = recordedMacroToggle.isSelected();
        boolean other = otherMacroToggle.isSelected();

        commandNameField.setEnabled(command);
        commandParameterField.setEnabled(command);

        // Each button needs both the command toggle and its own data; the history is null when it
        // was empty.
        selectFromHistoryButton.setEnabled(command && commandHistory != null);
        showDocumentationButton.setEnabled(command && documentationBaseURL != null);

        if (recorded && lastRecordedMacro != null) {
            macroArea.setText(lastRecordedMacro);
        } else {
            macroArea.setText("");
        }
        // Resets the caret so the start of the macro is visible.
        macroArea.setCaretPosition(0);
        macroArea.setEditable(other);

        // Focus goes to the field the user must fill next. The read-only recorded macro needs no
        // input, so focus stays where it is.
        if (command) {
            commandNameField.requestFocus();
        } else if (other) {
            macroArea.requestFocus();
        }
    }

    /**
     * Works only in command mode with a non-empty history. The chooser closes on a single click,
     * and a null choice leaves both fields unchanged. Otherwise the entry's command name and
     * parameter replace the fields, with null values shown as empty text.
     */
    public void selectFromHistory()
    {
        if (commandHistory == null || commandHistory.length == 0
            || !commandToggle.isSelected()) {
            return;
        }

        String title = DialogUtil.dialogTitle(Msg.msg("AKSD.selectFromCommandHistory"));
        ItemChooserDialog dialog = 
            new ItemChooserDialog(this, title, 10, 60);
        dialog.setSingleClick(true);

        CommandEntry commandEntry = (CommandEntry) dialog.chooseItem(commandHistory);
        if (commandEntry == null) {
            return;
        }

        String command = Commands.getName(commandEntry.getCommand());
        if (command == null) {
            command = "";
        }
        String parameter = commandEntry.getParameter();
        if (parameter == null) {
            parameter = "";
        }

        // Goes through commandNameAutoCompletion, as getShortcut does when clearing the name.
        commandNameAutoCompletion.setEntry(command);
        commandParameterField.setText(parameter);
    }

    /**
     * Opens a per-command page when one exists, and otherwise the base documentation URL. The
     * trimmed name is path-quoted, gets ".html" appended and is resolved against the base, so with
     * a base ending in a slash, the name insert gives that folder's insert.html. A blank name, a
     * malformed result, or a page for which URLUtil.exists is false all fall back to the base.
     */
    public void showDocumentation()
    {
        if (documentationBaseURL == null) {
            return;
        }

        URL targetURL = null;

        String command = commandNameField.getText();
        command = command.trim();
        if (command.length() > 0) {
            String path = URIComponent.quotePath(command) + ".html";

            try {
                // Relative resolution follows java.net.URL rules, so a base without a trailing
                // slash has its last segment replaced by the page name.
                targetURL = new URL(documentationBaseURL, path);
            } catch (MalformedURLException e) {
            }

            if (targetURL != null) {
                if (URLUtil.exists(targetURL)) {
                    // ok
                } else {
                    targetURL = null;
                }
            }
        }

        if (targetURL == null) {
            targetURL = documentationBaseURL;
        }

        HelperApplications.invokeDefaultViewer(targetURL, this);
    }

    // 2nd page with name "Existing shortcuts" ----------------------------------

    private Component createRemoveForm()
    {
        // Two-column grid: the table's scroll pane fills column 0, the remove button sits at the
        // top of column 1, and a hint spans both columns below.
        JPanel removePanel = new JPanel(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.anchor = GridBagConstraints.NORTHWEST;

        // ...................................................................

        shortcutTable = new JTable(new ShortcutTableModel());

        shortcutTable.setRowSelectionAllowed(true);
        shortcutTable.setColumnSelectionAllowed(false);
        // One row at a time, matching removeShortcut and valueChanged, which act on
        // getSelectedRow.
        shortcutTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        shortcutTable.setShowGrid(true);
        DialogUtil.adjustRowHeight(shortcutTable, 0);

        // Selection changes drive valueChanged, which decides whether removal is enabled.
        shortcutTable.getSelectionModel().addListSelectionListener(this);

        // ...................................................................

        TableColumnModel columnModel = shortcutTable.getColumnModel();

        TableColumn column = columnModel.getColumn(0);
        String s = Msg.msg("AKSD.triggerHeader");
        column.setHeaderValue(s);

        // Widths are measured with a bold variant of the table font. Each column gets the larger
        // of its header width plus a small margin and a fixed count of 'x' widths: 20 for
        // triggers, 40 for actions.
        Font font = shortcutTable.getFont();
        Font boldFont = new Font(font.getFamily(), Font.BOLD, font.getSize());
        FontMetrics fontMetrics = shortcutTable.getFontMetrics(boldFont);

        int rightMargin = AWTUtil.px(5);
        int w = Math.max(fontMetrics.stringWidth(s) + rightMargin,
                         20 * fontMetrics.charWidth('x'));
        column.setPreferredWidth(w);
        column.setResizable(true);

        // One renderer instance serves both columns, which is why it resets the icon and font for
        // every cell.
        ShortcutRenderer zebraCellRenderer = new ShortcutRenderer();
        column.setCellRenderer(zebraCellRenderer);

        // ...................................................................

        column = columnModel.getColumn(1);
        s = Msg.msg("AKSD.actionHeader");
        column.setHeaderValue(s);

        int w1 = Math.max(fontMetrics.stringWidth(s) + rightMargin,
                          40 * fontMetrics.charWidth('x'));
        column.setPreferredWidth(w1);
        column.setResizable(true);

        column.setCellRenderer(zebraCellRenderer);

        // ...................................................................

        JScrollPane scrollPane = new JScrollPane(shortcutTable);
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        removePanel.add(scrollPane, DialogUtil.px(c));

        // The initial size covers both preferred column widths plus three gaps, and about 15 rows.
        // With widths 160 and 320 and a gap of 2, the width is 486.
        int gap = AWTUtil.px(2);
        Dimension d = new Dimension(gap + w + gap + w1 + gap,
                                    gap + 15 * (fontMetrics.getHeight() + gap));
        scrollPane.setMinimumSize(d);
        scrollPane.setPreferredSize(d);

        // ...................................................................

        s = Msg.msg("AKSD.remove");
        removeButton = new JButton(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(removeButton, s);
        removeButton.addActionListener(this);
        // The action command removeShortcut names the method that runs the removal.
        removeButton.setActionCommand("removeShortcut");

        ++c.gridx;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.insets.right = 5;
        removePanel.add(removeButton, DialogUtil.px(c));

        // ...................................................................

        HintLabel hintLabel = new HintLabel(Msg.msg("AKSD.aboutGrayedShortcuts"));
        // The hint spans both columns under the table.
        c.gridx = 0;
        ++c.gridy;
        c.gridwidth = 2;
        c.insets.top = 2;
        c.insets.bottom = 5;
        removePanel.add(hintLabel, DialogUtil.px(c));

        return removePanel;
    }

    /**
     * Two-column model over a list kept in the order given to setShortcuts. The live list is
     * returned by getShortcutList and read directly by stateChanged and ok.
     */
    private static final class ShortcutTableModel extends AbstractTableModel
    {
        private ArrayList<Shortcut> shortcutList;
        
        public ShortcutTableModel()
        {
            shortcutList = new ArrayList<Shortcut>();
        }

        /**
         * Replaces all rows at once, in the array's order; the array itself is not kept.
         */
        public void setShortcuts(Shortcut[] shortcuts)
        {
            shortcutList.clear();
            for (int i = 0; i < shortcuts.length; ++i) {
                shortcutList.add(shortcuts[i]);
            }

            fireTableDataChanged();
        }

        public ArrayList<Shortcut> getShortcutList()
        {
            return shortcutList;
        }

        /**
         * Returns null for any row outside the list rather than throwing.
         */
        public Shortcut getShortcut(int row)
        {
            return (row >= 0 && row < shortcutList.size()) ?
                shortcutList.get(row) : null;
        }

        /**
         * Out-of-range rows are ignored, and no event fires for them.
         */
        public void removeShortcut(int row)
        {
            if (row >= 0 && row < shortcutList.size()) {
                shortcutList.remove(row);
                fireTableRowsDeleted(row, row);
            }
        }

        // AbstractTableModel .........................................

        public int getColumnCount()
        {
            return 2;
        }

        public int getRowCount() 
        { 
            return shortcutList.size(); 
        }

        /**
         * Column 0 is the trigger text and any other column the action text. The row must be
         * valid, since getShortcut yields null otherwise.
         */
        public Object getValueAt(int row, int column) 
        {
            Shortcut shortcut = getShortcut(row);
            return (column == 0 ? shortcut.getTrigger() : shortcut.getAction());
        }
    }

    /**
     * Zebra-striped renderer that grays predefined rows and marks reserved triggers with an icon.
     */
    private static final class ShortcutRenderer extends ZebraCellRenderer
    {
        private IconResource reservedIcon;
        private PlaceholderIcon nonReservedIcon;
        private Font triggerFont;
        private Font menuItemFont;
        private Font commandFont;

        public ShortcutRenderer()
        {
            super();

            // The gap separates the icon from the trigger text, which sits to its right.
            setIconTextGap(AWTUtil.px(2));
            setHorizontalTextPosition(SwingConstants.RIGHT);

            reservedIcon = 
            new IconResource(AddKeyboardShortcutDialog.class, "reservedShortcut.png");
            // A blank icon the size of the reserved icon, so triggers without the mark still line
            // up with those that have it.
            nonReservedIcon = new PlaceholderIcon(reservedIcon.getIconWidth(),
                                                  reservedIcon.getIconHeight());
        }

        public Component getTableCellRendererComponent(JTable table, Object value, 
                                                    boolean isSelected, boolean hasFocus, 
                                                    int row, int column)
        {
            // The superclass call sets text, colors and font first; everything set below overrides
            // them for this cell.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, 
                                                row, column);

            ShortcutTableModel model = (ShortcutTableModel) table.getModel();
            Shortcut shortcut = model.getShortcut(row);

            // Predefined shortcuts render disabled, that is grayed, so both icon branches below
            // also set the disabled icon.
            setEnabled(!shortcut.predefined);

            // Fonts are derived once, from the font the first cell is given, and reused for every
            // later cell.
            if (triggerFont == null) {
                Font font = getFont();
                String family = font.getFamily();
                int size = font.getSize();

                triggerFont = new Font(family, Font.PLAIN, size);
                menuItemFont = new Font(family, Font.BOLD, size);
                commandFont = new Font(Font.MONOSPACED, Font.PLAIN, size);
            }

            if (column == 0) {
                setFont(triggerFont);

                // The same icon is set as the disabled icon, so predefined reserved rows show it
                // unchanged instead of a grayed copy derived by Swing.
                if (shortcut.reserved) {
                    setIcon(reservedIcon);
                    setDisabledIcon(reservedIcon);
                } else {
                    setIcon(nonReservedIcon);
                    setDisabledIcon(nonReservedIcon);
                }
            } else {
                // Menu item actions show in bold, and command and macro actions in monospace.
                if (shortcut.menuItemLabel != null) {
                    setFont(menuItemFont);
                } else {
                    setFont(commandFont);
                }

                // Icons must be cleared here because the same component may just have drawn a
                // trigger cell with an icon.
                setIcon(null);
                setDisabledIcon(null);
            }

            return this;
        }
    }

    /**
     * Enables removal only for a selected row that is not predefined. An empty selection gives -1
     * and disables it.
     */
    public void valueChanged(ListSelectionEvent e)
    {
        int row = shortcutTable.getSelectedRow();

        boolean enable = (row >= 0);
        if (enable) {
            ShortcutTableModel model = (ShortcutTableModel) shortcutTable.getModel();
            Shortcut shortcut = model.getShortcut(row);
            enable = (!shortcut.predefined);
        }

        removeButton.setEnabled(enable);
    }

    /**
     * Removes the selected user-defined shortcut after a confirmation and the caller's approval;
     * if either is refused, nothing changes. After the row goes, the same index is scrolled into
     * view. That shows the row that moved up, or the new last row when the last one was removed:
     * removing row 4 of 5 scrolls to row 3.
     */
    public void removeShortcut()
    {
        int row = shortcutTable.getSelectedRow();
        if (row < 0) {
            return;
        }

        ShortcutTableModel model = (ShortcutTableModel) shortcutTable.getModel();
        Shortcut shortcut = model.getShortcut(row);
        if (shortcut.predefined) {
            return;
        }

        if (!Alert.confirm(this,  Msg.msg("AKSD.confirmRemoveShortcut"))) {
            return;
        }

        // The store is updated first, and the table row goes only if the remover reports success,
        // keeping the view in line with the store.
        if (!shortcutRemover.removeShortcut(shortcut)) {
            return;
        }

        model.removeShortcut(row);
        shortcutTable.clearSelection();
        showShortcutTableRow(row);
    }

    /**
     * Clamps the row into the table's range before scrolling. For an empty table, nrows - 1 gives
     * -1.
     */
    private void showShortcutTableRow(int row)
    {
        int nrows = shortcutTable.getRowCount();
        if (row < 0) {
            row = 0;
        } else if (row >= nrows) {
            row = nrows - 1;
        }

        Rectangle r = shortcutTable.getCellRect(row, 0, true);
        shortcutTable.scrollRectToVisible(r);
    }

    // ............................................................................

    public void ok()
    {
        // Shows the add tab first, so the fields that error messages and focus point to are
        // visible.
        tabs.setSelectedIndex(0);

        // Null means an alert was already shown; the dialog stays open for corrections.
        UserInput[] userInputs = validateUserInputs(true);
        if (userInputs == null) {
            return;
        }

        List shortcutList = ((ShortcutTableModel) shortcutTable
                             .getModel()).getShortcutList();
        int size = shortcutList.size();
        // Checks the new keystrokes against every listed shortcut and stops at the first conflict.
        // An exact match with a reserved shortcut is refused. A two-stroke sequence is refused
        // when its first stroke alone is already a shortcut: existing K against new K then X,
        // since K would fire at once. A single stroke is refused when it starts an existing
        // sequence. An exact match with a non-reserved shortcut passes these checks.
        for (int i = 0; i < size; ++i) {
            Shortcut shortcut = (Shortcut) shortcutList.get(i);

            if (shortcut.reserved && Binding.equals(shortcut.userInputs, userInputs)) {
                Alert.showError(this, Msg.msg("AKSD.willNotRedefineReservedShortcut",
                    shortcut.getTrigger(), shortcut.getAction()));
                return;
            }

            if (shortcut.userInputs.length == 1 && userInputs.length == 2
                && shortcut.userInputs[0].equals(userInputs[0])) {
                Alert.showError(this, Msg.msg("AKSD.existingShortcutMakesNewShortcutUseless",
                    shortcut.getTrigger(), shortcut.getAction(), Binding.toString(userInputs)));
                return;
            }
            if (userInputs.length == 1 && shortcut.userInputs.length >= 2
                && userInputs[0].equals(shortcut.userInputs[0])) {
                Alert.showError(this, Msg.msg("AKSD.newShortcutMakesExistingShortcutUseless",
                    Binding.toString(userInputs), shortcut.getTrigger(), shortcut.getAction()));
                return;
            }
        }

        // ...................................................................

        result = new Shortcut(userInputs, false, false, null, null);
        // The result is built with no flags and an empty action, and validateAction fills in the
        // action fields. On failure, result goes back to null and the dialog stays open.
        if (!validateAction(result)) {
            result = null;
            return;
        }

        // ...................................................................

        setVisible(false);
        // Closing the modal dialog lets the blocked setVisible(true) in getShortcut return with
        // result set.
        dispose();
    }

    /**
     * Sentinel returned by validateUserInput for invalid character text. Callers compare it by
     * identity, which keeps it apart from null, meaning nothing was entered.
     */
    private static final UserInput BAD_USER_INPUT = 
        UserInput.get(KeyEvent.VK_SHIFT, 0, 501);

    /**
     * Builds the one- or two-element keystroke array from the two rows. The first row is required:
     * when it is missing, an alert appears if showErrors is set, and null is returned. The second
     * row is optional: empty gives one element, and invalid gives null.
     */
    private UserInput[] validateUserInputs(boolean showErrors)
    {
        UserInput userInput1 = validateUserInput(modifiers1Combo, 
                                                 keyPressed1Combo, charTyped1Field,
                                                 showErrors);
        if (userInput1 == BAD_USER_INPUT) {
            return null;
        } else if (userInput1 == null) {
            if (showErrors) {
                keyPressed1Combo.requestFocus();
                Alert.showError(this, Msg.msg("AKSD.specifyAKeystroke"));
            }
            return null;
        }

        UserInput userInput2 = validateUserInput(modifiers2Combo, 
                                                 keyPressed2Combo, charTyped2Field,
                                                 showErrors);
        if (userInput2 == BAD_USER_INPUT) {
            return null;
        } else {
            return (userInput2 == null ? new UserInput[] { userInput1 } : 
                    new UserInput[] { userInput1, userInput2 });
        }
    }

    /**
     * Turns one row into a keystroke. A chosen key wins and is combined with the modifier value,
     * where "-" (-1) becomes 0. Otherwise the trimmed character text decides: empty gives null,
     * one character gives a typed-character input without modifiers, and more gives
     * BAD_USER_INPUT. For example, " a " yields a, "ab" is rejected, and a lone space trims to
     * empty and counts as nothing entered.
     */
    private UserInput validateUserInput(JComboBox modifiersCombo, 
                                        JComboBox keyPressedCombo, JTextField charTypedField,
                                        boolean showError)
    {
        UserInput userInput = null;

        int keyCode = getComboItemIntValue(keyPressedCombo);
        if (keyCode != -1) {
            int modifiers = getComboItemIntValue(modifiersCombo);
            if (modifiers < 0) {
                modifiers = 0;
            }
            userInput = UserInput.get(keyCode, modifiers);
        } else {
            String charTyped = charTypedField.getText();
            charTyped = charTyped.trim();
            if (charTyped.length() > 0) {
                if (charTyped.length() == 1) {
                    userInput = UserInput.get(charTyped.charAt(0));
                } else {
                    if (showError) {
                        DialogUtil.badField(charTypedField);
                        Alert.showError(this, Msg.msg("AKSD.specifyASingleTypedChar"));
                    }
                    return BAD_USER_INPUT;
                }
            }
        }

        return userInput;
    }

    /**
     * Fills the shortcut's action fields from the lower half of the add form. The fields are
     * written only when every check passes, so a failed call leaves the shortcut untouched.
     */
    private boolean validateAction(Shortcut shortcut)
    {
        String commandName = null;
        String commandParameter = null;

        MacroCommand macroCommand = null;

        // Command mode: the trimmed name must be non-empty and known to Commands.getCommand, and a
        // blank parameter is stored as null. An empty name only marks the field, without an alert.
        if (commandToggle.isSelected()) {
            commandName = commandNameField.getText();
            commandName = commandName.trim();
            if (commandName.length() == 0) {
                DialogUtil.badField(commandNameField);
                return false;
            }
            if (Commands.getCommand(commandName) == null) {
                DialogUtil.badField(commandNameField);
                Alert.showError(this, 
                    Msg.msg("AKSD.unknownCommand", commandName));
                return false;
            }

            commandParameter = commandParameterField.getText();
            commandParameter = commandParameter.trim();
            if (commandParameter.length() == 0) {
                commandParameter = null;
            }
        } else {
            // Both macro toggles read macroArea, which holds either the recorded macro or the
            // user's own text.
            String macro = macroArea.getText();
            macro = macro.trim();
            if (macro.length() == 0) {
                DialogUtil.badField(macroArea);
                return false;
            }

            // The macro is named after its keystrokes, so the parsed command element gets a name
            // tied to this shortcut.
            commandName = userInputsToMacroName(shortcut.userInputs);

            macroCommand = parseMacro(macro, commandName);
            if (macroCommand == null) {
                return false;
            }
        }

        // ...................................................................

        shortcut.commandName = commandName;
        shortcut.commandParameter = commandParameter;
        shortcut.macroCommand = macroCommand;

        return true;
    }

    /**
     * Builds a macro name from "{boundTo}" followed by one part per keystroke, joined by dots.
     * Typed characters stay as they are when they are name characters and become underscores
     * otherwise, so typed a then ! gives "{boundTo}a._".
     */
    public static final String userInputsToMacroName(UserInput[] userInputs)
    {
        StringBuilder macroName = new StringBuilder("{boundTo}");

        for (int i = 0; i < userInputs.length; ++i) {
            if (i > 0) {
                macroName.append('.');
            }

            appendUserInput(userInputs[i], macroName);
        }

        return macroName.toString();
    }

    /**
     * Typed characters use their own text. Key strokes get modifier prefixes in the fixed order
     * Ctrl, Shift, Alt, Meta, AltGr, followed by the KeyCode.keyCodeToName text, so Ctrl with
     * Shift puts "Ctrl-Shift-" before the key's name. Both paths go through appendFiltered.
     */
    private static void appendUserInput(UserInput userInput, StringBuilder sb)
    {
        char charTyped = userInput.getKeyChar();
        if (charTyped != KeyEvent.CHAR_UNDEFINED) {
            appendFiltered(Character.toString(charTyped), sb);
        } else {
            int modifiers = userInput.getModifiers();
            if (modifiers != 0) {
                if ((modifiers & InputEvent.CTRL_MASK) != 0) {
                    sb.append("Ctrl-");
                }
                if ((modifiers & InputEvent.SHIFT_MASK) != 0) {
                    sb.append("Shift-");
                }
                if ((modifiers & InputEvent.ALT_MASK) != 0) {
                    sb.append("Alt-");
                }
                if ((modifiers & InputEvent.META_MASK) != 0) {
                    sb.append("Meta-");
                }
                if ((modifiers & InputEvent.ALT_GRAPH_MASK) != 0) {
                    sb.append("AltGr-");
                }
            }

            int keyCode = userInput.getKeyCode();
            appendFiltered(KeyCode.keyCodeToName(keyCode), sb);
        }
    }

    /**
     * Copies characters allowed in an XML NCName, plus the colon, and replaces every other
     * character with one underscore. Output length therefore equals input length: "a b" becomes
     * "a_b".
     */
    private static void appendFiltered(String s, StringBuilder sb)
    {
        int len = s.length();
        for (int i = 0; i < len; ++i) {
            char c = s.charAt(i);
            if (XMLText.isNCNameStartChar(c)
                || c == ':'  // always allowed
                || XMLText.isNCNameOtherChar(c)) {
                sb.append(c);
            } else {
                sb.append('_');
            }
        }
    }

    /**
     * Wraps the macro in a one-command configuration document and loads it. The opening tags and
     * the name attribute fill the first document line, and the macro starts after the newline, so
     * document line n is macro line n - 1. Returns the single macro command, or null after
     * highlighting the faulty line and showing an alert.
     */
    private MacroCommand parseMacro(String macro, String commandName)
    {
        StringBuilder xmlConfig = new StringBuilder();
        xmlConfig.append("<configuration");
        addPrefixes(xmlConfig);
        xmlConfig.append(">");
        xmlConfig.append("<command name=\"");
        // The generated name is escaped for the attribute. The macro text is inserted as it is, so
        // it must be well-formed XML content for the command element.
        XMLText.escapeXML(commandName, xmlConfig);
        xmlConfig.append("\">\n");
        xmlConfig.append(macro);
        xmlConfig.append("\n</command></configuration>\n");

        // ...................................................................

        Configuration configuration = null;
        Loader loader = new Loader();

        try {
            // Any exception aborts the load. A SAX parse error with a known line is reported as a
            // macro line and column; other exceptions fall back to ThrowableUtil.reason.
            configuration = loader.load(xmlConfig.toString());
        } catch (Exception e) {
            String errorMessage = null;
            int errorLine = -1;

            if (e instanceof SAXParseException) {
                SAXParseException spe = (SAXParseException) e;
                if (spe.getLineNumber() >= 1) {
                    errorLine = spe.getLineNumber()-1;
                    errorMessage = Msg.msg("AKSD.parseMacroError", errorLine, 
                                           spe.getColumnNumber(), spe.getMessage());
                }
            }

            showParseMacroError(macroArea, errorLine);

            Alert.showError(this, Msg.msg("AKSD.cannotParseMacro", 
                                          (errorMessage == null ? ThrowableUtil.reason(e) :
                                           errorMessage)));
            return null;
        }

        // A null configuration is taken to mean that the loader recorded its problems in
        // getErrors.
        if (configuration == null) {
            StringBuilder sb = new StringBuilder();
            int errorLine = -1;

            LoadError[] errors = loader.getErrors();

            for (int i = 0; i < errors.length; ++i) {
                LoadError err = errors[i];
                if (err.line >= 2) {
                    sb.append(Msg.msg("AKSD.parseMacroError", 
                                      new Integer(err.line-1), 
                                      new Integer(err.column), err.message));
                    sb.append('\n');

                    if (errorLine < 0) {
                        errorLine = err.line-1;
                    }
                }
            }

            showParseMacroError(macroArea, errorLine);

            String s = Msg.msg("AKSD.cannotParseMacro", "");
            // With no error inside the macro, the generic message asks for a macro command.
            // Otherwise the listed errors appear in the alert's detail area.
            if (sb.length() == 0) {
                Alert.showError(this, s + "\n" + Msg.msg("AKSD.specifyAMacroCommand"));
            } else {
                Alert.showError(this, s, sb.toString(), true, 10, 60);
            }
            return null;
        }

        // The document must yield exactly one command entry carrying a macro command; anything
        // else is refused with an alert.
        CommandInfo commandInfo = (CommandInfo) configuration.get("command");

        MacroCommand macroCommand = null;

        if (commandInfo != null) {
            CommandInfo.Entry[] entries = commandInfo.getEntries();
            if (entries.length != 1 || entries[0].macroCommand == null) {
                showParseMacroError(macroArea, -1);
                Alert.showError(this, Msg.msg("AKSD.specifyAMacroCommand"));
                return null;
            }

            macroCommand = entries[0].macroCommand;
        }

        return macroCommand;
    }

    /**
     * Writes the namespace declarations of the wrapper element. The configuration namespace
     * becomes the default, so unprefixed macro elements belong to it. Each non-empty prefix from
     * the document follows, then cfg bound to the configuration namespace unless the prefixes
     * already declare cfg. Entries with an empty prefix are skipped because the default namespace
     * is already set.
     */
    private void addPrefixes(StringBuilder sb)
    {
        // Yes, insert default namespace.

        sb.append(" xmlns=\"");
        sb.append(Namespace.CONFIGURATION.uri);
        sb.append('"');

        // Stays true while cfg still has to be declared at the end.
        boolean cfgPrefixUsed = true;
        if (prefixes != null) {
            for (int i = 0; i < prefixes.length; ++i) {
                PrefixEntry e = prefixes[i];
                if (e.prefix.length() > 0) {
                    sb.append(" xmlns:");
                    sb.append(e.prefix);
                    sb.append("=\"");
                    // Attribute values are escaped, since namespace URIs come from the document's
                    // prefixes.
                    XMLText.escapeXML(e.namespace.uri, sb);
                    sb.append('"');

                    if (cfgPrefixUsed && "cfg".equals(e.prefix)) {
                        cfgPrefixUsed = false;
                    }
                }
            }
        }

        if (cfgPrefixUsed) {
            sb.append(" xmlns:cfg=\"");
            sb.append(Namespace.CONFIGURATION.uri);
            sb.append('"');
        }
    }

    /**
     * Takes a 1-based macro line. Above 0, it selects that whole line and leaves the caret at its
     * start; otherwise it puts the caret at the start of the text. Offsets beyond the text are
     * ignored. Focus always returns to the area so the user can correct it.
     */
    private static final void showParseMacroError(JTextArea area, int errorLine)
    {
        if (errorLine > 0) {
            --errorLine;  // convert to 0-based!

            try {
                int start = area.getLineStartOffset(errorLine);
                int end = area.getLineEndOffset(errorLine);
                // Setting the caret at the end and then moving it to the start selects the line
                // backwards.
                area.setCaretPosition(end);
                area.moveCaretPosition(start);
            } catch (BadLocationException e) {
            }
        } else {
            area.setCaretPosition(0);
        }

        area.requestFocus();
    }

    /**
     * Dropping the result makes getShortcut return null.
     */
    public void cancel()
    {
        result = null;

        setVisible(false);
        dispose();
    }

    // ............................................................................

    public Shortcut getShortcut(Shortcut[] shortcuts, CommandEntry[] commandHistory,
                                String lastRecordedMacro, PrefixEntry[] prefixes)
    {
        // Entry point: blocks until ok or cancel closes the dialog, then returns the new shortcut
        // or null. Null shortcuts become an empty list. An empty history, empty prefixes and a
        // blank recorded macro are stored as null, so the controls that need them are disabled.
        if (shortcuts == null) {
            shortcuts = new Shortcut[0];
        }
        if (commandHistory != null && commandHistory.length == 0) {
            commandHistory = null;
        }
        this.commandHistory = commandHistory;

        if (lastRecordedMacro != null) {
            lastRecordedMacro = lastRecordedMacro.trim();
            if (lastRecordedMacro.length() == 0) {
                lastRecordedMacro = null;
            }
        }
        this.lastRecordedMacro = lastRecordedMacro;

        if (prefixes != null && prefixes.length == 0) {
            prefixes = null;
        }
        this.prefixes = prefixes;

        // ...................................................................

        tabs.setSelectedIndex(0);

        // Every control is reset on each call, so the dialog can be shown again with fresh
        // arguments.
        modifiers1Combo.setSelectedIndex(0);
        keyPressed1Combo.setSelectedIndex(0);
        charTyped1Field.setEnabled(true);

        modifiers2Combo.setSelectedIndex(0);
        keyPressed2Combo.setSelectedIndex(0);
        charTyped2Field.setEnabled(true);

        // Selecting directly does not fire toggleAction, so the command-mode states are set by
        // hand below.
        commandToggle.setSelected(true);

        commandNameAutoCompletion.setEntry("");
        // Command names are reloaded each time, and AutoCompletion's global preference picks
        // minimal or simple choices.
        String[] choices = Commands.getAllNames();
        AutoCompletion.ChoicesBase ch;
        if (AutoCompletion.getPreferMinimalChoices()) {
            ch = new AutoCompletion.MinimalChoices(choices);
        } else {
            ch = new AutoCompletion.SimpleChoices(choices);
        }
        commandNameAutoCompletion.setChoices(ch);
        commandNameField.setEnabled(true);

        commandParameterField.setText("");
        commandParameterField.setEnabled(true);

        selectFromHistoryButton.setEnabled(commandHistory != null);
        showDocumentationButton.setEnabled(documentationBaseURL != null);

        // Recorded-macro mode is offered only when a non-blank macro was passed.
        recordedMacroToggle.setEnabled(lastRecordedMacro != null);

        macroArea.setText("");
        macroArea.setEditable(false);

        // ...................................................................

        ShortcutTableModel model = (ShortcutTableModel) shortcutTable.getModel();
        // Rows are shown in the order given, and stateChanged's search expects that order to
        // follow the triggers.
        model.setShortcuts(shortcuts);
        shortcutTable.clearSelection();
        showShortcutTableRow(0);

        removeButton.setEnabled(false);

        // ...................................................................

        getRootPane().setDefaultButton(dialogButtons[0]);

        // Packs after all content is set, then places the dialog relative to the inherited
        // dialogAnchor before showing it.
        pack();
        setLocationRelativeTo(dialogAnchor);
        modifiers1Combo.requestFocus();

        // Cleared before showing, so only a successful ok in this run can leave a value.
        result = null;
        setVisible(true);  // modal

        // Drops the command names from completion once the dialog has closed; the next call
        // installs a fresh list.
        commandNameAutoCompletion.setChoices(null);

        return result;
    }
}
