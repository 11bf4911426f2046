/*
 * Provides a table body gadget that also acts as a view part of a styled element view, along with
 * static lookups between document elements and table positions. findTable and findRowColumn go
 * through each document listener index. For each one, they read per-listener data on elements to
 * find a TableView or a CellView, then search that view's gadgets for the TableBodyVP. getElement
 * and getElements go the other way, mapping 1-based row and column positions in the inherited rows
 * grid back to the elements of the cells there. gadgetList, cellInfo2 and elementSet are static,
 * shared by every call on every instance, and reset before use.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetListImpl;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TableBody;

import java.util.Arrays;
import java.util.IdentityHashMap;

/** @exclude */
public class TableBodyVP extends TableBody
    implements StyledElementViewPart
{
    /**
     * The style goes to TableBody; view and role record the owning styled element view and the
     * role that findTable and findTableBodyVP test against STANDARD_VIEW.
     */
    public TableBodyVP(
        Style style, StyledElementView view, Role role)
    {
        super(style);

        this.view = view;
        this.role = role;
    }

    /**
     * getView, getElementView and getStyledElementView all return the same stored view, typed for
     * each interface.
     */
    public com.obdelio.xmledit.view.NodeView getView()
    {
        return view;
    }
    
    public com.obdelio.xmledit.view.ElementView getElementView()
    {
        return view;
    }
    
    public StyledElementView getStyledElementView()
    {
        return view;
    }

    public Role getRole()
    {
        return role;
    }

    /**
     * Nothing to release here; ViewBase.detachingFromModel still calls this on each part owned by
     * the detaching view.
     */
    public void detachingViewFromModel(
        com.obdelio.xml.doc.Document document, int listener)
    {
    }
    
    public String toString()
    {
        return "TableBodyVP_" + view.getElement();
    }

    //--------------------------------------------------------------------

    private StyledElementView view;
    private Role role;

    //--------------------------------------------------------------------

    private static GadgetListImpl gadgetList = new GadgetListImpl();

    /**
     * Returns the standard-view table body for the table at baseElement, or else at the first
     * element child of baseElement that has a TableView under the same listener index. Listeners
     * are tried in order and the first hit wins; the result is null when the element is not in a
     * document or no listener yields a table.
     */
    public static TableBodyVP findTable(
        com.obdelio.xml.doc.Element baseElement)
    {
        Document document = baseElement.getDocument();
        if (document == null) {
            return null;
        }

        int listenerCount = document.getDocumentListenerCount(true);

        for (int listener = 0; listener < listenerCount; ++listener) {
            Object obj = baseElement.getDocumentListenerData(listener);
            // Elements without styled data under this listener have no view for it, so the
            // listener is skipped.
            if (obj == null || !(obj instanceof StyledElementView)) {
                continue;
            }
     
            Element tableElement = null;
            TableView tableView = null;

            if (obj instanceof TableView) {
                tableElement = (Element) baseElement;
                tableView = (TableView) obj;
            } else {
                // Not itself a table: look for one among the element children, skipping text and
                // other node types.
                Node child = baseElement.getFirstChild();
                for (; child != null;
                     child = child.getNextSibling()) {
                 
                    if (child.getType() != Node.Type.ELEMENT) {
                        continue;
                    }

                    tableElement = (Element) child;

                    obj = tableElement.getDocumentListenerData(listener);
                    if (obj != null && obj instanceof TableView) {
                        tableView = (TableView) obj;
                        break;
                    }
                }
            }

            if (tableView == null) {
                continue;
            }

            // The shared list is emptied before being refilled with this listener's gadgets for
            // the table view.
            gadgetList.removeAll();
            tableView.getGadgets(gadgetList, listener);

            for (int j = 0; j < gadgetList.size; ++j) {
                Gadget gadget = gadgetList.list[j];
                if (gadget instanceof StyledElementViewPart) {
                    StyledElementViewPart vp = (StyledElementViewPart)  gadget;

                    // Only STANDARD_VIEW parts are searched; parts in other roles are passed over.
                    if (vp.getRole() == Role.STANDARD_VIEW) {
                        vp = findTableBodyVP(gadget, tableElement);
                        if (vp != null) {
                            return (TableBodyVP) vp;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Depth-first search that returns the gadget itself when it is a TableBodyVP. Otherwise it
     * descends only into child view parts whose view models tableElement (compared by identity)
     * and whose role is STANDARD_VIEW, returning the first match or null.
     */
    private static final TableBodyVP findTableBodyVP(
        Gadget gadget, com.obdelio.xml.doc.Element tableElement)
    {
        if (gadget instanceof TableBodyVP) {
            return (TableBodyVP) gadget;
        }

        if (gadget instanceof GadgetContainer) {
            Gadget[] children = ((GadgetContainer) gadget).getChildren();
            for (int i = 0; i < children.length; ++i) {
                Gadget child = children[i];
                if (!(child instanceof StyledElementViewPart)) {
                    continue;
                }

                StyledElementViewPart vp = (StyledElementViewPart) child;
                if (vp.getView().getModel() == tableElement &&
                    vp.getRole() == Role.STANDARD_VIEW) {
                 
                    vp = findTableBodyVP(child, tableElement);
                    if (vp != null) {
                        return (TableBodyVP) vp;
                    }
                }
            }
        }

        return null;
    }

    //--------------------------------------------------------------------

    private static CellInfo cellInfo2 = new CellInfo();

    /**
     * Result holder for findRowColumn: row and column are 1-based, and a failed lookup leaves
     * table null with row and column at -1.
     */
    public static final class RowColumn
    {
        public TableBodyVP table;
        public int row;
        public int column;
    }

    /**
     * Allocates a fresh holder on each call and returns null, not a holder with -1 values, when no
     * cell is found.
     */
    public static RowColumn findRowColumn(
        com.obdelio.xml.doc.Element baseElement)
    {
        RowColumn rowColumn = new RowColumn();
        if (findRowColumn(baseElement, rowColumn)) {
            return rowColumn;
        } else {
            return null;
        }
    }

    /**
     * For each listener, climbs from baseElement to the nearest CellView, then locates that cell
     * in its enclosing TableBodyVP; the first listener that succeeds decides the result. The
     * fields are reset first, so a false result always leaves the not-found state.
     */
    public static boolean findRowColumn(
        Element baseElement, RowColumn rowColumn)
    {
        rowColumn.table = null;
        rowColumn.column = -1;
        rowColumn.row = -1;

        Document document = baseElement.getDocument();
        if (document == null) {
            return false;
        }

        int listenerCount = document.getDocumentListenerCount(true);

        for (int listener = 0; listener < listenerCount; ++listener) {
            Object obj = baseElement.getDocumentListenerData(listener);
            if (obj == null || !(obj instanceof StyledElementView)) {
                continue;
            }
            
            Element element = (Element) baseElement;
            CellView cellView = null;

            // The climb goes on while each ancestor carries any listener data, and stops at the
            // first ancestor with none or past the root element.
            do {
                if (obj instanceof CellView) {
                    cellView = (CellView) obj;
                    break;
                }

                element = element.getParentElement();
                if (element != null) {
                    obj = element.getDocumentListenerData(listener);
                } else {
                    obj = null;
                }
            } while (obj != null);

            if (cellView == null) {
                continue;
            }

            gadgetList.removeAll();
            cellView.getGadgets(gadgetList, listener);

            for (int j = 0; j < gadgetList.size; ++j) {
                Gadget gadget = gadgetList.list[j];

                // Only gadgets placed directly in a TableBodyVP are treated as cells. findCell
                // looks up the gadget passed in the shared cellInfo2, and on success its rowIndex
                // and startColumn are read and shifted by one: rowIndex 0 and startColumn 2 give
                // row 1, column 3.
                if (gadget.parent instanceof TableBodyVP) {
                    TableBodyVP table = (TableBodyVP) gadget.parent;
                    cellInfo2.gadget = gadget;

                    if (table.findCell(cellInfo2)) {
                        rowColumn.table = table;
                        rowColumn.row = 1 + cellInfo2.rowIndex;
                        rowColumn.column = 1 + cellInfo2.startColumn;

                        return true;
                    }
                }
            }
        }

        return false;
    }

    //--------------------------------------------------------------------

    private static final Element[] NO_ELEMENTS = new Element[0];
    /**
     * Identity-keyed map used as a set, so an element reached from several cells is collected
     * once; it is cleared at each getElements call.
     */
    private static IdentityHashMap<Element,Element> elementSet = new IdentityHashMap<>();

    /* @impl (row, column) are 1-based. */
    public Element getElement(int row, int column)
    {
        // row and column are 1-based; rows past the last one give null, while a column past the
        // end of the row simply finds no cell.
        if ((row < 1) || (column < 1) || (row > rows.length)) {
            return null;
        }

        CellImpl[] line = rows[row - 1];
        Element element = null;

        // Cells are scanned in order, and the loop stops at the first one whose 1-based column
        // reaches the target, so only a cell starting exactly at column matches. With column
        // fields 0, 2 and 5, column 3 matches the second cell, while column 4 stops at the third
        // cell and gives null.
        for (CellImpl cell : line) {
            int col = 1 + cell.column;
            if (col == column && 
                cell.gadget instanceof StyledElementViewPart) {
                element =
                    ((StyledElementViewPart) cell.gadget).getElementView().getElement();
            }

            if (col >= column) {
                break;
            }
        }

        return element;
    }

    /**
     * @impl All parameters are 1-based.
     * @impl The result is sorted using Element.compareTo().
     */
    public Element[] getElements(
        int startRow, int startColumn,
        int endRow, int endColumn)
    {
        // A single valid cell, such as (2, 3, 2, 3), is delegated to getElement.
        boolean singleCell =
            (startRow == endRow && startColumn == endColumn &&
             startRow >= 1 && startColumn >= 1);

        if (singleCell) {
            Element element = getElement(startRow, startColumn);
            if (element == null) {
                return NO_ELEMENTS;
            } else {
                return new Element[] {element};
            }
        }

        boolean onlyColumns = false;
        boolean onlyRows = false;
        boolean both = false;

        // A start row below 1 selects whole columns, a start column below 1 selects whole rows,
        // and both below 1 select nothing.
        if (startRow < 1) {
            if (startColumn < 1) {
                return NO_ELEMENTS;
            }
            onlyColumns = true;
        } else {
            if (startColumn < 1) {
                onlyRows = true;
            } else {
                both = true;
            }
        }

        elementSet.clear();

        if (both) {
            // A rectangle needs both ends valid. The ends are swapped into ascending order and
            // endRow is clamped to the row count, so (5, 4, 2, 1) covers rows 2 to 5 and columns 1
            // to 4, and a start row past the table runs no rows.
            if (endRow < 1 || endColumn < 1) {
                return NO_ELEMENTS;
            }

            if (endRow < startRow) {
                int tmp = startRow;
                startRow = endRow;
                endRow = tmp;
            }
            if (endColumn < startColumn) {
                int tmp = startColumn;
                startColumn = endColumn;
                endColumn = tmp;
            }

            int lastRow = rows.length;
            if (endRow > lastRow) {
                endRow = lastRow;
            }
         
            for (int r = startRow; r <= endRow; ++r) {
                CellImpl[] line = rows[r - 1];

                for (CellImpl cell : line) {
                    int col = 1 + cell.column;
                    if (col >= startColumn && col <= endColumn &&
                        cell.gadget instanceof StyledElementViewPart) {
                        Element element =
                            ((StyledElementViewPart) cell.gadget).getElementView().getElement();
                        elementSet.put(element, element);
                    }

                    if (col >= endColumn) {
                        break;
                    }
                }
            }
        } else if (onlyColumns) {
            // Column mode needs the end row also below 1 and a valid end column; every row is then
            // scanned.
            if (endRow >= 1 || endColumn < 1) {
                return NO_ELEMENTS;
            }

            if (endColumn < startColumn) {
                int tmp = startColumn;
                startColumn = endColumn;
                endColumn = tmp;
            }

            int lastRow = rows.length;

            for (int r = 0; r < lastRow; ++r) {
                CellImpl[] line = rows[r];

                for (CellImpl cell : line) {
                    int col = 1 + cell.column;
                    if (col >= startColumn && col <= endColumn &&
                        cell.gadget instanceof StyledElementViewPart) {
                        Element element =
                            ((StyledElementViewPart) cell.gadget).getElementView().getElement();
                        elementSet.put(element, element);
                    }

                    if (col >= endColumn) {
                        break;
                    }
                }
            }
        } else { /* onlyRows */
            // Row mode needs the end column also below 1 and a valid end row; every cell of each
            // row in range is taken, with no column test.
            if (endColumn >= 1 || endRow < 1) {
                return NO_ELEMENTS;
            }

            if (endRow < startRow) {
                int tmp = startRow;
                startRow = endRow;
                endRow = tmp;
            }

            int lastRow = rows.length;
            if (endRow > lastRow) {
                endRow = lastRow;
            }

            for (int r = startRow; r <= endRow; ++r) {
                CellImpl[] line = rows[r - 1];

                for (CellImpl cell : line) {
                    if (cell.gadget instanceof StyledElementViewPart) {
                        Element element =
                            ((StyledElementViewPart) cell.gadget).getElementView().getElement();
                        elementSet.put(element, element);
                    }
                }
            }
        }

        // The zero-length array only fixes the element type, so toArray allocates one of the right
        // size; identity-map order is arbitrary, hence the sort.
        Element[] elements = elementSet.values().toArray(NO_ELEMENTS);
        if (elements.length > 1) {
            Arrays.sort(elements);
        }
        return elements;
    }
}
