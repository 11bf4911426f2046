package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TableBody;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.GadgetListImpl;
import com.obdelio.xmledit.view.NodeView;

import java.util.Arrays;
import java.util.IdentityHashMap;

/**
 * A table body gadget which is part of a <code>StyledElementView</code>.
 */
public class TableBodyVP extends TableBody implements StyledElementViewPart {
    private StyledElementView view;
    private byte role;

    public TableBodyVP(Style style, StyledElementView view, int role) {
        super(style);
        this.view = view;
        // The role is stored as a byte, so it must lie in -128..127; 200, for instance, would be
        // read back as -56.
        this.role = (byte) role;
    }

    @Override
    public NodeView getView() {
        return view;
    }

    @Override
    public ElementView getElementView() {
        return view;
    }

    @Override
    public StyledElementView getStyledElementView() {
        return view;
    }

    public int getRole() {
        return role;
    }

    @Override
    public void detachingViewFromModel(Document doc, int view_index) {
        // NOOP.
    }

//-----------------------------------------------------------------------

    // Finding a TableBodyVP.

    private static GadgetListImpl gadgetList = new GadgetListImpl();

    /**
     * Finds the table body displaying the given element or one of its
     * child elements.
     */
    public static TableBodyVP findTable(Element element) {
        Document doc = element.getDocument();

        if (doc == null) {
            return null;
        }

	// The same index i selects both the document listener and the view data each element keeps for
	// that listener, so every lookup below stays within one view.
	int listener_count = doc.getDocumentListenerCount(true);

	for (int i = 0; i < listener_count; ++i) {
	    Object data = element.getDocumentListenerData(i);

	    if (data == null || !(data instanceof StyledElementView)) {
		continue;
	    }

	    Element tr_element = null;
	    TableView view = null;

	    // A view that is not a TableView may belong to the table element itself, so its child
	    // elements are checked for one displayed by a TableView; tr_element then holds that child.
	    if (!(data instanceof TableView)) {
		// Look for a child element viewed by a TableView.
		for (Node sibling = element.getFirstChild();
		     sibling != null; sibling = sibling.getNextSibling()) {
		    if (sibling instanceof Element) {
			tr_element = (Element) sibling;
			data = tr_element.getDocumentListenerData(i);

			if (data != null && data instanceof TableView) {
			    view = (TableView) data;
			    break;
			}
		    }
		}
	    } else {
		tr_element = element;
		view = (TableView) data;
	    }

	    if (view == null) {
		continue;
	    }

	    gadgetList.removeAll();
	    view.getGadgets(gadgetList, i);

	    for (int j = 0; j < gadgetList.size; ++j) {
		Gadget g = gadgetList.list[j];

		if (!(g instanceof StyledElementViewPart)) {
		    continue;
		}
		// Only parts with role 1 are searched for a table body.
		if (((StyledElementViewPart) g).getRole() == 1) {
		    TableBodyVP t = findTableBodyVP(g, tr_element);
		    if (t != null) {
			return t;
		    }
		}
	    }
	}

	return null;
    }

    private static final TableBodyVP findTableBodyVP(
            Gadget g, Element model) {

        if (g instanceof TableBodyVP) {
            return (TableBodyVP) g;
        } else if (g instanceof GadgetContainer) {
            Gadget[] children = ((GadgetContainer) g).getChildren();
            for (int i = 0; i < children.length; ++i) {
                Gadget c = children[i];

                if (!(c instanceof StyledElementViewPart)) {
                    continue;
                }
                // Only children showing the same model element are followed, so the search stays
                // inside the gadgets of that one element.
                if (((StyledElementViewPart) c).getView().getModel() != model) {
                    continue;
                }

                // Searching in the whole sub-tree.
                if (((StyledElementViewPart) c).getRole() == 1) {
                    TableBodyVP t = findTableBodyVP(c, model);
                    if (t != null) {
                        return t;
                    }
                }
            }
        }

        return null;
    }

//------------------------------------------------------------------------

    // Finding a row and a column.

    // Returns a table, cell column, and cell row (first row is indexed
    // 1), of a specified element.

    /**
     * Result of {@link TableBodyVP#findRowColumn findRowColumn}.
     */
    public static final class RowColumn {
        /** The table which contains the given element. */
        public TableBodyVP table;

        /** The row which contains the given element. */
        public int row;

        /** The column which contains the given element. */
        public int column;
    }

    /**
     * Shared scratch cell info, reused by every call to findRowColumn.
     */
    private static TableBody.CellInfo cellInfo2 = new TableBody.CellInfo();

