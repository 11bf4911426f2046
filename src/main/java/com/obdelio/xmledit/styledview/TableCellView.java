package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.gadget.Gadget;

/**
 * Defines an interface that gives access to part of the styled view
 * information associated to a table cell.
 */
public interface TableCellView
{
    /** Returns the table cell gadget.
     */
    Gadget getGadget();
    
    /** Returns the start column spanned by the table cell (starts at
     * 0).
     */
    int getStartColumn();
    
    /** Returns the number of columns spanned by the table cell.
     */
    int getColumnSpan();
    
    /** Returns the number of rows spanned by the table cell.
     */
    int getRowSpan();

    /**
     * Returns the table cell width (first value).
     *
     * @see #isWidthSpec1Percent
     * @see #getWidthSpec2
     */
    int getWidthSpec1();

    /**
     * Returns whether getWidthSpec1() is a percentage.
     *
     * @see #getWidthSpec1
     * @see #getWidthSpec2
     */
    boolean isWidthSpec1Percent();

    /**
     * Returns the table cell width (second value).
     *
     * @see #getWidthSpec1
     * @see #isWidthSpec1Percent
     */
    int getWidthSpec2();
}
