/*
 * Edits a table made of XML elements: it inserts, pastes, deletes, cuts and copies columns and
 * rows, and widens or narrows cell spans. Each public operation clears lastError and resolves the
 * selected element to a Cell through a lazily built TableBody model. It then runs its checks and
 * wraps the protected do* step between beginBatchEditing and endBatchEditing when the element has
 * a document. Finally it drops the model so the next call rebuilds it from the changed elements.
 * Subclasses supply the model, element creation, cell recognition, bound setting and merging.
 * Clipboard data travels as wrapper elements that carry each cell's position and spans as
 * attributes.
 */
package com.obdelio.xmleditapp.tableedit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.edit.ClipboardFormat;
import com.obdelio.xmledit.edit.ClipboardSupport;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.PrefixEntry;

import java.util.ArrayList;

/**
 * Operations report failure by returning -1 or null, with the reason left in lastError; successful
 * ones return the row or column index, or position, to select next.
 */
public abstract class TableEditor {
    public void setTableBodyElement(Element tableBodyElement)
    {
	// Changing the element makes any cached model stale, so it is dropped and rebuilt on the next
	// getTableBody call.
	this.tableBodyElement = tableBodyElement;
	invalidateTableBody();
	lastError = null;
    }

    public Element getTableBodyElement()
    {
	return tableBodyElement;
    }

    public String getLastError()
    {
	return lastError;
    }

    ////

    public TableBody getTableBody()
    {
	// A null cache means stale, so the model is rebuilt here. The reason is cleared first so that
	// a reason left by an earlier build never appears in invalidTableMsg. If createTableBody
	// returns null, the cache stays null and the next call tries again.
	if (tableBody == null) {
	    invalidTableReason = null;
	    tableBody = createTableBody(tableBodyElement);
	}

	return tableBody;
    }

    /**
     * A null result is treated by getSelectedCell and getSelectedCellForRowOp as an invalid table.
     */
    protected abstract TableBody createTableBody(Element tableBodyElement);

    protected void invalidateTableBody()
    {
	tableBody = null;
    }

    ////

    public boolean canInsertColumn(boolean before, Element selectedElement)
    {
	// Apart from the paste checks, these predicates always answer true; the real checks run inside
	// the operations themselves, which then set lastError.
	return true;
    }

    public boolean canPasteColumn(boolean before, Element selectedElement,
	String text, ClipboardSupport clipSupport)
    {
	// Only the shape of the clipboard text is checked here, not whether its cells fit the table;
	// pasteColumn checks that.
	return (checkPastable(text, clipSupport) != null);
    }

    public boolean canDeleteColumn(Element selectedElement)
    {
	return true;
    }

    public boolean canCutColumn(Element selectedElement)
    {
	return true;
    }

    public boolean canCopyColumn(Element selectedElement)
    {
	return true;
    }

    public boolean canInsertRow(boolean before, Element selectedElement)
    {
	return true;
    }

    public boolean canPasteRow(boolean before, Element selectedElement,
	String text, ClipboardSupport clipSupport)
    {
	return (checkPastable(text, clipSupport) != null);
    }

    public boolean canDeleteRow(Element selectedElement)
    {
	return true;
    }

    public boolean canCutRow(Element selectedElement)
    {
	return true;
    }

    public boolean canCopyRow(Element selectedElement)
    {
	return true;
    }

    public boolean canIncrColumnSpan(Element selectedElement)
    {
	return true;
    }

    public boolean canDecrColumnSpan(Element selectedElement)
    {
	return true;
    }

    public boolean canIncrRowSpan(Element selectedElement)
    {
	return true;
    }

    public boolean canDecrRowSpan(Element selectedElement)
    {
	return true;
    }

    ////

    public int insertColumn(boolean before, Element selectedElement)
    {
	lastError = null;

	// A null cell means getSelectedCell has already set lastError.
	Cell cell = getSelectedCell(selectedElement);
	if (cell == null) {
	    return -1;
	}

	Document doc = selectedElement.getDocument();
	if (doc != null) {
	    doc.beginBatchEditing();
	}

	doInsertColumn(before, cell);

	if (doc != null) {
	    doc.endBatchEditing();
	}

	// The cell was captured before the edit, so its start column is still the selected column.
	// Before returns that index, because the old column shifted right; after returns the next one.
	// Example: selected column 2 gives 2 before, 3 after.
	int insertedCol = cell.getStartColumn();
	invalidateTableBody();

	return (before ? insertedCol : (insertedCol + 1));
    }

    /**
     * Every cell covering the selected column gets one of two edits. If the new column boundary
     * falls on that cell's edge (its start for before, its last column for after), a new
     * one-column cell with the same row span goes next to it. Otherwise the cell straddles the
     * boundary and is widened instead. Example: inserting before column 2, a cell in another row
     * spanning columns 1 to 3 starts at 1, not 2, so its column span grows from 3 to 4.
     */
    protected void doInsertColumn(boolean before, Cell cell)
    {
	int selectedCol = cell.getStartColumn();
	Cell[] cells = getTableBody().getCellsSpanningColumn(selectedCol);

	for (int i = 0; i < cells.length; ++i) {
	    Cell spanningCell = cells[i];
	    Element peerElement = spanningCell.getPeerElement();

	    if ((before && spanningCell.getStartColumn() == selectedCol) ||
		(!before && spanningCell.getLastColumn() == selectedCol)) {
		
		Element cellElement = newCellElement(peerElement);
		cellElementSetBounds(
		    cellElement,
		    spanningCell.getStartRow(),
		    (before ? selectedCol : (selectedCol + 1)),
		    spanningCell.getRowSpan(), 1);
		
		// Before puts the new element ahead of the peer; after puts it ahead of the peer's next
		// sibling, that is, directly after the peer.
		Node sibling = (before ? (Node)peerElement :
		    peerElement.getNextSibling());
		peerElement.getParent().insertChild(sibling, cellElement);

	    } else {
		cellElementSetBounds(
		    peerElement,
		    spanningCell.getStartRow(),
		    spanningCell.getStartColumn(),
		    spanningCell.getRowSpan(),
		    spanningCell.getColumnSpan() + 1);
	    }
	}
    }

