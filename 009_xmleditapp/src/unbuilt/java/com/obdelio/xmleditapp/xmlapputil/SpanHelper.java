package com.obdelio.xmleditapp.xmlapputil;

/**
 * Tracks which grid slots are taken by cells spanning several rows or columns, so each new cell
 * goes to the next free column. Row objects are kept and reused across reset().
 */
public final class SpanHelper
{
    private Row[] rows;
    private int rowCount;
    private int nextRow;

    /**
       Constructs a new, empty SpanHelper.
    */
    public SpanHelper()
    {
        rows = new Row[0]; 
        rowCount = 0;
        nextRow = 0;
    }
    
    // Operations.
    
    /**
       Resets this SpanHelper.
    */
    public void reset()
    {
        int nrows = rowCount;
        for(int i = 0; i < nrows; ++i) {
            Row row = rows[i];
            row.reset();
        }
        
        nextRow = 0;
        rowCount = 0;
    }

    /**
       Adds a new row.
    */
    public void addRow()
    {
        // Rows ahead of nextRow may already exist because an earlier cell had a rowSpan above 1.
        // In that case addRow just steps into the existing row.
        if(nextRow == rowCount) {
            ++rowCount;
            checkRowCapacity(rowCount);
        }
        
        ++nextRow;
    }
    
    /**
       Adds a new cell having the specified row and column spans in the
       current row.
       
       <p>Equivalent to <code>addCell(rowSpan, colSpan, -1)</code>.
    */
    public void addCell(int rowSpan, int colSpan)
    {
        addCell(rowSpan, colSpan, -1);
    }
    
    /**
       Adds a new cell having the specified row and column spans in the
       current row at a column greater than or equal to a minimum column
       number.
    */
    public void addCell(int rowSpan, int colSpan, int minColumn)
    {
        // Requires addRow() to have been called first. With nextRow 0, rows[-1] throws.
        int row = nextRow - 1;
        
        int row2 = row + rowSpan;
        if(row2 > rowCount) {
            checkRowCapacity(row2);
            rowCount = row2; 
        }
    
        Row row1 = rows[row];
        // Example: row 0 holds a cell with rowSpan 2 and colSpan 2 at column 0. In row 1, slots 0
        // and 1 are already set, so the new cell starts at column 2.
        int column = row1.getNextColumn(); 

        if(minColumn > column) {
            column = minColumn;
        }
        int column2 = column + colSpan;
        
        for(int r = row; r < row2; ++r) {
            Row row3 = rows[r];
        
            if(column2 > row3.cellCount) {
                row3.checkCellCapacity(column2);
                row3.cellCount = column2;
            }
            
            for(int c = column; c < column2; ++c) {
                row3.cells[c] = true;
            }
        }
        
        // Set past the new cell even when minColumn skipped free slots. getNextColumn scans from
        // nextColumn, so those slots stay unused.
        row1.nextColumn = column2;
    }

    private void checkRowCapacity(int capacity)
    {
        if(capacity <= rows.length) {
            return;
        }
        
        int newCapacity = Math.max(capacity, 2 * rows.length);
        
        Row[] newRows = new Row[newCapacity];
        System.arraycopy(rows, 0, newRows, 0, rows.length);
        
        // Every slot holds a Row, so rows[r] is never null within capacity.
        for(int i = rows.length; i < newCapacity; ++i) {
            newRows[i] = new Row();
        }
        
        rows = newRows;
    }

    // Queries.
    
    /**
       Gets location of next row where addRow() will add a new row.
    */
    public int getNextRow()
    {
        return nextRow;
    }
    
    /**
       Gets location of next column where addCell() will add a new cell.
    */
    public int getNextColumn()
    {
        if(nextRow == 0) {
            return 0;
        } else {
            Row row = rows[nextRow - 1];
            return row.getNextColumn();
        }
    }

    private static final class Row
    {
        public boolean[] cells;
        public int cellCount;
        public int nextColumn;
                
        public Row()
        {
            this.cells = new boolean[0];
            this.cellCount = 0;
            this.nextColumn = 0;
        }
        
        public void reset()
        {
            int n = cellCount;
            for(int i = 0; i < n; ++i) {
                cells[i] = false;
            }
            
            nextColumn = 0;
            cellCount = 0;
        }
        
        public int getNextColumn()
        {
            int column = nextColumn;
    
            while(column < cellCount && cells[column]) {
                ++column;
            }
            
            return column;
        }

        public void checkCellCapacity(int capacity)
        {
            if(capacity <= cells.length) {
                return;
            }
            
            int newCapacity = Math.max(capacity, 2 * cells.length);
            boolean[] newCells = new boolean[newCapacity];
            System.arraycopy(cells, 0, newCells, 0, cells.length);
            cells = newCells;
        }
    }
}
