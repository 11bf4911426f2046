/*
 * Works out where each cell of a table row group sits. findTableGroup climbs from a cell to its
 * nearest thead, tbody or tfoot, and that element's parent must be a tgroup or entrytbl. The
 * compute methods then gather colspecs, taken from a thead or tfoot first and otherwise from the
 * table group. Only when the row group has no colspecs of its own are the table group's spanspecs
 * read as well. The row walk then places each row's entry and entrytbl children through a
 * SpanHelper, which supplies each cell's row and column and is given each placed cell's spans.
 * Results go into CellInfo objects, either one caller-supplied target or a list of all cells,
 * while an instance keeps its spec arrays, helper and scratch CellInfo between runs.
 */
package com.obdelio.xmleditapp.docbook;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmleditapp.xmlapputil.SpanHelper;

import java.util.ArrayList;

final class RowGroupInfo implements TableAttributeNames {
    public Element rowGroup;
    public Element tableGroup;
    /**
     * True when the thead or tfoot itself supplied colspecs; the table group's colspecs and
     * spanspecs are then not read.
     */
    public boolean rowGroupHasColSpecs;
    /**
     * Slots from colSpecCount up hold already allocated ColSpecInfo objects kept for reuse; only
     * the first colSpecCount are valid.
     */
    public ColSpecInfo[] colSpecList;
    public int colSpecCount;

    /**
     * Grown and reused the same way as colSpecList, with spanSpecCount valid entries.
     */
    public SpanSpecInfo[] spanSpecList;
    public int spanSpecCount;

    // List of CellInfo objects.
    public ArrayList cells;

    public RowGroupInfo() {
	rowGroup = null;
	tableGroup = null;
        rowGroupHasColSpecs = false;

	colSpecList = new ColSpecInfo[0];
	colSpecCount = 0;

	spanSpecList = new SpanSpecInfo[0];
	spanSpecCount = 0;

	cells = new ArrayList();

	// Scratch pair filled by findTableGroup: index 0 holds the table group, index 1 the row group.
	groupElements = new Element[2];
	spanHelper = new SpanHelper();
	// Receives the cells before the target when no list is collected, so the SpanHelper still
	// advances without a new CellInfo per cell.
	tmpInfo = new CellInfo();
    }

    /**
     * Fills cellInfo with the position of this one cell, ending the row walk when it is reached,
     * and leaves the cells list empty. Returns false, with cellInfo holding just the element, when
     * no row group inside a tgroup or entrytbl encloses the cell.
     */
    public boolean compute(Element cell, CellInfo cellInfo) {
        cellInfo.clear();
        cellInfo.element = cell;
        clear();

	if (!findTableGroup(cell, groupElements)) {
	    return false;
	}

        tableGroup = groupElements[0];
        rowGroup = groupElements[1];

        compute(cellInfo, null);
	return true;
    }

    /**
     * Resets to the state of a new instance but keeps the spec objects and arrays for reuse; only
     * the counted slots are cleared.
     */
    public void clear() {
	rowGroup = null;
	tableGroup = null;
        rowGroupHasColSpecs = false;

	for (int i = 0; i < colSpecCount; ++i) {
	    colSpecList[i].clear();
	}

	colSpecCount = 0;

	for (int i = 0; i < spanSpecCount; ++i) {
	    spanSpecList[i].clear();
	}

	spanSpecCount = 0;
	cells.clear();

	groupElements[0] = groupElements[1] = null;
	spanHelper.reset();
	tmpInfo.clear();
    }

    private Element[] groupElements;
    private SpanHelper spanHelper;
    private CellInfo tmpInfo;

    /**
     * Returns a new two-element array holding the table group and then the row group, or null when
     * the cell is not inside one.
     */
    static public Element[] findTableGroup(Element cell) {
	Element[] elements = new Element[2];
	if (findTableGroup(cell, elements)) {
	    return elements;
	} else {
	    return null;
	}
    }

