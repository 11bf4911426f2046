/*
 * Shows a modal Swing dialog for browsing the directories that a DirectoryLister supplies, and
 * returns the absolute path of the chosen file or directory, or null on cancel. Each of the four
 * public select methods sets the dirMode and saveMode flags and then calls doSelect. doSelect
 * resets the widgets, queues the first listing, and blocks in setVisible until ok or cancel hides
 * the dialog. The nested DirectoryModel holds the lister, the current directory and the filter,
 * and relists on every change. Its table events drive tableChanged, which rebuilds the ancestor
 * combo. ok checks the typed name against the full, unfiltered listing before storing the path in
 * selected.
 */
package com.obdelio.xmleditapp.urlchooser;

import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.dialog.DialogUtil;
import com.obdelio.xmledit.dialog.PlaceholderIcon;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.util.URLPathUtil;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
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
 * The dialog is its own listener for every button, combo and menu item, dispatching on action
 * command strings in actionPerformed. It also receives table clicks, row selection changes and
 * table model changes.
 */
public class FileChooserDialog extends JDialog
    implements ActionListener, MouseListener, ListSelectionListener,
               TableModelListener {
    /**
     * Opens modal with an empty title, which initialize replaces. The owner is kept so doSelect
     * can centre the dialog on it.
     */
    public FileChooserDialog(Dialog owner) {
        super(owner, "", true);

        this.owner = owner;

        initialize();
    }

    public FileChooserDialog(Frame owner) {
        super(owner, "", true);

        this.owner = owner;

        initialize();
    }

    /**
     * Builds four rows in the content pane: the look-in label, ancestor combo and parent button;
     * the file table; the name and filter panel; and the OK/Cancel panel. The title comes from the
     * browse tooltip text with a trailing "..." removed, so "Browse..." becomes "Browse".
     */
    private void initialize() {
        String msg;

        msg = Msg.msg("browseToolTip");

        if (msg.endsWith("...")) {
            msg = msg.substring(0, msg.length() - 3);
        }

        setTitle(msg);

        // Closing the window from its frame counts as cancel, so selected is reset to null.
        addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent event) {
                    cancel();
                }
            });

        // The glass pane is prepared here so that waitCursor only has to toggle its visibility.
        initGlassPane();

        JPanel contentPane = (JPanel) getContentPane();

        contentPane.setLayout(new GridBagLayout());

        // Escape delivers the "cancel" command to actionPerformed while focus is anywhere inside
        // the dialog.
        contentPane.registerKeyboardAction
            (this, "cancel",
             KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
             JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // One constraints object is mutated step by step and reused for each add, so order
        // matters. For example, insets.right set for the parent button still applies to every
        // later row.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets.top = 5;
        constraints.insets.left = 5;
        constraints.anchor = GridBagConstraints.WEST;

        //--

        msg = Msg.msg("lookIn");

        JLabel label = new JLabel(DialogUtil.buttonLabel(msg));
        DialogUtil.setDisplayedMnemonic(label, msg);

        constraints.gridx = 0;
        constraints.gridy = 0;
        contentPane.add(label, constraints);

        //--

        ancestorCombo = new JComboBox<>();
        ancestorCombo.setActionCommand("ancestor");
        ancestorCombo.addActionListener(this);

        constraints.gridx++;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        contentPane.add(ancestorCombo, constraints);
        label.setLabelFor(ancestorCombo);

        //--

        parentButton = new JButton
            (new ImageIcon(FileChooserDialog.class.getResource("parentdir.gif")));
        DialogUtil.setIconic(parentButton);

        parentButton.setToolTipText(Msg.msg("parentToolTip"));

        parentButton.setActionCommand("parent");
        parentButton.addActionListener(this);

        constraints.gridx++;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0;
        constraints.insets.right = 5;
        contentPane.add(parentButton, constraints);

        //--

        JScrollPane sp = createTable();

        // The table spans all three columns and takes all extra vertical space, because it is the
        // only row with weighty 1.
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.gridwidth = 3;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        contentPane.add(sp, constraints);

        //--

        JPanel namePanel = new JPanel(new GridBagLayout());

        // insets.bottom is set here and is never reset, so the button row below also gets the 5 px
        // bottom gap.
        constraints.gridy++;
        constraints.insets.bottom = 5;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weighty = 0.0;
        contentPane.add(namePanel, constraints);

        //--

        JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 10, 0));

        // gridwidth is still 3 from the table row, so the EAST anchor pushes the buttons to the
        // right edge of the whole dialog.
        constraints.gridy++;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        contentPane.add(buttonPanel, constraints);

        //--
        {
            // Fresh constraints for the inner name panel, so that the outer gridwidth and insets
            // do not leak into it.
            constraints = new GridBagConstraints();
            constraints.anchor = GridBagConstraints.WEST;

            constraints.gridx = 0;
            constraints.gridy = 0;

            msg = Msg.msg("fileName");
            nameLabel = new JLabel(DialogUtil.buttonLabel(msg));
            DialogUtil.setDisplayedMnemonic(nameLabel, msg);
            namePanel.add(nameLabel, constraints);

            nameField = new JTextField(30);

            constraints.gridx++;
            constraints.insets.top = 5;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            constraints.insets.left = 5;
            namePanel.add(nameField, constraints);

            nameLabel.setLabelFor(nameField);

            //--

            msg = Msg.msg("filesOfType");
            label = new JLabel(DialogUtil.buttonLabel(msg));
            DialogUtil.setDisplayedMnemonic(label, msg);

            constraints.gridx = 0;
            constraints.gridy++;
            constraints.fill = GridBagConstraints.NONE;
            constraints.weightx = 0.0;
            constraints.insets.left = 0;
            namePanel.add(label, constraints);

            filterCombo = new JComboBox<>();
            filterCombo.setActionCommand("filter");
            filterCombo.addActionListener(this);

            constraints.gridx++;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            constraints.insets.left = 5;
            namePanel.add(filterCombo, constraints);

            label.setLabelFor(filterCombo);
        }

        //--

        msg = Msg.msg("ok");
        okButton = new JButton(DialogUtil.buttonLabel(msg));
        DialogUtil.setMnemonic(okButton, msg);

        okButton.setActionCommand("ok");
        okButton.addActionListener(this);
        buttonPanel.add(okButton);

        //--

        msg = Msg.msg("cancel");
        JButton cancelButton = new JButton(DialogUtil.buttonLabel(msg));
        DialogUtil.setMnemonic(cancelButton, msg);

        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        buttonPanel.add(cancelButton);

        //--

        pack();
        setResizable(true);
    }

    /**
     * While the glass pane is visible it shows a wait cursor. Adding mouse listeners, even empty
     * ones, makes it the target of mouse events, so clicks do not reach the widgets beneath it.
     */
    private void initGlassPane() {
        Component glassPane = getGlassPane();
        glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        glassPane.addMouseListener(new MouseAdapter() {
            });
        glassPane.addMouseMotionListener(new MouseMotionAdapter() {
            });
        glassPane.addKeyListener(new KeyAdapter() {
            });
    }

    /**
     * Only toggles glass pane visibility. Every caller pairs true and false in try/finally, so the
     * pane is hidden again even if the listing throws.
     */
    private void waitCursor(boolean wait) {
        Component glassPane = getGlassPane();

        if (wait) {
            if (!glassPane.isVisible()) {
                glassPane.setVisible(true);
            }
        } else {
            if (glassPane.isVisible()) {
                glassPane.setVisible(false);
            }
        }
    }

    /**
     * Creates the model before the table, so the three columns exist when their headers, widths
     * and renderer are set. Each column width is the larger of the header text plus 5 px and a
     * character-based minimum; the name column, for example, gets at least 30 'x' widths plus 15
     * px.
     */
    private JScrollPane createTable() {
        model = new DirectoryModel();
        model.addTableModelListener(this);

        table = new FileTable(model);
        table.setRowSelectionAllowed(true); // i.e. rows but not columns
        table.setColumnSelectionAllowed(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        table.setShowGrid(false);

        table.getSelectionModel().addListSelectionListener(this);
        table.addMouseListener(this);

        TableColumnModel columnModel = table.getColumnModel();
        TableColumn column;
        int nameWidth;
        int sizeWidth;
        int dateWidth;
        FontMetrics fm = table.getFontMetrics(table.getFont());
        String msg;

        column = columnModel.getColumn(0);
        msg = Msg.msg("name");
        column.setHeaderValue(msg);
        nameWidth = Math.max(fm.stringWidth(msg) + 5, 15 + 30*fm.charWidth('x'));
        column.setPreferredWidth(nameWidth);
        column.setCellRenderer(new FileNameRenderer());

        column = columnModel.getColumn(1);
        msg = Msg.msg("size");
        column.setHeaderValue(msg);
        sizeWidth = Math.max(fm.stringWidth(msg) + 5, 10*fm.charWidth('0'));
        column.setPreferredWidth(sizeWidth);

        column = columnModel.getColumn(2);
        msg = Msg.msg("lastModified");
        column.setHeaderValue(msg);
        dateWidth = Math.max(fm.stringWidth(msg) + 5, 18*fm.charWidth('x'));
        column.setPreferredWidth(dateWidth);

        //--

        JScrollPane sp = new JScrollPane(table);

        // Preferred viewport width is the three column widths plus 2 px for each of the four
        // borders and gaps. Height fits 10 rows: with a font height of 15 this is 10*(15+2)+2 =
        // 172 px.
        int width =
            2 +
            nameWidth +
            2 +
            sizeWidth +
            2 +
            dateWidth +
            2;
        int height = 10*(fm.getHeight() + 2) + 2;

        sp.setPreferredSize(new Dimension(width, height));

        return sp;
    }

    //---------------------------------------------------------------------------
    // Main entry points
    //---------------------------------------------------------------------------

    public String selectOpenFile(DirectoryLister lister,
                                 FileFilter[] fileFilters,
                                 FileFilter defaultFileFilter) {
        // The two flags select one of the four validation cases in ok and decide how valueChanged
        // fills the name field.
        dirMode = false;
        saveMode = false;
        return doSelect(lister, fileFilters, defaultFileFilter);
    }

    public String selectSaveFile(DirectoryLister lister,
                                 FileFilter[] fileFilters,
                                 FileFilter defaultFileFilter) {
        dirMode = false;
        saveMode = true;
        return doSelect(lister, fileFilters, defaultFileFilter);
    }

    /**
     * Directory modes pass no filters, so the filter combo holds only the NoFileFilter entry and
     * doSelect disables it.
     */
    public String selectOpenDirectory(DirectoryLister lister) {
        dirMode = true;
        saveMode = false;
        return doSelect(lister, null, null);
    }

    public String selectSaveDirectory(DirectoryLister lister) {
        dirMode = true;
        saveMode = true;
        return doSelect(lister, null, null);
    }

    /**
     * Resets the dialog for a new selection. The local variable named model shadows the field,
     * which is why the table model below is reached through this.model and
     * FileChooserDialog.this.model.
     */
    private String doSelect(final DirectoryLister lister,
                            FileFilter[] fileFilters,
                            FileFilter defaultFileFilter) {
        String msg = (dirMode ? Msg.msg("dirName") : Msg.msg("fileName"));
        nameLabel.setText(DialogUtil.buttonLabel(msg));
        DialogUtil.setDisplayedMnemonic(nameLabel, msg);

        // Dropping the lister empties the table, so rows from a previous call are not shown while
        // the new listing loads. setFilter then relists against a null lister, which yields no
        // rows.
        model.setLister(null);
        model.setFilter(defaultFileFilter);

        // Filter choices always start with NoFileFilter, followed by the caller's filters in
        // order. The default is selected before the model is installed in the combo.
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        model.addElement(new NoFileFilter());

        if (fileFilters != null && fileFilters.length > 0) {
            for (int i = 0; i < fileFilters.length; i++) {
                model.addElement(fileFilters[i]);
            }
        }

        if (defaultFileFilter != null) {
            model.setSelectedItem(defaultFileFilter);
        }

        filterCombo.setModel(model);
        filterCombo.setEnabled(!dirMode);

        nameField.setText("");

        // Enter fires OK, which also lets Enter step into a selected directory (see ok).
        getRootPane().setDefaultButton(okButton);

        pack();
        setLocationRelativeTo(owner);

        //--

        nameField.requestFocus();

        //--

        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    waitCursor(true);

                    try {
                        FileChooserDialog.this.model.setLister(lister);
                    } finally {
                        waitCursor(false);
                    }
                }
            });

        //--

        setVisible(true);

        // Clears the lister after the dialog closes, so the model keeps no listing between calls.
        this.model.setLister(null);

        // ok sets this to an absolute path, and cancel sets it to null.
        return selected;
    }

    //---------------------------------------------------------------------------
    // Directory listing
    //---------------------------------------------------------------------------

    public void tableChanged(TableModelEvent event) {
        ensureRowIsVisible(0);

        //--

        String dir = model.getDirectory();

        DefaultComboBoxModel model = new DefaultComboBoxModel();

        String adir = dir;

        while (adir != null) {
            model.addElement(adir);
            adir = URLPathUtil.parent(adir);
        }

        ancestorCombo.setModel(model);
        ancestorCombo.setEnabled(model.getSize() > 0);

        parentButton.setEnabled(!(dir == null || dir.equals("/")));
    }

    // Scrolls the table so that the given row is visible.
    private void ensureRowIsVisible(int row) {
        // A zero width or height, as for a row outside an empty table, is raised to 1 so that
        // scrollRectToVisible still scrolls.
        Rectangle r = table.getCellRect(row, 0, true);

        if (r.width <= 0) {
            r.width = 1;
        }

        if (r.height <= 0) {
            r.height = 1;
        }

        table.scrollRectToVisible(r);
    }

    /**
     * The name field follows the selection only for entries of the kind being chosen. In file
     * mode, selecting a directory clears the field, which lets ok step into that directory instead
     * of rejecting an empty name.
     */
    public void valueChanged(ListSelectionEvent event) {
        FileInfo fileInfo = getSelectedFileInfo();

        if (fileInfo == null) {
            return;
        }

        if (dirMode) {
            if (fileInfo.isDirectory) {
                nameField.setText(fileInfo.name);
            } else {
                nameField.setText("");
            }
        } else {
            if (fileInfo.isDirectory) {
                nameField.setText("");
            } else {
                nameField.setText(fileInfo.name);
            }
        }
    }

    private FileInfo getSelectedFileInfo() {
        int row = table.getSelectedRow();

        // getSelectedRow returns -1 when nothing is selected, which maps to null.
        if (row < 0) {
            return null;
        } else {
            return model.getFileInfo(row);
        }
    }

    //--

    public void mouseClicked(MouseEvent event) {
        // Double-clicking a directory enters it. Double-clicking a file in file mode runs ok with
        // the name that valueChanged already put in the field on the first click. In directory
        // mode, double-clicking a file does nothing.
        if (event.getClickCount() == 2) { // double-click
            FileInfo fileInfo = getSelectedFileInfo();

            if (fileInfo == null) {
                return;
            }

            if (fileInfo.isDirectory) {
                setDirectory(absolutePath(fileInfo.name));
            } else {
                if (!dirMode) {
                    ok();
                }
            }
        }
    }

    // Given [name], return its absolute path, i.e. combine it
    // with the directory currently being listed.
    private String absolutePath(String name) {
        // Returns null when no directory is listed. A slash is inserted only when missing, so
        // "/docs" plus "a.xml" gives "/docs/a.xml" and "/" plus "a.xml" gives "/a.xml".
        String dir = model.getDirectory();

        if (dir == null) {
            return null;
        }

        StringBuffer buf = new StringBuffer();
        buf.append(dir);

        if (!dir.endsWith("/")) {
            buf.append('/');
        }

        buf.append(name);

        return buf.toString();
    }

    //--

    public void mousePressed(MouseEvent event) {
        showDeleteMenu(event);
    }

    public void mouseReleased(MouseEvent event) {
        showDeleteMenu(event);
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }

    /**
     * The right-clicked row is selected first, because deleteFile acts on the selected row rather
     * than on the click point. The menu is built once, on first use. Its single item is enabled
     * only when a row was hit and that entry has no lock owner.
     */
    private void showDeleteMenu(MouseEvent event) {
        if (event.isPopupTrigger()) { // e.g. right-click
            Point p = event.getPoint();

            int row = table.rowAtPoint(p);
            if (row >= 0) {
                if (table.getSelectedRow() != row) {
                    table.changeSelection(row, 0, false, false);
                }
            }

            FileInfo fileInfo = (row >= 0 ? model.getFileInfo(row) : null);

            //--

            if (deleteMenu == null) {
                deleteMenu = new JPopupMenu();

                JMenuItem item = deleteMenu.add(Msg.msg("delete"));
                item.addActionListener(this);
                item.setActionCommand("deleteFile");
            }

            //--

            boolean enabled = (fileInfo != null && fileInfo.lockOwner == null);

            JMenuItem item = (JMenuItem) deleteMenu.getComponent(0);
            item.setEnabled(enabled);

            //--

            deleteMenu.show(table, p.x, p.y);
        }
    }

    //--

    public void actionPerformed(ActionEvent event) {
        // Command strings must match those set in initialize and showDeleteMenu; an unmatched
        // command is ignored.
        String command = event.getActionCommand();

        if (command.equals("ok")) {
            ok();
        } else if (command.equals("cancel")) {
            cancel();
        } else if (command.equals("ancestor")) {
            ancestor();
        } else if (command.equals("parent")) {
            parent();
        } else if (command.equals("filter")) {
            filter();
        } else if (command.equals("deleteFile")) {
            deleteFile();
        }
    }

    /**
     * Only directories ask for confirmation; files are deleted at once. A failed delete shows an
     * error, but the listing is refreshed either way. Afterwards the old row index is scrolled
     * into view, and after the refresh that index may hold the next entry or lie past the end.
     */
    private void deleteFile() {
        int row = table.getSelectedRow();

        if (row >= 0) {
            FileInfo fileInfo = model.getFileInfo(row);

            if (fileInfo.isDirectory) {
                String msg = Msg.msg("confirmDeleteDir", fileInfo.name);
                int opt = JOptionPane.showConfirmDialog(this, msg,
                                                        Msg.msg("confirm"),
                                                        JOptionPane.OK_CANCEL_OPTION);

                if (opt != JOptionPane.OK_OPTION) {
                    return;
                }
            }

            String path = absolutePath(fileInfo.name);

            try {
                model.getLister().delete(path);
            } catch (Exception e) {
                String msg = Msg.msg("cannotDeleteFile", fileInfo.name,
                                     MiscUtil.reason(e));

                CommonDialog.showError(this, msg);
            }

            model.update();

            nameField.setText("");

            ensureRowIsVisible(row);
        }
    }

    /**
     * The selected item is null when the combo is empty, as when no directory is listed.
     */
    private void ancestor() {
        String dir = (String) ancestorCombo.getSelectedItem();

        if (dir == null) {
            return;
        }

        setDirectory(dir);
    }

    /**
     * Uses the same guards that disable the parent button in tableChanged.
     */
    private void parent() {
        String dir = model.getDirectory();

        if (dir == null || dir.equals("/")) {
            return;
        }

        dir = URLPathUtil.parent(dir);
        setDirectory(dir);
    }

    /**
     * Listing runs synchronously on the event thread, with the wait cursor shown only for the
     * duration of the model call.
     */
    private void setDirectory(final String directory) {
        waitCursor(true);

        try {
            model.setDirectory(directory);
        } finally {
            waitCursor(false);
        }
    }

    /**
     * The model derives the name suffix from the chosen filter and relists.
     */
    private void filter() {
        final FileFilter filter = (FileFilter) filterCombo.getSelectedItem();

        if (filter == null) {
            return;
        }

        waitCursor(true);

        try {
            model.setFilter(filter);
        } finally {
            waitCursor(false);
        }
    }

    /**
     * In file mode, an empty name with a directory selected enters that directory instead of
     * failing, so Enter on a directory row navigates. Trimming happens only after that check, so a
     * name made of blanks is rejected as empty.
     */
    private void ok() {
        // See mouseClicked

        String fileName = nameField.getText();

        if (fileName.length() == 0 && !dirMode) {
            FileInfo fileInfo = getSelectedFileInfo();

            if (fileInfo != null && fileInfo.isDirectory) {
                setDirectory(absolutePath(fileInfo.name));
                return;
            }
        }

        //--

        fileName = fileName.trim();

        if (fileName.length() == 0) {
            DialogUtil.badField(nameField);
            return;
        }

        //--

        FileInfo fileInfo = model.getFileInfo(fileName);
        boolean ok;

        // Save modes accept a missing name as new; open modes require an existing entry; and the
        // entry kind must match the mode. For example, saving a file as an absent "new.xml"
        // passes, while opening a directory named "x.xml" that is a file fails.
        if (dirMode) { // i.e. selection of a directory
            if (saveMode) { // i.e. may be the name of a new directory
                ok = (fileInfo == null || fileInfo.isDirectory);
            } else {
                ok = (fileInfo != null && fileInfo.isDirectory);
            }
        } else { // i.e. selection of a file
            if (saveMode) { // i.e. may be the name of a new file
                ok = (fileInfo == null || !fileInfo.isDirectory);
            } else {
                ok = (fileInfo != null && !fileInfo.isDirectory);
            }
        }

        if (!ok) {
            DialogUtil.badField(nameField);
            return;
        }

        //--

        selected = absolutePath(fileName);

        //--

        setVisible(false);
        dispose();
    }

    /**
     * Reached from the window close button, Escape and the Cancel button; each path clears
     * selected before hiding.
     */
    final void cancel() {
        selected = null;

        setVisible(false);
        dispose();
    }

    //---------------------------------------------------------------------------

    public static final class FileNameRenderer
        extends DefaultTableCellRenderer {

        public FileNameRenderer() {
            setIconTextGap(2);
            setHorizontalTextPosition(SwingConstants.TRAILING);
        }

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row, int column) {
            super.getTableCellRendererComponent
                (table, value, isSelected, hasFocus, row, column);

            DirectoryModel model =
                (DirectoryModel) table.getModel();

            FileInfo fileInfo = model.getFileInfo(row);
            Icon icon;

            if (fileInfo.isDirectory) {
                if (fileInfo.lockOwner == null) {
                    icon = dirIcon;
                } else {
                    icon = lockedDirIcon;
                }
            } else {
                if (fileInfo.lockOwner == null) {
                    icon = fileIcon;
                } else {
                    icon = lockedFileIcon;
                }
            }

            setIcon(icon);

            return this;
        }

        /**
         * Each renderer instance loads its own icons. The file icon is a placeholder sized like
         * the directory icon, so file names line up with directory names.
         */
        public ImageIcon dirIcon =
            new ImageIcon(FileChooserDialog.class.getResource("dir.gif"));
        public Icon fileIcon =
            new PlaceholderIcon(dirIcon.getIconWidth(), dirIcon.getIconHeight());

        public ImageIcon lockedDirIcon =
            new ImageIcon(FileChooserDialog.class.getResource("lockeddir.gif"));
        public ImageIcon lockedFileIcon =
            new ImageIcon(FileChooserDialog.class.getResource("lockedfile.gif"));
    }

    //---------------------------------------------------------------------------

    private static final class FileTable extends JTable {
        public FileTable(DirectoryModel model) {
            super(model);
        }

        public String getToolTipText(MouseEvent event) {
            // Only the icon area at the left of a row shows the
            // lock owner as a tool tip.
            Point p = event.getPoint();

            if (p.x > 20) {
                return null;
            }

            int row = rowAtPoint(p);

            if (row < 0) {
                return null;
            }

            DirectoryModel model =
                (DirectoryModel) getModel();

            FileInfo fileInfo = model.getFileInfo(row);

            if (fileInfo.lockOwner == null) {
                return null;
            } else {
                if (fileInfo.lockOwner.indexOf('\n') >= 0) {
                    return ("<html>" +
                            StringUtil.replaceAll(fileInfo.lockOwner,
                                                  "\n", "<br>"));
                } else {
                    return fileInfo.lockOwner;
                }
            }
        }
    }

    //---------------------------------------------------------------------------

    private static final class DirectoryModel
        extends AbstractTableModel {

        public DirectoryModel() {
        }

        //--

        public void setLister(DirectoryLister lister) {
            this.lister = lister;

            if (lister != null) {
                curDir = lister.getInitialDir();
            } else {
                curDir = null;
            }

            update();
        }

        public DirectoryLister getLister() {
            return lister;
        }

        public void setDirectory(String directory) {
            this.curDir = directory;
            update();
        }

        public String getDirectory() {
            return curDir;
        }

        /**
         * Only a FileFilterImpl yields a suffix to match against; null or any other filter leaves
         * the suffix null, and then every entry is shown.
         */
        public void setFilter(FileFilter filter) {
            this.filter = filter;

            if (filter == null || !(filter instanceof FileFilterImpl)) {
                fileNameSuffix = null;
            } else {
                fileNameSuffix = ((FileFilterImpl) filter).getFileNameSuffix();
            }

            update();
        }

        public FileFilter getFilter() {
            return filter;
        }

        /**
         * A null result from the lister is treated as empty. Directories always pass the suffix
         * test, and file names are lower-cased before it, so "A.XML" matches ".xml". When nothing
         * is filtered, the sort runs on the allFiles array itself. fireTableDataChanged leads to
         * the dialog's tableChanged.
         */
        public void update() {
            if (lister != null && curDir != null) {
                allFiles = lister.list(curDir);

                if (allFiles == null) {
                    allFiles = NO_FILES;
                }

                //--

                displayedFiles = allFiles;

                if (fileNameSuffix != null) {
                    if (displayedFiles.length > 0) {
                        ArrayList list = new ArrayList();

                        for (int i = 0; i < displayedFiles.length; ++i) {
                            FileInfo fileInfo = displayedFiles[i];

                            if (fileInfo.isDirectory ||
                                fileInfo.name.toLowerCase().endsWith(fileNameSuffix)) {
                                list.add(fileInfo);
                            }
                        }

                        displayedFiles = new FileInfo[list.size()];
                        list.toArray(displayedFiles);
                    }
                }

                //--

                if (displayedFiles.length > 1) {
                    Arrays.sort(displayedFiles, new FileInfoComparator());
                }
            } else {
                allFiles = NO_FILES;
                displayedFiles = NO_FILES;
            }

            fireTableDataChanged();
        }

        /**
         * Indexes the displayed rows, so row must be in range for the current listing.
         */
        public FileInfo getFileInfo(int row) {
            return displayedFiles[row];
        }

        /**
         * Exact, case-sensitive match; returns the first match, or null when there is none or
         * nothing is listed.
         */
        public FileInfo getFileInfo(String fileName) {
            // Get FileInfo, even if filtered-out.
            for (int i = 0; i < allFiles.length; ++i) {
                FileInfo fileInfo = allFiles[i];

                if (fileInfo.name.equals(fileName)) {
                    return fileInfo;
                }
            }

            return null;
        }

        //--
        // Interface TableModel

        public int getColumnCount() {
            return 3;
        }

        public int getRowCount() {
            return displayedFiles.length;
        }

        /**
         * Any column other than 1 or 2 falls back to the name. Dates use a new short date-time
         * formatter in the default locale on each call.
         */
        public Object getValueAt(int row, int column) {
            FileInfo fileInfo = displayedFiles[row];

            switch (column) {
            default:
            case 0:
                return fileInfo.name;

            case 1:
                return new Long(fileInfo.length);

            case 2:
                return (DateFormat
                    .getDateTimeInstance(DateFormat.SHORT,
                                         DateFormat.SHORT)
                    .format(new Date(fileInfo.lastModified)));
            }
        }

        //--

        private DirectoryLister lister;
        private String curDir;

        private FileInfo[] allFiles = NO_FILES;
        private FileInfo[] displayedFiles = NO_FILES;
        private FileFilter filter;
        private String fileNameSuffix;

        private static final FileInfo[] NO_FILES = new FileInfo[0];
    }

    /**
     * Directories sort before files, then entries sort by String.compareTo, which is
     * case-sensitive. Only the sign of MIN_VALUE and MAX_VALUE matters. For example, directory "z"
     * comes before file "a", and "B.xml" before "a.xml".
     */
    private static final class FileInfoComparator
        implements Comparator {

        public int compare(Object o1, Object o2) {
            FileInfo fileInfo1 = (FileInfo) o1;
            FileInfo fileInfo2 = (FileInfo) o2;

            if (fileInfo1.isDirectory != fileInfo2.isDirectory) {
                return (fileInfo1.isDirectory ?
                        Integer.MIN_VALUE : Integer.MAX_VALUE);
            } else {
                return fileInfo1.name.compareTo(fileInfo2.name);
            }
        }
    }

    //---------------------------------------------------------------------------

    private Window owner;

    private JComboBox ancestorCombo;
    private JButton parentButton;

    private DirectoryModel model;
    private JTable table;
    private JLabel nameLabel;
    private JTextField nameField;
    private JComboBox filterCombo;
    private JButton okButton;

    /**
     * Created lazily by showDeleteMenu on the first popup trigger.
     */
    private JPopupMenu deleteMenu = null;

    /**
     * Both flags are set by the public select methods before doSelect runs.
     */
    private boolean dirMode = false;
    private boolean saveMode = false;

    /**
     * The dialog's result, read by doSelect after setVisible returns.
     */
    private String selected = null;
}
