/*
 * Paints a dashed underline along the bottom of each rectangle covering a misspelled text range,
 * but only while the document view is showing marks. The strokes are built on first construction,
 * scaled through AWTUtil.px, and kept in static fields that every instance shares. Rectangles that
 * lie outside the clip are skipped, and rectangles too short for two lines get a plain line.
 */
package com.obdelio.xmleditapp.cmd.autospell;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.TextHighlight;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

final class MisspelledTextHighlight extends TextHighlight {
    /**
     * Red is the default underline color; callers may change it after construction.
     */
    public static class Settings extends TextHighlight.Settings {
        public Settings() {
            color = Color.RED;
        }
    }

    public MisspelledTextHighlight(DocumentView docView,
            TextLocation start,TextLocation end,Settings settings) {
        super(docView, start, end, settings);

        // PATTERN is the first static assigned, so a null value means the strokes have not been
        // built yet.
        if (PATTERN == null) {
            PATTERN = new float[] { AWTUtil.px(2.0f), AWTUtil.px(2.0f) };

            STROKE1 = new BasicStroke(AWTUtil.px(1.0f), BasicStroke.CAP_SQUARE,
                    BasicStroke.JOIN_MITER, AWTUtil.px(10.0f), PATTERN, 0.0f);

            // The dash phase equals the dash length, so on the second line the dashes fall into
            // the gaps left by STROKE1.
            STROKE2 = new BasicStroke(AWTUtil.px(1.0f), BasicStroke.CAP_SQUARE,
                    BasicStroke.JOIN_MITER, AWTUtil.px(10.0f), PATTERN,
                    AWTUtil.px(2.0f));
        }
    }

    @Override
    public void paint(Graphics graphics) {
        if (!docView.isShowingMarks()) {
            return;
        }

        // Only the first size entries of the backing array are painted.
        int n = rectList.size;
        if (n <= 0) {
            return;
        }
        Graphics2D g2 = (Graphics2D)graphics;
        Rectangle clip = g2.getClipBounds();

        g2.setColor(settings.color);
        Rectangle[] rectArray = rectList.list; // shortcut
        for (int i = 0; i < n; ++i) {
            Rectangle r = rectArray[i];
            // A null clip means the whole area is painted, so no rectangle is skipped.
            if (clip != null) {
                // Test whether r intersects with clip.
                if (!(r.x < clip.x + clip.width && r.y < clip.y + clip.height &&
                        r.x + r.width > clip.x && r.y + r.height > clip.y)) {
                    continue;
                }
            }
            int x1 = r.x;
            // y is the lowest pixel row inside the rectangle.
            int y = (r.y + r.height - 1);
            int x2 = (r.x + r.width - 1);
            // Rectangles taller than two pixels leave room for the second line, which sits one
            // scaled pixel above the first.
            if (r.height > 2) {
                // Two offset dashed lines drawn one pixel apart.
                Stroke oldstroke = g2.getStroke();
                g2.setStroke(STROKE1);
                g2.drawLine(x1, y, x2, y);
                y -= AWTUtil.px(1);
                g2.setStroke(STROKE2);
                g2.drawLine(x1, y, x2, y);
                // Restoring the previous stroke keeps later painting on this Graphics unaffected.
                g2.setStroke(oldstroke);
            } else {
                graphics.drawLine(x1, y, x2, y);
            }
        }
    }

    private static BasicStroke STROKE1;
    private static BasicStroke STROKE2;
    private static float[] PATTERN;
}
