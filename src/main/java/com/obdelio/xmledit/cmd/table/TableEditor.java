/*
 * Edits XML tables as a grid. The subclass's createTableBody builds a TableBody of row groups,
 * rows and cells on first use, and the result is cached. The can* methods answer from editability
 * checks on the body, the row group or the cells. The operations insert, paste, delete, cut, copy
 * and sort rows or columns, and grow or shrink cell spans. Each one finds the selected Cell from
 * any element in the table and checks the grid first. It then changes the DOM between
 * doc.beginEdit and doc.endEdit when the element has a document, and finally drops the cached
 * TableBody so the next call rebuilds it. Subclasses define what a row group and a cell element
 * are, how rows and cells are created, and how cell bounds are written and cells merged. On the
 * clipboard, each cell is wrapped with its grid position and spans: formatCells writes this
 * format, and checkPastable and getPastableCells read it back.
 */
package com.obdelio.xmledit.cmd.table;

import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.Editor;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.ElementTemplates;
import com.obdelio.xmledit.edit.XMLClipboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Base class of table editors: one for each supported table model. 
 */
public abstract class TableEditor
{
    /**
     * Each cell on the clipboard is placed inside one element of this name. checkPastable compares
     * wrapper names with != against this constant, so a wrapper matches only when it carries this
     * same Name object.
     */
    protected static final Name WRAPPER_ELEMENT_NAME =
        Name.get(ClipboardFormat.CLIPBOARD_NAMESPACE, "cell");

    /**
     * These attributes go on each clipboard wrapper and record the copied cell's 0-based grid
     * position and its spans. formatCells writes them, and getPastableCells reads them back and
     * rejects the whole clipboard if any value is missing or out of range.
     */
    protected static final Name START_ROW_ATTRIBUTE_NAME = Name.get("startRow");
    protected static final Name START_COLUMN_ATTRIBUTE_NAME = Name.get("startColumn");
    protected static final Name ROW_SPAN_ATTRIBUTE_NAME = Name.get("rowSpan");
    protected static final Name COLUMN_SPAN_ATTRIBUTE_NAME = Name.get("columnSpan");
    
    /**
     * This is the table body element being edited, and it may be null. When it is null,
     * canEditTableBody returns false and createTableBody is expected to return an empty TableBody.
     */
    protected Element tableBodyElement;
    /**
     * Grid model built lazily by getTableBody. A null value means stale: every operation that
     * changes the document sets it back to null through invalidateTableBody.
     */
    protected TableBody tableBody;    
    /**
     * getTableBody clears this before each rebuild. When it is non-null, invalidTableMsg appends
     * it to the invalid-table message after a colon and a newline.
     */
    protected String invalidTableReason;

    /**
     * Each operation resets this to null on entry and sets it only on failure. After a successful
     * operation it stays null.
     */
    protected String lastError;
    
    protected TableEditor()
    {}
    
    /**
     * Set the table to be edited.
     */
    public void setTableBodyElement(Element tableBodyElement)
    {
        this.tableBodyElement = tableBodyElement;
        // The cached grid belongs to the previous element, so it is dropped and the next
        // getTableBody call rebuilds it from the new one.
        invalidateTableBody();

        this.lastError = null;
    }

    /**
     * Return the table to be edited.
     */
    public Element getTableBodyElement()
    {
        return this.tableBodyElement;
    }

    /**
     * Returned error message from last failed operation.
     */
    public String getLastError()
    {
        return this.lastError;
    }

    /**
     * Get the table's representation which this editor builds.
     *
     * @see TableBody
     */
    public TableBody getTableBody()
    {
        // The grid is rebuilt only when the cache is empty. If createTableBody returns null, the
        // cache stays null, so every later call tries the build again, and getSelectedCell reports
        // the table as invalid.
        if (this.tableBody == null) {
            // Force rebuild.
            this.invalidTableReason = null;
            this.tableBody = createTableBody(this.tableBodyElement);
        }

        return this.tableBody;
    }

    /**
     * @param tableBodyElement tableBodyElement to be displayed. Possibly
     *   null, in which case the resulting TableBody should be empty.
     */
    protected abstract TableBody createTableBody(Element tableBodyElement);
    
    /**
     * Any document changes resulting from editing the table will invalidate
     * the table representation (this.tableBody).
     */
    protected void invalidateTableBody()
    {
        // Call this after every document change: the Cell and Row objects in the old grid hold
        // element references and row or column indices that no longer match the tree.
        this.tableBody = null;
    }
    
    /**
     * @param element Any element belonging to the table.
     */    
    public boolean canInsertColumn(boolean before, Element element)
    {
        // Inserting a column adds or widens a cell in every row, so the whole body must be
        // editable. The element argument is not used here.
        return canEditTableBody();
    }

    protected boolean canEditTableBody()
    {
        // A missing or non-editable body blocks every operation that needs the whole body to be
        // editable.
        if (this.tableBodyElement == null || !this.tableBodyElement.isEditable()) {
            return false;
        }
        
        return canEdit(this.tableBodyElement);    
    }

    /**
     * Recursive check. An element fails if it is read-only. A cell element passes without looking
     * inside it. Any other element passes only if all its element children pass. For example, body
     * > row (read-only) > cell gives false at the row, while a read-only element nested inside a
     * cell does not matter.
     */
    private boolean canEdit(Element element)
    {
        if (element.isReadOnly()) {
            return false;            
        }
        
        // Subelements of a cell are always editable.
        if (isCellElement(element)) {
            // Assuming that if this individual cell element cannot be
            // edited then it means that the whole table cannot be edited.
            return true;
        }
        
        // Only element children are visited. Text and other node types are skipped.
        for (Node i = element.getFirstChild(); i != null; i = i.getNextSibling()) {
            if (i.getType() == Node.Type.ELEMENT) {
                if (!canEdit((Element) i)) {
                    return false;
                }
            }
        }
        
        return true;
    }
    
    /**
     * @param element Any element belonging to the table.
     * @param clipboard Clipboard containing something pastable as a column.
     */
    public boolean canPasteColumn(boolean before, Element element,
                                  String clipboard)
    {
        // checkPastable runs first, so the clipboard text is parsed even when the body turns out
        // not to be editable.
        return
            checkPastable(clipboard) != null
            && canEditTableBody();
    }
    
    /**
     * @param element Any element belonging to the table.
     */
    public boolean canDeleteColumn(Element element)
    {
        return canEditTableBody();
    }
    
    /**
     * @param element Any element belonging to the table.
     */
    public boolean canCutColumn(Element element)
    {
        return canEditTableBody();
    }
    
    /**
     * @param element Any element belonging to the table.
     */
    public boolean canCopyColumn(Element element)
    {
        // Copying only reads the table, so it is allowed even when the body is read-only.
        return true;
    }

    /**
     * @param element Any element belonging to the table.
     */
    public boolean canSortRows(Element element)
    {
        return canEditTableBody();
    }
    
    /**
     * @param element Any element belonging to the table.
     */
    public boolean canInsertRow(boolean before, Element element)
    {
        return canEditRowGroup(element);
    }
    
    /**
     * Row-level operations only need the row group containing the element to be editable, not the
     * whole body. The code walks up the ancestors until it reaches a row group element or the body
     * element itself. If the element lies outside the table, the walk reaches null and the result
     * is false.
     */
    protected boolean canEditRowGroup(Element element)
    {
        Element editableElement = null;

        if (hasRowGroupElements()) {
            // User may have selected a node which is below the row group
            // element (e.g. a header element).
            
            for (Element i = element;
                 i != null; i = i.getParentElement()) {
                // Checking for tableBodyElement stops the walk for rows that sit directly under
                // the body, outside any row group.
                if (isRowGroupElement(i) || i == this.tableBodyElement) {
                    editableElement = i;
                    break;
                }
            }
        } else {
            // When the table model has no row group elements, the rows belong directly to the
            // body, so the body is the element that must be editable.
            editableElement = this.tableBodyElement;
        }
        
        if (editableElement == null || !editableElement.isEditable()) {
            return false;
        }

        return canEdit(editableElement);
    }
    
     /**
     * @param element Any element belonging to the table.
     * @param clipboard Clipboard containing something pastable as a row.
     */
    public boolean canPasteRow(boolean before, Element element,
                               String clipboard)
    {
        // The same clipboard check as for columns, but only the row group of the selected element
        // needs to be editable.
        return
            checkPastable(clipboard) != null
            && canEditRowGroup(element);
    }
    
    /**
     * @param element Any element belonging to the table.
     */
    public boolean canDeleteRow(Element element)
    {
        return canEditRowGroup(element);
    }
    
