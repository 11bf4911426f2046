/*
 * Computes the layout of one DocBook table row group (thead, tfoot or tbody) inside a tgroup or
 * entrytbl: which colspecs and spanspecs apply and, for each entry or entrytbl cell, its row,
 * column and spans. Each compute call first clears the pooled state and locates the row group and
 * table group. It then collects colspecs, and also spanspecs when the row group has none of its
 * own. Finally it walks rows and cells in document order while a SpanHelper tracks the next free
 * position, so that spans of earlier cells shift later ones. Results are kept in public fields and
 * read through getColSpec, getSpanSpec and getCell.
 */
package com.obdelio.xmleditext.docbook.table;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.table.SpanHelper;

import java.util.ArrayList;

final class RowGroupInfo extends Object
{
    // Public data -----------------------------------------------------------

    public Element rowGroup;
    public Element tableGroup;

    // Columns ---------------------------------------------------------------

    // true if rowGroup has at least one colspec child.
    public boolean rowGroupHasColSpecs;

    // Colspecs found in rowGroup or, if it has none, in tableGroup.
    public ColSpecInfo[] colSpecList;
    /**
     * Only the first colSpecCount entries of colSpecList are valid; slots beyond it hold
     * preallocated objects that are reused after clear.
     */
    public int colSpecCount;

    // Spanspecs provided by tableGroup. Empty if rowGroupHasColSpecs.
    public SpanSpecInfo[] spanSpecList;
    /**
     * Same pooling rule as colSpecCount: entries at or past spanSpecCount are spare slots.
     */
    public int spanSpecCount;

    // Cells in this row group _in row major order_.
    public ArrayList<CellInfo> cells;

    // Private data ----------------------------------------------------------

    private Element[] groupElements;
    /**
     * Tracks, across the rows of one walk, the current row and the next free column, taking into
     * account the spans of cells already added; reset by clear.
     */
    private SpanHelper spanHelper;
    /**
     * Reused for every cell when only the span state must advance and no cell list is kept.
     */
    private CellInfo tmpInfo;

    // Public constructor --------------------------------------------------------

    public RowGroupInfo()
    {
        rowGroup = null;
        tableGroup = null;

        rowGroupHasColSpecs = false;
        colSpecList = new ColSpecInfo[0];
        colSpecCount = 0;
        spanSpecList = new SpanSpecInfo[0];
        spanSpecCount = 0;

        cells = new ArrayList<CellInfo>();

        groupElements = new Element[2];

        spanHelper = new SpanHelper();
        tmpInfo = new CellInfo();
    }

    // Public --------------------------------------------------------------------

    public boolean compute(Element cell, CellInfo cellInfo)
    {
        cellInfo.clear();
        // The walk recognizes the target by identity against cellInfo.element, so this must be set
        // before the walk starts.
        cellInfo.element = cell;

        clear();

        if (findTableGroup(cell, groupElements) == false)
            return false;

        tableGroup = groupElements[0];
        rowGroup = groupElements[1];

        compute(cellInfo, null);
        return true;
    }

    public void clear()
    {
        rowGroup = null;
        tableGroup = null;

        rowGroupHasColSpecs = false;
        for (int i = 0; i < colSpecCount; ++i)
            colSpecList[i].clear();
        colSpecCount = 0;
        for (int i = 0; i < spanSpecCount; ++i)
            spanSpecList[i].clear();
        spanSpecCount = 0;

        cells.clear();

        groupElements[1] = null;
        groupElements[0] = null;

        spanHelper.reset();
        tmpInfo.clear();
    }

    /**
     * Returns the pair {table group, row group}, or null when none is found.
     */
    public static Element[] findTableGroup(Element cell)
    {
        Element[] groupElements = new Element[2];
        if (findTableGroup(cell, groupElements) == false)
            return null;
        return groupElements;
    }

