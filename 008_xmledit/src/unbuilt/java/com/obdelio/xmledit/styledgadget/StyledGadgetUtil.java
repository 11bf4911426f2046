/*
 * Helpers for drawing disabled-looking content. One paints an icon's shape filled with a tint
 * color; the other picks a dim text color that stays visible against a style's background.
 */
package com.obdelio.xmledit.styledgadget;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Utility functions.
 */
public class StyledGadgetUtil
{
    private static final int DIMMED_BUFFER_WIDTH = 128;
    private static final int DIMMED_BUFFER_HEIGHT = 128;
    /**
     * Scratch image shared by every call whose icon fits within 128 by 128. It is created on first
     * use and then reused, and only its top-left width-by-height area is drawn out.
     */
    private static BufferedImage dimmedBuffer = null;

    /**
     * Dims (grays out) an icon by painting it tinted with the
     * specified color.
     */
    public static final void drawDimmedIcon(Graphics g, Image icon,
        int x, int y, Color tint)
    {
        final int width = icon.getWidth(null);
        final int height = icon.getHeight(null);

        BufferedImage buffer = null;

        if (width > DIMMED_BUFFER_WIDTH || height > DIMMED_BUFFER_HEIGHT) {
            buffer = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_ARGB);
        } else {
            if (dimmedBuffer == null) {
                dimmedBuffer = new BufferedImage(DIMMED_BUFFER_WIDTH,
                    DIMMED_BUFFER_HEIGHT, BufferedImage.TYPE_INT_ARGB);
            }

            buffer = dimmedBuffer;
        }

        Graphics2D g2d = buffer.createGraphics();
        try {
            g2d.setColor(tint);
            g2d.fillRect(0, 0, width, height);
            // DstAtop keeps the tint only where the icon has alpha, so an opaque tint yields the
            // icon's silhouette in that color.
            g2d.setComposite(AlphaComposite.DstAtop);
            g2d.drawImage(icon, 0, 0, null);
        } finally {
            g2d.dispose();
        }
            
        g.drawImage(buffer, x, y, x+width, y+height, 0, 0, width, height,
            null);
    }

    private static final Color dimmedColor1 = new Color(144, 128, 112);
    private static final Color dimmedColor2 = new Color(88, 80, 72);

    public static final Color getDimmedColor(Style style)
    {
        // Switches to the darker color when the background already equals the lighter one. A null
        // background is not equal, so it gets dimmedColor1.
        if (dimmedColor1.equals(style.backgroundColor)) {
            return dimmedColor2;
        } else {
            return dimmedColor1;
        }
    }
}