    public int pasteColumn(boolean before, Element selectedElement,
	String text, ClipboardSupport clipSupport)
    {
	lastError = null;

	Cell selectedCell = getSelectedCell(selectedElement);
	if (selectedCell == null) {
	    return -1;
	}

	Cell[] cells = getPastableCells(text, clipSupport);
	// Both a malformed clipboard and cells that do not line up with the table's rows give the same
	// message.
	if (cells == null || !canPasteAsColumn(cells)) {
	    lastError = Msg.msg("notAPastableColumn");
	    return -1;
	}

	// Check that no cell spans across the paste position.

	int selectedCol = selectedCell.getStartColumn();
	Cell[] cellsSpanningColumn =
	    getTableBody().getCellsSpanningColumn(selectedCol);
	
	// Pasting must not split a cell. Every cell covering the selected column must have its edge
	// exactly on the insertion boundary: its start for before, its last column for after.
	for (int i = 0; i < cellsSpanningColumn.length; ++i) {
	    Cell cell = cellsSpanningColumn[i];
	    if ((before && cell.getStartColumn() != selectedCol) ||
		(!before && cell.getLastColumn() != selectedCol)) {

		lastError = Msg.msg(
		    "cannotPasteInMultiColumnCell", cell.toLabel());
		return -1;
	    }
	}

	// Paste!

	Document doc = selectedElement.getDocument();
	if (doc != null) {
	    doc.beginBatchEditing();
	}

	Element[] pastedCellElements = doPasteColumn(
	    before, selectedCell, cells);

	if (doc != null) {
	    // Trimming the pasted nodes and adding the document's preferred namespace prefixes happen
	    // only when the table belongs to a document, inside the same batch.
	    clipSupport.trimPastedNodes(pastedCellElements);
	    doc.addPreferredPrefixes(tableBodyElement,
		false, true);

	    doc.endBatchEditing();
	}

	invalidateTableBody();
	return (before ? selectedCol : (selectedCol + 1));
    }

    /**
     * Walks the table's rows in order and matches each pasted cell, by start row, to an existing
     * row index. The cells must come sorted by start row and must not overlap. Rows between them
     * may be left uncovered. Example: cells at row 0 (span 2) and row 2 (span 1) in a 3-row table
     * give lastRow 2, then row 2 is not below 2, so it matches, lastRow becomes 3, and 3 <= 3
     * gives true. A second cell starting at row 1 would fail as overlapping.
     */
    private boolean canPasteAsColumn(Cell[] cells)
    {
	int ncells = cells.length;
	if (ncells == 0) {
	    return false;
	}

	int i = 0;
	int row = cells[i].getStartRow();
	int lastRow = 0;

	TableBody tableBody = getTableBody();
	RowGroup[] rowGroups = tableBody.getRowGroups();

	for (int j = 0; j < rowGroups.length; ++j) {
	    Row[] rows = rowGroups[j].getRows();

	    for (int k = 0; k < rows.length; ++k) {
		Row r = rows[k];
		if (r.getIndex() != row) {
		    continue;
		}

		lastRow = row + cells[i].getRowSpan();
		++i;
		if (i == ncells) {
		    // Setting j past the end also ends the outer loop once every pasted cell has found its
		    // row.
		    j = rowGroups.length;
		    break;
		}

		row = cells[i].getStartRow();
		if (row < lastRow) {
		    // Overlapping cells.
		    return false;
		}
	    }
	}

	// A cell whose start row was never met leaves i below ncells. An empty array was already
	// refused above.
	return (i == ncells) && (lastRow <= tableBody.getRowCount());
    }

    /**
     * Repeats the row walk of canPasteAsColumn, so each copied cell lands in the row matching its
     * own start row. Whatever column span it had on the clipboard, it is forced to one column at
     * the pasted index while keeping its row span.
     */
    protected Element[] doPasteColumn(boolean before, Cell selectedCell,
	Cell[] cells)
    {
	int pastedCol = selectedCell.getStartColumn();
	if (!before) {
	    ++pastedCol;
	}

	int ncells = cells.length;
	Element[] pastedElements = new Element[ncells];
	int i = 0;
	int row = cells[i].getStartRow();

	RowGroup[] rowGroups = getTableBody().getRowGroups();

	for (int j = 0; j < rowGroups.length; ++j) {
	    Row[] rows = rowGroups[j].getRows();

	    for (int k = 0; k < rows.length; ++k) {
		Row r = rows[k];
		if (r.getIndex() != row) {
		    continue;
		}

		// Paste cloned element.
		Element clonedElement =
		    (Element)cells[i].getPeerElement().copy();
		cellElementSetBounds(
		    clonedElement, row, pastedCol, cells[i].getRowSpan(), 1);

		// The copy goes before the element the row reports for pastedCol, keeping the row's
		// children in column order.
		Element sibling = r.getCellElementAfterColumn(pastedCol);
		r.getPeerElement().insertChild(sibling, clonedElement);

		pastedElements[i] = clonedElement;

		++i;
		if (i == ncells) {
		    return pastedElements;
		}

		row = cells[i].getStartRow();
	    }
	}

	// Reached only if some pasted cell matched no row; those array entries stay null.
	return pastedElements;
    }

