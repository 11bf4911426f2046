/*
 * Modal Swing dialog that lets the user pick an absolute path for an existing or new file or
 * directory, with listings read through a DirectoryLister. Each public select method sets the two
 * mode flags and calls doSelect. doSelect resets the form, fills the filter combo, and queues the
 * first listing. It then blocks in setVisible until ok or cancel hides the dialog, and returns the
 * stored result. A private DirectoryModel holds the lister, current directory and filter, and
 * re-lists after each change. Its change events make tableChanged rebuild the ancestor combo and
 * parent button. The action commands set below match the names of the public no-argument handler
 * methods.
 */
package com.obdelio.xmleditapp.urlchooser;

import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.guiutil.DialogBase;
import com.obdelio.xmledit.guiutil.DialogUtil;
import com.obdelio.xmledit.guiutil.FilterByExtension;
import com.obdelio.xmledit.guiutil.PlaceholderIcon;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.util.URLPathUtil;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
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
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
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
 * File chooser dialog.
 */
public class FileChooserDialog extends DialogBase
implements MouseListener, ListSelectionListener, TableModelListener
{
    // State
    
    private JComboBox ancestorCombo;
    /**
     * Enabled by tableChanged only while a directory other than "/" is shown, matching the guard
     * in parent().
     */
    private JButton parentButton;
 
    /**
     * Single source of the listed rows and of the current directory; every change to it fires a
     * table event handled by tableChanged.
     */
    private DirectoryModel model;
    private JTable table;
    /**
     * Built on the first popup trigger and then reused; its only item, at index 0, is enabled or
     * disabled for each popup.
     */
    private JPopupMenu deleteMenu = null;
    
    private JLabel nameLabel;
    private JTextField nameField;
    private JComboBox filterCombo;

    /**
     * The two flags are set by each select method before doSelect. Together they choose the name
     * label, whether the filter combo is enabled, and which names ok() accepts.
     */
    private boolean dirMode = false;
    private boolean saveMode = false;

    /**
     * Result or null.
     */
    private String selected = null;

    public FileChooserDialog(Dialog dialogAnchor)
    {
        // The title is left empty here because initialize sets it from a message.
        super(dialogAnchor, "", true);
        initialize(dialogAnchor);
    }

    public FileChooserDialog(Component dialogAnchor)
    {
        super(dialogAnchor, "", true);
        initialize(dialogAnchor);
    }
    
    protected void initialize(Component anchor)
    {
        super.initialize(anchor, 146);

        String title = Msg.msg("browseToolTip");
        // Drops a trailing ellipsis from the tooltip text, so a message "Browse..." gives the
        // title "Browse".
        if(title.endsWith("..."))
            title = title.substring(0, title.length() - 3);
        setTitle(title);
        
        // The glass pane is configured once here; waitCursor later only toggles its visibility.
        initGlassPane();
    }

    /**
     * Builds a three-row grid: the look-in row, the table spanning all three columns, and a nested
     * panel with the name field and the filter combo. The constraints object gb is reused, so
     * values set for one cell carry into later ones unless reset.
     */
    protected Component createForm()
    {
        JPanel form = new JPanel(new GridBagLayout());

        GridBagConstraints gb = new GridBagConstraints();
	gb.insets.top = 5;
	gb.insets.left = 5;	
	gb.anchor = GridBagConstraints.WEST;

        String buttonLabel;
	
	// "Look In:" ancestorCombo parentButton
	
	buttonLabel = Msg.msg("lookIn");
        JLabel dummyLabel = new JLabel(DialogUtil.buttonLabel(buttonLabel));
	// The label's text and mnemonic come from the same message; together with setLabelFor, the
	// mnemonic moves focus to the combo.
	DialogUtil.setDisplayedMnemonic(dummyLabel, buttonLabel);
	gb.gridx = 0;
	gb.gridy = 0;	
	form.add(dummyLabel, gb);

	ancestorCombo = new JComboBox();
	ancestorCombo.setActionCommand("ancestor");
	ancestorCombo.addActionListener(this);
	gb.gridx++;
	gb.fill = GridBagConstraints.HORIZONTAL;
	gb.weightx = 1.0;
	form.add(ancestorCombo, gb);

	dummyLabel.setLabelFor(ancestorCombo);

	Icon icon = new ImageIcon(
	    FileChooserDialog.class.getResource("parentdir.gif"));
	parentButton = new JButton(icon);
	DialogUtil.setIconic(parentButton);
	parentButton.setToolTipText(Msg.msg("parentToolTip"));
	parentButton.setActionCommand("parent");
	parentButton.addActionListener(this);
	gb.gridx++;
	gb.fill = GridBagConstraints.NONE;
	gb.weightx = 0.0;
	// This right inset stays on gb for the table row and the field row, so they keep the same
	// right margin as the parent button.
	gb.insets.right = 5;
	form.add(parentButton, gb);

	// Directory table
		
	JScrollPane scrollPane = createTable();
	gb.gridx = 0;
	gb.gridy++;
	// Spanning three columns puts the table under the label, the combo and the button; weighty 1
	// gives it all extra height when the dialog grows.
	gb.gridwidth = 3;
	gb.fill = GridBagConstraints.BOTH;
	gb.weightx = 1.0;
	gb.weighty = 1.0;
	form.add(scrollPane, gb);

	// File Name + "Files of Type"

	JPanel fields = new JPanel(new GridBagLayout());
	gb.gridy++;
	gb.insets.bottom = 5;
	gb.fill = GridBagConstraints.HORIZONTAL;
	// Weighty goes back to 0 so the field panel keeps its preferred height and the table alone
	// stretches.
	gb.weighty = 0.0;	
	form.add(fields, gb);

	GridBagConstraints gb2 = new GridBagConstraints();
	gb2.anchor = GridBagConstraints.WEST;

	buttonLabel = Msg.msg("fileName");
	nameLabel = new JLabel(DialogUtil.buttonLabel(buttonLabel));
	DialogUtil.setDisplayedMnemonic(nameLabel, buttonLabel);
	gb2.gridx = 0;
	gb2.gridy = 0;
	fields.add(nameLabel, gb2);

	nameField = new JTextField(30);
	gb2.gridx++;
	gb2.insets.top = 5;
	gb2.fill = GridBagConstraints.HORIZONTAL;
	gb2.weightx = 1.0;
	gb2.insets.left = 5;
	fields.add(nameField, gb2);

	nameLabel.setLabelFor(nameField);

	buttonLabel = Msg.msg("filesOfType");
        JLabel filesOfTypeLabel =
	    new JLabel(DialogUtil.buttonLabel(buttonLabel));
	DialogUtil.setDisplayedMnemonic(filesOfTypeLabel, buttonLabel);
	gb2.gridx = 0;
	gb2.gridy++;
	gb2.fill = GridBagConstraints.NONE;
	gb2.weightx = 0.0;
	// The left inset is reset to 0 so both labels line up at the panel edge; the top inset of 5
	// set for the name field still applies to this row.
	gb2.insets.left = 0;
	fields.add(filesOfTypeLabel, gb2);

	filterCombo = new JComboBox();
	filterCombo.setActionCommand("filter");
	filterCombo.addActionListener(this);	    
	gb2.gridx++;
	gb2.fill = GridBagConstraints.HORIZONTAL;
	gb2.weightx = 1.0;
	gb2.insets.left = 5;
	fields.add(filterCombo, gb2);

	filesOfTypeLabel.setLabelFor(filterCombo);
	
	return form;
    }

    private void initGlassPane()
    {
	Component glassPane = getGlassPane();
	glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	// The empty adapters make the glass pane a mouse target. While it is visible, mouse events
	// stop there instead of reaching the dialog's components, and the wait cursor shows.
	glassPane.addMouseListener(new MouseAdapter() {});
	glassPane.addMouseMotionListener(new MouseMotionAdapter() {});
	glassPane.addKeyListener(new KeyAdapter() {});
    }

    /**
     * Changes visibility only when the state differs; callers pair true and false around slow
     * listing work in try/finally.
     */
    private void waitCursor(boolean enabled)
    {
	Component glassPane = getGlassPane();
	if(enabled && !glassPane.isVisible())
	    glassPane.setVisible(true);
	else if(!enabled && glassPane.isVisible())
	    glassPane.setVisible(false);
    }

    /**
     * Sizes the columns from font metrics. For example, with 7-pixel wide 'x' and '0' and headers
     * narrower than that, name = 15+30*7 = 225, size = 10*7 = 70 and date = 18*7 = 126. Adding 8
     * for borders gives a preferred width of 429.
     */
    private JScrollPane createTable()
    {
	model = new DirectoryModel();
	model.addTableModelListener(this);

	table = new FileTable(model);
	table.setRowSelectionAllowed(true);
	table.setColumnSelectionAllowed(false);
	// Single selection lets getSelectedRow stand for the one entry that the name field, delete and
	// ok act on.
	table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); // 0
	table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS); // 4
	table.setShowGrid(false);

	table.getSelectionModel().addListSelectionListener(this);
	table.addMouseListener(this);

	TableColumnModel columnModel = table.getColumnModel();

        int a;
        int totalWidth;

	FontMetrics metrics = table.getFontMetrics(table.getFont());

	int nameWidth;
	TableColumn nameColumn = columnModel.getColumn(DirectoryModel.NAME);
	{
	    String name = Msg.msg("name");
	    nameColumn.setHeaderValue(name);
	
	    a = 15 + 30 * metrics.charWidth('x');
	    int b = metrics.stringWidth(name) + 5;
	    nameWidth = Math.max(a, b);
	    totalWidth = nameWidth;
	
	    nameColumn.setPreferredWidth(nameWidth);
	    // This renderer looks up the FileInfo by row in the table's model, so it works only with a
	    // DirectoryModel.
	    nameColumn.setCellRenderer(new FileNameRenderer());
	}

	int sizeWidth;
	TableColumn sizeColumn = columnModel.getColumn(DirectoryModel.SIZE);
	{
	    String size = Msg.msg("size");
	    sizeColumn.setHeaderValue(size);
	
	    a = 10 * metrics.charWidth('0');
	    int b = metrics.stringWidth(size) + 5;
	    sizeWidth = Math.max(a, b);
	    totalWidth += sizeWidth;
	
	    sizeColumn.setPreferredWidth(sizeWidth);
	}

	int dateWidth;
	TableColumn dateColumn =
	    columnModel.getColumn(DirectoryModel.LAST_MODIFIED);
	{
	    String lastModified = Msg.msg("lastModified");
	    dateColumn.setHeaderValue(lastModified);
	
	    a = 18 * metrics.charWidth('x');
	    int b = metrics.stringWidth(lastModified) + 5;
	    dateWidth = Math.max(a, b);
	    totalWidth += dateWidth;

	    dateColumn.setPreferredWidth(dateWidth);
	}

	totalWidth += 2 + 2 + 2 + 2; // borders

	JScrollPane scroll = new JScrollPane(table);
	// Height for about ten rows: with a 16-pixel font height, 2 + 10*(16+2) = 182.
	a = 2 + 10 * (metrics.getHeight() + 2);
	scroll.setPreferredSize(new Dimension(totalWidth, a));
	return scroll;
    }

    /**
     * Lets the user select an existing file.
     *
     * @param lister to read and create FileInfo objects for directories and
     * files. The getInitialDir() of lister tells us what initial directory we
     * should display.
     *
     * @param filters possible filters for accepted files (may be null).
     * @param currentFilter intial file filter (may be null).
     */
    public String selectOpenFile(DirectoryLister lister, FileFilter[] filters,
	FileFilter currentFilter)
    {
	dirMode = false;
	saveMode = false;
	return doSelect(lister, filters, currentFilter);
    }

    /**
     * Lets the user select a file to be saved.
     *
     * @param lister to read and create FileInfo objects for directories and
     * files. The getInitialDir() of lister tells us what initial directory we
     * should display.
     *
     * @param filters possible filters for accepted files (may be null).
     * @param currentFilter intial file filter (may be null).
     */
    public String selectSaveFile(DirectoryLister lister, FileFilter[] filters,
	FileFilter currentFilter)
    {
	dirMode = false;
	saveMode = true;
	return doSelect(lister, filters, currentFilter);
    }

    /**
     * Lets the user select an existing directory.
     *
     * @param lister to read and create FileInfo objects for directories and
     * files. The getInitialDir() of lister tells us what initial directory we
     * should display.
     */
    public String selectOpenDirectory(DirectoryLister lister)
    {
	dirMode = true;
	saveMode = false;
	return doSelect(lister, null, null);
    }

    /**
     * Lets the user select a directory to be saved.
     *
     * @param lister to read and create FileInfo objects for directories and
     * files. The getInitialDir() of lister tells us what initial directory we
     * should display.
     */ 
    public String selectSaveDirectory(DirectoryLister lister)
    {
	dirMode = true;
	saveMode = true;
	return doSelect(lister, null, null);
    }

    private String doSelect(DirectoryLister lister, FileFilter[] filters,
	FileFilter currentFilter)
    {
	// The name label is reset on every call because the mode may differ from the previous use.
	String buttonLabel = (dirMode ? Msg.msg("dirName") : Msg.msg("fileName"));
	nameLabel.setText(DialogUtil.buttonLabel(buttonLabel));
	DialogUtil.setDisplayedMnemonic(nameLabel, buttonLabel);

	// Clearing the lister empties the table before the dialog shows. Because the filter is set
	// next, the first real listing already applies it.
	model.setLister(null);
	model.setFilter(currentFilter);

	// First choice accepts all files.
	DefaultComboBoxModel filterModel = new DefaultComboBoxModel();
	// AcceptAll is not a FilterByExtension, so choosing it turns off suffix filtering in the
	// model.
	filterModel.addElement(new AcceptAll());
	if(filters != null && filters.length > 0) {	
	    for(int i = 0; i < filters.length; ++i)
		filterModel.addElement(filters[i]);
	}
	if(currentFilter != null)
	    filterModel.setSelectedItem(currentFilter);
	filterCombo.setModel(filterModel);
	filterCombo.setEnabled(!dirMode);

	nameField.setText("");

	getRootPane().setDefaultButton(dialogButtons[0]);
 
	// Resize this dialog based on its layout.
	pack();
	setLocationRelativeTo(dialogAnchor);

	nameField.requestFocus();

	// setVisible on this modal dialog blocks until it closes, so the first listing is queued. It
	// runs once the dialog's event loop is pumping, with the wait cursor shown during a possibly
	// slow listing.
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    waitCursor(true);
		    try {
			model.setLister(lister);
		    } finally {
			waitCursor(false);
		    }
		}
	    });
	setVisible(true);

	// After the dialog closes, the lister is dropped and the table emptied.
	model.setLister(null);
	
	// Holds the absolute path stored by ok(), or null after cancel().
	return selected;
    }
    
    // "tableChanged" TableModel

    public void tableChanged(TableModelEvent ev)
    {
	// Every relisting scrolls back to the first row.
	ensureRowIsVisible(0);
	
	String dir = model.getDirectory();

	DefaultComboBoxModel ancestorModel = new DefaultComboBoxModel();
	String parent = dir;
	// The combo lists the current directory first, then each successive parent until
	// URLPathUtil.parent returns null. With no directory, the combo is empty and disabled.
	while(parent != null) {
	    ancestorModel.addElement(parent);
	    parent = URLPathUtil.parent(parent);
	}
	ancestorCombo.setModel(ancestorModel);
	ancestorCombo.setEnabled(ancestorModel.getSize() > 0);
	
	parentButton.setEnabled(dir != null && !dir.equals("/"));
    }

    /**
     * For a row that does not exist, such as row 0 of an empty table, the cell rectangle can have
     * no size. Clamping it to at least 1 by 1 still gives scrollRectToVisible an area to scroll
     * to.
     */
    private void ensureRowIsVisible(int row)
    {
	Rectangle rect = table.getCellRect(row, 0, true);
	if(rect.width <= 0)
	    rect.width = 1;
	if(rect.height <= 0)
	    rect.height = 1;
	table.scrollRectToVisible(rect);
    }

    // "valueChanged" ListSelectionListener

    public void valueChanged(ListSelectionEvent ev)
    {
	// With the selection cleared the field is left as is; otherwise it shows the entry's name only
	// when the entry's kind matches the mode, and is cleared if not.
	FileInfo fileInfo = getSelectedFileInfo();
	if(fileInfo == null)
	    return;
	
	if(dirMode) {
	    if(fileInfo.isDirectory)
		nameField.setText(fileInfo.name);
	    else
		nameField.setText("");
	} else {
	    if(fileInfo.isDirectory)
		nameField.setText("");
	    else
		nameField.setText(fileInfo.name);
	}
    }

    private FileInfo getSelectedFileInfo()
    {
	int row = table.getSelectedRow();
	if(row < 0)
	    return null;

	return model.getFileInfo(row);
    }
    
    // "mouseClicked" MouseListener
    
    public void mouseClicked(MouseEvent ev)
    {
	// A double-click on a directory enters it in every mode. A double-click on a file finishes the
	// dialog, but only in file mode.
	if(ev.getClickCount() == 2) {
	    FileInfo fileInfo = getSelectedFileInfo();
	    if(fileInfo == null)
		return;
	    
	    if(fileInfo.isDirectory) {
		String abs = absolutePath(fileInfo.name);
		setDirectory(abs);
	    } else if(!dirMode)
		ok();
	}
    }

    /**
     * Joins the current directory and a name with one slash, so "/home" and "a.xml" give
     * "/home/a.xml", and "/" and "a" give "/a". Returns null when no directory is shown.
     */
    private String absolutePath(String name)
    {
	String currentDir = model.getDirectory();
	if(currentDir == null)
	    return null;

	StringBuffer buf = new StringBuffer();
	buf.append(currentDir);
	if(!currentDir.endsWith("/"))
	    buf.append('/');
	buf.append(name);
	return buf.toString();
    }
    
    public void mousePressed(MouseEvent ev)
    {
	// Both press and release are checked because platforms differ on which of them is the popup
	// trigger.
	showDeleteMenu(ev);
    }

    public void mouseReleased(MouseEvent ev)
    {
	showDeleteMenu(ev);
    }

    public void mouseEntered(MouseEvent ev)
    {
    }
    
    public void mouseExited(MouseEvent ev)
    {
    }

    private void showDeleteMenu(MouseEvent ev)
    {
	if(ev.isPopupTrigger()) {
	    Point point = ev.getPoint();
	    int row = table.rowAtPoint(point);
	    // Right-clicking a row first selects it, so deleteFile, which reads the selected row, acts
	    // on the row under the pointer.
	    if(row >= 0) {
		int selected = table.getSelectedRow();
		if(selected != row)
		    table.changeSelection(row, 0, false, false);
	    }

	    FileInfo fileInfo = (row >= 0 ? model.getFileInfo(row) : null);
	    
	    if(deleteMenu == null) {
		deleteMenu = new JPopupMenu();
		JMenuItem item = deleteMenu.add(Msg.msg("delete"));
		item.addActionListener(this);
		item.setActionCommand("deleteFile");
	    }

	    // The menu also opens over empty table space, but there and on locked entries (a non-null
	    // lockOwner) its item is disabled.
	    boolean deletable = (fileInfo != null && fileInfo.lockOwner == null);
	    JMenuItem item = (JMenuItem)deleteMenu.getComponent(0);
	    item.setEnabled(deletable);
	    
	    deleteMenu.show(table, point.x, point.y);
	}
    }

    // Action listener "deleteFile"

    public void deleteFile()
    {
	int row = table.getSelectedRow();
	if(row < 0)
	    return;

	FileInfo fileInfo = model.getFileInfo(row);
	// Only directories ask for confirmation; files are deleted at once.
	if(fileInfo.isDirectory) {
	    if(JOptionPane.showConfirmDialog(this,
		   Msg.msg("confirmDeleteDir", fileInfo.name),
		   Msg.msg("confirm"),
		   JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
		return;
	}

	String abs = absolutePath(fileInfo.name);
	try {
	    model.getLister().delete(abs);
	} catch(Exception ex) {
	    // A failed delete is reported, but the listing is still refreshed below.
	    Alert.showError(this,
		Msg.msg("cannotDeleteFile", fileInfo.name, MiscUtil.reason(ex)));
	}
	model.update();
	nameField.setText("");
	// Scrolls back to the old position of the deleted row after the relisting moves the view to
	// the top.
	ensureRowIsVisible(row);
    }

    // Action listener "ancestor"
    
    public void ancestor()
    {
        Object rc = ancestorCombo.getSelectedItem();
	if(rc == null)
	    return;

	// The ancestor combo holds only path strings built in tableChanged.
	String dir = (String)rc;
	setDirectory(dir);
    }

    // Action listener "parent"

    public void parent()
    {
	String dir = model.getDirectory();
	if(dir == null || dir.equals("/"))
	    return;

	dir = URLPathUtil.parent(dir);
	setDirectory(dir);
    }

    /**
     * Listing runs synchronously inside model.setDirectory; the finally hides the wait cursor even
     * if listing throws.
     */
    private void setDirectory(String dir)
    {
	waitCursor(true);
	try {
	    model.setDirectory(dir);
	} finally {
	    waitCursor(false);
	}
    }
	
    // Action listener "filter"

    public void filter()
    {
        Object rc = filterCombo.getSelectedItem();
	if(rc == null)
	    return;

	// The filter combo holds only AcceptAll or the caller's filters.
	FileFilter filter = (FileFilter)rc;

	waitCursor(true);
	try {
	    model.setFilter(filter);
	} finally {
	    waitCursor(false);
	}
    }
    
    // Action listener "ok"
    
    public void ok()
    {
	String name = nameField.getText();

        // If nameField.getText() is empty and
	// table.getSelectedRow() >= 0 and
	// selected FileInfo is a directory then double-click this directory.
        if(name.length() == 0 && !dirMode) {
	    FileInfo fileInfo = getSelectedFileInfo();
	    if(fileInfo != null && fileInfo.isDirectory) {
		String abs = absolutePath(fileInfo.name);
		setDirectory(abs);
		return;
	    }
	}

	String trimmed = name.trim();
	if(trimmed.length() == 0) {
	    DialogUtil.badField(nameField);
	    return;
	}

	// The lookup searches the full listing, so a name hidden by the extension filter still counts
	// as existing.
	FileInfo fileInfo = model.getFileInfo(trimmed);

	boolean ok;
	// Open modes need an existing entry of the right kind, while save modes also accept a new name
	// but reject one of the wrong kind. For example, in save-file mode a new "out.xml" passes, but
	// the name of an existing directory fails.
	if(dirMode) {
	    if(saveMode)
		ok = (fileInfo == null || fileInfo.isDirectory);
	    else
		ok = (fileInfo != null && fileInfo.isDirectory);
	} else {
	    if(saveMode)
		ok = (fileInfo == null || !fileInfo.isDirectory);
	    else
		ok = (fileInfo != null && !fileInfo.isDirectory);
	}
	if(!ok) {
	    DialogUtil.badField(nameField);
	    return;
	}

	String abs = absolutePath(trimmed);
	selected = abs;

        setVisible(false);
	dispose();
    }

    // Action listener "cancel"

    public void cancel()
    {
        selected = null;
        setVisible(false);
	dispose();
    }
    
    /**
     * Draws the name column with an icon chosen from the row's FileInfo: a directory or file icon,
     * or a locked variant when lockOwner is set.
     */
    public static final class FileNameRenderer extends DefaultTableCellRenderer
    {
	public ImageIcon dirIcon;
	/**
	 * The file icon is a placeholder the size of the directory icon, so file names line up with
	 * directory names.
	 */
	public Icon fileIcon; // ImageIcon or PlaceholderIcon	
	public ImageIcon lockedDirIcon;
	public ImageIcon lockedFileIcon;
	
	public FileNameRenderer()
	{
	    Class me = FileChooserDialog.class;
	    
	    dirIcon = new ImageIcon(me.getResource("dir.gif"));
	    fileIcon = new PlaceholderIcon(dirIcon.getIconWidth(),
				           dirIcon.getIconHeight());
	    lockedDirIcon = new ImageIcon(me.getResource("lockeddir.gif"));
	    lockedFileIcon = new ImageIcon(me.getResource("lockedfile.gif"));
	    setIconTextGap(2);

	    setHorizontalTextPosition(SwingConstants.TRAILING);
	}

	public Component getTableCellRendererComponent(JTable table,
	    Object value, boolean isSelected, boolean hasFocus, int row,
	    int column)
	{
	    // The super call sets the text and colours from the cell value; only the icon is chosen
	    // here.
	    super.getTableCellRendererComponent(table, value, isSelected,
		hasFocus, row, column);

	    FileInfo fileInfo =
		((DirectoryModel)table.getModel()).getFileInfo(row);
	    
	    Icon icon;
	    if(fileInfo.isDirectory) {
		if(fileInfo.lockOwner == null)
		    icon = dirIcon;
		else
		    icon = lockedDirIcon;
	    } else {
		if(fileInfo.lockOwner == null)
		    icon = fileIcon;
		else
		    icon = lockedFileIcon;
	    }
	    setIcon(icon);
	    return this;
	}
    }

    /**
     * Sorts directories before files, and within each kind by String.compareTo. The order is
     * case-sensitive, so "B" sorts before "a".
     */
    private static final class FileInfoComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
	{
	    FileInfo f1 = (FileInfo)o1;
	    FileInfo f2 = (FileInfo)o2;

	    // Only the sign of the result matters to Arrays.sort; the extreme values just give that
	    // sign.
	    if(f1.isDirectory != f2.isDirectory) {
		// Directories first.
		return (f1.isDirectory ? Integer.MIN_VALUE : Integer.MAX_VALUE);
	    } else
		return f1.name.compareTo(f2.name);
	}
    }
    
    private static final class DirectoryModel extends AbstractTableModel
    {
	/**
	 * A shared empty array lets both arrays always be non-null, so row counts and lookups need no
	 * null checks.
	 */
	private static final FileInfo[] NO_FILES = {};

	private DirectoryLister lister;
	private String curDir;
	
	private FileInfo[] allFiles = NO_FILES;
	private FileInfo[] displayedFiles = NO_FILES;	
	private FileFilter filter;
	/**
	 * Derived from the filter in setFilter; it is null unless the filter is a FilterByExtension.
	 */
	private String fileNameSuffix;
	
	public void setLister(DirectoryLister lister)
	{
	    this.lister = lister;
	    if(lister != null)
		curDir = lister.getInitialDir();
	    else
		curDir = null;
	    // Every setter ends by relisting, so each change reaches the table through
	    // fireTableDataChanged.
	    update();
	}

	public DirectoryLister getLister()
	{
	    return lister;
	}
	
	public void setDirectory(String dir)
	{
	    curDir = dir;
	    update();
	}

	public String getDirectory()
	{
	    return curDir;
	}
	
	public void setFilter(FileFilter filter)
	{
	    this.filter = filter;
	    
	    if(filter != null && filter instanceof FilterByExtension)
		fileNameSuffix =
		    ((FilterByExtension)filter).getFileNameSuffix();
	    else
		fileNameSuffix = null;
	    update();
	}

	public FileFilter getFilter()
	{
	    return filter;
	}
	
	/**
	 * Lists curDir through the lister, keeps directories and names whose lower-cased form ends
	 * with the suffix, then sorts. For example, with suffix ".xml", the entries "A.XML", "b.txt"
	 * and directory "src" leave "src" then "A.XML".
	 */
	public void update()
	{
	    if(lister != null && curDir != null) {
		allFiles = lister.list(curDir);
		if(allFiles == null)
		    allFiles = NO_FILES;

		displayedFiles = allFiles;
		
		if(fileNameSuffix != null && displayedFiles.length > 0) {
		    ArrayList list = new ArrayList();
		    
		    for(int i = 0; i < displayedFiles.length; ++i) {
			FileInfo fileInfo = displayedFiles[i];
			if(fileInfo.isDirectory ||
			   fileInfo.name.toLowerCase().endsWith(fileNameSuffix))
			    list.add(fileInfo);
		    }
		    
		    displayedFiles = new FileInfo[list.size()];
		    list.toArray(displayedFiles);
		}

		if(displayedFiles.length > 1)
		    Arrays.sort(displayedFiles, new FileInfoComparator());
	    } else {
		allFiles = NO_FILES;
		displayedFiles = NO_FILES;
	    }
	    // Fires even when there is no lister or directory, so the table and the ancestor combo are
	    // cleared too.
	    fireTableDataChanged();
	}

        /**
         * The row index is read from the filtered, sorted array, the same one getValueAt reads.
         */
        public FileInfo getFileInfo(int row)
	{
	    return displayedFiles[row];
	}

	public FileInfo getFileInfo(String name)
	{
	    // Exact, case-sensitive match over the unfiltered listing; returns null when nothing
	    // matches.
	    for(int i = 0; i < allFiles.length; ++i) {
		FileInfo fileInfo = allFiles[i];
		if(fileInfo.name.equals(name))
		    return fileInfo;
	    }
	    
	    return null;
	}
	
	// AbstractTableModel
	
	// Instead of overriding getColumnName(), we use setHeaderValue()
	// on the column.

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
	    FileInfo fileInfo = displayedFiles[row];
		
	    switch(column) {
	    case SIZE:
		return new Long(fileInfo.length);
	    case LAST_MODIFIED:
	    {		 
		// A new short date-time format of the default locale is built for every cell.
		DateFormat dateFormat =
		    DateFormat.getDateTimeInstance(DateFormat.SHORT,
						   DateFormat.SHORT);
		return dateFormat.format(new Date(fileInfo.lastModified));
	    }
	    // The name column and any other index fall back to the file name.
	    default:
		return fileInfo.name;
	    }
	}
	
	public static final int NAME = 0;
	public static final int SIZE = 1;
	public static final int LAST_MODIFIED = 2;
    }	

    /**
     * Table that shows, when mouse is over the icon, filename, the lock owner
     * comment.
     */
    private static final class FileTable extends JTable
    {
	public FileTable(DirectoryModel model)
	{
	    super(model);
	}

	/**
	 * Shows the lock owner text as a tooltip only over a locked entry's icon.
	 */
	public String getToolTipText(MouseEvent event)
	{
	    Point point = event.getPoint();

	    // Only over the icon; font dependent.
	    if(point.x > 20)
		return null;
	    
	    int row = rowAtPoint(point);
	    if(row < 0)
		return null;

	    DirectoryModel model = (DirectoryModel)getModel();
	    FileInfo fileInfo = model.getFileInfo(row);

            if(fileInfo.lockOwner == null)
		return null;
	    
	    // Multi-line lock text becomes HTML so the line breaks show, as "a\nb" becomes
	    // "<html>a<br>b".
	    if(fileInfo.lockOwner.indexOf('\n') >= 0) {
		String comment = StringUtil.replaceAll(fileInfo.lockOwner,
			 		               "\n", "<br>");
		return "<html>" + comment;
	    } else
		return fileInfo.lockOwner;
	}
    }

    public static final class AcceptAll extends FileFilter
    {	
	/**
	 * Accepts every file; its description is also its toString, which the filter combo displays.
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
}
