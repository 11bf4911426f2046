package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A color swatch: a rectangle filled with a color and outlined by a one pixel border.
 * <p>Unless a color is set, the swatch is filled with the foreground of the component it is
 * painted on; this lets a button hold its color as its foreground. Unless a border color is set,
 * the border is black.
 */
public final class ColorIcon implements Icon {
    /**
     * The size is fixed at construction. The fill covers all of it, and the border lies on its
     * outermost pixels.
     */
    private final int width;
    private final int height;
    private Color color;
    private Color borderColor;

    public ColorIcon(Dimension size) {
        this(size.width, size.height);
    }

    public ColorIcon(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * @param color the fill color; null means the foreground of the component.
     */
    public void setColor(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }

    /**
     * @param borderColor the border color; null means black.
     */
    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
    }

    public Color getBorderColor() {
        return borderColor;
    }

    public int getIconWidth() {
        return width;
    }

    public int getIconHeight() {
        return height;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        // The caller's color is restored, so painting the icon does not change the color of later
        // painting on the component.
        Color saved = g.getColor();

        g.setColor((color != null) ? color : c.getForeground());
        g.fillRect(x, y, width, height);

        g.setColor((borderColor != null) ? borderColor : Color.BLACK);
        // drawRect covers width + 1 by height + 1 pixels, hence the minus one. A 16x12 icon gets a
        // border from x to x+15 and from y to y+11.
        g.drawRect(x, y, width - 1, height - 1);

        g.setColor(saved);
    }
}
