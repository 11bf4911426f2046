/*
 * Builds the printing preferences sheet: a screen-resolution field, then two titled groups, header
 * and footer, each with begin, middle and end text fields, a color button and a line checkbox.
 * fillPane copies stored preferences, or defaults, into these controls. validatePane reads them
 * back, checks the resolution and writes every value into the given Preferences. The controls are
 * created in createPane, so it must run before focusPane, fillPane or validatePane touch them.
 * Both color buttons share one listener that opens a color chooser and keeps the chosen color as
 * the button's foreground, which is the value later saved.
 */
package com.obdelio.xmleditapp.kit.prefsheet;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ColorIcon;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PrintOptions extends PreferencesSheet {
    private JTextField screenResolutionWhenPrinting;

    private JTextField headerBegin;
    private JTextField headerMiddle;
    private JTextField headerEnd;
    /**
     * The chosen color has no field of its own; it lives in this button's foreground, which
     * fillPane sets and validatePane saves.
     */
    private JButton headerColor;
    private JCheckBox underlineHeader;

    private JTextField footerBegin;
    private JTextField footerMiddle;
    private JTextField footerEnd;
    private JButton footerColor;
    private JCheckBox overlineFooter;

    public PrintOptions() {
        super("print", Msg.msg("print.title"));
    }

    protected PreferencesSheetPane createPane() {
        PreferencesSheetPane pane = new PreferencesSheetPane(
            new GridBagLayout());

        // One listener serves both color buttons. It checks the action command so only events
        // tagged "selectColor" open the chooser, and passes the clicked button as the component
        // whose foreground will change.
        ActionListener colorListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if ("selectColor".equals(e.getActionCommand())) {
                        selectColor((Component) e.getSource());
                    }
                }
            };

        // One constraints object is reused for every row of the outer pane, and each step changes
        // only the fields that differ, so assignment order matters: insets.right set to 5 for the
        // text field stays in effect for the header, footer and hint rows.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.anchor = GridBagConstraints.WEST;

        MultiLineJLabel l1 = new MultiLineJLabel(
            Msg.msg("print.screenResolutionWhenPrinting"));
        gbc.gridx = 0;
        gbc.gridy = 0;
        pane.add(l1, gbc);

        screenResolutionWhenPrinting = new JTextField(15);
        ++gbc.gridx;
        gbc.insets.right = 5;
        pane.add(screenResolutionWhenPrinting, gbc);

        JPanel header = new JPanel(new GridBagLayout());
        header.setBorder(
            BorderFactory.createTitledBorder(Msg.msg("print.header")));

        gbc.gridx = 0;
        ++gbc.gridy;
        // The header and footer panels span both columns of the label/field grid, and gridwidth
        // stays 2 for the footer and hint rows too.
        gbc.gridwidth = 2;
        // A 20-pixel top inset separates the groups from the resolution row; it is reset to 5
        // before the footer is added.
        gbc.insets.top = 20;
        pane.add(header, gbc);

        JPanel footer = new JPanel(new GridBagLayout());
        footer.setBorder(
            BorderFactory.createTitledBorder(Msg.msg("print.footer")));

        ++gbc.gridy;
        gbc.insets.top = 5;
        pane.add(footer, gbc);

        HintLabel help = new HintLabel(Msg.msg("print.helpAboutPrintVariables"));

        ++gbc.gridy;
        // The hint is centered, and its bottom inset of 5 leaves a margin below the last row of
        // the pane.
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets.bottom = 5;
        pane.add(help, gbc);

        // The header panel grid has three columns: labels in column 0, and text fields spanning
        // columns 1 and 2. The last row splits into the color button in column 1 and the checkbox
        // in column 2.
        GridBagConstraints hgbc = new GridBagConstraints();
        hgbc.insets.top = 5;
        hgbc.insets.left = 5;
        hgbc.anchor = GridBagConstraints.WEST;

        MultiLineJLabel hl1 = new MultiLineJLabel(Msg.msg("print.begin"));
        hgbc.gridx = 0;
        hgbc.gridy = 0;
        header.add(hl1, hgbc);

        headerBegin = new JTextField(25);
        ++hgbc.gridx;
        // Gridwidth 2 and right inset 5 apply only to the field. Each label row resets them to 1
        // and 0, and each field row sets them again.
        hgbc.gridwidth = 2;
        hgbc.insets.right = 5;
        header.add(headerBegin, hgbc);

        MultiLineJLabel hl2 = new MultiLineJLabel(Msg.msg("print.middle"));
        hgbc.gridx = 0;
        ++hgbc.gridy;
        hgbc.gridwidth = 1;
        hgbc.insets.right = 0;
        header.add(hl2, hgbc);

        headerMiddle = new JTextField(25);
        ++hgbc.gridx;
        hgbc.gridwidth = 2;
        hgbc.insets.right = 5;
        header.add(headerMiddle, hgbc);

        MultiLineJLabel hl3 = new MultiLineJLabel(Msg.msg("print.end"));
        hgbc.gridx = 0;
        ++hgbc.gridy;
        hgbc.gridwidth = 1;
        hgbc.insets.right = 0;
        header.add(hl3, hgbc);

        headerEnd = new JTextField(25);
        ++hgbc.gridx;
        hgbc.gridwidth = 2;
        hgbc.insets.right = 5;
        header.add(headerEnd, hgbc);

        MultiLineJLabel hl4 = new MultiLineJLabel(Msg.msg("print.color"));
        hgbc.gridx = 0;
        ++hgbc.gridy;
        hgbc.gridwidth = 1;
        hgbc.insets.right = 0;
        header.add(hl4, hgbc);

        headerColor = new JButton(new ColorIcon(40, 20));
        headerColor.setActionCommand("selectColor");
        headerColor.addActionListener(colorListener);
        ++hgbc.gridx;
        hgbc.insets.right = 5;
        header.add(headerColor, hgbc);

        underlineHeader = new JCheckBox(Msg.msg("print.underline"));
        ++hgbc.gridx;
        // The checkbox is pushed to the east edge of column 2, and its bottom inset of 5 pads the
        // bottom of the panel.
        hgbc.anchor = GridBagConstraints.EAST;
        hgbc.insets.bottom = 5;
        header.add(underlineHeader, hgbc);

        // The footer grid repeats the header layout with its own constraints object, so header
        // settings such as the EAST anchor and bottom inset do not carry over.
        GridBagConstraints fgbc = new GridBagConstraints();
        fgbc.insets.top = 5;
        fgbc.insets.left = 5;
        fgbc.anchor = GridBagConstraints.WEST;

        MultiLineJLabel fl1 = new MultiLineJLabel(Msg.msg("print.begin"));
        fgbc.gridx = 0;
        fgbc.gridy = 0;
        footer.add(fl1, fgbc);

        footerBegin = new JTextField(25);
        ++fgbc.gridx;
        fgbc.gridwidth = 2;
        fgbc.insets.right = 5;
        footer.add(footerBegin, fgbc);

        MultiLineJLabel fl2 = new MultiLineJLabel(Msg.msg("print.middle"));
        fgbc.gridx = 0;
        ++fgbc.gridy;
        fgbc.gridwidth = 1;
        fgbc.insets.right = 0;
        footer.add(fl2, fgbc);

        footerMiddle = new JTextField(25);
        ++fgbc.gridx;
        fgbc.gridwidth = 2;
        fgbc.insets.right = 5;
        footer.add(footerMiddle, fgbc);

        MultiLineJLabel fl3 = new MultiLineJLabel(Msg.msg("print.end"));
        fgbc.gridx = 0;
        ++fgbc.gridy;
        fgbc.gridwidth = 1;
        fgbc.insets.right = 0;
        footer.add(fl3, fgbc);

        footerEnd = new JTextField(25);
        ++fgbc.gridx;
        fgbc.gridwidth = 2;
        fgbc.insets.right = 5;
        footer.add(footerEnd, fgbc);

        MultiLineJLabel fl4 = new MultiLineJLabel(Msg.msg("print.color"));
        fgbc.gridx = 0;
        ++fgbc.gridy;
        fgbc.gridwidth = 1;
        fgbc.insets.right = 0;
        footer.add(fl4, fgbc);

        footerColor = new JButton(new ColorIcon(40, 20));
        footerColor.setActionCommand("selectColor");
        footerColor.addActionListener(colorListener);
        ++fgbc.gridx;
        fgbc.insets.right = 5;
        footer.add(footerColor, fgbc);

        overlineFooter = new JCheckBox(Msg.msg("print.overline"));
        ++fgbc.gridx;
        fgbc.anchor = GridBagConstraints.EAST;
        fgbc.insets.bottom = 5;
        footer.add(overlineFooter, fgbc);

        return pane;
    }

    /**
     * Opens a modal color chooser seeded with the button's current foreground. JColorChooser
     * returns null on cancel, and the color is then left unchanged.
     */
    private void selectColor(Component button) {
        String title = Msg.msg("print.color");
        // The shared color label is reused as the dialog title, with only one trailing colon
        // dropped if present.
        if (title.endsWith(":")) {
            title = title.substring(0, title.length() - 1);
        }

        Color initialColor = button.getForeground();

        Color selectedColor = JColorChooser.showDialog(AWTUtil.getDialogAnchor(
                button), title, initialColor);
        if (selectedColor != null) {
            button.setForeground(selectedColor);
        }
    }

    public void focusPane() {
        screenResolutionWhenPrinting.requestFocus();
    }

    /**
     * Loads each control from prefs, falling back to defaults for missing keys. The resolution is
     * read with the arguments 50, 150 and 100, matching the range checked in validatePane. Header
     * texts default to empty and the footer to "%F" at the begin and "%P" at the end. Both colors
     * default to gray and both line checkboxes to on.
     */
    public void fillPane(Preferences prefs) {
        screenResolutionWhenPrinting.setText(Double.toString(
                prefs.getDouble("screenResolutionWhenPrinting", 50, 150, 100)));

        headerBegin.setText(prefs.getString("headerBegin", ""));
        headerMiddle.setText(prefs.getString("headerMiddle", ""));
        headerEnd.setText(prefs.getString("headerEnd", ""));
        headerColor.setForeground(prefs.getColor("headerColor", Color.gray));
        underlineHeader.setSelected(prefs.getBoolean("underlineHeader", true));

        footerBegin.setText(prefs.getString("footerBegin", "%F"));
        footerMiddle.setText(prefs.getString("footerMiddle", ""));
        footerEnd.setText(prefs.getString("footerEnd", "%P"));
        footerColor.setForeground(prefs.getColor("footerColor", Color.gray));
        overlineFooter.setSelected(prefs.getBoolean("overlineFooter", true));
    }

    public boolean validatePane(Preferences prefs) {
        // The last argument, -1, lies outside the 50 to 150 range, so the test below treats -1 as
        // a rejected entry. Returning false there leaves every preference untouched, since nothing
        // has been written yet.
        double d = checkDoubleField(screenResolutionWhenPrinting, 50, 150, -1);
        if (d == -1) {
            return false;
        }

        prefs.putDouble("screenResolutionWhenPrinting", d);

        // Texts are trimmed before saving, so a field holding only spaces is stored as an empty
        // string.
        prefs.putString("headerBegin", headerBegin.getText().trim());
        prefs.putString("headerMiddle", headerMiddle.getText().trim());
        prefs.putString("headerEnd", headerEnd.getText().trim());
        // The color saved is the button foreground, last set either by fillPane or by a confirmed
        // chooser dialog.
        prefs.putColor("headerColor", headerColor.getForeground());
        prefs.putBoolean("underlineHeader", underlineHeader.isSelected());

        prefs.putString("footerBegin", footerBegin.getText().trim());
        prefs.putString("footerMiddle", footerMiddle.getText().trim());
        prefs.putString("footerEnd", footerEnd.getText().trim());
        prefs.putColor("footerColor", footerColor.getForeground());
        prefs.putBoolean("overlineFooter", overlineFooter.isSelected());

        // True tells the caller that every value has been stored.
        return true;
    }
}
