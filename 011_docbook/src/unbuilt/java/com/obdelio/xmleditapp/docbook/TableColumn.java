/*
 * Inserts or deletes a column in the DocBook table that holds the cell found by
 * TableCommand.prepareCommand. If the selection was found to be an HTML cell, the whole job goes
 * to an XHTML column command instead. executeCommand finds the selected cell's CellInfo in the row
 * groups computed by RowGroupInfo. deleteColumn or insertColumn then edit entries, colspecs and
 * spanspecs inside one batch edit, so the change undoes as a unit. Columns are 0-based here and
 * written 1-based into colnum and generated colspec names; deleteColSpec, addColSpec and
 * insertColSpec all track the implicit numbering of colspecs without colnum.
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

public class TableColumn extends TableCommand 
    implements TableAttributeNames
{
    /**
     * Presentation attributes that newEntry copies from a neighbouring entry onto a freshly
     * inserted one; any the neighbour lacks are simply not set.
     */
    private static String[] COPIED_ATTRIBUTES = new String[] {
        "align",
        "char",
        "charoff",
        "colsep",
        "morerows",
        "rotate",
        "rowsep",
        "valign"
    };

    public TableColumn()
    {
        // false makes prepareCommand walk up to an entry ancestor-or-self instead of treating a
        // selected row as its first entry.
        super(false);
    }

    /**
     * Built lazily by prepareCommand when the selection is an HTML table cell; the override makes
     * the XHTML column command accept DocBook's table and informaltable as table elements.
     */
    protected com.obdelio.xmleditapp.xhtml.TableCommand createHTMLTableCommand()
    {
        return new com.obdelio.xmleditapp.xhtml.TableColumn() {
                protected boolean isTableName(String name)
                {
                    return "table".equals(name) || "informaltable".equals(name);
                }
            };
    }

    public Object executeCommand(Gadget gadget, String commandName, 
                                 int x, int y)
    {
        // useHTMLTableCommand was set by prepareCommand, which also prepared htmlTableCommand for
        // this call.
        if (useHTMLTableCommand)
            return htmlTableCommand.executeCommand(gadget, commandName, x, y);

        // A null result means no table group was found for the cell, so only a status message is
        // shown; element 0 of the result is the tgroup or entrytbl all edits apply to.
        Element[] tableGroups = RowGroupInfo.findTableGroup(selectedCell);
        if (tableGroups == null)
        {
            CommonDialog.showStatus(Msg.msg("invalidTable"));
            return null;
        }

        Element tableOrEntrytbl = tableGroups[0];
        RowGroupInfo[] rowGroups = RowGroupInfo.computeAll(tableOrEntrytbl);
        CellInfo cell = null;
    
        // Tries each of the three row-group slots in turn, skipping absent ones, and stops at the
        // first group whose cells include the selected entry; cell.column is its 0-based starting
        // column.
        for (int i = 0 ; i < 3; ++i)
        {
            if (rowGroups[i] != null)
            {
                cell = rowGroups[i].getCell(selectedCell);
                if (cell != null)
                    break;
            }
        }
    
        // before was set by prepareCommand from the command name; the delete path ignores it.
        if (delete)
        {
            deleteColumn((DocumentView) gadget, cell.column, rowGroups, 
                         tableOrEntrytbl);
        }
        else
        {
            insertColumn(before, (DocumentView) gadget, cell.column, rowGroups,
                         tableOrEntrytbl);
        }
        
        return null;
    }
        
    /**
     * Removes 0-based column from every row group, then fixes spanspecs and the container's
     * colspecs, and rewrites cols. For each cell covering the column: a one-column entry is
     * removed unless it is the last entry or entrytbl in its row. A two-column entry becomes one
     * column wide. A wider entry spanned by namest/nameend has whichever end sits on the deleted
     * column moved to the neighbour. Wider entries using a spanspec follow that spanspec's
     * adjustment. No undo label or selection is set unless something changed.
     */
    private void deleteColumn(DocumentView docView,
                              int column, RowGroupInfo[] rowGroups, 
                              Element tableOrEntrytbl)
    {
        Document doc = docView.getDocument();

        // Prefix for generated colspec names: the current time in base 36 plus a dot, so 0-based
        // column 2 yields prefix+"3" through colName. All names made by one command share it.
        String colPrefix = Long.toString(System.currentTimeMillis(), 
                                         Character.MAX_RADIX) + ".";
    
        boolean needStartColSpec = false, needEndColSpec = false;
        RowGroupInfo rowGroup = null;
    
        boolean changed = false;
    
        // Every edit up to endBatchEditing is grouped; this method has no return between the two
        // calls.
        doc.beginBatchEditing();

        for (int g = 0; g < 3; ++g)
        {
            // Per pass, needStartColSpec asks for a new named colspec at column and needEndColSpec
            // one at column-1 in this group. The values left by the last pass also feed the
            // container-level step below.
            needStartColSpec = needEndColSpec = false;
    
            rowGroup = rowGroups[g];
            if (rowGroup == null)
                continue;
    
            // "Nullify" cells.

            int len = rowGroup.cells.size();
            for (int i = 0; i < len; ++i)
            {
                CellInfo cell = (CellInfo) rowGroup.cells.get(i);
                // A cell covers column through column+columnSpan-1, so a cell at 2 with span 3
                // covers 2, 3 and 4; all others are skipped.
                if (column < cell.column || column >= cell.column+cell.columnSpan)
                    continue;

                if (cell.columnSpan > 1)
                {
                    if (cell.columnSpan == 2)
                    {
                        // A cell spanning 2 columns is easy to nullify.

                        cell.element.removeAttribute(SPANNAME);
                        cell.element.removeAttribute(NAMEST);
                        cell.element.removeAttribute(NAMEEND);
                        cell.element.removeAttribute(COLNAME);

                        // When column and expectedColumn differ, dropping every span attribute
                        // leaves nothing that places the entry, so a colname naming a column that
                        // survives the deletion is put back.
                        if (cell.column != cell.expectedColumn)
                        {
                            // The cell needs a COLNAME to stay in place.

                            if (cell.startColSpec.number == column)
                            {
                                // We are deleting the column for cell/START.

                                ColSpecInfo colSpec = rowGroup.getColSpec(column+1);
                                // The colspec now at column+1 moves into position column once the
                                // deleted one is gone, so it becomes the new start and is named on
                                // demand. If there is none, the name is still written and
                                // needStartColSpec has a colspec of that name created at column;
                                // deleting 0-based 2 gives prefix+"3".
                                if (colSpec == null)
                                {
                                    cell.element.putAttribute(
                                        COLNAME, colName(colPrefix, column));
                                    needStartColSpec = true;
                                }
                                else
                                {
                                    if (colSpec.name == null)
                                    {
                                        colSpec.name = colName(colPrefix, column);
                                        colSpec.element.putAttribute(COLNAME, colSpec.name);
                                    }
                                    cell.element.putAttribute(COLNAME, colSpec.name);
                                }
                            }
                            else if (cell.endColSpec.number == column)
                            {
                                // We are deleting the column for cell/END.

                                ColSpecInfo colSpec = rowGroup.getColSpec(column-1);
                                // Mirror case for the end: the colspec at column-1 is untouched by
                                // the deletion and becomes the new end. If it is missing,
                                // needEndColSpec has one created at column-1.
                                if (colSpec == null)
                                {
                                    cell.element.putAttribute(
                                        COLNAME, colName(colPrefix, column-1));
                                    needEndColSpec = true;
                                }
                                else
                                {
                                    if (colSpec.name == null)
                                    {
                                        colSpec.name = colName(colPrefix, column-1);
                                        colSpec.element.putAttribute(COLNAME, colSpec.name);
                                    }
                                    cell.element.putAttribute(COLNAME, colSpec.name);
                                }
                            }
                        }

                        changed = true;
                    }
                    else // cell.columnSpan > 2
                    {
                        // Entries with a spanspec keep their spanname here. Deleting an inner
                        // column of a namest/nameend span needs no edit, as both named ends still
                        // exist.
                        if (cell.spanSpec == null)
                        {
                            // Span given by namest/nameend. Keep it, after
                            // adjusting it.
                            
                            if (cell.startColSpec.number == column)
                            {
                                // We are deleting the column for cell/START.

                                ColSpecInfo colSpec = rowGroup.getColSpec(column+1);
                                if (colSpec == null)
                                {
                                    cell.element.putAttribute(
                                        NAMEST, colName(colPrefix, column));
                                    needStartColSpec = true;
                                }
                                else
                                {
                                    if (colSpec.name == null)
                                    {
                                        colSpec.name = colName(colPrefix, column);
                                        colSpec.element.putAttribute(COLNAME, colSpec.name);
                                    }
                                    cell.element.putAttribute(NAMEST, colSpec.name);
                                }
                                changed = true;
                            }
                            else if (cell.endColSpec.number == column)
                            {
                                // We are deleting the column for cell/END.

                                ColSpecInfo colSpec = rowGroup.getColSpec(column-1);
                                if (colSpec == null)
                                {
                                    cell.element.putAttribute(
                                        NAMEEND, colName(colPrefix, column-1));
                                    needEndColSpec = true;
                                }
                                else
                                {
                                    if (colSpec.name == null)
                                    {
                                        colSpec.name = colName(colPrefix, column-1);
                                        colSpec.element.putAttribute(COLNAME, colSpec.name);
                                    }
                                    cell.element.putAttribute(NAMEEND, colSpec.name);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else // cell.columnSpan == 1
                {
                    // A single-column entry is removed outright only when its parent is a row
                    // holding another entry or entrytbl, so no row is emptied.
                    Element row = cell.element.getParentElement();
                    if (row.getLocalName().equals("row") &&
                        getCellCount(row) > 1)
                    {
                        row.removeChild(cell.element);
                        changed = true;
                    }
                }
            }
    
            // Row groups with their own colspecs are renumbered like the container. Needed
            // start/end colspecs are added after deleteColSpec, so their numbers refer to the
            // layout after the deletion.
            if (rowGroup.rowGroupHasColSpecs)
            {
                if (deleteColSpec(column, rowGroup.rowGroup))
                    changed = true;
    
                if (needStartColSpec)
                {
                    addColSpec(column, rowGroup.rowGroup, colPrefix);
                    changed = true;
                }
    
                if (needEndColSpec)
                {
                    addColSpec(column-1, rowGroup.rowGroup, colPrefix);
                    changed = true;
                }
            }
        }
    
        // rowGroup now holds rowGroups[2], the last slot visited, and its spanSpecList and
        // getColSpec serve the whole table; this block runs only if that slot exists.
        if (rowGroup != null)
        {
            // Remove/adjust spanspecs that refer to the deleted column.

            for (int i = 0; i < rowGroup.spanSpecCount; ++i)
            {
                SpanSpecInfo spanSpec = rowGroup.spanSpecList[i];

                int lo = spanSpec.startColSpec.number;
                int hi = spanSpec.endColSpec.number;

                if (column < lo || column > hi)
                    continue;

                // A spanspec over exactly lo and lo+1 would cover one column after the deletion,
                // so it is removed. Wider ones have their end on the deleted column moved to the
                // neighbour, as for namest/nameend entries; inner deletions need no change.
                if (hi == lo+1)
                {
                    tableOrEntrytbl.removeChild(spanSpec.element);
                    changed = true;
                }
                else if (column == lo)
                {
                    // We are deleting the column for cell/START.

                    ColSpecInfo colSpec = rowGroup.getColSpec(column+1);
                    if (colSpec == null)
                    {
                        spanSpec.element.putAttribute(
                            NAMEST, colName(colPrefix, column));
                        needStartColSpec = true;
                    }
                    else
                    {
                        if (colSpec.name == null)
                        {
                            colSpec.name = colName(colPrefix, column);
                            colSpec.element.putAttribute(COLNAME, colSpec.name);
                        }
                        spanSpec.element.putAttribute(NAMEST, colSpec.name);
                    }
                    changed = true;
                }
                else if (column == hi)
                {
                    // We are deleting the column for cell/END.

                    ColSpecInfo colSpec = rowGroup.getColSpec(column-1);
                    if (colSpec == null)
                    {
                        spanSpec.element.putAttribute(
                            NAMEEND, colName(colPrefix, column-1));
                        needEndColSpec = true;
                    }
                    else
                    {
                        if (colSpec.name == null)
                        {
                            colSpec.name = colName(colPrefix, column-1);
                            colSpec.element.putAttribute(COLNAME, colSpec.name);
                        }
                        spanSpec.element.putAttribute(NAMEEND, colSpec.name);
                    }
                    changed = true;
                }
            }
    
            // Adjust tgroup colspecs.

            if (deleteColSpec(column, tableOrEntrytbl))
                changed = true;
    
            if (needStartColSpec)
            {
                addColSpec(column, tableOrEntrytbl, colPrefix);
                changed = true;
            }
    
            if (needEndColSpec)
            {
                addColSpec(column-1, tableOrEntrytbl, colPrefix);
                changed = true;
            }
        }
    
        // cols is recomputed from the edited table only when something changed, and written only
        // when the count is positive.
        if (changed)
        {
            int cols = RowGroupInfo.getColumnCount(tableOrEntrytbl);
            if (cols > 0)
                tableOrEntrytbl.putAttribute(COLS, Integer.toString(cols));
        }
    
        doc.endBatchEditing();
    
        // After the batch closes, the edit gets its undo label, and the table element is selected
        // with the dot moved into it.
        if (changed)
        {
            docView.describeUndo(Msg.msg("deleteColumn"));
            docView.selectNode(tableOrEntrytbl);
            docView.moveDotInto(tableOrEntrytbl);
        }
    }
    
    /**
     * Counts only entry and entrytbl children of a row, ignoring text and other elements;
     * deleteColumn uses it to keep one cell per row.
     */
    private static final int getCellCount(Element row)
    {
        int count = 0;
        for (Node child = row.getFirstChild(); 
             child != null; child = child.getNextSibling())
        {
            if (child instanceof Element)
            {
                String localName = ((Element) child).getLocalName();
                if (localName.equals("entry") || localName.equals("entrytbl"))
                    ++count;
            }
        }
        return count;
    }

    /**
     * Generated colspec name for a 0-based column written 1-based, e.g. column 0 gives prefix+"1".
     */
    private static final String colName(String colPrefix, int number)
    {
        return colPrefix + (1+number);
    }

    /**
     * Turns a 0-based column into its 1-based colnum value, e.g. 4 gives "5".
     */
    private static final String colNum(int number)
    {
        return Integer.toString(1+number);
    }

    /**
     * Removes the colspec at 0-based column from container and shifts later colspecs one column
     * left, returning whether anything changed. current is the 0-based number the next colspec
     * without colnum would take, one past the previous colspec.
     */
    private static final boolean deleteColSpec(int column, Element container)
    {
        boolean changed = false;

        int current = 0;

        boolean missingColNumAttr = false;

        Node child = container.getFirstChild();
        while (child != null)
        {
            Node next = child.getNextSibling();

            Element colSpec = null;
            int colNum;

            if ((child instanceof Element) &&
                (colSpec = (Element) child).getLocalName().equals("colspec"))
            {
                // Reads colnum, with 1+current (the implicit number of a colspec lacking colnum)
                // as the fallback, then converts it to 0-based.
                colNum = colSpec.getIntAttribute(COLNUM, 1+current, 
                                                 Integer.MAX_VALUE, 1+current);
                --colNum;

                if (colNum == column)
                {
                    container.removeChild(colSpec);
                    changed = true;

                    // Records whether the removed colspec had jumped ahead via colnum. If so, the
                    // next later colspec needs an explicit colnum even if it had none: with
                    // current 1 and a removed colspec at 3, an unnumbered follower at 4 would drop
                    // to 1, so it gets colnum "4".
                    missingColNumAttr = (column != current);
                }
                else if (colNum > column)
                {
                    // Later colspecs with colnum are decremented; unnumbered ones shift by
                    // document order alone. The flag is cleared after use because later unnumbered
                    // colspecs follow the one just written.
                    if (colSpec.hasAttribute(COLNUM) || missingColNumAttr)
                    {
                        missingColNumAttr = false;

                        colSpec.putAttribute(COLNUM, colNum(colNum-1));
                        changed = true;
                    }
                }

                // current advances from the number read, not the one rewritten, so later colspecs
                // are read against the layout before the deletion.
                current = colNum+1;
            }

            child = next;
        }

        return changed;
    }

    /**
     * Inserts a colspec named colName(colPrefix, column) before the first colspec numbered column
     * or higher, renumbering none. colnum is written only when column is not the implicit next
     * number current. With no such colspec it goes after the last colspec, or first in the
     * container if there is none.
     */
    private static final void addColSpec(int column, Element container,
                                         String colPrefix)
    {
        int current = 0;
        boolean added = false;

        Node child = container.getFirstChild();
        while (child != null)
        {
            Node next = child.getNextSibling();

            Element colSpec = null;
            int colNum;
            Element newColSpec = null;

            if ((child instanceof Element) &&
                (colSpec = (Element) child).getLocalName().equals("colspec"))
            {
                colNum = colSpec.getIntAttribute(COLNUM, 1+current, 
                                                 Integer.MAX_VALUE, 1+current);
                --colNum;

                // The break right after the insert ends the walk, so at most one colspec is added
                // here.
                if (colNum >= column && !added)
                {
                    newColSpec = new Element(
                        Name.get(colSpec.getNamespace(), "colspec"));
                    newColSpec.putAttribute(COLNAME, colName(colPrefix, column));
                    if (column != current)
                        newColSpec.putAttribute(COLNUM, colNum(column));
                    container.insertChild(colSpec, newColSpec);
                    added = true;

                    break;
                }

                current = colNum+1;
            }

            child = next;
        }

        // current is now one past the last colspec's number, or 0 when the container has none.
        if (!added)
        {
            Element newColSpec = new Element(
                Name.get(container.getNamespace(), "colspec"));
            newColSpec.putAttribute(COLNAME, colName(colPrefix, column));
            if (column != current)
                newColSpec.putAttribute(COLNUM, colNum(column));

            Element lastColSpec = findLastColSpec(container);
            
            if (lastColSpec == null)
            {
                // tgroup contains no colspecs.
                container.insertChild(container.getFirstChild(), newColSpec);
            }
            else
            {
                container.insertChild(lastColSpec.getNextSibling(), newColSpec);
            }
        }
    }

    /**
     * Returns the last colspec child of container in document order, or null when it has none.
     */
    private static Element findLastColSpec(Element container)
    {
        Element lastColSpec = null;

        Node child = container.getFirstChild();
        while (child != null)
        {
            Node next = child.getNextSibling();

            if ((child instanceof Element) &&
                ((Element) child).getLocalName().equals("colspec"))
            {
                lastColSpec = (Element) child;
            }

            child = next;
        }

        // May be null.
        return lastColSpec;
    }

    /**
     * Adds one entry per row beside the cells touching 0-based column: before a cell starting
     * there, or after a cell ending there when before is false. Cells covering the column inside
     * their span get no new neighbour. Colspecs are then inserted at column (before) or column+1
     * (after), in row groups that have colspecs and, when needed, in the container.
     */
    private void insertColumn(final boolean before, 
                              DocumentView docView,
                              int column, RowGroupInfo[] rowGroups, 
                              Element tableOrEntrytbl)
    {
        Document doc = docView.getDocument();
    
        String colPrefix = Long.toString(System.currentTimeMillis(), 
                                         Character.MAX_RADIX) + ".";
    
        boolean needColSpec = false;
        RowGroupInfo rowGroup = null;
        Element cursorInCell = null;
    
        doc.beginBatchEditing();
    
        for (int g = 0; g < 3; ++g)
        {
            needColSpec = false;
    
            rowGroup = rowGroups[g];
            if (rowGroup != null)
            {
                int len = rowGroup.cells.size();
                for (int i = 0; i < len; ++i)
                {
                    CellInfo cell = (CellInfo) rowGroup.cells.get(i);
    
                    if (column < cell.column || 
                        column >= cell.column+cell.columnSpan)
                    {
                        continue;
                    }

                    // A cell at column that is not at its expectedColumn gets its new neighbour
                    // pinned by a colname naming the new column; needColSpec then asks for a
                    // colspec of that name.
                    if (before)
                    {
                        if (column == cell.column)
                        {
                            String colNameOrNul = null;

                            if (cell.column != cell.expectedColumn)
                            {
                                colNameOrNul = colName(colPrefix, column);
                                needColSpec = true;
                            }

                            Element newCell = newEntry(cell.element, colNameOrNul);

                            cell.element.getParent().insertChild(cell.element,
                                                                 newCell);
                            
                            if (cursorInCell == null)
                                cursorInCell = newCell;
                        }
                    }
                    else // if (!before)
                    {
                        // The after case writes no colname and places the new entry directly after
                        // the cell's element.
                        if (column == cell.column+cell.columnSpan-1)
                        {
                            Element newCell = newEntry(cell.element, null);

                            cell.element.getParent().insertChild(
                                cell.element.getNextSibling(), newCell);

                            if (cursorInCell == null)
                                cursorInCell = newCell;
                        }
                    }
                }
    
                if (rowGroup.rowGroupHasColSpecs)
                {
                    insertColSpec(before ? column : column+1, 
                                  rowGroup.rowGroup, colPrefix);
                }
            }
        }
    
        // As in deleteColumn, rowGroup is rowGroups[2]. needColSpec reflects only that slot's pass
        // and is forced true when its colSpecCount is positive.
        if (rowGroup != null)
        {
            if (!needColSpec && rowGroup.colSpecCount > 0)
                needColSpec = true;
    
            if (needColSpec)
            {
                insertColSpec(before ? column : column+1, tableOrEntrytbl, 
                              colPrefix);
            }
        }
    
        // Unlike deleteColumn, the undo label and selection below are set unconditionally.
        int cols = RowGroupInfo.getColumnCount(tableOrEntrytbl);
        if (cols > 0)
            tableOrEntrytbl.putAttribute(COLS, Integer.toString(cols));
        
        doc.endBatchEditing();
    
        docView.describeUndo(before ? Msg.msg("insertColumnBefore") : 
                             Msg.msg("insertColumnAfter"));
        // cursorInCell is the first entry created, in group and cell order; it stays null if no
        // cell touched the column.
        docView.selectNode(cursorInCell);
        docView.moveDotInto(cursorInCell);
    }
    
    /**
     * Builds an empty entry in the namespace of similar, adding colname only when colNameOrNul is
     * non-null.
     */
    private static final Element newEntry(Element similar, 
                                          String colNameOrNul)
    {
        // The new entry copies the presentation attributes of similar.

        Element entry = new Element(
            Name.get(similar.getNamespace(), "entry"));

        for (int i = 0; i < COPIED_ATTRIBUTES.length; ++i)
        {
            Name name = Name.get(COPIED_ATTRIBUTES[i]);
            String value = similar.getAttribute(name);
            if (value != null)  
                entry.putAttribute(name, value);
        }
            
        if (colNameOrNul != null)
            entry.putAttribute(COLNAME, colNameOrNul);

        // The empty Text child gives the new entry content; insertColumn later moves the dot into
        // this entry.
        entry.appendChild(new Text());

        return entry;
    }

    /**
     * Inserts a colspec for a new 0-based column and shifts later colspecs right. The new one goes
     * before the first colspec numbered column or more; that one and every later one with colnum
     * is incremented, and unnumbered ones shift because the newcomer precedes them. Example:
     * colspecs at 0 (no colnum) and 3 (colnum "4"); inserting at 1 adds one without colnum, since
     * current is 1, and the second becomes "5".
     */
    private static final void insertColSpec(int column, Element container,
                                            String colPrefix)
    {
        int current = 0;
        boolean added = false;

        Node child = container.getFirstChild();
        while (child != null)
        {
            Node next = child.getNextSibling();

            Element colSpec = null;
            int colNum;

            if ((child instanceof Element) &&
                (colSpec = (Element) child).getLocalName().equals("colspec"))
            {
                colNum = colSpec.getIntAttribute(COLNUM, 1+current, 
                                                 Integer.MAX_VALUE, 1+current);
                --colNum;

                if (colNum >= column)
                {
                    if (!added)
                    {
                        Element newColSpec = new Element(
                            Name.get(colSpec.getNamespace(), "colspec"));
                        newColSpec.putAttribute(COLNAME, colName(colPrefix, column));
                        if (column != current)
                            newColSpec.putAttribute(COLNUM, colNum(column));
                        container.insertChild(colSpec, newColSpec);
                        added = true;
                    }

                    // The increment uses colNum as read before insertion, so each explicit colnum
                    // moves up exactly one.
                    if (colSpec.hasAttribute(COLNUM))
                        colSpec.putAttribute(COLNUM, colNum(colNum+1));
                }

                current = colNum+1;
            }

            child = next;
        }

        // No colspec lies at or after column, so the new one goes after the last colspec, or first
        // in the container if none exist.
        if (!added)
        {
            Element newColSpec = new Element(
                Name.get(container.getNamespace(), "colspec"));
            newColSpec.putAttribute(COLNAME, colName(colPrefix, column));
            if (column != current)
                newColSpec.putAttribute(COLNUM, colNum(column));

            Element lastColSpec = findLastColSpec(container);
            if (lastColSpec == null)
            {
                // tgroup contains no colspecs.
                container.insertChild(container.getFirstChild(), newColSpec);
            }
            else
            {
                container.insertChild(lastColSpec.getNextSibling(), newColSpec);
            }
        }
    }
}
