/*
 * Swing border that keeps room on the right edge of a button and paints a small arrow there,
 * dimmed when the button is disabled. getBorderInsets reserves the space, and paintBorder draws
 * the arrow vertically centered inside that space.
 */
package com.obdelio.xmleditext.mathml.pane;

import com.obdelio.guiutil.Bitmap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * A special border for a menu button which paints a small
 * down-arrow icon at the right side of the button.
 */
final class MenuButtonBorder extends AbstractBorder
{
    private static final int BITMAP_WIDTH = 7;
    private static final int BITMAP_HEIGHT = 4;

    private static final Bitmap BITMAP =
        new Bitmap(BITMAP_WIDTH, BITMAP_HEIGHT, new byte[] {
                0x7f, // 0111 1111
                0x3e, // 0011 1110
                0x1c, // 0001 1100
                0x08, // 0000 1000
         });

    private Image icon;
    private Image disabledIcon;

    private short padLeft;
    private short padRight;

    public MenuButtonBorder()
    {
        this(0, 0);
    }

    /**
     * Both paddings are clamped to 0..Short.MAX_VALUE before being narrowed to short, so -3
     * becomes 0 and 40000 becomes 32767 rather than wrapping.
     */
    public MenuButtonBorder(int padLeft, int padRight)
    {
        if (padLeft < 0) {
            padLeft = 0;
        } else if (padLeft > Short.MAX_VALUE) {
            padLeft = Short.MAX_VALUE;
        }
        this.padLeft = (short) padLeft;

        if (padRight < 0) {
            padRight = 0;
        } else if (padRight > Short.MAX_VALUE) {
            padRight = Short.MAX_VALUE;
        }
        this.padRight = (short) padRight;
    }

    public void paintBorder(Component c, Graphics g, int x, int y,
                            int width, int height)
    {
        // Both images are built on the first paint from the component's colors at that moment and
        // then kept, so later color changes are not picked up. The disabled image uses a darker
        // shade of the background as its foreground.
        if (icon == null) {
            Color bgColor = c.getBackground();

            Color fgColor = c.getForeground();
            icon = BITMAP.getImage(fgColor, bgColor);

            fgColor = bgColor.darker();
            disabledIcon = BITMAP.getImage(fgColor, bgColor);
        }

        // Right-aligned padRight pixels in from the edge and centered vertically; for a height of
        // 20 the image top is at y + 8.
        g.drawImage(c.isEnabled() ? icon : disabledIcon,
                    x + width - BITMAP_WIDTH - padRight,
                    y + (height - BITMAP_HEIGHT) / 2,
                    null);
    }

    public Insets getBorderInsets(Component c)
    {
        // Only a right inset, for example padLeft 2 and padRight 3 give 2 + 7 + 3 = 12 pixels.
        return new Insets(0, 0, 0, padLeft + BITMAP_WIDTH + padRight);
    }
}
