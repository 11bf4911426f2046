package com.obdelio.xmledit.styledgadget;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * A TableBody lays out its children in a tabular fashion i.e. in "rows"
 * and "columns".
 * 
 * <p>A TableBody's children may occupy several "columns" (columnSpan)
 * and several "rows" (rowSpan).</p>
 * 
 * <p>The <code>widthSpec1</code> of a cell (possibly a percentage)
 * gives the minimum width of the content of this cell. Its
 * <code>widthSpec2</code> gives the relative share of the remaining
 * width given to the columns occupied by this cell.</p>
 */
public class TableBody extends ContainerBox implements TextLines
{
    public TableBody()
    {
    }

    /**
     * Creates a TableBody.
     *
     * @param style properties of this box.
     */
    public TableBody(Style style)
    {
	super(style);

	// The label margins are static and set once, at the first construction, from a 2 pixel value
	// scaled by AWTUtil.px.
	if (LABEL_MARGIN_WIDTH == 0)
	{
	    LABEL_MARGIN_HEIGHT = AWTUtil.px(2);
	    LABEL_MARGIN_WIDTH = LABEL_MARGIN_HEIGHT;
	}

	// A table starts empty; column widths are filled by the first relayout.
	rows = new CellImpl[0][];
	columnConstrainedWidth = new int[0];

	layoutInfo = new LayoutInfo();

	cachedCellConstrainedWidth = -1;
	cachedCellRowIndex = -1;
    }

    public static class Cell
    {
	public Gadget gadget;
	public int rowSpan;
	public int columnSpan;
	public int startColumn;

	/**
	 * Specifies the visual properties of this table cell. Its 
	 * textAlign and verticalAlign specify the alignment of the
	 * gadget contained in this cell.
	 */
	public Style style;
	public int widthSpec1;
	public boolean widthSpec1IsPercent;
	public int widthSpec2;

