/*
 * Edits one value cell of the attribute table, using a non-editable combo box for types with
 * enumerated values and a text field otherwise. getTableCellEditorComponent copies the row's
 * AttributeInfo into one reused editedAttributeInfo and builds the chosen component. Enter or a
 * combo selection calls stopCellEditing, which turns the input into a string, validates it with
 * the model's element editor and notifies listeners. Escape cancels editing. Listeners read the
 * result through getCellEditorValue, which returns the same shared object each time.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataFormatException;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.UncheckedUnparsedEntities;

import java.util.Arrays;
import java.util.EventObject;

// stopCellEditing(): displays an error message and keeps editing if the
// value is not acceptable.
class AttributeCellEditor
	implements javax.swing.table.TableCellEditor, java.awt.event.ActionListener 
{
	/**
	 * Sentinel stored as the edited value when editing stops with nothing to change, so listeners
	 * can tell a no-op from a real new value.
	 */
	public static final String CANCELED_VALUE = "CANCELED_VALUE";

	private javax.swing.JTextField field;
	private javax.swing.JComboBox comboBox;
	private javax.swing.event.EventListenerList listenerList;
	private javax.swing.event.ChangeEvent changeEvent;
	private AttributeInfo editedAttributeInfo;
	/**
	 * The row's value when editing began, kept separately because editedAttributeInfo.value is
	 * overwritten on stop.
	 */
	private String initialAttributeValue;
	private AttributeTableModel attributeTableModel;
	
	private javax.swing.JComponent editorComponent;

	public AttributeCellEditor() {
		field = new javax.swing.JTextField();
		field.setBorder(javax.swing.BorderFactory.createEtchedBorder());
		field.setActionCommand("ok");
		field.addActionListener(this);
		// Let cancelCellEditing() be called.
		field.registerKeyboardAction(this, "cancel",
			javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0),
			javax.swing.JComponent.WHEN_FOCUSED);

		comboBox = new javax.swing.JComboBox();
		comboBox.setEditable(false);
		comboBox.setActionCommand("ok");
		comboBox.addActionListener(this);

		listenerList = new javax.swing.event.EventListenerList();
		editedAttributeInfo = new AttributeInfo();
	}

// ActionListener

	public void actionPerformed(java.awt.event.ActionEvent e) {
		String command = e.getActionCommand();

		if (command.equals("ok")) {
			stopCellEditing();
		} else if (command.equals("cancel")) {
			cancelCellEditing();
		}
	}