    public int deleteColumn(Element selectedElement)
    {
	lastError = null;

	Cell selectedCell = getSelectedCell(selectedElement);
	if (selectedCell == null) {
	    return -1;
	}

	int deletedCol = selectedCell.getStartColumn();
	Cell[] cellsSpanningColumn =
	    getTableBody().getCellsSpanningColumn(deletedCol);

	// Check that deleting the column does not remove the only cell
	// of a row.

	for (int i = 0; i < cellsSpanningColumn.length; ++i) {
	    Cell cell = cellsSpanningColumn[i];
	    // A one-column cell that is the only cell of its row would leave that row empty, so the
	    // whole delete is refused before anything changes.
	    if (cell.getColumnSpan() == 1 &&
		cell.getRow().getCells().length == 1) {
		lastError = Msg.msg("wouldMakeRowEmpty");
		return -1;
	    }
	}

	// Delete!

	Document doc = selectedElement.getDocument();
	if (doc != null) {
	    doc.beginBatchEditing();
	}

	doDeleteColumn(selectedCell, cellsSpanningColumn);

	if (doc != null) {
	    doc.endBatchEditing();
	}

	invalidateTableBody();
	return deletedCol;
    }

    /**
     * Cells wider than one column keep their start column and shrink by one. One-column cells are
     * removed from their parent. Example: a cell spanning columns 1 to 3, on deleting column 2,
     * becomes a 2-column cell starting at 1.
     */
    protected void doDeleteColumn(Cell selectedCell,
	Cell[] cellsSpanningColumn)
    {
	int deletedCol = selectedCell.getStartColumn();

	for (int i = 0; i < cellsSpanningColumn.length; ++i) {
	    Cell cell = cellsSpanningColumn[i];
	    Element peerElement = cell.getPeerElement();

	    int columnSpan = cell.getColumnSpan();
	    if (columnSpan > 1) {
		// Reduce span.
		
		cellElementSetBounds(
		    peerElement,
		    cell.getStartRow(),
		    cell.getStartColumn(),
		    cell.getRowSpan(),
		    columnSpan - 1);

	    } else {
		// Delete element whose span is 1.

		Element parent = peerElement.getParent();
		parent.removeChild(peerElement);
	    }
	}
    }

    public int cutColumn(Element selectedElement,
	ClipboardSupport clipSupport, StringBuffer cutText)
    {
	// Copy runs first, while the column still exists. If deleteColumn then refuses, the copied
	// text stays in cutText but -1 is returned.
	int col = copyColumn(selectedElement, clipSupport, cutText);
	if (col < 0) {
	    return -1;
	}

	col = deleteColumn(selectedElement);
	return col;
    }

    public int copyColumn(Element selectedElement,
	ClipboardSupport clipSupport, StringBuffer copyText)
    {
	lastError = null;

	Cell selectedCell = getSelectedCell(selectedElement);
	if (selectedCell == null) {
	    return -1;
	}

	int selectedCol = selectedCell.getStartColumn();
	// Each cell covering the column is copied whole, with its full spans recorded in the wrapper
	// attributes.
	Cell[] cells = getTableBody().getCellsSpanningColumn(selectedCol);

	// Copy!

	String copiedText = formatCells(clipSupport, cells);
	copyText.append(copiedText);

	return selectedCol;
    }

    ////

    public int insertRow(boolean before, Element selectedElement)
    {
	lastError = null;

	// Unlike column operations, a selected row element is accepted here and stands for its first
	// cell.
	Cell cell = getSelectedCellForRowOp(selectedElement);
	if (cell == null) {
	    return -1;
	}

	Document doc = selectedElement.getDocument();
	if (doc != null) {
	    doc.beginBatchEditing();
	}

	doInsertRow(before, cell);

	if (doc != null) {
	    doc.endBatchEditing();
	}

	int insertedRow = cell.getStartRow();
	invalidateTableBody();

	// Before returns the selected row index, because the old row shifted down; after returns the
	// next index.
	return (before ? insertedRow : (insertedRow + 1));
    }

    /**
     * Builds one new row element from the selected cell's row. Each cell covering the selected row
     * whose edge sits on the boundary gets a new one-row cell, with the same column span, appended
     * to the new row. Cells that cross the boundary grow by one row instead. Example: inserting
     * after row 4, a cell spanning rows 3 to 5 does not end at 4, so its row span grows from 3 to
     * 4.
     */
    protected void doInsertRow(boolean before, Cell cell)
    {
	int selectedRow = cell.getStartRow();
	Cell[] cells = getTableBody().getCellsSpanningRow(selectedRow);

	Element rowElement = cell.getRow().getPeerElement();
	Element newRowElement = newRowElement(rowElement);

	for (int i = 0; i < cells.length; ++i) {
	    Cell spanningCell = cells[i];
	    Element peerElement = spanningCell.getPeerElement();

	    if ((before && spanningCell.getStartRow() == selectedRow) ||
		(!before && spanningCell.getLastRow() == selectedRow)) {
		
		Element cellElement = newCellElement(peerElement);
		cellElementSetBounds(
		    cellElement,
		    (before ? selectedRow : (selectedRow + 1)),
		    spanningCell.getStartColumn(),
		    1, spanningCell.getColumnSpan());
		
		newRowElement.appendChild(cellElement);
	    } else {
		cellElementSetBounds(
		    peerElement,
		    spanningCell.getStartRow(),
		    spanningCell.getStartColumn(),
		    spanningCell.getRowSpan() + 1,
		    spanningCell.getColumnSpan());
	    }
	}

	// The new row is placed right before, or right after, the selected cell's own row element.
	Node sibling = (before ? (Node)rowElement :
	    rowElement.getNextSibling());
	rowElement.getParent().insertChild(sibling, newRowElement);
    }

