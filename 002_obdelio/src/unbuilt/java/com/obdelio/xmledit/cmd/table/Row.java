package com.obdelio.xmledit.cmd.table;

import com.obdelio.xml.doc.Element;

/**
 * Table row.
 */
public class Row extends TableComponent
{
    protected Cell[] cells;

    /**
     * Constructs a Row.
     *
     * @param parentRowGroup RowGroup to which this Row belongs.
     *
     * @param peerElement the document element (row element)
     * "invisibly" mapped by this visual element (Row).
     *
     * <p>{@link #initCells initCells()} completes the initialization
     * of this Row.
     */
    public Row(RowGroup parentRowGroup, Element peerElement) {
	super(parentRowGroup, peerElement);
    }

    /**
     * Completes the initialization of this Row.
     *
     * @param cells row cells.
     *
     * @exception IllegalStateException if the row cells have already
     * been initialized.
     */
    public void initCells(Cell[] cells) {
	// Cells can be set once only.
	if (this.cells != null) {
	    throw new IllegalStateException();
	}

	this.cells = cells;
    }

    /**
     * Returns the RowGroup to which this row belongs (the value of
     * property "parentComponent").
     */
    public RowGroup getRowGroup() {
	return (RowGroup) parentComponent;
    }

    /**
     * Returns the row cells.
     *
     * @see #getIndex getIndex()
     */
    public Cell[] getCells() {
	return cells;
    }

    /**
     * Returns the index of this row. Starts from 0.
     * Returns -1 if this row has no cells.
     */
    public int getIndex() {
	if (cells == null || cells.length == 0) {
	    return -1;
	} else {
	    // The row index is taken from its first cell, so it is -1 until cells are present.
	    return cells[0].getStartRow();
	}
    }

    /**
     * Returns the first cell, among this row cells, starting at or after
     * the specified column.
     *
     * @param column column starting from 0.
     *
     * @return the cell; null if no such cell exists.
     */
    public Cell getCellAfterColumn(int column) {
	if (cells != null) {
	    for (int i = 0; i < cells.length; ++i) {
		Cell cell = cells[i];
		// Relies on cells being in column order; the first match is returned.
		if (cell.getStartColumn() >= column) {
		    return cell;
		}
	    }
	}

	return null;
    }

    /**
     * Returns the peer element of the first cell, among this row
     * cells, starting at or after the specified column.
     *
     * @param column column starting from 0.
     *
     * @return the peer element of the cell; null if no such cell exists.
     */
    public Element getCellElementAfterColumn(int column) {
	Cell cell = getCellAfterColumn(column);
	return (cell == null) ? null : cell.getPeerElement();
    }
}