    /**
     * The nearest thead, tbody or tfoot ancestor is taken, even inside a nested table. Its direct
     * parent must be a tgroup or entrytbl; otherwise the result is false and both slots are null.
     */
    static public boolean findTableGroup(Element cell, Element[] groupElements) {
	groupElements[0] = groupElements[1] = null;

	Element rowGroup = null;
	for (Element parent = cell.getParentElement();
		parent != null; 
		parent = parent.getParentElement()) {

	    String name = parent.getLocalName();

	    if (name.equals("tbody") || name.equals("thead") ||
		    name.equals("tfoot")) {
		rowGroup = parent;
		break;
	    }
	}

	if (rowGroup == null) {
	    return false;
	}

	Element tableGroup = rowGroup.getParentElement();
	if (tableGroup == null) {
	    return false;
	}

	String name = tableGroup.getLocalName();
	if ("tgroup".equals(name) || "entrytbl".equals(name)) {
	    groupElements[0] = tableGroup;
	    groupElements[1] = rowGroup;
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Lays out every cell of the row group containing cell into cells; returns false when there is
     * no such row group.
     */
    public boolean compute(Element cell) {
        clear();

	if (!findTableGroup(cell, groupElements)) {
	    return false;
	}

        tableGroup = groupElements[0];
        rowGroup = groupElements[1];

        compute(null, cells);
	return true;
    }

    /**
     * Returns three slots, thead at 0, tfoot at 1 and tbody at 2, with null where that child is
     * absent. When a kind appears more than once, the later one replaces the earlier. Each slot is
     * a fresh instance laid out with all its cells.
     */
    static public RowGroupInfo[] computeAll(Element tableGroup) {
	RowGroupInfo[] rowGroups = new RowGroupInfo[3];

	Node child = tableGroup.getFirstChild();
	while (child != null) {
	    if (child instanceof Element) {
		Element el = (Element) child;
		String name = el.getLocalName();

		if ("thead".equals(name)) {
		    RowGroupInfo rowGroup = new RowGroupInfo();
		    rowGroups[0] = rowGroup;

                    rowGroup.tableGroup = tableGroup;
                    rowGroup.rowGroup = el;
                    rowGroup.compute(null, rowGroup.cells);
		} else if ("tfoot".equals(name)) {
		    RowGroupInfo rowGroup = new RowGroupInfo();
		    rowGroups[1] = rowGroup;

                    rowGroup.tableGroup = tableGroup;
		    rowGroup.rowGroup = el;
                    rowGroup.compute(null, rowGroup.cells);
		} else if ("tbody".equals(name)) {
		    RowGroupInfo rowGroup = new RowGroupInfo();
		    rowGroups[2] = rowGroup;

                    rowGroup.tableGroup = tableGroup;
		    rowGroup.rowGroup = el;
                    rowGroup.compute(null, rowGroup.cells);
		}
	    }

	    child = child.getNextSibling();
	}

	return rowGroups;
    }

    /**
     * colNum is the zero-based number stored by addColSpec; the scan is linear and the first match
     * wins.
     */
    public ColSpecInfo getColSpec(int colNum) {
	for (int i = 0; i < colSpecCount; ++i) {
	    if (colSpecList[i].number == colNum) {
		return colSpecList[i];
	    }
	}

	return null;
    }

    /**
     * name must not be null. The first colspec with that name wins, so a duplicated colname hides
     * the later ones.
     */
    public ColSpecInfo getColSpec(String name) {
	for (int i = 0; i < colSpecCount; ++i) {
	    if (name.equals(colSpecList[i].name)) {
		return colSpecList[i];
	    }
	}

	return null;
    }

    public SpanSpecInfo getSpanSpec(String name) {
	for (int i = 0; i < spanSpecCount; ++i) {
	    if (name.equals(spanSpecList[i].name)) {
		return spanSpecList[i];
	    }
	}

	return null;
    }

    public CellInfo getCell(Element cell) {
	return findCell(cells, cell);
    }

    /**
     * Matches by identity, so only the exact element that was laid out is found.
     */
    static public CellInfo findCell(ArrayList cells, Element cell) {
	int n = cells.size();

	for (int i = 0; i < n; ++i) {
	    CellInfo cellInfo = (CellInfo) cells.get(i);
	    if (cellInfo.element == cell) {
		return cellInfo;
	    }
	}

	return null;
    }

    /**
     * Returns the highest zero-based start column of any laid-out cell plus one, or 0 when cells
     * is empty. Spans are not counted: cells at columns 0, 3 and 1 give 4 even if the one at 3
     * spans further.
     */
    public int getColumnCount() {
        int col = -1;

        int n = cells.size();
        for (int i = 0; i < n; ++i) {
            CellInfo cellInfo = (CellInfo) cells.get(i);
            if (cellInfo.column > col) {
                col = cellInfo.column;
            }
        }

        return col + 1;
    }

    /**
     * Returns the widest of the up to three row groups of tableGroup, each laid out afresh by
     * computeAll; 0 when none has cells.
     */
    static public int getColumnCount(Element tableGroup) {
        int cols = 0;

        RowGroupInfo[] rowGroups = RowGroupInfo.computeAll(tableGroup);
        for (int i = 0; i < 3; ++i) {
            RowGroupInfo rowGroup = rowGroups[i];
            if (rowGroup != null) {
                int rowGroupCols = rowGroup.getColumnCount();
                if (rowGroupCols > cols) {
                    cols = rowGroupCols;
                }
            }
        }

	return cols;
    }

    // Stops at cellInfo.element when cellInfo is given; otherwise collects
    // every cell into cells (when not null).
    private void compute(CellInfo cellInfo, ArrayList cells) {
        // Colspecs are read first because spanspecs and cell attributes resolve column names
        // through them.
        collectColSpecs();
        if (!rowGroupHasColSpecs)  {
            collectSpanSpecs();
        }

        for (Node child = rowGroup.getFirstChild(); child != null; 
                child = child.getNextSibling()) {
            if (child instanceof Element) {
                Element el = (Element) child;
                if (!el.getLocalName().equals("row")) {
                    continue;
                }

                // Advances the helper before any position is read, so getNextRow() - 1 is this
                // row's index.
                spanHelper.addRow();

                for (Node child2 = el.getFirstChild(); child2 != null; 
                        child2 = child2.getNextSibling()) {
                    if (child2 instanceof Element) {
                        Element el2 = (Element) child2;
                        // The target is matched before the entry/entrytbl name check. It gets its
                        // position without being passed to the helper, and the walk ends there.
                        if (cellInfo != null && el2 == cellInfo.element) {
                            getCellInfo(el2, spanHelper.getNextRow() - 1,
                                    spanHelper.getNextColumn(), cellInfo);
                            return;
                        }

                        String name2 = el2.getLocalName();
                        if (name2.equals("entry") || name2.equals("entrytbl")) {
                            // Other children of a row are skipped and take up no column.
                            addCell(el2, spanHelper, cells);
                        }
                    }
                }
            }
        }
    }

    private void collectColSpecs() {
        String name = rowGroup.getLocalName();
        // A thead or tfoot may carry its own colspecs, which then take the place of the table
        // group's.
        if ("thead".equals(name) || "tfoot".equals(name)) {
            doCollectColSpecs(rowGroup);
        }
        rowGroupHasColSpecs = (colSpecCount > 0);
        if (rowGroupHasColSpecs) {
            return;
        }
        
        doCollectColSpecs(tableGroup);
    }

    private void doCollectColSpecs(Element el) {
        // One-based number of the previous colspec, or 0 before the first.
        int prevColNum = 0;

        for (Node child = el.getFirstChild(); child != null; 
                    child = child.getNextSibling()) {
            if (child instanceof Element) {
                el = (Element) child;
                if (!el.getLocalName().equals("colspec")) {
                    continue;
                }

                ColSpecInfo colSpec = addColSpec(el, prevColNum);
                // Passes the one-based number on, so a following colspec without colnum comes
                // right after this one.
                prevColNum = colSpec.number + 1;
            }
        }
    }

    private ColSpecInfo addColSpec(Element colSpecEl, int prevColNum) {
	ColSpecInfo colSpec = allocColSpec();

	colSpec.element = colSpecEl;

	// prevColNum + 1 is the fallback when colnum is absent, and the one-based result is stored
	// zero-based. Example: a first colspec without colnum gets 1, stored as 0, and the next one
	// gets 2, stored as 1.
	colSpec.number = colSpecEl.getIntAttribute(COLNUM, prevColNum + 1, 
		Integer.MAX_VALUE, prevColNum + 1);
	colSpec.number--;

	// A blank colname counts as absent, so getColSpec(String) never matches it.
	colSpec.name = colSpecEl.getAttribute(COLNAME);
	if (colSpec.name != null) {
	    colSpec.name = colSpec.name.trim();
	    if (colSpec.name.length() == 0) {
		colSpec.name = null;
	    }
	}

	colSpec.align = colSpecEl.getAttribute(ALIGN);
	colSpec.width = colSpecEl.getAttribute(COLWIDTH);
	colSpec.rowSep = colSpecEl.getAttribute(ROWSEP);
	colSpec.colSep = colSpecEl.getAttribute(COLSEP);

	++colSpecCount;
	return colSpec;
    }

    private ColSpecInfo allocColSpec() {
	// Grows to the larger of 10 and double the length and fills the new slots with fresh objects,
	// so the returned slot is never null. Lengths go 0, 10, 20, 40; addColSpec commits the slot by
	// incrementing colSpecCount.
	if (colSpecCount == colSpecList.length) {
	    // Enlarge array.
	    int newLength = Math.max(10, 2*colSpecList.length);

	    ColSpecInfo[] newArray = new ColSpecInfo[newLength];

	    System.arraycopy(colSpecList, 0, newArray, 0, colSpecList.length);

	    for (int i = colSpecList.length; i < newLength; ++i) {
		newArray[i] = new ColSpecInfo();
	    }

	    colSpecList = newArray;
	}

	return colSpecList[colSpecCount];
    }

    /**
     * Spanspecs are read only from the table group, in document order.
     */
    private void collectSpanSpecs() {
        for (Node child = tableGroup.getFirstChild(); child != null; 
                child = child.getNextSibling()) {
            if (child instanceof Element) {
                Element el = (Element) child;
                if (!el.getLocalName().equals("spanspec")) {
                    continue;
                }

                addSpanSpec(el);
            }
        }
    }

    /**
     * Returns null without counting the slot in several cases: a missing or blank spanname, a
     * missing namest or nameend, a name that matches no colspec, or an end column before the
     * start. The slot is then reused by the next call.
     */
    private SpanSpecInfo addSpanSpec(Element spanSpecEl) {
	SpanSpecInfo spanSpec = allocSpanSpec();
	spanSpec.element = spanSpecEl;

	spanSpec.name = spanSpecEl.getAttribute(SPANNAME);
	if (spanSpec.name == null) {
	    return null;
	} else {
	    spanSpec.name = spanSpec.name.trim();
	    if (spanSpec.name.length() == 0) {
		return null;
	    }
        }

	String namest = spanSpecEl.getAttribute(NAMEST);
	if (namest == null) {
	    return null;
	}

        spanSpec.startColSpec = getColSpec(namest.trim());
	if (spanSpec.startColSpec == null) {
	    return null;
	}

	String nameend = spanSpecEl.getAttribute(NAMEEND);
	if (nameend == null) {
	    return null;
        }

        spanSpec.endColSpec = getColSpec(nameend.trim());
        if (spanSpec.endColSpec == null) {
            return null;
        }

	if (spanSpec.endColSpec.number < spanSpec.startColSpec.number) {
	    return null;
	}

	spanSpec.align = spanSpecEl.getAttribute(ALIGN);
	spanSpec.rowSep = spanSpecEl.getAttribute(ROWSEP);
	spanSpec.colSep = spanSpecEl.getAttribute(COLSEP);

 	// Only here is the slot counted, so getSpanSpec sees complete entries only.
 	++spanSpecCount;
	return spanSpec;
    }

    private SpanSpecInfo allocSpanSpec() {
	if (spanSpecCount == spanSpecList.length) {
	    // Enlarge array.
	    int newLength = Math.max(10, 2*spanSpecList.length);

	    SpanSpecInfo[] newArray = new SpanSpecInfo[newLength];

	    System.arraycopy(spanSpecList, 0, newArray, 0, spanSpecList.length);

	    for (int i = spanSpecList.length; i < newLength; ++i) {
		newArray[i] = new SpanSpecInfo();
	    }

	    spanSpecList = newArray;
	}

	return spanSpecList[spanSpecCount];
    }

    /**
     * Computes the cell's position, then passes its row span, column span and start column to the
     * helper before the next cell is placed.
     */
    private void addCell(Element cell, SpanHelper spanHelper, 
            ArrayList cells) {
	// Without a list, the scratch tmpInfo is overwritten for each cell, and only the helper's
	// state carries forward.
	CellInfo cellInfo = (cells == null) ? tmpInfo : new CellInfo();

	getCellInfo(cell, spanHelper.getNextRow() - 1, 
		spanHelper.getNextColumn(), cellInfo);

	spanHelper.addCell(cellInfo.rowSpan, cellInfo.columnSpan, 
		cellInfo.column);
	if (cells != null) {
	    cells.add(cellInfo);
	}
    }

    private void getCellInfo(Element cell, int row, int column, CellInfo info) {
        doGetCellInfo(cell, row, column, info);

	if ("entrytbl".equals(cell.getLocalName())) {
	    info.rowSpan = 1; // morerows is ignored for entrytbl.
	} else {
	    // morerows counts extra rows: morerows=2 gives rowSpan 3.
	    info.rowSpan = 1 + getMoreRows(cell);
	}

	if (info.endColSpec != null) {
	    // Inclusive span from the start column to the end colspec. Example: column 2 with an end
	    // colspec numbered 4 gives 3.
	    info.columnSpan = info.endColSpec.number - info.column + 1;
	} else {
	    info.columnSpan = 1;
	}
    }

    /**
     * Resolves start and end colspecs in this order of precedence: spanname, then namest/nameend,
     * then colname, then the column passed in. A bad reference drops the named columns and leaves
     * the cell at that column, and expectedColumn keeps that column in every case.
     */
    private void doGetCellInfo(Element cell, int row, int column, 
            CellInfo info) {
        info.element = cell;

        info.row = row;
	info.column = column;
	info.expectedColumn = column;
	info.startColSpec = null;
	info.endColSpec = null;
	info.spanSpec = null;

	String spanName = cell.getAttribute(SPANNAME);
	if (spanName != null) {
	    info.spanSpec = getSpanSpec(spanName.trim());
	    if (info.spanSpec == null) {
		return;
	    }

	    // A start left of the next free column would put the cell over earlier ones, so the cell
	    // keeps that column with no spanspec.
	    if (info.spanSpec.startColSpec.number < column) {
		// Overlapping ignored.
		info.spanSpec = null;
                return;
	    }

            info.startColSpec = info.spanSpec.startColSpec;
            info.endColSpec = info.spanSpec.endColSpec;

	    info.column = info.startColSpec.number;
            return;
	}

	String namest = cell.getAttribute(NAMEST);
	if (namest != null) {
	    info.startColSpec = getColSpec(namest.trim());
	    if (info.startColSpec == null) {
		return;
	    }

	    String nameend = cell.getAttribute(NAMEEND);
	    // Without nameend, the end later defaults to the start colspec, giving a one-column span.
	    if (nameend != null) {
                info.endColSpec = getColSpec(nameend.trim());
		if (info.endColSpec == null) {
		    info.startColSpec = null;
		    return;
		} else if (info.endColSpec.number < info.startColSpec.number) {
		    info.endColSpec = null;
		    info.startColSpec = null;
		    return;
		}
	    }
	} else {
	    // colname is consulted only when namest is absent.
	    String colname = cell.getAttribute(COLNAME);
	    if (colname != null) {
		info.startColSpec = getColSpec(colname.trim());
		if (info.startColSpec == null) {
		    return;
		}
	    }
	}

	if (info.startColSpec != null) {
	    // Named columns can move a cell right but never left; a start before the next column
	    // discards both colspecs.
	    if (info.startColSpec.number < column) {
		info.endColSpec = null;
		info.startColSpec = null;
		return;
	    }

	    info.column = info.startColSpec.number;
	} else {
	    // A positional cell picks up the colspec for its column, which is null when none has that
	    // number.
	    info.startColSpec = getColSpec(column);
	}

	if (info.endColSpec == null) {
	    info.endColSpec = info.startColSpec;
	}
    }

    /**
     * Extra rows covered below the cell, defaulting to 0.
     */
    static private int getMoreRows(Element cell) {
	return cell.getIntAttribute(MOREROWS, 0, Integer.MAX_VALUE, 0);
    }
}
