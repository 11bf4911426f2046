/*
 * Paints a filled point-down triangle in the component's foreground color and reports a fixed 12
 * by 8 pixel size: an 8 by 4 triangle plus 2 pixels of padding on every side.
 */
package com.obdelio.xmleditapp.kit.part.toolbar;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A small downward-pointing triangle, painted on the menu button of a
 * combo toggle.
 *
 * @hide
 */
public final class ComboIcon implements Icon
{
    /**
     * @hide
     */
    public ComboIcon()
    {
        // The vertex arrays are allocated once and overwritten on every paint.
        triangleX = new int [3];
        triangleY = new int [3];
    }

    /**
     * @hide
     */
    @Override
    public int getIconWidth()
    {
        return COMBO_WIDTH+2*COMBO_HORIZONTAL_PAD;
    }

    /**
     * @hide
     */
    @Override
    public int getIconHeight()
    {
        return COMBO_HEIGHT+2*COMBO_VERTICAL_PAD;
    }

    /**
     * @hide
     */
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        x += COMBO_HORIZONTAL_PAD;
        y += COMBO_VERTICAL_PAD;

        // Painted at (0,0), the vertices are (2,2), (10,2) and (6,6): a flat top edge with the
        // point below.
        triangleX[0] = x;
        triangleY[0] = y;

        triangleX[1] = x+COMBO_WIDTH;
        triangleY[1] = y; 

        triangleX[2] = x+COMBO_WIDTH/2;
        triangleY[2] = y+COMBO_HEIGHT;

        // Taking the component's foreground color makes the arrow match the button's text color.
        g.setColor(c.getForeground());
        g.fillPolygon(triangleX, triangleY, 3);
    }

    // ------------------------------------------------------------------------
    // Private
    // ------------------------------------------------------------------------

    private static final int COMBO_WIDTH = 8;
    private static final int COMBO_HEIGHT = 4;
    private static final int COMBO_HORIZONTAL_PAD = 2;
    private static final int COMBO_VERTICAL_PAD = 2;

    private int[] triangleX;
    private int[] triangleY;
}
