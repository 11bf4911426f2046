/*
 * Edits a list of (location, name) pairs in a two-column table dialog. editOlinkedDocs loads a
 * flat array of alternating location and name strings into EntryTableModel and shows the dialog.
 * It then returns what ok or cancel stored in result: either the edited pairs flattened the same
 * way, or null. Add opens an OlinkedDocEditor with the stored base URL and appends the pair it
 * returns. Remove deletes the selected row and is enabled only while a row is selected.
 * EntryRenderer shows locations as shortened URL labels.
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

public final class OlinkedDocsEditor
    extends DialogBase
    implements ListSelectionListener
{
    private JTable entryTable;
    private JButton addButton;
    private JButton removeButton;
    /**
     * Passed to OlinkedDocEditor when adding an entry; set by editOlinkedDocs.
     */
    private URL baseURL;
    /**
     * Holds the flattened pairs after ok, and null after cancel.
     */
    private String[] result;

    public OlinkedDocsEditor(Component dialogAnchor)
    {
        super(dialogAnchor,
              Msg.msg("ODE.setupOlinks"), 91);
    }

    @Override protected Component createForm()
    {
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        gbc.anchor = GridBagConstraints.NORTHWEST;

        String msg = Msg.msg("ODE.description");
        MultiLineJLabel l = new MultiLineJLabel(msg);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        p.add(l, DialogUtil.px(gbc));

        entryTable = new JTable(new EntryTableModel());
        entryTable.setRowSelectionAllowed(true);
        entryTable.setColumnSelectionAllowed(false);
        entryTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        entryTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        entryTable.setShowGrid(true);
        DialogUtil.adjustRowHeight(entryTable, 0);
        entryTable.getSelectionModel().addListSelectionListener(this);

        // Scaled spacing between cells, used in the fixed scroll pane size below.
        int cellSpacing = AWTUtil.px(2);

        TableColumnModel tcm = entryTable.getColumnModel();

        TableColumn col1 = tcm.getColumn(0);
        msg = Msg.msg("ODE.locationHeader");
        col1.setHeaderValue(msg);

        FontMetrics fm = entryTable.getFontMetrics(entryTable.getFont());
        int padding = AWTUtil.px(5);
        // The location column is 50 'x' widths wide, or wider if the header text plus padding
        // needs it. The name column below uses 15.
        int width1 = Math.max(fm.stringWidth(msg) + padding,
                              50 * fm.charWidth('x'));
        col1.setPreferredWidth(width1);
        col1.setResizable(true);

        EntryRenderer entryRenderer = new EntryRenderer();
        col1.setCellRenderer(entryRenderer);

        TableColumn col2 = tcm.getColumn(1);
        msg = Msg.msg("ODE.nameHeader");
        col2.setHeaderValue(msg);

        int width2 = Math.max(fm.stringWidth(msg) + padding,
                              15 * fm.charWidth('x'));
        col2.setPreferredWidth(width2);
        col2.setResizable(true);

        col2.setCellRenderer(entryRenderer);

        JScrollPane sp = DialogUtil.createScrollPane(entryTable);
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.gridheight = 2;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets.right = 0;
        p.add(sp, DialogUtil.px(gbc));

        // Fixed size computed from the column widths and 15 rows.

        Dimension size = new Dimension(
            cellSpacing+width1+cellSpacing+width2+cellSpacing,
            cellSpacing+15*(fm.getHeight()+cellSpacing));

        // Setting the minimum as well as the preferred size keeps GridBagLayout from shrinking the
        // table below it.
        sp.setMinimumSize(size);
        sp.setPreferredSize(size);

        msg = Msg.msg("ODE.add");
        addButton = new JButton(DialogUtil.buttonLabel(msg));
        DialogUtil.setMnemonic(addButton, msg);
        addButton.addActionListener(this);
        // The action command strings match the names of the public addEntry and removeEntry
        // methods.
        addButton.setActionCommand("addEntry");
        gbc.gridx++;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.insets.right = 5;
        p.add(addButton, DialogUtil.px(gbc));

        msg = Msg.msg("ODE.remove");
        removeButton = new JButton(DialogUtil.buttonLabel(msg));
        DialogUtil.setMnemonic(removeButton, msg);
        removeButton.addActionListener(this);
        removeButton.setActionCommand("removeEntry");
        gbc.gridy++;
        p.add(removeButton, DialogUtil.px(gbc));

        msg = Msg.msg("ODE.hint");
        HintLabel l2 = new HintLabel(msg);
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.insets.top = 2;
        gbc.insets.bottom = 5;
        p.add(l2, DialogUtil.px(gbc));

        return p;
    }

    public void valueChanged(ListSelectionEvent e)
    {
        // getSelectedRow is -1 when nothing is selected, so Remove is disabled then. That includes
        // the clearSelection calls in addEntry and removeEntry when a row had been selected.
        int row = entryTable.getSelectedRow();
        removeButton.setEnabled(row >= 0);
    }

    public void addEntry()
    {
        // Null location and name open the editor empty; a null return means it was cancelled, and
        // nothing is added.
        String[] map = new OlinkedDocEditor(this).editOlinkedDoc(
            null, null, baseURL);
        if (map == null)
            return;

        EntryTableModel tableModel = (EntryTableModel)entryTable.getModel();
        int row = tableModel.addEntry(map);
        // The new row is scrolled into view but left unselected.
        entryTable.clearSelection();
        showEntryTableRow(row);
    }

    private void showEntryTableRow(int row)
    {
        // Clamps row into the table's range. For example, after deleting row 4 of 5, four rows
        // remain and 4 is clamped to 3.
        int nbrRows = entryTable.getRowCount();

        if (row < 0)
            row = 0;
        else if (row >= nbrRows)
            row = nbrRows-1;

        Rectangle rect = entryTable.getCellRect(row, 0, true);
        entryTable.scrollRectToVisible(rect);
    }

    public void removeEntry()
    {
        int row = entryTable.getSelectedRow();
        // Without a selection there is nothing to remove.
        if (row < 0)
            return;

        EntryTableModel tableModel = (EntryTableModel)entryTable.getModel();
        tableModel.removeEntryAt(row);

        entryTable.clearSelection();
        showEntryTableRow(row);
    }

    public void ok()
    {
        EntryTableModel tableModel = (EntryTableModel)entryTable.getModel();
        // An empty table gives a zero-length array, not null, so callers can tell OK with no
        // entries from cancel.
        result = tableModel.getMap();

        setVisible(false);
        dispose();
    }

    public void cancel()
    {
        result = null;

        setVisible(false);
        dispose();
    }

    // ------------------------------------------------------------------------
    // API
    // ------------------------------------------------------------------------

    public String[] editOlinkedDocs(String[] map, URL baseURL)
    {
        this.baseURL = baseURL;

        // Starts disabled because the table is reloaded with no selection.
        removeButton.setEnabled(false);

        EntryTableModel tableModel = (EntryTableModel)entryTable.getModel();
        // A null map gives an empty table.
        tableModel.setMap(map);

        entryTable.clearSelection();
        showEntryTableRow(0);

        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);
        addButton.requestFocus();

        // result is reset before the dialog is shown; ok or cancel then sets it while the dialog
        // is open.
        result = null;
        setVisible(true);

        return result;
    }

    // ------------------------------------------------------------------------
    // EntryTableModel
    // ------------------------------------------------------------------------

    private static final class EntryTableModel
        extends AbstractTableModel
    {
        /**
         * Each entry is a two-element array, with the location at 0 and the name at 1, matching
         * the two columns.
         */
        private ArrayList<String[]> entryList;

        public EntryTableModel()
        {
            entryList = new ArrayList<String[]>();
        }

        public void setMap(String[] map)
        {
            entryList.clear();

            if (map != null)
            {
                // Reads map two strings at a time, so it expects an even length.
                for (int i = 0; i < map.length; i += 2)
                    entryList.add(new String[] {map[i], map[i+1]});
            }

            fireTableDataChanged();
        }

        public String[] getMap()
        {
            int nbrEntries = entryList.size();
            String[] map = new String[nbrEntries*2];

            int j = 0;
            for (int i = 0; i < nbrEntries; i++)
            {
                String[] entry = entryList.get(i);

                map[j++] = entry[0];
                map[j++] = entry[1];
            }

            return map;
        }

        public int addEntry(String[] entry)
        {
            // The new row goes at the end, so its index is the size before adding.
            int row = entryList.size();

            entryList.add(entry);

            fireTableRowsInserted(row, row);

            return row;
        }

        public void removeEntryAt(int row)
        {
            entryList.remove(row);

            fireTableRowsDeleted(row, row);
        }

        public String[] getEntry(int row)
        {
            return entryList.get(row);
        }

        // TableModel methods.

        public int getColumnCount()
        {
            return 2;
        }

        public int getRowCount()
        {
            return entryList.size();
        }

        public Object getValueAt(int row, int col)
        {
            // Column 0 yields the location and column 1 the name.
            return entryList.get(row)[col];
        }
    }

    // ------------------------------------------------------------------------
    // EntryRenderer
    // ------------------------------------------------------------------------

    private static final class EntryRenderer
        extends ZebraCellRenderer
    {
        public EntryRenderer()
        {
            super();
        }

        @Override
        public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column)
        {
            // Location values are parsed as URLs and shown as short labels; a value that is not a
            // valid URL is shown as it is.
            if (column == 0)
            {
                try
                {
                    URL url = URLUtil.createURL((String)value);
                    value = URLUtil.toShortLabel(url, 45);
                }
                catch (MalformedURLException ex)
                {}
            }

            super.getTableCellRendererComponent(table, value, isSelected,
                                                hasFocus, row, column);

            // Returns the renderer itself, which the superclass call has set up for this cell.
            return this;
        }
    }
}
