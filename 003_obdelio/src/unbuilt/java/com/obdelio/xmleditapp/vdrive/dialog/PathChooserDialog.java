/*
 * Lets the user pick a file or directory path on a Drive through a modal Swing dialog, and returns
 * it as a string, or null when cancelled. selectPath sets the form up for one of four modes,
 * queues the first directory listing on the event thread, then blocks in setVisible until ok or
 * cancel closes the dialog. PathTableModel fetches the listed directory from the drive, filters it
 * by suffix and sorts it, and each refresh reaches tableChanged, which rebuilds the ancestor combo
 * and the completion names. Popup-menu actions hand file operations to FileManager, relist the
 * directory and reselect the affected entry.
 */
package com.obdelio.xmleditapp.vdrive.dialog;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.FilterByExtension;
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
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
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
 * A modal dialog used to choose a file or a directory in a {@link Drive}.
 */
public final class PathChooserDialog extends DialogBase
    implements MouseListener, ListSelectionListener,
               TableModelListener
{
    /**
     * Optional component placed to the right of the table inside tableContainer; setAccessory
     * adds, replaces and removes it.
     */
    private JComponent accessory;
    /**
     * Rebuilt by tableChanged from the listed directory up through each parent; choosing an entry
     * fires the "ancestor" command.
     */
    private JComboBox ancestorCombo;
    private JButton parentButton;

    private JPanel tableContainer;

    /**
     * Single holder of the drive, the listed directory and the rows; every action reads drive and
     * directory from here instead of keeping its own copy.
     */
    private PathTableModel model;
    private JTable table;

    private JLabel nameLabel;

    private JTextField nameField;
    /**
     * Checked on each selectPath call; when false, no FileNameChoices is built and the completion
     * receives null choices.
     */
    private boolean doAutoCompletion = true;
    private AutoCompletion nameAutoCompletion;

    private JComboBox filterCombo;
    private JPopupMenu popupMenu;

    // -----------------------------------------------------------------------

    private File lastUploadedFile;
    /**
     * The folder of the last download is where the next download chooser starts; lastUploadedFile
     * likewise starts the upload chooser.
     */
    private File lastDownloadedFile;

    /**
     * Both are set at the start of every selectPath call and read by valueChanged, mouseClicked
     * and ok to decide what the name field may name.
     */
    private boolean dirMode;
    private boolean saveMode;

    /**
     * Recreated per selectPath call; tableChanged drops its cached name list whenever the listing
     * changes.
     */
    private FileNameChoices fileNameChoices;
    /**
     * Holds cut or copied entries between popup actions; the renderer reads it to draw cut entries
     * disabled and copied ones in italics, and it is emptied on each selectPath, rename, delete,
     * paste and upload.
     */
    private FileClipboard fileClipboard;
    private FileManager fileManager;

    /**
     * Result of the dialog: set only when ok accepts, reset by cancel, and read by selectPath once
     * the dialog has closed.
     */
    private PropertyList selectedFile;
    /**
     * Last URL reported in a "SelectedFileChangedProperty" event, so selecting the same entry
     * again fires nothing; notifyDirectoryChanged resets it.
     */
    private URL oldSelectedFileURL;

    // -----------------------------------------------------------------------

    public PathChooserDialog(Dialog parent)
    {
        super(parent, "", true);
        initialize(parent);
    }

    public PathChooserDialog(Component parent)
    {
        super(parent, "", true);
        initialize(parent);
    }

    /**
     * Shared by both constructors: takes the title from the "browseRemoteFiles" label with a
     * trailing "..." removed, so "Browse..." becomes "Browse", then creates the clipboard and the
     * FileManager.
     */
    private void initialize(Component parent)
    {
        super.initialize(parent, 146);

        String title = DialogUtil.buttonLabel(Msg.msg("browseRemoteFiles"));
        if (title.endsWith("..."))
        {
            title = title.substring(0, title.length() - 3);
        }
        setTitle(title);

        initGlassPane();

        fileClipboard = new FileClipboard();

        // The anonymous subclass sends FileManager's waitCursor calls to this dialog, so long file
        // operations show the busy cursor over it.
        fileManager = new FileManager(/* dialog= */this)
            {
                protected void waitCursor(boolean start)
                {
                    PathChooserDialog.this.waitCursor(start);
                }
            };
    }

    /**
     * Builds a three-row grid: the look-in label, combo and parent button; the table container
     * spanning all three columns and taking all extra space; then a sub-panel with the name field
     * and the filter combo.
     */
    protected Component createForm()
    {
        JPanel p1 = new JPanel(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.anchor = GridBagConstraints.WEST;

        // -------------------------------------------------------------------

        String s = Msg.msg("lookIn");
        JLabel l1 = new JLabel(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(l1, s);
        gbc.gridx = 0; gbc.gridy = 0;
        p1.add(l1, gbc);

        ancestorCombo = new JComboBox();
        ancestorCombo.setRenderer(new RightAlignedRenderer());
        // Each control's action command matches the name of a public method of this class
        // ("ancestor", "parent", "ok", "filter"), with this dialog registered as the listener.
        ancestorCombo.setActionCommand("ancestor");
        ancestorCombo.addActionListener(this);
        ++gbc.gridx;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1f;
        p1.add(ancestorCombo, gbc);

        l1.setLabelFor(ancestorCombo);

        parentButton = new JButton(
            new ImageIcon(
                PathChooserDialog.class.getResource("parentdir.png")));
        DialogUtil.setIconic(parentButton);
        parentButton.setToolTipText(Msg.msg("parentToolTip"));
        parentButton.setActionCommand("parent");
        parentButton.addActionListener(this);
        ++gbc.gridx;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0f;
        // gbc is reused for the rows below, so this right inset also applies to the table
        // container and the lower panel.
        gbc.insets.right = 5;
        p1.add(parentButton, gbc);

        // -------------------------------------------------------------------

        tableContainer = new JPanel(new BorderLayout(0, 0));

        gbc.gridx = 0; gbc.gridy++;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1f; gbc.weighty = 1f;
        p1.add(tableContainer, gbc);

        JScrollPane s1 = createTable();
        tableContainer.add(s1, BorderLayout.CENTER);

        // -------------------------------------------------------------------

        JPanel p2 = new JPanel(new GridBagLayout());
        gbc.gridy++;
        gbc.insets.bottom = 5;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weighty = 0f;
        p1.add(p2, gbc);

        GridBagConstraints gbc2 = new GridBagConstraints();
        gbc2.anchor = GridBagConstraints.WEST;

        s = Msg.msg("fileName");
        nameLabel = new JLabel(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(nameLabel, s);
        gbc2.gridx = 0; gbc2.gridy = 0;
        p2.add(nameLabel, gbc2);

        nameField = new JTextField(30);
        // Enter in the name field fires the same "ok" command as accepting the dialog.
        nameField.setActionCommand("ok");
        nameField.addActionListener(this);
        ++gbc2.gridx;
        gbc2.insets.top = 5;
        gbc2.fill = GridBagConstraints.HORIZONTAL;
        gbc2.weightx = 1f;
        gbc2.insets.left = 5;
        p2.add(nameField, gbc2);

        nameLabel.setLabelFor(nameField);

        // Ctrl+Space is set as the append keystroke and five suggestions are shown at most; the
        // choices are attached later in selectPath.
        nameAutoCompletion = new AutoCompletion(nameField);
        AWTKeyStroke[] appendKeyStrokes = {
            AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE, KeyEvent.CTRL_MASK)
        };
        nameAutoCompletion.setAppendKeyStrokes(appendKeyStrokes);
        nameAutoCompletion.setVisibleSuggestionCount(5);

        // -------------------------------------------------------------------

        s = Msg.msg("filesOfType");
        JLabel l2 = new JLabel(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(l2, s);
        gbc2.gridx = 0; gbc2.gridy++;
        gbc2.fill = GridBagConstraints.NONE;
        gbc2.weightx = 0f;
        gbc2.insets.left = 0;
        p2.add(l2, gbc2);

        filterCombo = new JComboBox();
        filterCombo.setActionCommand("filter");
        filterCombo.addActionListener(this);
        ++gbc2.gridx;
        gbc2.fill = GridBagConstraints.HORIZONTAL;
        gbc2.weightx = 1f;
        gbc2.insets.left = 5;
        p2.add(filterCombo, gbc2);

        l2.setLabelFor(filterCombo);

        return p1;
    }

    private JScrollPane createTable()
    {
        model = new PathTableModel();
        model.addTableModelListener(this);

        table = new PathTable(model);
        table.setRowSelectionAllowed(true);
        table.setColumnSelectionAllowed(false);
        // Single selection makes getSelectedRow name the one entry that every popup action and ok
        // work on.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        table.setShowGrid(false);

        table.getSelectionModel().addListSelectionListener(this);
        table.addMouseListener(this);

        TableColumnModel cm = table.getColumnModel();

        // name -----------------------------------------------------------

        FontMetrics fm = table.getFontMetrics(table.getFont());
        TableColumn c = cm.getColumn(0);

        String s = Msg.msg("name");
        c.setHeaderValue(s);
        // 15 for some room for the icon and its white space.
        int nameWidth = Math.max(
            fm.stringWidth(s) + 5,
            15 + 32*fm.charWidth('x'));
        // The name column takes the header width plus 5 or room for 32 'x' characters plus the
        // icon, whichever is larger; with a 7-pixel 'x' that is 15 + 224 = 239 pixels unless the
        // header is wider.
        c.setPreferredWidth(nameWidth);

        // One renderer instance serves all three columns; it resets its icon, font and enabled
        // state per column when asked for a cell.
        PathRenderer r = new PathRenderer();
        c.setCellRenderer(r);

        // size -----------------------------------------------------------

        c = cm.getColumn(1);

        s = Msg.msg("size");
        c.setHeaderValue(s);
        // Size column: room for twelve '0' digits, or the header plus 5 if that is wider.
        int sizeWidth = Math.max(
            fm.stringWidth(s) + 5,
            12 * fm.charWidth('0'));
        c.setPreferredWidth(sizeWidth);

        c.setCellRenderer(r);

        // lastModified ---------------------------------------------------

        c = cm.getColumn(2);

        s = Msg.msg("lastModified");
        c.setHeaderValue(s);
        // 1970-01-01 00:00
        int dateWidth = Math.max(
            fm.stringWidth(s) + 5,
            20 * fm.charWidth('x'));
        // Twenty 'x' widths leave room for the 16-character "yyyy-MM-dd HH:mm" text that
        // getValueAt produces.
        c.setPreferredWidth(dateWidth);

        c.setCellRenderer(r);

        // ----------------------------------------------------------------

        JScrollPane s1 = new JScrollPane(table);
        // With a font height of 16 pixels the preferred height is 2 + 11 * 18 = 200 pixels, and
        // the width is the three column widths plus 8.
        s1.setPreferredSize(new Dimension(
              // 2 = left border + right border, plus 2 per column.
              2
            + nameWidth + 2
            + sizeWidth + 2
            + dateWidth + 2,
              // 2 = top border + bottom border. 1 table header + 10 table
              // rows.
              2 + 11 * (fm.getHeight() + 2)));

        return s1;
    }

    // -----------------------------------------------------------------------

    public void setAccessory(JComponent c)
    {
        // Any previous accessory is removed first, so at most one sits in the east slot; passing
        // null only removes.
        if (accessory != null)
        {
            tableContainer.remove(accessory);
            accessory = null;
        }

        if (c != null)
        {
            accessory = c;
            tableContainer.add(accessory, BorderLayout.EAST);
        }
    }

    public JComponent getAccessory()
    {
        return accessory;
    }

    // -----------------------------------------------------------------------

    public String selectOpenFile(final Drive drive, final String curDir,
                                 FileFilter[] filters,
                                 FileFilter currentFilter)
    {
        // Open mode: ok accepts only a name that is an existing file; selectSaveFile also accepts
        // a name not yet present on the drive.
        return selectPath(
            drive, curDir, /* dirMode= */false, /* saveMode= */false,
            filters, currentFilter);
    }

    public String selectSaveFile(final Drive drive, final String curDir,
                                 FileFilter[] filters,
                                 FileFilter currentFilter)
    {
        return selectPath(
            drive, curDir, /* dirMode= */false, /* saveMode= */true,
            filters, currentFilter);
    }

    public String selectOpenDirectory(final Drive drive, final String curDir)
    {
        // The directory modes pass no filters; selectPath would discard them in directory mode
        // anyway.
        return selectPath(
            drive, curDir, /* dirMode= */true, /* saveMode= */false,
            null, null);
    }

    public String selectSaveDirectory(final Drive drive, final String curDir)
    {
        return selectPath(
            drive, curDir, /* dirMode= */true, /* saveMode= */true,
            null, null);
    }

    public String selectPath(final Drive drive, final String curDir,
                             boolean dirMode, boolean saveMode,
                             FileFilter[] filters,
                             FileFilter currentFilter)
    {
        // In directory mode filters are dropped so no directory is hidden, and the filter combo is
        // disabled further down.
        if (dirMode)
        {
            filters = null;
            currentFilter = null;
        }

        this.dirMode = dirMode;
        this.saveMode = saveMode;

        String s = dirMode ? Msg.msg("dirName") : Msg.msg("fileName");
        nameLabel.setText(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(nameLabel, s);
        nameLabel.setLabelFor(nameField);

        // Empties the table before the dialog shows, so a reused dialog never displays the
        // previous listing while the new one is loading.
        model.setDrive(/* drive= */null, /* curDir= */null);
        model.setFilter(currentFilter);

        // Entries cut or copied in an earlier session are forgotten.
        fileClipboard.clear();

        DefaultComboBoxModel acceptAll = new DefaultComboBoxModel();
        // AcceptAll is always element 0; ok relies on this index when a typed pattern should show
        // all files.
        acceptAll.addElement(new AcceptAll());
        if (filters != null && filters.length > 0)
        {
            for (int i = 0; i < filters.length; ++i)
            {
               acceptAll.addElement(filters[i]);
            }
        }
        if (currentFilter != null)
        {
            // Selects currentFilter in the combo; the model received the same filter just above,
            // so table and combo agree.
            acceptAll.setSelectedItem(currentFilter);
        }

        filterCombo.setModel(acceptAll);
        filterCombo.setEnabled(!dirMode);

        fileNameChoices = null;
        if (doAutoCompletion)
        {
            fileNameChoices = new FileNameChoices();
        }
        nameAutoCompletion.setChoices(fileNameChoices);
        nameAutoCompletion.setAppendOnAccept(!saveMode);
        nameAutoCompletion.setEntry("");

        oldSelectedFileURL = null;

        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);

        nameField.requestFocus(); // Before invoking later.

        // The first listing is queued instead of done here so it runs on the event thread once
        // setVisible(true) below has begun showing the dialog, letting the wait cursor appear over
        // it; the null old directory makes listeners receive the initial directory as a change.
        SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
        	    {
                    // Listing a remote directory may take some time, so
                    // show a wait cursor meanwhile.
                    waitCursor(true);
                    try
                    {
                        model.setDrive(drive, curDir);
                    }
                    finally
                    {
                        waitCursor(false);
                    }

                    notifyDirectoryChanged(
                        /* oldDirectory= */null, model.getDirectory());
        	    }
		    });

        // selectedFile is read right after this call, so the code relies on setVisible(true)
        // blocking until ok or cancel hides the dialog.
        setVisible(true);

        // Drops the drive and empties the table after closing; the result already sits in
        // selectedFile.
        model.setDrive(/* drive= */null, /* curDir= */null);

        return selectedFile == null ? null : selectedFile.path;
    }

    private static final class AcceptAll extends FileFilter
    {
        /**
         * Accepts every file and shows its description in the combo through toString;
         * PathTableModel.setFilter gives it no suffix, so all entries are listed.
         */
        public boolean accept(File f)
        {
            return true;
        }

        public String getDescription()
        {
            return Msg.msg("allFiles");
        }

        public String toString()
        {
            return getDescription();
        }
    }

    /**
     * Completion choices built lazily: the first getAll after a listing change collects the names
     * of the displayed entries and sorts them with String order, e.g. "b.xml", "a", "A" become
     * "A", "a", "b.xml"; tableChanged sets fileNameList to null so the next call rebuilds it.
     */
    private class FileNameChoices extends AutoCompletion.MinimalChoices
    {
        private String[] fileNameList;

        public FileNameChoices()
        {
            super(/* choices= */null);
        }

        public Object[] getAll()
        {
            if (fileNameList == null)
            {
                PropertyList[] pl = model.getAllPropertyLists();
                fileNameList = new String[pl.length];

                for (int i = 0; i < pl.length; ++i)
                {
                    fileNameList[i] = pl[i].getName();
                }

                if (fileNameList.length > 1)
                {
                    Arrays.sort(fileNameList);
                }
            }

            return fileNameList;
        }
    }

    // -----------------------------------------------------------------------
    // TableModelListener

    public void tableChanged(TableModelEvent e)
    {
        // Runs after every model update (setDrive, setDirectory, setFilter); old row indices no
        // longer name the same entries, so the selection is cleared and the view scrolls back to
        // the top.
        table.clearSelection();
        ensureRowIsVisible(0);

        String dir = model.getDirectory();

        DefaultComboBoxModel m = new DefaultComboBoxModel();
        // Walks from the listed directory through each parent given by PathUtil.getParent until
        // null, so the current directory comes first and its ancestors follow; with nothing listed
        // the combo is empty and disabled.
        String path = dir;
        while (path != null)
        {
            m.addElement(path);
            path = PathUtil.getParent(path);
        }
        ancestorCombo.setModel(m);
        ancestorCombo.setEnabled(m.getSize() > 0);
            
        // There is no parent to go to at "/" or when nothing is listed.
        parentButton.setEnabled(
            dir != null && !dir.equals(/* dir= */"/"));

        // Cached completion names described the old listing, and the name field is cleared for the
        // new one.
        if (fileNameChoices != null)
        {
            fileNameChoices.fileNameList = null;
        }
        nameAutoCompletion.setEntry("");
    }

    private void ensureRowIsVisible(int row)
    {
        // getCellRect gives an empty rectangle for a row outside the table, such as row 0 of an
        // empty listing or a deleted entry's old index; the 1x1 minimum below still hands
        // scrollRectToVisible a position.
        Rectangle rect = table.getCellRect(
            row, /* column= */0, /* includeSpacing= */true);

        // Make sure the rect is never empty.
        if (rect.width <= 0)
        {
            rect.width = 1;
        }
        if (rect.height <= 0)
        {
            rect.height = 1;
        }

        table.scrollRectToVisible(rect);
    }

    // -----------------------------------------------------------------------
    // ListSelectionListener

    public void valueChanged(ListSelectionEvent e)
    {
        // Intermediate events while the selection is being dragged are skipped; only the final
        // selection updates the name field.
        if (e.getValueIsAdjusting())
        {
            return;
        }

        PropertyList propertyList = getSelectedPropertyList();

        if (propertyList != null)
        {
            // Directory modes copy a selected directory's name into the field and clear it for a
            // file; file modes do the opposite. A cleared selection leaves the field as it is.
            if (dirMode)
            {
                if (propertyList.isDirectory())
                {
                    nameAutoCompletion.setEntry(propertyList.getName());
                }
                else
                {
                    nameAutoCompletion.setEntry("");
                }
            }
            else
            {
                if (propertyList.isDirectory())
                {
                    nameAutoCompletion.setEntry("");
                }
                else
                {
                    nameAutoCompletion.setEntry(propertyList.getName());
                }
            }
        }

        // Also called with null so listeners learn that nothing is selected.
        notifySelectedFileChanged(propertyList);
    }

    private void notifySelectedFileChanged(PropertyList propertyList)
    {
        // Converts the entry's path to a URL under the drive's root URI, flagged as directory or
        // file, and fires the event only when it differs from the last one; without a drive or
        // root nothing is fired, and a cleared selection reports null.
        Drive drive = model.getDrive();
        if (drive == null)
        {
            return;
        }

        URI root = drive.getRootURI();
        if (root == null)
        {
            return;
        }

        URL url = null;
        if (propertyList != null)
        {
            url = PathUtil.toURL(
                propertyList.path, /* dir= */propertyList.isDirectory(), root);
        }

        if (!ObjectUtil.equals(url, oldSelectedFileURL))
        {
            firePropertyChange(
                "SelectedFileChangedProperty", oldSelectedFileURL, url);
            oldSelectedFileURL = url;
        }
    }

    private PropertyList getSelectedPropertyList()
    {
        // -1 when no row is selected; otherwise an index into the displayed, filtered and sorted
        // rows.
        int row = table.getSelectedRow();
        if (row < 0)
        {
            return null;
        }

        return model.getPropertyList(row);
    }

    // -----------------------------------------------------------------------
    // MouseListener

    public void mouseClicked(MouseEvent e)
    {
        // The first click of a double click has already selected the row. A directory is entered
        // in every mode; a file acts as ok only in file modes and is ignored in directory modes.
        if (e.getClickCount() == 2)
        {
            PropertyList propertyList = getSelectedPropertyList();
            if (propertyList == null)
            {
                return;
            }

            if (propertyList.isDirectory())
        	{
                setDirectory(propertyList.path);
            }
            else if (!dirMode)
            {
                ok();
            }
        }
    }

    /**
     * Changes the listed directory for navigation and also refreshes after file operations when
     * called with the same directory; the finally block restores the cursor even if listing
     * throws, and no event fires when the directory is unchanged.
     */
    private void setDirectory(String dir)
    {
        String oldDirectory = model.getDirectory();

        // Listing a remote directory may take some time, so show a wait
        // cursor meanwhile.
        waitCursor(true);
        try
        {
            model.setDirectory(dir);
        }
        finally
        {
            waitCursor(false);
        }

        notifyDirectoryChanged(oldDirectory, model.getDirectory());
    }

    private void notifyDirectoryChanged(String oldDirectory,
                                        String newDirectory)
    {
        // Fires only on an actual change; oldSelectedFileURL is reset so the next selection in the
        // new directory is reported against null.
        if (!ObjectUtil.equals(newDirectory, oldDirectory))
        {
            oldSelectedFileURL = null; // changed as well.

            // Both directories become directory URLs under the drive root, and a null path gives a
            // null URL, so the first listing reports a change from null.
            Drive drive = model.getDrive();
            if (drive == null)
            {
                return;
            }

            URI root = drive.getRootURI();
            if (root == null)
            {
                return;
            }

            URL oldDirectoryURL = null;
            if (oldDirectory != null)
            {
                oldDirectoryURL = PathUtil.toURL(
                    oldDirectory, /* dir= */true, root);
            }

            URL newDirectoryURL = null;
            if (newDirectory != null)
            {
                newDirectoryURL = PathUtil.toURL(
                    newDirectory, /* dir= */true, root);
            }

            firePropertyChange(
                "directoryChanged", oldDirectoryURL, newDirectoryURL);
        }
    }

    /**
     * Which mouse event is the popup trigger depends on the platform, so both press and release go
     * through showPopupMenu, which checks isPopupTrigger.
     */
    public void mousePressed(MouseEvent e)
    {
        showPopupMenu(e);
    }

    public void mouseReleased(MouseEvent e)
    {
        showPopupMenu(e);
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    private void showPopupMenu(MouseEvent e)
    {
        if (!e.isPopupTrigger())
        {
            return;
        }

        Point pt = e.getPoint();

        // A right-click on a row selects it first so the menu's actions work on it; a click below
        // the last row keeps the selection, but propertyList is then null and entry-specific items
        // are disabled.
        int row = table.rowAtPoint(pt);
        if (row >= 0 && table.getSelectedRow() != row)
        {
            table.changeSelection(
                row, /* column= */0, /* toggle= */false, /* extend= */false);
        }

        Drive drive = model.getDrive();
        String dir = model.getDirectory();

        PropertyList propertyList = (row < 0) ?
            null : model.getPropertyList(row);

        // Separators count as components, so the indices are 0 new folder, 1 separator, 2 upload,
        // 3 download, 4 separator, 5 lock, 6 unlock, 7 separator, 8 cut, 9 copy, 10 paste, 11
        // separator, 12 rename, 13 delete; changing the order in getPopupMenu means changing these
        // indices.
        JPopupMenu popup = getPopupMenu();
        // newFolderAction, uploadAction.
        ((JMenuItem) popup.getComponent(0)).setEnabled(dir != null);
        ((JMenuItem) popup.getComponent(2)).setEnabled(dir != null);
        // downloadAction.
        ((JMenuItem) popup.getComponent(3)).setEnabled(propertyList != null);
        // lockAction, unlockAction.
        fileManager.configureLockButton(
            (JMenuItem) popup.getComponent(5), drive, propertyList);
        fileManager.configureUnlockButton(
            (JMenuItem) popup.getComponent(6), drive, propertyList);
        // cutAction.
        ((JMenuItem) popup.getComponent(8)).setEnabled(propertyList != null);
        // copyAction.
        ((JMenuItem) popup.getComponent(9)).setEnabled(propertyList != null);
        // pasteAction.
        ((JMenuItem) popup.getComponent(10)).setEnabled(
            !fileClipboard.isEmpty() && dir != null);
        // renameAction.
        ((JMenuItem) popup.getComponent(12)).setEnabled(propertyList != null);
        // deleteAction.
        ((JMenuItem) popup.getComponent(13)).setEnabled(propertyList != null);

        popup.show(table, pt.x, pt.y);
    }

    private JPopupMenu getPopupMenu()
    {
        // Built once on first use and then reused; showPopupMenu sets every item's enabled state
        // again before each display.
        if (popupMenu == null)
        {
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

    private JMenuItem addMenuItem(JPopupMenu menu, String action)
    {
        // Label and icon come from FileManager by action name, and the action command is that same
        // name, matching the public method of this dialog that carries it.
        JMenuItem item = menu.add(FileManager.getText(action));
        item.setIcon(FileManager.getIcon(action));

        item.addActionListener(this);
        item.setActionCommand(action);

        return item;
    }

    public void newFolderAction()
    {
        Drive drive = model.getDrive();
        String dir = model.getDirectory();

        if (drive == null || dir == null)
        {
            return;
        }

        // The old row index is kept for the case where createFolder returns null; after relisting,
        // a new folder is found by its path and selected.
        int row = table.getSelectedRow();
        String path = fileManager.createFolder(drive, dir);

        // -------------------------------------------------------------------

        setDirectory(dir);

        if (path != null)
        {
            row = model.getRow(path);
        }
        if (row >= 0)
        {
            table.changeSelection(
                row, /* column= */0, /* toggle= */false, /* extend= */false);
            ensureRowIsVisible(row);
        }
    }

    public void renameAction()
    {
        Drive drive = model.getDrive();
        String dir = model.getDirectory();

        if (drive == null || dir == null)
        {
            return;
        }

        int row = table.getSelectedRow();
        if (row < 0)
        {
            return;
        }

        PropertyList propertyList = model.getPropertyList(row);
        if (propertyList == null)
        {
            return;
        }

        // rename returns the new path or null; after relisting, the entry is reselected at its new
        // path, or at its old path when nothing was renamed.
        String path = fileManager.rename(drive, propertyList.path);

        // -------------------------------------------------------------------

        fileClipboard.clear();

        // The clipboard is emptied first because it may still hold the entry under its old path.
        setDirectory(dir);

        if (path != null)
        {
            row = model.getRow(path);
        }
        else
        {
            row = model.getRow(propertyList.path);
        }
        if (row >= 0)
        {
            table.changeSelection(
                row, /* column= */0, /* toggle= */false, /* extend= */false);
            ensureRowIsVisible(row);
        }
    }

    public void deleteAction()
    {
        Drive drive = model.getDrive();
        String dir = model.getDirectory();

        if (drive == null || dir == null)
        {
            return;
        }

        int row = table.getSelectedRow();
        if (row < 0)
        {
            return;
        }

        PropertyList propertyList = model.getPropertyList(row);
        if (propertyList == null)
        {
            return;
        }

        // On success the relisting has cleared the selection and only the old row index is
        // scrolled into view; on failure the entry is found again by its path and reselected.
        boolean deleted = fileManager.delete(drive, propertyList.path);

        // -------------------------------------------------------------------

        fileClipboard.clear();

        setDirectory(dir);

        if (deleted)
        {
            ensureRowIsVisible(row);
        }
        else // Oops.
        {
            row = model.getRow(propertyList.path);
            if (row >= 0)
            {
                table.changeSelection(
                    row, /* column= */0,
                    /* toggle= */false, /* extend= */false);
                ensureRowIsVisible(row);
            }
        }
    }

    public void lockAction()
    {
        lockAction(/* unlock= */false);
    }

    public void unlockAction()
    {
        lockAction(/* unlock= */true);
    }

    public void lockAction(boolean unlock)
    {
        Drive drive = model.getDrive();
        String dir = model.getDirectory();

        if (drive == null || dir == null)
        {
            return;
        }

        int row = table.getSelectedRow();
        if (row < 0)
        {
            return;
        }

        PropertyList propertyList = model.getPropertyList(row);
        if (propertyList == null)
        {
            return;
        }

        // -------------------------------------------------------------------

        if (unlock)
        {
            fileManager.unlock(drive, propertyList);
        }
        else
        {
            fileManager.lock(drive, propertyList);
        }

        // Relisting fetches fresh properties so the lock badge and lock tooltip show the new
        // state, then the entry is reselected by path.
        setDirectory(dir);

        row = model.getRow(propertyList.path);
        if (row >= 0)
        {
            table.changeSelection(
                row, /* column= */0, /* toggle= */false, /* extend= */false);
            ensureRowIsVisible(row);
        }
    }

    public void cutAction()
    {
        PropertyList propertyList = getSelectedPropertyList();
        if (propertyList == null)
        {
            return;
        }

        // The repaint lets PathRenderer show the entry disabled while it is marked as cut;
        // copyAction marks it for italics the same way.
        fileClipboard.setCut(model.getDrive(), propertyList);

        table.repaint();
    }

    public void copyAction()
    {
        PropertyList propertyList = getSelectedPropertyList();
        if (propertyList == null)
        {
            return;
        }

        fileClipboard.setCopied(model.getDrive(), propertyList);

        table.repaint();
    }

    public void pasteAction()
    {
        Drive drive = model.getDrive();
        String dir = model.getDirectory();

        if (drive == null || dir == null)
        {
            return;
        }

        int row = table.getSelectedRow();

        // -------------------------------------------------------------------

        FileManager.Op op;
        // Cut entries take precedence: if any exist they are moved, otherwise copied entries are
        // copied, and with neither nothing happens. The clipboard is emptied before the transfer,
        // so the same clipboard content is pasted only once.
        URI[] sources = fileClipboard.getCut();

        if (sources.length > 0)
        {
            op = FileManager.Op.CUT_PASTE;
        }
        else
        {
            sources = fileClipboard.getCopied();
            if (sources.length == 0)
            {
                // Both clipboards are empty.
                return;
            }

            op = FileManager.Op.COPY_PASTE;
        }
        fileClipboard.clear();

        PropertyList parentPL = null;

        // source0 is the first source's path relative to the drive root. getPropertyList(String)
        // never returns null, so parentPL is null only when that URI does not lie under the root;
        // a first source at "/" is also refused.
        String source0 = PathUtil.fromURI(sources[0], drive.getRootURI());
        if (source0 != null)
        {
            parentPL = getPropertyList(source0);
        }

        // The drive root cannot be pasted.
        if (parentPL == null || "/".equals(parentPL.path))
        {
            return;
        }

        // -------------------------------------------------------------------

        sources = fileManager.transfer(op, sources, drive, dir);

        // transfer returns the target URIs or null; the first target's name resolved in dir finds
        // the row to select, otherwise the previously selected index is reused.
        setDirectory(dir);

        if (sources != null)
        {
            String s = FileManager.getName(sources[0], /* uriPathName= */null);
            row = model.getRow(PathUtil.resolve(dir, s));
        }
        if (row >= 0)
        {
            table.changeSelection(
                row, /* column= */0, /* toggle= */false, /* extend= */false);
            ensureRowIsVisible(row);
        }
    }

    public void uploadAction()
    {
        Drive drive = model.getDrive();
        String dir = model.getDirectory();

        if (drive == null || dir == null)
        {
            return;
        }

        // -------------------------------------------------------------------

        File f = ChooseFile.chooseOpenFile(
            /* parent= */this, lastUploadedFile, /* options= */null);
        if (f == null)
        {
            return;
        }
        // Stored as an absolute file so the next upload chooser opens at this location.
        lastUploadedFile = f.getAbsoluteFile();

        // -------------------------------------------------------------------

        int row = table.getSelectedRow();

        // The local file, as a URI, is the single source of an UPLOAD transfer into the listed
        // directory.
        URI source = FileUtil.fileToURI(f);
        URI[] transferred = fileManager.transfer(
            FileManager.Op.UPLOAD, new URI[] {source}, drive, dir);
        fileClipboard.clear();

        setDirectory(dir);

        if (transferred != null)
        {
            String s = FileManager.getName(
                transferred[0], /* uriPathName= */null);
            row = model.getRow(PathUtil.resolve(dir, s));
        }
        if (row >= 0)
        {
            table.changeSelection(
                row, /* column= */0, /* toggle= */false, /* extend= */false);
            ensureRowIsVisible(row);
        }

        // A successful upload is reported twice, in the status line and in an info alert naming
        // the local file.
        if (transferred != null)
        {
            String message = Msg.msg("uploadedFile", f);
            ShowStatus.showStatus(message);
            Alert.showInfo(/* parent= */this, message);
        }
    }

    public void downloadAction()
    {
        Drive drive = model.getDrive();
        if (drive == null)
        {
            return;
        }

        PropertyList propertyList = getSelectedPropertyList();
        if (propertyList == null)
        {
            return;
        }

        // -------------------------------------------------------------------

        File f;
        // Proposes the remote entry's name in the folder of the previous download, or in the home
        // directory for the first download.
        if (lastDownloadedFile != null)
        {
            f = new File(
                lastDownloadedFile.getParentFile(), propertyList.getName());
        }
        else
        {
            f = new File(SystemUtil.homeDir(), propertyList.getName());
        }

        ChooseFileOptions options = new ChooseFileOptions();
        options.allowOverwrite = true;

        File targetFile = ChooseFile.chooseSaveFile(
            /* parent= */this, f, options);
        if (targetFile == null)
        {
            return;
        }
        lastDownloadedFile = targetFile.getAbsoluteFile();

        // -------------------------------------------------------------------

        if (fileManager.download(drive, propertyList, targetFile))
        {
            // Reported only when download returns true; a refused chooser or a failed download
            // shows nothing here.
            String message = Msg.msg("downloadedFile", targetFile);
            ShowStatus.showStatus(message);
            Alert.showInfo(/* parent= */this, message);
        }
    }

    public void ancestor()
    {
        // The combo holds the path strings that tableChanged put there; choosing the current
        // directory just relists it.
        String path = (String) ancestorCombo.getSelectedItem();
        if (path != null)
        {
            Drive drive = model.getDrive();
            if (drive != null)
            {
                setDirectory(path);
            }
        }
    }

    public void parent()
    {
        String dir = model.getDirectory();
        if (dir != null)
        {
            // Goes up one level; a null parent leaves the listing unchanged.
            String parentDir = PathUtil.getParent(dir);

            if (parentDir != null)
            {
                setDirectory(parentDir);
            }
        }
    }

    public void filter()
    {
        // Relisting and suffix filtering happen inside model.setFilter, so they run under the wait
        // cursor too.
        FileFilter filter = (FileFilter) filterCombo.getSelectedItem();
        if (filter != null)
        {
            waitCursor(true);
            try
            {
                model.setFilter(filter);
            }
            finally
            {
                waitCursor(false);
            }
        }
    }

    public void ok()
    {
        String dir = model.getDirectory();
        if (dir == null)
        {
            return;
        }

        // Surrounding blanks are ignored, so a name of only spaces counts as empty.
        String name = nameField.getText().trim();

        if (!dirMode)
        {
            // May be a selected file or a file entered in nameField.
            PropertyList propertyList;

            // In file modes a typed name takes precedence over the selection; when it resolves to
            // a directory, or the field is empty and a directory is selected, that directory is
            // entered instead of accepted.
            if (name.length() > 0)
            {
                // May or may not be an existing file or directory.
                propertyList = getPropertyList(dir, name);
            }
            else
            {
                // May be a selected file.
                propertyList = getSelectedPropertyList();
            }

            if (propertyList != null && propertyList.isDirectory())
        	    {
                // Enter this directory.
                setDirectory(propertyList.path);
                return;
            }

            // A name starting with "*" is a filter pattern. "*.xml" gives ext "xml" and selects
            // the first FilterByExtension accepting it, appending FilterByExtension("xml") if none
            // does; "*", "*." and "*.tar.gz" (a dot is not a letter or digit) select index 0, the
            // AcceptAll entry.
            if (name.startsWith("*"))
            {
                // This is a filter (e.g. "*.ext"), not a file name. Update
                // filterCombo accordingly.
                String ext = null;
                if (name.indexOf("*.") == 0)
                {
                    // extension part.
                	ext = name.substring(2);
                    int len = ext.length();
                    // The extension must contain only letters and digits.
                    if (len == 0)
                    {
                        ext = null;
                    }
                    else
                    {
                        for (int i = 0; i < len; ++i)
                        {
                            if (!Character.isLetterOrDigit(ext.charAt(i)))
                            {
                                ext = null;
                                break;
                            }
                        }
                    }
                }

                int idx;
                if (ext == null)
                {
                    idx = 0; // Accept All
                }
                else
                {
                    idx = -1;
                    // This local model is the combo's model and hides the table model field inside
                    // this block.
                    DefaultComboBoxModel model =
                        (DefaultComboBoxModel) filterCombo.getModel();
                    int size = model.getSize();
                    for (int i = 0; i < size; ++i)
                    {
                        FileFilter filter = (FileFilter) model.getElementAt(i);
                        if ((filter instanceof FilterByExtension) &&
                            ((FilterByExtension) filter).acceptsExtension(ext))
                        {
                            idx = i;
                            break;
                        }
                    }

                    if (idx < 0)
                    {
                        model.addElement(new FilterByExtension(ext));
                        // The new element was appended at the old size, so that size is its index.
                        idx = size;
                    }
                }

                // Selecting in filterCombo is what changes the listing; this method never calls
                // model.setFilter itself.
                filterCombo.setSelectedIndex(idx);

                nameAutoCompletion.setEntry("");

                return;
            }
        }

        // Reached in directory modes, or in file modes when the name was neither a directory nor a
        // pattern; an empty name is always refused.
        if (name.length() == 0)
        {
            DialogUtil.badField(nameField);
            return;
        }

        // Acceptance by mode: directory open needs an existing directory; directory save takes a
        // missing path or a directory; file open needs an existing file; file save takes a missing
        // path or a file. getPropertyList builds a PropertyList even for a path the drive does not
        // know.
        boolean ok = false;

        PropertyList propertyList = getPropertyList(dir, name);
        if (propertyList != null)
        {
            if (dirMode)
            {
                if (saveMode)
                {
                    ok = !propertyList.exists() || propertyList.isDirectory();
                }
                else
                {
                    ok = propertyList.isDirectory();
                }
            }
            else
            {
                if (saveMode)
                {
                    ok = !propertyList.exists() || propertyList.isFile();
                }
                else
                {
                    ok = propertyList.isFile();
                }
            }
        }

        if (ok)
        {
            // selectPath reads selectedFile once setVisible returns, and returns its path.
            selectedFile = propertyList;
            setVisible(false);
            dispose();
        }
        else
        {
            DialogUtil.badField(nameField);
        }
    }

    /**
     * Resolves the name against dir and then normalizes it; an IllegalArgumentException from
     * either step gives null, and ok then refuses the field.
     */
    private PropertyList getPropertyList(String dir, String name)
    {
        String path = null;

        try
        {
            path = PathUtil.resolve(dir, name);
        }
        catch (IllegalArgumentException ignored)
        {
        }

        if (path != null)
        {
            try
            {
                path = PathUtil.normalize(path);
            }
            catch (IllegalArgumentException ignored)
            {
                path = null;
            }
        }

        if (path == null)
        {
            return null;
        }

        return getPropertyList(path);
    }

    /**
     * Looks in allFiles first, so an entry hidden by the suffix filter is still found; otherwise
     * asks the drive, and if that fails or throws IOException, builds a PropertyList for the path.
     * It therefore never returns null.
     */
    private PropertyList getPropertyList(String path)
    {
        PropertyList propertyList = model.getPropertyList(path);
        if (propertyList == null)
        {
            Drive drive = model.getDrive();
            if (drive != null)
            {
                // Ask drive for fresh properties.
                try
                {
                    propertyList =
                        drive.getProperties(path, Property.LONG_LISTING);
                }
                catch (IOException ignored)
                {
                }
            }
            
            if (propertyList == null)
            {
                propertyList = new PropertyList(path, Property.LONG_LISTING);
            }
        }

        return propertyList;
    }

    public void cancel()
    {
        // A null selectedFile makes selectPath return null.
        selectedFile = null;
        setVisible(false);
        dispose();
    }

    // -----------------------------------------------------------------------
    // PathTable

    private static final class PathTable extends JTable
    {
        public PathTable(PathTableModel m)
        {
            super(m);
        }

        /**
         * True while the rows do not fill the viewport, so the table stretches to its height and
         * the area below the last row still belongs to the table for clicks and popups.
         */
        public boolean getScrollableTracksViewportHeight()
        {
            return getPreferredSize().height < getParent().getHeight();
        }

        /**
         * Shows a tooltip only over the first 20 pixels of a row, the icon area, listing the
         * entry's locks through Drive.toString; text with line breaks goes through
         * DialogUtil.multiLineToHTML, since plain Swing tooltips show a single line.
         */
        public String getToolTipText(MouseEvent e)
        {
            // About Lock[].

            Point pt = e.getPoint();

            // Only over the icon.
            if (pt.x > 20)
            {
                return null;
            }

            int row = rowAtPoint(pt);
            if (row < 0)
            {
                return null;
            }

            PathTableModel model = (PathTableModel) getModel();
            PropertyList propertyList = model.getPropertyList(row);
            Lock[] locks = propertyList.getLocks();
            if (locks == null || locks.length == 0)
            {
                return null;
            }
            String s = Drive.toString(locks);

            if (s.indexOf('\n') >= 0)
            {
                return DialogUtil.multiLineToHTML(s);
            }
            else
            {
                return s;
            }
        }             
    }

    // -----------------------------------------------------------------------
    // PathTableModel

    private static final class PathTableModel
        extends AbstractTableModel
    {
        /**
         * Everything shown derives from update, which lists the directory from the drive on the
         * calling thread and fires tableDataChanged, which reaches the dialog's tableChanged.
         */
        private Drive drive;
        private String curDir; // Directory currently listed. null if no drive.

        // *allFiles* contains the content of curDir, not curDir itself.
        private PropertyList[] allFiles = PropertyList.NO_PROPERTY_LISTS;

        // *displayedFiles* originate from allFiles, filtered and sorted by
        // PathComparator.
        private PropertyList[] displayedFiles = PropertyList.NO_PROPERTY_LISTS;
        private FileFilter filter;
        /**
         * Set only for a FilterByExtension and compared against lowercased names; AcceptAll and
         * any other filter leave it null, and FileFilter.accept is never called.
         */
        private String displayedSuffix; // null -> accept all.

        /**
         * Shared by every model; getValueAt shows an empty cell for a negative size or time.
         */
        private static final NumberFormat SIZE_FORMAT =
            NumberFormat.getIntegerInstance();
        private static final DateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

        public PathTableModel()
        {
        }

        // null -> display an "empty" table.
        public void setDrive(Drive d, String dir)
        {
            // A null drive forces a null directory and an empty table; a drive with no directory
            // lists "/".
            if (d == null)
            {
                dir = null;
            }
            else if (dir == null)
            {
                dir = "/";
            }

            drive = d;
            curDir = dir;

            update();
        }

        public Drive getDrive()
        {
            return drive;
        }

        public void setDirectory(String dir)
        {
            // No check is made here; update shows an empty table when the path cannot be listed.
            curDir = dir;
            update();
        }

        public String getDirectory()
        {
            return curDir;
        }

        public void setFilter(FileFilter f)
        {
            filter = f;
            // For FilterByExtension only its file name suffix is kept; any other filter shows
            // every entry.
            if (filter != null && (filter instanceof FilterByExtension))
            {
                // Filter by suffix rather than by FileFilter.accept(File).
                String suffix =
                    ((FilterByExtension) filter).getFileNameSuffix();
                displayedSuffix = suffix;
            }
            else
            {
                displayedSuffix = null;
            }

            update();
        }

        public FileFilter getFilter()
        {
            return filter;
        }

        public void update()
        {
            if (drive != null && curDir != null)
            {
                // Reset to null so that every failure below ends in an empty listing.
                allFiles = null;

                try
                {
                    // The result is expected to begin with curDir's own entry followed by its
                    // content: [dir, a, b] becomes [a, b] and [dir] becomes empty. A first entry
                    // that is not a directory counts as failure.
                    allFiles = drive.getProperties(
                        curDir,
                        Property.LONG_LISTING,
                        true
                        );

                    if (allFiles != null && allFiles.length > 0)
                    {
                        // First element should be curDir.
                        if (allFiles[0].isDirectory())
                        {
                            if (allFiles.length > 1)
                            {
                            	allFiles = ArrayUtil.subArray(allFiles, 1);
                            }
                            else
                            {
                                allFiles = PropertyList.NO_PROPERTY_LISTS;
                            }
                        }
                        else
                        {
                            // curDir is not a directory.
                            allFiles = null;
                        }
                    }
                }
                catch (IOException ignored)
                {
                }

                if (allFiles == null)
                {
                    // Error.
                    allFiles = PropertyList.NO_PROPERTY_LISTS;
                }

                displayedFiles = allFiles;
                // Directories are always kept so navigation still works. If the suffix were
                // ".xml", "Docs" and "A.XML" would stay and "notes.txt" would go, since names are
                // lowercased before comparing.
                if (displayedSuffix != null && displayedFiles.length > 0)
                {             
                    ArrayList list = new ArrayList();
                    for (int i = 0; i < displayedFiles.length; ++i)
                    {
                        PropertyList f = displayedFiles[i];
                        if (f.isDirectory() ||
                            f.getName().toLowerCase().endsWith(displayedSuffix))
                        {
                            list.add(f);
                        }
                    }

                    displayedFiles = (PropertyList[])
                        list.toArray(PropertyList.NO_PROPERTY_LISTS);
                }
                // Only displayedFiles is sorted; allFiles keeps the drive's order, as
                // getPropertyList(String) searches it linearly anyway.
                if (displayedFiles.length > 1)
                {
                    Arrays.sort(displayedFiles, new PathComparator());
                }
            }
            else
            {
                allFiles = PropertyList.NO_PROPERTY_LISTS;
                displayedFiles = PropertyList.NO_PROPERTY_LISTS;
            }

            fireTableDataChanged();
        }

        /**
         * Searches all entries of the directory by exact path, including those hidden by the
         * suffix filter.
         */
        public PropertyList getPropertyList(String path)
        {
            for (PropertyList p : allFiles)
            {
                if (p.path.equals(path))
                {
                    return p;
                }
            }

            return null;
        }

        public PropertyList getPropertyList(int row)
        {
            return displayedFiles[row];
        }

        /**
         * Returns the displayed, filtered and sorted entries, the same array that backs the rows.
         */
        public PropertyList[] getAllPropertyLists()
        {
        	return displayedFiles;
        }

        /**
         * Linear search by exact path; -1 when the entry is not displayed, e.g. filtered out or
         * gone after relisting.
         */
        public int getRow(String path)
        {
            for (int i = 0; i < displayedFiles.length; ++i)
            {
                if (displayedFiles[i].path.equals(path))
                {
                    return i;
                }
            }

            return -1;
        }
        
        // -------------------------------------------------------------------

        public int getColumnCount()
        {
            return 3;
        }

        public int getRowCount()
        {
            return displayedFiles.length;
        }

        public Object getValueAt(int row, int column)
        {
            PropertyList propertyList = displayedFiles[row];

            // Column 0 falls through to default and shows the name.
            switch (column)
            {
            case 1:
                {
                    long size = propertyList.getLength();
                    if (size < 0L)
                    {                  
                        return "";
                    }
                    return SIZE_FORMAT.format(size);
                }

            case 2:
                {
                    long lastModified = propertyList.getLastModified();
                    if (lastModified < 0L)
                    {
                        return "";
                    }
                    return DATE_FORMAT.format(new Date(lastModified));
                }

            default:
                return propertyList.getName();
            }
        }
    }

    // -----------------------------------------------------------------------
    // PathComparator

    private static final class PathComparator implements Comparator<PropertyList>
    {
        public PathComparator() {}

        /**
         * Directories sort before files; Arrays.sort only uses the sign of the extreme values.
         * Within one kind String.compareTo is case-sensitive, so "Zeta" comes before "alpha".
         */
        public int compare(PropertyList p1, PropertyList p2)
        {
            boolean dir1 = p1.isDirectory();

            boolean dir2 = p2.isDirectory();

            if (dir1 != dir2)
            {
                // A directory is smaller than a file.
                return dir1 ? Integer.MIN_VALUE : Integer.MAX_VALUE;
            }

            return p1.getName().compareTo(p2.getName());
        }
    }
    
    // -----------------------------------------------------------------------
    // PathRenderer
    
    private static Icon dirIcon;
    private static Icon fileIcon;
    private static Icon sharedLockDirIcon;
    private static Icon sharedLockFileIcon;
    private static Icon exclusiveLockDirIcon;
    private static Icon exclusiveLockFileIcon;

    /**
     * Loads the images once for all renderers. Directory badges use BadgedIcon's default
     * placement, while file badges are centered by explicit offsets: a 16x16 file image with an
     * 8x8 badge gives dx = dy = 4. The offsets come from the shared-lock image and serve both
     * badges.
     */
    private static void initIcons()
    {
        Image dirImage = ImageResource.get(PathChooserDialog.class, "dir.png");
        Image fileImage = ImageResource.get(PathChooserDialog.class, "file.png");
        Image sRw = ImageResource.get(PathChooserDialog.class, "sharedLock.png");
        Image eRw = ImageResource.get(PathChooserDialog.class, "exclusiveLock.png");

        dirIcon = new ImageIcon(dirImage);
        fileIcon = new ImageIcon(fileImage);

        sharedLockDirIcon = new BadgedIcon(dirImage, sRw);
        exclusiveLockDirIcon = new BadgedIcon(dirImage, eRw);

        // Center the badge on the file image.
        int dx = (fileImage.getWidth(null) - sRw.getWidth(null))/2;
        int dy = (fileImage.getHeight(null) - sRw.getHeight(null))/2;
        sharedLockFileIcon = new BadgedIcon(fileImage, sRw, dx, dy);
        exclusiveLockFileIcon = new BadgedIcon(fileImage, eRw, dx, dy);
    }

    private final class PathRenderer extends DefaultTableCellRenderer
    {
        private Font normalFont;
        private Font italicFont;

        public PathRenderer()
        {
            // The icons are static; a null dirIcon means they have not been loaded yet, so the
            // first renderer created loads them.
            if (dirIcon == null)
            {
                initIcons();
            }

            setIconTextGap(2);
            setHorizontalTextPosition(TRAILING);
        }

        public Component getTableCellRendererComponent(
            JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
        {
            super.getTableCellRendererComponent(
                table, value, isSelected, hasFocus, row, column);          

            // The renderer is shared by all columns, so size and date cells undo the icon, font
            // and enabled state a name cell may have set, and align their text to the trailing
            // edge.
            if (column > 0)
            {
                setHorizontalAlignment(TRAILING);
                setIcon(null);
                setFont(normalFont);
                setEnabled(true);
            }
            else
            {
                setHorizontalAlignment(LEADING);

                PathTableModel model = (PathTableModel) table.getModel();
                PropertyList propertyList = model.getPropertyList(row);

                Icon icon;
                // The icon follows the entry's kind and getLock: no lock gives the plain icon, a
                // shared lock the shared badge, any other lock the exclusive badge.
                if (propertyList.isDirectory())
                {
                    Lock lock = propertyList.getLock();
                    if (lock == null)
                    {
                        icon = dirIcon;
                    }
                    else if (lock.isShared())
                    {
                        icon = sharedLockDirIcon;
                    }
                    else
                    {
                        icon = exclusiveLockDirIcon;
                    }
                }
                else
                {
                    Lock lock = propertyList.getLock();
                    if (lock == null)
                    {
                        icon = fileIcon;
                    }
                    else if (lock.isShared())
                    {
                        icon = sharedLockFileIcon;
                    }
                    else
                    {
                        icon = exclusiveLockFileIcon;
                    }
                }
                setIcon(icon);

                // Fonts are derived lazily from the font the super call has just set, and the
                // italic one keeps its family and size.
                if (normalFont == null)
                {
                    normalFont = getFont();
                    italicFont = new Font(
                        normalFont.getFamily(), Font.ITALIC,
                        normalFont.getSize());
                }

                Drive drive = model.getDrive();

                // A copied entry is drawn in italics and a cut entry is drawn disabled, so the
                // user sees what the next paste will act on.
                if (fileClipboard.isCopied(drive, propertyList))
                {
                    setFont(italicFont);
                }
                else
                {
                    setFont(normalFont);
                }

                setEnabled(!fileClipboard.isCut(drive, propertyList));
            }

            return this;
        }            
    }
}
