/*
 * Lets the user edit a TreeViewSettings object in a dialog. An HTML preview draws a sample XML
 * document with the current colors and fonts, and each small numbered link in it names the public
 * TreeViewSettings field it controls. Clicking a link reads that field by reflection and loads it
 * into either the font controls or the RGB color controls. apply() builds a new value from those
 * controls, writes it back by reflection only if it differs, and redraws the preview. edit() works
 * on a copy and returns it only when something was changed.
 */
package com.obdelio.xmleditapp.kit.prefsheet;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ColorIcon;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.ThinBorder;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmledit.view.TreeViewSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class TreeViewSettingsEditor extends DialogBase
	implements HyperlinkListener
{
    /**
     * Kept untouched so that reset() can make a fresh copy of it; only editedSettings is ever
     * written to.
     */
    private TreeViewSettings originalSettings;

    /**
     * Working copy that receives every applied change and feeds the preview; edit() returns it
     * when modified is set.
     */
    private TreeViewSettings editedSettings;
    /**
     * Set by setModified, which also enables or disables the reset button; edit() returns null
     * while this is false.
     */
    private boolean modified;

    private HintLabel usageHint;
    private JEditorPane previewPane;

    private JTextField styleNameField;

    /**
     * Items of familyCombo; it may grow when a selected font's family is not in the list.
     */
    private String[] fontFamilies;
    private JComboBox familyCombo;
    private JCheckBox boldToggle;
    private JCheckBox italicToggle;

    private JCheckBox transparentToggle;
    private JSpinner redField;
    private JSpinner greenField;
    private JSpinner blueField;
    private JButton chooseColorButton;

    private JButton applyButton;
    private JButton dismissButton;
    private JButton resetButton;
    private JButton defaultsButton;

    /**
     * Name of the TreeViewSettings field being edited, or null when no style is selected; hover
     * feedback and select() both depend on this null state.
     */
    private String selectedStyleName;
    /**
     * Value of that field as read at selection time (a Font, a Color, or null for a transparent
     * color); apply() compares against it to detect a change.
     */
    private Object selectedStyleValue;

    //--------------------------------------------------------------------

    public TreeViewSettingsEditor(Dialog parentDialog, String title) {
	super(parentDialog, title, 111);
    }

    public TreeViewSettingsEditor(java.awt.Component parentComponent,
				  String title) {
	super(parentComponent, title, 111);
    }

    /**
     * Puts the hint at the top, the scrollable HTML preview in the center and the style editing
     * controls below it. initEditor must run after usageHint exists because it copies the hint's
     * font.
     */
    protected java.awt.Component createForm() {
	JPanel panel = new JPanel(new BorderLayout(2, 2));

	usageHint = new HintLabel(Msg.msg("TVSE.usageHint"));
	panel.add(usageHint, BorderLayout.NORTH);

	previewPane = new JEditorPane();
	// Adds a base body rule to the HTML kit's style sheet, which supplies the fonts the preview
	// template does not set itself.
	HTMLEditorKit htmlKit = (HTMLEditorKit)
	    previewPane.getEditorKitForContentType("text/html");
	StyleSheet styleSheet = htmlKit.getStyleSheet();
	styleSheet.addRule("body { font-family: sans-serif; " +
			   "font-size: 12pt; }");
	previewPane.setEditorKit(htmlKit);
	previewPane.setEditable(false);
	previewPane.addHyperlinkListener(this);

	JScrollPane scrollPane = new JScrollPane(previewPane);
	scrollPane.setPreferredSize(new Dimension(450, 220));
	panel.add(scrollPane, BorderLayout.CENTER);

	JPanel editorForm = new JPanel(new GridBagLayout());
	panel.add(editorForm, BorderLayout.SOUTH);
	initEditor(editorForm);

	return panel;
    }

    /**
     * Lays out reset and defaults on the left, a help button centered between two weighted struts,
     * and a single close button on the right. The action command strings here and in initEditor
     * match the names of the public methods reset, defaults, apply, dismiss, toggleTransparent,
     * chooseColor and close.
     */
    protected java.awt.Component createButtonsPane(int buttonGroupCount,
						   GridBagConstraints gbcons) {
	// Makes the returned pane stretch across the dialog so the weighted struts can push the close
	// button to the right edge.
	gbcons.fill = GridBagConstraints.HORIZONTAL;
	gbcons.weightx = 1.0;

	JPanel buttons = new JPanel(new GridBagLayout());

	int gridx = 0;
	int inter = 5;

	GridBagConstraints cons = new GridBagConstraints();
	cons.insets.top = inter;
	cons.insets.bottom = inter;
	cons.insets.left = inter;

	String label = Msg.msg("TVSE.reset");
	resetButton = new JButton(DialogUtil.buttonLabel(label));
	DialogUtil.setMnemonic(resetButton, label);
	resetButton.setToolTipText(Msg.msg("TVSE.resetToolTip"));
	resetButton.setActionCommand("reset");
	resetButton.addActionListener(this);

	cons.gridx = gridx++;
	cons.gridy = 0;
	cons.anchor = GridBagConstraints.WEST;
	buttons.add(resetButton, cons);

	label = Msg.msg("TVSE.defaults");
	defaultsButton = new JButton(DialogUtil.buttonLabel(label));
	DialogUtil.setMnemonic(defaultsButton, label);
	defaultsButton.setToolTipText(Msg.msg("TVSE.defaultsToolTip"));
	defaultsButton.setActionCommand("defaults");
	defaultsButton.addActionListener(this);

	cons.gridx = gridx++;
	cons.insets.right = 5;
	buttons.add(defaultsButton, cons);

	Component strut = Box.createHorizontalStrut(5);

	cons.gridx = gridx++;
	cons.fill = GridBagConstraints.HORIZONTAL;
	cons.weightx = 1.0;
	// Both struts get weightx 1.0 and the buttons get 0.0, so the extra width is split evenly on
	// either side of the help button.
	buttons.add(strut, cons);

	// Help button

	helpButton = new JButton();
	DialogUtil.setHelpText(helpButton);

	cons.gridx = gridx++;
	cons.fill = GridBagConstraints.NONE;
	cons.weightx = 0.0;
	cons.anchor = GridBagConstraints.CENTER;
	buttons.add(helpButton, cons);

	setHelpId(null);

	// Align the close button to the right

	strut = Box.createHorizontalStrut(5);

	cons.gridx = gridx++;
	cons.fill = GridBagConstraints.HORIZONTAL;
	cons.weightx = 1.0;
	buttons.add(strut, cons);

	// One close button only; there is no OK/Cancel pair because changes are applied style by
	// style.
	dialogButtons = new JButton[1];

	dialogButtons[0] = new JButton();
	DialogUtil.setCloseText(dialogButtons[0]);
	dialogButtons[0].setActionCommand("close");
	dialogButtons[0].addActionListener(this);

	cons.gridx = gridx++;
	cons.fill = GridBagConstraints.NONE;
	cons.weightx = 0.0;
	cons.anchor = GridBagConstraints.EAST;
	buttons.add(dialogButtons[0], cons);

	return buttons;
    }

    /**
     * Builds three grid rows: the style name, the font panel, and the color panel. The apply and
     * dismiss icon buttons span rows 1 and 2 to the right of both panels. Every control here stays
     * disabled until select() enables the ones that fit the chosen style, after edit() has called
     * dismiss().
     */
    private void initEditor(JPanel panel) {
	GridBagConstraints cons = new GridBagConstraints();
	cons.anchor = GridBagConstraints.NORTHWEST;

	// Row 0
	// -----
	styleNameField = new JTextField(30);
	styleNameField.setEditable(false);// makes it "read-only"
	styleNameField.setFocusable(false);

	// We want this field to look like a HintLabel, not like a text
	// field.

	styleNameField.setFont(usageHint.getFont());
	styleNameField.setBorder(new ThinBorder(panel.getBackground(), false));

	cons.gridx = 0;
	cons.gridy = 0;
	cons.gridwidth = 3;
	cons.fill = GridBagConstraints.HORIZONTAL;
	cons.weightx = 1.0;
	panel.add(styleNameField, cons);

	// Row 1
	// -----
	JPanel fontPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
	fontPanel.setBorder(BorderFactory.createCompoundBorder(
			    BorderFactory.createTitledBorder((Border)null),
			    BorderFactory.createEmptyBorder(5, 5, 5, 5)));

	cons.gridy++;
	cons.gridwidth = 1;
	cons.insets.top = 5;
	// fill and weightx are still HORIZONTAL and 1.0 from row 0, so the font panel stretches to the
	// width of the color panel below it.
	panel.add(fontPanel, cons);

	fontFamilies = AWTUtil.getFontFamilies();

	familyCombo = new JComboBox(fontFamilies);
	familyCombo.setEditable(false);
	fontPanel.add(familyCombo);

	boldToggle = new JCheckBox(Msg.msg("TVSE.bold"));
	fontPanel.add(boldToggle);

	italicToggle = new JCheckBox(Msg.msg("TVSE.italic"));
	fontPanel.add(italicToggle);

	Icon okImage = new ImageIcon(TreeViewSettingsEditor.class.
				     getResource("ok.png"));
	applyButton = new JButton(okImage);
	DialogUtil.setIconic(applyButton);
	applyButton.setToolTipText(Msg.msg("TVSE.applyToolTip"));
	applyButton.setActionCommand("apply");
	applyButton.addActionListener(this);

	cons.gridx++;
	// gridheight 2 lets apply and dismiss sit beside both the font row and the color row.
	cons.gridheight = 2;
	cons.insets.left = 20;

	cons.fill = GridBagConstraints.NONE;
	cons.weightx = 0.0;
	panel.add(applyButton, cons);

	Icon cancelImage = new ImageIcon(TreeViewSettingsEditor.class.
					 getResource("cancel.png"));
	dismissButton = new JButton(cancelImage);
	DialogUtil.setIconic(dismissButton);
	dismissButton.setToolTipText(Msg.msg("TVSE.dismissToolTip"));
	dismissButton.setActionCommand("dismiss");
	dismissButton.addActionListener(this);

	cons.gridx++;
	cons.insets.left = 5;
	panel.add(dismissButton, cons);

	// Row 2
	// -----
	JPanel colorPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
	colorPanel.setBorder(BorderFactory.createCompoundBorder(
			     BorderFactory.createTitledBorder((Border)null),
			     BorderFactory.createEmptyBorder(5, 5, 5, 5)));

	cons.gridx = 0;
	cons.gridy++;
	cons.gridheight = 1;
	cons.insets.left = 0;

	cons.fill = GridBagConstraints.HORIZONTAL;
	cons.weightx = 1.0;
	panel.add(colorPanel, cons);

	transparentToggle = new JCheckBox(Msg.msg("TVSE.transparent"));
	transparentToggle.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
	transparentToggle.setActionCommand("toggleTransparent");
	transparentToggle.addActionListener(this);
	colorPanel.add(transparentToggle);

	colorPanel.add(new JLabel(Msg.msg("TVSE.red")));

	// Each spinner is limited to 0 through 255, so apply() can always build a Color from their
	// values.
	redField = new JSpinner(new SpinnerNumberModel(0, 0, 255, 1));
	colorPanel.add(redField);

	colorPanel.add(new JLabel(Msg.msg("TVSE.green")));

	greenField = new JSpinner(new SpinnerNumberModel(0, 0, 255, 1));
	colorPanel.add(greenField);

	colorPanel.add(new JLabel(Msg.msg("TVSE.blue")));

	blueField = new JSpinner(new SpinnerNumberModel(0, 0, 255, 1));
	colorPanel.add(blueField);

	Icon colorImage = new ColorIcon(32, 16);
	chooseColorButton = new JButton(colorImage);
	DialogUtil.setIconic(chooseColorButton);
	chooseColorButton.setToolTipText(Msg.msg("TVSE.chooseColorToolTip"));
	chooseColorButton.setActionCommand("chooseColor");
	chooseColorButton.addActionListener(this);
	colorPanel.add(chooseColorButton);
    }

    //--------------------------------------------------------------------

    public void hyperlinkUpdate(HyperlinkEvent event) {
	HyperlinkEvent.EventType eventType = event.getEventType();
	String styleName = event.getDescription();

	if (eventType == HyperlinkEvent.EventType.ENTERED) {
	    if (selectedStyleName == null)
		styleNameField.setText(Msg.msg("TVSE." + styleName));
	}
	else if (eventType == HyperlinkEvent.EventType.EXITED) {
	    if (selectedStyleName == null)
		styleNameField.setText("");
	}
	else if (eventType == HyperlinkEvent.EventType.ACTIVATED) {
	    // A click first applies the style that is currently selected, if any. If that fails, for
	    // example when a transparent value is not allowed, the old selection stays and the click
	    // is ignored.
	    if (autoApply())
		select(styleName);
	}
    }

    //--------------------------------------------------------------------

    private void select(String styleName) {
	assert selectedStyleName == null;

	try {
	    selectedStyleValue = getField(editedSettings, styleName);
	}
	catch (Exception ignored) {
	    ignored.printStackTrace();
	    return;
	}

	selectedStyleName = styleName;

	styleNameField.setText(Msg.msg("TVSE." + styleName));

	if (selectedStyleValue instanceof Font) {
	    Font font = (Font) selectedStyleValue;

	    familyCombo.setEnabled(true);
	    boldToggle.setEnabled(true);
	    italicToggle.setEnabled(true);

	    String family = font.getFamily();

	    // A family that is not installed is added and the list is re-sorted, so setSelectedItem
	    // can match it. Without this the combo would keep index 0 and apply() would quietly
	    // replace the family.
	    if (!StringList.contains(fontFamilies, family)) {
		fontFamilies = StringList.append(fontFamilies, family);
		Arrays.sort(fontFamilies);

		familyCombo.setModel(new DefaultComboBoxModel(fontFamilies));
	    }

	    familyCombo.setSelectedItem(family);
	    boldToggle.setSelected(font.isBold());
	    italicToggle.setSelected(font.isItalic());
	}
	else {
	    // Any value that is not a Font is treated as a Color; a null field means transparent, so
	    // the checkbox starts checked.
	    Color color = (Color) selectedStyleValue;

	    transparentToggle.setEnabled(true);
	    transparentToggle.setSelected(color == null);
	    // Called directly because setSelected does not fire the checkbox's action, and the
	    // spinners must match its state.
	    toggleTransparent();

	    if (color != null) {
		redField.setValue(new Integer(color.getRed()));
		greenField.setValue(new Integer(color.getGreen()));
		blueField.setValue(new Integer(color.getBlue()));
		chooseColorButton.setForeground(color);
	    }
	}

	applyButton.setEnabled(true);
	dismissButton.setEnabled(true);
    }

    /**
     * Both helpers reach only public fields of TreeViewSettings by name; a wrong name or type
     * shows up as an exception for the caller to handle.
     */
    private static final Object getField(TreeViewSettings object,
					 String fieldName) throws Exception {
	return TreeViewSettings.class.getField(fieldName).get(object);
    }

    private static final void setField(TreeViewSettings object, String fieldName,
				       Object fieldValue) throws Exception {
	TreeViewSettings.class.getField(fieldName).set(object, fieldValue);
    }

    //--------------------------------------------------------------------

    public void toggleTransparent() {
	boolean transparent = !transparentToggle.isSelected();

	redField.setEnabled(transparent);
	greenField.setEnabled(transparent);
	blueField.setEnabled(transparent);
	chooseColorButton.setEnabled(transparent);
    }

    /**
     * Opens a color chooser that starts from the button's foreground, the color last loaded or
     * picked. Cancelling returns null and leaves everything unchanged. A tooltip such as "Pick..."
     * becomes the title "Pick".
     */
    public void chooseColor() {
	String title = Msg.msg("TVSE.chooseColorToolTip");

	if (title.endsWith("...")) {
	    // remove ellipsis
	    title = title.substring(0, title.length() - 3);
	}

	Color color = JColorChooser.showDialog(AWTUtil.getDialogAnchor(
					       chooseColorButton), title,
					       chooseColorButton.getForeground());
	if (color != null) {
	    chooseColorButton.setForeground(color);

	    redField.setValue(new Integer(color.getRed()));
	    greenField.setValue(new Integer(color.getGreen()));
	    blueField.setValue(new Integer(color.getBlue()));
	}
    }

    /**
     * Returns true when nothing is selected, so callers can go ahead; otherwise the result depends
     * on whether the current selection applies.
     */
    private boolean autoApply() {
	if (selectedStyleName != null) {
	    if (!apply())
		return false;
	}

	return true;
    }

    /**
     * Builds the new value from the controls. A font keeps its original size and takes the style
     * bits from the checkboxes: bold plus italic gives PLAIN 0 | BOLD 1 | ITALIC 2 = 3. A color
     * comes from the spinners, or is null when transparent. On success the selection is always
     * cleared through dismiss(), even if nothing changed.
     */
    public boolean apply() {
	Object styleValue;

	if (selectedStyleValue instanceof Font) {
	    String family = (String) familyCombo.getSelectedItem();
	    int style = Font.PLAIN;

	    if (boldToggle.isSelected())
		style |= Font.BOLD;
	    if (italicToggle.isSelected())
		style |= Font.ITALIC;

	    Font font = (Font) selectedStyleValue;
	    styleValue = new Font(family, style, font.getSize());
	}
	else {
	    if (transparentToggle.isSelected()) {
		// Color (not Font) styles which accept null (indicating
		// transparency) are "backgroundColor", "readOnlyColor",
		// *BorderColor.

		if (!("backgroundColor".equals(selectedStyleName) ||
		      "readOnlyColor".equals(selectedStyleName) ||
		      selectedStyleName.endsWith("BorderColor"))) {
		    Alert.showError(this, Msg.msg("TVSE.mayNotBeTransparent"));
		    transparentToggle.requestFocus();
		    // Returns before dismiss(), so the selection and its controls stay in place for the
		    // user to correct.
		    return false;
		}

		styleValue = null;
	    }
	    else {
		int red = ((Integer) redField.getValue()).intValue();
		int green = ((Integer) greenField.getValue()).intValue();
		int blue = ((Integer) blueField.getValue()).intValue();

		styleValue = new Color(red, green, blue);
	    }
	}

	// Writing only on a real change keeps modified false when a style is opened and applied with
	// no edits.
	if (!ObjectUtil.equals(styleValue, selectedStyleValue)) {
	    try {
		setField(editedSettings, selectedStyleName, styleValue);
	    }
	    catch (Exception ignored) {
		ignored.printStackTrace();
		// On a reflection failure the selection is kept and the settings are not marked as
		// modified.
		return false;
	    }

	    setModified(true);
	    updatePreview(editedSettings);
	}

	dismiss();

	return true;
    }

    private void setModified(boolean value) {
	modified = value;
 	resetButton.setEnabled(value);
    }

    /**
     * Puts every editing control back into a neutral, disabled state and clears the selection. The
     * callers rely on this: select()'s assert, the hover text, and the fact that only controls
     * enabled by select() become usable.
     */
    public void dismiss() {
	styleNameField.setText("");

	familyCombo.setSelectedIndex(0);
	boldToggle.setSelected(false);
	italicToggle.setSelected(false);

	familyCombo.setEnabled(false);
	boldToggle.setEnabled(false);
	italicToggle.setEnabled(false);

	transparentToggle.setSelected(false);
	Integer ZERO = new Integer(0);
	redField.setValue(ZERO);
	greenField.setValue(ZERO);
	blueField.setValue(ZERO);
	chooseColorButton.setForeground(Color.gray);

	transparentToggle.setEnabled(false);
	redField.setEnabled(false);
	greenField.setEnabled(false);
	blueField.setEnabled(false);
	chooseColorButton.setEnabled(false);

	applyButton.setEnabled(false);
	dismissButton.setEnabled(false);

	selectedStyleName = null;
	selectedStyleValue = null;
    }

    /**
     * Goes back to a fresh copy of the settings passed to edit(), so close() will return null
     * unless something is changed afterwards.
     */
    public void reset() {
	dismiss();

	editedSettings = (TreeViewSettings) originalSettings.copy();
	setModified(false);

	updatePreview(editedSettings);
    }

    /**
     * Marks the settings as modified even when the defaults equal the original, so edit() then
     * returns the default copy.
     */
    public void defaults() {
	dismiss();

	editedSettings = (TreeViewSettings)
	    TreeViewSettings.DEFAULT_SETTINGS.copy();
	setModified(true);

	updatePreview(editedSettings);
    }

    //--------------------------------------------------------------------

    public void close() {
	if (!autoApply())
	    return;

	setVisible(false);
	dispose();
    }

    /**
     * Shows the dialog on a copy of the given settings. It returns after setVisible(true) with the
     * edited copy, or null when nothing was changed. setModified and dismiss touch the buttons and
     * editor controls, so the form and the buttons pane must already have been built.
     */
    public TreeViewSettings edit(TreeViewSettings settings) {
	originalSettings = settings;

	editedSettings = (TreeViewSettings) settings.copy();
	setModified(false);

	updatePreview(editedSettings);
	dismiss();// disable the style editing controls until a style is selected

	pack();
	setLocationRelativeTo(dialogAnchor);
	setVisible(true);

	return modified ? editedSettings : null;
    }

    //--------------------------------------------------------------------
    // Each $name is replaced by substituteStyle. Each link names the
    // TreeViewSettings field it lets the user edit.

    private static final String previewTemplate =

"<html><body style='font-size: 14pt; $backgroundColor;'>\n" + 

"<small><a href='backgroundColor'>[1]</a></small>" + 
"<small><a href='readOnlyColor'>[2]</a></small>\n" + 

"<div style='margin: 10 10;'>\n" + 

"<span style='$markupFont; $markupColor;'>&lt;</span>" + 
"<span style='$markupFont; $elementNameColor;'>element</span>" +
"<small><a href='elementNameColor'>[3]</a></small>" + 

"<span style='$markupFont; $markupColor;'>&nbsp;&nbsp;</span>" + 

"<span style='$markupFont; $attributeNameColor;'>attribute</span>" + 
"<span style='$markupFont; $markupColor;'>=\"</span>" + 
"<span style='$markupFont; $attributeValueColor;'>value</span>" + 
"<span style='$markupFont; $markupColor;'>\"&gt;</span>" + 
"<small><a href='attributeNameColor'>[4]</a></small>" + 
"<small><a href='attributeValueColor'>[5]</a></small>" + 
"<br><br>\n" + 

"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + 
"<span style='$textFont; $textColor;$textBorderColor'>text" + 
	"</span><small><a href='textFont'>[6]</a></small>" + 
	"<small><a href='textColor'>[7]</a></small>" + 
	"<small><a href='textBorderColor'>[8]</a></small><br><br>\n" +

"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + 
"<span style='$verbatimTextFont;$commentColor;'>&lt;!--&nbsp;</span>" + 
"<span style='$verbatimTextFont; $commentColor;$commentBorderColor;'>comment</span>" + 
"<span style='$verbatimTextFont;$commentColor;'>&nbsp;--&gt;</span>" + 
"<small><a href='verbatimTextFont'>[9]</a></small>" + 
"<small><a href='commentColor'>[10]</a></small>" + 
"<small><a href='commentBorderColor'>[11]</a></small><br><br>\n" + 

"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + 
"<span style='$verbatimTextFont; $piColor;'>&lt;?target&nbsp;</span>" + 
"<span style='$verbatimTextFont; $piColor;$piBorderColor;'>processing-instruction</span>" + 
"<span style='$verbatimTextFont; $piColor;'>&nbsp;?&gt;</span>" + 
"<small><a href='piColor'>[12]</a></small>" + 
"<small><a href='piBorderColor'>[13]</a></small><br><br>\n" + 

"<span style='$markupFont; $markupColor;'>&lt;/</span>" + 
"<span style='$markupFont; $elementNameColor;'>element</span>" + 
"<span style='$markupFont; $markupColor;'>&gt;</span>" + 

"<small><a href='markupFont'>[14]</a></small><small><a href='markupColor'>[15]</a></small>\n" + 

"</div>\n</body></html>";

    /**
     * Fills the template with one CSS fragment per placeholder and loads it into the preview. A
     * null background is shown as white. Each null border color falls back to that background, so
     * the highlight behind that sample disappears: with both textBorderColor and backgroundColor
     * null, the text sample gets a white background-color on a white page.
     */
    private void updatePreview(TreeViewSettings settings) {
	String html = previewTemplate;

	Color backgroundColor = settings.backgroundColor;

	if (backgroundColor == null)
	    backgroundColor = Color.white;

	html = substituteStyle(html, "backgroundColor", backgroundColor);
	html = substituteStyle(html, "markupFont", settings.markupFont);
	html = substituteStyle(html, "textFont", settings.textFont);
	html = substituteStyle(html, "verbatimTextFont", settings.verbatimTextFont);
	html = substituteStyle(html, "markupColor", settings.markupColor);
	html = substituteStyle(html, "elementNameColor", settings.elementNameColor);
	html = substituteStyle(html, "attributeNameColor", settings.attributeNameColor);
	html = substituteStyle(html, "attributeValueColor", settings.attributeValueColor);
	html = substituteStyle(html, "textColor", settings.textColor);
	html = substituteStyle(html, "commentColor", settings.commentColor);
	html = substituteStyle(html, "piColor", settings.piColor);

	Color borderColor = settings.textBorderColor;

	if (borderColor == null)
	    borderColor = backgroundColor;

	html = substituteStyle(html, "textBorderColor", borderColor);

	borderColor = settings.commentBorderColor;

	if (borderColor == null)
	    borderColor = backgroundColor;

	html = substituteStyle(html, "commentBorderColor", borderColor);

	borderColor = settings.piBorderColor;

	if (borderColor == null)
	    borderColor = backgroundColor;

	html = substituteStyle(html, "piBorderColor", borderColor);

	try {
	    // Reading from a StringReader over an in-memory string has no real I/O that could fail.
	    previewPane.read(new StringReader(html), null);
	}
	catch (IOException ignored) {
	    // Should never happen.
	}

	// Scrolls back to the top after each reload, so the first links stay in view.
	previewPane.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
    }

    /**
     * Turns a value into a CSS fragment and replaces every "$name" in the template with it.
     * Background colors give "background-color: ", and border colors also map to background-color,
     * which shows the border color as a highlight behind the sample. Other colors give "color: ".
     * Fonts give their family plus bold or italic, with no size. Any other value, null included,
     * leaves the template unchanged. For example, a bold font becomes "font-family: " followed by
     * the quoted family and then "; font-weight: bold".
     */
    private static final String substituteStyle(String style, String name,
					  Object value) {
	StringBuilder buffer = new StringBuilder();

	if (value instanceof Color) {
	    if ("backgroundColor".equals(name) ||
		"readOnlyColor".equals(name)) {
		buffer.append("background-color: ");
	    }
	    else if (name.endsWith("BorderColor")) {
		buffer.append(" background-color: ");
	    }
	    else
		buffer.append("color: ");

	    buffer.append(AWTUtil.toHexString((Color) value));
	}
	else if (value instanceof Font) {
	    Font font = (Font) value;

	    buffer.append("font-family: ");
	    // The family is passed through XMLText.quoteXML before it goes into the style attribute.
	    XMLText.quoteXML(font.getFamily(), buffer);

	    int style_ = font.getStyle();

	    if (style_ != Font.PLAIN) {
		if ((style_ & Font.BOLD) != 0)
		    buffer.append("; font-weight: bold");
		if ((style_ & Font.ITALIC) != 0)
		    buffer.append("; font-style: italic");
	    }
	}

	if (buffer.length() == 0)
	    return style;

	return StringUtil.replaceAll(style, "$" + name, buffer.toString());
    }
}
