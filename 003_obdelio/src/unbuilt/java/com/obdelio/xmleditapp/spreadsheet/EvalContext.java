/*
 * Resolves variables while spreadsheet formulas are evaluated: a name is looked up by its local
 * part in localVariables, whose values are either ready Variants or CellsReference entries. On
 * first use, a CellsReference becomes a node set of the table cells it designates. The table is
 * either the one with the given ID or the one holding referenceElement. The row and column of
 * referenceElement are found lazily by checkReferenceCell and serve as the origin for relative
 * coordinates. The computed node set is stored back into the entry, so later lookups of the same
 * name return it without recomputing it.
 */
package com.obdelio.xmleditapp.spreadsheet;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.edit.SimpleExprContext;
import com.obdelio.xmledit.styledview.TableBodyVP;
import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xpath.ArrayNodeIterator;
import com.obdelio.xmledit.xpath.EvalException;
import com.obdelio.xmledit.xpath.NodeIterator;
import com.obdelio.xmledit.xpath.NullNodeIterator;
import com.obdelio.xmledit.xpath.PermanentNodeSetVariant;
import com.obdelio.xmledit.xpath.SingleNodeIterator;
import com.obdelio.xmledit.xpath.Variant;

public class EvalContext extends SimpleExprContext
{   
    public Variant getVariableValue(Name name, XNode contextNode)
        throws EvalException
    {
        Object entry = null;

        // When localVariables is null, no name is treated as local.
        if (localVariables != null) {
            entry = localVariables.get(name.getLocalPart());
        }

        if (entry == null) {
            // Not one of our local variables.
            return null;
        } else {
            Variant value;
            if (entry instanceof CellsReference) {
                CellsReference cellsRef = (CellsReference) entry;

                value = cellsRef.value;

                // Cells are computed only while the entry has no cached value; the result is
                // stored into cellsRef.value at the end.
                if (value == null) {
                    CellsReferenceNode ref = cellsRef.reference;

                    TableBodyVP table;

                    int r1, c1, r2, c2;

                    // A table-qualified reference is resolved by ID starting from the context
                    // node. An unqualified one uses the table around referenceElement, which
                    // requires referenceCell even when both ends are absolute.
                    if (ref.tableID != null) {
                        table = getTableWithId(ref.tableID, contextNode);
                    } else {
                        checkReferenceCell(ref);
                        table = referenceCell.table;
                    }

                    CellRef ref1 = ref.ref1;
                    r1 = c1 = -1;
                    r2 = c2 = -1;

                    // checkReferenceCell must run before referenceCell is read, because
                    // referenceCell is filled lazily. For example, with the reference cell on row
                    // 4 and a relative row of 1, r1 becomes 5; for other row types ref1.row is
                    // used as is.
                    if (ref1.rowType == 3) {
                        // The reference row is "base row" + ref1.row.
                        checkReferenceCell(ref);
                        r1 = referenceCell.row + ref1.row;
                    } else {
                        r1 = ref1.row;
                    }

                    if (ref1.columnType == 3) {
                        // The reference column is "base column" + ref1.column.
                        checkReferenceCell(ref);
                        c1 = referenceCell.column + ref1.column;
                    } else {
                        c1 = ref1.column;
                    }

                    CellRef ref2 = ref.ref2;
                    r2 = c2 = -1;

                    // A lone cell is handled as the range from itself to itself.
                    if (ref2 == null) {
                        // A single cell reference.
                        r2 = r1;
                        c2 = c1;
                    } else {
                        if (ref2.rowType == 3) {
                            // The reference row is "base row" + ref2.row.
                            checkReferenceCell(ref);
                            r2 = referenceCell.row + ref2.row;
                        } else {
                            r2 = ref2.row;
                        }

                        if (ref2.columnType == 3) {
                            // The reference column is "base column" + ref2.column.
                            checkReferenceCell(ref);
                            c2 = referenceCell.column + ref2.column;
                        } else {
                            c2 = ref2.column;
                        }
                    }

                    NodeIterator iter = null;

                    // getElement is used only for a single cell whose row and column are both at
                    // least 1. Every other case, including a single cell with a coordinate below
                    // 1, goes through getElements.
                    if (r1 == r2 && c1 == c2 && r1 >= 1 && c1 >= 1) {
                        // A single cell reference.
                        Element cell = table.getElement(r1, c1);
                        if (cell != null) {
                            iter = new SingleNodeIterator(cell);
                        }
                    } else {
                        Element[] cells = table.getElements(r1, c1, r2, c2);
                        if (cells != null && cells.length > 0) {
                            iter = new ArrayNodeIterator(cells);
                        }
                    }

                    // When no cells are found (a null element, or a null or empty array), the
                    // value is the shared empty node set rather than null.
                    if (iter == null) {
                        value = EMPTY_NODE_SET_VARIANT;
                    } else {
                        try {
                            value = new PermanentNodeSetVariant(iter);
                        } catch (EvalException ignored) {
                            // not reached.
                            value = null;
                        }
                    }

                    cellsRef.value = value;
                }
            } else {
                value = (Variant) entry;
            }

            return value;
        }
    }

    /**
     * Fails with "unknownId" when no element carries the ID, and with "notATable" when findTable
     * returns no table for that element.
     */
    private TableBodyVP getTableWithId(String id, XNode node)
        throws EvalException
    {
        Element e = (Element) findElementWithId(node, id);
        if (e == null) {
            throw new EvalException(Msg.msg("unknownId", id));
        }

        TableBodyVP table = TableBodyVP.findTable(e);
        if (table == null) {
            throw new EvalException(Msg.msg("notATable", id));
        }

        return table;
    }

    /**
     * Computes referenceCell only once and reuses it for all later references. The error quotes
     * the spec text of the reference that needed it.
     */
    private void checkReferenceCell(CellsReferenceNode ref)
        throws EvalException
    {
        if (referenceCell == null) {
            referenceCell = TableBodyVP.findRowColumn(referenceElement);
            if (referenceCell == null) {
                throw new EvalException(Msg.msg("cellRefOutsideATable", ref.spec));
            }
        }
    }

// -----------------------------------------------------------------------
// Attributes
// -----------------------------------------------------------------------

    LinearHashtable localVariables;

    /**
     * The origin for unqualified and relative references; referenceCell starts null and is derived
     * from it on demand.
     */
    Element referenceElement;
    TableBodyVP.RowColumn referenceCell;

// -----------------------------------------------------------------------
// Statics
// -----------------------------------------------------------------------

    // Value of a reference which designates no cells.
    private static PermanentNodeSetVariant EMPTY_NODE_SET_VARIANT;

    static {
        // Built once when the class loads and shared by every reference result that designates no
        // cells.
        try {
            EMPTY_NODE_SET_VARIANT = new PermanentNodeSetVariant(new NullNodeIterator());
        } catch (EvalException ignored) {
            // not reached.
            EMPTY_NODE_SET_VARIANT = null;
        }
    }

}
