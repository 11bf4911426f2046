/*
 * Builds the table model that the TableEditor base class works on, and narrows its row, column and
 * span checks to selections that sit in a cell or row. createTableBody calls collectRowGroups,
 * which calls collectRows for each row group element (or once for a fake group when none is
 * found), which calls collectCells for each row; a null at any level aborts the whole build and
 * leaves the reason in invalidTableReason. Every test of what an element is, and every span read
 * or write, goes through the shared GenericTableSpec. cellElementMerge copies the merged cells'
 * content into the target cell only when a document type can be found.
 */
package com.obdelio.xmledit.cmd.table;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.edit.ElementEditor;

import java.util.ArrayList;

/**
 * A {@link com.obdelio.xmledit.cmd.table.TableEditor TableEditor} for any
 * kind of table whose structure is described by a
 * {@link com.obdelio.xmledit.cmd.table.GenericTableSpec GenericTableSpec}:
 * <pre>
 *element TABLE_BODY { (ROW_GROUP|ROW)+ }
 *element ROW_GROUP { ROW+ }
 *element ROW { CELL+ }
 *element CELL { inline* }
 *      </pre>
 *
 * Merging cells requires a
 * {@link com.obdelio.xml.validate.DocumentType DocumentType} (see
 * {@link com.obdelio.xml.validate.DocumentTypeUtil#getDocumentType DocumentTypeUtil.getDocumentType(Node)}).
 */
public class GenericTableEditor extends TableEditor
{
    /**
     * Used by nearly every method without a null check, so a subclass using the protected
     * no-argument constructor must assign it before createTableBody or any can... method runs.
     */
    protected GenericTableSpec tableSpec;

    /**
     * Creates a new {@code GenericTableEditor}.
     *
     * @param tableSpec table specification.
     */
    public GenericTableEditor(GenericTableSpec tableSpec)
    {
        this.tableSpec = tableSpec;
    }

    /**
     * Leaves tableSpec null; see the rule on the field.
     */
    protected GenericTableEditor()
    {}

    /**
     * Returns the table specification supplied to
     * {@link #GenericTableEditor GenericTableEditor}.
     */
    public GenericTableSpec getTableSpec()
    {
        return tableSpec;
    }

    @Override
    protected TableBody createTableBody(Element tableElem)
    {
        // The body is created first because each RowGroup is constructed with it as parent
        // component.
        TableBody tableBody = new TableBody(tableElem);

        RowGroup[] rowGroups = collectRowGroups(tableElem, tableBody);

        // Null means the element does not form a valid table; collectRows or collectCells has
        // already set invalidTableReason.
        if (rowGroups == null) {
            return null;
        }

        tableBody.initRowGroups(rowGroups);
        return tableBody;
    }

    /**
     * Returns the row groups in document order. When the spec declares row group names, only
     * matching child elements become groups, and rows sitting directly beside them are ignored.
     * For example, with children thead (a row group) and tr (a row), only thead is collected. Rows
     * are read straight from the table element only when no group was found.
     */
    private final RowGroup[] collectRowGroups(
        Element tableElem, TableBody tableBody)
    {
        // The child element count is an upper bound, since each group comes from a distinct child
        // element; the array is trimmed to n at the end.
        RowGroup[] rowGroups = new RowGroup[tableElem.getChildElementCount()];
        int n = 0;

        if (tableSpec.hasRowGroups()) {
            Node node = tableElem.getFirstChild();

            while (node != null) {
                if (node instanceof Element) {
                    Element elem = (Element) node;

                    if (tableSpec.isRowGroup(elem)) {
                        RowGroup rowGroup = new RowGroup(tableBody, elem);

                        Row[] rows = collectRows(elem, rowGroup);
                        if (rows == null) {
                            return null;
                        }

                        rowGroup.initRows(rows);

                        rowGroups[n++] = rowGroup;
                    }
                }

                node = node.getNextSibling();
            }
        }

        // This also covers a spec with no row group names, where the loop above is skipped.
        if (n == 0) {
            // A null peer element makes RowGroup.getRowGroupElement fall back to the table
            // element.
            RowGroup rowGroup = new RowGroup(tableBody, null); // a "fake" row group.

            // collectRows returns null when there are no rows, so the store below only runs when
            // at least one child element exists; this keeps index 0 inside the array.
            Row[] rows = collectRows(tableElem, rowGroup);
            if (rows == null) {
                return null;
            }

            rowGroup.initRows(rows);

            rowGroups[n++] = rowGroup;
        }

        return ArrayUtil.trimToSize(rowGroups, n);
    }

