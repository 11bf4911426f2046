package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * The border of a {@link Ribbon}: a small margin and a line at the bottom separating the ribbon
 * from what is below it.
 */
@SuppressWarnings("serial")
public final class RibbonBorder extends AbstractBorder {
    /**
     * The border holds no state, so one instance is shared by every ribbon.
     */
    public static final RibbonBorder INSTANCE = new RibbonBorder();

    private RibbonBorder() {}

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        int margin = AWTUtil.px(2);
        // The bottom gets one pixel more than the other sides to hold the line painted in
        // paintBorder.
        insets.set(margin, margin, margin + 1, margin);
        return insets;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        g.setColor(AWTUtil.toBorderColor(c.getBackground()));
        g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
    }
}
