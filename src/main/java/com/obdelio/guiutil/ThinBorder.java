/*
 * Draws a one-pixel bevelled frame derived from a single base color and reserves extra margin
 * space inside it. The dark and light shades are computed once in the constructor. The raised flag
 * swaps which pair of edges gets which shade.
 */
package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

public class ThinBorder extends AbstractBorder
{
    private Color dark;
    private Color light;
    private boolean raised;
    private int marginWidth;
    private int marginHeight;

    public ThinBorder(Color c, boolean raised)
    {
        this(c, raised, -1, -1);
    }

    public ThinBorder(Color c, boolean raised, 
            int marginWidth, int marginHeight)
    {
        // A negative margin selects the default of 2; the two-argument constructor passes -1 for
        // both.
        if(marginWidth < 0) {
            marginWidth = 2;
        }
        if(marginHeight < 0) {
            marginHeight = 2;
        }

        dark = c.darker();
        light = c.brighter();
        this.raised = raised;
        this.marginWidth = marginWidth;
        this.marginHeight = marginHeight;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, 
        int width, int height)
    {
        // When raised, the bottom and right edges are dark and the top and left are light; when
        // lowered, the shades are swapped.
        g.setColor(raised ? dark : light);
        g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
        g.drawLine(x + width - 1, y + height - 1, x + width - 1, y);

        g.setColor(raised ? light : dark);
        g.drawLine(x, y, x + width - 1, y);
        g.drawLine(x, y, x, y + height - 1);
    }

    public Insets getBorderInsets(Component c)
    {
        // Each side reserves the 1-pixel line plus its margin, so the default margins give 3 on
        // every side.
        return new Insets(1 + marginHeight, 1 + marginWidth,
                          1 + marginHeight, 1 + marginWidth);
    }

    public Insets getBorderInsets(Component c, Insets insets)
    {
        // Fills the caller's Insets instead of allocating, with the same values as the other form.
        insets.top = insets.bottom = 1 + marginHeight;
        insets.left = insets.right = 1 + marginWidth;
        return insets;
    }
}
