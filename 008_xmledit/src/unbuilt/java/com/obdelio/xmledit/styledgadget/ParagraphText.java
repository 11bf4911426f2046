/*
 * Shows one line of text from a TextAccess, limited to the range [rangeOffset, rangeOffset +
 * rangeLength), drawn with the font, line height, colors and decoration of a Style. layout
 * measures the range and paint fills the background and then draws it. Both apply the same
 * trailing-character rules, so the measured width matches what is drawn. A trailing newline is
 * never drawn, and when it ends the whole text, room is kept for a return icon. A trailing space,
 * tab or CR is left out unless it ends the whole text. The baseline is centered in the line height
 * and reported as both the first and the last baseline.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.doc.TextAccess;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

public class ParagraphText extends Gadget
    implements Styleable, TextLines, Cloneable
{
    protected Style style;

    protected TextAccess text;

    protected int rangeOffset, rangeLength;

    /**
     * The char[] constructor stores the given array, and getTextChars returns that same array, so
     * later changes to it show up in the gadget.
     */
    public static final class Access
        implements TextAccess
    {
        private char [] chars;

        public Access(String s)
        {
            this(s.toCharArray());
        }

        public Access(char [] chars)
        {
            this.chars = chars;
        }

        public String getText()
        {
            return new String(chars);
        }

        public int getTextLength()
        {
            return chars.length;
        }

        public char [] getTextChars()
        {
            return chars;
        }

        public char getTextChar(int i)
        {
            return chars[i];
        }
    }

    /**
     * Object.clone makes a shallow copy, so the copy shares the style and the TextAccess with this
     * gadget.
     */
    public ParagraphText copy()
    {
        ParagraphText copy;
        try
        {
            copy = (ParagraphText) clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace(); // Cannot occur!!
            copy = null;
        }
        return copy;
    }

    public ParagraphText(String text)
    {
        this(Box.DEFAULT_STYLE, text);
    }

    public ParagraphText(Style style, String text)
    {
        this(style, new Access(text));
    }

    public ParagraphText(Style style, TextAccess textAccess)
    {
        setStyle(style);
        setTextAccess(textAccess);
    }

    public void setStyle(Style style)
    {
        this.style = style;
    }

    /**
     * Setting new text resets the range to cover all of it.
     */
    public void setTextAccess(TextAccess textAccess)
    {
        this.text = textAccess;
        this.rangeOffset = 0;
        this.rangeLength = textAccess.getTextLength();
    }

    public Style getStyle()
    {
        return style;
    }

    public TextAccess getTextAccess()
    {
        return text;
    }

    public int getRangeOffset()
    {
        return rangeOffset;
    }

    public int getRangeLength()
    {
        return rangeLength;
    }

    /**
     * With a text of length 10, offset 8 and length 2 is accepted, but 8 and 3 throws.
     */
    public void setRange(int offset, int length)
    {
        if (! (offset >= 0 && length >= 0 &&
               offset + length <= text.getTextLength()))
        {
            throw new IllegalArgumentException("invalid range");
        }

        this.rangeOffset = offset;
        this.rangeLength = length;
    }

    /**
     * The position just past the range also counts when the range reaches the end of the text.
     * With length 10, range 6..10 contains 10, but range 2..6 does not contain 6.
     */
    public boolean containsChar(int i)
    {
        int end = rangeOffset+rangeLength;
        return ((i >= rangeOffset && i < end) ||
                (i == end && end >= text.getTextLength()));
    }

    public void refresh()
    {
        int ow = width;
        int oh = height;

        relayout(true);

        if (parent != null)
            parent.paintRelayout(this, ow, oh, 0, -1);
    }

    public void layout(int availableWidth, int availableHeight,
                       boolean relayout)
    {
        char [] chars = text.getTextChars();
        int textLength = text.getTextLength();

        int ro = rangeOffset;
        int rl = rangeLength;

        // Clipping to the current text length keeps a range set against longer text from reading
        // past the end.
        if (ro+rl > textLength)
            rl = textLength - ro;

        if (rl <= 0)
        {
            Dimension emptyContentSize = Box.getEmptyContentSize(this, style);
            width = emptyContentSize.width;
            height = emptyContentSize.height;
        }
        else
        {
            FontMetrics fm = getFontMetrics(style.font);

            // The height is rounded to nearest: a font height of 15 with lineHeight 1.5 gives
            // (int)(0.5 + 22.5) = 23.
            height = (int) (0.5 + fm.getHeight() * style.lineHeight);

            int offset = ro+rl-1;
            // Only the last character of the range decides whether it is left out of the width.
            switch (chars[offset])
            {
            case '\n':
                width = PaintUtil.charsWidth(fm, chars, ro, rl-1);

                // At the end of the text, room is reserved for the return icon. Elsewhere a range
                // holding only "\n" would be 0 wide, so it is raised to 1.
                if (offset == textLength-1) // last char of text
                    width += Icon.list[0].width;
                else if (width == 0)
                    width = 1;

                break;

            case ' ':
            case '\t':
            case '\r':
                // Trailing whitespace at the very end of the text falls through to default and is
                // measured in full.
                if (offset != textLength-1)
                {
                    width = PaintUtil.charsWidth(fm, chars, ro, rl-1);

                    if (width == 0)
                        width = 1;

                    break;
                }

            default:
                width = PaintUtil.charsWidth(fm, chars, ro, rl);
                break;
            }
        }
    }

    public void paint(Graphics g)
    {
        if (style.backgroundColor != null)
        {
            g.setColor(style.backgroundColor);
            g.fillRect(0, 0, width, height);
        }

        paintText(g);
    }

    public void paintText(Graphics g)
    {
        char [] chars = text.getTextChars();
        int textLength = text.getTextLength();

        int ro = rangeOffset;
        int rl = rangeLength;

        if (ro+rl > textLength)
            rl = textLength - ro;

        if (rl <= 0)
        {
            Box.drawEmptyTextContent(g, style, width, height);
        }
        else
        {
            PaintUtil.configureTextRendering(g);

            FontMetrics fm = g.getFontMetrics(style.font);
            int fmAscent = fm.getAscent();
            int fmDescent = fm.getDescent();

            int theHeight = (int) (0.5 + fm.getHeight() * style.lineHeight);

            // The baseline centers the ascent-to-descent span in the line. Height 18, ascent 12
            // and descent 4 give (18 + 12 - 4) / 2 = 13.
            int baseLine = (theHeight + fmAscent - fmDescent) / 2;

            g.setColor(style.color);

            g.setFont(style.font);

            int offset = ro+rl-1;
            switch (chars[offset])
            {
            case '\n':
                rl = rl-1;
                PaintUtil.drawChars(g, fm, chars, ro, rl, 0, baseLine);

                if (offset == textLength-1) // last char of text
                {
                    // draw a RETURN sign.
                    Image icon = Icon.get(0, style.color, null);
                    // The icon sits at the right of the width reserved by layout and is centered
                    // vertically in the line.
                    g.drawImage(icon, width-Icon.list[0].width, (theHeight-Icon.list[0].height)/2, null);
                }

                break;

            case ' ':
            case '\t':
            case '\r':
                if (offset != textLength-1)
                    rl = rl-1;

            default:
                PaintUtil.drawChars(g, fm, chars, ro, rl, 0, baseLine);
                break;
            }

            // The decoration line spans only the characters actually drawn, since rl has already
            // lost any excluded trailing character.
            switch (style.textDecoration)
            {
            case 1: // underline
                g.drawLine(0, baseLine+fmDescent-1,
                           PaintUtil.charsWidth(fm, chars, ro, rl)-1, baseLine+fmDescent-1);
                break;

            case 2: // overline
                g.drawLine(0, baseLine-fmAscent+1,
                           PaintUtil.charsWidth(fm, chars, ro, rl)-1, baseLine-fmAscent+1);
                break;

            case 3: // line-through
                g.drawLine(0, baseLine+(fmDescent-fmAscent)/2,
                           PaintUtil.charsWidth(fm, chars, ro, rl)-1, baseLine+(fmDescent-fmAscent)/2);
                break;
            }
        }
    }

    /**
     * Uses the same formula as paintText, but takes the metrics from the gadget, not from a
     * Graphics. The result depends only on the style, never on the text.
     */
    public int getFirstBaseLine()
    {
        FontMetrics fm = getFontMetrics(style.font);
        int theHeight = (int) (0.5 + fm.getHeight() * style.lineHeight);
        int baseLine = (theHeight + fm.getAscent() - fm.getDescent()) / 2;
        return baseLine;
    }

    public int getLastBaseLine()
    {
        return getFirstBaseLine();
    }
}
