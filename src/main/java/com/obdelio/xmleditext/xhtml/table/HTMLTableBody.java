/*
 * Lays out an HTML table body on a grid of rows and columns. The col and colgroup list is set once
 * through initCols, which at once gives each col its start column. layoutCells then places every
 * cell through SpanHelper, clamping row spans to the rows left in the group and resolving colspan
 * 0 against the enclosing colgroup. To do that it reads the starts and spans written by
 * layoutCols, through getColContaining, which maps a grid column back to the innermost col
 * covering it.
 */
package com.obdelio.xmleditext.xhtml.table;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.table.Cell;
import com.obdelio.xmledit.cmd.table.Row;
import com.obdelio.xmledit.cmd.table.SpanHelper;
import com.obdelio.xmledit.cmd.table.TableBody;
import com.obdelio.xmledit.cmd.table.TableComponent;

class HTMLTableBody extends TableBody {
    protected Col[] cols;

    public HTMLTableBody(Element e) {
	super(e);
    }

    public void initCols(Col[] cols) {
	if (this.cols != null) {
	    throw new IllegalStateException();
	}
	this.cols = cols;

	layoutCols();
    }

    /**
     * Assigns start columns from left to right. A colgroup with children takes the sum of its
     * children's spans in place of its own span; e.g. child cols of span 2 and 1 in a group
     * starting at 0 get starts 0 and 2, and the group span becomes 3. A col or an empty colgroup
     * advances the column by its own span.
     */
    protected void layoutCols() {
	int column = 0;
	for (int i = 0; i < cols.length; ++i) {
	    Col col = cols[i];
	    col.start = column;

	    if (col instanceof ColGroup) {
		Col[] group = ((ColGroup) col).cols;

		// span of a colgroup which contains cols is ignored ?!
		if (group.length > 0) {
		    int span = 0;

		    for (int j = 0; j < group.length; ++j) {
			Col group_col = group[j];

			group_col.start = column;
			column += group_col.span;
			span += group_col.span;
		    }

		    col.span = span;
		} else {
		    column += col.span;
		}
	    } else {
		column += col.span;
	    }
	}
    }

    protected void layoutCells() {
	int row, column;
	SpanHelper helper = new SpanHelper();

	columnCount = 0;
	for (int k = 0; k < rowGroups.length; ++k) {
	    Row[] rows = rowGroups[k].getRows();
	    int rowCount = rows.length;

	    for (int i = 0; i < rowCount; ++i) {
		Row r = rows[i];

		row = helper.getNextRow();
		helper.addRow();

		Cell[] cells = r.getCells();

		for (int j = 0; j < cells.length; ++j) {
		    Cell cell = cells[j];

		    column = helper.getNextColumn();

		    int cellRowSpan = cell.getRowSpan();

		    if (cellRowSpan >= 0) {
			if (cellRowSpan == 0) {
			    // A rowspan of 0 means to the end of the row group: the large value is clamped
			    // just below to the rows remaining, e.g. row index 1 of 4 gets span 3.
			    cellRowSpan = 1000000;
			}
			if (i + cellRowSpan > rowCount) {
			    cellRowSpan = rowCount - i;
			}
		    }

		    if (cellRowSpan <= 0) {
			cellRowSpan = 1;
		    }

		    int cellColumnSpan = cell.getColumnSpan();

		    if (cellColumnSpan == 0) {
			// For colspan 0 the cell spans to the end of its colgroup, e.g. a group starting at 2
			// with span 4 gives a cell at column 3 a span of 4 - 1 = 3; outside any colgroup it
			// falls back to 1.
			Col col = getColContaining(column);

			if (col != null) {
			    ColGroup colGroup = null;

			    if (col instanceof ColGroup) {
				colGroup = (ColGroup) col;
			    } else if (col.getParentComponent() instanceof ColGroup) {
				colGroup = (ColGroup) col.getParentComponent();
			    }

			    if (colGroup != null) {
				// colspan="0": cell spans up to the end of
				// the enclosing colgroup.
				cellColumnSpan =
				    colGroup.span - (column - colGroup.start);
			    }
			}
		    }

		    if (cellColumnSpan <= 0) {
			cellColumnSpan = 1;
		    }

		    cell.setBounds(row, column, cellRowSpan, cellColumnSpan);

		    helper.addCell(cellRowSpan, cellColumnSpan, column);
		}

		// After the row's cells, the helper's next free column is the row's width, and the widest
		// row sets columnCount.
		column = helper.getNextColumn();
		if (column > columnCount) {
		    columnCount = column;
		}
	    }
	}

	// The helper's next row after all groups gives the total row count across every row group.
	rowCount = helper.getNextRow();
    }

    public Col[] getCols() {
	return cols;
    }

    /**
     * Scans the top-level cols for the one whose range start to start+span-1 holds the column,
     * then, if that is a colgroup, scans its children. Returns null when the column lies past the
     * last col, and returns the colgroup itself when none of its children covers the column.
     */
    public Col getColContaining(int column) {
	Col colContaining = null;

	for (int i = 0; i < cols.length; ++i) {
	    Col col = cols[i];

	    if (column >= col.start && column < col.start + col.span) {
		colContaining = col;
		break;
	    }
	}

	if (colContaining != null && colContaining instanceof ColGroup) {
	    Col[] children = ((ColGroup) colContaining).cols;

	    // Here, we want the *innermost* col which contains the column.

	    for (int i = 0; i < children.length; ++i) {
		Col child = children[i];

		if (column >= child.start && column < child.start + child.span) {
		    return child;
		}
	    }
	}

	return colContaining;
    }
}
