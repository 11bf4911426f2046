/*
 * Runs table row, column and cell-span edits chosen by command name, handing the real work to a
 * TableEditor picked for the selected element. prepare looks up the Op for the command name, reads
 * clipboard text for paste ops and asks the editor whether the op is allowed there. It stores
 * selectedElement, tableEditor, op and pastable for doExecute to read. doExecute runs the op
 * between beginMark and endMark, puts cut or copied text on the clipboard and records the undo
 * label. It then selects the cell or row at the index the editor returned and clears the stored
 * state. If the op fails, it shows an error alert.
 */
package com.obdelio.xmledit.cmd.table;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.Clipboard;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ClipboardHelper;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

import java.util.HashMap;

/**
 * Base class of commands which insert, paste, delete, cut or copy table rows
 * and columns and which change the row or column span of cells. The actual
 * work is done by the TableEditor returned by a TableEditorFactory.
 */
public abstract class TableEditCommand extends RecordableCommand
{
    /**
     * Each constant's toString() gives its command name, which serves both as the key in ops and
     * as the message key for its label.
     */
    protected enum Op
    {
	INSERT_COLUMN_BEFORE, INSERT_COLUMN_AFTER, 
	PASTE_COLUMN_BEFORE, PASTE_COLUMN_AFTER, DELETE_COLUMN, 
	    CUT_COLUMN, COPY_COLUMN, 
	INSERT_ROW_BEFORE, INSERT_ROW_AFTER, 
	PASTE_ROW_BEFORE, PASTE_ROW_AFTER, 
	DELETE_ROW, CUT_ROW, COPY_ROW,
	INCREMENT_COLUMN_SPAN, DECREMENT_COLUMN_SPAN, 
	INCREMENT_ROW_SPAN, DECREMENT_ROW_SPAN;

	@Override
	    public String toString()
	{
	    // These strings are the only command names prepare accepts, because ops is built from
	    // them, so renaming one changes which command maps to which Op.
	    switch (this) {
		case INSERT_COLUMN_BEFORE: return "insertColumnBefore";
		case INSERT_COLUMN_AFTER: return "insertColumnAfter";
		case PASTE_COLUMN_BEFORE: return "pasteColumnBefore";
		case PASTE_COLUMN_AFTER: return "pasteColumnAfter";
		case DELETE_COLUMN: return "deleteColumn";
		case CUT_COLUMN: return "cutColumn";
		case COPY_COLUMN: return "copyColumn";

		case INSERT_ROW_BEFORE: return "insertRowBefore";
		case INSERT_ROW_AFTER: return "insertRowAfter";
		case PASTE_ROW_BEFORE: return "pasteRowBefore";
		case PASTE_ROW_AFTER: return "pasteRowAfter";
		case DELETE_ROW: return "deleteRow";
		case CUT_ROW: return "cutRow";
		case COPY_ROW: return "copyRow";

		case INCREMENT_COLUMN_SPAN: return "incrColumnSpan";
		case DECREMENT_COLUMN_SPAN: return "decrColumnSpan";
		case INCREMENT_ROW_SPAN: return "incrRowSpan";
		case DECREMENT_ROW_SPAN: return "decrRowSpan";
	    }

	    return "???";
	}

	/**
	 * Looks up the label through Msg with the command name as key; doExecute uses it as the undo
	 * description and the history label.
	 */
	public String getLabel()
	{
	    String key = toString();
	    return Msg.msg(key);
	}
    }

    /**
     * Maps each command name to its Op and is built once for the class; an unknown name looks up
     * to null, so prepare returns false.
     */
    private static HashMap<String, Op> ops;
    static {
	ops = new HashMap<String, Op>();
	for (Op op : Op.values()) 
	    ops.put(op.toString(), op);
    }

    protected TableEditCommand(TableEditorFactory tableEditorFactory)
    {
	this.tableEditorFactory = tableEditorFactory;
    }

    // --- Command ------------------------------------------------------------

