/*
 * Builds an editing model of a CALS table body (the element holding colspec, spanspec and
 * thead/tbody/tfoot children) and keeps its column markup consistent after each table edit.
 * createTableBody walks the element tree in a fixed order: colspecs, then spanspecs, then row
 * groups, rows and entry/entrytbl cells. Any validation failure stores a message in
 * invalidTableReason and makes the whole build return null. Each column-, row- or span-changing
 * edit calls the superclass operation and then applyColumnChanges, which recomputes every cell's
 * column from a SpanHelper and rewrites spanname, namest, nameend and colname, adding colspecs as
 * needed. columnAdded, columnRemoved and cellElementSetBounds pass column positions to that pass
 * as int-pair element properties, which it consumes.
 */
package com.obdelio.xmleditext.docbook.table;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.LinearHashtable;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.table.Cell;
import com.obdelio.xmledit.cmd.table.Row;
import com.obdelio.xmledit.cmd.table.RowGroup;
import com.obdelio.xmledit.cmd.table.SpanHelper;
import com.obdelio.xmledit.cmd.table.TableBody;
import com.obdelio.xmledit.cmd.table.TableComponent;
import com.obdelio.xmledit.cmd.table.TableEditor;
import com.obdelio.xmledit.edit.EditUtil;

import java.util.ArrayList;

/**
 Table editor which edits CALS horizontal tables.
*/
public class CALSTableEditor extends TableEditor {
    /**
     * Copied from the sample row onto each new row by newRowElement; an attribute missing on the
     * sample is not copied.
     */
    protected static final Name[] NEW_ROW_ATTRIBUTES = {
        TableAttributeName.VALIGN,
        TableAttributeName.ROWSEP,
    };

    /**
     * Copied from the sample cell onto new cells by newCellElement, but only when the new cell is
     * an entry and not an entrytbl.
     */
    protected static final Name[] NEW_CELL_ATTRIBUTES = {
        TableAttributeName.ALIGN,
        TableAttributeName.CHAR,
        TableAttributeName.CHAROFF,
        TableAttributeName.COLSEP,
        TableAttributeName.ROTATE,
        TableAttributeName.ROWSEP,
        TableAttributeName.VALIGN,
    };

    /**
     * Key of an element property, not an XML attribute, holding int[] {0-based start column,
     * column count} on spanspec and cell elements. It is set during an edit and removed when
     * applyColumnChanges reads it. For example, a spanspec covering columns 1..3 gets {1,4} when a
     * column is inserted at index 2.
     */
    protected static final Name COLUMNS_PROPERTY =
        Name.get(Constants.PROPERTY_NAMESPACE, "spannedColumns");

    //----------------------------------------------------------------------

    protected TableBody createTableBody(Element bodyElement) {
        // The order matters. Spanspecs resolve namest/nameend through the body's colspecs, and
        // cells resolve spanname through the body's spanspecs, so each init call must come before
        // the next collect call.
        CALSTableBody body = new CALSTableBody(bodyElement);

        ColSpec[] colSpecs = collectColSpecs(bodyElement, body);
        // A null here means the collector has already set invalidTableReason; it is passed on as
        // "not an editable table".
        if (colSpecs == null) {
            return null;
        }
        body.initColSpecs(colSpecs);

        SpanSpec[] spanSpecs = collectSpanSpecs(bodyElement, body);
        if (spanSpecs == null) {
            return null;
        }
        body.initSpanSpecs(spanSpecs);

        // Fails when there is no thead/tbody/tfoot, or when any group, row or cell reference is
        // invalid.
        RowGroup[] rowGroups = collectRowGroups(bodyElement, body);
        if (rowGroups == null) {
            return null;
        }
        body.initRowGroups(rowGroups);

        return body;
    }

    /**
     * The array is sized by the child element count, an upper bound, and trimmed at the end.
     * Colnums must strictly increase, and a colspec without colnum takes the previous number plus
     * one. For example, colspecs with no colnum, colnum="4" and no colnum get 0-based indexes 0, 3
     * and 4. A colnum of 3 after 4 is rejected, as is a repeated colname.
     */
    private final ColSpec[] collectColSpecs(
        Element parent, TableComponent parentComponent)
    {
        ColSpec[] colSpecs = new ColSpec[parent.getChildElementCount()];
        int n = 0;

        // Created lazily on the first named colspec and used as a set; unnamed colspecs are never
        // checked for duplicates.
        LinearHashtable names = null; // [name<String>, name<String>]
        int colNum = 1;
        Element peer;

        for (Node child = parent.getFirstChild();
             child != null; child = child.getNextSibling()) {
             if (child instanceof Element) {
                 peer = (Element) child;

                 if ("colspec".equals(peer.getLocalName())) {
                     String name = getNameAttribute(peer, TableAttributeName.COLNAME);
                     if (name != null) {
                         if (names == null) {
                             names = new LinearHashtable();
                         }
                         if (names.containsKey(name)) {
                             invalidTableReason = Msg.msg(
                                 "duplicateName", peer, "colname", name);
                             return null;
                         }

                         names.put(name, name);
                     }

                     // The default is the next expected number, so an absent colnum continues the
                     // sequence.
                     int num = peer.getIntAttribute(
                         TableAttributeName.COLNUM, 1, Integer.MAX_VALUE, colNum);
                     // Rejects a number that goes backwards or repeats the previous colspec's
                     // number.
                     if (num < colNum) {
                         invalidTableReason = Msg.msg(
                             "invalidAttribute", peer, "colnum",
                             Integer.toString(num));
                         return null;
                     }
                     colNum = num + 1;
                     // colnum is 1-based, while ColSpec stores the 0-based column index.
                     colSpecs[n++] = new ColSpec(parentComponent, peer, name, num-1);
                 }
             }
        }

        return ArrayUtil.trimToSize(colSpecs, n);
    }

    /**
     * Trims the value and turns a blank value into null, so colname="  " is treated exactly like a
     * missing colname by every caller.
     */
    private static String getNameAttribute(Element peer, Name attrName) {
        String name = peer.getAttribute(attrName);
        if (name != null) {
            name = name.trim();
            if (name.length() == 0) {
                name = null;
            }
        }
        return name;
    }

