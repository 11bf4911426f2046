package com.obdelio.xmleditapp.tableedit;

import com.obdelio.xmledit.doc.Element;

import java.util.Comparator;

/**
 * Models a table cell.
 */
public class Cell extends TableComponent
{
    /** Sorts according to startColumn. */
    public final static class SortByColumn implements Comparator
    {
        public int compare(Object a, Object b)
        {
            // Orders by startColumn alone, so cells from different rows that start in the same
            // column compare equal.
            return ((Cell) a).startColumn - ((Cell) b).startColumn;
        }
    }

    /** To sort cells according to startColumn. */
    public static SortByColumn sortByColumn = new SortByColumn();

    /**
     * The 0-based index of the cell's first row.
     *
     * <p>Each cell occupies locations with coordinates
     * <code>[r, c]</code> where ...
     *
     * <pre>
     *   startRow &le; r &lt; (startRow + rowSpan)
     *   startColumn &le; c &lt; (startColumn + columnSpan)
     * </pre>
     */
    protected int startRow;

    /**
     * The number of rows spanned by this cell.
     */
    protected int rowSpan;

    /**
     * The 0-based index of the cell's first column.
     */
    protected int startColumn;

    /**
     * The number of columns spanned by this cell.
     */
    protected int columnSpan;

    public Cell(
        Row row, Element peerElement,
        int startRow, int startColumn, int rowSpan, int columnSpan)
    {
        super(row, peerElement);
        // Bounds are stored unchecked; GenericTableEditor passes -1 for startRow and startColumn
        // until the cells are placed on the grid.
        setBounds(startRow, startColumn, rowSpan, columnSpan);
    }

    /**
     * Sets this cell's location in the table (startRow, startColumn)
     * plus its rowSpan and columnSpan.
     */
    public void setBounds(
        int startRow, int startColumn, int rowSpan, int columnSpan)
    {
        this.startRow = startRow;
        this.startColumn = startColumn;
        this.rowSpan = rowSpan;
        this.columnSpan = columnSpan;
    }

    public Row getRow()
    {
        return (Row) parentComponent;
    }

    public int getStartRow()
    {
        return startRow;
    }

    public int getRowSpan()
    {
        return rowSpan;
    }

    /**
     * Returns the index of this cell's last row.
     * <pre>
     *   getLastRow() = getStartRow() + getRowSpan() -1
     * </pre>
     */
    public int getLastRow()
    {
        // Example: startRow 2 with rowSpan 3 occupies rows 2, 3 and 4, so this returns 4.
        return startRow + rowSpan -1;
    }

    public int getStartColumn()
    {
        return startColumn;
    }

    public int getColumnSpan()
    {
        return columnSpan;
    }

    /**
     * Returns the index of this cell's last column.
     * <pre>
     *   getLastColumn() = getStartColumn() + getColumnSpan() -1
     * </pre>
     */
    public int getLastColumn()
    {
        return startColumn + columnSpan -1;
    }

    /**
     * Returns a label depending on (startRow, startColumn).
     * For instance, [2, 2] maps to C3.
     */
    public String toLabel()
    {
        return toLabel(startRow, startColumn);
    }

    /**
     * Returns a label depending on (rowIndex, columnIndex).
     * For instance, [2, 2] maps to C3.
     */
    public static String toLabel(int rowIndex, int columnIndex)
    {
        // Column letters: A..Z, AA..AZ, BA.., etc.
        StringBuffer buffer = new StringBuffer();
        // Column letters are bijective base 26, so each digit is decremented first and A means 0,
        // with no zero digit. Example: columnIndex 27 gives i=28 and digit B, then i=1 and digit
        // A, so the result is AB.
        for(int i = 1 + columnIndex; i > 0; i /= 26)
        {
            --i;
            int c = i % 26;
            buffer.insert(0, (char) ('A' + c));
        }

        // Row numbers in labels are 1-based: rowIndex 2 becomes "3".
        buffer.append(Integer.toString(1 + rowIndex));
        return buffer.toString();
    }
}
