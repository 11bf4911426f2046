/*
 * Shows a TreeViewSettings as an HTML preview in which numbered links name the settings' public
 * fields, and lets the user change one font or colour at a time. edit() works on a copy: clicking
 * a link first applies any pending change, then select() reads the named field by reflection into
 * the font or colour widgets. apply() builds a Font or Color from those widgets, writes it back by
 * reflection, redraws the preview and calls dismiss(), which clears the selection.
 * selectedStyleName and selectedStyleValue are the state these methods share, and select() expects
 * no selection to be active. The buttons register this dialog as their action listener, with
 * commands matching the public method names.
 */
package com.obdelio.xmleditapp.kit.prefsheet;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ColorIcon;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.InfoBorder;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmledit.view.TreeViewSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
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

/**
 * Dialog for editing TreeViewSettings. 
 *
 * @see com.obdelio.xmledit.view.TreeViewSettings
 */
public class TreeViewSettingsEditor extends DialogBase
    implements HyperlinkListener
{
    /**
     * The settings passed to edit(); nothing here changes them, and reset() copies them again to
     * discard edits.
     */
    private TreeViewSettings originalSettings;
    /**
     * Working copy that apply() changes through reflection; edit() returns it only when modified
     * is set.
     */
    private TreeViewSettings editedSettings;
    /**
     * Set when apply() changes a field or defaults() loads the defaults; it drives the reset
     * button and what edit() returns.
     */
    private boolean modified;

    /**
     * Its font is reused for styleNameField, so it must exist before initEditor() runs.
     */
    private HintLabel usageHint;

    /**
     * Read-only HTML view rebuilt by updatePreview(); its links carry field names in their href.
     */
    private JEditorPane previewPane;

    /**
     * Shows the localized name of the hovered style, or of the selected style while one is being
     * edited.
     */
    private JTextField styleNameField;

    // For editing a Font

    private String[] fontFamilies;
    /**
     * Its model is fontFamilies, which select() may replace with a longer sorted array.
     */
    private JComboBox familyCombo;
    private JCheckBox boldToggle;
    private JCheckBox italicToggle;

    // For editing a Color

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
     * Name of the public TreeViewSettings field being edited, or null when nothing is selected;
     * hover events only change styleNameField while it is null.
     */
    private String selectedStyleName;
    /**
     * Also null when nothing is selected; apply() tells fonts from colours with instanceof, so a
     * null value takes the colour branch.
     */
    private Object selectedStyleValue; // null if style is transparent

    /**
     * Creates a new TreeViewSettingsEditor.
     *
     * @param parent Parent component in charge of positioning this dialog.
     * @param title Title of this dialog.
     */
    public TreeViewSettingsEditor(Component parent, String title)
    {
        super(parent, title, 111);
    }

    /**
     * Lays out the hint at the top, the scrolling preview in the centre and the style editor at
     * the bottom.
     */
    protected Component createForm()
    {  
        JPanel page = new JPanel(DialogUtil.pxBorderLayout(2, 2));

        String usage = Msg.msg("TVSE.usageHint");
        usageHint = new HintLabel(usage);
        page.add(usageHint, BorderLayout.NORTH);

        previewPane = new JEditorPane();

        // Installs the pane's own HTML kit so that read() in updatePreview() parses the text as
        // HTML rather than plain text.
        HTMLEditorKit editorKit = 
            (HTMLEditorKit) previewPane.getEditorKitForContentType("text/html");
        previewPane.setEditorKit(editorKit);

        previewPane.setEditable(false);
        // Link events from the preview drive the whole editing flow through hyperlinkUpdate().
        previewPane.addHyperlinkListener(this);

        JScrollPane scroller = new JScrollPane(previewPane);
        scroller.setPreferredSize(DialogUtil.pxDimension(450, 220));
        page.add(scroller, BorderLayout.CENTER);

        JPanel editorPanel = new JPanel(new GridBagLayout());
        page.add(editorPanel, BorderLayout.SOUTH);

        // Must run after usageHint is created, since the name field copies its font.
        initEditor(editorPanel);

        return page;
    }

    /**
     * Builds one button row: reset, defaults, a stretchable strut, help, another strut, then
     * close. Both struts have weightx 1, so the help button stays centred and the outer buttons
     * keep to the edges. The style argument is not used; a single close button is always created.
     */
    protected Component createButtonsPane(int style, 
                                          GridBagConstraints gc)
    {
        // Makes the buttons panel span the dialog's full width, so the struts have room to grow.
        gc.fill    = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints pc = new GridBagConstraints();

        pc.insets.top = 5;
        pc.insets.bottom = 5;
        pc.insets.left = 5;

        String text = Msg.msg("TVSE.reset");
        resetButton = new JButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(resetButton, text);
        resetButton.setToolTipText(Msg.msg("TVSE.resetToolTip"));
        resetButton.setActionCommand("reset");
        resetButton.addActionListener(this);

        pc.gridx = 0;
        pc.gridy = 0;
        pc.anchor = GridBagConstraints.WEST;
        panel.add(resetButton, DialogUtil.px(pc));

        text = Msg.msg("TVSE.defaults");
        defaultsButton = new JButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(defaultsButton, text);
        defaultsButton.setToolTipText(Msg.msg("TVSE.defaultsToolTip"));
        defaultsButton.setActionCommand("defaults");
        defaultsButton.addActionListener(this);

        ++pc.gridx;
        // Only the buttons after reset get a right inset, which keeps a 5 pixel gap between
        // defaults and reset without doubling it.
        pc.insets.right = 5;
        panel.add(defaultsButton, DialogUtil.px(pc));

        Component strut = DialogUtil.pxHorizontalStrut(5);
        ++pc.gridx;
        pc.fill = GridBagConstraints.HORIZONTAL;
        pc.weightx = 1.0;
        panel.add(strut, DialogUtil.px(pc));

        helpButton = new JButton();
        DialogUtil.setHelpText(helpButton);

        ++pc.gridx;
        pc.fill    = GridBagConstraints.NONE;
        pc.weightx = 0.0;
        pc.anchor  = GridBagConstraints.CENTER;
        panel.add(helpButton, DialogUtil.px(pc));

        setHelpId(null);

        strut = DialogUtil.pxHorizontalStrut(5);
        ++pc.gridx;
        pc.fill = GridBagConstraints.HORIZONTAL;
        pc.weightx = 1.0;
        panel.add(strut, DialogUtil.px(pc));

        // helpButton and dialogButtons are inherited fields; here dialogButtons holds only the
        // close button, whose command "close" maps to close().
        dialogButtons = new JButton[1];

        dialogButtons[0] = new JButton();
        DialogUtil.setCloseText(dialogButtons[0]);
        dialogButtons[0].setActionCommand("close");
        dialogButtons[0].addActionListener(this);

        ++pc.gridx;
        pc.fill    = GridBagConstraints.NONE;
        pc.weightx = 0.0;
        pc.anchor  = GridBagConstraints.EAST;
        panel.add(dialogButtons[0], DialogUtil.px(pc));

        return panel;
    }

    /**
     * Builds a three-column grid. Row 0 holds the name field across all columns. Row 1 holds the
     * font panel in column 0, with the apply and dismiss buttons in columns 1 and 2 spanning rows
     * 1 and 2. Row 2 holds the colour panel. Every widget starts enabled until edit() calls
     * dismiss().
     */
    private void initEditor(JPanel editor)
    {
        GridBagConstraints ec = new GridBagConstraints();
        ec.anchor = GridBagConstraints.NORTHWEST;

        styleNameField = new JTextField(30);
        styleNameField.setFont(usageHint.getFont());
        InfoBorder.configureField(styleNameField);

        ec.gridx = 0;
        ec.gridy = 0;
        ec.gridwidth = 3;
        ec.fill = GridBagConstraints.HORIZONTAL;
        ec.weightx = 1.0;
        editor.add(styleNameField, DialogUtil.px(ec));

        // Font panel.

        JPanel panel1 = new JPanel(DialogUtil.pxFlowLayout(FlowLayout.LEFT, 
                                                           5, 5));

        // A titled border with a null title draws only the frame, padded by an inner 5 pixel empty
        // border.
        panel1.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder((Border) null),
                DialogUtil.pxEmptyBorder(5, 5, 5, 5)));

        ec.gridy++;
        ec.gridwidth = 1;
        ec.insets.top = 5;
        editor.add(panel1, DialogUtil.px(ec));

        // The installed families fill the combo; select() adds any family it meets that is missing
        // from this array.
        fontFamilies = com.obdelio.guiutil.AWTUtil.getFontFamilies();
        familyCombo = new JComboBox(fontFamilies);
        familyCombo.setEditable(false);
        panel1.add(familyCombo);
        
        String text = Msg.msg("TVSE.bold");
        boldToggle = new JCheckBox(text);
        panel1.add(boldToggle);
        
        text = Msg.msg("TVSE.italic");
        italicToggle = new JCheckBox(text);
        panel1.add(italicToggle);

        IconResource okIcon = new IconResource(TreeViewSettingsEditor.class,
                                               "ok.png");
        applyButton = new JButton(okIcon);
        // Using the same icon when disabled stops Swing from painting a greyed copy of it.
        applyButton.setDisabledIcon(okIcon);
        DialogUtil.setIconic(applyButton);
        applyButton.setToolTipText(Msg.msg("TVSE.applyToolTip"));
        applyButton.setActionCommand("apply");
        applyButton.addActionListener(this);

        ++ec.gridx;
        // Spanning two rows centres apply and dismiss against both the font and the colour panels.
        ec.gridheight = 2;
        ec.insets.left = 20;
        ec.fill    = GridBagConstraints.NONE;
        ec.weightx = 0.0;
        editor.add(applyButton, DialogUtil.px(ec));

        IconResource cancelIcon = new IconResource(TreeViewSettingsEditor.class,
                                                   "cancel.png");
        dismissButton = new JButton(cancelIcon);
        dismissButton.setDisabledIcon(cancelIcon);
        DialogUtil.setIconic(dismissButton);
        dismissButton.setToolTipText(Msg.msg("TVSE.dismissToolTip"));
        dismissButton.setActionCommand("dismiss");
        dismissButton.addActionListener(this);

        ++ec.gridx;
        ec.insets.left = 5;
        editor.add(dismissButton, DialogUtil.px(ec));

        // Color panel.

        panel1 = new JPanel(DialogUtil.pxFlowLayout(FlowLayout.LEFT, 2, 2));

        panel1.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder((Border) null),
                DialogUtil.pxEmptyBorder(5, 5, 5, 5)));

        // Goes back to column 0 with a single-row span and no left inset; insets.top = 5 carries
        // over from the font row.
        ec.gridx = 0;
        ec.gridy++;
        ec.gridheight = 1;
        ec.insets.left = 0;
        ec.fill    = GridBagConstraints.HORIZONTAL;
        ec.weightx = 1.0;
        editor.add(panel1, DialogUtil.px(ec));

        text = Msg.msg("TVSE.transparent");
        transparentToggle = new JCheckBox(text);

        transparentToggle.setBorder(DialogUtil.pxEmptyBorder(0, 0, 0, 5));
        transparentToggle.setActionCommand("toggleTransparent");
        transparentToggle.addActionListener(this);
        panel1.add(transparentToggle);
            
        panel1.add(new JLabel(Msg.msg("TVSE.red")));
        // Each spinner is limited to 0..255, the range the Color constructor accepts, so apply()
        // cannot build an invalid colour.
        redField = new JSpinner(new SpinnerNumberModel(0, 0, 255, 1));
        panel1.add(redField);

        panel1.add(new JLabel(Msg.msg("TVSE.green")));
        greenField = new JSpinner(new SpinnerNumberModel(0, 0, 255, 1));
        panel1.add(greenField);

        panel1.add(new JLabel(Msg.msg("TVSE.blue")));
        blueField = new JSpinner(new SpinnerNumberModel(0, 0, 255, 1));
        panel1.add(blueField);

        // The button's foreground holds the current colour: select(), chooseColor() and dismiss()
        // set it, and chooseColor() passes it to the chooser as the starting colour.
        chooseColorButton = 
            new JButton(new ColorIcon(DialogUtil.pxDimension(32, 16)));
        DialogUtil.setIconic(chooseColorButton);
        chooseColorButton.setToolTipText(Msg.msg("TVSE.chooseColorToolTip"));
        chooseColorButton.setActionCommand("chooseColor");
        chooseColorButton.addActionListener(this);
        panel1.add(chooseColorButton);
    }

    /**
     * Copies the settings, draws the preview, and calls dismiss() so every editor widget starts
     * disabled with nothing selected. After setVisible(true) returns, it gives back the edited
     * copy, or null if nothing was modified. After defaults() the copy is returned even when it
     * equals the input.
     */
    public TreeViewSettings edit(TreeViewSettings settings)
    {
        originalSettings = settings;
        editedSettings = originalSettings.copy();
        setModified(false);
        updatePreview(editedSettings);
        dismiss();

        pack();
        setLocationRelativeTo(dialogAnchor);
        setVisible(true);

        return (modified ? editedSettings : null);
    }

    // HyperlinkListener.
    
    public void hyperlinkUpdate(HyperlinkEvent e)
    {
        HyperlinkEvent.EventType eventType = e.getEventType();
        // The description is the link's href, which is a field name such as "textFont"; it also
        // forms the message key "TVSE.textFont".
        String styleName = e.getDescription();

        // Hovering shows a style's name only while nothing is selected, so the selected style's
        // name is never overwritten.
        if (eventType == HyperlinkEvent.EventType.ENTERED) {
            if (selectedStyleName == null) {
                styleNameField.setText(Msg.msg("TVSE." + styleName));
            }
        } else if (eventType == HyperlinkEvent.EventType.EXITED) {
            if (selectedStyleName == null) {
                styleNameField.setText("");
            }
        } else if (eventType == HyperlinkEvent.EventType.ACTIVATED) {
            // If the current selection cannot be applied, for example a transparent colour that is
            // not allowed, it stays selected and the click is ignored.
            if (!autoApply()) {
                return;
            }

            // The assertion in select() holds here because a successful apply() ends with
            // dismiss().
            select(styleName);
        }
    }

    /**
     * Loads one style into the editor. It reads the field by reflection, then fills and enables
     * either the font widgets (for a Font) or the colour widgets (for anything else, including
     * null). If the field cannot be read, it prints the error and leaves nothing selected.
     */
    private void select(String styleName)
    {
        assert(selectedStyleName == null);

        try {
            selectedStyleValue = getField(editedSettings, styleName);
        } catch (Exception ex) {
            ex.printStackTrace();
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
            // A family missing from the list, such as one not installed here, is added and the
            // list re-sorted, so the combo can still show it.
            if (!StringList.contains(fontFamilies, family)) {
                fontFamilies = StringList.append(fontFamilies, family);
                Arrays.sort(fontFamilies);
                familyCombo.setModel(new DefaultComboBoxModel(fontFamilies));
            }
            familyCombo.setSelectedItem(family);

            boldToggle.setSelected(font.isBold());
            italicToggle.setSelected(font.isItalic());
        } else {
            // Any value that is not a Font lands here; null means the colour is transparent.
            Color color = (Color) selectedStyleValue;

            transparentToggle.setEnabled(true);
            transparentToggle.setSelected(color == null);
            // Enables the RGB spinners and the chooser only when the colour is not transparent;
            // for null they keep the zeros set by dismiss().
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
     * Uses Class.getField, which only finds public fields, so every link href must name a public
     * field of TreeViewSettings; otherwise NoSuchFieldException is thrown.
     */
    private static final Object getField(TreeViewSettings settings,
                                         String styleName)
        throws Exception
    {
        Field field = TreeViewSettings.class.getField(styleName);
        return field.get(settings);
    }

    /**
     * Reflective counterpart of getField(); Field.set rejects a value of the wrong type by
     * throwing, which apply() reports by returning false.
     */
    private static final void setField(TreeViewSettings settings,
                                       String styleName, Object value)
        throws Exception
    {
        Field field = TreeViewSettings.class.getField(styleName);
        field.set(settings, value);
    }

    /**
     * Runs both from select() and from the checkbox's "toggleTransparent" command; the colour
     * widgets are enabled exactly when the checkbox is clear.
     */
    public void toggleTransparent()
    {
        boolean enabled = !transparentToggle.isSelected();
        redField.setEnabled(enabled);
        greenField.setEnabled(enabled);
        blueField.setEnabled(enabled);
        chooseColorButton.setEnabled(enabled);
    }

    /**
     * Opens the standard colour chooser, starting from the button's current colour. The title is
     * the tooltip with a trailing "..." removed, so "Choose..." becomes "Choose". Cancelling
     * returns null and leaves the widgets unchanged.
     */
    public void chooseColor()
    {
        String title = Msg.msg("TVSE.chooseColorToolTip");
        if (title.endsWith("...")) {
            title = title.substring(0, title.length() - 3);
        }

        Color color = JColorChooser.showDialog(DialogUtil.getDialogAnchor(chooseColorButton),
                                               title, 
                                               chooseColorButton.getForeground());
	    if (color != null) {
            chooseColorButton.setForeground(color);
            redField.setValue(new Integer(color.getRed()));
            greenField.setValue(new Integer(color.getGreen()));
            blueField.setValue(new Integer(color.getBlue()));
        }
    }

    /**
     * Returns true when nothing is selected. Otherwise it returns apply()'s result, so callers go
     * on only if any pending edit was applied.
     */
    private boolean autoApply()
    {
        if (selectedStyleName != null) {
            if (!apply()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds the new value from the widgets. For a font, the family comes from the combo and the
     * bold and italic flags from the toggles; for a colour, it is either null (transparent) or an
     * RGB Color. It writes the value only if it differs from the old one. It returns false,
     * leaving the selection in place, when transparency is not allowed or the write fails.
     */
    public boolean apply()
    {
        Object value;

        if (selectedStyleValue instanceof Font) {
            String familyName = (String) familyCombo.getSelectedItem();

            // The flags are OR-ed, so with both boxes ticked, style is BOLD|ITALIC (1|2 = 3).
            int style = Font.PLAIN;
            if (boldToggle.isSelected()) {
                style |= Font.BOLD;
            }
            if (italicToggle.isSelected()) {
                style |= Font.ITALIC;
            }

            // The editor has no size control, so the original font size is kept.
            Font font = (Font) selectedStyleValue;  // get size

            value = new Font(familyName, style, font.getSize());
        } else {
            if (transparentToggle.isSelected()) {
                // These may be transparent.

                if ("backgroundColor".equals(selectedStyleName) ||
                    "readOnlyColor".equals(selectedStyleName) ||
                    selectedStyleName.endsWith("BorderColor")) {
                    value = null;
                } else {
                    // Keeps the selection and moves focus to the checkbox so the user can clear
                    // it.
                    Alert.showError(this, Msg.msg("TVSE.mayNotBeTransparent"));
                    transparentToggle.requestFocus();
                    return false;
                }
            } else {
                int red = ((Integer) redField.getValue()).intValue();
                int green = ((Integer) greenField.getValue()).intValue();
                int blue = ((Integer) blueField.getValue()).intValue();

                value = new Color(red, green, blue);
            }
        }

        // An unchanged value writes nothing and leaves the modified flag and the preview as they
        // are.
        if (!ObjectUtil.equals(value, selectedStyleValue)) {
            try {
                setField(editedSettings, selectedStyleName, value);
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }

            setModified(true);
            updatePreview(editedSettings);
        }
        
        dismiss();
        return true;
    }

    /**
     * Keeps the reset button enabled exactly while the working copy differs from a fresh copy of
     * the original.
     */
    private void setModified(boolean modified_)
    {
        modified = modified_;
        resetButton.setEnabled(modified);
    }

    /**
     * Returns every editor widget to its empty, disabled state and clears the selection, which
     * makes select() safe to call again. It is called after each successful apply, before showing,
     * and before reset or defaults replaces the working copy.
     */
    public void dismiss()
    {
        styleNameField.setText("");

        familyCombo.setSelectedIndex(0);
        boldToggle.setSelected(false);
        italicToggle.setSelected(false);
        familyCombo.setEnabled(false);
        boldToggle.setEnabled(false);
        italicToggle.setEnabled(false);

        transparentToggle.setSelected(false);
        Integer zero = new Integer(0);
        redField.setValue(zero);
        greenField.setValue(zero);
        blueField.setValue(zero);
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
     * Drops the selection first, so no pending edit is applied to the copy that is about to be
     * discarded.
     */
    public void reset()
    {
        dismiss();

        editedSettings = originalSettings.copy();
        setModified(false);
        updatePreview(editedSettings);
    }

    /**
     * Marks the copy as modified even if the defaults match the original, so edit() will return
     * them.
     */
    public void defaults()
    {
        dismiss();

        editedSettings = TreeViewSettings.getDefault().copy();
        setModified(true);
        updatePreview(editedSettings);
    }

    /**
     * Applies any pending edit first; if that fails the dialog stays open so the user can correct
     * it.
     */
    public void close()
    {
        if (!autoApply()) {
            return;
        }

        setVisible(false);
        dispose();
    }

    // HTML and CSS for preview

    private static final String previewTemplate =
        "<html>" +
            "<body style='$backgroundColor;'>\n" +
        
                "<a style='font-size: 90%;' href='backgroundColor'>[1]</a>" +
                "<a style='font-size: 90%;' href='readOnlyColor'>[2]</a>\n" +
            
                "<div style='margin: 10 10;'>\n" +

                "<span style='$markupFont; $markupColor;'>&lt;</span>" +
                "<span style='$markupFont; $elementNameColor;'>element</span>" +
                "<a style='font-size: 90%;' href='elementNameColor'>[3]</a>" +

                "<span style='$markupFont; $markupColor;'>&nbsp;&nbsp;</span>" +
                "<span style='$markupFont; $attributeNameColor;'>attribute</span>" +
                "<span style='$markupFont; $markupColor;'>=\"</span>" +
                "<span style='$markupFont; $attributeValueColor;'>value</span>" +
                "<span style='$markupFont; $markupColor;'>\"&gt;</span>" +
                "<a style='font-size: 90%;' href='attributeNameColor'>[4]</a>" +
                "<a style='font-size: 90%;' href='attributeValueColor'>[5]</a><br><br>\n" +
                
                "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" +
                "<span style='$textFont; $textColor;$textBorderColor'>text</span>" +
                "<a style='font-size: 90%;' href='textFont'>[6]</a>" +
                "<a style='font-size: 90%;' href='textColor'>[7]</a>" +
                "<a style='font-size: 90%;' href='textBorderColor'>[8]</a><br><br>\n" +
                
                "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" +
                "<span style='$verbatimTextFont;$commentColor;'>&lt;!--&nbsp;</span>" +
                "<span style='$verbatimTextFont; $commentColor;$commentBorderColor;'>comment</span>" +
                "<span style='$verbatimTextFont;$commentColor;'>&nbsp;--&gt;</span>" +
                "<a style='font-size: 90%;' href='verbatimTextFont'>[9]</a>" +
                "<a style='font-size: 90%;' href='commentColor'>[10]</a>" +
                "<a style='font-size: 90%;' href='commentBorderColor'>[11]</a><br><br>\n" +

                "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" +
                "<span style='$verbatimTextFont; $piColor;'>&lt;?target&nbsp;</span>" +
                "<span style='$verbatimTextFont; $piColor;$piBorderColor;'>processing-instruction</span>" +
                "<span style='$verbatimTextFont; $piColor;'>&nbsp;?&gt;</span>" +
                "<a style='font-size: 90%;' href='piColor'>[12]</a>" +
                "<a style='font-size: 90%;' href='piBorderColor'>[13]</a><br><br>\n" +

                "<span style='$markupFont; $markupColor;'>&lt;/</span>" +
                "<span style='$markupFont; $elementNameColor;'>element</span>" +
                "<span style='$markupFont; $markupColor;'>&gt;</span>" +
                "<a style='font-size: 90%;' href='markupFont'>[14]</a>" +
                "<a style='font-size: 90%;' href='markupColor'>[15]</a>\n" +

                "</div>\n" +
            "</body>" +
        "</html>";

    /**
     * Fills each $name placeholder in previewTemplate with CSS built from the matching field. A
     * null background is shown as white, and a null border colour takes the background colour, so
     * a transparent border blends into the page. readOnlyColor appears in the template only as a
     * link target.
     */
    private void updatePreview(TreeViewSettings settings)
    {
        String html = previewTemplate;

        Color backgroundColor = settings.backgroundColor;
        if (backgroundColor == null) {
            backgroundColor = Color.white;
        }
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

        Color color = settings.textBorderColor;
        if (color == null) {
            color = backgroundColor;
        }
        html = substituteStyle(html, "textBorderColor", color);

        color = settings.commentBorderColor;
        if (color == null) {
            color = backgroundColor;
        }
        html = substituteStyle(html, "commentBorderColor", color);

        color = settings.piBorderColor;
        if (color == null) {
            color = backgroundColor;
        }
        html = substituteStyle(html, "piBorderColor", color);

        try {
            // Passing null as the description replaces the whole document with the new HTML; a
            // StringReader does no real I/O.
            previewPane.read(new StringReader(html), null);
        } catch (IOException ignored) {
        }

        // Scroll to top.

        previewPane.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
    }

    /**
     * Turns one value into CSS and replaces "$" plus styleName with it. A Color gives "color:
     * #...", or "background-color: ..." for the background, read-only and border names. A bold
     * italic Font gives "font-family: F; font-weight: bold; font-style: italic". No placeholder
     * name in the template is a prefix of another.
     */
    private static final String substituteStyle(String html,
                                                String styleName, 
                                                Object styleValue)
    {
        StringBuilder style = new StringBuilder();

        if (styleValue instanceof Color) {
            if ("backgroundColor".equals(styleName) ||
                "readOnlyColor".equals(styleName)) {
                style.append("background-color: ");
            } else if (styleName.endsWith("BorderColor")) {
                // The leading space separates this text from what comes before it, since some
                // border placeholders follow a semicolon directly, as in
                // "$textColor;$textBorderColor".
                style.append(" background-color: ");
            } else {
                style.append("color: ");
            }
            style.append(com.obdelio.guiutil.AWTUtil.toHexString((Color) styleValue));
        } else if (styleValue instanceof Font) {
            Font font = (Font) styleValue;

            style.append("font-family: ");
            // XML-quotes the family name, because it goes inside a single-quoted style attribute.
            com.obdelio.util.XMLText.quoteXML(font.getFamily(), style);

            int s = font.getStyle();
	        if (s != Font.PLAIN) {
                if ((s & Font.BOLD) != 0) {
                    style.append("; font-weight: bold");
                }
                if ((s & Font.ITALIC) != 0) {
                    style.append("; font-style: italic");
                }
            }
        }

        // A value that is neither a Color nor a Font, such as null, gives an empty style, and the
        // HTML is returned unchanged.
        if (style.length() == 0) {
            return html;
        }

        return StringUtil.replaceAll(html, 
                                     "$" + styleName, 
                                     style.toString());
    }
}
