/*
 * Implements a modal dialog for picking a file or directory on a remote Drive. It shows a
 * browsable table, a combo of ancestor directories, a parent button, a name field with
 * autocompletion and a filter combo. selectFilePath first sets the mode flags and resets every
 * widget and the clipboard. It then defers loading the drive's listing to the event queue and
 * blocks in setVisible until ok() or cancel() stores selectedFile and disposes the dialog.
 * FilePathTableModel holds the current drive, directory and filtered, sorted listing, and each of
 * its updates reaches tableChanged, which rebuilds the ancestor combo and drops the cached name
 * suggestions. A popup menu creates, cuts, copies, pastes, renames and deletes entries, enabled by
 * remote lock state, and shares the pending cut or copy with the cell renderer.
 */
package com.obdelio.xmleditapp.vdrive;

import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.guiutil.AutoCompletion;
import com.obdelio.xmledit.guiutil.DialogBase;
import com.obdelio.xmledit.guiutil.DialogUtil;
import com.obdelio.xmledit.guiutil.FilterByExtension;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.util.URLPathUtil;

import java.awt.AWTKeyStroke;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.IOException;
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
 * The dialog listens to its own table's mouse clicks, row selection and model changes. Every
 * component that fires actions registers this dialog with an action command ("ancestor", "parent",
 * "ok", "filter" and the popup actions), and each command matches the name of a public method
 * below.
 */