    /**
     * Returns the rows of a group or table element in document order. Child elements that are not
     * rows are skipped without error, but a container with no rows at all makes the whole table
     * invalid.
     */
    private final Row[] collectRows(Element containerElem, RowGroup rowGroup)
    {
        Row[] rows = new Row[containerElem.getChildElementCount()];
        int n = 0;

        Node node = containerElem.getFirstChild();

        while (node != null) {
            if (node instanceof Element) {
                Element elem = (Element) node;

                if (tableSpec.isRow(elem)) {
                    Row row = new Row(rowGroup, elem);

                    // A null here is passed up unchanged and keeps the reason that collectCells
                    // set.
                    Cell[] cells = collectCells(elem, row);
                    if (cells == null) {
                        return null;
                    }

                    row.initCells(cells);

                    rows[n++] = row;
                }
            }

            node = node.getNextSibling();
        }

        if (n == 0) {
            invalidTableReason =
            Msg.msg("emptyRowGroup", containerElem);
            return null;
        }

        return ArrayUtil.trimToSize(rows, n);
    }

    /**
     * Returns the cells of a row in document order. Spans are read from the element now, while the
     * start row and column are left at -1 here. A row with no cells makes the whole table invalid.
     */
    private final Cell[] collectCells(Element rowElem, Row row)
    {
        Cell[] cells = new Cell[rowElem.getChildElementCount()];
        int n = 0;

        Node node = rowElem.getFirstChild();

        while (node != null) {
            if (node instanceof Element) {
                Element elem = (Element) node;

                if (tableSpec.isCell(elem)) {
                    // Both spans are 1 when the spec has no attribute for them; with a delta
                    // attribute a stored 2 gives a span of 3.
                    int rowSpan = tableSpec.getRowSpan(elem);
                    int colSpan = tableSpec.getColumnSpan(elem);

                    Cell cell = new Cell(row, elem, -1, -1, rowSpan, colSpan);

                    cells[n++] = cell;
                }
            }

            node = node.getNextSibling();
        }

        if (n == 0) {
            invalidTableReason = Msg.msg("emptyRow", rowElem);
            return null;
        }

        return ArrayUtil.trimToSize(cells, n);
    }

    /**
     * This check and the four column checks below reject the operation unless the selection is a
     * cell or lies inside one; only then is the base class consulted.
     */
    @Override
    public boolean canInsertColumn(boolean leadingSide, Element selectedElem)
    {
        Element cellElem = findSelectedCell(selectedElem);
        if (cellElem == null) {
            return false;
        }

        return super.canInsertColumn(leadingSide, selectedElem);
    }

    @Override
    public boolean canPasteColumn(boolean leadingSide, Element selectedElem,
                                  String xml)
    {
        Element cellElem = findSelectedCell(selectedElem);
        if (cellElem == null) {
            return false;
        }

        return super.canPasteColumn(leadingSide, selectedElem, xml);
    }

    @Override
    public boolean canDeleteColumn(Element selectedElem)
    {
        Element cellElem = findSelectedCell(selectedElem);
        if (cellElem == null) {
            return false;
        }

        return super.canDeleteColumn(selectedElem);
    }

    @Override
    public boolean canCutColumn(Element selectedElem)
    {
        Element cellElem = findSelectedCell(selectedElem);
        if (cellElem == null) {
            return false;
        }

        return super.canCutColumn(selectedElem);
    }

    @Override
    public boolean canCopyColumn(Element selectedElem)
    {
        Element cellElem = findSelectedCell(selectedElem);
        if (cellElem == null) {
            return false;
        }

        return super.canCopyColumn(selectedElem);
    }

    /**
     * This check and the four row checks below accept the selected row element itself, or any
     * selection at or inside a cell. A selection that is inside a row but not inside a cell is
     * rejected.
     */
    @Override
    public boolean canInsertRow(boolean abovePoint, Element selectedElem)
    {
        Element rowElem = findSelectedRowOrCell(selectedElem);
        if (rowElem == null) {
            return false;
        }

        return super.canInsertRow(abovePoint, selectedElem);
    }

    @Override
    public boolean canPasteRow(boolean abovePoint, Element selectedElem,
                               String xml)
    {
        Element rowElem = findSelectedRowOrCell(selectedElem);
        if (rowElem == null) {
            return false;
        }

        return super.canPasteRow(abovePoint, selectedElem, xml);
    }

    @Override
    public boolean canDeleteRow(Element selectedElem)
    {
        Element rowElem = findSelectedRowOrCell(selectedElem);
        if (rowElem == null) {
            return false;
        }

        return super.canDeleteRow(selectedElem);
    }

    @Override
    public boolean canCutRow(Element selectedElem)
    {
        Element rowElem = findSelectedRowOrCell(selectedElem);
        if (rowElem == null) {
            return false;
        }

        return super.canCutRow(selectedElem);
    }

    @Override
    public boolean canCopyRow(Element selectedElem)
    {
        Element rowElem = findSelectedRowOrCell(selectedElem);
        if (rowElem == null) {
            return false;
        }

        return super.canCopyRow(selectedElem);
    }

