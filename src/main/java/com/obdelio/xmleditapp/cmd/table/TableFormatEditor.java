/*
 * Shows a modal form for editing a TableFormat, with one tab for each property group that the
 * propertySet bit mask turns on. The tab builders create only the widgets whose bits are set. edit
 * copies a format's values into those widgets for the properties both masks share, shows the
 * dialog and returns the result field. ok rebuilds that field from the widgets under the same
 * bits, and cancel clears it. Option lists are LabeledValue arrays, translated to and from combo
 * selections by setSelectedValue and getSelectedValue.
 */
package com.obdelio.xmleditapp.cmd.table;

import com.obdelio.guiutil.ColorIcon;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.xmledit.styledgadget.Style;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;

/**
 * Dialog box for editing a TableFormat.
 */
public final class TableFormatEditor extends DialogBase {
    /**
     * Bit mask of the edited properties: 1 border collapse, 2 border spacing, 4, 8, 0x10 and 0x20
     * top, bottom, left and right borders, 0x40 row separator, 0x80 column separator, 0x100 border
     * style, 0x200 border width, 0x400 border colour, 0x800 background colour, 0x1000 text
     * alignment and 0x2000 vertical alignment. Each widget field below is created only when its
     * bit is set and otherwise stays null, so every access to a widget is guarded by that same
     * bit.
     */
    public final int propertySet;
    /**
     * Picks which vertical-align array backs its combo box; read when that combo is built and by
     * setAllowBaseline.
     */
    private boolean allowBaseline;

    private JTabbedPane tabs;

    private JComboBox borderCollapseCombo;
    private JCheckBox borderSpacingToggle;
    private JSpinner borderSpacingSpinner;

    private BorderEditor borderEditor;
    private JComboBox borderStyleCombo;
    private JComboBox borderWidthCombo;
    private JCheckBox borderColorToggle;
    private JButton borderColorButton;

    private JComboBox textAlignCombo;
    private JComboBox verticalAlignCombo;

    private JCheckBox backgroundColorToggle;
    private JButton backgroundColorButton;

    /**
     * Set by ok to a new TableFormat; cleared by cancel and just before edit shows the dialog,
     * then returned by edit.
     */
    private TableFormat result;

    /**
     * Each option array starts with a "-" entry whose value is null, meaning the property is left
     * unset; setSelectedValue falls back to index 0 when no other entry matches.
     */
    private static final LabeledValue[] BORDER_COLLAPSE_VALUES = {
        new LabeledValue("-", null),
        new LabeledValue(Msg.msg("border-collapse.collapse"), Boolean.TRUE),
        new LabeledValue(Msg.msg("border-collapse.separate"), Boolean.FALSE)
    };

    private static final LabeledValue[] BORDER_STYLE_VALUES = {
        new LabeledValue("-", null),
        new LabeledValue(Msg.msg("border-style.solid"),
                         Style.BorderStyle.SOLID),
        new LabeledValue(Msg.msg("border-style.dotted"),
                         Style.BorderStyle.DOTTED),
        new LabeledValue(Msg.msg("border-style.dashed"),
                         Style.BorderStyle.DASHED),
        new LabeledValue(Msg.msg("border-style.double"),
                         Style.BorderStyle.DOUBLE),
        new LabeledValue(Msg.msg("border-style.groove"),
                         Style.BorderStyle.GROOVE),
        new LabeledValue(Msg.msg("border-style.ridge"),
                         Style.BorderStyle.RIDGE),
        new LabeledValue(Msg.msg("border-style.inset"),
                         Style.BorderStyle.INSET),
        new LabeledValue(Msg.msg("border-style.outset"),
                         Style.BorderStyle.OUTSET)
    };

    /**
     * Values are TableFormat width constants, which ok casts back to Integer.
     */
    private static final LabeledValue[] BORDER_WIDTH_VALUES = {
        new LabeledValue("-", null),
        new LabeledValue(Msg.msg("border-width.thin"),
                         TableFormat.WIDTH_THIN),
        new LabeledValue(Msg.msg("border-width.medium"), 
                         TableFormat.WIDTH_MEDIUM),
        new LabeledValue(Msg.msg("border-width.thick"),
                         TableFormat.WIDTH_THICK)
    };

