/*
 * Builds an in-memory table model (TableBody, RowGroup, Row, Cell) from a table element, using the
 * element names and span attributes given by a GenericTableSpec, and gates the inherited table
 * commands on that spec. createTableBody walks the tree top-down, from row groups to rows to
 * cells. It returns null as soon as a row group has no rows or a row has no cells, after storing a
 * message in invalidTableReason. The can* methods first find the cell or row under the selection
 * and only then defer to TableEditor. cellElementSetBounds and cellElementMerge write edits back
 * to the document through the spec's span attributes and the document type.
 */
package com.obdelio.xmledit.cmd.table;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.edit.ClipboardHelper;
import com.obdelio.xmledit.edit.ElementEditor;

import java.util.ArrayList;

public class GenericTableEditor extends TableEditor {
    /**
     * Supplies every element-name and span-attribute test here; the protected no-argument
     * constructor leaves it null, so a subclass using that constructor must set it before building
     * or testing a table.
     */
    protected GenericTableSpec tableSpec;

    public GenericTableEditor(GenericTableSpec tableSpec) {
        this.tableSpec = tableSpec;
    }

    protected GenericTableEditor() {
    }

    public GenericTableSpec getTableSpec() {
        return tableSpec;
    }

    // Creates a TableBody.
    protected TableBody createTableBody(Element tableBodyElement) {
        TableBody tableBody = new TableBody(tableBodyElement);

        // A null result means some row group or row was empty; invalidTableReason already holds
        // the message, so the half-built TableBody is discarded.
        RowGroup[] rowGroups = collectRowGroups(tableBodyElement, tableBody);

        if (rowGroups == null) {
            return null;
        }

        tableBody.initRowGroups(rowGroups);
        return tableBody;
    }

    private final RowGroup[] collectRowGroups(Element tableBodyElement,
            TableBody tableBody) {
        // Sized to the child element count as an upper bound, since only matching children are
        // stored; trimToSize later cuts it to index. The implicit group also finds a slot: if the
        // table element has no child elements, collectRows fails first and the store is never
        // reached.
        RowGroup[] rowGroups = new RowGroup[tableBodyElement.
                getChildElementCount()];

        int index = 0;

        if (tableSpec.hasRowGroups()) {
            // For each child element A, if tableSpec.isRowGroup(A) then
            // consider it to be a rowgroup element.

            for (Node node = tableBodyElement.getFirstChild(); node != null;
                    node = node.getNextSibling()) {
                if (node instanceof Element) {
                    Element element = (Element) node;

                    if (tableSpec.isRowGroup(element)) {
                        RowGroup rowGroup = new RowGroup(tableBody, element);
                        Row[] rows = collectRows(element, rowGroup);

                        if (rows == null) {
                            return null;
                        }

                        rowGroup.initRows(rows);
                        rowGroups[index++] = rowGroup;
                    }
                }
            }
        }

        // Also reached when the spec names row groups but none occur as children. When at least
        // one row-group element exists, rows that are direct children of the table element are not
        // collected. The implicit group gets a null peer, so RowGroup falls back to its parent's
        // peer element.
        if (index == 0) {
            // No row-group elements found: the rows are direct children
            // of the table element, which forms a single implicit
            // row-group.

            RowGroup rowGroup = new RowGroup(tableBody, null);
            Row[] rows = collectRows(tableBodyElement, rowGroup);

            if (rows == null) {
                return null;
            }

            rowGroup.initRows(rows);
            rowGroups[index++] = rowGroup;
        }

        return ArrayUtil.trimToSize(rowGroups, index);
    }

    /**
     * Collects, in document order, the children the spec names as rows, each with its cells
     * already filled in; other child elements and non-element nodes are skipped.
     */
    private final Row[] collectRows(Element parent, RowGroup rowGroup) {
        Row[] rows = new Row[parent.getChildElementCount()];

        int index = 0;
        for (Node node = parent.getFirstChild(); node != null;
                node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element element = (Element) node;

                if (tableSpec.isRow(element)) {
                    Row row = new Row(rowGroup, element);
                    Cell[] cells = collectCells(element, row);

                    if (cells == null) {
                        return null;
                    }

                    row.initCells(cells);
                    rows[index++] = row;
                }
            }
        }