    /**
     * Every spanspec needs a non-blank, unique spanname plus namest and nameend that name
     * tgroup-level colspecs, with nameend not before namest. Row-group colspecs are not consulted
     * here. The first violation aborts the whole scan.
     */
    private final SpanSpec[] collectSpanSpecs(
        Element parent, CALSTableBody body)
    {
        SpanSpec[] spanSpecs = new SpanSpec[parent.getChildElementCount()];
        int n = 0;

        LinearHashtable names = null; // [name<String>, name<String>]
        Element peer;

        for (Node child = parent.getFirstChild();
             child != null; child = child.getNextSibling()) {
             if (child instanceof Element) {
                 peer = (Element) child;

                 if ("spanspec".equals(peer.getLocalName())) {
                     String name = getNameAttribute(peer, TableAttributeName.SPANNAME);
                     if (name == null) {
                         invalidTableReason = Msg.msg("missingOrInvalidAttribute",
                                                      peer, "spanname");
                         return null;
                     }
                     if (names == null) {
                         names = new LinearHashtable();
                     }
                     if (names.containsKey(name))  {
                         invalidTableReason = Msg.msg("duplicateName", peer,
                                                      "spanname", name);
                         return null;
                     }
                     // The name is recorded before the namest/nameend checks; that does not matter
                     // because any later failure returns null.
                     names.put(name, name);

                     // Sanity checks.
                     String start = getNameAttribute(peer, TableAttributeName.NAMEST);
                     if (start == null) {
                         invalidTableReason = Msg.msg("missingOrInvalidAttribute",
                                                      peer, "namest");
                         return null;
                     }
                     String end   = getNameAttribute(peer, TableAttributeName.NAMEEND);
                     if (end == null)  {
                         invalidTableReason = Msg.msg("missingOrInvalidAttribute",
                                                      peer, "nameend");
                         return null;
                     }

                     // Looks the name up in the colspecs stored on the body by initColSpecs, which
                     // is why createTableBody initializes them first.
                     int start2 = body.getColSpecIndex(start);
                     if (start2 < 0)  {
                         invalidTableReason = Msg.msg(
                             "unknownSpec", peer, "colspec", start);
                         return null;
                     }
                     int end2 = body.getColSpecIndex(end);
                     if (end2 < 0)  {
                         invalidTableReason = Msg.msg(
                             "unknownSpec", peer, "colspec", end);
                         return null;
                     }
                     // namest equal to nameend is accepted and means a one-column span.
                     if (end2 < start2)  {
                         invalidTableReason = Msg.msg(
                             "invalidAttribute", peer, "nameend", end);
                         return null;
                     }

                     // Both the names and their resolved 0-based indexes are kept on the SpanSpec.
                     spanSpecs[n++] = new SpanSpec(
                         body, peer, name, start, end, start2, end2);
                 }
             }
        }

        return ArrayUtil.trimToSize(spanSpecs, n);
    }

    /**
     * thead and tfoot may carry their own colspecs. A tbody always gets an empty array, even if it
     * contains colspec children, so it always uses the tgroup's colspecs. Other child elements are
     * ignored.
     */
    private final RowGroup[] collectRowGroups(
        Element parent, CALSTableBody body)
    {
        RowGroup[] rowGroups = new RowGroup[parent.getChildElementCount()];
        int n = 0;

        Element peer;

        for (Node child = parent.getFirstChild();
             child != null; child = child.getNextSibling()) {
             if (child instanceof Element) {
                 peer = (Element) child;
                 String nodeName = peer.getLocalName();

                 if ("tbody".equals(nodeName) ||
                     "thead".equals(nodeName) || "tfoot".equals(nodeName)) {
                     // The row group must exist before its colspecs and rows are collected,
                     // because they are created with it as parent.
                     CALSRowGroup rowGroup = new CALSRowGroup(body, peer);

                     ColSpec[] colSpecs;
                     if (! "tbody".equals(nodeName)) {
                         colSpecs = collectColSpecs(peer, rowGroup);
                         if (colSpecs == null) {
                             return null;
                         }
                     } else {
                         // An empty array also enables spanname lookup in collectCells, which is
                         // only done for groups without their own colspecs.
                         colSpecs = new ColSpec[0];
                     }
                     rowGroup.initColSpecs(colSpecs);

                     Row[] rows = collectRows(peer, rowGroup);
                     if (rows == null) {
                         return null;
                     }
                     rowGroup.initRows(rows);

                     rowGroups[n++] = rowGroup;
                 }
             }
        }

        // A table body with no thead, tbody or tfoot at all is rejected.
        if (n == 0) {
            invalidTableReason = Msg.msg("noRowGroups", parent);
            return null;
        }

        return ArrayUtil.trimToSize(rowGroups, n);
    }

    /**
     * Only row children count; each row must yield at least one cell, and a group with zero rows
     * is rejected.
     */
    private final Row[] collectRows(Element parent, RowGroup parentComponent) {
        Row[] rows = new Row[parent.getChildElementCount()];
        int n = 0;

        Element peer;

        for (Node child = parent.getFirstChild();
             child != null; child = child.getNextSibling()) {
             if (child instanceof Element) {
                 peer = (Element) child;

                 if ("row".equals(peer.getLocalName())) {
                     Row row = new Row(parentComponent, peer);

                     Cell[] cells = collectCells(peer, row);
                     if (cells == null) {
                         return null;
                     }
                     row.initCells(cells);

                     rows[n++] = row;
                 }
             }
        }

        if (n == 0) {
            // A rowgroup without any row.
            invalidTableReason = Msg.msg("emptyRowGroup", parent);
            return null;
        }

        return ArrayUtil.trimToSize(rows, n);
    }

