/*
 * Builds the save preferences page: output encoding, characters written as entity references,
 * indentation and line length, automatic save with its interval and timeout, and file handling on
 * save. createPane lays out the controls and wires three check boxes to a shared listener that
 * enables or disables the controls they govern. fillPane loads the preferences and then calls the
 * same toggle methods. validatePane checks the text fields, writes everything back, and returns
 * false at the first bad field. applyPreferences then asks the application's auto-save part, if
 * there is one, to apply its settings. Two preferences are encoded: the original-encoding token is
 * shown as a label, and the sign of the auto-save interval records whether auto-save is on.
 */
package com.obdelio.xmleditapp.kit.prefsheet;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringList;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.save.CharRange;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.AppPreferencesSheet;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;

public class SaveOptions extends AppPreferencesSheet
{
    /**
     * Holds the localized original-encoding label plus the names returned by
     * SystemUtil.listEncodings.
     */
    private JComboBox encoding;

    private JCheckBox saveCharsAsEntityRefs;
    /**
     * Editable only while saveCharsAsEntityRefs is checked. Its text must parse as character
     * ranges before the page is accepted.
     */
    private JTextArea charsSavedAsEntityRefs;

    private JCheckBox indent;
    private JTextField indentation; // 0..16.
    private JTextField maxLineLength; // >= 40.
    private JCheckBox addOpenLines;
    private JCheckBox dontIndentUnconstrainedDocs;

    private JCheckBox overrideConfiguration;

    private JCheckBox autoSave;
    private SpinnerNumberModel autoSaveIntervalModel;
    private JSpinner autoSaveInterval; // 20..1000000, step=20.
    private SpinnerNumberModel autoSaveTimeoutModel;
    private JSpinner autoSaveTimeout; // 10..86400, step=10.

    private JCheckBox ensureSaveFileHasExtension;
    private JCheckBox makeBackupFiles;
    private JCheckBox updateInclusionsOnSave;

    /**
     * This is the value stored in preferences for keeping the document's own encoding. It is never
     * shown to the user.
     */
    private static final String ORIGINAL_ENCODING = "ORIGINAL_ENCODING";
    /**
     * This is the text shown in the combo box for that choice. fillPane and validatePane translate
     * between the two, so the stored value does not depend on the interface language.
     */
    private static final String ORIGINAL_ENCODING_LABEL =
        Msg.msg("save.originalEncoding");

    public SaveOptions()
    {
        super("save", Msg.msg("save.title"));
    }

