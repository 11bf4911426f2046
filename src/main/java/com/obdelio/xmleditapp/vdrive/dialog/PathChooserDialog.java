/*
 * Shows a dialog for choosing a file or directory path on a Drive, listing one directory at a time
 * in a table with a name field, an ancestor combo and a file-type filter. Each select method goes
 * through selectPath, which sets the mode flags, resets the table model and filters, loads the
 * listing from the event queue and shows the dialog. After setVisible(true) it reads the result
 * that ok() stored or cancel() cleared, so the code relies on that call returning only once one of
 * them has hidden the dialog. Every listing change in PathTableModel reaches tableChanged, which
 * rebuilds the ancestor combo and resets selection and completion. A popup menu runs folder,
 * upload, download, lock, clipboard, rename and delete operations through FileManager and
 * FileClipboard, then reloads the directory and reselects the affected row.
 */
package com.obdelio.xmleditapp.vdrive.dialog;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.FilterByExtension;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.Lock;
import com.obdelio.xmleditapp.vdrive.PathUtil;
import com.obdelio.xmleditapp.vdrive.Property;
import com.obdelio.xmleditapp.vdrive.PropertyList;

import java.awt.AWTKeyStroke;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Acts as its own listener for table model changes, row selection and mouse clicks, and registers
 * itself as the action listener of its combos, buttons, name field and menu items. Each action
 * command it sets is spelled the same as one of its public no-argument methods.
 */