    /**
     * Resolves each entry/entrytbl position. Spanname is tried first, only in groups without their
     * own colspecs. Otherwise namest with an optional nameend is used. Whenever namest was not
     * read or is absent, a colname, if present, sets a single-column position. A cell with none of
     * these keeps start -1 and end -1, which gives a column span of 1.
     */
    private final Cell[] collectCells(Element parent, Row parentComponent) {
        Cell[] cells = new Cell[parent.getChildElementCount()];
        int n = 0;

        Element peer;

        for (Node child = parent.getFirstChild();
             child != null; child = child.getNextSibling()) {
             if (child instanceof Element) {
                 peer = (Element) child;
                 String nodeName = peer.getLocalName();

                 if ("entry".equals(nodeName) || "entrytbl".equals(nodeName)) {
                     // morerows counts the extra rows, so the default 0 means the cell covers one
                     // row.
                     int rowSpan = peer.getIntAttribute(
                         TableAttributeName.MOREROWS, 0, Integer.MAX_VALUE, 0);

                     String name = null;

                     String name1 = null;
                     String name2 = null;
                     int start = -1; // 0-based, inclusive
                     int end   = -1; // 0-based, inclusive

                     CALSRowGroup rowGroup = (CALSRowGroup) parentComponent.getRowGroup();
                     // A non-empty array means the row group has its own colspecs, so spanname is
                     // ignored for its cells.
                     if (rowGroup.getColSpecs().length == 0) {
                         name = getNameAttribute(peer, TableAttributeName.SPANNAME);
                         if (name != null) {
                             CALSTableBody body = (CALSTableBody) rowGroup.getTableBody();
                             SpanSpec spanSpec = body.getSpanSpec(name);
                             if (spanSpec == null) {
                                 invalidTableReason = Msg.msg(
                                     "unknownSpec", peer, "spanspec", name);
                                 return null;
                             }
                             // getLastIndex is inclusive, which is why end-start+1 below gives the
                             // column count.
                             start = spanSpec.getStartIndex();
                             end   = spanSpec.getLastIndex();
                         }
                     }

                     // Skipped when a spanspec was resolved, so namest/nameend never override it.
                     if (name == null) {
                         /**
                          When both a spanspec and a namest/nameend combination
                          are specified for an entry, the spanspec supersedes
                          the values of namest and nameend.
                         */

                         name1 = getNameAttribute(peer, TableAttributeName.NAMEST);
                         if (name1 != null) {
                             start = rowGroup.lookupColSpecIndex(name1);
                             if (start < 0)  {
                                 invalidTableReason = Msg.msg(
                                     "unknownSpec", peer, "colspec", name1);
                                 return null;
                             }

                             // nameend is only read when namest is present; a lone nameend has no
                             // effect.
                             name2 = getNameAttribute(peer, TableAttributeName.NAMEEND);
                             if (name2 != null) {
                                 end = rowGroup.lookupColSpecIndex(name2);
                                 if (end < 0) {
                                     invalidTableReason = Msg.msg(
                                         "unknownSpec", peer, "colspec", name2);
                                     return null;
                                 }
                                 if (end < start)  {
                                     invalidTableReason = Msg.msg(
                                         "invalidAttribute", peer, "nameend", name2);
                                     return null;
                                 }
                             } else {
                                 // Col span 1.
                                 end = start;
                             }
                         }
                     }

                     // name1 is still null when namest was absent or never read (spanname
                     // resolved), so colname is checked in both cases.
                     if (name1 == null) {
                         name = getNameAttribute(peer, TableAttributeName.COLNAME);
                         if (name != null) {
                             start = rowGroup.lookupColSpecIndex(name);
                             if (start < 0)  {
                                 invalidTableReason = Msg.msg(
                                     "unknownSpec", peer, "colspec", name);
                                 return null;
                             }

                             end = start;
                         }
                     }

                     // Example: morerows="2", namest at index 1 and nameend at index 3 give start
                     // 1, row span 3 and column span 3.
                     cells[n++] = new Cell(
                         parentComponent, peer, -1, // whatever
                         start, rowSpan+1, end-start+1);
                 }
             }
        }

        // A row whose children include no entry or entrytbl makes the whole table invalid.
        if (n == 0) {
            // A row without any cell.
            invalidTableReason = Msg.msg("emptyRow", parent);
            return null;
        }

        return ArrayUtil.trimToSize(cells, n);
    }

    //----------------------------------------------------------------------

    public boolean canInsertColumn(boolean before, Element cursorTarget) {
        // Column commands need an entry or entrytbl found from the cursor. Commands that modify
        // the table also require canEditTableBody; copying does not.
        Element cell = findSelectedCell(cursorTarget);
        return (cell != null) && canEditTableBody();
    }

    public boolean canPasteColumn(boolean before, Element cursorTarget,
                                  String clipboard) {
        Element cell = findSelectedCell(cursorTarget);
        // Pasting also requires that checkPastable accepts the clipboard content, that is, returns
        // non-null.
        return (cell != null) && (checkPastable(clipboard) != null) &&
               canEditTableBody();
    }

    public boolean canDeleteColumn(Element cursorTarget) {
        Element cell = findSelectedCell(cursorTarget);
        return (cell != null) && canEditTableBody();
    }

    public boolean canCutColumn(Element cursorTarget) {
        Element cell = findSelectedCell(cursorTarget);
        return (cell != null) && canEditTableBody();
    }

    /**
     * Copy only reads the table, so editability is not checked.
     */
    public boolean canCopyColumn(Element cursorTarget) {
        Element cell = findSelectedCell(cursorTarget);
        return (cell != null);
    }

    //--

    public boolean canInsertRow(boolean before, Element cursorTarget) {
        // Row commands also accept the cursor being on the row element itself, not only inside a
        // cell.
        Element peer = findSelectedRowOrCell(cursorTarget);
        return (peer != null) && canEditTableBody();
    }

    public boolean canPasteRow(boolean before, Element cursorTarget,
                               String clipboard) {
        Element peer = findSelectedRowOrCell(cursorTarget);
        return (peer != null) && (checkPastable(clipboard) != null) &&
               canEditTableBody();
    }

    public boolean canDeleteRow(Element cursorTarget) {
        Element peer = findSelectedRowOrCell(cursorTarget);
        return (peer != null) && canEditTableBody();
    }

    public boolean canCutRow(Element cursorTarget) {
        Element peer = findSelectedRowOrCell(cursorTarget);
        return (peer != null) && canEditTableBody();
    }

    public boolean canCopyRow(Element cursorTarget) {
        Element peer = findSelectedRowOrCell(cursorTarget);
        return (peer != null);
    }

    //--

    public boolean canIncrColumnSpan(Element cursorTarget) {
        Element cell = findSelectedCell(cursorTarget);
        if (cell == null) {
            return false;
        }
        // A cell positioned by spanname keeps its span tied to the spanspec, so neither increasing
        // nor decreasing the column span is offered for it.
        if (cell.hasAttribute(TableAttributeName.SPANNAME)) {
            // The span of a cell which references a spanspec is not changed.
            return false;
        }
        return canEditTableBody();
    }

    public boolean canDecrColumnSpan(Element cursorTarget) {
        // Decreasing uses the same conditions as increasing; the minimum span is not checked here.
        return canIncrColumnSpan(cursorTarget);
    }

    //--

    public boolean canIncrRowSpan(Element cursorTarget) {
        Element cell = findSelectedCell(cursorTarget);
        return (cell != null) && canEditTableBody();
    }

    public boolean canDecrRowSpan(Element cursorTarget) {
        Element cell = findSelectedCell(cursorTarget);
        if (cell == null) {
            return false;
        }
        // A missing morerows counts as 0, so a cell spanning a single row cannot shrink further.
        int moreRows = cell.getIntAttribute(
            TableAttributeName.MOREROWS, 0, Integer.MAX_VALUE, 0);
        if (moreRows <= 0) {
            return false;
        }
        return canEditTableBody();
    }

    //----------------------------------------------------------------------

