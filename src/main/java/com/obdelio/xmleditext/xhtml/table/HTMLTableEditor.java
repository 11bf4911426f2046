/*
 * Builds the table model for an HTML table element and adapts the generic table editor to HTML
 * markup. createTableBody collects col and colgroup children first, then row groups, rows and td
 * or th cells. It returns null, with invalidTableReason set, when a row group has no tr or a row
 * has no cell. The can* checks require the context to be inside a cell, or at a tr for row
 * operations, before deferring to the base class, and the column insert, paste and delete
 * overrides adjust col span attributes after the base class has edited the cells.
 */
package com.obdelio.xmleditext.xhtml.table;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.table.Cell;
import com.obdelio.xmledit.cmd.table.Row;
import com.obdelio.xmledit.cmd.table.RowGroup;
import com.obdelio.xmledit.cmd.table.TableBody;
import com.obdelio.xmledit.cmd.table.TableComponent;
import com.obdelio.xmledit.cmd.table.TableEditor;
import com.obdelio.xmledit.edit.EditUtil;

public class HTMLTableEditor extends TableEditor {
    /**
     * Attributes copied from an old row or cell element to a new one, so inserted rows and cells
     * keep the same alignment.
     */
    static protected final Name[] CELL_ALIGNMENT_ATTRIBUTES =
    { 
	TableAttributeName.ALIGN, TableAttributeName.CHAR,
	TableAttributeName.CHAROFF,  TableAttributeName.VALIGN
    };

    public HTMLTableEditor() {
    }

    /**
     * Cols are set before row groups because initCols computes the col starts that
     * HTMLTableBody.layoutCells reads when resolving colspan 0. A null from collectRowGroups marks
     * the table invalid.
     */
    protected TableBody createTableBody(Element elem) {
	HTMLTableBody tableBody = new HTMLTableBody(elem);

	Col[] cols = collectCols(elem, tableBody);
	tableBody.initCols(cols);

	RowGroup[] rowGroups = collectRowGroups(elem, tableBody);
	if (rowGroups == null) {
	    return null;
	}
	tableBody.initRowGroups(rowGroups);

	return tableBody;
    }

    /**
     * Gathers thead, tbody and tfoot children in document order into an array sized by the child
     * element count and trimmed to the number filled. If no tbody was found, the table's own tr
     * children form one more row group with a null peer, so a table with only a thead needs direct
     * tr children, or collectRows reports emptyRowGroup.
     */
    private final RowGroup[] collectRowGroups(Element e, TableBody tableBody) {
	RowGroup[] rowGroups = new RowGroup[e.getChildElementCount()];
	int n = 0;
	boolean hasTbody = false;

	for (Node child = e.getFirstChild(); child != null;
	     child = child.getNextSibling()) {
	    if (child instanceof Element) {
		Element child_e = (Element) child;
		String childLocalName = child_e.getLocalName();

		if ("tbody".equals(childLocalName) ||
		    "thead".equals(childLocalName) ||
		    "tfoot".equals(childLocalName)) {

		    RowGroup rowGroup = new RowGroup(tableBody, child_e);

		    Row[] rows = collectRows(child_e, rowGroup);
		    if (rows == null) {
			return null;
		    }
		    rowGroup.initRows(rows);

		    rowGroups[n++] = rowGroup;

		    if ("tbody".equals(childLocalName)) {
			hasTbody = true;
		    }
		}
	    }
	}

	if (!hasTbody) {
	    // Rows are direct children of the table element.

	    RowGroup rowGroup = new RowGroup(tableBody, null);
	    Row[] rows = collectRows(e, rowGroup);
	    if (rows == null) {
		return null;
	    }
	    rowGroup.initRows(rows);

	    rowGroups[n++] = rowGroup;
	}

	return ArrayUtil.trimToSize(rowGroups, n);
    }

    /**
     * Only tr children count; other elements are skipped. A row with no cells makes the whole
     * result null, and a group with no rows records emptyRowGroup for its peer element.
     */
    private final Row[] collectRows(Element rowGroupPeer, RowGroup rowGroup) {
	Row[] rows = new Row[rowGroupPeer.getChildElementCount()];
	int n = 0;

	for (Node child = rowGroupPeer.getFirstChild(); child != null; 
	     child = child.getNextSibling()) {
	    if (child instanceof Element) {
		Element e = (Element) child;

		if ("tr".equals(e.getLocalName())) {
		    Row row = new Row(rowGroup, e);

		    Cell[] cells = collectCells(e, row);
		    if (cells == null) {
			return null;
		    }
		    row.initCells(cells);

		    rows[n++] = row;
		}
	    }
	}

	if (n == 0) {
	    invalidTableReason = Msg.msg("emptyRowGroup", rowGroupPeer);
	    return null;
	}

	return ArrayUtil.trimToSize(rows, n);
    }