    /**
     * @param element Any element belonging to the table.
     */
    public boolean canCutRow(Element element)
    {
        return canEditRowGroup(element);
    }
    
    /**
     * @param element Any element belonging to the table.
     */
    public boolean canCopyRow(Element element)
    {
        return true;
    }
    
    /**
     * @param element Any element belonging to the table.
     */
    public boolean canIncrColumnSpan(Element element)
    {
        // Span changes are checked only against the selected element's row group, like row
        // operations.
        return canEditRowGroup(element);
    }
    
    /**
     * @param element Any element belonging to the table.
     */
    public boolean canDecrColumnSpan(Element element)
    {
        return canEditRowGroup(element);
    }

    /**
     * @param element Any element belonging to the table.
     */
    public boolean canIncrRowSpan(Element element)
    {
        return canEditRowGroup(element);
    }
    
    /**
     * @param element Any element belonging to the table.
     */
    public boolean canDecrRowSpan(Element element)
    {
        return canEditRowGroup(element);
    }
    
    /**
     * @param element Any element belonging to the table.
     * @return -1 when unsuccessful.
     */
    public int insertColumn(boolean before, Element element)
    {
        // The return value is the index of the new column. For example, a selected cell starting
        // at column 2 gives 2 when before is true and 3 when it is false.
        this.lastError = null;
        // Returns null and sets lastError when the grid cannot be built or the element is in no
        // cell.
        Cell selectedCell = getSelectedCell(element);

        if (selectedCell == null) {
            return -1;
        }

        Document doc = element.getDocument();
        // Grouping the changes between beginEdit and endEdit makes them one edit. An element that
        // has no document is changed without this bracket.
        if (doc != null) doc.beginEdit();

        doInsertColumn(before, selectedCell);
        
        if (doc != null) doc.endEdit();        
        
        // Update table representation.
        int startColumn = selectedCell.getStartColumn();        
        // startColumn is read from the old Cell object before the cache is dropped. The Cell still
        // describes the grid as it was before the insertion.
        invalidateTableBody();
        
        return before ? startColumn : startColumn + 1;
    }

    /**
     * The method visits every cell covering the selected column. If the new column falls at the
     * cell's edge (its start when inserting before, its last column when inserting after), a new
     * one-column cell with the same rows is placed beside it. Otherwise the cell straddles the
     * insertion point and is widened by one. Example: inserting before column 2, a cell covering
     * columns 1–3 gets span 4, while a cell starting at 2 gets a new neighbour at column 2.
     */
    protected void doInsertColumn(boolean before, Cell selectedCell)
    {
        int selectedColumn = selectedCell.getStartColumn();

        Cell[] cells = getTableBody().getCellsSpanningColumn(selectedColumn);
        
        for (int i = 0; i < cells.length; ++i) {
            Cell cell = cells[i];
            Element peerElement = cell.getPeerElement();
            
            if ((before && cell.getStartColumn() == selectedColumn)
                || (!before && cell.getLastColumn() == selectedColumn)) {
                
                // The new cell takes its start row and row span from the neighbouring cell, so a
                // cell spanning two rows gets a new neighbour that also spans two rows.
                Element cellElement = newCellElement(peerElement);

                cellElementSetBounds(cellElement,
                                     cell.getStartRow(),
                                     before ? selectedColumn : selectedColumn + 1,
                                     cell.getRowSpan(),
                                     1);

                // Putting the new element just before or just after its neighbour, under the same
                // parent, keeps the cells of that row in column order.
                Node nextSibling = before ? peerElement : peerElement.getNextSibling();                
                Element parentElement = (Element) peerElement.getParent();
                parentElement.insertChild(nextSibling, cellElement);
            } else {
                cellElementSetBounds(peerElement,
                                     cell.getStartRow(),
                                     cell.getStartColumn(),
                                     cell.getRowSpan(),                                     
                                     cell.getColumnSpan() + 1);
            }
        }
    }
    
    /**
     * @param element Any element belonging to the table.
     * @param clipboard Clipboard containing something pastable as a column.
     * @return -1 when unsuccessful.
     */    
    public int pasteColumn(boolean before, Element element,
                           String clipboard, ElementEditor elementEditor)
    {
        // Unlike insertColumn, the new cells are copies of the clipboard cells, placed one per
        // matching row.
        this.lastError = null;
        Cell selectedCell = getSelectedCell(element);
        
        if (selectedCell == null) {
            return -1;
        }

        // Get pastable cells, e.g. cells not peered to a table model
        // element.
        Cell[] pastableCells = getPastableCells(clipboard);
        // A null result means the clipboard does not hold the cell wrapper format.
        // canPasteAsColumn then checks that the clipboard's row ranges fit this table.
        if (pastableCells == null || !canPasteAsColumn(pastableCells)) {
            this.lastError = Msg.msg("notAPastableColumn");
            return -1;
        }

        int startColumn = selectedCell.getStartColumn();        
        Cell[] cells = getTableBody().getCellsSpanningColumn(startColumn);
        
        // Selected column should not contain multi-column cells.        
        for (int i = 0; i < cells.length; ++i) {
            Cell cell = cells[i];
            if ((before && cell.getStartColumn() != startColumn)
                || (!before && cell.getLastColumn() != startColumn)) {
                this.lastError = Msg.msg("cannotPasteInMultiColumnCell",
                                         cell.toLabel());
                return -1;
            }
        }
        
        Document doc = element.getDocument();
        if (doc != null) doc.beginEdit();

        // The elements of pastedElements are the inserted copies, in clipboard order.
        Element[] pastedElements = doPasteColumn(before, selectedCell, pastableCells);

        if (doc != null) {
            // Trimming and adding prefix preferences happen before endEdit, so they belong to the
            // same edit as the insertion. Both steps are skipped when there is no document.
            elementEditor.trimPastedNodes(pastedElements);            
            doc.addPrefixPreferences(this.tableBodyElement, false, true);
            
            doc.endEdit();        
        }

        // Update table representation.
        invalidateTableBody();

        // The return value matches insertColumn's: the index the pasted column now occupies.
        return before ? startColumn : startColumn + 1;
    }

    /**
     * The method walks the table rows in the order the row groups return them. Each row whose
     * index equals the startRow of the next unconsumed clipboard cell uses up that cell. So the
     * clipboard cells must be ordered by start row, and each one must start on an existing row. A
     * cell may not start before the previous cell's last row plus one, and the last cell's rows
     * must fit within the row count. An empty clipboard is rejected.
     */
    private boolean canPasteAsColumn(Cell[] pastableCells)
    {
        int n = pastableCells.length;
        if (n == 0) {
            return false;
        }

        int i = 0;
        
        int startRow = pastableCells[i].getStartRow();
        // Starting at 0 puts no limit on the first clipboard cell's start row.
        int lastRowPlusOne = 0;
        
        TableBody tableBody = getTableBody();
        RowGroup[] rowGroups = tableBody.getRowGroups();
        
        for (int j = 0; j < rowGroups.length; ++j) {
            RowGroup rg = rowGroups[j];
            Row[] rows = rg.getRows();
            
            for (int k = 0; k < rows.length; ++k) {
                Row r = rows[k];
                if (r.getIndex() == startRow) {
                    // lastRowPlusOne is the first row after the consumed cell's span. Example: a
                    // cell starting at row 0 with span 2 gives 2, so the next clipboard cell must
                    // start at row 2 or later.
                    lastRowPlusOne = startRow + pastableCells[i].getRowSpan();
                    ++i;
                    if (i == n) {
                        // Returns as soon as the last clipboard cell is consumed. Example: cells
                        // at rows 0 (span 2) and 2 (span 1) in a 3-row table end with
                        // lastRowPlusOne 3 and row count 3, so the paste is accepted.
                        return (i == n
                                && lastRowPlusOne <= tableBody.getRowCount());
                    }
                    
                    startRow = pastableCells[i].getStartRow();                    
                    if (startRow < lastRowPlusOne) {
                        return false;
                    }
                }
            }
        }
        
        // Reached when the rows run out first. If any clipboard cell's start row matched no row, i
        // is still below n and the result is false.
        return i == n && lastRowPlusOne <= tableBody.getRowCount();
    }
    
