package com.obdelio.xmledit.styledgadget;

import java.awt.Paint;

/**
 * A kind of background paint specified through the CSS background
 * property.
 *
 * @exclude
 */
public interface BackgroundPaint
{
    /**
     * Returns the paint to be used for a box having specified dimensions,
     * or <code>null</code>.
     */
    public Paint getPaint(int boxWidth, int boxHeight);
}
