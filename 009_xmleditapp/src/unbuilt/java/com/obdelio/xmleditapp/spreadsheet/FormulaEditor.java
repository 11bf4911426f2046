/*
 * Provides a modal dialog that edits the spreadsheet formula stored for one element, given and
 * returned as a single data string. editFormula sets the per-call state (parent element, extra
 * document functions, the cell's base reference, the element type), then fills the editor tab from
 * the split data and the function browser tab, and blocks in setVisible until ok or cancel hides
 * the dialog. ok and evaluate both go through compileFormula: parse the text, run the check
 * callback with idMaps and localVariables alive only for that pass, serialize relative to the
 * cell, parse again and translate to XPath. The browser keeps its category combo, function list
 * and HTML doc pane in step, using updatingBrowser to silence listener callbacks that its own
 * updates would fire.
 */
package com.obdelio.xmleditapp.spreadsheet;

import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.dialog.DialogUtil;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.UnconstrainedElementType;
import com.obdelio.xmledit.styledview.TableBodyVP;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.PlatformUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xpath.EvalException;
import com.obdelio.xmledit.xpath.SimpleExprContext;
import com.obdelio.xmledit.xpath.Variant;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.StringReader;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.html.HTMLEditorKit;

/**
 * One instance can serve several editFormula calls; the per-call fields are set on entry and four
 * of them are cleared once the modal dialog returns, while check() is called back by the formula
 * tree during compileFormula.
 */
