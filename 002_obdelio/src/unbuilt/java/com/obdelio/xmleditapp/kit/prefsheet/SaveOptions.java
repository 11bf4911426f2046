/*
 * Presents and persists the save-related settings: output encoding, characters written as entity
 * references, indentation and line length, autosave timing, and three file-handling flags.
 * createPane builds the widgets and must run before the other methods, because they use the fields
 * it sets. fillPane copies stored values into the widgets. validatePane checks the widgets and
 * writes them back, returning false on a rejected field. applyPreferences then asks an application
 * part to pick up the new values. Three checkboxes gate their dependent controls through the
 * toggle methods.
 */
package com.obdelio.xmleditapp.kit.prefsheet;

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

/**
 * Preference sheet whose pane nests an encoding panel, which itself holds the entity-reference and
 * indentation panels, and an autosave panel above three standalone checkboxes.
 */
public class SaveOptions extends AppPreferencesSheet {

    /**
     * Items are the localized original-encoding label followed by the system encodings; the label
     * is mapped to and from ORIGINAL_ENCODING when loading and storing.
     */
    private JComboBox encoding;
    private JCheckBox saveCharsAsEntityRefs;
    /**
     * Free-form character ranges; validatePane rejects text that CharRange.parseRanges cannot
     * read.
     */
    private JTextArea charsSavedAsEntityRefs;
    private JCheckBox indent;
    private JTextField indentation;
    private JTextField maxLineLength;
    private JCheckBox addOpenLines;
    private JCheckBox favorInteroperability;
    private JCheckBox dontIndentUnconstrainedDocs;
    private JCheckBox overrideConfiguration;

    private JCheckBox autoSave;
    /**
     * The models rather than the spinners are read and written, since the models hold the numeric
     * value and its bounds.
     */
    private SpinnerNumberModel autoSaveIntervalModel;
    private JSpinner autoSaveInterval;
    private SpinnerNumberModel autoSaveTimeoutModel;
    private JSpinner autoSaveTimeout;

    private JCheckBox ensureSaveFileHasExtension;
    private JCheckBox makeBackupFiles;
    private JCheckBox updateInclusionsOnSave;

    /**
     * Stored value meaning the document's own encoding; it is kept apart from the displayed label
     * so the stored key stays the same whatever the label's text.
     */
    static private final String ORIGINAL_ENCODING = "ORIGINAL_ENCODING";
    static private final String ORIGINAL_ENCODING_LABEL = 
        Msg.msg("save.originalEncoding");

    public SaveOptions()
    {
        super("save", Msg.msg("save.title"));
    }

