/*
 * Lets the user pick a table size through two spinners and a TableSize grid, all kept in step by
 * one shared stateChanged handler. getTableSize seeds the three controls, shows the dialog and
 * returns what ok stored from the spinners, or null after cancel. The settingValue flag blocks the
 * echo that each programmatic update would otherwise trigger.
 */
package com.obdelio.xmleditapp.cmd.table;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// Dialog for choosing the number of rows and columns of a table.
// 
public class TableSizeDialog extends DialogBase
                             implements ChangeListener
{
    private TableSize tableSize;
    private JSpinner rowsField;
    private JSpinner columnsField;
    /**
     * True while a programmatic update is in progress, so the change events it triggers are
     * ignored rather than bounced back.
     */
    private boolean settingValue;
    /**
     * Set by ok or cancel and read by getTableSize after setVisible returns.
     */
    private int[] result;

    public TableSizeDialog(Component comp)
    {
	super(comp, Msg.msg("TSD.title"), 25);
    }

    protected Component createForm()
    {
        JPanel panel = new JPanel(DialogUtil.pxBorderLayout(5, 5));
	panel.setBorder(DialogUtil.pxEmptyBorder(5, 5, 5, 5));

	JPanel topPanel = new JPanel(DialogUtil.pxFlowLayout(FlowLayout.CENTER,
							     5, 5));
        panel.add(topPanel, BorderLayout.NORTH);

	String label = Msg.msg("TSD.rows");
	JLabel rowsLabel = new JLabel(DialogUtil.buttonLabel(label));
	DialogUtil.setDisplayedMnemonic(rowsLabel, label);
	topPanel.add(rowsLabel);

	// value, min, max, step

	SpinnerNumberModel rowsModel =
	    new SpinnerNumberModel(new Integer(2), new Integer(1),
				   new Integer(MAX_ROWS),
				   new Integer(1));
	// This spinner allows up to MAX_ROWS, well beyond the grid's 8 rows; the columns spinner
	// likewise exceeds the grid's 10 columns.
	rowsField = new JSpinner(rowsModel);
	rowsField.addChangeListener(this);
	topPanel.add(rowsField);
	rowsLabel.setLabelFor(rowsField);

	topPanel.add(DialogUtil.pxHorizontalStrut(15));

	label = Msg.msg("TSD.columns");
	JLabel columnsLabel = new JLabel(DialogUtil.buttonLabel(label));
	DialogUtil.setDisplayedMnemonic(columnsLabel, label);
	topPanel.add(columnsLabel);

	SpinnerNumberModel columnsModel =
	    new SpinnerNumberModel(new Integer(2), new Integer(1),
				   new Integer(MAX_COLUMNS),
				   new Integer(1));
	columnsField = new JSpinner(columnsModel);
	columnsField.addChangeListener(this);
	topPanel.add(columnsField);
	columnsLabel.setLabelFor(columnsField);

	tableSize = new TableSize();
	tableSize.addChangeListener(this);
	panel.add(tableSize, BorderLayout.CENTER);

	return panel;
    }

    /**
     * Copies the changed control's value into the others. A spinner value beyond the grid's range
     * is clamped by TableSize.setValues, and because settingValue is still true the grid's
     * resulting event is ignored. So 50 rows leaves the spinner at 50 and the grid at 8.
     */
    public void stateChanged(ChangeEvent event)
    {
	if (settingValue) {
	    return;
	}
	settingValue = true;

	Object source = event.getSource();

	if (source == tableSize) {
	    rowsField.setValue(new Integer(tableSize.getRowsValue()));
	    columnsField.setValue(new Integer(tableSize.getColumnsValue()));
	} else if (source == rowsField) {
	    tableSize.setValues(((Number)rowsField.getValue()).intValue(),
				tableSize.getColumnsValue());
	} else if (source == columnsField) {
	    tableSize.setValues(tableSize.getRowsValue(),
				((Number)columnsField.getValue()).intValue());
	}

	settingValue = false;
    }

    public void ok()
    {
	// The result comes from the spinners, which may exceed the grid's limits.
	result = new int[] {
	    ((Number)rowsField.getValue()).intValue(),
	    ((Number)columnsField.getValue()).intValue()
	};

	setVisible(false);
        dispose();
    }

    public void cancel()
    {
 	result = null;

 	setVisible(false);
        dispose();
    }

    // Returns the selected table size as an array of 2 positive integers,
    // or null if cancelled by user.
    //
    public int[] getTableSize(int rows, int columns)
    {
	// Inputs are clamped to the spinner limits before seeding.
	if (rows < 1) {
	    rows = 1;
	} else if (rows > MAX_ROWS) {
	    rows = MAX_ROWS;
	}
	if (columns < 1) {
	    columns = 1;
	} else if (columns > MAX_COLUMNS) {
	    columns = MAX_COLUMNS;
	}

	// Suppress cross-updates while seeding; TableSize.setValues applies its own smaller clamp.
	settingValue = true;

	tableSize.setValues(rows, columns);
	rowsField.setValue(new Integer(rows));
	columnsField.setValue(new Integer(columns));

	settingValue = false;

	// The first dialog button becomes the default, so Enter activates it.
	getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);
        rowsField.requestFocus();

	// Cleared before showing, so a stale value from an earlier use is never returned.
	result = null;
	setVisible(true);
	return result;
    }

    /* Static */

    private static final int MAX_ROWS = 100;
    private static final int MAX_COLUMNS = 20;
}