    /**
     * The method repeats canPasteAsColumn's walk over the rows. Each clipboard cell goes into the
     * row whose index equals its start row, at the target column, one column wide, keeping its own
     * row span. The target column is the selected cell's start column, plus one when pasting after
     * it.
     */
    protected Element[] doPasteColumn(boolean before, Cell selectedCell,
                                      Cell[] pastableCells)
    {
        int startColumn = selectedCell.getStartColumn();
        if (!before) ++startColumn;
        
        int n = pastableCells.length;
        Element[] pastedElements = new Element[n];
        int i = 0;
        
        int startRow = pastableCells[i].getStartRow();
        
        RowGroup[] rowGroups = getTableBody().getRowGroups();        

        for (int j = 0; j < rowGroups.length; ++j) {
            RowGroup rg = rowGroups[j];
            Row[] rows = rg.getRows();

            for (int k = 0; k < rows.length; ++k) {
                Row r = rows[k];
                if (r.getIndex() == startRow) {
                    // Inserts a copy, so the element held by the clipboard Cell is left unchanged.
                    Element newCellElement = (Element) pastableCells[i].getPeerElement().copy();

                    cellElementSetBounds(newCellElement,
                                         startRow,
                                         startColumn,
                                         pastableCells[i].getRowSpan(),
                                         1);

                    // The new cell is inserted in front of the element returned by
                    // getCellElementAfterColumn(startColumn), under the row's own element.
                    Element nextSibling = r.getCellElementAfterColumn(startColumn);
                    Element parentElement = r.getPeerElement();
                    parentElement.insertChild(nextSibling, newCellElement);

                    // The entries follow pastableCells order. An entry stays null only for a
                    // clipboard cell that matched no row, which canPasteAsColumn rules out.
                    pastedElements[i] = newCellElement;

                    ++i;
                    if (i == n) {
                        return pastedElements;
                    }

                    startRow = pastableCells[i].getStartRow();
                }
            }
        }
        
        return pastedElements;
    }    
    
    /**
     * @param element Any element belonging to the table.     
     * @return -1 when unsuccessful.
     */
    public int deleteColumn(Element element)
    {
        this.lastError = null;
        Cell selectedCell = getSelectedCell(element);

        if (selectedCell == null) {
            return -1;
        }

        int selectedColumn = selectedCell.getStartColumn();

        Cell[] cells = getTableBody().getCellsSpanningColumn(selectedColumn);
        
        // Selected column should not make any of the rows it spans empty
        // (because an empty row often doesn't make sense).
        for (int i = 0; i < cells.length; ++i) {
            Cell cell = cells[i];
            if (cell.getColumnSpan() == 1 && cell.getRow().getCells().length == 1) {
                this.lastError = Msg.msg("wouldMakeRowEmpty");
                return -1;
            }
        }
        
        Document doc = element.getDocument();
        if (doc != null) doc.beginEdit();

        doDeleteColumn(selectedCell, cells);

        if (doc != null) doc.endEdit();        

        // Update table representation.
        invalidateTableBody();

        // Returns the index of the deleted column, read from the grid as it was before the
        // deletion.
        return selectedColumn;
    }

    /**
     * Every cell covering the column either loses one column of span or, if it is one column wide,
     * is removed from its parent. Example: for a cell covering columns 1–3, deleting column 2
     * keeps start 1 and sets span 2.
     */
    protected void doDeleteColumn(Cell selectedCell, Cell[] cells)
    {
        int selectedColumn = selectedCell.getStartColumn();
        
        for (int i = 0; i < cells.length; ++i) {
            Cell cell = cells[i];
            Element peerElement = cell.getPeerElement();

            int columnSpan = cell.getColumnSpan();
            if (columnSpan > 1) {
                int startColumn = cell.getStartColumn();
                        
                cellElementSetBounds(peerElement,
                                     cell.getStartRow(),
                                     startColumn,
                                     cell.getRowSpan(),
                                     columnSpan - 1);
            } else {
                Element parentElement = (Element) peerElement.getParent();
                parentElement.removeChild(peerElement);
            }
        }
    }
    
    /**
     * @param element Any element belonging to the table.          
     * @return -1 when unsuccessful.
     */
    public int cutColumn(Element element, StringBuilder sbuf)
    {
        // Copying happens first, so the clipboard text is built from the unchanged table. If
        // deleteColumn then fails, sbuf still holds the copied text and the result is -1.
        if (copyColumn(element, sbuf) < 0) {
            // this.lastError set here.
            return -1;
        }
        
        return deleteColumn(element);
    }
    
    /**
     * @param element Any element belonging to the table.     
     * @return -1 when unsuccessful.
     */
    public int copyColumn(Element element, StringBuilder sbuf)
    {
        this.lastError = null;
        Cell selectedCell = getSelectedCell(element);

        if (selectedCell == null) {
            return -1;
        }

        // Every cell covering the selected column is formatted, including cells several columns
        // wide, with their original spans.
        int selectedColumn = selectedCell.getStartColumn();
        
        Cell[] cells = getTableBody().getCellsSpanningColumn(selectedColumn);

        String clipboard = formatCells(cells);
        sbuf.append(clipboard);

        // Only reads the table: no edit bracket is opened and the cache is left in place.
        return selectedColumn;
    }
    
    /**
     * Uses plain String.compareTo, which orders by UTF-16 code units. So uppercase letters come
     * before lowercase ones: "B" sorts before "a".
     */
    public static final class LexicographicComparator implements Comparator<String> {
        @Override
        public int compare(String s1, String s2) {
            return s1.compareTo(s2);
        }
    }
    
    /**
     * For convenience. A thread-safe singleton.
     */
    public static final LexicographicComparator LEXICOGRAPHIC_COMPARATOR =
        new LexicographicComparator();
    
    /**
     * @param element Any element belonging to the table.             
     * @return TRUE when rows have been reordered, null when they were
     *   already sorted, FALSE when unsuccessful.
     */
    public Boolean sortRows(Element element, Comparator<String> comparator,
                            boolean decr)
    {
        this.lastError = null;
        Cell selectedCell = getSelectedCell(element);

        if (selectedCell == null) {
            return Boolean.FALSE;
        }

        // Body rows should not contain multi-row cells.
        for (RowGroup rg : getTableBody().getRowGroups()) {
            // Sort body rows only.
            Element rowGroupElement = rg.getPeerElement();

            if (rowGroupElement == null
                     || getRowGroupRole(rowGroupElement) == Role.BODY) {
                Row[] rows = rg.getRows();
            
                for (int i = 0, rown = rows.length; i < rown; ++i) {
                    Cell[] cells = rows[i].getCells();
                
                    for (int j = 0; j < cells.length; ++j) {
                        Cell cell = cells[j];
                        if (cell.getRowSpan() > 1) {
                            this.lastError = Msg.msg("multiRowCell", cell.toLabel());
                            return Boolean.FALSE;
                        }
                    }
                }
            }
        }
        
        Document doc = element.getDocument();
        boolean modified;
        
        if (doc != null) doc.beginEdit();

        // The boolean return tells whether any row element was moved.
        modified = doSortRows(selectedCell, comparator, decr);

        if (doc != null) doc.endEdit();        
        
        // Update table representation.
        if (modified) {
            invalidateTableBody();
            return Boolean.TRUE;
        }
        
        // Returns null when every group was already in order. The document is untouched, so the
        // cached grid stays valid.
        return null;
    }

    /**
     * Each row group is sorted on its own, so rows never move from one group to another. Groups
     * whose role is not BODY are left out.
     */
    protected boolean doSortRows(Cell selectedCell, Comparator<String> comparator,
        boolean decr)
    {
        int selectedColumn = selectedCell.getStartColumn();
        boolean anyModification = false;

        for (RowGroup rg : getTableBody().getRowGroups()) {
            Element rowGroupElement = rg.getPeerElement();

            // Sort body rows only.
            if (rowGroupElement == null
                     || getRowGroupRole(rowGroupElement) == Role.BODY) {
                boolean modified = doSortRows(rg, selectedColumn,
                                              comparator, decr);
                if (modified) anyModification = true;
            }
        }

        return anyModification;
    }
    
    /**
     * Snapshot of one row taken before sorting: its element, its role, its original position in
     * the group, and its key. The key stays null for rows that are not body rows.
     */
    protected static final class SortedRow {
        public final Element row;
        public final Role role;
        public final int rowIndex;
        public final String sortKey;

        public SortedRow(Element row, Role role, int rowIndex, String sortKey) {
            this.row = row;
            this.role = role;        
            this.rowIndex = rowIndex;
            this.sortKey = sortKey;
        }
    }

    /**
     * Orders header rows first and footer rows last, each kept in their original order by
     * rowIndex. Body rows are ordered by the delegate comparator on their keys. For example, the
     * roles H, B("b"), B("a"), F sort to H, B("a"), B("b"), F.
     */
    protected static final class SortedRowComparator implements Comparator<SortedRow> {        
        public final Comparator<String> delegate;
        public final boolean decreasing;

        public SortedRowComparator(Comparator<String> delegate, boolean decreasing) {
            this.delegate = delegate;
            this.decreasing = decreasing;
        }

