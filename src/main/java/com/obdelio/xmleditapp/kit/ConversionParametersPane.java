/*
 * Lets the user view and edit the parameters of one conversion parameter group. editInfo loads the
 * group's predefined and user name/value pairs into one sorted list of rows, which backs a
 * read-only JTable where predefined rows are grayed and can't be edited or removed. The add and
 * edit buttons open a ConversionParameterEditor dialog and store its result through putParameter,
 * remove drops the selected user row, and each of these changes sets a modified flag. validateInfo
 * then writes the user rows back into the Info, so editInfo must be called first.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.LinkButton;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Pane showing the parameters of one parameter group of a conversion: the predefined ones,
 * grayed and read-only, and the user ones, which may be added, edited and removed.
 * {@link SelectConvertedFileCmd} puts it in its URL chooser.
 */
public final class ConversionParametersPane extends JPanel
    implements ActionListener, ListSelectionListener
{
    /**
     * The parameter group being edited. Both parameter arrays hold flat name/value pairs.
     */
    public static final class Info
    {
        public String label;
        public String documentation;
        public URL documentationBase;
        public String groupName;
        public String[] predefinedParameters;
        public String[] userParameters;
    }

    /**
     * The rows list is kept sorted by this ordering, so a user parameter comes right after the
     * predefined one of the same name. Row keeps identity equality, so rows.remove and
     * rows.indexOf find the exact object.
     */
    private static final class Row implements Comparable<Row>
    {
        public String name;
        public String value;
        public final boolean predefined;

        public Row(String name, String value, boolean predefined)
        {
            this.name = name;
            this.value = value;
            this.predefined = predefined;
        }

        // By name, a predefined parameter before the user one of the same name.
        public int compareTo(Row other)
        {
            int n = name.compareTo(other.name);
            if (n == 0 && predefined != other.predefined) {
                n = predefined ? -1 : +1;
            }
            return n;
        }
    }

    /**
     * Read-only view of rows: AbstractTableModel cells are not editable by default, so values
     * change only through the editor dialog.
     */
    private final class RowTableModel extends AbstractTableModel
    {
        public int getColumnCount()
        {
            return 2;
        }

        public int getRowCount()
        {
            return rows.size();
        }

        public Object getValueAt(int row, int column)
        {
            Row row2 = rows.get(row);
            return (column == 0) ? row2.name : row2.value;
        }

        public String getColumnName(int column)
        {
            return Msg.msg((column == 0) ? "CPE.parameterNameHeader"
                                         : "CPE.parameterValueHeader");
        }
    }

    private final class RowRenderer extends DefaultTableCellRenderer
    {
        public java.awt.Component getTableCellRendererComponent(
            JTable table, Object value, boolean selected, boolean hasFocus,
            int row, int column)
        {
            super.getTableCellRendererComponent(table, value, selected,
                                                hasFocus, row, column);
            // One renderer component paints every cell, so its enabled state is set on each call;
            // the disabled look is what grays predefined rows.
            setEnabled(!rows.get(row).predefined);
            return this;
        }
    }

    private final JLabel groupLabel;
    private final JTable table;
    private final RowTableModel model;
    private final JButton addButton;
    private final JButton editButton;
    private final JButton removeButton;
    private final LinkButton documentationButton;
    /**
     * Created on the first add or edit, then reused.
     */
    private ConversionParameterEditor parameterEditor;

    /**
     * Null until editInfo is called; while null, the add button stays disabled and validateInfo
     * returns null.
     */
    private Info info;
    /**
     * Backs the table model and holds both kinds of parameters in Row order. Table row indices map
     * straight to it, since no row sorter is installed on the JTable.
     */
    private final ArrayList<Row> rows = new ArrayList<Row>();
    /**
     * Set by add, edit and remove; cleared by editInfo.
     */
    private boolean modified;

    public ConversionParametersPane()
    {
        super(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;

        groupLabel = new JLabel();
        c.gridx = 0;
        c.gridy = 0;
        // Grid: the label is on row 0 over both columns, the table is in column 0 over rows 1 to
        // 4, the add, edit, remove and documentation buttons are in column 1 on rows 1 to 4, and
        // the hint is on row 5.
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(groupLabel, DialogUtil.px(c));

        model = new RowTableModel();
        table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setDefaultRenderer(Object.class, new RowRenderer());
        table.getSelectionModel().addListSelectionListener(this);

        FontMetrics fm = table.getFontMetrics(table.getFont());
        JScrollPane scroller = new JScrollPane(table);
        // Room for about 8 rows of a 20-char name and a 30-char value.
        Dimension size = new Dimension(50*fm.charWidth('x'),
                                       8*(fm.getHeight() + 2));
        scroller.setPreferredSize(size);
        c.gridy++;
        c.gridwidth = 1;
        c.gridheight = 4;
        // Only the table takes extra space when the pane grows.
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        c.insets.top = 2;
        add(scroller, DialogUtil.px(c));

        c.gridx = 1;
        c.gridheight = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.weightx = 0;
        c.weighty = 0;
        c.insets.left = 5;
        addButton = newButton("CPE.add", "add", c);
        c.gridy++;
        // The add button keeps the 2-pixel top inset of the table, so their tops line up; the
        // later buttons are 5 pixels apart.
        c.insets.top = 5;
        editButton = newButton("CPE.edit", "edit", c);
        c.gridy++;
        removeButton = newButton("CPE.remove", "remove", c);

        String text = Msg.msg("CPE.showDocumentation");
        documentationButton = new LinkButton(DialogUtil.buttonLabel(text),
                                             LinkButton.getStockIcon());
        documentationButton.setActionCommand("showDocumentation");
        documentationButton.addActionListener(this);
        c.gridy++;
        add(documentationButton, DialogUtil.px(c));

        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        c.insets.left = 0;
        c.insets.top = 2;
        add(new HintLabel(Msg.msg("CPE.aboutGrayedParameters")),
            DialogUtil.px(c));
    }

    private JButton newButton(String key, String command,
                              GridBagConstraints c)
    {
        String text = Msg.msg(key);
        JButton button = new JButton(DialogUtil.buttonLabel(text));
        // The same localized text gives both the button label and its mnemonic.
        DialogUtil.setMnemonic(button, text);
        button.setActionCommand(command);
        button.addActionListener(this);
        add(button, DialogUtil.px(c));
        return button;
    }

    /**
     * Shows the parameters of the group described by info.
     */
    public void editInfo(Info info)
    {
        this.info = info;
        modified = false;

        // Predefined rows are added before user rows, but the sort sets the final order.
        rows.clear();
        addRows(info.predefinedParameters, true);
        addRows(info.userParameters, false);
        Collections.sort(rows);
        // Firing data changed also clears the JTable selection, which is why the buttons are
        // refreshed below.
        model.fireTableDataChanged();

        groupLabel.setText(info.label);
        groupLabel.setVisible(info.label != null);
        documentationButton.setEnabled(info.documentation != null);
        // Refreshes the buttons directly: with no selection left, edit and remove turn off, and
        // add turns on now that info is set.
        valueChanged(null);
    }

    private void addRows(String[] parameters, boolean predefined)
    {
        if (parameters != null) {
            // Pairs are read two at a time, and an odd trailing element is ignored; e.g. a
            // 5-element array yields 2 rows. A null array adds none.
            for (int i = 0; i + 1 < parameters.length; i += 2) {
                rows.add(new Row(parameters[i], parameters[i+1], predefined));
            }
        }
    }

    /**
     * Returns the edited group, its user parameters replaced by those of the table, or null
     * when the user parameters were not changed.
     */
    public Info validateInfo()
    {
        if (info == null || !modified) {
            return null;
        }

        // User rows are written back in table order, i.e. sorted by name. Predefined rows are left
        // out, so info.predefinedParameters is untouched.
        ArrayList<String> list = new ArrayList<String>();
        for (Row row : rows) {
            if (!row.predefined) {
                list.add(row.name);
                list.add(row.value);
            }
        }

        // The Info given to editInfo is changed in place and returned.
        info.userParameters = list.toArray(StringUtil.EMPTY_LIST);
        return info;
    }

    // -----------------------------------------------------------------------

    public void valueChanged(ListSelectionEvent e)
    {
        // Called by the selection model and, with null, by editInfo; the event is not read.
        Row row = getSelectedRow();
        boolean enable = (row != null && !row.predefined);
        editButton.setEnabled(enable);
        removeButton.setEnabled(enable);
        addButton.setEnabled(info != null);
    }

    private Row getSelectedRow()
    {
        int index = table.getSelectedRow();
        return (index < 0) ? null : rows.get(index);
    }

    public void actionPerformed(ActionEvent e)
    {
        String command = e.getActionCommand();
        Row row = getSelectedRow();

        if ("add".equals(command)) {
            // The selected row, even a predefined one, serves as a template.
            String[] parameter = editParameter(Msg.msg("CPE.add"), true,
                row == null ? null : row.name, row == null ? null : row.value);
            if (parameter != null) {
                putParameter(parameter[0], parameter[1]);
            }
        } else if ("edit".equals(command)) {
            if (row != null && !row.predefined) {
                // The name is locked here, and the returned pair is stored through putParameter,
                // which updates the user row of that name.
                String[] parameter = editParameter(Msg.msg("CPE.edit"), false,
                                                   row.name, row.value);
                if (parameter != null) {
                    putParameter(parameter[0], parameter[1]);
                }
            }
        } else if ("remove".equals(command)) {
            if (row != null && !row.predefined) {
                // Removes this very row object; a predefined row of the same name then stays on
                // its own.
                rows.remove(row);
                modified = true;
                model.fireTableDataChanged();
            }
        } else if ("showDocumentation".equals(command)) {
            showDocumentation(row);
        }
    }

    private String[] editParameter(String title, boolean nameIsEditable,
                                   String name, String value)
    {
        if (parameterEditor == null) {
            parameterEditor = new ConversionParameterEditor(this);
        }
        return parameterEditor.editParameter(DialogUtil.dialogTitle(title),
                                             nameIsEditable, name, value);
    }

    /**
     * Sets the value of the user parameter having this name, adding it when there is none. A
     * predefined parameter of the same name is kept: the user one overrides it.
     */
    private void putParameter(String name, String value)
    {
        // Only user rows are searched, so a predefined row's value is never changed.
        Row found = null;
        for (Row row : rows) {
            if (!row.predefined && row.name.equals(name)) {
                found = row;
                break;
            }
        }

        if (found == null) {
            found = new Row(name, value, false);
            rows.add(found);
            // Re-sorting puts a new row in place; e.g. user "b" added to predefined "a" and "c"
            // lands at index 1.
            Collections.sort(rows);
        } else {
            found.value = value;
        }
        modified = true;
        model.fireTableDataChanged();

        // The selection is set after firing, which cleared it, so the stored row ends up selected
        // and scrolled into view.
        int index = rows.indexOf(found);
        table.getSelectionModel().setSelectionInterval(index, index);
        table.scrollRectToVisible(table.getCellRect(index, 0, true));
    }

    /**
     * Opens the documentation of the group. Its first "%{parameter.name}" (or
     * "%{parameter.name|default}") is replaced by the name of the selected parameter, else of
     * the first one, else by the default, quoted as a URI path.
     */
    private void showDocumentation(Row selected)
    {
        if (info == null || info.documentation == null) {
            return;
        }
        String doc = info.documentation;

        // 16 is the length of "%{parameter.name", so the closing brace is searched for just after
        // it; if either is missing, doc is used unchanged.
        int start = doc.indexOf("%{parameter.name");
        int end = (start < 0) ? -1 : doc.indexOf('}', start + 16);
        if (end >= 0) {
            String pattern = doc.substring(start, end + 1);

            String name = null;
            if (selected != null) {
                name = selected.name;
            } else if (rows.size() > 0) {
                // The first row in sorted order may be a predefined one.
                name = rows.get(0).name;
            } else {
                // E.g. pattern "%{parameter.name|intro}" with no rows has its bar at 16, and the
                // trimmed text between the bar and the final brace is "intro". With no bar, the
                // name becomes empty.
                int bar = pattern.indexOf('|');
                if (bar >= 0) {
                    name = pattern.substring(bar + 1, pattern.length() - 1).trim();
                }
            }
            if (name == null) {
                name = "";
            }

            // The name is quoted by URIComponent.quotePath before it replaces the pattern text.
            doc = StringUtil.replaceAll(doc, pattern, URIComponent.quotePath(name));
        }

        URL url = null;
        try {
            // First tried as an absolute URL; if that fails, the text is resolved through the XML
            // catalogs against documentationBase.
            url = URLUtil.createURL(doc);
        } catch (MalformedURLException ignored) {}
        if (url == null) {
            try {
                url = XMLCatalogs.resolveURI(doc, info.documentationBase);
            } catch (MalformedURLException ignored) {}
        }

        // If neither attempt gives a URL, nothing is shown and no error is reported.
        if (url != null) {
            HelperApplications.invokeDefaultViewer(url, this);
        }
    }
}
