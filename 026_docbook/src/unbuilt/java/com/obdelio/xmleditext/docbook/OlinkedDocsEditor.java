/*
 * Lets the user edit the list of olinked documents, shown as a two-column table of document
 * location and document name. editOlinkedDocs loads a flat array of location/name pairs into the
 * table model and shows the dialog. The Add and Remove buttons change the model: addEntry gets a
 * new pair from an OlinkedDocEditor, and removeEntry drops the selected row. After setVisible
 * returns, editOlinkedDocs returns the field result. ok fills result from the model, and cancel
 * sets it to null. Selection events keep the Remove button enabled only while a row is selected.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.ZebraCellRenderer;
import com.obdelio.util.URLUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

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

final public class OlinkedDocsEditor extends DialogBase
    implements ListSelectionListener {
    public OlinkedDocsEditor(Component parent)
    {
	super(parent, Msg.msg("ODE.setupOlinks"), 91);
    }

    /**
     * Lays out the form on a grid. Row 0 holds the description across both columns. The scroller
     * sits in column 0 and spans rows 1 and 2, next to Add (row 1) and Remove (row 2) in column 1.
     * The hint goes last, across both columns.
     */
    protected Component createForm()
    {
	JPanel form = new JPanel(new GridBagLayout());
	GridBagConstraints constraints = new GridBagConstraints();

	constraints.insets.top = 5;
	constraints.insets.left = 5;
	constraints.insets.right = 5;
	constraints.anchor = GridBagConstraints.NORTHWEST;

	String msg = Msg.msg("ODE.description");
	MultiLineJLabel description = new MultiLineJLabel(msg);

	constraints.gridx = 0;
	constraints.gridy = 0;
	constraints.gridwidth = 2;

	form.add(description, DialogUtil.px(constraints));

	entryTable = new JTable(new EntryTableModel());
	entryTable.setRowSelectionAllowed(true);
	entryTable.setColumnSelectionAllowed(false);
	entryTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	entryTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

	entryTable.setShowGrid(true); // default
	// Both columns share one renderer, which shortens locations but leaves names as they are.
	DialogUtil.adjustRowHeight(entryTable, 0);

	entryTable.getSelectionModel().addListSelectionListener(this);

	TableColumnModel columnModel = entryTable.getColumnModel();
	TableColumn column;
	String header;

	column = columnModel.getColumn(0);

	header = Msg.msg("ODE.locationHeader");
	column.setHeaderValue(header);

	FontMetrics metrics = entryTable.getFontMetrics(entryTable.getFont());
	int padding = AWTUtil.px(5);
	// The width is the larger of the header width and room for 50 'x' characters. For example,
	// with a 7-pixel 'x' and a narrow header, the column asks for 350 pixels.
	int locationWidth =
	    Math.max(metrics.stringWidth(header) + padding,
		     50 * metrics.charWidth('x'));
  	column.setPreferredWidth(locationWidth);
	column.setResizable(true);
	EntryRenderer renderer = new EntryRenderer();
	column.setCellRenderer(renderer);

	column = columnModel.getColumn(1);

	header = Msg.msg("ODE.nameHeader");
	column.setHeaderValue(header);

	int nameWidth =
	    Math.max(metrics.stringWidth(header) + padding,
		     15 * metrics.charWidth('x'));
  	column.setPreferredWidth(nameWidth);
	column.setResizable(true);
	column.setCellRenderer(renderer);

	JScrollPane scroller = new JScrollPane(entryTable);

	constraints.gridy++;
	constraints.gridwidth = 1;
	constraints.gridheight = 2;
	constraints.fill = GridBagConstraints.BOTH;
	constraints.weightx = 1;
	constraints.weighty = 1;
	constraints.insets.right = 0;

	form.add(scroller, DialogUtil.px(constraints));

	padding = AWTUtil.px(2);
	// The scroller's size is the sum of both column widths plus 2-pixel gaps, so both columns fit
	// without scrolling at first.
	int preferredWidth = padding // left part of viewport border
	    + locationWidth
	    + padding // spacing
	    + nameWidth
	    + padding; // right part of viewport border.
	// Sized for 15 text rows: with a 16-pixel line height and 2-pixel padding this gives 2 + 15*18
	// = 272 pixels.
	int preferredHeight = padding + 15*(metrics.getHeight() + padding);

	Dimension dimension = new Dimension(preferredWidth, preferredHeight);

	scroller.setMinimumSize(dimension);
	scroller.setPreferredSize(dimension);

	String label = Msg.msg("ODE.add");
	addButton = new JButton(DialogUtil.buttonLabel(label));
	DialogUtil.setMnemonic(addButton, label);
	addButton.addActionListener(this);
	// The action command string is the name of the method that should handle the click, and the
	// same holds for Remove.
	addButton.setActionCommand("addEntry");

	++constraints.gridx;
	constraints.gridheight = 1;
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.weightx = 0;
	constraints.weighty = 0;
	constraints.insets.right = 5;

	form.add(addButton, DialogUtil.px(constraints));

	label = Msg.msg("ODE.remove");
	removeButton = new JButton(DialogUtil.buttonLabel(label));
	DialogUtil.setMnemonic(removeButton, label);
	removeButton.addActionListener(this);
	removeButton.setActionCommand("removeEntry");

	++constraints.gridy;

	form.add(removeButton, DialogUtil.px(constraints));

	msg = Msg.msg("ODE.hint");
	HintLabel hintLabel = new HintLabel(msg);

	constraints.gridx = 0;
	++constraints.gridy;
	constraints.gridwidth = 2;
	constraints.insets.top = 2;
	constraints.insets.bottom = 5;

	form.add(hintLabel, DialogUtil.px(constraints));

	return form;
    }

    /**
     * Remove works only on a selected row, so the button follows the selection; clearing the
     * selection elsewhere disables it through this listener.
     */
    public void valueChanged(ListSelectionEvent e)
    {
	int index = entryTable.getSelectedRow();
	removeButton.setEnabled(index >= 0);
    }

    /**
     * The editor opens with an empty location and name, and baseURL is its starting point for
     * browsing. A null entry means the user cancelled, so nothing is added.
     */
    public void addEntry()
    {
	OlinkedDocEditor viewer = new OlinkedDocEditor(this);
	String[] entry = viewer.editOlinkedDoc(null, null, baseURL);

	if (entry == null) {
	    return;
	}

	EntryTableModel model = (EntryTableModel) entryTable.getModel();
	// New entries always go at the end, so the returned index is the last row. That row is
	// scrolled into view after the selection is cleared.
	int index = model.addEntry(entry);

	entryTable.clearSelection();

	showEntryTableRow(index);
    }

    /**
     * Clamps the index into the table before scrolling. For example, after removing row 2 of 3 the
     * count is 2, so row 1 (the new last row) is shown. With an empty table the index ends up as
     * -1.
     */
    private void showEntryTableRow(int index)
    {
	int rowCount = entryTable.getRowCount();

	if (index < 0) {
	    index = 0;
	} else if (index >= rowCount) {
	    index = rowCount - 1;
	}

	Rectangle cellRect = entryTable.getCellRect(index, 0, true);
	entryTable.scrollRectToVisible(cellRect);
    }

    /**
     * Without a selection there is nothing to remove. The same index is scrolled to afterwards,
     * and it is clamped if the last row was the one removed.
     */
    public void removeEntry()
    {
	int index = entryTable.getSelectedRow();
	if (index < 0) {
	    return;
	}

	EntryTableModel model = (EntryTableModel) entryTable.getModel();
	model.removeEntryAt(index);

	entryTable.clearSelection();

	showEntryTableRow(index);
    }

    /**
     * getMap returns an empty array, not null, when the table is empty, so callers can tell "all
     * entries removed" apart from cancel's null.
     */
    public void ok()
    {
	EntryTableModel model = (EntryTableModel) entryTable.getModel();
	result = model.getMap();

	setVisible(false);
	dispose();
    }

    public void cancel()
    {
	result = null;

	setVisible(false);
	dispose();
    }

    /**
     * Each element at an even index of map is a location, and the element after it is that
     * location's name; null loads an empty table. The method returns the edited pairs in the same
     * layout, or null if the dialog was cancelled.
     */
    public String[] editOlinkedDocs(String[] map, URL baseURL)
    {
	this.baseURL = baseURL;

	// The selection is cleared just below, so Remove starts disabled.
	removeButton.setEnabled(false);

	EntryTableModel model = (EntryTableModel) entryTable.getModel();
	model.setMap(map);

	entryTable.clearSelection();

	showEntryTableRow(0);

	getRootPane().setDefaultButton(dialogButtons[0]);

	pack();
	setLocationRelativeTo(dialogAnchor);

	addButton.requestFocus();

	// Reset before showing so that a value left over from an earlier use cannot be returned; ok or
	// cancel sets it.
	result = null;
	setVisible(true);

	return result;
    }

    // state -----------------------------------------------------------------

    private JTable entryTable;
    private JButton addButton;
    private JButton removeButton;

    /**
     * Handed to each OlinkedDocEditor opened by addEntry as the starting URL for its file chooser.
     */
    private URL baseURL;
    private String[] result;

    // EntryTableModel -------------------------------------------------------

    final static private class EntryTableModel extends AbstractTableModel {
	public EntryTableModel()
	{
	    entryList = new ArrayList<String[]>();
	}

	/**
	 * Turns the flat array into one two-element row per pair, so the array length must be even.
	 * Any earlier rows are discarded first.
	 */
	public void setMap(String[] map)
	{
	    entryList.clear();

	    if (map != null) {
		for (int i = 0; i < map.length; i += 2) {
		    entryList.add(new String [] {
			map[i], // location
			map[i+1], // name
		    });
		}
	    }

	    fireTableDataChanged();
	}

	/**
	 * Inverse of setMap: count rows give an array of 2*count strings, in the same
	 * location-then-name order.
	 */
	public String[] getMap()
	{
	    int count = entryList.size();
	    String[] map = new String [2*count];

	    int j = 0;

	    for (int i = 0; i < count; ++i) {
		String[] entry = entryList.get(i);

		map[j++] = entry[0]; // location
		map[j++] = entry[1]; // name
	    }

	    return map;
	}

	public int addEntry(String[] entry)
	{
	    int index = entryList.size();

	    entryList.add(entry);
	    fireTableRowsInserted(index, index);

	    return index;
	}

	public void removeEntryAt(int index)
	{
	    entryList.remove(index);
	    fireTableRowsDeleted(index, index);
	}

	public String[] getEntry(int index)
	{
	    return entryList.get(index);
	}

	public int getColumnCount()
	{
	    return 2; // location and name
	}

	public int getRowCount()
	{
	    return entryList.size();
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
	    String[] entry = entryList.get(rowIndex);
	    // Column 0 is the location and column 1 the name, matching the order inside each entry.
	    return entry[columnIndex];
	}

	private ArrayList<String[]> entryList;
    }

    // EntryRenderer ---------------------------------------------------------

    final static private class EntryRenderer extends ZebraCellRenderer {
	public Component getTableCellRendererComponent(JTable table,
	    Object value, boolean isSelected, boolean hasFocus,
	    int rowIndex, int columnIndex)
	{
	    // Only the location column is shortened, to a label of at most 45 characters. A value that
	    // is not a valid URL is shown unchanged.
	    if (columnIndex == 0) {
		try {
		    URL url = URLUtil.createURL((String) value);
		    value = URLUtil.toShortLabel(url, 45);
		} catch (MalformedURLException e) {
		    // Invalid URL. Display as is...
		}
	    }

	    // The superclass call sets up this renderer's appearance for the cell, so the renderer
	    // itself is returned as the component.
	    super.getTableCellRendererComponent(table, value, isSelected,
		hasFocus, rowIndex, columnIndex);
	    return this;
	}
    }
}
