/*
 * Builds a preferences sheet that lists helper-application entries, one per file type, and holds
 * one default viewer command. fillPane turns stored entry strings into labelled list items, and
 * validatePane turns the list back into strings and saves it along with the checked default viewer
 * command. The add, edit and remove actions each copy the list into an array, change the array and
 * put it back into the list. Every widget field is assigned only in createPane, so that method
 * must run before the fill, validate, focus or action methods. chooseCommand and checkCommand are
 * static, so they can be used without a sheet.
 */
package com.obdelio.helperapps;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Base16;
import com.obdelio.util.Preferences;
import com.obdelio.util.SystemUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class HelperApplicationsOptions extends PreferencesSheet
{
    private JList fileTypeList;
    private JButton addFileTypeButton;
    private JButton editFileTypeButton;
    private JButton removeFileTypeButton;
    private JTextField defaultViewerField;
    private JButton chooseDefaultViewerButton;
    private JButton resetDefaultViewerButton;

    private HelperApplicationEditor helperAppEditor = null;

    public HelperApplicationsOptions()
    {
	super("helperApplications", Msg.msg("helperApplications.title"));
    }

    protected PreferencesSheetPane createPane()
    {
	final PreferencesSheetPane pane =
	    new PreferencesSheetPane(new GridBagLayout());

	// One listener serves all five buttons and picks the action by the button's action command, so
	// each command string set below must match one of these branches.
	final ActionListener listener = new ActionListener()
	{
	    public void actionPerformed(ActionEvent event)
	    {
		String command = event.getActionCommand();

		if ("addFileType".equals(command)) {
		    addFileType();
		} else if ("editFileType".equals(command)) {
		    editFileType();
		} else if ("removeFileType".equals(command)) {
		    removeFileType();
		} else if ("chooseDefaultViewer".equals(command)) {
		    chooseDefaultViewer();
		} else if ("resetDefaultViewer".equals(command)) {
		    resetDefaultViewer();
		}
	    }
	};

	// The grid has two columns: the list spans rows 1 to 3 in column 0, with the add, edit and
	// remove buttons stacked in column 1; the default viewer row, its text field and the hint
	// follow in rows 4 to 6.
	GridBagConstraints constr = new GridBagConstraints();
	constr.insets.top = 5;
	constr.insets.left = 5;
	constr.insets.right = 5;
	constr.anchor = GridBagConstraints.NORTHWEST;

	JLabel label = new JLabel(Msg.msg("helper.fileTypes"));
	constr.gridx = 0;
	constr.gridy = 0;
	constr.gridwidth = 2;
	pane.add(label, DialogUtil.px(constr));

	fileTypeList = new JList();
	fileTypeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	fileTypeList.setPrototypeCellValue("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
	fileTypeList.setVisibleRowCount(10);
	fileTypeList.addListSelectionListener(new ListSelectionListener()
	{
	    public void valueChanged(ListSelectionEvent event)
	    {
		// Reacting only to the final event keeps edit and remove enabled exactly when a row is
		// selected. Clearing the selection after each list change routes through here and disables
		// them.
		if (event.getValueIsAdjusting())
		    return;

		boolean b = (fileTypeList.getSelectedIndex() >= 0);
		editFileTypeButton.setEnabled(b);
		removeFileTypeButton.setEnabled(b);
	    }
	});
	fileTypeList.addMouseListener(new MouseAdapter()
	{
	    public void mouseClicked(MouseEvent event)
	    {
		if (event.getClickCount() == 2) {
		    // A double click only edits when it lands on a row; editFileType then edits the row
		    // that is selected.
		    int index = fileTypeList.locationToIndex(event.getPoint());
		    if (index >= 0)
			editFileType();
		}
	    }
	});

	JScrollPane scrollPane = new JScrollPane(fileTypeList);
	constr.gridy++;
	constr.gridwidth = 1;
	constr.gridheight = 3;
	constr.insets.top = 2;
	constr.insets.right = 0;
	pane.add(scrollPane, DialogUtil.px(constr));

	addFileTypeButton = new JButton(Msg.msg("helper.addFileType"));
	addFileTypeButton.setActionCommand("addFileType");
	addFileTypeButton.addActionListener(listener);
	constr.gridx++;
	constr.gridheight = 1;
	constr.fill = GridBagConstraints.HORIZONTAL;
	constr.insets.left = 2;
	constr.insets.right = 5;
	pane.add(addFileTypeButton, DialogUtil.px(constr));

	editFileTypeButton = new JButton(Msg.msg("helper.editFileType"));
	editFileTypeButton.setActionCommand("editFileType");
	editFileTypeButton.addActionListener(listener);
	constr.gridy++;
	pane.add(editFileTypeButton, DialogUtil.px(constr));

	removeFileTypeButton = new JButton(Msg.msg("helper.removeFileType"));
	removeFileTypeButton.setActionCommand("removeFileType");
	removeFileTypeButton.addActionListener(listener);
	constr.gridy++;
	pane.add(removeFileTypeButton, DialogUtil.px(constr));

	// The label and reset button share one flow panel in column 0, so the choose button can sit
	// alone in column 1 above the text field.
	JPanel p = new JPanel(DialogUtil.pxFlowLayout(0, // align
						      5, // hgap
						      0)); // vgap
	constr.gridy++;
	constr.gridx = 0;
	constr.insets.top = 20;
	constr.insets.left = 0;
	constr.fill = GridBagConstraints.NONE;
	constr.anchor = GridBagConstraints.WEST;
	pane.add(p, DialogUtil.px(constr));
	p.add(new JLabel(Msg.msg("helper.defaultViewer")));
	resetDefaultViewerButton =
	    new JButton(Msg.msg("helper.resetDefaultViewer"));
	resetDefaultViewerButton.setActionCommand("resetDefaultViewer");
	resetDefaultViewerButton.addActionListener(listener);
	p.add(resetDefaultViewerButton);
	chooseDefaultViewerButton =
	    new JButton(Msg.msg("helper.chooseDefaultViewer"));
	chooseDefaultViewerButton.setActionCommand("chooseDefaultViewer");
	chooseDefaultViewerButton.addActionListener(listener);
	constr.gridx++;
	constr.fill = GridBagConstraints.HORIZONTAL;
	constr.insets.left = 5;
	pane.add(chooseDefaultViewerButton, DialogUtil.px(constr));

	defaultViewerField = new JTextField(40);
	constr.gridy++;
	constr.gridx = 0;
	constr.gridwidth = 2;
	constr.insets.top = 2;
	pane.add(defaultViewerField, DialogUtil.px(constr));

	HintLabel hint = new HintLabel(commandHint());
	constr.gridy++;
	constr.fill = GridBagConstraints.NONE;
	constr.insets.bottom = 5;
	pane.add(hint, DialogUtil.px(constr));

	return pane;
    }

    static String commandHint()
    {
	return Msg.msg("helper.commandHint",
	    SystemUtil.IS_WINDOWS ? "cmd.exe" : "/bin/sh");
    }

    /**
     * A cancelled editor returns null and leaves the list unchanged. Otherwise the new entry is
     * appended at the end and scrolled into view.
     */
    private void addFileType()
    {
	HelperApplications.Entry entry = editEntry(null);
	if (entry == null)
	    return;

	LabeledValue[] items = getFileTypeItems();

	items = ArrayUtil.insert(items, items.length,
				 new LabeledValue(entryLabel(entry), entry));

	fileTypeList.setListData(items);
	fileTypeList.clearSelection();
	fileTypeList.ensureIndexIsVisible(items.length - 1);
    }

    /**
     * The editor dialog is created on first use and reused afterwards. Its title reuses the button
     * text minus a trailing "...", so "Add File Type..." becomes "Add File Type".
     */
    private HelperApplications.Entry editEntry(HelperApplications.Entry entry)
    {
	if (helperAppEditor == null)
	    helperAppEditor = createHelperAppEditor();

	String title =
	    (entry == null)
	    ? Msg.msg("helper.addFileType") : Msg.msg("helper.editFileType");
	// Remove trailing ellipsis.
	if (title.endsWith("..."))
	    title = title.substring(0, title.length() - 3);

	return helperAppEditor.editEntry(entry, title);
    }

    private HelperApplicationEditor createHelperAppEditor()
    {
	return new HelperApplicationEditor(getPane());
    }

    /**
     * Copies the current model into a new array, because the list is only ever changed by passing
     * a whole array to setListData.
     */
    private LabeledValue[] getFileTypeItems()
    {
	ListModel model = fileTypeList.getModel();
	int count = model.getSize();

	LabeledValue[] items = new LabeledValue[count];

	for (int i = 0; i < count; ++i)
	    items[i] = (LabeledValue) model.getElementAt(i);

	return items;
    }

    /**
     * A description, when present, wins. Otherwise only the first non-null field among extensions,
     * MIME types, magic strings and XML name patterns is used, in that order. For example,
     * extensions {"pdf", "ps"} give a label built from "PDF". If all of these are null, the label
     * is null.
     */
    private static final String entryLabel(HelperApplications.Entry entry)
    {
	// Without a description, describe the file type by its first
	// extension, MIME type, magic string or root element.

	FileType fileType = entry.fileType;

	String s = fileType.description;

	if (s == null) {
	    if (fileType.extensions != null) {
		s = Msg.msg("helperApplications.filesWithExtension",
		    fileType.extensions[0].toUpperCase());
	    } else if (fileType.mimeTypes != null) {
		s = Msg.msg("helperApplications.filesWithMimeType",
		    fileType.mimeTypes[0]);
	    } else if (fileType.magicStrings != null) {
		s = Msg.msg("helperApplications.filesWithMagicString",
	            Base16.encode(fileType.magicStrings[0]));
	    } else if (fileType.xmlNamePatterns != null) {
		// Each XML name pattern is a pair used as namespace and local name, shown as
		// {namespace}name.
		String[] patterns = fileType.xmlNamePatterns[0];
		s = Msg.msg("helperApplications.filesWithRootElement",
		    '{' + patterns[0] + '}' + patterns[1]);
	    }
	}

	return s;
    }

    private void editFileType()
    {
	int index = fileTypeList.getSelectedIndex();
	if (index < 0)
	    return;

	LabeledValue v = (LabeledValue)
	    fileTypeList.getModel().getElementAt(index);

	HelperApplications.Entry entry =
	    editEntry((HelperApplications.Entry) v.value);
	if (entry == null)
	    return;

	LabeledValue[] items = getFileTypeItems();

	// The edited entry replaces the item at the same index, so its position in the list is kept.
	items[index] = new LabeledValue(entryLabel(entry), entry);

	fileTypeList.setListData(items);
	fileTypeList.clearSelection();
	fileTypeList.ensureIndexIsVisible(index);
    }

    private void removeFileType()
    {
	int index = fileTypeList.getSelectedIndex();
	if (index < 0)
	    return;

	LabeledValue[] items = getFileTypeItems();

	// The list scrolls back to the top after a removal, because the removed index may no longer
	// exist.
	items = ArrayUtil.removeAt(items, index);

	fileTypeList.setListData(items);
	fileTypeList.clearSelection();
	fileTypeList.ensureIndexIsVisible(0);
    }

    private void chooseDefaultViewer()
    {
	String command = chooseCommand(getPane());
	if (command != null)
	    defaultViewerField.setText(command);
    }

    /**
     * @param owner parent component.
     * @return null if user dismissed the chooseFileDialog. */
    public static String chooseCommand(Component owner)
    {
	File helper = selectHelper(owner);
	if (helper == null)
	    return null;

	StringBuilder builder = new StringBuilder();

	// On macOS a file picked inside an .app bundle can be swapped for the bundle itself. Yes uses
	// the bundle, No keeps the file, and cancelling or closing the dialog aborts with null.
	if (SystemUtil.IS_MAC_OS) {
	    // User should not try to select something inside a .app bundle.
	    if (helper.isFile()) {
		File app = findAppAncestor(helper);

		if (app != null) {
		    int result = Alert.confirm(owner,
					       Msg.msg("helper.confirmUseApp",
						       app, helper),
					       1);
		    switch (result) {
		    case JOptionPane.YES_OPTION: // Use app.
			helper = app;
			break;
		    case JOptionPane.NO_OPTION: // Use helper as is.
			break;
		    default: // CANCEL_OPTION or CLOSED_OPTION.
			return null;
		    }
		}
	    }

	    // On macOS, a bundle directory is launched through open. For example, choosing
	    // /Applications/Foo.app/Contents/MacOS/Foo and answering Yes yields: open -W -n -a
	    // /Applications/Foo.app "%F".
	    if (helper.isDirectory() && helper.getName().endsWith(".app")) {
		// Example: open -W -n -a /Applications/foo.app "%F".
		builder.append("open -W -n -a ");
	    }
	}

	String helperPath = helper.getPath();
	// A path containing a space after its first character is wrapped in double quotes. For
	// example, C:\Program Files\v.exe becomes "C:\Program Files\v.exe" "%F". In every case the
	// command ends with the quoted %F argument.
	if (helperPath.indexOf(' ') > 0) {
	    builder.append('"');
	    builder.append(helperPath);
	    builder.append('"');
	} else
	    builder.append(helperPath);

	builder.append(" \"%F\"");
	return builder.toString();
    }

    private static File findAppAncestor(File file)
    {
	// The walk starts at the file itself and moves up through its parents, returning the nearest
	// directory whose name ends in .app, or null if there is none.
	for (; file != null; file = file.getParentFile()) {
	    if (file.isDirectory() && file.getName().endsWith(".app"))
		return file;
	}

	return null;
    }

    /**
     * This is shared by every sheet and every chooseCommand caller, so the file dialog opens at
     * the last helper picked anywhere in the program. It is updated only when a file is actually
     * chosen.
     */
    private static File lastChosenHelper = null;
    
    /**
     * @param owner parent component.
     * @return null if user dismissed the chooseFileDialog. */
    private static File selectHelper(Component owner)
    {
	ChooseFileOptions options = new ChooseFileOptions();
	options.title = Msg.msg("helper.chooseApplication");
	options.nativeDialog = Boolean.TRUE;

	// On Windows the dialog filters to exe, bat and cmd files. Other systems get no filter.
	if (SystemUtil.IS_WINDOWS)
	    options.setActiveFilter("exe", "bat", "cmd");

	File helper = ChooseFile.chooseOpenFile(owner,
	    lastChosenHelper, options);
	if (helper == null)
	    return null;

	lastChosenHelper = helper;
	return helper;
    }

    private void resetDefaultViewer()
    {
	// Replaces whatever the user typed with the value from HelperApplications.defaultViewer. It is
	// not saved until validatePane runs.
	defaultViewerField.setText(HelperApplications.defaultViewer());
    }

    public void focusPane()
    {
	addFileTypeButton.requestFocus();
    }

    public void fillPane(Preferences prefs)
    {
	LabeledValue[] items;

	// Stored strings that Entry.fromString cannot parse (it returns null) are skipped. For
	// example, 3 strings with 1 bad one give 2 items, and trimToSize drops the unused slot.
	String[] strings = prefs.getStrings("helperApplications.entries", null);
	if (strings != null && strings.length > 0) {
	    items = new LabeledValue[strings.length];

	    int count = 0;
	    for (int i = 0; i < strings.length; ++i) {
		HelperApplications.Entry entry =
		    HelperApplications.Entry.fromString(strings[i]);
		if (entry != null)
		    items[count++] =
			new LabeledValue(entryLabel(entry), entry);
	    }

	    items = ArrayUtil.trimToSize(items, count);
	} else
	    items = new LabeledValue[0];

	fileTypeList.setListData(items);
	fileTypeList.clearSelection();
	fileTypeList.ensureIndexIsVisible(0);

	// These are disabled here as well, since the fresh list starts with no selection.
	editFileTypeButton.setEnabled(false);
	removeFileTypeButton.setEnabled(false);

	String s = prefs.getString("helperApplications.defaultViewer",
				   "");

	defaultViewerField.setText(s);
    }

    /**
     * The entries are written to prefs before the default viewer is checked, so they are stored
     * even when this returns false for a bad command.
     */
    public boolean validatePane(Preferences prefs)
    {
	ListModel model = fileTypeList.getModel();
	int count = model.getSize();

	String[] strings = new String[count];
	for (int i = 0; i < count; i++) {
	    LabeledValue v = (LabeledValue) model.getElementAt(i);
	    strings[i] = ((HelperApplications.Entry) v.value).toString();
	}

	prefs.putStrings("helperApplications.entries", strings);

	String s = defaultViewerField.getText().trim();
	// A null result means the command was rejected and an error has already been shown. The field
	// is flagged and the sheet is kept from being accepted.
	s = checkCommand(s, pane);
	if (s == null) {
	    badField(defaultViewerField);
	    return false;
	}

	prefs.putString("helperApplications.defaultViewer", s);
	return true;
    }

    /**
     * On non-Windows systems a trailing & is removed and the rest trimmed before the check. For
     * example, "viewer %F &" is checked and returned as "viewer %F". The error message still shows
     * the command as typed, followed by the shell hint.
     */
    static String checkCommand(String command, Component parent)
    {
	String helper = command;

	// Minimal check...
	if (!SystemUtil.IS_WINDOWS && helper.endsWith("&"))
	    helper = helper.substring(0, helper.length() - 1).trim();

	boolean b = HelperApplications.checkCommand(helper);

	if (!b) {
	    Alert.showError(parent,
			    Msg.msg("helper.invalidCommand", command)
			    + "\n\n" +
			    commandHint());
	    return null;
	}

	return helper;
    }

    /**
     * Saved preferences take effect only through HelperApplications.loadFromPreferences. This
     * sheet keeps no copy of them.
     */
    public void applyPreferences(Preferences prefs)
    {
	HelperApplications.loadFromPreferences(prefs);
    }
}