    private Element findSelectedCell(Element cursorTarget) {
        // The upward walk only matches entry, so an entrytbl counts only when it is the cursor
        // target itself. Inside an entrytbl's content, the nearest enclosing entry is returned
        // instead.
        if ("entrytbl".equals(cursorTarget.getLocalName())) {
            return cursorTarget;
        }

        Element peer = cursorTarget;
        while (peer != null) {
            if ("entry".equals(peer.getLocalName())) {
                return peer;
            }
            peer = peer.getParentElement();
        }

        return null;
    }

    private Element findSelectedRowOrCell(Element cursorTarget) {
        // A row is accepted only when it is the cursor target itself; otherwise the cell search
        // decides.
        if ("row".equals(cursorTarget.getLocalName())) {
            return cursorTarget;
        }

        return findSelectedCell(cursorTarget);
    }

    //----------------------------------------------------------------------

    protected void doInsertColumn(boolean before, Cell cell) {
        // Inserting after a cell adds the column at the cell's start plus one. For example, for a
        // cell at column 2, "after" gives index 3 and "before" gives 2. columnAdded must run
        // before applyColumnChanges because it stores the spanspec hints that the latter consumes.
        super.doInsertColumn(before, cell);
        columnAdded(before ? cell.getStartColumn() : cell.getStartColumn()+1);
        applyColumnChanges(tableBodyElement);
    }

    protected Element[] doPasteColumn(
        boolean before, Cell cell, Cell[] pasted)
    {
        // Same column bookkeeping as an insert; the superclass's slave cells are returned
        // unchanged.
        Element[] slaveCells = super.doPasteColumn(before, cell, pasted);
        columnAdded(before ? cell.getStartColumn() : cell.getStartColumn()+1);
        applyColumnChanges(tableBodyElement);
        return slaveCells;
    }

    protected void doDeleteColumn(Cell cell, Cell[] deleted) {
        super.doDeleteColumn(cell, deleted);
        // The removed column is the selected cell's start column; spanspecs and colspecs are
        // adjusted before the attributes are rewritten.
        columnRemoved(cell.getStartColumn());
        applyColumnChanges(tableBodyElement);
    }

    //--

    protected void doInsertRow(boolean before, Cell cell) {
        // Row edits do not change the column count, but the attribute pass still runs so that new
        // or changed cells get consistent column attributes and any pending column hints are
        // consumed.
        super.doInsertRow(before, cell);
        applyColumnChanges(tableBodyElement);
    }

    protected Element[] doPasteRow(
        boolean before, Cell cell, Cell[] pasted)
    {
        Element[] slaveCells = super.doPasteRow(before, cell, pasted);
        applyColumnChanges(tableBodyElement);
        return slaveCells;
    }

    protected void doDeleteRow(Cell cell) {
        super.doDeleteRow(cell);
        applyColumnChanges(tableBodyElement);
    }

    //--

    protected void doIncrColumnSpan(Cell cell, Cell[] hidden) {
        // Span changes alter which columns later cells occupy, so every cell's position attributes
        // are recomputed afterwards.
        super.doIncrColumnSpan(cell, hidden);
        applyColumnChanges(tableBodyElement);
    }

    protected void doDecrColumnSpan(Cell cell) {
        super.doDecrColumnSpan(cell);
        applyColumnChanges(tableBodyElement);
    }

    //--

    protected void doIncrRowSpan(Cell cell, Row nextRow) {
        // Increasing the row span can push cells of the following row to other columns, hence the
        // full recomputation.
        super.doIncrRowSpan(cell, nextRow);
        applyColumnChanges(tableBodyElement);
    }

    protected void doDecrRowSpan(Cell cell) {
        super.doDecrRowSpan(cell);
        applyColumnChanges(tableBodyElement);
    }

    //----------------------------------------------------------------------

    private void columnAdded(int columnIndex) {
        // Records new positions for spanspecs as COLUMNS_PROPERTY hints, inserts a colspec in each
        // colspec list, and increments cols. For a spanspec covering 1..3: inserting at 2 or 3
        // gives {1,4}, inserting at 0 or 1 gives {2,3}, and inserting at 4 leaves it without a
        // hint.
        CALSTableBody body = (CALSTableBody) getTableBody();
        SpanSpec[] spanSpecs = body.getSpanSpecs();

        for (int i = 0; i < spanSpecs.length; ++i) {
            SpanSpec spanSpec = spanSpecs[i];
            int startIndex = spanSpec.getStartIndex();
            int endIndex = spanSpec.getLastIndex();

            // Strictly after the start and up to the end widens the span. Inserting exactly at the
            // start falls to the next branch and shifts the span instead.
            if ((columnIndex > startIndex) && (columnIndex <= endIndex)) {
                spanSpec.getPeerElement()
                        .putProperty(COLUMNS_PROPERTY,
                                     new int[] {startIndex,
                                                (endIndex-startIndex+1)+1});
            } else if (startIndex >= columnIndex) {
                spanSpec.getPeerElement()
                        .putProperty(COLUMNS_PROPERTY,
                                     new int[] {startIndex+1,
                                                (endIndex-startIndex+1)});
            }
        }

        // ------------------------------------------------------------------

        ColSpec[][] colSpecs = getAllColSpecs(body);

        // For each colspec list (tgroup first, then each thead/tfoot with its own colspecs), only
        // the first colspec at or after the new column is handled. If every colspec lies before
        // the column, that list gets no new colspec.
        for (int i = 0; i < colSpecs.length; ++i) {
            ColSpec[] colSpecs_i = colSpecs[i];

            for (int j = 0; j < colSpecs_i.length; ++j) {
                ColSpec colSpec = colSpecs_i[j];

                if (colSpec.getIndex() < columnIndex) {
                    continue;
                }

                Element peer = colSpec.getPeerElement();
                // The new colspec has no colname, only an explicit colnum; names are added later
                // by ColSpecList when a cell or spanspec needs one.
                Element cloned = new Element(peer.getName());
                // colnum is 1-based, so the new 0-based column index 2 is written as "3".
                cloned.putAttribute(
                    TableAttributeName.COLNUM, Integer.toString(1+columnIndex));
                peer.getParent()
                    .insertChild(peer, cloned);

                int firstIndex;

                // The existing colspec at the inserted position now sits directly after the new
                // one, whose explicit colnum is columnIndex+1. Without colnum it becomes
                // columnIndex+2, its correct shifted number.
                if (colSpec.getIndex() == columnIndex) {
                    // This colspec now follows the new one: its number
                    // becomes implicit.
                    peer.removeAttribute(TableAttributeName.COLNUM);
                    // The colspec just handled is excluded from renumbering because its colnum was
                    // removed.
                    firstIndex = j+1;
                } else {
                    firstIndex = j;
                }

                // Now, update the column number of following colspecs
                // if necessary.
                for (int k = firstIndex; k < colSpecs_i.length; ++k) {
                    ColSpec following = colSpecs_i[k];

                    Element followingPeer = following.getPeerElement();
                    // Only explicit numbers are bumped; implicit ones already follow from their
                    // predecessor. For example, a colspec at index 4 with colnum="5" becomes "6".
                    if (followingPeer.hasAttribute(TableAttributeName.COLNUM)) {
                        followingPeer.putAttribute(
                            TableAttributeName.COLNUM,
                            Integer.toString(1+following.getIndex()+1));
                    }
                }

                // Later colspecs in this list were already renumbered by the inner loop.
                break;
            }
        }

        /**
         The number of columns in the tgroup has to be adjusted.
        */
        body.getPeerElement()
            .putAttribute(TableAttributeName.COLS,
                          Integer.toString(body.getColumnCount()+1));
    }

