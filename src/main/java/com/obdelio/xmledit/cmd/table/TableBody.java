/*
 * Lays out a table made of row groups of rows of cells and answers position queries about it.
 * initRowGroups stores the groups once and calls layoutCells, which uses SpanHelper to give each
 * cell its start row, start column and clipped spans and sets the row and column counts. The
 * lookup methods scan every cell in group, row and cell order. They match either by peer element
 * or by whether a cell's bounds cover a given index.
 */
package com.obdelio.xmledit.cmd.table;

import com.obdelio.xml.doc.Element;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stores Rows grouped inside RowGroups.
 */
public class TableBody extends TableComponent
{
    public TableBody(Element peerElement)
    {
	super(null, peerElement);
    }

    /**
     * May be called only once per body; a second call throws IllegalStateException.
     */
    public void initRowGroups(RowGroup[] rowGroups)
    {
	if (this.rowGroups != null)
	    throw new IllegalStateException();

	this.rowGroups = rowGroups;
	layoutCells();
    }

    protected void layoutCells()
    {
	SpanHelper helper = new SpanHelper();

	columnCount = 0;

	for (int i = 0; i < rowGroups.length; ++i) {
	    RowGroup rowGroup = rowGroups[i];
	    Row[] rows = rowGroup.getRows();

	    int RowCount = rows.length;

	    for (int y = 0; y < RowCount; ++y) {
		Row row = rows[y];
		// Read before addRow, so it is the 0-based index of the row about to be added.
		int rowIndex = helper.getNextRow();

		helper.addRow();

		Cell[] cells = row.getCells();

		for (int x = 0; x < cells.length; ++x) {
		    Cell cell = cells[x];

		    int startColumn = cell.getStartColumn();
		    int nextColumn = helper.getNextColumn();

		    // A cell's stored start column is kept only if it is at or right of the next free
		    // column.
		    if (startColumn < nextColumn) {
			startColumn = nextColumn;
		    }

		    int rowSpan = cell.getRowSpan();
		    if (rowSpan <= 0) {
			rowSpan = 1;
		    }
		    // Clips the span to the rows left in this group; for example, with 3 rows, y = 1 and
		    // rowSpan 5 gives 2, so no span crosses into the next group.
		    if (y+rowSpan > RowCount) {
			rowSpan = RowCount-y;
		    }

		    int columnSpan = cell.getColumnSpan();
		    if (columnSpan <= 0) {
			columnSpan = 1;
		    }

		    // The same bounds go to the helper so that later cells avoid these columns.
		    cell.setBounds(rowIndex, startColumn, rowSpan, columnSpan);

		    helper.addCell(rowSpan, columnSpan, startColumn);
		}

		// columnCount is the largest next-free column reached after any row's last cell.
		int nextColumn = helper.getNextColumn();

		if (nextColumn > columnCount) {
		    columnCount = nextColumn;
		}
	    }
	}

	// The number of addRow calls, which equals the total number of rows across all groups.
	rowCount = helper.getNextRow();
    }

    public RowGroup[] getRowGroups()
    {
	return rowGroups;
    }

    public int getRowCount()
    {
	return rowCount;
    }

    public int getColumnCount()
    {
	return columnCount;
    }

    // ---

    public TableComponent getComponentForElement(Element peerElement)
    {
	// Matches by identity, checking each group, then its rows, then their cells, and returns null
	// when nothing matches.
	for (int i = 0; i < rowGroups.length; ++i) {
	    RowGroup rowGroup = rowGroups[i];

	    if (rowGroup.getPeerElement() == peerElement)
		return rowGroup;

	    Row[] rows = rowGroup.getRows();

	    for (int j = 0; j < rows.length; ++j) {
		Row row = rows[j];
		if (row.getPeerElement() == peerElement)
		    return row;

		Cell[] cells = row.getCells();

		for (int k = 0; k < cells.length; ++k) {
		    Cell cell = cells[k];
		    if (cell.getPeerElement() == peerElement)
			return cell;
		}
	    }
	}

	return null;
    }

    public Cell getCellContainingElement(Element element)
    {
	// Returns the first cell, in document order, whose peer element isAncestorOf the given
	// element.
	for (int i = 0; i < rowGroups.length; ++i) {
	    Row[] rows = rowGroups[i].getRows();

	    for (int j = 0; j < rows.length; ++j) {
		Cell[] cells = rows[j].getCells();

		for (int k = 0; k < cells.length; ++k) {
		    Cell cell = cells[k];
		    Element cellElement = cell.getPeerElement();
		    if (cellElement.isAncestorOf(element)) {
			return cell;
		    }
		}
	    }
	}

	// If not inside any cell.
	return null;
    }

