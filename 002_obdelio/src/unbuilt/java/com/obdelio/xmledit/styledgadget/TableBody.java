/*
 * Lays out gadgets in a grid of rows and cells, with row and column spans, optional start columns,
 * per-cell styles and width specifications, and optional spreadsheet-like column letters and row
 * numbers. Cells are held in rows, while the inherited child list holds the same gadgets flattened
 * row by row, so each row or cell edit updates both in step. layoutContent places cells on a grid
 * matrix, optionally computes per-column constrained widths and lays children out again with them,
 * then runs horizontalLayout and verticalLayout to set cell and gadget positions. paintRelayout
 * uses a one-cell cache to repaint only a changed cell or to shift the rows below it, and
 * paintContent draws labels and cell boxes.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

public class TableBody extends ContainerBox implements TextLines {
    /**
     * Caller-side description of a cell; the table copies its values into a CellImpl on insertion,
     * so changing a Cell afterwards does not change the table.
     */
    public static class Cell {
        /**
	 * The child (data) Gadget for this Cell.
	 */
        public Gadget gadget;

        /**
	 * rowSpan >= 1. 1 means no rowspan.
	 */
        public int rowSpan;

        /**
	 * columnSpan >= 1. 1 means no columnspan.
	 */
        public int columnSpan;

        /**
	 * -1 if not specified. Cell's column index otherwise.
	 */
        public int startColumn;

        /**
	 * Style used to draw the cell's box and to align its gadget.
	 */
        public Style style;

        /**
	 * Minimum width of the cell content. Ignored if <= 0. Otherwise, if
         * <ul>
         * <li><code>widthSpec1IsPercent == false</code>
         * <code>widthSpec1</code> is expressed in pixels.
         * <li><code>widthSpec1IsPercent == true</code>, <code>widthSpec1</code>
         * is in percent of the constrained width of the table body.
         * </ul>
         * Initial value: <code>-1</code>.
	 */
        public int widthSpec1;

        /**
         * Selects how widthSpec1 is read; computeColumnConstrainedWidth ignores it whenever
         * widthSpec1 <= 0.
         */
        public boolean widthSpec1IsPercent;

        /**
         * Relative weight of the spanned columns when the constrained width
         * is distributed among columns.
         * <ul>
         * <li><code>widthSpec2 = -1</code> for no specified weight.
         * <li><code>widthSpec2 = 0</code> (with no <code>widthSpec1</code>)
         * gives the spanned columns a minimal width.
         * </ul>
         * Initial value: <code>-1</code>.
         */
        public int widthSpec2;

        /**
         * Defaults describe a plain one-by-one cell with no start column and no width
         * specification, drawn with Box.DEFAULT_STYLE.
         */
        public Cell() {
            gadget = null;
            rowSpan = 1;
            columnSpan = 1;
            startColumn = -1;
            style = Box.DEFAULT_STYLE;
            widthSpec1 = -1;
            widthSpec1IsPercent = false;
            widthSpec2 = -1;
        }
    }

    /**
     * Cell plus its location. findCell and getCell fill it, and they report the placed grid column
     * (CellImpl.column) in startColumn, which is -1 until a layout has run.
     */
    public static class CellInfo extends Cell {
        /**
	 * Cell's row index if CellInfo was returned by a method. Initial
         * value: -1;
	 */
        public int rowIndex;

        /**
	 * Cell's index within its row if CellInfo was returned by a method.
         * Initial value: -1;
	 */
        public int cellIndex;

        public CellInfo() {
            rowIndex = -1;
            cellIndex = -1;
        }
    }

    /**
     * Internal copy of a Cell plus the geometry computed by layout. x, y, width and height are
     * relative to the grid origin, before the border, padding and label strip offsets that
     * paintContent and paintRelayout add.
     */
    protected static class CellImpl extends Cell {
        /**
	 * Grid column index of the cell. -1 until cells have been placed.
	 */
        public int column;

        /**
         * Set by horizontalLayout to the left edge of the cell's first column.
         */
        public int x;

        /**
	 * Initial value: -1;
	 */
        public int y;

        /**
         * Set by horizontalLayout to the sum of the spanned column widths plus the spacing between
         * them.
         */
        public int width;

        /**
	 * Initial value: -1.
	 */
        public int height;

        /**
	 * Initial value: -1.
	 */
        public int gadgetBaseLine;

        /**
	 * Initial value: -1. gadgetBaseline + border + paddings.
	 */
        public int rowBaseLine;

        /**
	 * Initial value: -1. Minimum width computed by
	 * computeColumnConstrainedWidth().
	 */
        public int minWidth;

        /**
         * Field values are copied one by one; the Style reference is shared with the source Cell,
         * not duplicated. Geometry starts at -1, and column -1 is what paintContent, paintRelayout
         * and getSizeConstraints treat as not yet placed.
         */
        public CellImpl(Cell cell) {
            column = -1;
            x = -1;
            y = -1;
            width = -1;
            height = -1;
            gadgetBaseLine = -1;
            rowBaseLine = -1;
            minWidth = -1;
            gadget = cell.gadget;
            rowSpan = cell.rowSpan;
            columnSpan = cell.columnSpan;
            startColumn = cell.startColumn;
            style = cell.style;
            widthSpec1 = cell.widthSpec1;
            widthSpec1IsPercent = cell.widthSpec1IsPercent;
            widthSpec2 = cell.widthSpec2;
        }
    }

    /**
     * One slot of the placement matrix built by layoutContent. Slots covered by a span hold a
     * GridItem with a null cell. Inside computeColumnConstrainedWidth, height temporarily holds a
     * column weight rather than a height.
     */
    private static class GridItem {
        /**
	 * null if this is not the top - left corner of matrix spanned by cell.
	 */
        public CellImpl cell;

        /**
	 * width or -1 (see TableBody.horizontalLayout()).
	 */
        public int width;

        /**
	 * height or -1 (see TableBody.verticalLayout()).
	 */
        public int height;

        public GridItem() {
            this(null);
        }

        /**
	 * cell - top - left cell. 
	 */
        public GridItem(CellImpl cell) {
            this.cell = cell;
            width = -1;
            height = -1;
        }
    }

    /**
     * Label metrics plus the column width and row height arrays; horizontalLayout and
     * verticalLayout store their own result arrays here, so paintContent draws labels sized like
     * the last layout.
     */
    private static final class ColRowLabelInfo {
        public int labelWidth;

        public int labelHeight;

        public int[] columnWidth;

        public int[] rowHeight;

        public Font labelFont;
    }

    /**
     * Shared empty row content used by addRow() and insertRow(int).
     */
    private static final Cell[] noCells = new Cell[0];

    /**
     * Pixels added on each side of the label text, horizontally and vertically.
     */
    private static final int LABEL_MARGIN_WIDTH = 2;

    private static final int LABEL_MARGIN_HEIGHT = 2;

    /**
     * Horizontal spacing between cells, in pixels.
     */
    private int horizontalSpacing;

    /**
     * Vertical spacing between cells, in pixels.
     */
    private int verticalSpacing;

    /**
     * When true, layoutContent reserves a strip on the left for row numbers and one on top for
     * column letters.
     */
    private boolean addColRowLabels;

    /**
     * [rowIndex][cellIndex]
     */
    protected CellImpl[][] rows;

    /**
     * int[columnCount]. computed by layoutContent() if relayout = true. Hence
     * it can be used from layoutContent() if relayout = false and from
     * getSizeConstraints().
     */
    private int[] columnConstrainedWidth;

    /**
     * Computed by layoutContent(). Modified by paintRelayout().
     */
    private ColRowLabelInfo colRowLabelInfo;

    /**
     * Cached info shared between getSizeConstraints() and paintRelayout().
     */
    private CellImpl cachedCell;

    /**
     * Row of cachedCell, which paintRelayout hands to verticalRelayoutFromRow as the row to re-lay
     * out.
     */
    private int cachedCellRowIndex;

    /**
     * Constrained content width of cachedCell, or -1 until getSizeConstraints computes it;
     * fetchCell resets it whenever it caches another cell.
     */
    private int cachedCellConstrainedWidth;

    /**
     * Scratch CellInfo reused by insertCell, removeChild and replaceChild to look up a child's
     * position, so each of these calls overwrites the previous lookup result.
     */
    private CellInfo cellInfo;

    /**
     * Starts with no rows, zero spacing and labels off; the empty columnConstrainedWidth holds no
     * column constraint yet.
     */
    public TableBody() {
        super();
        horizontalSpacing = 0;
        verticalSpacing = 0;
        addColRowLabels = false;
        rows = new CellImpl[0][];
        columnConstrainedWidth = new int[0];
        colRowLabelInfo = null;
        cachedCell = null;
        cachedCellRowIndex = -1;
        cachedCellConstrainedWidth = -1;
        cellInfo = new CellInfo();
    }

    /**
     * Same initial state as the no-argument constructor, with the given style passed to the
     * superclass.
     */
    public TableBody(Style style) {
        super(style);
        horizontalSpacing = 0;
        verticalSpacing = 0;
        addColRowLabels = false;
        rows = new CellImpl[0][];
        columnConstrainedWidth = new int[0];
        colRowLabelInfo = null;
        cachedCell = null;
        cachedCellRowIndex = -1;
        cachedCellConstrainedWidth = -1;
        cellInfo = new CellInfo();
    }

    public void setHorizontalCellSpacing(int spacing) {
        horizontalSpacing = spacing;
    }

    public int getHorizontalCellSpacing() {
        return horizontalSpacing;
    }

    public void setVerticalCellSpacing(int spacing) {
        verticalSpacing = spacing;
    }

    public int getVerticalCellSpacing() {
        return verticalSpacing;
    }

    /**
     * Enabling replaces any previous label data with an empty ColRowLabelInfo whose sizes and
     * arrays are only filled by the next layoutContent; disabling drops it.
     */
    public void setAddingColumnRowLabels(boolean value) {
        addColRowLabels = value;
        if (value) {
            colRowLabelInfo = new ColRowLabelInfo();
        } else {
            colRowLabelInfo = null;
        }
    }

    public boolean isAddingColumnRowLabels() {
        return addColRowLabels;
    }

    public void addRow() {
        insertRow(rows.length, noCells);
    }

    public void addRow(Cell[] cells) {
        insertRow(rows.length, cells);
    }

    public void insertRow(int row) {
        insertRow(row, noCells);
    }

    /**
     * row may range from 0 to getRowCount(); the row at that index and those after it move down by
     * one. The new gadgets go into the child list at the flattened position of the row's first
     * cell, in cell order, which keeps child order equal to row-major cell order.
     */
    public void insertRow(int row, Cell[] cells) {
        CellImpl[][] newRows = new CellImpl[rows.length + 1][];
        if (row > 0) {
            System.arraycopy(rows, 0, newRows, 0, row);
        }
        final int tail = rows.length - row;
        if (tail > 0) {
            System.arraycopy(rows, row, newRows, row + 1, tail);
        }
        CellImpl[] newCells = new CellImpl[cells.length];
        for (int i = 0; i < cells.length; i++) {
            newCells[i] = new CellImpl(cells[i]);
        }
        newRows[row] = newCells;
        rows = newRows;
        // Only the rows before row are summed, so the new row's own cells do not shift this index.
        final int childIndex = rowToChildIndex(row);
        for (int i = 0; i < cells.length; i++) {
            super.insertChild(childIndex + i, cells[i].gadget);
        }
        // Row indexes after the inserted row have shifted.
        clearCachedCell();
    }

    /**
     * Counts the cells of all rows before row, which is the child index of that row's first cell;
     * e.g. rows of 3 and 2 cells give 5 for row 2.
     */
    private int rowToChildIndex(int row) {
        int childIndex = 0;
        for (int i = 0; i < row; i++) {
            childIndex += rows[i].length;
        }
        return childIndex;
    }

    public void removeRow(int row) {
        // Kept so the number of children to remove is still known once rows has been replaced.
        CellImpl[] removedCells = rows[row];
        final int childIndex = rowToChildIndex(row);
        CellImpl[][] newRows = new CellImpl[rows.length - 1][];
        if (row > 0) {
            System.arraycopy(rows, 0, newRows, 0, row);
        }
        final int tail = rows.length - (row + 1);
        if (tail > 0) {
            System.arraycopy(rows, row + 1, newRows, row, tail);
        }
        rows = newRows;
        // Children are removed from the last to the first, so each removal leaves the lower
        // indices still to be removed unchanged.
        for (int i = removedCells.length - 1; i >= 0; i--) {
            super.removeChild(childIndex + i);
        }
        clearCachedCell();
    }

    /**
     * Any structural change can leave cachedCell pointing at a removed cell or a shifted row
     * index, so edits call this to make fetchCell search again.
     */
    private void clearCachedCell() {
        cachedCell = null;
        cachedCellRowIndex = -1;
        cachedCellConstrainedWidth = -1;
    }

    /**
     * Returns the internal CellImpl array itself, typed as Cell[]; its elements are the live
     * cells.
     */
    public Cell[] getRow(int row) {
        return rows[row];
    }

    public int getRowCount() {
        return rows.length;
    }

    public int getCellCount(int row) {
        return rows[row].length;
    }

    /**
     * Overrides the container insertion so that every child becomes a one-by-one cell with default
     * style; index is a flattened child index.
     */
    public void insertChild(int index, Gadget gadget) {
        Cell cell = new Cell();
        cell.gadget = gadget;
        insertCell(index, cell);
    }

    /**
     * index is a flattened child index. At or past the end, the cell is appended to the last row,
     * or becomes the only cell of a new first row when there are no rows. Otherwise it goes right
     * before the cell whose gadget is children[index], in that cell's row.
     */
    public void insertCell(int index, Cell cell) {
        if (index >= children.length) {
            if (rows.length == 0) {
                Cell[] cells = new Cell[1];
                cells[0] = cell;
                insertRow(0, cells);
            } else {
                final int row = rows.length - 1;
                insertCell(row, rows[row].length, cell);
            }
        } else {
            cellInfo.gadget = children[index];
            findCell(cellInfo);
            insertCell(cellInfo.rowIndex, cellInfo.cellIndex, cell);
        }
    }

    /**
     * index is a position within row, from 0 to the row length; the gadget is added to the child
     * list at the matching flattened index.
     */
    public void insertCell(int row, int index, Cell cell) {
        CellImpl[] cells = rows[row];
        CellImpl[] newCells = new CellImpl[cells.length + 1];
        if (index > 0) {
            System.arraycopy(cells, 0, newCells, 0, index);
        }
        final int tail = cells.length - index;
        if (tail > 0) {
            System.arraycopy(cells, index, newCells, index + 1, tail);
        }
        newCells[index] = new CellImpl(cell);
        rows[row] = newCells;
        super.insertChild(cellToChildIndex(row, index), cell.gadget);
    }

    private int cellToChildIndex(int row, int index) {
        return rowToChildIndex(row) + index;
    }

    /**
     * Does nothing when no cell holds gadget; the lookup compares by identity.
     */
    public void removeChild(Gadget gadget) {
        cellInfo.gadget = gadget;
        if (findCell(cellInfo)) {
            removeCell(cellInfo.rowIndex, cellInfo.cellIndex);
        }
    }

    /**
     * Maps the flattened child index back to a row and cell through the gadget it holds.
     */
    public void removeChild(int index) {
        cellInfo.gadget = children[index];
        findCell(cellInfo);
        removeCell(cellInfo.rowIndex, cellInfo.cellIndex);
    }

    /**
     * Removes the cell at position index of row; the row itself stays, even when it becomes empty.
     */
    public void removeCell(int row, int index) {
        CellImpl[] cells = rows[row];
        CellImpl[] newCells = new CellImpl[cells.length - 1];
        if (index > 0) {
            System.arraycopy(cells, 0, newCells, 0, index);
        }
        final int tail = cells.length - (index + 1);
        if (tail > 0) {
            System.arraycopy(cells, index + 1, newCells, index, tail);
        }
        rows[row] = newCells;
        super.removeChild(cellToChildIndex(row, index));
        clearCachedCell();
    }

    /**
     * findCell copies the old cell's spans, style, width specifications and placed column into
     * cellInfo, so the new gadget takes over all of them; only the gadget changes.
     */
    public void replaceChild(Gadget oldChild, Gadget newChild) {
        cellInfo.gadget = oldChild;
        findCell(cellInfo);
        cellInfo.gadget = newChild;
        replaceCell(cellInfo.rowIndex, cellInfo.cellIndex, cellInfo);
    }

    public void replaceChild(int index, Gadget newChild) {
        cellInfo.gadget = children[index];
        findCell(cellInfo);
        cellInfo.gadget = newChild;
        replaceCell(cellInfo.rowIndex, cellInfo.cellIndex, cellInfo);
    }

    /**
     * The new CellImpl starts unplaced (column -1) until the next layout, with startColumn taken
     * from other.
     */
    public void replaceCell(int row, int index, Cell other) {
        CellImpl old = rows[row][index];
        rows[row][index] = new CellImpl(other);
        super.replaceChild(cellToChildIndex(row, index), other.gadget);
        clearCachedCell();
    }

    /**
     * Returns a copy of specified Cell.
     */
    public CellInfo getCell(int row, int index) {
        CellInfo cell = new CellInfo();
        cell.rowIndex = row;
        cell.cellIndex = index;
        getCell(cell);
        return cell;
    }

    /**
     * Both cell.rowIndex and cell.cellIndex must be set by the caller; every other field is
     * overwritten from the stored cell.
     */
    public void getCell(CellInfo cell) {
        CellImpl impl = rows[cell.rowIndex][cell.cellIndex];
        cell.gadget = impl.gadget;
        cell.rowSpan = impl.rowSpan;
        cell.columnSpan = impl.columnSpan;
        cell.startColumn = impl.column;
        cell.style = impl.style;
        cell.widthSpec1 = impl.widthSpec1;
        cell.widthSpec1IsPercent = impl.widthSpec1IsPercent;
        cell.widthSpec2 = impl.widthSpec2;
    }

    /**
     * Returns a value (a copy) instead of a reference to hide internal data
     * (CellImpl).
     */
    public CellInfo findCell(Gadget value) {
        CellInfo cell = new CellInfo();
        cell.gadget = value;
        return findCell(cell) ? cell : null;
    }

    /**
     * Scans row by row for the first cell whose gadget is the same object as cell.gadget and
     * copies its indices and properties into cell; when nothing matches, cell is left as it was.
     */
    public boolean findCell(CellInfo cell) {
        Gadget value = cell.gadget;
        for (int i = 0; i < rows.length; i++) {
            CellImpl[] cells = rows[i];
            for (int j = 0; j < cells.length; j++) {
                CellImpl impl = cells[j];
                if (impl.gadget == value) {
                    cell.rowIndex = i;
                    cell.cellIndex = j;
                    cell.rowSpan = impl.rowSpan;
                    cell.columnSpan = impl.columnSpan;
                    cell.startColumn = impl.column;
                    cell.style = impl.style;
                    cell.widthSpec1 = impl.widthSpec1;
                    cell.widthSpec1IsPercent = impl.widthSpec1IsPercent;
                    cell.widthSpec2 = impl.widthSpec2;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Steps run in a fixed order: cells are placed first so each CellImpl.column is known, column
     * constraints and child relayout only run when relayout is true, then horizontal and vertical
     * layout set positions. Sizes are computed without the label strip, which is added at the end
     * by shifting every child and growing width and height.
     */
    protected void layoutContent(int constrainedWidth, // don't take border and padding into account. May be -1.
    int constrainedHeight, // don't take border and padding into account. May be -1.
    boolean relayout) {
        if (addColRowLabels) {
            // Label font is bold sans-serif, two points smaller than the table font but at least
            // 10 points.
            final int baseFontSize = 10;
            colRowLabelInfo.labelFont = new Font("SansSerif", Font.BOLD, Math.max(baseFontSize, style.font.getSize() - 2));
            FontMetrics metrics = getFontMetrics(colRowLabelInfo.labelFont);
            colRowLabelInfo.labelHeight = metrics.getAscent() + metrics.getDescent() + LABEL_MARGIN_HEIGHT + LABEL_MARGIN_HEIGHT;
            // Row count rounded up to a multiple of 100 sizes the row label strip, so its width
            // only changes when crossing a hundred; e.g. 37 rows measure the string 100, 150 rows
            // measure 200, and 0 rows measure 0.
            int maxRowCount = 100 * ((rows.length + 100 - 1) / 100);
            String s = Integer.toString(maxRowCount);
            colRowLabelInfo.labelWidth = metrics.stringWidth(s) + LABEL_MARGIN_WIDTH + LABEL_MARGIN_WIDTH;
            // The label strip is taken from a positive constraint, keeping at least 1 pixel; e.g.
            // a constraint of 30 with a 40-pixel strip becomes 1. An unconstrained -1 stays as is.
            if (constrainedWidth > 0) {
                constrainedWidth -= colRowLabelInfo.labelWidth;
                if (constrainedWidth <= 0) {
                    constrainedWidth = 1;
                }
            }
        }
        // The estimate only sizes the matrix; placeCells returns the column count that all later
        // passes use.
        int columns = estimateColumnCount();
        GridItem[][] itemsMatrix = new GridItem[rows.length][columns];
        int columnCount = placeCells(itemsMatrix);
        if (relayout) {
            // Column widths are about to change, so a cached constrained width would be stale;
            // clearing it makes getSizeConstraints recompute from the new columnConstrainedWidth.
            clearCachedCell();
            computeColumnConstrainedWidth(constrainedWidth, itemsMatrix, columnCount);
            relayoutChildren();
        }
        horizontalLayout(itemsMatrix, columnCount);
        verticalLayout(itemsMatrix, columnCount);
        // Gadget positions were computed from the grid origin and are shifted past the label
        // strip; cell x and y stay grid-relative.
        if (addColRowLabels) {
            int dw = colRowLabelInfo.labelWidth;
            int dh = colRowLabelInfo.labelHeight;
            for (int i = 0; i < children.length; i++) {
                Gadget child = children[i];
                child.x += dw;
                child.y += dh;
            }
            width += dw;
            height += dh;
        }
    }

    /**
     * Upper bound on the grid width: per row, the column reached after honoring startColumn and
     * adding spans, taking the largest, plus the column spans of every cell with rowSpan > 1,
     * since those can push cells of later rows right. E.g. row 0 with a two-row cell and a plain
     * cell, row 1 with one plain cell: 2 plus 1 gives 3, while placeCells uses 2.
     */
    private int estimateColumnCount() {
        int greatestColumn = 0;
        int spanTotal = 0;
        for (int i = 0; i < rows.length; i++) {
            CellImpl[] rowOfCells = rows[i];
            int column = 0;
            for (int j = 0; j < rowOfCells.length; j++) {
                CellImpl cell = rowOfCells[j];
                if (cell.startColumn > column) {
                    column = cell.startColumn;
                }
                column += cell.columnSpan;
                if (cell.rowSpan > 1) {
                    spanTotal += cell.columnSpan;
                }
            }
            if (column > greatestColumn) {
                greatestColumn = column;
            }
        }
        return greatestColumn + spanTotal;
    }

    /**
     * Assigns grid columns left to right per row: skips slots taken by row spans from above, pads
     * up to startColumn (a startColumn left of the current column is ignored), reserves slots
     * below for row spans, clipped to the last row, and to the right for column spans. E.g. row 0
     * holding A (rowSpan 2) and B, row 1 holding C: A gets column 0, B column 1, and C skips A's
     * reserved slot to column 1.
     */
    private int placeCells(GridItem[][] itemsMatrix) {
        int maxColumns = 0;
        for (int i = 0; i < rows.length; i++) {
            CellImpl[] rowOfCells = rows[i];
            GridItem[] rowOfItems = itemsMatrix[i];
            int column = 0;
            for (int j = 0; j < rowOfCells.length; j++) {
                CellImpl cell = rowOfCells[j];
                while (rowOfItems[column] != null) {
                    column += 1;
                }
                while (column < cell.startColumn) {
                    rowOfItems[column++] = new GridItem();
                }
                if (cell.rowSpan > 1) {
                    int row2 = Math.min(rows.length, i + cell.rowSpan);
                    for (int i2 = i + 1; i2 < row2; i2++) {
                        GridItem[] row2OfItems = itemsMatrix[i2];
                        for (int k = 0; k < cell.columnSpan; k++) {
                            row2OfItems[column + k] = new GridItem();
                        }
                    }
                }
                cell.column = column;
                rowOfItems[column++] = new GridItem(cell);
                for (int k = 1; k < cell.columnSpan; k++) {
                    rowOfItems[column++] = new GridItem();
                }
            }
            if (column > maxColumns) {
                maxColumns = column;
            }
        }
        // Filling the holes lets later passes read item.cell and item.width without null checks
        // for any column below the returned count.
        for (int i = 0; i < rows.length; i++) {
            GridItem[] rowOfItems = itemsMatrix[i];
            for (int column = 0; column < maxColumns; column++) {
                if (rowOfItems[column] == null) {
                    rowOfItems[column] = new GridItem();
                }
            }
        }
        return maxColumns;
    }

    /**
     * Builds columnConstrainedWidth in two passes. First, per column, the largest per-column share
     * of a cell's minimum width, border and padding included, goes into widths and the largest
     * weight into heights; spanned neighbor slots get the same values, read when their own column
     * is visited, and each slot is reset to 0 after reading. Second, only under a positive
     * constraint, the width left after fixed widths and spacing is shared by weight.
     */
    private void computeColumnConstrainedWidth(int constrainedWidth, GridItem[][] itemsMatrix, int columnCount) {
        int[] widths = new int[columnCount];
        int[] heights = new int[columnCount];
        for (int j = 0; j < columnCount; j++) {
            int columnWidth = -1;
            int columnHeight = -1;
            for (int i = 0; i < rows.length; i++) {
                GridItem[] rowOfItems = itemsMatrix[i];
                GridItem item = rowOfItems[j];
                if (item.cell != null) {
                    CellImpl cell = item.cell;
                    // Percent widths need a known constraint; e.g. 25 percent of 400 gives a
                    // minWidth of 100, and a result below 1 is raised to 1.
                    if (cell.widthSpec1 > 0) {
                        if (cell.widthSpec1IsPercent) {
                            if (constrainedWidth <= 0) {
                                cell.minWidth = -1;
                            } else {
                                cell.minWidth = Math.max(1, (cell.widthSpec1 * constrainedWidth) / 100);
                            }
                        } else {
                            cell.minWidth = cell.widthSpec1;
                        }
                    } else {
                        cell.minWidth = -1;
                    }
                    if (cell.minWidth > 0) {
                        Style cellStyle = cell.style;
                        int w = cell.minWidth + 2 * cellStyle.borderWidth + cellStyle.paddingLeft + cellStyle.paddingRight;
                        item.width = computeWidthPerColumn(w, cell.columnSpan);
                    } else {
                        item.width = -1;
                    }
                    // A weight is split across the spanned columns, at least 1 each; e.g.
                    // widthSpec2 5 over 2 columns gives 2 per column. A weight of 0 only counts
                    // when no minimum width is given.
                    if (cell.widthSpec2 > 0) {
                        item.height = Math.max(1, cell.widthSpec2 / cell.columnSpan);
                    } else if (cell.widthSpec2 == 0 && cell.widthSpec1 <= 0) {
                        item.height = 0;
                    } else {
                        item.height = -1;
                    }
                    for (int k = 1; k < cell.columnSpan; k++) {
                        GridItem theNeighbor = itemsMatrix[i][j + k];
                        theNeighbor.width = item.width;
                        theNeighbor.height = item.height;
                    }
                }
                // Initial -1 values never win, so a column with no specification keeps width -1
                // and weight -1.
                if (item.width > columnWidth) {
                    columnWidth = item.width;
                }
                item.width = 0;
                if (item.height > columnHeight) {
                    columnHeight = item.height;
                }
                item.height = 0;
            }
            widths[j] = columnWidth;
            heights[j] = columnHeight;
        }
        // Columns with neither weight nor fixed width get weight 1; weight-0 columns get a fixed
        // width of 1 and count 1 in the total columnWidth, which therefore is never 0. Example:
        // constraint 300, spacing 10, three columns with weights 2, none and 0 become weights 2,
        // 1, 0, total 4, fixed width 1, available 300 - 1 - 20 = 279.
        if (constrainedWidth > 0 && columnCount > 0) {
            int fixedWidth = 0;
            int columnWidth = 0;
            for (int i = 0; i < columnCount; i++) {
                if (heights[i] < 0 && widths[i] <= 0) {
                    heights[i] = 1;
                }
                if (heights[i] == 0) {
                    widths[i] = 1;
                }
                if (heights[i] > 0) {
                    columnWidth += heights[i];
                } else {
                    columnWidth += 1;
                }
                if (widths[i] > 0) {
                    fixedWidth += widths[i];
                }
            }
            int availableWidth = constrainedWidth;
            availableWidth -= fixedWidth;
            availableWidth -= (columnCount - 1) * horizontalSpacing;
            // minCellWidth, the share of one weight unit, is only subtracted from replicaWidth for
            // weight-0 columns.
            int minCellWidth = availableWidth / columnWidth;
            if (minCellWidth < 1) {
                minCellWidth = 1;
            }
            // Each weighted column except the last gets its share of the available width, at least
            // 1, plus any fixed width it had; the last column, if weighted, takes whatever
            // replicaWidth is left. Continuing the example: 279*2/4 = 139, 279/4 = 69, and column
            // 2 keeps 1, giving [139, 69, 1].
            int replicaWidth = availableWidth;
            int columnsRemaining = columnCount - 1;
            for (int i = 0; i <= columnsRemaining; i++) {
                if (heights[i] > 0) {
                    int oldWidth = widths[i];
                    if (i == columnsRemaining) {
                        widths[i] = replicaWidth;
                    } else {
                        widths[i] = (availableWidth * heights[i]) / columnWidth;
                    }
                    if (widths[i] < 1) {
                        widths[i] = 1;
                    }
                    replicaWidth -= widths[i];
                    if (oldWidth > 0) {
                        widths[i] += oldWidth;
                    }
                } else if (heights[i] == 0) {
                    replicaWidth -= minCellWidth;
                }
            }
        }
        // Without a positive constraint, widths keeps the first-pass values: a fixed minimum per
        // column, or -1 for unconstrained.
        columnConstrainedWidth = widths;
    }

    /**
     * Splits a width spanning several columns into one column's share after removing the inner
     * spacing, at least 1; e.g. 210 over 3 columns with spacing 10 gives (210 - 20) / 3 = 63.
     */
    private int computeWidthPerColumn(int span, int columnSpan) {
        int w = span;
        if (columnSpan > 1) {
            w -= (columnSpan - 1) * horizontalSpacing;
            w /= columnSpan;
        }
        if (w <= 0) {
            w = 1;
        }
        return w;
    }

    /**
     * Lays each cell's gadget out again with the width its columns allow, or -1 when a spanned
     * column is unconstrained; heights are left unconstrained.
     */
    private void relayoutChildren() {
        for (int i = 0; i < rows.length; i++) {
            CellImpl[] cells = rows[i];
            for (int j = 0; j < cells.length; j++) {
                CellImpl cell = cells[j];
                int contentConstrainedWidth = computeChildConstrainedWidth(cell);
                cell.gadget.layout(contentConstrainedWidth, -1, true);
            }
        }
    }

    /**
     * Sums the spanned column widths and the spacing between them, then removes the cell's border
     * and padding, keeping at least 1. E.g. columns of 100 and 80, spacing 10, border 1 and
     * padding 4 on each side give 190 - 10 = 180.
     */
    private int computeChildConstrainedWidth(CellImpl cell) {
        int column = cell.column;
        int total = columnConstrainedWidth[column];
        if (total <= 0) {
            return -1;
        }
        for (int i = 1; i < cell.columnSpan; i++) {
            int w = columnConstrainedWidth[column + i];
            if (w <= 0) {
                return -1;
            }
            total += horizontalSpacing;
            total += w;
        }
        Style cellStyle = cell.style;
        total -= 2 * cellStyle.borderWidth + cellStyle.paddingLeft + cellStyle.paddingRight;
        if (total <= 0) {
            total = 1;
        }
        return total;
    }

    /**
     * First pass sets each column width to its widest slot, where a cell's width is its gadget
     * width (or minWidth, if larger) plus border and padding, spread over its columns when it
     * spans. Second pass assigns x from a running position, aligns each gadget by textAlign, and
     * the total becomes this box's width, at least 1.
     */
    private void horizontalLayout(GridItem[][] itemsMatrix, int columnCount) {
        int[] widths = new int[columnCount];
        if (addColRowLabels) {
            colRowLabelInfo.columnWidth = widths;
        }
        for (int j = 0; j < columnCount; j++) {
            int columnWidth = 0;
            for (int i = 0; i < rows.length; i++) {
                GridItem[] rowOfItems = itemsMatrix[i];
                GridItem item = rowOfItems[j];
                if (item.cell != null) {
                    final CellImpl cell = item.cell;
                    Style s = cell.style;
                    int childWidth = cell.gadget.width;
                    if (cell.minWidth > 0) {
                        childWidth = Math.max(childWidth, cell.minWidth);
                    }
                    int w = childWidth + 2 * s.borderWidth + s.paddingLeft + s.paddingRight;
                    if (cell.columnSpan == 1) {
                        item.width = w;
                    } else {
                        boolean grinch = false;
                        int cellWidthRef = 0;
                        // A spanning cell is shared in proportion to the columns' constrained
                        // widths when all of them are positive, otherwise evenly.
                        for (int k = 0; k < cell.columnSpan; k++) {
                            if (columnConstrainedWidth[j + k] <= 0) {
                                grinch = true;
                                break;
                            }
                            cellWidthRef += columnConstrainedWidth[j + k];
                        }
                        if (grinch) {
                            item.width = computeWidthPerColumn(w, cell.columnSpan);
                            for (int k = 1; k < cell.columnSpan; k++) {
                                itemsMatrix[i][j + k].width = item.width;
                            }
                        } else {
                            // Proportional split after removing inner spacing, the last column
                            // taking the rounding remainder. E.g. w 210, spacing 10, constrained
                            // widths 100 and 300: spanWidth 200 gives 200*100/400 = 50 and 150.
                            final int minCellWidth = 1;
                            int spanWidth = w - (cell.columnSpan - 1) * horizontalSpacing;
                            if (spanWidth < (minCellWidth * cell.columnSpan)) {
                                spanWidth = minCellWidth * cell.columnSpan;
                            }
                            int cellWidth = 0;
                            int usedWidth = 0;
                            for (int k = 0; k < cell.columnSpan; k++) {
                                if (k == cell.columnSpan - 1) {
                                    cellWidth = spanWidth - usedWidth;
                                } else {
                                    cellWidth = (spanWidth * columnConstrainedWidth[j + k]) / cellWidthRef;
                                    if (cellWidth <= 0) {
                                        cellWidth = 1;
                                    }
                                    usedWidth += cellWidth;
                                }
                                itemsMatrix[i][j + k].width = cellWidth;
                            }
                        }
                    }
                }
                // Slots at -1 or 0 never beat the initial 0, so a column with no content gets
                // width 0.
                if (item.width > columnWidth) {
                    columnWidth = item.width;
                }
            }
            widths[j] = columnWidth;
        }
        int pos = 0;
        for (int j = 0; j < columnCount; j++) {
            if (j > 0) {
                pos += horizontalSpacing;
            }
            for (int i = 0; i < rows.length; i++) {
                GridItem[] rowOfItems = itemsMatrix[i];
                GridItem item = rowOfItems[j];
                if (item.cell != null) {
                    CellImpl cell = item.cell;
                    cell.x = pos;
                    cell.width = widths[j];
                    for (int k = 1; k < cell.columnSpan; k++) {
                        cell.width += horizontalSpacing;
                        cell.width += widths[j + k];
                    }
                    Style cellStyle = cell.style;
                    // The gadget is aligned within the content area, the cell width minus border
                    // and padding on both sides; any value other than RIGHT or CENTER aligns left.
                    switch(cellStyle.textAlign) {
                        case RIGHT:
                            cell.gadget.x = cell.x + cell.width - cellStyle.borderWidth - cellStyle.paddingRight - cell.gadget.width;
                            break;
                        case CENTER:
                            cell.gadget.x = cell.x + cellStyle.borderWidth + cellStyle.paddingLeft + (cell.width - 2 * cellStyle.borderWidth - cellStyle.paddingLeft - cellStyle.paddingRight - cell.gadget.width) / 2;
                            break;
                        default:
                            cell.gadget.x = cell.x + cellStyle.borderWidth + cellStyle.paddingLeft;
                            break;
                    }
                }
            }
            pos += widths[j];
        }
        width = pos;
        if (width < 1) {
            width = 1;
        }
    }

    /**
     * Computes row heights, aligning cells on a common row baseline unless
     * they are aligned TOP, BOTTOM or MIDDLE, then positions cells and their
     * gadgets vertically.
     */
    private void verticalLayout(GridItem[][] itemsMatrix, int columnCount) {
        // The array is handed to colRowLabelInfo before being filled, so the row labels see the
        // final heights.
        int[] heights = new int[rows.length];
        if (addColRowLabels) {
            colRowLabelInfo.rowHeight = heights;
        }
        for (int i = 0; i < rows.length; i++) {
            int rowHeight = 0;
            GridItem[] rowOfItems = itemsMatrix[i];
            int rowBaseLine = 0;
            for (int j = 0; j < columnCount; j++) {
                GridItem item = rowOfItems[j];
                if (item.cell != null) {
                    CellImpl cell = item.cell;
                    Style s = cell.style;
                    // A row-spanning cell's height is split evenly over its rows, and each slot
                    // below gets the same share so every row inside the span is at least that
                    // tall.
                    item.height = computeHeightPerRow(cell.gadget.height + 2 * s.borderWidth + s.paddingTop + s.paddingBottom, cell.rowSpan);
                    int row2 = Math.min(rows.length, i + cell.rowSpan);
                    for (int i2 = i + 1; i2 < row2; i2++) {
                        itemsMatrix[i2][j].height = item.height;
                    }
                    switch(s.verticalAlign) {
                        case TOP:
                        case BOTTOM:
                        case MIDDLE:
                            break;
                        default:
                            // The baseline is the gadget's first text baseline when it gives one,
                            // else its bottom edge; rowBaseLine adds top border and padding, and
                            // the row keeps the largest.
                            if (cell.gadget instanceof TextLines) {
                                cell.gadgetBaseLine = ((TextLines) cell.gadget).getFirstBaseLine();
                            } else {
                                cell.gadgetBaseLine = -1;
                            }
                            if (cell.gadgetBaseLine < 0) {
                                cell.gadgetBaseLine = cell.gadget.height;
                            }
                            cell.rowBaseLine = s.borderWidth + s.paddingTop + cell.gadgetBaseLine;
                            if (cell.rowBaseLine > rowBaseLine) {
                                rowBaseLine = cell.rowBaseLine;
                            }
                            break;
                    }
                }
            }
            // Baseline cells are lengthened by the gap between the row baseline and their own, so
            // aligning them still fits in the row; e.g. row baseline 20 and cell baseline 12 add 8
            // to that slot. The row height is the tallest slot.
            for (int j = 0; j < columnCount; j++) {
                GridItem item = rowOfItems[j];
                CellImpl cell = item.cell;
                if (cell != null && cell.rowBaseLine > 0) {
                    item.height += rowBaseLine - cell.rowBaseLine;
                    cell.rowBaseLine = rowBaseLine;
                }
                if (item.height > rowHeight) {
                    rowHeight = item.height;
                }
            }
            heights[i] = rowHeight;
        }
        // Rows are stacked with verticalSpacing between them; a cell spanning rows gets their
        // heights plus the spacing between, and its gadget is placed by verticalAlign, the default
        // putting the gadget baseline on the row baseline.
        int pos = 0;
        for (int i = 0; i < rows.length; i++) {
            GridItem[] rowOfItems = itemsMatrix[i];
            if (i > 0) {
                pos += verticalSpacing;
            }
            for (int j = 0; j < columnCount; j++) {
                GridItem item = rowOfItems[j];
                if (item.cell != null) {
                    CellImpl cell = item.cell;
                    cell.y = pos;
                    cell.height = heights[i];
                    int row2 = Math.min(rows.length, i + cell.rowSpan);
                    for (int i2 = i + 1; i2 < row2; i2++) {
                        cell.height += verticalSpacing;
                        cell.height += heights[i2];
                    }
                    Style cellStyle = cell.style;
                    switch(cellStyle.verticalAlign) {
                        case TOP:
                            cell.gadget.y = cell.y + cellStyle.borderWidth + cellStyle.paddingTop;
                            break;
                        case BOTTOM:
                            cell.gadget.y = cell.y + cell.height - cellStyle.borderWidth - cellStyle.paddingBottom - cell.gadget.height;
                            break;
                        case MIDDLE:
                            cell.gadget.y = cell.y + cellStyle.borderWidth + cellStyle.paddingTop + (cell.height - 2 * cellStyle.borderWidth - cellStyle.paddingTop - cellStyle.paddingBottom - cell.gadget.height) / 2;
                            break;
                        default:
                            cell.gadget.y = cell.y + cell.rowBaseLine - cell.gadgetBaseLine;
                            break;
                    }
                }
            }
            pos += heights[i];
        }
        height = pos;
        if (height < 1) {
            height = 1;
        }
    }

    /**
     * E.g. a total of 100 over 3 rows with spacing 5 gives (100 - 10) / 3 = 30; the share is at
     * least 1.
     */
    private int computeHeightPerRow(int span, int rowSpan) {
        int w = span;
        if (rowSpan > 1) {
            w -= (rowSpan - 1) * verticalSpacing;
            w /= rowSpan;
        }
        if (w <= 0) {
            w = 1;
        }
        return w;
    }

    /**
     * Only a width constraint is reported, -1 meaning none; both stay -1 for a gadget that is not
     * a cell, and width stays -1 until the cell is placed. The computed width is kept for repeated
     * calls about the same child.
     */
    public void getSizeConstraints(Gadget child, Dimension constraints) {
        constraints.height = -1;
        constraints.width = -1;
        CellImpl cell = fetchCell(child);
        if (cell == null) {
            return;
        }
        if (cachedCellConstrainedWidth > 0) {
            constraints.width = cachedCellConstrainedWidth;
        } else {
            if (cell.column >= 0) {
                constraints.width = cachedCellConstrainedWidth = computeChildConstrainedWidth(cell);
            }
        }
    }

    /**
     * Identity lookup through a single-entry cache; a miss rescans all rows and replaces the
     * cache, including its row index, with the cached width reset.
     */
    private CellImpl fetchCell(Gadget child) {
        if (cachedCell != null && cachedCell.gadget == child) {
            return cachedCell;
        }
        for (int i = 0; i < rows.length; i++) {
            CellImpl[] cells = rows[i];
            for (int j = 0; j < cells.length; j++) {
                CellImpl cell = cells[j];
                if (cell.gadget == child) {
                    cachedCell = cell;
                    cachedCellRowIndex = i;
                    cachedCellConstrainedWidth = -1;
                    return cell;
                }
            }
        }
        return null;
    }

    /**
     * Tries to update only the cell containing the child (or, failing that,
     * the child's row and the rows below it). Otherwise delegates to the
     * superclass.
     */
    public void paintRelayout(Gadget child, int childW, int childH, GadgetContainer.Side changedSide, int changedHeight) {
        CellImpl cell = fetchCell(child);
        if (cell == null) {
            return;
        }
        // A cell with no placed column has no geometry to update in place.
        if (cell.column < 0) {
            super.paintRelayout(child, childW, childH, changedSide, changedHeight);
            return;
        }
        // Offsets from this box's origin to the grid origin: border, padding and, when labels are
        // on, the label strip.
        int dx = style.borderWidth + style.paddingLeft;
        int dy = style.borderWidth + style.paddingTop;
        if (addColRowLabels) {
            dx += colRowLabelInfo.labelWidth;
            dy += colRowLabelInfo.labelHeight;
        }
        // The fast path needs an unchanged width, or both childW and the new width fitting in the
        // content width; in the latter case RIGHT and CENTER gadgets are realigned, and
        // left-aligned ones keep their x.
        boolean horizontalRelayout = (child.width == childW);
        Style cellStyle = cell.style;
        final int cellDx = cellStyle.borderWidth + cellStyle.paddingLeft;
        final int updateWidth = cell.width - cellDx - cellStyle.borderWidth - cellStyle.paddingRight;
        if (horizontalRelayout || (childW < updateWidth && child.width <= updateWidth)) {
            if (!horizontalRelayout) {
                switch(cellStyle.textAlign) {
                    case RIGHT:
                        child.x = dx + cell.x + cell.width - cellStyle.borderWidth - cellStyle.paddingRight - child.width;
                        break;
                    case CENTER:
                        child.x = dx + cell.x + cellDx + (updateWidth - child.width) / 2;
                        break;
                    default:
                        break;
                }
            }
            final int cellDy = cellStyle.borderWidth + cellStyle.paddingTop;
            final int updateHeight = cell.height - cellDy - cellStyle.borderWidth - cellStyle.paddingBottom;
            // Only baseline-aligned cells refresh gadgetBaseLine; for TOP, BOTTOM and MIDDLE it
            // keeps its previous value.
            int oldGadgetBaseLine = cell.gadgetBaseLine;
            switch(cellStyle.verticalAlign) {
                case TOP:
                case BOTTOM:
                case MIDDLE:
                    break;
                default:
                    if (child instanceof TextLines) {
                        cell.gadgetBaseLine = ((TextLines) child).getFirstBaseLine();
                    } else {
                        cell.gadgetBaseLine = -1;
                    }
                    if (cell.gadgetBaseLine < 0) {
                        cell.gadgetBaseLine = child.height;
                    }
                    break;
            }
            // The cell alone is redrawn when the content fits without changing row height: for a
            // baseline cell, the baseline is unchanged and the parts below it, before and after,
            // fit under the row baseline; without a baseline, both childH and the new height fit
            // the content height. BOTTOM and MIDDLE gadgets are re-placed first.
            if ((cell.gadgetBaseLine >= 0 && cell.gadgetBaseLine == oldGadgetBaseLine && cell.rowBaseLine >= 0 && (childH - oldGadgetBaseLine) < (updateHeight - cell.rowBaseLine) && (child.height - cell.gadgetBaseLine) <= (updateHeight - cell.rowBaseLine)) || (cell.gadgetBaseLine < 0 && childH < updateHeight && child.height <= updateHeight)) {
                switch(cellStyle.verticalAlign) {
                    case BOTTOM:
                        child.y = dy + cell.y + cell.height - cellStyle.borderWidth - cellStyle.paddingBottom - child.height;
                        break;
                    case MIDDLE:
                        child.y = dy + cell.y + cellDy + (updateHeight - child.height) / 2;
                        break;
                    default:
                        break;
                }
                repaint(dx + cell.x + cellDx, dy + cell.y + cellDy, updateWidth, updateHeight, true);
                return;
            }
            // Otherwise the row alone is laid out again and later rows shifted; the superclass
            // handles every case this path cannot.
            if (verticalRelayoutFromRow(cachedCellRowIndex, cell.y, cell.height)) {
                return;
            }
        }
        super.paintRelayout(child, childW, childH, changedSide, changedHeight);
    }

    /**
     * Recomputes one row's height when no cell from an earlier row reaches into it and none of its
     * cells spans rows, then moves later rows by the height change and reports it to the parent.
     * Returns false when a span rules this out.
     */
    private boolean verticalRelayoutFromRow(int row, int oldY, int oldHeight) {
        for (int i = 0; i < row; i++) {
            CellImpl[] cells = rows[i];
            for (int j = 0; j < cells.length; j++) {
                if (i + cells[j].rowSpan > row) {
                    return false;
                }
            }
        }
        CellImpl[] cells = rows[row];
        int rowBaseLine = 0;
        for (int j = 0; j < cells.length; j++) {
            CellImpl cell = cells[j];
            if (cell.rowSpan > 1) {
                return false;
            }
            Style cellStyle = cell.style;
            // Natural height is the gadget height plus border and padding; baseline cells use the
            // gadgetBaseLine already stored on the cell.
            cell.height = cell.gadget.height + 2 * cellStyle.borderWidth + cellStyle.paddingTop + cellStyle.paddingBottom;
            switch(cellStyle.verticalAlign) {
                case TOP:
                case BOTTOM:
                case MIDDLE:
                    break;
                default:
                    cell.rowBaseLine = cellStyle.borderWidth + cellStyle.paddingTop + cell.gadgetBaseLine;
                    if (cell.rowBaseLine > rowBaseLine) {
                        rowBaseLine = cell.rowBaseLine;
                    }
                    break;
            }
        }
        // h keeps the previous row height, and oldHeight is reused for the new one, the tallest
        // cell after baseline padding as in verticalLayout.
        int h = oldHeight;
        oldHeight = 0;
        for (int j = 0; j < cells.length; j++) {
            CellImpl cell = cells[j];
            if (cell.rowBaseLine > 0) {
                cell.height += rowBaseLine - cell.rowBaseLine;
                cell.rowBaseLine = rowBaseLine;
            }
            if (cell.height > oldHeight) {
                oldHeight = cell.height;
            }
        }
        // Gadget y values here include the box's border, padding and label offsets, unlike cell.y.
        int dy = style.borderWidth + style.paddingTop;
        if (addColRowLabels) {
            dy += colRowLabelInfo.labelHeight;
        }
        for (int j = 0; j < cells.length; j++) {
            CellImpl cell = cells[j];
            cell.height = oldHeight;
            Style cellStyle = cell.style;
            switch(cellStyle.verticalAlign) {
                case TOP:
                    cell.gadget.y = dy + cell.y + cellStyle.borderWidth + cellStyle.paddingTop;
                    break;
                case BOTTOM:
                    cell.gadget.y = dy + cell.y + cell.height - cellStyle.borderWidth - cellStyle.paddingBottom - cell.gadget.height;
                    break;
                case MIDDLE:
                    cell.gadget.y = dy + cell.y + cellStyle.borderWidth + cellStyle.paddingTop + (cell.height - 2 * cellStyle.borderWidth - cellStyle.paddingTop - cellStyle.paddingBottom - cell.gadget.height) / 2;
                    break;
                default:
                    cell.gadget.y = dy + cell.y + cell.rowBaseLine - cell.gadgetBaseLine;
                    break;
            }
        }
        // E.g. a row growing from 30 to 42 pixels gives delta 12: every cell and gadget of later
        // rows moves down 12, and the row label height and this box's height grow by 12.
        int delta = oldHeight - h;
        for (int i = row + 1; i < rows.length; i++) {
            cells = rows[i];
            for (int j = 0; j < cells.length; j++) {
                CellImpl cell = cells[j];
                cell.y += delta;
                cell.gadget.y += delta;
            }
        }
        if (addColRowLabels) {
            int[] rowHeight = colRowLabelInfo.rowHeight;
            rowHeight[row] += delta;
        }
        height += delta;
        // The parent gets this box's previous height and, as changed height, the distance from the
        // top of the changed row to the new bottom.
        parent.paintRelayout(this, width, height - delta, GadgetContainer.Side.BOTTOM, height - (dy + oldY));
        return true;
    }

    /**
     * Labels are drawn first from the sizes recorded by the last layout, then each placed cell
     * whose rectangle meets the clip gets its box drawn through a graphics limited to the cell,
     * and finally the superclass content painting runs.
     */
    protected void paintContent(Graphics g) {
        Rectangle clip = g.getClipBounds();
        int dy = style.borderWidth + style.paddingTop;
        int dx = style.borderWidth + style.paddingLeft;
        if (addColRowLabels) {
            int labelWidth = colRowLabelInfo.labelWidth;
            int labelHeight = colRowLabelInfo.labelHeight;
            int[] columnWidth = colRowLabelInfo.columnWidth;
            int y = dy;
            int x = dx + labelWidth;
            g.setFont(colRowLabelInfo.labelFont);
            FontMetrics metrics = g.getFontMetrics();
            int ascent = metrics.getAscent();
            int descent = metrics.getDescent();
            // Column labels run along the top, starting after the row label strip; row labels run
            // down the left, below the column label strip.
            for (int i = 0; i < columnWidth.length; i++) {
                drawColumnRowLabel(g, i, true, x, y, columnWidth[i], labelHeight, metrics, ascent, descent);
                x += columnWidth[i] + horizontalSpacing;
            }
            int[] rowHeight = colRowLabelInfo.rowHeight;
            y = dy + labelHeight;
            x = dx;
            for (int i = 0; i < rowHeight.length; i++) {
                drawColumnRowLabel(g, i, false, x, y, labelWidth, rowHeight[i], metrics, ascent, descent);
                y += rowHeight[i] + verticalSpacing;
            }
            dx += labelWidth;
            dy += labelHeight;
        }
        for (int i = 0; i < rows.length; i++) {
            CellImpl[] cells = rows[i];
            for (int j = 0; j < cells.length; j++) {
                CellImpl cell = cells[j];
                if (cell.column >= 0) {
                    // Cells entirely outside the clip are skipped; a null clip draws every placed
                    // cell.
                    if (clip == null || ((dx + cell.x) < (clip.x + clip.width)) && ((dy + cell.y) < (clip.y + clip.height)) && ((dx + cell.x + cell.width) > clip.x) && ((dy + cell.y + cell.height) > clip.y)) {
                        // The cell graphics is disposed in finally so it is released even if
                        // drawing throws.
                        Graphics cellG = g.create(dx + cell.x, dy + cell.y, cell.width, cell.height);
                        try {
                            drawBox(cellG, cell.style, cell.width, cell.height);
                        } finally {
                            cellG.dispose();
                        }
                    }
                }
            }
        }
        super.paintContent(g);
    }

    /**
     * Draws a raised light gray tile inset by 1 pixel with a black outline, then the centered
     * label as black text over a white copy 1 pixel down and right. Columns are lettered and rows
     * numbered, both from index + 1.
     */
    private void drawColumnRowLabel(Graphics g, int index, boolean isColumn, int x, int y, int w, int h, FontMetrics metrics, int ascent, int descent) {
        x += 1;
        y += 1;
        w -= 2;
        h -= 2;
        g.setColor(Color.lightGray);
        g.fill3DRect(x, y, w, h, true);
        g.setColor(Color.black);
        g.drawRect(x - 1, y - 1, 1 + w, 1 + h);
        String s = null;
        if (isColumn) {
            s = numberToLabel(1 + index);
        } else {
            s = Integer.toString(1 + index);
        }
        int sw = metrics.stringWidth(s);
        int sx = x + (w - sw) / 2;
        int sy = y + h / 2 + (ascent - descent) / 2;
        Rectangle clip = null;
        boolean clipSaved = false;
        // When the text is wider or taller than the tile, clipping is narrowed to the tile and
        // restored afterwards.
        if (((sw + 1) > w) || ((ascent + descent + 1) > h)) {
            clipSaved = true;
            clip = g.getClipBounds();
            g.setClip(x, y, w, h);
        }
        g.setColor(Color.white);
        g.drawString(s, sx + 1, sy + 1);
        g.setColor(Color.black);
        g.drawString(s, sx, sy);
        if (clipSaved) {
            g.setClip(clip);
        }
    }

    /**
     * Converts 1-based numbers to letters as spreadsheet columns do: 1 is A, 26 is Z, and 28
     * becomes AB because 27 % 26 gives B and then 27 / 26 = 1 gives A. Zero or negative values
     * give an empty string.
     */
    private static final String numberToLabel(int value) {
        final int startCharIndex = 'A';
        final int charCount = 'Z' - 'A' + 1;
        StringBuilder buffer = new StringBuilder();
        while (value > 0) {
            value -= 1;
            int ch = startCharIndex + (value % charCount);
            buffer.insert(0, (char) ch);
            value /= charCount;
        }
        return buffer.toString();
    }

    /**
     * Printing draws the same labels and boxes as painting.
     */
    protected void printContent(Graphics g) {
        paintContent(g);
    }

    /**
     * Baseline of the first cell of the first row in grid coordinates, or -1 with no rows or an
     * empty first row; only that one cell is consulted.
     */
    public int getFirstBaseLine() {
        if (rows.length == 0) {
            return -1;
        }
        CellImpl[] row = rows[0];
        if (row.length == 0) {
            return -1;
        }
        CellImpl cell = row[0];
        return cell.y + cell.rowBaseLine;
    }

    /**
     * Same for the last row, again reading only its first cell.
     */
    public int getLastBaseLine() {
        if (rows.length == 0) {
            return -1;
        }
        CellImpl[] row = rows[rows.length - 1];
        if (row.length == 0) {
            return -1;
        }
        CellImpl cell = row[0];
        return cell.y + cell.rowBaseLine;
    }
}
