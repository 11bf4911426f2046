/*
 * Resolves variable names for spreadsheet formulas evaluated as XPath. Each name's local part is
 * looked up in localVariables, which holds either a finished Variant or a CellsReference. A
 * CellsReference is turned into a node set of table cell elements on its first lookup and the
 * result is cached in the reference. The table comes from an explicit table ID, looked up through
 * the inherited element search, or else from the table holding referenceElement. The row and
 * column of referenceElement are found lazily by checkReferenceCell and kept in referenceCell.
 */
package com.obdelio.xmleditapp.spreadsheet;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.styledview.TableBodyVP;
import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xpath.ArrayNodeIterator;
import com.obdelio.xmledit.xpath.EvalException;
import com.obdelio.xmledit.xpath.NodeIterator;
import com.obdelio.xmledit.xpath.NullNodeIterator;
import com.obdelio.xmledit.xpath.PermanentNodeSetVariant;
import com.obdelio.xmledit.xpath.SimpleExprContext;
import com.obdelio.xmledit.xpath.SingleNodeIterator;
import com.obdelio.xmledit.xpath.Variant;

public class EvalContext extends SimpleExprContext
{
    // Local variable name --> CellsReference or Variant if evaluated.
    LinearHashtable localVariables;

    // Element for which the expression being evaluated is specified.
    // MAY be null.
    Element referenceElement;

    // TableBodyVP.findRowColumn( referenceElement).
    TableBodyVP.RowColumn referenceCell;

    // @implements ExprContext
    public Variant getVariableValue( Name name, XNode scope)
        throws EvalException
    {
        // Only the local part of the name is used as the key, so any namespace is ignored. A null
        // return means the name is not a local variable of this context.
        Object object = null;

        if (localVariables != null)
            object = localVariables.get( name.getLocalPart());

        if (object == null)
            return null;
        
        Variant value;

        if (object instanceof CellsReference) {
            CellsReference cellsRef = (CellsReference) object;
            // A non-null cached value means an earlier call already resolved this reference, so
            // the table lookup runs only while the value is still null.
            value = cellsRef.value;

            if (value == null) {
                CellsReferenceNode ref = cellsRef.reference;

                TableBodyVP table = null;

                // With no table ID, the reference cell must exist. If referenceElement is not
                // inside a table, checkReferenceCell throws an EvalException.
                if (ref.tableID != null)
                    table = getTableWithId( ref.tableID, scope);
                else {
                    checkReferenceCell( ref);
                    table = referenceCell.table;
                }

                int row1 = -1;
                int column1 = -1;

                // Rows and columns of any type other than 3 are used as stored. For example, with
                // a reference cell in row 4, a type-3 row of -1 gives row1 = 3.
                CellRef r1 = ref.ref1;

                // Row or column type 3 is relative to the reference cell.
                if (r1.rowType == 3) {
                    checkReferenceCell( ref);
                    row1 = r1.row + referenceCell.row;
                } else
                    row1 = r1.row;

                if (r1.columnType == 3) {
                    checkReferenceCell( ref);
                    column1 = r1.column + referenceCell.column;
                } else
                    column1 = r1.column;

                int row2 = -1;
                int column2 = -1;

                CellRef r2 = ref.ref2;

                // A reference with no second corner is a single cell, so both corners become the
                // same cell.
                if (r2 == null) {
                    row2 = row1;
                    column2 = column1;
                } else {
                    if (r2.rowType == 3) {
                        checkReferenceCell( ref);
                        row2 = r2.row + referenceCell.row;
                    } else
                        row2 = r2.row;

                    if (r2.columnType == 3) {
                        checkReferenceCell( ref);
                        column2 = r2.column + referenceCell.column;
                    } else
                        column2 = r2.column;
                }

                NodeIterator iter = null;

                // Only a single cell with both coordinates of at least 1 uses getElement. Ranges,
                // and single cells with a coordinate below 1, go through getElements.
                if (row1 == row2 && column1 == column2 &&
		    row1 >= 1 &&
		    column1 >= 1)
                {
		    Element element = table.getElement( row1, column1);

                    if (element != null)
                        iter = new SingleNodeIterator( element);
                } else {
		    Element[] elements = table.getElements( row1, column1,
							    row2, column2);
                    if (elements != null && elements.length > 0)
                        iter = new ArrayNodeIterator( elements);
                }

                // When no element is found, the shared empty node set is used, so a resolved
                // reference still has a value instead of null.
                if (iter == null)
                    value = EMPTY_NODE_SET_VARIANT;
                else {
                    try {
                        value = new PermanentNodeSetVariant( iter);
                    } catch (EvalException ignored) {}
                }

                // The result is stored so later lookups of the same reference skip the table
                // search.
                cellsRef.value = value;
            }
        } else
            value = (Variant) object;

        return value;
    }

    // ---------------------------------------------------------------------
    // Private
    // ---------------------------------------------------------------------

    // Immutable.
    private static PermanentNodeSetVariant EMPTY_NODE_SET_VARIANT;

    static {
        // One empty node set is built when the class loads and is shared by every context and
        // every reference.
        try {
            EMPTY_NODE_SET_VARIANT = new PermanentNodeSetVariant( 
                                             new NullNodeIterator());
        } catch (EvalException ignored) {}
    }

    /**
     * Finds the element carrying the ID by searching from scope, then finds the table that
     * contains it. An unknown ID throws an EvalException keyed "unknownId", and an element outside
     * a table throws one keyed "notATable".
     */
    private TableBodyVP getTableWithId( String id, XNode scope) 
        throws EvalException
    {
        Element element = (Element) findElementWithId( scope, id);

        if (element == null)
            throw new EvalException( Msg.msg( "unknownId", id));

        TableBodyVP table = TableBodyVP.findTable( element);

        if (table == null)
            throw new EvalException( Msg.msg( "notATable", id));

        return table;
    }

    /**
     * The reference cell is computed at most once per context. Later calls reuse referenceCell,
     * and the exception message quotes the reference's spec.
     */
    private void checkReferenceCell( CellsReferenceNode ref)
        throws EvalException
    {
        if (referenceCell == null) {
            referenceCell = TableBodyVP.findRowColumn( referenceElement);
            
            if (referenceCell == null) {
                throw new EvalException(
                    Msg.msg( "cellRefOutsideATable", ref.spec));
            }
        }
    }
}