    @Override
    public boolean prepare(DocumentView view, String commandName,
	int param1, int param2)
    {
	// Every return of false from prepare leaves selectedElement null, so doExecute only acts on a
	// selection that prepare accepted.
	selectedElement = view.getSelectedElement(true);
	if (selectedElement == null) {
	    return false;
	}
		
	// A null editor means the factory does not handle this element, so the command is unavailable.
	tableEditor = tableEditorFactory.getTableEditor(selectedElement);
	if (tableEditor == null) {
	    // tableEditorFactory doesn't support selectedElement.
	    selectedElement = null;
	    return false;
	}

	boolean valid = false;

	// A null or unknown command name leaves valid false and falls through to the cleanup below.
	if (commandName != null) {
	    op = ops.get(commandName);
	    if (op != null) {
		// Reset first so a non-paste op never carries clipboard text left over from an earlier
		// prepare.
		pastable = null;
		switch (op) {
		case PASTE_ROW_AFTER:
		case PASTE_ROW_BEFORE:
		case PASTE_COLUMN_AFTER:
		case PASTE_COLUMN_BEFORE:
		    // Empty clipboard text counts as nothing to paste, so the paste checks below are
		    // skipped and the op is invalid.
		    pastable = Clipboard.get(view.getPanel());
		    if (pastable != null && pastable.length() == 0)
			pastable = null;
		break;
		}

		// Each Op goes to the matching can* check; the BEFORE variants pass true as the first
		// argument and the AFTER variants pass false.
		switch (op) {
		case INSERT_COLUMN_BEFORE:
		    valid = tableEditor.canInsertColumn(true, selectedElement);
		break;

		case INSERT_COLUMN_AFTER:
		    valid = tableEditor.canInsertColumn(false, selectedElement);
		break;

		case PASTE_COLUMN_BEFORE:
		    if (pastable != null) {
			valid = tableEditor.canPasteColumn(true, selectedElement, 
			    pastable, view.getElementEditor().getClipboardHelper());
		    }
		break;

		case PASTE_COLUMN_AFTER:
		    if (pastable != null) {
			valid = tableEditor.canPasteColumn(false, selectedElement, 
			    pastable, view.getElementEditor().getClipboardHelper());
		    }
		break;

		case DELETE_COLUMN:
		    valid = tableEditor.canDeleteColumn(selectedElement);
		break;

		case CUT_COLUMN:
		    valid = tableEditor.canCutColumn(selectedElement);
		break;

		case COPY_COLUMN:
		    valid = tableEditor.canCopyColumn(selectedElement);
		break;

		case INSERT_ROW_BEFORE:
		    valid = tableEditor.canInsertRow(true, selectedElement);
		break;

		case INSERT_ROW_AFTER:
		    valid = tableEditor.canInsertRow(false, selectedElement);
		break;

		case PASTE_ROW_BEFORE:
		    if (pastable != null) {
			valid = tableEditor.canPasteRow(true, selectedElement,
			    pastable, view.getElementEditor().getClipboardHelper());
		    }
		break;

		case PASTE_ROW_AFTER:
		    if (pastable != null) {
			valid = tableEditor.canPasteRow(false, selectedElement,
			    pastable, view.getElementEditor().getClipboardHelper());
		    }
		break;

		case DELETE_ROW:
		    valid = tableEditor.canDeleteRow(selectedElement);
		break;

		case CUT_ROW:
		    valid = tableEditor.canCutRow(selectedElement);
		break;

		case COPY_ROW:
		    valid = tableEditor.canCopyRow(selectedElement);
		break;

		case INCREMENT_COLUMN_SPAN:
		    valid = tableEditor.canIncrColumnSpan(selectedElement);
		break;

		case DECREMENT_COLUMN_SPAN:
		    valid = tableEditor.canDecrColumnSpan(selectedElement);
		break;

		case INCREMENT_ROW_SPAN:
		    valid = tableEditor.canIncrRowSpan(selectedElement);
		break;

		case DECREMENT_ROW_SPAN:
		    valid = tableEditor.canDecrRowSpan(selectedElement);
		break;
		}
	    }
	}

	// Drop all per-command state so a rejected command leaves no stale element, editor or
	// clipboard text behind.
	if (!valid) {
	    selectedElement = null;
	    tableEditor = null;
	    pastable = null;
	}

	return valid;
    }

