/*
 * Edits one cell of the attribute table. It offers a non-editable drop-down of the allowed choices
 * when the attribute's data type has enumerated values, and a text field otherwise.
 * getTableCellEditorComponent copies the row's AttributeInfo into one reused instance and builds
 * the editor, and Enter, Escape or a combo selection then go through actionPerformed to
 * stopCellEditing or cancelCellEditing. stopCellEditing normalizes the input, asks the table
 * model's ElementEditor to check it, and notifies the registered CellEditorListeners. Listeners
 * read the result through getCellEditorValue, where CANCELED_VALUE in the value field marks an
 * edit that changes nothing.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.Alert;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataFormatException;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.UncheckedUnparsedEntities;
import com.obdelio.xmledit.edit.ElementEditor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.EventObject;

import javax.swing.BorderFactory;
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

class AttributeCellEditor implements TableCellEditor, ActionListener {
    /**
     * stopCellEditing stores this in the edited value when the entry is empty, is the ignored
     * combo choice or equals the current value, so listeners can tell that nothing is to be
     * changed.
     */
    public static final String CANCELED_VALUE = "CANCELED_VALUE"; 

    private JTextField field;
    private JComboBox combo;

    private EventListenerList listenerList = new EventListenerList();
    private ChangeEvent changeEvent = null;

    /**
     * One instance is refilled on every getTableCellEditorComponent call and returned as the
     * editor value, so a listener that keeps it must copy it before the next edit starts.
     */
    private AttributeInfo editedAttributeInfo = new AttributeInfo();
    /**
     * Holds the cell's value from when editing began, kept apart because stopCellEditing
     * overwrites the edited value.
     */
    private String initialAttributeValue = null;

    private AttributeTableModel attributeTableModel = null;
    private JComponent editorComponent = null;
    /**
     * Holds the combo entry that stands for the current state rather than an allowed value, and
     * choosing it commits nothing. It is null when the current value is itself one of the
     * enumerated values.
     */
    private String comboIgnoredSelection = null;
    
    public AttributeCellEditor() {
        this.field = new JTextField();

        this.field.setBorder(BorderFactory.createEtchedBorder());

        this.field.setActionCommand("ok");
        this.field.addActionListener(this);

        // Escape is bound only while the text field has focus; the combo gets no such binding
        // here.
        this.field.registerKeyboardAction(this, "cancel", 
                                          KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                                          JComponent.WHEN_FOCUSED);

        this.combo = new JComboBox<>();
        this.combo.setEditable(false);

        // Each combo selection commits at once, without a separate Enter.
        this.combo.setActionCommand("ok");
        this.combo.addActionListener(this);
    }

    public void actionPerformed(ActionEvent evt) {
        String command = evt.getActionCommand();

        if (command.equals("ok")) {
            stopCellEditing();
        } else if (command.equals("cancel")) {
            cancelCellEditing();
        }
    }

    public Component getTableCellEditorComponent(JTable table, 
                        Object value, boolean isSelected, 
                        int row, int column) {
        AttributeInfo attributeInfo = (AttributeInfo) value;

        AttributeTableModel model = 
            (AttributeTableModel) table.getModel();
        this.attributeTableModel = model;

        // Fields are copied one by one into the shared instance rather than replacing it, so
        // getCellEditorValue keeps handing out the same object.
        this.editedAttributeInfo.name = attributeInfo.name;
        // This chained assignment puts the starting value both into the edited copy and into
        // initialAttributeValue.
        this.editedAttributeInfo.value =
        this.initialAttributeValue = attributeInfo.value;
        this.editedAttributeInfo.field = attributeInfo.field;
        this.editedAttributeInfo.type = attributeInfo.type;
        this.editedAttributeInfo.required = attributeInfo.required;
        this.editedAttributeInfo.label = attributeInfo.label;

        // Cleared so that the text field is used below unless the enumerated branch picks the
        // combo.
        this.editorComponent = null; 
        this.comboIgnoredSelection = null;

        DataType type = attributeInfo.type.getAttributeDataType();

        Data[] enumeratedValues = type.getEnumeratedValues();
        if (enumeratedValues != null) {
            Element element = this.attributeTableModel.getElement();

            Data data = null;

            // This placeholder is shown when the attribute has no value, and it is added as an
            // extra choice that is marked as ignored.
            String enteredValue = "-";
            // Selecting a value which is not one of the enumerated values
            // does not change the attribute.
            this.comboIgnoredSelection = enteredValue;
            boolean extraValue = true;

            // Example with allowed values a and b: with no value the choices are -, a, b and - is
            // ignored. With value b the match clears the ignored selection and the choices are a,
            // b. With a value that fails to parse, its whitespace-normalized text becomes the
            // extra, ignored choice.
            if (attributeInfo.value != null) {
                try {
                    data = 
                        type.parseData(attributeInfo.value, element, 
                                       UncheckedUnparsedEntities.INSTANCE);
                } catch (DataFormatException x) {
                    data = null;
                }

                if (data != null) {
                    enteredValue = data.formatData(element);
                    this.comboIgnoredSelection = enteredValue;

                    for (int i = 0; i < enumeratedValues.length; ++i) {
                        if (enumeratedValues[i].equals(data)) {
                            this.comboIgnoredSelection = null;
                            extraValue = false;
                            break;
                        }
                    }
                } else {
                    enteredValue = type.normalizeWhiteSpace(attributeInfo.value);
                    this.comboIgnoredSelection = enteredValue;
                }
            }

            String[] choices = new String[enumeratedValues.length + 
                                          (extraValue ? 1 : 0)];
            for (int i = 0; i < enumeratedValues.length; ++i) {
                // The matching allowed value is listed under the same formatted string as
                // enteredValue, so setSelectedItem below finds it.
                if (enumeratedValues[i].equals(data)) {
                    choices[i] = enteredValue;
                } else {
                    choices[i] = enumeratedValues[i].formatData(element);
                }
            }

            if (extraValue) {
                choices[choices.length - 1] = enteredValue;
            }

            if (choices.length > 1) {
                // Plain String order is used, so the extra entry lands wherever its text falls,
                // not necessarily last.
                Arrays.sort(choices);
            }

            DefaultComboBoxModel comboModel = 
                new DefaultComboBoxModel<>(choices);
            this.combo.setModel(comboModel);
            this.combo.setSelectedItem(enteredValue);

            this.editorComponent = this.combo;
        }

        if (this.editorComponent == null) {
            // A null value starts as an empty field, and stopCellEditing turns an empty entry into
            // no change.
            this.field.setText((attributeInfo.value == null) ?
                               "" :
                               attributeInfo.value);

            this.editorComponent = this.field;
        }

        this.editorComponent.setFont(table.getFont());

        return this.editorComponent;
    }

    public AttributeInfo getEditedAttributeInfo() {
        return this.editedAttributeInfo;
    }

    public String getInitialAttributeValue() {
        return this.initialAttributeValue;
    }

    public Object getCellEditorValue() {
        return this.editedAttributeInfo;
    }

    /**
     * Only mouse events start editing; key events and other triggers leave the cell unedited.
     */
    public boolean isCellEditable(EventObject event) {
        if (event instanceof MouseEvent) {
            return true;
        } else {
            return false;
        }
    }

    public boolean shouldSelectCell(EventObject event) {
        return true;
    }

    public boolean stopCellEditing() {
        String normalizedValue = null;

        AttributeType type = this.editedAttributeInfo.type;

        if (this.editorComponent == this.field) {
            // The attribute's own data type normalizes the text before it is compared and checked.
            normalizedValue = ((type.getAttributeDataType()).normalizeWhiteSpace(this.field.getText()));
        } else if (this.editorComponent == this.combo) {
            normalizedValue = (String) this.combo.getSelectedItem(); 

            if (normalizedValue != null) {
                // Picking the entry that stands for the current state yields no new value.
                if (normalizedValue.equals(this.comboIgnoredSelection)) {
                    normalizedValue = null;
                }
            }
        }

        // An empty entry is treated like no entry, so this editor never sets an attribute to the
        // empty string.
        if ((normalizedValue != null) && 
            (normalizedValue.length() == 0)) {
            normalizedValue = null;
        }

        // The new value is stored before it is checked, so a rejected entry remains in the edited
        // copy while editing continues.
        if ((normalizedValue != null) &&
            !(normalizedValue.equals(this.editedAttributeInfo.value))) {
            this.editedAttributeInfo.value = normalizedValue;

            AttributeTableModel model = 
                (AttributeTableModel) this.attributeTableModel;
            ElementEditor editor = model.getElementEditor();

            String errorMessage = 
                editor.checkAttributeValue(type, this.editedAttributeInfo.value);
            // On success, listeners are told that editing stopped, and they read the new value
            // from getCellEditorValue.
            if (errorMessage == null) {
                fireEditingStopped();

                return true;
            } else {
                // Returning false keeps the editor open, and in the text field the whole entry is
                // selected so the user can retype it.
                this.field.getToolkit().beep();

                Alert.showError(this.field, errorMessage);

                if (this.editorComponent == this.field) {
                    this.field.selectAll();
                }

                return false;
            }
        } else {
            // Nothing to change.
            this.editedAttributeInfo.value = CANCELED_VALUE;

            // Listeners still receive editingStopped, not editingCanceled, and must recognise
            // CANCELED_VALUE.
            fireEditingStopped();

            return true;
        }
    }

    public void cancelCellEditing() {
        // Fires editingCanceled without touching the edited copy, which keeps the values copied at
        // the start.
        fireEditingCanceled();
    }

    public void addCellEditorListener(CellEditorListener listener) {
        this.listenerList.add(CellEditorListener.class, listener);
    }

    public void removeCellEditorListener(CellEditorListener listener) {
        this.listenerList.remove(CellEditorListener.class, listener);
    }

    private void fireEditingStopped() {
	Object[] listeners = this.listenerList.getListenerList(); 
	// EventListenerList stores class and listener pairs in one array, and walking it backwards two
	// at a time notifies the most recently added listener first. A single ChangeEvent is created
	// on first use and reused for every later notification.
	for (int i = listeners.length - 2; i >= 0; i -= 2) {
	    if (listeners[i] == CellEditorListener.class) {
		if (this.changeEvent == null) {
		    this.changeEvent = new ChangeEvent(this); 
		}

                ((CellEditorListener) listeners[i + 1]).editingStopped(this.changeEvent);
	    }
	}
    }

    private void fireEditingCanceled() {
	Object[] listeners = this.listenerList.getListenerList(); 
	// Uses the same backward pair walk as fireEditingStopped and shares the same lazily created
	// ChangeEvent.
	for (int i = listeners.length - 2; i >= 0; i -= 2) {
	    if (listeners[i] == CellEditorListener.class) {
		if (this.changeEvent == null) {
		    this.changeEvent = new ChangeEvent(this); 
		}

                ((CellEditorListener) listeners[i + 1]).editingCanceled(this.changeEvent);
	    }
	}
    }
}
