/*
 * Modal Swing dialog for browsing a remote Drive, picking a file or directory on it, and managing
 * that drive's files (new directory, upload, download, cut, copy, paste, rename, delete).
 * selectFilePath stores the mode, resets the filter and autocompletion, shows the dialog modally,
 * and loads the drive's listing through a queued Runnable. FilePathTableModel lists the current
 * directory, applies the suffix filter and sorts the rows; each of its updates reaches
 * tableChanged, which rebuilds the ancestor list and drops the cached name suggestions. ok checks
 * the typed name against the mode and stores selectedFile, which selectFilePath returns once
 * setVisible comes back. The cut/copy marks are shared between the popup actions and
 * FilePathRenderer, and static helpers turn IOException into false, -1 or null so that listing and
 * painting go on.
 */
package com.obdelio.xmleditapp.vdrive.dialog;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.FilterByExtension;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.FilePath;
import com.obdelio.xmleditapp.vdrive.FilePathLock;

import java.awt.AWTKeyStroke;
import java.awt.Component;
import java.awt.Dialog;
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
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;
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
 * Listens to its own table for double clicks and popup triggers, to row selection to fill the name
 * field, and to model changes to rebuild the ancestor list.
 */
public class FilePathChooserDialog
    extends DialogBase
    implements MouseListener, ListSelectionListener, TableModelListener
{
    /**
     * Rebuilt by tableChanged with the current directory path first, followed by each ancestor
     * path in turn.
     */
    private JComboBox ancestorCombo;
    private JButton parentButton;
    private FilePathTableModel model;
    private JTable table;
    private JLabel nameLabel;
    private JTextField nameField;
    /**
     * When true, selectFilePath installs a FileNameChoices so the name field suggests names from
     * the listed rows.
     */
    private boolean doAutoCompletion = true;
    private AutoCompletion nameAutoCompletion;
    private JComboBox filterCombo;
    private JPopupMenu popupMenu;

    /**
     * Remembered so the next upload chooser opens at the previously uploaded local file.
     */
    private File lastUploadedFile;
    /**
     * Only its parent folder is reused, as the default folder for the next download.
     */
    private File lastDownloadedFile;

    /**
     * Set on each selectFilePath call; valueChanged, mouseClicked and ok read this and saveMode to
     * decide which entries count.
     */
    private boolean dirMode;
    private boolean saveMode;
    /**
     * Stays null when autocompletion is off; tableChanged clears its cached list so the
     * suggestions follow the listing.
     */
    private FileNameChoices fileNameChoices;

    /**
     * At most one of fileBeingCut and fileBeingCopied is non-null: cutAction and copyAction each
     * set one and clear the other, and pasteAction clears both.
     */
    private FilePath fileBeingCut;
    private FilePath fileBeingCopied;

    /**
     * The dialog's result: ok sets it to the accepted path and cancel sets it to null.
     */
    private FilePath selectedFile;

    public FilePathChooserDialog(Dialog parent)
    {
	super(parent, "", true);
	initialize(parent);
    }

    public FilePathChooserDialog(Component parent)
    {
	super(parent, "", true);
	initialize(parent);
    }

    /**
     * A label ending in "..." loses those three characters before it becomes the title.
     */
    protected void initialize(Component anchor)
    {
	super.initialize(anchor, 146);

	String title =
	    DialogUtil.buttonLabel(Msg.msg("browseRemoteFiles")); // NOI18N_MNEMONIC

	if (title.endsWith("...")) // NOI18N
	    title = title.substring(0, title.length()-3);

	setTitle(title);
	initGlassPane();
    }

    /**
     * A single GridBagConstraints is reused for the outer panel, so each add inherits values set
     * for earlier cells; for example, the right inset of 5 set for the parent button still applies
     * to the table and the lower panel.
     */
    protected Component createForm()
    {
	JPanel p = new JPanel(new GridBagLayout());
	GridBagConstraints c = new GridBagConstraints();
	c.insets.top = 5;
	c.insets.left = 5;
	c.anchor = GridBagConstraints.WEST;

	String lookIn = Msg.msg("lookIn");
	JLabel label = new JLabel(DialogUtil.buttonLabel(lookIn)); // NOI18N_MNEMONIC
	DialogUtil.setDisplayedMnemonic(label, lookIn);
	c.gridx = 0; c.gridy = 0;
	p.add(label, c);

	ancestorCombo = new JComboBox();
	ancestorCombo.setActionCommand("ancestor"); // NOI18N
	ancestorCombo.addActionListener(this);
	c.gridx++;
	c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1.0;
	p.add(ancestorCombo, c);
	label.setLabelFor(ancestorCombo);

	parentButton = new JButton(
	    new ImageIcon(FilePathChooserDialog.class.getResource("parentdir.png")));
	DialogUtil.setIconic(parentButton);
	parentButton.setToolTipText(Msg.msg("parentToolTip"));
	parentButton.setActionCommand("parent"); // NOI18N
	parentButton.addActionListener(this);
	c.gridx++;
	c.fill = GridBagConstraints.NONE; c.weightx = 0;
	c.insets.right = 5;
	p.add(parentButton, c);

	JScrollPane scrollPane = createTable();
	c.gridx = 0; c.gridy++;
	c.gridwidth = 3;
	c.fill = GridBagConstraints.BOTH; c.weightx = 1; c.weighty = 1;
	p.add(scrollPane, c);

	JPanel q = new JPanel(new GridBagLayout());
	c.gridy++;
	c.insets.bottom = 5;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weighty = 0;
	p.add(q, c);

	GridBagConstraints d = new GridBagConstraints();
	d.anchor = GridBagConstraints.WEST;

	String fileName = Msg.msg("fileName");
	nameLabel = new JLabel(DialogUtil.buttonLabel(fileName)); // NOI18N_MNEMONIC
	DialogUtil.setDisplayedMnemonic(nameLabel, fileName);
	d.gridx = 0; d.gridy = 0;
	q.add(nameLabel, d);

	nameField = new JTextField(30);
	// Pressing Enter in the name field fires the same "ok" command as the default button.
	nameField.setActionCommand("ok");
	nameField.addActionListener(this);
	d.gridx++;
	d.insets.top = 5;
	d.fill = GridBagConstraints.HORIZONTAL; d.weightx = 1;
	d.insets.left = 5;
	q.add(nameField, d);
	nameLabel.setLabelFor(nameField);

	nameAutoCompletion = new AutoCompletion(nameField);
	// Ctrl+Space appends the current suggestion to the typed text, and at most five suggestions
	// are shown at once.
	AWTKeyStroke[] keyStrokes = new AWTKeyStroke[] {
	    AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE,  InputEvent.CTRL_MASK)
	};
	nameAutoCompletion.setAppendKeyStrokes(keyStrokes);
	nameAutoCompletion.setVisibleSuggestionCount(5);

	String filesOfType = Msg.msg("filesOfType");
	label = new JLabel(DialogUtil.buttonLabel(filesOfType)); // NOI18N_MNEMONIC
	DialogUtil.setDisplayedMnemonic(label, filesOfType);
	d.gridx = 0; d.gridy++;
	d.fill = GridBagConstraints.NONE; d.weightx = 0;
	d.insets.left = 0;
	q.add(label, d);

	filterCombo = new JComboBox();
	filterCombo.setActionCommand("filter"); // NOI18N
	filterCombo.addActionListener(this);
	d.gridx++;
	d.fill = GridBagConstraints.HORIZONTAL; d.weightx = 1;
	d.insets.left = 5;
	q.add(filterCombo, d);
	label.setLabelFor(filterCombo);

	return p;
    }

    /**
     * Each column's preferred width is the larger of its header width plus 5 and a character-based
     * minimum. With a 7-pixel 'x', for instance, the name column gets 15 + 32*7 = 239 pixels
     * unless its header is wider.
     */
    private JScrollPane createTable()
    {
	model = new FilePathTableModel();
	model.addTableModelListener(this);

	table = new FilePathTable(model);
	table.setRowSelectionAllowed(true);
	table.setColumnSelectionAllowed(false);
	table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
	table.setShowGrid(false);
	table.getSelectionModel().addListSelectionListener(this);
	table.addMouseListener(this);

	TableColumnModel cm = table.getColumnModel();

	FontMetrics fm = table.getFontMetrics(table.getFont());
	TableColumn c = cm.getColumn(0);

	String name = Msg.msg("name");
	c.setHeaderValue(name);

	int nameWidth =
	    Math.max(fm.stringWidth(name)+ 5, 15 + 32*fm.charWidth('x'));
	c.setPreferredWidth(nameWidth);

	// One renderer instance serves all three columns and tells them apart by column index.
	FilePathRenderer renderer = new FilePathRenderer();
	c.setCellRenderer(renderer);

	c = cm.getColumn(1);
	String size = Msg.msg("size");
	c.setHeaderValue(size);

	int sizeWidth = Math.max(fm.stringWidth(size)+ 5, 12*fm.charWidth('0'));
	c.setPreferredWidth(sizeWidth);
	c.setCellRenderer(renderer);

	c = cm.getColumn(2);
	String lastModified = Msg.msg("lastModified");
	c.setHeaderValue(lastModified);

	int lastModifiedWidth =
	    Math.max(fm.stringWidth(lastModified)+ 5, 20*fm.charWidth('x'));
	c.setPreferredWidth(lastModifiedWidth);
	c.setCellRenderer(renderer);

	JScrollPane scrollPane = new JScrollPane(table);
	// Adds 2 pixels around and between the columns, and makes room for 11 rows, each font height
	// plus 2.
	scrollPane.setPreferredSize(
	    new Dimension(2 + nameWidth + 2 + sizeWidth + 2 + lastModifiedWidth + 2,
			  2 + 11*(fm.getHeight() + 2)));

	return scrollPane;
    }

    private static final class FilePathTable extends JTable
    {
	public FilePathTable(FilePathTableModel model)
	{
	    super(model);
	}

	/**
	 * Stretches the table to the viewport height when it has few rows.
	 */
	public boolean getScrollableTracksViewportHeight()
	{
	    // Letting the table fill the viewport also means clicks below the last row still reach the
	    // table's mouse listener, where rowAtPoint gives -1.
	    return getPreferredSize().height < getParent().getHeight();
	}

	public String getToolTipText(MouseEvent ev) 
	{
	    Point p = ev.getPoint();

	    // Only the leftmost 20 pixels, the icon area of the name column, show lock owners. A list
	    // with several owners becomes HTML, so "a\nb" is shown as "<html>a<br>b" on two lines.
	    if (p.x <= 20) {
		int row = rowAtPoint(p);

		if (row >= 0) {
		    FilePathTableModel model = (FilePathTableModel) getModel();
		    String tip =
			getLockOwners(model.getFilePath(row));

		    if (tip != null)
			if (tip.indexOf('\n') >= 0)
			    tip = "<html>" + // NOI18N
				StringUtil.replaceAll(tip, "\n", "<br>"); // NOI18N
		    return tip;
		}
	    }

	    return null;
	}
    }

    public FilePath selectOpenFile(
	Drive drive,
	FileFilter[] filters, FileFilter currentFilter)
    {
	return selectFilePath(
	    drive, false, false, filters, currentFilter);
    }

    public FilePath selectSaveFile(
	Drive drive,
	FileFilter[] filters, FileFilter currentFilter)
    {
	return selectFilePath(
	    drive, false, true, filters, currentFilter);
    }

    /**
     * The directory variants pass no filters, and selectFilePath would null them in directory mode
     * anyway.
     */
    public FilePath selectOpenDirectory(Drive drive)
    {
	return selectFilePath(
	    drive, true, false, null, null);
    }

    public FilePath selectSaveDirectory(Drive drive)
    {
	return selectFilePath(
	    drive, true, true, null, null);
    }

    /**
     * Blocks inside setVisible until ok or cancel hides the dialog, then returns selectedFile,
     * which is null after a cancel.
     */
    public FilePath selectFilePath(
	final Drive drive,
	boolean dirMode, boolean saveMode,
	FileFilter[] filters, FileFilter currentFilter)
    {
	if (dirMode) {
	    filters = null;
	    currentFilter = null;
	}

	this.dirMode = dirMode;
	this.saveMode = saveMode;

	String label = dirMode ? Msg.msg("dirName") : Msg.msg("fileName");
	nameLabel.setText(DialogUtil.buttonLabel(label)); // NOI18N_MNEMONIC
	DialogUtil.setDisplayedMnemonic(nameLabel, label);
	nameLabel.setLabelFor(nameField);

	// The drive is cleared before setFilter, so the update that setFilter triggers lists nothing,
	// and the old directory's rows are not shown while the dialog is being set up.
	model.setDrive(null); // Clear previous contents.
	model.setFilter(currentFilter);

	fileBeingCopied = null;
	fileBeingCut = null;

	DefaultComboBoxModel m = new DefaultComboBoxModel();
	// AcceptAll is always at index 0; ok selects index 0 to go back to showing all files.
	m.addElement(new AcceptAll());

	if (filters != null && filters.length > 0) {
	    for (int i=0; i<filters.length; ++i)
		m.addElement(filters[i]);
	}

	if (currentFilter != null)
	    m.setSelectedItem(currentFilter);

	filterCombo.setModel(m);
	filterCombo.setEnabled(!dirMode);

	fileNameChoices = null;

	if (doAutoCompletion) {
	    fileNameChoices = new FileNameChoices();
	}

	nameAutoCompletion.setChoices(fileNameChoices);
	// Accepting a suggestion appends it in the open modes but not in the save modes.
	nameAutoCompletion.setAppendOnAccept(!saveMode);
	nameAutoCompletion.setEntry("");

	getRootPane().setDefaultButton(dialogButtons[0]);
	pack();
	setLocationRelativeTo(dialogAnchor);
	nameField.requestFocus();

	// Load the drive contents once the dialog is being shown.
	SwingUtilities.invokeLater(
	    new Runnable() {
		public void run()
		{
		    waitCursor(true);

		    try {
			FilePathChooserDialog.this.model.setDrive(drive);
		    } finally {
			waitCursor(false);
		    }
		}
	    });

	setVisible(true);

	model.setDrive(null); // Release the drive.
	return selectedFile;
    }

    /**
     * toString returns the description because the filter combo displays its items with toString.
     */
    private static final class AcceptAll extends FileFilter
    {
	public AcceptAll()
	{
	}
	
	public boolean accept(File f)
	{
	    return true;
	}

	public String getDescription()
	{
	    return Msg.msg("allFiles"); // NOI18N_MNEMONIC
	}

	public String toString()
	{
	    return getDescription();
	}
    }

    /**
     * Builds and caches a sorted array of the displayed row names on first request. tableChanged
     * sets the cache back to null so the next getAll rebuilds it from the new rows.
     */
    private class FileNameChoices
	extends AutoCompletion.MinimalChoices
    {
	private String[] fileNameList;

	public FileNameChoices()
	{
	    super(null);
	}

	public Object[] getAll()
	{
	    if (fileNameList == null) {
		FilePath[] files = model.getAllFilePaths();
		fileNameList = new String[files.length];

		for (int i=0; i<files.length; ++i)
		    fileNameList[i] = files[i].getName();

		if (fileNameList.length > 1)
		    Arrays.sort(fileNameList);
	    }

	    return fileNameList;
	}
    }

    //////////////////////////////////////////////////////////////////////

    public void tableChanged(TableModelEvent ev)
    {
	table.clearSelection();
	ensureRowIsVisible(0);

	FilePath fp = model.getDirectory();
	String path = (fp == null) ? null : fp.getPath();

	DefaultComboBoxModel m = new DefaultComboBoxModel();

	String ancestor = path;
	// Walks upward until getRawParentPath returns null, so the combo lists the current directory
	// first and then each ancestor.
	while (ancestor != null) {
	    m.addElement(ancestor);
	    ancestor = URIComponent.getRawParentPath(ancestor, false);
	}

	ancestorCombo.setModel(m);
	ancestorCombo.setEnabled(m.getSize() > 0);

	// The parent button is disabled both when no directory is shown and at the root "/".
	parentButton.setEnabled(path != null && !path.equals("/")); // NOI18N
	
	if (fileNameChoices != null)
	    fileNameChoices.fileNameList = null;

	nameAutoCompletion.setEntry("");
    }

    /**
     * getCellRect can return a zero width or height, for example for row 0 of an empty table. Each
     * is raised to 1 so scrollRectToVisible always gets a non-empty area.
     */
    private void ensureRowIsVisible(int row)
    {
	Rectangle r = table.getCellRect(row, 0, true);

	if (r.width <= 0)
	    r.width = 1;
	if (r.height <= 0)
	    r.height = 1;

	table.scrollRectToVisible(r);
    }

    /**
     * The name field mirrors the selected row only when the row's kind fits the mode: directories
     * in directory mode, files otherwise. A row of the other kind blanks the field, and a cleared
     * selection leaves the field unchanged.
     */
    public void valueChanged(ListSelectionEvent ev)
    {
	FilePath fp = getSelectedFilePath();

	if (fp == null)
	    return;

	if (dirMode) {
	    if (isDirectory(fp))
		nameAutoCompletion.setEntry(fp.getName());
	    else
		nameAutoCompletion.setEntry("");
	} else {
	    if (isDirectory(fp))
		nameAutoCompletion.setEntry("");
	    else
		nameAutoCompletion.setEntry(fp.getName());
	}
    }

    private FilePath getSelectedFilePath()
    {
	int row = table.getSelectedRow();

	if (row < 0)
	    return null;
	else
	    return model.getFilePath(row);
    }

    /**
     * The first click of a double click has already selected the row and filled the name field
     * through valueChanged, so ok validates that name. In directory mode a double click on a file
     * does nothing.
     */
    public void mouseClicked(MouseEvent ev)
    {
	if (ev.getClickCount() == 2) {
	    FilePath fp = getSelectedFilePath();

	    if (fp == null)
		return;

	    if (isDirectory(fp))
		setDirectory(fp);
	    else if (! dirMode)
		ok();
	}
    }

    /**
     * The popup trigger is checked on both press and release because platforms differ over which
     * of the two events carries it.
     */
    public void mousePressed(MouseEvent ev)
    {
	showPopupMenu(ev);
    }

    public void mouseReleased(MouseEvent ev)
    {
	showPopupMenu(ev);
    }

    public void mouseEntered(MouseEvent ev)
    {
    }

    public void mouseExited(MouseEvent ev)
    {
    }

    /**
     * A right click first selects the row under the pointer so the actions, which work on the
     * selected row, apply to it. The menu is built once and its items are re-enabled on each show
     * by child index: 0 new directory, 1 upload, 2 separator, 3 download, 4 cut, 5 copy, 6 paste,
     * 7 rename, 8 delete. Adding an item shifts these indexes.
     */
    private void showPopupMenu(MouseEvent ev)
    {
	if (ev.isPopupTrigger()) {
	    Point p = ev.getPoint();
	    int row = table.rowAtPoint(p);

	    if (row >= 0) {
		if (table.getSelectedRow() != row)
		    table.changeSelection(row, 0, false, false);
	    }

	    FilePath curDir = model.getDirectory();
	    // A shared lock and an exclusive lock both count as locked here.
	    boolean dirLocked = (curDir != null && getLockMode(curDir) != 0);

	    FilePath fp = (row < 0) ? null : model.getFilePath(row);
	    boolean fileLocked = (fp != null && getLockMode(fp) != 0);

	    if (popupMenu == null) {
		popupMenu = new JPopupMenu();

		JMenuItem item =
		    popupMenu.add(Msg.msg("newDirectoryAction")); // NOI18N_MNEMONIC
		item.setIcon(
		    new ImageIcon(FilePathChooserDialog.class.
				  getResource("newDirectoryAction.png")));
		item.addActionListener(this);
		item.setActionCommand("newDirectoryAction"); // NOI18N

                item =
		    popupMenu.add(Msg.msg("uploadAction")); // NOI18N_MNEMONIC
		item.setIcon(
		    new ImageIcon(FilePathChooserDialog.class.
				  getResource("uploadAction.png")));
		item.addActionListener(this);
		item.setActionCommand("uploadAction"); // NOI18N

		popupMenu.addSeparator();

                item =
		    popupMenu.add(Msg.msg("downloadAction")); // NOI18N_MNEMONIC
		item.setIcon(
		    new ImageIcon(FilePathChooserDialog.class.
				  getResource("downloadAction.png")));
		item.addActionListener(this);
		item.setActionCommand("downloadAction"); // NOI18N

                item =
		    popupMenu.add(Msg.msg("cutAction")); // NOI18N_MNEMONIC
		item.setIcon(
		    new ImageIcon(FilePathChooserDialog.class.
				  getResource("cutAction.png")));
		item.addActionListener(this);
		item.setActionCommand("cutAction"); // NOI18N

		item =
		    popupMenu.add(Msg.msg("copyAction")); // NOI18N_MNEMONIC
		item.setIcon(
		    new ImageIcon(FilePathChooserDialog.class.
				  getResource("copyAction.png")));
		item.addActionListener(this);
		item.setActionCommand("copyAction"); // NOI18N

		item =
		    popupMenu.add(Msg.msg("pasteAction")); // NOI18N_MNEMONIC
		item.setIcon(
		    new ImageIcon(FilePathChooserDialog.class.
				  getResource("pasteAction.png")));
		item.addActionListener(this);
		item.setActionCommand("pasteAction"); // NOI18N

		item =
		    popupMenu.add(Msg.msg("renameAction")); // NOI18N_MNEMONIC
		item.setIcon(
		    new ImageIcon(FilePathChooserDialog.class.
				  getResource("renameAction.png")));
		item.addActionListener(this);
		item.setActionCommand("renameAction"); // NOI18N

		item =
		    popupMenu.add(Msg.msg("deleteAction")); // NOI18N_MNEMONIC
		item.setIcon(
		    new ImageIcon(FilePathChooserDialog.class.
				  getResource("deleteAction.png")));
		item.addActionListener(this);
		item.setActionCommand("deleteAction"); // NOI18N
	    }

	    ((JMenuItem) popupMenu.getComponent(0)).setEnabled(
		curDir != null && !dirLocked);		// newDirectoryAction
	    ((JMenuItem) popupMenu.getComponent(1)).setEnabled(
		curDir != null && !dirLocked);		// uploadAction

	    ((JMenuItem) popupMenu.getComponent(3)).setEnabled(
		fp != null && isFile(fp));		// downloadAction
	    ((JMenuItem) popupMenu.getComponent(4)).setEnabled(
		fp != null && !fileLocked && curDir != null && !dirLocked); // cutAction
	    ((JMenuItem) popupMenu.getComponent(5)).setEnabled(
		fp != null && curDir != null);		// copyAction
	    ((JMenuItem) popupMenu.getComponent(6)).setEnabled(
		(fileBeingCut != null || fileBeingCopied != null) &&
		curDir != null && !dirLocked);		// pasteAction
	    ((JMenuItem) popupMenu.getComponent(7)).setEnabled(
		fp != null && !fileLocked && curDir != null && !dirLocked); // renameAction
	    ((JMenuItem) popupMenu.getComponent(8)).setEnabled(
		fp != null && !fileLocked && curDir != null && !dirLocked); // deleteAction

	    popupMenu.show(table, p.x, p.y);
	}
    }

    /**
     * Keeps prompting until the user cancels or enters a valid name that does not yet exist. A
     * name that createFilePath rejects simply asks again with the same message, while an existing
     * name changes the message to say so.
     */
    public void newDirectoryAction()
    {
	FilePath curDir = model.getDirectory();

	if (curDir == null)
	    return;

	String prompt = Msg.msg("newDirectoryAction");

	if (prompt.endsWith("..."))
	    prompt = prompt.substring(0, prompt.length()-3);

	String message = Msg.msg("specifyDirName");
	FilePath fp = null;

	for (;;) {
	    String dirName = JOptionPane.showInputDialog(
		this, message, prompt, JOptionPane.QUESTION_MESSAGE);

	    if (dirName != null) {
		fp = createFilePath(curDir, dirName);

		if (fp == null)
		    continue;

		if (! exists(fp))
		    break;

		message = Msg.msg("dstFileAlreadyExists", fp.getPath());
		fp = null;
	    } else {
		fp = null;
		break;
	    }
	}

	if (fp != null) {
	    waitCursor(true);

	    try {
		fp.mkdirs();
	    } catch (IOException ex) {
		Alert.showError(this,
		    Msg.msg("cannotCreateDir",
			    fp.getPath(),
			    ThrowableUtil.reason(ex)));
		fp = null;
	    } finally {
		waitCursor(false);
	    }
	}

	// The refresh runs even after a cancel or a failure, and the new directory is selected only
	// when it was created.
	model.update();

	if (fp != null) {
	    int row = model.indexOfFilePath(fp);

	    if (row >= 0) {
		table.changeSelection(row, 0, false, false);
		ensureRowIsVisible(row);
	    }
	}
    }

    /**
     * Repainting lets the renderer draw the marked row disabled.
     */
    public void cutAction()
    {
	FilePath fp = getSelectedFilePath();

	if (fp == null)
	    return;

	fileBeingCut = fp;
	fileBeingCopied = null;

	table.repaint();
    }

    public void copyAction()
    {
	FilePath fp = getSelectedFilePath();

	if (fp == null)
	    return;

	fileBeingCopied = fp;
	fileBeingCut = null;

	table.repaint();
    }

    /**
     * Both marks are cleared before any check, so a mark is used only once even when the paste
     * stops early.
     */
    public void pasteAction()
    {
	boolean cutting;
	FilePath fp; // Source file.

	if (fileBeingCut != null) {
	    cutting = true;
	    fp = fileBeingCut;
	} else {
	    cutting = false;
	    fp = fileBeingCopied;
	}

	fileBeingCopied = null;
	fileBeingCut = null;

	table.repaint(); // Turn displayed source file back to normal.

	if (fp == null || ! exists(fp))
	    return;

	FilePath curDir = model.getDirectory();

	if (curDir == null)
	    return;

	// Build destination file path.
	FilePath dstFp = new FilePath(curDir, fp.getName());
	String message = null;
	String newName = null;

	// Pasting into the directory the source came from always hits this loop, because the same name
	// already exists there. A rejected name keeps the old destination, so the loop asks again; a
	// cancel abandons the paste.
	while (exists(dstFp)) {
	    String prompt = Msg.msg("pasteAction");

	    if (prompt.endsWith("..."))
		prompt = prompt.substring(0, prompt.length()-3);

	    message = Msg.msg("dstFileAlreadyExists", dstFp.getPath());

	    newName = JOptionPane.showInputDialog(
		this, message, prompt, JOptionPane.QUESTION_MESSAGE);

	    if (newName != null) {
		FilePath newFp = createFilePath(curDir, newName);

		if (newFp != null)
		    dstFp = newFp;
	    } else
		return;
	}

	waitCursor(true);

	try {
	    FilePath.copy(fp, dstFp);
	} catch (IOException ex) {
	    Alert.showError(this,
		Msg.msg("cannotCopyFile",
			fp.getPath(),
			dstFp.getPath(),
			ThrowableUtil.reason(ex)));
		dstFp = null;
	} finally {
	    waitCursor(false);
	}

	// A cut is a copy followed by deleting the source, and the delete runs only if the copy
	// succeeded. A failed delete leaves both files in place and still selects the destination.
	if (dstFp != null && cutting) {
	    waitCursor(true);

	    try {
		fp.delete();
	    } catch (IOException ex) {
		Alert.showError(this,
		    Msg.msg("cannotDeleteFile",
			    fp.getPath(),
			    ThrowableUtil.reason(ex)));
	    } finally {
		waitCursor(false);
	    }
	}

	model.update();

	if (dstFp != null) {
	    int row = model.indexOfFilePath(dstFp);

	    if (row >= 0) {
		table.changeSelection(row, 0, false, false);
		ensureRowIsVisible(row);
	    }
	}
    }

    /**
     * Uses the same prompt loop as newDirectoryAction: an invalid name asks again, and an existing
     * name asks again with a different message.
     */
    public void renameAction()
    {
	FilePath fp = getSelectedFilePath();

	if (fp == null)
	    return;

	FilePath curDir = model.getDirectory();

	if (curDir == null)
	    return;

	String prompt = Msg.msg("renameAction");

	if (prompt.endsWith("..."))
	    prompt = prompt.substring(0, prompt.length()-3);

	String message = Msg.msg("specifyNewName");
	FilePath dstFp = null;

	for (;;) {
	    String newName = JOptionPane.showInputDialog(
		this, message, prompt, JOptionPane.QUESTION_MESSAGE);

	    if (newName != null) {
		dstFp = createFilePath(curDir, newName);

		if (dstFp == null)
		    continue;

		if (! exists(dstFp))
		    break;

		message = Msg.msg("dstFileAlreadyExists", dstFp.getPath());
		dstFp = null;
	    } else {
		dstFp = null;
		break;
	    }
	}

	if (dstFp != null) {
	    waitCursor(true);

	    try {
		fp.renameTo(dstFp);
	    } catch (IOException ex) {
		Alert.showError(this,
		    Msg.msg("cannotRenameFile",
			    fp.getPath(),
			    dstFp.getPath(),
			    ThrowableUtil.reason(ex)));
		dstFp = null;
	    } finally {
		waitCursor(false);
	    }
	}

	model.update();

	if (dstFp != null) {
	    int row = model.indexOfFilePath(dstFp);

	    if (row >= 0) {
		table.changeSelection(row, 0, false, false);
		ensureRowIsVisible(row);
	    }
	}
    }

    /**
     * Only directories need confirmation; files are deleted at once. fp is set to null after a
     * successful delete so the old row index is scrolled into view only then.
     */
    public void deleteAction()
    {
	int row = table.getSelectedRow();

	if (row < 0)
	    return;

	FilePath fp = model.getFilePath(row);

	if (isDirectory(fp)) {
	    String message = Msg.msg("confirmDeleteDir", fp.getPath());

	    if (! Alert.confirm(this, message))
		return;
	}

	waitCursor(true);

	try {
	    fp.delete();
	    fp = null;
	} catch (IOException ex) {
	    Alert.showError(this,
		Msg.msg("cannotDeleteFile",
			fp.getPath(),
			ThrowableUtil.reason(ex)));
	} finally {
	    waitCursor(false);
	}

	model.update();

	if (fp == null)
	    ensureRowIsVisible(row);
    }

    /**
     * The upload target has the local file's name in the current directory. An existing target
     * needs confirmation to be overwritten, and a successful upload is selected and reported on
     * the status line.
     */
    public void uploadAction()
    {
	FilePath curDir = model.getDirectory();

	if (curDir == null)
	    return;

	File f = ChooseFile.chooseOpenFile(this, lastUploadedFile, null);

	if (f == null)
	    return;

	lastUploadedFile = f.getAbsoluteFile();

	FilePath dstFp = createFilePath(curDir, f.getName());

	if (exists(dstFp)) {
	    String message = Msg.msg("overwriteFile", dstFp.getPath());

	    if (! Alert.confirm(this, message))
		return;
	}

	waitCursor(true);

	try {
	    upload(f, dstFp);
	} catch (IOException ex) {
	    Alert.showError(this,
		Msg.msg("cannotUploadFile",
			f, dstFp.getPath(),
			ThrowableUtil.reason(ex)));
	    dstFp = null;
	} finally {
	    waitCursor(false);
	}

	model.update();

	if (dstFp != null) {
	    int row = model.indexOfFilePath(dstFp);

	    if (row >= 0) {
		table.changeSelection(row, 0, false, false);
		ensureRowIsVisible(row);
	    }

	    String message = Msg.msg("uploadedFile", f, dstFp.getPath());
	    ShowStatus.showStatus(message);
	}
    }

    /**
     * The remote output stream is closed in finally, even when the copy fails.
     */
    private void upload(File src, FilePath dst)
        throws IOException
    {
	OutputStream out = dst.getOutputStream();

	try {
	    FileUtil.copyFile(src, out);
	} finally {
	    out.close();
	}
    }

    /**
     * The default local name is the remote file's name, placed in the folder of the previous
     * download, or in the home directory the first time.
     */
    public void downloadAction()
    {
	int row = table.getSelectedRow();

	if (row < 0)
	    return;

	FilePath srcFp = model.getFilePath(row);

	if (isDirectory(srcFp)) {
	    String message =
		Msg.msg("cannotDownloadDirectory", srcFp.getPath());
	    Alert.showInfo(this, message);
	    return;
	}

	File defFile = null;

	if (lastDownloadedFile != null)
	    defFile =
		new File(lastDownloadedFile.getParentFile(), srcFp.getName());
	else
	    defFile = new File(SystemUtil.homeDir(), srcFp.getName());

	File f = ChooseFile.chooseSaveFile(this, defFile, null);

	if (f == null)
	    return;

	lastDownloadedFile = f.getAbsoluteFile();

	waitCursor(true);

	try {
	    download(srcFp, f);
	} catch (IOException ex) {
	    Alert.showError(this,
		Msg.msg("cannotDownloadFile",
			srcFp.getPath(), f,
			ThrowableUtil.reason(ex)));
	    f = null;
	} finally {
	    waitCursor(false);
	}

	// The listing is refreshed and the view returns to the row that was downloaded.
	model.update();
	ensureRowIsVisible(row);

	if (f != null) {
	    String message = Msg.msg("downloadedFile", srcFp.getPath(), f);
	    ShowStatus.showStatus(message);
	}
    }

    private void download(FilePath src, File dst)
        throws IOException
    {
	InputStream in = src.getInputStream(null);

	try {
	    FileUtil.copyFile(in, dst);
	} finally {
	    in.close();
	}
    }

    /**
     * The selected string is turned back into a FilePath on the current drive, and that directory
     * is opened.
     */
    public void ancestor()
    {
	String path = (String) ancestorCombo.getSelectedItem();

	if (path != null) {
	    Drive drive = model.getDrive();

	    if (drive != null)
		setDirectory(new FilePath(drive, path));
	}
    }

    public void parent()
    {
	FilePath curDir = model.getDirectory();

	if (curDir != null) {
	    FilePath parentFp = curDir.getParent();

	    if (parentFp != null)
		setDirectory(parentFp);
	}
    }

    /**
     * model.setDirectory lists the new directory, which leads through fireTableDataChanged to
     * tableChanged.
     */
    private void setDirectory(FilePath dir)
    {
	waitCursor(true);

	try {
	    model.setDirectory(dir);
	} finally {
	    waitCursor(false);
	}
    }

    public void filter()
    {
	FileFilter filter = (FileFilter) filterCombo.getSelectedItem();

	if (filter != null) {
	    waitCursor(true);

	    try {
		model.setFilter(filter);
	    } finally {
		waitCursor(false);
	    }
	}
    }

    /**
     * In file mode, a typed name or selected row that names a directory opens it, and a typed name
     * starting with "*" switches the filter instead of choosing. After that, the name must be
     * non-empty and must match the dir/save mode before selectedFile is set.
     */
    public void ok()
    {
	FilePath curDir = model.getDirectory();

	if (curDir == null)
	    return;

	String fileName = nameField.getText().trim();

	if (! dirMode) {
	    // Handle navigation inside the directory tree and filter.

	    FilePath fp =
		(fileName.length() > 0) ? createFilePath(curDir, fileName)
		                        : getSelectedFilePath();

	    if (fp != null && isDirectory(fp)) {
		setDirectory(fp);
		return;
	    }

	    // For "*.xml" the suffix is "xml", and the first FilterByExtension that accepts it is
	    // chosen, or a new one is added at the end. "*", "*." and "*.tar.gz" (whose '.' is not a
	    // letter or digit) all fall back to index 0, the accept-all filter.
	    if (fileName.startsWith("*")) {
		String suffix = null;

		if (fileName.indexOf("*.") == 0) { // NOI18N
		    suffix = fileName.substring(2);

		    int len = suffix.length();

		    if (len != 0) {
			for (int i=0; i<len; ++i) {
			    if (! Character.isLetterOrDigit(suffix.charAt(i))) {
				suffix = null;
				break;
			    }
			}
		    } else {
			suffix = null;
		    }
		}

		int index;

		if (suffix != null) {
		    index = -1;

		    DefaultComboBoxModel m =
			(DefaultComboBoxModel) filterCombo.getModel();
		    int size = m.getSize();

		    for (int i=0; i<size; ++i) {
			FileFilter filter = (FileFilter) m.getElementAt(i);

			if ((filter instanceof FilterByExtension) &&
			    ((FilterByExtension) filter).
			    	acceptsExtension(suffix)) {
			    index = i;
			    break;
			}
		    }

		    if (index < 0) {
			m.addElement(new FilterByExtension(suffix));
			index = size;
		    }
		} else {
		    index = 0;
		}

		// Changing the selection fires the combo's "filter" action, which applies the chosen
		// filter to the model; the field is then cleared so the pattern does not stay.
		filterCombo.setSelectedIndex(index);
		nameAutoCompletion.setEntry("");
		return;
	    }
	}

	// Reached in directory mode, or in file mode when the field is empty and no selected row names
	// a directory.
	if (fileName.length() == 0) {
	    DialogUtil.badField(nameField);
	    return;
	}

	boolean ok = false;
	FilePath fp = createFilePath(curDir, fileName);

	if (fp != null) {
	    // Save modes accept a name that does not exist yet or one that exists with the right kind;
	    // open modes require an existing entry of the right kind. For example, saving a file under
	    // a new name is accepted, but saving it under an existing directory's name is not.
	    if (dirMode) {
		if (saveMode)
		    ok = ! exists(fp) || isDirectory(fp);
		else
		    ok = isDirectory(fp);
	    } else {
		if (saveMode)
		    ok = ! exists(fp) || isFile(fp);
		else
		    ok = isFile(fp);
	    }
	}

	if (! ok) {
	    DialogUtil.badField(nameField);
	    return;
	}

	selectedFile = fp;

	setVisible(false);
	dispose();
    }

    public void cancel()
    {
        selectedFile = null;
        setVisible(false);
        dispose();
    }

    //////////////////////////////////////////////////////////////////////

    private static final class FilePathTableModel extends AbstractTableModel
    {
	private Drive drive;
	private FilePath curDir;
	/**
	 * allFiles holds the raw listing; displayedFiles holds the rows actually shown, after the
	 * suffix filter and sorting.
	 */
	private FilePath[] allFiles = NO_FILES;
	private FilePath[] displayedFiles = NO_FILES; // All or just *.ext.
	private FileFilter filter;
	/**
	 * Set only when the filter is a FilterByExtension, and compared with endsWith against each
	 * lower-cased file name.
	 */
	private String displayedSuffix;

	private static final FilePath[] NO_FILES = new FilePath[0];
	private static final NumberFormat SIZE_FORMAT =
	    NumberFormat.getIntegerInstance();
	/**
	 * A fixed pattern in the US locale, so the date column has the same layout everywhere.
	 */
	private static final DateFormat DATE_FORMAT =
	    new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US); // NOI18N

	public FilePathTableModel()
	{
	}

	/**
	 * A drive that is not connected is treated like null. Otherwise the listing starts at the
	 * drive's current directory.
	 */
	public void setDrive(Drive drive)
	{
	    if (drive == null || ! drive.isConnected())
		drive = null;

	    this.drive = drive;
	    curDir = null;

	    if (drive != null)
		curDir = drive.getCurrentDirectory();

	    update();
	}

	public Drive getDrive()
	{
	    return drive;
	}

	public void setDirectory(FilePath curDir)
	{
	    this.curDir = curDir;
	    update();
	}

	public FilePath getDirectory()
	{
	    return curDir;
	}

	public void setFilter(FileFilter filter)
	{
	    this.filter = filter;

	    if (filter != null && (filter instanceof FilterByExtension))
		displayedSuffix = ((FilterByExtension) filter).getFileNameSuffix();
	    else
		displayedSuffix = null;

	    update();
	}

	public FileFilter getFilter()
	{
	    return filter;
	}

	/**
	 * A listing that fails or returns null gives an empty table rather than an error. Under a
	 * suffix filter, directories are always kept so the user can still navigate.
	 */
	public void update()
	{
	    if (drive == null || curDir == null) {
		allFiles = NO_FILES;
		displayedFiles = NO_FILES;
	    } else {
		allFiles = NO_FILES;

		try {
		    allFiles = curDir.list();

		    if (allFiles == null)
			allFiles = NO_FILES;
		} catch (IOException ex) {
		}

		displayedFiles = allFiles;

		if (displayedSuffix != null && displayedFiles.length > 0) {
		    ArrayList list = new ArrayList();

		    for (int i=0; i<displayedFiles.length; ++i) {
			FilePath fp = displayedFiles[i];

			if (isDirectory(fp) ||
			    fp.getName().toLowerCase().endsWith(displayedSuffix))
			    list.add(fp);
		    }

		    displayedFiles = new FilePath[list.size()];
		    list.toArray(displayedFiles);
		}

		if (displayedFiles.length > 1)
		    Arrays.sort(displayedFiles, new FilePathComparator());
	    }

	    fireTableDataChanged();
	}

	/**
	 * Matches with FilePath.equals and returns -1 when the path is not among the displayed rows,
	 * for example when the current filter hides it.
	 */
	public int indexOfFilePath(FilePath fp)
	{
	    for (int i=0; i<displayedFiles.length; ++i) {
		if (displayedFiles[i].equals(fp))
		    return i;
	    }

	    return -1;
	}

	public FilePath getFilePath(int row)
	{
	    return displayedFiles[row];
	}

	/**
	 * Returns the displayed, filtered array itself rather than allFiles, so autocompletion
	 * suggests only the names that are visible.
	 */
	public FilePath[] getAllFilePaths()
	{
	    return displayedFiles;
	}

	/**
	 * Unlike update, this check does not let directories through whatever their name.
	 */
	public boolean matchFilter(FilePath fp)
	{
	    if (displayedSuffix == null)
		return true;

	    return (fp.getName().toLowerCase().endsWith(displayedSuffix));
	}

	//////////////////////////////////////////////////////////////

	public int getColumnCount()
	{
	    return 3;
	}

	public int getRowCount()
	{
	    return displayedFiles.length;
	}

	public Object getValueAt(int row, int col)
	{
	    FilePath fp = displayedFiles[row];

	    switch (col) {
	    case 0:
		return fp.getName();
	    case 1:
		long length = getLength(fp);
		// The helpers return -1 when the size or time cannot be read, and such values are shown as
		// blank cells.
		return (length < 0) ? "" : SIZE_FORMAT.format(length);
	    case 2:
		long lastModified = getLastModified(fp);
		return (lastModified < 0) ? "" : DATE_FORMAT.format(new Date(lastModified));
	    default:
		return fp.getName();
	    }
	}
    }

    /**
     * Orders directories before files and then sorts by name with String.compareTo, which is
     * case-sensitive, so "B" sorts before "a". The extreme return values matter only for their
     * sign.
     */
    private static final class FilePathComparator implements Comparator<FilePath>
    {
	public FilePathComparator()
	{
	}

	public int compare(FilePath fp1, FilePath fp2)
	{
	    boolean isDir1;

	    if ((isDir1 = isDirectory(fp1)) != isDirectory(fp2))
		return isDir1 ? Integer.MIN_VALUE : Integer.MAX_VALUE;
	    else
		return fp1.getName().compareTo(fp2.getName());
	}
    }

    /**
     * Because one renderer paints every cell, each branch resets the icon, font, alignment and
     * enabled state it touches. The italic font is derived from the first font seen in column 0.
     */
    private final class FilePathRenderer
	extends DefaultTableCellRenderer
    {
	private ImageIcon dirIcon;
	private ImageIcon fileIcon;
	private ImageIcon sharedLockDirIcon;
	private ImageIcon sharedLockFileIcon;
	private ImageIcon exclusiveLockDirIcon;
	private ImageIcon exclusiveLockFileIcon;

	private Font normalFont;
	private Font italicFont;

	/**
	 * Sole constructor.
	 */
	public FilePathRenderer()
	{
	    dirIcon = new ImageIcon(
		FilePathChooserDialog.class.getResource("dir.png"));
	    fileIcon = new ImageIcon(
		FilePathChooserDialog.class.getResource("file.png"));

	    sharedLockDirIcon = new ImageIcon(
		FilePathChooserDialog.class.getResource("sharedLockDir.png"));
	    sharedLockFileIcon = new ImageIcon(
		FilePathChooserDialog.class.getResource("sharedLockFile.png"));

	    exclusiveLockDirIcon = new ImageIcon(
		FilePathChooserDialog.class.getResource("exclusiveLockDir.png"));
	    exclusiveLockFileIcon = new ImageIcon(
		FilePathChooserDialog.class.getResource("exclusiveLockFile.png"));

	    setIconTextGap(2);
	    setHorizontalTextPosition(SwingConstants.TRAILING);
	}

	public Component getTableCellRendererComponent(
	    JTable table,
	    Object value,
	    boolean isSelected,
	    boolean hasFocus,
	    int row,
	    int column)
	{
	    super.getTableCellRendererComponent(
		table, value, isSelected, hasFocus, row, column);

	    if (column > 0) {
		setHorizontalAlignment(SwingConstants.TRAILING);
		setIcon(null);
		setFont(normalFont);
		setEnabled(true);
	    } else {
		setHorizontalAlignment(SwingConstants.LEADING);

		FilePathTableModel model = (FilePathTableModel) table.getModel();
		FilePath fp = model.getFilePath(row);

		ImageIcon icon;

		if (isDirectory(fp)) {
		    switch (getLockMode(fp)) {
		    case SHARED_LOCK:
			icon = sharedLockDirIcon;
			break;
		    case EXCLUSIVE_LOCK:
			icon = exclusiveLockDirIcon;
			break;
		    default:
			icon = dirIcon;
			break;
		    }
		} else {
		    switch (getLockMode(fp)) {
		    case SHARED_LOCK:
			icon = sharedLockFileIcon;
			break;
		    case EXCLUSIVE_LOCK:
			icon = exclusiveLockFileIcon;
			break;
		    default:
			icon = fileIcon;
			break;
		    }
		}

		setIcon(icon);

		if (normalFont == null) {
		    normalFont = getFont();
		    italicFont = new Font(
			normalFont.getFamily(), Font.ITALIC, normalFont.getSize());
		}

		// The copied file is drawn in italics and the cut file is drawn disabled, and both return
		// to normal after the repaint in pasteAction.
		if (fp.equals(fileBeingCopied))
		    setFont(italicFont);
		else
		    setFont(normalFont);

		setEnabled(! fp.equals(fileBeingCut));
	    }

	    return this;
	}
    }

    /**
     * Returns null when the FilePath constructor rejects the name with IllegalArgumentException;
     * callers treat null as an invalid name and prompt again or mark the field.
     */
    private static final FilePath createFilePath(FilePath parent, String name)
    {
	try {
	    return new FilePath(parent, name);
	} catch (IllegalArgumentException ex) {
	}

	return null;
    }

    /**
     * Returns -1 on IOException, which getValueAt shows as a blank size.
     */
    private static final long getLength(FilePath fp)
    {
	try {
	    return fp.getLength();
	} catch (IOException ex) {
        }

	return -1;
    }

    private static final long getLastModified(FilePath fp)
    {
	try {
	    return fp.getLastModified();
	} catch (IOException ex) {
	}

	return -1;
    }

    /**
     * An entry whose state cannot be read counts as not existing; isDirectory and isFile below
     * fall back to false in the same way.
     */
    private static final boolean exists(FilePath fp)
    {
	try {
	    return fp.exists();
	} catch (IOException ex) {
	}

	return false;
    }

    private static final boolean isDirectory(FilePath fp)
    {
	try {
	    return fp.isDirectory();
	} catch (IOException ex) {
	}

	return false;
    }

    private static final boolean isFile(FilePath fp)
    {
	try {
	    return fp.isFile();
	} catch (IOException ex) {
	}

	return false;
    }

    /**
     * The popup menu treats any value other than NOT_LOCKED as locked.
     */
    private static final int NOT_LOCKED = 0;
    private static final int SHARED_LOCK = 1;
    private static final int EXCLUSIVE_LOCK = 2;

    /**
     * Only the first lock's shared flag decides the mode, even when several locks are held.
     */
    private static final int getLockMode(FilePath fp)
    {
	FilePathLock[] locks = null;

	try {
	    locks = fp.getLocks();
	} catch (IOException ex) {
	}

	if (locks == null || locks.length == 0)
	    return NOT_LOCKED;

	return (locks[0].isShared()) ? SHARED_LOCK : EXCLUSIVE_LOCK;
    }

    /**
     * Joins one owner per line, using "???" for an unknown owner, and returns null when there are
     * no locks so no tooltip appears.
     */
    private static final String getLockOwners(FilePath fp)
    {
	FilePathLock[] locks = null;

	try {
	    locks = fp.getLocks();
	} catch (IOException ex) {
	}

	if (locks == null || locks.length == 0)
	    return null;

	StringBuilder buf = new StringBuilder();

	for (int i=0; i<locks.length; ++i) {
	    String owner = locks[i].getOwner();

	    if (owner == null)
		owner = "???"; // NOI18N

	    if (i > 0)
		buf.append('\n');

	    buf.append(owner);
	}

	return buf.toString();
    }
}
