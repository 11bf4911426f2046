/*
 * Paints a string as a Swing icon, optionally on a filled background rectangle. The icon size is
 * measured once at construction from the given component's metrics for the font. paintIcon draws
 * inside that box, and switches to colors derived from the painting component's background when
 * that component is disabled.
 */
package com.obdelio.xmleditapp.app;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.Icon;

/// A text Icon.
public class TextIcon implements Icon
{
    private String text;
    private Font font;
    private Color foreground;
    private Color background;
    private int width;
    private int height;

    /// Constructor.

    public TextIcon(Component comp, String text,
                    Font font, Color foreground, Color background) {
        this.text = text;
        this.font = font;
        this.foreground = foreground;
        this.background = background;

        // The size is fixed here from comp's metrics; height is ascent plus descent, so the font's
        // leading is not included.
        FontMetrics fmx = comp.getFontMetrics(font);
        this.width = fmx.stringWidth(text);
        this.height = fmx.getAscent() + fmx.getDescent();
    }

    public int getIconWidth() {
        return width;
    }

    public int getIconHeight() {
        return height;
    }

    public void paintIcon(Component comp, Graphics g, int x, int y) {
        // Works on a copy so the color and font set below do not leak into the caller's Graphics;
        // the copy is disposed at the end.
        g = g.create();

        boolean enabled = comp.isEnabled();

        if (background != null) {
            Color bg;

            if (enabled) {
                bg = background;
            } else {
                bg = comp.getBackground().darker().darker();
            }

            g.setColor(bg);
            g.fillRect(x, y, width, height);
        }

        Color fg;

        if (foreground != null) {
            if (enabled) {
                fg = foreground;
            } else {
                fg = comp.getBackground().darker();
            }
        } else {
            fg = comp.getBackground();
        }

        g.setColor(fg);
        g.setFont(font);
        // drawString places text by its baseline, so adding the ascent puts the top of the text at
        // y.
        g.drawString(text, x, y + g.getFontMetrics().getAscent());

        g.dispose();
    }
}
