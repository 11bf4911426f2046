/*
 * Runs a modal dialog for editing the spreadsheet formula attached to an XML element, along with
 * an optional display format, locale, target attribute and disabled flag. editFormula loads the
 * current data into both tabs, shows the dialog and blocks until ok() or cancel() hides it, then
 * returns the serialized result. Both ok() and evaluate() go through compileFormula, which parses
 * the text, checks each node through the check callback and translates the formula to XPath. The
 * second tab lists the built-in functions together with any functions supplied by the document.
 * The updatingBrowser flag keeps the list, combo and link listeners from reacting to changes the
 * code makes itself.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AnyElementType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.Variant;
import com.obdelio.xmledit.styledview.TableBodyVP;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.StringReader;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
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
import javax.swing.text.html.StyleSheet;

/**
 * FormulaEditor has two tabs: the main tab edits a formula (a
 * spreadsheet formula &ndash; obviously), the second tab allows
 * browsing the set of built-in functions and pasting a function into
 * the formula.
 */
public class FormulaEditor extends DialogBase
    implements CaretListener, MouseListener,
	       ListSelectionListener, HyperlinkListener,
	       ExpressionNode.Checker
{
    /* UI */

    private JTabbedPane tabs;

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
    /**
     * Width of the format popup, measured once when the popup is built and used to place it to the
     * left of its button.
     */
    private int formatMenuWidth;
    private JTextField formatSuffixText;

    private JCheckBox attributeToggle;
    private JComboBox attributeCombo;
    private JCheckBox disabledToggle;

    private JComboBox categoryCombo;
    private JList functionList;
    private JButton pasteButton;
    private JEditorPane docPane;

    /* The element we are editing */
    private Element parentElement;
    /**
     * Functions supplied by the edited document through a document property, possibly null;
     * getFunction consults them only after the built-in registry.
     */
    private FormulaFunctions moreFunctions;
    /* The cell reference containing the element we are editing (or null) */
    private CellRef cellRefBase;
    /* The schema type associated with this element. */
    private ElementType elementType;

    /**
     * Non-null only while compileFormula runs formula.check; check uses it to resolve table IDs to
     * elements.
     */
    private ExprContextImpl idMaps;
    /**
     * Names assigned by AssignNode nodes visited so far in the current check; a variable reference
     * is accepted only if its name is already in this set.
     */
    private HashSet<String> localVariables;
    /**
     * True while the code itself changes the category combo, the function list or the doc pane, so
     * the event handlers for those widgets return without acting.
     */
    private boolean updatingBrowser;

    /* null if the FormulaEditor dialog was canceled */
    private String result;

    /*-------------------------------------------------------------------
     * Construction
     *-------------------------------------------------------------------
     */

    public FormulaEditor(Component parent)
    {
	super(parent, Msg.msg("FE.title"), true /*modal*/);
	// The per-call state stays null between calls and is filled only during editFormula.
	parentElement = null;
	moreFunctions = null;
	cellRefBase = null;
	elementType = null;
	initialize(parent, 94);
    }

    protected Component createForm()
    {
	tabs = new JTabbedPane();

	JPanel editor = createEditor();
	String title1 = Msg.msg("FE.formula");
	// Tab index 0 is the formula editor and index 1 is the function browser; other methods switch
	// tabs by these indexes.
	tabs.addTab(DialogUtil.buttonLabel(title1), editor);
	DialogUtil.setDisplayedMnemonic(tabs, 0, title1);

	JPanel browser = createBrowser();
	String title2 = Msg.msg("FE.pasteFunction");
	tabs.addTab(DialogUtil.buttonLabel(title2), browser);
	DialogUtil.setDisplayedMnemonic(tabs, 1, title2);

	return tabs;
    }

    /**
     * Fills the dialog from piData and element, then blocks while the modal dialog is shown.
     * Returns the string built by ok(), or null when cancel() ran.
     */
    public String editFormula(String piData, Element element)
    {
	parentElement = element;

	moreFunctions = (FormulaFunctions)
	    element.getDocument().getProperty(
		Constants.FORMULA_FUNCTIONS_PROPERTY);

	// When the element sits in a table cell, that cell becomes an absolute base for offset
	// references. Without it, check requires every cell reference to name a table ID and to use
	// absolute coordinates.
	TableBodyVP.RowColumn rc = TableBodyVP.findRowColumn(element);
	if (rc != null) {
	    cellRefBase = new CellRef(
		rc.row, CellRef.Type.ABSOLUTE,
		rc.column, CellRef.Type.ABSOLUTE
	    );
	} else {
	    cellRefBase = null;
	}

	elementType = DocumentTypeUtil.getElementType(element);

	initEditor(piData);
	initBrowser();

	tabs.setSelectedIndex(0);

        // OK is enabled only for an editable element; ok() tests this button so that the
        // Ctrl+Enter shortcut cannot bypass it.
        dialogButtons[0].setEnabled(element.isEditable());
	getRootPane().setDefaultButton(dialogButtons[0]);

	pack();
	setLocationRelativeTo(dialogAnchor);
	formulaText.requestFocus();

	// setVisible on a modal dialog returns only after ok() or cancel() hides it, so result has
	// been set by the time the next lines run.
	setVisible(true);

	// The per-call references are cleared so the reused dialog holds no element or type from an
	// earlier edit.
	parentElement = null;
	moreFunctions = null;
	cellRefBase = null;
	elementType = null;
        return result;
    }

    private JPanel createEditor()
    {
	JPanel panel = new JPanel(new GridBagLayout());
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.insets.top = 5;
	gbc.insets.left = 5;
	gbc.anchor = GridBagConstraints.WEST;

	formulaText = new JTextArea(5, 80);
	Font font = formulaText.getFont();
	// The monospaced font is two points smaller than the default but never under 12; for example,
	// a 13-point default gives max(12, 11) = 12.
	font = new Font("Monospaced", Font.PLAIN,
			Math.max(12, font.getSize()-2));
	formulaText.setFont(font);
	formulaText.setLineWrap(false);
	formulaText.setWrapStyleWord(false);
	formulaText.addCaretListener(this);

	// Meta is the menu-shortcut modifier on Mac and Ctrl elsewhere, so Cmd+Enter or Ctrl+Enter
	// confirms the dialog.
	int menuMask = SystemUtil.IS_MAC_OS ?
	    ActionEvent.META_MASK : ActionEvent.CTRL_MASK;

	// A child keymap that inherits the text area's keymap keeps the default editing keys and adds
	// the shortcuts below for this field only.
	Keymap keymap = JTextArea.addKeymap(null, formulaText.getKeymap());

	keymap.addActionForKeyStroke(
	    KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, menuMask),
	    new AbstractAction() {
		public void actionPerformed(ActionEvent evt)
		{
		    ok();
		}
	    }
	);

	keymap.addActionForKeyStroke(
	    KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0),
	    new AbstractAction() {
		public void actionPerformed(ActionEvent evt)
		{
		    functionHelp();
		}
	    }
	);

	// F2 evaluates the selected text, while F3 evaluates the whole formula together with its
	// format.
	keymap.addActionForKeyStroke(
	    KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0),
	    new AbstractAction() {
		public void actionPerformed(ActionEvent evt)
		{
		    evaluate(true);
		}
	    }
	);

	keymap.addActionForKeyStroke(
	    KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0),
	    new AbstractAction() {
		public void actionPerformed(ActionEvent evt)
		{
		    evaluate(false);
		}
	    }
	);

	// Typing a closing bracket inserts it and briefly highlights the unclosed opening bracket that
	// it matches.
	keymap.addActionForKeyStroke(
	    KeyStroke.getKeyStroke(')'),
	    new ShowMatchingChar('(', ')')
	);

	keymap.addActionForKeyStroke(
	    KeyStroke.getKeyStroke(']'),
	    new ShowMatchingChar('[', ']')
	);

	keymap.addActionForKeyStroke(
	    KeyStroke.getKeyStroke('}'),
	    new ShowMatchingChar('{', '}')
	);

	formulaText.setKeymap(keymap);

	JScrollPane scroll = new JScrollPane(formulaText);
	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.fill = GridBagConstraints.BOTH;
	gbc.weightx = 1f;
	gbc.weighty = 1f;
	panel.add(scroll, gbc);

	JToolBar tools = new JToolBar(JToolBar.VERTICAL);
	tools.setFloatable(false);
	tools.setRollover(true);
	gbc.gridx++;
	gbc.fill = GridBagConstraints.VERTICAL;
	gbc.weightx = 0f;
	gbc.weighty = 0f;
	gbc.insets.right = 5;
	panel.add(tools, gbc);

	// The format row spans both columns (the text area and the toolbar) beneath them.
	JPanel format = new JPanel(new GridBagLayout());
	gbc.gridx = 0;
	gbc.gridy++;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 1f;
	gbc.gridwidth = 2;
	panel.add(format, gbc);

	JPanel attr = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
	gbc.gridy++;
	gbc.weightx = 0f;
	panel.add(attr, gbc);

	String disabled = Msg.msg("FE.disabled");
	disabledToggle = new JCheckBox(DialogUtil.buttonLabel(disabled));
	DialogUtil.setMnemonic(disabledToggle, disabled);
	gbc.gridy++;
	gbc.insets.left = 10;
	gbc.insets.bottom = 5;
	panel.add(disabledToggle, gbc);

	functionHelpButton = new JButton(
	    new ImageIcon(FormulaEditor.class.getResource("funchelp.png")));
	DialogUtil.setIconic(functionHelpButton);
	functionHelpButton.setToolTipText(
	    "F1 " + Msg.msg("FE.functionHelpToolTip"));
	functionHelpButton.setActionCommand("functionHelp");
	functionHelpButton.addActionListener(this);
	tools.add(functionHelpButton);

	evalSelectionButton = new JButton(
	    new ImageIcon(FormulaEditor.class.getResource("evalsel.png")));
	DialogUtil.setIconic(evalSelectionButton);
	evalSelectionButton.setToolTipText(
	    "F2 " + Msg.msg("FE.evalSelectionToolTip"));
	evalSelectionButton.setActionCommand("evalSelection");
	evalSelectionButton.addActionListener(this);
	tools.add(evalSelectionButton);

	evalButton = new JButton(
	    new ImageIcon(FormulaEditor.class.getResource("eval.png")));
	DialogUtil.setIconic(evalButton);
	evalButton.setToolTipText("F3 " + Msg.msg("FE.evalToolTip"));
	evalButton.setActionCommand("eval");
	evalButton.addActionListener(this);
	tools.add(evalButton);

	String setAttribute = Msg.msg("FE.setAttribute");
	attributeToggle = new JCheckBox(DialogUtil.buttonLabel(setAttribute));
	DialogUtil.setMnemonic(attributeToggle, setAttribute);
	attributeToggle.setActionCommand("toggleAttribute");
	attributeToggle.addActionListener(this);
	attr.add(attributeToggle);

	attributeCombo = new JComboBox();
	attributeCombo.setEditable(true);
	JTextField attributeText = (JTextField)
	    attributeCombo.getEditor().getEditorComponent();
	attributeText.setColumns(20);
	attr.add(attributeCombo);

	GridBagConstraints gbc2 = new GridBagConstraints();
	gbc2.insets.left = 5;
	gbc2.gridy = 0;
	gbc2.anchor = GridBagConstraints.WEST;

	String useFormat = Msg.msg("FE.format");
	formatToggle = new JCheckBox(DialogUtil.buttonLabel(useFormat));
	DialogUtil.setMnemonic(formatToggle, useFormat);
	formatToggle.setActionCommand("toggleFormat");
	formatToggle.addActionListener(this);
	gbc2.gridx = 0;
	gbc2.fill = GridBagConstraints.HORIZONTAL;
	gbc2.weightx = 1f;
	format.add(formatToggle, gbc2);

	formatPrefixText = new JTextField(15);
	// Pressing Enter in any of the three format text fields fires the "ok" command, just as the OK
	// button does.
	formatPrefixText.setActionCommand("ok");
	formatPrefixText.addActionListener(this);
	gbc2.gridx++;
	format.add(formatPrefixText, gbc2);

	formatText = new JTextField(20);
	formatText.setActionCommand("ok");
	formatText.addActionListener(this);
	gbc2.gridx++;
	format.add(formatText, gbc2);

	formatMenuButton = new JButton(
	    new ImageIcon(FormulaEditor.class.getResource("list.png")));
	DialogUtil.setIconic(formatMenuButton);
	formatMenuButton.setToolTipText(Msg.msg("FE.formatMenuToolTip"));
	// This button responds to mouse presses rather than action events; mousePressed opens the
	// pattern popup.
	formatMenuButton.addMouseListener(this);
	gbc2.gridx++;
	gbc2.fill = GridBagConstraints.NONE;
	gbc2.weightx = 0f;
	gbc2.insets.left = 1;
	format.add(formatMenuButton, gbc2);

	localeCombo = new JComboBox(getLocaleComboData());
	gbc2.gridx++;
	format.add(localeCombo, gbc2);

	formatSuffixText = new JTextField(15);
	formatSuffixText.setActionCommand("ok");
	formatSuffixText.addActionListener(this);
	gbc2.gridx++;
	gbc2.fill = GridBagConstraints.HORIZONTAL;
	gbc2.weightx = 1f;
	gbc2.insets.left = 5;
	format.add(formatSuffixText, gbc2);

	return panel;
    }

    private static String localeComboData[] = null;

    /**
     * Builds the locale labels lazily and caches them in a static field. Entry 0 is "-", meaning
     * no locale, and sorting begins at index 1 so that entry stays first. Locales that have a
     * variant are left out.
     */
    private static final String[] getLocaleComboData()
    {
	if (localeComboData == null) {
	    Locale[] locales = FormatUtil.getAvailableLocales();
	    ArrayList<String> labels = new ArrayList<String>();
	    labels.add("-");
	    for (int i = 0; i < locales.length; ++i) {
		Locale locale = locales[i];

		String variant = locale.getVariant();
		if (variant == null || variant.length() <= 0) {
		    String label = FormatUtil.toLabel(locale);
		    labels.add(label);
		}
	    }

	    localeComboData = new String[labels.size()];
	    labels.toArray(localeComboData);
	    Arrays.sort(localeComboData, 1, localeComboData.length);
	}

	return localeComboData;
    }

    /*-------------------------------------------------------------------
     * ShowMatchingChar
     *-------------------------------------------------------------------
     */

    public final class ShowMatchingChar extends AbstractAction
	implements Highlighter.HighlightPainter
    {
	/**
	 * The bracket pair this action matches: it inserts closeChar and then searches backward for
	 * its openChar.
	 */
	private char openChar;
	private char closeChar;

	public ShowMatchingChar(char openChar, char closeChar)
	{
	    super();
	    this.openChar = openChar;
	    this.closeChar = closeChar;
	}

	/**
	 * Reads the text before the caret, inserts the closing character, then scans backward keeping
	 * a nesting count. For example, with "(a+(b)" before the caret and ')' typed, the inner ')'
	 * raises the count to 2, the inner '(' lowers it to 1, and the '(' at index 0 lowers it to 0,
	 * so position 0 is highlighted.
	 */
	public void actionPerformed(ActionEvent evt)
	{
	    Document doc = formulaText.getDocument();
	    int caretPos = formulaText.getCaretPosition();

	    // Find the unclosed openChar preceding the caret.

	    String before = null;

	    try {
		before = doc.getText(0, caretPos);
		// The closing character is inserted here whether or not a match exists, because this
		// binding replaces the default handling of the key.
		doc.insertString(caretPos, Character.toString(closeChar),
				 null);
	    } catch (BadLocationException e) {
	    }

	    int matchingOpenCharPos = -1;

	    int count = 1;
	    for (int i = before.length()-1; i >= 0; --i) {
		char b = before.charAt(i);
		if (b ==  closeChar) {
		    ++count;
		} else if (b == openChar) {
		    if (--count == 0) {
			matchingOpenCharPos = i;
			break;
		    }
		}
	    }

	    // A beep signals that no unclosed opening character precedes the caret.
	    if (matchingOpenCharPos < 0) {
		getToolkit().beep();
	    } else {
		Highlighter highlighter = formulaText.getHighlighter();

		Object tag = null;
		try {
		    tag = highlighter.addHighlight(matchingOpenCharPos,
					matchingOpenCharPos+1, this);
		} catch (BadLocationException e) {
		}

		final Object finalTag = tag;

		// Remove the highlight after half a second.

		Timer timer = new Timer(500, new ActionListener() {
		    public void actionPerformed(ActionEvent evt)
		    {
			highlighter.removeHighlight(finalTag);
		    }
		});

		timer.setRepeats(false);
		timer.start();
	    }
	}

	/**
	 * Paints the highlight as a pink rectangle covering the view rectangles of both offsets.
	 */
	public void paint(Graphics g, int offset0, int offset1,
			  Shape bounds, JTextComponent c)
	{
	    Rectangle r = null;
	    try {
		r = c.modelToView(offset0);
		r.add(c.modelToView(offset1));
	    } catch (BadLocationException e) {
	    }

	    g.setColor(Color.pink);
	    g.fillRect(r.x, r.y, r.width, r.height);
	}
    }

    /*-------------------------------------------------------------------
     * Editor
     *-------------------------------------------------------------------
     */

    private void initEditor(String piData)
    {
	// piData is split into five parts: formula, locale, format, disabled flag and attribute. Each
	// part is parsed separately, and parse errors are ignored, so one bad part still lets the
	// others load.
	ParsedPIData parsed = new ParsedPIData();

	String[] parts = new String[5];
	if (piData != null) {
	    try {
		ParsedPIData.splitData(piData, parts);
	    } catch (IllegalArgumentException e) {
	    }
	}

	// formula

	if (parts[0] != null) {
	    try {
		parsed.formula =
		    ParsedPIData.parseFormula(parts[0]);
	    } catch (IllegalArgumentException e) {
	    }
	}

	// locale

	if (parts[1] != null) {
	    // The locale is parsed before the format because parseFormat takes parsed.locale as an
	    // argument.
	    try {
		parsed.locale =
		    ParsedPIData.parseLocale(parts[1]);
	    } catch (IllegalArgumentException e) {
	    }
	}

	// format

	if (parts[2] != null) {
	    // parseFormat fills slot 0 with the prefix, slot 1 with the Format and slot 2 with the
	    // suffix.
	    Object[] formatAffixes = new Object[3];
	    try {
		ParsedPIData.parseFormat(
		    parts[2], formatAffixes,
		    parsed.locale, parentElement);
	    } catch (IllegalArgumentException e) {
	    }

	    parsed.formatPrefix = (String) formatAffixes[0];
	    parsed.format = (Format) formatAffixes[1];
	    parsed.formatSuffix = (String) formatAffixes[2];
	}

	// disabled

	if (parts[3] != null) {
	    parsed.disabled =
		ParsedPIData.parseDisabled(parts[3]);
	}

	// attribute

	if (parts[4] != null) {
	    try {
		parsed.attributeName =
		    ParsedPIData.parseAttributeName(
			parts[4], parentElement);
	    } catch (IllegalArgumentException e) {
	    }
	}

	// When the formula part is missing, the area starts with "=" and the caret after it. When the
	// part is present but unparsable, its raw text is shown so the user can correct it.
	if (parsed.formula == null) {
	    if (parts[0] == null) {
		formulaText.setText("=");
		formulaText.setCaretPosition(1);
	    } else {
		formulaText.setText(parts[0]);
		formulaText.moveCaretPosition(0);
	    }
	} else {
	    // A parsed formula is redisplayed through toString with cellRefBase, so cell references
	    // are rendered relative to the cell being edited.
	    formulaText.setText(parsed.formula.toString(true, cellRefBase));
	    formulaText.setCaretPosition(0);
	}

	formulaText.scrollRectToVisible(new Rectangle(0, 0, 10, 10));

	// The format controls are switched on when at least one of prefix, pattern or suffix was
	// stored.
	if (parsed.format == null && parsed.formatPrefix == null &&
	    parsed.formatSuffix == null) {
	    formatToggle.setSelected(false);
	    formatPrefixText.setText("");
	    formatText.setText("");
	    localeCombo.setSelectedIndex(0);
	    formatSuffixText.setText("");
	} else {
	    formatToggle.setSelected(true);

	    formatPrefixText.setText(parsed.formatPrefix == null ? "" : 
				     parsed.formatPrefix);

	    formatText.setText(parsed.format == null ? "" :
			       FormatUtil.getPattern(parsed.format));

	    if (parsed.locale != null) {
		String label = FormatUtil.toLabel(parsed.locale);
		// Selects the entry whose label FormatUtil.toLabel produces, which is the same function
		// that built the combo's labels.
		localeCombo.setSelectedItem(label);
	    } else {
		localeCombo.setSelectedIndex(0);
	    }

	    formatSuffixText.setText(parsed.formatSuffix == null ? "" :
				     parsed.formatSuffix);
	}

	// The combo model must exist before the stored attribute is selected. AttributeItem equality
	// compares Name instances, and DefaultComboBoxModel makes the item the selection even when no
	// entry equals it.
	initAttributes(attributeCombo);

	if (parsed.attributeName != null) {
	    attributeToggle.setSelected(true);
	    AttributeItem item = new AttributeItem(parsed.attributeName);
	    attributeCombo.setSelectedItem(item);
	} else {
	    attributeToggle.setSelected(false);
	    attributeCombo.setSelectedIndex(0);
	}

	disabledToggle.setSelected(parsed.disabled);

	// Brings the enabled state of the attribute and format controls in line with the checkboxes
	// just set.
	toggleAttribute();
	toggleFormat();

	// These buttons start disabled because there is no selection yet; caretUpdate enables them
	// once text is selected.
	evalSelectionButton.setEnabled(false);
	functionHelpButton.setEnabled(false);
    }

    /**
     * Combo entry wrapping an attribute Name; a null name is the "-" entry meaning no attribute.
     * Two items are equal only when they hold the very same Name instance.
     */
    public final class AttributeItem
    {
	public Name attributeName;

	public AttributeItem(Name attributeName)
	{
	    super();
	    this.attributeName = attributeName;
	}

	public boolean equals(Object other)
	{
	    if (other == null || !(other instanceof AttributeItem)) {
		return false;
	    }
	    return (attributeName == ((AttributeItem) other).attributeName);
	}

	public String toString()
	{
	    if (attributeName == null) {
		return "-";
	    }
	    return attributeName.format(true, parentElement);
	}

	/**
	 * Builds an item from the trimmed text, parsed as a Name in the context of parentElement.
	 */
	public AttributeItem valueOf(String text)
	{
	    Name name = Name.parse(text.trim(), true, parentElement);
	    return new AttributeItem(name);
	}
    }

    /**
     * Puts the "-" item first, then the attribute names of the schema type. An IdentityHashMap
     * drops repeated Name instances, and the names are sorted. With no element type, the list
     * holds only "-".
     */
    private void initAttributes(JComboBox attributeCombo)
    {
	DefaultComboBoxModel model = new DefaultComboBoxModel();

	model.addElement(new AttributeItem(null));

	if (elementType != null) {
	    IdentityHashMap names = new IdentityHashMap();
	    Field[] fields = elementType.getAttributeFields();
	    for (int i = 0; i < fields.length; ++i) {
		Name fieldName = fields[i].getFieldName();
		if (fieldName != null) {
		    names.put(fieldName, fieldName);
		}
	    }

	    Name[] names2 = new Name[names.size()];
	    names.values().toArray(names2);
	    if (names2.length > 1) {
		Arrays.sort(names2);
	    }

	    for (int i = 0; i < names2.length; ++i) {
		model.addElement(new AttributeItem(names2[i]));
	    }
	}

	attributeCombo.setModel(model);
    }

    /**
     * Evaluate-selection and function-help are enabled exactly when the selection is non-empty
     * (dot differs from mark). The isEnabled test avoids redundant setEnabled calls on every caret
     * move.
     */
    public void caretUpdate(CaretEvent evt)
    {
	if (evt.getDot() == evt.getMark()) {
	    if (evalSelectionButton.isEnabled()) {
		evalSelectionButton.setEnabled(false);
		functionHelpButton.setEnabled(false);
	    }
	} else {
	    if (!evalSelectionButton.isEnabled()) {
		evalSelectionButton.setEnabled(true);
		functionHelpButton.setEnabled(true);
	    }
	}
    }

    public void ok()
    {
	// Ctrl+Enter reaches ok() directly, so the disabled state of the OK button has to be checked
	// here as well.
	if (!dialogButtons[0].isEnabled()) {
	    return;
	}

	// Checks run in order: formula, attribute choice, format, then the schema. The first failure
	// shows a message or beeps and leaves the dialog open.
	Object[] compileResult = compileFormula(false);
	if (compileResult == null) {
	    return;
	}
	String formulaSource = (String) compileResult[0];
	FormulaNode formula = (FormulaNode) compileResult[1];
	TranslatedFormula translatedFormula =
	    (TranslatedFormula) compileResult[2];

	ParsedPIData parsed = new ParsedPIData();
	parsed.formula = formula;

	// Choosing "set attribute" with the "-" item selected is rejected with a beep.
	if (attributeToggle.isSelected()) {
	    AttributeItem item = (AttributeItem) attributeCombo.getSelectedItem();
	    if (item.attributeName == null) {
		getToolkit().beep();
		attributeCombo.requestFocus();
		return;
	    }
	    parsed.attributeName = item.attributeName;
	}

	Object[] compileFormatResult = compileFormat();
	if (compileFormatResult == null) {
	    return;
	}
	parsed.formatPrefix = (String) compileFormatResult[0];
	parsed.locale = (Locale) compileFormatResult[1];
	parsed.format = (Format) compileFormatResult[2];
	parsed.formatSuffix = (String) compileFormatResult[3];

	parsed.disabled = disabledToggle.isSelected();
	// When a specific schema type is known, the named attribute must be one of its attribute
	// fields. Without an attribute, the element's content type must allow text (DATA, MIXED1,
	// MIXED2 or OTHER).
	if (elementType != null &&
	    !(elementType instanceof AnyElementType)) {
	    if (parsed.attributeName != null) {
		boolean ok = false;

		Field[] fields = elementType.getAttributeFields();
		for (int i = 0; i < fields.length; ++i) {
		    if (parsed.attributeName == fields[i].getFieldName()) {
			ok = true;
			break;
		    }
		}

		if (!ok) {
		    String elementName =
			parentElement.getName().format(false, parentElement);
		    String attributeName =
			parsed.attributeName.format(true, parentElement);
		    Alert.showError(
			this, Msg.msg("FE.notAnAttribute", attributeName,
				      elementName));
		    return;
		}
	    } else {
		boolean ok = false;

		switch (elementType.getElementContentType()) {
		case DATA:
		case MIXED1:
		case MIXED2:
		case OTHER:
		    ok = true;
		    break;
		}

		if (!ok) {
		    String elementName =
			parentElement.getName().format(false, parentElement);
		    Alert.showError(
			this, Msg.msg("FE.cannotContainText", elementName));
		    return;
		}
	    }
	}

	// The PI data is written from the normalized source returned by compileFormula, not from the
	// raw text in the area.
	result = parsed.toString(formulaSource, parentElement);
	setVisible(false);
	dispose();
    }

    /**
     * Returns {normalized source, reparsed FormulaNode, TranslatedFormula}, or null after showing
     * an error and returning focus to the text area.
     */
    private Object[] compileFormula(boolean evalSelection)
    {
	Object[] result = null;

	String formulaSource;
	if (evalSelection) {
	    formulaSource = formulaText.getSelectedText();
	} else {
	    formulaSource = formulaText.getText();
	}

	if (formulaSource != null) {
	    formulaSource = formulaSource.trim();

	    // A selected fragment such as "A1+2" is given a leading "=" so that it parses as a
	    // formula.
	    if (evalSelection && !formulaSource.startsWith("=")) {
		formulaSource = "=" + formulaSource;
	    }
	}

	// No selection, empty text, or a lone "=" counts as nothing to compile.
	if (formulaSource == null || "=".equals(formulaSource)) {
	    Alert.showError(this, Msg.msg("FE.nothingToCompile"));
	    formulaText.requestFocus();
	    return result;
	}

	FormulaNode formula = null;
	String syntaxError = null;
	int line = -1;
	int column = -1;
	try {
	    formula = Parser.parse(formulaSource);
	} catch (ParseException e) {
	    line = ParserUtil.getLine(e);
	    column = ParserUtil.getColumn(e);
	    syntaxError = Msg.msg("FE.syntaxError", e.getMessage());
	} catch (TokenMgrError e) {
	    // Is this one really ever thrown ?
	    syntaxError = Msg.msg("FE.syntaxError", e.getMessage());
	}

	if (syntaxError != null) {
	    Alert.showError(this, syntaxError);
	    if (!evalSelection && line > 0) {
		try {
		    int offset = formulaText.getLineStartOffset(line-1);
		    if (column > 0) {
			offset += column-1;
		    }
		    formulaText.setCaretPosition(offset);
		} catch (BadLocationException e) {
		}
	    }
	    formulaText.requestFocus();
	    return result;
	}

	// The check state exists only for the duration of formula.check and is dropped afterward.
	idMaps = new ExprContextImpl();
	localVariables = new HashSet<String>();
	String checkError = (String) formula.check(this);
	idMaps = null;
	localVariables = null;

	if (checkError != null) {
	    Alert.showError(this, checkError);
	    formulaText.requestFocus();
	    return result;
	}

	Object dummy = null;

	String formulaSource2;
	FormulaNode formula2;
	TranslatedFormula translatedFormula;
	try {
	    // The formula is printed again with false and reparsed, so the stored form is the
	    // normalized one. That form is then translated with the document's extra functions, and
	    // any exception is reported as a translation error.
	    formulaSource2 = formula.toString(false, cellRefBase);
	    formula2 = ParsedPIData.parseFormula(formulaSource2);
	    translatedFormula =
		TranslatedFormula.translate(
		    formula2, parentElement, moreFunctions);
	} catch (Exception e) {
	    Alert.showError(this,
			    Msg.msg("FE.cannotTranslateToXPath",
				    ThrowableUtil.reason(e)));
	    formulaText.requestFocus();
	    return result;
	}

	result = new Object[] { formulaSource2, formula2, translatedFormula };
	return result;
    }

    // ExpressionNode.Checker implementation

    public Object check(ExpressionNode node)
    {
	// Function calls whose names do not begin with "_" must be known, and their argument count
	// must fall within [min, max]. For example, with min 1 and max 3, a call with 0 arguments
	// gives the too-few message.
	if (node instanceof FunctionCallNode) {
	    FunctionCallNode fc = (FunctionCallNode) node;

	    if (!fc.name.startsWith("_")) {
		FormulaFunction formulaFunction = getFunction(fc.name);
		if (formulaFunction == null) {
		    return Msg.msg("FE.unknownFunction", fc.name);
		}

		int n = fc.arguments.length;

		int min = formulaFunction.getMinParameterCount();
		if (n < min) {
		    return Msg.msg("FE.tooFewArgs", fc.name, new Integer(n),
				   new Integer(min));
		}

		int max = formulaFunction.getMaxParameterCount();
		if (n > max) {
		    return Msg.msg("FE.tooManyArgs", fc.name, new Integer(n),
				   new Integer(max));
		}
	    }
	} else if (node instanceof CellsReferenceNode) {
	    CellsReferenceNode crn = (CellsReferenceNode) node;

	    // Inside a table, offset references must not reach before row 1 or column 1 of the table.
	    if (cellRefBase != null) {
		if (!checkOffset(crn.ref1, cellRefBase) ||
		    (crn.ref2 != null && !checkOffset(crn.ref2, cellRefBase))) {
		    return Msg.msg(
			"FE.negativeRowColumn", crn.spec,
			cellRefBase.toString());
		}
	    } else {
		// Outside a table, a reference needs a table ID that resolves to an element inside a
		// table, and both ends must be absolute.
		if (crn.tableID == null) {
		    return Msg.msg("cellRefOutsideATable", crn.spec);
		}

		Element elem = null;
		try {
		    elem = (Element) idMaps.findElementWithId(
			parentElement, crn.tableID);
		} catch (EvalException e) {
		}

		if (elem == null) {
		    return "\"" + crn.tableID + "\"!"+ crn.spec + ":\n" +
			Msg.msg("unknownId", crn.tableID);
		} else if (TableBodyVP.findTable(elem) == null) {
		    return "\"" + crn.tableID + "\"!"+ crn.spec + ":\n" +
			Msg.msg("notATable", crn.tableID);
		} else if (!crn.ref1.isAbsolute() ||
			   (crn.ref2 != null && !crn.ref2.isAbsolute())) {
		    return Msg.msg("cellRefOutsideATable", crn.spec);
		}
	    }
	} else if (node instanceof AssignNode) {
	    AssignNode an = (AssignNode) node;
	    localVariables.add(an.variable);
	} else if (node instanceof VariableReferenceNode) {
	    VariableReferenceNode vrn = (VariableReferenceNode) node;
	    if (!localVariables.contains(vrn.name)) {
		return Msg.msg("FE.unknownVariable", vrn.name);
	    }
	}

	return null;
    }

    /**
     * Rows and columns count from 1, and only offset coordinates are tested. For example, base row
     * 3 with a row offset of -3 gives 0, which is below 1, so the check fails.
     */
    private static final boolean checkOffset(CellRef ref, CellRef base)
    {
	if (ref.rowType == CellRef.Type.OFFSET && base.row+ref.row < 1) {
	    return false;
	}

	if (ref.columnType == CellRef.Type.OFFSET && base.column+ref.column < 1) {
	    return false;
	}

	return true;
    }

    /**
     * Returns {prefix, locale, format, suffix}, all null when the format checkbox is off. Returns
     * null after an error or after a beep when all three fields are blank.
     */
    private Object[] compileFormat()
    {
	String formatPrefix = null;
	Locale locale = null;
	Format format = null;
	String formatSuffix = null;

	if (formatToggle.isSelected()) {
	    formatPrefix = formatPrefixText.getText();
	    if (formatPrefix.trim().length() == 0) {
		formatPrefix = null;
	    }

	    String formatSource = formatText.getText();
	    if (formatSource.trim().length() == 0) {
		formatSource = null;
	    }

	    formatSuffix = formatSuffixText.getText();
	    if (formatSuffix.trim().length() == 0) {
		formatSuffix = null;
	    }

	    if (formatPrefix == null && formatSource == null &&
		formatSuffix == null) {
		getToolkit().beep();
		formatText.requestFocus();
		return null;
	    }

	    String localeLabel = (String) localeCombo.getSelectedItem();
	    // The "-" entry means no locale.
	    if ("-".equals(localeLabel)) {
		locale = null;
	    } else {
		locale = FormatUtil.getLocale(localeLabel);
	    }

	    if (formatSource != null) {
		try {
		    format = FormatUtil.getFormat(
			FormatUtil.FormatType.UNKNOWN, formatSource,
			locale, parentElement);
		} catch (IllegalArgumentException e) {
		    Alert.showError(
			this,
			Msg.msg("FE.invalidFormat", formatSource,
				ThrowableUtil.reason(e)));
		    formatText.requestFocus();
		    return null;
		}
	    } else {
		// When only a prefix or suffix is given, MessageFormat("{0}") inserts the value unchanged
		// between them.
		format =  new MessageFormat("{0}");
	    }
	}

	return new Object[] { formatPrefix, locale, format, formatSuffix };
    }

    public void cancel()
    {
        // A null result makes editFormula return null.
        result = null;
	setVisible(false);
	dispose();
    }

    public void eval()
    {
	evaluate(false);
    }

    public void evalSelection()
    {
	evaluate(true);
    }

    /**
     * Evaluating a selection ignores the format settings. A full evaluation also shows the
     * formatted value whenever any format part is set. Evaluation runs against parentElement with
     * a fresh EvalContext.
     */
    private void evaluate(boolean evalSelection)
    {
	Object[] compileResult = compileFormula(evalSelection);
	if (compileResult == null) {
	    return;
	}
	TranslatedFormula formula = (TranslatedFormula) compileResult[2];

	String formatPrefix = null;
	Locale locale = null;
	Format format = null;
	String formatSuffix = null;

	if (!evalSelection) {
	    Object[] compileFormatResult = compileFormat();
	    if (compileFormatResult == null) {
		return;
	    }

	    formatPrefix = (String) compileFormatResult[0];
	    locale = (Locale) compileFormatResult[1];
	    format = (Format) compileFormatResult[2];
	    formatSuffix = (String) compileFormatResult[3];
	}

	Variant result = null;
	String evaluatedValue = null;
	String formattedValue = null;

	EvalContext context = new EvalContext();
	try {
	    result = formula.eval(parentElement, context);
	    evaluatedValue = result.convertToString();

	    if (!evalSelection) {
		if (formatPrefix != null || format != null ||
		    formatSuffix != null) {
		    formattedValue =
			FormatUtil.format(formatPrefix, format, formatSuffix,
					  result);
		}
	    }
	} catch (EvalException e) {
	    Alert.showError(this,
			    Msg.msg("FE.cannotEvaluate", e.getMessage()));
	    formulaText.requestFocus();
	    return;
	}

	StringBuilder buffer = new StringBuilder();
	buffer.append(Msg.msg("FE.result"));
	buffer.append('\n');
	buffer.append(evaluatedValue);

	if (formattedValue != null) {
	    buffer.append("\n\n");
	    buffer.append(Msg.msg("FE.formattedResult"));
	    buffer.append('\n');
	    buffer.append(formattedValue);
	}

	Alert.showInfo(this, buffer.toString());
	formulaText.requestFocus();
    }

    /**
     * Looks up the trimmed, lowercased selected text as a function name and, when found, shows it
     * in the browser tab; otherwise it beeps.
     */
    public void functionHelp()
    {
	String selectedText = formulaText.getSelectedText();
	if (selectedText == null) {
	    return;
	}

	selectedText = selectedText.trim().toLowerCase();
	if (!go(selectedText)) {
	    getToolkit().beep();
	} else {
	    tabs.setSelectedIndex(1);
	}
    }

    public void toggleAttribute()
    {
	boolean selected = attributeToggle.isSelected();
	attributeCombo.setEnabled(selected);
    }

    public void toggleFormat()
    {
	boolean selected = formatToggle.isSelected();
	formatPrefixText.setEnabled(selected);
	formatText.setEnabled(selected);
	formatMenuButton.setEnabled(selected);
	localeCombo.setEnabled(selected);
	formatSuffixText.setEnabled(selected);
    }

    /**
     * Builds the pattern popup on first use. Each "-" entry clears the pattern field. Showing the
     * popup at x = -formatMenuWidth places its right edge at the button's left edge, just below
     * the button.
     */
    public void mousePressed(MouseEvent evt)
    {
	JButton button = (JButton) evt.getSource();
	if (!button.isEnabled()) {
	    return;
	}

	if (formatMenu == null) {
	    formatMenu = new JPopupMenu();

	    String[] formats = {
		"-",
		"0", "0.0", "0.00", "0.000", "0.0000", "0.00000",
		"0.000000", 
		"0.###E0", "00.###E0", "000.###E0", "#,##0.00",
		"-",
		"dd/MM/yyyy",
		"MM/dd/yyyy", "yyyy-MM-dd",
		"HH:mm:ss", "hh:mm:ss a",
		"dd/MM/yyyy HH:mm:ss",
		"MM/dd/yyyy hh:mm:ss a", "yyyy-MM-dd HH:mm:ss"
	    };

	    for (int i = 0; i < formats.length; ++i) {
		formatMenu.add(new FormatMenuAction(formats[i]));
	    }

	    formatMenu.pack();
	    formatMenuWidth = formatMenu.getPreferredSize().width;
	}

	formatMenu.show(button, -formatMenuWidth, button.getHeight());
    }

    public void mouseClicked(MouseEvent evt)
    {
    }

    public void mouseReleased(MouseEvent evt)
    {
    }

    public void mouseEntered(MouseEvent evt)
    {
    }

    public void mouseExited(MouseEvent evt)
    {
    }

    /**
     * Popup entry that copies its pattern into the format field; the "-" entries empty the field
     * instead.
     */
    private final class FormatMenuAction extends AbstractAction
    {
	private String pattern;
	
	public FormatMenuAction(String pattern)
	{
	    super();
	    this.pattern = pattern;
	    putValue(AbstractAction.NAME, pattern);
	}

	public void actionPerformed(ActionEvent evt)
	{
	    if ("-".equals(pattern)) {
		formatText.setText("");
	    } else {
		formatText.setText(pattern);
	    }
	}
    }

    /*-------------------------------------------------------------------
     * Browser
     *-------------------------------------------------------------------
     */

    private JPanel createBrowser()
    {
	JPanel panel = new JPanel(new GridBagLayout());
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.insets.top = 5;
	gbc.insets.left = 5;
	gbc.anchor = GridBagConstraints.WEST;
	gbc.fill = GridBagConstraints.HORIZONTAL;

	String categoryString = Msg.msg("FE.category");
	JLabel categoryLabel = new JLabel(
	    DialogUtil.buttonLabel(categoryString));
	DialogUtil.setDisplayedMnemonic(categoryLabel, categoryString);
	gbc.gridx = 0;
	gbc.gridy = 0;
	panel.add(categoryLabel, gbc);

	categoryCombo = new JComboBox();
	categoryCombo.setActionCommand("selectCategory");
	categoryCombo.addActionListener(this);
	gbc.gridy++;
	gbc.insets.top = 1;
	panel.add(categoryCombo, gbc);
	categoryLabel.setLabelFor(categoryCombo);

	functionList = new JList();
	functionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	// The prototype value fixes the list cells at the width of 20 characters.
	functionList.setPrototypeCellValue("xxxxxxxxxxxxxxxxxxxx");
	functionList.setVisibleRowCount(10);
	functionList.addListSelectionListener(this);
	// Double-clicking a function pastes it, just as the Paste button does.
	functionList.addMouseListener(new MouseAdapter() {
	    public void mouseClicked(MouseEvent evt)
	    {
		if (evt.getClickCount() == 2) {
		    pasteFunction();
		}
	    }
	});
	JScrollPane listScroll = new JScrollPane(functionList);
	gbc.gridy++;
	gbc.insets.top = 5;
	gbc.fill = GridBagConstraints.BOTH;
	gbc.weighty = 1f;
	panel.add(listScroll, gbc);

	String pasteString = Msg.msg("FE.paste");
	pasteButton = new JButton(DialogUtil.buttonLabel(pasteString));
	DialogUtil.setMnemonic(pasteButton, pasteString);
	pasteButton.setActionCommand("pasteFunction");
        pasteButton.addActionListener(this);
	gbc.gridy++;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weighty = 0f;
	gbc.insets.bottom = 5;
	panel.add(pasteButton, gbc);

	docPane = new JEditorPane();
	HTMLEditorKit kit = (HTMLEditorKit)
	    docPane.getEditorKitForContentType("text/html");
	StyleSheet styleSheet = kit.getStyleSheet();
	styleSheet.addRule("body { font-family: sans-serif; "+
			   "font-size: 12pt; }");
	docPane.setEditorKit(kit);
	docPane.setEditable(false);
	docPane.addHyperlinkListener(this);
        int width = docPane.getFontMetrics(docPane.getFont()).charWidth('x');
	JScrollPane docScroll = new JScrollPane(docPane);
        // The doc pane is sized from the width of 'x'; for example, 7-pixel characters give 427 by
        // 287 pixels.
        docScroll.setPreferredSize(new Dimension(61*width, 41*width));
	gbc.gridx = 1;
	gbc.gridy = 0;
	gbc.gridheight = 4;
	gbc.fill = GridBagConstraints.BOTH;
	gbc.weightx = 1f;
	gbc.weighty = 1f;
	gbc.insets.right = 5;

	panel.add(docScroll, gbc);
	return panel;
    }

    private void initBrowser()
    {
	// Setting the model can fire the combo's action event, so the flag makes selectCategory()
	// ignore it.
	updatingBrowser = true;
	try {
	    categoryCombo.setModel(
		new DefaultComboBoxModel(getCategories()));
	} finally {
	    updatingBrowser = false;
	}

	// The browser opens on the "all" category with its first function selected.
	String category = Msg.msg("FE.all");
	selectCategory(category);
	selectFunction(0);
    }

    /**
     * Only selections made by the user reach showDoc here; selectFunction shows the doc itself
     * while the flag is set.
     */
    public void valueChanged(ListSelectionEvent evt)
    {
	if (updatingBrowser) {
	    return;
	}

	FormulaFunction function = getSelectedFunction();
	if (function == null) {
	    return;
	}

	showDoc(function);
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
     * The built-in registry is searched first, so a document function with the same name as a
     * built-in is never returned.
     */
    private FormulaFunction getFunction(String name)
    {
	FormulaFunction function =
	    FormulaFunctions.getRegistry().get(name);
	if (function == null && moreFunctions != null) {
	    function = moreFunctions.get(name);
	}

	return function;
    }

    /**
     * Renders the signature and description as HTML. A parameter ending in "+" is shown as a bold
     * first occurrence followed by ", ... ," and a plain one. "*" gives two plain occurrences and
     * "?" gives one plain occurrence. Any other parameter is shown bold. For example, "value+"
     * gives <b><i>value</i></b>, ... , <i>value</i>. The description is appended as HTML without
     * escaping.
     */
    private void showDoc(FormulaFunction function)
    {
	StringBuilder buffer = new StringBuilder();
	buffer.append("<html><body>\n");

	buffer.append("<b>");
	XMLText.escapeXML(function.getName(), buffer);
	buffer.append("</b>");
	buffer.append('(');

	String[] parameters = function.getParameters();
	for (int i = 0; i < parameters.length; ++i) {
	    String param = parameters[i];

	    if (i > 0) {
		buffer.append(", ");
	    }

	    if (param.endsWith("+")) {
		// <b><i>param</i></b>, ... , <i>param</i>
		param = param.substring(0, param.length()-1);
		appendParam(param, true, buffer);
		buffer.append(", ... , ");
		appendParam(param, false, buffer);
	    } else if (param.endsWith("*")) {
		// <i>param</i>, ... , <i>param</i>
		param = param.substring(0, param.length()-1);
		appendParam(param, false, buffer);
		buffer.append(", ... , ");
		appendParam(param, false, buffer);
	    } else if (param.endsWith("?")) {
		// <i>param</i>
		param = param.substring(0, param.length()-1);
		appendParam(param, false, buffer);
	    } else {
		// <b><i>param</i></b>
		appendParam(param, true, buffer);
	    }
	}

	buffer.append(")\n<hr noshade size=\"2\">\n");

	buffer.append(function.getDescription());

	buffer.append("</body></html>\n");

	try {
	    // read replaces the pane's whole content with the new document.
	    docPane.read(new StringReader(buffer.toString()), null);
	} catch (IOException e) {
	    // Should never happen.

	    System.err.println("Internal error: "+ ThrowableUtil.reason(e));
	    System.err.println("Cannot display this documentation:");
	    System.err.println("----------------------------------------");
	    System.err.println(buffer.toString());
	    System.err.println("----------------------------------------");
	}

	// Not always useful, but at least we are sure that we are not
	// showing the tail part of the doc.
	docPane.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
    }

    private static final void appendParam(String param, boolean bold,
					  StringBuilder buffer)
    {
	if (bold) {
	    buffer.append("<b>");
	}

	buffer.append("<i>");
	XMLText.escapeXML(param, buffer);
	buffer.append("</i>");

	if (bold) {
	    buffer.append("</b>");
	}
    }

    /**
     * Activated links of the form "#name" jump to that function in the browser.
     */
    public void hyperlinkUpdate(HyperlinkEvent evt)
    {
	if (updatingBrowser) {
	    return;
	}

	if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
	    String href = evt.getDescription();
	    if (href.startsWith("#")) {
		String name = href.substring(1);
		go(name);
	    }
	}
    }

    /**
     * Finds the function's category and its position in that category's name list, then selects
     * both. Returns false when the function, the category or the name cannot be found.
     */
    private boolean go(String name)
    {
	FormulaFunction function = getFunction(name);
	if (function == null) {
	    return false;
	}

	String category = function.getCategory();

	String[] names = getCategory(category);
	if (names == null) {
	    return false;
	}

	int idx = StringList.indexOf(names, name);
	if (idx < 0) {
	    // Should never happen.
	    return false;
	}

	selectCategory(category);
	selectFunction(idx);
	return true;
    }

    /**
     * The "all" label selects every name. Returns null whenever the built-in registry has no names
     * for the category, whatever moreFunctions holds. Otherwise any document names are merged in.
     */
    private String[] getCategory(String category)
    {
	FormulaFunctions builtins = FormulaFunctions.getRegistry();
	String[] names2 = null;

	String[] names;
	if (Msg.msg("FE.all").equals(category)) {
	    names = builtins.getFunctions();
	    if (moreFunctions != null) {
		names2 = moreFunctions.getFunctions();
	    }
	} else {
	    names = builtins.getFunctions(category);
	    if (moreFunctions != null) {
		names2 = moreFunctions.getFunctions(category);
	    }
	}

	if (names == null || names.length == 0) {
	    return null;
	}

	if (names2 != null && names2.length > 0) {
	    names = merge(names, names2);
	}

	return names;
    }

    /**
     * Produces the sorted union of both arrays, with duplicate names dropped by the HashSet.
     */
    private static final String[] merge(String[] names1, String[] names2)
    {
	HashSet names = new HashSet();
	for (int i = 0; i < names1.length; ++i) {
	    names.add(names1[i]);
	}
	for (int i = 0; i < names2.length; ++i) {
	    names.add(names2[i]);
	}

	String[] merged = new String[names.size()];
	names.toArray(merged);

	Arrays.sort(merged);

	return merged;
    }

    private String[] getCategories()
    {
	FormulaFunctions builtins = FormulaFunctions.getRegistry();

	String[] categories = builtins.getCategories();
	if (moreFunctions != null) {
	    String[] categories2 = moreFunctions.getCategories();
	    if (categories2 != null) {
		categories = merge(categories, categories2);
	    }
	}

	// The "all" label is placed at index 0, ahead of the merged category names.
	String[] categories3 = new String[1+categories.length];
	categories3[0] = Msg.msg("FE.all");
	System.arraycopy(categories, 0, categories3, 1, categories.length);

	return categories3;
    }

    /**
     * Action handler for the category combo; it shows the chosen category and selects its first
     * function.
     */
    public void selectCategory()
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
     * An unknown or empty category leaves the combo and the list unchanged. The flag suppresses
     * the events fired by the changes made here.
     */
    private void selectCategory(String category)
    {
	String[] names = getCategory(category);
	if (names == null) {
	    return;
	}

	updatingBrowser = true;
	try {
	    categoryCombo.setSelectedItem(category);
	    functionList.setListData(names);
	} finally {
	    updatingBrowser = false;
	}
    }

    /**
     * The flag stops valueChanged from showing the doc a second time while the selection changes.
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

    public void pasteFunction()
    {
	FormulaFunction function = getSelectedFunction();
	if (function == null) {
	    return;
	}

	// Inserts "name()" at the caret. For "sum", the 5 inserted characters move the caret 5 places,
	// and stepping back by 1 puts it between the parentheses when the function takes parameters.
	String text = function.getName() + "()";
	int caretPos = formulaText.getCaretPosition();
	try {
	    formulaText.getDocument().insertString(caretPos, text, null);
	} catch (BadLocationException e) {
	}

	caretPos += text.length();
	if (function.getMaxParameterCount() > 0) {
	    // Position the caret inside the parentheses
	    --caretPos;
	}
	formulaText.setCaretPosition(caretPos);

	tabs.setSelectedIndex(0); // now in the Formula tab
    }
}
