/*
 * A formula leaf that names one cell or a range, optionally in another table, parsed into one or
 * two CellRef ends. Printing renders the ends against a base cell. Translation replaces the
 * reference with a numbered variable shared through the cellToVar map and marks the expression as
 * dynamic.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import java.util.HashMap;

class CellsReferenceNode extends ExpressionNode {
    public String tableID;
    public String spec; // As specified by an end user.

    public CellRef ref1;
    public CellRef ref2;

    public CellsReferenceNode(String tableID, String spec) {
        super(Type.CELLS_REFERENCE);

        this.tableID = tableID;
        this.spec = spec.toUpperCase();

        String ref1_s = null;
        String ref2_s = null;

        // Splits at the first ':' only, so 'A1:B2' gives 'A1' and 'B2', and 'A:A' gives two
        // whole-column ends.
        int i = spec.indexOf(':');
        if (i >= 0) {
            ref1_s = spec.substring(0, i);
            ref2_s = spec.substring(i+1);
        } else {
            ref1_s = spec;
        }
        this.ref1 = CellRef.fromString(ref1_s);
        if (this.ref1 == null) {
            throw new IllegalArgumentException(
                "invalid specification '" + ref1_s + "'");
        }
        if (ref2_s != null) {
            this.ref2 = CellRef.fromString(ref2_s);
            if (this.ref2 == null) {
                throw new IllegalArgumentException(
                    "invalid specification '" + ref2_s + "'");
            }
        }

        // Equal ends collapse to one reference, so 'A1:A1' prints as 'A1', and 'A:A' prints as
        // 'A:A' because a single end is printed in non-compact form.
        if (this.ref2 != null && this.ref1.equals(this.ref2)) {
            this.ref2 = null;
        }
    }

    public void toString(
        boolean pretty, CellRef reference, StringBuilder buf) {

        if (tableID != null) {
            ParserUtil.quoteString(tableID, buf);
            buf.append('!');
        }

        if (ref2 != null) {
            buf.append(ref1.toString(pretty, reference, true));
            buf.append(':');
            buf.append(ref2.toString(pretty, reference, true));
        } else {
            buf.append(ref1.toString(pretty, reference, false));
        }
    }

    public void translate(
        HashMap<String, Object[]> cellToVar, boolean[] dynamic,
        StringBuilder buf) {

        dynamic[0] = true;

        // References with the same string form share one map entry. A new entry is named from the
        // map's current size, so the first is 'c.0' and the next 'c.1', and the entry also keeps
        // this node.
        final String canonical = toString();

        Object[] spec = cellToVar.get(canonical);
        if (spec == null) {
            spec = new Object[] { "c." + cellToVar.size(), this };
            cellToVar.put(canonical, spec);
        }

        buf.append('$');
        buf.append(Constants.CELL_PREFIX);
        buf.append(':');
        buf.append(spec[0]); // xxecell:c.N
    }

    public Object check(Checker checker) {
        return checker.check(this);
    }
}
