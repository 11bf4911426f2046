/*
 * A modal dialog that edits an element's style attribute in two ways: a form tab with toggles for
 * display, text color, text decoration, background color and background pattern, and a source tab
 * holding the raw declarations. editAttributeValue loads the old value into the source area and
 * opens the last used tab. Switching tabs calls stateChanged, which parses the source into the
 * form (sourceToStyles) or writes the form back into the source (stylesToSource). ok syncs the
 * form one last time, flattens the source to a single line and stores it in result. Each button's
 * action command matches the name of a public handler method here.
 */
package com.obdelio.xmleditext.profiling;

import com.obdelio.xmleditapp.profiling.*;
import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ColorIcon;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.util.StringList;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.attribute.SetAttribute;
import com.obdelio.xmledit.cssparser.Scanner;
import com.obdelio.xmledit.styledgadget.StockImage;
import com.obdelio.xmledit.stylesheet.StyleParser;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class StyleEditor extends DialogBase
    implements SetAttribute.Editor, ChangeListener
{
    private final Element editedElement;
    /**
     * Set while editAttributeValue selects the starting tab in code, so stateChanged does not
     * convert during that selection; editAttributeValue calls sourceToStyles itself instead.
     */
    private boolean selectingTab;

    private JTabbedPane tabs;
    private JRadioButton showToggle, hideToggle;
    private JCheckBox colorToggle;
    private JButton colorButton;
    private JCheckBox decorToggle;
    private JComboBox decorCombo;
    private JCheckBox backgroundToggle;
    private JButton backgroundColorButton;
    private JCheckBox patternToggle;
    private JComboBox patternCombo;
    private JButton patternColorButton;
    private JTextArea sourceArea;

    /**
     * Written by ok (the normalized source) or cancel (null) and returned by editAttributeValue
     * once setVisible(true) returns.
     */
    private String result;
    /**
     * Static, so every instance shares it and the next dialog reopens on the tab that was showing
     * when the last one closed.
     */
    private static int lastSelectedTabIndex = 0;

    public StyleEditor(Component anchor, String title, Element editedElement)
    {
	super(anchor, title, true);
	this.editedElement = editedElement;

	initialize(anchor, 90);
    }

    /**
     * Tab 0 is the form and tab 1 is the source; stateChanged, ok and editAttributeValue depend on
     * these indices.
     */
    protected Component createForm()
    {
	tabs = new JTabbedPane();
	tabs.setBorder(DialogUtil.pxEmptyBorder(5, 5, 5, 5));

	JPanel p = new JPanel(new GridBagLayout());
	p.setBorder(DialogUtil.pxEmptyBorder(5, 5, 5, 5));
	String title = Msg.msg("SE.styles");
	tabs.add(DialogUtil.buttonLabel(title), p);
	DialogUtil.setDisplayedMnemonic(tabs, 0, title);

	JPanel card = new JPanel(new BorderLayout());
	card.setBorder(DialogUtil.pxEmptyBorder(5, 5, 5, 5));
	title = Msg.msg("SE.source");
	tabs.add(DialogUtil.buttonLabel(title), card);
	DialogUtil.setDisplayedMnemonic(tabs, 1, title);

	// Registered only after both tabs exist, because adding the first tab selects it and fires a
	// change event; sourceArea is not built until the end of this method.
	tabs.addChangeListener(this);

	// This one constraints object is changed step by step and reused for every add, so each grid
	// and inset value carries over to later components unless it is reset.
	GridBagConstraints c = new GridBagConstraints();
	c.anchor = GridBagConstraints.NORTHWEST;
	c.insets.top = 5;

	JPanel toggles = new JPanel(DialogUtil.pxFlowLayout(
	    FlowLayout.LEFT, 5, 0));
	c.gridx = 0;
	c.gridy = 0;
	c.gridwidth = 4;
	p.add(toggles, DialogUtil.px(c));

	c.insets.left = 5;
	c.insets.right = 5;

	title = Msg.msg("SE.show");
	showToggle = new JRadioButton(DialogUtil.buttonLabel(title));
	DialogUtil.setMnemonic(showToggle, title);
	showToggle.setSelected(true);
	showToggle.addActionListener(this);
	showToggle.setActionCommand("toggleDisplay");
	toggles.add(showToggle);

	title = Msg.msg("SE.hide");
	hideToggle = new JRadioButton(DialogUtil.buttonLabel(title));
	DialogUtil.setMnemonic(hideToggle, title);
	hideToggle.addActionListener(this);
	hideToggle.setActionCommand("toggleDisplay");
	toggles.add(hideToggle);

	// The group keeps show and hide mutually exclusive.
	ButtonGroup group = new ButtonGroup();
	group.add(showToggle);
	group.add(hideToggle);

	title = Msg.msg("SE.textColor");
	colorToggle = new JCheckBox(DialogUtil.buttonLabel(title), true);
	DialogUtil.setMnemonic(colorToggle, title);
	colorToggle.addActionListener(this);
	colorToggle.setActionCommand("toggleColor");
	c.gridy++;
	c.gridwidth = 1;
	c.insets.top = 15;
	c.insets.right = 0;
	p.add(colorToggle, DialogUtil.px(c));

	// Black matches the default sourceToStyles uses when the source has no color.
	colorButton = createColorButton("selectColor", Color.black);
	c.gridx++;
	c.gridwidth = 3;
	c.insets.right = 5;
	p.add(colorButton, DialogUtil.px(c));

	title = Msg.msg("SE.textDecoration");
	decorToggle = new JCheckBox(DialogUtil.buttonLabel(title), true);
	DialogUtil.setMnemonic(decorToggle, title);
	decorToggle.addActionListener(this);
	decorToggle.setActionCommand("toggleDecor");
	c.gridx = 0;
	c.gridy++;
	c.gridwidth = 1;
	c.insets.right = 0;
	p.add(decorToggle, DialogUtil.px(c));

	// The order must match the indices 1 to 3 that sourceToStyles picks for line-through, overline
	// and underline; index 0 has a null value, so stylesToSource writes no text-decoration for it.
	LabeledValue[] values = {
	    new LabeledValue("-", null),
	    new LabeledValue(
		decorLabel("line-through"), "line-through"),
	    new LabeledValue(
		decorLabel("overline"), "overline"),
	    new LabeledValue(
		decorLabel("underline"), "underline") };
	decorCombo = new JComboBox(values);

	c.gridx++;
	c.gridwidth = 3;
	// Spans two rows so the combo lines up beside both the checkbox and the hint below it.
	c.gridheight = 2;
	c.insets.right = 5;
	p.add(decorCombo, DialogUtil.px(c));

	HintLabel note = new HintLabel(Msg.msg("SE.inlinesOnly"));
	c.gridx = 0;
	c.gridy++;
	c.gridwidth = 1;
	c.gridheight = 1;
	c.insets.top = 1;
	c.insets.left = 25;
	c.insets.right = 0;
	p.add(note, DialogUtil.px(c));

	title = Msg.msg("SE.backgroundColor");
	backgroundToggle = new JCheckBox(DialogUtil.buttonLabel(title), true);
	DialogUtil.setMnemonic(backgroundToggle, title);
	backgroundToggle.addActionListener(this);
	backgroundToggle.setActionCommand("toggleBackground");
	c.gridy++;
	c.gridwidth = 1;
	c.insets.top = 15;
	c.insets.left = 5;
	p.add(backgroundToggle, DialogUtil.px(c));

	backgroundColorButton = createColorButton(
	    "selectBackgroundColor", Color.white);
	c.gridx++;
	c.gridwidth = 3;
	c.insets.right = 5;
	p.add(backgroundColorButton, DialogUtil.px(c));

	title = Msg.msg("SE.backgroundPattern");
	patternToggle = new JCheckBox(DialogUtil.buttonLabel(title), true);
	DialogUtil.setMnemonic(patternToggle, title);
	patternToggle.addActionListener(this);
	patternToggle.setActionCommand("togglePattern");
	c.gridx = 0;
	c.gridy++;
	c.gridwidth = 1;
	c.insets.right = 0;
	p.add(patternToggle, DialogUtil.px(c));

	// It gets its renderer and model from updatePatternCombo near the end of this method.
	patternCombo = new JComboBox();

	patternCombo.setBackground(Color.white);
	c.gridx++;
	c.gridheight = 2;
	p.add(patternCombo, DialogUtil.px(c));

	title = Msg.msg("SE.color");
	JLabel label = new JLabel(DialogUtil.buttonLabel(title));
	DialogUtil.setDisplayedMnemonic(label, title);
	c.gridx++;
	c.gridheight = 1;
	c.anchor = GridBagConstraints.WEST;
	p.add(label, DialogUtil.px(c));

	patternColorButton = createColorButton(
	    "selectPatternColor", Color.lightGray);
	c.gridx++;
	c.gridheight = 2;
	c.anchor = GridBagConstraints.NORTHWEST;
	c.insets.right = 5;
	p.add(patternColorButton, DialogUtil.px(c));

	// Lets the label's mnemonic move focus to the pattern color button.
	label.setLabelFor(patternColorButton);

	note = new HintLabel(Msg.msg("SE.blocksOnly"));
	c.gridx = 0;
	c.gridy++;
	c.gridwidth = 1;
	c.gridheight = 1;
	c.insets.top = 1;
	c.insets.left = 25;
	c.insets.right = 0;
	c.insets.bottom = 5;
	p.add(note, DialogUtil.px(c));

	// Light gray matches the pattern color button's starting color.
	updatePatternCombo(Color.lightGray);

	sourceArea = new JTextArea(3, 40);
	Font f = sourceArea.getFont();
	// Keeps the default font size but switches to monospaced for editing declarations.
	Font f2 = new Font("Monospaced", Font.PLAIN, f.getSize());
	sourceArea.setFont(f2);
	card.add(new JScrollPane(sourceArea), BorderLayout.CENTER);

	return tabs;
    }

    /**
     * The chosen color is kept as the button's foreground; selectColor, sourceToStyles and
     * hexColor all read or write it there. Reusing the icon as the disabled icon stops Swing from
     * deriving a grayed version.
     */
    private JButton createColorButton(String action, Color defaultColor)
    {
	ColorIcon icon = new ColorIcon(DialogUtil.pxDimension(40, 20));
	JButton button = new JButton(icon);
	button.setDisabledIcon(icon);
	button.setForeground(defaultColor);
	button.setToolTipText(Msg.msg("SE.selectColor"));
	button.addActionListener(this);
	button.setActionCommand(action);

	return button;
    }

    /**
     * Builds an HTML label whose text shows the decoration itself; for "underline" it is the
     * localized name inside a span styled "text-decoration: underline". The name is XML-escaped so
     * markup characters in messages show as plain text.
     */
    private static String decorLabel(String decoration)
    {
	StringBuilder buf = new StringBuilder("<html><span style=\"");

	buf.append("text-decoration: ");
	buf.append(decoration);
	buf.append("\">");
	XMLText.escapeXML(Msg.msg("SE.decor." + decoration), buf);
	buf.append("</span>");

	return buf.toString();
    }

    /**
     * Index 0, "-", means no pattern. Indices line up with the pattern combo; sourceToStyles maps
     * a name to its index and stylesToSource writes the selected name back.
     */
    private final static String[] PATTERN_NAMES = {
	"-", "hatch1", "hatch2", "hatch3", "hatch4", "hatch5", "hatch6" };

    /**
     * Draws each pattern name as its stock image in one fixed color. The color cannot change, so
     * updatePatternCombo installs a new renderer whenever the pattern color changes.
     */
    private final static class PatternRenderer extends DefaultListCellRenderer
    {
	private final Color patternColor;
	private final Border border;

	public PatternRenderer(Color patternColor)
	{
	    this.patternColor = patternColor;

	    border = BorderFactory.createCompoundBorder(
		DialogUtil.pxLineBorder(getBackground().darker(), 1),
		DialogUtil.pxEmptyBorder(1, 1, 1, 1));
	}

	public Component getListCellRendererComponent(JList list, Object value,
	    int index, boolean selected, boolean hasFocus)
	{
	    super.getListCellRendererComponent(
		list, value, index, selected, hasFocus);

	    // A null value keeps the plain rendering from the superclass.
	    if (value != null && value instanceof String) {
		// Icon, disabled icon and border are cleared because the same renderer component is reused
		// for every cell; otherwise "-" would show the previous cell's pattern.
		if ("-".equals(value)) {
		    setText("-");
		    setIcon(null);
		    setDisabledIcon(null);
		    setBorder(null);
		} else {
		    // Only the image is shown, with no text.
		    setText(null);

		    String pattern = (String)value;
		    IconResource icon = new IconResource(
			StockImage.get(pattern, patternColor, null));
		    setIcon(icon);
		    setDisabledIcon(icon);
		    setBorder(border);
		}
	    }

	    return this;
	}
    }

    // ------------------------------------------------------------------------

    public void toggleDisplay()
    {
	// Hiding disables every other control. Showing runs each section's own toggle handler, so its
	// controls follow its checkbox instead of all being enabled.
	boolean b = showToggle.isSelected();
	colorToggle.setEnabled(b);
	decorToggle.setEnabled(b);
	backgroundToggle.setEnabled(b);
	patternToggle.setEnabled(b);

	if (b) {
	    toggleColor();
	    toggleDecor();
	    toggleBackground();
	    togglePattern();
	} else {
	    colorButton.setEnabled(false);
	    decorCombo.setEnabled(false);
	    backgroundColorButton.setEnabled(false);
	    patternCombo.setEnabled(false);
	    patternColorButton.setEnabled(false);
	}
    }

    public void toggleColor()
    {
	boolean b = colorToggle.isSelected();
	colorButton.setEnabled(b);
    }

    public void selectColor()
    {
	selectColor(colorButton);
    }

    public void toggleDecor()
    {
	boolean b = decorToggle.isSelected();
	decorCombo.setEnabled(b);
    }

    public void toggleBackground()
    {
	boolean b = backgroundToggle.isSelected();
	backgroundColorButton.setEnabled(b);
    }

    public void selectBackgroundColor()
    {
	selectColor(backgroundColorButton);
    }

    public void togglePattern()
    {
	boolean b = patternToggle.isSelected();
	patternCombo.setEnabled(b);
	patternColorButton.setEnabled(b);
    }

    public void selectPatternColor()
    {
	// The combo is rebuilt only when the chooser returns a color, so cancelling leaves the
	// previews as they were.
	Color c = selectColor(patternColorButton);
	if (c != null)
	    updatePatternCombo(c);
    }

    /**
     * Replacing the model clears the selection, so the index is saved first and put back. -1 (no
     * selection yet, as on the first call) becomes 0, "-".
     */
    private void updatePatternCombo(Color patternColor)
    {
	int selectedIndex = patternCombo.getSelectedIndex();

	patternCombo.setRenderer(new PatternRenderer(patternColor));
	patternCombo.setModel(new DefaultComboBoxModel(PATTERN_NAMES));
	patternCombo.setSelectedIndex(selectedIndex < 0 ? 0 : selectedIndex);
    }

    /**
     * Opens the chooser at the button's current color, with the title taken from its tooltip.
     * Returns null on cancel and leaves the button unchanged.
     */
    private Color selectColor(JButton button)
    {
	Color color = JColorChooser.showDialog(
	    this,
	    DialogUtil.dialogTitle(button.getToolTipText()),
	    button.getForeground());
	if (color != null)
	    button.setForeground(color);

	return color;
    }

    // ------------------------------------------------------------------------

    public void stateChanged(ChangeEvent evt)
    {
	if (selectingTab)
	    return;

	// The newly selected tab sets the direction: arriving at the form parses the source, and
	// arriving at the source writes the form into it.
	switch (tabs.getSelectedIndex()) {
	case 0:
	    sourceToStyles();
	    break;
	case 1:
	    stylesToSource();
	    break;
	}
    }

    public void ok()
    {
	lastSelectedTabIndex = tabs.getSelectedIndex();
	// On the form tab the source may be out of date, so the form is written out first; on the
	// source tab the text is taken as typed.
	if (lastSelectedTabIndex == 0)
	    stylesToSource();
	// A space as separator gives one line; "color: red;\ndisplay:none" becomes "color: red;
	// display:none; " and then "color: red; display:none;" after trim.
	result = normalizeSource(sourceArea.getText(), ' ').trim();

	setVisible(false);
	dispose();
    }

    public void cancel()
    {
	lastSelectedTabIndex = tabs.getSelectedIndex();
	// editAttributeValue returns this null when the dialog is cancelled.
	result = null;

	setVisible(false);
	dispose();
    }

    /**
     * The source text has to be set before the tab is selected, because sourceToStyles reads it
     * from sourceArea.
     */
    public String editAttributeValue(String oldValue)
    {
	String normalized;

	if (oldValue == null) {
	    normalized = "";
	} else {
	    // No trim() here.
	    normalized = normalizeSource(oldValue, '\n');
	}
	sourceArea.setText(normalized);
	sourceArea.setCaretPosition(0);

	selectingTab = true;
	tabs.setSelectedIndex(lastSelectedTabIndex);
	if (lastSelectedTabIndex == 0)
	    sourceToStyles();
	selectingTab = false;

	getRootPane().setDefaultButton(dialogButtons[0]);

	pack();
	setLocationRelativeTo(dialogAnchor);
	tabs.requestFocus();

	// Cleared before showing, so a dialog closed without ok returns null.
	result = null;
	setVisible(true);
	return result;
    }

    /**
     * Uses the CSS scanner to split the text at ';' tokens and copies every other lexeme by its
     * offsets into the current declaration. Each non-empty, trimmed declaration is ended with ';'
     * and the given separator, so "a:1;;b:2" with '\n' becomes "a:1;\nb:2;\n". Text made only of
     * separators gives "".
     */
    private static String normalizeSource(String source, char newline)
    {
	source = source.trim();
	Scanner scanner = new Scanner(source);
	int token;
	StringBuilder normalized = new StringBuilder();
	StringBuilder buf = new StringBuilder();

	while ((token = scanner.getNextToken()) != -1) {
	    if (token == ';') {
		String decl = buf.toString().trim();
		if (decl.length() > 0 && !";".equals(decl)) {
		    normalized.append(decl);
		    normalized.append(';');
		    normalized.append(newline);
		}
		buf = new StringBuilder();
	    } else
		buf.append(source, scanner.getLexemeStart(), scanner.getLexemeEnd());
	}

	// End without a trailing semicolon.
	String decl = buf.toString().trim();
	if (decl.length() > 0 && !";".equals(decl)) {
	    normalized.append(decl);
	    normalized.append(';');
	    normalized.append(newline);
	}

	return normalized.toString();
    }

    // Called from the <source> pane to the <styles> pane.
    private void sourceToStyles()
    {
	// Each form section that finds no usable value falls back to its default, with its checkbox
	// cleared.
	StyleSpec spec = new StyleSpec();
	new StyleParser().parse(
	    sourceArea.getText(), editedElement.getBaseURL(), editedElement, spec);

	// .............................................................. display

	Boolean hidden = null;

	StyleValue value = spec.display;
	if (value != null) {
	    if (value.keyword == StyleValue.Keyword.NONE) {
		hidden = Boolean.TRUE;
	    }
	}

	// The form is hidden only by display: none; any other display value, or no display at all,
	// selects show.
	if (hidden == Boolean.TRUE)
	    hideToggle.setSelected(true);
	else
	    showToggle.setSelected(true);

	// ................................................................ color

	Color color = null;

	value = spec.color;
	if (value != null)
	    color = value.color;
	colorToggle.setSelected(color != null);
	colorButton.setForeground(color == null ? Color.black : color);

	// ....................................................... text-decoration

	int selectedIndex = -1;

	value = spec.textDecoration;
	if (value != null && value.keyword != null) {
	    // Keywords other than these three leave -1, which clears the checkbox and selects "-".
	    switch (value.keyword) {
	    case LINE_THROUGH:
		selectedIndex = 1;
		break;
	    case OVERLINE:
		selectedIndex = 2;
		break;
	    case UNDERLINE:
		selectedIndex = 3;
		break;
	    }
	}

	decorToggle.setSelected(selectedIndex >= 0);
	decorCombo.setSelectedIndex(selectedIndex >= 0 ? selectedIndex : 0);

	// .......................................................... background-color

	color = null;

	value = spec.backgroundColor;
	if (value != null)
	    color = value.color;
	backgroundToggle.setSelected(color != null);
	backgroundColorButton.setForeground(color == null ? Color.white : color);

	// ....................................................... background-image

	// icon(<name>[, <color>])

	selectedIndex = -1;
	color = null;

	value = spec.backgroundImage;
    // Only icon(name) or icon(name, color) fill the pattern controls. For example, icon(hatch2,
    // #ff0000) selects index 2 in red, while a three-argument call breaks out with the checkbox
    // cleared and light gray.
    exit:
	if (value != null &&
	    value.type == StyleValue.Type.FUNCTION &&
	    "icon".equals(value.string))
	{
	    StyleValue[] args = value.list;

	    switch (args.length) {
	    case 1:
		break;
	    case 2:
		// If the second argument is not a color this stays null, and light gray is used below.
		color = args[1].color;
		break;
	    default:
		// Ugly property value. Hide it.
		break exit;
	    }

	    String name = args[0].stringValue();
	    if (name != null) {
		selectedIndex = StringList.indexOf(PATTERN_NAMES, name);
	    }
	}

	patternToggle.setSelected(selectedIndex >= 0);
	// The index is set before updatePatternCombo, which keeps it when it rebuilds the model.
	patternCombo.setSelectedIndex(selectedIndex >= 0 ? selectedIndex : 0);

	if (color == null)
	    color = Color.lightGray;
	patternColorButton.setForeground(color);
	updatePatternCombo(color);

	// setSelected in code fires no action events, so enabled states are derived again here from
	// the new toggle values.
	toggleDisplay();
    }

    // Called from the <styles> pane to the <source> pane.
    private void stylesToSource()
    {
	// Removes every property the form owns, including the background shorthand and its other
	// parts, so the form's values replace them rather than being doubled or overridden. Unrelated
	// declarations keep their order, and the form's declarations are added after them.
	StringBuilder buf = removeProperties(sourceArea.getText(),
	    "display",
	    "color", "text-decoration",
	    "background",
	    "background-repeat", "background-attachment", "background-position",
	    "background-color", "background-image");

	// With hide selected, only display: none is written, so the removed color, decoration and
	// background declarations are not put back.
	if (hideToggle.isSelected()) {
	    buf.append("display: none;\n");
	} else {
	    if (colorToggle.isSelected()) {
		buf.append("color: ");
		buf.append(hexColor(colorButton));
		buf.append(";\n");
	    }

	    if (decorToggle.isSelected()) {
		LabeledValue d = (LabeledValue)decorCombo.getSelectedItem();
		if (d != null && d.value != null) {
		    buf.append("text-decoration: ");
		    buf.append(d.value);
		    buf.append(";\n");
		}
	    }

	    if (backgroundToggle.isSelected()) {
		buf.append("background-color: ");
		buf.append(hexColor(backgroundColorButton));
		buf.append(";\n");
	    }

	    if (patternToggle.isSelected()) {
		String p = (String)patternCombo.getSelectedItem();

		// "-" means no pattern, so nothing is written.
		if (p != null && !"-".equals(p)) {
		    buf.append("background-image: icon(");
		    buf.append(p);
		    buf.append(", ");
		    buf.append(hexColor(patternColorButton));
		    buf.append(");\n");
		}
	    }
	}

	sourceArea.setText(buf.toString());
	sourceArea.setCaretPosition(0);
    }

    /**
     * Normalizes the source so every declaration ends with ";\n", then splits on that separator.
     * It keeps each declaration whose trimmed name before the first colon is not listed, plus any
     * that have no name before a colon. For example, "color: red;\nfont-size: 2em;\n" with "color"
     * leaves "font-size: 2em;\n".
     */
    private static StringBuilder removeProperties(String source, String... names)
    {
	StringBuilder buf = new StringBuilder();

	source = normalizeSource(source, '\n');
	if (source.length() > 0) {
	    String[] decls = source.split(Pattern.quote(";\n"));
	    for (String decl : decls) {
		int colon = decl.indexOf(':');
		if (colon <= 0 ||
		    !StringList.contains(names, decl.substring(0, colon).trim()))
		{
		    buf.append(decl);
		    buf.append(";\n");
		}
	    }
	}

	return buf;
    }

    /**
     * Converts the color stored in the button's foreground to text with AWTUtil, for use in the
     * generated source.
     */
    private static String hexColor(JButton button)
    {
	return AWTUtil.toHexString(button.getForeground());
    }
}