    /**
     * Gathers the tgroup's colspecs and those of each row group, in document order, skipping empty
     * arrays so callers never see a zero-length inner array.
     */
    private static final ColSpec[][] getAllColSpecs(CALSTableBody body) {
        ArrayList list = new ArrayList();

        ColSpec[] bodyColSpecs = body.getColSpecs();
        if (bodyColSpecs.length > 0) {
            list.add(bodyColSpecs);
        }

        RowGroup[] rowGroups = body.getRowGroups();
        for (int i = 0; i < rowGroups.length; ++i) {
            CALSRowGroup rowGroup = (CALSRowGroup) rowGroups[i];

            ColSpec[] rowGroupColSpecs = rowGroup.getColSpecs();
            if (rowGroupColSpecs.length > 0) {
                list.add(rowGroupColSpecs);
            }
        }

        ColSpec[][] colSpecs = new ColSpec[list.size()][];
        list.toArray(colSpecs);
        return colSpecs;
    }

    /**
     * Mirrors columnAdded for a removal. For a spanspec covering 2..4, removing 2, 3 or 4 gives
     * {2,2}, and removing 0 or 1 gives {1,3}. A one-column spanspec losing its column gets span 0,
     * which processSpanSpec turns into removing the spanspec element.
     */
    private void columnRemoved(int columnIndex) {
        CALSTableBody body = (CALSTableBody) getTableBody();
        SpanSpec[] spanSpecs = body.getSpanSpecs();

        for (int i = 0; i < spanSpecs.length; ++i) {
            SpanSpec spanSpec = spanSpecs[i];
            int startIndex = spanSpec.getStartIndex();
            int endIndex = spanSpec.getLastIndex();

            if ((columnIndex >= startIndex) && (columnIndex <= endIndex)) {
                spanSpec.getPeerElement()
                        .putProperty(COLUMNS_PROPERTY,
                                     new int[] {startIndex,
                                                (endIndex-startIndex+1)-1});
            } else if (startIndex > columnIndex) {
                spanSpec.getPeerElement()
                        .putProperty(COLUMNS_PROPERTY,
                                     new int[] {startIndex-1,
                                                (endIndex-startIndex+1)});
            }
        }

        // ------------------------------------------------------------------

        ColSpec[][] colSpecs = getAllColSpecs(body);

        for (int i = 0; i < colSpecs.length; ++i) {
            ColSpec[] colSpecs_i = colSpecs[i];

            for (int j = 0; j < colSpecs_i.length; ++j) {
                ColSpec colSpec = colSpecs_i[j];

                // Colspecs before the removed column keep their numbers.
                if (colSpec.getIndex() < columnIndex) {
                    continue;
                }

                int firstIndex;
                boolean insertAttr = false;

                // The colspec describing the removed column is deleted. If it had an explicit
                // colnum, the next colspec must receive one too. Example: indexes 0, 3
                // (colnum="4") and 4 (implicit). Removing 3 gives the former index 4 colnum="4",
                // keeping it at index 3 instead of collapsing to index 1.
                if (colSpec.getIndex() == columnIndex) {
                    Element peer = colSpec.getPeerElement();
                    firstIndex = j+1;
                    insertAttr = peer.hasAttribute(TableAttributeName.COLNUM);
                    peer.getParent()
                        .removeChild(peer);
                } else {
                    firstIndex = j;
                }

                // Now, insert column number into following colspecs
                // if necessary.
                for (int k = firstIndex; k < colSpecs_i.length; ++k) {
                    ColSpec following = colSpecs_i[k];

                    Element followingPeer = following.getPeerElement();
                    // The forced number applies only to the first following colspec; later ones
                    // are rewritten only if they already had colnum.
                    if (insertAttr ||
                        followingPeer.hasAttribute(TableAttributeName.COLNUM)) {
                        insertAttr = false;
                        followingPeer.putAttribute(
                            TableAttributeName.COLNUM,
                            Integer.toString(1+following.getIndex()-1));
                    }
                }

                break;
            }
        }

        // cols is rewritten as the model's column count minus one.
        body.getPeerElement()
            .putAttribute(TableAttributeName.COLS,
                          Integer.toString(body.getColumnCount()-1));
    }

    //======================================================================

    private static final class ColSpecList {
        /**
         * Mutable working copy of the colspec children of one container, used only during
         * applyColumnChanges. Entries are kept sorted by 0-based index and may lack an element
         * (added by add) or a name. Changes reach the document only through commit.
         */
        private Element containerElement;
        private ArrayList<ColSpec> list;

        /**
         * Reads colspecs the same way collectColSpecs does, with a missing colnum meaning the
         * previous number plus one. Here a backwards colnum throws a RuntimeException instead of
         * reporting an invalid table. ColSpec parents are null because no model component owns
         * these entries.
         */
        public ColSpecList(Element containerElement) {
            this.containerElement = containerElement;
            list = new ArrayList<ColSpec>();

            int nextColNum = 0;

            for (Node child = containerElement.getFirstChild();
                 child != null; child = child.getNextSibling()) {
                 if (child instanceof Element) {
                     Element peer = (Element) child;
                     if ("colspec".equals(peer.getLocalName())) {
                         String name = CALSTableEditor.getNameAttribute(
                             peer, TableAttributeName.COLNAME);
                         int colNum = peer.getIntAttribute(
                             TableAttributeName.COLNUM,
                             1, Integer.MAX_VALUE, 1+nextColNum);
                         if (colNum < 1+nextColNum) {
                             throw new RuntimeException(
                                 "internal error: invalid colnum=" + colNum+
                                 " in " + peer);
                         }

                         ColSpec colSpec = new ColSpec(null, peer, name, colNum-1);
                         list.add(colSpec);

                         nextColNum = colNum;
                     }
                 }
            }
        }