    public Cell getCellSpanning(int rowIndex, int columnIndex)
    {
	for (int i = 0; i < rowGroups.length; ++i) {
	    Row[] rows = rowGroups[i].getRows();

	    for (int j = 0; j < rows.length; ++j) {
		Cell[] cells = rows[j].getCells();

		for (int k = 0; k < cells.length; ++k) {
		    Cell cell = cells[k];
		    int startRow = cell.getStartRow();
		    int rowSpan = cell.getRowSpan();
		    int startColumn = cell.getStartColumn();
		    int columnSpan = cell.getColumnSpan();
		    // Ranges are half-open; a cell at row 2 with span 2 and column 1 with span 3 covers
		    // rows 2–3 and columns 1–3.
		    if (rowIndex >= startRow && rowIndex < startRow+rowSpan &&
			    columnIndex >= startColumn && 
			    columnIndex < startColumn+columnSpan) {
			return cell;
		    }
		}
	    }
	}

	return null;
    }

    public Cell[] getCellsSpanningRow(int rowIndex)
    {
	ArrayList<Cell> cells1 = new ArrayList<Cell>();

	for (int i = 0; i < rowGroups.length; ++i) {
	    RowGroup rowGroup = rowGroups[i];
	    int firstRowIndex = rowGroup.getFirstRowIndex();
	    int lastRowIndex = rowGroup.getLastRowIndex();

	    // Groups whose inclusive first-to-last row range excludes rowIndex are skipped without
	    // looking at their cells.
	    if (rowIndex < firstRowIndex || rowIndex > lastRowIndex)
		continue;

	    Row[] rows = rowGroup.getRows();

	    for (int j = 0; j < rows.length; ++j) {
		Cell[] cells2 = rows[j].getCells();

		for (int k = 0; k < cells2.length; ++k) {
		    Cell cell = cells2[k];
		    int startRow = cell.getStartRow();
		    int rowSpan = cell.getRowSpan();
		    if (rowIndex >= startRow && rowIndex < startRow+rowSpan)
			cells1.add(cell);
		}
	    }
	}

	Cell[] cells = new Cell[cells1.size()];
	cells1.toArray(cells);

	// Ordered by Cell.sortByColumn; TableEditCommand takes cells[0] from this result.
	if (cells.length > 1)
	    Arrays.sort(cells, Cell.sortByColumn);

	return cells;
    }

    /**
     * Returns every cell whose column span covers the index, unsorted, in group and row order.
     */
    public Cell[] getCellsSpanningColumn(int columnIndex)
    {
	ArrayList<Cell> cells1 = new ArrayList<Cell>();

	for (int i = 0; i < rowGroups.length; ++i) {
	    Row[] rows = rowGroups[i].getRows();

	    for (int j = 0; j < rows.length; ++j) {
		Cell[] cells2 = rows[j].getCells();

		for (int k = 0; k < cells2.length; ++k) {
		    Cell cell = cells2[k];
		    int startColumn = cell.getStartColumn();
		    int columnSpan = cell.getColumnSpan();
		    if (columnIndex >= startColumn && 
			    columnIndex < startColumn+columnSpan)
			cells1.add(cell);
		}
	    }
	}

	Cell[] cells = new Cell[cells1.size()];
	cells1.toArray(cells);
	return cells;
    }

    /**
     * Unlike getCellsSpanningColumn, this returns only cells that start exactly at columnIndex.
     */
    public Cell[] getCellsAtColumn(int columnIndex)
    {
	ArrayList<Cell> cells1 = new ArrayList<Cell>();

	for (int i = 0; i < rowGroups.length; ++i) {
	    Row[] rows = rowGroups[i].getRows();

	    for (int j = 0; j < rows.length; ++j) {
		Cell[] cells2 = rows[j].getCells();

		for (int k = 0; k < cells2.length; ++k) {
		    Cell cell = cells2[k];
		    int startColumn = cell.getStartColumn();
		    if (columnIndex == startColumn)
			cells1.add(cell);
		}
	    }
	}

	Cell[] cells = new Cell[cells1.size()];
	cells1.toArray(cells);
	return cells;
    }

    // ---

    protected RowGroup[] rowGroups;
    /**
     * rowCount and columnCount are valid only after initRowGroups has run layoutCells.
     */
    protected int rowCount;
    protected int columnCount;
}
