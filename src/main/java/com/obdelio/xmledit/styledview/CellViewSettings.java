/*
 * Plain holder for a table cell's width and span settings, filled by CellView only when at least
 * one value differs from the default.
 */
package com.obdelio.xmledit.styledview;

final class CellViewSettings
{
    /**
     * widthSpec1 is a fixed width, read as a percentage when widthSpec1IsPercent is set, and
     * widthSpec2 is a proportional width.
     */
    public int widthSpec1;
    public boolean widthSpec1IsPercent;
    public int widthSpec2;

    public int startColumn;
    public int columnSpan;
    public int rowSpan;

    //----------------------------------------------------------------------

    public CellViewSettings(int spec1, boolean isPercent, int spec2,
                            int startColumn, int columnSpan, int rowSpan)
    {
        this.widthSpec1 = spec1;
        this.widthSpec1IsPercent = isPercent;
        this.widthSpec2 = spec2;

        this.startColumn = startColumn;
        this.columnSpan = columnSpan;
        this.rowSpan = rowSpan;
    }
}
