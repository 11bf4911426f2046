/*
 * Draws the diff marks on ranges of text: an underline with short end ticks for inserted text and
 * a strike-through for removed text, in the colors of the four shared Settings. The first instance
 * decides once, from the pixel scale reported by AWTUtil, whether a thicker stroke is needed, and
 * every paint uses that choice. paint draws one line per rectangle of the inherited list, skipping
 * those outside the clip.
 */
package com.obdelio.xmleditapp.cmd.diff;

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

final class DiffTextHighlight
    extends TextHighlight implements MarkConstants
{
    // ---------------------------------------------------------------------
    // Settings
    // ---------------------------------------------------------------------

    public static class Settings extends TextHighlight.Settings
    {
        /**
         * True for the removal settings cD and cd, which are crossed out; the others are
         * underlined.
         */
        public final boolean isStrike;

        public Settings(Color color, boolean isStrike)
        {
            this.color = color;
            this.isStrike = isStrike;
        }
    }

    public static final Settings SETTINGS_cA = new Settings(COLOR_A, false);
    public static final Settings SETTINGS_cD = new Settings(COLOR_D, true);
    public static final Settings SETTINGS_ca = new Settings(COLOR_a, false);
    public static final Settings SETTINGS_cd = new Settings(COLOR_d, true);

    /**
     * Set on the first construction; TRUE means one logical pixel is wider than one device pixel,
     * and THICK_STROKE then holds a stroke of that width.
     */
    private static Boolean thick;
    private static BasicStroke THICK_STROKE;

    // ---------------------------------------------------------------------
    // TextHighlight
    // ---------------------------------------------------------------------

    public DiffTextHighlight(DocumentView docView,
                             TextLocation start, TextLocation end,
                             Settings settings)
    {
        super(docView, start, end, settings);

        if (thick == null) {
            if (AWTUtil.px(1f) > 1f) {
                thick = Boolean.TRUE;
                THICK_STROKE = new BasicStroke(AWTUtil.px(1f));
            } else {
                thick = Boolean.FALSE;
            }
        }
    }

    public boolean isPrintable()
    {
        return true;
    }

    public void paint(Graphics graphics)
    {
        if (!docView.isShowingMarks()) {
            return;
        }

        // An empty rectangle list means nothing to draw, so the stroke is not touched.
        int size0 = rectList.size;
        if (size0 <= 0) {
            return;
        }

        Graphics2D g2 = (Graphics2D) graphics;

        Stroke stroke0 = null;
        if (THICK_STROKE != null) {
            stroke0 = g2.getStroke();
            g2.setStroke(THICK_STROKE);
        }

        Rectangle clip = g2.getClipBounds();

        g2.setColor(settings.color);

        Rectangle[] list = rectList.list;
        for (int i = 0; i < size0; ++i) {
            Rectangle rect = list[i];
            // Overlap test against the clip; a rectangle touching the clip only at its edge is
            // skipped, and with no clip every rectangle is drawn.
            if (clip != null) {
                if (!(rect.x < clip.x + clip.width &&
                      rect.y < clip.y + clip.height &&
                      rect.x + rect.width > clip.x &&
                      rect.y + rect.height > clip.y)) {
                    continue;
                }
            }

            int x0 = rect.x;
            int x1 = rect.x + rect.width - 1;

            if (((Settings) settings).isStrike) {
                // The strike runs through the vertical middle: a box at y=10 with height 12 is
                // struck at y=16.
                int y0 = rect.y + rect.height / 2;
                g2.drawLine(x0, y0, x1, y0);
            } else {
                // The underline sits on the box's last row, with 2-pixel ticks up at both ends
                // when the box is taller than 4; for y=10 and height 12 the line is at y=21 and
                // the ticks reach y=19.
                int y0 = rect.y + rect.height - 1;
                g2.drawLine(x0, y0, x1, y0);
                if (rect.height > 4) {
                    int y1 = y0 - 2;
                    g2.drawLine(x0, y0, x0, y1);
                    g2.drawLine(x1, y0, x1, y1);
                }
            }
        }

        if (THICK_STROKE != null) {
            g2.setStroke(stroke0);
        }
    }
}