    @Override
    protected PreferencesSheetPane createPane()
    {
        final PreferencesSheetPane pane = new PreferencesSheetPane(
            new GridBagLayout());

        // Dispatches on the action command set on each of the three check boxes. Any other command
        // is ignored.
        ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                String actionCommand = e.getActionCommand();

                if ("toggleSaveCharsAsEntityRefs".equals(actionCommand)) {
                    toggleSaveCharsAsEntityRefs();
                } else if ("toggleIndent".equals(actionCommand)) {
                    toggleIndent();
                } else if ("toggleAutoSave".equals(actionCommand)) {
                    toggleAutoSave();
                }
            }
        };

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets.top = 5;
        constraints.insets.left = 5;
        constraints.insets.right = 5;
        constraints.anchor = GridBagConstraints.WEST;

        // panel1 and group4 fill the first two rows of pane, and three single check boxes follow.
        // panel1 holds the encoding row, group1, group2 and the override box.
        JPanel panel1 = new JPanel(new GridBagLayout());
        panel1.setBorder(BorderFactory.createTitledBorder((Border)null));
        constraints.gridx = 0;
        constraints.gridy = 0;
        pane.add(panel1, DialogUtil.px(constraints));

        JPanel group4 = new JPanel(new GridBagLayout());
        group4.setBorder(BorderFactory.createTitledBorder((Border)null));
        constraints.gridy++;
        // This top inset of 20 stays for every later row of pane, because constraints is not
        // reset.
        constraints.insets.top = 20;
        pane.add(group4, DialogUtil.px(constraints));

        ensureSaveFileHasExtension = new JCheckBox(
            Msg.msg("save.ensureSaveFileHasExtension"));
        constraints.gridy++;
        pane.add(ensureSaveFileHasExtension, DialogUtil.px(constraints));

        makeBackupFiles = new JCheckBox(
            Msg.msg("save.makeBackupFiles"));
        constraints.gridy++;
        pane.add(makeBackupFiles, DialogUtil.px(constraints));

        updateInclusionsOnSave = new JCheckBox(
            Msg.msg("save.updateInclusionsOnSave"));
        constraints.gridy++;
        constraints.insets.bottom = 5;
        pane.add(updateInclusionsOnSave, DialogUtil.px(constraints));

        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.anchor = GridBagConstraints.WEST;

        MultiLineJLabel encodingLabel = new MultiLineJLabel(
            Msg.msg("save.encoding"));
        c.gridx = 0;
        c.gridy = 0;
        panel1.add(encodingLabel, DialogUtil.px(c));

        // The label joins the system encodings so the user can pick the original encoding from the
        // same list.
        String[] encodings = StringList.prepend(
            SystemUtil.listEncodings(), ORIGINAL_ENCODING_LABEL);
        encoding = new JComboBox(encodings);
        c.gridx++;
        c.insets.right = 5;
        panel1.add(encoding, DialogUtil.px(c));

        JPanel group1 = new JPanel(new GridBagLayout());
        group1.setBorder(BorderFactory.createTitledBorder((Border)null));
        c.gridx = 0;
        c.gridy++;
        // group1 and group2 span both columns of panel1 and stretch across it.
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel1.add(group1, DialogUtil.px(c));

        JPanel group2 = new JPanel(new GridBagLayout());
        group2.setBorder(BorderFactory.createTitledBorder((Border)null));
        c.gridy++;
        panel1.add(group2, DialogUtil.px(c));

        overrideConfiguration = new JCheckBox(
            Msg.msg("save.overrideConfiguration"));
        c.gridy++;
        c.fill = GridBagConstraints.NONE; // Reset.
        c.insets.bottom = 5;
        panel1.add(overrideConfiguration, DialogUtil.px(c));

        c = new GridBagConstraints(); // Reset.
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 1.0;

        saveCharsAsEntityRefs = new JCheckBox(
            Msg.msg("save.saveCharsAsEntityRefs"));
        c.gridx = 0;
        c.gridy = 0;
        group1.add(saveCharsAsEntityRefs, DialogUtil.px(c));
        saveCharsAsEntityRefs.setActionCommand("toggleSaveCharsAsEntityRefs");
        saveCharsAsEntityRefs.addActionListener(actionListener);

        MultiLineJLabel charsSavedAsEntityRefsLabel = new MultiLineJLabel(
            Msg.msg("save.charsSavedAsEntityRefs"));
        c.gridy++;
        group1.add(charsSavedAsEntityRefsLabel, DialogUtil.px(c));

        // The area is three rows by 40 columns and wraps at word boundaries. Its font is one point
        // smaller than the default.
        charsSavedAsEntityRefs = new JTextArea(3, 40);
        Font font = charsSavedAsEntityRefs.getFont();
        charsSavedAsEntityRefs.setFont(new Font(font.getFamily(),
                Font.PLAIN, font.getSize()-1));
        charsSavedAsEntityRefs.setLineWrap(true);
        charsSavedAsEntityRefs.setWrapStyleWord(true);

        JScrollPane sp = new JScrollPane(charsSavedAsEntityRefs);
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets.top = 1;
        group1.add(sp, DialogUtil.px(c));

        // The second argument is a sample of range syntax that is inserted into the help message.
        HintLabel helpLabel = new HintLabel(
            Msg.msg("save.helpAboutCharRanges",
                "reg 174 0x00ae 0256 pound:yen 163:165 0xA3:0xA5 0243:0245"));
        c.gridy++;
        c.insets.bottom = 5;
        group1.add(helpLabel, DialogUtil.px(c));

        c = new GridBagConstraints(); // Reset.
        c.insets.top = 5;
        c.insets.left = 5;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 1.0;

        indent = new JCheckBox(Msg.msg("save.indent"));
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        group2.add(indent, DialogUtil.px(c));
        indent.setActionCommand("toggleIndent");
        indent.addActionListener(actionListener);

        MultiLineJLabel indentationLabel = new MultiLineJLabel(
            Msg.msg("save.indentation", Integer.valueOf(16)));
        c.gridy++;
        c.gridwidth = 1;
        group2.add(indentationLabel, DialogUtil.px(c));

        indentation = new JTextField(15);
        c.gridx++;
        c.insets.right = 5;
        group2.add(indentation, DialogUtil.px(c));

        MultiLineJLabel maxLineLengthLabel = new MultiLineJLabel(
            Msg.msg("save.maxLineLength", Integer.valueOf(40)));
        c.gridx = 0;
        c.gridy++;
        c.insets.right = 0;
        group2.add(maxLineLengthLabel, DialogUtil.px(c));

        maxLineLength = new JTextField(15);
        c.gridx++;
        c.insets.right = 5;
        group2.add(maxLineLength, DialogUtil.px(c));

        addOpenLines = new JCheckBox(Msg.msg("save.addOpenLines"));
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        group2.add(addOpenLines, DialogUtil.px(c));

        dontIndentUnconstrainedDocs = new JCheckBox(
            Msg.msg("save.dontIndentUnconstrainedDocs"));
        c.gridy++;
        c.insets.bottom = 5;
        group2.add(dontIndentUnconstrainedDocs, DialogUtil.px(c));

        c = new GridBagConstraints(); // Reset.
        c.insets.top = 5;
        c.insets.left = 5;
        c.anchor = GridBagConstraints.WEST;

        autoSave = new JCheckBox(Msg.msg("save.autoSave"));
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        group4.add(autoSave, DialogUtil.px(c));
        autoSave.setActionCommand("toggleAutoSave");
        autoSave.addActionListener(actionListener);

        MultiLineJLabel autoSaveIntervalLabel = new MultiLineJLabel(
            Msg.msg("save.autoSaveInterval"));
        c.gridy++;
        c.gridwidth = 1;
        group4.add(autoSaveIntervalLabel, DialogUtil.px(c));

        // Value, min, max, step.
        autoSaveIntervalModel = new SpinnerNumberModel(300, 20, 1000000, 20);
        autoSaveInterval = new JSpinner(autoSaveIntervalModel);
        c.gridx++;
        c.insets.right = 5;
        group4.add(autoSaveInterval, DialogUtil.px(c));

        MultiLineJLabel autoSaveTimeoutLabel = new MultiLineJLabel(
            Msg.msg("save.autoSaveTimeout"));
        c.gridx = 0;
        c.gridy++;
        c.insets.right = 0;
        c.insets.bottom = 5;
        group4.add(autoSaveTimeoutLabel, DialogUtil.px(c));

        // Value, min, max, step.
        autoSaveTimeoutModel = new SpinnerNumberModel(30, 10, 86400, 10);
        autoSaveTimeout = new JSpinner(autoSaveTimeoutModel);
        c.gridx++;
        c.insets.right = 5;
        group4.add(autoSaveTimeout, DialogUtil.px(c));

        return pane;
    }

    /**
     * Called by the listener and by fillPane. Calling setSelected from code fires no action event
     * in Swing, so fillPane must call this itself to match the area's state to the box.
     */
    private void toggleSaveCharsAsEntityRefs()
    {
        boolean enabled = saveCharsAsEntityRefs.isSelected();
        charsSavedAsEntityRefs.setEditable(enabled);
        charsSavedAsEntityRefs.setEnabled(enabled);
    }

    /**
     * When indent is unchecked, this disables both number fields and the two indent-related boxes.
     */
    private void toggleIndent()
    {
        boolean enabled = indent.isSelected();
        indentation.setEditable(enabled);
        indentation.setEnabled(enabled);
        maxLineLength.setEditable(enabled);
        maxLineLength.setEnabled(enabled);
        addOpenLines.setEnabled(enabled);
        dontIndentUnconstrainedDocs.setEnabled(enabled);
    }

    /**
     * Disabled spinners keep their values, so validatePane still reads and stores them.
     */
    private void toggleAutoSave()
    {
        boolean enabled = autoSave.isSelected();
        autoSaveInterval.setEnabled(enabled);
        autoSaveTimeout.setEnabled(enabled);
    }

    @Override
    public void focusPane()
    {
        encoding.requestFocus();
    }

    @Override
    public void fillPane(Preferences prefs)
    {
        // The stored token is turned into the label before selection. In a non-editable JComboBox,
        // a stored name that is not in the list leaves the selection unchanged.
        String s = prefs.getString("encoding", ORIGINAL_ENCODING);
        if (ORIGINAL_ENCODING.equals(s))
            s = ORIGINAL_ENCODING_LABEL;
        encoding.setSelectedItem(s);

        saveCharsAsEntityRefs.setSelected(prefs.getBoolean(
                "saveCharsAsEntityRefs", true));
        charsSavedAsEntityRefs.setText(prefs.getString(
                "charsSavedAsEntityRefs", ""));
        toggleSaveCharsAsEntityRefs();

        // A negative stored value means indent is off, and the field then shows 2. For example, a
        // stored -1 gives an unchecked box and the text "2", while a stored 4 gives a checked box
        // and the text "4".
        int indentVal = prefs.getInt("indent", -1, 16, 2);
        if (indentVal < 0) {
            indent.setSelected(false);
            indentation.setText("2");
        } else {
            indent.setSelected(true);
            indentation.setText(Integer.toString(indentVal));
        }

        // The line length is shown even when indent is off, and validatePane checks it in either
        // case.
        int mll = prefs.getInt("maxLineLength", 40,
            Integer.MAX_VALUE, 78);
        maxLineLength.setText(Integer.toString(mll));
        addOpenLines.setSelected(prefs.getBoolean(
                "addOpenLines", true));
        dontIndentUnconstrainedDocs.setSelected(prefs.getBoolean(
                "dontIndentUnconstrainedDocs", false));
        // This runs after every indent-related control is filled, so the enabled states match the
        // loaded box.
        toggleIndent();

        overrideConfiguration.setSelected(prefs.getBoolean(
                "overrideConfiguration", false));

        final int minInterval = 10;
        final int minLifetime = 10;
        // A non-positive interval means that auto save is disabled.
        int interval = prefs.getInt("autoSaveInterval",
            -1000000, 1000000, -300);

        // For example, a stored -300 unchecks auto-save and puts 300 in the spinner. A stored 600
        // checks it and shows 600. A stored 0 unchecks it and, after the next step, shows 10.
        if (interval <= 0) {
            autoSave.setSelected(false);
            interval = -interval;
        } else
            autoSave.setSelected(true);

        // Keeps a zero or very small magnitude from being loaded as the spinner value.
        if (interval < minInterval)
            interval = minInterval;
        autoSaveIntervalModel.setValue(Integer.valueOf(interval));

        int lifetime = prefs.getInt("autoSaveTimeout",
            minLifetime, 86400, 30);
        autoSaveTimeoutModel.setValue(Integer.valueOf(lifetime));

        // Needed for the same reason as the other toggles: loading the box fires no action event.
        toggleAutoSave();

        ensureSaveFileHasExtension.setSelected(prefs.getBoolean(
                "ensureSaveFileHasExtension", true));
        makeBackupFiles.setSelected(prefs.getBoolean(
                "makeBackupFiles", true));
        updateInclusionsOnSave.setSelected(prefs.getBoolean(
                "updateInclusionsOnSave", true));
    }

    @Override
    public boolean validatePane(Preferences prefs)
    {
        String s = (String)encoding.getSelectedItem();
        if (ORIGINAL_ENCODING_LABEL.equals(s))
            s = ORIGINAL_ENCODING;
        prefs.putString("encoding", s);

        prefs.putBoolean("saveCharsAsEntityRefs",
            saveCharsAsEntityRefs.isSelected());

        // Whitespace is collapsed before parsing, and the collapsed text is what gets stored.
        s = charsSavedAsEntityRefs.getText();
        s = XMLText.collapseWhiteSpace(s);
        // A null result means the text does not parse, so badText marks the area and the page is
        // rejected. By then the encoding and saveCharsAsEntityRefs values above have already been
        // put into prefs.
        if (CharRange.parseRanges(s) == null) {
            badText(charsSavedAsEntityRefs);
            return false;
        }

        prefs.putString("charsSavedAsEntityRefs", s);

        if (indent.isSelected()) {
            // A negative result rejects the page. A stored indent of -1 means indent is off, and
            // fillPane reads it back as an unchecked box.
            int indentVal = checkIntField(indentation, 0, 16, -1);
            if (indentVal < 0)
                return false;
            prefs.putInt("indent", indentVal);
        } else
            prefs.putInt("indent", -1);

        // This is checked whether or not indent is on, so a bad value here blocks the page even
        // while the field is disabled.
        int mll = checkIntField(maxLineLength, 40, Integer.MAX_VALUE, -1);
        if (mll < 0)
            return false;
        prefs.putInt("maxLineLength", mll);

        prefs.putBoolean("addOpenLines",
            addOpenLines.isSelected());
        prefs.putBoolean("dontIndentUnconstrainedDocs",
            dontIndentUnconstrainedDocs.isSelected());
        prefs.putBoolean("overrideConfiguration",
            overrideConfiguration.isSelected());

        // The sign carries the check box state. An unchecked box with 300 in the spinner stores
        // -300, which fillPane turns back into an unchecked box showing 300.
        int autoSaveIntervalVal =
            autoSaveIntervalModel.getNumber().intValue();
        if (!autoSave.isSelected())
            autoSaveIntervalVal = -autoSaveIntervalVal;
        prefs.putInt("autoSaveInterval", autoSaveIntervalVal);

        prefs.putInt("autoSaveTimeout",
            autoSaveTimeoutModel.getNumber().intValue());

        prefs.putBoolean("ensureSaveFileHasExtension",
            ensureSaveFileHasExtension.isSelected());
        prefs.putBoolean("makeBackupFiles",
            makeBackupFiles.isSelected());
        prefs.putBoolean("updateInclusionsOnSave",
            updateInclusionsOnSave.isSelected());
        return true;
    }

    /**
     * Looks up the part by name through app and asks it to apply its preferences. If no such part
     * exists, nothing happens.
     */
    @Override
    public void applyPreferences(Preferences prefs)
    {
        AppPart autoSavePart = app.getPart("autoSavePart");
        if (autoSavePart != null)
            autoSavePart.applyPreferences();
    }
}