public class FormulaEditor extends JDialog
    implements ActionListener, CaretListener, MouseListener, 
	       ListSelectionListener, HyperlinkListener,
	       ExpressionNode.Checker,Constants
{
    /**
     * Owner frame, used again by editFormula to centre the dialog each time it is shown.
     */
    private Frame frame;

    private JTabbedPane tabs;

    private JButton okButton;
    private JButton evalButton;
    private JButton evalSelectionButton;
    private JButton functionHelpButton;

    private JTextArea formulaText;

    private JCheckBox formatToggle;
    private JTextField formatPrefixText;
    private JTextField formatText;
    private JButton formatMenuButton;
    private JPopupMenu formatMenu;
    private JComboBox localeCombo;
    private int formatMenuWidth;
    private JTextField formatSuffixText;

    private JCheckBox attributeToggle;
    private JComboBox attributeCombo;
    private JCheckBox disabledToggle;

    private JComboBox categoryCombo;
    private JList functionList;
    private JButton pasteButton;
    private JEditorPane docPane;

    /**
     * Element whose formula is being edited; non-null only while editFormula runs, and used to
     * resolve names and IDs, to translate and to evaluate.
     */
    private Element parentElement = null;
    /**
     * Extra functions read from a document property; may be null, in which case only the global
     * registry is consulted.
     */
    private FormulaFunctions moreFunctions = null;
    /**
     * Base reference built from the enclosing table cell's row and column; null when the element
     * is not in a table, which makes check() require table-qualified absolute references.
     */
    private CellRef cellRefBase = null;
    /**
     * Type of the parent element, or null; it fills the attribute combo and drives the validation
     * in ok().
     */
    private ElementType elementType = null;
    /**
     * Created by compileFormula just before rootNode.check and reset to null right after, so
     * check() may use it only during that pass.
     */
    private SimpleExprContext idMaps = null;
    /**
     * Names assigned so far in the current check pass; same lifetime as idMaps.
     */
    private HashSet localVariables = null;

    /**
     * Set while code itself changes the combo, list or doc pane, so the listener methods return
     * early instead of reselecting or redrawing.
     */
    private boolean updatingBrowser = false;

    /**
     * Value returned by editFormula: the rebuilt data string after ok, null after cancel or window
     * close.
     */
    private String result = null;

    /**
     * Locale labels, built once by getLocaleComboData and shared by all instances.
     */
    private static String[] localeComboData = null;

    public FormulaEditor(Frame frame)
    {
	// Modal, so setVisible(true) in editFormula does not return until the dialog is hidden.
	super(frame, Msg.msg("FE.title"), true);
	this.frame = frame;

	// Closing the window counts as cancel, so result becomes null.
	addWindowListener(new WindowAdapter() {
		public void	windowClosing(WindowEvent e) {
		    cancel();
		}
	    });
	
	JPanel contentPane = (JPanel) getContentPane();
	contentPane.setLayout(new GridBagLayout());
	// Escape anywhere in the dialog sends the "cancel" command to actionPerformed.
	contentPane.registerKeyboardAction(
	    this, "cancel", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
	    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	GridBagConstraints gc = new GridBagConstraints();

	gc.insets.top = 5;
	gc.insets.left = 5;
	gc.insets.right = 5;

	tabs = new JTabbedPane();
	gc.gridx = 0; gc.gridy = 0;
	gc.fill = gc.BOTH;
	gc.weightx = 1.0; gc.weighty = 1.0;
	contentPane.add(tabs, gc);

	// Tab 0 is the formula editor; functionHelp and pasteFunction switch tabs by these fixed
	// indices.
	JPanel editor = createEditor();
	String msg = Msg.msg("FE.formula");
	tabs.addTab(DialogUtil.buttonLabel(msg), editor);
	setDisplayedMnemonic(tabs, 0, msg);

	// Tab 1 is the function browser.
	JPanel browser = createBrowser();
	msg = Msg.msg("FE.pasteFunction");
	tabs.addTab(DialogUtil.buttonLabel(msg), browser);
	setDisplayedMnemonic(tabs, 1, msg);

	JPanel buttonBar = new JPanel(new GridLayout(1, 3, 10, 0));
	gc.gridy++;
	gc.fill = gc.NONE;
	gc.weightx = 0.0; gc.weighty = 0.0;
	gc.insets.bottom = 5;
	contentPane.add(buttonBar, gc);

	msg = Msg.msg("ok");
	okButton = new JButton(DialogUtil.buttonLabel(msg));
	DialogUtil.setMnemonic(okButton, msg);
	okButton.setActionCommand("ok");
	okButton.addActionListener(this);
	buttonBar.add(okButton);

	msg = Msg.msg("help");
	JButton helpButton = new JButton(DialogUtil.buttonLabel(msg));
	DialogUtil.setMnemonic(helpButton, msg);
	buttonBar.add(helpButton);
	DialogUtil.setHelpButton(helpButton, getClass().getName());

	msg = Msg.msg("cancel");
	JButton cancelButton = new JButton(DialogUtil.buttonLabel(msg));
	DialogUtil.setMnemonic(cancelButton, msg);
	cancelButton.setActionCommand("cancel");
	cancelButton.addActionListener(this);
	buttonBar.add(cancelButton);

	// Packing here gives the dialog an initial size; editFormula packs again once the fields hold
	// real content.
	pack();
	setResizable(true);
    }

    /**
     * Sets a tab's mnemonic key and underlined character only when the label defines one, since
     * buttonMnemonic returns '\0' otherwise.
     */
    private static final void setDisplayedMnemonic(
	JTabbedPane tabs, int tabIndex, String label)
    {
	char mnemonic = DialogUtil.buttonMnemonic(label);

	if (mnemonic != '\0') {
	    tabs.setMnemonicAt(tabIndex, mnemonic);
	    tabs.setDisplayedMnemonicIndexAt(
		tabIndex, DialogUtil.buttonMnemonicIndex(label));
	}
    }

    /**
     * Returns the new data string, or null if the user cancelled; initialTextPIData may be null
     * for a new formula, and the call blocks until the dialog closes.
     */
    public String editFormula(String initialTextPIData, Element parentElement)
    {
	this.parentElement = parentElement;
	// The property may be absent, leaving moreFunctions null so lookups use the registry alone.
	moreFunctions = (FormulaFunctions) parentElement.getDocument()
	    .getProperty("com.obdelio.xmleditapp.spreadsheet.FORMULA_FUNCTIONS");

	TableBodyVP.RowColumn rc = TableBodyVP.findRowColumn(parentElement);
	// Outside a table there is no base cell, and relative references cannot be resolved.
	if (rc != null) {
	    cellRefBase = new CellRef(rc.row, 1, rc.column, 1);
	} else {
	    cellRefBase = null;
	}

	elementType = DocumentTypeUtil.getElementType(parentElement);

	initEditor(initialTextPIData);
	initBrowser();

	tabs.setSelectedIndex(0);

	// A read-only element disables OK; ok() checks this, so Ctrl+Enter and Enter in the format
	// fields are blocked as well.
	okButton.setEnabled(parentElement.isEditable());
	getRootPane().setDefaultButton(okButton);

	pack();
	setLocationRelativeTo(frame);
	formulaText.requestFocus();
	// Blocks here until ok() or cancel() hides the dialog.
	setVisible(true);

	// The per-call references are dropped after the dialog closes; result is kept so it can be
	// returned.
	this.parentElement = null;
	moreFunctions = null;
	cellRefBase = null;
	elementType = null;

	return result;
    }

    /**
     * Routes every action command used by the buttons, fields, combo and Escape key; an unknown
     * command is ignored.
     */
    public void actionPerformed(ActionEvent e)
    {
	String command = e.getActionCommand();

	if (command.equals("ok")) {
	    ok();
	} else if (command.equals("cancel")) {
	    cancel();
	} else if (command.equals("pasteFunction")) {
	    pasteFunction();
	} else if (command.equals("selectCategory")) {
	    selectCategory();
	} else if (command.equals("eval")) {
	    evaluate(false);
	} else if (command.equals("evalSelection")) {
	    evaluate(true);
	} else if (command.equals("functionHelp")) {
	    functionHelp();
	} else if (command.equals("toggleAttribute")) {
	    toggleAttribute();
	} else if (command.equals("toggleFormat")) {
	    toggleFormat();
	}
    }

    // Formula: editor
    //--------------------------------------------------------------------

    private JPanel createEditor()
    {
	JPanel editor = new JPanel(new GridBagLayout());

	GridBagConstraints gc = new GridBagConstraints();
	gc.insets.top = 5;
	gc.insets.left = 5;
	gc.anchor = gc.WEST;

	// Monospaced font two points smaller than the default but never below 12, e.g. default 16
	// gives 14 and default 13 gives 12.
	formulaText = new JTextArea(5, 80);
	Font font = formulaText.getFont();
	formulaText.setFont(new Font(
		"Monospaced", Font.PLAIN, Math.max(12, font.getSize()-2)));
	formulaText.setLineWrap(false);
	formulaText.setWrapStyleWord(false);
	formulaText.addCaretListener(this);

	// Command key on macOS, Control elsewhere, for the Enter-to-accept shortcut.
	int modifiers = (PlatformUtil.IS_MAC_OS) ? 
	    InputEvent.META_MASK : InputEvent.CTRL_MASK;

	// A child keymap of the area's current one, so the default editing keys still work beneath the
	// added shortcuts.
	Keymap ak = JTextArea.addKeymap(null, formulaText.getKeymap());
	ak.addActionForKeyStroke(
	    KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, modifiers),
	    new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
		    ok();
		}
	    });
	ak.addActionForKeyStroke(
	    KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0),
	    new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
		    functionHelp();
		}
	    });
	ak.addActionForKeyStroke(
	    KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0),
	    new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
		    evaluate(true);
		}
	    });
	ak.addActionForKeyStroke(
	    KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0),
	    new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
		    evaluate(false);
		}
	    });
	// Typing a closing bracket inserts it and briefly highlights its opening partner.
	ak.addActionForKeyStroke(
	    KeyStroke.getKeyStroke(')'),
	    new ShowMatchingChar(this, '(', ')'));
	ak.addActionForKeyStroke(
	    KeyStroke.getKeyStroke(']'),
	    new ShowMatchingChar(this, '[', ']'));
	ak.addActionForKeyStroke(
	    KeyStroke.getKeyStroke('}'),
	    new ShowMatchingChar(this, '{', '}'));

	formulaText.setKeymap(ak);

	JScrollPane sp = new JScrollPane(formulaText);
	gc.gridx = 0; gc.gridy = 0;
	gc.fill = gc.BOTH;
	gc.weightx = 1.0; gc.weighty = 1.0;
	editor.add(sp, gc);

	JToolBar toolbar = new JToolBar(JToolBar.VERTICAL);
	toolbar.setFloatable(false);
	toolbar.setRollover(true);
	gc.gridx++;
	gc.fill = gc.VERTICAL;
	gc.weightx = 0.0; gc.weighty = 0.0;
	gc.insets.right = 5;
	editor.add(toolbar, gc);

	// Format controls take the row below the text area and toolbar, spanning both columns.
	JPanel formatPanel = new JPanel(new GridBagLayout());
	gc.gridx = 0; gc.gridy++;
	gc.fill = gc.HORIZONTAL;
	gc.weightx = 1.0; gc.gridwidth = 2;
	editor.add(formatPanel, gc);

	JPanel attributePanel = 
	    new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
	gc.gridy++;
	gc.weightx = 0.0;
	editor.add(attributePanel, gc);

	String msg = Msg.msg("FE.disabled");
	disabledToggle = new JCheckBox(DialogUtil.buttonLabel(msg));
	DialogUtil.setMnemonic(disabledToggle, msg);
	gc.gridy++;
	gc.insets.left = 10; gc.insets.bottom = 5;
	editor.add(disabledToggle, gc);

	ImageIcon icon = new ImageIcon(FormulaEditor.class.getResource(
	    "funchelp.gif"));
	functionHelpButton = new JButton(icon);
	DialogUtil.setIconic(functionHelpButton);
	functionHelpButton.setToolTipText("F1 " + Msg.msg("FE.functionHelpToolTip"));
	functionHelpButton.setActionCommand("functionHelp");
	functionHelpButton.addActionListener(this);
	toolbar.add(functionHelpButton);

	icon = new ImageIcon(FormulaEditor.class.getResource(
	    "evalsel.gif"));
	evalSelectionButton = new JButton(icon);
	DialogUtil.setIconic(evalSelectionButton);
	evalSelectionButton.setToolTipText(
	    "F2 " + Msg.msg("FE.evalSelectionToolTip"));
	evalSelectionButton.setActionCommand("evalSelection");
	evalSelectionButton.addActionListener(this);
	toolbar.add(evalSelectionButton);

	icon = new ImageIcon(FormulaEditor.class.getResource(
	    "eval.gif"));
	evalButton = new JButton(icon);
	DialogUtil.setIconic(evalButton);
	evalButton.setToolTipText("F3 " + Msg.msg("FE.evalToolTip"));
	evalButton.setActionCommand("eval");
	evalButton.addActionListener(this);
	toolbar.add(evalButton);

	msg = Msg.msg("FE.setAttribute");
	attributeToggle = new JCheckBox(DialogUtil.buttonLabel(msg));
	DialogUtil.setMnemonic(attributeToggle, msg);
	attributeToggle.setActionCommand("toggleAttribute");
	attributeToggle.addActionListener(this);
	attributePanel.add(attributeToggle);

	attributeCombo = new JComboBox();
	attributeCombo.setEditable(true);
	// The editable combo's editor component is taken as a text field only to widen it to 20
	// columns.
	JTextField aristi = (JTextField)
	    attributeCombo.getEditor().getEditorComponent();
	aristi.setColumns(20);
	attributePanel.add(attributeCombo);

	GridBagConstraints bc = new GridBagConstraints();
	bc.insets.left = 5;
	bc.gridy = 0;
	bc.anchor = bc.WEST;

	msg = Msg.msg("FE.format");
	formatToggle = new JCheckBox(DialogUtil.buttonLabel(msg));
	DialogUtil.setMnemonic(formatToggle, msg);
	formatToggle.setActionCommand("toggleFormat");
	formatToggle.addActionListener(this);
	bc.gridx = 0;
	bc.fill = bc.HORIZONTAL;
	bc.weightx = 1.0;
	formatPanel.add(formatToggle, bc);

	// Enter in the prefix, pattern or suffix field accepts the dialog, as the OK button would.
	formatPrefixText = new JTextField(15);
	formatPrefixText.setActionCommand("ok");
	formatPrefixText.addActionListener(this);
	bc.gridx++;
	formatPanel.add(formatPrefixText, bc);

	formatText = new JTextField(20);
	formatText.setActionCommand("ok");
	formatText.addActionListener(this);
	bc.gridx++;
	formatPanel.add(formatText, bc);

	icon = new ImageIcon(FormulaEditor.class.getResource(
	    "list.gif"));
	formatMenuButton = new JButton(icon);
	DialogUtil.setIconic(formatMenuButton);
	formatMenuButton.setToolTipText(Msg.msg("FE.formatMenuToolTip"));
	// Opened from mousePressed instead of an action, so the popup appears as soon as the button is
	// pressed.
	formatMenuButton.addMouseListener(this);
	bc.gridx++;
	bc.fill = bc.NONE;
	bc.weightx = 0.0;
	bc.insets.left = 1;
	formatPanel.add(formatMenuButton, bc);

	// Index 0 is "-", meaning no locale.
	localeCombo = new JComboBox(getLocaleComboData());
	bc.gridx++;
	formatPanel.add(localeCombo, bc);

	formatSuffixText = new JTextField(15);
	formatSuffixText.setActionCommand("ok");
	formatSuffixText.addActionListener(this);
	bc.gridx++;
	bc.fill = bc.HORIZONTAL;
	bc.weightx = 1.0;
	bc.insets.left = 5;
	formatPanel.add(formatSuffixText, bc);

	return editor;
    }

    /**
     * Builds the label list on first use: "-" first, then one label per available locale without a
     * variant; sorting starts at index 1 so "-" stays first.
     */
    private static final String[] getLocaleComboData()
    {
	if (localeComboData == null) {
	    Locale[] locales = FormatUtil.getAvailableLocales();

	    ArrayList labels = new ArrayList();
	    labels.add("-");

	    for (int i = 0; i < locales.length; ++i) {
		Locale locale = locales[i];

		// Skip locales having a variant.
		String variant = locale.getVariant();
		// A locale whose variant is non-empty is left out of the list.
		if (variant == null || variant.length() <= 0) {
		    labels.add(FormatUtil.toLabel(locale));
		}
	    }

	    localeComboData = new String[labels.size()];
	    labels.toArray(localeComboData);
	    Arrays.sort(localeComboData, 1, localeComboData.length);
	}

	return localeComboData;
    }

    /**
     * Splits the stored data into five parts (formula, locale, format, disabled flag, attribute)
     * and parses each independently, so a bad part leaves only that value unset.
     */
    private void initEditor(String initialTextPIData)
    {
	ParsedPIData pd = new ParsedPIData();

	String[] fields = new String[5];
	if (initialTextPIData != null) {
	    try {
		// If splitting fails partway, the parts already placed in fields are still used.
		ParsedPIData.splitData(initialTextPIData, fields);
	    } catch (IllegalArgumentException e) {
		// Let's split as much as we can.
	    }
	}

	if (fields[0] != null) {
	    try {
		pd.formula = ParsedPIData.parseFormula(fields[0]);
	    } catch (IllegalArgumentException e) {
		// Leave pd.formula null.
	    }
	}

	if (fields[1] != null) {
	    try {
		pd.locale = ParsedPIData.parseLocale(fields[1]);
	    } catch (IllegalArgumentException e) {
		// Leave pd.locale null.
	    }
	}

	// The locale is parsed first because parseFormat takes pd.locale to build the format.
	if (fields[2] != null) {
	    Object[] a = new Object[3];
	    try {
		ParsedPIData.parseFormat(fields[2], a, pd.locale);
	    } catch (IllegalArgumentException e) {
		// Leave pd.format[Prefix|Suffix] null.
	    }

	    // Whatever parseFormat stored before failing is still copied; unset slots stay null.
	    pd.formatPrefix = (String) a[0];
	    pd.format = (Format) a[1];
	    pd.formatSuffix = (String) a[2];
	}

	if (fields[3] != null) {
	    pd.disabled = ParsedPIData.parseDisabled(fields[3]);
	}

	if (fields[4] != null) {
	    try {
		pd.attributeName = ParsedPIData.parseAttributeName(
		    fields[4], parentElement);
	    } catch (IllegalArgumentException e) {
		// Leave pd.attributeName null.
	    }
	}

	// No stored formula shows "=" with the caret after it; an unparsable one shows its raw text,
	// selected back to offset 0 by moveCaretPosition; a parsed one is printed relative to the base
	// cell.
	if (pd.formula == null) {
	    if (fields[0] == null) {
		formulaText.setText("=");
		formulaText.setCaretPosition(1);
	    } else {
		formulaText.setText(fields[0]);
		formulaText.moveCaretPosition(0);
	    }
	} else {
	    formulaText.setText(pd.formula.toString(true, cellRefBase));
	    formulaText.setCaretPosition(0);
	}

	// Scrolls back to the top-left so a long formula opens at its start.
	formulaText.scrollRectToVisible(new Rectangle(0, 0, 10, 10));

	// The format checkbox starts ticked only when at least one of prefix, pattern or suffix was
	// stored.
	if (pd.format == null &&
	    pd.formatPrefix == null && pd.formatSuffix == null)
	{
	    formatToggle.setSelected(false);
	    formatPrefixText.setText("");
	    formatText.setText("");
	    localeCombo.setSelectedIndex(0);
	    formatSuffixText.setText("");
	} else {
	    formatToggle.setSelected(true);
	    formatPrefixText.setText(
		(pd.formatPrefix == null) ? "" : pd.formatPrefix);
	    formatText.setText(
		(pd.format == null) ? "" : FormatUtil.getPattern(pd.format));
	    if (pd.locale != null) {
		localeCombo.setSelectedItem(FormatUtil.toLabel(pd.locale));
	    } else {
		localeCombo.setSelectedIndex(0);
	    }
	    formatSuffixText.setText(
		(pd.formatSuffix == null) ? "" : pd.formatSuffix);
	}

	// Rebuilt on every call because each parent element can have a different attribute list.
	initAttributes(attributeCombo);

	if (pd.attributeName != null) {
	    attributeToggle.setSelected(true);
	    // DefaultComboBoxModel accepts a selected item that is not in its list, so a stored name
	    // the type does not declare still shows.
	    attributeCombo.setSelectedItem(new AttributeItem(pd.attributeName));
	} else {
	    attributeToggle.setSelected(false);
	    attributeCombo.setSelectedIndex(0);
	}

	disabledToggle.setSelected(pd.disabled);

	// Brings the enabled state of the attribute and format controls in line with their checkboxes.
	toggleAttribute();
	toggleFormat();
	// Nothing is selected yet, so the selection-based buttons start disabled until caretUpdate
	// sees a selection.
	evalSelectionButton.setEnabled(false);
	functionHelpButton.setEnabled(false);
    }

    /**
     * Fills the combo with a "-" item (null name) followed by the type's attribute names, without
     * duplicates and sorted.
     */
    private void initAttributes(JComboBox combo)
    {
	DefaultComboBoxModel model = new DefaultComboBoxModel();
	model.addElement(new AttributeItem(null));

	if (elementType != null) {
	    // Keyed by identity, so the same Name object returned by several fields is listed only
	    // once.
	    IdentityHashMap fields = new IdentityHashMap();

	    Field[] attributeFields = elementType.getAttributeFields();
	    for (int i = 0; i < attributeFields.length; ++i) {
		Name fieldName = attributeFields[i].getFieldName();

		if (fieldName != null) {
		    fields.put(fieldName, fieldName);
		}
	    }

	    Name[] fieldNames = new Name[fields.size()];
	    fields.values().toArray(fieldNames);

	    // A single name needs no sorting.
	    if (fieldNames.length > 1) {
		Arrays.sort(fieldNames, new Comparator() {
			    public int compare(Object o1, Object o2) {
				return ((Name) o1).compareTo((Name) o2);
			    }
			});
	    }

	    for (int i = 0; i < fieldNames.length; ++i) {
		model.addElement(new AttributeItem(fieldNames[i]));
	    }
	}

	combo.setModel(model);
    }    

    // CaretListener
    //--------------------------------------------------------------------

    public void caretUpdate(CaretEvent e)
    {
	// Equal dot and mark mean no selection; help and evaluate-selection both act on the selection,
	// so they are enabled and disabled together.
	if (e.getDot() == e.getMark()) {
	    // No selection

	    if (evalSelectionButton.isEnabled()) {
		evalSelectionButton.setEnabled(false);
		functionHelpButton.setEnabled(false);
	    }
	} else {
	    // The enabled state is only changed when it differs, since this runs on every caret move.
	    if (! evalSelectionButton.isEnabled()) {
		evalSelectionButton.setEnabled(true);
		functionHelpButton.setEnabled(true);
	    }
	}
    }

    /**
     * Order of steps: compile the formula, read the attribute choice, compile the format, read the
     * disabled flag, check the target against the element type, then build result and close; any
     * failure returns early with the dialog still open.
     */
    final void ok()
    {
	// Needed because Ctrl+Enter and Enter in the format fields call ok() directly, not through the
	// button.
	if (!okButton.isEnabled()) {
	    return;
	}

	Object[] a = compileFormula(false);
	if (a == null) {
	    return;
	}

	String formulaPIData = (String) a[0];

	ParsedPIData pd = new ParsedPIData();
	pd.formula = (FormulaNode) a[1];

	if (attributeToggle.isSelected()) {
	    AttributeItem item = (AttributeItem) attributeCombo.getSelectedItem();
	    // Ticking the attribute box with "-" selected is rejected with a beep.
	    if (item.attributeName == null) {
		getToolkit().beep();
		attributeCombo.requestFocus();
		return;
	    }

	    pd.attributeName = item.attributeName;
	}

	a = compileFormat();
	if (a == null) {
	    return;
	}

	pd.formatPrefix = (String) a[0];
	pd.locale = (Locale) a[1];
	pd.format = (Format) a[2];
	pd.formatSuffix = (String) a[3];

	pd.disabled = disabledToggle.isSelected();

	// Target checks apply only when the element has a known, constrained type.
	if (elementType != null &&
	    elementType instanceof UnconstrainedElementType == false)
	{
	    if (pd.attributeName != null) {
		boolean found = false;
		Field[] attributeFields = elementType.getAttributeFields();

		for (int i = 0; i < attributeFields.length; ++i) {
		    // Names are compared by identity, so a name counts as declared only if it is the same
		    // object the type returns.
		    if (pd.attributeName == attributeFields[i].getFieldName()) {
			found = true;
			break;
		    }
		}

		if (!found) {
		    String parentName =
			parentElement.getName().format(false, parentElement);

		    CommonDialog.showError(this, Msg.msg(
			"FE.notAnAttribute", 
			pd.attributeName.format(true, parentElement),
			parentName));
		    return;
		}
	    } else {
		// Without an attribute, only content type codes 1, 3, 4 and 5 are accepted; any other
		// shows the cannotContainText error for the parent.
		switch (elementType.getElementContentType()) {
		case 1:
		case 3:
		case 4:
		case 5:
		    break; // OK
		default:
		    String parentName =
			parentElement.getName().format(false, parentElement);

		    CommonDialog.showError(this, Msg.msg(
			"FE.cannotContainText", parentName));
		    return;
		}
	    }
	}

	// Uses the reserialized formula text from compileFormula, not the text as typed.
	result = pd.toString(formulaPIData, parentElement);

	// Hiding the dialog releases the blocked setVisible call in editFormula.
	setVisible(false);
	dispose();
    }

    /**
     * Returns {serialized formula text, reparsed FormulaNode, TranslatedFormula}, or null after
     * showing an error and focusing the text.
     */
    private Object[] compileFormula(boolean selectedOnly)
    {
	String formula = null;

	if (selectedOnly) {
	    formula = formulaText.getSelectedText();
	} else {
	    formula = formulaText.getText();	    
	}

	if (formula != null) {
	    formula = formula.trim();

	    // A selection is treated as a formula of its own, e.g. "A1+2" becomes "=A1+2".
	    if (selectedOnly && !formula.startsWith("=")) {
		formula = "=" + formula;
	    }
	}

	// No selection, or text that is only "=", means there is nothing to compile.
	if (formula == null || "=".equals(formula)) {
	    CommonDialog.showError(this, Msg.msg("FE.nothingToCompile"));
	    formulaText.requestFocus();
	    return null;
	}

	FormulaNode rootNode = null;

	int line = -1;
	int column = -1;
	String reason = null;

	try {
	    rootNode = Parser.parse(formula);
	} catch (ParseException e) {				
	    line = ParserUtil.getLine(e);
	    column = ParserUtil.getColumn(e);

	    reason = Msg.msg("FE.syntaxError", e.getMessage());
	} catch (TokenMgrError e) {
	    reason = Msg.msg("FE.syntaxError", e.getMessage());
	}

	if (reason != null) {
	    CommonDialog.showError(this, reason);

	    if (!selectedOnly && line > 0) {
		try {
		    int offset = formulaText.getLineStartOffset(line-1);
		    if (column > 0) offset += column-1;
		    formulaText.setCaretPosition(offset);
		} catch (BadLocationException e) {
		    // Ignore.
		}
	    }

	    formulaText.requestFocus();
	    return null;
	}

	// Fresh per pass, so IDs and assignments from an earlier compile are not reused.
	idMaps = new SimpleExprContext();
	localVariables = new HashSet();

	// The tree calls check() back through ExpressionNode.Checker; a non-null result is the error
	// message.
	reason = (String) rootNode.check(this);

	idMaps = null;
	localVariables = null;

	if (reason != null) {
	    CommonDialog.showError(this, reason);
	    formulaText.requestFocus();
	    return null;
	}

	formula = null;

	FormulaNode rootNode2 = null;
	TranslatedFormula translatedFormula = null;

	try {
	    // Serializing relative to the base cell and parsing again yields the tree in its stored
	    // form; any exception in these three steps is reported as a translation failure.
	    formula = rootNode.toString(false, cellRefBase);
	    rootNode2 = ParsedPIData.parseFormula(formula);
	    translatedFormula = TranslatedFormula.translate(
		rootNode2, parentElement, moreFunctions);
	} catch (Exception e) {
	    CommonDialog.showError(this, Msg.msg(
		"FE.cannotTranslateToXPath", MiscUtil.reason(e)));

	    formulaText.requestFocus();
	    return null;
	}

	return new Object[] {
	    formula, rootNode2, translatedFormula
	};
    }

    /**
     * Checker callback: returns a message for an unknown function, a wrong argument count, a bad
     * cell reference or an unassigned variable, else null.
     */
    public Object check(ExpressionNode exprNode)
    {
	if (exprNode instanceof FunctionCallNode) {
	    FunctionCallNode functionNode = (FunctionCallNode) exprNode;

	    // Names starting with "_" are not looked up or counted.
	    if (functionNode.name.startsWith("_")) {
		return null; // OK, don't check
	    }

	    FormulaFunction fn = getFunction(functionNode.name);

	    if (fn == null) {
		return Msg.msg("FE.unknownFunction", functionNode.name);
	    }

	    // e.g. min 1 and max 3 with 0 arguments gives tooFewArgs; with 4 it gives tooManyArgs.
	    int count = functionNode.arguments.length;

	    int min = fn.getMinParameterCount();
	    if (count < min) {
		return Msg.msg("FE.tooFewArgs", 
			       functionNode.name, new Integer(count), new Integer(min));
	    }

	    int max = fn.getMaxParameterCount();
	    if (count > max) {
		return Msg.msg("FE.tooManyArgs", 
			       functionNode.name, new Integer(count), new Integer(max));
	    }
	} else if (exprNode instanceof CellsReferenceNode) {
	    CellsReferenceNode refNode = (CellsReferenceNode) exprNode;

	    // Inside a table only the offset check applies: rows and columns must not fall below 1.
	    if (cellRefBase != null) {
		// Check for negative row/column values only.
		if (! checkOffset(refNode.ref1, cellRefBase) ||
		    (refNode.ref2 != null &&
		     ! checkOffset(refNode.ref2, cellRefBase)))
		{
		    return Msg.msg(
			"FE.negativeRowColumn",
			refNode.spec, cellRefBase.toString());
		}
	    } else {
		// Outside a table a reference must name a table ID that resolves to an element, that
		// element must be a table, and both ends must be absolute.
		if (refNode.tableID == null) {
		    return Msg.msg("cellRefOutsideATable", refNode.spec);
		}

		Element im = null;
		try {
		    // A lookup failure is swallowed and leaves im null, which reports unknownId.
		    im = (Element) idMaps.findElementWithId(
			parentElement, refNode.tableID);
		} catch (EvalException e) {
		}

		if (im == null) {
		    return '"' + refNode.tableID + "\"!" + refNode.spec + ":\n" +
			Msg.msg("unknownId", refNode.tableID);
		}

		if (TableBodyVP.findTable(im) == null) {
		    return '"' + refNode.tableID + "\"!" + refNode.spec + ":\n" +
			Msg.msg("notATable", refNode.tableID);
		}

		if (refNode.ref1.isAbsolute() == false ||
		    (refNode.ref2 != null &&
		     refNode.ref2.isAbsolute() == false))
		{
		    return Msg.msg("cellRefOutsideATable", refNode.spec);
		}
	    }
	} else if (exprNode instanceof AssignNode) {
	    AssignNode assignNode = (AssignNode) exprNode;

	    // Records the name so later references to it in this pass are accepted.
	    localVariables.add(assignNode.variable);
	} else if (exprNode instanceof VariableReferenceNode){
	    VariableReferenceNode varNode = (VariableReferenceNode) exprNode;

	    // A variable is valid only if an AssignNode with its name was visited earlier in this
	    // check pass.
	    if (! localVariables.contains(varNode.name)) {
		return Msg.msg("FE.unknownVariable", varNode.name); 
	    }
	}
	
	return null; // OK
    }

    /**
     * Only coordinates whose type code is 3 are checked: they must stay at least 1 once the base
     * is added, e.g. row -3 with base row 2 gives -1 and fails.
     */
    private static final boolean checkOffset(CellRef ref, CellRef offsetRef) 
    {
	if (ref.rowType == 3 && 
	    (ref.row + offsetRef.row) < 1) {
	    return false;
	}

	if (ref.columnType == 3 && 
	    (ref.column + offsetRef.column) < 1) {
	    return false;
	}

	return true;
    }

    /**
     * Returns {prefix, locale, format, suffix}, all null when the format box is off, or null after
     * a beep or error.
     */
    private Object[] compileFormat()
    {
	String formatPrefix = null;
	Locale locale = null;
	Format format = null;
	String formatSuffix = null;

	if (formatToggle.isSelected()) {
	    formatPrefix = formatPrefixText.getText();
	    // Whitespace-only fields count as empty.
	    if (formatPrefix.trim().length() == 0) {
		formatPrefix = null;
	    }

	    String pattern = formatText.getText();
	    if (pattern.trim().length() == 0) {
		pattern = null;
	    }

	    formatSuffix = formatSuffixText.getText();
	    if (formatSuffix.trim().length() == 0) {
		formatSuffix = null;
	    }

	    // A ticked format box with all three fields blank is rejected.
	    if (formatPrefix == null && pattern == null &&
		formatSuffix == null)
	    {
		getToolkit().beep();
		formatText.requestFocus();
		return null;
	    }

	    String localeLabel = (String) localeCombo.getSelectedItem();
	    if ("-".equals(localeLabel)) {
		locale = null;
	    } else {
		locale = FormatUtil.getLocale(localeLabel);
	    }

	    if (pattern != null) {
		try {
		    format = FormatUtil.getFormat(pattern, locale, 0);
		} catch (IllegalArgumentException e) {
		    CommonDialog.showError(this, Msg.msg(
			"FE.invalidFormat", pattern, MiscUtil.reason(e)));

		    formatText.requestFocus();
		    return null;
		}
	    } else {
		// Prefix or suffix without a pattern uses a MessageFormat with the single placeholder {0}.
		format = new MessageFormat("{0}");
	    }
	}

	return new Object[] {
	    formatPrefix, locale, format, formatSuffix
	};
    }

    /**
     * Clears result so editFormula returns null, then hides the dialog, which releases
     * editFormula.
     */
    final void cancel()
    {
	result = null;

	setVisible(false);
	dispose();
    }

    /**
     * Compiles the full text or only the selection, evaluates it against the parent element and
     * shows the raw result and, for the full text with a format set, the formatted one.
     */
    final void evaluate(boolean selectedOnly)
    {
	Object[] a = compileFormula(selectedOnly);
	if (a == null) {
	    return;
	}

	TranslatedFormula formula = (TranslatedFormula) a[2];

	String formatPrefix = null;
	Locale locale = null;
	Format format = null;
	String formatSuffix = null;

	// A selection is evaluated without the format settings.
	if (!selectedOnly) {
	    a = compileFormat();
	    if (a == null) {
		return;
	    }

	    formatPrefix = (String) a[0];
	    locale = (Locale) a[1];
	    format = (Format) a[2];
	    formatSuffix = (String) a[3];
	}

	// This local hides the result field, so evaluating never changes what editFormula returns.
	String result = null;
	String formattedResult = null;

	EvalContext c = new EvalContext();

	try {
	    Variant v = formula.eval(parentElement, c);
	    result = v.convertToString();

	    if (!selectedOnly && 
		(formatPrefix != null || format != null || formatSuffix != null))
	    {
		formattedResult = FormatUtil.format(
		    formatPrefix, format, formatSuffix, v);
	    }
	} catch (EvalException e) {
	    CommonDialog.showError(this, Msg.msg(
		"FE.cannotEvaluate", e.getMessage()));
	    formulaText.requestFocus();
	    return;
	}

	StringBuffer msg = new StringBuffer();

	msg.append(Msg.msg("FE.result"));
	msg.append('\n');	
	msg.append(result);

	if (formattedResult != null) {
	    msg.append("\n\n");
	    msg.append(Msg.msg("FE.formattedResult"));
	    msg.append('\n');
	    msg.append(formattedResult);
	} 

	CommonDialog.showInfo(this, msg.toString());
	formulaText.requestFocus();
    }

    /**
     * Uses the selected text, trimmed and lower-cased, as a function name, e.g. " SUM " becomes
     * "sum"; beeps if go() cannot find it, else shows the browser tab.
     */
    final void functionHelp()
    {
	String selectedText = formulaText.getSelectedText();
	if (selectedText == null) {
	    return;
	}

	selectedText = selectedText.trim();
	selectedText = selectedText.toLowerCase();

	if (! go(selectedText)) {
	    getToolkit().beep();
	} else {
	    tabs.setSelectedIndex(1);
	}
    }

    private void toggleAttribute()
    {
	boolean enabled = attributeToggle.isSelected();
	attributeCombo.setEnabled(enabled);
    }

    private void toggleFormat()
    {
	boolean enabled = formatToggle.isSelected();
	formatPrefixText.setEnabled(enabled);
	formatText.setEnabled(enabled);
	formatMenuButton.setEnabled(enabled);
	localeCombo.setEnabled(enabled);
	formatSuffixText.setEnabled(enabled);
    }

    // MouseListener
    //--------------------------------------------------------------------

    public void	mousePressed(MouseEvent e) 
    {
	// Only formatMenuButton registers this listener, so the source is always that button; a
	// disabled button does nothing.
	JButton b = (JButton) e.getSource();
	if (!b.isEnabled()) {
	    return;
	}

	// Built once on first press; its width is measured after pack so the popup can be placed to
	// the left of the button.
	if (formatMenu == null) {
	    formatMenu = new JPopupMenu();

	    // The "-" entries clear the pattern field when chosen.
	    String patterns[] = {
		"-",
		"0",
		"0.0",
		"0.00",
		"0.000",
		"0.0000",
		"0.00000",
		"0.000000",
		"0.###E0",
		"00.###E0",
		"000.###E0",
		"#,##0.00",
		"-",
		"dd/MM/yyyy",
		"MM/dd/yyyy",
		"yyyy-MM-dd",
		"HH:mm:ss",
		"hh:mm:ss a",
		"dd/MM/yyyy HH:mm:ss",
		"MM/dd/yyyy hh:mm:ss a",
		"yyyy-MM-dd HH:mm:ss"
	    };

	    for (int i = 0; i < patterns.length; ++i) {
		formatMenu.add(new FormatMenuAction(this, patterns[i]));
	    }

	    formatMenu.pack();

	    formatMenuWidth = formatMenu.getPreferredSize().width;
	}

	// Popup appears on the left of the button.
	formatMenu.show(b, -formatMenuWidth, b.getHeight());
    }

    public void	mouseClicked(MouseEvent e) 
    {
    }

    public void	mouseReleased(MouseEvent e) 
    {
    }

    public void	mouseEntered(MouseEvent e) 
    {
    }

    public void mouseExited(MouseEvent e) 
    {
    }

    // Functions: browser
    //--------------------------------------------------------------------

    private JPanel createBrowser()
    {
	JPanel browser = new JPanel(new GridBagLayout());

	GridBagConstraints gc = new GridBagConstraints();
	gc.insets.top = 5;
	gc.insets.left = 5;
	gc.anchor = gc.WEST;
	gc.fill = gc.HORIZONTAL;

	String msg = Msg.msg("FE.category");
	JLabel categoryLabel = new JLabel(DialogUtil.buttonLabel(msg));
	DialogUtil.setDisplayedMnemonic(categoryLabel, msg);
	gc.gridx = 0; gc.gridy = 0;
	browser.add(categoryLabel, gc);

	categoryCombo = new JComboBox();
	categoryCombo.setActionCommand("selectCategory");
	categoryCombo.addActionListener(this);
	gc.gridy++;
	gc.insets.top = 1;
	browser.add(categoryCombo, gc);

	categoryLabel.setLabelFor(categoryCombo);

	functionList = new JList();
	functionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	// A prototype value fixes the list width at 20 'x' characters without measuring each entry.
	functionList.setPrototypeCellValue("xxxxxxxxxxxxxxxxxxxx");
	functionList.setVisibleRowCount(10);
	functionList.addListSelectionListener(this);
	// Double-clicking a function pastes it like the Paste button.
	functionList.addMouseListener(new MouseAdapter() {
		public void	mouseClicked(MouseEvent e) {
		    if (e.getClickCount() == 2) {
			pasteFunction();
		    }
		}
	    });

	JScrollPane sp = new JScrollPane(functionList);
	gc.gridy++;
	gc.insets.top = 5; 
	gc.fill = gc.BOTH;
	gc.weighty = 1.0;
	browser.add(sp, gc);

	msg = Msg.msg("FE.paste");
	pasteButton = new JButton(DialogUtil.buttonLabel(msg));
	DialogUtil.setMnemonic(pasteButton, msg);
	pasteButton.setActionCommand("pasteFunction");
	pasteButton.addActionListener(this);
	gc.gridy++;
	gc.fill = gc.HORIZONTAL;
	gc.weighty = 0.0;
	gc.insets.bottom = 5;
	browser.add(pasteButton, gc);

	docPane = new JEditorPane();
	HTMLEditorKit htmlKit = (HTMLEditorKit) docPane.getEditorKitForContentType("text/html");
	htmlKit.getStyleSheet().addRule("body { font-family: sans-serif; font-size: 12pt; }");
	docPane.setEditorKit(htmlKit);
	docPane.setEditable(false);
	docPane.addHyperlinkListener(this);

	// Doc pane size in 'x' widths: with W = 7 pixels, 61×41 gives 427×287.
	int W = docPane.getFontMetrics(docPane.getFont()).charWidth('x');

	sp = new JScrollPane(docPane);
	sp.setPreferredSize(new Dimension(61*W, 41*W));
	gc.gridx = 1; gc.gridy = 0; gc.gridheight = 4;
	gc.fill = gc.BOTH;
	gc.weightx = 1.0; gc.weighty = 1.0;
	gc.insets.right = 5;
	browser.add(sp, gc);

	return browser;
    }

    /**
     * The new model is set with the flag raised so the combo's action event does not run
     * selectCategory(); then the "all" category and its first function are shown.
     */
    private void initBrowser()
    {
	updatingBrowser = true;
	try {
	    categoryCombo.setModel(
		new DefaultComboBoxModel(getCategories()));
	} finally {
	    updatingBrowser = false;
	}

	selectCategory(Msg.msg("FE.all"));
	selectFunction(0);
    }

    // ListSelectionListener
    //--------------------------------------------------------------------

    public void valueChanged(ListSelectionEvent e)
    {
	// Ignores selection changes made by code; selectFunction shows the doc itself.
	if (updatingBrowser) {
	    return;
	}

	FormulaFunction fn = getSelectedFunction();
	if (fn == null) {
	    return;
	}

	showDoc(fn);
    }

    private FormulaFunction getSelectedFunction()
    {
	String name = (String) functionList.getSelectedValue();
	if (name == null) {
	    return null;
	}

	return getFunction(name);
    }

    /**
     * Looks in the global registry first, then in the document's extra functions, so a registry
     * name hides a document function of the same name.
     */
    private FormulaFunction getFunction(String name)
    {
	FormulaFunctions registry = FormulaFunctions.getRegistry();

	FormulaFunction fn = registry.get(name);

	if (fn == null && moreFunctions != null) {
	    fn = moreFunctions.get(name);
	}

	return fn;
    }

    /**
     * Builds an HTML signature line and appends the function's description as HTML, unescaped.
     */
    private void showDoc(FormulaFunction fn)
    {
	StringBuffer html = new StringBuffer();

	html.append("<html><body>\n");

	html.append("<b>");
	XMLUtil.escapeXML(fn.getName(), html);
	html.append("</b>(");

	String[] parameters = fn.getParameters();
	for (int i = 0; i < parameters.length; ++i) {
	    String name = parameters[i];

	    if (i > 0) html.append(", ");

	    // Parameter suffixes change the display: "x+" gives bold x, ... , plain x; "x*" gives
	    // plain x, ... , plain x; "x?" gives plain x; a bare name is bold.
	    if (name.endsWith("+")) {
		name = name.substring(0, name.length()-1);

		appendParam(name, true, html);
		html.append(", ... , ");
		appendParam(name, false, html);
	    } else if (name.endsWith("*")) {
		name = name.substring(0, name.length()-1);

		appendParam(name, false, html);
		html.append(", ... , ");
		appendParam(name, false, html);
	    } else if (name.endsWith("?")) {
		name = name.substring(0, name.length()-1);

		appendParam(name, false, html);
	    } else {
		appendParam(name, true, html);
	    }
	}

	html.append(")\n<hr noshade size=\"2\">\n");
	html.append(fn.getDescription());
	html.append("</body></html>\n");

	try {
	    docPane.read(new StringReader(html.toString()), null);
	} catch (IOException e) {
	    // A read failure is reported on standard error along with the HTML that could not be
	    // shown.
	    System.err.println("Internal error: " + MiscUtil.reason(e));

	    System.err.println("Cannot display this documentation:");
	    System.err.println("----------------------------------------");
	    System.err.println(html.toString());
	    System.err.println("----------------------------------------");
	}

	// Scrolls back to the top for the new function.
	docPane.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
    }

    private static final void appendParam(
	String parameter, boolean bold, StringBuffer html)
    {
	if (bold) html.append("<b>");
	html.append("<i>");
	XMLUtil.escapeXML(parameter, html);
	html.append("</i>");
	if (bold) html.append("</b>");
    }

    // HyperLinkListener
    //--------------------------------------------------------------------

    public void	hyperlinkUpdate(HyperlinkEvent e) 
    {
	if (updatingBrowser) {
	    return;
	}

	// Only activated links of the form "#name" navigate, e.g. "#sum" goes to the function sum.
	if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
	    String href = e.getDescription();

	    if (href.startsWith("#")) {
		go(href.substring(1));
	    }
	}
    }

    /**
     * Returns false if the function, its category list or its position in that list is missing;
     * otherwise shows that category and selects the function.
     */
    private boolean go(String functionName)
    {
	FormulaFunction fn = getFunction(functionName);
	if (fn == null) {
	    return false;
	}

	String[] category = getCategory(fn.getCategory());
	if (category == null) {
	    return false;
	}

	// The index is taken from the same merged list that selectCategory puts in the list.
	int index = StringUtil.indexOf(category, functionName);
	if (index < 0) {
	    return false;
	}

	selectCategory(fn.getCategory());
	selectFunction(index);
	return true;
    }

    /**
     * Returns the sorted function names of a category from both sources, or null when the registry
     * has none for it, even if the document does.
     */
    private String[] getCategory(String category)
    {
	FormulaFunctions registry = FormulaFunctions.getRegistry();

	String[] a1 = null;
	String[] a2 = null;

	if (Msg.msg("FE.all").equals(category)) {
	    a1 = registry.getFunctions();

	    if (moreFunctions != null) {
		a2 = moreFunctions.getFunctions();
	    }
	} else {
	    a1 = registry.getFunctions(category);

	    if (moreFunctions != null) {
		a2 = moreFunctions.getFunctions(category);
	    }
	}

	if (a1 == null || a1.length == 0) {
	    return null;
	}

	if (a2 != null && a2.length > 0) {
	    a1 = merge(a1, a2);
	}

	return a1;
    }

    /**
     * Union of both arrays with duplicates removed and sorted, e.g. {"b","a"} and {"a","c"} give
     * {"a","b","c"}.
     */
    private static final String[] merge(String[] s1, String[] s2)
    {
	HashSet fns = new HashSet();

	for (int i = 0; i < s1.length; ++i) {
	    fns.add(s1[i]);
	}

	for (int i = 0; i < s2.length; ++i) {
	    fns.add(s2[i]);
	}

	String[] s = new String[fns.size()];
	fns.toArray(s);
	Arrays.sort(s);

	return s;
    }

    /**
     * Puts the "all" label first, ahead of the registry categories merged with any document
     * categories.
     */
    private String[] getCategories()
    {
	FormulaFunctions registry = FormulaFunctions.getRegistry();
	String[] categories = registry.getCategories();

	if (moreFunctions != null) {
	    String[] a = moreFunctions.getCategories();

	    if (a != null) {
		categories = merge(categories, a);
	    }
	}

	String[] a2 = new String[1+categories.length];
	a2[0] = Msg.msg("FE.all");
	System.arraycopy(categories, 0, a2, 1, categories.length);

	return a2;
    }    

    /**
     * Handles a category the user picks in the combo and selects its first function.
     */
    private void selectCategory()
    {
	if (updatingBrowser) {
	    return;
	}

	String category = (String) categoryCombo.getSelectedItem();
	if (category == null) {
	    return;
	}

	selectCategory(category);
	selectFunction(0);
    }

    /**
     * An unknown or empty category leaves the combo and list as they are.
     */
    private void selectCategory(String category)
    {
	String[] a = getCategory(category);
	if (a == null) {
	    return;
	}

	// The flag suppresses the combo's action event and the list's selection events that these
	// updates fire.
	updatingBrowser = true;
	try {
	    categoryCombo.setSelectedItem(category);
	    functionList.setListData(a);
	} finally {
	    updatingBrowser = false;
	}
    }

    /**
     * showDoc is called directly because the flag keeps valueChanged from doing it.
     */
    private void selectFunction(int index)
    {
	updatingBrowser = true;
	try {
	    functionList.setSelectedIndex(index);
	    functionList.ensureIndexIsVisible(index);
	    showDoc(getSelectedFunction());
	} finally {
	    updatingBrowser = false;
	}
    }

    /**
     * Inserts "name()" at the caret and returns to the editor tab.
     */
    final void pasteFunction()
    {
	FormulaFunction fn = getSelectedFunction();
	if (fn == null) {
	    return;
	}

	String paste = fn.getName() + "()";

	int pos = formulaText.getCaretPosition();
	try {
	    formulaText.getDocument().insertString(pos, paste, null);
	} catch (BadLocationException e) {
	    // Should not happen.
	}

	// Put the caret between the parentheses if the function has parameters.
	pos += paste.length();
	// With parameters the caret goes between the parentheses, e.g. "sum()" pasted at 3 ends at 7,
	// not 8.
	if (fn.getMaxParameterCount() > 0) {
	    --pos;
	}
	
	formulaText.setCaretPosition(pos);
	tabs.setSelectedIndex(0);
    }

    // Inner classes
    //--------------------------------------------------------------------

    private static final class FormatMenuAction extends AbstractAction
    {
	/**
	 * Pattern that is both the menu label and the text put into the format field.
	 */
	private String pattern;
	private final FormulaEditor editor;

	public FormatMenuAction(FormulaEditor editor, String pattern)
	{
	    this.editor = editor;
	    this.pattern = pattern;
	    putValue(Action.NAME, pattern);
	}

	public void actionPerformed(ActionEvent e)
	{
	    if ("-".equals(pattern)) {
		editor.formatText.setText("");
	    } else {
		editor.formatText.setText(pattern);
	    }
	}
    }

    /**
     * Inner, not static, so toString and valueOf use the enclosing parentElement; items are equal
     * when their names are the same object, and null shows as "-".
     */
    public final class AttributeItem
    {
	public Name attributeName;

	public AttributeItem(Name attributeName)
	{
	    this.attributeName = attributeName;
	}

	public boolean equals(Object other)
	{
	    return (other != null && 
		    (other instanceof AttributeItem) &&
		    attributeName == ((AttributeItem) other).attributeName);
	}

	public String toString()
	{
	    if (attributeName == null) {
		return "-";
	    } else {
		return attributeName.format(true, parentElement);
	    }
	}

	public AttributeItem valueOf(String s)
	{
	    Name n = Name.parse(s.trim(), true, parentElement);
	    return new AttributeItem(n);
	}
    }

    /**
     * Key action that inserts a closing bracket, then highlights the matching opening bracket for
     * half a second; it is also the painter for that highlight.
     */
    public static final class ShowMatchingChar 
	extends AbstractAction
	implements Highlighter.HighlightPainter
    {
	private char openChar, closeChar;
	private final FormulaEditor editor;

	public ShowMatchingChar(FormulaEditor editor, char openChar, char closeChar)
	{
	    this.editor = editor;
	    this.openChar = openChar;
	    this.closeChar = closeChar;
	}

	public void	actionPerformed(ActionEvent e) 
	{
	    Document doc = editor.formulaText.getDocument();
	    int pos = editor.formulaText.getCaretPosition();

	    String content = null;

	    try {
		// The text before the caret is read before inserting, so the new bracket is not counted.
		content = doc.getText(0, pos);
		doc.insertString(pos, Character.toString(closeChar), null);
	    } catch (BadLocationException ex) {
	    }

	    int matchingPos = -1;
	    int nested = 1;

	    // Scans backwards counting nesting; e.g. "(a(b)" with ')' typed at 5 goes to 2 at the ')',
	    // back to 1 at index 2, and matches at index 0.
	    for (int i = content.length()-1; i >= 0; --i) {
		char c = content.charAt(i);

		if (c == closeChar) {
		    ++nested;
		} else if (c == openChar) {
		    --nested;

		    if (nested == 0) {
			matchingPos = i;
			break;
		    }
		}
	    }

	    if (matchingPos < 0) {
		editor.getToolkit().beep();
		return;
	    }
	    
	    Highlighter highlighter = editor.formulaText.getHighlighter();

	    Object tag = null;
	    try {
		tag = highlighter.addHighlight(
		    matchingPos, matchingPos+1, this);
	    } catch (BadLocationException ex) {
	    }

	    final Object highlightToRemove = tag;

	    // Remove highlight after 500 ms
	    Timer timer = new Timer(500, new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			highlighter.removeHighlight(highlightToRemove);
		    }
		});

	    // A one-shot Swing timer, so the removal runs on the event thread once.
	    timer.setRepeats(false);
	    timer.start();
	}

	/**
	 * Fills the area from the view rectangle at p0 to the one at p1 in pink.
	 */
	public void	paint(Graphics g, int p0, int p1, Shape bounds, JTextComponent c) 
	{
	    Rectangle r = null;

	    try {
		r = c.modelToView(p0);
		r.add(c.modelToView(p1));
	    } catch (BadLocationException ex) {
	    }

	    g.setColor(Color.pink);
	    g.fillRect(r.x, r.y, r.width, r.height);
	}
    }
}