        /**
         * Returns the colname of the column at the given index, creating an entry and/or a
         * generated name if needed, while keeping the list sorted. With entries at indexes 0 and
         * 3: add(1) inserts an unnamed entry at position 1 and names it "_2"; add(5) appends "_6".
         * An existing name is returned unchanged.
         */
        public String add(int index) {
            String name = null;

            int size = list.size();
            for (int i = 0; i < size; ++i) {
                ColSpec colSpec_i = list.get(i);
                if (colSpec_i.getIndex() < index) {
                    continue;
                }

                // The first entry past the index means there is a gap, so a new entry is inserted
                // before it to keep the order.
                if (colSpec_i.getIndex() > index) {
                    ColSpec colSpec = new ColSpec(null, null, null, index);
                    list.add(i, colSpec);
                    colSpec_i = colSpec;
                }

                if (colSpec_i.getName() == null) {
                    String name_i = newColName(index);
                    colSpec_i.setName(name_i);
                }

                name = colSpec_i.getName();
                break;
            }

            // No entry at or after the index: a new named entry is appended at the end.
            if (name == null) {
                name = newColName(index);

                ColSpec colSpec = new ColSpec(null, null, name, index);
                list.add(colSpec);
            }

            return name;
        }

        /**
         * Builds "_" followed by the 1-based column number and, while that name is taken in this
         * list, appends the number again. For index 1 that gives "_2", then "_22", then "_222".
         * Only names in this list are checked.
         */
        private String newColName(int index) {
            int size = list.size();

            String name = "_";
            String number = Integer.toString(1+index);

            while (true) {
                name = name + number;
                boolean duplicated = false;

                for (int i = 0; i < size; ++i) {
                    ColSpec colSpec_i = list.get(i);
                    if (name.equals(colSpec_i.getName())) {
                        duplicated = true;
                        break;
                    }
                }

                if (!duplicated) {
                    break;
                }
            }

            return name;
        }

        /**
         * Linear search by colname returning the 0-based column index; a null or empty name, or an
         * unknown one, gives -1.
         */
        public int find(String name) {
            if ((name != null) && (name.length() != 0)) {
                int size = list.size();
                for (int i = 0; i < size; ++i) {
                    ColSpec colSpec_i = list.get(i);
                    if (name.equals(colSpec_i.getName())) {
                        return colSpec_i.getIndex();
                    }
                }
            }

            return -1;
        }

        public int size() {
            return list.size();
        }

        /**
         * Writes the list back to the container. A new colspec element is placed right after the
         * previous entry's element, or first when it is the first entry. colnum is written only
         * when the index skips ahead. Indexes 0, 1 and 4 give no colnum, no colnum and colnum="5".
         * A null name leaves any existing colname untouched.
         */
        public void commit() {
            Element prev = null;
            int nextColNum = 0;

            int size = list.size();
            for (int i = 0; i < size; ++i) {
                ColSpec colSpec_i = list.get(i);

                Element peer = colSpec_i.getPeerElement();
                if (peer == null) {
                    // The new colspec uses the container's namespace.
                    peer = new Element(Name.get(containerElement.getNamespace(), "colspec"));
                    if (prev == null) {
                        containerElement.insertChild(containerElement.getFirstChild(),
                                                     peer);
                    } else {
                        containerElement.insertChild(prev.getNextSibling(), peer);
                    }
                }

                int colNum = colSpec_i.getIndex();
                if (colNum > nextColNum) {
                    peer.putAttribute(
                        TableAttributeName.COLNUM, Integer.toString(1+colNum));
                } else {
                    peer.removeAttribute(TableAttributeName.COLNUM);
                }

                String name = colSpec_i.getName();
                if (name != null) {
                    peer.putAttribute(TableAttributeName.COLNAME, name);
                }

                prev = peer;
                nextColNum = colNum+1;
            }
        }
    }

    /**
     * Two passes over the table body. The first handles spanspecs, building a map from spanspec
     * name to {start, span} for the cells. The second walks every row of every thead/tbody/tfoot
     * in document order with one shared SpanHelper and rewrites each cell's attributes. Colspec
     * lists are committed only after all their cells are processed. The tgroup list is committed
     * last, because both passes may add names to it.
     */
    private static final void applyColumnChanges(Element tableBodyElement) {
        ColSpecList bodyColSpecs = new ColSpecList(tableBodyElement);
        LinearHashtable spanSpecs = new LinearHashtable();
        // Tracks which columns are occupied, including by cells spanning rows from earlier rows,
        // so that each cell's default position is the next free column.
        SpanHelper helper = new SpanHelper();

        Element peer;

        // Process spanspec's first since they may be referenced by
        // a colspan'ned entry or an entrytbl.
        // The next sibling is fetched first because a spanspec may be removed.
        Node nextChild;
        for (Node child = tableBodyElement.getFirstChild();
             child != null; child = nextChild) {
             nextChild = child.getNextSibling();
             if (child instanceof Element) {
                 peer = (Element) child;

                 if ("spanspec".equals(peer.getLocalName())) {
                     processSpanSpec(
                         peer, tableBodyElement, bodyColSpecs, spanSpecs);
                 }
             }
        }

        for (Node child = tableBodyElement.getFirstChild();
             child != null; child = child.getNextSibling()) {
             if (child instanceof Element) {
                 peer = (Element) child;
                 String nodeName = peer.getLocalName();

                 if ("tbody".equals(nodeName) || "thead".equals(nodeName) ||
                     "tfoot".equals(nodeName)) {
                     ColSpecList rowGroupColSpecs = null;

                     // As in collectRowGroups, a tbody never uses its own colspec list.
                     if (! "tbody".equals(nodeName)) {
                         rowGroupColSpecs = new ColSpecList(peer);
                         if (rowGroupColSpecs.size() == 0) {
                             // No rowgroup specific colspec's: the
                             // tgroup's ones are used.
                             rowGroupColSpecs = null;
                         }
                     }

                     for (Node row = peer.getFirstChild();
                          row != null; row = row.getNextSibling()) {
                          if (row instanceof Element) {
                              Element rowElement = (Element) row;

                              if ("row".equals(rowElement.getLocalName())) {
                                  // A new row must be started before its cells so that
                                  // getNextColumn refers to this row.
                                  helper.addRow();

                                  Element cellElement;

                                  for (Node cell = rowElement.getFirstChild();
                                       cell != null; cell = cell.getNextSibling()) {
                                       if (cell instanceof Element) {
                                           cellElement = (Element) cell;
                                           nodeName = cellElement.getLocalName();

                                           if ("entry".equals(nodeName) ||
                                               "entrytbl".equals(nodeName)) {
                                               processCell(cellElement, helper, spanSpecs,
                                                           rowGroupColSpecs, bodyColSpecs);
                                           }
                                       }
                                  }
                              }
                          }
                     }

                     // Committed per row group, right after its cells, since only those cells can
                     // add to this list.
                     if (rowGroupColSpecs != null) {
                         rowGroupColSpecs.commit();
                     }
                 }
             }
        }

        // Runs after all cells, so names added by spanspecs and by cells in groups without their
        // own colspecs become colspec elements.
        bodyColSpecs.commit();
    }