    public int pasteRow(boolean before, Element selectedElement,
	String text, ClipboardSupport clipSupport)
    {
	lastError = null;

	Cell selectedCell = getSelectedCellForRowOp(selectedElement);
	if (selectedCell == null) {
	    return -1;
	}

	Cell[] cells = getPastableCells(text, clipSupport);
	if (cells == null || !canPasteAsRow(cells)) {
	    lastError = Msg.msg("notAPastableRow");
	    return -1;
	}

	// Check that no cell spans across the paste position.

	int selectedRow = selectedCell.getStartRow();
	Cell[] cellsSpanningRow = getTableBody().getCellsSpanningRow(selectedRow);
	
	for (int i = 0; i < cellsSpanningRow.length; ++i) {
	    Cell cell = cellsSpanningRow[i];
	    // Pasting must not split a multi-row cell. Every cell covering the selected row must start
	    // there for before, or end there for after.
	    if ((before && cell.getStartRow() != selectedRow) ||
		(!before && cell.getLastRow() != selectedRow)) {

		lastError = Msg.msg(
		    "cannotPasteInMultiRowCell", cell.toLabel());
		return -1;
	    }
	}

	// Paste!

	Document doc = selectedElement.getDocument();
	if (doc != null) {
	    doc.beginBatchEditing();
	}

	Element[] pastedCellElements = doPasteRow(
	    before, selectedCell, cells);

	if (doc != null) {
	    clipSupport.trimPastedNodes(pastedCellElements);
	    doc.addPreferredPrefixes(tableBodyElement,
		false, true);

	    doc.endBatchEditing();
	}

	invalidateTableBody();
	return (before ? selectedRow : (selectedRow + 1));
    }

    /**
     * Cells must come in increasing column order without overlap; gaps between them are allowed.
     * There must be at least one cell, and the last covered column must lie inside the table. Row
     * spans are ignored. Example: cells at column 0 (span 2) and column 2 (span 1) in a 4-column
     * table end with col 3, and 3 <= 4 gives true.
     */
    private boolean canPasteAsRow(Cell[] cells)
    {
	int col = 0;

	for (int i = 0; i < cells.length; ++i) {
	    Cell cell = cells[i];
	    int c = cell.getStartColumn();
	    if (c < col) {
		return false; // Overlapping cells.
	    }

	    col = cell.getLastColumn() + 1;
	}

	return (col > 0 && col <= getTableBody().getColumnCount());
    }

    /**
     * Builds a new row from the selected row's element. Each clipboard cell is copied with its own
     * start column and column span, but its row span is forced to 1. The row is inserted before or
     * after the selected row element.
     */
    protected Element[] doPasteRow(boolean before, Cell selectedCell,
	Cell[] cells)
    {
	Row selectedRow = selectedCell.getRow();
	Element selectedRowElement = selectedRow.getPeerElement();
	Element rowElement = newRowElement(selectedRowElement);

	// The target index is taken from the selected Row itself, plus one when pasting after.
	int pastedRow = selectedRow.getIndex();
	if (!before) {
	    ++pastedRow;
	}

	Element[] pastedElements = new Element[cells.length];

	for (int i = 0; i < cells.length; ++i) {
	    Cell cell = cells[i];

	    // Paste cloned element.
	    Element cellElement = (Element)cell.getPeerElement().copy();
	    cellElementSetBounds(
		cellElement,
		pastedRow, cell.getStartColumn(),
		1, cell.getColumnSpan());

	    rowElement.appendChild(cellElement);
	    pastedElements[i] = cellElement;
	}

	Node sibling = (before ? (Node)selectedRowElement :
	    selectedRowElement.getNextSibling());
	selectedRowElement.getParent().insertChild(sibling, rowElement);

	return pastedElements;
    }

    public int deleteRow(Element selectedElement)
    {
	lastError = null;

	Cell selectedCell = getSelectedCellForRowOp(selectedElement);
	if (selectedCell == null) {
	    return -1;
	}

	Row selectedRow = selectedCell.getRow();
	RowGroup rowGroup = selectedRow.getRowGroup();
	Row[] rows = rowGroup.getRows();

	// A row group must never be empty, so its last remaining row cannot be deleted.
	if (rows.length == 1) {
	    // selectedRow is the only row of the row group.
	    // A row group cannot be empty.
	    lastError = Msg.msg("wouldMakeRowGroupEmpty");
	    return -1;
	} 

	// Delete!

	Document doc = selectedElement.getDocument();
	if (doc != null) {
	    doc.beginBatchEditing();
	}

	doDeleteRow(selectedCell);

	if (doc != null) {
	    doc.endBatchEditing();
	}

	int deletedRow = selectedCell.getStartRow();
	invalidateTableBody();

	return deletedRow;
    }

    /**
     * Cells wider than one row need care; one-row cells vanish with the row element at the end. A
     * multi-row cell that starts in the deleted row moves as a copy into the following row of the
     * same group, if its span still reaches that row. A multi-row cell starting above the deleted
     * row just loses one row.
     */
    protected void doDeleteRow(Cell selectedCell)
    {
	int deletedRow = selectedCell.getStartRow();
	Cell[] cellsSpanningRow = getTableBody().getCellsSpanningRow(deletedRow);

	Row row = selectedCell.getRow();
	RowGroup rowGroup = row.getRowGroup();

	Row followingRow = rowGroup.getFollowingRow(row);
	int followingRowIndex = -1;
	Element followingRowElement = null;
	if (followingRow != null) {
	    followingRowIndex = followingRow.getIndex();
	    followingRowElement = followingRow.getPeerElement();
	}

	for (int k = 0; k < cellsSpanningRow.length; ++k) {
	    Cell cell = cellsSpanningRow[k];
	    Element peerElement = cell.getPeerElement();

	    int rowSpan = cell.getRowSpan();
	    if (rowSpan > 1) {
		// Example: a cell starting at deleted row 3 with row span 3, and following row 4. Since 4
		// < 3 + 3, the copy starts at row 4 with span 3 - (4 - 3) = 2.
		if (cell.getStartRow() == deletedRow) {
		    // Cloned element to be moved in following row.

		    if (followingRow != null &&
			followingRowIndex < (deletedRow + rowSpan)) {
			
			Element clonedElement = copyCellElement(peerElement);

			cellElementSetBounds(
			    clonedElement,
			    followingRowIndex, cell.getStartColumn(),
			    rowSpan - (followingRowIndex - deletedRow),
			    cell.getColumnSpan());
			
			// The copy goes before the element the following row reports for the column just past
			// the cell, keeping that row's children in column order.
			Element sibling = followingRow.getCellElementAfterColumn(
			    cell.getStartColumn() + cell.getColumnSpan());
			followingRowElement.insertChild(sibling, clonedElement);
		    }

		} else {
		    // Reduce row span.

		    cellElementSetBounds(
			peerElement,
			cell.getStartRow(), cell.getStartColumn(),
			rowSpan - 1, cell.getColumnSpan());
		}
	    }
	}

	// The row element is removed last, after the moved copies have been placed into the following
	// row.
	Element rowElement = row.getPeerElement();
	Element parent = rowElement.getParent();
	parent.removeChild(rowElement);
    }

