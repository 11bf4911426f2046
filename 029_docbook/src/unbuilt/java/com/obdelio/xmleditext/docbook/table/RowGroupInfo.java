package com.obdelio.xmleditext.docbook.table;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.table.SpanHelper;

import java.util.ArrayList;

//////////////////////////////////////////////////////////////////////////
// Utility class.

/**
 *  Analyse a "thead", "tfoot" or "tbody" element and do the following:
 *  <ul>
 *   <li>for each "colspec" element create a ColSpecInfo describing its
 *	 features</li>
 *   <li>for each "spanspec" element create a SpanSpecInfo describing its
 *	 features</li>
 *   <li>for each cell (element "entry" or "entrytbl"), compute the following
 *	 information (a "cell" table like for HTML):
 *	 <ul>
 *	  <li>starting row: row groups from top to bottom</li>
 *	  <li>starting column: column specifications.
 *	  If element "colspec"s were provided, then columns are counted
 *	  left to right, starting with colspec number 1 as the first column
 *  	  and using the information supplied in the "colnum" attributes
 *	  of the "colspec" elements. On the other hand if no "colspec"
 *	  descriptions were provided, then the column containing a
 *	  specific entry follows from the entries preceding it.</li>
 *	  <li>the row span and column span values to use when formatting
 *	  the entry</li>
 *   </ul>
 * </ul>
 */
final class RowGroupInfo
{
    public Element rowGroup = null;
    public Element tableGroup = null;
    public boolean rowGroupHasColSpecs = false;
    
    /**
     * Entries [0, colSpecCount) are live; slots beyond are preallocated objects reused after
     * clear(), so the array length is not the count.
     */
    public ColSpecInfo [] colSpecList = new ColSpecInfo [0];
    public int colSpecCount = 0;
    
    /**
     * Same pooling as colSpecList: only the first spanSpecCount entries are meaningful.
     */
    public SpanSpecInfo [] spanSpecList = new SpanSpecInfo [0];
    public int spanSpecCount = 0;
    
    public ArrayList<CellInfo> cells = new ArrayList<CellInfo>();
    
    private Element [] groupElements = new Element [2];
    private SpanHelper spanHelper = new SpanHelper();
    /**
     * Scratch CellInfo reused by addCell when cells are not being collected, so targeted lookups
     * allocate nothing per cell.
     */
    private CellInfo tmpInfo = new CellInfo();
    
    /**
     *  Compute the column information corresponding to a single cell. The
     *  column information corresponding to the previous cells belonging
     *  to the same row is pulled out of the resulting CellInfo (see
     *  "CellInfo.expectedColumn").
     *
     *  @param rowCell Any (but supposedly the LAST or almost last) entry
     *  element in a "row" element belonging to this row group. See
     *  compute(Element).
     *
     *  @param result Receives the information about rowCell.
     *
     *  @return true on success; false on failure, see 
     *  findTableGroup(Element, Element[]).
     */
    public boolean compute(Element rowCell, CellInfo result)
    {
        result.clear();
        result.element = rowCell;

        // Resets every field before use, so one instance can be reused across rows and tables.
        clear();
        if (!findTableGroup(rowCell, groupElements))
            return false;
        tableGroup = groupElements[0];
        rowGroup = groupElements[1];

        // Passing a null list makes the scan stop at rowCell, so only the cells before it feed the
        // span helper.
        compute(result, null);
        return true;
    }

    /**
     *  Reset this RowGroupInfo.
     */
    public void clear()
    {
        rowGroup = null;
        tableGroup = null;
        rowGroupHasColSpecs = false;
	
        // Clears only the live entries; the pooled objects stay allocated for the next
        // computation.
        for (int i = 0; i < colSpecCount; ++i)
            colSpecList[i].clear();
        colSpecCount = 0;

        for (int i = 0; i < spanSpecCount; ++i)
            spanSpecList[i].clear();
        spanSpecCount = 0;

        cells.clear();

        groupElements[0] = null;
        groupElements[1] = null;
        
        spanHelper.reset();
        tmpInfo.clear();
    }