    // Updates the namest/nameend attributes of a spanspec and records its
    // [startIndex, span] in tableBodySpanSpecs, keyed by spanspec name.
    private static final void processSpanSpec(
        Element spanElement,
        Element currentTableBodyElement,
        ColSpecList tableBodyColSpecs,
        LinearHashtable tableBodySpanSpecs)
    {
        // Used as the map key, in both branches.
        String name = getNameAttribute(spanElement, TableAttributeName.SPANNAME);

        // Removing the property consumes the hint so that a later pass does not apply it again.
        int[] indexes = (int[]) spanElement.removeProperty(COLUMNS_PROPERTY);
        if (indexes != null) {
            int startIndex = indexes[0];
            int colSpan = indexes[1];

            // A span of 0 comes from columnRemoved deleting the spanspec's only column. The map
            // entry is still recorded so cells referring to this spanspec can be handled.
            if (colSpan <= 0) {
                // A spanspec which no longer spans any column is removed.
                currentTableBodyElement.removeChild(spanElement);
            } else {
                // add may create a colspec or name for the new start and end columns, so
                // namest/nameend always refer to names in the tgroup list.
                spanElement.putAttribute(
                    TableAttributeName.NAMEST, tableBodyColSpecs.add(startIndex));
                spanElement.putAttribute(
                    TableAttributeName.NAMEEND, tableBodyColSpecs.add(startIndex+colSpan-1));
            }

            tableBodySpanSpecs.put(name, indexes);
        } else {
            // Without a hint, the spanspec's columns are recomputed from its current
            // namest/nameend in the tgroup colspecs. For example, namest at index 1 and nameend at
            // index 3 give {1,3}.
            String start = getNameAttribute(spanElement, TableAttributeName.NAMEST);
            String end = getNameAttribute(spanElement, TableAttributeName.NAMEEND);

            int startIndex = tableBodyColSpecs.find(start);
            int endIndex = tableBodyColSpecs.find(end);

            if ((startIndex < 0) || (endIndex < 0) || (endIndex < startIndex)) {
                // Should never occur.
                throw new RuntimeException(
                    "internal error: invalid namest='" + start+"', namend='" +
                    end+"'" + " in " + spanElement);
            }

            tableBodySpanSpecs.put(
                name, new int[] {startIndex, endIndex-startIndex+1});
        }
    }

    private static final void processCell(
        Element cell,
        SpanHelper helper,
        LinearHashtable tableBodySpanSpecs,
        ColSpecList rowGroupColSpecs,
        ColSpecList tableBodyColSpecs)
    {
        // The default position is the helper's next free column, with span 1. The explicit sources
        // below override it in priority order: a property hint, then spanname, then
        // namest/nameend, then colname.
        int currentIndex = helper.getNextColumn();
        int index = currentIndex;
        int span = 1;

        // A spanname is only taken into account when the rowgroup has no
        // colspec's of its own.
        String spanName = null;
        // Mirrors collectCells: spanname is read only when the cell's group has no colspecs of its
        // own.
        if (rowGroupColSpecs == null) {
            spanName = getNameAttribute(cell, TableAttributeName.SPANNAME);
        }

        // Attributes "spanname", "namest", "nameend", "colname":
        //   - "spanname" defines the cell's start column and column span
        //     through a spanspec.
        //   - "namest" and "nameend" define the cell's start column and
        //     its column span.
        //   - "colname" only defines the cell's start column (and
        //     col span 1).

        int[] indexes = (int[]) cell.removeProperty(COLUMNS_PROPERTY);
        // A hint set by cellElementSetBounds overrides every attribute, because it reflects the
        // edit just made.
        if (indexes != null) {
            index = indexes[0];
            span  = indexes[1];
        } else if (spanName != null) {
            int[] startAndSpan = (int[]) tableBodySpanSpecs.get(spanName);
            if (startAndSpan != null) {
                index = startAndSpan[0];
                span  = startAndSpan[1]; // Positive or zero.
                // A spanspec whose span dropped to 0 was removed from the document; its cells fall
                // back to one column at the old start.
                if (span <= 0) {
                    span = 1;
                }
            } else {
                // Should never occur.
                throw new RuntimeException(
                    "internal error: unknown spanspec '" + spanName+"'");
            }
        } else {
            // nameend is read only together with namest; without namest, colname gives a single
            // column.
            String name1, name2;
            name1 = getNameAttribute(cell, TableAttributeName.NAMEST);
            if (name1 != null) {
                name2 = getNameAttribute(cell, TableAttributeName.NAMEEND);
            } else {
                name1 = getNameAttribute(cell, TableAttributeName.COLNAME);
                name2 = null;
            }

            if (name1 != null) {
                int firstIndex, lastIndex;

                // Names are resolved in the group's own list when it has one, otherwise in the
                // tgroup's list, which is the same choice made when names are written back.
                if (rowGroupColSpecs != null) {
                    firstIndex = rowGroupColSpecs.find(name1);
                    if (name2 != null) {
                        lastIndex = rowGroupColSpecs.find(name2);
                    } else {
                        lastIndex = firstIndex;
                    }
                } else {
                    firstIndex = tableBodyColSpecs.find(name1);
                    if (name2 != null) {
                        lastIndex = tableBodyColSpecs.find(name2);
                    } else {
                        lastIndex = firstIndex;
                    }
                }

                if ((firstIndex < 0) || (lastIndex < 0) ||
                    (lastIndex < firstIndex)) {
                    // Should never occur.
                    throw new RuntimeException(
                        "internal error: invalid namest='" + name1+"', namend='" +
                        name2+"'" + " in cell " + cell);
                }

                index = firstIndex;
                span = (lastIndex-firstIndex+1);
            }
        }

        // A multi-column cell must name its columns. It keeps spanname only if the spanspec still
        // covers exactly the same columns. For example, a spanspec {2,3} and a cell at 2 spanning
        // 3 keep spanname and drop namest/nameend. If the cell now spans 4 columns, spanname is
        // dropped and namest/nameend are written.
        if (span > 1) {
            cell.removeAttribute(TableAttributeName.COLNAME);

            if (spanName != null) {
                int[] startAndSpan = (int[]) tableBodySpanSpecs.get(spanName);

                if ((startAndSpan != null) &&
                    (startAndSpan[0] == index) && (startAndSpan[1] == span)) {
                    cell.removeAttribute(TableAttributeName.NAMEST);
                    cell.removeAttribute(TableAttributeName.NAMEEND);
                } else {
                    // The spanspec no longer matches the columns of the cell:
                    // use namest/nameend instead.
                    cell.removeAttribute(TableAttributeName.SPANNAME);
                    spanName = null;
                }
            }

            if (spanName == null) {
                String start, end;

                if (rowGroupColSpecs != null) {
                    start = rowGroupColSpecs.add(index);
                    end   = rowGroupColSpecs.add(index+span-1);
                } else {
                    start = tableBodyColSpecs.add(index);
                    end   = tableBodyColSpecs.add(index+span-1);
                }

                cell.putAttribute(TableAttributeName.NAMEST, start);
                cell.putAttribute(TableAttributeName.NAMEEND, end);
            }
        } else {
            // A one-column cell never needs spanname or nameend.
            cell.removeAttribute(TableAttributeName.SPANNAME);
            cell.removeAttribute(TableAttributeName.NAMEEND);

            // An explicit column is needed only when the cell does not sit at the next free
            // column. The cell keeps whichever form it used before, namest or colname. For
            // example, next free column 1 and index 3 write the name of column 3, generating "_4"
            // if that column is unnamed.
            if (index > currentIndex) {
                String name;

                if (rowGroupColSpecs != null) {
                    name = rowGroupColSpecs.add(index);
                } else {
                    name = tableBodyColSpecs.add(index);
                }

                if (cell.hasAttribute(TableAttributeName.NAMEST)) {
                    cell.putAttribute(TableAttributeName.NAMEST, name);
                    cell.removeAttribute(TableAttributeName.COLNAME);
                } else {
                    cell.putAttribute(TableAttributeName.COLNAME, name);
                    cell.removeAttribute(TableAttributeName.NAMEST);
                }
            } else {
                // A cell at the next free column is positioned implicitly, so both position
                // attributes are dropped.
                cell.removeAttribute(TableAttributeName.NAMEST);

                cell.removeAttribute(TableAttributeName.COLNAME);
            }
        }

        // Marks the cell's columns as occupied for morerows+1 rows, so later cells in this and
        // following rows skip them.
        helper.addCell(
            cell.getIntAttribute(
                TableAttributeName.MOREROWS, 0, Integer.MAX_VALUE, 0)+1,
            span, index);
    }