        // A row group with no row elements makes the whole table invalid; for the implicit group
        // this also covers a table element with no rows at all.
        if (index == 0) {
            invalidTableReason = Msg.msg("emptyRowGroup", parent);
            return null;
        }

        return ArrayUtil.trimToSize(rows, index);
    }

    private final Cell[] collectCells(Element parent, Row row) {
        Cell[] cells = new Cell[parent.getChildElementCount()];

        int index = 0;
        for (Node node = parent.getFirstChild(); node != null;
                node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element element = (Element) node;

                if (tableSpec.isCell(element)) {
                    int rowSpan = tableSpec.getRowSpan(element);
                    int columnSpan = tableSpec.getColumnSpan(element);

                    // Start row and column are left at -1 here; only the spans come from the
                    // document. With a delta spec an attribute value of 2 gives a span of 3, and a
                    // missing attribute gives 1.
                    Cell cell = new Cell(row, element, -1, -1, rowSpan, columnSpan);

                    cells[index++] = cell;
                }
            }
        }

        // A row with no cell elements makes the whole table invalid.
        if (index == 0) {
            invalidTableReason = Msg.msg("emptyRow", parent);
            return null;
        }

        return ArrayUtil.trimToSize(cells, index);
    }

    /**
     * Column commands need the selection to be inside a cell element, meaning the selected element
     * itself or one of its ancestors.
     */
    public boolean canInsertColumn(boolean insertBefore, Element selectedElement) {
        if (findSelectedCell(selectedElement) == null) {
            return false;
        }

        return super.canInsertColumn(insertBefore, selectedElement);
    }

    public boolean canPasteColumn(boolean insertBefore,
            Element selectedElement, String data, ClipboardHelper helper) {
        if (findSelectedCell(selectedElement) == null) {
            return false;
        }

        return super.canPasteColumn(insertBefore, selectedElement, data, helper);
    }

    public boolean canDeleteColumn(Element selectedElement) {
        if (findSelectedCell(selectedElement) == null) {
            return false;
        }

        return super.canDeleteColumn(selectedElement);
    }

    public boolean canCutColumn(Element selectedElement) {
        if (findSelectedCell(selectedElement) == null) {
            return false;
        }

        return super.canCutColumn(selectedElement);
    }

    public boolean canCopyColumn(Element selectedElement) {
        if (findSelectedCell(selectedElement) == null) {
            return false;
        }

        return super.canCopyColumn(selectedElement);
    }

    // row

    public boolean canInsertRow(boolean insertBefore, Element selectedElement) {
        // Row commands also accept a selected row element; any other element must be inside a
        // cell.
        if (findSelectedRowOrCell(selectedElement) == null) {
            return false;
        }

        return super.canInsertRow(insertBefore, selectedElement);
    }

    public boolean canPasteRow(boolean insertBefore,
            Element selectedElement, String data, ClipboardHelper helper) {
        if (findSelectedRowOrCell(selectedElement) == null) {
            return false;
        }

        return super.canPasteRow(insertBefore, selectedElement, data, helper);
    }

    public boolean canDeleteRow(Element selectedElement) {
        if (findSelectedRowOrCell(selectedElement) == null) {
            return false;
        }

        return super.canDeleteRow(selectedElement);
    }

    public boolean canCutRow(Element selectedElement) {
        if (findSelectedRowOrCell(selectedElement) == null) {
            return false;
        }

        return super.canCutRow(selectedElement);
    }

    public boolean canCopyRow(Element selectedElement) {
        if (findSelectedRowOrCell(selectedElement) == null) {
            return false;
        }

        return super.canCopyRow(selectedElement);
    }

    // *span

    public boolean canIncrColumnSpan(Element selectedElement) {
        // Span commands are refused outright when the spec names no span attribute, because
        // setColumnSpan and setRowSpan would then store nothing.
        if (!tableSpec.hasColumnSpan()) {
            return false;
        }

        if (findSelectedCell(selectedElement) == null) {
            return false;
        }

        return super.canIncrColumnSpan(selectedElement);
    }

    public boolean canDecrColumnSpan(Element selectedElement) {
        if (!tableSpec.hasColumnSpan()) {
            return false;
        }

        Element cellElement = findSelectedCell(selectedElement);
        if (cellElement == null) {
            return false;
        }

        // Reads the span back from the document: a cell with no column-span attribute has span 1
        // and cannot shrink further. With a delta spec, an attribute value of 1 gives span 2,
        // which may be decremented.
        if (tableSpec.getColumnSpan(cellElement) <= 1) {
            return false;
        }

        return super.canDecrColumnSpan(selectedElement);
    }

    public boolean canIncrRowSpan(Element selectedElement) {
        if (!tableSpec.hasRowSpan()) {
            return false;
        }

        if (findSelectedCell(selectedElement) == null) {
            return false;
        }

        return super.canIncrRowSpan(selectedElement);
    }

    public boolean canDecrRowSpan(Element selectedElement) {
        if (!tableSpec.hasRowSpan()) {
            return false;
        }

        Element cellElement = findSelectedCell(selectedElement);
        if (cellElement == null) {
            return false;
        }

        if (tableSpec.getRowSpan(cellElement) <= 1) {
            return false;
        }

        return super.canDecrRowSpan(selectedElement);
    }

    /**
     * Walks from the selected element up through its ancestors and returns the innermost one the
     * spec names as a cell, or null when there is none; a null selection also gives null.
     */
    private Element findSelectedCell(Element selectedElement) {
        for (Element element = selectedElement; element != null;
                element = element.getParentElement()) {
            if (tableSpec.isCell(element)) {
                return element;
            }
        }

        return null;
    }

    /**
     * Only the selected element itself is tested as a row, not its ancestors; a descendant of a
     * row that lies outside every cell yields null.
     */
    private Element findSelectedRowOrCell(Element selectedElement) {
        if (tableSpec.isRow(selectedElement)) {
            return selectedElement;
        }

        return findSelectedCell(selectedElement);
    }

    //
    // Table structure, as given by the table specification.
    //
    protected boolean hasRowGroupElements() {
        return tableSpec.hasRowGroups();
    }

    protected boolean isRowGroupElement(Element element) {
        return tableSpec.isRowGroup(element);
    }

    protected boolean isCellElement(Element element) {
        return tableSpec.isCell(element);
    }

    /**
     * Returns the result of {@code newRowElementFullImpl}.
     */
    protected Element newRowElement(Element prototypeElement /* optional */) {
        return newRowElementFullImpl(prototypeElement);
    }

    /**
     * Returns the result of {@code newCellElementFullImpl}.
     */
    protected Element newCellElement(Element prototypeElement /* optional */) {
        return newCellElementFullImpl(prototypeElement);
    }

    // overriding
    protected void cellElementSetBounds(Element cellElement,
            int startRow, int startColumn, int rowSpan, int columnSpan) {
        // Only the spans are stored in the document; start row and column are not persisted. A
        // span of 1 or less removes the attribute, and with a delta spec a span of 3 is written as
        // 2.
        tableSpec.setRowSpan(cellElement, rowSpan);
        tableSpec.setColumnSpan(cellElement, columnSpan);
    }

    // overriding
    protected void cellElementMerge(Element cellElement, Element[] cloneElements) {
        // Without a document type nothing is merged and the call returns silently.
        DocumentType documentType = DocumentTypeUtil.getDocumentType(cellElement);
        if (documentType != null) {
            ArrayList<Node> nodes = new ArrayList<Node>();

            for (int i = 0; i < cloneElements.length; ++i) {
                Element element = cloneElements[i];

                for (Node node = element.getFirstChild(); node != null;
                        node = node.getNextSibling()) {
                    // Gathers the copy() of every child node, elements and text alike, of each
                    // clone in array order, so the merged content keeps the clones' order.
                    nodes.add(node.copy());
                }
            }

            int size = nodes.size();
            if (size > 0) {
                Node[] contentNodes = new Node[size];
                nodes.toArray(contentNodes);

                // append contentNodes to cellElement.
                ElementEditor editor = new ElementEditor(documentType, cellElement);

                // Checked against the document type first; if the combined content is not allowed
                // at the end of the cell, nothing is appended and no error is raised.
                if (editor.canInsert(null /* at end */, contentNodes, contentNodes.length)) {
                    editor.insert(null /* at end */, contentNodes, contentNodes.length);
                }
            }
        }
    }
}
