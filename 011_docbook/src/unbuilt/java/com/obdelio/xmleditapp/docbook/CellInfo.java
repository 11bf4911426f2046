package com.obdelio.xmleditapp.docbook;

import com.obdelio.xmledit.doc.Element;

/**
 * @exclude Internal class.
 */
final class CellInfo
{
    public Element element;  // <entry> or <entrytbl>
    public int row; // 0-based
    public int column; // 0-based
    /**
     * Column the cell would occupy if placed right after its predecessor; may differ from column
     * when colname or namest moves it.
     */
    public int expectedColumn; // 0-based

    public int rowSpan;
    public int columnSpan;

    // -----------------------------------------------------------------------

    public ColSpecInfo startColSpec; // null or &leftSpec;
    public ColSpecInfo endColSpec; // null or &rightSpec;
    public SpanSpecInfo spanSpec; // null or &spanSpec;

    // -----------------------------------------------------------------------
    // No need to destroy.
    // -----------------------------------------------------------------------

    public void clear()
    {
        element = null;
        row = 0;
        column = 0;
        expectedColumn = 0;
        
        // A cell spans at least one row and one column, so 1, not 0, is the reset value for both
        // spans.
        rowSpan = 1;
        columnSpan = 1;
        
        startColSpec = null;
        endColSpec = null;
        spanSpec = null;
    }
}
