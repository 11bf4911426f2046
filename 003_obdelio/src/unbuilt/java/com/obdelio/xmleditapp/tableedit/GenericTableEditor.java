/*
 * Builds a table model from an XML element tree according to a GenericTableSpec, and decides which
 * table edit operations apply to the current element. createTableBody walks from the table element
 * down to row groups, rows and cells, and returns null with invalidTableReason set when a row
 * group has no row or a row has no cell. The can* predicates climb from the current element to the
 * nearest cell, or accept a row directly. newRowElement and newCellElement build fresh elements
 * through the document type when one is known, and cellElementSetBounds and cellElementMerge write
 * spans and merged content back onto cell elements.
 */
package com.obdelio.xmleditapp.tableedit;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.edit.ClipboardSupport;
import com.obdelio.xmledit.edit.Editor;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.util.MiscUtil;

import java.util.ArrayList;

/**
 * Table editor for table-like elements described by a
 * {@link GenericTableSpec}.
 */
public class GenericTableEditor extends TableEditor
{
    /**
     * Source of every element-name test and span attribute used below; the no-argument constructor
     * leaves it null, so a subclass using that constructor must set it before any method that
     * classifies elements runs.
     */
    protected GenericTableSpec tableSpec;

    public GenericTableEditor(GenericTableSpec tableSpec)
    {
        this.tableSpec = tableSpec;
    }

    /**
     * Leaves tableSpec null for subclasses that assign it themselves.
     */
    protected GenericTableEditor()
    {}

    /** Returns this editor's table description. */
    public GenericTableSpec getTableSpec()
    {
        return tableSpec;
    }

    /**
     * Splits the table into table body, row groups, rows, and cells
     * depending on <code>tableSpec</code>.
     */
    protected TableBody createTableBody(Element tableElement)
    {
        TableBody tableBody = new TableBody(tableElement);
        // Null means the table is invalid; collectRows or collectCells has already stored the
        // reason in invalidTableReason.
        RowGroup[] rowGroups = collectRowGroups(tableElement, tableBody);
        if( rowGroups == null )
        {
            return null;
        }

        // Row groups are attached only after the whole tree was collected, so a failing table
        // never leaves a half-initialized body behind.
        tableBody.initRowGroups(rowGroups);
        return tableBody;
    }

    private final RowGroup[] collectRowGroups(
        Element tableElement, TableBody tableBody)
    {
        // The child element count is an upper bound on the number of groups; the unused tail is
        // cut off by trimToSize at the end.
        RowGroup[] rowGroups = new RowGroup[tableElement.getChildElementCount()];
        int rowGroupCount = 0;

        // Only children whose name is a configured row group name become groups; any other child
        // element is skipped.
        if( tableSpec.hasRowGroups() )
        {
            for(Node child = tableElement.getFirstChild();
                child != null; child = child.getNextSibling())
            {
                if( !(child instanceof Element) )
                {
                    continue;
                }

                Element childElement = (Element) child;
                if( tableSpec.isRowGroup(childElement) )
                {
                    RowGroup rowGroup = new RowGroup(tableBody, childElement);
                    Row[] rows = collectRows(childElement, rowGroup);
                    if( rows == null )
                    {
                        return null;
                    }

                    rowGroup.initRows(rows);
                    rowGroups[rowGroupCount++] = rowGroup;
                }
            }
        }

        // Also taken when the spec allows row groups but none is present. If at least one group
        // was found, rows placed directly under the table element are not collected. The slot for
        // this fallback group always exists, because collectRows returns null when the table
        // element has no child elements.
        if( rowGroupCount == 0 )
        {
            // The table rows are directly enclosed inside the table body element.
            RowGroup rowGroup = new RowGroup(tableBody, null);
            Row[] rows = collectRows(tableElement, rowGroup);
            if( rows == null )
            {
                return null;
            }

            rowGroup.initRows(rows);
            rowGroups[rowGroupCount++] = rowGroup;
        }

        return (RowGroup[]) MiscUtil.trimToSize(rowGroups, rowGroupCount);
    }

    /**
     * Children that are not row elements, such as text or unrelated elements, are skipped.
     */
    private final Row[] collectRows(Element rowGroupElement, RowGroup rowGroup)
    {
        Row[] rows = new Row[rowGroupElement.getChildElementCount()];
        int rowCount = 0;

        for(Node child = rowGroupElement.getFirstChild();
            child != null; child = child.getNextSibling())
        {
            if( !(child instanceof Element) )
            {
                continue;
            }

            Element childElement = (Element) child;
            if( tableSpec.isRow(childElement) )
            {
                Row row = new Row(rowGroup, childElement);
                Cell[] cells = collectCells(childElement, row);
                if( cells == null )
                {
                    return null;
                }

                row.initCells(cells);
                rows[rowCount++] = row;
            }
        }

        // A group without any row makes the whole table invalid.
        if( rowCount == 0 )
        {
            invalidTableReason = Msg.msg("emptyRowGroup", rowGroupElement);
            return null;
        }

        return (Row[]) MiscUtil.trimToSize(rows, rowCount);
    }

