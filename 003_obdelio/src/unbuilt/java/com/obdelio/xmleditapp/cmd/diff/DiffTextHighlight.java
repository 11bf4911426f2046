/*
 * Paints the rectangles of a highlighted text range as thin lines in the color of its Settings,
 * either through their middle or along their bottom, and draws nothing while the view hides marks.
 * The four shared Settings instances pair a MarkConstants color with that choice: SETTINGS_cA and
 * SETTINGS_ca underline, while SETTINGS_cD and SETTINGS_cd strike through.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.TextHighlight;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

// Underlines (or strikes through) the text of a change.

final class DiffTextHighlight extends TextHighlight implements MarkConstants
{
    public static class Settings extends TextHighlight.Settings
    {
        public final boolean isStrike;

        public Settings(Color color, boolean isStrike)
        {
            this.color    = color;
            this.isStrike = isStrike;
        }
    }

    public DiffTextHighlight(DocumentView docView,
                             TextLocation location, TextLocation location2,
                             Settings settings)
    {
        super(docView, location, location2, settings);
    }

    public void paint(Graphics g)
    {
        if (!docView.isShowingMarks())
            return;

        final int n = rectList.size;
        if (n <= 0)
            return;

        Rectangle clip = g.getClipBounds();

        g.setColor(settings.color);
        Rectangle list[] = rectList.list;

        for (int i = 0; i < n; ++i)
        {
            Rectangle r = list[i];
            // Skips each rectangle that does not overlap the clip; a null clip paints every
            // rectangle.
            if (clip != null &&
                !(r.x < (clip.x + clip.width) &&
                  r.y < (clip.y + clip.height) &&
                  (r.x + r.width) > clip.x &&
                  (r.y + r.height) > clip.y))
                continue;

            int x0 = r.x;
            // Minus one keeps the line inside the rectangle: x=10 and width=5 give a line from
            // column 10 to column 14.
            int x1 = x0 + r.width - 1;

            // The cast holds because the constructor only accepts this class's Settings.
            if (((Settings) settings).isStrike)
            {
                // Middle row of the rectangle: r.y=20 and height 10 draw at row 25.
                int y = r.y + r.height/2;
                g.drawLine(x0, y, x1, y);
            }
            else
            {
                // Underline with small upward ticks at both ends.
                int y0 = r.y + r.height - 1;
                g.drawLine(x0, y0, x1, y0);

                // The ticks rise two pixels above the baseline, so rectangles of height 4 or less
                // get the plain underline only.
                if (r.height > 4)
                {
                    int y  = y0 - 2;
                    g.drawLine(x0, y0, x0, y);
                    g.drawLine(x1, y0, x1, y);
                }
            }
        }
    }

// -------------------------------------------------------------------------
// Constants
// -------------------------------------------------------------------------

    static public final Settings SETTINGS_cA =
        new Settings(COLOR_A, false);

    static public final Settings SETTINGS_cD =
        new Settings(COLOR_D, true);

    static public final Settings SETTINGS_ca =
        new Settings(COLOR_a, false);

    static public final Settings SETTINGS_cd =
        new Settings(COLOR_d, true);
}
