package com.obdelio.xmledit.cmd.table;

import com.obdelio.xml.doc.Element;

import java.util.Comparator;

/**
 * Table cell.
 */
public class Cell extends TableComponent {
    /**
     * Compares two cells column-wise.
     * May be used to sort an array or a List of cells
     * (provided those cells belong to the same table).
     */
    public static final class SortByColumn implements Comparator<Cell> {
	/**
	 * Only meaningful for cells of the same table, since column indexes are per table.
	 */
	public int compare(Cell arg1, Cell arg2) {
	    // Plain subtraction is exact here because column indexes are small non-negative ints; no
	    // overflow in practice.
	    return arg1.startColumn - arg2.startColumn;
        }
    }

    /**
     * Shared stateless comparator; it holds no fields, so one instance serves all callers.
     */
    public static SortByColumn sortByColumn = new SortByColumn();

    /**
     * Row index, starting from 0.
     */
    protected int startRow;

    /*
     * Column index, starting from 0.
     */
    protected int startColumn;

    /**
     * Both spans are expected to be at least 1; getLastRow and getLastColumn rely on this.
     */
    protected int rowSpan;
    protected int columnSpan;

    /**
     * Constructs a Cell.
     *
     * @param parentRow the Row to which this Cell belongs.
     *
     * @param peerElement the document element (cell element)
     * "invisibly" mapped by this visual element (Cell).
     *
     * @param startRow row index starting from 0.
     *
     * @param startColumn column index starting from 0.
     *
     * @param rowSpan the number of consecutive rows spanned by this
     * Cell.
     *
     * @param columnSpan the number of consecutive columns spanned by
     * this Cell. &gt;= 1.
     */
    public Cell(Row parentRow, Element peerElement,
	    int startRow, int startColumn, int rowSpan, int columnSpan) {
	super(parentRow, peerElement);
	setBounds(startRow, startColumn, rowSpan, columnSpan);
    }

    /**
     * @param startRow row index starting from 0.
     *
     * @param startColumn column index starting from 0.
     *
     * @param rowSpan the number of consecutive rows spanned by this
     * Cell.
     *
     * @param columnSpan the number of consecutive columns spanned by
     * this Cell. &gt;= 1.
     */
    public void setBounds(int startRow, int startColumn,
	    int rowSpan, int columnSpan) {
	this.startRow = startRow;
	this.startColumn = startColumn;
	this.rowSpan = rowSpan;
	this.columnSpan = columnSpan;
    }

    /**
     * Returns the Row to which this cell belongs
     * (the value of property "parentComponent").
     */
    public Row getRow() {
	return (Row) parentComponent;
    }

    /**
     * Returns the row index of the first row spanned by this cell.
     * Starts from 0.
     */
    public int getStartRow() {
	return startRow;
    }

    /**
     * Returns the number of consecutive rows spanned by this cell.
     * &gt;= 1.
     */
    public int getRowSpan() {
	return rowSpan;
    }

    /**
     * Returns the row index of the last row spanned by this cell.
     * Starts from 0.
     */
    public int getLastRow() {
        // A cell starting at row 2 with rowSpan 3 ends at row 4.
        return startRow + rowSpan - 1;
    }

    /**
     * Returns the column index of the first column spanned by this cell.
     * Starts from 0.
     */
    public int getStartColumn() {
	return startColumn;
    }

    /**
     * Returns the number of consecutive columns spanned by this cell.
     * &gt;= 1.
     */
    public int getColumnSpan() {
	return columnSpan;
    }

    /**
     * Returns the column index of the last column spanned by this cell.
     * Starts from 0.
     */
    public int getLastColumn() {
        return startColumn + columnSpan - 1;
    }

    /**
     * Returns this cell label following the spreadsheet coordinate
     * convention, i.e. [A-Z]+[0-9]+.
     */
    public String toLabel() {
	return toLabel(startRow, startColumn);
    }

    /**
     * Returns a cell label, following the spreadsheet coordinate
     * convention, i.e. [A-Z]+[0-9]+.
     *
     * @param row row index starting from 0.
     *
     * @param column column index starting from 0.
     */
    public static String toLabel(int row, int column) {
	StringBuilder buf = new StringBuilder();
	// Bijective base-26: the decrement before each digit lets 'Z' be followed by 'AA' with no zero
	// digit.
	int col = column + 1; // 1-based

        while (col > 0) {
	    // Example: column 26 gives col 27, then 26 -> 'A', then 0 -> 'A', so "AA"; column 25 gives
	    // "Z".
	    col--; // 0-based
            int c = col % 26;
            col /= 26;
            buf.insert(0, (char) ('A' + c));
	}

	// Row 0, column 0 gives "A1".
	buf.append(Integer.toString(row + 1)); // 1-based

	return buf.toString();
    }
}