    /**
     * Searches the ancestors of cell, not cell itself, for the nearest thead, tbody or tfoot, and
     * accepts it only if its parent is a tgroup or entrytbl; a farther row group is never tried.
     * The array is cleared first, so on false both slots are null.
     */
    public static boolean findTableGroup(Element cell, Element[] groupElements)
    {
        groupElements[0] = null;
        groupElements[1] = null;

        Element rowGroup = null;

        for (Element n = cell.getParentElement();
             n != null;
             n = n.getParentElement()) {

            String localName = n.getLocalName();
            if (localName.equals("tbody") || localName.equals("thead") ||
                localName.equals("tfoot")) {
                rowGroup = n;
                break;
            }
        }

        if (rowGroup == null)
            return false;

        Element tableGroup = rowGroup.getParentElement();
        if (tableGroup == null)
            return false;

        // Note: tgroup and entrytbl are the 2 possible table groups.

        String localName = tableGroup.getLocalName();
        if ("tgroup".equals(localName) == false &&
            "entrytbl".equals(localName) == false)
            return false;

        groupElements[0] = tableGroup;
        groupElements[1] = rowGroup;

        return true;
    }

    /**
     * Fills cells with every cell of the row group found as in findTableGroup, that is, the
     * nearest thead, tbody or tfoot ancestor of the given element.
     */
    public boolean compute(Element tableGroup)
    {
        clear();

        if (findTableGroup(tableGroup, groupElements) == false)
            return false;

        this.tableGroup = groupElements[0];
        this.rowGroup = groupElements[1];

        compute(null, this.cells);
        return true;
    }

    /**
     * Builds a separate RowGroupInfo for each row group child of tableGroup, without any ancestor
     * search. The slots are thead at 0, tfoot at 1 and tbody at 2. A missing group leaves its slot
     * null, and when several children share a name the last one fills the slot.
     */
    public static RowGroupInfo[] computeAll(Element tableGroup)
    {
        RowGroupInfo[] infos = new RowGroupInfo[3];

        for (Node n = tableGroup.getFirstChild();
             n != null;
             n = n.getNextSibling()) {

            if ((n instanceof Element) == false)
                continue;

            Element rowGroup = (Element) n;
            String localName = rowGroup.getLocalName();

            if ("thead".equals(localName)) {
                RowGroupInfo info = new RowGroupInfo();
                infos[0] = info;

                info.tableGroup = tableGroup;
                info.rowGroup = rowGroup;
                info.compute(null, info.cells);
            } else if ("tfoot".equals(localName)) {
                RowGroupInfo info = new RowGroupInfo();
                infos[1] = info;

                info.tableGroup = tableGroup;
                info.rowGroup = rowGroup;
                info.compute(null, info.cells);
            } else if ("tbody".equals(localName)) {
                RowGroupInfo info = new RowGroupInfo();
                infos[2] = info;

                info.tableGroup = tableGroup;
                info.rowGroup = rowGroup;
                info.compute(null, info.cells);
            }
        }

        return infos;
    }

    /**
     * colNum is 0-based, matching ColSpecInfo.number after addColSpec.
     */
    public ColSpecInfo getColSpec(int colNum)
    {
        for (int i = 0; i < colSpecCount; ++i) {
            if (colSpecList[i].number == colNum)
                return colSpecList[i];
        }

        return null;
    }

    /**
     * Matches the trimmed colname; colspecs with a blank or missing name never match.
     */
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

    public CellInfo getCell(Element element)
    {
        return findCell(this.cells, element);
    }

    /**
     * Matches by identity with a linear scan.
     */
    public static CellInfo findCell(ArrayList<CellInfo> cells, Element element)
    {
        int ncells = cells.size();

        for (int i = 0; i < ncells; ++i) {
            CellInfo info = cells.get(i);
            if (info.element == element)
                return info;
        }

        return null;
    }

    /**
     * Returns one more than the largest starting column of any cell: cells at columns 0, 1 and 3
     * give 4. Column spans are not added, and an empty row group gives 0 from the initial -1.
     */
    public int getColumnCount()
    {
        int columnCount = -1;

        int ncells = this.cells.size();

        for (int i = 0; i < ncells; ++i) {
            CellInfo info = cells.get(i);
            if (info.column > columnCount)
                columnCount = info.column;
        }

        ++columnCount; // make columnCount 1-based

        return columnCount;
    }