    /**
     * Finds the row and column of a &lt;td&gt; element.
     *
     * @param element a &lt;td&gt; element
     * @return a RowColumn object holding the results of this operation
     */
    public static RowColumn findRowColumn(Element element) {
        RowColumn rowColumn = new RowColumn();

        if (findRowColumn(element, rowColumn)) {
            return rowColumn;
        } else {
            return null;
        }
    }

    /**
     * Finds the row and column of a &lt;td&gt; element.
     *
     * @param element a &lt;td&gt; element
     * @param rowColumn holds (output) the results of this operation
     * @return true on success; false otherwise
     */
    public static boolean findRowColumn(Element element, RowColumn rowColumn) {
        rowColumn.table = null;
        rowColumn.row = -1;
        rowColumn.column = -1;

        Document doc = element.getDocument();

        if (doc == null) {
            return false;
        }

        int listener_count = doc.getDocumentListenerCount(true);

        for (int i = 0; i < listener_count; ++i) {
            Object data = element.getDocumentListenerData(i);

            if (data == null || !(data instanceof StyledElementView)) {
                continue;
            }

            // Walk UP untill a <td> is found.
            Element cell_element = element;
            CellView view = null;

            // Walks up from the element until an ancestor is viewed by a CellView; the walk stops
            // at the root or at the first ancestor with no view data for index i.
            do {
                if (data instanceof CellView) {
                    view = (CellView) data;
                    break;
                }

                cell_element = cell_element.getParentElement();
                if (cell_element != null) {
                    data = cell_element.getDocumentListenerData(i);
                } else {
                    data = null;
                }
            } while (data != null);

            if (view == null) {
                continue;
            }

            gadgetList.removeAll();
            view.getGadgets(gadgetList, i);

            for (int j = 0; j < gadgetList.size; ++j) {
                Gadget g = gadgetList.list[j];

                // Only gadgets placed directly in a TableBodyVP can be located as cells.
                if (!(g.parent instanceof TableBodyVP)) {
                    continue;
                }
                TableBodyVP table = (TableBodyVP) g.parent;

                cellInfo2.gadget = g;
                if (table.findCell(cellInfo2)) {
                    rowColumn.table = table;
                    // One-based.
                    rowColumn.row = 1 + cellInfo2.rowIndex;
                    rowColumn.column = 1 + cellInfo2.startColumn;
                    return true;
                }
            }
        }

        return false;
    }

//-----------------------------------------------------------------------

    // Finding an element stored in some cell.

    private static final Element[] NO_ELEMENTS = new Element[0];
    /**
     * Shared scratch map keyed by identity, so an element reached from several cell entries is
     * kept once; cleared before each range is collected.
     */
    private static IdentityHashMap elementSet = new IdentityHashMap();

    /**
     * Returns the &lt;td&gt; element of the cell which starts at a given
     * row and column (both one origin), or null if there is none.
     */
    public Element getElement(int row, int column) {
	if (row < 1 || column < 1) {
	    return null;
	}
	// Example: row 2, column 3 looks in rows[1] for a cell whose column is 2.
	if (row > rows.length) {
	    return null;
	}

	int r = row - 1;
	TableBody.CellImpl[] rowCells = rows[r];
	Element e = null;

	for (TableBody.CellImpl cell : rowCells) {
	    int c = 1 + cell.column;

	    if (c == column) {
		Gadget gadget = cell.gadget;
		if (gadget instanceof StyledElementViewPart) {
		    // A &lt;td&gt; element.
		    e = ((StyledElementViewPart) gadget).getElementView().
			getElement();
		}
	    }

	    // Cells are scanned in stored order and the scan stops at the first cell starting at or
	    // past the column, so only a cell that starts exactly there is returned.
	    if (c >= column) {
		break;
	    }
	}

	return e;
    }