        @Override
        public int compare(SortedRow sr1, SortedRow sr2) {
            switch (sr1.role) {
            case HEADER:
                switch (sr2.role) {
                case HEADER:
                    // Subtracting indices cannot overflow here because row positions are small
                    // non-negative ints.
                    return sr1.rowIndex - sr2.rowIndex;
                default:
                    return -1;
                }
            case FOOTER:
                switch (sr2.role) {
                case FOOTER:
                    return sr1.rowIndex - sr2.rowIndex;
                default:
                    return 1;
                }
            default:
                switch (sr2.role) {
                case HEADER:
                    return 1;
                case FOOTER:
                    return -1;
                default:
                    String key1 = sr1.sortKey;
                    String key2 = sr2.sortKey;
                    
                    // Swapping the keys rather than negating the result reverses the order even
                    // when the delegate returns Integer.MIN_VALUE.
                    if (this.decreasing) {
                        String tmp = key1;
                        key1 = key2;
                        key2 = tmp;
                    }

                    return this.delegate.compare(key1, key2);
                }
            }
        }
    }
                                                    
    /**
     * Each row is keyed by the description of its cell at the selected column. The snapshots are
     * sorted with a stable sort (Arrays.sort on objects keeps equal keys in their original order).
     * A row element is replaced only at positions where the sorted order differs from the
     * original.
     */
    protected boolean doSortRows(RowGroup rg, int selectedColumn,
        Comparator<String> comparator, boolean decr)
    {
        Row[] rows = rg.getRows();
        int n = rows.length;
        // A group with zero or one row cannot be out of order.
        if (n <= 1) {
            return false;
        }
        
        SortedRow[] sortedRows = new SortedRow[n];

        for (int i = 0; i < n; ++i) {
            Row row = rows[i];
            Element rowElement = row.getPeerElement();

            Role role = getRowRole(rowElement);
            String sortKey = null;            

            if (role == Role.BODY) {
                // When this call returns no element or the element has no description, the key
                // becomes "". An empty key sorts before any non-empty key with the lexicographic
                // comparator.
                Element cellElement = row.getCellElementAfterColumn(selectedColumn);
                if (cellElement != null) {
                    sortKey = cellElement.getDescription(Integer.MAX_VALUE);
                }
                
                if (sortKey == null) {
                    sortKey = "";
                }                
            }
            
            sortedRows[i] = new SortedRow(rowElement, role, i, sortKey);
        }

        Arrays.sort(sortedRows, new SortedRowComparator(comparator, decr));

        // If every snapshot stayed at its own index, the group was already sorted, nothing is
        // changed and false is returned.
        boolean anyViolation = false;

        for (int i = 0; i < n; ++i) {
            if (sortedRows[i].rowIndex != i) {                
                anyViolation = true;
                break;                
            }
        }

        if (anyViolation) {
            Element rowGroupElement = rg.getRowGroupElement();
            
            // Each position whose row changed gets a copy of the row that belongs there. Example:
            // rows A, B, C sorted to C, A, B give positions 0, 1, 2 copies of C, A and B. rows[i]
            // still points at the element originally at position i, which is still in the tree
            // until it is replaced here.
            for (int i = 0; i < n; ++i) {
                SortedRow row = sortedRows[i];
                
                if (row.rowIndex != i) {
                    Element oldRowElement = rows[i].getPeerElement();

                    // row.row already belongs to some parent element.
                    // So get a copy.
                    Element newRowElement = (Element) row.row.copy();

                    rowGroupElement.replaceChild(oldRowElement, newRowElement);
                }
            }
        }
        
        return anyViolation;
    }
    
    /**
     * @param element Any element belonging to the table.             
     * @return -1 when unsuccessful.
     */
    public int insertRow(boolean before, Element element)
    {
        this.lastError = null;        
        // Unlike getSelectedCell, this lookup also accepts a row element and then uses that row's
        // first cell.
        Cell selectedCell = getSelectedCellForRowOp(element);

        if (selectedCell == null) {
            return -1;
        }

        Document doc = element.getDocument();
        if (doc != null) doc.beginEdit();

        doInsertRow(before, selectedCell);
        
        if (doc != null) doc.endEdit();        
        
        // Update table representation.
        int startRow = selectedCell.getStartRow();        
        invalidateTableBody();
        
        // Returns the index of the new row, taken from the grid as it was before the change.
        return before ? startRow : startRow + 1;
    }
    
    /**
     * The method visits every cell covering the selected row. A cell whose edge is on the
     * insertion side adds a one-row cell with the same columns to the new row. Any other cell
     * straddles the new row and grows by one row. Example: when inserting before row 1, a cell
     * covering rows 0–1 gets row span 3 and adds nothing to the new row.
     */
    protected void doInsertRow(boolean before, Cell selectedCell)
    {
        int selectedRow = selectedCell.getStartRow();

        Cell[] cells = getTableBody().getCellsSpanningRow(selectedRow);

        Row row = selectedCell.getRow();        
        Element rowElement = row.getPeerElement();
        // The subclass creates the new row empty, as a sibling of the selected row.
        Element newRowElement = newRowElement(rowElement);

        for (int i = 0; i < cells.length; ++i) {
            Cell cell = cells[i];
            Element peerElement = cell.getPeerElement();
            
            if ((before && cell.getStartRow() == selectedRow)
                || (!before && cell.getLastRow() == selectedRow)) {
                
                Element cellElement = newCellElement(peerElement);

                cellElementSetBounds(cellElement,
                                     before ? selectedRow : selectedRow + 1,
                                     cell.getStartColumn(),
                                     1,
                                     cell.getColumnSpan());

                // Column order is unchanged => simply append cell element.
                newRowElement.appendChild(cellElement);
            } else {
                cellElementSetBounds(peerElement,
                                     cell.getStartRow(),
                                     cell.getStartColumn(),
                                     cell.getRowSpan() + 1,
                                     cell.getColumnSpan());
            }
        }

        // The new row goes directly before or after the selected row's element, under the same
        // parent.
        Node nextSibling = before ? rowElement : rowElement.getNextSibling();        
        Element parentElement = (Element) rowElement.getParent();
        parentElement.insertChild(nextSibling, newRowElement);
    }
    
    /**
     * @param element Any element belonging to the table.
     * @param clipboard Clipboard containing something pastable as a row.
     * @return -1 when unsuccessful.
     */
    public int pasteRow(boolean before, Element element, String clipboard,                                 
                        ElementEditor elementEditor)
    {
        this.lastError = null;
        // Row operations accept a selected row element as well as a cell inside it.
        Cell selectedCell = getSelectedCellForRowOp(element);
        
        if (selectedCell == null) {
            return -1;
        }

        // Get pastable cells, e.g. cells not peered to a table model element.
        Cell[] pastableCells = getPastableCells(clipboard);        
        // canPasteAsRow checks that the clipboard cells lie left to right without overlapping and
        // fit within the table's width.
        if (pastableCells == null || !canPasteAsRow(pastableCells)) {
            this.lastError = Msg.msg("notAPastableRow");
            return -1;
        }

        int startRow = selectedCell.getStartRow();
        Cell[] cells = getTableBody().getCellsSpanningRow(startRow);
        
        // Selected row should not contain multi-row cells.        
        for (int i = 0; i < cells.length; ++i) {
            Cell cell = cells[i];
            if ((before && cell.getStartRow() != startRow)
                || (!before && cell.getLastRow() != startRow)) {
                this.lastError = Msg.msg("cannotPasteInMultiRowCell",
                                         cell.toLabel());
                return -1;
            }
        }
        
        Document doc = element.getDocument();
        if (doc != null) doc.beginEdit();

        Element[] pastedElements = doPasteRow(before, selectedCell, pastableCells);
        
        if (doc != null) {
            elementEditor.trimPastedNodes(pastedElements);
            doc.addPrefixPreferences(this.tableBodyElement, false, true);
            
            doc.endEdit();
        }

        // Update table representation. 
        invalidateTableBody();

        return before ? startRow : startRow + 1;
    }

    /**
     * The clipboard cells must be ordered by start column and must not overlap. Gaps between them
     * are allowed. There must be at least one cell, and the last one must end within the column
     * count. Example: cells at column 0 (span 2) and column 2 (span 1) in a 4-column table leave
     * nextStartColumn at 3, so the paste is accepted. An empty array leaves it at 0 and is
     * rejected.
     */
    private boolean canPasteAsRow(Cell[] pastableCells)
    {                    
        int nextStartColumn = 0;
        
        for (int i = 0; i < pastableCells.length; ++i) {
            Cell cell = pastableCells[i];
          
            if (cell.getStartColumn() < nextStartColumn) {
                return false;
            }
            
            nextStartColumn = cell.getLastColumn() + 1;
        }

        return (nextStartColumn > 0
                && nextStartColumn <= getTableBody().getColumnCount());
    }
    