    public int cutRow(Element selectedElement,
	ClipboardSupport clipSupport, StringBuffer cutText)
    {
	// As with cutColumn, the copied text is appended before deleteRow runs its own check, and
	// stays in cutText if that check fails.
	int row = copyRow(selectedElement, clipSupport, cutText);
	if (row < 0) {
	    return -1;
	}

	row = deleteRow(selectedElement);
	return row;
    }

    public int copyRow(Element selectedElement,
	ClipboardSupport clipSupport, StringBuffer copyText)
    {
	lastError = null;

	Cell selectedCell = getSelectedCellForRowOp(selectedElement);
	if (selectedCell == null) {
	    return -1;
	}

	int selectedRow = selectedCell.getStartRow();
	Cell[] cells = getTableBody().getCellsSpanningRow(selectedRow);

	// Copy!

	String copiedText = formatCells(clipSupport, cells);
	copyText.append(copiedText);

	return selectedRow;
    }

    ////

    public int[] incrColumnSpan(Element selectedElement)
    {
	lastError = null;

	// The rules for increasing the column span of a
	// selectedCell are the following. For each cell called
	// rightCell which occupies the column on the immediate
	// right of the selectedCell:

	// - If rightCell overlaps the selectedCell's row range then
	//   rightCell must not extend beyond that row range.

	// - A rightCell whose column span is 1 must not be the only
	//   cell of its row.

	Cell selectedCell = getSelectedCell(selectedElement);
	if (selectedCell == null) {
	    return null;
	}

	// The column on the immediate right of the selected cell is the one that will be absorbed.
	int rightColumn = selectedCell.getLastColumn() + 1;

	TableBody tableBody = getTableBody();
	if (rightColumn >= tableBody.getColumnCount()) {
	    lastError = Msg.msg("cellAtRightEdgeOfTable");
	    return null;
	}

	Cell[] rightCells = tableBody.getCellsAtColumn(rightColumn);
	int startRow = selectedCell.getStartRow();
	int lastRow = selectedCell.getLastRow();

	for (int i = 0; i < rightCells.length; ++i) {
	    Cell rightCell = rightCells[i];

	    int rightCellStartRow = rightCell.getStartRow();
	    int rightCellLastRow = rightCell.getLastRow();

	    // These three clauses detect any row overlap: the right cell starts inside the selected
	    // range, ends inside it, or encloses it. Example: selected rows 2 to 3 and a right cell on
	    // rows 1 to 2 overlap through its last row. It is then refused because it starts at 1,
	    // above 2.
	    if ((rightCellStartRow >= startRow &&
		 rightCellStartRow <= lastRow) ||
		(rightCellLastRow >= startRow &&
		 rightCellLastRow <= lastRow) ||
		(startRow >= rightCellStartRow &&
		 lastRow <= rightCellLastRow)) {

		// If rightCell overlaps the selectedCell's row range then
		// rightCell must not extend beyond that row range.

		if (rightCellStartRow < startRow ||
		    rightCellLastRow > lastRow) {
		    lastError = Msg.msg(
			"multiRowCellAtRight", rightCell.toLabel());
		    return null;
		}

		if (rightCell.getColumnSpan() == 1 &&
		    rightCell.getRow().getCells().length == 1) {
		    lastError = Msg.msg("wouldMakeRowEmpty");
		    return null;
		}
	    }
	}

	// Increase!

	Document doc = selectedElement.getDocument();
	if (doc != null) {
	    doc.beginBatchEditing();
	}

	doIncrColumnSpan(selectedCell, rightCells);

	if (doc != null) {
	    doc.endBatchEditing();
	}

	// The selected cell keeps its start row and column, so this position still points at it after
	// the edit.
	int[] position = new int[] {
	    startRow, selectedCell.getStartColumn()
	};

	invalidateTableBody();
	return position;
    }

    /**
     * Only right cells lying wholly inside the selected row range are touched; the checks in
     * incrColumnSpan guarantee that any overlapping one does. Multi-column ones give up their
     * first column: the start moves right by one and the span shrinks by one. One-column ones are
     * removed and collected. The selected cell then widens by one column.
     */
    protected void doIncrColumnSpan(Cell selectedCell, Cell[] rightCells)
    {
	ArrayList removedList = new ArrayList();

	int startRow = selectedCell.getStartRow();
	int lastRow = selectedCell.getLastRow();

	for (int i = 0; i < rightCells.length; ++i) {
	    Cell rightCell = rightCells[i];

	    int rightCellStartRow = rightCell.getStartRow();
	    int rightCellLastRow = rightCell.getLastRow();

	    if (rightCellStartRow >= startRow &&
		rightCellLastRow <= lastRow) {

		Element peerElement = rightCell.getPeerElement();

		int columnSpan = rightCell.getColumnSpan();
		if (columnSpan > 1) {
		    // Reduce span.

		    cellElementSetBounds(
			peerElement,
			rightCell.getStartRow(),
			rightCell.getStartColumn() + 1,
			rightCell.getRowSpan(),
			columnSpan - 1);
		} else {
		    // Remove element whose span is 1.

		    peerElement.getParent().removeChild(peerElement);

		    // Removed elements are kept so the subclass can fold them into the widened cell
		    // afterwards.
		    removedList.add(peerElement);
		}
	    }
	}

	Element selectedElement = selectedCell.getPeerElement();

	// Increase span.

	cellElementSetBounds(
	    selectedElement,
	    selectedCell.getStartRow(),
	    selectedCell.getStartColumn(),
	    selectedCell.getRowSpan(),
	    selectedCell.getColumnSpan() + 1);

	// Merging happens only after the removed cells are detached and the selected cell's bounds are
	// updated.
	if (removedList.size() > 0) {
	    Element[] removed = new Element[removedList.size()];
	    removedList.toArray(removed);

	    cellElementMerge(selectedElement, removed);
	}
    }

