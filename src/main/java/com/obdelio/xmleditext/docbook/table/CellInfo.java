/*
 * Mutable record of one cell's position, spans and the colspec and spanspec info it refers to.
 * clear resets it to a 1×1 cell at row 0, column 0 with no references, so one instance can be
 * reused.
 */
package com.obdelio.xmleditext.docbook.table;

import com.obdelio.xml.doc.Element;

final class CellInfo {
    public Element element;

    // Top-left row.
    public int row;

    // Top-left column.
    public int column;

    public int expectedColumn;

    // rowSpan >= 1.
    public int rowSpan;

    public int columnSpan;

    public ColSpecInfo startColSpec; // Maybe null.
    public ColSpecInfo endColSpec;   // Maybe null.
    public SpanSpecInfo spanSpec;

    public void clear() {
        element = null;
        row = 0;
        column = 0;

        expectedColumn = 0;
        rowSpan = 1;
        columnSpan = 1;

        startColSpec = null;
        endColSpec = null;
        spanSpec = null;
    }
}