    protected PreferencesSheetPane createPane()
    {
        PreferencesSheetPane pane =
            new PreferencesSheetPane(new GridBagLayout());

        // One listener serves the three gating checkboxes, dispatching on the action command each
        // one was given.
        ActionListener actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    String name = evt.getActionCommand();

                    if ("toggleSaveCharsAsEntityRefs".equals(name)) {
                        toggleSaveCharsAsEntityRefs();
                    } else if ("toggleIndent".equals(name)) {
                        toggleIndent();
                    } else if ("toggleAutoSave".equals(name)) {
                        toggleAutoSave();
                    }
                }
            };

        // gbc1 is reused for every row of the outer pane; GridBagLayout copies constraints on add,
        // so changing a field after an add affects only later components.
        GridBagConstraints gbc1 = new GridBagConstraints();
        gbc1.insets.top = 5;
        gbc1.insets.left = 5;
        gbc1.insets.right = 5;
        gbc1.anchor = GridBagConstraints.WEST;

        JPanel encodingPanel = new JPanel(new GridBagLayout());
        encodingPanel.setBorder(BorderFactory.createEtchedBorder());
        gbc1.gridx = 0; 
        gbc1.gridy = 0;
        pane.add(encodingPanel, gbc1);

        JPanel autoSavePanel = new JPanel(new GridBagLayout());
        autoSavePanel.setBorder(BorderFactory.createEtchedBorder());
        ++gbc1.gridy;
        // The larger top inset also applies to every later row of this pane, since it is never
        // reset.
        gbc1.insets.top = 20;
        pane.add(autoSavePanel, gbc1);

        ensureSaveFileHasExtension = 
            new JCheckBox(Msg.msg("save.ensureSaveFileHasExtension"));
        ++gbc1.gridy;
        pane.add(ensureSaveFileHasExtension, gbc1);

        makeBackupFiles = 
            new JCheckBox(Msg.msg("save.makeBackupFiles"));
        ++gbc1.gridy;
        pane.add(makeBackupFiles, gbc1);

        updateInclusionsOnSave = 
            new JCheckBox(Msg.msg("save.updateInclusionsOnSave"));
        ++gbc1.gridy;
        // Only the last row gets a bottom margin; the same pattern closes each of the nested
        // panels below.
        gbc1.insets.bottom = 5;
        pane.add(updateInclusionsOnSave, gbc1);

        GridBagConstraints gbc2 = new GridBagConstraints();
        gbc2.insets.top = 5;
        gbc2.insets.left = 5;
        gbc2.anchor = GridBagConstraints.WEST;

        MultiLineJLabel mll = new MultiLineJLabel(Msg.msg("save.encoding"));
        gbc2.gridx = 0; 
        gbc2.gridy = 0;
        encodingPanel.add(mll, gbc2);

        String[] encodings = SystemUtil.listEncodings();
        // Prepending puts the original-encoding choice first, at index 0.
        encodings = StringList.prepend(encodings, ORIGINAL_ENCODING_LABEL);
        encoding = new JComboBox(encodings);
        ++gbc2.gridx;
        gbc2.insets.right = 5;
        encodingPanel.add(encoding, gbc2);

        JPanel entityRefsPanel = new JPanel(new GridBagLayout());
        entityRefsPanel.setBorder(BorderFactory.createEtchedBorder());
        gbc2.gridx = 0; 
        ++gbc2.gridy;
        // Width 2 with horizontal fill makes the nested panels span both the label and combo
        // columns and stretch to the panel's width.
        gbc2.gridwidth = 2;
        gbc2.fill = GridBagConstraints.HORIZONTAL;
        encodingPanel.add(entityRefsPanel, gbc2);

        JPanel indentPanel = new JPanel(new GridBagLayout());
        indentPanel.setBorder(BorderFactory.createEtchedBorder());
        ++gbc2.gridy;
        encodingPanel.add(indentPanel, gbc2);

        overrideConfiguration = 
            new JCheckBox(Msg.msg("save.overrideConfiguration"));
        ++gbc2.gridy;
        // Fill is reset so the checkbox keeps its natural size instead of stretching like the
        // panels above it.
        gbc2.fill = GridBagConstraints.NONE;
        gbc2.insets.bottom = 5;
        encodingPanel.add(overrideConfiguration, gbc2);

        GridBagConstraints gbc3 = new GridBagConstraints();
        gbc3.insets.top = 5;
        gbc3.insets.left = 5;
        gbc3.insets.right = 5;
        gbc3.anchor = GridBagConstraints.WEST;
        gbc3.fill = GridBagConstraints.NONE;
        gbc3.weightx = 1.0d;

        saveCharsAsEntityRefs = 
            new JCheckBox(Msg.msg("save.saveCharsAsEntityRefs"));
        gbc3.gridx = 0; 
        gbc3.gridy = 0;
        entityRefsPanel.add(saveCharsAsEntityRefs, gbc3);
        saveCharsAsEntityRefs.setActionCommand("toggleSaveCharsAsEntityRefs");
        saveCharsAsEntityRefs.addActionListener(actionListener);

        mll = new MultiLineJLabel(Msg.msg("save.charsSavedAsEntityRefs"));
        ++ gbc3.gridy;
        entityRefsPanel.add(mll, gbc3);

        charsSavedAsEntityRefs = new JTextArea(3, 40);
        Font f = charsSavedAsEntityRefs.getFont();
        // Shrinks the font by two points but never below 12: a 14-point default becomes 12, and a
        // 12-point default stays 12.
        charsSavedAsEntityRefs.setFont(
            new Font(f.getFamily(), Font.PLAIN, Math.max(12, f.getSize()-2)));
        charsSavedAsEntityRefs.setLineWrap(true);
        charsSavedAsEntityRefs.setWrapStyleWord(true);

        JScrollPane scroller = new JScrollPane(charsSavedAsEntityRefs);
        ++ gbc3.gridy;
        gbc3.fill = GridBagConstraints.HORIZONTAL;
        // A 1-pixel top inset keeps the text area close to the label above it.
        gbc3.insets.top = 1;
        entityRefsPanel.add(scroller, gbc3);

        // The second argument is a sample of range syntax inserted into the hint message.
        HintLabel hl = 
            new HintLabel(Msg.msg("save.helpAboutCharRanges",
                                   "reg 174 0x00ae 0256 pound:yen 163:165 0xA3:0xA5 0243:0245"));
        ++gbc3.gridy;
        gbc3.insets.bottom = 5;
        entityRefsPanel.add(hl, gbc3);

        GridBagConstraints gbc4 = new GridBagConstraints();
        gbc4.insets.top = 5;
        gbc4.insets.left = 5;
        gbc4.anchor = GridBagConstraints.WEST;
        gbc4.fill = GridBagConstraints.NONE;
        gbc4.weightx = 1.0d;

        indent = new JCheckBox(Msg.msg("save.indent"));
        gbc4.gridx = 0; 
        gbc4.gridy = 0;
        gbc4.gridwidth = 2;
        indentPanel.add(indent, gbc4);
        indent.setActionCommand("toggleIndent");
        indent.addActionListener(actionListener);

        // 16 is shown in the label and matches the upper bound used when loading and validating
        // the indent.
        Integer maxIndent = Integer.valueOf(16);
        mll = new MultiLineJLabel(Msg.msg("save.indentation", maxIndent));
        ++ gbc4.gridy;
        gbc4.gridwidth = 1;
        indentPanel.add(mll, gbc4);

        indentation = new JTextField(15);
        ++gbc4.gridx;
        gbc4.insets.right = 5;
        indentPanel.add(indentation, gbc4);

        // 40 is shown in the label and matches the lower bound that validatePane enforces for the
        // line length.
        Integer minLine = Integer.valueOf(40);
        mll = new MultiLineJLabel(Msg.msg("save.maxLineLength", minLine));
        gbc4.gridx = 0; 
        ++gbc4.gridy;
        // The label column has no right inset; a right inset of 5 is set only for the field
        // column.
        gbc4.insets.right = 0;
        indentPanel.add(mll, gbc4);

        maxLineLength = new JTextField(15);
        ++gbc4.gridx;
        gbc4.insets.right = 5;
        indentPanel.add(maxLineLength, gbc4);

        addOpenLines = new JCheckBox(Msg.msg("save.addOpenLines"));
        gbc4.gridx = 0; 
        ++gbc4.gridy;
        gbc4.gridwidth = 2;
        indentPanel.add(addOpenLines, gbc4);

        favorInteroperability = 
            new JCheckBox(Msg.msg("save.favorInteroperability"));
        ++gbc4.gridy;
        indentPanel.add(favorInteroperability, gbc4);

        dontIndentUnconstrainedDocs = 
            new JCheckBox(Msg.msg("save.dontIndentUnconstrainedDocs"));
        ++gbc4.gridy;
        gbc4.insets.bottom = 5;
        indentPanel.add(dontIndentUnconstrainedDocs, gbc4);

        GridBagConstraints gbc5 = new GridBagConstraints();
        gbc5.insets.top = 5;
        gbc5.insets.left = 5;
        gbc5.anchor = GridBagConstraints.WEST;

        autoSave = new JCheckBox(Msg.msg("save.autoSave"));
        gbc5.gridx = 0; 
        gbc5.gridy = 0;
        gbc5.gridwidth = 2;
        autoSavePanel.add(autoSave, gbc5);
        autoSave.setActionCommand("toggleAutoSave");
        autoSave.addActionListener(actionListener);

        mll = new MultiLineJLabel(Msg.msg("save.autoSaveInterval"));
        ++gbc5.gridy;
        gbc5.gridwidth = 1;
        autoSavePanel.add(mll, gbc5);

        // Initial value 300, minimum 20, maximum 1,000,000, step 20.
        autoSaveIntervalModel = new SpinnerNumberModel(300, 20, 1000*1000, 20);
        autoSaveInterval = new JSpinner(autoSaveIntervalModel);
        ++gbc5.gridx;
        gbc5.insets.right = 5;
        autoSavePanel.add(autoSaveInterval, gbc5);

        mll = new MultiLineJLabel(Msg.msg("save.autoSaveTimeout"));
        gbc5.gridx = 0; 
        ++gbc5.gridy;
        gbc5.insets.right = 0;
        gbc5.insets.bottom = 5;
        autoSavePanel.add(mll, gbc5);

        // Initial value 30, minimum 10, maximum 86,400 (24*3600), step 10.
        autoSaveTimeoutModel = new SpinnerNumberModel(30, 10, 24*3600, 10);
        autoSaveTimeout = new JSpinner(autoSaveTimeoutModel);
        ++gbc5.gridx;
        gbc5.insets.right = 5;
        autoSavePanel.add(autoSaveTimeout, gbc5);

        return pane;
    }

    /**
     * Makes the character-range area editable only while entity-reference saving is checked;
     * fillPane calls this because setSelected does not fire the action event.
     */
    private void toggleSaveCharsAsEntityRefs()
    {
        boolean doIt = saveCharsAsEntityRefs.isSelected();
        charsSavedAsEntityRefs.setEditable(doIt);
        charsSavedAsEntityRefs.setEnabled(doIt);
    }

    /**
     * Enables the indentation settings only while indenting is checked; the text fields also lose
     * editability, so they cannot take input while greyed.
     */
    private void toggleIndent()
    {
        boolean doIt = indent.isSelected();

        indentation.setEditable(doIt);
        indentation.setEnabled(doIt);
        maxLineLength.setEditable(doIt);
        maxLineLength.setEnabled(doIt);
        addOpenLines.setEnabled(doIt);
        favorInteroperability.setEnabled(doIt);
        dontIndentUnconstrainedDocs.setEnabled(doIt);
    }

    /**
     * Spinner enablement follows the autosave checkbox.
     */
    private void toggleAutoSave()
    {
        boolean doIt = autoSave.isSelected();
        autoSaveInterval.setEnabled(doIt);
        autoSaveTimeout.setEnabled(doIt);
    }

    public void focusPane()
    {
        // The encoding combo sits at the top left of the sheet, so it takes the initial focus.
        encoding.requestFocus();
    }

    public void fillPane(Preferences prefs)
    {
        // The ORIGINAL_ENCODING default makes a missing key select the original-encoding label.
        String alias = prefs.getString("encoding", ORIGINAL_ENCODING);
        if (ORIGINAL_ENCODING.equals(alias))
            alias = ORIGINAL_ENCODING_LABEL;
        encoding.setSelectedItem(alias);

        saveCharsAsEntityRefs.setSelected(prefs.getBoolean("saveCharsAsEntityRefs", true));

        alias = prefs.getString("charsSavedAsEntityRefs", "");
        charsSavedAsEntityRefs.setText(alias);
        // Called after both values are set, so the area's enabled state matches the loaded
        // checkbox.
        toggleSaveCharsAsEntityRefs();

        int dfltValue = 2;
        // Reads with bounds -1 and 16 and a default of 2; a negative value marks indenting as off.
        int value = prefs.getInt("indent", -1, 16, dfltValue);

        if (value < 0) {
            indent.setSelected(false);
            // With indenting off the field still shows 2, so checking the box again starts from
            // the default width.
            indentation.setText("2");
        } else {
            indent.setSelected(true);
            indentation.setText(Integer.toString(value));
        }
            
        dfltValue = 78;
        value = prefs.getInt("maxLineLength", 40, Integer.MAX_VALUE, dfltValue);
        maxLineLength.setText(Integer.toString(value));

        addOpenLines.setSelected(prefs.getBoolean("addOpenLines", true));
        favorInteroperability.setSelected(prefs.getBoolean("favorInteroperability", true));
        dontIndentUnconstrainedDocs.setSelected(prefs.getBoolean("dontIndentUnconstrainedDocs", false));

        // Runs after every indentation control is set, for the same reason as the entity-reference
        // toggle above.
        toggleIndent();

        overrideConfiguration.setSelected(prefs.getBoolean("overrideConfiguration", false));

        // A non-positive interval means that autosave is disabled.
        value = prefs.getInt("autoSaveInterval", -1000*1000, 1000*1000, -300);

        // The sign carries the checkbox state and the magnitude carries the interval: -120 loads
        // as unchecked with 120, 300 as checked with 300, and the -300 default as unchecked with
        // 300.
        if (value <= 0) {
            autoSave.setSelected(false);
            value = -value;
        } else {
            autoSave.setSelected(true);
        }

        // A stored 0, or any magnitude under 10, is raised to 10.
        if (value < 10)
            value = 10;

        autoSaveIntervalModel.setValue(Integer.valueOf(value));

        value = prefs.getInt("autoSaveTimeout", 10, 24*3600, 30);
        autoSaveTimeoutModel.setValue(Integer.valueOf(value));

        // Runs after both spinner values are set, so their enabled state follows the loaded
        // checkbox.
        toggleAutoSave();

        ensureSaveFileHasExtension.setSelected(
            prefs.getBoolean("ensureSaveFileHasExtension", true));

        makeBackupFiles.setSelected(
            prefs.getBoolean("makeBackupFiles", true));

        updateInclusionsOnSave.setSelected(
            prefs.getBoolean("updateInclusionsOnSave", true));
    }

    /**
     * Writes each setting as it goes and stops at the first rejected field, so settings written
     * before the rejection, such as the encoding when the ranges fail to parse, are already in
     * prefs when false is returned.
     */
    public boolean validatePane(Preferences prefs)
    {
        String alias = (String) encoding.getSelectedItem();
        if (ORIGINAL_ENCODING_LABEL.equals(alias))
            alias = ORIGINAL_ENCODING;
        prefs.putString("encoding", alias);

        prefs.putBoolean("saveCharsAsEntityRefs",
                          saveCharsAsEntityRefs.isSelected());

        // Whitespace is collapsed first, and the collapsed text is both parsed and stored, so the
        // stored string is the one that was checked.
        alias = XMLText.collapseWhiteSpace(charsSavedAsEntityRefs.getText());

        // A null result means the text is not valid range syntax; the field is passed to badText
        // and the sheet reports failure.
        if (CharRange.parseRanges(alias) == null) {
            badText(charsSavedAsEntityRefs);
            return false;
        }

        prefs.putString("charsSavedAsEntityRefs", alias);

        if (indent.isSelected()) {
            // A negative result is taken as rejection; with a minimum of 0, no accepted value is
            // negative.
            int value = checkIntField(indentation, 0, 16, -1);

            if (value < 0)
                return false;

            prefs.putInt("indent", value);
        } else {
            // -1 is the marker for indenting off, which fillPane turns back into an unchecked box.
            prefs.putInt("indent", -1);
        }

        {
            // Checked whatever the state of the indent box; with a minimum of 40, a negative
            // result can only mean rejection.
            int value = checkIntField(maxLineLength, 40, Integer.MAX_VALUE, -1);

            if (value < 0)
                return false;

            prefs.putInt("maxLineLength", value);
        }

        prefs.putBoolean("addOpenLines", addOpenLines.isSelected());
        prefs.putBoolean("favorInteroperability", favorInteroperability.isSelected());
        prefs.putBoolean("dontIndentUnconstrainedDocs", dontIndentUnconstrainedDocs.isSelected());

        prefs.putBoolean("overrideConfiguration", overrideConfiguration.isSelected());

        // A disabled autosave is stored as a negative interval.
        int value = autoSaveIntervalModel.getNumber().intValue();

        // Mirrors fillPane: an unchecked box flips the spinner value negative, so 300 is stored as
        // -300.
        if (! autoSave.isSelected()) {
            value = - value;
        }

        prefs.putInt("autoSaveInterval", value);

        value = autoSaveTimeoutModel.getNumber().intValue();
        prefs.putInt("autoSaveTimeout", value);

        prefs.putBoolean("ensureSaveFileHasExtension",
                          ensureSaveFileHasExtension.isSelected());

        prefs.putBoolean("makeBackupFiles",
                          makeBackupFiles.isSelected());

        prefs.putBoolean("updateInclusionsOnSave",
                          updateInclusionsOnSave.isSelected());

        return true;
    }

    public void applyPreferences(Preferences prefs)
    {
        // Only the part registered as "autoSavePart" is told to reapply, and nothing happens when
        // the application has no such part; the prefs argument is not passed on.
        AppPart autoSavePart = app.getPart("autoSavePart");

        if (autoSavePart != null) {
            autoSavePart.applyPreferences();
        }
    }
}
