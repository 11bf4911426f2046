/*
 * Lays out and paints one line of text for a math token. Layout measures the width from the
 * character widths, or uses the empty-content size when there is no text. The height is ascent
 * plus descent, with the baseline at the ascent. The axis is placed above the baseline by the
 * offset MathUtil finds for the font. Painting draws either the empty-content pattern or the text
 * at the font's ascent, and both the first and last baseline report the one baseline.
 */
package com.obdelio.xmleditext.mathml;

import com.obdelio.xml.doc.TextAccess;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.PaintUtil;
import com.obdelio.xmledit.styledgadget.Box;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.Styleable;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * One line of text in the font returned by {@link #getFont}, with its
 * baseline and math axis. Empty text is shown as an empty-content pattern
 * the size of an 'M'.
 */
public abstract class MathLabel
    extends Gadget
    implements Styleable, MathTextLines
{
    protected Style style;
    protected TextAccess text;

    protected int baseLine;
    protected int axis;

    protected MathLabel(Style style, TextAccess text)
    {
        this.style = style;
        this.text = text;
        // -1 is the MathTextLines value for unknown, kept until the first layout.
        baseLine = axis = -1;
    }

    /**
     * The font of the text: that of the style unless overridden.
     */
    protected Font getFont()
    {
        return style.fontSpec.font;
    }

    public void layout(int availableWidth, int availableHeight, boolean relayout)
    {
        Font font = getFont();
        FontMetrics fm = getFontMetrics(font);

        int length = text.getTextLength();
        if (length == 0) {
            Dimension size = Box.getEmptyContentSize(this, style);
            width = size.width;
        } else {
            width = PaintUtil.charsWidth(fm, text.getTextChars(), 0, length);
            // Text whose characters measure 0 wide still gets a width of 1 pixel.
            if (width <= 0) {
                width = 1;
            }
        }

        baseLine = fm.getAscent();
        height = baseLine + fm.getDescent();
        // For example, with an ascent of 12 and an axis offset of 4, the baseline is 12 and the
        // axis lies 8 pixels below the top.
        axis = baseLine - MathUtil.getAxisOffset(font, this);
    }

    public void paint(Graphics g)
    {
        if (text.getTextLength() == 0) {
            Box.drawEmptyTextContent(g, style, width, height);
        } else {
            paintText(g);
        }
    }

    /**
     * Draws only the text and does nothing for empty text, so unlike paint it never shows the
     * empty-content pattern.
     */
    public void paintText(Graphics g)
    {
        int length = text.getTextLength();
        if (length == 0) {
            return;
        }

        PaintUtil.configureTextRendering(g);
        Font font = getFont();
        g.setFont(font);
        g.setColor(style.color);
        FontMetrics fm = g.getFontMetrics(font);
        // Not baseLine, which a stretched operator clears.
        PaintUtil.drawChars(g, fm, text.getTextChars(), 0, length, 0, fm.getAscent());
    }

    // Styleable

    public Style getStyle()
    {
        return style;
    }

    public void setStyle(Style style)
    {
        this.style = style;
    }

    public boolean hasDynamicVerticalMargins()
    {
        return false;
    }

    public int getMarginTop()
    {
        return style.marginTop;
    }

    public int getMarginBottom()
    {
        return style.marginBottom;
    }

    // MathTextLines

    public int getFirstBaseLine()
    {
        return baseLine;
    }

    /**
     * There is a single line, so the last baseline is the same as the first.
     */
    public int getLastBaseLine()
    {
        return baseLine;
    }

    public int getAxis()
    {
        return axis;
    }
}
