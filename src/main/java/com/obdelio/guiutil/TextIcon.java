/*
 * Renders a string, possibly spread over several lines, as a Swing icon with optional background
 * fill, padding and minimum size. Each setter that changes geometry (text, font, padding, minimum
 * size) calls relayout with a parent component. Relayout measures the text through that
 * component's font metrics and caches the icon's width, height and centering offsets. paintIcon
 * draws with those cached values. The color setters do not relayout. When the parent is disabled,
 * painting switches to the disabled colors or to grayed versions of the normal ones.
 */
package com.obdelio.guiutil;

import com.obdelio.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * A text which can be used as an icon.
 */
public class TextIcon implements Icon
{
    //------------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------------

    private String text;
    /**
     * Split on '\n'; both relayout and paintIcon branch on whether this is null.
     */
    private String[] lines; // non-null if text contains line feeds.

    private Font font;

    private Color foreground;
    private Color background;

    private int width;
    private int height;
    /**
     * Held as a byte, so setPadding clamps it to the range 0 to 127.
     */
    private byte padding;

    private Color disabledForeground;
    private Color disabledBackground;

    /**
     * Icon's minimum size. Can be set to null.
     */
    private Dimension minSize;

    /**
     * Offsets that center the unpadded text block inside the possibly larger icon.
     */
    private int xOffset;
    private int yOffset;

    //------------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------------

    public TextIcon(String text, Font font, Color foreground, Color background,
	Component parent)
    {
	this.font = font;
	this.foreground = foreground;
	this.background = background;

	setText(text, parent);
    }

    //------------------------------------------------------------------------
    // Properties
    //------------------------------------------------------------------------

    public void setText(String text, Component parent)
    {
	this.text = text;

	// The text must be non-null, because indexOf is called on it directly; for example "a\nb"
	// yields two lines.
	if(text.indexOf('\n') < 0) {
	    lines = null;
	} else {
	    lines = StringUtil.split(text, '\n');
	}

	relayout(parent);
    }

    public String getText()
    {
	return text;
    }

    public void setFont(Font font, Component parent)
    {
	this.font = font;
	relayout(parent);
    }

    public Font getFont()
    {
	return font;
    }

    public void setPadding(int padding, Component parent)
    {
	// For example, -3 becomes 0 and 200 becomes 127.
	if(padding < 0) {
	    padding = 0;
	} else if(padding > Byte.MAX_VALUE) {
	    padding = Byte.MAX_VALUE;
	}
	this.padding = (byte)padding;

	relayout(parent);
    }

    public int getPadding()
    {
	return padding;
    }

    private void relayout(Component parent)
    {
	// 1st pass: width and height of unpadded image.

	FontMetrics fm = parent.getFontMetrics(font);
	int w = 0;
	// The first line counts ascent plus descent, and each further line adds fm.getHeight(), which
	// includes leading; paintIcon advances by the same amount.
	int h = fm.getAscent() + fm.getDescent();
	if(lines != null) {
	    w = fm.stringWidth(lines[0]);
	    int lh = fm.getHeight();
	    for(int i = 1; i < lines.length; ++i) {
		w = Math.max(w, fm.stringWidth(lines[i]));
		h += lh;
	    }
	} else {
	    w =  fm.stringWidth(text);
	}
	// Empty text would measure 0 wide, so the width of one 'x' is used instead.
	if(w <= 0) {
	    w = fm.charWidth('x');
	}

	// 2nd pass: width and height of padded image.

	this.width = w + 2*this.padding;
	this.height = h + 2*this.padding;

	// The minimum size can only enlarge the icon, never shrink it.
	if(minSize != null) {
	    if(width < minSize.width) {
		width = minSize.width;
	    }
	    if(height < minSize.height) {
		height = minSize.height;
	    }
	}

	// For example, text 40 wide with padding 3 gives width 46; a minimum width of 60 raises it to
	// 60, so xOffset is (60 - 40)/2 = 10.
	this.xOffset = (width - w)/2;
	this.yOffset = (height - h)/2;
    }

    public void setForeground(Color foreground)
    {
	this.foreground = foreground;
    }

    public Color getForeground()
    {
	return foreground;
    }

    public void setBackground(Color background)
    {
	this.background = background;
    }

    public Color getBackground()
    {
	return background;
    }

    public void setDisabledForeground(Color disabledForeground)
    {
	this.disabledForeground = disabledForeground;
    }

    public Color getDisabledForeground()
    {
	return disabledForeground;
    }

    public void setDisabledBackground(Color disabledBackground)
    {
	this.disabledBackground = disabledBackground;
    }

    public Color getDisabledBackground()
    {
	return disabledBackground;
    }

    public void setMinSize(Dimension minSize, Component parent)
    {
	this.minSize = minSize;
	relayout(parent);
    }

    public Dimension getMinSize()
    {
	return minSize;
    }

    //------------------------------------------------------------------------
    // Icon methods
    //------------------------------------------------------------------------

    public int getIconWidth()
    {
	return width;
    }

    public int getIconHeight()
    {
	return height;
    }

    public void paintIcon(Component parent, Graphics g, int x, int y)
    {
	// Works on a copy, so the rendering hints, color and font set here don't leak to the caller;
	// it is disposed at the end.
	Graphics2D g2 = (Graphics2D)g.create();

	if(AWTUtil.SET_TEXT_ANTIALIASING) {
	    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
		RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	    g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, 
		RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
	}

	boolean enabled = parent.isEnabled();
	// Records the disabled background actually used, so the text color can be derived from it.
	Color dbg = null;

	// A null background paints no fill and leaves the area behind visible.
	if(background != null) {
	    Color color = null;
	    if(enabled) {
		color = background;
	    } else if(disabledBackground != null) {
		color = dbg = disabledBackground;
	    } else {
		color = dbg = AWTUtil.convertToGray(background, 0f);
	    }

	    g2.setColor(color);
	    g2.fillRect(x, y, width, height);
	}

	// A null foreground draws no text at all.
	if(foreground != null) {
	    Color color = null;
	    if(enabled) {
		color = foreground;
	    } else if(disabledForeground != null) {
		color = disabledForeground;
	    } else if(dbg != null) {
		// darker gray.

		color = dbg.darker();
	    } else {
		color = AWTUtil.convertToGray(foreground, 0.1f);
	    }

	    g2.setColor(color);
	    g2.setFont(font);

	    FontMetrics fm = g2.getFontMetrics();
            int xx = x + xOffset;
	    // The first baseline sits one ascent below the centered top, and each line steps down by
	    // fm.getHeight(), matching relayout's measurement.
	    int yy = y + yOffset + fm.getAscent();
	    if(lines != null) {
		int lh = fm.getHeight();
		for(int i = 0; i < lines.length; ++i) {
		    g2.drawString(lines[i], xx, yy);
		    yy += lh;
		}
	    } else {
		g2.drawString(text, xx, yy);
	    }
	}

	g2.dispose();
    }
}