    private static final LabeledValue[] TEXT_ALIGN_VALUES = {
        new LabeledValue("-", null),
        new LabeledValue(Msg.msg("text-align.left"),
                         Style.TextAlign.LEFT),
        new LabeledValue(Msg.msg("text-align.center"),
                         Style.TextAlign.CENTER),
        new LabeledValue(Msg.msg("text-align.right"),
                         Style.TextAlign.RIGHT)
    };

    private static final LabeledValue[] VERTICAL_ALIGN_VALUES = {
        new LabeledValue("-", null),
        new LabeledValue(Msg.msg("vertical-align.baseline"),
                         Style.VerticalAlign.BASELINE),
        new LabeledValue(Msg.msg("vertical-align.top"),
                         Style.VerticalAlign.TOP),
        new LabeledValue(Msg.msg("vertical-align.middle"),
                         Style.VerticalAlign.MIDDLE),
        new LabeledValue(Msg.msg("vertical-align.bottom"),
                         Style.VerticalAlign.BOTTOM)
    };

    /**
     * Same list without the entry at index 1, the BASELINE one, so "-" stays first and TOP, MIDDLE
     * and BOTTOM follow.
     */
    private static final LabeledValue[] VERTICAL_ALIGN_VALUES_NO_BASELINE =
        ArrayUtil.removeAt(VERTICAL_ALIGN_VALUES, 1);

    /**
     * Create a new TableFormatEditor.
     */
    public TableFormatEditor(Component dialogAnchor, String title,
                             int propertySet) {
        super(dialogAnchor, title, true);

        this.propertySet = propertySet;
        // createAlignmentsTab reads this flag when it builds the vertical-align combo, so a change
        // after the form exists has to go through setAllowBaseline.
        this.allowBaseline = true;

        initialize(dialogAnchor, 82);
    }

    /**
     * Tabs appear in a fixed order: alignments, background, borders, border model; a mask with
     * none of these group bits gives an empty pane.
     */
    @Override
    protected Component createForm() {
        tabs = new JTabbedPane();
        tabs.setBorder(DialogUtil.pxEmptyBorder(5, 5, 15, 5));

        // Text and vertical alignment.
        if ((propertySet & 0x3000) != 0) {
            // 0x3000 is 0x1000 plus 0x2000, so either alignment property opens this tab.
            tabs.addTab(Msg.msg("tab.alignments"), createAlignmentsTab());
        }

        // Background color.
        if ((propertySet & 0x800) != 0) {
            tabs.addTab(Msg.msg("tab.background"), createBackgroundTab());
        }

        // Borders, separators and border styles.
        if ((propertySet & 0x7fc) != 0) {
            // 0x7fc covers bits 4 through 0x400, so any outer border, separator, style, width or
            // colour bit opens this tab.
            tabs.addTab(Msg.msg("tab.borders"), createBordersTab());
        }

        // Border collapse and border spacing.
        if ((propertySet & 3) != 0) {
            // Mask 3 covers the collapse bit 1 and the spacing bit 2.
            tabs.addTab(Msg.msg("tab.borderModel"), createBorderModelTab());
        }
 
        return tabs;
    }

    /**
     * Lays out a label and combo for border collapse with a hint below, then a checkbox and
     * spinner for border spacing, each part only when its bit is set.
     */
    private JPanel createBorderModelTab() {
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        // Starting at -1 makes the first gridy++ put the first row at 0; the other builders use
        // the same pattern.
        c.gridy = -1;
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 5;
        c.insets.bottom = 5;
        c.insets.left = 5;

        if ((propertySet & 1) != 0) {
            JLabel label = new JLabel(Msg.msg("borderCollapse"));
            c.gridx = 0;
            c.gridy++;
            c.insets.right = 0;
            // Zero bottom inset here, together with the hint's top inset of 2, keeps the hint
            // close under the collapse row.
            c.insets.bottom = 0;
            panel.add(label, DialogUtil.px(c));

            borderCollapseCombo = new JComboBox<>(BORDER_COLLAPSE_VALUES);
            c.gridx++;
            c.insets.right = 5;
            panel.add(borderCollapseCombo, DialogUtil.px(c));

            // The hint is three bulleted paragraphs separated by blank lines.
            StringBuilder buf = new StringBuilder();
            buf.append("\u2022 ");
            buf.append(Msg.msg("borderModelHint1"));
            buf.append("\n\n\u2022 ");
            buf.append(Msg.msg("borderModelHint2"));
            buf.append("\n\n\u2022 ");
            buf.append(Msg.msg("borderModelHint3", "ObdeLio XML Editor"));

            HintLabel hintLabel = new HintLabel(buf.toString());
            c.gridx = 0;
            c.gridy++;
            // The hint spans both the label and the combo column.
            c.gridwidth = 2;
            c.insets.top = 2;
            c.insets.bottom = 20;
            panel.add(hintLabel, DialogUtil.px(c));

            // Restores a single column and the 5-pixel insets so the spacing row lines up with the
            // rows above.
            c.gridwidth = 1;
            c.insets.top = 5;
            c.insets.bottom = 5;
        }

        if ((propertySet & 2) != 0) {
            borderSpacingToggle = new JCheckBox(Msg.msg("borderSpacing"));
            // The action command string matches the name of the public method toggleBorderSpacing.
            borderSpacingToggle.setActionCommand("toggleBorderSpacing");
            borderSpacingToggle.addActionListener(this);
            c.gridx = 0;
            c.gridy++;
            c.insets.right = 0;
            panel.add(borderSpacingToggle, DialogUtil.px(c));

            borderSpacingSpinner =
                new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
            c.gridx++;
            c.insets.right = 5;
            panel.add(borderSpacingSpinner, DialogUtil.px(c));
        }

        return panel;
    }