    /**
     * doExecute relies on the fields prepare set. Each editor call returns the index of the
     * affected row or column, or below 0 on failure, and that index drives the new selection.
     */
    @Override
    protected Object doExecute(DocumentView view, String commandName,
	int param1, int param2)
    {
	boolean success = false;
	String error = null;

	MarkManager markManager = view.getMarkManager();
	// Every path below calls endMark once, after the document change and, where there is one,
	// after the new selection.
	markManager.beginMark();

	// Created only for cut and copy ops, which fill it with the text bound for the clipboard.
	StringBuilder cutOrCopy = null;
	// -1 means no index. Row ops set only rowIndex, column ops only columnIndex, and span ops set
	// both.
	int rowIndex = -1;
	int columnIndex = -1;

	switch (op) {
	case INSERT_COLUMN_BEFORE:
	    columnIndex = tableEditor.insertColumn(true, selectedElement);
	break;

	case INSERT_COLUMN_AFTER:
	    columnIndex = tableEditor.insertColumn(false, selectedElement);
	break;

	case PASTE_COLUMN_BEFORE:
	    columnIndex = tableEditor.pasteColumn(true, selectedElement,
		pastable, view.getElementEditor().getClipboardHelper());
	break;

	case PASTE_COLUMN_AFTER:
	    columnIndex = tableEditor.pasteColumn(false, selectedElement,
		pastable, view.getElementEditor().getClipboardHelper());
	break;

	case DELETE_COLUMN:
	    columnIndex = tableEditor.deleteColumn(selectedElement);
	break;

	case CUT_COLUMN:
	    cutOrCopy = new StringBuilder();
	    columnIndex = tableEditor.cutColumn(selectedElement, 
		view.getElementEditor().getClipboardHelper(), cutOrCopy);
	break;

	case COPY_COLUMN:
	    cutOrCopy = new StringBuilder();
	    columnIndex = tableEditor.copyColumn(selectedElement,
		view.getElementEditor().getClipboardHelper(), cutOrCopy);
	break;

	case INSERT_ROW_BEFORE:
	    rowIndex = tableEditor.insertRow(true, selectedElement);
	break;

	case INSERT_ROW_AFTER:
	    rowIndex = tableEditor.insertRow(false, selectedElement);
	break;

	case PASTE_ROW_BEFORE:
	    rowIndex = tableEditor.pasteRow(true, selectedElement, pastable,
		view.getElementEditor().getClipboardHelper());
	break;

	case PASTE_ROW_AFTER:
	    rowIndex = tableEditor.pasteRow(false, selectedElement, pastable,
		view.getElementEditor().getClipboardHelper());
	break;

	case DELETE_ROW:
	    rowIndex = tableEditor.deleteRow(selectedElement);
	break;

	case CUT_ROW:
	    cutOrCopy = new StringBuilder();
	    rowIndex = tableEditor.cutRow(selectedElement, 
		view.getElementEditor().getClipboardHelper(), cutOrCopy);
	break;

	case COPY_ROW:
	    cutOrCopy = new StringBuilder();
	    rowIndex = tableEditor.copyRow(selectedElement,
		view.getElementEditor().getClipboardHelper(), cutOrCopy);
	break;

	// Span ops return a {row, column} pair, or null on failure; null leaves both indices at -1,
	// which counts as failure.
	case INCREMENT_COLUMN_SPAN: {
	    int[] newPos = tableEditor.incrColumnSpan(selectedElement);
	    if (newPos != null) {
		rowIndex = newPos[0];
		columnIndex = newPos[1];
	    }
	} break;

	case DECREMENT_COLUMN_SPAN: {
	    int[] newPos = tableEditor.decrColumnSpan(selectedElement);
	    if (newPos != null) {
		rowIndex = newPos[0];
		columnIndex = newPos[1];
	    }
	} break;

	case INCREMENT_ROW_SPAN: {
	    int[] newPos = tableEditor.incrRowSpan(selectedElement);
	    if (newPos != null) {
		rowIndex = newPos[0];
		columnIndex = newPos[1];
	    }
	} break;

	case DECREMENT_ROW_SPAN: {
	    int[] newPos = tableEditor.decrRowSpan(selectedElement);
	    if (newPos != null) {
		rowIndex = newPos[0];
		columnIndex = newPos[1];
	    }
	} break;
	}

	// Example: insertRow returning 3 gives rowIndex 3 and columnIndex -1, which counts as success.
	success = (rowIndex >= 0 || columnIndex >= 0);

	Element newSelectedElement = null;

	if (success) {
	    // The clipboard is only overwritten when the op actually produced text.
	    if (cutOrCopy != null && cutOrCopy.length() > 0)
		Clipboard.put(view.getPanel(), cutOrCopy.toString());

	    // Copy ops skip the undo label and reselection, so newSelectedElement stays null and
	    // context listeners are notified instead.
	    if (op != Op.COPY_COLUMN && op != Op.COPY_ROW) {
		String label = op.getLabel();
		view.describeUndo(label);

		// Paste and cut ops get an undo label but are not added to the command history.
		switch (op) {
		case INSERT_COLUMN_BEFORE:
		case INSERT_COLUMN_AFTER:
		case DELETE_COLUMN:
		case INSERT_ROW_BEFORE:
		case INSERT_ROW_AFTER:
		case DELETE_ROW:
		case INCREMENT_COLUMN_SPAN:
		case DECREMENT_COLUMN_SPAN:
		case INCREMENT_ROW_SPAN:
		case DECREMENT_ROW_SPAN:
		    view.addToCommandHistory(this, op.toString(), label);
		break;
		}

		// Find the cell or row to be selected at the resulting
		// row and/or column index.
		
		TableBody tableBody = tableEditor.getTableBody();

		// Clamp indices past the end of the resulting table to its last row or column; for
		// example, rowIndex 4 with getRowCount() 4 becomes 3.
		if (rowIndex >= tableBody.getRowCount()) {
		    rowIndex = tableBody.getRowCount() - 1;
		}
		if (columnIndex >= tableBody.getColumnCount()) {
		    columnIndex = tableBody.getColumnCount() - 1;
		}

		// Both indices set: select the cell covering that position. Only the row set: select the
		// row of the first cell spanning it, in Cell.sortByColumn order. Only the column set:
		// select the first cell spanning that column, in row-group and row order.
		if (rowIndex >= 0) {
		    if (columnIndex >= 0) {
			Cell cell = tableBody.getCellSpanning(rowIndex, columnIndex);
			if (cell != null)
			    newSelectedElement = cell.getPeerElement();
		    } else {
			Cell[] cells = tableBody.getCellsSpanningRow(rowIndex);
			if (cells != null && cells.length > 0)
			    newSelectedElement = cells[0].getRow().getPeerElement();
		    }
		} else {
		    Cell[] cells = tableBody.getCellsSpanningColumn(columnIndex);
		    if (cells != null && cells.length > 0)
			newSelectedElement = cells[0].getPeerElement();
		}
	    }

	    // The new node is selected and the dot moved into it before endMark; without a new
	    // selection, listeners are notified after endMark.
	    if (newSelectedElement != null) {
		view.selectNode(newSelectedElement); 
		view.moveDotInto(newSelectedElement);
		markManager.endMark();
	    } else {
		markManager.endMark();
		markManager.notifyContextChangeListeners();
	    }
	} else {
	    // The editor's last error text is kept for the alert shown after the state is cleared.
	    error = tableEditor.getLastError();
	    markManager.endMark();
	}

	// Cleared on success and on failure, so a later doExecute always needs a fresh prepare.
	selectedElement = null;
	tableEditor = null;
	pastable = null;

	if (success) {
	    return null;
	} else {
	    Alert.showError(view.getPanel(), 
		Msg.msg("cannotPerformOp", error));
	    // A successful run returns null; a failure returns EXECUTION_FAILED after the alert.
	    return EXECUTION_FAILED;
	}
    }

    /**
     * Set once in the constructor; decides which selected elements get an editor at all.
     */
    protected TableEditorFactory tableEditorFactory;
    protected ClipboardHelper clipboardHelper;
    /**
     * selectedElement, tableEditor and op are meaningful only between a successful prepare and the
     * next doExecute.
     */
    protected Element selectedElement;
    protected TableEditor tableEditor;
    protected Op op;
    protected String pastable; //< Text in clipboard before performing a paste
}