    public int[] decrColumnSpan(Element selectedElement)
    {
	lastError = null;

	Cell selectedCell = getSelectedCell(selectedElement);
	if (selectedCell == null) {
	    return null;
	}

	// A one-column cell cannot shrink further.
	if (selectedCell.getColumnSpan() == 1) {
	    lastError = Msg.msg("singleColumnCell");
	    return null;
	}

	// Decrease!

	Document doc = selectedElement.getDocument();
	if (doc != null) {
	    doc.beginBatchEditing();
	}

	doDecrColumnSpan(selectedCell);

	if (doc != null) {
	    doc.endBatchEditing();
	}

	int[] position = new int[] {
	    selectedCell.getStartRow(), selectedCell.getStartColumn()
	};

	invalidateTableBody();
	return position;
    }

    /**
     * A new one-column cell takes over the selected cell's last column, for the same rows, and is
     * inserted directly after it. The selected cell keeps its start and loses one column. Example:
     * columns 2 to 4 become columns 2 to 3, plus a new cell at column 4.
     */
    protected void doDecrColumnSpan(Cell selectedCell)
    {
	Element selectedElement = selectedCell.getPeerElement();

	Element cellElement = newCellElement(selectedElement);
	cellElementSetBounds(
	    cellElement,
	    selectedCell.getStartRow(),
	    selectedCell.getLastColumn(), selectedCell.getRowSpan(), 1);

	Node sibling = selectedElement.getNextSibling();
	selectedElement.getParent().insertChild(sibling, cellElement);

	cellElementSetBounds(
	    selectedElement,
	    selectedCell.getStartRow(),
	    selectedCell.getStartColumn(),
	    selectedCell.getRowSpan(),
	    selectedCell.getColumnSpan() - 1);
    }

    public int[] incrRowSpan(Element selectedElement)
    {
	lastError = null;

	Cell selectedCell = getSelectedCell(selectedElement);
	if (selectedCell == null) {
	    return null;
	}

	// The row just below the selected cell is the one to absorb, and it must lie within the same
	// row group.
	int bottomRow = selectedCell.getLastRow() + 1;
	Row row = selectedCell.getRow();
	RowGroup rowGroup = row.getRowGroup();

	if (bottomRow > rowGroup.getLastRowIndex()) {
	    lastError = Msg.msg("cellAtBottomEdgeOfRowGroup");
	    return null;
	}

	int numberOfRemovedCells = 0;
	Row bottomRowObj = rowGroup.getRowAt(bottomRow);
	// If the group returns no Row for that index, the checks are skipped and the do step only
	// lengthens the span.
	if (bottomRowObj != null) {
	    int startColumn = selectedCell.getStartColumn();
	    int lastColumn = selectedCell.getLastColumn();

	    Cell[] cells = bottomRowObj.getCells();

	    for (int i = 0; i < cells.length; ++i) {
		Cell bottomCell = cells[i];

		int bottomCellStartColumn = bottomCell.getStartColumn();
		int bottomCellLastColumn = bottomCell.getLastColumn();

		// Same three-clause overlap test as incrColumnSpan, applied to columns of the cells in the
		// bottom row.
		if ((bottomCellStartColumn >= startColumn &&
		     bottomCellStartColumn <= lastColumn) ||
		    (bottomCellLastColumn >= startColumn &&
		     bottomCellLastColumn <= lastColumn) ||
		    (startColumn >= bottomCellStartColumn &&
		     lastColumn <= bottomCellLastColumn)) {

		    if (bottomCellStartColumn < startColumn ||
			bottomCellLastColumn > lastColumn) {
			lastError = Msg.msg(
			    "multiColumnCellAtBottom", bottomCell.toLabel());
			return null;
		    }

		    // Each overlapping cell is counted, since each will leave the bottom row.
		    ++numberOfRemovedCells;
		}
	    }

	    // If every cell of the bottom row would leave it, the row would be empty, so the edit is
	    // refused.
	    if (numberOfRemovedCells >= cells.length) {
		// All cells in the bottomRow are removed. This is
		// illegal: a row cannot be empty.
		lastError = Msg.msg("wouldMakeRowEmpty");
		return null;
	    }
	}

	// Increase!

	Document doc = selectedElement.getDocument();
	if (doc != null) {
	    doc.beginBatchEditing();
	}

	doIncrRowSpan(selectedCell, bottomRowObj);

	if (doc != null) {
	    doc.endBatchEditing();
	}

	int[] position = new int[] {
	    selectedCell.getStartRow(), selectedCell.getStartColumn()
	};

	invalidateTableBody();
	return position;
    }

