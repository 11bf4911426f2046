/*
 * Holds one parsed cell or cell-range reference of a formula, optionally qualified by a table ID.
 * The constructor splits the text at a colon and parses each end into a CellRef. toString writes
 * the reference back, with the table ID quoted in front. translate swaps the reference, in
 * expression text, for a variable whose name is recorded in a map that every reference of the same
 * translation shares.
 */
package com.obdelio.xmleditapp.spreadsheet;

import java.util.HashMap;

public class CellsReferenceNode extends ExpressionNode
    implements SpreadsheetConstants
{
    public CellsReferenceNode(String tableId, String spec)
    {
        super(20);

        this.tableID = tableId;
        this.spec = spec.toUpperCase();

        // Only the first colon splits: "A1:B2" gives "A1" and "B2", while "C5" has no colon and
        // leaves spec2 null.
        int colon = spec.indexOf(':');
        String spec1, spec2;

        if (colon >= 0) {
            spec1 = spec.substring(0, colon);
            spec2 = spec.substring(colon+1);
        } else {
            spec1 = spec;
            spec2 = null;
        }

        ref1 = CellRef.fromString(spec1);
        // If CellRef cannot parse either end, the whole specification is rejected with an
        // IllegalArgumentException naming that end.
        if (ref1 == null) {
            throw new IllegalArgumentException(
                "invalid specification '" + spec1 + "'");
        }

        if (spec2 != null) {
            ref2 = CellRef.fromString(spec2);
            if (ref2 == null) {
                throw new IllegalArgumentException(
                    "invalid specification '" + spec2 + "'");
            }
        }

        if (ref2 != null && ref1.equals(ref2)) {
            // "$A$1:$A$1" is the same as "$A$1".
            ref2 = null;
        }
    }

    public void toString(boolean absolute, CellRef base, StringBuffer buf)
    {
        if (tableID != null) {
            ParserUtil.quoteString(tableID, buf);
            buf.append('!');
        }
                
        // Both ends of a range are written with the last argument true, and a single cell with
        // false.
        if (ref2 != null) {
            buf.append(ref1.toString(absolute, base, true));
            buf.append(':');
            buf.append(ref2.toString(absolute, base, true));
        } else {
            buf.append(ref1.toString(absolute, base, false));
        }
    }

    public void translate(HashMap refMap, boolean[] usesBaseCell, 
        StringBuffer buf)
    {
        // Every cell reference flags that the translated expression depends on the base cell.
        usesBaseCell[0] = true;

        String key =  this.toString();

        Object[] entry = (Object[]) refMap.get(key);
        // Identical references share one entry, keyed by their string form. A new reference is
        // named "c." plus the current map size, so the first two distinct references become "c.0"
        // and "c.1", and a repeat of the first reuses "c.0".
        if (entry == null) {
            entry = new Object[] { "c." + refMap.size(), this };
            refMap.put(key, entry);
        }

        // The emitted text has the form "$xxecell:c.0".
        buf.append('$');
        buf.append("xxecell");      
        buf.append(':');
        buf.append(entry[0]);
    }

    public Object check(ExpressionNode.Checker checker)
    {
        return checker.check(this);
    }

// -----------------------------------------------------------------------
// Attributes
// -----------------------------------------------------------------------

    public String tableID; // may be null
    public String spec; // never null

    public CellRef ref1; // never null

    // ref2 is null for single cell references such as "C5" 
    // as well as for single cell ranges such as "C5:C5".
    public CellRef ref2;
}