public final class PathChooserDialog extends DialogBase
    implements MouseListener, ListSelectionListener, TableModelListener
{
    /**
     * Optional extra component placed east of the table; setAccessory keeps this field and the
     * container in step.
     */
    private JComponent accessory;

    /**
     * Holds the current directory followed by each of its ancestors; tableChanged rebuilds it
     * after every listing change.
     */
    private JComboBox ancestorCombo;
    private JButton parentButton;

    private JPanel tableContainer;
    private PathTableModel model;
    private JTable table;
    private JLabel nameLabel;
    private JTextField nameField;
    /**
     * Read by selectPath only; when true, each call installs a new FileNameChoices so completion
     * offers the current directory's names.
     */
    private boolean doAutoCompletion = true;
    private AutoCompletion nameAutoCompletion;
    private JComboBox filterCombo;
    private JPopupMenu popupMenu;

    /**
     * Absolute path of the last local file uploaded, used as the starting point of the next upload
     * chooser.
     */
    private File lastUploadedFile;
    /**
     * Absolute path of the last local download target; its parent folder becomes the default
     * folder for the next download.
     */
    private File lastDownloadedFile;

    /**
     * Mode flags set anew by each selectPath call and read by ok() and the selection and mouse
     * handlers.
     */
    private boolean dirMode;
    private boolean saveMode;

    /**
     * Null when auto-completion is off; tableChanged drops its cached name list so the next lookup
     * reads the new listing.
     */
    private FileNameChoices fileNameChoices;

    /**
     * Holds entries marked by cut or copy; cleared by each selectPath and after rename, delete,
     * paste and upload.
     */
    private FileClipboard fileClipboard;
    private FileManager fileManager;
    
    /**
     * Result of the dialog, set only by ok() and cleared by cancel(); selectPath returns its path.
     */
    private PropertyList selectedFile;
    /**
     * Last URL reported through SelectedFileChangedProperty, kept so that reselecting the same
     * entry fires nothing; reset per selectPath and per directory change.
     */
    private URL oldSelectedFileURL;
    /**
     * Component whose status area receives the upload and download messages.
     */
    private Component parentComponent;

    public PathChooserDialog(Component parent)
    {
        super(parent, "", true);
        initialize(parent);
    }

    private void initialize(Component parent)
    {
        // The dialog is resizable, with OK and Cancel buttons placed on its right side.
        super.initialize(parent, STYLE_RESIZABLE | STYLE_OK_CANCEL_BUTTONS | STYLE_BUTTONS_AT_RIGHT);
        parentComponent = parent;
        
        String buttonText = Msg.msg("browseRemoteFiles"); // drop mnemonic
        buttonText = DialogUtil.buttonLabel(buttonText);

        // Drops a trailing ellipsis so the title reads as a plain heading; a nine-character label
        // ending in "..." keeps its first six characters.
        if (buttonText.endsWith("..."))
            buttonText = buttonText.substring(0, buttonText.length()-3);
        setTitle(buttonText);

        initGlassPane();

	fileClipboard = new FileClipboard();

        // The anonymous subclass forwards FileManager's wait-cursor hook to this dialog, so long
        // file operations show the wait cursor over the dialog.
        fileManager = new FileManager(this) {
                protected void waitCursor(boolean flag)
                {
                    PathChooserDialog.this.waitCursor(flag);
                }
            };
    }

    /**
     * Lays out three rows in one GridBagLayout; the constraints object c is reused from row to
     * row, so any inset, fill or weight not reset below carries over, such as the right inset of 5
     * set for the parent button.
     */
    protected Component createForm()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        
        ////////////////////////////////////////////////////////////////
        // Row 1: Look in combo + parent button

        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5; // px
        c.insets.left = 5; // px
        c.anchor = GridBagConstraints.WEST;

        String text = Msg.msg("lookIn");
        JLabel label = new JLabel(DialogUtil.buttonLabel(text));
        // The mnemonic is taken from the raw message text, while the label shows the text with the
        // mnemonic marker handled by buttonLabel.
        DialogUtil.setDisplayedMnemonic(label, text);

        c.gridx = 0;
        c.gridy = 0;
        panel.add(label, DialogUtil.px(c));

        ancestorCombo = new JComboBox();
        ancestorCombo.setRenderer(new RightAlignedRenderer());

        // Selecting an entry makes the dialog list that directory, through the "ancestor" command.
        ancestorCombo.setActionCommand("ancestor");
        ancestorCombo.addActionListener(this);

        c.gridx++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        panel.add(ancestorCombo, DialogUtil.px(c));

        label.setLabelFor(ancestorCombo);

        IconResource parentDirIcon =
            new IconResource(PathChooserDialog.class, "parentdir.png");
        parentButton = new JButton(parentDirIcon);
        // Using the same image for the disabled state keeps the button's look unchanged when it is
        // disabled at the root or with no directory.
        parentButton.setDisabledIcon(parentDirIcon);
        DialogUtil.setIconic(parentButton);
        parentButton.setToolTipText(Msg.msg("parentToolTip"));

        parentButton.setActionCommand("parent");
        parentButton.addActionListener(this);

        c.gridx++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.insets.right = 5; // px
        panel.add(parentButton, DialogUtil.px(c));

        ////////////////////////////////////////////////////////////////
        // Row 2: Files in current directory

        tableContainer = new JPanel(new BorderLayout(0, 0));
        // accessory (if any) is placed at the east of the table container.

        c.gridx = 0;
        c.gridy++;
        // Spanning three columns puts the table under the label, the combo and the parent button
        // of row 1.
        c.gridwidth = 3;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        panel.add(tableContainer, DialogUtil.px(c));

        JScrollPane sp = createTable();
        tableContainer.add(sp, BorderLayout.CENTER);

        ////////////////////////////////////////////////////////////////
        // Row 3: File name + filter

        JPanel filePanel = new JPanel(new GridBagLayout());

        // Row 3 keeps gridwidth 3 and the insets from row 2, only adding a bottom inset and
        // dropping the vertical weight so the table alone takes extra height.
        c.gridy++;
        c.insets.bottom = 5; // px
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weighty = 0;
        panel.add(filePanel, DialogUtil.px(c));

        GridBagConstraints fc = new GridBagConstraints();
        fc.anchor = GridBagConstraints.WEST;
        
        text = Msg.msg("fileName");
        nameLabel = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(nameLabel, text);

        fc.gridx = 0;
        fc.gridy = 0;
        filePanel.add(nameLabel, DialogUtil.px(fc));

        // Pressing Enter in the field sends the "ok" command, the same as the OK button.
        nameField = new JTextField(30);

        nameField.setActionCommand("ok");
        nameField.addActionListener(this);

        fc.gridx++;
        // The top inset is set only after the first label is placed, so that label sits flush
        // while every later cell of this panel keeps 5 pixels above it.
        fc.insets.top = 5; // px
        fc.fill = GridBagConstraints.HORIZONTAL;
        fc.weightx = 1;
	fc.insets.left = 5; // px
        filePanel.add(nameField, DialogUtil.px(fc));

        nameLabel.setLabelFor(nameField);

        // Ctrl+Space appends the current completion, and at most five suggestions are shown at
        // once.
        nameAutoCompletion = new AutoCompletion(nameField);
        AWTKeyStroke[] appendKeyStrokes = { 
            AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE,
                                         InputEvent.CTRL_MASK)
        };
        nameAutoCompletion.setAppendKeyStrokes(appendKeyStrokes);
        nameAutoCompletion.setVisibleSuggestionCount(5);

        text = Msg.msg("filesOfType");
        label = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(label, text);

        fc.gridx = 0;
        fc.gridy++;
        // Resets fill, weight and left inset for the second-row label, then gives the filter combo
        // the same left inset of 5 as the name field.
        fc.fill = GridBagConstraints.NONE;
        fc.weightx = 0;
        fc.insets.left = 0;
        filePanel.add(label, DialogUtil.px(fc));

        filterCombo = new JComboBox();

        filterCombo.setActionCommand("filter");
        filterCombo.addActionListener(this);

        fc.gridx++;
        fc.fill = GridBagConstraints.HORIZONTAL;
        fc.weightx = 1;
	fc.insets.left = 5; // px
        filePanel.add(filterCombo, DialogUtil.px(fc));

        label.setLabelFor(filterCombo);

        return panel;
    }

    /**
     * Builds the listing table with one shared renderer for its three columns and sizes the scroll
     * pane from font metrics. With a header 30 pixels wide, a character width of 7, and px(15) =
     * 15, the name column gets max(35, 15 + 224) = 239 pixels.
     */
    private JScrollPane createTable()
    {
        model = new PathTableModel();
        model.addTableModelListener(this);

        table = new PathTable(model);
        table.setRowSelectionAllowed(true);
        table.setColumnSelectionAllowed(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With all columns auto-resizing, the preferred widths below act as proportions when the
        // table is wider or narrower than their sum.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        table.setShowGrid(false);

        table.getSelectionModel().addListSelectionListener(this);
        table.addMouseListener(this);

        TableColumnModel cm = table.getColumnModel();
        TableColumn col;
        String header;
        
        col = cm.getColumn(0);
        header = Msg.msg("name");
        col.setHeaderValue(header);
        FontMetrics fm = table.getFontMetrics(table.getFont());
	int smallGap = AWTUtil.px(5);
        int nameWidth =
            Math.max(fm.stringWidth(header) + smallGap,
                     AWTUtil.px(15) + 32 * fm.charWidth('x'));
        col.setPreferredWidth(nameWidth);

        PathRenderer renderer = new PathRenderer();
        col.setCellRenderer(renderer);

        col = cm.getColumn(1);
        header = Msg.msg("size");
        col.setHeaderValue(header);
        // Twelve digit widths leave room for a grouped byte count; with a digit width of 7 that is
        // 84 pixels unless the header is wider.
        int size = Math.max(fm.stringWidth(header) + smallGap, 12*fm.charWidth('0'));
        col.setPreferredWidth(size);

        col.setCellRenderer(renderer);

        col = cm.getColumn(2);
        header = Msg.msg("lastModified");
        col.setHeaderValue(header);
        // Twenty character widths suit the minute-precision date text that the model produces.
        int date = Math.max(fm.stringWidth(header) + smallGap, 20*fm.charWidth('x'));
        col.setPreferredWidth(date);

        col.setCellRenderer(renderer);

        int otherGap = AWTUtil.px(2);
        JScrollPane sp = new JScrollPane(table);
        
        // Width is the three column widths plus four small gaps; with the numbers above and gaps
        // of 2, 239 + 84 + 140 + 8 = 471. Height allows about eleven rows: with a font height of
        // 16, 2 + 11 * 18 = 200.
        sp.setPreferredSize(new Dimension(
                                otherGap + nameWidth + otherGap + size + 
                                otherGap + date + otherGap,
                                otherGap + 11*(fm.getHeight() + otherGap)));
        return sp;
    }

    /**
     * Removes any current accessory and adds the new one at the east of the table container;
     * passing null only removes. The container is created by createForm, so this must not run
     * before the form exists.
     */
    public void setAccessory(JComponent accessory)
    {
        if (this.accessory != null) {
            tableContainer.remove(this.accessory);
            this.accessory = null;
        }

        if (accessory != null) {
            this.accessory = accessory;
            tableContainer.add(this.accessory, BorderLayout.EAST);
        }
    }

    public JComponent getAccessory()
    {
        return accessory;
    }

    /**
     * Opens a file for reading: file mode, open mode, with the given filters.
     */
    public String selectOpenFile(Drive drive, 
                                 String curDir, 
                                 FileFilter[] fileFilters, 
                                 FileFilter selectedFilter)
    {
        return selectPath(drive, curDir, false, false, 
                          fileFilters, selectedFilter);
    }

    /**
     * Same as selectOpenFile but in save mode, where ok() also accepts a name that is not yet on
     * the drive.
     */
    public String selectSaveFile(Drive drive, 
                                 String curDir, 
                                 FileFilter[] fileFilters, 
                                 FileFilter selectedFilter)
    {
        return selectPath(drive, curDir, false, true, 
                          fileFilters, selectedFilter);
    }

    /**
     * Directory modes pass no filters, because selectPath would drop them anyway.
     */
    public String selectOpenDirectory(Drive drive, 
                                      String curDir)
    {
        return selectPath(drive, curDir, true, false, 
                          null, null);
    }

    public String selectSaveDirectory(Drive drive, 
                                      String curDir)
    {
        return selectPath(drive, curDir, true, true, 
                          null, null);
    }

    /**
     * Returns the chosen path, or null when the dialog is cancelled. Setup runs in a fixed order:
     * modes and labels first, then an empty model, filters, clipboard and completion, then packing
     * and the deferred listing load, and only then the blocking setVisible call.
     */
    public String selectPath(Drive drive,
                             String curDir, 
                             boolean dirMode,
                             boolean saveMode,
                             FileFilter[] fileFilters,
                             FileFilter selectedFilter)
    {
        if (dirMode) {
            // Directories are never filtered, so the combo will hold only the accept-all entry and
            // be disabled below.
            fileFilters = null;
            selectedFilter = null;
        }

        this.dirMode = dirMode;
        this.saveMode = saveMode;

        String text = dirMode ? Msg.msg("dirName") : Msg.msg("fileName");
        nameLabel.setText(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(nameLabel, text);
        nameLabel.setLabelFor(nameField);

	// Do not call model.setDrive() until the dialog is actually
	// visible (see SwingUtilities.invokeLater below).
	model.setDrive(null, null);
        model.setFilter(selectedFilter);

        // Clipboard marks refer to the previous session's drive, so they are dropped before the
        // new listing is shown.
        fileClipboard.clear();

        DefaultComboBoxModel fileFilterListModel = new DefaultComboBoxModel();
        // The accept-all filter is always at index 0; ok() relies on this to return to it when a
        // typed pattern has no usable suffix.
        fileFilterListModel.addElement(new AcceptAll());

        if (fileFilters != null && fileFilters.length > 0)
            for (int i = 0; i < fileFilters.length; ++i)
                fileFilterListModel.addElement(fileFilters[i]);
        
        if (selectedFilter != null)
            fileFilterListModel.setSelectedItem(selectedFilter);

        filterCombo.setModel(fileFilterListModel);
        filterCombo.setEnabled(!dirMode);

        fileNameChoices = null;
        // A new choices object per call discards any cached names from the previous session.
        if (doAutoCompletion)
            fileNameChoices = new FileNameChoices();
        nameAutoCompletion.setChoices(fileNameChoices);
        // Whether accepting a completion appends to the field depends on the mode: on in open
        // mode, off in save mode.
        nameAutoCompletion.setAppendOnAccept(!saveMode);
        nameAutoCompletion.setEntry("");

        // Cleared so that the first selection in this session is reported even if it has the same
        // URL as the last one.
        oldSelectedFileURL = null;
        
        getRootPane().setDefaultButton(dialogButtons[0]);

        pack();
        setLocationRelativeTo(dialogAnchor);
        nameField.requestFocus();

        // The listing load runs from the event queue, with the wait cursor restored even if
        // setDrive throws. It then reports the move from no directory to the loaded one through
        // directoryChanged.
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
		    waitCursor(true);
                    try {
                        model.setDrive(drive, curDir);
                    } finally {
                        waitCursor(false);
                    }

                    notifyDirectoryChanged(null, model.getDirectory());
                }
            });

        setVisible(true);
        
	// Once the dialog has closed, the drive reference and its listing are dropped so the idle
	// dialog holds neither.
	model.setDrive(null, null);
        return selectedFile == null ? null : selectedFile.path;
    }

    /**
     * Accepts every file and shows its localized description in the filter combo through toString.
     * The model treats it like a null filter, since it is not a FilterByExtension.
     */
    private static final class AcceptAll extends FileFilter {
        public boolean accept(File pathname) {
            return true;
        }

        public String getDescription() {
            return Msg.msg("allFiles");
        }

        public String toString() {
            return getDescription();
        }
    }

    /**
     * Supplies completion candidates from the rows currently displayed, so names hidden by the
     * filter are not offered. The sorted array is built on first use and rebuilt after
     * tableChanged clears it; a directory listing "b.xml" and "a.xml" yields ["a.xml", "b.xml"].
     */
    private class FileNameChoices extends AutoCompletion.MinimalChoices {
        private String[] fileNameList;

        public FileNameChoices() {
            super(null);
        }

        public Object[] getAll()
        {
            if (fileNameList == null) {
                PropertyList[] files = model.getAllPropertyLists();
                fileNameList = new String[files.length];

                for (int i = 0; i < files.length; ++i)
                    fileNameList[i] = files[i].getName();

                if (fileNameList.length > 1)
                    Arrays.sort(fileNameList);
            }

            return fileNameList;
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // TableModelListener
    ////////////////////////////////////////////////////////////////////////

    public void tableChanged(TableModelEvent e)
    {
        // Old row indexes mean nothing in the new listing, so the selection is dropped and the
        // view is scrolled back to the top.
        table.clearSelection();
        ensureRowIsVisible(0);

        // Update ancestorCombo + parentButton:

        String curDir = model.getDirectory();
        DefaultComboBoxModel dirsModel = new DefaultComboBoxModel();

        String dir = curDir;

        // The loop relies on PathUtil.getParent eventually returning null. For "/a/b", if it steps
        // up one level at a time and returns null above the root, the combo lists "/a/b", "/a",
        // "/".
        while (dir != null) {
            dirsModel.addElement(dir);
            dir = PathUtil.getParent(dir);
        }

        ancestorCombo.setModel(dirsModel);
        // With no directory loaded the combo is empty and disabled.
        ancestorCombo.setEnabled(dirsModel.getSize() > 0);

        // There is no parent to go to at the root or when no directory is loaded.
        parentButton.setEnabled(curDir != null && !curDir.equals("/"));

        if (fileNameChoices != null)
            fileNameChoices.fileNameList = null;

        // Any name typed for the previous directory is cleared.
        nameAutoCompletion.setEntry("");
    }

    /**
     * Scrolls so that the given row's first cell is in view. The cell rectangle can have zero
     * width or height, for example when the table has no rows, so it is widened to at least 1x1 to
     * give scrollRectToVisible a real area.
     */
    private void ensureRowIsVisible(int row)
    {
        Rectangle r = table.getCellRect(row, 0, true);
        if (r.width <= 0) r.width = 1;
        if (r.height <= 0) r.height = 1;

        table.scrollRectToVisible(r); 
    }

    ////////////////////////////////////////////////////////////////////////
    // ListSelectionListener
    ////////////////////////////////////////////////////////////////////////
    
    public void valueChanged(ListSelectionEvent e)
    {
        // Only the final event of a selection gesture is handled, so intermediate drag events do
        // not rewrite the name field.
        if (e.getValueIsAdjusting())
            return;

	PropertyList selection = getSelectedPropertyList();
	if (selection != null) {
	    // The name field is filled only when the selected entry fits the mode. In file mode,
	    // selecting directory "docs" clears the field, and selecting "a.xml" puts "a.xml" in it.
	    // An empty selection leaves the field as it is.
	    if (dirMode) {
		if (selection.isDirectory())
                    nameAutoCompletion.setEntry(selection.getName());
                else
                    nameAutoCompletion.setEntry("");
	    } else {
		if (selection.isDirectory())
                    nameAutoCompletion.setEntry("");
                else
                    nameAutoCompletion.setEntry(selection.getName());
	    }
	}

	// The change is reported even for an empty selection, so listeners can see the selection go
	// away.
	notifySelectedFileChanged(selection);
    }

    /**
     * Reports the selection as a URL built from its path against the drive's root URI, firing only
     * when it differs from the last reported URL. With no drive or no root URI nothing fires and
     * the remembered URL stays unchanged.
     */
    private void notifySelectedFileChanged(PropertyList selection)
    {
        Drive drive = model.getDrive();
        if (drive == null)
            return;

        URI rootURI = drive.getRootURI();
        if (rootURI == null)
            return;

        URL selectedFileURL = null;

        if (selection != null) {
	    selectedFileURL = PathUtil.toURL(selection.path, 
                                             selection.isDirectory(), 
                                             rootURI);
	}

        if (!ObjectUtil.equals(selectedFileURL, oldSelectedFileURL)) {
            firePropertyChange("SelectedFileChangedProperty",
                               oldSelectedFileURL, selectedFileURL);
            oldSelectedFileURL = selectedFileURL;
        }
    }

    /**
     * Returns the entry of the selected row, or null when no row is selected.
     */
    private PropertyList getSelectedPropertyList() {
	int index = table.getSelectedRow();
	if (index < 0)
	    return null;
	else
	    return model.getPropertyList(index);
    }

    ////////////////////////////////////////////////////////////////////////
    // MouseListener
    ////////////////////////////////////////////////////////////////////////
    
    public void mouseClicked(MouseEvent e)
    {
	// A double click enters a directory. On a file it confirms the dialog in file mode, and does
	// nothing in directory mode. It relies on the first click of the pair having selected the row,
	// which also copied the name into the field for ok() to read.
	if (e.getClickCount() == 2) {
            PropertyList selection = getSelectedPropertyList();
	    if (selection == null)
		return; // should not happen
	    
	    if (selection.isDirectory())
		setDirectory(selection.path);
	    else {
		if (!dirMode)
		    ok();
	    }
	}
    }

    /**
     * Reloads the model for the given directory under the wait cursor, then reports the change.
     * The model update fires tableChanged before this method returns. Passing the current
     * directory reloads it and reports nothing.
     */
    private void setDirectory(String dir)
    {
        String oldDir = model.getDirectory();

        waitCursor(true);
        try {
            model.setDirectory(dir);
        } finally {
            waitCursor(false);
        }

        notifyDirectoryChanged(oldDir, model.getDirectory());
    }

    private void notifyDirectoryChanged(String oldDir, String newDir)
    {
        // Reloading the same directory, as rename, delete, lock and paste do, returns here and
        // keeps the remembered selection URL.
        if (ObjectUtil.equals(newDir, oldDir))
            return;

        // Cleared before the drive checks, so a URL from the old directory is never compared with
        // one from the new directory.
        oldSelectedFileURL = null;

        Drive drive = model.getDrive();
        if (drive == null)
            return;

        URI rootURI = drive.getRootURI();
        if (rootURI == null)
            return;

        URL oldDirURL = null;
        if (oldDir != null)
            oldDirURL = PathUtil.toURL(oldDir, true, rootURI);

        URL newDirURL = null;
        if (newDir != null)
            newDirURL = PathUtil.toURL(newDir, true, rootURI);

        firePropertyChange("directoryChanged",
                           oldDirURL, newDirURL);
    }

    /**
     * The popup trigger is checked on both press and release, because platforms differ on which of
     * the two carries it.
     */
    public void mousePressed(MouseEvent e)
    {
        showPopupMenu(e);
    }

    public void mouseReleased(MouseEvent e)
    {
        showPopupMenu(e);
    }

    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}

    ////////////////////////////////////////////////////////////////////////
    // PopupMenu
    ////////////////////////////////////////////////////////////////////////

    private void showPopupMenu(MouseEvent e)
    {
        if (e.isPopupTrigger()) {
            Point p = e.getPoint();
            
            int selectedRow = table.rowAtPoint(p);
            if (selectedRow >= 0 && table.getSelectedRow() != selectedRow)
                table.changeSelection(selectedRow, 0, false, false);

            Drive drive = model.getDrive();
            String curDir = model.getDirectory();
            // The read-only flag comes from the directory's own entry, which update() reads as the
            // first element of the listing.
            boolean curDirIsReadOnly = model.isReadOnlyDirectory();
            // A click below the last row finds no row, so only the directory-level items such as
            // new folder, upload and paste can be enabled.
            PropertyList selection =
                selectedRow < 0 ? null : model.getPropertyList(selectedRow);

            JPopupMenu popup = getPopupMenu();
            int i = 0;
            
            JMenuItem item;

            item = (JMenuItem) popup.getComponent(i++); // newFolderAction
            item.setEnabled(curDir != null && !curDirIsReadOnly);

            i++; // skip separator

            item = (JMenuItem) popup.getComponent(i++); // uploadAction
            item.setEnabled(curDir != null && !curDirIsReadOnly);
            item = (JMenuItem) popup.getComponent(i++); // downloadAction
            item.setEnabled(selection != null);
            
            i++; // skip separator

            item = (JMenuItem) popup.getComponent(i++); // lockAction
            // Whether lock and unlock are enabled, and perhaps how they look, is decided by
            // FileManager from the drive and the selection.
            fileManager.configureLockButton(item, drive, selection);
            item = (JMenuItem) popup.getComponent(i++); // unlockAction
            fileManager.configureUnlockButton(item, drive, selection);
                       
            i++; // skip separator

            item = (JMenuItem) popup.getComponent(i++); // cutAction
            item.setEnabled(!curDirIsReadOnly && selection != null);
            item = (JMenuItem) popup.getComponent(i++); // copyAction
            item.setEnabled(selection != null);
            item = (JMenuItem) popup.getComponent(i++); // pasteAction
            // Paste needs something on the clipboard and a writable current directory.
            item.setEnabled(!fileClipboard.isEmpty() && 
                            curDir != null && !curDirIsReadOnly);
            
            i++; // skip separator

            item = (JMenuItem) popup.getComponent(i++); // renameAction
            item.setEnabled(!curDirIsReadOnly && selection != null);
            item = (JMenuItem) popup.getComponent(i++); // deleteAction
            item.setEnabled(!curDirIsReadOnly && selection != null);

            popup.show(table, p.x, p.y);
        }
    }

    /**
     * Builds the menu on first use and reuses it afterwards; showPopupMenu only enables or
     * disables its items.
     */
    private JPopupMenu getPopupMenu()
    {
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();

            addMenuItem(popupMenu, "newFolderAction");

            popupMenu.addSeparator();
            addMenuItem(popupMenu, "uploadAction");
            addMenuItem(popupMenu, "downloadAction");
            
            popupMenu.addSeparator();
            addMenuItem(popupMenu, "lockAction");
            addMenuItem(popupMenu, "unlockAction");

            popupMenu.addSeparator();
            addMenuItem(popupMenu, "cutAction");
            addMenuItem(popupMenu, "copyAction");
            addMenuItem(popupMenu, "pasteAction");

            popupMenu.addSeparator();
            addMenuItem(popupMenu, "renameAction");
            addMenuItem(popupMenu, "deleteAction");
        }
        
        return popupMenu;
    }

    /**
     * Takes the item's text and icon from FileManager by action name and uses that name as the
     * action command. Setting the same icon for the disabled state keeps disabled items showing
     * their normal icon.
     */
    private JMenuItem addMenuItem(JPopupMenu menu, String label)
    {
        JMenuItem item = menu.add(FileManager.getText(label));

        ImageIcon icon = FileManager.getIcon(label);
	item.setIcon(icon);
	item.setDisabledIcon(icon);

        item.addActionListener(this);
        item.setActionCommand(label);

        return item;
    }

    /**
     * Creates a folder through FileManager, reloads the directory and selects the new folder. When
     * createFolder returns null, it falls back to the row number that was selected before the
     * reload.
     */
    public void newFolderAction()
    {
        Drive drive = model.getDrive();
        String dir = model.getDirectory();
        if (drive == null || dir == null)
            return;

        // May be already selected.
        int selectedRow = table.getSelectedRow();
                
        String path = fileManager.createFolder(drive, dir);
        
        setDirectory(dir);

        if (path != null)
            selectedRow = model.getRow(path);

        if (selectedRow >= 0) {
            table.changeSelection(selectedRow, 0, false, false);
            ensureRowIsVisible(selectedRow);
        }
    }

    /**
     * Renames the selected entry, reloads the directory and selects the entry under its new path.
     * If the rename returns null, it selects the old path instead. The clipboard is cleared, so no
     * cut or copy mark outlives a rename.
     */
    public void renameAction()
    {
        Drive drive = model.getDrive();
        String dir = model.getDirectory();
        if (drive == null || dir == null)
            return;

        int selectedRow = table.getSelectedRow();
        if (selectedRow < 0)
            return;
        PropertyList selection = model.getPropertyList(selectedRow);
        if (selection == null)
            return; // should not happen

        String newPath = fileManager.rename(drive, selection.path);

        fileClipboard.clear();

        setDirectory(dir);
        
        int row;
        if (newPath != null)
            row = model.getRow(newPath);
        else
            row = model.getRow(selection.path);

        if (row >= 0) {
            table.changeSelection(row, 0, false, false);
            ensureRowIsVisible(row);
        }
    }

    /**
     * Deletes the selected entry and reloads. On success the old row number, which now holds the
     * next entry if there is one, is only scrolled into view, not selected. On failure the entry
     * is found again by path and selected.
     */
    public void deleteAction()
    {
        Drive drive = model.getDrive();
        String dir = model.getDirectory();
        if (drive == null || dir == null)
            return;

        int selectedRow = table.getSelectedRow();
        if (selectedRow < 0)
            return;
        PropertyList selection = model.getPropertyList(selectedRow);
        if (selection == null)
            return; // should not happen

        boolean deleted = fileManager.delete(drive, selection.path);

        fileClipboard.clear();

        setDirectory(dir);
        
        if (deleted)
            ensureRowIsVisible(selectedRow);
        else {
            int row = model.getRow(selection.path);
            if (row >= 0) {
                table.changeSelection(row, 0, false, false);
                ensureRowIsVisible(row);
            }
        }
    }

    public void lockAction()
    {
        lockAction(false);
    }

    public void unlockAction()
    {
        lockAction(true);
    }

    /**
     * Locks the selected entry when unlock is false and unlocks it when true, then reloads and
     * reselects it by path so its new lock icon shows.
     */
    public void lockAction(boolean unlock)
    {
        Drive drive = model.getDrive();
        String dir = model.getDirectory();
        if (drive == null || dir == null)
            return;

        int selectedRow = table.getSelectedRow();
        if (selectedRow < 0)
            return;
        PropertyList selection = model.getPropertyList(selectedRow);
        if (selection == null)
            return; // should not happen

        if (unlock)
            fileManager.unlock(drive, selection);
        else
            fileManager.lock(drive, selection);
        
        setDirectory(dir);
        
        int row = model.getRow(selection.path);

        if (row >= 0) {
            table.changeSelection(row, 0, false, false);
            ensureRowIsVisible(row);
        }
    }

    /**
     * Marks the selection as cut; the repaint makes the renderer draw it greyed out at once.
     */
    public void cutAction()
    {
        PropertyList selection = getSelectedPropertyList();
        if (selection == null)
            return;
        
        fileClipboard.setCut(model.getDrive(), selection);
        table.repaint();
    }

    /**
     * Marks the selection as copied; the repaint makes the renderer draw it in italics at once.
     */
    public void copyAction()
    {
        PropertyList selection = getSelectedPropertyList();
        if (selection == null)
            return;
        
        fileClipboard.setCopied(model.getDrive(), selection);
        table.repaint();
    }

    /**
     * Pastes into the current directory. A pending cut takes precedence over copied entries. The
     * clipboard is cleared before the transfer, so each cut or copy can be pasted only once, even
     * if the checks below stop the paste.
     */
    public void pasteAction()
    {
        Drive drive = model.getDrive();
        String dir = model.getDirectory();
        if (drive == null || dir == null)
            return;

        int selectedRow = table.getSelectedRow();

        FileManager.Op op;
        URI[] sourceFiles = fileClipboard.getCut();

        if (sourceFiles.length > 0)
            op = FileManager.Op.CUT_PASTE;
        else {
            sourceFiles = fileClipboard.getCopied();
            if (sourceFiles.length == 0)
                return;
            op = FileManager.Op.COPY_PASTE;
        }

        fileClipboard.clear();

        PropertyList source = null; // should not be null
        // The first source URI is turned back into a drive path to check that it still exists and
        // is not the root; a source that cannot be resolved also ends the paste.
        String name = PathUtil.fromURI(sourceFiles[0], drive.getRootURI());
        if (name != null)
            source = getPropertyList(name);

        if (source == null || "/".equals(source.path))
            return;

        URI[] targetFiles = fileManager.transfer(op, sourceFiles, drive, dir);

        setDirectory(dir);

        // The new entry's row is found by joining the current directory and the first target's
        // name. Pasting "/a/x.xml" into "/b" selects "/b/x.xml" when the first target is named
        // "x.xml".
        if (targetFiles != null) {
            name = FileManager.getName(targetFiles[0], null);
            selectedRow = model.getRow(PathUtil.resolve(dir, name));
        }

        if (selectedRow >= 0) {
            table.changeSelection(selectedRow, 0, false, false);
            ensureRowIsVisible(selectedRow);
        }
    }

    /**
     * Lets the user pick a local file and uploads it into the current directory, then reloads and
     * selects the uploaded entry. On success the message is shown both in the parent's status area
     * and in an information alert.
     */
    public void uploadAction()
    {
        Drive drive = model.getDrive();
        String dir = model.getDirectory();
        if (drive == null || dir == null)
            return;

        File localFile = ChooseFile.chooseOpenFile(this, lastUploadedFile, null);
        if (localFile == null)
            return;        

        lastUploadedFile = localFile.getAbsoluteFile();

        int selectedRow = table.getSelectedRow();
                
        URI source = FileUtil.fileToURI(localFile);
        URI[] targetFiles = 
            fileManager.transfer(FileManager.Op.UPLOAD, new URI[] { source },
                                 drive, dir);

        fileClipboard.clear();
        setDirectory(dir);

        if (targetFiles != null) {
            String name = FileManager.getName(targetFiles[0], null);
            selectedRow = model.getRow(PathUtil.resolve(dir, name));
        }

        if (selectedRow >= 0) {
            table.changeSelection(selectedRow, 0, false, false);
            ensureRowIsVisible(selectedRow);
        }

        if (targetFiles != null) {
            String message = Msg.msg("uploadedFile", localFile);
            ShowStatus.showStatus(parentComponent, message);
            Alert.showInfo(this, message);
        }
    }

    /**
     * Downloads the selected entry to a local file chosen by the user, overwriting an existing one
     * if confirmed. The local selectedFile shadows the field of the same name, so the dialog's
     * result is left untouched.
     */
    public void downloadAction()
    {
        Drive drive = model.getDrive();
        if (drive == null)
            return;
        PropertyList selectedFile = getSelectedPropertyList();
        if (selectedFile == null)
            return;

        File defaultFile = null;

        // The default target keeps the remote name, placed in the folder of the last download or
        // else in the user's home directory.
        if (lastDownloadedFile != null)
            defaultFile = new File(lastDownloadedFile.getParentFile(), 
                                   selectedFile.getName());
        else
            defaultFile = new File(SystemUtil.homeDir(), 
                                   selectedFile.getName());

        ChooseFileOptions options = new ChooseFileOptions();
        options.allowOverwrite = true;

        File localFile = 
            ChooseFile.chooseSaveFile(this, defaultFile, options);
        if (localFile == null)
            return;        

        lastDownloadedFile = localFile.getAbsoluteFile();

        if (fileManager.download(drive, selectedFile, localFile)) {
	    String message = Msg.msg("downloadedFile", localFile);
	    ShowStatus.showStatus(parentComponent, message);
	    Alert.showInfo(this, message);
	}
    }

    ////////////////////////////////////////////////////////////////////////
    // ancestor
    ////////////////////////////////////////////////////////////////////////

    public void ancestor()
    {
	String newDir = (String) ancestorCombo.getSelectedItem();
        if (newDir == null || model.getDrive() == null)
	    return;

	setDirectory(newDir);
    }

    ////////////////////////////////////////////////////////////////////////
    // parent
    ////////////////////////////////////////////////////////////////////////

    public void parent()
    {
        String curDir = model.getDirectory();
        if (curDir == null)
            return;
        
        String parent = PathUtil.getParent(curDir);
        if (parent == null) // should not happen
            return;

	setDirectory(parent);
    }

    ////////////////////////////////////////////////////////////////////////
    // filter
    ////////////////////////////////////////////////////////////////////////

    public void filter()
    {
	FileFilter filter = (FileFilter) filterCombo.getSelectedItem();
        if (filter == null)
            return;

        waitCursor(true);
        try {
            model.setFilter(filter);
        } finally {
            waitCursor(false);
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // ok
    ////////////////////////////////////////////////////////////////////////

    public void ok()
    {
        String curDir = model.getDirectory();
        if (curDir == null) // should not happen
            return;

	String name = nameField.getText().trim();
        PropertyList selectedFile;

	if (!dirMode) {
            // An empty field in file mode falls back to the selected row, so an OK on a selected
            // directory still enters it.
            if (name.length() <= 0)
                selectedFile = getSelectedPropertyList();
            else
                selectedFile = getPropertyList(curDir, name);

	    if (selectedFile != null && selectedFile.isDirectory()) {
		// Go into the selected directory.
		setDirectory(selectedFile.path);
                return;
            }

            // A pattern changes the filter. "*.xml" yields suffix "xml". "*", "*.", "*abc" and
            // "*.x-y" yield none, since the suffix must be non-empty and made only of letters and
            // digits, and those select index 0, the accept-all filter.
            if (name.startsWith("*")) {
                // Change file filter only if we have a filename suffix.

                int newSelectedIndex = 0;
                String newSuffix = null;

                if (name.indexOf("*.") == 0) {
                    newSuffix = name.substring(2);
                    int len = newSuffix.length();
                    if (len != 0) {
                        for (int i = 0; i < len; ++i) {
                            char ch = newSuffix.charAt(i);
                            if (!Character.isLetterOrDigit(ch)) {
                                newSuffix = null;
                                break;
                            }
                        }
                    } else
                        newSuffix = null;
                }

                // An existing extension filter that accepts the suffix is reused. Otherwise a new
                // FilterByExtension is appended, so typing "*.abc" with no matching filter adds an
                // entry at index len and selects it.
                if (newSuffix != null) {
                    newSelectedIndex = -1;

                    DefaultComboBoxModel fileFilterListModel = 
                        (DefaultComboBoxModel) filterCombo.getModel();

                    int len = fileFilterListModel.getSize();
                    for (int i = 0; i < len; ++i) { 
                        FileFilter filter = 
                            (FileFilter) fileFilterListModel.getElementAt(i);
                        if (filter instanceof FilterByExtension) {
                            if (((FilterByExtension) filter).
                                acceptsExtension(newSuffix)) {
                                newSelectedIndex = i;
                                break;
                            }
                        }
                    }
                    
                    if (newSelectedIndex < 0) {
                        // This new file filter will stay in the combo box.

                        newSelectedIndex = len;
                        fileFilterListModel.addElement(
                                               new FilterByExtension(newSuffix));
                    }
                }

		// Selecting the entry lets the combo's "filter" action apply it. The field is cleared so
		// the pattern is not read again as a file name.
		filterCombo.setSelectedIndex(newSelectedIndex);
		nameAutoCompletion.setEntry("");

		return; // name.startsWith("*")
            }
	}

	// An empty name is rejected here, including in file mode when the fallback above found a file.
	if (name.length() == 0) {
	    DialogUtil.badField(nameField);
            return;
        }

	// Rules by mode: directory save accepts a missing entry or a directory, directory open needs a
	// directory, file save accepts a missing entry or a file, and file open needs a file. A null
	// entry means the name could not be turned into a path.
	boolean nameOk = false;
        selectedFile = getPropertyList(curDir, name);
	if (selectedFile != null) {
            if (dirMode) {
                if (saveMode)
                    nameOk = (!selectedFile.exists() || 
                              selectedFile.isDirectory());
                else
                    nameOk = selectedFile.isDirectory();
            } else {
                if (saveMode)
                    nameOk = (!selectedFile.exists() || selectedFile.isFile());
                else
                    nameOk = selectedFile.isFile();
            }
	}

	if (!nameOk) {
	    DialogUtil.badField(nameField);
            return;
        }

        // Stored before the dialog is hidden, so selectPath reads it once setVisible returns.
        this.selectedFile = selectedFile;

        setVisible(false);
        dispose();
    }

    /**
     * Turns a typed name into a normalized absolute path within curDir and looks it up. Either
     * step may throw IllegalArgumentException, which yields null. In "/a", the name "x.xml" gives
     * "/a/x.xml".
     */
    private PropertyList getPropertyList(String curDir, String name)
    {
        String path = null;

        try {
	    path = PathUtil.resolve(curDir, name);
        } catch (IllegalArgumentException e) {
	    // Ignore
        }
        
        if (path != null) {
            try {
                path = PathUtil.normalize(path); // "." and "..", if any, handled.
            } catch (IllegalArgumentException e) {
                path = null;
            }
        }

        if (path == null)
            return null;

	return getPropertyList(path);
    }

    /**
     * Looks up the path in the full listing first, then asks the drive, then builds a placeholder
     * PropertyList from the path alone. The result is therefore never null, which lets save mode
     * check a name the drive does not list. I/O errors from the drive are ignored.
     */
    private PropertyList getPropertyList(String path)
    {
	PropertyList file = model.getPropertyList(path);
	if (file == null) {
            Drive drive = model.getDrive();
            if (drive != null) {
                try {
                    file = drive.getProperties(path, Property.LONG_LISTING);
                } catch (IOException e) {
                }
            }

	    if (file == null)
		file = new PropertyList(path, Property.LONG_LISTING);
	}

	return file;
    }

    ////////////////////////////////////////////////////////////////////////
    // cancel
    ////////////////////////////////////////////////////////////////////////

    public void cancel()
    {
        selectedFile = null;

        setVisible(false);
        dispose();
    }

    ////////////////////////////////////////////////////////////////////////
    // PathTableModel
    ////////////////////////////////////////////////////////////////////////
    
    private static final class PathTableModel extends AbstractTableModel
    {
        private Drive drive;
        private String curDir;
        private boolean curDirIsReadOnly = false;

        private PropertyList[] allFiles = PropertyList.NO_PROPERTY_LISTS;
        private PropertyList[] displayedFiles = PropertyList.NO_PROPERTY_LISTS;

        private FileFilter filter;
        private String displayedSuffix;

        /**
         * Formats sizes as integers in the default locale's style, including its digit grouping,
         * such as 1,234,567 in a locale that groups digits by commas.
         */
        private static final NumberFormat SIZE_FORMAT =
            NumberFormat.getIntegerInstance();
        /**
         * Formats with minute precision and a 24-hour clock in the JVM's default time zone.
         */
        private static final DateFormat DATE_FORMAT =
            // We don't want time zones to be displayed.
            new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

        public PathTableModel()
        {
        }

        /**
         * A null drive forces a null directory, and a drive without a directory starts at "/"; the
         * listing is then reloaded.
         */
        public void setDrive(Drive drive, String dir)
        {
            if (drive == null)
                dir = null;
            else if (dir == null)
                dir = "/";

            this.drive = drive;
            this.curDir = dir;
            update();
        }

        public Drive getDrive()
        {
            return drive;
        }

        /**
         * The directory is taken as given and reloaded; callers pass paths taken from the listing,
         * the ancestor combo or getParent.
         */
        public void setDirectory(String dir) 
        {
            this.curDir = dir;
            update();
        }
        
        public String getDirectory() 
        {
            return curDir;
        }

        public boolean isReadOnlyDirectory()
        {
            return curDirIsReadOnly;
        }

        /**
         * Only a FilterByExtension narrows the rows, through its suffix. Any other filter,
         * including the accept-all entry or null, shows every entry.
         */
        public void setFilter(FileFilter filter)
        {
            this.filter = filter;
            if (filter != null && filter instanceof FilterByExtension)
                displayedSuffix = 
                    ((FilterByExtension) filter).getFileNameSuffix();
            else
                displayedSuffix = null;
            update();
        }
        
        public FileFilter getFilter()
        {
            return filter;
        }

        /**
         * Reloads the listing and always fires a data-changed event, even when nothing loads. The
         * drive's answer is read with the directory's own entry first. Its read-only flag is kept
         * and it is dropped, so an answer of four entries yields three rows.
         */
        public void update()
        {
            curDirIsReadOnly = false;

            if (drive == null || curDir == null)
                allFiles = displayedFiles = PropertyList.NO_PROPERTY_LISTS;
            else {
                allFiles = null;
                try {
                    allFiles = 
                        drive.getProperties(curDir, Property.LONG_LISTING, true);
                    if (allFiles != null && allFiles.length > 0) {
                        if (allFiles[0].isDirectory()) {
                            curDirIsReadOnly = allFiles[0].isReadOnly();

                            if (allFiles.length > 1)
                                allFiles = ArrayUtil.subArray(allFiles, 1);
                            else
                                allFiles = PropertyList.NO_PROPERTY_LISTS;
                        } else
                            allFiles = null; // should not happen
                    }
                } catch (IOException e) {
                    // Ignore
                }
                
                if (allFiles == null)
                    allFiles = PropertyList.NO_PROPERTY_LISTS;

                displayedFiles = allFiles;

                // Directories always stay visible; files are kept when their lower-cased name ends
                // with the suffix, so with suffix "xml", "Notes.XML" stays.
                if (displayedSuffix != null && displayedFiles.length > 0) {
                    ArrayList keep = new ArrayList();
                    
                    for (int i = 0; i < displayedFiles.length; ++i) {
                        PropertyList file = displayedFiles[i];

                        boolean accept = file.isDirectory();
                        if (!accept)
                            accept = file.getName().
                                toLowerCase().endsWith(displayedSuffix);

                        if (accept) 
                            keep.add(file);
                    }

                    displayedFiles =
                        (PropertyList[]) keep.toArray(PropertyList.NO_PROPERTY_LISTS);
                }

                if (displayedFiles.length > 1)
                    Arrays.sort(displayedFiles, new PathComparator());
            }

            fireTableDataChanged();
        }

        /**
         * Searches all children, not only the displayed ones, so ok() still finds a file that the
         * filter hides.
         */
        public PropertyList getPropertyList(String path)
        {
	    // So simple that there is no need of a hash table.
            for (PropertyList file : allFiles)
		if (file.path.equals(path))
		    return file;

	    return null;
	}

        /**
         * Indexes the displayed rows; a row outside them throws, so callers check for -1 first.
         */
        public PropertyList getPropertyList(int row)
        {
	    return displayedFiles[row];
	}

	/**
	 * Returns the displayed, filtered rows, which are the names auto-completion offers.
	 */
	public PropertyList[] getAllPropertyLists()
	{
	    return displayedFiles;
	}

	/**
	 * Returns -1 when the path is not displayed, for example a new file that the current filter
	 * hides.
	 */
	public int getRow(String path)
	{
	    for (int i = 0; i < displayedFiles.length; ++i)
		if (displayedFiles[i].path.equals(path))
		    return i;

	    return -1;
	}

        /////////////////////////////////////////////////////////////////
        // AbstractTableModel
        /////////////////////////////////////////////////////////////////
        
        public int getColumnCount()
        {
            // Columns are name, size and last modified, in the order createTable labels them.
            return 3;
        }

        public int getRowCount()
        {
            return displayedFiles.length;
        }

        /**
         * Negative sizes and times show as blank cells; column 0 and any other index give the
         * entry's name.
         */
        public Object getValueAt(int row, int column)
        {
            PropertyList file = displayedFiles[row];

	    switch (column) {
            case 1:
                {
                    long length = file.getLength();
                    if (length < 0)
                        return "";
                    else
                        return SIZE_FORMAT.format(length);
                }
            case 2:
                {
                    long lastModified = file.getLastModified();
                    if (lastModified < 0)
                        return "";
                    else
                        return DATE_FORMAT.format(new Date(lastModified));
                }
	    default:
                return file.getName();
            }
	}
    }

    /**
     * Sorts directories before files, then names by String.compareTo, which is case-sensitive:
     * "B.xml" comes before "a.xml" because upper-case letters have lower code points.
     */
    private static final class PathComparator implements Comparator<PropertyList>
    {
        public int compare(PropertyList a, PropertyList b)
        {
            boolean aDir = a.isDirectory();
            if (aDir != b.isDirectory())
		return aDir ? Integer.MIN_VALUE : Integer.MAX_VALUE;
            else
                return a.getName().compareTo(b.getName());
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // PathTable + PathRenderer
    /////////////////////////////////////////////////////////////////////////

    private static IconResource dirIcon, fileIcon;
    private static BadgedIcon lockedDirIcon1, lockedFileIcon1;
    private static BadgedIcon lockedDirIcon2, lockedFileIcon2;

    /**
     * Table whose rows are sized to the directory icon and which shows the entry's locks as a
     * tooltip over the icon.
     */
    private final static class PathTable extends JTable
    {
        public PathTable(PathTableModel model)
        {
            super(model);

            if (dirIcon == null)
                initIcons();

            DialogUtil.adjustRowHeight(this, dirIcon.getIconHeight());
        }

        /**
         * The table stretches to fill the viewport when its rows are shorter. Clicks in the empty
         * area below them then reach the table's mouse listener, which opens the popup with no row
         * selected.
         */
        public boolean getScrollableTracksViewportHeight() 
        {
            return getPreferredSize().height < getParent().getHeight();
        }

        public String getToolTipText(MouseEvent event)
        {
            Point p = event.getPoint();
            // Tooltips appear only over the icon area, the icon width plus 2 scaled pixels from
            // the left edge; the rest of the row shows none.
            if (p.x > fileIcon.getIconWidth() + AWTUtil.px(2))
                return null;

            int row = rowAtPoint(p);
            if (row < 0)
                return null;
            
            PathTableModel model = (PathTableModel) getModel();
            Lock[] locks = model.getPropertyList(row).getLocks();
            if (locks == null || locks.length == 0)
                return null;

            // Multi-line lock text is converted to HTML, because a plain tooltip shows one line.
            String s = Drive.toString(locks);
            if (s.indexOf('\n') >= 0)
                return DialogUtil.multiLineToHTML(s);
            else
                return s;
        }
    }

    /**
     * A single instance renders all three columns and returns itself. Any property set for one
     * kind of column must therefore be reset for the other, as the two branches below do for
     * alignment, icon, font and enabled state. It is an inner class because it reads the dialog's
     * clipboard.
     */
    private final class PathRenderer extends DefaultTableCellRenderer
    {
        private Font normalFont, italicFont;

        public PathRenderer()
        {
            if (dirIcon == null)
                initIcons();

	    setIconTextGap(AWTUtil.px(4));
	    setHorizontalTextPosition(SwingConstants.TRAILING);
        }
        
        public Component getTableCellRendererComponent(JTable table, 
                                                       Object value,
                                                       boolean isSelected, 
                                                       boolean hasFocus, 
                                                       int row, 
                                                       int column)
        {
            super.getTableCellRendererComponent(table, value,
                                                isSelected, hasFocus, 
                                                row, column);
	
            if (column > 0) {
		setHorizontalAlignment(SwingConstants.TRAILING);
		setIcon(null);
		setFont(normalFont);
                setEnabled(true);
            } else {
		setHorizontalAlignment(SwingConstants.LEADING);

                PathTableModel model = (PathTableModel) table.getModel();
                PropertyList file = model.getPropertyList(row);

		Icon icon;

		// The icon shows the entry's kind and its lock state, using the shared-lock badge when the
		// lock is shared and the exclusive one otherwise.
		if (file.isDirectory()) {
                    Lock lock = file.getLock();
                    if (lock == null)
                        icon = dirIcon;
                    else {
                        if (lock.isShared())
                            icon = lockedDirIcon1;
                        else
                            icon = lockedDirIcon2;
                    }
		} else {
                    Lock lock = file.getLock();
                    if (lock == null)
                        icon = fileIcon;
                    else {
                        if (lock.isShared())
                            icon = lockedFileIcon1;
                        else
                            icon = lockedFileIcon2;
                    }
		}

		setIcon(icon);
		setDisabledIcon(icon);

                // Both fonts are derived once from the font that the superclass call set from the
                // table, on the first name cell drawn.
                if (normalFont == null) {
                    normalFont = getFont();
                    italicFont = new Font(normalFont.getFamily(), Font.ITALIC,
                                          normalFont.getSize());
                }

                Drive drive = model.getDrive();
                // Copied entries are drawn in italics and cut entries greyed out as disabled, so
                // both marks show without a separate column.
                if (fileClipboard.isCopied(drive, file))
                    setFont(italicFont);
                else
                    setFont(normalFont);

                setEnabled(!fileClipboard.isCut(drive, file));
            }

            return this;
        }
    }

    /**
     * Loads the directory, file and lock-badge images and builds plain and badged icons. Directory
     * icons use BadgedIcon's default badge placement. File icons center the badge, using the
     * shared badge's size for both: a 16-pixel file image and an 8-pixel badge give dx = (16 - 8)
     * / 2 = 4, and dy is computed the same way.
     */
    private static void initIcons()
    {
        BufferedImage normalDir =
            ImageResource.get(PathChooserDialog.class, "dir.png");
        BufferedImage normalFile =
            ImageResource.get(PathChooserDialog.class, "file.png");
            
        BufferedImage lockedIcon1 =
            ImageResource.get(PathChooserDialog.class, "sharedLock.png");
        BufferedImage lockedIcon2 =
            ImageResource.get(PathChooserDialog.class, "exclusiveLock.png");
        
        dirIcon = new IconResource(normalDir);
        fileIcon = new IconResource(normalFile);
        
        lockedDirIcon1 = new BadgedIcon(normalDir, lockedIcon1);
        lockedDirIcon2 = new BadgedIcon(normalDir, lockedIcon2);
            
        int dx = (ImageResource.getImageWidth(normalFile) - 
                  ImageResource.getImageWidth(lockedIcon1)) / 2;
        int dy = (ImageResource.getImageHeight(normalFile) - 
                  ImageResource.getImageHeight(lockedIcon1)) / 2;
        lockedFileIcon1 = new BadgedIcon(normalFile, lockedIcon1, dx, dy);
        lockedFileIcon2 = new BadgedIcon(normalFile, lockedIcon2, dx, dy);
    }
}
