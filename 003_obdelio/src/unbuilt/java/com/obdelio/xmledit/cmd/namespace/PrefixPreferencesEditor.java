/*
 * Shows a PrefixPreferences as a two-column table of prefix and namespace URI, with a small form
 * below it for editing one entry at a time. Selecting a row copies that entry into the form
 * through valueChanged and setForm. The remove, apply and cancel buttons, and Enter in either text
 * field, reach actionPerformed, which calls edit or cancel. edit checks the form, changes the
 * PrefixPreferences in place, rebuilds the table model's row snapshot and sends listeners an event
 * saying what changed. The form stays disabled until setPrefixPreferences receives a non-null map,
 * and the editable flag controls whether remove and apply can be enabled.
 */
package com.obdelio.xmledit.cmd.namespace;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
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
import javax.swing.ImageIcon;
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
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
Editor for {@link com.obdelio.xml.name.PrefixPreferences}.
 *
*/
public class PrefixPreferencesEditor extends JPanel
                                     implements ActionListener,
                                                ListSelectionListener
{
    /**
     * Keys accepted by getComponentById, one for each child widget it can return.
     */
    public enum ComponentId
    {
        SCROLL_PANE,
        TABLE,
        NAMESPACE_FIELD,
        DEFAULT_TOGGLE,
        PREFIX_FIELD,
        REMOVE_BUTTON,
        APPLY_BUTTON,
        CANCEL_BUTTON,
    }    

    /**
     * Table model over a sorted array snapshot of the map's entries; row indices refer to that
     * array, so editedMapChanged must be called after each change to the map or rows will show
     * stale entries.
     */
    private static final class PrefixPreferencesModel 
        extends AbstractTableModel
    {
        private PrefixPreferences editedMap = null;
        /**
         * Starts empty so the table reports zero rows before any map is set.
         */
        private PrefixEntry[] entries = new PrefixEntry[0];

        public void setPrefixPreferences(PrefixPreferences map)
        {
            editedMap = map;
            editedMapChanged();
        }

        public PrefixPreferences getPrefixPreferences()
        {
            return editedMap;
        }

        public PrefixEntry getPrefixEntry(int row)
        {
            return entries[row];
        }
        
        /**
         * Rebuilds the snapshot from the map, or empties it for a null map; the array is sorted by
         * PrefixEntry's natural ordering, and sorting is skipped for zero or one entry;
         * fireTableDataChanged makes the JTable reload every row.
         */
        public void editedMapChanged()
        {
            if (editedMap == null)
            {
                entries = new PrefixEntry[0];
            }
            else
            {
                entries = editedMap.getAll();
                if (entries.length > 1)
                {
                    Arrays.sort(entries);
                }
            }
            fireTableDataChanged();
        }
        
        // For AbstractTableModel
        
        @Override
        public int getColumnCount()
        {
            return 2;
        }
        
        @Override
        public int getRowCount()
        {
            return entries.length;
        }
        
        @Override
        public Object getValueAt(int row, int col)
        {
            // Column 0 holds the prefix; every other column index is treated as the namespace
            // column.
            PrefixEntry e = entries[row];
            if (col == 0)
                return e.prefix;
            else // col == 1
                return e.namespace;
        }
    }
    
    /**
     * Header texts are looked up once, when the class is loaded.
     */
    private static final String PREFIX_HEADER =
        Msg.msg("PPE.prefixHeader");
    private static final String NAMESPACE_HEADER =
        Msg.msg("PPE.namespaceHeader");

    /**
     * Installed only on the prefix column.
     */
    private final class PrefixRenderer extends DefaultTableCellRenderer
    {
        @Override
        public Component getTableCellRendererComponent(JTable table, 
                                                       Object value,
                                                       boolean isSelected, 
                                                       boolean hasFocus, 
                                                       int row,
                                                       int col)
        {
            // The superclass call sets text and colours; this override changes only the enabled
            // state of the returned label.
            super.getTableCellRendererComponent(table, value, 
                                                isSelected, hasFocus,
                                                row, col);
                        
            PrefixPreferencesModel model = 
                (PrefixPreferencesModel)table.getModel();
            PrefixPreferences map = model.getPrefixPreferences();
            // No row sorter is installed, so the view row passed here is also the model row.
            PrefixEntry e = model.getPrefixEntry(row);

            // The prefix of the default namespace is shown disabled,
            // unless the cell is selected or focused.
            setEnabled(map.getDefaultNamespace() != e.namespace ||
                       isSelected || hasFocus);
                        
            return this;
        }
    }    
    
    /**
     * Controls whether remove and apply may be enabled and whether edit does anything.
     */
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
    
    public PrefixPreferencesEditor()
    {
        // The 5-pixel vertical gap separates the table from the form below it.
        super(new BorderLayout(0, 5));
        
        editable = true;
        listenerList = new EventListenerList();       
        model = new PrefixPreferencesModel();
        
        table = new JTable(model);
        table.setRowSelectionAllowed(true);
        table.setColumnSelectionAllowed(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setShowGrid(true);
        table.getSelectionModel().addListSelectionListener(this);
        
        TableColumnModel columnModel = table.getColumnModel();
        FontMetrics fm = table.getFontMetrics(table.getFont());
        
        TableColumn column = columnModel.getColumn(0);
        column.setHeaderValue(PREFIX_HEADER);
        // The prefix column is the header width plus 5, or 8 'x' widths, whichever is larger; for
        // example, with a 40-pixel header and 7-pixel 'x', w = max(45, 56) = 56.
        int w = Math.max(fm.stringWidth(PREFIX_HEADER) + 5, 
                         8*fm.charWidth('x'));
        column.setPreferredWidth(w);
        column.setResizable(true);
        column.setCellRenderer(new PrefixRenderer());
        
        column = columnModel.getColumn(1);
        column.setHeaderValue(NAMESPACE_HEADER);
        // The namespace column is sized the same way but allows 60 'x' widths, since URIs are
        // long.
        int nsw = Math.max(fm.stringWidth(NAMESPACE_HEADER) + 5, 
                           60*fm.charWidth('x'));
        column.setPreferredWidth(nsw);
        column.setResizable(true);
        
        scrollPane = new JScrollPane(table);
        // The viewport leaves 2 pixels around and between the columns and is tall enough for 10
        // rows of font height plus 2; with a 15-pixel font, the height is 2 + 10*17 = 172.
        scrollPane.setPreferredSize(new Dimension(2 + w + 2 + nsw + 2,
                                                  2 + 10*(fm.getHeight() + 2)));
        add(scrollPane, BorderLayout.CENTER);
                
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createTitledBorder((Border) null),
                            BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        add(panel, BorderLayout.SOUTH);

        // One constraints object is reused for every cell: the first two grid rows span six
        // columns, and the third row is built by advancing gridx.
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridwidth = 6;
        gc.gridy = 0;
        gc.insets.top = 1;
        gc.insets.bottom = 1;
        gc.insets.left = 1;
        gc.insets.right = 1;

        gc.anchor = GridBagConstraints.WEST;

        JLabel label = 
            new JLabel(DialogUtil.buttonLabel(Msg.msg("PPE.namespaceLabel")));
        DialogUtil.setDisplayedMnemonic(label, Msg.msg("PPE.namespaceLabel"));
        panel.add(label, gc);
        gc.gridy++;

        namespaceField = new JTextField();
        namespaceField.setEnabled(false);
        // Pressing Enter in the namespace field has the same effect as the apply button.
        namespaceField.setActionCommand("apply");
        namespaceField.addActionListener(this);

        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        panel.add(namespaceField, gc);
        gc.gridy++;
        label.setLabelFor(namespaceField);

        defaultToggle = 
            new JCheckBox(DialogUtil.buttonLabel(Msg.msg("PPE.defaultToggle")));
        DialogUtil.setMnemonic(defaultToggle, Msg.msg("PPE.defaultToggle"));
        // Disabled until enableForm is called with true.
        defaultToggle.setEnabled(false);

        // The third row holds six single-column cells: toggle, prefix label, prefix field, then
        // the remove, apply and cancel buttons.
        gc.gridwidth = 1;
        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0.0;
        panel.add(defaultToggle, gc);
        // Moving to the next grid column after the toggle must come before each following add.
        gc.gridx++;

        label = new JLabel(DialogUtil.buttonLabel(Msg.msg("PPE.prefixLabel")));
        DialogUtil.setDisplayedMnemonic(label, Msg.msg("PPE.prefixLabel"));
        panel.add(label, gc);
        gc.gridx++;

        prefixField = new JTextField();
        prefixField.setEnabled(false);
        prefixField.setActionCommand("apply");
        prefixField.addActionListener(this);

        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        panel.add(prefixField, gc);
        gc.gridx++;
        label.setLabelFor(prefixField);

        // The icon image is loaded as a class resource, looked up beside this class.
        removeButton = 
            new JButton(new ImageIcon(PrefixPreferencesEditor.class.
                                      getResource("remove.png")));
        DialogUtil.setIconic(removeButton);
        removeButton.setToolTipText(Msg.msg("PPE.removeToolTip"));
        removeButton.setEnabled(false);
        removeButton.setActionCommand("remove");
        removeButton.addActionListener(this);

        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0.0;            
        panel.add(removeButton, gc);
        gc.gridx++;

        applyButton = 
            new JButton(new ImageIcon(PrefixPreferencesEditor.class.
                                      getResource("ok.png")));
        DialogUtil.setIconic(applyButton);
        applyButton.setToolTipText(Msg.msg("PPE.applyToolTip"));
        applyButton.setEnabled(false);
        applyButton.setActionCommand("apply");
        applyButton.addActionListener(this);

        panel.add(applyButton, gc);
        gc.gridx++;

        cancelButton = 
            new JButton(new ImageIcon(PrefixPreferencesEditor.class.
                                      getResource("cancel.png")));
        DialogUtil.setIconic(cancelButton);
        cancelButton.setToolTipText(Msg.msg("PPE.cancelToolTip"));
        cancelButton.setEnabled(false);
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);

        panel.add(cancelButton, gc);
    }
    
    /**
     * Each ComponentId constant maps to its widget; the default branch exists only because the
     * method must return a value on every path.
     */
    public Component getComponentById(ComponentId id)
    {
        switch (id)
        {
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
    
    // --------------------------------------------------------------------
    // Public.
    // --------------------------------------------------------------------

    public void addPrefixPreferencesEditorListener(PrefixPreferencesEditorListener l)
    {
        listenerList.add(PrefixPreferencesEditorListener.class, l);
    }

    public void removePrefixPreferencesEditorListener(PrefixPreferencesEditorListener l)
    {
        listenerList.remove(PrefixPreferencesEditorListener.class, l);
    }
    
    /**
    Sets the PrefixPreferences edited by this PrefixPreferencesEditor.
    The default value is <code>null</code>. In such a case, 
    the form is disabled.
     *
    @param map may be <code>null</code>.
    */
    public void setPrefixPreferences(PrefixPreferences map)
    {
        // The model is updated first, then the form is cleared (which also clears the table
        // selection), then the form is enabled only when a map is present.
        model.setPrefixPreferences(map);
        clearForm();
        enableForm(map != null);
    }
    
    /**
    Returns the PrefixPreferences set by {@link #setPrefixPreferences}.
     *
    @return may be <code>null</code>.    
    */
    public PrefixPreferences getPrefixPreferences()
    {
        return model.getPrefixPreferences();
    }

    /**
    Sets whether the remove and apply buttons may be enabled.
    By default this editor is editable.
    */
    public void setEditable(boolean value)
    {
        // Changing the flag clears any entry in progress and recomputes which controls are
        // enabled, using the current map.
        editable = value;
        
        final PrefixPreferences map = model.getPrefixPreferences();
        clearForm();
        enableForm(map != null);
    }
    
    /**
    @see #setEditable(boolean) 
    */
    public boolean isEditable()
    {
        return editable;
    }
    
    // --------------------------------------------------------------------
    // Interface ListSelectionListener.
    // --------------------------------------------------------------------
    
    @Override
    public void valueChanged(ListSelectionEvent event)
    {
        // This also runs when the selection is cleared; the row is then -1, so setForm empties the
        // fields.
        final PrefixPreferences map = model.getPrefixPreferences();
        
        PrefixEntry entry = null;
        final int row = table.getSelectedRow();
        if (row >= 0)
            entry = model.getPrefixEntry(row);
        setForm(map, entry);        
    }

    // --------------------------------------------------------------------
    // Interface ActionListener.
    // --------------------------------------------------------------------
    
    @Override
    public void actionPerformed(ActionEvent event)
    {
        // Enter in either text field sends "apply", the same as the apply button; unknown commands
        // are ignored.
        final String command = event.getActionCommand();
        
        if ("remove".equals(command))        
        {
            edit(true);
        }
        else if ("apply".equals(command))        
        {
            edit(false);
        }
        else if ("cancel".equals(command))        
        {
            cancel();
        }
    }

    // --------------------------------------------------------------------
    // Private.
    // --------------------------------------------------------------------
    
    private void edit(boolean remove)    
    {
        // The check is repeated here because the text fields stay enabled, so Enter can still
        // reach edit when the buttons are disabled.
        if (!editable)
            return;

        // namespace
        
        String uri = namespaceField.getText().trim();
        // A blank URI marks the field as bad and returns without changing the map or notifying
        // anyone.
        if (uri.length() == 0)
        {
            DialogUtil.badField(namespaceField);
            return;
        }

        final Namespace ns = Namespace.get(uri);
        // Namespace.get results are compared by reference; the NONE and XML namespaces are refused
        // with an explanation.
        if (ns == Namespace.NONE || ns == Namespace.XML)
        {
            DialogUtil.badField(namespaceField);
            // Explain.
            Alert.showError(this,
                            Msg.msg("PPE.nonEditableNS", uri));
            return;
        }

        boolean wasDefault;
        String oldPrefix;

        {
            // prefix
            
            String prefix = prefixField.getText().trim();
            if (prefix.length() == 0)
            {
                DialogUtil.badField(prefixField);
                return;
            }

            // The prefix must be an NCName and must not start with "xml" in any letter case;
            // "XmlFoo" is rejected, while "x" passes because the 3-character region cannot match a
            // 1-character string.
            if (!XMLText.isNCName(prefix) ||
                prefix.regionMatches(true, 0, "xml", 0, 3)) // reserved 'xml'
            {
                DialogUtil.badField(prefixField);
                // Explain.
                Alert.showError(this,
                                Msg.msg("PPE.invalidPrefix", prefix));
                return;
            }

            // Apply 
        
            final PrefixPreferences map = model.getPrefixPreferences();
            
            // Read before the namespace is removed, so the event can report the earlier default
            // state.
            wasDefault = (map.getDefaultNamespace() == ns);
            // Both remove and apply first remove the namespace, so apply always re-adds it; a null
            // result is treated as the namespace having had no prefix before.
            oldPrefix = map.remove(ns);
            
            String newPrefix = null;
            boolean isDefault = false;
            if (!remove)
            {
                newPrefix = map.add(ns, prefix);

                // A checked toggle makes the namespace the default; an unchecked toggle clears
                // nothing here.
                if (defaultToggle.isSelected())
                {
                    isDefault = true;
                    map.setDefaultNamespace(ns);
                }
            }

            // Notify.
        
            PrefixPreferencesEditorEvent e = null;
        
            // The outcome is chosen from the old and new prefixes: old null and new non-null gives
            // NAMESPACE_ADDED; old non-null and new null gives NAMESPACE_REMOVED; both non-null
            // gives PREFIX_CHANGED, even when the text is unchanged; both null leaves e null.
            if (oldPrefix == null)
            {
                if (newPrefix != null)
                {
                    // e.oldPrefix = null
                    // e.oldDefault = false
                    
                    e = new PrefixPreferencesEditorEvent(this, 
                                PrefixPreferencesEditorEvent.Type.NAMESPACE_ADDED, 
                                ns, newPrefix, isDefault,
                                null, false);
                }
            }
            else
            {
                if (newPrefix == null)
                {
                    // e.newPrefix = null
                    // e.isDefault = false
                    
                    e = new PrefixPreferencesEditorEvent(this, 
                                PrefixPreferencesEditorEvent.Type.NAMESPACE_REMOVED, 
                                ns, newPrefix, isDefault,
                                oldPrefix, wasDefault);
                }
                else
                {
                    e = new PrefixPreferencesEditorEvent(this, 
                                PrefixPreferencesEditorEvent.Type.PREFIX_CHANGED, 
                                ns, newPrefix, isDefault,
                                oldPrefix, wasDefault);
                }
            }
            
            // When neither a removal nor an addition happened, for example removing a namespace
            // that had no prefix, listeners receive CANCELED instead.
            if (e == null)
            {
                // Nothing done => simply consider this edit() call as a
                // cancel() call.
                cancel();
            }
            else
            {
                // The form is cleared, the row snapshot is rebuilt so the table shows the changed
                // map, and only then are listeners told.
                clearForm();
                model.editedMapChanged();
                firePrefixPreferencesEdited(e);
            }        
        }
    }
    
    /**
     * Drops the form contents without touching the map and always sends a CANCELED event with a
     * null namespace, null prefixes and false default flags.
     */
    private void cancel()    
    {
        clearForm();
        firePrefixPreferencesEdited(
            new PrefixPreferencesEditorEvent(this, 
                        PrefixPreferencesEditorEvent.Type.CANCELED, 
                        null, null, false, 
                        null, false));
    }
    
    /**
     * The text fields, toggle and cancel button follow value; remove and apply also need editable
     * to be true.
     */
    private void enableForm(boolean value)
    {
        namespaceField.setEnabled(value);
        defaultToggle.setEnabled(value);
        prefixField.setEnabled(value);

        if (editable)
        {
            removeButton.setEnabled(value);
            applyButton.setEnabled(value);
        }
        else
        {
            removeButton.setEnabled(false);
            applyButton.setEnabled(false);
        }
        
        cancelButton.setEnabled(value);
    }
    
    private void clearForm()
    {
        setForm(null, null);
    }

    /**
     * map is read only when entry is non-null, which is why clearForm can pass null for both; the
     * toggle is checked when the entry's namespace is the map's default, compared by reference.
     */
    private void setForm(PrefixPreferences map, PrefixEntry entry)
    {
        if (entry == null)
        {
            table.clearSelection();

            namespaceField.setText("");
            defaultToggle.setSelected(false);
            prefixField.setText("");
        }
        else
        {
            final Namespace ns = entry.namespace;
            
            namespaceField.setText(ns.uri);
            defaultToggle.setSelected(map.getDefaultNamespace() == ns);
            prefixField.setText(entry.prefix);
        }
    }

    /**
     * EventListenerList stores pairs of listener class and listener object, so the loop steps by 2
     * from the end, and the most recently added listener is notified first.
     */
    private void firePrefixPreferencesEdited(PrefixPreferencesEditorEvent e)
    {
        Object[] listeners = listenerList.getListenerList();

        for (int i = listeners.length-2; i>=0; i -= 2)
        {
            if (listeners[i] == PrefixPreferencesEditorListener.class)
            {
                ((PrefixPreferencesEditorListener)
                    listeners[i+1]).prefixPreferencesEdited(e);
            }
        }
    }
}