    /**
     * The new row holds copies of the clipboard cells with their original start columns and column
     * spans. Their row span is set to 1 and their row becomes the selected row's index, plus one
     * when pasting after it.
     */
    protected Element[] doPasteRow(boolean before, Cell selectedCell,                                  
                                   Cell[] pastableCells)
    {
        Row selectedRow = selectedCell.getRow();
        Element selectedRowElement = selectedRow.getPeerElement();
        Element newRowElement = newRowElement(selectedRowElement);
        
        int currentRow = selectedRow.getIndex();
        if (!before) ++currentRow;                
        
        Element[] pastedElements = new Element[pastableCells.length];
        
        for (int i = 0; i < pastableCells.length; ++i) {
            Cell cell = pastableCells[i];
             
            Element newCellElement = (Element) cell.getPeerElement().copy();
            
            cellElementSetBounds(newCellElement,                                         
                                 currentRow,
                                 cell.getStartColumn(),
                                 1,
                                 cell.getColumnSpan());
            
            newRowElement.appendChild(newCellElement);
            pastedElements[i] = newCellElement;
        }

        // The new row goes directly before or after the selected row's element.
        Node nextSibling = before ?
            selectedRowElement : selectedRowElement.getNextSibling();
        Element parentElement = (Element) selectedRowElement.getParent();
        parentElement.insertChild(nextSibling, newRowElement);

        return pastedElements;
    }
    
    /**
     * @param element Any element belonging to the table.               
     * @return -1 when unsuccessful.
     */
    public int deleteRow(Element element)
    {
        this.lastError = null;
        Cell selectedCell = getSelectedCellForRowOp(element);

        if (selectedCell == null) {
            return -1;
        }

        Row selectedRow = selectedCell.getRow();
        
        // Deleting a group's only row would leave the group empty, so this is refused.
        if (selectedRow.getRowGroup().getRows().length == 1) {
            this.lastError = Msg.msg("wouldMakeRowGroupEmpty");
            return -1;
        }

        Document doc = element.getDocument();
        if (doc != null) doc.beginEdit();

        doDeleteRow(selectedCell);
        
        if (doc != null) doc.endEdit();        

        // Update table representation.
        int selectedRowIndex = selectedCell.getStartRow();
        invalidateTableBody();

        // Returns the index of the deleted row, read from the grid as it was before the deletion.
        return selectedRowIndex;        
    }

    /**
     * Cells covering the deleted row are handled by where they start. A cell spanning several rows
     * that starts on the deleted row is copied into the next row of the group, with a shorter
     * span, if that row is within its span. A cell that starts above the deleted row loses one row
     * of span. Cells only one row high vanish with the row element.
     */
    protected void doDeleteRow(Cell selectedCell)
    {
        int selectedRow = selectedCell.getStartRow();
        Cell[] cells = getTableBody().getCellsSpanningRow(selectedRow);
        
        Row row = selectedCell.getRow();
        RowGroup rowGroup = row.getRowGroup();
        
        Row nextRow = rowGroup.getFollowingRow(row);
        int nextRowIndex = -1;
        Element nextRowElement = null;
        
        if (nextRow != null) {
            nextRowIndex = nextRow.getIndex();
            nextRowElement = nextRow.getPeerElement();
        }            
        
        for (int i = 0; i < cells.length; ++i) {
            Cell cell = cells[i];
            Element peerElement = cell.getPeerElement();

            int rowSpan = cell.getRowSpan(); 
            if (rowSpan > 1) {
                if (cell.getStartRow() == selectedRow) {
                    // Example: a cell covering rows 2–4 (span 3) on deleted row 2, with the next
                    // row at index 3, becomes a copy starting at row 3 with span 3 - (3 - 2) = 2,
                    // covering rows 3–4.
                    if (nextRow != null && nextRowIndex < selectedRow + rowSpan) {
                        // The copy comes from copyCellElement, which subclasses may override. By
                        // default it is a plain copy.
                        Element copy = copyCellElement(peerElement);                        
                        
                        cellElementSetBounds(copy,
                                             nextRowIndex,
                                             cell.getStartColumn(),
                                             rowSpan - (nextRowIndex - selectedRow),
                                             cell.getColumnSpan());
                        
                        // Column order of nextRow unchanged.
                        Element nextSibling = nextRow.getCellElementAfterColumn(
                                                    cell.getStartColumn()
                                                    + cell.getColumnSpan());
                        nextRowElement.insertChild(nextSibling, copy);
                    }
                } else {                   
                    cellElementSetBounds(peerElement,
                                         cell.getStartRow(),
                                         cell.getStartColumn(),
                                         rowSpan - 1,
                                         cell.getColumnSpan());
                }
            }
        }
        
        // The row element is removed last, once the cells that needed the old grid have been
        // handled.
        Element rowElement = row.getPeerElement();
        Element parentElement = (Element) rowElement.getParent();
        parentElement.removeChild(rowElement);
    }

    /**
     * @param element Any element belonging to the table.               
     * @return -1 when unsuccessful.
     */
    public int cutRow(Element element, StringBuilder sbuf)
    {
        // The row is copied before it is deleted, so the clipboard text reflects the table before
        // the cut. If the delete fails, sbuf still holds that text.
        if (copyRow(element, sbuf) < 0) {
            // this.lastError set here.
            return -1;
        }
        
        return deleteRow(element);
    }
    
    /**
     * @param element Any element belonging to the table.                 
     * @return -1 when unsuccessful.
     */
    public int copyRow(Element element, StringBuilder sbuf)
    {
        this.lastError = null;
        Cell selectedCell = getSelectedCellForRowOp(element);

        if (selectedCell == null) {
            return -1;
        }

        int selectedRow = selectedCell.getStartRow();
        
        // Every cell covering the row is formatted with its full spans, including cells that start
        // in earlier rows.
        Cell[] cells = getTableBody().getCellsSpanningRow(selectedRow);

        String clipboard = formatCells(cells);
        sbuf.append(clipboard);
        
        return selectedRow;        
    }
    
    /**
     * @param element Any element belonging to the table.
     * @return New {startRow, startColumn} of selected cell. Null when
     *   unsuccessful.
     */
    public int[] incrColumnSpan(Element element)
    {
        this.lastError = null;        
        Cell selectedCell = getSelectedCell(element);

        if (selectedCell == null) {
            return null;
        }

        // This is the column just to the right of the selected cell. Example: in a 5-column table,
        // a cell whose last column is 4 gives 5, which is at least the column count, so the cell
        // is at the right edge.
        int selectedColumnPlusSpan = selectedCell.getLastColumn() + 1;
        TableBody tableBody = getTableBody();

        if (selectedColumnPlusSpan >= tableBody.getColumnCount()) {
            this.lastError = Msg.msg("cellAtRightEdgeOfTable");
            return null;
        }

        // These are the cells of the neighbouring column that the selected cell would take over.
        Cell[] spannedCells = tableBody.getCellsAtColumn(selectedColumnPlusSpan);

        // Cells of the column at the right should not extend beyond the rows
        // spanned by the selected cell.
        int startRow = selectedCell.getStartRow();
        int lastRow = selectedCell.getLastRow();
        
        // Cells whose rows do not overlap the selected cell's rows are skipped. An overlapping
        // cell must lie entirely within those rows, and it must not be a one-column cell that is
        // alone in its row. Example: a selected cell covering rows 1–2 is blocked by a
        // neighbouring cell covering rows 2–3.
        for (int i = 0; i < spannedCells.length; ++i) {
            Cell cell = spannedCells[i];
            
            int cellStartRow = cell.getStartRow();
            int cellLastRow = cell.getLastRow();
            
            // Intersection of [startRow:lastRow] and [cellStartRow:cellLastRow]
            // is non-empty.
            
            if ((cellStartRow >= startRow && cellStartRow <= lastRow) ||
                (cellLastRow >= startRow && cellLastRow <= lastRow) ||
                (startRow >= cellStartRow && lastRow <= cellLastRow)) {
                // OK
            } else {
                continue;
            }
            
            if (cellStartRow < startRow || cellLastRow > lastRow) {
                this.lastError = Msg.msg("multiRowCellAtRight", cell.toLabel());
                return null;
            }
            
            if (cell.getColumnSpan() == 1 && cell.getRow().getCells().length == 1) {
                this.lastError = Msg.msg("wouldMakeRowEmpty");
                return null;
            }
        }

        Document doc = element.getDocument();
        if (doc != null) doc.beginEdit();

        doIncrColumnSpan(selectedCell, spannedCells);
        
        if (doc != null) doc.endEdit();

        // Update table representation.
        invalidateTableBody();
        
        // The selected cell keeps its start row and start column, so its old values are also its
        // new position.
        int[] cellRef = new int[] {
            selectedCell.getStartRow(),
            selectedCell.getStartColumn()
        };
        
        return cellRef;
    }