    private final Cell[] collectCells(Element rowElement, Row row)
    {
        Cell[] cells = new Cell[rowElement.getChildElementCount()];
        int cellCount = 0;

        for(Node child = rowElement.getFirstChild();
            child != null; child = child.getNextSibling())
        {
            if( !(child instanceof Element) )
            {
                continue;
            }

            Element childElement = (Element) child;
            if( tableSpec.isCell(childElement) )
            {
                // Spans come from the cell's attributes through the spec; without a span attribute
                // in the spec they are 1.
                int rowSpan = tableSpec.getRowSpan(childElement);
                int columnSpan = tableSpec.getColumnSpan(childElement);

                // Initialized later.
                int startRow = -1;
                int startColumn = -1;

                Cell cell = new Cell(row, childElement, startRow, startColumn,
                                     rowSpan, columnSpan);

                cells[cellCount++] = cell;
            }
        }

        // A row without any cell makes the whole table invalid.
        if( cellCount == 0 )
        {
            invalidTableReason = Msg.msg("emptyRow", rowElement);
            return null;
        }

        return (Cell[]) MiscUtil.trimToSize(cells, cellCount);
    }

    /**
     * Column operations need the current element to be a cell or to lie inside one; the paste
     * variant further needs checkPastable to accept the clipboard content.
     */
    public boolean canInsertColumn(boolean insertAfterColumn, Element currentElement)
    {
        return findSelectedCell(currentElement) != null;
    }

    public boolean canPasteColumn(
        boolean insertAfterColumn, Element currentElement, String flavor,
        ClipboardSupport clipboardSupport)
    {
        return findSelectedCell(currentElement) != null &&
               checkPastable(flavor, clipboardSupport) != null;
    }

    public boolean canDeleteColumn(Element currentElement)
    {
        return findSelectedCell(currentElement) != null;
    }

    public boolean canCutColumn(Element currentElement)
    {
        return findSelectedCell(currentElement) != null;
    }

    public boolean canCopyColumn(Element currentElement)
    {
        return findSelectedCell(currentElement) != null;
    }

    /**
     * Row operations also accept the current element being a row itself, not only an element
     * inside a cell.
     */
    public boolean canInsertRow(boolean insertAfterRow, Element currentElement)
    {
        return findSelectedRowOrCell(currentElement) != null;
    }

    public boolean canPasteRow(
        boolean insertAfterRow, Element currentElement, String flavor,
        ClipboardSupport clipboardSupport)
    {
        return findSelectedRowOrCell(currentElement) != null &&
               checkPastable(flavor, clipboardSupport) != null;
    }

    public boolean canDeleteRow(Element currentElement)
    {
        return findSelectedRowOrCell(currentElement) != null;
    }

    public boolean canCutRow(Element currentElement)
    {
        return findSelectedRowOrCell(currentElement) != null;
    }

    public boolean canCopyRow(Element currentElement)
    {
        return findSelectedRowOrCell(currentElement) != null;
    }

    // Cell merging and splitting
    // ----------------------------------------------------

    public boolean canIncrColumnSpan(Element currentElement)
    {
        // Spans cannot change when the spec names no span attribute for that direction.
        if( !tableSpec.hasColumnSpan() )
        {
            return false;
        }
        return findSelectedCell(currentElement) != null;
    }

    public boolean canDecrColumnSpan(Element currentElement)
    {
        if( !tableSpec.hasColumnSpan() )
        {
            return false;
        }

        Element cellElement = findSelectedCell(currentElement);
        if( cellElement == null )
        {
            return false;
        }

        // A span of 1 cannot shrink. Example: colspan="3" without delta gives 3, so decrementing
        // is allowed; a missing attribute gives 1, so it is not.
        return tableSpec.getColumnSpan(cellElement) != 1;
    }

    public boolean canIncrRowSpan(Element currentElement)
    {
        if( !tableSpec.hasRowSpan() )
        {
            return false;
        }
        return findSelectedCell(currentElement) != null;
    }

    public boolean canDecrRowSpan(Element currentElement)
    {
        if( !tableSpec.hasRowSpan() )
        {
            return false;
        }

        Element cellElement = findSelectedCell(currentElement);
        if( cellElement == null )
        {
            return false;
        }

        return tableSpec.getRowSpan(cellElement) != 1;
    }

    // -----------------------------------------------------------------