    // Collects the cell children of a tr element.
    private final Cell[] collectCells(Element rowPeer, Row row) {
	Cell[] cells = new Cell[rowPeer.getChildElementCount()];
	int n = 0;

	for (Node child = rowPeer.getFirstChild(); child != null; 
	     child = child.getNextSibling()) {
	    if (child instanceof Element) {
		Element e = (Element) child;
		String localName = e.getLocalName();

		if ("td".equals(localName) || "th".equals(localName)) {
		    // Spans are read with bounds 0 to Integer.MAX_VALUE and default 1, so a 0 reaches
		    // layoutCells, which stretches the cell to the end of its row group or colgroup. Row
		    // and column stay -1 until layout sets the bounds.
		    int rowSpan = e.getIntAttribute(TableAttributeName.ROWSPAN,
						    0, Integer.MAX_VALUE, 1);
		    int colSpan =
			e.getIntAttribute(TableAttributeName.COLSPAN,
					  0, Integer.MAX_VALUE, 1);

		    Cell cell = new Cell(row, e, -1, -1, rowSpan, colSpan);

		    cells[n++] = cell;
		}
	    }
	}

	if (n == 0) {
	    invalidTableReason = Msg.msg("emptyRow", rowPeer);
	    return null;
	}

	return ArrayUtil.trimToSize(cells, n);
    }

    /**
     * Called on the table with the table body as parent, then again on each colgroup with the
     * ColGroup as parent. In that nested call tableBody is null, so a colgroup inside a colgroup
     * is skipped and nesting stays one level deep.
     */
    private final Col[] collectCols(Element e, TableComponent parent) {
	TableBody tableBody = 
	    (parent instanceof TableBody) ? (TableBody) parent : null;
	Col[] cols = new Col[e.getChildElementCount()];
	int n = 0;

	for (Node child = e.getFirstChild(); child != null;
	     child = child.getNextSibling()) {
	    if (child instanceof Element) {
		Element child_e = (Element) child;
		String childLocalName = child_e.getLocalName();

		if ("col".equals(childLocalName)) {
		    int span = child_e.getIntAttribute(TableAttributeName.SPAN, 
					       1, Integer.MAX_VALUE, 1);
		    Col col = new Col(parent, child_e, 0, span);

		    cols[n++] = col;
		} else if ("colgroup".equals(childLocalName) && tableBody != null) {
		    int span = child_e.getIntAttribute(TableAttributeName.SPAN, 
					       1, Integer.MAX_VALUE, 1);
		    // column and span will be set later, in initCols()...
		    ColGroup colGroup = new ColGroup(tableBody, child_e, 0, span);

		    Col[] colGroup_cols = collectCols(child_e, colGroup);
		    colGroup.initCols(colGroup_cols);

		    cols[n++] = colGroup;
		}
	    }
	}

	return ArrayUtil.trimToSize(cols, n);
    }

    /**
     * Column operations are only offered when the context element is a td or th or lies inside
     * one.
     */
    public boolean canInsertColumn(boolean before, 
				   Element contextElement) {
	Element cell = findSelectedCell(contextElement);
	if (cell == null) {
	    return false;
	}

	return super.canInsertColumn(before, contextElement);
    }

    public boolean canPasteColumn(boolean before, Element contextElement,
				  String clipboard) {
	Element cell = findSelectedCell(contextElement);
	if (cell == null) {
	    return false;
	}

	return super.canPasteColumn(before, contextElement, clipboard);
    }

    public boolean canDeleteColumn(Element contextElement) {
	Element cell = findSelectedCell(contextElement);
	if (cell == null) {
	    return false;
	}

	return super.canDeleteColumn(contextElement);
    }

    public boolean canCutColumn(Element contextElement) {
	Element cell = findSelectedCell(contextElement);
	if (cell == null) {
	    return false;
	}

	return super.canCutColumn(contextElement);
    }

    public boolean canCopyColumn(Element contextElement) {
	Element cell = findSelectedCell(contextElement);
	if (cell == null) {
	    return false;
	}

	return super.canCopyColumn(contextElement);
    }