	public Cell()
	{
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

    protected static class CellImpl extends Cell
    {
	// Index of the first grid column occupied by this cell.
	// -1 means not yet placed.

	public int column;

	// Position of the cell (top-left corner) relative to the
	// content of the TableBody.
	// -1 means unspecified.

	public int x;
	public int y;

	// Total width and height of the cell.
	// -1 means unspecified.

	public int width;
	public int height;

	// BaseLine relative to the top of gadget.
	// -1 means unspecified.

	public int gadgetBaseLine;

	// Relative to the top of the row in which this cell is
	// located (includes top border and top padding).
	// -1 means unspecified.

	public int rowBaseLine;

	// Computed from widthSpec1. -1 means unspecified.

	public int minWidth;

	public CellImpl(Cell cell)
	{
	    gadget = cell.gadget;
	    rowSpan = cell.rowSpan;
	    columnSpan = cell.columnSpan;
	    startColumn = cell.startColumn;
	    style = cell.style;
	    widthSpec1 = cell.widthSpec1;
	    widthSpec1IsPercent = cell.widthSpec1IsPercent;
	    widthSpec2 = cell.widthSpec2;

	    column = -1;
	    x = y = width = height = -1;
	    gadgetBaseLine = -1;
	    rowBaseLine = -1;

	    minWidth = -1;
	}
    }

    /**
     * Represents one element of the bidimensional grid
     * used to layout the cells of this table.
     *
     * <p>When cell is null, "this" GridItem represents an "empty"
     * entry in the grid i.e. which is occupied by a spanning cell
     * or by no cell at all.</p>
     */
    private static class GridItem
    {
	public CellImpl cell;

	// -1 means unspecified.

	public int width;
	public int height;

	public GridItem()
	{
	    this(null);
	}

	public GridItem(CellImpl cell)
	{
	    this.cell = cell;
	    width = height = -1;
	}
    }

    /**
     * Label metrics, column widths and row heights computed by the
     * last layout.
     */
    protected final static class LayoutInfo
    {
	public Font labelFont;
	public int labelWidth;
	public int labelHeight;

	public int[] columnWidth;
	public int[] rowHeight;
    }

    // Configuration parameters.
    // -------------------------------------------------------------------

    protected static int LABEL_MARGIN_WIDTH;
    protected static int LABEL_MARGIN_HEIGHT;

    protected int horizontalSpacing;
    protected int verticalSpacing;
    protected boolean addColRowLabels;

    // State variables.
    // -------------------------------------------------------------------

    protected CellImpl rows[][];

    protected int[] columnConstrainedWidth;
    protected LayoutInfo layoutInfo;

    private CellImpl cachedCell;
    private int cachedCellRowIndex;
    private int cachedCellConstrainedWidth;

    // -------------------------------------------------------------------

    public void setHorizontalCellSpacing(int spacing)
    {
	horizontalSpacing = spacing;
    }

    public int getHorizontalCellSpacing()
    {
	return horizontalSpacing;
    }

    public void setVerticalCellSpacing(int spacing)
    {
	verticalSpacing = spacing;
    }

    public int getVerticalCellSpacing()
    {
	return verticalSpacing;
    }

    public void setAddingColumnRowLabels(boolean flag)
    {
	addColRowLabels = flag;
    }

    public boolean isAddingColumnRowLabels()
    {
	return addColRowLabels;
    }

    /**
     * Adds a new empty row of cells at the end of the table.
     * An empty row contains no cells.
     */
    public void addRow()
    {
	insertRow(rows.length, NO_CELLS);
    }

    /**
     * Adds a new row of cells at the end of the table.
     * @param cells cells located in each column of this row.
     */
    public void addRow(Cell[] cells)
    {
	insertRow(rows.length, cells);
    }

    /**
     * Inserts an empty row in the table.
     * @param row index of the newly inserted row in the range
     * 0..{@link #getRowCount getRowCount()}. When <code>row</code>
     * is zero, it is inserted at the top. When <code>row</code> is
     * equal to <code>getRowCount()</code>, it is appended at the bottom.
     */
    public void insertRow(int row)
    {
	insertRow(row, NO_CELLS);
    }

    /**
     * Inserts a row of cells in the table.
     * @param row index of the newly inserted row in the range
     * 0..{@link #getRowCount getRowCount()}. When <code>row</code>
     * is zero, it is inserted at the top. When <code>row</code> is
     * equal to <code>getRowCount()</code>, it is appended at the bottom.
     * @param cells cells located in each column of this row.
     */
    public void insertRow(int row, Cell[] cells)
    {
	int nrows = rows.length;
	CellImpl[][] newRows = new CellImpl[nrows+1][];

	// Copy rows at the top.
	if (row > 0) {
	    System.arraycopy(rows, 0, newRows, 0, row);
	}

	// Copy rows at the bottom.
	int nrows2 = nrows - row;
	if (nrows2 > 0) {
	    System.arraycopy(rows, row, newRows, row+1, nrows2);
	}

	int ncolumns = cells.length;
	CellImpl[] newRow = new CellImpl[ncolumns];
	for (int i = 0; i < ncolumns; ++i) {
	    newRow[i] = new CellImpl(cells[i]);
	}
	newRows[row] = newRow;

	rows = newRows;

	// Adjust children array. Add cells of the new row.

	int index = rowToChildIndex(row);
	for (int i = 0; i < ncolumns; ++i) {
	    super.insertChild(index+i, cells[i].gadget);
	}

	// Row indexes after the inserted row have shifted.
	clearCachedCell();
    }

    private int rowToChildIndex(int row)
    {
	int index = 0;
	for (int i = 0; i < row; ++i) {
	    index += rows[i].length;
	}
	return index;
    }

    /**
     * Removes a row of this table.
     * @param row index of the row to be removed.
     */
    public void removeRow(int row)
    {
	CellImpl[] c = rows[row];

	int index = rowToChildIndex(row);
	int nrows = rows.length;

	int i;
	CellImpl[][] newRows = new CellImpl[nrows-1][];

	// Copy rows at the top.
	if (row > 0) {
	    System.arraycopy(rows, 0, newRows, 0, row);
	}

	// Copy rows at the bottom.
	i = row+1;
	int nrows2 = nrows - i;
	if (nrows2 > 0) {
	    System.arraycopy(rows, i, newRows, row, nrows2);
	}

	rows = newRows;

	// Adjust children array. Remove cells of the removed row.

	for (i = c.length-1; i >= 0; --i) {
	    super.removeChild(index+i);
	}

	// The cached cell may belong to the removed row, so it is cleared.
	clearCachedCell();
    }

    private void clearCachedCell()
    {
	cachedCell = null;
	cachedCellRowIndex = -1;
	cachedCellConstrainedWidth = -1;
    }

    /**
     * Retrieves an array containing the cells of the specified row. 
     * Note that, because of <code>Cell.columnSpan</code>, this row
     * does not necessarily contain one cell per column. The array
     * returned by this method must not be modified.
     *
     * @param row row for which the cells should be retrieved.
     * @return the cells of the specified row.
     */
    public Cell[] getRow(int row)
    {
	return rows[row];
    }

    /**
     * Retrieves the number of rows in this table.
     */
    public int getRowCount()
    {
	return rows.length;
    }

    /**
     * Retrieves the number of cells in the specified row.
     */
    public int getCellCount(int row)
    {
	return rows[row].length;
    }

    /**
     * Inserts a child.
     * @param gadget a 1x1 Cell is added to this TableBody. The 
     * position of this cell in the table is based on the specified
     * <code>index</code>. The <code>index</code> is the index (in 
     * the <code>children</code> array) of the cell before 
     * which the new cell must be inserted. When appending a cell
     * at the end of the TableBody or when the table is
     * empty, <code>index</code> can be set to the number of children.
     */
    @Override
    public void insertChild(int index, Gadget gadget)
    {
	Cell cell = new Cell();
	cell.gadget = gadget;
	insertCell(index, cell);
    }

    /**
     * Inserts a cell.
     * @param index see {@link #insertChild insertChild()}.
     * @param cell defines the cell to be added.
     */
    public void insertCell(int index, Cell cell)
    {
	int irow, icolumn;

	// An index at or past the end appends to the last row, or creates the first row when the table
	// is empty.
	if (index >= children.length) {
	    if (rows.length == 0) {
		insertRow(0, new Cell[] { cell });
	    } else {
		irow = rows.length - 1;
		icolumn = rows[irow].length;
		insertCell(irow, icolumn, cell);
	    }
	} else {
	    // Inserting before a child puts the new cell just before that child's cell in the same
	    // row.
	    cellInfo.gadget = children[index];
	    findCell(cellInfo);

	    insertCell(cellInfo.rowIndex, cellInfo.cellIndex, cell);
	}
    }

    /**
     * Inserts a cell.
     * @param row see {@link #insertRow insertRow()}.
     * @param column index, in the range 0..{@link #getCellCount 
     * getCellCount(row)}, of the cell before which the new cell 
     * must be inserted. When appending a cell at the end of the
     * row or when the row is empty, <code>column</code> can be
     * set {@link #getCellCount getCellCount(row)}.
     * @param cell defines the cell to be added.
     */
    public void insertCell(int row, int column, Cell cell)
    {
	CellImpl[] c = rows[row];

	int n = c.length;
	CellImpl[] newRow = new CellImpl[n+1];

	// Copy cells at the left.
	if (column > 0) {
	    System.arraycopy(c, 0, newRow, 0, column);
	}

	// Copy cells at the right.
	int n2 = n - column;
	if (n2 > 0) {
	    System.arraycopy(c, column, newRow, column+1, n2);
	}

	newRow[column] = new CellImpl(cell);
	rows[row] = newRow;

	int index = cellToChildIndex(row, column);
	super.insertChild(index, cell.gadget);
    }

    private int cellToChildIndex(int row, int column)
    {
	return rowToChildIndex(row) + column;
    }

    /**
     * Removes a child.
     * @param gadget this method removes the cell which contains
     * this gadget. When <code>gadget</code> does not represent 
     * any cells in this TableBody, no component is removed.
     */
    @Override
    public void removeChild(Gadget gadget)
    {
	cellInfo.gadget = gadget;
	if (findCell(cellInfo)) {
	    removeCell(cellInfo.rowIndex, cellInfo.cellIndex);
	}
    }

    /**
     * Removes a cell.
     * @param index index in the <code>children</code> array of
     * the cell to be removed.
     */
    @Override
    public void removeChild(int index)
    {
	cellInfo.gadget = children[index];
	findCell(cellInfo);

	removeCell(cellInfo.rowIndex, cellInfo.cellIndex);
    }

    /**
     * Removes a cell.
     */
    public void removeCell(int row, int column)
    {
	CellImpl[] c = rows[row];

	int n2, n = c.length;
	CellImpl[] newRow = new CellImpl[n - 1];

	// Copy cells at the left.
	if (column > 0) {
	    System.arraycopy(c, 0, newRow, 0, column);
	}

	// Copy cells at the right.
	n2 = column + 1;
	n2 = n - n2;
	if (n2 > 0) {
	    System.arraycopy(c, column+1, newRow, column, n2);
	}

	rows[row] = newRow;

	super.removeChild(cellToChildIndex(row, column));
	clearCachedCell();
    }

    // Reused when looking up the cell of a child.
    private CellInfo cellInfo = new CellInfo();

    /**
     * Replaces the gadget contained in a cell.
     * This method preserves all the other details of
     * <code>oldGadget</code>'s cell e.g. this table cell's
     * <code>Style</code>.
     */
    @Override
    public void replaceChild(Gadget oldGadget, Gadget newGadget)
    {
	cellInfo.gadget = oldGadget;
	findCell(cellInfo);

	cellInfo.gadget = newGadget;

	replaceCell(cellInfo.rowIndex, cellInfo.cellIndex, cellInfo);
    }

    /**
     * Replaces a child of the TableBody.
     * 
     * @param index index (in the <code>children</code> array) 
     * of the gadget which is to be replaced.
     * @param newGadget new gadget which will replace the old gadget.
     */
    @Override
    public void replaceChild(int index, Gadget newGadget)
    {
	cellInfo.gadget = children[index];
	findCell(cellInfo);

	cellInfo.gadget = newGadget;
	replaceCell(cellInfo.rowIndex, cellInfo.cellIndex, cellInfo);
    }

    /**
     * Replaces a cell.
     */
    public void replaceCell(int row, int column, Cell newCell)
    {
	CellImpl old = rows[row][column];
	rows[row][column] = new CellImpl(newCell);

	int index = cellToChildIndex(row, column);
	super.replaceChild(index, newCell.gadget);

	clearCachedCell();
    }

    /**
     * Retrieves a copy of a specified cell.
     * @param row row of the cell in the range 0..{@link #getRowCount 
     * getRowCount()}.
     * @param column column of the cell in the range 0..{@link 
     * #getCellCount getCellCount(row)}.
     */
    public CellInfo getCell(int row, int column)
    {
	CellInfo info = new CellInfo();

	info.rowIndex = row;
	info.cellIndex = column;
	getCell(info);

	return info;
    }

    /**
     * Retrieves the cell specified in the <code>info</code> argument.
     */
    public void getCell(CellInfo info)
    {
	CellImpl impl = rows[info.rowIndex][info.cellIndex];
	info.gadget = impl.gadget;

	info.rowSpan = impl.rowSpan;
	info.columnSpan = impl.columnSpan;
	info.startColumn = impl.column;

	info.style = impl.style;

	info.widthSpec1 = impl.widthSpec1;
	info.widthSpec1IsPercent = impl.widthSpec1IsPercent;
	info.widthSpec2 = impl.widthSpec2;
    }

    public static class CellInfo extends Cell
    {
	public int rowIndex;
	public int cellIndex;

	public CellInfo()
	{
	    rowIndex = -1;
	    cellIndex = -1;
	}
    }

    /**
     * Searches the table for a specified cell.
     * @param gadget search criteria.
     * @return information about the cell whose <code>gadget</code>
     * is <code>gadget</code>, or null if there is none.
     */
    public CellInfo findCell(Gadget gadget)
    {
	CellInfo info = new CellInfo();
	info.gadget = gadget;

	return findCell(info) ? info : null;
    }

    /**
     * Searches the table for a specified cell.
     * @param info cell to be found and information about it.
     * @return true if successful, false otherwise.
     */
    public boolean findCell(CellInfo info)
    {
	CellImpl[] row;
	CellImpl impl;
	Gadget gadget = info.gadget;
	int i, j, nrows = rows.length, ncolumns;

	for (i = 0; i < nrows; ++i) {
	    row = rows[i];
	    ncolumns = row.length;

	    for (j = 0; j < ncolumns; ++j) {
		impl = row[j];

		if (impl.gadget == gadget) {
		    info.rowIndex = i;
		    info.cellIndex = j;

		    info.rowSpan = impl.rowSpan;
		    info.columnSpan = impl.columnSpan;
		    info.startColumn = impl.column;

		    info.style = impl.style;

		    info.widthSpec1 = impl.widthSpec1;
		    info.widthSpec1IsPercent = impl.widthSpec1IsPercent;
		    info.widthSpec2 = impl.widthSpec2;

		    return true;
		}
	    }
	}

	return false;
    }

    // -------------------------------------------------------------------

    @Override
    protected void layoutContent(int constraintWidth, int constraintHeight, 
				 boolean forRelayout)
    {
	if (addColRowLabels)
	{
	    layoutInfo.labelFont = new Font(MultiLineJLabel.getLabelFont().getFamily(),
					    Font.BOLD,
					    style.fontSpec.font.getSize()-2);
	    FontMetrics metrics = getFontMetrics(layoutInfo.labelFont);
	    layoutInfo.labelHeight = metrics.getAscent() + metrics.getDescent() + 
		2*LABEL_MARGIN_HEIGHT;

	    int nRows = rows.length;
	    // Rounds the row count up to the next multiple of 100 so the label column width only
	    // changes every hundred rows; e.g. 7 rows gives 100, 101 gives 200, 0 gives 0.
	    nRows = 100 * ((100+nRows-1)/100); // Round to 100's.

	    layoutInfo.labelWidth = metrics.stringWidth(Integer.toString(nRows)) + 
		2*LABEL_MARGIN_WIDTH;
	    
	    // Compute actual width of the table body by leaving "room"
	    // for the label. A constraintWidth <= 0 means unconstrained.
	    if (constraintWidth > 0) {
		constraintWidth -= layoutInfo.labelWidth;
		// Keeps the constraint positive, because a value of 0 or less would mean unconstrained.
		if (constraintWidth <= 0) constraintWidth = 1;
	    }
	} else {
	    layoutInfo.labelFont = null;
	    layoutInfo.labelWidth = layoutInfo.labelHeight = 0;
	}

	// 0. Estimate number of columns.

	int ncolumns = estimateColumnCount();

	// 1. Place items in a 2-dimensional grid.

	GridItem[][] items = new GridItem[rows.length][ncolumns];
	// The real column count replaces the estimate, which may be larger than needed.
	ncolumns = placeCells(items);

	// 2. Compute the constrained width of each column and
	// relayout children accordingly.

	if (forRelayout) {
	    // Cached constrained widths are discarded because column widths are about to be
	    // recomputed.
	    cachedCell = null;
	    cachedCellRowIndex = -1;
	    cachedCellConstrainedWidth = -1;

	    computeColumnConstrainedWidth(constraintWidth, items, ncolumns);
	    relayoutChildren();
	}

	// 3. Horizontal layout.

	horizontalLayout(items, ncolumns);

	// 4. Vertical layout.

	verticalLayout(items, ncolumns);

	// 5. Add column/row labels.

	if (addColRowLabels)
	{
	    int x = layoutInfo.labelWidth;
	    int y = layoutInfo.labelHeight;

	    for (Gadget child : children)
	    {
		// Cell positions stay relative to the table content; only the child gadgets are shifted
		// past the labels.
		child.x += x;
		child.y += y;
	    }

	    width += x;
	    height += y;
	}
    }

    // Pass 0.

    private int estimateColumnCount()
    {
	int ncolumns = 0;
	int verticallyConstrainedCells = 0;
	int columns;

	for (CellImpl[] row : rows)
	{
	    columns = 0;

	    for (CellImpl cell : row) {
		if (cell.startColumn > columns) columns=cell.startColumn;
		columns += cell.columnSpan;

		if (cell.rowSpan > 1) {
		    verticallyConstrainedCells += cell.columnSpan;
		}
	    }

	    if (columns > ncolumns) ncolumns = columns;
	}

	// Overestimates the grid width: each column occupied by a row-spanning cell may push cells of
	// later rows to the right.
	return ncolumns + verticallyConstrainedCells;
    }

    // Pass 1.

    private int placeCells(GridItem[][] items)
    {
	int nColumns = 0;
	int nRows = rows.length;
	CellImpl[] row;
	GridItem[] groupedRow;
	int n, firstColumn;

	for (int i = 0; i < nRows; ++i)
	{
	    row = rows[i];
	    groupedRow = items[i];
	    firstColumn = 0;

	    for (CellImpl cell2 : row)
	    {
		// Skip entries already occupied, then fill the entries
		// spanned in the next rows with "empty" GridItems.

		while (groupedRow[firstColumn] != null) {
		    ++firstColumn;
		}

		// A cell with an explicit startColumn leaves empty entries before it; a startColumn
		// already passed is ignored.
		while (firstColumn < cell2.startColumn) {
		    groupedRow[firstColumn] = new GridItem();
		    ++firstColumn;
		}

		if (cell2.rowSpan > 1) {
		    // A rowSpan past the last row is clipped to the table height.
		    n = Math.min(rows.length, i + cell2.rowSpan);
		    GridItem[] groupedRow2;

		    for (int i2 = i+1; i2 < n; ++i2)
		    {
			groupedRow2 = items[i2];
			for (int j2 = 0; j2 < cell2.columnSpan; ++j2) {
			    groupedRow2[firstColumn+j2] = new GridItem();
			}
		    }
		}

		cell2.column = firstColumn;

		groupedRow[firstColumn++] = new GridItem(cell2);
		for (n = 1; n < cell2.columnSpan; ++n) {
		    groupedRow[firstColumn++] = new GridItem();
		}
	    }

	    n = firstColumn;
	    if (n > nColumns) nColumns = n;
	}

	// Fill the remaining holes of the grid.

	for (int i = 0; i < nRows; ++i)
	{
	    groupedRow = items[i];

	    for (int j = 0; j < nColumns; ++j)
	    {
		// Rows shorter than the widest row are padded with empty GridItems, so later passes never
		// see null entries.
		if (groupedRow[j] == null) {
		    groupedRow[j] = new GridItem();
		}
	    }
	}

	return nColumns;
    }
    
    // Pass 2.

    private void computeColumnConstrainedWidth(int constraintWidth,
					       GridItem[][] items,
					       int nColumns)
    {
	int[] columnWidth = new int[nColumns];
	int[] columnHeight = new int[nColumns];

	// Compute real(able) cell widths.

	int tableBodyWidth = -1;	      // Unconstrained
	if (constraintWidth > 0) {
	    tableBodyWidth = constraintWidth - 
		(nColumns - 1) * horizontalSpacing;
	    if (tableBodyWidth <= 0) tableBodyWidth = 1;
	}

	GridItem item;
	CellImpl cell;
	int width, height;
	int nRows = rows.length;

	for (int col = 0; col < nColumns; ++col)
	{
	    width = height = -1;

	    for (int i = 0; i < nRows; ++i)
	    {
		item = items[i][col];
		cell = item.cell;

		if (cell != null) {
		    Style style = cell.style;

		    // Horizontal borders + total horizontal padding.
		    int n = 2*style.borderWidth + style.paddingLeft +
			style.paddingRight;

		    if (cell.widthSpec1 > 0) {
			if (cell.widthSpec1IsPercent)
			{
			    if (constraintWidth <= 0) {
				cell.minWidth = -1;
			    } else {
				// Percentage of tableBody's width available
				// for the content of the cell.

				cell.minWidth = tableBodyWidth*cell.widthSpec1/100 - n;
				if (cell.minWidth <= 0) cell.minWidth = 1;
			    }
			} else {
			    cell.minWidth = cell.widthSpec1;
			}
		    } else {
			cell.minWidth = -1;
		    }

		    if (cell.minWidth > 0) {
			item.width = computeWidthPerColumn(cell.minWidth + n,
							   cell.columnSpan);
		    } else {
			item.width = -1;
		    }

		    if (cell.widthSpec2 > 0) {
			// columnHeight holds relative shares (widthSpec2), not heights; a spanning cell splits
			// its share evenly, at least 1 per column.
			item.height = Math.max(1, cell.widthSpec2/cell.columnSpan);
		    } else if (cell.widthSpec2 == 0 && cell.widthSpec1 <= 0) {
			item.height = 0;
		    } else {
			item.height = -1;
		    }

		    for (int j = 1; j < cell.columnSpan; ++j)
		    {
			// Spanned entries inherit the cell's per-column width and share so the column maximum
			// below sees them.
			GridItem spanned = items[i][col+j];
			spanned.width = item.width;
			spanned.height = item.height;
		    }
		}

		if (item.width > width) width = item.width;
		// Item widths and heights are reset to 0 after being folded into the column totals, so
		// horizontalLayout starts from clean items.
		item.width = 0;

		if (item.height > height) height = item.height;
		item.height = 0;
	    }

	    columnWidth[col] = width;
	    columnHeight[col] = height;
	}

	// Give a width > 0 to columns with width == 0.
	// Distribute the remaining width among the other columns.
	   
	if (constraintWidth > 0 && nColumns > 0)
	{
           int cm, flexUnits = 0;
	   int totalWidth = 0, widthFlexUnit, availableWidth, remainingWidth;

	   for (int i = 0; i < nColumns; ++i)
	   {
	       // A column with no minimum width and no relative share is given one flex unit so that
	       // it still receives some of the remaining width.
	       if (columnHeight[i] < 0 && columnWidth[i] <= 0) {
		   columnHeight[i] = 1;
	       }

	       // A share of zero (widthSpec2 == 0 with no widthSpec1) pins the column to a width of 1
	       // and excludes it from the distribution below.
	       if (columnHeight[i] == 0) columnWidth[i] = 1;

	       if (columnHeight[i] > 0) {
		   flexUnits += columnHeight[i];
	       } else {
		   ++flexUnits;
	       }

	       if (columnWidth[i] > 0) totalWidth += columnWidth[i];
	   }

	   // Width left after fixed minimums; it may be negative when minimums exceed the available
	   // width, and widthFlexUnit is then clamped to 1.
	   availableWidth = tableBodyWidth - totalWidth;
	   widthFlexUnit = availableWidth/flexUnits;
	   if (widthFlexUnit < 1) widthFlexUnit = 1;

	   remainingWidth = availableWidth;
	   cm = nColumns - 1;

	   for (int i = 0; i <= cm; ++i)
	   {
	       if (columnHeight[i] > 0) {
		   int oldWidth = columnWidth[i];
		   
		   // The last flexible column takes whatever remains so that rounding error is absorbed;
		   // if earlier shares used it all, it is clamped to 1.
		   if (i == cm) {
		       columnWidth[i] = remainingWidth;
		   } else {
		       // Share proportional to the column's flex units; e.g. availableWidth=300,
		       // flexUnits=3, a column with 2 units gets 200.
		       columnWidth[i] = availableWidth * columnHeight[i] / flexUnits;
		   }

		   if (columnWidth[i] < 1) columnWidth[i] = 1;
		   remainingWidth -= columnWidth[i];

		   // A column with both a minimum width and a share keeps its minimum and adds its share
		   // on top.
		   if (oldWidth > 0) columnWidth[i] += oldWidth;

	       } else if (columnHeight[i] == 0) {
		   remainingWidth -= widthFlexUnit;
	       }
	   }
	}

	columnConstrainedWidth = columnWidth;
    }

    private int computeWidthPerColumn(int totalWidth, int columnSpan)
    {
	int n = totalWidth;
	if (columnSpan > 1) {
	    // Spacing between spanned columns is part of the total; e.g. total 210, span 3 and spacing
	    // 5 gives (210-10)/3 = 66 per column; never below 1.
	    n = n - (columnSpan-1)*horizontalSpacing;
	    n = n/columnSpan;
	}
	if (n <= 0) n = 1;
	
	return n;
    }

    private void relayoutChildren()
    {
	for (CellImpl[] row : rows)
	{
	    for (CellImpl cell : row)
	    {
		int cw = computeChildConstrainedWidth(cell);

		cell.gadget.layout(cw, -1, true);
	    }
	}
    }

    private int computeChildConstrainedWidth(CellImpl cell)
    {
	int column = cell.column;
	int n, extra, constrainedWidth = columnConstrainedWidth[column];

	// A spanned column without a constrained width makes the whole cell unconstrained (-1).
	if (constrainedWidth <= 0) return -1;

	for (int j = 1; j < cell.columnSpan; ++j)
	{
	    n = columnConstrainedWidth[column+j];
	    if (n <= 0) return -1;

	    // A spanning cell also covers the spacing between its columns; e.g. widths 100 and 80 with
	    // spacing 4 give 184 before borders and padding.
	    constrainedWidth += horizontalSpacing + n;
	}

	extra = 2*cell.style.borderWidth + cell.style.paddingLeft +
	    cell.style.paddingRight;

	int x = constrainedWidth - extra;
	if (x <= 0) x = 1;

	return x;
    }

    // Pass 3.

    private void horizontalLayout(GridItem[][] items, int ncolumns)
    {
	// While computing column x-position, compute width of each column.

	int[] columnWidth = new int[ncolumns];
	layoutInfo.columnWidth = columnWidth;

	int k, n, n2, m, m2, x = 0;
	int nRows = rows.length;
	GridItem t;
	CellImpl cell;

	for (int col = 0, width; col < ncolumns; ++col)
	{
	    width = 0;

	    for (int row = 0; row < nRows; ++row)
	    {
		t = items[row][col];

		if (t.cell != null) {
		    cell = t.cell;
		    cellWidthDone: {
			Style style = cell.style;
			int childWidth = cell.gadget.width;
			if (cell.minWidth > 0) {
			    childWidth = Math.max(childWidth, cell.minWidth);
			}

			int cellWidth = childWidth + 2*style.borderWidth +
			    style.paddingLeft + style.paddingRight;

			if (cell.columnSpan == 1) {
			    t.width = cellWidth;
			    break cellWidthDone; 
			}

			// Some spanned columns may have no constrained width.
			
			m = 0; n2 = 0;
			for (k = 0; k < cell.columnSpan; ++k)
			{
			    if (columnConstrainedWidth[col+k] <= 0) {
				m = 1; break;
			    }

			    n2 += columnConstrainedWidth[col+k];
			}
			
			// If any spanned column has no constrained width, the width is split evenly instead of
			// proportionally.
			if (m != 0) {
			    t.width = computeWidthPerColumn(cellWidth,
							    cell.columnSpan);

			    // Assign portion of total width to each spanned
			    // column.
			    for (k = 1; k < cell.columnSpan; ++k) {
				items[row][col+k].width = t.width;
			    }

			    break cellWidthDone;
			}

			// Share the width in proportion to the constrained
			// widths of the spanned columns.

			m = (cell.columnSpan-1)*horizontalSpacing;
			n = cellWidth - m;
			// At least 1 pixel per spanned column.
			if (n < 1*cell.columnSpan) {
			    n = 1*cell.columnSpan;
			}

			m = 0;
			for (k = 0; k < cell.columnSpan; ++k)
			{
			    if (k == cell.columnSpan-1) {
				// Last spanned column takes rest.
				items[row][col+k].width = n - m;
			    } else {
				// Each non-last spanned column gets its share in proportion to its constrained
				// width; e.g. n=200 over constrained widths 100 and 300 (n2=400) gives 50 to the
				// first and 150 to the last.
				m2 = n*columnConstrainedWidth[col+k]/n2;
				if (m2 <= 0) m2 = 1;

				items[row][col+k].width = m2;
				m += m2;
			    }
			}
		    }
		}

		if (t.width > width) width = t.width;
	    }

	    columnWidth[col] = width;
	}

	// Add spacing, assign x-position of each column and of each
	// child, and compute the width of the whole table.

	for (int col = 0; col < ncolumns; ++col)
	{
	    if (col > 0) x += horizontalSpacing;

	    for (int row = 0; row < nRows; ++row)
	    {
		t = items[row][col];
		if (t.cell == null) continue;

		cell = t.cell;

		cell.x = x;
		cell.width = columnWidth[col];

		for (k = 1; k < cell.columnSpan; ++k) {
		    cell.width += horizontalSpacing + columnWidth[col+k];
		}

		// Align horizontally.

		Style style = cell.style;

		switch (style.textAlign)
		{
		case RIGHT: {
		    cell.gadget.x = cell.x + cell.width -
			style.borderWidth -
			style.paddingRight -
			cell.gadget.width;
		    break;
		}

		case CENTER: {
		    n = 2*style.borderWidth + style.paddingLeft +
			style.paddingRight;

		    cell.gadget.x = cell.x + style.borderWidth +
			style.paddingLeft + 
			(cell.width - n - cell.gadget.width)/2;
		    break;
		}
		default: // LEFT
		    cell.gadget.x = cell.x + style.borderWidth +
			style.paddingLeft;
		}
	    }

	    x += columnWidth[col];
	}

	width = x;
	if (width < 1) width = 1;
    }

    // Pass 4.

    private void verticalLayout(GridItem[][] items, int nColumns)
    {
	// While computing row y-position, compute height of each row.

	int[] rowHeight = new int[rows.length];
	layoutInfo.rowHeight = rowHeight;

	GridItem t;
	CellImpl cell;
	GridItem[] r;
	int n, y = 0;
	int i, j, j2, m2;
	int nRows = rows.length;

	for (i = 0; i < nRows; ++i)
	{
	    r = items[i];

	    // Baseline applies to the whole row.

	    int baseLine = 0;

	    // Compute height of row. Compute baseline only when
	    // verticalAlign is baseline.
    
	    for (j = 0; j < nColumns; ++j)
	    {
		t = r[j];
		if (t.cell == null) continue;

		cell = t.cell;
		Style style = cell.style;

		n = cell.gadget.height + 2*style.borderWidth +
		    style.paddingTop + style.paddingBottom;

		// Splits the cell height evenly over its rows, minus vertical spacing; the same share is
		// then copied to the spanned rows below.
		t.height = computeHeightPerRow(n, cell.rowSpan);

		// Each row spanned by the cell gets the same share
		// of its height.

		m2 = Math.min(rows.length, i+cell.rowSpan);
		for (j2 = i+1; j2 < m2; ++j2) {
		    items[j2][j].height = t.height;
		}

		switch (style.verticalAlign)
		{
		case TOP:
		case BOTTOM:
		case MIDDLE:
		    break;

		default: {
		    if (cell.gadget instanceof TextLines) {
			cell.gadgetBaseLine = ((TextLines) cell.gadget)
			    .getFirstBaseLine();
		    } else {
			// To avoid getting an obsolete baseline from a
			// former layout.

			cell.gadgetBaseLine = -1;
		    }

		    if (cell.gadgetBaseLine < 0) { 
			cell.gadgetBaseLine = cell.gadget.height;
		    }

		    cell.rowBaseLine = style.borderWidth + 
			style.paddingTop + 
			cell.gadgetBaseLine;

		    if (cell.rowBaseLine > baseLine) baseLine = cell.rowBaseLine;
		}
		}
	    }

	    // Make baseline and height uniform.

	    for (j = 0; j < nColumns; ++j)
	    {
		t = r[j];
		cell = t.cell;

		// Cells aligned on the baseline are lengthened so that all share the row's largest
		// baseline.
		if (cell != null && cell.rowBaseLine > 0) {
		    t.height += baseLine - cell.rowBaseLine;
		    cell.rowBaseLine = baseLine;
		}

		if (t.height > rowHeight[i]) rowHeight[i] = t.height;
	    }
	}

	// Add spacing, assign y-position of each row and of each
	// child, and compute the height of the whole table.
		    
	for (i = 0; i < nRows; ++i)
	{
	    r = items[i];
	    if (i > 0) y += verticalSpacing;
	    
	    for (j = 0; j < nColumns; ++j)
	    {
		t = r[j];
		if (t.cell == null) continue;
		
		cell = t.cell;

		cell.y = y;
		cell.height = rowHeight[i];
		m2 = Math.min(rows.length, i+cell.rowSpan);

		for (j2 = i+1; j2 < m2; ++j2) {
		    cell.height += verticalSpacing + rowHeight[j2];
		}

		// Align vertically.

		Style style = cell.style;
		switch (style.verticalAlign)
		{
		case TOP: {
		    cell.gadget.y = cell.y + style.borderWidth +
			style.paddingTop;
		    break;
		}

		case BOTTOM: {
		    cell.gadget.y = cell.y + cell.height -
			style.borderWidth -
			style.paddingBottom -
			cell.gadget.height;
		    break;
		}

		case MIDDLE: {
		    cell.gadget.y = cell.y + style.borderWidth +
			style.paddingTop +
			(cell.height - 2*style.borderWidth -
			 style.paddingTop - style.paddingBottom - 
			 cell.gadget.height)/2;
		    break;
		}

		default: // BASELINE
		    cell.gadget.y = cell.y + cell.rowBaseLine -
			cell.gadgetBaseLine;
		}
	    }

	    y += rowHeight[i];
	}

	height = y;
	if (height < 1) height = 1;
    }

    private int computeHeightPerRow(int totalHeight, int rowSpan)
    {
	int n = totalHeight;

	if (rowSpan > 1) {
	    n = n - (rowSpan-1)*verticalSpacing;
	    n = n/rowSpan;
	}

	if (n <= 0) n = 1;
	
	return n;
    }

    // For indicating layout constraints to children.

    @Override
    public void getSizeConstraints(Gadget gadget, Dimension d)
    {
	d.height = d.width = -1;

	CellImpl cell = fetchCell(gadget);
	if (cell == null) return;

	// The cached width belongs to cachedCell, which fetchCell has just matched and reset to -1 on
	// any change of cell.
	if (cachedCellConstrainedWidth > 0) {
	    d.width = cachedCellConstrainedWidth;
	} else if (cell.column >= 0) {
	    d.width = cachedCellConstrainedWidth =
		computeChildConstrainedWidth(cell);
	}
    }

    private CellImpl fetchCell(Gadget gadget)
    {
	// Fast path: one gadget often asks for constraints repeatedly.
	if (cachedCell != null && (cachedCell.gadget == gadget)) {
	    return cachedCell;
	}

	for (int i = 0, j, ncells, nrows = rows.length;
	     i < nrows; ++i)
	{
	    ncells = rows[i].length;
	    for (j = 0; j < ncells; ++j)
	    {
		if (rows[i][j].gadget == gadget) {
		    cachedCell = rows[i][j];
		    cachedCellRowIndex = i;
		    cachedCellConstrainedWidth = -1;

		    return rows[i][j];
		}
	    }
	}

	return null;
    }

    @Override
    public void paintRelayout(Gadget gadget,
			      int oldWidth, int oldHeight,
			      GadgetContainer.Side side, 
			      int extent)
    {
	CellImpl cell = fetchCell(gadget);

	if (cell == null) {
	    return;
	} else if (cell.column < 0) {
	    // Cell not placed yet.
	    super.paintRelayout(gadget, oldWidth, oldHeight,
				side, extent);
	    return;
	}

	int tableBodyX0 = style.borderWidth + style.paddingLeft;
	int tableBodyY0 = style.borderWidth + style.paddingTop;

	if (addColRowLabels)
	{
	    tableBodyX0 += layoutInfo.labelWidth;
	    tableBodyY0 += layoutInfo.labelHeight;
	}

	boolean gadgetWidthHasNotChanged;
	gadgetWidthHasNotChanged = (gadget.width == oldWidth);
	
	// Style of cell which holds "gadget".
	
	Style style = cell.style;
	int leftEdge = style.borderWidth + style.paddingLeft;
	int cellWidth = cell.width - leftEdge -
	    style.borderWidth - style.paddingRight;

	// The gadget can be realigned within its cell when its width
	// has not changed or when it still fits in the cell.

	if (gadgetWidthHasNotChanged ||
	    (oldWidth < cellWidth && gadget.width <= cellWidth))
	{
	    if (!gadgetWidthHasNotChanged) {
		switch (style.textAlign)
		{
		case RIGHT: {
		    gadget.x = tableBodyX0 + cell.x + cell.width -
			style.borderWidth -
			style.paddingRight -
			gadget.width;
		    break;
		}
		
		case CENTER: {
		    gadget.x = tableBodyX0 + cell.x + leftEdge + 
			(cellWidth - gadget.width)/2;
		    break;
		}
		default: // LEFT
		    break;
		}
	    }
	    
	    int topEdge = style.borderWidth + style.paddingTop;
	    int cellHeight = cell.height - topEdge -
		style.borderWidth - style.paddingBottom;
	    
	    int oldGadgetBaseLine = cell.gadgetBaseLine;
	    
	    switch (style.verticalAlign)
	    {
	    case TOP:
	    case BOTTOM:
	    case MIDDLE:
		break;
	    
	    default: {
		    if (gadget instanceof TextLines) {
			cell.gadgetBaseLine = ((TextLines) gadget)
			    .getFirstBaseLine();
		    } else {
			// To avoid getting an obsolete baseline from a
			// former layout.
			cell.gadgetBaseLine = -1;
		    }
		    
		    if (cell.gadgetBaseLine < 0) { 
			cell.gadgetBaseLine = gadget.height;
		    }
		}
	    }

	    // The vertical alignment is fixed in place only when the baseline is unchanged and the
	    // parts of the gadget above and below it still fit; otherwise rows must move.
	    if (cell.gadgetBaseLine >= 0 &&
		    (cell.gadgetBaseLine == oldGadgetBaseLine &&
		     cell.rowBaseLine >= 0 &&
		     (oldHeight - oldGadgetBaseLine <
		      cellHeight - cell.rowBaseLine) &&
		     (gadget.height - cell.gadgetBaseLine <=
		      cellHeight - cell.rowBaseLine)) ||
		(cell.gadgetBaseLine < 0 &&
		 oldHeight < cellHeight &&
		 gadget.height <= cellHeight))
	    {
		switch (style.verticalAlign)
		{
		case BOTTOM: {
		    gadget.y = tableBodyY0 + cell.y + cell.height -
			style.borderWidth -
			style.paddingBottom -
			gadget.height;
		    break;
		}
		
		case MIDDLE: {
		    gadget.y = tableBodyY0 + cell.y + topEdge + 
			(cellHeight - gadget.height)/2;
		    break;
		}
		default: // TOP or BASELINE
		    break;
		}
		
		// Just relayouted "gadget". Repaint its cell.
		
		repaint(tableBodyX0 + cell.x + leftEdge,
			tableBodyY0 + cell.y + topEdge,
			cellWidth, cellHeight,
			/* paintImmediatly= */ true);
		
		return;
	    }

	    // Try a vertical relayout of the row of "cell" and of the
	    // rows after it.

	    if (verticalRelayoutFromRow(cachedCellRowIndex,
					cell.y, cell.height)) return;
	}

	// Finally, relayout the whole table body horizontally and
	// vertically.

	super.paintRelayout(gadget, oldWidth, oldHeight,
			    side, extent);
    }

    private boolean verticalRelayoutFromRow(int rowIndex,
					    int firstCellY, int height0)
    {
	// Give up when a cell of a previous row spans row "rowIndex"
	// or beyond.

	int nRows = rows.length;
	int nColumns;

	for (int i = 0, j, nColumns2, distance; i < rowIndex; ++i)
	{
	    nColumns2 = rows[i].length;

	    for (j = 0; j < nColumns2; ++j)
	    {
		distance = i+rows[i][j].rowSpan;
		// A cell spanning down from an earlier row would need those rows laid out again, so a full
		// relayout is needed instead.
		if (distance > rowIndex) return false;
	    }
	}

	// For each cell of row "rowIndex". Compute baseline.

	int maxHeight, baseLine = 0;

	CellImpl cell;
	CellImpl[] row = rows[rowIndex];
	nColumns = row.length;

	for (int i = 0; i < nColumns; ++i)
	{
	    cell = row[i];
	    // A row-spanning cell in this row is also handled only by a full relayout.
	    if (cell.rowSpan > 1) return false;

	    Style style = cell.style;
	    cell.height = cell.gadget.height + 2*style.borderWidth +
		style.paddingTop + style.paddingBottom;
	    
	    switch (style.verticalAlign)
	    {
	    case TOP:
	    case BOTTOM:
	    case MIDDLE:
		break;

	    default: {
		cell.rowBaseLine = style.borderWidth +
		    style.paddingTop +
		    cell.gadgetBaseLine;

		if (cell.rowBaseLine > baseLine) baseLine = cell.rowBaseLine;
	    }
	    }
	}

	// Compute common baseLine and row's height.

	int rowHeight = height0;

	maxHeight = 0;
	for (int i = 0; i < nColumns; ++i)
	{
	    cell = row[i];
	    if (cell.rowBaseLine > 0) {
		cell.height += baseLine - cell.rowBaseLine;
		cell.rowBaseLine = baseLine;
	    }

	    if (cell.height > maxHeight) maxHeight = cell.height;
	}

	// Align vertically all the cells of current row (each cell
	// has "maxHeight" height).

	int y = style.borderWidth + style.paddingTop;
	if (addColRowLabels) y += layoutInfo.labelHeight;

	for (int i = 0; i < nColumns; ++i)
	{
	    cell = row[i];
	    cell.height = maxHeight;
	    
	    Style style = cell.style;
	    switch (style.verticalAlign)
	    {
	    case TOP: {
		cell.gadget.y = y + cell.y + style.borderWidth +
		    style.paddingTop;
		break;
	    }
		
	    case BOTTOM: {
	        cell.gadget.y = y + cell.y + cell.height -
		    style.borderWidth -
		    style.paddingBottom -
		    cell.gadget.height;
		break;
	    }
		
	    case MIDDLE: {
	        cell.gadget.y = y + cell.y + style.borderWidth +
		    style.paddingTop +
		    (cell.height -
		     2*style.borderWidth -
		     style.paddingTop -
		     style.paddingBottom - 
		     cell.gadget.height)/2;
		break;
	    }
		
	    default: // BASELINE
	        cell.gadget.y = y + cell.y + cell.rowBaseLine -
		    cell.gadgetBaseLine;
	    }
	}

	// Update "y" (relative to origin of the content of the
	// TableBody) of the rows after "row".

	int deltaHeight = maxHeight - rowHeight;

	for (int i = rowIndex+1, j, ncells; i < nRows; ++i)
        {
	    ncells = rows[i].length;
	    for (j = 0; j < ncells; ++j)
	    {
		cell = rows[i][j];
		cell.y += deltaHeight;
		cell.gadget.y += deltaHeight;
	    }
        }

	// Accounts for column/row labels.

	if (addColRowLabels) {
	    int heights[] = layoutInfo.rowHeight;
	    heights[rowIndex] += deltaHeight;
	}

	// Repaint from the row down.
	height += deltaHeight;
	// The parent is told about the old height and the area from this row down that needs
	// repainting.
	parent.paintRelayout(this, width, height-deltaHeight,
			     GadgetContainer.Side.BOTTOM, 
			     height-(y + firstCellY));

	return true;
    }
    
    // From ContainerBox.
    // -------------------------------------------------------------------

    @Override
    protected void paintContent(Graphics graphics)
    {
	Graphics g;

	// Compute x0,y0 which is the location where the 
	// painting of this TableBody's content begins.
	// Remember that cells' x,y are relative to x0,y0.

	Rectangle clip = graphics.getClipBounds();

	// Cell coordinates are relative to the content origin inside the border and padding, and after
	// the labels when shown.
	int x0 = style.borderWidth + style.paddingLeft;
	int y0 = style.borderWidth + style.paddingTop;

	if (addColRowLabels)
	{
	    int labWidth = layoutInfo.labelWidth;
	    int labHeight = layoutInfo.labelHeight;

	    int xx, yy;

	    PaintUtil.configureTextRendering(graphics);
	    graphics.setFont(layoutInfo.labelFont);
	    FontMetrics metrics = graphics.getFontMetrics();

	    final int dy = metrics.getAscent();
	    final int dyy = metrics.getDescent();
	    final Color back = MultiLineJLabel.getLabelBackground();
	    final Color borderColor = AWTUtil.changeBrightness(back, -0.15F);
	    final Color foreground = MultiLineJLabel.getLabelForeground();
	    final Color shadowColor = AWTUtil.changeBrightness(back, +0.15F);

	    xx = x0 + labWidth;
	    int cols = layoutInfo.columnWidth.length;

	    for (int i = 0; i < cols; ++i) {
		drawColumnRowLabel(graphics, i, true,
				   xx, y0, layoutInfo.columnWidth[i], labHeight,
				   metrics, dy, dyy,
				   back, borderColor, foreground, shadowColor);

		xx += layoutInfo.columnWidth[i] + horizontalSpacing;
	    }

	    int[] heights = layoutInfo.rowHeight;
	    yy = y0 + labHeight;
	    cols = heights.length;

	    for (int i = 0; i < cols; ++i) {
		drawColumnRowLabel(graphics, i, false,
				   x0, yy, labWidth, heights[i],
				   metrics, dy, dyy,
				   back, borderColor, foreground, shadowColor);

		yy += heights[i] + verticalSpacing;
	    }
	    
	    x0 += labWidth;
	    y0 += labHeight;
	}

	for (CellImpl[] row : rows)
	{
	    for (CellImpl cell : row)
	    {
		if (cell.column < 0) continue;

		// Only cells overlapping the clip are painted; a null clip means paint everything.
		if (clip == null ||
		    (x0 + cell.x < clip.x + clip.width &&
		     y0 + cell.y < clip.y + clip.height &&
		     x0 + cell.x + cell.width > clip.x && 
		     y0 + cell.y + cell.height > clip.y))
		{
		    g = graphics.create(x0 + cell.x, y0 + cell.y,
					cell.width, cell.height);
	
		    try {
			Box.drawBox(g, cell.style, cell.width, cell.height);
		    } finally {
			g.dispose();
		    }
		}
	    }
	}

	super.paintContent(graphics);
    }

    protected static final void drawColumnRowLabel(Graphics g,
						   int index, boolean horizontal,
						   int x, int y, int w, int h,
						   FontMetrics metrics, int dy, int dyy,
						   Color back, Color border, 
						   Color foreground, Color shadow)
    {
	// The label is inset by 1 pixel on each side so the border rectangle drawn around it stays
	// inside the slot.
	x++;
	y++;
	w -= 2;
	h -= 2;

	g.setColor(back);
	g.fill3DRect(x, y, w, h, /* raised= */ true);
	
	g.setColor(border);
	g.drawRect(x-1, y-1, w+1, h+1);

	String label;
	if (horizontal) {
	    label = numberToLabel(1+index);
	} else {
	    label = Integer.toString(1+index);
	}
	
	// Center label vertically and horizontally.

	int x0 = metrics.stringWidth(label);
	int x1 = x + (w - x0)/2;
	int y1 = y + h/2 + (dy - dyy)/2;

	// The label is clipped only when its text or font height doesn't fit, so clip changes are
	// avoided in the common case.
	final boolean setClip = ((x0+1 > w) ||
				 (dy+dyy+1 > h));
	Rectangle oldClip = null;
	
	if (setClip) {
	    oldClip = g.getClipBounds();
	    g.setClip(x, y, w, h);
	}
	
	// Shadow.
	g.setColor(shadow);
	g.drawString(label, x1+1, y1+1);

	g.setColor(foreground);
	g.drawString(label, x1, y1);

	if (setClip) {
	    g.setClip(oldClip);
	}
    }

    /**
     * Bijective base 26: 1 gives "A", 26 gives "Z", 27 gives "AA", 28 gives "AB"; 0 or less gives
     * an empty string.
     */
    protected static final String numberToLabel(int col)
    {
	StringBuilder buf = new StringBuilder();

	while (col > 0) {
	    col--;
	    buf.insert(0, (char) ('A' + col%26));
	    col /= 26;
	}

	return buf.toString();
    }

    // From ContainerBox.
    // -------------------------------------------------------------------

    @Override
    protected void printContent(Graphics graphics)
    {
	paintContent(graphics);
    }

    // From TextLines.
    // -------------------------------------------------------------------

    /**
     * Returns the baseline of the first row, as given by its first
     * cell, or -1 when this first row does not exist or is empty.
     */
    @Override
    public int getFirstBaseLine()
    {
	if (rows.length == 0) return -1;

	CellImpl[] row = rows[0];
	if (row.length == 0) return -1;

	CellImpl cell = row[0];
	// Uses the first cell only; its rowBaseLine is -1 when that cell is not aligned on the
	// baseline.
	return cell.y + cell.rowBaseLine;
    }
    
    @Override
    public int getLastBaseLine()
    {
	if (rows.length == 0) return -1;
	CellImpl[] row = rows[rows.length-1];
	if (row.length == 0) return -1;

	CellImpl cell = row[0];
	return cell.y + cell.rowBaseLine;
    }

    // -------------------------------------------------------------------

    private static final Cell[] NO_CELLS = new Cell[0];
}
