/*
 * Pairs a parsed cell-range node with a value slot that starts null until a Variant is assigned.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import com.obdelio.xml.xpath.Variant;

/*package*/ final class CellsReference {
    public CellsReferenceNode reference;
    public Variant value;

    public CellsReference(CellsReferenceNode reference) {
        this.reference = reference;
        this.value = null;
    }
}