    /**
     * Each neighbouring cell inside the selected cell's rows is handled by width. A cell wider
     * than one column gives up its first column and moves one column right. A one-column cell is
     * removed from its row. The selected cell then grows by one column, and the removed elements,
     * now detached, are passed to cellElementMerge with the selected cell's element.
     */
    protected void doIncrColumnSpan(Cell selectedCell,
                                    Cell[] spannedCells)
    {
        ArrayList<Element> peerElements = new ArrayList<Element>();

        int startRow = selectedCell.getStartRow();
        int lastRow = selectedCell.getLastRow();
        
        for (int i = 0; i < spannedCells.length; ++i) {
            Cell cell = spannedCells[i];

            int cellStartRow = cell.getStartRow();
            int cellLastRow = cell.getLastRow();
            
            // Cells outside the selected cell's rows do not overlap it. incrColumnSpan has already
            // ruled out partial overlaps, so this skips only those.
            if (!(cellStartRow >= startRow && cellLastRow <= lastRow)) {
                continue;
            }
            
            Element peerElement = cell.getPeerElement();
            
            int columnSpan = cell.getColumnSpan();
            if (columnSpan > 1) {
                int startColumn = cell.getStartColumn();
                        
                // Example: a neighbour covering columns 3–4 becomes start 4 with span 1, freeing
                // column 3 for the widened selected cell.
                cellElementSetBounds(peerElement,
                                     cell.getStartRow(),
                                     startColumn + 1,
                                     cell.getRowSpan(),
                                     columnSpan - 1);
            } else {
                Element parentElement = (Element) peerElement.getParent();
                parentElement.removeChild(peerElement);
                peerElements.add(peerElement);
            }                        
        }

        Element selectedCellElement = selectedCell.getPeerElement();
        cellElementSetBounds(selectedCellElement,
                             startRow,
                             selectedCell.getStartColumn(),
                             selectedCell.getRowSpan(),
                             selectedCell.getColumnSpan() + 1);

        if (peerElements.size() > 0) {
            Element[] otherPeers = new Element[peerElements.size()];
            peerElements.toArray(otherPeers);
            
            cellElementMerge(selectedCellElement, otherPeers);
        }
    }
    
    /**
     * Decrement column span of selected cell.
     *
     * @param element Any element belonging to the table.
     * @return New {startRow, startColumn} of selected cell. Null when
     *   unsuccessful.
     */
    public int[] decrColumnSpan(Element element)
    {
        this.lastError = null;                        
        Cell selectedCell = getSelectedCell(element);

        if (selectedCell == null) {
            return null;
        }

        // A cell one column wide has nothing to give up.
        if (selectedCell.getColumnSpan() == 1) {
            this.lastError = Msg.msg("singleColumnCell");
            return null;
        }
        
        Document doc = element.getDocument();
        if (doc != null) doc.beginEdit();

        doDecrColumnSpan(selectedCell);
        
        if (doc != null) doc.endEdit();

        int[] cellRef = new int[] {
            selectedCell.getStartRow(),
            selectedCell.getStartColumn()
        };
        
        // Update table representation.
        invalidateTableBody();
        
        return cellRef;
    }

    /**
     * Splits off the cell's last column into a new one-column cell covering the same rows, then
     * narrows the original by one. Example: a cell covering columns 2–4 becomes columns 2–3 plus a
     * new cell at column 4. Every value comes from the old Cell object, so the order of the two
     * bound updates does not affect their values.
     */
    protected void doDecrColumnSpan(Cell cell)
    {
        Element peerElement = cell.getPeerElement();
        Element newCellElement = newCellElement(peerElement);        
        
        cellElementSetBounds(newCellElement,
                             cell.getStartRow(),
                             cell.getLastColumn(),
                             cell.getRowSpan(),
                             1);
        // Column order is unchanged => simply insert new cell after peerElement.
        Node nextSibling = peerElement.getNextSibling();
        Element parentElement = (Element) peerElement.getParent();
        parentElement.insertChild(nextSibling, newCellElement);

        cellElementSetBounds(peerElement,
                             cell.getStartRow(),
                             cell.getStartColumn(),
                             cell.getRowSpan(),
                             cell.getColumnSpan() - 1);
    }
    
    /**
     * Increment row span of selected cell.
     *
     * @param element Any element belonging to the table.     
     * @return New {startRow, startColumn} of selected cell. Null when
     *   unsuccessful.
     */
    public int[] incrRowSpan(Element element)
    {
        this.lastError = null;        
        Cell selectedCell = getSelectedCell(element);

        if (selectedCell == null) {
            return null;
        }

        // This is the row just below the selected cell. A cell cannot grow past its own row group:
        // here that means beyond getLastRowIndex.
        int selectedRowPlusSpan = selectedCell.getLastRow() + 1;
        RowGroup rowGroup = selectedCell.getRow().getRowGroup();
        
        if (selectedRowPlusSpan > rowGroup.getLastRowIndex()) {
            this.lastError = Msg.msg("cellAtBottomEdgeOfRowGroup");
            return null;
        }

        // nextRow may be null => only the row span is incremented.
        Row nextRow = rowGroup.getRowAt(selectedRowPlusSpan);

        // The overlapping cells of the next row must lie within the selected cell's columns. The
        // number absorbed must also be less than the row's cell count, or the row would be left
        // empty. Example: if both of the next row's two cells lie inside the selected columns, the
        // count 2 reaches 2 and the change is refused.
        if (nextRow != null) {
            // Cells of the next row should not extend beyond the columns
            // spanned by the selected cell.
            int startColumn = selectedCell.getStartColumn();
            int lastColumn = selectedCell.getLastColumn();
            int containedCellCount = 0;

            Cell[] containedCells = nextRow.getCells();
            
            for (int i = 0; i < containedCells.length; ++i) {
                Cell cell = containedCells[i];
                
                int cellStartColumn = cell.getStartColumn();
                int cellLastColumn = cell.getLastColumn();
                
                // Intersection of [startColumn:lastColumn] and
                // [cellStartColumn:cellLastColumn] is non-empty.
                
                if ((cellStartColumn >= startColumn && cellStartColumn <= lastColumn) ||
                    (cellLastColumn >= startColumn && cellLastColumn <= lastColumn) ||
                    (startColumn >= cellStartColumn && lastColumn <= cellLastColumn)) {
                    // OK
                } else {
                    continue;
                }

                if (cellStartColumn < startColumn || cellLastColumn > lastColumn) {
                    this.lastError = Msg.msg("multiColumnCellAtBottom",
                                             cell.toLabel());
                    return null;
                }

                ++containedCellCount;
            }

            if (containedCellCount >= containedCells.length) {
                this.lastError = Msg.msg("wouldMakeRowEmpty");
                return null;
            }
        }

        Document doc = element.getDocument();
        if (doc != null) doc.beginEdit();

        doIncrRowSpan(selectedCell, nextRow);
        
        if (doc != null) doc.endEdit();        

        int[] cellRef = new int[] {
            selectedCell.getStartRow(),
            selectedCell.getStartColumn()
        };        
            
        // Update table representation.
        invalidateTableBody();
        
        return cellRef;
    }