    public void toggleBorderSpacing() {
        // Keeps the spinner enabled only while its checkbox is ticked; edit calls this after
        // setting the checkbox so the two stay in step.
        borderSpacingSpinner.setEnabled(borderSpacingToggle.isSelected());
    }

    /**
     * Places the border editor at the top with 20-pixel margins and the border style form below
     * it.
     */
    private JPanel createBordersTab() {
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.gridy = -1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 5;
        c.insets.bottom = 5;
        c.insets.left = 5;
        c.insets.right = 5;

        boolean outerBorders =
            (propertySet & 0x3c) != 0;
        boolean rowSeparator = 
            (propertySet & 0x40) != 0;
        boolean columnSeparator = 
            (propertySet & 0x80) != 0;

        // Together these three flags cover mask 0xfc, the same mask ok and edit test, so
        // borderEditor is never null when they use it.
        if (outerBorders || rowSeparator || columnSeparator) {
            borderEditor = new BorderEditor(outerBorders, rowSeparator,
                                            columnSeparator);

            c.gridy++;
            c.anchor = GridBagConstraints.CENTER;
            c.insets.top = 20;
            c.insets.bottom = 20;
            c.insets.left = 20;
            c.insets.right = 20;
            panel.add(borderEditor, DialogUtil.px(c));
        }

        // Resets anchor and insets after the editor's centred 20-pixel layout, so the styles form
        // gets the normal west anchor and 5-pixel spacing.
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 5;
        c.insets.bottom = 5;
        c.insets.left = 5;
        c.insets.right = 5;

        // Border style, width or color.
        if ((propertySet & 0x700) != 0) {
            // 0x700 covers the style, width and colour bits.
            c.gridy++;
            panel.add(createBorderStylesForm(), DialogUtil.px(c));
        }

        return panel;
    }

