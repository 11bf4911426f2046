/*
 * Draws a one-pixel outline with an inner highlight for buttons that sit side by side, so a row of
 * them reads as one control. The position given at construction picks both the edges drawn and the
 * insets. START draws the left edge and leaves the right open; MIDDLE and END begin with a
 * separator line on the left; END and standalone buttons close on the right. The three colors are
 * lightened or darkened from a component's background on first paint and then kept for that border
 * instance.
 */
package com.obdelio.xmleditapp.kit.part.toolbar;

import com.obdelio.guiutil.AWTUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * A border used to draw buttons grouped together.
 *
 * @hide
 */
public final class GroupedButtonBorder implements Border
{
    /**
     * @hide
     */
    public final ToolPosition position;

    /**
     * @hide
     */
    public GroupedButtonBorder(ToolPosition position)
    {
        // position must not be null, because getBorderInsets and paintBorder both dereference it.
        this.position = position;
    }

    /**
     * @hide
     */
    @Override
    public boolean isBorderOpaque()
    {
        // Not opaque because only thin lines are drawn, so the background shows through the rest
        // of the border area.
        return false;
    }

    /**
     * @hide
     */
    @Override
    public Insets getBorderInsets(Component c)
    {
        // Looks up shared Insets by ordinal, so the array below must keep the enum's declaration
        // order. The returned object is shared by every border with that position and must not be
        // modified.
        return insets[position.ordinal()];
    }

    /**
     * @hide
     */
    @Override
    public void paintBorder(Component c, Graphics g,
                            int x, int y, int width, int height)
    {
        if (border == null) {
            // Colors are derived once, from the background of the first
            // component painted.
            Color background = c.getBackground();
            highlight = AWTUtil.changeBrightness(background, +0.05f);
            separator = AWTUtil.changeBrightness(background, -0.05f);
            border = AWTUtil.changeBrightness(background, -0.15f);
        }

        // maxX and maxY are the last pixels inside the area; for example, x=0 and width=20 give
        // maxX=19.
        int maxX = x+width-1;
        int maxY = y+height-1;

        switch (position) {
        case START:
            // Top, bottom and left edges; open on the right.
            g.setColor(border);
            g.drawLine(x+1, y, maxX, y);
            g.drawLine(x+1, maxY, maxX, maxY);
            // Shrinking y and maxY by one keeps the left edge off the pixels of the top and bottom
            // lines, so the corner pixels stay unpainted.
            ++y;
            --maxY;
            g.drawLine(x, y, x, maxY);

            g.setColor(highlight);
            ++x;
            g.drawLine(x, y, maxX, y);
            g.drawLine(x, y, x, maxY);

            g.setColor(separator);
            // Single separator-colored pixels mark both ends of the inner highlight column.
            g.drawLine(x, y, x, y);
            g.drawLine(x, maxY, x, maxY);
            break;
        case MIDDLE:
            // Top and bottom edges; separator on the left.
            g.setColor(border);
            g.drawLine(x, y, maxX, y);
            g.drawLine(x, maxY, maxX, maxY);

            g.setColor(separator);
            ++y;
            --maxY;
            g.drawLine(x, y, x, maxY);

            g.setColor(highlight);
            ++x;
            g.drawLine(x, y, x, maxY);
            g.drawLine(x, y, maxX, y);
            break;
        case END:
            // Top, bottom and right edges; separator on the left.
            g.setColor(border);
            // The top and bottom lines stop one pixel short of maxX, and the right edge skips its
            // end pixels, so the right corners stay unpainted.
            g.drawLine(x, y, maxX-1, y);
            g.drawLine(x, maxY, maxX-1, maxY);
            g.drawLine(maxX, y+1, maxX, maxY-1);

            g.setColor(separator);
            ++y;
            --maxY;
            g.drawLine(x, y, x, maxY);

            g.setColor(highlight);
            ++x;
            --maxX;
            g.drawLine(x, y, x, maxY);
            g.drawLine(x, y, maxX, y);

            g.setColor(separator);
            g.drawLine(maxX, y, maxX, y);
            g.drawLine(maxX, maxY, maxX, maxY);
            break;
        default:
            // Standalone button: all four edges.
            g.setColor(border);
            g.drawLine(x+1, y, maxX-1, y);
            g.drawLine(x+1, maxY, maxX-1, maxY);
            g.drawLine(x, y+1, x, maxY-1);
            g.drawLine(maxX, y+1, maxX, maxY-1);

            g.setColor(highlight);
            ++x;
            --maxX;
            ++y;
            --maxY;
            g.drawLine(x, y, x, maxY);
            g.drawLine(x, y, maxX, y);

            g.setColor(separator);
            g.drawLine(x, y, x, y);
            g.drawLine(x, maxY, x, maxY);
            g.drawLine(maxX, y, maxX, y);
            g.drawLine(maxX, maxY, maxX, maxY);
            break;
        }
    }

    // ------------------------------------------------------------------------
    // Private
    // ------------------------------------------------------------------------

    private Color highlight;
    private Color separator;
    /**
     * Doubles as the flag for whether colors have been computed; all three colors are assigned
     * together, so checking this one is enough.
     */
    private Color border;

    /**
     * Three pixels on closed sides and one on an open right side, so the content of a START or
     * MIDDLE button sits close to the next button's separator.
     */
    private static final Insets[] insets = new Insets[] {
        new Insets(3, 3, 3, 1), // START
        new Insets(3, 3, 3, 1), // MIDDLE
        new Insets(3, 3, 3, 3), // END
        new Insets(3, 3, 3, 3)  // OTHER
    };
}