    /**
     * Row operations also accept a tr element as the context itself, not just a cell inside it.
     */
    public boolean canInsertRow(boolean before, Element contextElement) {
	Element rowOrCell = findSelectedRowOrCell(contextElement);
	if (rowOrCell == null) {
	    return false;
	}

	return super.canInsertRow(before, contextElement);
    }

    public boolean canPasteRow(boolean before, Element contextElement,
				  String clipboard) {
	Element rowOrCell = findSelectedRowOrCell(contextElement);
	if (rowOrCell == null) {
	    return false;
	}

	return super.canPasteRow(before, contextElement, clipboard);
    }

    public boolean canDeleteRow(Element contextElement) {
	Element rowOrCell = findSelectedRowOrCell(contextElement);
	if (rowOrCell == null) {
	    return false;
	}

	return super.canDeleteRow(contextElement);
    }

    public boolean canCutRow(Element contextElement) {
	Element rowOrCell = findSelectedRowOrCell(contextElement);
	if (rowOrCell == null) {
	    return false;
	}

	return super.canCutRow(contextElement);
    }

    public boolean canCopyRow(Element contextElement) {
	Element rowOrCell = findSelectedRowOrCell(contextElement);
	if (rowOrCell == null) {
	    return false;
	}

	return super.canCopyRow(contextElement);
    }

    public boolean canIncrColumnSpan(Element contextElement) {
	Element cell = findSelectedCell(contextElement);
	if (cell == null) {
	    return false;
	}

	return super.canIncrColumnSpan(contextElement);
    }

    public boolean canDecrColumnSpan(Element contextElement) {
	Element cell = findSelectedCell(contextElement);
	if (cell == null) {
	    return false;
	}

	// A missing colspan reads as 1, and a span of 1 cannot shrink, so the base class is not
	// consulted.
	int colspan = cell.getIntAttribute(TableAttributeName.COLSPAN, 1,
					   Integer.MAX_VALUE, 1);
	if (colspan <= 1) {
	    return false;
	}

	return super.canDecrColumnSpan(contextElement);
    }

    public boolean canIncrRowSpan(Element contextElement) {
	Element cell = findSelectedCell(contextElement);
	if (cell == null) {
	    return false;
	}

	return super.canIncrRowSpan(contextElement);
    }

    public boolean canDecrRowSpan(Element contextElement) {
	Element cell = findSelectedCell(contextElement);
	if (cell == null) {
	    return false;
	}

	int rowspan = cell.getIntAttribute(TableAttributeName.ROWSPAN, 1,
					   Integer.MAX_VALUE, 1);

	if (rowspan <= 1) {
	    return false;
	}

	return super.canDecrRowSpan(contextElement);
    }

    /**
     * Walks from the context element up through its ancestors and returns the first td or th, or
     * null when none is found.
     */
    private Element findSelectedCell(Element contextElement) {
	Element e = contextElement;

	while (e != null) {
	    String localname = e.getLocalName();

	    if ("td".equals(localname) || "th".equals(localname)) {
		return e;
	    }

	    e = e.getParentElement();
	}

	return null;
    }

    private Element findSelectedRowOrCell(Element contextElement) {
	if ("tr".equals(contextElement.getLocalName())) {
	    return contextElement;
	}

	return findSelectedCell(contextElement);
    }

    /**
     * After the base class inserts the cells, the col covering the cell's start column gets one
     * more span, e.g. span 2 becomes span="3".
     */
    protected void doInsertColumn(boolean before, Cell cell) {
	super.doInsertColumn(before, cell);

	colIncrSpan(cell.getStartColumn());
    }

    protected Element[] doPasteColumn(boolean before, Cell cell,
				      Cell[] clipToCells) {
	Element[] newCellElems = super.doPasteColumn(before, cell, clipToCells);

	colIncrSpan(cell.getStartColumn());

	return newCellElems;
    }

    /**
     * Writes the span plus one on the innermost col covering the column; if no col covers it,
     * nothing changes.
     */
    private void colIncrSpan(int column) {
	HTMLTableBody tableBody = (HTMLTableBody) getTableBody();
	Col col = tableBody.getColContaining(column);

	if (col != null) {
	    int span = col.getSpan();
	    col.getPeerElement().putAttribute(TableAttributeName.SPAN,
					      Integer.toString(span + 1));
	}
    }

