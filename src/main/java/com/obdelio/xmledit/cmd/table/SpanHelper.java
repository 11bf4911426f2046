/*
 * Places cells on a grid while they are added one row at a time, so a cell skips columns that
 * row-spanning cells from earlier rows already fill. Call reset (or use a new instance), then
 * addRow before each row's cells, then addCell once per cell in order. getNextRow and
 * getNextColumn report where the next row or cell will land. Each Row keeps a growable array of
 * occupied-column flags, and rows that a span reaches are created ahead of their addRow.
 */
package com.obdelio.xmledit.cmd.table;

/**
 * Helper class that computes starting row and column of each Cell (as holding 
 * cells are iteratively added to a table body).
 */
public final class SpanHelper
{
    /**
     * cells[i] is true once column i is occupied; cellCount is the used width and nextColumn is
     * the column just after the last cell added in this row.
     */
    static private final class Row
    {
        public Row()
        {
        }

        /**
         * Only the first cellCount flags can be set, so clearing them is enough to reuse the
         * arrays.
         */
        public void reset()
        {
            for (int i = 0; i < cellCount; ++i)
                cells[i] = false;
            nextColumn = 0;
            cellCount = 0;
        }

        /**
         * Example: flags {T,T,F,T} with nextColumn 1 give 2; if no free column exists below
         * cellCount, the answer is cellCount.
         */
        public int getNextColumn()
        {
            for (int col = nextColumn; col < cellCount; ++col) {
                if (!cells[col]) {
                    return col;
                }
            }

            return cellCount;
        }
		
        /**
         * Grows to at least double the length; for example, length 3 needing 4 becomes 6.
         */
        public void checkCellCapacity(int capacity)
        {
            if (capacity <= cells.length) {
                return;
            }

            capacity = Math.max(capacity, 2*cells.length);
            boolean[] cells2 = new boolean[capacity];
            System.arraycopy(cells, 0, cells2, 0, cells.length);
            this.cells = cells2;
        }

        public boolean[] cells = new boolean[0];
        public int cellCount = 0;
        public int nextColumn = 0;		
    }

    public SpanHelper()
    {
    }

    public void reset()
    {
        for (int i = 0; i < rowCount; ++i)
            rows[i].reset();
        nextRow = 0;
        rowCount = 0;
    }

    public void addRow()
    {
        // A row already reserved by an earlier row span is reused; a new row is allocated only
        // past rowCount.
        if (nextRow == rowCount) {
            checkRowCapacity(++rowCount);
        }
        ++nextRow;
    }

    public void addCell(int rowSpan, int columnSpan)
    {
        addCell(rowSpan, columnSpan, -1/*startColumn*/);
    }

    public void addCell(int rowSpan, int columnSpan, int startColumn)
    {
        // The current row is the last one added, so addRow must come before any addCell; otherwise
        // rows[-1] throws.
        int row0 = nextRow - 1;
        int row1 = row0 + rowSpan;

        if (row1 > rowCount) {
            checkRowCapacity(row1);
            rowCount = row1;
        }

        Row row = rows[row0];

        // startColumn can only push the cell further right; with the next free column at 2, a
        // startColumn of 5 gives 5 and a startColumn of 1 gives 2.
        int col0 = row.getNextColumn();
        if (startColumn > col0)
            col0 = startColumn;

        int col1 = col0 + columnSpan;

        // Marks columns col0 to col1-1 in every spanned row, widening those rows as needed.
        for (int r = row0; r < row1; ++r) {
            Row row2 = rows[r];
            if (col1 > row2.cellCount) {
                row2.checkCellCapacity(col1);
                row2.cellCount = col1;
            }
            for (int col = col0; col < col1; ++col)
                row2.cells[col] = true;
        }

        row.nextColumn = col1;
    }

    private void checkRowCapacity(int capacity)
    {
        if (capacity <= rows.length) {
            return;
        }

        // The new slots get fresh Row objects, so every entry up to rows.length is non-null.
        capacity = Math.max(capacity, 2*rows.length);
        Row[] rows2 = new Row[capacity];
        System.arraycopy(rows, 0, rows2, 0, rows.length);
        for (int i = rows.length; i < capacity; ++i)
            rows2[i] = new Row();
        rows = rows2;
    }

    public int getNextRow()
    {
        return nextRow;
    }

    public int getNextColumn()
    {
        // Gives 0 before the first addRow.
        return nextRow == 0 ? 0 : rows[nextRow-1].getNextColumn();
    }

    private Row[] rows = new Row[0];
    private int rowCount = 0;
    private int nextRow = 0;
}
