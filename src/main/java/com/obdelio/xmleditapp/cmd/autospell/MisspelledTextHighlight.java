/*
 * Draws the highlight for a misspelled text range as an underline in the settings color, red by
 * default. paint underlines each rectangle that meets the clip. Rectangles taller than two pixels
 * get a two-row dotted line, and other rectangles get a single solid line. Nothing is drawn while
 * the view hides marks.
 */
package com.obdelio.xmleditapp.cmd.autospell;

import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.TextHighlight;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

final class MisspelledTextHighlight extends TextHighlight
{
    public static class Settings extends TextHighlight.Settings
    {
        public Settings()
        {
            color = Color.red;
        }
    }

    private static final float[] PATTERN = {2, 2};

    private static final BasicStroke STROKE1 =
        new BasicStroke(0.01f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,
                        10, PATTERN, 0);

    /**
     * Uses the same dash pattern as STROKE1, shifted by a phase of 2, so its dashes fall in the
     * gaps of the row below and the two rows alternate.
     */
    private static final BasicStroke STROKE2 =
        new BasicStroke(0.01f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,
                        10, PATTERN, 2);

    public MisspelledTextHighlight(DocumentView docView, 
                                   TextLocation start, TextLocation end,
                                   Settings settings)
    {
        super(docView, start, end, settings);
    }

    public void paint(Graphics gr)
    {
        if (!docView.isShowingMarks())
            return;

        int n = rectList.size;
        if (n <= 0)
            return;

        Graphics2D gr2 = (Graphics2D) gr;
        Rectangle clip = gr2.getClipBounds();

        gr2.setColor(settings.color);

        Rectangle[] list = rectList.list;
        Rectangle r;

        for (int i = 0; i < n; ++i) {
            r = list[i];

            // Skips rectangles lying wholly to the right of, below, left of or above the clip; a
            // null clip draws every rectangle.
            if (clip != null && (r.x >= clip.x + clip.width ||
                                 r.y >= clip.y + clip.height ||
                                 r.x + r.width <= clip.x ||
                                 r.y + r.height <= clip.y)) {
                continue;
            }

            int x1 = r.x;
            int x2 = r.x + r.width - 1;
            // Lines run along the rectangle's last pixel row: r = (10, 20, 30, 12) gives x1 = 10,
            // x2 = 39 and y = 31, and the dotted case adds a second row at y = 30.
            int y = r.y + r.height - 1;

            if (r.height > 2) {
                // Dotted underline

                Stroke stroke = gr2.getStroke();

                gr2.setStroke(STROKE1);
                gr2.drawLine(x1, y, x2, y);

                --y;

                gr2.setStroke(STROKE2);
                gr2.drawLine(x1, y, x2, y);

                gr2.setStroke(stroke);
            } else {
                // Solid underline

                gr.drawLine(x1, y, x2, y); 
            }
        }
    }
}