    /**
     * Returns an array of &lt;td&gt; elements corresponding to the cells
     * located in a given range.
     *
     * <p>If <code>row1</code> and <code>column1</code> are both not
     * positive, returns Element[0]. If <code>row1</code> is not positive,
     * returns the cells of columns <code>column1</code> to
     * <code>column2</code> in all rows (<code>row2</code> must also be
     * not positive). If <code>column1</code> is not positive, returns the
     * cells of rows <code>row1</code> to <code>row2</code>
     * (<code>column2</code> must also be not positive). Otherwise,
     * <code>row2</code> and <code>column2</code> must be positive.
     * The returned array is sorted.</p>
     *
     * @param row1 the first row of the range (one origin); the first
     * row can be bigger than the last one
     * @param column1 the first column of the range (one origin); the
     * first column can be bigger than the last one
     * @param row2 the last row of the range
     * @param column2 the last column of the range
     */
    public Element[] getElements(
            int row1, int column1, int row2, int column2) {

	// A single valid cell skips the map and the sort.
	if (row1 == row2 && column1 == column2 && row1 >= 1 && column1 >= 1) {
	    Element e = getElement(row1, column1);
	    if (e != null) {
		return new Element[] { e };
	    } else {
		return NO_ELEMENTS;
	    }
	}

	// Row-based = spans an entire row.
	int column_based = 0;
	int row_based = 0;

	boolean range_specified = false;

	if (row1 < 1) {
	    if (column1 < 1) {
		return NO_ELEMENTS;
	    }
	    column_based = 1;
	} else if (column1 < 1) {
	    row_based = 1;
	} else {
	    range_specified = true;
	}

	elementSet.clear();

	if (range_specified) {
	    if (row2 < 1 || column2 < 1) {
		return NO_ELEMENTS;
	    }

	    // The bounds are swapped so row1 <= row2 and column1 <= column2, which lets callers pass
	    // corners in either order.
	    if (row2 < row1) {
		int tmp = row1;
		row1 = row2;
		row2 = tmp;
	    }

	    if (column2 < column1) {
		int tmp = column1;
		column1 = column2;
		column2 = tmp;
	    }

	    int row_count = rows.length;

	    // Only row2 is clamped; if row1 is past the last row the loop below does not run and the
	    // result is empty.
	    if (row2 > row_count) {
		row2 = row_count;
	    }

	    for (int r = row1 - 1; r <= row2 - 1; ++r) {
		TableBody.CellImpl[] rowCells = rows[r];

		for (TableBody.CellImpl cell : rowCells) {
		    int c = 1 + cell.column;

		    if (c >= column1 && c <= column2) {
			Gadget gadget = cell.gadget;
			if (gadget instanceof StyledElementViewPart) {
			    // A <td> element.
			    Element e = ((StyledElementViewPart) gadget).
				getElementView().getElement();
			    elementSet.put(e, e);
			}
		    }

		    // No later cell in this row can start inside the range once a cell starts at or past
		    // column2.
		    if (c >= column2) {
			break;
		    }
		}
	    }
	} else if (column_based != 0) {
	    // A column range requires row2 to be not positive as well; otherwise nothing is returned.
	    if (row2 >= 1 || column2 < 1) {
		return NO_ELEMENTS;
	    }

	    if (column2 < column1) {
		int tmp = column1;
		column1 = column2;
		column2 = tmp;
	    }

	    int row_count = rows.length;

	    for (int r = 0; r < row_count; ++r) {
		TableBody.CellImpl[] rowCells = rows[r];

		for (TableBody.CellImpl cell : rowCells) {
		    int c = 1 + cell.column;

		    if (c >= column1 && c <= column2) {
			Gadget gadget = cell.gadget;
			if (gadget instanceof StyledElementViewPart) {
			    // A &lt;td&gt; element.
			    Element e = ((StyledElementViewPart) gadget).
				getElementView().getElement();
			    elementSet.put(e, e);
			}
		    }

		    if (c >= column2) {
			break;
		    }
		}
	    }
	} else { // row_based
	    // A row range requires column2 to be not positive as well; otherwise nothing is returned.
	    if (column2 >= 1 || row2 < 1) {
		return NO_ELEMENTS;
	    }

	    if (row2 < row1) {
		int tmp = row1;
		row1 = row2;
		row2 = tmp;
	    }

	    int row_count = rows.length;

	    if (row2 > row_count) {
		row2 = row_count;
	    }

	    for (int r = row1 - 1; r <= row2 - 1; ++r) {
		TableBody.CellImpl[] rowCells = rows[r];

		// A row range takes every cell of each row, with no column filter.
		for (TableBody.CellImpl cell : rowCells) {
		    Gadget gadget = cell.gadget;
		    if (gadget instanceof StyledElementViewPart) {
			// A &lt;td&gt; element.
			Element e = ((StyledElementViewPart) gadget).
			    getElementView().getElement();
			elementSet.put(e, e);
		    }
		}
	    }
	}

	Element[] a = (Element[]) elementSet.values().toArray(NO_ELEMENTS);
	if (a.length > 1) {
	    // The map gives no order, so the result is sorted by the natural ordering of Element.
	    Arrays.sort(a);
	}

	return a;
    }

//------------------------------------------------------------------------
}