    //----------------------------------------------------------------------

    protected boolean hasRowGroupElements() {
        // CALS rows always sit inside thead, tbody or tfoot.
        return true;
    }

    protected boolean isRowGroupElement(Element element) {
        String name = element.getLocalName();
        return "tbody".equals(name) || "thead".equals(name) || "tfoot".equals(name);
    }

    protected boolean isCellElement(Element element) {
        String name = element.getLocalName();
        return "entry".equals(name) || "entrytbl".equals(name);
    }

    /**
     * The element comes from the superclass implementation; afterwards valign and rowsep are
     * copied from the sample row when present.
     */
    protected Element newRowElement(Element sampleRowElement) {
        Element row = newRowElementImpl(sampleRowElement);
        copyAttributes(sampleRowElement, row, NEW_ROW_ATTRIBUTES);
        return row;
    }

    /**
     * Attributes missing on the source are skipped; values present on the source replace any
     * existing values on the target.
     */
    private static final void copyAttributes(
        Element from, Element to, Name[] attrNames)
    {
        String value;
        Name attrName;

        for (int i = 0; i < attrNames.length; ++i) {
            attrName = attrNames[i];
            value = from.getAttribute(attrName);

            if (value != null) {
                to.putAttribute(attrName, value);
            }
        }
    }

    /**
     * entrytbl cells get no copied attributes; only entry cells inherit the NEW_CELL_ATTRIBUTES
     * values.
     */
    protected Element newCellElement(Element sampleCellElement) {
        Element cell = newCellElementImpl(sampleCellElement);

        if ("entry".equals(cell.getLocalName())) {
            copyAttributes(sampleCellElement, cell, NEW_CELL_ATTRIBUTES);
        }

        return cell;
    }

    protected Element newCellElementBasicImpl(Element sampleCellElement) {
        // Assume both sampleCellElement and the new cell element
        // use the same namespace.

        Element cell = new Element(
            Name.get(sampleCellElement.getNamespace(), "entry"));

        // The new entry gets an empty text node as its content.
        cell.appendChild(new Text());
        return cell;
    }

    /**
     * The column and span are not written as attributes here. They are stored 0-based as a
     * property, and processCell gives that property priority over spanname, namest and colname,
     * turning it into attributes.
     */
    protected void cellElementSetBounds(
        Element cellElement, int row, int column, int rowSpan, int span)
    {
        // rowSpan is the number of rows covered: 3 gives morerows="2", and 1 removes the
        // attribute.
        if (rowSpan > 1) {
            cellElement.putAttribute(
                TableAttributeName.MOREROWS, Integer.toString(rowSpan-1));
        } else {
            cellElement.removeAttribute(TableAttributeName.MOREROWS);
        }

        // Read back by applyColumnChanges().
        cellElement.putProperty(COLUMNS_PROPERTY, new int[] {column, span});
    }

    /**
     * Only when the surviving cell is an entry: the children of each slave entry are copied, in
     * order, to the end of the surviving cell. Slave entrytbl cells contribute nothing, and the
     * slaves themselves are not modified here.
     */
    protected void cellElementMerge(
        Element cellElement, Element[] slaveCellElements)
    {
        if ("entry".equals(cellElement.getLocalName())) {
            boolean appendText = false;
            Element peer;

            for (int i = 0; i < slaveCellElements.length; ++i) {
                peer = slaveCellElements[i];
                if ("entry".equals(peer.getLocalName())) {
                    Node child = peer.getFirstChild();

                    while (child != null) {
                        // The next sibling is fetched from the original node before child is
                        // replaced by its copy.
                        Node nextChild = child.getNextSibling();

                        child = child.copy();
                        if (child instanceof Text) {
                            appendText = true;
                        }
                        cellElement.appendChild(child);

                        child = nextChild;
                    }
                }
            }

            if (appendText) {
                // Runs only if a text node was copied, to join adjacent text nodes left by
                // appending content from several cells.
                EditUtil.mergeContiguousText(cellElement);
            }
        }
    }
}
