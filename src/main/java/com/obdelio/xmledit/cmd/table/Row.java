package com.obdelio.xmledit.cmd.table;

import com.obdelio.xml.doc.Element;

/**
 * A row of a table, made of cells.
 *
 * @see com.obdelio.xmledit.cmd.table.TableEditor
 */
  public class Row extends TableComponent {
    /**
     * Null until initCells, which may set it only once.
     */
    protected Cell[] cells;

    public Row(RowGroup rowGroup, Element rowElem) {
        super(rowGroup, rowElem);
    }

    public void initCells(Cell[] cells) {
        if (this.cells != null) {
            // Cells cannot be replaced once set.
            throw new IllegalStateException();
        }

        this.cells = cells;
    }

    public RowGroup getRowGroup() {
        return (RowGroup) parentComponent;
    }

    public Cell[] getCells() {
        return cells;
    }

    /**
     * Returns the index of this row in a virtual table hiding any presence
     * of &quot;row spans&quot; and/or &quot;column spans&quot;.
     */
    public int getIndex() {
        if (cells == null || cells.length == 0) {
            return -1;
        }

        // Taken from the first cell's start row; -1 while there are no cells.
        return cells[0].getStartRow();
    }

    /**
     * Returns the cell whose start column is greater than or equal to
     * <i>startColumn</i>.
     */
    public Cell getCellAfterColumn(int startColumn) {
        if (cells != null) {
            // Returns the first cell in array order whose start column qualifies.
            for (Cell cell : cells) {
                if (cell.getStartColumn() >= startColumn) {
                    return cell;
                }
            }
        }

        return null;
    }

    /**
     * Returns the element peering the cell whose start column is greater than
     * or equal to <i>startColumn</i>.
     */
    public Element getCellElementAfterColumn(int startColumn) {
        Cell cell = getCellAfterColumn(startColumn);

        return (cell == null) ? null : cell.getPeerElement();
    }
}