    /**
     * Each bottom-row cell inside the selected column range is removed from the bottom row. If its
     * row span reaches past that row into the following row, a copy with a shortened span is
     * placed there, as doDeleteRow does. Otherwise the element is collected for merging. Example:
     * bottom row 5, following row 6, row span 3; 6 < 8, so the copy starts at row 6 with span 2.
     */
    protected void doIncrRowSpan(Cell selectedCell, Row bottomRowObj)
    {
	ArrayList removedList = null;

	if (bottomRowObj != null) {
	    removedList = new ArrayList();

	    int startColumn = selectedCell.getStartColumn();
	    int lastColumn = selectedCell.getLastColumn();

	    Element bottomRow = bottomRowObj.getPeerElement();
	    int bottomRowIndex = bottomRowObj.getIndex();

	    Row followingRow = bottomRowObj.getRowGroup().getFollowingRow(
		bottomRowObj);
	    int followingRowIndex = -1;
	    Element followingRowElement = null;
	    if (followingRow != null) {
		followingRowIndex = followingRow.getIndex();
		followingRowElement = followingRow.getPeerElement();
	    }

	    Cell[] cells = bottomRowObj.getCells();

	    for (int i = 0; i < cells.length; ++i) {
		Cell bottomCell = cells[i];

		int bottomCellStartColumn = bottomCell.getStartColumn();
		int bottomCellLastColumn = bottomCell.getLastColumn();

		if (bottomCellStartColumn >= startColumn &&
		    bottomCellLastColumn <= lastColumn) {

		    Element peerElement = bottomCell.getPeerElement();
		    bottomRow.removeChild(peerElement);

		    int rowSpan = bottomCell.getRowSpan();
		    if (followingRow != null &&
			followingRowIndex < (bottomRowIndex + rowSpan)) {
			
			Element cloned = copyCellElement(peerElement);
			
			cellElementSetBounds(
			    cloned, followingRowIndex,
			    bottomCellStartColumn,
			    rowSpan - (followingRowIndex - bottomRowIndex),
			    bottomCell.getColumnSpan());
			
			// The copy goes before the element the following row reports for the column just past
			// the moved cell.
			Element sibling = followingRow.getCellElementAfterColumn(
			    bottomCellLastColumn + 1);
			followingRowElement.insertChild(sibling, cloned);
		    } else {
			removedList.add(peerElement);
		    }
		}
	    }
	}

	Element selectedElement = selectedCell.getPeerElement();

	// Increase span.

	cellElementSetBounds(
	    selectedElement,
	    selectedCell.getStartRow(),
	    selectedCell.getStartColumn(),
	    selectedCell.getRowSpan() + 1,
	    selectedCell.getColumnSpan());

	// removedList stays null when there was no bottom Row, so nothing is merged then.
	if (removedList != null && removedList.size() > 0) {
	    Element[] removed = new Element[removedList.size()];
	    removedList.toArray(removed);

	    cellElementMerge(selectedElement, removed);
	}
    }

    public int[] decrRowSpan(Element selectedElement)
    {
	lastError = null;

	Cell selectedCell = getSelectedCell(selectedElement);
	if (selectedCell == null) {
	    return null;
	}

	// A one-row cell cannot shrink further.
	if (selectedCell.getRowSpan() == 1) {
	    lastError = Msg.msg("singleRowCell");
	    return null;
	}

	// Decrease!

	Document doc = selectedElement.getDocument();
	if (doc != null) {
	    doc.beginBatchEditing();
	}

	doDecrRowSpan(selectedCell);

	if (doc != null) {
	    doc.endBatchEditing();
	}

	int[] position = new int[] {
	    selectedCell.getStartRow(), selectedCell.getStartColumn()
	};

	invalidateTableBody();
	return position;
    }

    /**
     * When the selected cell's last row exists in its group, a new one-row cell with the same
     * columns is placed there, before the element that row reports for the column past the
     * selected cell. The selected cell then loses its last row. Example: rows 2 to 4 become rows 2
     * to 3, plus a new cell in row 4.
     */
    protected void doDecrRowSpan(Cell selectedCell)
    {
	Element selectedElement = selectedCell.getPeerElement();

	int bottomRow = selectedCell.getLastRow();

	Row row = selectedCell.getRow();
	RowGroup rowGroup = row.getRowGroup();
	Row bottomRowObj = rowGroup.getRowAt(bottomRow);
	if (bottomRowObj != null) {
	    // Add new cellElement.

	    Element cellElement = newCellElement(selectedElement);
	    cellElementSetBounds(
		cellElement,
		bottomRow,
		selectedCell.getStartColumn(),
		1, selectedCell.getColumnSpan());

	    Element sibling = bottomRowObj.getCellElementAfterColumn(
		selectedCell.getLastColumn() + 1);
	    bottomRowObj.getPeerElement().insertChild(sibling, cellElement);
	}

	// Reduce row span.

	cellElementSetBounds(
	    selectedElement,
	    selectedCell.getStartRow(),
	    selectedCell.getStartColumn(),
	    selectedCell.getRowSpan() - 1,
	    selectedCell.getColumnSpan());
    }

    ////

    protected Node[] checkPastable(String text, ClipboardSupport clipSupport)
    {
	// Returns the clipboard nodes only if every one is a wrapper element whose first child element
	// is a cell element; otherwise it returns null. Empty text is refused at once, while an empty
	// node array passes through.
	if (text == null || text.length() == 0) {
	    return null;
	}

	Node[] nodes = clipSupport.getPastableNodes(text);
	// PLAIN_TEXT is a marker value, compared by identity, for clipboard text that holds no nodes.
	if (nodes == ClipboardSupport.PLAIN_TEXT) {
	    return null;
	}

	for (int i = 0; i < nodes.length; ++i) {
	    if (!(nodes[i] instanceof Element)) {
		return null;
	    }

	    Element element = (Element)nodes[i];
	    // Names are compared with != as object identity.
	    if (element.getName() != WRAPPER_ELEMENT_NAME) {
		return null;
	    }

	    Element cellElement = element.getChildElement(0);
	    if (cellElement == null || !isCellElement(cellElement)) {
		return null;
	    }
	}

	return nodes;
    }

