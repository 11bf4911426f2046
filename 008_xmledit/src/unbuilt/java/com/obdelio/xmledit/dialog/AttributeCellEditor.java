/*
 * Edits the value column of the attribute table, one cell at a time. An attribute whose data type
 * lists enumerated values gets a read-only combo box, and any other attribute gets a text field.
 * getTableCellEditorComponent must run first: it copies the cell's AttributeInfo into a private
 * reusable instance, caches the table model and picks the component. Enter or a combo selection
 * sends "ok" to stopCellEditing, and Escape in the field sends "cancel". stopCellEditing writes
 * the new value into the copy and validates it through the model's element editor, and listeners
 * hear of the stop only when that check passes. getCellEditorValue then returns the copy.
 */
package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.AttributeType;
import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DataFormatException;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.UncheckedUnparsedEntities;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.EventObject;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

/**
 * Utility public class. Used internally in
 * {@link com.obdelio.xmledit.dialog.AttributeEditor AttributeEditor}.
 *
 * <img src="doc-files/AttributeEditor.png" alt="AttributeEditor" border="0">
 *
 */
public class AttributeCellEditor
    implements TableCellEditor, ActionListener {

    /**
     * Used for attributes without enumerated values; its actions reach actionPerformed as "ok" on
     * Enter and "cancel" on Escape.
     */
    private JTextField field;
    /**
     * Picking an item fires "ok" at once, so each selection immediately tries to stop editing.
     */
    private JComboBox combo;

    //
    // TableCellEditor part.
    //
    private EventListenerList listenerList;
    /**
     * Created on the first notification and reused for every later editingStopped or
     * editingCanceled call.
     */
    private ChangeEvent changeEvent;

    /**
     * Refilled field by field on each getTableCellEditorComponent call; stopCellEditing writes the
     * edited value into it, and getCellEditorValue returns this same object.
     */
    private AttributeInfo editedAttributeInfo;
    private AttributeTableModel attributeTableModel;
    /**
     * Either field or combo for the current cell; stopCellEditing and cellHasBeenEdited branch on
     * it, and report no edit when it is neither.
     */
    private JComponent editorComponent;
    /**
     * Combo entry that may not be committed: the "-" placeholder, or a current value that is not
     * one of the enumerated values. It is null when the current value is itself enumerated.
     */
    private String comboIgnoredSelection;

    public AttributeCellEditor() {
        listenerList = new EventListenerList();
        changeEvent = null;

        editedAttributeInfo = new AttributeInfo();
        attributeTableModel = null;
        editorComponent = null;
        comboIgnoredSelection = null;

        field = new JTextField();
        field.setActionCommand("ok");
        field.addActionListener(this);
        // Escape works only while the field has focus, and it cancels without validating.
        field.registerKeyboardAction(this, "cancel",
                                     KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                                     JComponent.WHEN_FOCUSED);

        combo = new JComboBox();
        combo.setEditable(false);
        combo.setActionCommand("ok");
        combo.addActionListener(this);
    }

    // Implemented for JTextField and JComboBox
    public void actionPerformed(ActionEvent evt) {
        String cmd = evt.getActionCommand();

        if (cmd.equals("ok")) {
            stopCellEditing();
        } else if (cmd.equals("cancel")) {
            cancelCellEditing();
        }
    }

    //
    // TableCellEditor part.
    //

    public Component
        getTableCellEditorComponent(JTable table, Object value,
                                    boolean isSelected, int row, int col) {
        // Cached because stopCellEditing later needs the model's element editor and getElement
        // needs its element; any other model type fails this cast.
        attributeTableModel = (AttributeTableModel) table.getModel();
        AttributeInfo ai = (AttributeInfo) value;

        // NOTE: Cannot keep a reference to value.
        editedAttributeInfo.name = ai.name;
        editedAttributeInfo.value = ai.value;
        editedAttributeInfo.field = ai.field;
        editedAttributeInfo.type = ai.type;
        editedAttributeInfo.isRequired = ai.isRequired;
        editedAttributeInfo.label = ai.label;
        editedAttributeInfo.wildcardLabel = ai.wildcardLabel;

        editorComponent = null;
        comboIgnoredSelection = null;

        // Use a combo box if the attribute has defined enumerated
        // values. If the attribute has a single enumerated value or
        // if the attribute is required and its value is not defined,
        // this is pointless but who am I to complain?
        AttributeType at = ai.type;
        DataType dataType = at.getAttributeDataType();
        Data[] enumeratedValues = dataType.getEnumeratedValues();

        if (enumeratedValues != null) {
            Element element = attributeTableModel.getElement();
            Data value2 = null;
            // "-" stands for "no value" when the attribute has none; it becomes an extra list item
            // and the ignored selection.
            String dropDown = "-";
            comboIgnoredSelection = dropDown;
            boolean addSelectedValue = true;

            if (ai.value != null) {
                try {
                    value2 = dataType.parseData(
                        ai.value, element, UncheckedUnparsedEntities.INSTANCE);
                } catch (DataFormatException e) {
                    // Silently ignored.
                    value2 = null;
                }

                // Example: enumerated values a and b with current value b. The loop finds b,
                // clears the ignored selection and adds no extra item, so the combo lists a and b
                // with b selected.
                if (value2 != null) {
                    dropDown = value2.formatData(element);
                    comboIgnoredSelection = dropDown;

                    for (int i = 0; i < enumeratedValues.length; ++i) {
                        if (enumeratedValues[i].equals(value2)) {
                            comboIgnoredSelection = null;
                            addSelectedValue = false;
                            break;
                        }
                    }
                } else {
                    // A value that fails to parse is still shown, in normalized form, as an extra
                    // item that cannot be committed.
                    dropDown = dataType.normalizeWhiteSpace(ai.value);
                    comboIgnoredSelection = dropDown;
                }
            }

            // One extra slot holds dropDown when the current value is not enumerated; for values a
            // and b with no value set, this gives a, b and "-".
            String[] values = new String[enumeratedValues.length +
                                         ((addSelectedValue)? 1 : 0)];

            for (int i = 0; i < enumeratedValues.length; ++i) {
                if (enumeratedValues[i].equals(value2)) {
                    // The matching slot reuses the exact string passed to setSelectedItem below,
                    // so the selection finds it.
                    values[i] = dropDown;
                } else {
                    values[i] = enumeratedValues[i].formatData(element);
                }
            }

            if (addSelectedValue) {
                values[values.length - 1] = dropDown;
            }

            if (values.length > 1) {
                Arrays.sort(values);
            }

            DefaultComboBoxModel model = new DefaultComboBoxModel(values);
            combo.setModel(model);
            combo.setSelectedItem(dropDown);
            editorComponent = combo;
        }

        if (editorComponent == null) {
            field.setText((ai.value == null)? "" : ai.value);
            editorComponent = field;
        }

        // Matches the table's font so the editor looks like the rendered cell.
        editorComponent.setFont(table.getFont());
        return editorComponent;
    }

    public Object getCellEditorValue() {
        return editedAttributeInfo;
    }

    /**
     * A typed key therefore leaves the cell untouched.
     */
    public boolean isCellEditable(EventObject evt) {
        // Only mouse events start editing.
        return (evt instanceof MouseEvent);
    }

    public boolean shouldSelectCell(EventObject evt) {
        return true;
    }

    //

    public boolean cellHasBeenEdited() {
        // Reads the live component without changing the copy: field text is normalized as
        // stopCellEditing would do it, and the combo yields its selected string.
        String value;

        if (editorComponent == field) {
            AttributeType at = editedAttributeInfo.type;
            DataType dataType = at.getAttributeDataType();
            value = dataType.normalizeWhiteSpace(field.getText());
        } else if (editorComponent == combo) {
            value = (String) combo.getSelectedItem();
        } else {
            value = null;
        }

        if (value == null)
            return false;

        // Empty text counts as no value, so a cleared field on an attribute whose value is null
        // reports no edit.
        if (value.length() == 0) {
            value = null;
        }

        if ((editedAttributeInfo.value == null && value == null) ||
            (editedAttributeInfo.value != null &&
             editedAttributeInfo.value.equals(value)))
        {
            return false;
        }

        return true;
    }

    /**
     * Returns false and stays in editing when the combo still shows the ignored entry, when no
     * component is active, or when the value check fails. The copy's value is overwritten before
     * these checks.
     */
    public boolean stopCellEditing() {
        AttributeType at = editedAttributeInfo.type;

        if (editorComponent == field) {
            DataType dataType = at.getAttributeDataType();
            editedAttributeInfo.value = dataType.normalizeWhiteSpace(field.getText());
        } else if (editorComponent == combo) {
            editedAttributeInfo.value = (String) combo.getSelectedItem();

            if (editedAttributeInfo.value.equals(comboIgnoredSelection)) {
                return false;
            }
        } else {
            return false;
        }

        ElementEditor elementEditor =
                attributeTableModel.getElementEditor();

        // A non-null result is the message to show; a null result accepts the value.
        String errorMessage =
                elementEditor.checkAttributeValue(
                    at, editedAttributeInfo.value);

        if (errorMessage != null) {
            field.getToolkit().beep();
            CommonDialog.showError(field, errorMessage);

            if (editorComponent == field) {
                // Selecting the text lets the user retype the rejected value straight away.
                field.selectAll();
            }

            return false;
        }

        fireEditingStopped();
        return true;
    }

    public void cancelCellEditing() {
        fireEditingCanceled();
    }

    public void addCellEditorListener(CellEditorListener l) {
        // The listener class is resolved once through loadClass and cached; EventListenerList
        // stores it paired with the listener.
        listenerList.add(cellEditorListenerClass != null? cellEditorListenerClass :
                         (cellEditorListenerClass = loadClass("javax.swing.event.CellEditorListener")),
                         l);
    }

    public void removeCellEditorListener(CellEditorListener l) {
        listenerList.remove(cellEditorListenerClass != null? cellEditorListenerClass :
                            (cellEditorListenerClass = loadClass("javax.swing.event.CellEditorListener")),
                            l);
    }

    /**
     * Shared by all instances; stays null until the first add, remove or fire.
     */
    static Class cellEditorListenerClass; // loaded lazily

    //

    private void fireEditingStopped() {
        Object[] listeners = listenerList.getListenerList();

        // getListenerList holds class/listener pairs, so the loop steps by two from the last pair
        // to the first and notifies only entries registered under CellEditorListener.
        for (int i = listeners.length-2; i >= 0; i -= 2) {
            if (listeners[i] ==
                (cellEditorListenerClass != null?cellEditorListenerClass :
                 (cellEditorListenerClass = loadClass("javax.swing.event.CellEditorListener")))) {
                if (changeEvent == null)
                    changeEvent = new ChangeEvent(this);

                ((CellEditorListener) listeners[i+1]).
                    editingStopped(changeEvent);
            }
        }
    }

    private void fireEditingCanceled() {
        Object[] listeners = listenerList.getListenerList();

        for (int i = listeners.length-2; i >= 0; i -= 2) {
            if (listeners[i] ==
                (cellEditorListenerClass != null?cellEditorListenerClass :
                 (cellEditorListenerClass = loadClass("javax.swing.event.CellEditorListener")))) {
                if (changeEvent == null)
                    changeEvent = new ChangeEvent(this);

                ((CellEditorListener) listeners[i+1]).
                    editingCanceled(changeEvent);
            }
        }
    }

    /**
     * Rethrows a missing class as the unchecked NoClassDefFoundError, so callers need no throws
     * clause.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
