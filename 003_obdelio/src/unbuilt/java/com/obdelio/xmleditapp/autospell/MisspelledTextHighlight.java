/*
 * Paints a text highlight as a dotted underline at the bottom of each rectangle it covers, in the
 * settings' color. Rectangles outside the clip are skipped. Taller rectangles get two rows of dots
 * with opposite phase, and very short ones get a single line drawn with the current stroke.
 */
package com.obdelio.xmleditapp.autospell;

import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.TextHighlight;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

final class MisspelledTextHighlight extends TextHighlight
{
    // Stroke for drawing an underline: line width=.01f,
    // joinstyle=JOIN_MITER, miterlimit=10, dash=dashPattern, 
    // dash-phase=offset.
    private static final float PATTERN[] = { 2, 2 };
    /**
     * STROKE1 and STROKE2 share the {2, 2} dash pattern. STROKE2's phase of 2 shifts it by one
     * dash, so its dashes fall in STROKE1's gaps on the row above, forming a checkered band.
     */
    private static final BasicStroke STROKE1 = 
        new BasicStroke(.01f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,
                        10.0f, PATTERN, 0);
    private static final BasicStroke STROKE2 = 
        new BasicStroke(.01f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,
                        10.0f, PATTERN, 2);
    
    public MisspelledTextHighlight(DocumentView docView, 
                                    TextLocation start, TextLocation end,
                                    TextHighlight.Settings settings)
    {
        super(docView, start, end, settings);
    }

    public void paint(Graphics g)
    {
        // Reads the inherited list's size field rather than its array length, since the array may
        // hold unused slots.
        int numRects = rectList.size;

        if (numRects <= 0) {
            return;
        }

        Graphics2D g2 = (Graphics2D) g;

        Rectangle clip = g2.getClipBounds();
        g2.setColor(settings.color);

        Rectangle rects[] = rectList.list;

        for (int i = 0; i < numRects; ++i) {
            Rectangle r = rects[i];

            // Does this rectangle intersect the clip? If not skip it.

            if ((clip != null) &&
                ((r.x >= clip.x + clip.width) ||
                 (r.y >= clip.y + clip.height) ||
                 (r.x + r.width <= clip.x) ||
                 (r.y + r.height <= clip.y))) {
                // A null clip draws every rectangle. Example: with a clip spanning x 0 to 99, a
                // rectangle at x=100 is skipped because r.x >= clip.x + clip.width.
                continue;
            }

            // Draw an underline under this rectangle,

            int x0 = r.x;
            // y0 is the rectangle's bottom pixel row; for example, r.y=10 and height=15 give
            // y0=24.
            int y0 = r.y + r.height - 1;

            // x1 is the last column inside the rectangle, so the line does not spill one pixel to
            // the right.
            int x1 = r.x + r.width - 1;

            // The second row at y0-1 needs a height above 2 to stay inside the rectangle; shorter
            // rectangles get one solid line.
            if (r.height > 2) {
                // The caller's stroke is saved and restored so that later painting on this
                // Graphics is unaffected.
                Stroke store = g2.getStroke(); // save

                g2.setStroke(STROKE1);
                g2.drawLine(x0, y0, x1, y0);

                g2.setStroke(STROKE2);
                g2.drawLine(x0, y0-1, x1, y0-1);

                g2.setStroke(store); // restore
            } else {
                g.drawLine(x0, y0, x1, y0);
            }
        }
    }
}
