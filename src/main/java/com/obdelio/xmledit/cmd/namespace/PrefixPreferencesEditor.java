/*
 * A Swing panel that shows the namespace-to-prefix pairs of a PrefixPreferences map in a
 * two-column table and edits one pair at a time through a form below the table. Selecting a row
 * copies its namespace, prefix and default flag into the form. The apply, remove and cancel
 * actions check the form, change the map in place, rebuild the table model from it and send an
 * event to registered listeners. The inner model holds the map, and the shared renderer reads it
 * back from the table to dim the prefix of the default namespace. The form is enabled only while a
 * map is set, and apply and remove also need editable mode.
 */
package com.obdelio.xmledit.cmd.namespace;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ZebraCellRenderer;
import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * GUI for editing the default namespace and the prefix of the namespaces
 * in a {@link PrefixPreferences} map.
 */
public class PrefixPreferencesEditor extends JPanel
    implements ActionListener, ListSelectionListener
{
    /**
     * Keys for getComponentById, one per child widget built by the constructor.
     */
    public enum ComponentId {
        SCROLL_PANE, TABLE, NAMESPACE_FIELD, DEFAULT_TOGGLE, PREFIX_FIELD,
        REMOVE_BUTTON, APPLY_BUTTON, CANCEL_BUTTON
    }

    public PrefixPreferencesEditor()
    {
        setLayout(DialogUtil.pxBorderLayout(0, 5));

        // Editable by default, so apply and remove work as soon as a map is set.
        editable = true;
        listenerList = new EventListenerList();

        model = new PrefixPreferencesModel();
        table = new JTable(model);
        table.setRowSelectionAllowed(true);
        table.setColumnSelectionAllowed(false);
        // Only one row can be selected, because valueChanged reads just getSelectedRow to fill the
        // form.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setShowGrid(true);
        DialogUtil.adjustRowHeight(table, 0);
        // Selection changes drive the form through valueChanged.
        table.getSelectionModel().addListSelectionListener(this);

        TableColumnModel columnModel = table.getColumnModel();
        TableColumn column = columnModel.getColumn(0);
        column.setHeaderValue(PREFIX_HEADER);
        FontMetrics fm = table.getFontMetrics(table.getFont());
        int pad = AWTUtil.px(5);
        // The wider of the header plus padding and eight 'x' glyphs; with a 50 px header, 5 px pad
        // and 7 px glyphs this gives max(55, 56) = 56.
        int prefixWidth =
            Math.max(fm.stringWidth(PREFIX_HEADER) + pad, 8*fm.charWidth('x'));
        column.setPreferredWidth(prefixWidth);
        column.setResizable(true);
        // One renderer serves both columns; it only alters cells of the prefix column.
        PrefixRenderer commonRenderer = new PrefixRenderer();
        column.setCellRenderer(commonRenderer);

        column = columnModel.getColumn(1);
        column.setHeaderValue(NAMESPACE_HEADER);
        int namespaceWidth =
	    Math.max(fm.stringWidth(NAMESPACE_HEADER)+pad, 60*fm.charWidth('x'));
        column.setPreferredWidth(namespaceWidth);
        column.setResizable(true);
        column.setCellRenderer(commonRenderer);

        scrollPane = new JScrollPane(table);
        int px2 = AWTUtil.px(2);
        // Width adds both column widths plus a 2 px gap at each edge and between them; height
        // leaves room for about ten rows of font height plus 2 px each.
        scrollPane.setPreferredSize(new Dimension(
            px2 + prefixWidth + px2 + namespaceWidth + px2,
            px2 + 10*(fm.getHeight() + px2)));
        add(scrollPane, BorderLayout.CENTER);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder((Border) null),
                DialogUtil.pxEmptyBorder(2, 2, 2, 2)));
        add(form, BorderLayout.SOUTH);

        // The first two grid rows span all six cells (namespace label, then field); the third row
        // uses one cell each for toggle, prefix label, prefix field and the three buttons.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridwidth = 6;
        c.gridy = 0;
        c.insets.top = 1;
        c.insets.bottom = 1;
        c.insets.left = 1;
        c.insets.right = 1;
        c.anchor = GridBagConstraints.WEST;

        JLabel label = new JLabel(
            DialogUtil.buttonLabel(Msg.msg("PPE.namespaceLabel")));
        DialogUtil.setDisplayedMnemonic(label, Msg.msg("PPE.namespaceLabel"));
        form.add(label, DialogUtil.px(c));
        c.gridy++;

        namespaceField = new JTextField();
        // Form widgets start disabled; enableForm turns them on once a map is set.
        namespaceField.setEnabled(false);
        // Pressing Enter in this field runs the same "apply" command as the apply button.
        namespaceField.setActionCommand("apply");
        namespaceField.addActionListener(this);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        form.add(namespaceField, DialogUtil.px(c));
        c.gridy++;
        label.setLabelFor(namespaceField);

        defaultToggle =
            new JCheckBox(
                DialogUtil.buttonLabel(Msg.msg("PPE.defaultToggle")));
        DialogUtil.setMnemonic(defaultToggle, Msg.msg("PPE.defaultToggle"));
        defaultToggle.setEnabled(false);
        // By now gridy is 2, so the remaining widgets fill the third row left to right as gridx
        // grows.
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        form.add(defaultToggle, DialogUtil.px(c));
        c.gridx++;

        label = new JLabel(DialogUtil.buttonLabel(Msg.msg("PPE.prefixLabel")));
        DialogUtil.setDisplayedMnemonic(label, Msg.msg("PPE.prefixLabel"));
        form.add(label, DialogUtil.px(c));
        c.gridx++;

        prefixField = new JTextField();
        prefixField.setEnabled(false);
        prefixField.setActionCommand("apply");
        prefixField.addActionListener(this);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        form.add(prefixField, DialogUtil.px(c));
        c.gridx++;
        label.setLabelFor(prefixField);

        IconResource icon =
	    new IconResource(PrefixPreferencesEditor.class, "remove.png");
        removeButton = new JButton(icon);
        // Using the same image when disabled stops Swing from showing a derived greyed icon.
        removeButton.setDisabledIcon(icon);
        DialogUtil.setIconic(removeButton);
        removeButton.setToolTipText(Msg.msg("PPE.removeToolTip"));
        removeButton.setEnabled(false);
        removeButton.setActionCommand("remove");
        removeButton.addActionListener(this);
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        form.add(removeButton, DialogUtil.px(c));
        c.gridx++;

        icon = new IconResource(PrefixPreferencesEditor.class, "ok.png");
        applyButton = new JButton(icon);
        applyButton.setDisabledIcon(icon);
        DialogUtil.setIconic(applyButton);
        applyButton.setToolTipText(Msg.msg("PPE.applyToolTip"));
        applyButton.setEnabled(false);
        applyButton.setActionCommand("apply");
        applyButton.addActionListener(this);
        form.add(applyButton, DialogUtil.px(c));
        c.gridx++;

	icon = new IconResource(PrefixPreferencesEditor.class, "cancel.png");
        cancelButton = new JButton(icon);
        cancelButton.setDisabledIcon(icon);
        DialogUtil.setIconic(cancelButton);
        cancelButton.setToolTipText(Msg.msg("PPE.cancelToolTip"));
        cancelButton.setEnabled(false);
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        form.add(cancelButton, DialogUtil.px(c));
    }

    /**
     * A null id makes the switch throw NullPointerException rather than reach the default branch.
     */
    public Component getComponentById(ComponentId id)
    {
        switch (id) {
        case SCROLL_PANE:
            return scrollPane;
        case TABLE:
            return table;
        case NAMESPACE_FIELD:
            return namespaceField;
        case DEFAULT_TOGGLE:
            return defaultToggle;
        case PREFIX_FIELD:
            return prefixField;
        case REMOVE_BUTTON:
            return removeButton;
        case APPLY_BUTTON:
            return applyButton;
        case CANCEL_BUTTON:
            return cancelButton;
        default:
            return null;
        }
    }

    /**
     * Registered listeners get a PrefixPreferencesEditorEvent after every apply, remove or cancel.
     */
    public void addPrefixPreferencesEditorListener(
        PrefixPreferencesEditorListener l)
    {
        listenerList.add(PrefixPreferencesEditorListener.class, l);
    }

    public void removePrefixPreferencesEditorListener(
        PrefixPreferencesEditorListener l)
    {
        listenerList.remove(PrefixPreferencesEditorListener.class, l);
    }

    /**
     * Sets the possibly empty {@link PrefixPreferences} map to edit.
     * Passing null means <em>resets</em> the editor.
     */
    public void setPrefixPreferences(PrefixPreferences p)
    {
        // The model is rebuilt first so the table shows p; clearForm then drops any selection and
        // form text left from the previous map.
        model.setPrefixPreferences(p);
        clearForm();
        enableForm(p != null);
    }

    /** The <code>PrefixPreferences</code> map being edited. */
    public PrefixPreferences getPrefixPreferences()
    {
        return model.getPrefixPreferences();
    }

    /**
     * Sets whether this editor is in read-only or read-write mode.
     */
    public void setEditable(boolean b)
    {
        // Changing the mode clears the form and reruns enableForm, so remove and apply follow the
        // new mode at once.
        editable = b;
        PrefixPreferences prefPreferences = model.getPrefixPreferences();
        clearForm();
        enableForm(prefPreferences != null);
    }

    /**
     * Is it possible to modify fields of this editor ?
     */
    public boolean isEditable()
    {
        return editable;
    }

    /**
     * clearForm clears the table selection, which can call back here; getSelectedRow then returns
     * -1 and the fields are simply blanked again.
     */
    public void valueChanged(ListSelectionEvent ev)
    {
        PrefixPreferences map = model.getPrefixPreferences();
        PrefixEntry entry = null;

        int row = table.getSelectedRow();
        if (row >= 0)
            entry = model.getPrefixEntry(row);

        setForm(map, entry);
    }

    /**
     * Both text fields and the apply button send "apply"; unknown commands are ignored.
     */
    public void actionPerformed(ActionEvent ev)
    {
        String c = ev.getActionCommand();

        if ("remove".equals(c))
            edit(true);
        else if ("apply".equals(c))
            edit(false);
        else if ("cancel".equals(c))
            cancel();
    }

    /**
     * Apply is carried out as remove followed by add, so a single path serves both actions and
     * picks the event type by comparing the old and new prefix.
     */
    private void edit(boolean remove)
    {
        // In read-only mode the buttons are disabled but the text fields are not, so Enter in a
        // field still arrives here and must be ignored.
        if (!editable)
            return;
        String namespaceUri = namespaceField.getText().trim();
        // An empty namespace only marks the field; no message is shown.
        if (namespaceUri.length() == 0) {
            DialogUtil.badField(namespaceField);
            return;
        }

        Namespace namespace = Namespace.get(namespaceUri);
        // The no-namespace value and the XML namespace are refused with a message.
        if (namespace == Namespace.NONE || namespace == Namespace.XML) {
            DialogUtil.badField(namespaceField);
            Alert.showError(this, Msg.msg("PPE.nonEditableNS", namespaceUri));
            return;
        }
      
        // Remove also needs a valid prefix in the field, although only the namespace decides what
        // is removed.
        String prefix = prefixField.getText().trim();
        if (prefix.length() == 0) {
            DialogUtil.badField(prefixField);
            return;
        } else if (!XMLText.isNCName(prefix) ||
            prefix.regionMatches(true, 0, "xml", 0, 3)) {
            DialogUtil.badField(prefixField);
            Alert.showError(this, Msg.msg("PPE.invalidPrefix", prefix));
            return;
        }

        PrefixPreferences map = model.getPrefixPreferences();
        boolean defaultChanged = false;
        // Taken before the remove so the event can report whether the namespace was the default
        // before this edit.
        boolean oldDefaultNS = (map.getDefaultNamespace() == namespace);

        // A null result means the namespace had no entry before the edit.
        String oldPrefix = map.remove(namespace);
        String newPrefix = null;

        if (!remove) {
            newPrefix = map.add(namespace, prefix);

            // Only a checked toggle touches the default; an unchecked toggle makes no call here.
            if (defaultToggle.isSelected()) {
                defaultChanged = true;
                map.setDefaultNamespace(namespace);
            }
        }

        PrefixPreferencesEditorEvent ev = null;

        // Old null and new set gives NAMESPACE_ADDED; old set and new null (a remove) gives
        // NAMESPACE_REMOVED; both set gives PREFIX_CHANGED, even if the prefix text is unchanged.
        if (oldPrefix == null) {
            if (newPrefix != null) {
                ev = new PrefixPreferencesEditorEvent(
                    this,
                    PrefixPreferencesEditorEvent.Type.NAMESPACE_ADDED,
                    namespace, newPrefix, defaultChanged, null, false);
            }
        } else {
            if (newPrefix == null) {
                ev = new PrefixPreferencesEditorEvent(
                    this,
                    PrefixPreferencesEditorEvent.Type.NAMESPACE_REMOVED,
                    namespace, newPrefix, defaultChanged, oldPrefix, oldDefaultNS);
            } else {
                ev = new PrefixPreferencesEditorEvent(
                    this,
                    PrefixPreferencesEditorEvent.Type.PREFIX_CHANGED,
                    namespace, newPrefix, defaultChanged, oldPrefix, oldDefaultNS);
            }
        }

        // Both prefixes null, as when removing a namespace that was not in the map, changes
        // nothing and is reported as a cancel.
        if (ev == null) {
            cancel();
            return;
        }

        // The form is cleared and the table rebuilt from the changed map before listeners hear of
        // the edit.
        clearForm();
        model.editedMapChanged();
        firePrefixPreferencesEdited(ev);
    }

    /**
     * Leaves the map untouched; the CANCELED event carries no namespace, prefix or default data.
     */
    private void cancel()
    {
        clearForm();
        PrefixPreferencesEditorEvent ev = new PrefixPreferencesEditorEvent(
            this, PrefixPreferencesEditorEvent.Type.CANCELED,
            null, null, false, null, false);
        firePrefixPreferencesEdited(ev);
    }

    /**
     * Fields and cancel follow b alone, so a read-only editor still lets the user select and view
     * entries; remove and apply also require editable.
     */
    private void enableForm(boolean b)
    {
        namespaceField.setEnabled(b);
        defaultToggle.setEnabled(b);
        prefixField.setEnabled(b);

        if (editable) {
            removeButton.setEnabled(b);
            applyButton.setEnabled(b);
        } else {
            removeButton.setEnabled(false);
            applyButton.setEnabled(false);
        }

        cancelButton.setEnabled(b);
    }

    private void clearForm()
    {
        setForm(null, null);
    }

    /**
     * The map is read only when entry is non-null, so clearForm can pass null for both.
     */
    private void setForm(PrefixPreferences map, PrefixEntry entry)
    {
        if (entry == null) {
            table.clearSelection();

            namespaceField.setText("");
            defaultToggle.setSelected(false);
            prefixField.setText("");
        } else {
            Namespace namespace = entry.namespace;
            namespaceField.setText(namespace.uri);
            // The toggle is checked only when this entry's namespace is the same object as the
            // map's default.
            defaultToggle.setSelected(map.getDefaultNamespace() == namespace);
            prefixField.setText(entry.prefix);
        }
    }

    private void firePrefixPreferencesEdited(
        PrefixPreferencesEditorEvent ev)
    {
        // EventListenerList stores class and listener in pairs; walking from the end steps two at
        // a time and notifies the most recently added listener first.
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length-2; i >= 0; i -= 2) {
            if (listeners[i] == PrefixPreferencesEditorListener.class) {
                PrefixPreferencesEditorListener l =
                    (PrefixPreferencesEditorListener) listeners[i+1];
                l.prefixPreferencesEdited(ev);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------

    private boolean editable;
    private EventListenerList listenerList;
    private PrefixPreferencesModel model;

    private JTable table;
    private JScrollPane scrollPane;
    private JTextField namespaceField;
    private JCheckBox defaultToggle;
    private JTextField prefixField;
    private JButton removeButton;
    private JButton applyButton;
    private JButton cancelButton;

    /**
     * Header texts are looked up once, when the class is loaded.
     */
    private final static String PREFIX_HEADER =
        Msg.msg("PPE.prefixHeader");
    private final static String NAMESPACE_HEADER =
        Msg.msg("PPE.namespaceHeader");

    /**
     * Keeps the edited map and a sorted array of its entries; rows index that array, so it must be
     * rebuilt through editedMapChanged after every change to the map.
     */
    private final static class PrefixPreferencesModel extends AbstractTableModel
    {
        public PrefixPreferencesModel()
        {
            editedMap = null;
            // Starts with no map and no rows, so the table is empty until setPrefixPreferences is
            // called.
            entries = PrefixEntry.EMPTY_LIST;
        }

        public void setPrefixPreferences(PrefixPreferences p)
        {
            editedMap = p;
            editedMapChanged();
        }

        public PrefixPreferences getPrefixPreferences()
        {
            return editedMap;
        }

        public PrefixEntry getPrefixEntry(int row)
        {
            // No bounds check: row must be below getRowCount.
            return entries[row];
        }

        public void editedMapChanged()
        {
            if (editedMap == null) {
                entries = new PrefixEntry[0];
            } else {
                // The array is read once here, so later changes made to the map elsewhere appear
                // only after the next editedMapChanged.
                entries = editedMap.getAll();

                // Sorted by PrefixEntry's natural ordering, so row order does not depend on the
                // map's own order.
                if (entries.length > 1)
                    Arrays.sort(entries);
            }

            // Tells the JTable to reload every row from the new array.
            fireTableDataChanged();
        }

        public int getColumnCount()
        {
            return 2;
        }

        public int getRowCount()
        {
            return entries.length;
        }

        public Object getValueAt(int row, int column)
        {
            PrefixEntry entry = entries[row];

            // Column 0 holds the prefix string; column 1 holds the Namespace object itself.
            if (column == 0)
                return entry.prefix;
            else
                return entry.namespace;
        }

        // ---------------------------------------------------------------------
        // Internals
        // ---------------------------------------------------------------------

        private PrefixPreferences editedMap;
        private PrefixEntry[] entries;
    }

    /**
     * For the prefix column, shows the default namespace's row as disabled unless that cell is
     * selected or focused.
     */
    private final class PrefixRenderer extends ZebraCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row,
            int column)
        {
            super.getTableCellRendererComponent(table, value, isSelected,
                hasFocus, row, column);

            // A map is assumed here because rows exist only while one is set.
            if (column == 0) {
                PrefixPreferencesModel model =
                    (PrefixPreferencesModel) table.getModel();
                PrefixPreferences prefPreferences =
                    model.getPrefixPreferences();
                PrefixEntry entry = model.getPrefixEntry(row);

                // Enabled state is set on every prefix cell because the one renderer component is
                // reused across cells.
                setEnabled(
                    (prefPreferences.getDefaultNamespace() != entry.namespace) ||
                    (isSelected || hasFocus));
            }

            return this;
        }
    }
}