    private Element findSelectedCell(Element currentElement)
    {
        // Checks the element itself first, then each ancestor, returning the nearest cell or null
        // when the top of the tree is reached.
        Element e = currentElement;
        while( e != null )
        {
            if( tableSpec.isCell(e) )
            {
                return e;
            }

            e = e.getParentElement();
        }

        return null;
    }

    private Element findSelectedRowOrCell(Element currentElement)
    {
        // Only the element itself is tested as a row, not its ancestors; an element inside a row
        // but outside any cell therefore yields null.
        if( tableSpec.isRow(currentElement) )
        {
            return currentElement;
        }

        return findSelectedCell(currentElement);
    }

    /**
     * currentElement serves as the template: the new row gets its name and element type, and is
     * created in the context of its parent.
     */
    protected Element newRowElement(Element currentElement)
    {
        ElementType elementType = null;

        DocumentType docType = DocumentTypeUtil.getDocumentType(currentElement);
        if( docType != null )
        {
            elementType = docType.getElementType(currentElement);
        }

        Element rowElement;

        if( elementType != null )
        {
            InstanceCreator creator = new InstanceCreator(docType);
            rowElement = creator.createInstance(currentElement, elementType);

            // Delete all cells from rowElement.
            Node rowChild = rowElement.getFirstChild();

            // The content model may force cells into the new instance; they are removed so the
            // caller can add cells matching the table's column layout.
            while( rowChild != null )
            {
                // The next sibling is saved before removeChild, since it cannot be reached from a
                // node already detached.
                Node nextRowChild = rowChild.getNextSibling();

                if( (rowChild instanceof Element) &&
                     tableSpec.isCell((Element) rowChild) )
                {
                    rowElement.removeChild(rowChild);
                }

                rowChild = nextRowChild;
            }
        }
        else
        {
            // Without a known element type the row is a bare element with the same name and no
            // children.
            rowElement = new Element(currentElement.getName());
        }

        return rowElement;
    }

    /**
     * Creates new instances of an element type, in the context of
     * an existing element.
     */
    protected final static class InstanceCreator extends Editor
    {
        public InstanceCreator(DocumentType docType)
        {
            super(docType);
        }

        public Element createInstance(Element context, ElementType elementType)
        {
            // A root element has no parent to give context, so the type creates the instance
            // itself with the inherited creation options.
            Element parent = context.getParentElement();
            if( parent == null )
            {
                // context is a root element.
                return elementType.createInstance(context.getName(),
                                                  createInstanceOptions);
            }
            else
            {
                // Otherwise the instance is created as a child of the parent, under the same name
                // as context.
                return createInstance(parent, elementType, context.getName());
            }
        }
    }

    protected Element newCellElement(Element currentElement)
    {
        ElementType elementType = null;

        DocumentType docType = DocumentTypeUtil.getDocumentType(currentElement);
        if( docType != null )
        {
            elementType = docType.getElementType(currentElement);
        }

        Element cellElement;

        // Without a document type the cell gets an empty Text child so it still has a place for
        // content.
        if( elementType == null )
        {
            cellElement = new Element(currentElement.getName());
            cellElement.appendChild(new Text());
        }
        else
        {
            InstanceCreator creator = new InstanceCreator(docType);
            cellElement = creator.createInstance(currentElement, elementType);
        }

        return cellElement;
    }

    protected boolean isCellElement(Element element)
    {
        return tableSpec.isCell(element);
    }

    protected void cellElementSetBounds(
        Element cellElement, int startRow, int startColumn,
        int rowSpan, int columnSpan)
    {
        // startRow and startColumn are not stored on the element; only the spans are written, and
        // the spec removes a span attribute when the span is 1 or less.
        tableSpec.setRowSpan(cellElement, rowSpan);
        tableSpec.setColumnSpan(cellElement, columnSpan);
    }

    protected void cellElementMerge(Element target, Element[] sources)
    {
        // Without a document type no content is moved into target.
        DocumentType docType = DocumentTypeUtil.getDocumentType(target);
        if( docType == null )
        {
            return; // Nothing to do.
        }

        ArrayList content = new ArrayList();

        // Copies are taken in source order, and the source elements themselves are not modified
        // here.
        for(int i = 0; i < sources.length; ++i)
        {
            // Also copy non-element nodes.
            Node child = sources[i].getFirstChild();
            while( child != null )
            {
                content.add(child.copy());
                child = child.getNextSibling();
            }
        }

        int count = content.size();

        if( count > 0 )
        {
            Node[] nodes = new Node[count];
            content.toArray(nodes);

            ElementEditor ee = new ElementEditor(docType, target);
            // If the target's content model refuses the combined nodes, nothing is inserted and
            // the sources' content is not carried over.
            if ( ee.canInsert(null, nodes, nodes.length) )
            {
                ee.insert(null, nodes, nodes.length);
            }
        }
    }
}