    /**
     * Largest count over the thead, tfoot and tbody built by computeAll; 0 when the table group
     * has none of them.
     */
    public static int getColumnCount(Element tableGroup)
    {
        int columnCount = 0;

        RowGroupInfo[] infos = RowGroupInfo.computeAll(tableGroup);
        for (int i = 0; i < 3; ++i) {
            RowGroupInfo info = infos[i];
            if (info == null)
                continue;

            int t = info.getColumnCount();
            if (t > columnCount)
                columnCount = t;
        }

        return columnCount;
    }

    // Private ---------------------------------------------------------------------

    private void compute(CellInfo cellInfo, ArrayList<CellInfo> cells)
    {
        collectColSpecs();

        if (rowGroupHasColSpecs == false)
            collectSpanSpecs();

        for (Node n = rowGroup.getFirstChild();
             n != null;
             n = n.getNextSibling()) {

            if ((n instanceof Element) == false)
                continue;

            Element row = (Element) n;
            if (row.getLocalName().equals("row") == false)
                continue;

            // Called before the row's cells, so that getNextRow() - 1 is this row's 0-based index.
            spanHelper.addRow(); // start a new row

            for (Node m = row.getFirstChild();
                 m != null;
                 m = m.getNextSibling()) {

                if ((m instanceof Element) == false)
                    continue;

                Element cell = (Element) m;

                // The target is tested before its name and is not added to spanHelper, since
                // nothing after it is needed.
                if (cellInfo != null && cell == cellInfo.element) {
                    getCellInfo(cell, spanHelper.getNextRow() - 1,
                                spanHelper.getNextColumn(), cellInfo);
                    // Found our cell: no need to go further.
                    return;
                }

                String localName = cell.getLocalName();
                if (localName.equals("entry") ||
                    localName.equals("entrytbl"))
                    addCell(cell, spanHelper, cells);
            }
        }
    }

    private void collectColSpecs()
    {
        // Only thead and tfoot may carry their own colspecs; a tbody always uses those of the
        // table group.
        String localName = rowGroup.getLocalName();
        if ("thead".equals(localName) ||
            "tfoot".equals(localName))
            doCollectColSpecs(rowGroup);

        rowGroupHasColSpecs = (colSpecCount > 0);
        if (rowGroupHasColSpecs)
            return;

        // If rowGroup has no colspecs, use the ones found in tableGroup.

        doCollectColSpecs(tableGroup);
    }

    private void doCollectColSpecs(Element g)
    {
        // One past the previous colspec's 0-based number, which equals that colspec's 1-based
        // colnum as addColSpec expects.
        int colNum = 0;

        for (Node n = g.getFirstChild();
             n != null;
             n = n.getNextSibling()) {

            if ((n instanceof Element) == false)
                continue;

            Element colspec = (Element) n;

            String localName = colspec.getLocalName();
            if (localName.equals("colspec")) {
                ColSpecInfo colSpecInfo = addColSpec(colspec, colNum);
                colNum = colSpecInfo.number + 1;
            }
        }
    }

    private ColSpecInfo addColSpec(Element colSpec, int previousNumber)
    {
        ColSpecInfo info = allocColSpec();
        info.element = colSpec;

        // Both the minimum and the default are one past the previous colspec's 1-based number.
        // With no colnum on any colspec they get 1, 2, 3, stored as 0, 1, 2 after the decrement;
        // after colnum="5", the next one defaults to 6.
        info.number = colSpec.getIntAttribute(TableAttributeName.COLNUM,
                                              1 + previousNumber, // min
                                              Integer.MAX_VALUE,  // max
                                              1 + previousNumber); // default
        info.number--; // make colNum 0-based

        info.name = colSpec.getAttribute(TableAttributeName.COLNAME);
        // A blank colname is stored as null, so getColSpec(String) cannot match it.
        if (info.name != null) {
            info.name = info.name.trim();
            if (info.name.length() == 0)
                info.name = null;
        }

        info.align = colSpec.getAttribute(TableAttributeName.ALIGN);
        info.width = colSpec.getAttribute(TableAttributeName.COLWIDTH);
        info.rowSep = colSpec.getAttribute(TableAttributeName.ROWSEP);
        info.colSep = colSpec.getAttribute(TableAttributeName.COLSEP);

        // The slot from allocColSpec becomes valid only when counted here.
        ++colSpecCount;
        return info;
    }