    /**
     * Each cell of the next row that lies within the selected cell's columns is removed from that
     * row. If it spans into the following row, a copy with a shorter span moves down into that
     * row. Otherwise its element is kept to merge into the selected cell. The selected cell then
     * grows by one row.
     */
    protected void doIncrRowSpan(Cell selectedCell,
                                 Row nextRow)
    {
        ArrayList<Element> peerElements = null;
            
        if (nextRow != null) {
            peerElements = new ArrayList<Element>();

            int startColumn = selectedCell.getStartColumn();
            int lastColumn = selectedCell.getLastColumn();

            Element nextRowPeerElement = nextRow.getPeerElement();
            int nextRowIndex = nextRow.getIndex();
            
            RowGroup nextRowRowGroup = nextRow.getRowGroup();
            Row nextRowNextRow = nextRowRowGroup.getFollowingRow(nextRow);
            int nextRowNextRowIndex = -1;
            Element nextRowNextRowPeerElement = null;
            
            if (nextRowNextRow != null) {
                nextRowNextRowIndex = nextRowNextRow.getIndex();
                nextRowNextRowPeerElement = nextRowNextRow.getPeerElement();
            }
            
            Cell[] containedCells = nextRow.getCells();
            
            for (int i = 0; i < containedCells.length; ++i) {
                Cell cell = containedCells[i];

                int cellStartColumn = cell.getStartColumn();
                int cellLastColumn = cell.getLastColumn();
                
                if (!(cellStartColumn >= startColumn && cellLastColumn <= lastColumn)) {
                    continue;
                }

                Element containedCellElement = cell.getPeerElement();
                    
                // Any cell of nextRow contained in [startColumn:lastColumn]
                // is removed.
                    
                nextRowPeerElement.removeChild(containedCellElement);

                int containedCellRowSpan = cell.getRowSpan();
                        
                if (nextRowNextRow != null
                    && nextRowNextRowIndex < nextRowIndex + containedCellRowSpan) {
                        
                    Element copy = copyCellElement(containedCellElement);                        
                    
                    cellElementSetBounds(copy,
                                         nextRowNextRowIndex,
                                         cellStartColumn,
                                         containedCellRowSpan - (nextRowNextRowIndex - nextRowIndex),
                                         cell.getColumnSpan());
                    
                    // Column order of the following row unchanged.
                    Element nextSibling = nextRowNextRow.getCellElementAfterColumn(cellLastColumn + 1);
                    nextRowNextRowPeerElement.insertChild(nextSibling, copy);
                } else {
                    peerElements.add(containedCellElement);
                }                
            }
        }

        Element selectedCellElement = selectedCell.getPeerElement();
        cellElementSetBounds(selectedCellElement,
                             selectedCell.getStartRow(),
                             selectedCell.getStartColumn(),
                             selectedCell.getRowSpan() + 1,
                             selectedCell.getColumnSpan());
        
        // Only detached cells that were not moved down are passed to cellElementMerge.
        if (peerElements != null && peerElements.size() > 0) {
            Element[] otherPeers = new Element[peerElements.size()];
            peerElements.toArray(otherPeers);
            
            cellElementMerge(selectedCellElement, otherPeers);
        }
    }
    
    /**
     * Decrement row span of selected cell.
     *
     * @param element Any element belonging to the table.     
     * @return New {startRow, startColumn} of selected cell. Null when
     *   unsuccessful.
     */
    public int[] decrRowSpan(Element element)
    {
        this.lastError = null;                        
        Cell selectedCell = getSelectedCell(element);

        if (selectedCell == null) {
            return null;
        }

        // A cell one row high has nothing to give up.
        if (selectedCell.getRowSpan() == 1) {
            this.lastError = Msg.msg("singleRowCell");
            return null;
        }
        
        Document doc = element.getDocument();
        if (doc != null) doc.beginEdit();

        doDecrRowSpan(selectedCell);
        
        if (doc != null) doc.endEdit();

        int[] cellRef = new int[] {
            selectedCell.getStartRow(),
            selectedCell.getStartColumn()
        };
        
        // Update table representation.
        invalidateTableBody();
        
        return cellRef;
    }

    /**
     * The cell gives up its last row. Example: a cell covering rows 1–3 becomes rows 1–2 plus a
     * new one-row cell at row 3 with the same columns. If the row group has no row at that index,
     * only the span is reduced.
     */
    protected void doDecrRowSpan(Cell cell)
    {
        Element peerElement = cell.getPeerElement();

        // Contrary to an incrRowSpan operation, this operation cannot conflict
        // with an existing cell because the selected cell already spans
        // that position => simply add a new cell to nextRow.
        
        int nextRowIndex = cell.getLastRow();            
        Row nextRow = cell.getRow().getRowGroup().getRowAt(nextRowIndex);

        if (nextRow != null) {
            Element newCellElement = newCellElement(peerElement);
            
            cellElementSetBounds(newCellElement,
                                 nextRowIndex,
                                 cell.getStartColumn(),
                                 1,
                                 cell.getColumnSpan());
            
            // Column order of nextRow unchanged.
            Element nextSibling = nextRow.getCellElementAfterColumn(cell.getLastColumn() + 1);
            Element nextRowPeerElement = nextRow.getPeerElement();
            nextRowPeerElement.insertChild(nextSibling, newCellElement);
        }
        
        cellElementSetBounds(peerElement,
                             cell.getStartRow(),
                             cell.getStartColumn(),
                             cell.getRowSpan() - 1,
                             cell.getColumnSpan());
    }

    /**
     * Returns the parsed clipboard nodes only when every node is a wrapper element whose first
     * child element is a cell element. Null input, empty input and plain text all give null, and
     * so does any other node in the list.
     */
    protected Node[] checkPastable(String clipboard)
    {
        if (clipboard == null || clipboard.length() == 0) {
            return null;
        }
        
        Node[] nodes = XMLClipboard.getInstance().getNodes(clipboard);
        
        if (XMLClipboard.isPlainText(nodes)) {
            return null;
        }

        for (int i = 0; i < nodes.length; ++i) {
            if (nodes[i].getType() != Node.Type.ELEMENT) {
                return null;
            }

            Element cellWrapper = (Element) nodes[i];            
            if (cellWrapper.getName() != WRAPPER_ELEMENT_NAME) {
                return null;
            }

            Element cellElement = cellWrapper.getChildElement(0);
            if (cellElement == null || !isCellElement(cellElement)) {
                return null;
            }                
        }

        return nodes;
    }
    
    /**
     * Turns the wrapper nodes into Cell objects with a null first argument, each holding a copy of
     * its cell element and the four bounds read from the wrapper. One missing or invalid attribute
     * rejects the whole clipboard.
     */
    protected Cell[] getPastableCells(String clipboard)
    {
        Node[] nodes = checkPastable(clipboard);
        
        if (nodes == null) {
            return null;
        }
        
        Cell[] cells = new Cell[nodes.length];

        for (int i = 0; i < nodes.length; ++i) {
            Element cellWrapper = (Element) nodes[i];
            
            int startRow = cellWrapper.getIntAttribute(START_ROW_ATTRIBUTE_NAME,
                                                       0, Integer.MAX_VALUE, -1);
            // A start row or start column below zero, or a span below one, means the attribute was
            // missing or out of range.
            if (startRow < 0) {
                return null;
            }

            int startColumn = cellWrapper.getIntAttribute(START_COLUMN_ATTRIBUTE_NAME,
                                                          0, Integer.MAX_VALUE, -1);
            if (startColumn < 0) {
                return null;
            }
        
            int rowSpan = cellWrapper.getIntAttribute(ROW_SPAN_ATTRIBUTE_NAME,
                                                      1, Integer.MAX_VALUE, -1);
            if (rowSpan <= 0) {
                return null;
            }

            int columnSpan = cellWrapper.getIntAttribute(COLUMN_SPAN_ATTRIBUTE_NAME,
                                                         1, Integer.MAX_VALUE, -1);
            if (columnSpan <= 0) {
                return null;
            }

            Element cellElement = (Element) cellWrapper.getChildElement(0).copy();
            
            cells[i] = new Cell(null, cellElement, startRow, startColumn,
                                rowSpan, columnSpan);
        }
        
        return cells;
    }
    
    /**
     * On failure, lastError holds the invalid-table message when no grid could be built, or
     * noSelectedCell when the element is in no cell.
     */
    protected Cell getSelectedCell(Element element)
    {
        TableBody tableBody = getTableBody();
        if (tableBody == null) {
            this.lastError = invalidTableMsg();
            return null;
        }

        Cell selectedCell = tableBody.getCellContainingElement(element);        

        if (selectedCell == null) {
            this.lastError = Msg.msg("noSelectedCell");
        }
        
        return selectedCell;
    }

    private final String invalidTableMsg() {
        String msg = Msg.msg("invalidTable");
        if (this.invalidTableReason != null) {
            msg += ":\n" + this.invalidTableReason;
        }
        return msg;
    }
    
    protected Cell getSelectedCellForRowOp(Element element)
    {
        TableBody tableBody = getTableBody();
        if (tableBody == null) {
            this.lastError = invalidTableMsg();
            return null;
        }

        Cell selectedCell = tableBody.getCellContainingElement(element);

        if (selectedCell == null) {
            // Special case: element is a row element => use its first cell.
            TableComponent comp = tableBody.getComponentForElement(element);
            if (comp != null && comp instanceof Row) {
                Row row = (Row) comp;
                // Takes the first cell of the selected row, whatever its column.
                selectedCell = row.getCells()[0];
            }
        }

        if (selectedCell == null) {
            this.lastError = Msg.msg("noSelectedCell");
        }

        return selectedCell;
    }

