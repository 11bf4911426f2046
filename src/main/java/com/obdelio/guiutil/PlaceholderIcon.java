package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon which paints nothing. It reserves room, so that items without an icon line up with
 * items having one.
 */
public final class PlaceholderIcon implements Icon {
    /**
     * A 16x16 placeholder (not scaled).
     */
    public static final PlaceholderIcon INSTANCE_16 = new PlaceholderIcon(16, 16);

    /**
     * Built on the first call to getSmallInstance, so the scale in effect at that moment is kept
     * for every later call.
     */
    private static PlaceholderIcon smallInstance;

    private final int width;
    private final int height;

    public PlaceholderIcon(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Returns a shared placeholder having the size of a small (16x16) icon, scaled like the
     * other dimensions of the GUI.
     */
    public static PlaceholderIcon getSmallInstance() {
        if (smallInstance == null) {
            smallInstance = new PlaceholderIcon(AWTUtil.px(16), AWTUtil.px(16));
        }
        return smallInstance;
    }

    public int getIconWidth() {
        return width;
    }

    public int getIconHeight() {
        return height;
    }

    /**
     * Nothing is drawn. Only the reported width and height matter.
     */
    public void paintIcon(Component c, Graphics g, int x, int y) {
    }
}
