/*
 * Shows a dialog listing the resources used by a document that is being saved at a new URL, and
 * lets the user choose for each one to ignore it, reference it at another location, or copy it to
 * another location. getResources puts the source and destination URLs into labels, loads the model
 * with the copy() of each given ResourceInfo, and shows the dialog. After setVisible(true)
 * returns, it hands back the result field, which ok() fills and cancel() sets to null. The table
 * model holds the working rows; the renderers, the cell editors, the "all" buttons and ok() all
 * read or change those same objects. A popup trigger on an included row's source cell opens a
 * ResourceScannerDialog for that resource.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.xmledit.edit.ResourceScanner;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.guiutil.Bitmap;
import com.obdelio.xmledit.guiutil.DialogBase;
import com.obdelio.xmledit.guiutil.DialogUtil;
import com.obdelio.xmledit.guiutil.MultiLineLabel;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.URLUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ResourcesDialog extends DialogBase implements MouseListener
{
    public ResourcesDialog(Component owner)
    {
	super(owner, Msg.msg("res.title"), true);
	initialize(owner, 90);
    }

    /**
     * Column 0 holds the icon, which spans five rows. The captions, the URL labels and the
     * question stack in column 1, and the table and the button row span both columns below them.
     */
    protected Component createForm()
    {
	JPanel form = new JPanel(new GridBagLayout());
	GridBagConstraints gbc = new GridBagConstraints();

	int vcs = 5;
	int hcs = 5;

	gbc.insets.top = vcs;
	gbc.insets.bottom = vcs;
	gbc.insets.left = hcs;
	gbc.insets.right = hcs;
	gbc.gridx = 0;
	gbc.gridy = 0;

	// XXX Could make this thing look like Alert.

	JLabel icon = new JLabel(new ImageIcon(ResourcesDialog.class.getResource("resources.gif")));
	gbc.gridheight = 5;
	gbc.anchor = GridBagConstraints.NORTH;
	gbc.ipadx = 2;
	gbc.ipady = 2;
	form.add(icon, gbc);

	JLabel labelDocument = new JLabel(Msg.msg("res.document"));
	gbc.gridx++;
	gbc.gridheight = 1;
	gbc.anchor = GridBagConstraints.WEST;
	gbc.ipadx = 0;
	gbc.ipady = 0;
	// The bottom inset of a caption and the top inset of its value are set to zero, so each
	// caption sits against its URL label; the normal spacing comes back before the question.
	gbc.insets.bottom = 0;
	form.add(labelDocument, gbc);

	docLabel = new JLabel("<Source URL>");
	gbc.gridy++;
	gbc.insets.top = 0;
	form.add(docLabel, gbc);

	JLabel labelSavedAs = new JLabel(Msg.msg("res.savedAs"));
	gbc.gridy++;
	form.add(labelSavedAs, gbc);

	saveLabel = new JLabel("<Destination URL>");
	gbc.gridy++;
	gbc.insets.bottom = vcs;
	form.add(saveLabel, gbc);
							    
	MultiLineLabel question = new MultiLineLabel(Msg.msg("res.question"));
	question.setFont(labelSavedAs.getFont());
	gbc.gridy++;
	gbc.insets.top = vcs;
	form.add(question, gbc);


	// Only the table gets fill and weights, so it takes all extra space when the dialog grows;
	// they are reset before the button row so the buttons keep their preferred size.
	JScrollPane tableScroll = createTable();
	gbc.gridx = 0;
	gbc.gridwidth = 2;
	gbc.gridy++;
	gbc.anchor = GridBagConstraints.CENTER;
	gbc.insets.top = 3*vcs;
	gbc.fill = GridBagConstraints.BOTH;
	gbc.weightx = 1.0;
	gbc.weighty = 1.0;
	form.add(tableScroll, gbc);

	// The listener is on the table, not the scroll pane, so popup clicks only reach
	// listSubResources when they land over the table itself.
	table.addMouseListener(this);


	// GridLayout gives the three buttons equal widths, with hcs pixels between them.
	JPanel buttons = new JPanel(new GridLayout(1, 3, hcs, 0));
	gbc.gridy++;
	gbc.insets.top = 0;
	gbc.fill = GridBagConstraints.NONE;
	gbc.weightx = 0;
	gbc.weighty = 0;
	form.add(buttons, gbc);
			
	// Each button's action command is the name of a public method below (ignoreAll, referenceAll,
	// copyAll). Its label and mnemonic both come from the same message through DialogUtil.
	String itemMsg = Msg.msg("res.ignoreAll");
	JButton item = new JButton(DialogUtil.buttonLabel(itemMsg));
	DialogUtil.setMnemonic(item, itemMsg);
	item.setActionCommand("ignoreAll");
	item.addActionListener(this);
	buttons.add(item);
							    
	itemMsg = Msg.msg("res.referenceAll");
	item = new JButton(DialogUtil.buttonLabel(itemMsg));
	DialogUtil.setMnemonic(item, itemMsg);
	item.setActionCommand("referenceAll");
	item.addActionListener(this);
	buttons.add(item);
							    
	itemMsg = Msg.msg("res.copyAll");
	item = new JButton(DialogUtil.buttonLabel(itemMsg));
	DialogUtil.setMnemonic(item, itemMsg);
	item.setActionCommand("copyAll");
	item.addActionListener(this);
	buttons.add(item);
							    
	return form;
    }

    /**
     * saveAsURL is kept because ok() resolves destinations against it; resourceScanner is kept for
     * listSubResources. The returned value is whatever result holds once setVisible(true) returns:
     * the accepted rows after ok(), or null after cancel().
     */
    public ResourceInfo[] getResources(ResourceInfo[] resources,
				       URL documentURL, URL saveAsURL,
				       ResourceScanner resourceScanner)
    {
	this.documentURL = documentURL;
	this.saveAsURL = saveAsURL;
	this.resourceScanner = resourceScanner;
	docLabel.setText(URLUtil.toLabel(documentURL));
	saveLabel.setText(URLUtil.toLabel(saveAsURL));
	((ResourceTableModel) table.getModel()).setResources(resources);
	pack();
	setLocationRelativeTo(dialogAnchor);
	table.requestFocus();

	setVisible(true);

	return result;
    }

    /**
     * Both press and release are forwarded, because Swing reports isPopupTrigger on press on some
     * platforms and on release on others.
     */
    public void mousePressed(MouseEvent e)
    {
	listSubResources(e);
    }

    public void mouseReleased(MouseEvent e)
    {
	listSubResources(e);
    }

    public void mouseClicked(MouseEvent e) { }
    public void mouseEntered(MouseEvent e) { }
    public void mouseExited(MouseEvent e) { }

    /**
     * Acts only on a popup trigger over an existing row (rowAtPoint gives -1 below the last row)
     * in column 0, and only for rows that have an includedElement while a scanner was supplied. It
     * then opens a scanner dialog on that single resource location.
     */
    private void listSubResources(MouseEvent e)
    {
	if (!e.isPopupTrigger()) {
	    return;
	}

	Point p = e.getPoint();
	int i = table.rowAtPoint(p);
	int j = table.columnAtPoint(p);

	if (i < 0 || j != 0) {
	    return;
	}

	ResourceTableModel model = (ResourceTableModel) table.getModel();
	ResourceInfo resource = model.getResource(i);

	if (resource.includedElement == null ||
	    resourceScanner == null) {
	    return;
	}

	ResourceScannerDialog dialog =
	    new ResourceScannerDialog(this);
	dialog.getResources(resourceScanner,
			    new URL[] { resource.getLocation() },
			    false);
    }

    /**
     * The three public "all" actions pass the codes 0, 1 and 2 to changeAllActions.
     */
    public void ignoreAll()
    {
	changeAllActions(0);
    }

    public void referenceAll()
    {
	changeAllActions(1);
    }

    public void copyAll()
    {
	changeAllActions(2);
    }

    // Actions: 0 = ignore, 1 = reference as, 2 = copy to.
    private void changeAllActions(int action)
    {
	// Any edit in progress is committed first; if the editor rejects its value, nothing changes,
	// so a half-typed destination is never silently overwritten.
	TableCellEditor editor = table.getCellEditor();

	if (editor != null) {
	    if (!editor.stopCellEditing()) {
		return;
	    }
	}

	table.clearSelection();
	ResourceTableModel model = (ResourceTableModel) table.getModel();
	ResourceInfo[] resources = model.getResources();

	for (int i = 0; i < resources.length; ++i) {
	    ResourceInfo resource = resources[i];
	    
	    resource.action = action;

	    switch (action) {
		case 0:
		    resource.newLocation = resource.location;
		    break;

		case 1:
		    resource.newLocation = resource.referenceAs;
		    break;		
		
		default:
		    resource.newLocation = resource.copyTo;
		    break;
	    }

	    // A null default becomes "", because ok() calls trim() on newLocation.
	    if (resource.newLocation == null) {
		resource.newLocation = "";
	    }
	}

	// Every row may have changed, so the whole table is refreshed rather than single cells.
	model.fireTableDataChanged();
    }

    /**
     * Checks run in this order: the source URL must resolve, the new location must be non-empty,
     * and the new URL must resolve against saveAsURL. Copy rows must also have an existing source,
     * a target that differs from the source, and a target no earlier row copies to. The first
     * failure stops the loop, selects that row, shows an alert and keeps the dialog open.
     */
    public void ok()
    {
	TableCellEditor editor = table.getCellEditor();
	if (editor != null) {
	    if (!editor.stopCellEditing()) {
		return;
	    }
	}
	
	table.clearSelection();
	ResourceTableModel model = (ResourceTableModel) table.getModel();
	ResourceInfo[] resources = model.getResources();
	
	ArrayList list = new ArrayList();
	HashMap copyTo = new HashMap();
	String errorMsg = null; // Assume no error :-)
	int errorRow = -1;

	for (int i = 0; i < resources.length; ++i) {
	    ResourceInfo resource = resources[i];	    

	    // Only reference (1) and copy (2) rows are checked and kept; every other action code skips
	    // the row.
	    switch (resource.action) {
		default:
		    continue;
		
		case 1:
		case 2:
		    break;
	    }

	    String location = resource.location;
	    
	    // The trimmed text is written back into the row, so it is also what the table shows and
	    // what the caller receives.
	    resource.newLocation = resource.newLocation.trim();
	    String newLocation = resource.newLocation;

	    URL url = resource.getLocation();
	    if (url == null) {
		errorRow = i;
		errorMsg = Msg.msg("res.invalidLocation", location);
		break;
	    }

	    if (newLocation.length() == 0) {
		errorRow = i;
		errorMsg = Msg.msg("res.missingNewLocation", location);	
		break;
	    }

	    URL newUrl = resource.getNewLocation(saveAsURL);
	    if (newUrl == null) {
		errorRow = i;
		errorMsg = Msg.msg("res.invalidLocation", newLocation);
		break;
	    }

	    list.add(resource);

	    if (resource.action == 2) {
		if (!fileExists(url)) { 
		    errorRow = i;
		    errorMsg = Msg.msg("res.missingResource", location);
		    break;
		}

		if (newUrl.equals(url)) {
		    errorRow = i;
		    errorMsg = Msg.msg("res.cannotCopyToItself", location);
		    break;
		}

		// copyTo maps each copy target URL to the first row that claimed it. Example: if rows for
		// a.gif and b.gif both copy to img/x.gif under the save URL, the b.gif row fails and the
		// message names both sources.
		ResourceInfo other = (ResourceInfo) copyTo.get(newUrl);
		if (other != null) {
		    errorRow = i;
		    errorMsg = Msg.msg("res.cannotCopyToSameLocation",
				       other.location,
				       location,
				       newLocation);
		    break;
		}

		copyTo.put(newUrl, resource);
	    }
	}

	if (errorMsg != null) {
	    table.requestFocus(); // Mind the Alert!
	    table.setRowSelectionInterval(errorRow, errorRow);

	    Alert.showError(this, errorMsg);
	    return;
	}

	// result keeps only the accepted reference and copy rows, in the table's sorted order.
	result = new ResourceInfo[list.size()];
	list.toArray(result);

	setVisible(false);
	dispose();
    }

    /**
     * When FileUtil.urlToFile gives null, existence cannot be tested and the resource counts as
     * present; only a URL that maps to a File is checked on disk.
     */
    private static final boolean fileExists(URL url)
    {
	File f = FileUtil.urlToFile(url);

	if (f == null) {
	    return true;
	} else {
	    return f.exists();
	}
    }
    
    /**
     * Pending cell edits are discarded, and the null result tells the caller of getResources that
     * the dialog was cancelled.
     */
    public void cancel()
    {
	TableCellEditor editor = table.getCellEditor();
	if (editor != null) {
	    editor.cancelCellEditing();
	}

	result = null;

	setVisible(false);
	dispose();
    }

    private JScrollPane createTable()
    {
	tableModel = new ResourceTableModel();
	table = new JTable(tableModel);

	table.setRowSelectionAllowed(true);
	table.setColumnSelectionAllowed(false);
	table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

	table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
	table.setShowGrid(true);

	// Example: a 12-point table font becomes 11, while 10 stays at 10 because Math.max keeps at
	// least 10; style 0 is plain.
	Font font0 = table.getFont();
	// Not too small!
	int fontSize = Math.max(10, font0.getSize() - 1);
	Font font = new Font(font0.getFamily(), 0, fontSize);
	table.setFont(font);

	TableColumnModel columnModel = table.getColumnModel();
	FontMetrics fm = table.getFontMetrics(font);

	// Both location columns get at least 10 pixels plus forty 'x' widths, for example 10 + 40*7 =
	// 290, or their header width if that is larger.
	int pw0 = 10 + 40*fm.charWidth('x');
	String header0 = Msg.msg("res.source");
	int pw = fm.stringWidth(header0);
	if (pw < pw0) {
	    pw = pw0;
	}

	TableColumn column = columnModel.getColumn(0);
	column.setHeaderValue(header0);
	column.setPreferredWidth(pw);
	column.setResizable(true);

	Color color = table.getForeground();
	column.setCellRenderer(new SrcLocationRenderer(color));

	header0 = Msg.msg("res.action");
	int pw1 = fm.stringWidth(header0);
	// The action column is as wide as the widest of the header, each action label plus 20 pixels,
	// and the combo box's preferred width.
	for (int i = 0; i < RESOURCE_ACTIONS.length; ++i) {
	    int w = fm.stringWidth(RESOURCE_ACTIONS[i].label) + 20;
	    if (pw1 < w) {
		pw1 = w;
	    }
	}

	JComboBox comboBox = new JComboBox(RESOURCE_ACTIONS);
	comboBox.setFont(font);
	Dimension d = comboBox.getPreferredSize();
	if (pw1 < d.width) {
	    pw1 = d.width;
	}

	TableColumn column2 = columnModel.getColumn(1);
	column2.setHeaderValue(header0);
	column2.setPreferredWidth(pw1);
	column2.setResizable(false);
	column2.setCellRenderer(new ActionRenderer(color));

	DefaultCellEditor editor = new DefaultCellEditor(comboBox);
	// A click count of 1 starts editing on a single click, for both the action combo box and the
	// destination text field.
	editor.setClickCountToStart(1);
	column2.setCellEditor(editor);

	header0 = Msg.msg("res.destination");
	int pw2 = fm.stringWidth(header0);
	if (pw2 < pw0) {
	    pw2 = pw0;
	}

	TableColumn column3 = columnModel.getColumn(2);
	column3.setHeaderValue(header0);
	column3.setPreferredWidth(pw2);
	column3.setResizable(true);
	column3.setCellRenderer(new DstLocationRenderer());

	JTextField textField = new JTextField();
	textField.setFont(font);
	editor = new DefaultCellEditor(textField);
	editor.setClickCountToStart(1);
	column3.setCellEditor(editor);

	JScrollPane scroll = new JScrollPane(table);
	// The preferred width is the three column widths plus 15 pixels; the height is eleven font
	// line heights.
	scroll.setPreferredSize(new Dimension(pw + pw1 + pw2 + 15,
					      11*fm.getHeight()));
	return scroll;
    }


    private JLabel docLabel;
    private JLabel saveLabel;

    private ResourceTableModel tableModel;
    private JTable table;

    private URL documentURL;
    private URL saveAsURL;
    private ResourceScanner resourceScanner;
    private ResourceInfo[] result;


    /**
     * toString returns the label, so the combo box and the default renderer display the localized
     * text.
     */
    private final static class ResourceAction
    {
	public String label;
	public int action;

	public ResourceAction(String label, int action)
	{
	    this.label = label;
	    this.action = action;
	}

	public String toString()
	{
	    return label;
	}
    }

    /**
     * getValueAt indexes this array by the action code, so its entries must stay in the order 0,
     * 1, 2. The combo editor matches the selected item by the same instances, because equals is
     * not overridden.
     */
    private static final ResourceAction[] RESOURCE_ACTIONS = {
	new ResourceAction(Msg.msg("res.ignore"),
			   0),
	new ResourceAction(Msg.msg("res.reference"),
			   1),
	new ResourceAction(Msg.msg("res.copy"),
			   2) };


    /**
     * The constructor sets a dropdown icon drawn in the given color; LEADING puts the text before
     * the icon, 2 pixels apart.
     */
    private final static class ActionRenderer extends DefaultTableCellRenderer
    {
	public ActionRenderer(Color color)
	{
	    setIcon(new ImageIcon(DROPDOWN_BITMAP.getImage(color)));
	    setIconTextGap(2);
	    setHorizontalTextPosition(SwingConstants.LEADING);
	}

	private final static Bitmap DROPDOWN_BITMAP =
	    new Bitmap(7, 7, new byte[] {
		0x00, 0x00, 0x7F, 0x3E, 0x1C, 0x08, 0x00 });
    }

    /**
     * One instance renders every source cell, so each call sets both the color and the icon, to
     * avoid carrying over the last row's look. Rows with an includedElement use the tinted color
     * and the RIGHT_BITMAP icon.
     */
    private final static class SrcLocationRenderer extends DefaultTableCellRenderer
    {
	public SrcLocationRenderer(Color color)
	{
	    appResColor = color;
	    // The blue channel is raised by 128 and capped at 255: black (0,0,0) becomes (0,0,128),
	    // and (0,0,200) becomes (0,0,255).
	    inclusionColor = new Color(color.getRed(), color.getGreen(),
				       Math.min(255, color.getBlue() + 128));

	    appResIcon = new ImageIcon(EMPTY_BITMAP.getImage(appResColor));
	    inclusionIcon = new ImageIcon(RIGHT_BITMAP.getImage(inclusionColor));

	    setIconTextGap(0);
	}

	public Component getTableCellRendererComponent(JTable table,
						       Object obj,
						       boolean isSelected,
						       boolean hasFocus,
						       int row,
						       int column)
	{
	    super.getTableCellRendererComponent(table, obj, isSelected,
						hasFocus, row, column);

	    ResourceTableModel model = (ResourceTableModel) table.getModel();
	    ResourceInfo resource = model.getResources()[row];

	    if (resource.includedElement != null) {
		setForeground(inclusionColor);
		setIcon(inclusionIcon);
	    } else {
		setForeground(appResColor);
		setIcon(appResIcon);
	    }

	    return this;
	}

	private Color appResColor;
	private Color inclusionColor;
	private Icon appResIcon;
	private Icon inclusionIcon;

	private final static Bitmap RIGHT_BITMAP =
	    new Bitmap(10, 7, new byte[] {
		0x06, 0x00,
		0x1E, 0x00,
		0x7E, 0x00,
		(byte) 0xFE, 0x00,
		0x7E, 0x00,
		0x1E, 0x00,
		0x06, 0x00 });

	/**
	 * Both bitmaps are 10 by 7, so rows of either kind reserve the same icon space and their text
	 * starts at the same offset.
	 */
	private final static Bitmap EMPTY_BITMAP =
	    new Bitmap(10, 7, new byte[14]);
    }

    private final static class DstLocationRenderer extends DefaultTableCellRenderer
    {
	public Component getTableCellRendererComponent(JTable table,
						       Object obj,
						       boolean isSelected,
						       boolean hasFocus,
						       int row,
						       int column)
	{
	    super.getTableCellRendererComponent(table, obj, isSelected, 
						hasFocus, row, column);

	    ResourceTableModel model = (ResourceTableModel) table.getModel();
	    ResourceInfo resource = model.getResources()[row];

	    // Destination cells of ignored rows look disabled, matching isCellEditable, which refuses
	    // to edit them.
	    boolean enabled = (resource.action != 0);
	    setEnabled(enabled);

	    return this;
	}
    }

    private final static class ResourceTableModel extends AbstractTableModel
    {
	/**
	 * A null array gives an empty table. Each row starts with the copy target for action 2 and
	 * with referenceAs otherwise, using "" when that is null.
	 */
	public void setResources(ResourceInfo[] resources)
	{
	    if (resources != null) {
		this.resources = new ResourceInfo[resources.length];

		for (int i = 0; i < resources.length; ++i) {
		    ResourceInfo r = resources[i].copy();

		    if (r.action == 2) {
			r.newLocation = r.copyTo;
		    } else {
			r.newLocation = r.referenceAs;
		    }

		    if (r.newLocation == null) {
			r.newLocation = "";
		    }

		    this.resources[i] = r;
		}

		// Included resources first, then by location.
		if (this.resources.length > 1) {
		    // Included resources sort first and the rest follow by location. Any row whose
		    // includedElement is null goes after one whose includedElement is set. When both
		    // includedElement values are null or both are set, the rows are ordered by location
		    // string.
		    Arrays.sort(this.resources, new Comparator() {
			public int compare(Object o1, Object o2)
			{
			    ResourceInfo r1 = (ResourceInfo) o1;
			    ResourceInfo r2 = (ResourceInfo) o2;
			    
			    if ((r1.includedElement == null) != (r2.includedElement == null)) {
				return (r1.includedElement == null) ?
				    Integer.MAX_VALUE : Integer.MIN_VALUE;
			    } else {
				// String.compareTo is case-sensitive, so "B.gif" sorts before "a.gif"; this branch
				// assumes location is non-null.
				return r1.location.compareTo(r2.location);
			    }
			}
		    });
		}
	    } else {
		this.resources = new ResourceInfo[0];
	    }

	    fireTableDataChanged();
	}

	public ResourceInfo[] getResources()
	{
	    return resources;
	}

	public ResourceInfo getResource(int row)
	{
	    return resources[row];
	}

	private ResourceInfo[] resources = new ResourceInfo[0];

	public int getColumnCount()
	{
	    return 3;
	}

	public int getRowCount()
	{
	    return resources.length;
	}

	/**
	 * Destination cells can be edited only when the row's action is not 0; the source column never
	 * can.
	 */
	public boolean isCellEditable(int row, int column)
	{
	    boolean editable;

	    switch (column) {
		case 0:
		    editable = false;
		    break;
		    
		case 1: // Always editable
		    editable = true;
		    break;
		    
		default:
		    ResourceInfo resource = resources[row];
		    editable = (resource.action != 0);
	    }

	    return editable;
	}

	public Object getValueAt(int row, int column)
	{
	    Object value;
	    ResourceInfo resource = resources[row];	    

	    switch (column) {
		case 0:
		    value = resource.location;
		    break;
		    
		case 1:
		    // The column 1 value is the ResourceAction object itself, not its code, so the combo
		    // editor can select the matching entry.
		    value = RESOURCE_ACTIONS[resource.action];
		    break;
		    
		default:
		    value = resource.newLocation;
	    }

	    return value;
	}

	public void setValueAt(Object value, int row, int column)
	{
	    ResourceInfo resource = resources[row];

	    switch (column) {
		case 0:
		    break; // shouldn't happen (never editable)

		case 1:
		    // The value is the combo box's selected ResourceAction. Changing the action also
		    // resets newLocation to that action's default, so edits typed under the previous
		    // action are lost.
		    resource.action = ((ResourceAction) value).action;

		    switch (resource.action) {
			case 0:
			    resource.newLocation = resource.location;
			    break;
			    
			case 1:
			    resource.newLocation = resource.referenceAs;
			    if (resource.newLocation == null) {
				resource.newLocation = "";
			    }
			    break;
			    
			default:
			    resource.newLocation = resource.copyTo;
			    if (resource.newLocation == null) {
				resource.newLocation = "";
			    }
			    break;
		    }

		    // Both cells are refreshed, because the destination text and its enabled look depend
		    // on the action.
		    fireTableCellUpdated(row, 1);
		    fireTableCellUpdated(row, 2);
		    break;

		default:
		    // The value comes from the text field editor as a String; it is trimmed only later, in
		    // ok().
		    resource.newLocation = (String) value;
		    fireTableCellUpdated(row, 2);
		    break;
	    }
	}
    }
}