    protected Cell[] getPastableCells(String text, ClipboardSupport clipSupport)
    {
	Node[] nodes = checkPastable(text, clipSupport);
	if (nodes == null) {
	    return null;
	}

	Cell[] cells = new Cell[nodes.length];

	for (int i = 0; i < nodes.length; ++i) {
	    Element wrapper = (Element)nodes[i];

	    // -1 is passed as the fallback value, and the checks below reject it. Start row and column
	    // must be at least 0, and spans at least 1.
	    int row = wrapper.getIntAttribute(
		START_ROW_ATTRIBUTE_NAME,
		0, Integer.MAX_VALUE, -1);
	    if (row < 0) {
		return null;
	    }

	    int col = wrapper.getIntAttribute(
		START_COLUMN_ATTRIBUTE_NAME,
		0, Integer.MAX_VALUE, -1);
	    if (col < 0) {
		return null;
	    }

	    int rowSpan = wrapper.getIntAttribute(
		ROW_SPAN_ATTRIBUTE_NAME,
		1, Integer.MAX_VALUE, -1);
	    if (rowSpan <= 0) {
		return null;
	    }

	    int columnSpan = wrapper.getIntAttribute(
		COLUMN_SPAN_ATTRIBUTE_NAME,
		1, Integer.MAX_VALUE, -1);
	    if (columnSpan <= 0) {
		return null;
	    }

	    Element cellElement = wrapper.getChildElement(0);
	    // The clipboard cell holds the element inside the wrapper as its peer, with null passed as
	    // the first argument.
	    Cell cell = new Cell(
		null, cellElement,
		row, col, rowSpan, columnSpan);
	    cells[i] = cell;
	}

	return cells;
    }

    protected Cell getSelectedCell(Element selectedElement)
    {
	TableBody tableBody = getTableBody();
	if (tableBody == null) {
	    // A null model is how an invalid table shows up; the message includes any recorded reason.
	    lastError = invalidTableMsg();
	    return null;
	}

	Cell selectedCell = tableBody.getCellContainingElement(selectedElement);
	if (selectedCell == null) {
	    lastError = Msg.msg("noSelectedCell");
	}

	return selectedCell;
    }

    private final String invalidTableMsg()
    {
	String invalidMsg = Msg.msg("invalidTable");
	// Example shape: the invalidTable message, then a colon and newline, then the reason.
	if (invalidTableReason != null) {
	    invalidMsg = invalidMsg + ":\n" + invalidTableReason;
	}

	return invalidMsg;
    }

    protected Cell getSelectedCellForRowOp(Element selectedElement)
    {
	TableBody tableBody = getTableBody();
	if (tableBody == null) {
	    lastError = invalidTableMsg();
	    return null;
	}

	Cell selectedCell = tableBody.getCellContainingElement(selectedElement);
	if (selectedCell == null) {
	    TableComponent component = tableBody.getComponentForElement(
		selectedElement);
	    if (component != null) {
		if (component instanceof Row) {
		    // A selected row stands for its first cell.
		    Row row = (Row)component;
		    // Relies on the rule, kept by these operations, that a row is never empty.
		    selectedCell = row.getCells()[0];
		}
	    }
	}

	if (selectedCell == null) {
	    lastError = Msg.msg("noSelectedCell");
	}

	return selectedCell;
    }

    protected final String formatCells(ClipboardSupport clipSupport,
	Cell[] cells)
    {
	// Wrap cellElement contained in a Cell into a Element of type
	// WRAPPER_ELEMENT_NAME.

	Node[] nodes = new Node[cells.length];

	for (int i = 0; i < cells.length; ++i) {
	    Cell cell = cells[i];

	    Element wrapper = new Element(WRAPPER_ELEMENT_NAME);
	    // Each wrapper holds a copy of the cell element, so later edits to the table do not change
	    // the copied text.
	    wrapper.appendChild(cell.getPeerElement().copy());

	    wrapper.putAttribute(
		START_ROW_ATTRIBUTE_NAME,
		Integer.toString(cell.getStartRow()));

	    wrapper.putAttribute(
		START_COLUMN_ATTRIBUTE_NAME,
		Integer.toString(cell.getStartColumn()));

	    wrapper.putAttribute(
		ROW_SPAN_ATTRIBUTE_NAME,
		Integer.toString(cell.getRowSpan()));

	    wrapper.putAttribute(
		COLUMN_SPAN_ATTRIBUTE_NAME,
		Integer.toString(cell.getColumnSpan()));

	    nodes[i] = wrapper;
	}

	// Include preferred namespace prefixes into formatted text.
	PrefixEntry[] prefixes =
	    tableBodyElement.getDocument().getPreferredPrefixes(false);

	String formatted = clipSupport.formatNodes(nodes, nodes.length, prefixes);
	return formatted;
    }

    ////

    protected abstract Element newRowElement(Element sibling);

    protected abstract Element newCellElement(Element sibling);

    /**
     * Used when a multi-row cell moves down into a following row; subclasses may override how that
     * copy is made.
     */
    protected Element copyCellElement(Element original)
    {
	return (Element)original.copy();
    }

    protected abstract boolean isCellElement(Element element);

    /**
     * Every geometry change in this class goes through this method, for both new and existing cell
     * elements.
     */
    protected abstract void cellElementSetBounds(Element cellElement,
	int row, int column, int rowSpan, int columnSpan);

    /**
     * Receives the widened cell and the detached elements it absorbed.
     */
    protected abstract void cellElementMerge(Element cellElement,
	Element[] removed);

    ////

    protected static final Name WRAPPER_ELEMENT_NAME =
	Name.get(ClipboardFormat.CLIPBOARD_NAMESPACE, "cell");
    /**
     * The four position attributes are unqualified names on the wrapper element, read back by
     * getPastableCells.
     */
    protected static final Name START_ROW_ATTRIBUTE_NAME =
	Name.get("startRow");
    protected static final Name START_COLUMN_ATTRIBUTE_NAME =
	Name.get("startColumn");
    protected static final Name ROW_SPAN_ATTRIBUTE_NAME =
	Name.get("rowSpan");
    protected static final Name COLUMN_SPAN_ATTRIBUTE_NAME =
	Name.get("columnSpan");

    ////

    protected Element tableBodyElement;
    /**
     * Cached model of tableBodyElement; null means stale, and it is rebuilt on the next
     * getTableBody call.
     */
    protected TableBody tableBody;
    protected String invalidTableReason;

    /**
     * Message from the last operation, or null; each public operation clears it on entry.
     */
    protected String lastError = null;

    ////

    protected TableEditor()
    {
    }
}
