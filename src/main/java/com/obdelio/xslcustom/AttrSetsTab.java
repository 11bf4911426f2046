/*
 * Shows every attribute of every attribute set in the current customization that has a non-null
 * custom value, one row per attribute, and lets the user add, edit or remove such values. update
 * fills the table model from the customization's attribute sets and stores the customization and
 * its file; setDocumentation supplies what the link button opens. Button clicks are dispatched by
 * action command: add and edit open one shared AttributeEditor, and putAttribute writes the result
 * into the attribute set and mirrors it in the model, while remove sets the value back to null.
 * Each change that goes through marks the customizer as needing a save, and enableButtons
 * re-evaluates the buttons after selection, update or documentation changes.
 */
package com.obdelio.xslcustom;

import com.obdelio.guiutil.AWTUtil;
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
 * The ``Attribute Sets'' tab of the Customizer. This tab is used
 * for customizing attribute sets. That is for creating an attribute set
 * entry and for setting the value of some of its attributes.
 */
final class AttrSetsTab
    extends JPanel
    implements ActionListener, ListSelectionListener
{
    /**
     * Its model is always the AttributeTableModel built in the constructor, which getTableModel
     * relies on when it casts.
     */
    private JTable attributeTable;

    private JButton addButton;
    private JButton editButton;
    private JButton removeButton;

    private LinkButton showDocumentationButton;

    /**
     * Created on the first add or edit and reused for every later one.
     */
    private AttributeEditor attributeEditor;

    private Customizer customizer;
    /**
     * Null means there is nothing to show, which keeps the documentation link disabled.
     */
    private String documentation;
    private URL documentationBase;
    /**
     * Null until update supplies a customization; while null every button is disabled, so the
     * handlers and the renderer can read its prefixPreferences.
     */
    private Customization custom;
    private File customFile;

    public AttrSetsTab(Customizer customizer)
    {
        super(new GridBagLayout());
        this.customizer = customizer;

        setBorder(DialogUtil.pxEmptyBorder(5, 5, 5, 5));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;

        // Only one whole row can be selected at a time; the listener makes enableButtons run on
        // each selection change.
        attributeTable = new JTable(new AttributeTableModel());
        attributeTable.setRowSelectionAllowed(true);
        attributeTable.setColumnSelectionAllowed(false);
        attributeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        attributeTable.setShowGrid(true);
        DialogUtil.adjustRowHeight(attributeTable, 0);
        attributeTable.getSelectionModel().addListSelectionListener(this);

        TableColumnModel tableColumnModel = attributeTable.getColumnModel();
            
        TableColumn tableColumn = tableColumnModel.getColumn(0); // set
        String headerValue = 
            Msg.msg("setHeader");
        tableColumn.setHeaderValue(headerValue);
        FontMetrics fm = attributeTable.getFontMetrics(attributeTable.getFont());
        int xcharGap = AWTUtil.px(5);
        // Each column is its header width plus a small gap, but never less than 20 widths of 'x';
        // e.g. a 30 px header and 7 px 'x' give max(35, 140) = 140.
        int width = fm.stringWidth(headerValue) + xcharGap;
        width = Math.max(width, 20*fm.charWidth('x'));
        tableColumn.setPreferredWidth(width);
        tableColumn.setResizable(true);
        AttributeRenderer attributeRenderer = new AttributeRenderer();
        tableColumn.setCellRenderer(attributeRenderer);
        // Kept so the scroll pane's size below can be summed from the three column widths.
        int setWidth = width;

        tableColumn = tableColumnModel.getColumn(1); // attribute
        headerValue = 
            Msg.msg("attributeHeader");
        tableColumn.setHeaderValue(headerValue);
        width = fm.stringWidth(headerValue) + xcharGap;
        width = Math.max(width, 20*fm.charWidth('x'));
        tableColumn.setPreferredWidth(width);
        tableColumn.setResizable(true);
        tableColumn.setCellRenderer(attributeRenderer);
        int attributeWidth = width;

        tableColumn = tableColumnModel.getColumn(2); // value
        headerValue = 
            Msg.msg("valueHeader");
        tableColumn.setHeaderValue(headerValue);
        width = fm.stringWidth(headerValue) + xcharGap;
        // The value column gets a larger floor of 30 'x' widths since values are longer text.
        width = Math.max(width, 30*fm.charWidth('x'));
        tableColumn.setPreferredWidth(width);
        tableColumn.setResizable(true);
        tableColumn.setCellRenderer(attributeRenderer);
        int valueWidth = width;

        JScrollPane scroller = new JScrollPane(attributeTable);
        gbc.gridx = 0; gbc.gridy = 0;
        // Spanning four rows lets the table sit beside the stacked add, edit, remove and
        // documentation buttons.
        gbc.gridheight = 4;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0; gbc.weighty = 1.0; 
        add(scroller, DialogUtil.px(gbc));

        int lineGap = AWTUtil.px(2);
        int rowCount = 15;
        // Width is the three column widths with a gap before and after each; height fits 15 rows;
        // e.g. widths 140, 140, 210 and gap 2 give 2+140+2+140+2+210+2 = 498.
        Dimension size = new Dimension(
            lineGap +
            setWidth + lineGap +
            attributeWidth + lineGap + 
            valueWidth + lineGap,
            lineGap + rowCount*(fm.getHeight() + lineGap));
        scroller.setMinimumSize(size);
        scroller.setPreferredSize(size);

        String addLabel = Msg.msg("add");
        addButton = new JButton(DialogUtil.buttonLabel(addLabel));
        DialogUtil.setMnemonic(addButton, addLabel);
        addButton.addActionListener(this);
        addButton.setActionCommand("addAttribute");
        // Buttons go in the next column, one per row, stretched horizontally and with zero weight
        // so all extra space goes to the table.
        gbc.gridx++;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0.0; gbc.weighty = 0.0; 
        gbc.insets.left = 5;
        add(addButton, DialogUtil.px(gbc));

        String editLabel = Msg.msg("edit");
        editButton = new JButton(DialogUtil.buttonLabel(editLabel));
        DialogUtil.setMnemonic(editButton, editLabel);
        editButton.addActionListener(this);
        editButton.setActionCommand("editAttribute");
        gbc.gridy++; gbc.insets.top = 5;
        add(editButton, DialogUtil.px(gbc));

        String removeLabel = 
            Msg.msg("remove");
        removeButton = new JButton(DialogUtil.buttonLabel(removeLabel));
        DialogUtil.setMnemonic(removeButton, removeLabel);
        removeButton.addActionListener(this);
        removeButton.setActionCommand("removeAttribute");
        gbc.gridy++;
        add(removeButton, DialogUtil.px(gbc));

        String showDocumentationLabel = 
            Msg.msg("showDocumentation");
        showDocumentationButton = new LinkButton(
            DialogUtil.buttonLabel(showDocumentationLabel), 
            LinkButton.getStockIcon());
        showDocumentationButton.addActionListener(this);
        showDocumentationButton.setActionCommand("showDocumentation");
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.WEST;
        add(showDocumentationButton, DialogUtil.px(gbc));

        // At this point custom is still null, so every button starts disabled.
        enableButtons();
    }

    //
    // attributeTable
    //

    private AttributeTableModel getTableModel()
    {
        return (AttributeTableModel) attributeTable.getModel();
    }

    //
    // [add new attribute] [edit] [remove]
    //

    private void enableButtons()
    {
        if (custom == null) {
            addButton.setEnabled(false);
            editButton.setEnabled(false);
            removeButton.setEnabled(false);
            showDocumentationButton.setEnabled(false);
        } else {
            addButton.setEnabled(true);
            int row = attributeTable.getSelectedRow();
            // Edit and remove act on the selected row, so they need one; add does not.
            editButton.setEnabled(row >= 0);
            removeButton.setEnabled(row >= 0);
            showDocumentationButton.setEnabled(documentation != null);
        }
    }
    
    public void valueChanged(ListSelectionEvent e)
    {
        enableButtons();
    }

    /**
     * Commands match those set in the constructor; any other command is ignored.
     */
    public void actionPerformed(ActionEvent e)
    {
        String command = e.getActionCommand();
        if ("addAttribute".equals(command)) {
            addAttribute();
        } else if ("editAttribute".equals(command)) {
            editAttribute();
        } else if ("removeAttribute".equals(command)) {
            removeAttribute();
        } else if ("showDocumentation".equals(command)) {
            showDocumentation();
        }
    }

    private void addAttribute()
    {
        // When a row is selected, its set name is handed to the editor as context; with no
        // selection the context stays null.
        Name context = null;
        int row = attributeTable.getSelectedRow();
        if (row >= 0) {
            context = getTableModel().getAttribute(row).set.name;
        }

        if (attributeEditor == null) {
            attributeEditor = new AttributeEditor(this);
        }

        // The true flag asks the editor to create an entry; a null result means the dialog was
        // cancelled and nothing changes.
        AttributeEntry attrib = attributeEditor.editAttribute(true, // create
            context, null, custom, customFile);
        if (attrib == null) { // cancelled
            return;
        }

        putAttribute(attrib);
    }

    private void editAttribute()
    {
        // Nothing happens without a selection.
        int row = attributeTable.getSelectedRow();
        if (row < 0) {
            return;
        }

        AttributeEntry entry = getTableModel().getAttribute(row);

        if (attributeEditor == null) {
            attributeEditor = new AttributeEditor(this);
        }

        // Edits the attribute of the selected row, identified by its set name and attribute name.
        AttributeEntry attrib = attributeEditor.editAttribute(false, // edit
            entry.set.name, entry.attribute.name, custom, customFile);
        if (attrib == null) { // cancelled
            return;
        }

        putAttribute(attrib);
    }

    private void putAttribute(AttributeEntry attrib)
    {
        // A null return from setCustomValue means nothing was added or replaced, so neither the
        // save flag nor the table is touched.
        Entry entry = attrib.set.setCustomValue(
            attrib.attribute.name, attrib.attribute.customValue);
        if (entry == null) {
            return;
        }
        customizer.setSaveNeeded();

        // Added or replaced ==> ensure that this entry appears in
        // attributeTable.

        int row = getTableModel().putAttribute(
            new AttributeEntry(attrib.set, entry));
        attributeTable.clearSelection();
        UIHelper.showRow(attributeTable, row);
    }

    private void removeAttribute()
    {
        int row = attributeTable.getSelectedRow();
        if (row < 0) {
            return;
        }

        // The entry is taken out of the model first, then its value is cleared in the attribute
        // set by setting it to null.
        AttributeEntry attrib = getTableModel().removeAttribute(row);
        attrib.set.setCustomValue(attrib.attribute.name, null);
        customizer.setSaveNeeded();

        attributeTable.clearSelection();
        // Passes the removed row's index, which now belongs to the entry that followed it, if any.
        UIHelper.showRow(attributeTable, row);
    }

    private void showDocumentation()
    {
        // A null URL means no documentation target could be derived, and the status and viewer are
        // skipped.
        URL url = UIHelper.documentationURL(attributeTable, documentation, 
            documentationBase, "attribute-set.name", custom.prefixPreferences);
        if (url != null) {
            customizer.showStatus(url.toExternalForm(), true);
            HelperApplications.invokeDefaultViewer(url, this);
        }
    }

    private static final class AttributeTableModel extends AbstractTableModel
    {
        /**
         * Never null, since setAttributes maps null to the empty list; additions re-sort it with
         * the entries' natural order.
         */
        AttributeEntry[] attributes = AttributeEntry.EMPTY_LIST;

        public AttributeTableModel()
        {
        }

        public void setAttributes(AttributeEntry[] attributes)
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

        public int putAttribute(AttributeEntry attrib)
        {
            // When found, the stored entry is kept and the row only redrawn; getValueAt then reads
            // its current values.
            int row = findAttribute(attrib.set.name, attrib.attribute.name);

            if (row >= 0) { // found ==> replace
                fireTableRowsUpdated(row, row);
            } else { // not found ==> append
                attributes = ArrayUtil.
                    append(attributes, attrib);
                // Sorting can move the new entry, so its row is looked up again after the sort
                // instead of assuming the last index.
                if (attributes.length > 1) {
                    Arrays.sort(attributes);
                }
                row = findAttribute(attrib.set.name, attrib.attribute.name);
                fireTableDataChanged();
            }

            return row;
        }

        /**
         * Linear search comparing Name objects by identity, not equals; returns -1 when no row
         * matches.
         */
        private int findAttribute(Name set, Name attribute)
        {
            for (int row = 0, count = attributes.length; 
                 row < count;
                 ++row) {
                AttributeEntry entry = attributes[row];
                if (set == entry.set.name && attribute == entry.attribute.name) {
                    return row;
                }
            }

            return -1;
        }

        public AttributeEntry removeAttribute(int row)
        {
            // The row must be a valid index; the removed entry is returned so the caller can clear
            // its value.
            AttributeEntry entry = attributes[row];
            attributes = ArrayUtil.removeAt(
                attributes, row);
            fireTableDataChanged();
            return entry;
        }

        //
        // TableModel implementation
        //

        public int getColumnCount() { return 3; }

        public int getRowCount() { return attributes.length; }

        /**
         * Columns 0 and 1 return Name objects and column 2 the custom value String; the renderer
         * casts on exactly these types.
         */
        public Object getValueAt(int row, int column)
        {
            AttributeEntry attrib = attributes[row];
            switch (column) {
            case 0:
                return attrib.set.name;
            case 1:
                return attrib.attribute.name;
            default:
                return attrib.attribute.customValue;
            }
        }
    }

    /**
     * Renders attribute set names in bold, leaving the set cell empty when
     * it repeats the set of the previous row. Also shows a color swatch
     * next to the value of color attributes.
     */
    private final class AttributeRenderer extends ZebraCellRenderer
    {
        private Font normalFont; 
        private Font boldFont; 
        private ColorIcon swatchIcon;

        public AttributeRenderer()
        {
            setIconTextGap(AWTUtil.px(2));
        }

        public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus, 
            int row, int column)
        {
            // The row is used directly as an index into the model's array.
            AttributeEntry attribute = getTableModel().getAttribute(row);

            String text;
            switch (column) {
            case 0: // set
                // Only the immediately previous row is compared, by identity, so a set name is
                // printed once per run of consecutive rows with the same set.
                if (row > 0) {
                    AttributeEntry other = getTableModel().getAttribute(row -1);
                    if (attribute.set.name == other.set.name) {
                        text = "";
                        break;
                    }
                }

                // Pass thru ... (to Name case)
                        
            case 1: // attribute
                // => value was a Name. Display it formatted according to
                // the prefix preferences of the customization.

                text = ((Name)value).format(true, custom.prefixPreferences);
                break;

            default: // 2: value was a String
                // Values are strings whose whitespace is normalized before display.
                text = UIHelper.normalizeWhitespace((String)value);
                break;
            }

            // The base renderer is given the formatted text; font and icon are set afterwards so
            // they override its defaults.
            super.getTableCellRendererComponent(
                table, text, isSelected, hasFocus, row, column);

            // Fonts and swatch are built once, on the first call, as plain and bold variants of
            // the table's own font family and size.
            if (normalFont == null) {
                normalFont = table.getFont();
                normalFont = new Font(
                    normalFont.getFamily(), Font.PLAIN, normalFont.getSize());

                boldFont = new Font(
                    normalFont.getFamily(), Font.BOLD, normalFont.getSize());

                swatchIcon = new ColorIcon(DialogUtil.pxDimension(30, 10));
            }
            setFont(column == 0 ? boldFont : normalFont);

            // The same component paints every cell, so the icon must be cleared in each case that
            // shows no swatch, or a previous cell's swatch would remain.
            if (column == 2) {
                // A swatch appears only when the attribute's local name contains "color" and the
                // displayed text parses as a color.
                if (attribute.attribute.name.localPart.indexOf("color") >= 0) {
                    Color color = StyleEditor.parseColor(text);
                    if (color != null) {
                        swatchIcon.setColor(color);
                        setIcon(swatchIcon);
                        setDisabledIcon(swatchIcon);
                    } else {
                        setIcon(null);
                        setDisabledIcon(null);
                    }
                } else {
                    setIcon(null);
                    setDisabledIcon(null);
                }
            } else {
                setIcon(null);
                setDisabledIcon(null);
            }

            return this;
        }
    }

    /**
     * Passing null documentation disables the link button through enableButtons.
     */
    public void setDocumentation(
        String documentation, URL documentationBase)
    {
        this.documentation = documentation;
        this.documentationBase = documentationBase;
        enableButtons();
    }

    /**
     * A null customization clears the table, since setAttributes turns the null array into the
     * empty list.
     */
    public void update(Customization custom, File customFile)
    {
        this.custom = custom;
        this.customFile = customFile;

        AttributeEntry[] entries;
        if (custom == null) {
            entries = null;  // removeAll
        } else {
            // Walk custom.attributeSets, finding all non-null custom values.

            ArrayList list = new ArrayList(); // order is equivalent to attributeSets map.
            // Only entries with a non-null custom value become rows, in the iteration order of the
            // attributeSets map before sorting.
            for (AttributeSet set : custom.attributeSets.values()) { 
                for (Entry entry : set.attributes) {
                    if (entry.customValue != null) {
                        list.add(new AttributeEntry(set, entry));
                    }
                }
            }

            // Passing the empty array gives a result typed as AttributeEntry[]; sorting then
            // brings it into the same order putAttribute keeps.
            entries = (AttributeEntry[]) list.toArray(AttributeEntry.EMPTY_LIST);
            if (entries.length > 1) {
                Arrays.sort(entries);
            }
        }

        getTableModel().setAttributes(entries);
        // Buttons are re-evaluated because custom may have switched between null and non-null.
        enableButtons();
    }
}
