/*
 * Wraps another icon and paints a small filled downward triangle to its right, one pixel past the
 * wrapped image, as a menu indicator. When the component is disabled, it paints a gray-filtered
 * copy made at construction if the wrapped icon is an ImageIcon, and otherwise the same wrapped
 * icon. The triangle is painted in the foreground colour when enabled, and in a gray derived from
 * the background when disabled.
 */
package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * @exclude
 */
public final class MenuIcon implements Icon {
    private final static int SEPARATOR_GAP = 1;
    private final static int MENU_WIDTH = 5;
    private final static int MENU_HEIGHT = 3;
    /**
     * Covers the 1-pixel separator gap and the 5-pixel triangle, with one pixel to spare (1 + 5 =
     * 6 < 7).
     */
    public final static int EXTRA_WIDTH = 7;

    public final Icon clientIcon;
    public final int clientIconWidth;
    public final int clientIconHeight;

    public final Icon clientDisabledIcon;

    /**
     * Vertex buffers reused by every paintIcon call instead of being allocated on each paint.
     */
    private int[] triangleX;
    private int[] triangleY;

    public MenuIcon(Icon icon) {
        triangleX = new int[3];
        triangleY = new int[3];

        clientIcon = icon;

        clientIconWidth = clientIcon.getIconWidth();
        clientIconHeight = clientIcon.getIconHeight();

        if (clientIcon instanceof ImageIcon) {
            clientDisabledIcon = new ImageIcon(GrayFilter.createDisabledImage
                                   (((ImageIcon) clientIcon).getImage()));
        } else {
            clientDisabledIcon = clientIcon;
        }
    }

    // From javax.swing.Icon (public)...........................................

    public int getIconWidth() {
        return clientIconWidth + EXTRA_WIDTH;
    }

    public int getIconHeight() {
        // The icon is never shorter than the 3-pixel triangle.
        return Math.max(clientIconHeight, MENU_HEIGHT);
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        boolean enabled;
        int p;

        enabled = c.isEnabled();
        p = (enabled ? 0 : 1);

        Icon icon = (p == 0 ? clientIcon : clientDisabledIcon);

        icon.paintIcon(c, g, x, y);

        x += clientIconWidth + SEPARATOR_GAP;
        // Centres the triangle on the wrapped icon; for a 16-pixel-high icon the offset is (16 -
        // 3) / 2 = 6.
        y += (clientIconHeight - MENU_HEIGHT)/2;

        triangleX[0] = x;
        triangleY[0] = y;

        triangleX[1] = x + MENU_WIDTH;
        triangleY[1] = y;

        // The apex sits at x + 2, because integer division gives 5 / 2 = 2.
        triangleX[2] = x + MENU_WIDTH / 2;
        triangleY[2] = y + MENU_HEIGHT;

        g.setColor(p == 0 ? c.getForeground() :
                   AWTUtil.convertToGray
                       (c.getBackground(), -0.25F));
        g.fillPolygon(triangleX, triangleY, 3);
    }
}