public class FilePathChooserDialog extends DialogBase
	implements MouseListener, ListSelectionListener, TableModelListener
{
    /**
     * <p>
     * Creates a new file chooser dialog.
     *
     * @param parent the parent dialog of the file chooser dialog.
     */
    public FilePathChooserDialog(Dialog parent)
    {
	// The title is left empty because initialize() computes it from a message.
	super(parent, "", true);
	initialize(parent);
    }

    /**
     * <p>
     * Creates a new file chooser dialog.
     *
     * @param parent the parent component of the file chooser dialog.
     */
    public FilePathChooserDialog(Component parent)
    {
	super(parent, "", true);
	initialize(parent);
    }

    protected void initialize(Component parent)
    {
	// The base initialization runs first; the title and glass pane are set only once it has
	// returned.
	super.initialize(parent, 146);

	String title = DialogUtil.buttonLabel(Msg.msg("browseRemoteFiles"));
	// A trailing ellipsis is cut off, so a label such as "Open..." becomes "Open" as a window
	// title.
	if (title.endsWith("..."))
	    title = title.substring(0, title.length() - 3);
	setTitle(title);

	// The glass pane is prepared once here; waitCursor() only toggles its visibility afterwards.
	initGlassPane();
    }

    /**
     * Lays out three rows in one GridBagLayout: the "look in" label, the stretching ancestor combo
     * and the parent button; then the file table spanning all three columns; then a nested panel
     * holding the name and filter rows.
     */
    protected Component createForm()
    {
	JPanel panel = new JPanel(new GridBagLayout());
	GridBagConstraints c = new GridBagConstraints();
	c.insets.top = 5;
	c.insets.left = 5;
	c.anchor = GridBagConstraints.WEST;

	String msg = Msg.msg("lookIn");
	JLabel lookInLabel = new JLabel(DialogUtil.buttonLabel(msg));
	DialogUtil.setDisplayedMnemonic(lookInLabel, msg);

	c.gridx = 0;
	c.gridy = 0;
	panel.add(lookInLabel, c);

	ancestorCombo = new JComboBox();
	ancestorCombo.setActionCommand("ancestor");
	ancestorCombo.addActionListener(this);

	// weightx 1 hands all extra horizontal space in the first row to the ancestor combo.
	++c.gridx;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1;
	panel.add(ancestorCombo, c);

	lookInLabel.setLabelFor(ancestorCombo);

	Class clazz = FilePathChooserDialog.class;
	parentButton = new JButton
	    (new ImageIcon(clazz.getResource("parentdir.gif")));
	DialogUtil.setIconic(parentButton);
	parentButton.setToolTipText(Msg.msg("parentToolTip"));
	parentButton.setActionCommand("parent");
	parentButton.addActionListener(this);

	++c.gridx;
	c.fill = GridBagConstraints.NONE;
	c.weightx = 0;
	// The constraints object is reused, so this right inset also applies to the table and the
	// nested panel added below it.
	c.insets.right = 5;
	panel.add(parentButton, c);

	JScrollPane scrollPane = createTable();

	c.gridx = 0;
	++c.gridy;
	c.gridwidth = 3;
	c.fill = GridBagConstraints.BOTH;
	c.weightx = 1;
	// weighty 1 makes the table row take all extra vertical space when the dialog grows.
	c.weighty = 1;
	panel.add(scrollPane, c);

	JPanel fileSelectionPanel = new JPanel(new GridBagLayout());

	++c.gridy;

	// The bottom inset and weighty 0 apply to the last row only, so a taller dialog still gives
	// its height to the table.
	c.insets.bottom = 5;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weighty = 0;
	panel.add(fileSelectionPanel, c);

	// A separate constraints object gives the nested panel its own two-column grid, independent of
	// the outer one.
	GridBagConstraints fc = new GridBagConstraints();
	fc.anchor = GridBagConstraints.WEST;

	msg = Msg.msg("fileName");
	nameLabel = new JLabel(DialogUtil.buttonLabel(msg));
	DialogUtil.setDisplayedMnemonic(nameLabel, msg);

	fc.gridx = 0;
	fc.gridy = 0;
	fileSelectionPanel.add(nameLabel, fc);

	nameField = new JTextField(30);
	nameField.setActionCommand("ok");
	nameField.addActionListener(this);

	++fc.gridx;
	// The top inset set here stays in force for the filter row added after it.
	fc.insets.top = 5;
	fc.fill = GridBagConstraints .HORIZONTAL;
	fc.weightx = 1;
	fc.insets.left = 5;
	fileSelectionPanel.add(nameField, fc);

	nameLabel.setLabelFor(nameField);

	nameAutoCompletion = new AutoCompletion(nameField);
	AWTKeyStroke[] appendKeys = new AWTKeyStroke[1];
	// Ctrl+Space is installed as the autocompletion's append key stroke, and five suggestions are
	// visible at a time.
	appendKeys[0] = AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE,
						     InputEvent.CTRL_MASK);
	nameAutoCompletion.setAppendKeyStrokes(appendKeys);
	nameAutoCompletion.setVisibleSuggestionCount(5);

	msg = Msg.msg("filesOfType");
	JLabel filterLabel = new JLabel(DialogUtil.buttonLabel(msg));
	DialogUtil.setDisplayedMnemonic(filterLabel, msg);

	fc.gridx = 0;
	++fc.gridy;
	fc.fill = GridBagConstraints .NONE;
	fc.weightx = 0;
	// The left inset is reset to 0 so the filter label lines up with the name label, which was
	// added while fc still had zero insets.
	fc.insets.left = 0;
	fileSelectionPanel.add(filterLabel, fc);
	
	filterCombo = new JComboBox();
	filterCombo.setActionCommand("filter");
	filterCombo.addActionListener(this);

	++fc.gridx;
	fc.fill = GridBagConstraints .HORIZONTAL;
	fc.weightx = 1;
	fc.insets.left = 5;
	fileSelectionPanel.add(filterCombo, fc);

	filterLabel.setLabelFor(filterCombo);

	return panel;
    }

    private void initGlassPane()
    {
	Component glassPane = getGlassPane();
	// The wait cursor appears whenever the glass pane is visible, because the cursor belongs to
	// the pane itself.
	glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

	// Empty listeners make the visible glass pane swallow input events.
	glassPane.addMouseListener(new MouseAdapter() {});
	glassPane.addMouseMotionListener(new MouseMotionAdapter() {});

	KeyAdapter keyAdapter = new KeyAdapter() {};
	glassPane.addKeyListener(keyAdapter);
    }

    /**
     * Shows or hides the glass pane only when its state differs. Callers pair true and false in
     * try/finally, so an exception still hides it. Calls do not nest: one false hides the pane
     * however many true calls came before.
     */
    private void waitCursor(boolean on)
    {
	Component glassPane = getGlassPane();

	if (on) {
	    if (!glassPane.isVisible())
		glassPane.setVisible(true);
	} else {
	    if (glassPane.isVisible())
		glassPane.setVisible(false);
	}
    }

    private JScrollPane createTable()
    {
	model = new FilePathTableModel();
	// Listening to the model routes every update() through tableChanged().
	model.addTableModelListener(this);

	table = new FilePathTable(model);
	table.setRowSelectionAllowed(true);
	table.setColumnSelectionAllowed(false);
	// Single selection lets getSelectedRow() name the one entry that the actions and double-click
	// work on.
	table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
	table.setShowGrid(false);
	table.getSelectionModel().addListSelectionListener(this);
	table.addMouseListener(this);

	TableColumnModel colModel = table.getColumnModel();

	// Column widths are computed in pixels from the table font, with 'x' and '0' as sample
	// character widths.
	FontMetrics metrics = table.getFontMetrics(table.getFont());
	char ch = 'x';

	TableColumn column;
	String label;
	int preferredWidth;

	column = colModel.getColumn(0);
	label = Msg.msg("name");
	column.setHeaderValue(label);
	preferredWidth = metrics.stringWidth(label) + 5;
	preferredWidth = Math.max
	    (preferredWidth, 15 + 32*metrics.charWidth(ch));
	column.setPreferredWidth(preferredWidth);
	int nameWidth = preferredWidth;
	// One renderer serves all three columns and branches on the column index.
	FilePathRenderer renderer = new FilePathRenderer(this);
	column.setCellRenderer(renderer);

	column = colModel.getColumn(1);
	label = Msg.msg("size");
	column.setHeaderValue(label);
	preferredWidth = metrics.stringWidth(label) + 5;
	// The size column is wide enough for about twelve digits.
	preferredWidth = Math.max(preferredWidth, 12*metrics.charWidth('0'));
	column.setPreferredWidth(preferredWidth);
	int sizeWidth = preferredWidth;
	column.setCellRenderer(renderer);

	column = colModel.getColumn(2);
	label = Msg.msg("lastModified");
	column.setHeaderValue(label);
	preferredWidth = metrics.stringWidth(label) + 5;
	preferredWidth = Math.max(preferredWidth, 20*metrics.charWidth(ch));
	column.setPreferredWidth(preferredWidth);
	column.setCellRenderer(renderer);

	JScrollPane scrollPane = new JScrollPane(table);
	// Preferred width is the three column widths plus 2 pixels around each border. Preferred
	// height is 11 rows of font height plus 2, plus 2. For example, a 16-pixel font gives 2 +
	// 11*18 = 200 pixels.
	scrollPane.setPreferredSize
	    (new Dimension(2 + nameWidth + 2 +
			   sizeWidth + 2 +
			   preferredWidth + 2,
			   2 + 11*(metrics.getHeight() + 2)));

	return scrollPane;
    }

    /**
     * <p>
     * Selects a remote file to be opened.
     *
     * @param drive the drive on which to choose the file.
     * @param filters file filters.
     * @param defaultFilter the default file filter.
     *
     * @return the file path of the file or null if the user clicked
     * on Cancel.
     */
    public FilePath selectOpenFile(Drive drive,
				   FileFilter[] filters,
				   FileFilter defaultFilter)
    {
	// Open mode: the name must resolve to an existing file.
	return selectFilePath(drive, false, false, filters, defaultFilter);
    }

    /**
     * <p>
     * Selects a remote file to be saved.
     *
     * @param drive the drive on which to save the file.
     * @param filters file filters.
     * @param defaultFilter the default file filter.
     *
     * @return the file path of the file or null if the user clicked
     * on Cancel.
     */
    public FilePath selectSaveFile(Drive drive,
				   FileFilter[] filters,
				   FileFilter defaultFilter)
    {
	// Save mode: the name may also be new; it must not be an existing directory.
	return selectFilePath(drive, false, true, filters, defaultFilter);
    }

    /**
     * <p>
     * Selects a remote directory to be opened.
     *
     * @param drive the drive on which to choose the directory.
     *
     * @return the file path of the directory or null if the user clicked
     * on Cancel.
     */
    public FilePath selectOpenDirectory(Drive drive)
    {
	// No filters are passed, because directory mode ignores them anyway.
	return selectFilePath(drive, true, false, null, null);
    }

    /**
     * <p>
     * Selects a remote directory to be saved.
     *
     * @param drive the drive on which to save the directory.
     *
     * @return the file path of the directory or null if the user clicked
     * on Cancel.
     */
    public FilePath selectSaveDirectory(Drive drive)
    {
	return selectFilePath(drive, true, true, null, null);
    }

    /**
     * In directory mode, directories are what can be chosen, and double-clicking a directory
     * navigates into it.
     */
    private boolean dirMode;
    /**
     * Decides in ok() whether a path that doesn't exist yet may be accepted.
     */
    private boolean saveMode;
    private JComboBox ancestorCombo;
    private JButton parentButton;
    private FilePathTableModel model;
    private JTable table;
    private JLabel nameLabel;
    private JTextField nameField;
    /**
     * Not reassigned anywhere in this class, so a FileNameChoices is built on every selectFilePath
     * call.
     */
    private boolean doAutoCompletion = true;
    private AutoCompletion nameAutoCompletion;
    /**
     * Supplies the name field's suggestions; its cached list is dropped in tableChanged whenever
     * the listing changes.
     */
    private FileNameChoices fileNameChoices;
    private JComboBox filterCombo;
    /**
     * The dialog's result. ok() sets it and cancel() clears it, and selectFilePath returns it once
     * setVisible has returned.
     */
    private FilePath selectedFile;

    /**
     * The pending clipboard source. cutAction, copyAction and pasteAction each leave at most one
     * of these two fields non-null, and the renderer reads both to grey out or italicize the
     * entry.
     */
    private FilePath fileBeingCut;
    private FilePath fileBeingCopied;
    /**
     * Built lazily on the first popup trigger. Its items are looked up by position: 0 new
     * directory, 1 separator, 2 cut, 3 copy, 4 paste, 5 rename, 6 delete.
     */
    private JPopupMenu popupMenu;

    public FilePath selectFilePath(final Drive drive, boolean dirMode,
				   boolean saveMode,
				   FileFilter[] filters, FileFilter defaultFilter)
    {
	// Filters only make sense for files, so directory mode discards them.
	if (dirMode) {
	    filters = null;
	    defaultFilter = null;
	}

	this.dirMode = dirMode;
	this.saveMode = saveMode;

	String msg = dirMode ?
	    Msg.msg("dirName") :
	    Msg.msg("fileName");
	nameLabel.setText(DialogUtil.buttonLabel(msg));
	DialogUtil.setDisplayedMnemonic(nameLabel, msg);
	nameLabel.setLabelFor(nameField);

	// The model is emptied first, so the dialog appears with an empty table instead of a previous
	// session's listing.
	model.setDrive(null);
	model.setFilter(defaultFilter);

	fileBeingCopied = null;
	fileBeingCut = null;

	DefaultComboBoxModel comboModel = new DefaultComboBoxModel();
	// AcceptAll always sits at index 0, which ok() relies on when it selects "all files" by index.
	comboModel.addElement(new AcceptAll());

	if (filters != null && filters.length > 0) {
	    for (int i = 0; i < filters.length; ++i) {
		comboModel.addElement(filters[i]);
	    }
	}
	if (defaultFilter != null)
	    comboModel.setSelectedItem(defaultFilter);

	// With no default filter the model keeps null, which update() treats like AcceptAll because no
	// suffix is set.
	filterCombo.setModel(comboModel);
	filterCombo.setEnabled(!dirMode);

	fileNameChoices = null;
	// A fresh FileNameChoices per call ensures no names cached from an earlier drive are
	// suggested.
	if (doAutoCompletion)
	    fileNameChoices = new FileNameChoices(this);

	nameAutoCompletion.setChoices(fileNameChoices);
	nameAutoCompletion.setEntry("");

	// The first of the base dialog's buttons becomes the default for Enter.
	getRootPane().setDefaultButton(dialogButtons[0]);
	pack();

	setLocationRelativeTo(dialogAnchor);

	nameField.requestFocus();

	// Deferring the listing lets the modal dialog appear first. The remote listing then runs on
	// the event thread, from inside the modal loop, while the wait cursor is shown.
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    FilePathChooserDialog.this.waitCursor(true);
		    try {
			FilePathChooserDialog.this.model.setDrive(drive);
		    } finally {
			FilePathChooserDialog.this.waitCursor(false);
		    }
		}
	    });

	// Blocks until the modal dialog is closed.
	setVisible(true);

	// After the dialog closes, the drive and listing are dropped so the model holds no remote
	// state between calls.
	model.setDrive(null);
	return selectedFile;
    }

    // -------------------------------------------------------------------
    // TableModelListener
    // -------------------------------------------------------------------

    public void tableChanged(TableModelEvent e)
    {
	// Any model change clears the selection and scrolls back to the first row.
	table.clearSelection();
	ensureRowIsVisible(0);

	FilePath dir = model.getDirectory();
	String path = dir == null ? null : dir.getPath();

	DefaultComboBoxModel comboModel = new DefaultComboBoxModel();
	// Builds the chain from the current directory up through each parent until URLPathUtil.parent
	// returns null. The current directory comes first, so it is the entry the combo shows.
	for (String tmp = path; tmp != null; tmp = URLPathUtil.parent(tmp))
	{
	    comboModel.addElement(tmp);
	}

	ancestorCombo.setModel(comboModel);
	// With no directory loaded, the combo is empty and disabled.
	ancestorCombo.setEnabled(comboModel.getSize() > 0);

	// There is no parent to go to without a directory or at the root "/".
	parentButton.setEnabled(path != null && !path.equals("/"));

	if (fileNameChoices != null)
	    fileNameChoices.fileNameList = null;

	nameAutoCompletion.setEntry("");
    }

    private void ensureRowIsVisible(int row)
    {
	// Scrolls to the row's first cell. The rectangle is forced to at least 1x1 before scrolling,
	// for example when the table has no rows.
	Rectangle visibleRect = table.getCellRect(row, 0, true);
	if (visibleRect.width <= 0) // Could that be?
	    visibleRect.width = 1;
	if (visibleRect.height <= 0) // Could that be?
	    visibleRect.height = 1;
	table.scrollRectToVisible(visibleRect);
    }

    // -------------------------------------------------------------------
    // ListSelectionListener
    // -------------------------------------------------------------------

    public void valueChanged(ListSelectionEvent e)
    {
	// This method also fires when tableChanged clears the selection; the null return then leaves
	// the name field as it is.
	FilePath selected = getSelectedFilePath();
	if (selected == null)
	    return;

	// The name field mirrors the selection only for entries of the kind being chosen, and it is
	// cleared for the other kind.
	if (dirMode) {
	    if (isDirectory(selected))
		nameAutoCompletion.setEntry(selected.getName());
	    else
		nameAutoCompletion.setEntry("");
	} else {
	    if (isDirectory(selected))
		nameAutoCompletion.setEntry("");
	    else
		nameAutoCompletion.setEntry(selected.getName());
	}
    }

    private FilePath getSelectedFilePath()
    {
	int row = table.getSelectedRow();
	if (row < 0)
	    return null;

	return model.getFilePath(row);
    }

    // -------------------------------------------------------------------
    // MouseListener
    // -------------------------------------------------------------------

    public void mouseClicked(MouseEvent e)
    {
	// Double-clicking a directory opens it in either mode. Double-clicking a file in file mode
	// goes through ok(), which validates the name field's content.
	if (e.getClickCount() == 2) {
	    // selected row: known because it's actually the row
	    // selected by the mouse click.
	    FilePath selected = getSelectedFilePath();
	    if (selected == null)
		return;

	    if (isDirectory(selected)) {
		setDirectory(selected);
	    } else if (!dirMode) {
		// selected file: the file being double-clicked
		ok();
	    }
	}
    }

    /**
     * Switches the model's directory under the wait cursor; finally hides the cursor even if the
     * listing throws.
     */
    private void setDirectory(FilePath newDir)
    {
	waitCursor(true);
	try {
	    model.setDirectory(newDir);
	} finally {
	    waitCursor(false);
	}
    }

    public void mousePressed(MouseEvent e)
    {
	// On some platforms PopupTrigger is MOUSE_PRESSED
	showPopupMenu(e);
    }

    public void mouseReleased(MouseEvent e)
    {
	// On some plaforms PopupTrigger is MOUSE_RELEASED
	showPopupMenu(e);
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    /**
     * Handles the platform's popup trigger on both press and release. The menu items are rebuilt
     * or re-enabled for the row under the pointer.
     */
    private void showPopupMenu(MouseEvent e)
    {
	if (e.isPopupTrigger()) {
	    Point point = e.getPoint();
	    int row = table.rowAtPoint(point);

	    // Right-clicking a row selects it first, because the actions read the selected row.
	    // Clicking below the rows keeps the old selection, but filePath is null there, so the
	    // row-specific items are disabled.
	    if (row >= 0 && table.getSelectedRow() != row) {
		table.changeSelection(row, 0, false, false);
	    }

	    FilePath dir = model.getDirectory();
	    // Lock modes are queried from the remote side each time the menu opens.
	    boolean dirIsLocked = dir != null && getLockMode(dir) != NOT_LOCKED;

	    FilePath filePath = row < 0 ? null : model.getFilePath(row);
	    boolean filePathIsLocked = filePath != null &&
		getLockMode(filePath) != NOT_LOCKED;

	    // Items are added in a fixed order because the enabling code below fetches them by index.
	    if (popupMenu == null) {
		popupMenu = new JPopupMenu();

		JMenuItem item;
		Class clazz = FilePathChooserDialog.class;

		item = popupMenu.add(Msg.msg("newDirectoryAction"));
		item.setIcon(new ImageIcon
		    (clazz.getResource("newDirectoryAction.gif")));
		item.addActionListener(this);
		item.setActionCommand("newDirectoryAction");

		popupMenu.addSeparator();

		item = popupMenu.add(Msg.msg("cutAction"));
		item.setIcon(new ImageIcon(clazz.getResource("cutAction.gif")));
		item.addActionListener(this);
		item.setActionCommand("cutAction");

		item = popupMenu.add(Msg.msg("copyAction"));
		item.setIcon(new ImageIcon(clazz.getResource("copyAction.gif")));
		item.addActionListener(this);
		item.setActionCommand("copyAction");

		item = popupMenu.add(Msg.msg("pasteAction"));
		item.setIcon(new ImageIcon(clazz.getResource("pasteAction.gif")));
		item.addActionListener(this);
		item.setActionCommand("pasteAction");

		item = popupMenu.add(Msg.msg("renameAction"));
		item.setIcon(new ImageIcon
		    (clazz.getResource("renameAction.gif")));
		item.addActionListener(this);
		item.setActionCommand("renameAction");

		item = popupMenu.add(Msg.msg("deleteAction"));
		item.setIcon(new ImageIcon
		    (clazz.getResource("deleteAction.gif")));
		item.addActionListener(this);
		item.setActionCommand("deleteAction");
	    }

	    JMenuItem item;

	    item = (JMenuItem) popupMenu.getComponent(0);
	    // New directory needs a loaded, unlocked directory.
	    item.setEnabled(dir != null && !dirIsLocked);

	    item = (JMenuItem) popupMenu.getComponent(2);
	    // Cut needs an unlocked entry in an unlocked directory.
	    item.setEnabled(filePath != null && !filePathIsLocked &&
			    dir != null && !dirIsLocked);

	    item = (JMenuItem) popupMenu.getComponent(3);
	    // Copy ignores locks; it only needs a row and a directory.
	    item.setEnabled(filePath != null && dir != null);

	    item = (JMenuItem) popupMenu.getComponent(4);
	    // Paste needs a pending cut or copy and an unlocked destination directory.
	    item.setEnabled((fileBeingCut != null || fileBeingCopied != null) &&
			    dir != null && !dirIsLocked);

	    item = (JMenuItem) popupMenu.getComponent(5);
	    item.setEnabled(filePath != null && !filePathIsLocked &&
			    dir != null && !dirIsLocked);

	    item = (JMenuItem) popupMenu.getComponent(6);
	    item.setEnabled(filePath != null && !filePathIsLocked &&
			    dir != null && !dirIsLocked);

	    popupMenu.show(table, point.x, point.y);
	}
    }

    /**
     * Asks for a name until the user cancels or gives a valid name that doesn't exist yet. A name
     * FilePath rejects is asked again with the same message. An existing name switches the prompt
     * to the "already exists" message.
     */
    public void newDirectoryAction()
    {
	FilePath dir = model.getDirectory();
	if (dir == null)
	    return;

	String title = Msg.msg("newDirectoryAction");
	if (title.endsWith("..."))
	    title = title.substring(0, title.length() - 3);

	String msg = Msg.msg("specifyDirName");
	FilePath newDir = null;

	for (;;) {
	    String name = JOptionPane.showInputDialog
		(this, msg, title, JOptionPane.QUESTION_MESSAGE);
	    if (name == null)
		break;

	    newDir = createFilePath(dir, name);
	    if (newDir == null)
		continue;
	    if (!exists(newDir))
		break;

	    msg = Msg.msg("dstFileAlreadyExists", newDir.getPath());
	    newDir = null;
	};

	if (newDir != null) {
	    waitCursor(true);
	    try {
		// On failure the error is shown and newDir is nulled, so nothing gets selected afterwards.
		newDir.mkdirs();
	    } catch (IOException ioe) {
		msg = Msg.msg("cannotCreateDir", newDir.getPath(),
			      MiscUtil.reason(ioe));
		Alert.showError(this, msg);
		newDir = null;
	    } finally {
		waitCursor(false);
	    }
	}

	// The listing is refreshed even after a cancel or a failure.
	model.update();

	if (newDir != null) {
	    // The new directory is selected only if it appears in the displayed rows; directories
	    // always pass the suffix filter.
	    int row = model.indexOfFilePath(newDir);
	    if (row >= 0) {
		table.changeSelection(row, 0, false, false);
		ensureRowIsVisible(row);
	    }
	}
    }

    public void cutAction()
    {
	FilePath selected = getSelectedFilePath();
	if (selected == null)
	    return;

	// Nothing moves yet; the entry is only marked, and the repaint greys it out through the
	// renderer.
	fileBeingCut = selected;
	fileBeingCopied = null;

	table.repaint();
    }

    public void copyAction()
    {
	FilePath selected = getSelectedFilePath();
	if (selected == null)
	    return;

	// Only marks the entry; the repaint shows it in italics.
	fileBeingCopied = selected;
	fileBeingCut = null;

	table.repaint();
    }

    public void pasteAction()
    {
	boolean cut;
	FilePath fileToBeCopied;

	// Cut wins over copy, though the fields never hold both at once.
	if (fileBeingCut != null) {
	    cut = true;
	    fileToBeCopied = fileBeingCut;
	} else {
	    cut = false;
	    fileToBeCopied = fileBeingCopied;
	}

	// The clipboard is emptied before anything is tried, so one paste consumes it even if it is
	// cancelled or fails.
	fileBeingCopied = null;
	fileBeingCut = null;

	table.repaint();

	// A source that no longer exists ends the paste silently.
	if (fileToBeCopied == null || !exists(fileToBeCopied))
	    return;

	FilePath dir = model.getDirectory();
	if (dir == null)
	    return;

	String title = null;
	String msg = null;
	// The target keeps the source's name in the current directory. Pasting into the source's own
	// directory therefore collides with the source itself and prompts for another name.
	FilePath newFile = new FilePath(dir, fileToBeCopied.getName());

	// The paste asks for another name for as long as the target exists, and it stops only on
	// cancel. A name FilePath rejects is asked again.
	while (exists(newFile)) {
	    if (title == null) {
		title = Msg.msg("pasteAction");
		if (title.endsWith("..."))
		    title = title.substring(0, title.length() - 3);
	    }

	    msg = Msg.msg("dstFileAlreadyExists", newFile.getPath());
	    String newName = JOptionPane.showInputDialog
		(this, msg, title, JOptionPane.QUESTION_MESSAGE);

	    if (newName == null)
		return;
		
	    FilePath fp = createFilePath(dir, newName);
	    if (fp != null)
		newFile = fp;
	}

	waitCursor(true);
	try {
	    fileToBeCopied.copyTo(newFile);
	} catch (IOException ioe) {
	    msg = Msg.msg("cannotCopyFile", fileToBeCopied.getPath(),
			  newFile.getPath(), MiscUtil.reason(ioe));
	    Alert.showError(this, msg);
	    newFile = null;
	} finally {
	    waitCursor(false);
	}

	// A move is a copy followed by deleting the source, and the delete happens only if the copy
	// succeeded. If the delete fails, the copy still exists, so it is still selected below.
	if (newFile != null && cut) {
	    waitCursor(true);
	    try {
		fileToBeCopied.delete();
	    } catch (IOException ioe) {
		msg = Msg.msg("cannotDeleteFile", fileToBeCopied.getPath(),
			      MiscUtil.reason(ioe));
		Alert.showError(this, msg);
		// Don't set newFile to null.
	    } finally {
		waitCursor(false);
	    }
	}

	model.update();

	if (newFile != null) {
	    int row = model.indexOfFilePath(newFile);
	    if (row >= 0) {
		table.changeSelection(row, 0, false, false);
		ensureRowIsVisible(row);
	    }
	}
    }

    public void renameAction()
    {
	// Selected row: known because it's the row selected with a
	// single mouse click.
	FilePath oldFile = getSelectedFilePath();
	if (oldFile == null)
	    return;

	FilePath dir = model.getDirectory();
	if (dir == null)
	    return;

	String title = Msg.msg("renameAction");
	if (title.endsWith("..."))
	    title = title.substring(0, title.length() - 3);

	String msg = Msg.msg("specifyNewName");
	FilePath newFile = null;

	for (;;) {
	    String name = JOptionPane.showInputDialog
		(this, msg, title, JOptionPane.QUESTION_MESSAGE);
	    if (name == null)
		break;

	    newFile = createFilePath(dir, name);
	    if (newFile == null)
		continue;
	    if (!exists(newFile))
		break;

	    msg = Msg.msg("dstFileAlreadyExists", newFile.getPath());
	    newFile = null;
	};

	if (newFile != null) {
	    waitCursor(true);
	    try {
		// A failed rename shows the error and nulls newFile, so the old entry stays unselected
		// after the refresh.
		oldFile.renameTo(newFile);
	    } catch (IOException ioe) {
		msg = Msg.msg("cannotRenameFile", oldFile.getPath(),
			      newFile.getPath(), MiscUtil.reason(ioe));
		Alert.showError(this, msg);
		newFile = null;
	    } finally {
		waitCursor(false);
	    }
	}

	model.update();

	if (newFile != null) {
	    int row = model.indexOfFilePath(newFile);
	    if (row >= 0) {
		table.changeSelection(row, 0, false, false);
		ensureRowIsVisible(row);
	    }
	}
    }

    public void deleteAction()
    {
	// Selected row: known because it's the row selected with a
	// single mouse click.
	int row = table.getSelectedRow();
	if (row < 0)
	    return;

	FilePath filePath = model.getFilePath(row);

	// Only directories ask for confirmation; files are deleted without asking.
	if (isDirectory(filePath)) {
	    for (;;) {
		String msg = Msg.msg("confirmDeleteDir",
				     filePath.getPath());
		int confirm = JOptionPane.showConfirmDialog
		    (this, msg, Msg.msg("confirm"),
		     JOptionPane.OK_CANCEL_OPTION);
		if (confirm == JOptionPane.OK_OPTION)
		    break;
		return; // cancel
	    }
	}

	waitCursor(true);
	try {
	    filePath.delete();
	    // Nulling filePath flags success. After a failure it stays non-null and no scrolling
	    // happens.
	    filePath = null;
	} catch (IOException ioe) {
	    String msg = Msg.msg("cannotDeleteFile", filePath.getPath(),
				 MiscUtil.reason(ioe));
	    Alert.showError(this, msg);
	} finally {
	    waitCursor(false);
	}

	model.update();

	if (filePath == null) {
	    // The row index now holds the entry that followed the deleted one, or none when the last
	    // row was removed.
	    ensureRowIsVisible(row);
	}
    }

    public void ancestor()
    {
	// The combo holds path strings, so a FilePath is rebuilt from the model's drive and the chosen
	// string.
	String selectedAncestor = (String) ancestorCombo.getSelectedItem();
	if (selectedAncestor == null)
	    return;

	Drive drive = model.getDrive();
	if (drive != null)
	    setDirectory(new FilePath(drive, selectedAncestor));
    }

    public void parent()
    {
	FilePath dir = model.getDirectory();
	if (dir != null) {
	    // getParent() returning null leaves the view where it is.
	    dir = dir.getParent();

	    if (dir != null)
		setDirectory(dir);
	}
    }

    public void filter()
    {
	// Setting the filter re-lists and re-filters the current directory under the wait cursor.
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

    public void ok()
    {
	// Nothing can be accepted until a directory has been loaded.
	FilePath curDir = model.getDirectory();
	if (curDir == null)
	    return;

	String path = nameField.getText().trim();
	FilePath filePath;

	// In file mode a typed name resolves against the current directory, and an empty field falls
	// back to the selected row. A directory is entered rather than accepted.
	if (!dirMode) {
	    if (path.length() > 0)
		filePath = createFilePath(curDir, path);
	    else
		filePath = getSelectedFilePath();

	    if (filePath != null && isDirectory(filePath)) {
		setDirectory(filePath);
		return;
	    }

	    // Filter the files by extension when *.ext is entered in
	    // the File Name field.
	    if (path.startsWith("*")) {
		String extension = null;
		if (path.indexOf("*.") == 0) {
		    extension = path.substring(2);
		    int len = extension.length();
		    if (len != 0) {
			for (int i = 0; i < len; ++i) {
			    if (!Character.isLetterOrDigit(extension.charAt(i))) {
				extension = null;
				break;
			    }
			}
		    } else {
			extension = null;
		    }
		}

		int i;

		if (extension != null) {
		    // Search for a filter having this extension.
		    i = -1;
		    DefaultComboBoxModel comboModel = (DefaultComboBoxModel)
			filterCombo.getModel();

		    int filterCount = comboModel.getSize();
		    for (int j = 0; j < filterCount; ++j) {
			FileFilter tmp = (FileFilter) comboModel.getElementAt(j);
			if (tmp instanceof FilterByExtension &&
			    ((FilterByExtension) tmp).acceptsExtension(extension))
			{
			    i = j;
			    break;
			}
		    }

		    if (i < 0) {
			// Create a filter for this extension.
			FilterByExtension filterByExtension =
			    new FilterByExtension(extension);
			comboModel.addElement(filterByExtension);
			// The new filter is appended, so its index equals the size counted before adding.
			i = filterCount;
		    }
		} else {
		    // Select "All files"
		    i = 0;
		}

		filterCombo.setSelectedIndex(i); // invokes filter() above
		nameAutoCompletion.setEntry("");

		return;
	    }
	}

	// An empty name is refused in both modes. In directory mode a selected directory alone is
	// therefore not enough.
	if (path.length() == 0) {
	    DialogUtil.badField(nameField);
	    return;
	}

	boolean ok = false;

	filePath = createFilePath(curDir, path);
	if (filePath != null) {
	    // Acceptance rules: opening a directory needs an existing directory, and saving one also
	    // allows a new path. Opening a file needs an existing file, and saving one also allows a
	    // new path but never an existing directory.
	    if (dirMode) {
		if (saveMode)
		    ok = !exists(filePath) || isDirectory(filePath);
		else
		    ok = isDirectory(filePath);
	    } else {
		if (saveMode)
		    ok = !exists(filePath) || isFile(filePath);
		else
		    ok = isFile(filePath);
	    }
	}

	if (!ok) {
	    DialogUtil.badField(nameField);
	    return;
	}

	// The result is stored before hiding, because hiding the dialog lets the blocked setVisible in
	// selectFilePath return.
	this.selectedFile = filePath;

	setVisible(false);
	dispose();
    }

    public void cancel()
    {
	// A null result tells the select methods' callers the user cancelled.
	this.selectedFile = null;

	setVisible(false);
	dispose();
    }

    // --------------------------------------------------------------------
    // Util
    // --------------------------------------------------------------------

    // Returns null if the path is rejected by FilePath.
    private static final FilePath createFilePath(FilePath dir, String path)
    {
	try {
	    return new FilePath(dir, path);
	} catch (IllegalArgumentException e) {
	    return null;
	}
    }

    /**
     * Returns -1 when the remote query fails; getValueAt shows an empty cell for it.
     */
    private static final long getLength(FilePath filePath)
    {
	try {
	    return filePath.getLength();
	} catch (IOException ioe) {
	    return -1;
	}
    }

    /**
     * Returns -1 on a remote error, which is rendered as an empty date.
     */
    private static final long getLastModified(FilePath filePath)
    {
	try {
	    return filePath.getLastModified();
	} catch (IOException ioe) {
	    return -1;
	}
    }

    /**
     * A remote error reads as "doesn't exist". In save mode, ok() then accepts the path.
     */
    private static final boolean exists(FilePath filePath)
    {
	try {
	    return filePath.exists();
	} catch (IOException ioe) {
	    return false;
	}
    }

    /**
     * A remote error reads as "not a directory", so the entry is treated as a file in the listing,
     * the icons and sorting.
     */
    private static final boolean isDirectory(FilePath filePath)
    {
	try {
	    return filePath.isDirectory();
	} catch (IOException ioe) {
	    return false;
	}
    }

    private static final boolean isFile(FilePath filePath)
    {
	try {
	    return filePath.isFile();
	} catch (IOException ioe) {
	    return false;
	}
    }
    /**
     * Lock modes computed by getLockMode and matched by the renderer's icon choice.
     */
    private static final int NOT_LOCKED = 0;
    private static final int SHARED_LOCK = 1;
    private static final int EXCLUSIVE_LOCK = 2;

    /**
     * <p>
     * Returns the lock mode of a remote file.
     *
     * @param filePath the remote file whose lock mode is desired.
     * 
     * @return the lock mode which is either NOT_LOCKED (0),
     * SHARED_LOCK (1), EXCLUSIVE_LOCK (2).
     * Never fails. In case of remote error, NOT_LOCKED is returned.
     */
    private static final int getLockMode(FilePath filePath)
    {
	FilePathLock[] locks = null;
	try {
	    locks = filePath.getLocks();
	} catch (IOException ioe) {
	}

	if (locks == null || locks.length == 0)
	    return NOT_LOCKED;

	// Only the first lock decides between shared and exclusive; any further locks are ignored.
	FilePathLock lock = locks[0];
	return lock.isShared() ? SHARED_LOCK : EXCLUSIVE_LOCK;
    }

    /**
     * Joins the owners of all locks with newlines, writing "???" for a missing owner. For example,
     * locks owned by "u1" and by no one give "u1\n???". Returns null when there are no locks or
     * the query fails.
     */
    private static final String getLockOwners(FilePath filePath)
    {
	FilePathLock[] locks = null;
	try {
	    locks = filePath.getLocks();
	} catch (IOException ioe) {
	}

	if (locks == null || locks.length == 0)
	    return null;

	StringBuffer buf = new StringBuffer();

	for (int i = 0; i < locks.length; ++i) {
	    String owner = locks[i].getOwner();
	    if (owner == null)
		owner = "???";

	    if (i > 0)
		buf.append('\n');

	    buf.append(owner);
	}

	return buf.toString();
    }
    
    // --------------------------------------------------------------------
    // FileNameChoices
    // --------------------------------------------------------------------

    private static class FileNameChoices extends AutoCompletion.MinimalChoices
    {
	/**
	 * Sorted names of the displayed entries, built lazily. tableChanged resets it to null whenever
	 * the listing changes.
	 */
	private String[] fileNameList;
	private final FilePathChooserDialog dialog;

	public FileNameChoices(FilePathChooserDialog dialog)
	{
	    super(null);
	    this.dialog = dialog;
	}

	/**
	 * Suggestions come from the filtered rows, so they follow the current filter. Arrays.sort on
	 * Strings orders by character code, so "Zeta" sorts before "alpha".
	 */
	public Object[] getAll()
	{
	    if (fileNameList == null) {
		FilePath[] all = dialog.model.getAllFilePaths();
		fileNameList = new String[all.length];
		for (int i = 0; i < all.length; ++i)
		    fileNameList[i] = all[i].getName();

		if (fileNameList.length > 1)
		    Arrays.sort(fileNameList);
	    }

	    return fileNameList;
	}
    }

    // --------------------------------------------------------------------
    // FilePathTable
    // --------------------------------------------------------------------

    private static final class FilePathTable extends JTable
    {
	public FilePathTable(FilePathTableModel model)
	{
	    super(model);
	}
	
	/**
	 * When the rows are shorter than the viewport, the table stretches to fill it. Clicks in the
	 * empty area then still reach the table, where rowAtPoint returns -1 for the popup handling.
	 */
	public boolean getScrollableTracksViewportHeight()
	{
	    Dimension prefSize = getPreferredSize();
	    int prefHeight = prefSize.height;
	    int viewaportHeight = getParent().getHeight();

	    return prefHeight < viewaportHeight;
	}

	public String getToolTipText(MouseEvent event)
	{
	    Point point = event.getPoint();

	    // Lock owners are shown only over the icon area.
	    if (point.x > 20)
		return null;

	    int row = rowAtPoint(point);
	    if (row < 0)
		return null;

	    FilePathTableModel model = (FilePathTableModel) getModel();
	    FilePath filePath = model.getFilePath(row);
	    
	    String lockOwners = getLockOwners(filePath);
	    if (lockOwners == null)
		return null;
	    
	    // Plain tooltips show one line, so several owners are switched to HTML with <br> between
	    // them. For example, "u1\nu2" becomes "<html>u1<br>u2".
	    if (lockOwners.indexOf('\n') >= 0)
		return "<html>" + StringUtil.replaceAll(lockOwners, "\n", "<br>");
	    else
		return lockOwners;
	}
    }

    // --------------------------------------------------------------------
    // FilePathRenderer
    // --------------------------------------------------------------------

    private static final class FilePathRenderer extends DefaultTableCellRenderer
    {
	/**
	 * Six icons cover directory and file, each unlocked, shared-locked and exclusive-locked.
	 */
	private ImageIcon dirIcon;
	private ImageIcon fileIcon;
	private ImageIcon sharedLockDirIcon;
	private ImageIcon sharedLockFileIcon;
	private ImageIcon exclusiveLockDirIcon;
	private ImageIcon exclusiveLockFileIcon;
	/**
	 * Derived lazily from the renderer's font the first time a name cell is painted.
	 */
	private Font normalFont;
	private Font italicFont;
	private final FilePathChooserDialog dialog;

	public FilePathRenderer(FilePathChooserDialog dialog)
	{
	    this.dialog = dialog;
	    Class clazz = FilePathChooserDialog.class;

	    dirIcon = new ImageIcon(clazz.getResource("dir.gif"));
	    fileIcon = new ImageIcon(clazz.getResource("file.gif"));
	    sharedLockDirIcon = new ImageIcon(clazz.getResource("sharedLockDir.gif"));
	    sharedLockFileIcon = new ImageIcon(clazz.getResource("sharedLockFile.gif"));
	    exclusiveLockDirIcon = new ImageIcon(clazz.getResource("exclusiveLockDir.gif"));
	    exclusiveLockFileIcon = new ImageIcon(clazz.getResource("exclusiveLockFile.gif"));

	    // A 2-pixel gap separates the icon from the name, with the text placed after the icon.
	    setIconTextGap(2);

	    setHorizontalTextPosition(SwingConstants.TRAILING);
        }

	public Component getTableCellRendererComponent
	    (JTable table, Object value, boolean isSelected, boolean hasFocus,
	     int row, int column)
	{
	    // 1. getTableCellRendererComponent of parent class must
	    // always be called.
	    // 2. Contractualy, returned Component must be this.
	    super.getTableCellRendererComponent
		(table, value, isSelected, hasFocus, row, column);

	    if (column > 0) {
		// -----------------------------------------------------------
		// Column other than the first: these are little texts. Draw
		// them with the standard text renderer.
		// -----------------------------------------------------------

		setHorizontalAlignment(SwingConstants.TRAILING);
		// Size and date cells carry no icon and are never greyed out, even for the entry being
		// cut.
		setIcon(null);
		setFont(normalFont);
		setEnabled(true);
	    } else {
		// -----------------------------------------------------------
		// Name i.e. first column. Display a cool icon to indicate
		// whether it's a directory or a file. And if locked,
		// a special lock marker.
		// -----------------------------------------------------------

		setHorizontalAlignment(SwingConstants.LEADING);

		FilePathTableModel model = (FilePathTableModel) table.getModel();
		FilePath filePath = model.getFilePath(row);

		ImageIcon icon;

		// Each name cell queries the remote type and lock state every time it is painted.
		if (isDirectory(filePath)) {
		    switch (getLockMode(filePath)) {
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
		    switch (getLockMode(filePath)) {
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

		// -----------------------------------------------------------
		// File being copied: show value in italic. File being cut:
		// make the label disabled i.e. the text and the icon will be
		// painted in grayed-out color.
		// -----------------------------------------------------------

		if (normalFont == null) {
		    // Taken after the superclass call has applied the table's font, so the italic variant
		    // keeps the table's family and size.
		    normalFont = getFont();

		    italicFont = new Font(normalFont.getFamily(),
					  Font.ITALIC,
					  normalFont.getSize());
		}

		if (filePath.equals(dialog.fileBeingCopied))
		    setFont(italicFont);
		else
		    setFont(normalFont);

		setEnabled(!filePath.equals(dialog.fileBeingCut));
	    }

	    return this;
	}
    }

    // --------------------------------------------------------------------
    // FilePathComparator
    // --------------------------------------------------------------------

    private static final class FilePathComparator implements Comparator
    {
	/**
	 * Directories sort before files. Only the sign of MIN_VALUE or MAX_VALUE matters here, and no
	 * subtraction happens, so no overflow can occur. Names are then compared by character code, so
	 * a directory "zeta" precedes a file "alpha", and "B" precedes "a".
	 */
	public int compare(Object a, Object b)
	{
	    FilePath fa = (FilePath) a;
	    FilePath fb = (FilePath) b;

	    boolean isDirA;
	    if ((isDirA = isDirectory(fa)) != isDirectory(fb))
		return isDirA ? Integer.MIN_VALUE : Integer.MAX_VALUE;

	    return fa.getName().compareTo(fb.getName());
	}
    }

    // --------------------------------------------------------------------
    // FilePathTableModel
    // --------------------------------------------------------------------

    private static final class FilePathTableModel extends AbstractTableModel
    {
	/**
	 * A null drive means an empty table. allFiles is the raw listing, and displayedFiles is the
	 * filtered, sorted array that row indexes refer to.
	 */
	private Drive drive;
	private FilePath curDir;
	private FilePath[] allFiles = NO_FILES;
	private FilePath[] displayedFiles = NO_FILES;
	private FileFilter filter;
	private String displayedSuffix;

	public FilePathTableModel() {
	}
	
	public void setDrive(Drive drive)
	{
	    // A disconnected drive is treated as no drive at all.
	    if (drive != null && !drive.isConnected())
		drive = null;

	    this.drive = drive;
	    this.curDir = null;

	    if (drive != null) {
		// Browsing starts in the drive's current directory.
		this.curDir = drive.getCurrentDirectory();
	    }

	    update();
	}

	public Drive getDrive()
	{
	    return drive;
	}

	public void setDirectory(FilePath curDir)
	{
	    // The directory is not checked; update() shows an empty table if listing it fails.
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
	    
	    // Only FilterByExtension narrows the listing, through its suffix. Any other filter,
	    // AcceptAll included, shows everything, because accept() is never called here.
	    if (filter != null && filter instanceof FilterByExtension) {
		displayedSuffix =
		    ((FilterByExtension) filter).getFileNameSuffix();
	    } else {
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
	    if (drive != null && curDir != null) {
		// Assigned before the try, so a listing error leaves an empty table rather than the
		// previous directory's files.
		allFiles = NO_FILES;
		try {
		    allFiles = curDir.list();
		    if (allFiles == null)
			allFiles = NO_FILES;
		} catch (IOException ioe) {
		}
		
		displayedFiles = allFiles;
		if (displayedSuffix != null && displayedFiles.length > 0) {
		    ArrayList newFiles = new ArrayList();
		    
		    for (int i = 0; i < displayedFiles.length; ++i) {
			FilePath file = displayedFiles[i];
			// Directories always pass so the user can still navigate. Only file names are
			// lowercased before the suffix test: with suffix "xml", "a.XML" is kept while "a.txt"
			// is dropped.
			if (isDirectory(file) ||
			    file.getName().toLowerCase().endsWith(displayedSuffix))
			{
			    newFiles.add(file);
			}
		    }
		
		    displayedFiles = new FilePath[newFiles.size()];
		    newFiles.toArray(displayedFiles);
		}
		
		if (displayedFiles.length > 1)
		    Arrays.sort(displayedFiles, new FilePathComparator());
	    } else {
		allFiles = NO_FILES;
		displayedFiles = NO_FILES;
	    }
	    
	    // Fired on every update, including the empty case; the dialog's tableChanged reacts to it.
	    fireTableDataChanged();
	}

	/**
	 * Returns -1 when the entry isn't displayed, for example when the suffix filter hides it.
	 */
	public int indexOfFilePath(FilePath filePath)
	{
	    for (int i = 0; i < displayedFiles.length; ++i) {
		if (displayedFiles[i].equals(filePath))
		    return i;
	    }
	    
	    return -1;
	}

	public FilePath getFilePath(int row)
	{
	    return displayedFiles[row];
	}

	// --- for choices in FileNameChoices

	public FilePath[] getAllFilePaths()
	{
	    // Returns the displayed array itself, not a copy, and FileNameChoices reads it.
	    return displayedFiles;
	}

	public boolean matchFilter(FilePath filePath)
	{
	    if (displayedSuffix == null)
		return true;

	    return filePath.getName().toLowerCase().endsWith(displayedSuffix);
	}

	// --- AbstractTableModel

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
	    FilePath filePath = displayedFiles[row];

	    switch (column) {
	    case 1:
		{
		    // Column 1 shows the size with the default locale's grouping, for example 1234567 as
		    // "1,234,567" in US-style locales. Failed queries show as "".
		    long length = getLength(filePath);
		    if (length < 0)
			return "";

		    return SIZE_FORMAT.format(length);
		}
	    case 2:
		{
		    long lastModified = getLastModified(filePath);
		    if (lastModified < 0)
			return "";

		    // Column 2 shows "yyyy-MM-dd HH:mm" text; -1 from a failed query gives an empty cell.
		    return DATE_FORMAT.format(new Date(lastModified));
		}
	    default:
		return filePath.getName();
	    }
	}

	private static final FilePath[] NO_FILES = new FilePath[0];
	private static final NumberFormat SIZE_FORMAT =
	    NumberFormat.getIntegerInstance();
	private static final DateFormat DATE_FORMAT =
	    new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    }

    // --------------------------------------------------------------------
    // AcceptAll
    // --------------------------------------------------------------------

    private static final class AcceptAll extends FileFilter
    {
	/**
	 * Accepts every file; its description, returned by toString, is what the filter combo
	 * displays.
	 */
	public boolean accept(File file)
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
