/*
 * Resolves XPath variable references while spreadsheet formulas are evaluated. Values come from a
 * local table keyed by the variable's local name. A value that is a CellsReference is turned into
 * a node set of table cell elements on first use, then cached in that reference. Offset
 * coordinates are resolved against a reference cell, which is found lazily from referenceElement
 * and then kept. A table ID in the reference selects another table through the document's ID
 * lookup.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import com.obdelio.util.LinearHashtable;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.ArrayNodeIterator;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.NullNodeIterator;
import com.obdelio.xml.xpath.PermanentNodeSetVariant;
import com.obdelio.xml.xpath.SingleNodeIterator;
import com.obdelio.xml.xpath.Variant;
import com.obdelio.xmledit.styledview.TableBodyVP;

class EvalContext extends ExprContextImpl
{
    /**
     * Variable values keyed by local name, each either a Variant or a CellsReference; when null,
     * every lookup yields null.
     */
    LinearHashtable<String, Object> localVariables;
    /**
     * Element whose enclosing table cell is the origin for offset references; it is only consulted
     * while referenceCell is still null.
     */
    Element referenceElement;
    /**
     * Cell of referenceElement, set by checkReferenceCell on first need, so the first offset
     * reference fixes it for the rest of this context's life.
     */
    TableBodyVP.RowColumn referenceCell;

    @Override
    public Variant getVariableValue(Name qname, XNode context) 
        throws EvalException
    {
        // The namespace of qname is ignored; only its local part is looked up.
        Object value = null;
        if (localVariables != null)
            value = localVariables.get(qname.localPart);

        // An unknown variable gives null here rather than an exception.
        if (value == null)
            return null;

        Variant var;

        if (value instanceof CellsReference)
        {
            CellsReference cellsRef = (CellsReference) value;

            // A node set computed by an earlier lookup is reused, so each CellsReference is
            // resolved at most once.
            var = cellsRef.value;
            if (var == null)
            {
                CellsReferenceNode ref = cellsRef.reference;

                TableBodyVP table = null;
                // Without a table ID the table is the one holding the reference cell, so a
                // reference cell is needed even when all coordinates are absolute.
                if (ref.tableID != null)
                    table = getTableWithId(ref.tableID, context);
                else 
                {
                    checkReferenceCell(ref);
                    table = referenceCell.table;
                }

                int row1 = -1, column1 = -1;

                CellRef ref1 = ref.ref1;
                // OFFSET coordinates are relative: a row offset of -1 with the reference cell in
                // row 5 gives row 4; other coordinates are used as stored.
                if (ref1.rowType == CellRef.Type.OFFSET)
                {
                    checkReferenceCell(ref);
                    row1 = ref1.row + referenceCell.row;
                }
                else
                    row1 = ref1.row;

                if (ref1.columnType == CellRef.Type.OFFSET)
                {
                    checkReferenceCell(ref);
                    column1 = ref1.column + referenceCell.column;
                }
                else
                    column1 = ref1.column;

                int row2 = -1, column2 = -1;

                CellRef ref2 = ref.ref2;
                if (ref2 == null) // "A1" instead of "A1:B5"
                {
                    // A single cell is treated as a range whose two corners are the same.
                    row2 = row1;
                    column2 = column1;
                }
                else
                {
                    if (ref2.rowType == CellRef.Type.OFFSET)
                    {
                        checkReferenceCell(ref);
                        row2 = ref2.row + referenceCell.row;
                    }
                    else
                        row2 = ref2.row;

                    if (ref2.columnType == CellRef.Type.OFFSET)
                    {
                        checkReferenceCell(ref);
                        column2 = ref2.column + referenceCell.column;
                    }
                    else
                        column2 = ref2.column;
                }

                NodeIterator iter = null;

                // One cell with both indices at least 1 is fetched directly; any other case,
                // including non-positive indices, goes through the range lookup.
                if (row1 == row2 && column1 == column2 && 
                    row1 >= 1 && column1 >= 1)
                {
                    // Optim.

                    Element e = table.getElement(row1, column1);
                    if (e != null)
                        iter = new SingleNodeIterator(e);
                }
                else
                {
                    Element[] nodes = table.getElements(row1, column1, 
                                row2, column2);
                    if (nodes != null && nodes.length > 0)
                        iter = new ArrayNodeIterator(nodes);
                }

                // A missing cell or empty range gives the shared empty node set, not null.
                if (iter == null)
                    var = EMPTY_NODE_SET_VARIANT;
                else try
                {
                    var = new PermanentNodeSetVariant(iter);
                }
                catch (EvalException ignored)
                {
                    // Never happens.
                    var = null;
                }

                cellsRef.value = var;
            }
        }
        else
        {
            var = (Variant) value;
        }

        return var;
    }

    /**
     * Finds the element with the given ID from the context node and returns the table it belongs
     * to; throws EvalException for an unknown ID or an element that is not in a table.
     */
    private TableBodyVP getTableWithId(String id, XNode context) 
        throws EvalException
    {
        Element e = (Element) findElementWithId(context, id);
        if (e == null)
            throw new EvalException(Msg.msg("unknownId", id));

        TableBodyVP table = TableBodyVP.findTable(e);
        if (table == null)
            throw new EvalException(Msg.msg("notATable", id));

        return table;
    }

    /**
     * Finds the reference cell once; throws with the reference's spec text when referenceElement
     * is not inside a table.
     */
    private void checkReferenceCell(CellsReferenceNode ref) 
        throws EvalException
    {
        if (referenceCell == null)
        {
            referenceCell = TableBodyVP.findRowColumn(referenceElement);
            if (referenceCell == null)
            {
                throw new EvalException(
                    Msg.msg("cellRefOutsideATable", ref.spec));
            }
        }
    }

    /**
     * Shared empty node set, built once in the static block below.
     */
    private static PermanentNodeSetVariant EMPTY_NODE_SET_VARIANT;

    static
    {
        try
        {
            EMPTY_NODE_SET_VARIANT = 
                new PermanentNodeSetVariant(new NullNodeIterator());
        }
        catch (EvalException ignored)
        {
            // Never happens.
        }
    }
}
