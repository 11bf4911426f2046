/*
 * Inserts a row before or after the DocBook table row holding the selected cell, or deletes that
 * row, depending on the inherited delete and before flags, while keeping vertically spanning
 * entries consistent. When useHTMLTableCommand is set, the work goes to an xhtml TableRow subclass
 * that also accepts "table" and "informaltable". Otherwise executeCommand builds a RowGroupInfo
 * grid of CellInfo records for the row group. It then adjusts morerows attributes, builds new rows
 * and entries with newRow and newCell, or moves spanning entries down with insertShorterClone. All
 * edits sit between beginBatchEditing and endBatchEditing, so they form one undo step that is
 * described afterwards.
 */
package com.obdelio.xmleditapp.docbook;

import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TableRow
    extends TableCommand
    implements TableAttributeNames
{
    /**
     * Builds the delegate used when useHTMLTableCommand is set; the override makes it treat
     * "informaltable" as a table name as well as "table".
     */
    protected com.obdelio.xmleditapp.xhtml.TableCommand
    createHTMLTableCommand()
    {
        return new com.obdelio.xmleditapp.xhtml.TableRow()
            {
                protected boolean
                isTableName(String tableName)
                {
                    return "table".equals(tableName) ||
                        "informaltable".equals(tableName);
                }
            };
    }

    public TableRow()
    {
        super(true);
    }

    public Object
    executeCommand(Gadget gadget, String commandName, int modifiers, int extra)
    {
        // The delegate does the whole job, so none of the DocBook grid logic below runs.
        if(useHTMLTableCommand)
        {
            return htmlTableCommand.executeCommand(gadget, commandName,
                modifiers, extra);
        }

        DocumentView view = (DocumentView) gadget;
        Document document = view.getDocument();

        // compute fails for a table it cannot lay out as a grid; the user gets a status message
        // and the document is not touched.
        if(!rowGroupInfo.compute(selectedCell))
        {
            CommonDialog.showStatus(Msg.msg("invalidTable"));
            return null;
        }

        // A null cell means the selected entry has no place in the computed grid, so the command
        // is refused the same way.
        CellInfo cell = rowGroupInfo.getCell(selectedCell);
        if(cell == null)
        {
            CommonDialog.showStatus(Msg.msg("invalidTable"));
            return null;
        }

        // Insert/delete row originating from this cell.
        int row = cell.row;

        Element row1 = selectedCell.getParentElement();  // Containing row.
        Element rowGroup = row1.getParentElement();

        String undoDescription;
        Element selection = null;

        if(delete)
        {
            // Refusing to delete the only row keeps at least one row element in the group.
            if(getRowCount(rowGroup) <= 1)
            {
                CommonDialog.showStatus(Msg.msg("cannotDeleteLastRow"));
                return null;
            }

            document.beginBatchEditing();
            undoDescription = Msg.msg("deleteRow");

            int iEnd = rowGroupInfo.cells.size();

            for(int i = 0; i < iEnd; ++i)
            {
                CellInfo cellInfo = (CellInfo) rowGroupInfo.cells.get(i);

                // Only entries that cover the deleted row and span more than one row need
                // adjusting; single-row entries disappear with the row itself.
                if(row >= cellInfo.row &&
                   row < cellInfo.row + cellInfo.rowSpan &&
                   cellInfo.rowSpan > 1)
                {
                    // An entry that starts on the deleted row would vanish with it, so a copy that
                    // is one row shorter moves into the next row.
                    if(row == cellInfo.row)
                    {
                        insertShorterClone(cellInfo, row1,
                            rowGroupInfo.cells);
                    }
                    else
                    {
                        // One row above.
                        int moreRows = cellInfo.rowSpan-2;
                        // The entry starts above the deleted row and loses one row: rowSpan 3
                        // means morerows 2, which becomes 1; with rowSpan 2 the attribute is
                        // removed.
                        if(moreRows > 0)
                        {
                            cellInfo.element.putAttribute(MOREROWS,
                                Integer.toString(moreRows));
                        }
                        else
                        {
                            cellInfo.element.removeAttribute(MOREROWS);
                        }
                    }
                }
            }

            // The row is removed only after the loop, because insertShorterClone finds the
            // following row through row1's next sibling.
            rowGroup.removeChild(row1);
            selection = rowGroup;
        }
        else
        {
            document.beginBatchEditing();

            Element row2 = newRow(row1);
            ArrayList newCells = new ArrayList();
            int iEnd = rowGroupInfo.cells.size();

            if(before)
            {
                undoDescription = Msg.msg("insertRowBefore");

                for(int i = 0; i < iEnd; ++i)
                {
                    CellInfo cellInfo = (CellInfo) rowGroupInfo.cells.get(i);

                    if(row >= cellInfo.row &&
                       row < cellInfo.row + cellInfo.rowSpan)
                    {
                        // Entries starting on the current row get a fresh one-row entry in the new
                        // row, in the same column.
                        if(row == cellInfo.row)   // New cell is needed.
                        {
                            CellInfo newCellInfo = new CellInfo();
                            newCellInfo.element = newCell(cellInfo.element);

                            // Assertion: newCellInfo.startColSpec == null.
                            // Assertion: newCellInfo.endColSpec == null.
                            // Assertion: newCellInfo.spanSpec == null.

                            newCellInfo.column = cellInfo.column;

                            newCells.add(newCellInfo);
                        }
                        else
                        {
                            // An entry starting above the current row stretches over the new row
                            // instead: morerows is set to rowSpan, one more than before, so
                            // rowSpan 2 (morerows 1) becomes morerows 2.
                            cellInfo.element.putAttribute(MOREROWS,
                                Integer.toString(cellInfo.rowSpan));
                        }
                    }
                }

                // New entries are appended in ascending column order, matching the left-to-right
                // order of the grid.
                addCellsSortedByCol(newCells, row2);

                rowGroup.insertChild(row1, row2);
            }
            else
            {
                undoDescription = Msg.msg("insertRowAfter");

                for(int i = 0; i < iEnd; ++i)
                {
                    CellInfo cellInfo = (CellInfo) rowGroupInfo.cells.get(i);

                    if(row >= cellInfo.row &&
                       row < cellInfo.row + cellInfo.rowSpan)
                    {
                        // Entries whose last row is the current one, including every one-row entry
                        // since row == row + 1 - 1, get a new entry below.
                        if(row == cellInfo.row + cellInfo.rowSpan - 1)
                        {
                            CellInfo newCellInfo = new CellInfo();
                            newCellInfo.element = newCell(cellInfo.element);

                            newCellInfo.column = cellInfo.column;

                            // Assertion: newCellInfo.startColSpec == null.
                            // Assertion: newCellInfo.endColSpec == null.
                            // Assertion: newCellInfo.spanSpec == null.

                            newCells.add(newCellInfo);
                        }
                        else
                        {
                            // Entries that continue past the current row are extended by one row
                            // to cover the inserted row.
                            cellInfo.element.putAttribute(MOREROWS,
                                Integer.toString(cellInfo.rowSpan));
                        }
                    }
                }

                addCellsSortedByCol(newCells, row2);

                // Inserting before row1's next sibling places the new row directly after row1.
                rowGroup.insertChild(row1.getNextSibling(), row2);
            }

            selection = row2;
        }

        document.endBatchEditing();

        // The undo step is labelled only after the batch is closed, so the label covers all the
        // edits above.
        view.describeUndo(undoDescription);

        if(selection != null)
        {
            // After a deletion the whole row group is selected; after an insertion the new row is
            // selected and the caret moved into it.
            view.selectNode(selection);
            view.moveDotInto(selection);
        }

        return null;
    }

    // Private.

    private static final int
    getRowCount(Element rowGroup)
    {
        // Counts only element children named "row"; text and other nodes between rows are skipped.
        int count = 0;

        for(Node node = rowGroup.getFirstChild(); node != null;
            node = node.getNextSibling())
        {
            if((node instanceof Element) &&
               ((Element) node).getLocalName().equals("row"))
            {
                ++count;
            }
        }

        return count;
    }

    /**
     * Moves a spanning entry whose first row is being deleted into the next row element, one row
     * shorter, and records it in cellInfos. When no row follows, it returns without adding
     * anything.
     */
    private static final void
    insertShorterClone(CellInfo cellInfo, Element row,
        ArrayList cellInfos)
    {
        Element nextRow = null;

        // Find next row in table.
        for(Node node = row.getNextSibling(); node != null;
            node = node.getNextSibling())
        {
            if((node instanceof Element) &&
               ((Element) node).getLocalName().equals("row"))
            {
                nextRow = (Element) node;
                break;
            }
        }

        if(nextRow == null)
        {
            return;
        }

        // The copy keeps the entry's content and attributes; only morerows is rewritten below.
        Element clone = (Element) cellInfo.element.copy();

        // The copy spans one row less: rowSpan 3 gives morerows 1; rowSpan 2 gives a one-row entry
        // with no morerows.
        int moreRows = cellInfo.rowSpan-2;
        if(moreRows > 0)
        {
            clone.putAttribute(MOREROWS, Integer.toString(moreRows));
        }
        else
        {
            clone.removeAttribute(MOREROWS);
        }

        // The clone's record mirrors the original, shifted down one row and one row shorter, so
        // later lookups in cellInfos see the moved entry.
        CellInfo cloneInfo = new CellInfo();
        cloneInfo.element = clone;
        cloneInfo.row = cellInfo.row+1;
        cloneInfo.column = cellInfo.column;
        cloneInfo.rowSpan = cellInfo.rowSpan-1;
        cloneInfo.columnSpan = cellInfo.columnSpan;
        cloneInfo.startColSpec = cellInfo.startColSpec;
        cloneInfo.endColSpec = cellInfo.endColSpec;
        cloneInfo.spanSpec = cellInfo.spanSpec;

        // Find where to place clone in nextRow.
        CellInfo referenceInfo = null;

        // The clone goes before the first entry or entrytbl in the next row whose grid column lies
        // to the right of the original's column; children with no CellInfo are skipped.
        for(Node node = nextRow.getFirstChild(); node != null;
            node = node.getNextSibling())
        {
            if(!(node instanceof Element))
            {
                continue;
            }

            Element child = (Element) node;
            String localName = child.getLocalName();

            if(localName.equals("entry") ||
                localName.equals("entrytbl"))
            {
                CellInfo info = RowGroupInfo.findCell(cellInfos, child);

                if(info != null && info.column > cellInfo.column)
                {
                    referenceInfo = info;
                    break;
                }
            }
        }

        // No entry lies further right, so the clone becomes the last child and its record goes at
        // the end of the list.
        if(referenceInfo == null)
        {
            nextRow.appendChild(clone);
            cellInfos.add(cloneInfo);
        }
        else
        {
            nextRow.insertChild(referenceInfo.element, clone);

            // The clone's record goes just before the reference's record, mirroring its position
            // among the row's children.
            int index = cellInfos.indexOf(referenceInfo);
            cellInfos.add(index, cloneInfo);
        }
    }

    private Element
    newRow(Element siblingRow)
    {
        // The new row uses the sibling's namespace and copies only its valign and rowsep
        // attributes.
        Element row = new Element(Name.get(siblingRow.getNamespace(),
            "row"));

        String s = siblingRow.getAttribute(VALIGN);  // String valign.
        if(s != null)
        {
            row.putAttribute(VALIGN, s);
        }

        s = siblingRow.getAttribute(ROWSEP);  // Boolean rowsep.
        if(s != null)
        {
            row.putAttribute(ROWSEP, s);
        }

        return row;
    }

    private Element
    newCell(Element siblingCell)
    {
        Element cell = new Element(Name.get(siblingCell.getNamespace(),
            "entry"));

        // Copying colname, namest, nameend and spanname keeps the new entry in the same columns;
        // the other listed attributes carry its formatting.
        for(int i = 0; i < COPIED_ATTRIBUTES.length; ++i)
        {
            Name name = Name.get(COPIED_ATTRIBUTES[i]);
            String value = siblingCell.getAttribute(name);

            if(value != null)
            {
                cell.putAttribute(name, value);
            }
        }

        // The empty text node gives the new entry a child for the caret to move into.
        cell.appendChild(new Text());  // So that cell is non-empty.

        return cell;
    }

    private static final void
    addCellsSortedByCol(ArrayList newCells, Element row)
    {
        // Sorting by column turns records at columns 2 and 0 into the order 0, 2 before they are
        // appended.
        Collections.sort(newCells, cellInfoCompare);

        int iEnd = newCells.size();
        for(int i = 0; i < iEnd; ++i)
        {
            CellInfo cellInfo = (CellInfo) newCells.get(i);
            row.appendChild(cellInfo.element);
        }
    }

    /**
     * Reused across calls; compute rebuilds it from the selected cell each time the command runs.
     */
    private RowGroupInfo rowGroupInfo = new RowGroupInfo();

    private static final class CellInfoCompare implements Comparator
    {
        public int
        compare(Object o1, Object o2)
        {
            // Orders records by ascending grid column.
            return ((CellInfo) o1).column - ((CellInfo) o2).column;
        }
    }

    private static CellInfoCompare cellInfoCompare = new CellInfoCompare();

    /**
     * Attribute names that newCell copies from the neighbouring entry; each is turned into a Name
     * on every call.
     */
    private static String[] COPIED_ATTRIBUTES = {
        "align", "char", "charoff", "colname", "colsep",
        "nameend", "namest", "rotate", "rowsep", "spanname", "valign"
    };
}
