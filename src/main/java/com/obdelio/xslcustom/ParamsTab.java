/*
 * Shows the parameters that have a custom value in a two-column table and lets the user add, edit
 * or remove them, or open their documentation. update receives the Customization and rebuilds a
 * sorted copy of the customized entries for the table model. Add and edit go through one
 * ParameterEditor, created the first time it is needed. The value it returns is written into the
 * Customization's own entry and then shown in the table. Each change calls
 * customizer.setSaveNeeded, and the button states follow whether a Customization is loaded,
 * whether a row is selected and whether documentation is set.
 */
package com.obdelio.xslcustom;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.LinkButton;
import com.obdelio.guiutil.ZebraCellRenderer;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.name.Name;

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

final class ParamsTab extends JPanel 
    implements ActionListener, ListSelectionListener
{
    public ParamsTab(Customizer customizer)
    {
        super(new GridBagLayout());

        this.customizer = customizer;

        setBorder(DialogUtil.pxEmptyBorder(5, 5, 5, 5));

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;

        // Single row selection matters because edit, remove and documentation all act on
        // getSelectedRow.
        parameterTable = new JTable(new ParameterTableModel());
        parameterTable.setRowSelectionAllowed(true);
        parameterTable.setColumnSelectionAllowed(false);
        parameterTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        parameterTable.setShowGrid(true);

        DialogUtil.adjustRowHeight(parameterTable, 0);
        parameterTable.getSelectionModel().addListSelectionListener(this);
        
        TableColumnModel columnModel = parameterTable.getColumnModel();

        TableColumn column = columnModel.getColumn(0); // name
        String parameterHeader = Msg.msg("parameterHeader");
        column.setHeaderValue(parameterHeader);            

        Font font = parameterTable.getFont();
        FontMetrics fm = parameterTable.getFontMetrics(font);
        int px5 = AWTUtil.px(5);
        // Each column is at least as wide as its header plus padding, and at least 20 (name) or 30
        // (value) x widths.
        int parameterWidth = 
            Math.max(fm.stringWidth(parameterHeader) + px5, 20*fm.charWidth('x'));
        column.setPreferredWidth(parameterWidth);
        column.setResizable(true);

        // One renderer instance serves both columns; it tells them apart by the column index.
        ParameterRenderer cellRenderer = new ParameterRenderer();
        column.setCellRenderer(cellRenderer);

        column = columnModel.getColumn(1); // value

        String valueHeader = Msg.msg("valueHeader");
        column.setHeaderValue(valueHeader);

        int valueWidth = 
            Math.max(fm.stringWidth(valueHeader) + px5, 30*fm.charWidth('x'));
        column.setPreferredWidth(valueWidth);
        column.setResizable(true);
        
        column.setCellRenderer(cellRenderer);

        JScrollPane sp = new JScrollPane(parameterTable);
        c.gridx = 0;
        c.gridy = 0;
        // Spans the four button rows so the table fills the left side while the buttons stack on
        // the right.
        c.gridheight = 4;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        add(sp, DialogUtil.px(c));

        // Unlike the other paddings this one is a literal 2, not scaled by AWTUtil.px.
        int px2 = 2;
        // With widths of 140 and 210 the minimum is 2+140+2+210+2 = 356 wide, and with a line
        // height of 16 it is 2 + 15*18 = 272 high, enough for about fifteen rows.
        Dimension minimumSize = new Dimension(
            px2 + parameterWidth + px2 + valueWidth + px2,
            px2 + 15*(fm.getHeight() + px2));
        sp.setMinimumSize(minimumSize);
        sp.setPreferredSize(minimumSize);

        String str = Msg.msg("add");
        addButton = new JButton(DialogUtil.buttonLabel(str));
        DialogUtil.setMnemonic(addButton, str);
        addButton.addActionListener(this);
        addButton.setActionCommand("addParameter");
        c.gridx++;
        c.gridheight = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.insets.left = 5;
        add(addButton, DialogUtil.px(c));

        str = Msg.msg("edit");
        editButton = new JButton(DialogUtil.buttonLabel(str));
        DialogUtil.setMnemonic(editButton, str);                
        editButton.addActionListener(this);
        editButton.setActionCommand("editParameter");
        c.gridy++;
        c.insets.top = 5;
        add(editButton, DialogUtil.px(c));

        str = Msg.msg("remove");
        removeButton = new JButton(DialogUtil.buttonLabel(str));
        DialogUtil.setMnemonic(removeButton, str);
        removeButton.addActionListener(this);
        removeButton.setActionCommand("removeParameter");
        c.gridy++;
        add(removeButton, DialogUtil.px(c));

        str = Msg.msg("showDocumentation");      
        showDocumentationButton = new LinkButton(
            DialogUtil.buttonLabel(str),
            LinkButton.getStockIcon());
        showDocumentationButton.addActionListener(this);
        showDocumentationButton.setActionCommand("showDocumentation");
        c.gridy++;
        c.anchor = GridBagConstraints.WEST;
        add(showDocumentationButton, DialogUtil.px(c));

        enableButtons();
    }

    /**
     * With no Customization every button is off. Otherwise add is always on, edit and remove need
     * a selected row, and the documentation link needs a documentation string.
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
            boolean enable = (parameterTable.getSelectedRow() >= 0);
            editButton.setEnabled(enable);
            removeButton.setEnabled(enable);
            showDocumentationButton.setEnabled(documentation != null);
        }
    }

    private ParameterTableModel getTableModel()
    {
        return (ParameterTableModel) parameterTable.getModel();
    }

    public void valueChanged(ListSelectionEvent e)
    {
        enableButtons();
    }

    /**
     * Routes each button's action command to its handler; any other command is ignored.
     */
    public void actionPerformed(ActionEvent e)
    {
        String cmd = e.getActionCommand();

        if ("addParameter".equals(cmd)) {
            addParameter();
        } else if ("editParameter".equals(cmd)) {
            editParameter();
        } else if ("removeParameter".equals(cmd)) {
            removeParameter();
        } else if ("showDocumentation".equals(cmd)) {
            showDocumentation(); 
        }
    }

    /**
     * Starts the shared editor with no name preselected; a null return, meaning canceled or
     * unchanged, leaves everything alone.
     */
    private void addParameter()
    {
        if (parameterEditor == null) {
            parameterEditor = new ParameterEditor(this);
        }

        Entry param = parameterEditor.editParameter(true, null, custom, customFile);
        if (param == null) {
            return;
        }

        putParameter(param);
    }

    private void editParameter()
    {
        int row = parameterTable.getSelectedRow();
        if (row < 0) {
            return;
        }

        // The name comes from the table model's own sorted array, which shares its row order with
        // the view.
        Name paramName = getTableModel().getParameter(row).name;

        if (parameterEditor == null) {
            parameterEditor = new ParameterEditor(this);
        }

        Entry param = 
            parameterEditor.editParameter(false, paramName, custom, customFile);
        if (param == null) {
            return;
        }

        putParameter(param);
    }

    /**
     * Copies the edited value into the Customization's entry for that name, not the editor's fresh
     * Entry, so the table and the map share one object. A name with no map entry changes nothing
     * and does not mark the customization for saving.
     */
    private void putParameter(Entry param)
    {
        Entry paramEntry = custom.parameters.get(param.name);
        if (paramEntry == null) {
            return; // Paranoia.
        }
        paramEntry.customValue = param.customValue;
        customizer.setSaveNeeded();

        // A parameter that was not yet customized is inserted into the table at its sorted
        // position, and the returned row is used to scroll to it.
        int row = getTableModel().putParameter(paramEntry);

        parameterTable.clearSelection();
        UIHelper.showRow(parameterTable, row);
    }

    /**
     * Removes the selected row from the table and clears the entry's customValue in the map, so
     * update will not list it again.
     */
    private void removeParameter()
    {
        int row = parameterTable.getSelectedRow();
        if (row < 0) {
            return;
        }

        ParameterTableModel tableModel = getTableModel();             
        Entry paramEntry = tableModel.removeParameter(row);
        paramEntry.customValue = null;
        customizer.setSaveNeeded();

        parameterTable.clearSelection();
        UIHelper.showRow(parameterTable, row);
    }

    /**
     * Asks UIHelper for a documentation URL based on the table and the "parameter.name" key. When
     * one is found, it is shown in the status bar on a timer and opened in the default viewer.
     */
    private void showDocumentation()
    {
        URL url = 
            UIHelper.documentationURL(parameterTable, documentation, 
                                      documentationBase, "parameter.name", 
                                      custom.prefixPreferences);
        if (url != null) {
            customizer.showStatus(url.toExternalForm(), true);
            HelperApplications.invokeDefaultViewer(url, this);
        }
    }

    /**
     * Holds its own sorted array of entries; update fills it through setParameters, and add, edit
     * and remove change it one row at a time.
     */
    private static final class ParameterTableModel extends AbstractTableModel
    {
        public ParameterTableModel()
        {
        }
        
        public void setParameters(Entry[] parameters)
        {
            // A null array becomes the empty list, so getRowCount never sees null.
            if (parameters == null) {
                parameters = Entry.EMPTY_LIST;
            }
            this.parameters = parameters;
            fireTableDataChanged();
        }

        public Entry getParameter(int row)
        {
            return parameters[row];
        }

        /**
         * Returns the entry's row. An existing row only gets an update event, because the shared
         * entry has already changed. A new entry is appended, the array is re-sorted by Entry's
         * natural order and the row is looked up again. For example, adding b to [a, c] gives [a,
         * c, b], which sorts to [a, b, c] and returns row 1.
         */
        public int putParameter(Entry paramEntry)
        {
            int row = findParameter(paramEntry.name);

            if (row >= 0) {
                fireTableRowsUpdated(row, row);
            } else {
                parameters = ArrayUtil.append(parameters, paramEntry);
                if (parameters.length > 1) {
                    // Keep the entries sorted.
                    Arrays.sort(parameters);
                }

                row = findParameter(paramEntry.name);
                fireTableDataChanged();
            }

            return row;
        }

        // Linear search; names are compared by identity.
        private int findParameter(Name name)
        {
            int n = parameters.length;
            for (int row=0; row<n; ++row) {
                // Identity comparison means the entry is found only when the caller passes the
                // same Name instance that the stored entry holds.
                if (name == parameters[row].name) {
                    return row;
                }
            }

            return -1;
        }

        /**
         * Returns the removed entry so the caller can clear its customValue in the Customization.
         */
        public Entry removeParameter(int row)
        {
            Entry result = parameters[row];

            parameters = ArrayUtil.removeAt(parameters, row);
            fireTableRowsDeleted(row, row);

            return result;
        }

        //
        // javax.swing.table.TableModel
        //

        public int getColumnCount()
        {
            return 2;
        }

        public int getRowCount()
        {
            return parameters.length;
        }

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            Entry entry = parameters[rowIndex];
            // Column 0 yields the Name and column 1 the raw custom value string; the renderer
            // formats both.
            return (columnIndex == 0) ? entry.name : entry.customValue;
        }

        //
        //
        //

        // Sorted array of customized parameters, or an empty array.
        private Entry[] parameters = Entry.EMPTY_LIST;
    }

    /**
     * An inner class because it reads the enclosing tab's current custom.prefixPreferences to
     * format each name.
     */
    private final class ParameterRenderer extends ZebraCellRenderer
    {
        public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus, 
            int row, int column)
        {
            String strValue;

            if (column == 0) {
                strValue = 
                    ((Name) value).format(true, custom.prefixPreferences);
            } else {
                // Whitespace in the value is normalized so multi-line values fit in one table row.
                strValue = UIHelper.normalizeWhitespace((String) value);
            }

            super.getTableCellRendererComponent(
                table, strValue, isSelected, hasFocus, row, column);

            return this;
        }
    } 

    /**
     * Stores the documentation text and base, then re-evaluates whether the documentation link may
     * be enabled.
     */
    public void setDocumentation(String documentation, URL documentationBase)
    {
        this.documentation = documentation;
        this.documentationBase = documentationBase;
        enableButtons();
    }

    /**
     * Rebuilds the table from the given Customization, keeping only entries whose customValue is
     * not null, sorted. A null Customization empties the table and disables all buttons.
     */
    public void update(Customization custom, File customFile)
    {
        this.custom = custom;
        this.customFile = customFile;

        Entry[] parameters;

        if (custom == null) {
            parameters = null;
        } else {
            ArrayList<Entry> params = new ArrayList<Entry>();
            for (Entry param : custom.parameters.values()) {
                if (param.customValue != null) {
                    params.add(param);
                }
            }

            // Passing the shared empty array only tells toArray the element type; for a non-empty
            // list, toArray allocates a new array.
            parameters = params.toArray(Entry.EMPTY_LIST);
            if (parameters.length > 1) {
                // Keep the entries sorted.
                Arrays.sort(parameters);
            }
        }

        ParameterTableModel tableModel = getTableModel();
        tableModel.setParameters(parameters);

        enableButtons();
    }

    private JTable parameterTable;
    private JButton addButton;
    private JButton editButton;
    private JButton removeButton;
    private LinkButton showDocumentationButton;

    private Customizer customizer;
    private ParameterEditor parameterEditor;

    private String documentation;
    private URL documentationBase;

    private Customization custom;
    private File customFile;
}