    /**
     *  @param rowCell Any "entry" or "entrytbl" element within a "thead",
     *  "tfoot" or "tbody" element.
     *
     *  @return An array of 2 elements ([0]="tgroup", [1]="thead",...).
     *  Returns null if "rowCell" is not a descendant of a "thead",
     *  "tfoot" or "tbody" element whose parent is a "tgroup" or
     *  "entrytbl" element.
     */
    public static Element [] findTableGroup(Element rowCell)
    {
	Element [] groups = new Element [2];
	return (findTableGroup(rowCell, groups)) ? groups : null;
    }

    /**
     *  @param rowCell Any "entry" or "entrytbl" element within a  "thead",
     *  "tfoot" or "tbody" element.
     *
     *  @param groups Array expected to contain 2 elements which are set
     *  to ([0]="tgroup", [1]="thead",...). Both elements are set to null
     *  on failure.
     *
     *  @return true on success; false if "rowCell" is not a descendant
     *  of a "thead", "tfoot" or "tbody" element whose parent is a
     *  "tgroup" or "entrytbl" element.
     */
    public static boolean findTableGroup(Element rowCell, Element [] groups)
    {
        groups[0] = null;
        groups[1] = null;

        Element rowGroup = null;

        // Walks up past any intermediate elements, so a cell nested inside an entrytbl finds its
        // own nearest row group.
        for (Element e = rowCell.getParentElement(); e != null;
            e = e.getParentElement()) {
            String n = e.getLocalName();
            if (n.equals("tbody") || n.equals("thead") || n.equals("tfoot")) {
                rowGroup = e;
                break;
            }
        }

        if (rowGroup == null)
            return false;
	
        // A row group whose parent is neither tgroup nor entrytbl fails the lookup, and groups is
        // left null.
        Element tableGroup = rowGroup.getParentElement();
        if (tableGroup == null)
            return false;

	String name = tableGroup.getLocalName();
        if ("tgroup".equals(name) || "entrytbl".equals(name)) {
	    groups[0] = tableGroup;
	    groups[1] = rowGroup;
	    return true;
	} else
	    return false;
    }

    /**
     *  Same as compute(Element, CellInfo) except that ALL the cells
     *  present in this row group are analyzed and added to this.cells.
     *
     *  @param rowCell Any entry element within a "thead", "tfoot" or
     *  "tbody" element.
     *
     *  @return false on failure; see findTableGroup(Element, Element[]).
     */
    public boolean compute(Element rowCell)
    {
        clear();
        if (!findTableGroup(rowCell, groupElements))
            return false;
        tableGroup = groupElements[0];
        rowGroup = groupElements[1];

        compute(null, cells);
        return true;
    }
    
    /**
     * Index 0 holds thead, 1 tfoot and 2 tbody; a slot stays null when that group is absent. If a
     * group repeats, the later one replaces the earlier.
     */
    public static RowGroupInfo [] computeAll(Element tableGroup)
    {
        RowGroupInfo [] result = new RowGroupInfo [3];
        
        for (Node n = tableGroup.getFirstChild(); n != null;
            n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element e = (Element) n;
                String ln = e.getLocalName();
                
                RowGroupInfo rg;
                
                if ("thead".equals(ln)) {
                    rg = new RowGroupInfo();
                    result[0] = rg;
                    
                    rg.tableGroup = tableGroup;
                    rg.rowGroup = e;

                    // Sets tableGroup and rowGroup directly instead of calling clear(), because
                    // the object is new.
                    rg.compute(null, rg.cells);
                } else if ("tfoot".equals(ln)) {
                    rg = new RowGroupInfo();
                    result[1] = rg;
                    
                    rg.tableGroup = tableGroup;
                    rg.rowGroup = e;

                    rg.compute(null, rg.cells);
                } else if ("tbody".equals(ln)) {
                    rg = new RowGroupInfo();
                    result[2] = rg;
                    
                    rg.tableGroup = tableGroup;
                    rg.rowGroup = e;

                    rg.compute(null, rg.cells);
                }
            }
        }
        