    /**
     * Each cell's element is copied, stripped of inclusion properties if it has an inclusion, and
     * wrapped with its grid position and spans. The wrappers are then formatted with the
     * document's prefix preferences. Example: a cell at row 1, column 2 with spans 1 and 2 gets
     * startRow="1" startColumn="2" rowSpan="1" columnSpan="2". The table body element must belong
     * to a document.
     */
    protected final String formatCells(Cell[] cells)
    {
        Node[] nodes = new Node[cells.length];

        for (int i = 0; i < cells.length; ++i) {
            Cell cell = cells[i];
            
            Element cellElement = (Element) cell.getPeerElement().copy();
                
            if (cellElement.getInclusion() != null) {
                // Assuming that by copying a whole cell we never copy only
                // a part of an inclusion.                    
                cellElement.removeProperties(ClipboardFormat.INCLUSION_PROPERTIES, false);
            }

            Element cellWrapper = new Element(WRAPPER_ELEMENT_NAME);            
            cellWrapper.appendChild(cellElement);
            
            cellWrapper.putAttribute(START_ROW_ATTRIBUTE_NAME,
                                     Integer.toString(cell.getStartRow()));
            cellWrapper.putAttribute(START_COLUMN_ATTRIBUTE_NAME,
                                     Integer.toString(cell.getStartColumn()));
            cellWrapper.putAttribute(ROW_SPAN_ATTRIBUTE_NAME,
                                     Integer.toString(cell.getRowSpan()));
            cellWrapper.putAttribute(COLUMN_SPAN_ATTRIBUTE_NAME,
                                     Integer.toString(cell.getColumnSpan()));
                
            nodes[i] = cellWrapper;
        }

        // Prefix preferences come from the table's document, so the clipboard text uses that
        // document's namespace prefixes.
        PrefixEntry[] prefixPreferences = this.tableBodyElement.
            getDocument().getPrefixPreferences(false);
            
        return ClipboardFormat.format(nodes, nodes.length,
                                      prefixPreferences, true);
    }

    protected abstract boolean hasRowGroupElements();
    
    protected abstract boolean isRowGroupElement(Element element);

    /**
     * The default makes every row group a body, so sortRows sorts all of them.
     */
    protected Role getRowGroupRole(Element rowGroupElement)
    {
        // By default rowGroup elements are entirely part of the body.
        return Role.BODY;
    }
    
    /**
     * With this default every row is a body row, so SortedRowComparator always compares sort keys
     * and never applies the header or footer ordering.
     */
    protected Role getRowRole(Element rowElement)
    {
        // By default all row elements are body rows.
        return Role.BODY;
    }
    
    protected abstract boolean isCellElement(Element element);

    /**
     * @param siblingElement The row element to be added is created as a
     *   sibling of siblingElement: its ID and other properties (e.g.
     *   nature) are not copied.
     */
    protected abstract Element newRowElement(Element siblingElement);

    /**
     * @param siblingElement The cell element to be added is created as a
     *   sibling of siblingElement: its ID and other properties (e.g.
     *   nature) are not copied.
     */
    protected abstract Element newCellElement(Element siblingElement);
    
    /**
     * Used when a cell spanning several rows must continue in the next row, as in doDeleteRow and
     * doIncrRowSpan. A subclass may return something other than a full copy.
     */
    protected Element copyCellElement(Element cellElement0)
    {
        // Normal copy
        return (Element) cellElement0.copy();
    }

    /**
     * Writes a cell's grid position and spans into its element. It is called on elements already
     * in the tree and on detached new elements or copies.
     */
    protected abstract void cellElementSetBounds(Element cellElement,
            int startRow, int startColumn, int rowSpan, int columnSpan);

    /**
     * Receives cell elements that have already been removed from the tree, together with the cell
     * element that takes over their area.
     */
    protected abstract void cellElementMerge(Element cellElement, Element[] otherCellElements);    

    // -------------------------------------------------------------------
    
    protected Element newRowElementImpl(Element siblingElement)
    {
	// The full DTD-based build is used only when the document's element templates define an
	// override for the row's name. Otherwise a bare element of the same name is created.
	if (useInstanceCreator(siblingElement)) {
	    return newRowElementFullImpl(siblingElement);
	} else {
	    return newRowElementBasicImpl(siblingElement);
	}
    }
    
    /**
     * Reads the element templates from a document property, so the sibling element must belong to
     * a document. Without templates or without an override for this name, the result is false.
     */
    private static final boolean useInstanceCreator(Element siblingElement) {
        ElementTemplates et = (ElementTemplates) siblingElement.getDocument().
            getProperty(Constants.ELEMENT_TEMPLATES_PROPERTY);
        if (et == null) return false;
        
        Object override = et.getOverride(siblingElement.getName());
        return (override != null);
    }
    
    /**
     * Create a basic row element: this element has no children neither
     * attribute => this implementation only creates an element with
     * the same name as siblingElement.
     */
    protected Element newRowElementBasicImpl(Element siblingElement) {
        return new Element(siblingElement.getName());
    }

    /**
     * Create a full row element, using DTD and element templates: this new row
     * element has no cell element, but is as fully initialized as possible.
     */
    protected Element newRowElementFullImpl(Element siblingElement) {
	// If no document type is found, or it has no type for this element, the basic row is created
	// instead.
	ElementType elementType = null;

	DocumentType dtdType = DocumentTypeUtil.getDocumentType(siblingElement);
	if (dtdType != null) {
	    elementType = dtdType.getElementType(siblingElement);
	}
	
	Element newRowElement;
	
	if (elementType == null) {
	    // If element type if unknown then use newRowElementBasicImpl.

	    newRowElement = newRowElementBasicImpl(siblingElement);
	} else {
	    InstanceCreator instanceCreator = new InstanceCreator(dtdType); 
	    newRowElement = instanceCreator.createInstance(siblingElement, elementType);

	    // Remove cell children, if any; attributes are kept.
	    for (Node i = newRowElement.getFirstChild(); i != null; ) {
		Node next = i.getNextSibling();

		if (i instanceof Element) {
                    if (isCellElement((Element) i)) {
                        newRowElement.removeChild(i);
                    }
                }
		
		i = next;
	    }
	}
	
	return newRowElement;
    }

    /**
     * An Editor built over the document type. It is used to create new instances that are valid in
     * the place of a given sibling.
     */
    protected static final class InstanceCreator extends Editor {
	public InstanceCreator(DocumentType dtdType) {
	    super(dtdType);
	}
	
	/**
	 * @param siblingElement Instance element has the same parent element
	 *   as siblingElement, e.g. is created as a valid sibling of
	 *   siblingElement.
	 */
	public Element createInstance(Element siblingElement, ElementType elementType)
	{	
	    Element newElement;
	    Element parentElement = siblingElement.getParentElement();

	    // A sibling with no parent is created from its element type alone, using the inherited
	    // createInstanceOptions. Otherwise it is created in its parent's context under the
	    // sibling's name.
	    if (parentElement == null) {
		Name name = siblingElement.getName();

		newElement = elementType.createInstance(name, createInstanceOptions);
	    } else {
		newElement = createInstance(parentElement, elementType,
					    siblingElement.getName());
	    }

	    return newElement;
	}
    }
    
    protected Element newCellElementImpl(Element siblingElement)
    {
        // Chooses the full or basic build the same way as newRowElementImpl.
        if (useInstanceCreator(siblingElement)) {
            return newCellElementFullImpl(siblingElement);
        } else {
            return newCellElementBasicImpl(siblingElement);            
        }
    }

    /**
     * Create a basic cell element: this element has no children, just a Text child.
     * No attribute.
     */
    protected Element newCellElementBasicImpl(Element siblingElement) {
        Element newCellElement = new Element(siblingElement.getName());
        // The empty Text child gives the new cell a text node from the start.
        newCellElement.appendChild(new Text());
        return newCellElement;
    }

    /**
     * Unlike newRowElementFullImpl, this keeps whatever children the instance creator generates.
     * It falls back to the basic cell when no element type is known.
     */
    protected Element newCellElementFullImpl(Element siblingElement) {
        ElementType elementType = null;

        DocumentType dtdType = DocumentTypeUtil.getDocumentType(siblingElement);
        if (dtdType != null) {
            elementType = dtdType.getElementType(siblingElement);
        }
        
        Element newCellElement;
        
        if (elementType == null) {
            newCellElement = newCellElementBasicImpl(siblingElement);
        } else {
            InstanceCreator instanceCreator = new InstanceCreator(dtdType); 
            newCellElement = instanceCreator.createInstance(siblingElement, elementType);
        }
        
        return newCellElement;
    }
}