    protected void doDeleteColumn(Cell cell, Cell[] deleteCells) {
	super.doDeleteColumn(cell, deleteCells);

	colDecrSpan(cell.getStartColumn());
    }

    /**
     * Shrinks the covering col's span by one, e.g. 3 to 2, or removes its element when the span is
     * 1. A lone col inside a colgroup takes the colgroup element with it, so no empty colgroup is
     * left; an empty colgroup with span 1 is removed itself.
     */
    private void colDecrSpan(int column) {
	HTMLTableBody tableBody = (HTMLTableBody) getTableBody();
	Col col = tableBody.getColContaining(column);

	if (col == null) {
	    return;
	}

	Element e = col.getPeerElement();

	if (col.getSpan() > 1) {
	    e.putAttribute(TableAttributeName.SPAN,
			   Integer.toString(col.getSpan() - 1));
	} else {
	    if (!(col instanceof ColGroup)) {
		Object parent = col.getParentComponent();

		if (parent instanceof ColGroup) {
		    if (((ColGroup) parent).getCols().length == 1) {
			// Will remove the enclosing colgroup as well.
			e = ((ColGroup) parent).getPeerElement();
		    }
		}
	    }

	    e.getParent().removeChild(e);
	}
    }

    /**
     * HTML tables always group rows in thead, tbody or tfoot, or the implicit group built in
     * collectRowGroups.
     */
    protected boolean hasRowGroupElements() {
	return true;
    }

    protected boolean isRowGroupElement(Element e) {
	String localname = e.getLocalName();

	return "tbody".equals(localname) || "thead".equals(localname) ||
	    "tfoot".equals(localname);
    }

    protected boolean isCellElement(Element e) {
	String localname = e.getLocalName();

	return "td".equals(localname) || "th".equals(localname);
    }

    /**
     * The new row gets the old row's align, char, charoff and valign when present.
     */
    protected Element newRowElement(Element oldRowElem) {
	Element newRowElem = newRowElementImpl(oldRowElem);
	copyAttributes(oldRowElem, newRowElem, CELL_ALIGNMENT_ATTRIBUTES);
	return newRowElem;
    }

    /**
     * Copies each listed attribute that the old element has; absent ones are left as they are on
     * the new element rather than removed.
     */
    static private final void copyAttributes(Element oldElem, Element newElem,
					     Name[] attributes) {
	for (int i = 0; i < attributes.length; ++i) {
	    Name attr = attributes[i];
	    String attrValue = oldElem.getAttribute(attr);

	    if (attrValue != null) {
		newElem.putAttribute(attr, attrValue);
	    }
	}
    }

    protected Element newCellElement(Element oldCellElem) {
	Element newCellElem = newCellElementImpl(oldCellElem);
	copyAttributes(oldCellElem, newCellElem, CELL_ALIGNMENT_ATTRIBUTES);
	return newCellElem;
    }

    /**
     * A span of 1 or less is written by removing the attribute, since a missing rowspan or colspan
     * reads back as 1. Row and column are not written, because the cell's position in the markup
     * already gives them.
     */
    protected void cellElementSetBounds(Element cellElem, int row, int column,
					int rowSpan, int columnSpan) {
	if (rowSpan > 1) {
	    cellElem.putAttribute(TableAttributeName.ROWSPAN, 
				  Integer.toString(rowSpan));
	} else {
	    cellElem.removeAttribute(TableAttributeName.ROWSPAN);
	}

	if (columnSpan > 1) {
	    cellElem.putAttribute(TableAttributeName.COLSPAN, 
				  Integer.toString(columnSpan));
	} else {
	    cellElem.removeAttribute(TableAttributeName.COLSPAN);
	}
    }

    /**
     * Appends copies of every child of each source cell, in order, to the destination.
     * EditUtil.mergeContiguousText then runs on the destination only when some copied node was
     * text.
     */
    protected void cellElementMerge(Element destElem, Element[] sourceElems) {
	boolean hasTexts = false;

	for (int i = 0; i < sourceElems.length; ++i) {
	    Element sourceElem = sourceElems[i];

	    for (Node child = sourceElem.getFirstChild(); child != null; 
		 child = child.getNextSibling()) {
		Node copy = child.copy();
		if (copy instanceof Text) {
		    hasTexts = true;
		}

		destElem.appendChild(copy);
	    }
	}

	if (hasTexts) {
	    EditUtil.mergeContiguousText(destElem);
	}
    }
}