    /**
     * Builds a titled box with up to three label-and-control rows: style combo, width combo, and
     * colour checkbox with colour button.
     */
    private JPanel createBorderStylesForm() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.
                        createTitledBorder(Msg.msg("borderStyles")));

        GridBagConstraints c = new GridBagConstraints();
        c.gridy = -1;
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 5;
        c.insets.bottom = 5;
        c.insets.left = 5;

        if ((propertySet & 0x100) != 0) {
            JLabel label = new JLabel(Msg.msg("borderStyle"));
            c.gridx = 0;
            c.gridy++;
            c.weightx = 0;
            c.insets.right = 0;
            panel.add(label, DialogUtil.px(c));

            borderStyleCombo = new JComboBox<>(BORDER_STYLE_VALUES);
            c.gridx++;
            // Label columns get weightx 0 and control columns 1, so extra width goes to the
            // controls.
            c.weightx = 1;
            c.insets.right = 5;
            panel.add(borderStyleCombo, DialogUtil.px(c));
        }

        if ((propertySet & 0x200) != 0) {
            JLabel label = new JLabel(Msg.msg("borderWidth"));
            c.gridx = 0;
            c.gridy++;
            c.weightx = 0;
            c.insets.right = 0;
            panel.add(label, DialogUtil.px(c));

            borderWidthCombo = new JComboBox<>(BORDER_WIDTH_VALUES);
            c.gridx++;
            c.weightx = 1;
            c.insets.right = 5;
            panel.add(borderWidthCombo, DialogUtil.px(c));
        }

        if ((propertySet & 0x400) != 0) {
            borderColorToggle = new JCheckBox(Msg.msg("borderColor"));
            borderColorToggle.setActionCommand("toggleBorderColor");
            borderColorToggle.addActionListener(this);
            c.gridx = 0;
            c.gridy++;
            c.weightx = 0;
            c.insets.right = 0;
            panel.add(borderColorToggle, DialogUtil.px(c));

            borderColorButton =
                createColorButton("selectBorderColor");
            c.gridx++;
            c.weightx = 1;
            c.insets.right = 5;
            panel.add(borderColorButton, DialogUtil.px(c));
        }

        return panel;
    }

    public void toggleBorderColor() {
        // Enables the colour button only while its checkbox is ticked; ok reads the colour only in
        // that state.
        borderColorButton.setEnabled(borderColorToggle.isSelected());
    }

    public void selectBorderColor() {
        selectColor(borderColorButton, Msg.msg("borderColor"));
    }

    /**
     * Builds the background checkbox and colour button unconditionally, since createForm calls
     * this only when bit 0x800 is set.
     */
    private JPanel createBackgroundTab() {
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 5;
        c.insets.bottom = 5;
        c.insets.left = 5;

        {
            backgroundColorToggle = new JCheckBox(Msg.msg("backgroundColor"));
            backgroundColorToggle.setActionCommand("toggleBackgroundColor");
            backgroundColorToggle.addActionListener(this);
            c.gridx = 0;
            c.gridy = 0;
            panel.add(backgroundColorToggle, DialogUtil.px(c));

            backgroundColorButton =
                createColorButton("selectBackgroundColor");
            c.gridx++;
            c.insets.right = 5;
            panel.add(backgroundColorButton, DialogUtil.px(c));
        }

        return panel;
    }

    public void toggleBackgroundColor() {
        // Enables the background colour button only while its checkbox is ticked.
        backgroundColorButton.setEnabled(backgroundColorToggle.isSelected());
    }

    private JButton createColorButton(String actionCommand) {
        ColorIcon colorIcon = new ColorIcon(DialogUtil.pxDimension(40, 20));
        JButton button = new JButton(colorIcon);
        // Using the same icon when disabled keeps the colour swatch visible while the toggle is
        // unticked.
        button.setDisabledIcon(colorIcon);
        button.setToolTipText(Msg.msg("chooseColor"));
        button.setActionCommand(actionCommand);
        button.addActionListener(this);

        return button;
    }

    public void selectBackgroundColor() {
        selectColor(backgroundColorButton, Msg.msg("backgroundColor"));
    }

    private static void selectColor(JButton button, String title) {
        // JColorChooser.showDialog returns null when the chooser is dismissed, so the button keeps
        // its old colour.
        Color color = 
            JColorChooser.showDialog(DialogUtil.getDialogAnchor(button), 
                                     title,
                                     getColor(button));
        if (color != null) {
            setColor(button, color);
        }
    }

    private static Color getColor(JButton button) {
        // The button's foreground colour stores the chosen colour; setColor writes it and ok reads
        // it through here.
        return button.getForeground();
    }

    private static void setColor(JButton button, Color color) {
        // A null colour resets the foreground to the button's own background colour, which edit
        // uses when the format has no colour.
        if (color == null) {
            color = button.getBackground();
        }

        button.setForeground(color);
    }

    /**
     * Sets whether the value Style.VerticalAlign.BASELINE should
     * appear in vertical-align's combo box.
     * <p>
     * By default, it does allow for baseline.
     */
    public void setAllowBaseline(boolean allowBaseline) {
        this.allowBaseline = allowBaseline;
        // A new DefaultComboBoxModel selects its first item, so the combo goes back to "-" until
        // edit selects a value.
        if (verticalAlignCombo != null) {
            verticalAlignCombo.setModel(new DefaultComboBoxModel<>(allowBaseline ? VERTICAL_ALIGN_VALUES : VERTICAL_ALIGN_VALUES_NO_BASELINE));
        }
    }

    /**
     * Returns whether the value Style.VerticalAlign.BASELINE appears in
     * vertical-align's combo box.
     * <p>
     * By default, it does allow for baseline.
     */
    public boolean getAllowBaseline() {
        return allowBaseline;
    }

    /**
     * Builds label-and-combo rows for text and vertical alignment, each only when its bit is set.
     */
    private JPanel createAlignmentsTab() {
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.gridy = -1;
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 5;
        c.insets.bottom = 5;
        c.insets.left = 5;

        if ((propertySet & 0x1000) != 0) {
            JLabel label = new JLabel(Msg.msg("textAlign"));
            c.gridx = 0;
            c.gridy++;
            c.insets.right = 0;
            panel.add(label, DialogUtil.px(c));

            textAlignCombo = new JComboBox<>(TEXT_ALIGN_VALUES);
            c.gridx++;
            c.insets.right = 5;
            panel.add(textAlignCombo, DialogUtil.px(c));
        }

        if ((propertySet & 0x2000) != 0) {
            JLabel label = new JLabel(Msg.msg("verticalAlign"));
            c.gridx = 0;
            c.gridy++;
            c.insets.right = 0;
            panel.add(label, DialogUtil.px(c));

            // allowBaseline is read here, when the form is built; a later setAllowBaseline call
            // replaces the combo box model.
            verticalAlignCombo =
                new JComboBox<>(allowBaseline ? VERTICAL_ALIGN_VALUES : VERTICAL_ALIGN_VALUES_NO_BASELINE);
            c.gridx++;
            c.insets.right = 5;
            panel.add(verticalAlignCombo, DialogUtil.px(c));
        }

        return panel;
    }

    private void setSelectedValue(JComboBox combo, Object value) {
        // Stays 0 when nothing matches, so the "-" entry is selected. For example, BASELINE with
        // allowBaseline false matches no entry and shows "-".
        int index = 0;

        ComboBoxModel model = combo.getModel();
        int size = model.getSize();

        for (int i = 0; i < size; ++i) {
            LabeledValue lv = (LabeledValue) model.getElementAt(i);

            // ObjectUtil.equals is used so the null value of the "-" entry can be matched as well.
            if (ObjectUtil.equals(lv.value, value)) {
                index = i;
                break;
            }
        }

        combo.setSelectedIndex(index);
    }

    private Object getSelectedValue(JComboBox combo) {
        LabeledValue lv = (LabeledValue) combo.getSelectedItem();
        // Returns null when the combo has no selection; otherwise it returns the chosen entry's
        // value, which is null for "-".
        return lv == null ? null : lv.value;
    }

    // OK ------------------------------------------------------------------

    @Override
    public void ok() {
        // The result carries this dialog's full propertySet, not only the shared bits used in
        // edit; properties whose toggle is unticked keep whatever value the new TableFormat holds.
        result = new TableFormat(propertySet);

        if ((propertySet & 1) != 0) {
            result.borderCollapse = 
                (Boolean) getSelectedValue(borderCollapseCombo);
        }

        if ((propertySet & 2) != 0) {
            // An unticked spacing toggle leaves borderSpacing at the value TableFormat's
            // constructor gives it.
            if (borderSpacingToggle.isSelected()) {
                result.borderSpacing =
                    (Integer) borderSpacingSpinner.getValue();
            }
        }

        // 0xfc covers the outer border bits and both separators, the same bits that made
        // createBordersTab build borderEditor.
        if ((propertySet & 0xfc) != 0) {
            if ((propertySet & 4) != 0) {
                result.borderTop = borderEditor.getBorderTop();
            }

            if ((propertySet & 8) != 0) {
                result.borderBottom = borderEditor.getBorderBottom();
            }

            if ((propertySet & 0x10) != 0) {
                result.borderLeft = borderEditor.getBorderLeft();
            }

            if ((propertySet & 0x20) != 0) {
                result.borderRight = borderEditor.getBorderRight();
            }

            if ((propertySet & 0x40) != 0) {
                result.rowSeparator = borderEditor.getRowSeparator();
            }

            if ((propertySet & 0x80) != 0) {
                result.columnSeparator = borderEditor.getColumnSeparator();
            }
        }

        if ((propertySet & 0x100) != 0) {
            result.borderStyle = (Style.BorderStyle) getSelectedValue(borderStyleCombo);
        }

        if ((propertySet & 0x200) != 0) {
            result.borderWidth = (Integer) getSelectedValue(borderWidthCombo);
        }

        if ((propertySet & 0x400) != 0) {
            if (borderColorToggle.isSelected()) {
                result.borderColor = getColor(borderColorButton);
            }
        }

        if ((propertySet & 0x800) != 0) {
            if (backgroundColorToggle.isSelected()) {
                result.backgroundColor = getColor(backgroundColorButton);
            }
        }

        if ((propertySet & 0x1000) != 0) {
            result.textAlign = (Style.TextAlign) getSelectedValue(textAlignCombo);
        }

        if ((propertySet & 0x2000) != 0) {
            result.verticalAlign =
                (Style.VerticalAlign) getSelectedValue(verticalAlignCombo);
        }

        // Hiding before disposing ends the setVisible call inside edit, which then returns result.
        setVisible(false);
        dispose();
    }

    // CANCEL --------------------------------------------------------------

    @Override
    public void cancel() {
        // A null result tells the caller of edit that nothing changed.
        result = null;
        setVisible(false);
        dispose();
    }

    // data exchange --------------------------------------------------------

    /**
     * If format.propertySet and this.propertySet have common
     * properties, these common properties are edited.
     */
    public TableFormat edit(TableFormat format) {
        // Only properties in both masks are loaded. For example, 0x3003 and 0x1801 give 0x1001, so
        // only border collapse and text alignment are copied; other widgets keep their current
        // state.
        int ps = this.propertySet & format.propertySet;

        if ((ps & 1) != 0) {
            setSelectedValue(borderCollapseCombo, format.borderCollapse);
        }

        if ((ps & 2) != 0) {
            if (format.borderSpacing != null) {
                borderSpacingToggle.setSelected(true);
                borderSpacingSpinner.setValue(format.borderSpacing);
            } else {
                borderSpacingToggle.setSelected(false);
                // Resetting the spinner to 0 means ticking the toggle later starts from 0, not
                // from an earlier format's spacing.
                borderSpacingSpinner.setValue(new Integer(0));
            }

            // Syncs the spinner's enabled state with the checkbox just set.
            toggleBorderSpacing();
        }

        if ((ps & 0xfc) != 0) {
            if ((ps & 4) != 0) {
                borderEditor.setBorderTop(format.borderTop);
            }
    
            if ((ps & 8) != 0) {
                borderEditor.setBorderBottom(format.borderBottom);
            }
    
            if ((ps & 0x10) != 0) {
                borderEditor.setBorderLeft(format.borderLeft);
            }
    
            if ((ps & 0x20) != 0) {
                borderEditor.setBorderRight(format.borderRight);
            }
    
            if ((ps & 0x40) != 0) {
                borderEditor.setRowSeparator(format.rowSeparator);
            }
    
            if ((ps & 0x80) != 0) {
                borderEditor.setColumnSeparator(format.columnSeparator);
            }
        }

        if ((ps & 0x100) != 0) {
            setSelectedValue(borderStyleCombo, format.borderStyle);
        }

        if ((ps & 0x200) != 0) {
            setSelectedValue(borderWidthCombo, format.borderWidth);
        }

        if ((ps & 0x400) != 0) {
            if (format.borderColor != null) {
                borderColorToggle.setSelected(true);
                setColor(borderColorButton, format.borderColor);
            } else {
                borderColorToggle.setSelected(false);
                // Passing null makes setColor show the button's background colour.
                setColor(borderColorButton, null);
            }

            toggleBorderColor();
        }

        if ((ps & 0x800) != 0) {
            if (format.backgroundColor != null) {
                backgroundColorToggle.setSelected(true);
                setColor(backgroundColorButton, format.backgroundColor);
            } else {
                backgroundColorToggle.setSelected(false);
                setColor(backgroundColorButton, null);
            }

            toggleBackgroundColor();
        }

        if ((ps & 0x1000) != 0) {
            setSelectedValue(textAlignCombo, format.textAlign);
        }

        if ((ps & 0x2000) != 0) {
            setSelectedValue(verticalAlignCombo, format.verticalAlign);
        }

        // The first dialog button becomes the default button, so pressing Enter triggers it.
        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);
        tabs.requestFocus();

        // Cleared before showing, so closing the dialog without ok gives back null.
        result = null;
        setVisible(true);

        // Holds ok's new format or null; this relies on setVisible blocking until the dialog is
        // hidden.
        return result;
    }
}