    /**
     * Without a column span attribute in the spec, a changed span could not be stored.
     */
    @Override
    public boolean canIncrColumnSpan(Element selectedElem)
    {
        if (!tableSpec.hasColumnSpan()) {
            return false;
        }

        Element cellElem = findSelectedCell(selectedElem);
        if (cellElem == null) {
            return false;
        }

        return super.canIncrColumnSpan(selectedElem);
    }

    @Override
    public boolean canDecrColumnSpan(Element selectedElem)
    {
        if (!tableSpec.hasColumnSpan()) {
            return false;
        }

        Element cellElem = findSelectedCell(selectedElem);
        if (cellElem == null) {
            return false;
        }

        // The span is read from the nearest enclosing cell, which may be an ancestor of the
        // selection; a span of 1 cannot shrink further.
        int colSpan = tableSpec.getColumnSpan(cellElem);

        return colSpan > 1 &&
            super.canDecrColumnSpan(selectedElem);
    }

    @Override
    public boolean canIncrRowSpan(Element selectedElem)
    {
        // Same rule as for columns: a row span change needs a row span attribute in the spec.
        if (!tableSpec.hasRowSpan()) {
            return false;
        }

        Element cellElem = findSelectedCell(selectedElem);
        if (cellElem == null) {
            return false;
        }

        return super.canIncrRowSpan(selectedElem);
    }

    @Override
    public boolean canDecrRowSpan(Element selectedElem)
    {
        if (!tableSpec.hasRowSpan()) {
            return false;
        }

        Element cellElem = findSelectedCell(selectedElem);
        if (cellElem == null) {
            return false;
        }

        // As for columns, a span of 1 cannot be decreased.
        int rowSpan = tableSpec.getRowSpan(cellElem);

        return rowSpan > 1 &&
            super.canDecrRowSpan(selectedElem);
    }

    /**
     * Walks from the selection up through its ancestors and returns the first cell found, which
     * may be the selection itself. Inside nested tables the nearest cell wins. Returns null when
     * no ancestor is a cell.
     */
    private Element findSelectedCell(Element selectedElem)
    {
        Element elem = selectedElem;

        while (elem != null) {
            if (tableSpec.isCell(elem)) {
                return elem;
            }

            elem = elem.getParentElement();
        }

        return null;
    }

    /**
     * Only the selection itself is tested as a row; its ancestors are tested only as cells.
     */
    private Element findSelectedRowOrCell(Element selectedElem)
    {
        if (tableSpec.isRow(selectedElem)) {
            return selectedElem;
        }

        return findSelectedCell(selectedElem);
    }

    ////////////////////////////////////////////////////////////////////////
    // Interface & implementation of TableEditor.
    ////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean hasRowGroupElements()
    {
        return tableSpec.hasRowGroups();
    }

    @Override
    protected boolean isRowGroupElement(Element elem)
    {
        return tableSpec.isRowGroup(elem);
    }

    @Override
    protected Role getRowGroupRole(Element elem)
    {
        return tableSpec.getRowGroupRole(elem);
    }

    @Override
    protected Role getRowRole(Element elem)
    {
        return tableSpec.getRowRole(elem);
    }

    @Override
    protected boolean isCellElement(Element elem)
    {
        return tableSpec.isCell(elem);
    }

    @Override
    protected Element newRowElement(Element initialElem)
    {
        return newRowElementFullImpl(initialElem);
    }

    @Override
    protected Element newCellElement(Element initialElem)
    {
        return newCellElementFullImpl(initialElem);
    }

    /**
     * startRow and startCol are not written. Only the spans are stored, and through the spec a
     * span of 1 or less removes the attribute.
     */
    @Override
    protected void cellElementSetBounds(
        Element cellElem, int startRow, int startCol, int rowSpan, int colSpan)
    {
        tableSpec.setRowSpan(cellElem, rowSpan);
        tableSpec.setColumnSpan(cellElem, colSpan);
    }

    @Override
    protected void cellElementMerge(Element destCellElem, Element[] cellElems)
    {
        // Copies of the children of all cellElems are inserted into
        // destCellElem, provided the document type allows it.

        DocumentType documentType = DocumentTypeUtil.getDocumentType(destCellElem);
        // Without a document type the merge silently copies nothing.
        if (documentType == null) {
            return;
        }

        // Copies of every child node, in any kind of node, are gathered cell by cell in array
        // order. The source cells are not altered by this method.
        ArrayList<Node> children = new ArrayList<Node>();
        for (int i = 0; i < cellElems.length; ++i) {
            Node child = cellElems[i].getFirstChild();

            while (child != null) {
                children.add(child.copy());

                child = child.getNextSibling();
            }
        }

        int size = children.size();
        if (size > 0) {
            Node[] newChildren = new Node[size];
            children.toArray(newChildren);

            ElementEditor editor =
                new ElementEditor(documentType, destCellElem);

            // The check covers the whole sequence, so either all the copied content is inserted or
            // none of it is.
            if (editor.canInsert(null, newChildren, newChildren.length)) {
                editor.insert(null, newChildren, newChildren.length);
            }
        }
    }
}