// TableCellEditor

    public java.awt.Component getTableCellEditorComponent(
    	javax.swing.JTable table, Object value, 
    	boolean isSelected, int row, int column) {

	attributeTableModel = (AttributeTableModel) table.getModel();
	AttributeInfo info = (AttributeInfo) value;
	// Fields are copied rather than keeping the row object, so stopCellEditing can change the
	// value without touching the table's own AttributeInfo.
	editedAttributeInfo.name = info.name;
	editedAttributeInfo.value = initialAttributeValue = info.value;
	editedAttributeInfo.field = info.field;
	editedAttributeInfo.type = info.type;
	editedAttributeInfo.required = info.required;
	editedAttributeInfo.label = info.label;

	editorComponent = null;

	DataType typeRef = info.type.getAttributeDataType();
        Data[] values = typeRef.getEnumeratedValues();

	if (values != null) {
		Element elem = attributeTableModel.getElement();

		int n = values.length;
		LabeledValue[] labeledValues = new LabeledValue[n];
		for (int i = 0; i < n; ++i) {
			String label = values[i].formatData(elem);
			if (label.length() == 0) {
				label = Msg.msg("emptyString");
			}
			labeledValues[i] = new LabeledValue(label, values[i]);
		}

		LabeledValue selected = null;

		// The current value is matched by parsing it with the type and comparing Data objects, so
		// lexically different forms of the same value select the same entry; a parse failure
		// leaves it unmatched.
		if (info.value != null) {
			Data theValue = null;
			try {
				theValue = typeRef.parseData(info.value, 
					elem, UncheckedUnparsedEntities.INSTANCE);
			} catch (DataFormatException exc) {
				// Ignore.
			}

			if (theValue != null) {
				for (int i = 0; i < n; ++i) {
					if (values[i].equals(theValue)) {
						selected = labeledValues[i];
						break;
					}
				}
			}

			// A current value that is not among the allowed ones is still shown, appended as an
			// entry whose Data is null.
			if (selected == null) {
				selected = new LabeledValue(
					typeRef.normalizeWhiteSpace(info.value), null);
				labeledValues = ArrayUtil.append(labeledValues, selected);
			}
		}

		if (labeledValues.length > 1) {
			Arrays.sort(labeledValues, LabeledValue.compareByLabel);
		}

		// The dash entry for a missing value is added after sorting, so it always sits first.
		if (info.value == null) {
			selected = new LabeledValue("-", null);
			labeledValues = ArrayUtil.prepend(labeledValues, selected);
		}

		javax.swing.ComboBoxModel model = new javax.swing.DefaultComboBoxModel(
			labeledValues);

		comboBox.setModel(model);
		int i = ArrayUtil.find(labeledValues, selected);
		assert (i >= 0);
		comboBox.setSelectedIndex(i);

		editorComponent = comboBox;
	}
	
	// Non-enumerated types fall back to the text field, with an absent value shown as empty text.
	if (editorComponent == null) {
		field.setText(info.value == null ? "" : info.value);
		editorComponent = field;
	}

	editorComponent.setFont(table.getFont());

	return editorComponent;
    }

	public AttributeInfo getEditedAttributeInfo() {
		return editedAttributeInfo;
	}

	public String getInitialAttributeValue() {
		return initialAttributeValue;
	}

    public Object getCellEditorValue() {
	return editedAttributeInfo;
    }

    public boolean isCellEditable(EventObject e) {
	// Only mouse events start editing; keystrokes typed into the table do not.
	return e instanceof  java.awt.event.MouseEvent;
    }

    public boolean shouldSelectCell(EventObject e) {
	return true;
    }

    public boolean stopCellEditing() {
		String value = null;

		AttributeType type = editedAttributeInfo.type;

        // Text is whitespace-normalized for the attribute's type, and an empty result counts as no
        // value, so an emptied field ends editing as a no-op rather than removing the attribute.
        if (editorComponent == field) {
			value = type.getAttributeDataType().normalizeWhiteSpace(field.getText());
			if (value != null && value.length() == 0) {
				value = null;
			}
		} else if (editorComponent == comboBox) {
			LabeledValue selected = (LabeledValue) comboBox.getSelectedItem();
			// Both the dash entry and an appended unmatched value carry null Data, so choosing
			// either yields no value.
			if (selected != null && selected.value == null) { // (-)
				selected = null;
			}

			if (selected != null) {
				DataType typeRef = type.getAttributeDataType();
				Element elem = attributeTableModel.getElement();
				value = ((Data) selected.value).formatData(elem);
			}
		}
		
		// For example, an emptied field, or text that normalizes to the unchanged current value,
		// ends here with CANCELED_VALUE and still reports editing as stopped.
		if (value == null || value.equals(editedAttributeInfo.value)) {
			// User pressed Enter, but actually made no changes.
			editedAttributeInfo.value = CANCELED_VALUE;
			fireEditingStopped();
			return true;
		}

		editedAttributeInfo.value = value;

		String error = attributeTableModel.getElementEditor().
			checkAttributeValue(type, editedAttributeInfo.value);
		// On a validation error the editor stays open: it beeps, shows the message and, for the
		// text field, selects the text for retyping; returning false tells the table that editing
		// has not stopped.
		if (error == null) {
			fireEditingStopped();
			return true;
		} else {
			field.getToolkit().beep();
			Alert.showError(field, error);
			if (editorComponent == field) {
				field.selectAll();
			}
			return false;
		}
	}

    public void cancelCellEditing() {
	fireEditingCanceled();
    }
    
    public void addCellEditorListener(javax.swing.event.CellEditorListener l) {
	listenerList.add(javax.swing.event.CellEditorListener.class, l);
    }

    public void removeCellEditorListener(javax.swing.event.CellEditorListener l) {
	listenerList.remove(javax.swing.event.CellEditorListener.class, l);
    }

// Notification
    
    private void fireEditingStopped() {
	Object [] listeners = listenerList.getListenerList();

        // EventListenerList stores type and listener in alternating slots, so the loop steps by
        // two from the end and notifies the most recently added listener first; the ChangeEvent is
        // created once and reused.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i]==javax.swing.event.CellEditorListener.class) {
		if (changeEvent == null) {
		    changeEvent = new javax.swing.event.ChangeEvent(this);
		}

                ((javax.swing.event.CellEditorListener) listeners[i+1]).
		    editingStopped(changeEvent);
            }	       
	}
    }
    
    private void fireEditingCanceled() {
	Object [] listeners = listenerList.getListenerList();

        // Same traversal as fireEditingStopped, sharing its cached ChangeEvent.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == javax.swing.event.CellEditorListener.class) {
		if (changeEvent == null) {
		    changeEvent = new javax.swing.event.ChangeEvent(this);
		}

                ((javax.swing.event.CellEditorListener) listeners[i+1]).
		    editingCanceled(changeEvent);
            }	       
	}
    }
}