        return result;
    }

    /**
     *  @param number 0-based.
     *
     *  @return Null if failure.
     */
    public ColSpecInfo getColSpec(int number)
    {
        // Matches on the 0-based number already stored, not on the position in the list, since
        // colnum may skip numbers.
        for (int i = 0; i < colSpecCount; ++i) {
            if (colSpecList[i].number == number)
                return colSpecList[i];
        }

        return null;
    }

    public ColSpecInfo getColSpec(String name)
    {
        for (int i = 0; i < colSpecCount; ++i) {
            if (name.equals(colSpecList[i].name))
                return colSpecList[i];
        }

        return null;
    }

    public SpanSpecInfo getSpanSpec(String name)
    {
        for (int i = 0; i < spanSpecCount; ++i) {
            if (name.equals(spanSpecList[i].name))
                return spanSpecList[i];
        }

        return null;
    }

    /**
     *  Return null if failure. Only works when all the cells were
     *  computed, see compute(Element) and computeAll().
     */
    public CellInfo getCell(Element rowCell)
    {
        return findCell(cells, rowCell);
    }

    public static CellInfo findCell(ArrayList<CellInfo> cells,
        Element rowCell)
    {
        for (int i = 0, n = cells.size(); i < n; ++i) {
            CellInfo info = cells.get(i);
            if (info.element == rowCell)
                return info;
        }

        return null;
    }

    /**
     *  Returns the number of columns for this row group, that is the
     *  largest column index + column span among its cells. All the cells
     *  of this row group MUST have been previously computed.
     */
    public int getColumnCount()
    {
        int colCount = 0;

        for (int i = 0, n = cells.size(); i < n; ++i) {
            CellInfo info = cells.get(i);
            // Example: a cell at column 2 with span 3 needs 5 columns.
            int nc = info.column + info.columnSpan;
            if (nc > colCount)
                colCount = nc;
        }

        return colCount;
    }

    /**
     *  Returns the largest column count among the row groups of the given
     *  table group.
     *
     *  @param tableGroup "tgroup" or "entrytbl" element.
     *
     *  @return Number of columns.
     */
    public static int getColumnCount(Element tableGroup)
    {
        int colCount = 0;

        RowGroupInfo [] rgi = computeAll(tableGroup);
        // Null slots are for row groups the table group does not contain.
        for (int i = 0; i < 3; ++i) {
            if (rgi[i] == null)
                continue;

            int nc = rgi[i].getColumnCount();
            if (nc > colCount)
                colCount = nc;
        }

        return colCount;
    }

    ///////////////////////////////////////////////////////////////////////

    private void compute(CellInfo targetCell, ArrayList<CellInfo> cells)
    {
        collectColSpecs();

        // Span specs are read only when the colspecs come from the table group, because their
        // namest and nameend name those colspecs.
        if (!rowGroupHasColSpecs)
            collectSpanSpecs();

	/* Compute each row in this group. */
        for (Node n1 = rowGroup.getFirstChild(); n1 != null; 
            n1 = n1.getNextSibling()) {
            if (!(n1 instanceof Element))
                continue;
            Element e1 = (Element) n1;
            if (!e1.getLocalName().equals("row"))
                continue;
	    
            // Must be called before the row's cells, because getNextRow() - 1 below is the index
            // of the current row.
            spanHelper.addRow();

            /* Compute each cell in this row. */
            for (Node n2 = e1.getFirstChild(); n2 != null; 
                n2 = n2.getNextSibling()) {
                if (!(n2 instanceof Element))
                    continue;
                Element e2 = (Element) n2;

                // The target is resolved before any addCell call, so expectedColumn reflects only
                // the cells preceding it and the rows spanned above.
                if (targetCell != null && e2 == targetCell.element) {
                    getCellInfo(e2, spanHelper.getNextRow() - 1,
                        spanHelper.getNextColumn(), targetCell);
                    // Returning here leaves the remaining rows unscanned; targetCell has its
                    // values.
                    return;
                }
		
                String name = e2.getLocalName();
                if (name.equals("entry") || name.equals("entrytbl"))
                    addCell(e2, spanHelper, cells);
            }
        }
    }
    
    private void collectColSpecs()
    {
        String ln = rowGroup.getLocalName();
        // Only thead and tfoot may carry their own colspecs; if they have any, the ones in the
        // table group are ignored.
        if ("thead".equals(ln) || "tfoot".equals(ln)) {
            doCollectColSpecs(rowGroup);
        }

        rowGroupHasColSpecs = (colSpecCount > 0);
        if (rowGroupHasColSpecs)
            return;

        doCollectColSpecs(tableGroup);
    }

    private void doCollectColSpecs(Element group)
    {
        int nextNumber = 0;

        for (Node n = group.getFirstChild(); n != null;
            n = n.getNextSibling()) {
            if (!(n instanceof Element))
                continue;
            Element e = (Element) n;
            if (!e.getLocalName().equals("colspec"))
                continue;

            ColSpecInfo info = addColSpec(e, nextNumber);
            // Implied numbering follows the previous colspec, so colnum="5" followed by one
            // without colnum gives 1-based 6.
            nextNumber = info.number + 1;
        }
    }

    private ColSpecInfo addColSpec(Element colSpec, int lastNumber)
    {
        ColSpecInfo info = allocColSpec();
        info.element = colSpec;

        // The minimum is 1 + lastNumber, so colnums cannot go backwards. With the value lowered by
        // one, numbers stay strictly increasing and 0-based.
        info.number = colSpec.getIntAttribute(TableAttributeName.COLNUM,
            1 + lastNumber, /*max*/ Integer.MAX_VALUE, /*default*/ 1+lastNumber);
        --info.number; // 0-based

        info.name = colSpec.getAttribute(TableAttributeName.COLNAME);
        if (info.name != null) {
            info.name = info.name.trim();
            if (info.name.length() == 0)
                info.name = null;
        }

        // IMPORTANT: do not compute absolute width here.

        info.align = colSpec.getAttribute(TableAttributeName.ALIGN);
        info.width = colSpec.getAttribute(TableAttributeName.COLWIDTH);
        info.rowSep = colSpec.getAttribute(TableAttributeName.ROWSEP);
        info.colSep = colSpec.getAttribute(TableAttributeName.COLSEP);

        // The count grows only once the entry is fully set, which commits the slot taken from
        // allocColSpec.
        ++colSpecCount;
        return info;
    }

    private ColSpecInfo allocColSpec()
    {
        if (colSpecCount == colSpecList.length) {
            // Grows to at least 10 and then doubles. New slots are filled at once, so allocColSpec
            // never returns null.
            int length = Math.max(10, 2 * colSpecList.length);
            ColSpecInfo [] array = new ColSpecInfo [length];

            System.arraycopy(colSpecList, 0, array, 0, colSpecList.length);
            for (int i = colSpecList.length; i < length; ++i)
                array[i] = new ColSpecInfo();

            colSpecList = array;
        }

        // Returns the next free slot without claiming it; the caller commits it by incrementing
        // colSpecCount.
        return colSpecList[colSpecCount];
    }
    
    private void collectSpanSpecs()
    {
        for (Node n = tableGroup.getFirstChild(); n != null;
            n = n.getNextSibling()) {
            if (!(n instanceof Element))
                continue;
            Element e = (Element) n;
            if (!e.getLocalName().equals("spanspec"))
                continue;

            addSpanSpec(e);
        }
    }

    /**
     * Every early return of null leaves spanSpecCount unchanged, so an invalid spanspec's slot is
     * reused by the next one and never becomes visible.
     */
    private SpanSpecInfo addSpanSpec(Element spanSpec)
    {
        SpanSpecInfo info = allocSpanSpec();
        info.element = spanSpec;

        info.name = spanSpec.getAttribute(TableAttributeName.SPANNAME);
        if (info.name == null)
            return null;
        info.name = info.name.trim();
        if (info.name.length() == 0)
            return null;

        String value = spanSpec.getAttribute(TableAttributeName.NAMEST);
        if (value == null)
            return null;
        value = value.trim();
        // Column names are resolved against colspecs already collected, so collectColSpecs must
        // run first.
        info.startColSpec = getColSpec(value);
        if (info.startColSpec == null)
            return null;

        value = spanSpec.getAttribute(TableAttributeName.NAMEEND);
        if (value == null)
            return null;
        value = value.trim();
        info.endColSpec = getColSpec(value);
        if (info.endColSpec == null)
            return null;

        // A span that ends before it starts is rejected; a single-column span is allowed.
        if (info.endColSpec.number < info.startColSpec.number)
            return null;

        info.align = spanSpec.getAttribute(TableAttributeName.ALIGN);
        info.rowSep = spanSpec.getAttribute(TableAttributeName.ROWSEP);
        info.colSep = spanSpec.getAttribute(TableAttributeName.COLSEP);

        ++spanSpecCount;
        return info;
    }

    private SpanSpecInfo allocSpanSpec()
    {
        if (spanSpecCount == spanSpecList.length) {
            int length = Math.max(10, 2 * spanSpecList.length);
            SpanSpecInfo [] array = new SpanSpecInfo [length];

            System.arraycopy(spanSpecList, 0, array, 0, spanSpecList.length);
            for (int i = spanSpecList.length; i < length; ++i)
                array[i] = new SpanSpecInfo();

            spanSpecList = array;
        }
        
        return spanSpecList[spanSpecCount];
    }

    private void addCell(Element entry, SpanHelper spanHelper,
        ArrayList<CellInfo> cells)
    {
        // Without a list, results go into the reused tmpInfo; only its effect on spanHelper is
        // kept.
        CellInfo info = (cells == null) ? tmpInfo : new CellInfo();

        // Row, column, row span and column span (initially).
        getCellInfo(entry, spanHelper.getNextRow() - 1,
            spanHelper.getNextColumn(), info);

        // Account for covered/spanned cells too. This is why row span
        // and column span must be initialized first.
        spanHelper.addCell(info.rowSpan, info.columnSpan, info.column);

        if (cells != null)
            cells.add(info);
    }

    private void getCellInfo(Element entry, int row, int expectedColumn,
        CellInfo info)
    {
        doGetCellInfo(entry, row, expectedColumn, info);

        if ("entrytbl".equals(entry.getLocalName()))
            info.rowSpan = 1; // DON'T change this.
        else
            info.rowSpan = 1 + getMoreRows(entry);

        if (info.endColSpec != null)
            info.columnSpan = info.endColSpec.number - info.column + 1;
        else
            info.columnSpan = 1;
    }

    private void doGetCellInfo(Element entry, int row, int expectedColumn,
	CellInfo info)
    {
        info.element = entry;
        info.row = row;

	// Fallback in case absolute column computation fails.
        info.column = expectedColumn;
        info.expectedColumn = expectedColumn;

        info.startColSpec = null;
        info.endColSpec = null;
        info.spanSpec = null;

	String name = entry.getAttribute(TableAttributeName.SPANNAME);
        if (name != null) {
            info.spanSpec = getSpanSpec(name.trim());
	    if (info.spanSpec == null)
		return;

	    // An explicit start to the left of the next free column would overlap an earlier cell, so
	    // the explicit position is dropped.
	    if (info.spanSpec.startColSpec.number < expectedColumn) {
		// Column already spanned.
		info.spanSpec = null;
	    } else {
		info.startColSpec = info.spanSpec.startColSpec;
		info.endColSpec = info.spanSpec.endColSpec;
		info.column = info.startColSpec.number;
	    }

	    return;
        }

	String nameSt = entry.getAttribute(TableAttributeName.NAMEST);
	if (nameSt != null) {
	    info.startColSpec = getColSpec(nameSt.trim());
	    if (info.startColSpec == null)
		return;

	    String nameEnd = entry.getAttribute(TableAttributeName.NAMEEND);
	    if (nameEnd != null) {
		info.endColSpec = getColSpec(nameEnd.trim());
		// An unresolved nameend cancels namest as well, so the cell falls back to the implicit
		// column.
		if (info.endColSpec == null) {
		    info.startColSpec = null;
		    return;
		}

		if (info.endColSpec.number < info.startColSpec.number) {
		    info.startColSpec = null;
		    info.endColSpec = null;
		    return;
		}
	    }
	} else {
	    name = entry.getAttribute(TableAttributeName.COLNAME);
	    if (name != null) {
		info.startColSpec = getColSpec(name.trim());
		if (info.startColSpec == null)
		    return;
	    }	    
	}

	if (info.startColSpec != null) {
	    if (info.startColSpec.number < expectedColumn) {
		// Column already spanned.
		info.startColSpec = null;
		info.endColSpec = null;
		return;
	    }
	    info.column = info.startColSpec.number;
	} else
	    info.startColSpec = getColSpec(expectedColumn);

	if (info.endColSpec == null)
	    info.endColSpec = info.startColSpec;
    }

    private static int getMoreRows(Element entry)
    {
        // Values below 0 are clamped, so rowSpan is always at least 1.
        return entry.getIntAttribute(TableAttributeName.MOREROWS,
            /*min*/ 0, /*max*/ Integer.MAX_VALUE, /*default*/ 0); 
    }
}
