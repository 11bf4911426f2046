/*
 * Provides a dialog that edits a CSS style attribute value in two ways: a Styles tab of controls,
 * each guarded by a check box, and a Source tab holding the raw text. The text area is the shared
 * state: sourceToStyles parses it and loads the controls, while stylesToSource strips the
 * properties the controls manage and appends declarations for each selected control; stateChanged
 * picks one of them when the user switches tabs. editAttributeValue loads the value, opens on the
 * tab last used, and returns what ok stored after a CSS warning check, or null after cancel. With
 * allowHide, extra controls also manage display and background-image.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ColorIcon;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.XMLText;
import com.obdelio.xml.name.PrefixToNamespace;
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
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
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
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as the SetAttribute.Editor through editAttributeValue and as the ChangeListener of its own
 * tab pane. Every check box and color button registers this dialog as its action listener, with an
 * action command equal to the name of one of the public no-argument methods below.
 */
public final class StyleEditor extends DialogBase
    implements SetAttribute.Editor, ChangeListener
{
    // All variables related to the "flexible" version of StyleEditor
    // (i.e. when this.allowHide==true) are marked with "hidden".

    private final boolean allowHide;  // hidden
    /**
     * Passed to reportCSSErrors: when true, a style with parser warnings can still be accepted
     * through a confirm dialog; when false, ok keeps the dialog open until the warnings are gone.
     */
    private final boolean lenientMode;
    /**
     * Handed to every StyleParser.parse call, and compared by reportCSSErrors with each warning's
     * URL to decide which warning's line the caret is moved to.
     */
    private final URL baseURL;
    /**
     * Passed unchanged to both StyleParser.parse calls, in checkSource and sourceToStyles.
     */
    private final PrefixToNamespace prefixToNS;

    /**
     * True only while editAttributeValue selects a tab from code, so stateChanged does not run a
     * conversion in the middle of loading a new value.
     */
    private boolean selectingTab;
    private JTabbedPane tabs;
    /**
     * Holds the style text for both tabs: sourceToStyles and checkSource read it, stylesToSource
     * rewrites it, and ok takes the final value from it.
     */
    private JTextArea sourceArea;
    /**
     * Both radio buttons stay null unless allowHide is true, because only createDisplayPanel
     * creates them; every use is guarded by allowHide.
     */
    private JRadioButton showToggle;         // hidden
    private JRadioButton hideToggle;         // hidden
    private JCheckBox colorToggle;
    private JButton colorButton;
    private JCheckBox fontToggle;
    private JComboBox<TextStyle> fontCombo;
    private JCheckBox sizeToggle;
    private JSpinner sizeField;
    private JCheckBox decorToggle;
    private JComboBox<LabeledValue> decorCombo;
    private JCheckBox alignToggle;
    private JComboBox<LabeledValue> alignCombo;
    private JCheckBox backgroundToggle;
    private JButton backgroundColorButton;
    /**
     * These three fields stay null unless allowHide is true; togglePattern, updatePatternCombo and
     * the pattern parts of the conversions are only reached under that flag.
     */
    private JCheckBox patternToggle;         // hidden
    private JComboBox<String> patternCombo;  // hidden
    private JButton patternColorButton;      // hidden
    private JCheckBox bordersToggle;
    private JCheckBox borderTopToggle;
    private JCheckBox borderBottomToggle;
    private JCheckBox borderLeftToggle;
    private JCheckBox borderRightToggle;
    private JComboBox<LabeledValue> borderStyleCombo;
    private JCheckBox borderWidthToggle;
    private JComboBox<LabeledValue> borderWidthCombo;
    private JCheckBox borderColorToggle;
    private JButton borderColorButton;
    private JCheckBox paddingToggle;
    private JSpinner paddingField;

    /**
     * Null until ok stores the normalized text; cancel sets it to null again, and
     * editAttributeValue returns whatever it holds once setVisible(true) returns.
     */
    private String result;

    /**
     * Static, so it is shared by every instance: the next editor opens on the tab the previous one
     * was closed on, 0 for Styles and 1 for Source.
     */
    private static int lastSelectedTabIndex = 0;

    /**
     * Constructor.
     *
     * @param owner a Dialog or a Frame, or {@code null}.
     *
     * @param allowHide {@code true} if this is the "flexible" version
     * of this editor.
     *
     * @param lenientMode if {@code true}, let the user accept a style
     * containing CSS errors.
     *
     * @param baseURL the base URL used to resolve relative URLs
     * found in the style.
     *
     * @param prefixToNS a PrefixToNamespace.
     */
    public StyleEditor(
            Component owner, String title, boolean allowHide,
            boolean lenientMode, URL baseURL,
            PrefixToNamespace prefixToNS)
    {
        // The third argument is true; editAttributeValue reads result right after
        // setVisible(true), so the call must block until ok or cancel hides the dialog.
        super(owner, title, true);

        // The fields are set before initialize(...) runs; createStylesPanel reads allowHide, so
        // the flag must hold its final value by the time the form is built.
        this.allowHide = allowHide;
        this.lenientMode = lenientMode;
        this.baseURL = baseURL;
        this.prefixToNS = prefixToNS;

        initialize(owner, 90);
        setHelpId("dialogBox.cssStyleEditor");
    }

    @Override
    protected Component createForm()
    {
        // The tab order is fixed: index 0 is Styles and index 1 is Source. stateChanged, ok,
        // checkSource and editAttributeValue all rely on these two indices.
        tabs = new JTabbedPane();
        tabs.setBorder(DialogUtil.pxEmptyBorder(5, 5, 5, 5));

        JPanel stylesPanel = createStylesPanel();
        stylesPanel.setBorder(DialogUtil.pxEmptyBorder(5,5,5,5));
        String label = Msg.msg("SE.styles");
        tabs.add(DialogUtil.buttonLabel(label), stylesPanel);
        // The index passed here is the position of the tab just added, so the mnemonic is drawn on
        // the right tab title.
        DialogUtil.setDisplayedMnemonic(tabs, 0, label);

        JPanel sourcePanel = new JPanel(new BorderLayout());
        sourcePanel.setBorder(DialogUtil.pxEmptyBorder(5,5,5,5));
        label = Msg.msg("SE.source");
        tabs.add(DialogUtil.buttonLabel(label), sourcePanel);
        DialogUtil.setDisplayedMnemonic(tabs, 1, label);

        // Added only after both tabs exist: inserting the first tab selects it and fires a change
        // event, and at that point sourceArea has not been created yet, so an earlier listener
        // would reach a conversion with no text area.
        tabs.addChangeListener(this);

        // Three rows by forty columns is only the preferred size; the font is switched to a
        // monospaced one of the same point size so CSS columns line up with the parser's column
        // numbers.
        sourceArea = new JTextArea(3, 40);
        Font font = sourceArea.getFont();
        Font f = new Font(Font.MONOSPACED, Font.PLAIN, font.getSize());
        sourceArea.setFont(f);

        sourcePanel.add(DialogUtil.createScrollPane(sourceArea), 
                        BorderLayout.CENTER);

        return tabs;
    }

    @Override
    public void stateChanged(ChangeEvent e)
    {
        // Tab selections made from code are ignored here; editAttributeValue does the one
        // conversion it needs itself.
        if (selectingTab) {   // This is not user activity
            return;
        }

        // Going to Styles re-parses the text into the controls; going to Source regenerates the
        // text from the controls. Declarations the controls do not manage survive both directions,
        // because stylesToSource only removes the names listed in PROP_NAMES1 or PROP_NAMES2.
        switch(tabs.getSelectedIndex())
        {
        case 0:
            sourceToStyles();
            break;
        case 1:
            stylesToSource();
            break;
        }
    }

    private JPanel createStylesPanel()
    {
        // Each row puts a toggle in column 0 with width 1 and its control in column 1 spanning 3
        // columns; the pattern row uses all four columns for separate components.
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        // Starts at -1 because every row increments gridy before adding, so the first row lands at
        // 0.
        c.gridy = -1;
        c.insets.top = 5;

        // The show/hide panel takes the whole first row; the top inset is then raised to 20 so the
        // next row is set apart from it.
        if (allowHide) {                                             // hidden
            JPanel display = createDisplayPanel();
            c.gridy++;
            c.gridwidth = 4;
            panel.add(display, DialogUtil.px(c));
            c.insets.top = 20;
        }

        // ColorEditor
        // //////////////////////////////////////////////////////////////

        c.insets.left = 5;
        c.insets.right = 5;

        String label = Msg.msg("SE.textColor");
        colorToggle = new JCheckBox(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(colorToggle, label);
        colorToggle.addActionListener(this);
        colorToggle.setActionCommand("toggleColor");

        // Same column layout as every later row: toggle at gridx 0 without a right inset, control
        // at gridx 1 with a right inset of 5.
        c.gridy++;
        c.gridwidth = 1;
        c.insets.right = 0;
        panel.add(colorToggle, DialogUtil.px(c));

        // Black is only the starting color; sourceToStyles overwrites the button's foreground each
        // time it runs.
        colorButton = createColorButton("selectColor", Color.black);
        c.gridx++;
        c.gridwidth = 3;
        c.insets.right = 5;
        panel.add(colorButton, DialogUtil.px(c));

        // FontStyleEditor
        // //////////////////////////////////////////////////////////////

        label = Msg.msg("SE.textStyle");
        fontToggle = new JCheckBox(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(fontToggle, label);
        fontToggle.addActionListener(this);
        fontToggle.setActionCommand("toggleFont");

        c.gridx = 0;
        c.gridy++;

        c.gridwidth = 1;
        c.insets.top = 5;
        c.insets.right = 0;
        panel.add(fontToggle, DialogUtil.px(c));

        // The items are TextStyle objects whose toString returns HTML, so each entry of the list
        // is drawn in the family, weight and style it stands for.
        fontCombo = new JComboBox<>(TEXT_STYLES);
        Font f = fontCombo.getFont();
        f = AWTUtil.pxDeriveFont(f, Font.PLAIN, 0);
        fontCombo.setFont(f);

        c.gridx++;
        c.gridwidth = 3;
        c.insets.right = 5;
        panel.add(fontCombo, DialogUtil.px(c));

        label = Msg.msg("SE.textSize");
        sizeToggle = new JCheckBox(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(sizeToggle, label);
        sizeToggle.addActionListener(this);
        sizeToggle.setActionCommand("toggleSize");

        c.gridx = 0;
        c.gridy++;

        c.gridwidth = 1;
        c.insets.right = 0;
        panel.add(sizeToggle, DialogUtil.px(c));

        // Starts at 100 with a range of 50 to 300 in steps of 5; sourceToStyles rejects
        // percentages outside that same range.
        sizeField = new JSpinner(
                new SpinnerNumberModel(100, 50, 300, 5));

        JLabel unitLabel = new JLabel("%");

        Box box = Box.createHorizontalBox();
        box.add(sizeField);
        box.add(Box.createHorizontalStrut(AWTUtil.px(2)));
        box.add(unitLabel);

        c.gridx++;
        c.gridwidth = 3;
        c.insets.right = 5;
        panel.add(box, DialogUtil.px(c));

        label = Msg.msg("SE.textDecoration");
        decorToggle = new JCheckBox(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(decorToggle, label);
        decorToggle.addActionListener(this);
        decorToggle.setActionCommand("toggleDecor");

        c.gridx = 0;
        c.gridy++;

        c.gridwidth = 1;
        c.insets.left = 5;
        c.insets.right = 0;
        panel.add(decorToggle, DialogUtil.px(c));

        // The order of this array has to match the indices sourceToStyles assigns: NONE 0,
        // LINE_THROUGH 1, OVERLINE 2, UNDERLINE 3.
        LabeledValue[] decor = new LabeledValue[] {
            new LabeledValue(decorLabel("none"), "none"),
            new LabeledValue(decorLabel("line-through"), "line-through"),
            new LabeledValue(decorLabel("overline"), "overline"),
            new LabeledValue(decorLabel("underline"), "underline")
        };

        decorCombo = new JComboBox<>(decor);

        c.gridx++;
        c.gridwidth = 3;
        c.insets.right = 5;
        panel.add(decorCombo, DialogUtil.px(c));

        // ParagraphStyleEditor
        // //////////////////////////////////////////////////////////////

        label = Msg.msg("SE.textAlign");
        alignToggle = new JCheckBox(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(alignToggle, label);
        alignToggle.addActionListener(this);
        alignToggle.setActionCommand("toggleAlign");

        c.gridx = 0;
        c.gridy++;

        c.gridwidth = 1;
        c.insets.top = 20;
        c.insets.left = 5;
        c.insets.right = 0;
        panel.add(alignToggle, DialogUtil.px(c));

        // The order of this array has to match the indices sourceToStyles assigns: LEFT 0, CENTER
        // 1, RIGHT 2.
        LabeledValue[] center = new LabeledValue[] {
            new LabeledValue(Msg.msg("SE.align.left"), "left"),
            new LabeledValue(Msg.msg("SE.align.center"), "center"),
            new LabeledValue(Msg.msg("SE.align.right"), "right")
        };

        alignCombo = new JComboBox<>(center);

        c.gridx++;
        c.gridwidth = 3;
        c.insets.right = 5;
        panel.add(alignCombo, DialogUtil.px(c));

        // BackgroundStyleEditor
        // //////////////////////////////////////////////////////////////

        label = Msg.msg("SE.backgroundColor");
        backgroundToggle = new JCheckBox(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(backgroundToggle, label);
        backgroundToggle.addActionListener(this);
        backgroundToggle.setActionCommand("toggleBackground");

        c.gridx = 0;
        c.gridy++;

        c.gridwidth = 1;
        c.insets.right = 0;
        panel.add(backgroundToggle, DialogUtil.px(c));

        // White rather than black is the starting color here; sourceToStyles also falls back to
        // white when no background color is parsed.
        backgroundColorButton = createColorButton(
                "selectBackgroundColor", Color.white);

        c.gridx++;
        c.gridwidth = 3;
        c.insets.right = 5;
        panel.add(backgroundColorButton, DialogUtil.px(c));

        // The pattern row uses all four grid columns: toggle, pattern combo, a label, and the
        // color button the label is bound to.
        if (allowHide) {                                             // hidden
            label = Msg.msg("SE.backgroundPattern");
            patternToggle = new JCheckBox(DialogUtil.buttonLabel(label));
            DialogUtil.setMnemonic(patternToggle, label);
            patternToggle.addActionListener(this);
            patternToggle.setActionCommand("togglePattern");

            c.gridx = 0;
            c.gridy++;

            c.gridwidth = 1;
            c.insets.top = 5;
            c.insets.right = 0;
            panel.add(patternToggle, DialogUtil.px(c));

            // The combo starts with no model entries; updatePatternCombo below installs both its
            // renderer and its items.
            patternCombo = new JComboBox<String>();
            patternCombo.setBackground(Color.white);

            c.gridx++;
            panel.add(patternCombo, DialogUtil.px(c));

            label = Msg.msg("SE.color");
            JLabel patternColor = new JLabel(DialogUtil.buttonLabel(label));
            DialogUtil.setDisplayedMnemonic(patternColor, label);

            c.gridx++;
            c.insets.left = 10;
            panel.add(patternColor, DialogUtil.px(c));

            patternColorButton = createColorButton(
                    "selectPatternColor", Color.lightGray);

            c.gridx++;
            c.insets.left = 20;
            c.insets.right = 5;
            panel.add(patternColorButton, DialogUtil.px(c));

            patternColor.setLabelFor(patternColorButton);

            // Light gray matches the starting color of patternColorButton, so the pattern icons
            // and the button agree before any style is loaded.
            updatePatternCombo(Color.lightGray);
        }

        // BordersStyleEditor
        // //////////////////////////////////////////////////////////////

        label = Msg.msg("SE.borders");
        bordersToggle = new JCheckBox(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(bordersToggle, label);
        bordersToggle.addActionListener(this);
        bordersToggle.setActionCommand("toggleBorders");

        c.gridx = 0;
        c.gridy++;

        c.gridwidth = 1;
        // The Borders toggle spans two rows and is anchored at the top left, so it sits beside
        // both the row of side check boxes and the style row under it.
        c.gridheight = 2;
        c.anchor = GridBagConstraints.NORTHWEST;

        c.insets.top = 20;
        c.insets.left = 5;
        c.insets.right = 0;
        panel.add(bordersToggle, DialogUtil.px(c));

        // The four side check boxes share one grid cell through their own flow-layout panel.
        JPanel borders = createBordersPanel();

        c.gridx++;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;

        c.insets.left = 0;
        c.insets.right = 5;
        panel.add(borders, DialogUtil.px(c));

        label = Msg.msg("SE.style");
        JLabel borderStyle = new JLabel(DialogUtil.buttonLabel(label));
        DialogUtil.setDisplayedMnemonic(borderStyle, label);

        // Column 0 of this row is still covered by the two-row Borders toggle, so the style label
        // starts at column 1.
        c.gridx = 1;
        c.gridy++;

        c.gridwidth = 1;
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 0;
        panel.add(borderStyle, DialogUtil.px(c));

        // The order of this array has to match the indices parseBorderStyle returns: SOLID 0
        // through OUTSET 7.
        LabeledValue[] borderStyles = new LabeledValue[] {
            new LabeledValue(borderStyleLabel("solid"), "solid"),
            new LabeledValue(borderStyleLabel("dotted"), "dotted"),
            new LabeledValue(borderStyleLabel("dashed"), "dashed"),
            new LabeledValue(borderStyleLabel("double"), "double"),
            new LabeledValue(borderStyleLabel("groove"), "groove"),
            new LabeledValue(borderStyleLabel("ridge"), "ridge"),
            new LabeledValue(borderStyleLabel("inset"), "inset"),
            new LabeledValue(borderStyleLabel("outset"), "outset")
        };

        borderStyleCombo = new JComboBox<LabeledValue>(borderStyles);

        c.gridx++;
        c.gridwidth = 2;
        c.insets.right = 5;
        panel.add(borderStyleCombo, DialogUtil.px(c));

        borderStyle.setLabelFor(borderStyleCombo);

        label = Msg.msg("SE.borderWidth");
        borderWidthToggle = new JCheckBox(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(borderWidthToggle, label);
        borderWidthToggle.addActionListener(this);
        borderWidthToggle.setActionCommand("toggleBorderWidth");

        c.gridx = 0;
        c.gridy++;

        c.gridwidth = 1;
        c.insets.right = 0;
        panel.add(borderWidthToggle, DialogUtil.px(c));

        // The order of this array has to match the indices parseBorderWidth returns: THIN 0,
        // MEDIUM 1, THICK 2.
        LabeledValue[] borderWidths = new LabeledValue[] {
            new LabeledValue(Msg.msg("SE.width.thin"), "thin"),
            new LabeledValue(Msg.msg("SE.width.medium"), "medium"),
            new LabeledValue(Msg.msg("SE.width.thick"), "thick")
        };

        borderWidthCombo = new JComboBox<LabeledValue>(borderWidths);

        c.gridx++;
        c.gridwidth = 3;
        c.insets.right = 5;
        panel.add(borderWidthCombo, DialogUtil.px(c));

        label = Msg.msg("SE.borderColor");
        borderColorToggle = new JCheckBox(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(borderColorToggle, label);
        borderColorToggle.addActionListener(this);
        borderColorToggle.setActionCommand("toggleBorderColor");

        c.gridx = 0;
        c.gridy++;

        c.gridwidth = 1;
        c.insets.right = 0;
        panel.add(borderColorToggle, DialogUtil.px(c));

        // Black is only the starting color; sourceToStyles overwrites it, also with black when no
        // border color is parsed.
        borderColorButton = createColorButton(
                "selectBorderColor", Color.black);

        c.gridx++;
        c.gridwidth = 3;
        c.insets.right = 5;
        panel.add(borderColorButton, DialogUtil.px(c));


        // PaddingEditor
        // //////////////////////////////////////////////////////////////

        label = Msg.msg("SE.padding");
        // Unlike the other toggles this one is created selected; the state is overwritten by
        // sourceToStyles whenever the Styles tab is shown.
        paddingToggle = new JCheckBox(DialogUtil.buttonLabel(label), true);
        DialogUtil.setMnemonic(paddingToggle, label);
        paddingToggle.addActionListener(this);
        paddingToggle.setActionCommand("togglePadding");

        c.gridx = 0;
        c.gridy++;

        c.gridwidth = 1;
        c.insets.top = 20;
        c.insets.right = 0;
        panel.add(paddingToggle, DialogUtil.px(c));

        // Values run from 0 to 4 in quarter steps; parsePadding keeps the same 0 to 4 range when
        // reading a style.
        paddingField = new JSpinner(
                new SpinnerNumberModel(0.00, 0.00, 4.00, 0.25));

        // The editor always shows two decimals, for example 0.50, while stylesToSource writes the
        // number through NUMBER_FORMAT, which drops trailing zeros.
        paddingField.setEditor(new JSpinner.NumberEditor(paddingField, "0.00"));

        unitLabel = new JLabel("em");

        box = Box.createHorizontalBox();
        box.add(paddingField);
        box.add(Box.createHorizontalStrut(AWTUtil.px(2)));
        box.add(unitLabel);

        c.gridx++;
        c.gridwidth = 3;
        c.insets.right = 5;
        panel.add(box, DialogUtil.px(c));

        return panel;
    }

    

    // ColorEditor
    // //////////////////////////////////////////////////////////////////

    public void toggleColor()
    {
        // Every per-property toggle method follows this pattern: the control's enabled state
        // mirrors its check box. toggleAll calls each of them to restore that state after showing.
        boolean enable = colorToggle.isSelected();
        colorButton.setEnabled(enable);
    }

    /**
     * The button's foreground color is where the chosen color is kept: selectColor and
     * sourceToStyles write it, and hexColor reads it when the CSS text is generated.
     */
    private JButton createColorButton(String action, Color color)
    {
        ColorIcon icon = new ColorIcon(DialogUtil.pxDimension(40, 20));
        JButton button = new JButton(icon);
        // Using the same icon for the disabled state keeps the chosen color visible while the
        // button is disabled, instead of the grayed icon Swing would otherwise derive.
        button.setDisabledIcon(icon);
        button.setForeground(color);
        button.setToolTipText(Msg.msg("SE.selectColor"));
        button.addActionListener(this);
        button.setActionCommand(action);
        return button;
    }

    public void selectColor()
    {
        selectColor(colorButton);
    }

    /**
     * Opens the standard color chooser, seeded with the button's current foreground, and titled
     * with the button's tooltip.
     */
    public Color selectColor(JButton button)
    {
        Color color = JColorChooser.showDialog(
                    this, DialogUtil.dialogTitle(button.getToolTipText()), 
                    button.getForeground());
        // JColorChooser.showDialog returns null when the chooser is cancelled; the foreground then
        // stays as it was and null is returned, which selectPatternColor uses to skip rebuilding
        // the pattern list.
        if (color != null) {
            button.setForeground(color);
        }

        return color;
    }

    // FontStyleEditor
    // //////////////////////////////////////////////////////////////////

    private static final class TextStyle {
        /**
         * All three fields are never null after construction; null arguments are replaced by
         * "normal", so equals and toString can call methods on them directly.
         */
        public final String fontFamily;
        public final String fontWeight;
        public final String fontStyle;

        /**
         * Constructor.
         *
         * @param fontFamily one of "normal" (i.e. not specified),
         * "serif", "sans-serif", or "monospace".
         *
         * @param fontWeight one of "normal" (i.e. implicitly not
         * bold), or "bold".
         *
         * @param fontStyle one of "normal" (i.e. implicitly not
         * italic, or "italic".
         *
         * May be {@code null}. Then {@code "normal"} is used.
         */
        public TextStyle(String fontFamily, String fontWeight,
                         String fontStyle)
        {
            if (fontFamily == null) {
                fontFamily = "normal";
            }
            this.fontFamily = fontFamily;

            if (fontWeight == null) {
                fontWeight = "normal";
            }
            this.fontWeight = fontWeight;

            if (fontStyle == null) {
                fontStyle = "normal";
            }
            this.fontStyle = fontStyle;
        }

        @Override
        public boolean equals(Object o)
        {
            // Equality covers all three strings, so a style parsed in sourceToStyles can be found
            // in TEXT_STYLES by value. A field set to "???" there never matches, since no entry
            // contains that string.
            if (o != null && o instanceof TextStyle) {
                TextStyle other = (TextStyle) o;

                return fontFamily.equals(other.fontFamily) &&
                       fontWeight.equals(other.fontWeight) &&
                       fontStyle.equals(other.fontStyle);
            }

            return false;
        }

        @Override
        public String toString()
        {
            // For example: "serif bold italic" in bold serif italic. 

            StringBuilder buf = new StringBuilder(128);
            // Builds an HTML span for a Swing label. For serif, bold, italic the result is a span
            // with style font-family:serif;font-weight:bold;font-style:italic; around three
            // localized words separated by spaces; for all "normal" the style attribute is empty.
            buf.append("<html><span style=\"");
            if (!"normal".equals(fontFamily)) {
                buf.append("font-family:");
                buf.append(fontFamily);
                buf.append(';');
            }
            if (!"normal".equals(fontWeight)) {
                buf.append("font-weight:");
                buf.append(fontWeight);
                buf.append(';');
            }
            if (!"normal".equals(fontStyle)) {
                buf.append("font-style:");
                buf.append(fontStyle);
                buf.append(';');
            }
            buf.append("\">");

            // Counts the words already written so a space is put only between words, never before
            // the first one.
            int wordCount = 0;
            if (!"normal".equals(fontFamily)) {
                XMLText.escapeXML(Msg.msg("SE.font."+fontFamily), buf);
                ++wordCount;
            }
            if (!"normal".equals(fontWeight)) {
                if (wordCount > 0) {
                    buf.append(' ');
                }
                XMLText.escapeXML(Msg.msg("SE.font."+fontWeight), buf);
                ++wordCount;
            }
            if (!"normal".equals(fontStyle)) {
                if (wordCount > 0) {
                    buf.append(' ');
                }
                XMLText.escapeXML(Msg.msg("SE.font."+fontStyle), buf);
                ++wordCount;
            }
            // When all three fields are "normal" no word was written, so the localized label for
            // normal is used instead of leaving the span empty.
            if (wordCount == 0) {
                XMLText.escapeXML(Msg.msg("SE.font.normal"), buf);
            }

            buf.append("</span>");

            return buf.toString();
        }
    };

    /**
     * Sixteen entries: four families, each with normal, bold, italic and bold italic. Index 0, all
     * "normal", is the fallback selection sourceToStyles uses when no entry matches.
     */
    private static final TextStyle[] TEXT_STYLES = new TextStyle[] {
        new TextStyle("normal", "normal", "normal"),
        new TextStyle("normal", "bold", "normal"),
        new TextStyle("normal", "normal", "italic"),
        new TextStyle("normal", "bold", "italic"),
        new TextStyle("monospace", "normal", "normal"),
        new TextStyle("monospace", "bold", "normal"),
        new TextStyle("monospace", "normal", "italic"),
        new TextStyle("monospace", "bold", "italic"),
        new TextStyle("serif", "normal", "normal"),
        new TextStyle("serif", "bold", "normal"),
        new TextStyle("serif", "normal", "italic"),
        new TextStyle("serif", "bold", "italic"),
        new TextStyle("sans-serif", "normal", "normal"),
        new TextStyle("sans-serif", "bold", "normal"),
        new TextStyle("sans-serif", "normal", "italic"),
        new TextStyle("sans-serif", "bold", "italic")
    };

    /**
     * Same pattern as toggleColor: the font combo is enabled only while its toggle is selected.
     */
    public void toggleFont()
    {
        boolean enable = fontToggle.isSelected();
        fontCombo.setEnabled(enable);
    }

    public void toggleSize()
    {
        boolean enable = sizeToggle.isSelected();
        sizeField.setEnabled(enable);
    }

    // DecorationStyleEditor
    // //////////////////////////////////////////////////////////////////

    private static String decorLabel(String value)
    {
        // Produces an HTML label showing the decoration on its own localized name. For "underline"
        // the result is a span whose style is text-decoration: underline; around the escaped
        // label.
        StringBuilder buf = new StringBuilder(128);
        buf.append("<html>");

        // Overline is rendered as a top border.
        boolean overline = "overline".equals(value);
        // For overline, a div with a solid top border is written instead of a text-decoration
        // span, and the closing tag below has to match the tag opened here.
        if (overline) {
            buf.append("<div style=\"border-top-style: solid;\">");
        }
        else {
            buf.append("<span style=\"text-decoration: ");
            buf.append(value);
            buf.append(";\">");
        }

        XMLText.escapeXML(Msg.msg("SE.decor."+value), buf);

        if (overline) {
            buf.append("</div>");
        }
        else {
            buf.append("</span>");
        }

        return buf.toString();
    }

    /**
     * Same pattern as toggleColor, applied to the decoration combo.
     */
    public void toggleDecor()
    {
        boolean enable = decorToggle.isSelected();
        decorCombo.setEnabled(enable);
    }

    // ParagraphStyleEditor
    // //////////////////////////////////////////////////////////////////

    public void toggleAlign()
    {
        boolean enable = alignToggle.isSelected();
        alignCombo.setEnabled(enable);
    }

    // BackgroundStyleEditor
    // //////////////////////////////////////////////////////////////////

    public void toggleBackground()
    {
        boolean enable = backgroundToggle.isSelected();
        backgroundColorButton.setEnabled(enable);
    }

    public void selectBackgroundColor()
    {
        selectColor(backgroundColorButton);
    }

    /**
     * Index 0, "none", is shown as text by PatternRenderer and written as the keyword none by
     * stylesToSource; the other names are passed to StockImage.get and written inside icon(...).
     * sourceToStyles maps a parsed name to its index in this array.
     */
    private static final String[] PATTERN_NAMES = new String[] {                 //hidden
        "none",
        "hatch1", "hatch2", "hatch3", "hatch4",
        "hatch5", "hatch6"
    };

    /**
     * Renders background patterns.
     */
    private static final class PatternRenderer extends DefaultListCellRenderer
    {
        /**
         * Fixed when the renderer is created, so a new pattern color needs a new renderer;
         * updatePatternCombo creates one for each color.
         */
        private final Color patternColor;
        private final Border border;

        public PatternRenderer(Color patternColor)
        {
            this.patternColor = patternColor;

            // A line border one unit wide, in a darker shade of the renderer's background,
            // surrounds each pattern swatch, with one unit of empty space inside it.
            border = BorderFactory.createCompoundBorder(
                            DialogUtil.pxLineBorder(
                                    getBackground().darker(), 1),
                            DialogUtil.pxEmptyBorder(1, 1, 1, 1));
        }

        @Override
        public Component getListCellRendererComponent(
                JList<?> list, Object value, int index, 
                boolean isSelected, boolean cellHasFocus)
        {
            // The superclass call sets the selection colors and the default text; the branches
            // below then replace the text, icon and border.
            super.getListCellRendererComponent(list, value, index, 
                                               isSelected, cellHasFocus);
            if (value != null && value instanceof String) {
                // The "none" entry is drawn as localized text with no icon and no border, so it
                // reads as a choice rather than an empty swatch.
                if ("none".equals(value)) {
                    setText(Msg.msg("SE.pattern.none"));
                    setIcon(null);
                    setDisabledIcon(null);
                    setBorder(null);
                }
                else {
                    // Pattern entries show only an icon: the text is cleared and a swatch in
                    // patternColor is fetched from StockImage for this name each time the cell is
                    // drawn.
                    setText(null);
                    String name = (String) value;
                    IconResource icon = new IconResource(
                                StockImage.get(name, patternColor, null));
                    setIcon(icon);
                    setDisabledIcon(icon);
                    setBorder(border);
                }
            }

            return this;
        }
    };

    /**
     * Both the pattern combo and its color button follow the one pattern toggle.
     */
    public void togglePattern()                                            // hidden
    {
        boolean enable = patternToggle.isSelected();
        patternCombo.setEnabled(enable);
        patternColorButton.setEnabled(enable);
    }

    public void selectPatternColor()
    {
        // The list is rebuilt only when the user actually picked a color; a cancelled chooser
        // returns null and leaves the swatches as they are.
        Color color = selectColor(patternColorButton);
        if (color != null) {
            updatePatternCombo(color);
        }
    }

    private void updatePatternCombo(Color color)
    {
        // The selection is read before the model is replaced, because a new model starts with its
        // own default selection.
        int index = patternCombo.getSelectedIndex();

            // Reset the renderer so that size of combo is recomputed
        patternCombo.setRenderer(new PatternRenderer(color));
        // A fresh model holding the same names is installed after the new renderer, so the combo
        // lays out its swatches with the new color.
        patternCombo.setModel(new DefaultComboBoxModel<String>(PATTERN_NAMES));
        // Restores the previous selection by position; on the first call the combo is still empty,
        // its index is -1, and the first entry, "none", is selected.
        patternCombo.setSelectedIndex(index < 0 ? 0 : index);
    }

    // BordersStyleEditor
    // //////////////////////////////////////////////////////////////////

    private JPanel createBordersPanel()
    {
        // The four side check boxes have no action listeners; their states are only read by
        // stylesToSource, and toggleBorders and toggleAll enable or disable them.
        JPanel panel = new JPanel(DialogUtil.pxFlowLayout(
                                        FlowLayout.LEFT, 5, 0));

        String label = Msg.msg("SE.border.top");
        borderTopToggle = new JCheckBox(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(borderTopToggle, label);
        panel.add(borderTopToggle);

        label = Msg.msg("SE.border.bottom");
        borderBottomToggle = new JCheckBox(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(borderBottomToggle, label);
        panel.add(borderBottomToggle);

        label = Msg.msg("SE.border.left");
        borderLeftToggle = new JCheckBox(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(borderLeftToggle, label);
        panel.add(borderLeftToggle);

        label = Msg.msg("SE.border.right");
        borderRightToggle = new JCheckBox(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(borderRightToggle, label);
        panel.add(borderRightToggle);

        return panel;
    }

    /**
     * The side check boxes and the style combo share one toggle because stylesToSource writes
     * per-side styles only when Borders is selected; width and color have toggles of their own.
     */
    public void toggleBorders()
    {
        boolean enable = bordersToggle.isSelected();

        borderTopToggle.setEnabled(enable);
        borderBottomToggle.setEnabled(enable);
        borderLeftToggle.setEnabled(enable);
        borderRightToggle.setEnabled(enable);
        borderStyleCombo.setEnabled(enable);
    }

    /**
     * Builds an HTML label drawn with a 3-pixel border in the given style. For "dashed" the div's
     * style is padding: 1px; border: 3px dashed black; around the escaped localized name.
     */
    private static String borderStyleLabel(String style)
    {
        StringBuilder buf = new StringBuilder(256);
        buf.append("<html>");
        buf.append("<div style=\"padding: 1px; border: 3px ");
        buf.append(style);
        buf.append(" black;\">");

        XMLText.escapeXML(Msg.msg("SE.style."+style), buf);

        buf.append("</div>");

        return buf.toString();
    }

    /**
     * Same pattern as toggleColor, applied to the border width combo.
     */
    public void toggleBorderWidth()
    {
        boolean enable = borderWidthToggle.isSelected();
        borderWidthCombo.setEnabled(enable);
    }

    public void toggleBorderColor()
    {
        boolean enable = borderColorToggle.isSelected();
        borderColorButton.setEnabled(enable);
    }

    public void selectBorderColor()
    {
        selectColor(borderColorButton);
    }

    // PaddingEditor
    // //////////////////////////////////////////////////////////////////

    public void togglePadding()
    {
        boolean enable = paddingToggle.isSelected();
        paddingField.setEnabled(enable);
    }

    // StyleEditor
    // //////////////////////////////////////////////////////////////////

    private JPanel createDisplayPanel()
    {
        // Both radio buttons send the action command toggleAll, so a choice either way re-applies
        // the enabled state of the whole Styles tab.
        JPanel panel = new JPanel(DialogUtil.pxFlowLayout(
                                        FlowLayout.LEFT, 5, 0));

        String label = Msg.msg("SE.show");
        showToggle = new JRadioButton(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(showToggle, label);
        showToggle.setSelected(true);
        showToggle.addActionListener(this);
        showToggle.setActionCommand("toggleAll");
        panel.add(showToggle);

        label = Msg.msg("SE.hide");
        hideToggle = new JRadioButton(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(hideToggle, label);
        hideToggle.addActionListener(this);
        hideToggle.setActionCommand("toggleAll");
        panel.add(hideToggle);

        // The button group keeps exactly one of show and hide selected; show starts selected.
        ButtonGroup showHide = new ButtonGroup();
        showHide.add(showToggle);
        showHide.add(hideToggle);

        return panel;
    }

    /**
     * Applies the show/hide choice to every other control. Without allowHide the flag stays true,
     * so the call only brings each control in line with its own toggle, which is why
     * sourceToStyles ends with it.
     */
    public void toggleAll()
    {
        boolean enable = true;
        if (allowHide) {                                             // hidden
            enable = showToggle.isSelected();
        }

        colorToggle.setEnabled(enable);
        fontToggle.setEnabled(enable);
        sizeToggle.setEnabled(enable);
        decorToggle.setEnabled(enable);
        alignToggle.setEnabled(enable);
        backgroundToggle.setEnabled(enable);
        if (allowHide) {                                             // hidden
            patternToggle.setEnabled(enable);
        }
        bordersToggle.setEnabled(enable);
        borderWidthToggle.setEnabled(enable);
        borderColorToggle.setEnabled(enable);
        paddingToggle.setEnabled(enable);

        // When showing, each toggle method is called instead of enabling controls directly, so a
        // control stays disabled if its own check box is cleared.
        if (enable) {
            toggleColor();
            toggleFont();
            toggleSize();
            toggleDecor();
            toggleAlign();
            toggleBackground();
            if (allowHide) {                                         // hidden
                togglePattern();
            }
            toggleBorders();
            toggleBorderWidth();
            toggleBorderColor();
            togglePadding();
        }
        else {
            // When hiding, every control is disabled regardless of its toggle, matching
            // stylesToSource, which then writes only display: none.
            colorButton.setEnabled(false);
            fontCombo.setEnabled(false);
            sizeField.setEnabled(false);
            decorCombo.setEnabled(false);
            alignCombo.setEnabled(false);
            backgroundColorButton.setEnabled(false);
            if (allowHide) {                                         // hidden
                patternCombo.setEnabled(false);
                patternColorButton.setEnabled(false);
            }

            borderTopToggle.setEnabled(false);
            borderBottomToggle.setEnabled(false);
            borderLeftToggle.setEnabled(false);
            borderRightToggle.setEnabled(false);
            borderStyleCombo.setEnabled(false);

            borderWidthCombo.setEnabled(false);

            borderColorButton.setEnabled(false);

            paddingField.setEnabled(false);
        }
    }

    @Override
    public void ok()
    {
        // The tab is remembered before anything can keep the dialog open, so a later instance
        // opens on the same tab.
        lastSelectedTabIndex = tabs.getSelectedIndex();

        String source;
        // On the Styles tab the text is first regenerated from the controls, since stylesToSource
        // otherwise only runs when the user switches to Source.
        if (lastSelectedTabIndex == 0) {
            stylesToSource();
            source = sourceArea.getText();
        }
        else {
            source = sourceArea.getText();
        }

        // When checkSource returns false the method returns without setting result or hiding the
        // dialog, so the user can fix the style.
        if (!checkSource(source)) {
            return;
        }

        // With a space as line separator every declaration ends in "; ", putting the whole style
        // on one line; the trim below removes the space left after the last semicolon.
        source = normalizeSource(source, ' ');

        // When String source==" ".
        source = source.trim();
        if (source.length() == 0) {
            source = "";
        }

        // An empty style is stored as "" and not null, so the caller can tell an emptied style
        // from a cancel.
        result = source;

        // Hiding the dialog ends the setVisible(true) call in editAttributeValue, which then
        // returns result.
        setVisible(false);
        dispose();
    }

    private boolean checkSource(String source)
    {
        // The StyleSpec is thrown away; the parse only serves to collect warnings.
        StyleSpec styleSpec = new StyleSpec();
        StyleParser parser = new StyleParser();
        parser.parse(source, baseURL, prefixToNS, styleSpec);

        // With no warnings the method returns true without showing anything.
        StyleParser.Warning[] warnings = parser.getWarnings();
        if (warnings.length > 0) {
            // Go to "Source" tab.
            tabs.setSelectedIndex(1);

            // Selecting the Source tab first lets the caret placement be seen; when ok was pressed
            // on Styles, this selection fires stateChanged, which regenerates the text from the
            // controls once more. The result of reportCSSErrors decides whether ok goes on.
            if (!reportCSSErrors(this, warnings, baseURL,
                                 sourceArea, true, lenientMode)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Package-private and static so it can report warnings for any text area. It lists every
     * warning, moves the caret to a warning from baseURL, shows an error or a confirm dialog, and
     * returns true only when lenientMode is on and the user confirms.
     */
    static boolean reportCSSErrors(Component alertParent,
                                   StyleParser.Warning[] warnings,
                                   URL baseURL, JTextArea sourceArea,
                                   boolean selectQuickHelp,
                                   boolean lenientMode)
    {
        StringBuilder message = new StringBuilder(1024);

        // Both start at -1, meaning no position found yet; only a positive line is used below.
        int bestLine = -1;
        int bestColumn = -1;
        for (int i = 0; i < warnings.length; ++i) {
            StyleParser.Warning w = warnings[i];
            StyleParser.Warning.toString(w.url, w.lineNumber, w.columnNumber,
                                         w.message, message);
            message.append("\n\n");

            // The search keeps going while bestLine is zero or less, so the caret goes to the
            // first warning from baseURL with a positive line number. Warnings with other URLs
            // still appear in the message.
            if (bestLine <= 0 && baseURL.equals(w.url)) {
                bestLine = w.lineNumber;
                bestColumn = w.columnNumber;
            }
        }

        if (bestLine > 0) {
            // Place the caret at the start of the line only.
            if (selectQuickHelp) {
                bestColumn = -1;
            }
            setCaretPosition(sourceArea, bestLine, bestColumn);
        }

        // Stays false in strict mode, so an error there always keeps the dialog open.
        boolean okClicked = false;

        // The confirm dialog's option 0 counts as acceptance; any other answer, or closing it,
        // leaves okClicked false.
        if (lenientMode) {
            okClicked = (Alert.showConfirm(
                    alertParent, 
                    Alert.createTextContent(
                        Msg.msg("SE.confirmCSSErrors"), 
                        message.toString(), true, 10, 50),
                    0) == 0);
        }
        else {
            // Strict mode offers no way to accept: the error is shown and false is returned.
            Alert.showError(
                    alertParent, 
                    Msg.msg("SE.hasCSSErrors"), 
                    message.toString(), true, 10, 50);
        }

        // Focus goes back to the text area where the caret was just placed, ready for the user to
        // edit.
        sourceArea.requestFocus();

        return okClicked;
    }

    private static boolean setCaretPosition(JTextArea area, 
                                            int line, int column)
    {
        if (line > 0) {
            try {
                // getLineStartOffset throws when the line is past the end of the text, and
                // setCaretPosition throws when the offset is past the end; both cases fall into
                // the catch, and false is returned with the caret unchanged.
                int start = area.getLineStartOffset(line-1);
                if (column > 0) {
                    start += (column - 1);
                }
                area.setCaretPosition(start);

                return true;
            }
            catch (Exception ex) {
            }
        }

        return false;
    }

    @Override
    public void cancel()
    {
        // Like ok, cancel remembers the tab, so the next editor opens on the one the user left.
        lastSelectedTabIndex = tabs.getSelectedIndex();

        // Null is what editAttributeValue returns to signal that nothing was changed.
        result = null;

        setVisible(false);
        dispose();
    }

    @Override
    public String editAttributeValue(String value)
    {
        // A null value is edited as an empty style; any other value is normalized so each
        // declaration gets its own line.
        if (value == null) {
            value = "";
        }
        else {
            value = normalizeSource(value, '\n');
        }

        // The text has to be in place before sourceToStyles runs, because that method parses
        // sourceArea's text.
        sourceArea.setText(value);
        sourceArea.setCaretPosition(0);

        // Without this flag, selecting Source from code would run stylesToSource and rewrite the
        // new value from the controls' old state.
        selectingTab = true;  // Do not call stylesToSource in stateChanged().
        tabs.setSelectedIndex(lastSelectedTabIndex);
        // Only the Styles tab needs loading; on the Source tab the controls are left as they are
        // until the user switches, at which point stateChanged runs sourceToStyles.
        if (lastSelectedTabIndex == 0) {
            sourceToStyles();
        }
        selectingTab = false;

        // Enter then activates the first dialog button.
        getRootPane().setDefaultButton(dialogButtons[0]);

        pack();
        setLocationRelativeTo(dialogAnchor);
        tabs.requestFocus();

        // Cleared before showing; ok or cancel sets it while setVisible(true) is blocked.
        result = null;
        setVisible(true);

        return result;
    }

    /**
     * Convenience form with no indentation; ok passes a space and editAttributeValue and
     * removeProperties pass a newline as the separator.
     */
    private static String normalizeSource(String source, char eolChar)
    {
        StringBuilder buf = new StringBuilder();
        normalizeSource(source, 0, eolChar, buf);

        return buf.toString();
    }

    /**
     * Rewrites a style as one statement per separator: each non-empty statement is written as
     * indent spaces, its trimmed text, ';' and eolChar. For two declarations joined by ";;" the
     * empty middle statement is dropped, so exactly two statements come out, and a last
     * declaration with no ';' gets one added.
     */
    public static void normalizeSource(
            String source, int indent, char eolChar, StringBuilder buf)
    {
        // The scanner's lexeme offsets refer to this trimmed string, so it is the one passed to
        // the Scanner and used in the append below.
        source = source.trim();

        // Tokens from the CSS Scanner are gathered until a ';' token; getNextToken returns -1 at
        // the end of the input.
        Scanner scanner = new Scanner(source);

        // "statement" may be a statement or any other sequence of CSS
        // characters up to but not including the next ";".
        StringBuilder statement = new StringBuilder();

        int token;
        while ((token = scanner.getNextToken()) != -1)
        {
            // Only a ';' token ends a statement, so a ';' the scanner treats as part of a larger
            // lexeme stays inside the statement.
            if (token == ';') {
                // End of statement!
                String aStatement = statement.toString().trim();
                // Empty statements, such as the gap between two consecutive semicolons, produce no
                // output.
                if (aStatement.length() > 0 &&
                    !";".equals(aStatement))
                {
                    appendIndent(indent, buf);

                    buf.append(aStatement);
                    buf.append(';');        // Add the terminating semicolon.
                    buf.append(eolChar);    // Add a single line separator.
                }

                // A new builder is started for the next statement so no text carries over.
                statement = new StringBuilder();  // Ready to gather next 
                                                  // statement
            }
            else {
                // Statements are gathered token by token.
                int lexemeStart = scanner.getLexemeStart();
                // Each lexeme is copied from the source by its start and end offsets.
                int lexemeEnd = scanner.getLexemeEnd();
                statement.append(source, lexemeStart, lexemeEnd);
            }
        }
        
        // Any incomplete last statement not terminated by a ";".
        String aStatement = statement.toString().trim();
        // Applies the same rule as inside the loop to the text after the last ';'.
        if (aStatement.length() > 0 &&
            !";".equals(aStatement))
        {
            appendIndent(indent, buf);
            buf.append(aStatement);
            buf.append(';');        // Add the terminating semicolon.
            buf.append(eolChar);    // Add a single line separator.
        }
    }

    /**
     * Writes indent spaces; zero or a negative count writes none.
     */
    private static void appendIndent(int indent, StringBuilder buf)
    {
        for (; indent > 0; --indent) {
            buf.append(' ');
        }
    }

    // StyleEditor
    // //////////////////////////////////////////////////////////////////

    private void sourceToStyles()
    {
        // Warnings from this parse are ignored; each control takes the value it can represent and
        // otherwise gets its toggle cleared and a default value.
        StyleSpec styleSpec = new StyleSpec();
        StyleParser parser = new StyleParser();
        parser.parse(sourceArea.getText(), baseURL, prefixToNS, styleSpec);

        if (allowHide) {                                                 // hidden
            // Only display: none selects hide; any other display value, or none at all, selects
            // show.
            Boolean display = null;

            StyleValue displayValue = styleSpec.display;
            if (displayValue != null &&
                displayValue.keyword == StyleValue.Keyword.NONE)
            {
                display = Boolean.TRUE;
            }
            if (display == Boolean.TRUE) {
                hideToggle.setSelected(true);
            }
            else {
                showToggle.setSelected(true);
            }
        }

        // ColorEditor
        // //////////////////////////////////////////////////////////////

        Color styleColor = null;
        StyleValue colorValue = styleSpec.color;
        if (colorValue != null) {
            styleColor = colorValue.color;
        }

        // A color value that did not parse to a color leaves color null, so the toggle is cleared
        // and the button falls back to black.
        colorToggle.setSelected(styleColor != null);
        colorButton.setForeground((styleColor == null) ?
                                  Color.black : styleColor);

        // FontStyleEditor
        // //////////////////////////////////////////////////////////////

        String fontFamily = null;
        // Only the keywords sans-serif, serif and monospace are recognized; any other family,
        // named fonts included, keeps the "???" marker.
        StyleValue fontFamilyValue = styleSpec.fontFamily;
        if (fontFamilyValue != null) {
            // A property that is present but unsupported gets "???" instead of staying null,
            // because null would become "normal" in TextStyle and wrongly match a plain entry.
            fontFamily = "???";

            if (fontFamilyValue.keyword != null) {
                switch(fontFamilyValue.keyword)
                {
                case SANS_SERIF:
                    fontFamily = "sans-serif"; break;
                case SERIF:
                    fontFamily = "serif"; break;
                case MONOSPACE:
                    fontFamily = "monospace"; break;
                }
            }
        }

        String fontWeight = null;
        // Weight accepts only NORMAL and BOLD, so numeric weights keep "???".
        StyleValue fontWeightValue = styleSpec.fontWeight;
        if (fontWeightValue != null) {
            fontWeight = "???";

            if (fontWeightValue.keyword != null) {
                switch(fontWeightValue.keyword)
                {
                case NORMAL:
                    fontWeight = "normal"; break;
                case BOLD:
                    fontWeight = "bold"; break;
                }
            }
        }

        String fontStyle = null;
        StyleValue fontStyleValue = styleSpec.fontStyle;
        if (fontStyleValue != null) {
            fontStyle = "???";

            if (fontStyleValue.keyword != null) {
                switch(fontStyleValue.keyword)
                {
                case NORMAL:
                    fontStyle = "normal"; break;
                case ITALIC:
                    fontStyle = "italic"; break;
                }
            }
        }

        // An unsupported value ("???") matches no entry of TEXT_STYLES.
        int selectedFont = -1;
        // When none of the three properties is set there is no lookup and the toggle ends up
        // cleared. For font-weight: bold alone, the TextStyle is normal, bold, normal, which is
        // index 1.
        if (fontFamily != null || fontWeight != null || fontStyle != null) {
            TextStyle textStyle = 
                new TextStyle(fontFamily, fontWeight, fontStyle);
            selectedFont = ArrayUtil.indexOf(TEXT_STYLES, textStyle);
        }

        fontToggle.setSelected(selectedFont >= 0);
        // A failed lookup still selects entry 0, so the combo always shows a valid item.
        fontCombo.setSelectedIndex((selectedFont >= 0) ? selectedFont : 0);

        // SizeEditor
        // //////////////////////////////////////////////////////////////

        int fontSize = -1;
        // Only a percentage is read; a size in points or pixels leaves the size toggle cleared.
        StyleValue fontSizeValue = styleSpec.fontSize;
        if (fontSizeValue != null &&
            fontSizeValue.type == StyleValue.Type.PERCENTAGE)
        {
            // The cast truncates, so 120.7% becomes 120.
            fontSize = (int) fontSizeValue.number;
            // Same range as the spinner.
            if (fontSize < 50 || fontSize > 300) {
                fontSize = -1;
            }
        }

        sizeToggle.setSelected(fontSize > 0);
        // When no usable size was found, the spinner shows its default of 100.
        sizeField.setValue((fontSize > 0) ? fontSize : 100);

        // DecorationEditor
        // //////////////////////////////////////////////////////////////

        int selectedDecor = -1;
        StyleValue textDecorationValue = styleSpec.textDecoration;
        // Keywords without a case in the switch, and values that are not keywords, leave
        // selectedDecor at -1, so the toggle is cleared.
        if (textDecorationValue != null && textDecorationValue.keyword != null)
        {
            switch (textDecorationValue.keyword)
            {
            case NONE:
                selectedDecor = 0;
                break;
            case LINE_THROUGH:
                selectedDecor = 1;
                break;
            case OVERLINE:
                selectedDecor = 2;
                break;
            case UNDERLINE:
                selectedDecor = 3;
                break;
            }
        }

        decorToggle.setSelected(selectedDecor >= 0);
        // The combo falls back to index 0, "none", whenever no decoration was recognized.
        decorCombo.setSelectedIndex((selectedDecor >= 0) ? selectedDecor : 0);

        // AlignmentEditor
        // //////////////////////////////////////////////////////////////

        int textAlign = -1;
        StyleValue textAlignValue = styleSpec.textAlign;
        // Only left, center and right are recognized; other alignments leave the toggle cleared.
        if (textAlignValue != null && textAlignValue.keyword != null)
        {
            switch (textAlignValue.keyword)
            {
            case LEFT:
                textAlign = 0;
                break;
            case CENTER:
                textAlign = 1;
                break;
            case RIGHT:
                textAlign = 2;
                break;
            }
        }

        alignToggle.setSelected(textAlign >= 0);
        alignCombo.setSelectedIndex((textAlign >= 0) ? textAlign : 0);

        // BackgroundColorEditor
        // //////////////////////////////////////////////////////////////

        Color backgroundColor = null;
        StyleValue backgroundColorValue = styleSpec.backgroundColor;
        if (backgroundColorValue != null) {
            backgroundColor = backgroundColorValue.color;
        }

        // White is the fallback, matching the color the button is created with.
        backgroundToggle.setSelected(backgroundColor != null);
        backgroundColorButton.setForeground((backgroundColor == null) ?
                                            Color.white : backgroundColor);

        if (allowHide) {                                                 // hidden
            // BackgroundPatternEditor
            // ////////////////////////////////////////////////////////

            int pattern = -1;
            Color patternColor = null;

            // Recognizes background-image: none as index 0, or icon(name) and icon(name, color)
            // with a name from PATTERN_NAMES. For icon(hatch3, c), pattern becomes 3 and the
            // pattern color comes from c.
            StyleValue backgroundImageValue = styleSpec.backgroundImage;
            if (backgroundImageValue != null) {
                if (backgroundImageValue.keyword == StyleValue.Keyword.NONE) {
                    pattern = 0;
                }
                else if (backgroundImageValue.type == StyleValue.Type.FUNCTION)
                {
                    // The label lets an icon(...) call with an unsupported argument count leave
                    // this block, so pattern stays -1.
                    search:
                    if ("icon".equals(backgroundImageValue.string)) {
                        StyleValue[] list = backgroundImageValue.list;

                        // One argument keeps the light gray default; two arguments take the second
                        // one's color, which can still be null and then also falls back to light
                        // gray.
                        switch(list.length)
                        {
                        case 1:
                            // Default color is lightGray.
                            break;
                        case 2:
                            patternColor = list[1].color;
                            break;
                        default:
                            break search;
                        }

                        // A name not in PATTERN_NAMES gives -1 from the lookup, so the toggle is
                        // cleared.
                        String name = list[0].stringValue();
                        if (name != null) {
                            pattern = StringList.indexOf(PATTERN_NAMES, name);
                        }
                    }
                }
            }

            // Entry 0, "none", is shown when no pattern was recognized.
            patternToggle.setSelected(pattern >= 0);
            patternCombo.setSelectedIndex((pattern >= 0) ? pattern : 0);

            if (patternColor == null) {
                patternColor = Color.lightGray;
            }
            patternColorButton.setForeground(patternColor);
            // Called after the selection is set, because updatePatternCombo keeps the current
            // index when it rebuilds the list in the new color.
            updatePatternCombo(patternColor);
        }

        // BordersEditor
        // //////////////////////////////////////////////////////////////

        boolean hasStyles = false;
        // hasStyles turns on the Borders toggle when any side has a recognized style or an
        // explicit none; hasStyle records that the combo has already been set from a real style.
        boolean hasStyle = false;

        // parseBorderStyle returns the combo index, -2 for none, or -1 for absent or unsupported;
        // only a real style checks the side.
        int style = parseBorderStyle(styleSpec.borderTopStyle);
        borderTopToggle.setSelected(style >= 0);
        // An explicit none also counts, so border-top-style: none alone turns Borders on with
        // every side cleared, which matches how stylesToSource writes unchecked sides.
        if (!hasStyles && (style >= 0 || style == -2)) {
            hasStyles = true;
        }
        // Only the first side with a real style sets the combo, in the order top, bottom, left,
        // right. With bottom dashed and left dotted both sides are checked and the combo shows
        // dashed, so the next stylesToSource writes dashed for both.
        if (!hasStyle && style >= 0) {
            hasStyle = true;
            borderStyleCombo.setSelectedIndex(style);
        }

        style = parseBorderStyle(styleSpec.borderBottomStyle);
        borderBottomToggle.setSelected(style >= 0);
        if (!hasStyles && (style >= 0 || style == -2)) {
            hasStyles = true;
        }
        if (!hasStyle && style >= 0) {
            hasStyle = true;
            borderStyleCombo.setSelectedIndex(style);
        }

        style = parseBorderStyle(styleSpec.borderLeftStyle);
        borderLeftToggle.setSelected(style >= 0);
        if (!hasStyles && (style >= 0 || style == -2)) {
            hasStyles = true;
        }
        if (!hasStyle && style >= 0) {
            hasStyle = true;
            borderStyleCombo.setSelectedIndex(style);
        }

        style = parseBorderStyle(styleSpec.borderRightStyle);
        borderRightToggle.setSelected(style >= 0);
        if (!hasStyles && (style >= 0 || style == -2)) {
            hasStyles = true;
        }
        if (!hasStyle && style >= 0) {
            hasStyle = true;
            borderStyleCombo.setSelectedIndex(style);
        }

        // With no real style on any side, the combo goes back to index 0, solid.
        bordersToggle.setSelected(hasStyles);
        if (!hasStyle) {
            borderStyleCombo.setSelectedIndex(0);
        }

        // BorderWidthEditor
        // //////////////////////////////////////////////////////////////

        int width = -1;

        // The width shown is the first side, in the order top, bottom, left, right, whose value
        // parseBorderWidth can map; the same single value is later written back for all sides as
        // border-width.
        StyleValue borderWidthValue = styleSpec.borderTopWidth;
        if (borderWidthValue != null) {
            width = parseBorderWidth(borderWidthValue);
        }

        // Each later side is tried only while no width has been found.
        if (width < 0) {
            borderWidthValue = styleSpec.borderBottomWidth;
            if (borderWidthValue != null) {
                width = parseBorderWidth(borderWidthValue);
            }
            if (width < 0) {
                borderWidthValue = styleSpec.borderLeftWidth;
                if (borderWidthValue != null) {
                    width = parseBorderWidth(borderWidthValue);
                }
                if (width < 0) {
                    borderWidthValue = styleSpec.borderRightWidth;
                    if (borderWidthValue != null) {
                        width = parseBorderWidth(borderWidthValue);
                    }
                }
            }
        }

        borderWidthToggle.setSelected(width >= 0);
        borderWidthCombo.setSelectedIndex((width >= 0) ? width : 0);

        // BorderColorEditor
        // //////////////////////////////////////////////////////////////

        Color borderColor = null;

        // The color shown is the first non-null color in the order top, bottom, left, right;
        // stylesToSource writes it back for all four sides through border-color.
        StyleValue borderColorValue = styleSpec.borderTopColor;
        if (borderColorValue != null) {
            borderColor = borderColorValue.color;
        }

        if (borderColor == null) {
            borderColorValue = styleSpec.borderBottomColor;
            if (borderColorValue != null) {
                borderColor = borderColorValue.color;
            }
            if (borderColor == null) {
                borderColorValue = styleSpec.borderLeftColor;
                if (borderColorValue != null) {
                    borderColor = borderColorValue.color;
                }
                if (borderColor == null) {
                    borderColorValue = styleSpec.borderRightColor;
                    if (borderColorValue != null) {
                        borderColor = borderColorValue.color;
                    }
                }
            }
        }

        // With no color found the toggle is cleared and the button shows black.
        borderColorToggle.setSelected(borderColor != null);
        borderColorButton.setForeground((borderColor == null) ?
                                        Color.black : borderColor);

        // PaddingEditor
        // //////////////////////////////////////////////////////////////

        // The first usable padding among the four sides is shown.

        double padding = -1.0;

        // Same top, bottom, left, right search as for width and color, using parsePadding, which
        // returns -1 for anything the spinner cannot show.
        StyleValue paddingValue = styleSpec.paddingTop;
        if (paddingValue != null) {
            padding = parsePadding(paddingValue);
        }

        if (padding < 0.0) {
            paddingValue = styleSpec.paddingBottom;
            if (paddingValue != null) {
                padding = parsePadding(paddingValue);
            }
            if (padding < 0.0) {
                paddingValue = styleSpec.paddingLeft;
                if (paddingValue != null) {
                    padding = parsePadding(paddingValue);
                }
                if (padding < 0.0) {
                    paddingValue = styleSpec.paddingRight;
                    if (paddingValue != null) {
                        padding = parsePadding(paddingValue);
                    }
                }
            }
        }

        paddingToggle.setSelected(padding >= 0.0);
        // Zero is the spinner's fallback when no usable padding was found.
        paddingField.setValue((padding < 0.0) ? 0.0 : padding);

        // Brings every control's enabled state in line with the toggles just set, and with the
        // show/hide choice under allowHide.
        toggleAll();
    }

    /**
     * Maps a border style keyword to its index in borderStyleCombo, returns -2 for none and -1 for
     * null, a non-keyword, or any other keyword.
     */
    private static int parseBorderStyle(StyleValue styleValue)
    {
        int style = -1;

        if (styleValue != null && styleValue.keyword != null) {
            switch(styleValue.keyword)
            {
            case NONE:
                style = -2;
                break;
            case SOLID:
                style = 0;
                break;
            case DOTTED:
                style = 1;
                break;
            case DASHED:
                style = 2;
                break;
            case DOUBLE:
                style = 3;
                break;
            case GROOVE:
                style = 4;
                break;
            case RIDGE:
                style = 5;
                break;
            case INSET:
                style = 6;
                break;
            case OUTSET:
                style = 7;
                break;
            }
        }

        return style;
    }

    /**
     * Maps a width to its index in borderWidthCombo, or -1. Keywords map directly; otherwise a
     * strictly positive pixel length is bucketed: 1px is thin, 2px medium, 3px or more thick.
     */
    private static int parseBorderWidth(StyleValue widthValue)
    {
        int width = -1;

        if (widthValue != null) {
            if (widthValue.keyword != null) {
                switch(widthValue.keyword)
                {
                case THIN:
                    width = 0;
                    break;
                case MEDIUM:
                    width = 1;
                    break;
                case THICK:
                    width = 2;
                    break;
                }
            }

            // The length fallback is tried only when no keyword matched, and only a result of type
            // LENGTH_PX is bucketed; other units stay -1.
            if (width < 0) {
                widthValue = widthValue.asStrictlyPositiveLength();
                if (widthValue != null) {
                    if (widthValue.type == StyleValue.Type.LENGTH_PX) {
                        // The bounds are 1 and 3 pixels: up to 1 is thin, below 3 is medium, and
                        // the rest is thick.
                        if (widthValue.number <= 1.0) {
                            width = 0;
                        }
                        else if (widthValue.number < 3.0) {
                            width = 1;
                        }
                        else {
                            width = 2;
                        }
                    }
                }
            }
        }

        return width;
    }

    /**
     * Converts a padding to em for the spinner, or -1 when it cannot be shown. paddingValue must
     * not be null; every caller checks it first.
     */
    private static double parsePadding(StyleValue paddingValue)
    {
        // The spinner supports 0 to 4 with an increment of 1/4.

        double padding = -1.0;

        // A negative or non-length padding returns null here, so the result stays -1.
        paddingValue = paddingValue.asPositiveLength();
        if (paddingValue != null) {
            // A zero length in any unit maps to 0em.
            if (paddingValue.number == 0.0) {
                // A zero length of any unit maps to 0em.
                padding = 0.0;
            }
            else {
                // Only em and ex are converted, with 1ex counted as half an em, so 3ex gives 1.5;
                // any other unit keeps -1.
                switch (paddingValue.type)
                {
                case LENGTH_EM:
                    padding = paddingValue.number;
                    break;
                case LENGTH_EX:
                    padding = paddingValue.number / 2;
                    break;
                }

                // Values beyond the spinner's maximum are rejected: 10ex gives 5, which is above
                // 4, so the result is -1.
                if (padding < 0.0 || padding > 4.0) {
                    padding = -1.0;
                }
            }
        }

        return padding;
    }

    /**
     * Every property stylesToSource can write is listed here, and the border and padding
     * shorthands and per-side forms all appear, so removeProperties drops every earlier form of a
     * managed property before the regenerated ones are appended.
     */
    private static final String[] PROP_NAMES1 = new String[] {
        "color",
        "font-family", "font-weight", "font-style", "font-size",
        "text-decoration", "text-align",
        "background-color",

        "border-top-style", "border-bottom-style",
        "border-left-style", "border-right-style",
        "border-style",
        "border-top-width", "border-bottom-width",
        "border-left-width", "border-right-width",
        "border-width",
        "border-top-color", "border-bottom-color",
        "border-left-color", "border-right-color",
        "border-color",
        "padding-top", "padding-bottom",
        "padding-left", "padding-right", "padding"
    };

    /**
     * Used instead of PROP_NAMES1 when allowHide is true, so display and background-image are also
     * removed before regeneration.
     */
    private static final String[] PROP_NAMES2;
    static {   // hidden
        String[] extra = new String[] {
            "display", "background-image"
        };

        // Holds PROP_NAMES1 followed by the two extra names.
        PROP_NAMES2 = new String[PROP_NAMES1.length + extra.length];

        System.arraycopy(PROP_NAMES1, 0, PROP_NAMES2, 0, PROP_NAMES1.length);
        System.arraycopy(extra, 0, PROP_NAMES2, PROP_NAMES1.length, extra.length);
    }

    /**
     * US symbols make the decimal separator a period whatever the default locale is, as CSS
     * requires. With pattern "0.##", 0.75 becomes "0.75", 1.5 becomes "1.5" and 2.0 becomes "2".
     */
    private static final DecimalFormat NUMBER_FORMAT = 
                new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US)); 
    static {
        // Turns off grouping separators and never shows a bare trailing decimal point, so a whole
        // number comes out with no separator.
        NUMBER_FORMAT.setGroupingUsed(false);
        NUMBER_FORMAT.setDecimalSeparatorAlwaysShown(false);

        // Default: one mandatory digit then two optional digits
        NUMBER_FORMAT.setMinimumFractionDigits(0);
    }

    /**
     * Rebuilds the text from the controls: managed properties are removed from the current text,
     * unmanaged declarations are kept one per line, and a declaration is appended for each
     * selected toggle in a fixed order.
     */
    private void stylesToSource()
    {
        // Works from the current text, so declarations typed in the Source tab that the controls
        // do not manage come through unchanged.
        StringBuilder buf = removeProperties(
                                    sourceArea.getText(),
                                    allowHide ? PROP_NAMES2 : PROP_NAMES1);
            // Other styles (except for those specified in PROP_NAMES1) are
            // kept as is.

        if (allowHide && hideToggle.isSelected()) {
            // When hide is selected, only display: none is written, so the managed properties
            // already removed above do not come back.
            buf.append("display: none;\n");
        }
        else {
            // ColorEditor
            // ////////////////////////////////////////////////////////

            if (colorToggle.isSelected()) {
                buf.append("color: ");
                buf.append(hexColor(colorButton));
                buf.append(";\n");
            }

            // FontStyleEditor
            // ////////////////////////////////////////////////////////

            if (fontToggle.isSelected()) {
                // font-family is omitted for the "normal" family, but weight and style are always
                // written. Serif bold italic gives font-family: serif, font-weight: bold and
                // font-style: italic.
                TextStyle style =
                    (TextStyle) fontCombo.getSelectedItem();

                // font-family
                if (!"normal".equals(style.fontFamily)) {
                    buf.append("font-family: ");
                    buf.append(style.fontFamily);
                    buf.append(";\n");
                }

                // font-weight
                buf.append("font-weight: ");
                buf.append(style.fontWeight);
                buf.append(";\n");

                // font-style
                buf.append("font-style: ");
                buf.append(style.fontStyle);
                buf.append(";\n");
            }

            // SizeEditor
            // ////////////////////////////////////////////////////////

            if (sizeToggle.isSelected()) {
                // The spinner value is written as a whole percentage, for example font-size: 120%.
                int size = ((Number) sizeField.getValue()).intValue();

                buf.append("font-size: ");
                buf.append(size);
                buf.append("%;\n");
            }

            // DecorationEditor
            // ////////////////////////////////////////////////////////

            if (decorToggle.isSelected()) {
                LabeledValue item = 
                            (LabeledValue) decorCombo.getSelectedItem();

                buf.append("text-decoration: ");
                buf.append(item.value);
                buf.append(";\n");
            }

            // AlignmentEditor
            // ////////////////////////////////////////////////////////

            if (alignToggle.isSelected()) {
                LabeledValue item =
                    (LabeledValue) alignCombo.getSelectedItem();

                buf.append("text-align: ");
                buf.append(item.value);
                buf.append(";\n");
            }

            // BackgroundColorEditor
            // ////////////////////////////////////////////////////////

            if (backgroundToggle.isSelected()) {
                buf.append("background-color: ");
                buf.append(hexColor(backgroundColorButton));
                buf.append(";\n");
            }

            // BackgroundPatternEditor
            // ////////////////////////////////////////////////////////

            if (allowHide && patternToggle.isSelected()) {               // hidden
                // "none" is written as the keyword; any other name becomes icon(name, color), with
                // the pattern button's color, which sourceToStyles reads back.
                String pattern = (String) patternCombo.getSelectedItem();
                buf.append("background-image: ");
                if ("none".equals(pattern)) {
                    buf.append("none");
                }
                else {
                    buf.append("icon(");
                    buf.append(pattern);
                    buf.append(", ");
                    buf.append(hexColor(patternColorButton));
                    buf.append(')');
                }
                buf.append(";\n");
            }

            // BordersEditor
            // ////////////////////////////////////////////////////////

            if (bordersToggle.isSelected()) {
                // The one style from the combo goes to each checked side, and none to each
                // unchecked side, so all four per-side styles are always written together.
                LabeledValue style =
                    (LabeledValue) borderStyleCombo.getSelectedItem();
                String s = (String)style.value;

                buf.append("border-top-style: ");
                buf.append(borderTopToggle.isSelected() ? s : "none");
                buf.append(";\n");
                buf.append("border-bottom-style: ");
                buf.append(borderBottomToggle.isSelected() ? s : "none");
                buf.append(";\n");
                buf.append("border-left-style: ");
                buf.append(borderLeftToggle.isSelected() ? s : "none");
                buf.append(";\n");
                buf.append("border-right-style: ");
                buf.append(borderRightToggle.isSelected() ? s : "none");
                buf.append(";\n");
            }

            // BorderWidthEditor
            // ////////////////////////////////////////////////////////

            if (borderWidthToggle.isSelected()) {
                LabeledValue item =
                    (LabeledValue) borderWidthCombo.getSelectedItem();

                // A single shorthand sets the same width on all sides.
                buf.append("border-width: ");
                buf.append(item.value);
                buf.append(";\n");
            }

            // BorderColorEditor
            // ////////////////////////////////////////////////////////

            if (borderColorToggle.isSelected()) {
                buf.append("border-color: ");
                buf.append(hexColor(borderColorButton));
                buf.append(";\n");
            }

            // PaddingEditor
            // ////////////////////////////////////////////////////////

            if (paddingToggle.isSelected()) {
                // Formatted through NUMBER_FORMAT, so 0.75 gives padding: 0.75em and 2.0 gives
                // padding: 2em.
                double padding = ((Number) paddingField.getValue()).doubleValue();
                String text = NUMBER_FORMAT.format(padding);

                buf.append("padding: ");
                buf.append(text);
                buf.append("em;\n");
            }
        }

        // The caret goes back to the top so the start of the new text is visible.
        sourceArea.setText(buf.toString());
        sourceArea.setCaretPosition(0);
    }

    /**
     * Returns a builder holding every statement of source whose property name is not in
     * propertyNames, each ending in ";\n", ready for stylesToSource to append to.
     */
    private static StringBuilder removeProperties(String source, 
                                                  String[] propertyNames)
    {
        StringBuilder buf = new StringBuilder();

        // Normalizing with a newline guarantees that every statement ends exactly in ";\n", which
        // is what the split below relies on.
        source = normalizeSource(source, '\n');
        if (source.length() > 0) {
            // The separator is quoted so it is matched literally; String.split drops the trailing
            // empty string left after the last ";\n".
            String[] statements = source.split(Pattern.quote(";\n"));

            for (int i = 0; i < statements.length; ++i) {
                String s = statements[i];

                // The name is the trimmed text before the first colon. A statement with no colon,
                // or with one at position 0, is always kept. For "color: red;\nmargin: 0;\n" with
                // PROP_NAMES1 only "margin: 0;\n" remains.
                int index = s.indexOf(':');
                if (index > 0) {
                    String ppt = s.substring(0, index).trim();
                    if (StringList.contains(propertyNames, ppt)) {
                        continue;
                    }
                }

                // Add the terminating ';' back!
                buf.append(s);
                buf.append(";\n");
            }
        }

        return buf;
    }

    /**
     * Reads the color kept in the button's foreground and formats it with AWTUtil.toHexString for
     * use in the CSS text.
     */
    private static String hexColor(JButton button)
    {
        Color color = button.getForeground();
        return AWTUtil.toHexString(color);
    }
}
