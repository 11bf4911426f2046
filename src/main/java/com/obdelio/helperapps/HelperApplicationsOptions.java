/*
 * Preferences sheet for editing a list of helper-application entries (one file type mapped to one
 * entry) plus a default viewer command. createPane builds the GridBag form and sends every
 * button's action command to one listener, which calls the private add, edit, remove, choose and
 * reset handlers. The list model holds LabeledValue items whose value is a
 * HelperApplications.Entry and whose label comes from entryLabel; each change copies the model to
 * an array, changes the array and installs it with setListData. fillPane loads entries and the
 * viewer from Preferences, validatePane writes them back after checking the viewer command, and
 * applyPreferences passes prefs to HelperApplications.
 */
package com.obdelio.helperapps;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Base16;
import com.obdelio.util.Preferences;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.VersionNumber;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class HelperApplicationsOptions extends PreferencesSheet {
    private JList fileTypeList;
    private JButton addFileTypeButton;
    private JButton editFileTypeButton;
    private JButton removeFileTypeButton;

    private JTextField defaultViewerField;
    private JButton chooseDefaultViewerButton;
    private JButton resetDefaultViewerButton;

    /**
     * Created on the first editEntry call, then reused for every later add or edit, so one editor
     * window serves the sheet.
     */
    private HelperApplicationEditor helperAppEditor = null;

    public HelperApplicationsOptions() {
        super("helperApplications", Msg.msg("helperApplications.title"));
    }

    protected PreferencesSheetPane createPane() {
        PreferencesSheetPane pane = new PreferencesSheetPane(
            new GridBagLayout());

        // One listener serves all five buttons and picks a handler by action command; each string
        // must match the setActionCommand call below, and an unknown command is ignored.
        ActionListener actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    String cmd = event.getActionCommand();

                    if ("addFileType".equals(cmd)) {
                        addFileType();
                    } else if ("editFileType".equals(cmd)) {
                        editFileType();
                    } else if ("removeFileType".equals(cmd)) {
                        removeFileType();
                    } else if ("chooseDefaultViewer".equals(cmd)) {
                        chooseDefaultViewer();
                    } else if ("resetDefaultViewer".equals(cmd)) {
                        resetDefaultViewer();
                    }
                }
            };

        GridBagConstraints gridbag = new GridBagConstraints();

        // The same constraints object is reused for every add, so each component inherits all
        // earlier settings except the fields changed just before it.
        gridbag.insets.top = 5;
        gridbag.insets.left = 5;
        gridbag.insets.right = 5;
        gridbag.anchor = GridBagConstraints.NORTHWEST;

        JLabel headingLabel = new JLabel(Msg.msg("helper.fileTypes"));

        gridbag.gridx = 0;
        gridbag.gridy = 0;
        gridbag.gridwidth = 2;
        pane.add(headingLabel, gridbag);

        fileTypeList = new JList();
        fileTypeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The width comes from this 50-character prototype rather than from the entries, so the
        // list keeps one width whatever the labels are; together with 10 visible rows this sizes
        // the scroll pane.
        fileTypeList.setPrototypeCellValue(
            "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        fileTypeList.setVisibleRowCount(10);
        fileTypeList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent event) {
                    // Events fired while the selection is still changing are skipped; only the
                    // final state updates the buttons.
                    if (event.getValueIsAdjusting()) {
                        return;
                    }

                    // Edit and remove only make sense with a selected row, and SINGLE_SELECTION
                    // allows at most one.
                    boolean selected = (fileTypeList.getSelectedIndex() >= 0);

                    editFileTypeButton.setEnabled(selected);
                    removeFileTypeButton.setEnabled(selected);
                }
            });
        fileTypeList.addMouseListener(new MouseAdapter() {
            @Override
                public void mouseClicked(MouseEvent event) {
                    // On a double click, locationToIndex returns -1 when the list is empty, so
                    // nothing opens; editFileType then works on the current selection, not on i.
                    if (event.getClickCount() == 2) {
                        int i = fileTypeList.locationToIndex(event.getPoint());
                        if (i >= 0) {
                            editFileType();
                        }
                    }
                }
            });

        JScrollPane scrollPane = new JScrollPane(fileTypeList);

        // The list spans three rows so that the add, edit and remove buttons stack beside it in
        // column 1.
        gridbag.gridy++;
        gridbag.gridwidth = 1;
        gridbag.gridheight = 3;
        gridbag.insets.top = 2;
        gridbag.insets.right = 0;
        pane.add(scrollPane, gridbag);

        addFileTypeButton = new JButton(Msg.msg("helper.addFileType"));
        addFileTypeButton.setActionCommand("addFileType");
        addFileTypeButton.addActionListener(actionListener);

        gridbag.gridx++;
        gridbag.gridheight = 1;
        // HORIZONTAL fill stretches the three buttons to the width of the widest one.
        gridbag.fill = GridBagConstraints.HORIZONTAL;
        gridbag.insets.top = 5;
        gridbag.insets.right = 5;
        pane.add(addFileTypeButton, gridbag);

        editFileTypeButton = new JButton(Msg.msg("helper.editFileType"));
        editFileTypeButton.setActionCommand("editFileType");
        editFileTypeButton.addActionListener(actionListener);

        gridbag.gridy++;
        pane.add(editFileTypeButton, gridbag);

        removeFileTypeButton = new JButton(Msg.msg("helper.removeFileType"));
        removeFileTypeButton.setActionCommand("removeFileType");
        removeFileTypeButton.addActionListener(actionListener);

        gridbag.gridy++;
        pane.add(removeFileTypeButton, gridbag);

        // Content fits in 2 columns:

        JPanel hbox = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));

        // New row under the list: the label and reset button share a FlowLayout panel in column 0,
        // and the choose button goes in column 1 of the same row.
        gridbag.gridy++;
        gridbag.gridx = 0;
        gridbag.insets.top = 20;
        gridbag.insets.left = 0;
        // The 20-pixel top inset separates the viewer section from the list; NONE keeps the panel
        // at its preferred size.
        gridbag.fill = GridBagConstraints.NONE;
        gridbag.anchor = GridBagConstraints.WEST;
        pane.add(hbox, gridbag);

        JLabel defaultViewerLabel =
            new JLabel(Msg.msg("helper.defaultViewer"));
        hbox.add(defaultViewerLabel);

        resetDefaultViewerButton = new JButton(
            Msg.msg("helper.resetDefaultViewer"));
        resetDefaultViewerButton.setActionCommand("resetDefaultViewer");
        resetDefaultViewerButton.addActionListener(actionListener);
        hbox.add(resetDefaultViewerButton);

        chooseDefaultViewerButton = new JButton(
            Msg.msg("helper.chooseDefaultViewer"));
        chooseDefaultViewerButton.setActionCommand("chooseDefaultViewer");
        chooseDefaultViewerButton.addActionListener(actionListener);
        
        gridbag.gridx++;
        gridbag.fill = GridBagConstraints.HORIZONTAL;
        gridbag.insets.left = 5;
        pane.add(chooseDefaultViewerButton, gridbag);

        // The 40-column field spans both grid columns, below the row holding the label and
        // buttons.
        defaultViewerField = new JTextField(40);

        gridbag.gridy++;
        gridbag.gridx = 0;
        gridbag.gridwidth = 2;
        gridbag.insets.top = 2;
        pane.add(defaultViewerField, gridbag);
        
        HintLabel commandHintLabel = new HintLabel(commandHint());

        gridbag.gridy++;
        gridbag.fill = GridBagConstraints.NONE;
        // Only the last row gets a bottom inset, leaving a margin under the hint.
        gridbag.insets.bottom = 5;
        pane.add(commandHintLabel, gridbag);

        return pane;
    }

    /**
     * Fills the hint message with the shell used to run commands: cmd.exe on Windows, /bin/sh
     * elsewhere; checkCommand reuses it in its error text.
     */
    static String commandHint() {
        return Msg.msg(
            "helper.commandHint",
            SystemUtil.IS_WINDOWS ? "cmd.exe" : "/bin/sh");
    }

    ////////////////////////////////////////////////////////////////////////

    private void addFileType() {
        // Passing null asks for a new entry; a null result means the user cancelled, and the list
        // is left unchanged.
        HelperApplications.Entry entry = editEntry(null);

        if (entry == null) {
            return;
        }

        LabeledValue[] fileTypes = getFileTypeItems();
        // Inserting at index fileTypes.length appends the new item at the end.
        fileTypes = ArrayUtil.insert(
            fileTypes, fileTypes.length, new LabeledValue(entryLabel(entry), entry));

        fileTypeList.setListData(fileTypes);

        // The selection is cleared and the list scrolls to the newly appended last row.
        fileTypeList.clearSelection();
        fileTypeList.ensureIndexIsVisible(fileTypes.length - 1);
    }

    private HelperApplications.Entry editEntry(HelperApplications.Entry entry) {
        if (helperAppEditor == null) {
            helperAppEditor = createHelperAppEditor();
        }

        String title = (entry == null) ?
            Msg.msg("helper.addFileType") : Msg.msg("helper.editFileType");
        // Button labels may end in "..."; the dialog title drops it, e.g. "Add File Type..."
        // becomes "Add File Type".
        if (title.endsWith("...")) {
            title = title.substring(0, title.length()-3);
        }

        return helperAppEditor.editEntry(entry, title);
    }

    private HelperApplicationEditor createHelperAppEditor() {
        // If the pane sits inside a Dialog, the editor is owned by that dialog; otherwise the pane
        // itself is passed.
        Window owner = AWTUtil.getDialogOwner(pane);

        if (owner instanceof Dialog) {
            return new HelperApplicationEditor((Dialog) owner);
        } else {
            return new HelperApplicationEditor(pane);
        }
    }

    /**
     * Copies the current model into a fresh array, because the handlers change an array and then
     * replace the whole model through setListData.
     */
    private LabeledValue[] getFileTypeItems() {
        ListModel model = fileTypeList.getModel();
        int n = model.getSize();

        LabeledValue[] items = new LabeledValue[n];

        for (int i = 0; i < n; i++) {
            items[i] = (LabeledValue) model.getElementAt(i);
        }

        return items;
    }

    /**
     * Uses the description when it is set; otherwise it describes the first non-null criterion in
     * this order: extension (upper-cased, e.g. "pdf" gives "PDF"), MIME type, magic string as
     * Base16, then XML root name as {name[0]}name[1]. A non-null array must hold at least one
     * element, since element 0 is read without a check. If all are null the label stays null.
     */
    private static final String entryLabel(HelperApplications.Entry entry) {
        FileType fileType = entry.fileType;
        String label = fileType.description;

        if (label == null) {
            if (fileType.extensions != null) {
                label = Msg.msg(
                    "helperApplications.filesWithExtension",
                    fileType.extensions[0].toUpperCase());
            } else if (fileType.mimeTypes != null) {
                label = Msg.msg(
                    "helperApplications.filesWithMimeType",
                    fileType.mimeTypes[0]);
            } else if (fileType.magicStrings != null) {
                label = Msg.msg(
                    "helperApplications.filesWithMagicString",
                    Base16.encode(fileType.magicStrings[0]));
            } else if (fileType.xmlNamePatterns != null) {
                String[] name = fileType.xmlNamePatterns[0];

                label = Msg.msg(
                    "helperApplications.filesWithRootElement",
                    "{" + name[0] + "}" + name[1]);
            }
        }

        return label;
    }

    private void editFileType() {
        int index = fileTypeList.getSelectedIndex();
        if (index < 0) {
            return;
        }

        // Each model element is a LabeledValue whose value field holds the Entry.
        HelperApplications.Entry oldEntry =
            (HelperApplications.Entry) ((LabeledValue)
                fileTypeList.getModel().getElementAt(index)).value;
        HelperApplications.Entry newEntry = editEntry(oldEntry);

        if (newEntry == null) {
            return;
        }

        LabeledValue[] fileTypes = getFileTypeItems();
        // The edited entry replaces the old one at the same index, so the order of the list is
        // kept.
        fileTypes[index] = new LabeledValue(entryLabel(newEntry), newEntry);

        fileTypeList.setListData(fileTypes);

        fileTypeList.clearSelection();
        fileTypeList.ensureIndexIsVisible(index);
    }

    private void removeFileType() {
        int index = fileTypeList.getSelectedIndex();

        if (index < 0) {
            return;
        }

        LabeledValue[] fileTypes = getFileTypeItems();
        // removeAt returns a shorter array; afterwards the view scrolls back to the first row.
        fileTypes = ArrayUtil.removeAt(fileTypes, index);
        fileTypeList.setListData(fileTypes);

        fileTypeList.clearSelection();
        fileTypeList.ensureIndexIsVisible(0);
    }

    ////////////////////////////////////////////////////////////////////////

    private void chooseDefaultViewer() {
        String command = chooseCommand(pane);
        if (command != null) {
            defaultViewerField.setText(command);
        }
    }
    
    /**
     * Returns a command line for a file the user picks, or null if the chooser is cancelled. On
     * macOS a .app bundle directory is started through open, with -W -n on 10.5 and later and
     * plain -a when the version is older or unknown. A path with a space after its first character
     * is quoted, and " \"%F\"" is appended, e.g. /Applications/My Viewer.app on 10.6 gives open -W
     * -n -a "/Applications/My Viewer.app" "%F".
     */
    public static String chooseCommand(Component parent) {
        File helper = selectHelper(parent);
        if (helper == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        if (SystemUtil.IS_MAC_OS && helper.isDirectory() &&
            helper.getName().endsWith(".app")) {
            VersionNumber osVersionNumber = SystemUtil.osVersionNumber();

            if (osVersionNumber != null &&
                osVersionNumber.compareTo(new VersionNumber(10, 5, 0)) >= 0) {
                // open -W -n -a "Firefox" "%F"
                builder.append("open -W -n -a ");
            } else {
                // open -a "Firefox" "%F"
                builder.append("open -a ");
            }
        }
        String filePath = helper.getPath();
        if (filePath.indexOf(' ') > 0) {
            builder.append('"').append(filePath).append('"');
        } else {
            builder.append(filePath);
        }
        builder.append(" \"%F\"");

        return builder.toString();
    }

    /**
     * Static, so every sheet shares it; it seeds the next chooser so it starts where the user last
     * picked a helper.
     */
    private static File lastChosenHelper = null;

    private static File selectHelper(Component parent) {
        ChooseFileOptions options = new ChooseFileOptions();
        options.title = Msg.msg("helper.chooseApplication");
        options.useNativeDialog = true;

        if (SystemUtil.IS_WINDOWS) {
            // On Windows the chooser opens filtered to executables and batch files.
            options.setActiveFilter("exe", "bat", "cmd");
        }

        File helper = ChooseFile.chooseOpenFile(parent, lastChosenHelper, options);
        if (helper == null) {
            return null;
        }

        // Updated only after a successful choice; a cancel keeps the earlier file.
        lastChosenHelper = helper;
        return helper;
    }
    
    private void resetDefaultViewer() {
        // Puts back the value from HelperApplications.defaultViewer(), not the value last saved in
        // the preferences.
        defaultViewerField.setText(HelperApplications.defaultViewer());
    }

    ////////////////////////////////////////////////////////////////////////
    // PreferencesSheet impl

    @Override
    public void focusPane() {
        addFileTypeButton.requestFocus();
    }

    @Override
    public void fillPane(Preferences prefs) {
        // Entry strings that fromString cannot parse (null result) are dropped; m counts the kept
        // ones and trimToSize cuts the array to that count, e.g. three strings with a bad middle
        // one give two items.
        String[] entryStrings = prefs.getStrings("helperApplications.entries", null);

        LabeledValue[] fileTypes;
        if (entryStrings != null && entryStrings.length > 0) {
            fileTypes = new LabeledValue[entryStrings.length];

            int m = 0;
            for (int i = 0; i < entryStrings.length; i++) {
                HelperApplications.Entry entry = HelperApplications.Entry.fromString(
                    entryStrings[i]);

                if (entry != null) {
                    fileTypes[m++] =
                        new LabeledValue(entryLabel(entry), entry);
                }
            }

            fileTypes = ArrayUtil.trimToSize(fileTypes, m);
        } else {
            fileTypes = new LabeledValue[0];
        }
        
        fileTypeList.setListData(fileTypes);

        fileTypeList.clearSelection();
        fileTypeList.ensureIndexIsVisible(0);

        // Disabled here as well, since the sheet starts with no selection.
        editFileTypeButton.setEnabled(false);
        removeFileTypeButton.setEnabled(false);
        
        // A missing preference shows an empty field.
        String defaultViewer = prefs.getString("helperApplications.defaultViewer", "");
        defaultViewerField.setText(defaultViewer);
    }

    @Override
    public boolean validatePane(Preferences prefs) {
        // Serializes every list entry with toString; they are stored in prefs before the viewer
        // check below, so they are written even when validation then fails.
        ListModel model = fileTypeList.getModel();
        int n = model.getSize();

        String[] entryStrings = new String[n];
        for (int i = 0; i < n; i++) {
            HelperApplications.Entry entry = (HelperApplications.Entry)
                ((LabeledValue) model.getElementAt(i)).value;

            entryStrings[i] = entry.toString();
        }
        
        prefs.putStrings("helperApplications.entries", entryStrings);
        
        // The trimmed field text is checked; on failure the field is marked with badField and the
        // sheet reports failure, so the command is not stored.
        String command = checkCommand(defaultViewerField.getText().trim(), pane);
        if (command == null) {
            badField(defaultViewerField);
            return false;
        }
        prefs.putString("helperApplications.defaultViewer", command);

        return true;
    }

    /**
     * On non-Windows systems a trailing & is stripped and the rest trimmed before validation, e.g.
     * "viewer %F &" gives "viewer %F", and the stripped form is what gets returned and stored. On
     * failure an error quoting the command as typed, followed by the shell hint, is shown and null
     * is returned.
     */
    static String checkCommand(String command, Component parent) {
        String shellCommand = command;

        if (!SystemUtil.IS_WINDOWS && command.endsWith("&")) {
            // Allow a Unix shell command to run in background.
            shellCommand = command.substring(0, command.length() - 1).trim();
        }
        
        if (!HelperApplications.checkCommand(shellCommand)) {
            String msg = Msg.msg("helper.invalidCommand", command);
            msg += "\n\n";
            msg += commandHint();

            Alert.showError(parent, msg);
            return null;
        }
        
        return shellCommand;
    }
    
    @Override
    public void applyPreferences(Preferences prefs) {
        // Hands the saved preferences to HelperApplications to load.
        HelperApplications.loadFromPreferences(prefs);
    }
}