    private ColSpecInfo allocColSpec()
    {
        // Grows to at least 10 slots, doubling after that, and fills the new slots with fresh
        // objects, so the slot at colSpecCount always exists.
        if (colSpecCount == colSpecList.length) {
            int newLength = Math.max(10, 2 * colSpecList.length);

            ColSpecInfo[] a = new ColSpecInfo[newLength];

            System.arraycopy(colSpecList, 0, a, 0, colSpecList.length);

            for (int i = colSpecList.length; i < newLength; ++i)
                a[i] = new ColSpecInfo();

            colSpecList = a;
        }

        return colSpecList[colSpecCount];
    }

    private void collectSpanSpecs()
    {
        for (Node n = tableGroup.getFirstChild();
             n != null;
             n = n.getNextSibling()) {

            if ((n instanceof Element) == false)
                continue;

            Element spanSpec = (Element) n;

            String localName = spanSpec.getLocalName();
            if (localName.equals("spanspec"))
                addSpanSpec(spanSpec);
        }
    }

    private SpanSpecInfo addSpanSpec(Element spanSpec)
    {
        // The slot is taken but counted only when all checks pass, so a skipped spanspec leaves
        // its slot to be overwritten by the next one; collectSpanSpecs ignores the null return.
        SpanSpecInfo info = allocSpanSpec();
        info.element = spanSpec;

        {
            info.name = spanSpec.getAttribute(TableAttributeName.SPANNAME);
            if (info.name == null)
                return null; // skip this spanSpec
            info.name = info.name.trim();
            if (info.name.length() == 0)
                return null; // skip this spanSpec
        }
        {
            String nameStart = spanSpec.getAttribute(TableAttributeName.NAMEST);
            if (nameStart == null)
                return null; // skip this spanSpec
            // namest and nameend resolve against the colspecs already collected, which here are
            // the table group's.
            info.startColSpec = getColSpec(nameStart.trim());
            if (info.startColSpec == null)
                return null; // skip this  spanSpec
        }
        {
            String nameEnd = spanSpec.getAttribute(TableAttributeName.NAMEEND);
            if (nameEnd == null)
                return null; // skip this spanSpec
            info.endColSpec = getColSpec(nameEnd.trim());
            if (info.endColSpec == null)
                return null; // skip this spanSpec
        }

        // A span whose end lies left of its start is skipped; start equal to end is kept as a
        // one-column span.
        if (info.endColSpec.number < info.startColSpec.number)
            return null; // skip this spanSpec

        info.align = spanSpec.getAttribute(TableAttributeName.ALIGN);
        info.rowSep = spanSpec.getAttribute(TableAttributeName.ROWSEP);
        info.colSep = spanSpec.getAttribute(TableAttributeName.COLSEP);

        ++spanSpecCount;
        return info;
    }

    private SpanSpecInfo allocSpanSpec()
    {
        if (spanSpecCount == spanSpecList.length) {
            int newLength = Math.max(10, 2 * spanSpecList.length);

            SpanSpecInfo[] a = new SpanSpecInfo[newLength];

            System.arraycopy(spanSpecList, 0, a, 0, spanSpecList.length);

            for (int i = spanSpecList.length; i < newLength; ++i)
                a[i] = new SpanSpecInfo();

            spanSpecList = a;
        }

        return spanSpecList[spanSpecCount];
    }

    private void addCell(Element cell, SpanHelper spanHelper,
                         ArrayList<CellInfo> cells)
    {
        // Without a list, the shared tmpInfo suffices because its values only feed spanHelper and
        // are not kept.
        CellInfo cellInfo = (cells == null) ? tmpInfo : new CellInfo();

        getCellInfo(cell, spanHelper.getNextRow() - 1,
                    spanHelper.getNextColumn(), cellInfo);
        // Records the cell's area from its actual column, so later cells in this row and in
        // following rows skip the occupied positions.
        spanHelper.addCell(cellInfo.rowSpan, cellInfo.columnSpan,
                           cellInfo.column);

        if (cells != null)
            cells.add(cellInfo);
    }

