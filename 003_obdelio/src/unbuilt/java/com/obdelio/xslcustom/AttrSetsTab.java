/*
 * Lists every attribute that carries a custom value in the current Customization and lets the user
 * add, edit or remove such values through a shared AttributeEditor dialog. update() loads a
 * customization and rebuilds the table, and until it is given a non-null one every button stays
 * disabled. Each change is written back into the owning AttributeSet with setCustomValue, and the
 * Customizer is then told a save is needed. The table model and the cell renderer both read the
 * same sorted array of AttributeEntry rows, and the renderer uses the row above to decide whether
 * to repeat a set name.
 */
package com.obdelio.xslcustom;

import com.obdelio.guiutil.ColorIcon;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.LinkButton;
import com.obdelio.guiutil.ZebraCellRenderer;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.name.Name;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Listens both to its own buttons (by action command) and to the table's selection, so button
 * states follow the selected row.
 */
final class AttrSetsTab extends JPanel
    implements ActionListener, ListSelectionListener
{
    private JTable attributeTable;

    private JButton addButton;
    private JButton editButton;
    private JButton removeButton;

    private LinkButton showDocumentationButton;

    private AttributeEditor attributeEditor;

    private Customizer customizer;
    private String documentation;
    private URL documentationBase;

    private Customization custom;
    private File customFile;

    public AttrSetsTab(Customizer customizer)
    {
	super(new GridBagLayout());

	this.customizer = customizer;

	setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

	GridBagConstraints c = new GridBagConstraints();
	c.anchor = GridBagConstraints.NORTHWEST;

	attributeTable = new JTable(new AttributeTableModel());
	attributeTable.setRowSelectionAllowed(true);
	attributeTable.setColumnSelectionAllowed(false);
	attributeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	attributeTable.setShowGrid(true);
	attributeTable.getSelectionModel().addListSelectionListener(this);

	TableColumnModel columnModel = attributeTable.getColumnModel();
	FontMetrics metrics = 
	    attributeTable.getFontMetrics(attributeTable.getFont());
	
	TableColumn column = columnModel.getColumn(0);
	String label = Msg.msg("setHeader");
	column.setHeaderValue(label);
	// Each column gets the wider of its header plus 5 pixels and a fixed count of 'x' widths: with
	// a 7-pixel 'x' and a 60-pixel label, max(65, 140) gives 140.
	int colw = 
	    Math.max(metrics.stringWidth(label) + 5, 20 * metrics.charWidth('x'));
	column.setPreferredWidth(colw);
	column.setResizable(true);
	AttributeRenderer renderer = new AttributeRenderer();
	column.setCellRenderer(renderer);

	int col0w = colw;

	column = columnModel.getColumn(1);
	label = Msg.msg("attributeHeader");
	column.setHeaderValue(label);
	colw = 
	    Math.max(metrics.stringWidth(label) + 5, 20 * metrics.charWidth('x'));
	column.setPreferredWidth(colw);
	column.setResizable(true);
	column.setCellRenderer(renderer);

	int col1w = colw;

	column = columnModel.getColumn(2);
	label = Msg.msg("valueHeader");
	column.setHeaderValue(label);	
	colw = 
	    Math.max(metrics.stringWidth(label) + 5, 30 * metrics.charWidth('x'));
	column.setPreferredWidth(colw);
	column.setResizable(true);
	column.setCellRenderer(renderer);

	int col2w = colw;

	JScrollPane scroller = new JScrollPane(attributeTable);
	c.gridx = 0; c.gridy = 0;
	// The scroller spans four grid rows so that the four buttons in the next column sit beside it,
	// one per row.
	c.gridheight = 4; 
	c.fill = GridBagConstraints.BOTH; c.weightx = 1.0; c.weighty = 1.0;
	add(scroller, c);

	// Room for the three columns and 15 rows.
	int vertPadding = 2;
	int horizPadding = 2;

	// Width adds the three column widths plus four 2-pixel gaps; height is 2 + 15*(line height +
	// 2), so a 16-pixel line gives 2 + 15*18 = 272.
	Dimension size = new Dimension(vertPadding + col0w + horizPadding + col1w + horizPadding + col2w + horizPadding,
	    vertPadding + 15*(metrics.getHeight() + vertPadding));
	scroller.setMinimumSize(size);
	scroller.setPreferredSize(size);

	label = Msg.msg("add");
	addButton = new JButton(DialogUtil.buttonLabel(label));
	DialogUtil.setMnemonic(addButton, label);
	addButton.addActionListener(this);
	addButton.setActionCommand("addAttribute");
	c.gridx++; c.gridheight = 1;
	c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 0.0; c.weighty = 0.0;
	c.insets.left = 5;
	add(addButton, c);

	label = Msg.msg("edit");
	editButton = new JButton(DialogUtil.buttonLabel(label));
	DialogUtil.setMnemonic(editButton, label);
	editButton.addActionListener(this);
	editButton.setActionCommand("editAttribute");
	c.gridy++;
	// The top inset set here stays in effect for the remove and documentation buttons added below.
	c.insets.top = 5;
	add(editButton, c);

	label = Msg.msg("remove");
	removeButton = new JButton(DialogUtil.buttonLabel(label));
	DialogUtil.setMnemonic(removeButton, label);
	removeButton.addActionListener(this);
	removeButton.setActionCommand("removeAttribute");
	c.gridy++;
	add(removeButton, c);

	label = Msg.msg("showDocumentation");
	showDocumentationButton = 
	    new LinkButton(DialogUtil.buttonLabel(label), 
			   LinkButton.getStockIcon());
	showDocumentationButton.addActionListener(this);
	showDocumentationButton.setActionCommand("showDocumentation");
	c.gridy++;
	c.anchor = GridBagConstraints.WEST;
	add(showDocumentationButton, c);

	enableButtons();
    }
    
    private AttributeTableModel getTableModel()
    {
	return (AttributeTableModel) attributeTable.getModel();	
    }

    /**
     * Add needs only a loaded customization; edit and remove also need a selected row; the
     * documentation link also needs documentation text from setDocumentation.
     */
    private void enableButtons()
    {
	if (custom == null) {
	    addButton.setEnabled(false);

	    editButton.setEnabled(false);
	    removeButton.setEnabled(false);

	    showDocumentationButton.setEnabled(false);
	} else {
	    addButton.setEnabled(true);

	    boolean enable = (attributeTable.getSelectedRow() >= 0); 
	    editButton.setEnabled(enable);
	    removeButton.setEnabled(enable);

	    showDocumentationButton.setEnabled(documentation != null);
	}
    }
    
    public void valueChanged(ListSelectionEvent ev)
    {
	enableButtons();
    }

    public void actionPerformed(ActionEvent ev)
    {
	String action = ev.getActionCommand();
	if ("addAttribute".equals(action)) {
	    addAttribute();
	} else if ("editAttribute".equals(action)) {
	    editAttribute();
	} else if ("removeAttribute".equals(action)) {
	    removeAttribute();
	} else if ("showDocumentation".equals(action)) {
	    showDocumentation();
	}
    }

    /**
     * When a row is selected, its set's name is passed to the editor as the starting set for the
     * new attribute; otherwise null is passed.
     */
    private void addAttribute()
    {
	Name setName = null;

	// Check whether there is a selection.
	int row = attributeTable.getSelectedRow();
	if (row >= 0) {
	    setName = getTableModel().getAttribute(row).set.name;
	}

	// The editor dialog is created on first use and reused by later add and edit calls.
	if (attributeEditor == null) {
	    attributeEditor = new AttributeEditor(this);
	}

	AttributeEntry entry = 
	    attributeEditor.editAttribute(true, setName, null, custom, 
		customFile);

	// A null result from the editor leaves the customization and the table unchanged.
	if (entry == null) return;

	putAttribute(entry);
    }

    private void editAttribute()
    {	
	int row = attributeTable.getSelectedRow();
	if (row < 0) return;

	AttributeEntry entry0 = getTableModel().getAttribute(row);

	if (attributeEditor == null) {
	    attributeEditor = new AttributeEditor(this);
	}

	AttributeEntry entry =
	    attributeEditor.editAttribute(false, entry0.set.name, 
		entry0.attribute.name, custom, customFile);

	if (entry == null) return;

	putAttribute(entry);
    }

    /**
     * The value goes into the set first; the table row is built from the Entry that setCustomValue
     * returns, not from the editor's entry. A null return means nothing changed, so no save is
     * flagged.
     */
    private void putAttribute(AttributeEntry entry)
    {
	Entry attr = entry.set.setCustomValue(entry.attribute.name,
					      entry.attribute.customValue);
	if (attr == null) {
	    return;
	}	

	customizer.setSaveNeeded();

	int row = getTableModel().putAttribute(new AttributeEntry(entry.set, attr));
	// Clearing the selection also disables edit and remove through valueChanged.
	attributeTable.clearSelection();
	UIHelper.showRow(attributeTable, row);
    }

    private void removeAttribute()
    {
	int row = attributeTable.getSelectedRow();
	if (row < 0) return;

	// The row leaves the model before its custom value is cleared by passing null; the same index
	// is then shown again, which now holds the following entry.
	AttributeEntry entry = getTableModel().removeAttribute(row);

	entry.set.setCustomValue(entry.attribute.name, null);

	customizer.setSaveNeeded();

	attributeTable.clearSelection();
	UIHelper.showRow(attributeTable, row);
    }

    private void showDocumentation()
    {	
	// The documentation target is looked up under "attribute-set.name"; when a URL results it is
	// shown in the status line and opened in the default viewer.
	URL url = UIHelper.documentationURL(attributeTable,
		documentation, documentationBase,
		"attribute-set.name", custom.prefixPreferences);
	if (url != null) {
	    customizer.showStatus(url.toExternalForm(), true);
	    HelperApplications.invokeDefaultViewer(url, this);
	}
    }

    /**
     * Holds the rows as one array that is replaced, never resized in place; it starts as the
     * shared empty list so getRowCount works before any load.
     */
    private static final class AttributeTableModel extends AbstractTableModel
    {
	AttributeEntry [] attributes = AttributeEntry.EMPTY_LIST;
	
	public AttributeTableModel()
	{
	}

	public void setAttributes(AttributeEntry [] attributes)
	{
	    if (attributes == null) {
		attributes = AttributeEntry.EMPTY_LIST;
	    }

	    this.attributes = attributes;
	    fireTableDataChanged();
	}
	
	public AttributeEntry getAttribute(int row)
	{
	    return attributes[row];
	}
	
	/**
	 * Returns the row index of the entry afterward. An existing pair of set and attribute names
	 * only repaints its row; a new one is appended, the array is re-sorted, and the index is
	 * searched again because sorting moves it.
	 */
	public int putAttribute(AttributeEntry entry)
	{
	    int row = findAttribute(entry.set.name, entry.attribute.name);
	    if (row >= 0) {
		fireTableRowsUpdated(row, row);
	    } else {
		attributes = (AttributeEntry [])
		    ArrayUtil.append(attributes, entry);
	    
		if (attributes.length > 1) {
		    Arrays.sort(attributes);
		}
		
		row = findAttribute(entry.set.name, entry.attribute.name);
		
		fireTableDataChanged();
	    }

	    return row;
	}
	
	/**
	 * Matching compares Name objects by reference, so an entry is found only when it holds the
	 * very same Name instances; the search is linear and gives -1 when nothing matches.
	 */
	private int findAttribute(Name setName, Name attrName)
	{
	    for (int i = 0, len = attributes.length; i < len; ++i) {
		AttributeEntry entry = attributes[i];
		
		if (setName == entry.set.name && 
		    attrName == entry.attribute.name) {
		    return i;
		}
	    }

	    return -1;
	}

	public AttributeEntry removeAttribute(int row)
	{
	    AttributeEntry entry = attributes[row];
	    attributes = (AttributeEntry []) ArrayUtil.removeAt(attributes, row);
	    fireTableDataChanged();
	    return entry;
	}

	// javax.swing.table.TableModel ------------------------------------

	public int getColumnCount()
	{
	    return 3;
	}

	public int getRowCount()
	{
	    return attributes.length;
	}

	/**
	 * Any column past 1 returns the custom value, so only columns 0 and 1 hold Name objects.
	 */
	public Object getValueAt(int row, int col)
	{
	    AttributeEntry entry = attributes[row];

	    switch (col) {
	    case 0:
		return entry.set.name;
	    case 1:
		return entry.attribute.name;
	    default:
		return entry.attribute.customValue;
	    }
	}
    }

    private final class AttributeRenderer extends ZebraCellRenderer
    {
	private Font normalFont;
	private Font boldFont;
	private ColorIcon icon;

	public AttributeRenderer()
	{
	    super();
	    setIconTextGap(2);
	}

	public Component getTableCellRendererComponent(
	    JTable table, Object value, boolean isSelected, boolean hasFocus, 
	    int row, int col)
	{
	    // The renderer fetches the entry by row index from the model, which assumes table rows map
	    // one to one onto model rows.
	    String string = null;

	    AttributeTableModel model = AttrSetsTab.this.getTableModel();
	    AttributeEntry entry = model.getAttribute(row);

	    switch (col) {
	    case 0:
		// A set name is blanked when the previous row has the same Name instance, so a run of
		// adjacent rows from one set shows its name only on the first row.
		if (row > 0) {
		    // Same set as the previous row: leave the cell blank.
		    AttributeEntry entry0 = model.getAttribute(row-1);
		    if (entry.set.name == entry0.set.name) {
			string = "";
			break;
		    }
		}

		// fallthru
	    case 1:
		// Reached for column 1 and for column 0 rows that start a new set; both values are Name
		// objects formatted with the customization's prefix preferences.
		string = ((Name) value).format(true, custom.prefixPreferences);
		break;
	    default:
		// Custom values are passed through normalizeWhitespace before display, and the color test
		// below parses this normalized text.
		string = UIHelper.normalizeWhitespace((String) value);		
		break;
	    }

	    super.getTableCellRendererComponent(table, string, isSelected,
		hasFocus, row, col);

	    // Fonts and the swatch icon are built once, on the first rendered cell, from the table's
	    // font family and size.
	    if (normalFont == null) {
		normalFont = table.getFont();
		normalFont = 
		    new Font(normalFont.getFamily(), Font.PLAIN, 
			     normalFont.getSize());

		boldFont = 
		    new Font(normalFont.getFamily(), Font.BOLD, 
			     normalFont.getSize());

		icon = new ColorIcon(30, 10);
	    }

	    // Set names are bold and the other columns plain, so group headers stand out.
	    setFont((col == 0)? boldFont : normalFont);

	    // A value cell gets a color swatch only when the attribute's local name contains "color"
	    // and the text parses as a color; the one ColorIcon is recolored for each such cell.
	    if (col == 2 && entry.attribute.name.localPart.indexOf("color") >= 0) {
		Color color = StyleEditor.parseColor(string);
		if (color != null) {
		    icon.setColor(color);
		    setIcon(icon);
		} else {
		    setIcon(null);
		}
	    } else {
		setIcon(null);
	    }
	    
	    return this;
	}
    }

    /**
     * Only stores the text and base URL and refreshes button states; the URL is resolved later,
     * when the link is clicked.
     */
    public void setDocumentation(String documentation, URL documentationBase)
    {
	this.documentation = documentation;
	this.documentationBase = documentationBase;

	enableButtons();
    }

    /**
     * Stores the customization and its file for later editor calls, then collects every Entry with
     * a non-null custom value from all attribute sets. A null customization yields an empty table.
     */
    public void update(Customization custom, File customFile)
    {
	this.custom = custom;
	this.customFile = customFile;

	AttributeEntry [] attributes;

	if (custom == null) {
	    attributes = null;
	} else {
	    ArrayList list = new ArrayList();

	    for (Iterator setIter = custom.attributeSets.values().iterator(); 
		   setIter.hasNext();
		 ) {
		AttributeSet set = (AttributeSet) setIter.next();

		for (int i = 0, len = set.attributes.length; i < len; ++i) {
		    Entry attr = set.attributes[i];
		    if (attr.customValue != null) {
			list.add(new AttributeEntry(set, attr));
		    }
		}
	    }

	    attributes = (AttributeEntry []) 
		list.toArray(AttributeEntry.EMPTY_LIST);

	    // Sorting is skipped for zero or one entry; otherwise the same ordering is used as when
	    // putAttribute adds a row.
	    if (attributes.length > 1) {
		Arrays.sort(attributes);
	    }
	}

	getTableModel().setAttributes(attributes);

	// Refreshes buttons because the loaded customization may have become null or non-null.
	enableButtons();
    }
}