    private void getCellInfo(Element cell,
                             int row, int column, CellInfo cellInfo)
    {
        doGetCellInfo(cell, row, column, cellInfo);

        // An entrytbl always occupies one row; an entry spans 1 + morerows, so morerows="2" gives
        // 3 rows.
        if ("entrytbl".equals(cell.getLocalName()))
            cellInfo.rowSpan = 1;
        else
            cellInfo.rowSpan = 1 + getMoreRows(cell);

        // The span runs from the cell's actual column to the end colspec inclusive: column 1 with
        // end number 3 gives 3. When no end colspec is known, for example when no colspec matches
        // the column, the span is 1.
        if (cellInfo.endColSpec != null)
            cellInfo.columnSpan =
                (cellInfo.endColSpec.number - cellInfo.column + 1);
        else
            cellInfo.columnSpan = 1;
    }

    private void doGetCellInfo(Element cell,
                               int row, int column, CellInfo cellInfo)
    {
        cellInfo.element = cell;
        cellInfo.row = row;
        cellInfo.column = column;
        // expectedColumn keeps the next free column given by spanHelper, while column may move
        // right to an explicit start colspec.
        cellInfo.expectedColumn = column;

        cellInfo.startColSpec = null;
        cellInfo.endColSpec = null;
        cellInfo.spanSpec = null;

        // spanname takes precedence: when it is present, namest, nameend and colname are not read.
        String spanName = cell.getAttribute(TableAttributeName.SPANNAME);
        if (spanName != null) {
            cellInfo.spanSpec = getSpanSpec(spanName.trim());
            // An unknown span name returns with no colspec at all, not even the positional
            // default.
            if (cellInfo.spanSpec == null)
                return;

            // A spanspec starting left of the next free column would overlap earlier cells, so it
            // is dropped and the cell keeps its expected column with no colspecs.
            if (cellInfo.spanSpec.startColSpec.number < column) {
                // Bad column spanning!
                cellInfo.spanSpec = null;
            } else {
                cellInfo.startColSpec = cellInfo.spanSpec.startColSpec;
                cellInfo.endColSpec = cellInfo.spanSpec.endColSpec;
                cellInfo.column = cellInfo.startColSpec.number;
            }

            return;
        }

        String nameStart = cell.getAttribute(TableAttributeName.NAMEST);
        if (nameStart != null) {
            cellInfo.startColSpec = getColSpec(nameStart.trim());
            if (cellInfo.startColSpec == null)
                return;

            String nameEnd = cell.getAttribute(TableAttributeName.NAMEEND);
            // Without nameend, endColSpec stays null and is set to the start colspec below, giving
            // a one-column span.
            if (nameEnd != null) {
                cellInfo.endColSpec = getColSpec(nameEnd.trim());
                if (cellInfo.endColSpec == null) {
                    // Don't keep cellInfo.startColSpec either.
                    cellInfo.startColSpec = null;
                    return;
                }

                if (cellInfo.endColSpec.number < cellInfo.startColSpec.number) {
                    // Don't keep either.
                    cellInfo.endColSpec = null;
                    cellInfo.startColSpec = null;
                    return;
                }
            }
        } else {
            String colName = cell.getAttribute(TableAttributeName.COLNAME);
            if (colName != null) {
                cellInfo.startColSpec = getColSpec(colName.trim());
                if (cellInfo.startColSpec == null)
                    return;
            }
        }

        if (cellInfo.startColSpec != null) {
            // An explicit start left of the next free column is rejected the same way, leaving the
            // cell at its expected column.
            if (cellInfo.startColSpec.number < column) {
                cellInfo.endColSpec = null;
                cellInfo.startColSpec = null;
                return;
            }

            // A cell may skip ahead: a start colspec numbered 3 when the next free column is 1
            // places the cell at 3.
            cellInfo.column = cellInfo.startColSpec.number;
        } else {
            // Use the attributes specified in "default" column spec.
            cellInfo.startColSpec = getColSpec(column);
        }

        // A single named or positional column becomes a one-column span in getCellInfo.
        if (cellInfo.endColSpec == null)
            cellInfo.endColSpec = cellInfo.startColSpec;
    }

    /**
     * Reads morerows, passing 0 as both the minimum and the default.
     */
    private static int getMoreRows(Element cell)
    {
        return cell.getIntAttribute(TableAttributeName.MOREROWS,
                                    0,                // min
                                    Integer.MAX_VALUE, // max
                                    0);               // default
    }
}
