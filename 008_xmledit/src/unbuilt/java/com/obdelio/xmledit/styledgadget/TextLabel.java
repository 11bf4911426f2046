/*
 * Lays out and paints text split at '\n' characters, one line per segment. Each line is as tall as
 * the font height times style.lineHeight, rounded. Layout and painting walk the character array
 * the same way and apply textAlign and textIndent the same way, so the measured width matches
 * where lines are drawn. The baseline getters repeat the painting's baseline formula and add the
 * top border and padding, so a parent can align against the first or last drawn line.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Multi-line label.
 * Renders a string as '\n'-separated lines.
 */
public class TextLabel extends TextLineBox
{
    /**
     * Never null after construction; setText replaces the whole array rather than editing it.
     */
    protected char[] textChars;
    
    private final static char[] NO_CHARS = new char[0];

    public TextLabel()
    {
        this(DEFAULT_STYLE, "");
    }

    public TextLabel(Style style)
    {
        this(style, "");
    }

    public TextLabel(String text)
    {
        this(DEFAULT_STYLE, text);
    }

    public TextLabel(Style style, String text)
    {
        super(style);
        setText(text);
    }

    /**
     * Sets text. Text may contain '\n' characters after which a line
     * break is performed.
     */
    public void setText(String text)
    {
        // text must not be null, because length() is called on it. Every empty text shares the
        // single NO_CHARS array.
        if (text.length() == 0) {
            textChars = NO_CHARS;
        } else {
            textChars = text.toCharArray();
        }
    }

    public String getText()
    {
        return new String(textChars, 0, textChars.length);
    }

    protected void layoutContent(int availableWidth, int availableHeight,
        boolean first)
    {
        // Lines break only at '\n', so the measured size depends on the text, style.font and the
        // style settings alone.
        FontMetrics fm = getFontMetrics(style.font);
        doLayoutContent(fm);
    }

    protected final void doLayoutContent(FontMetrics fm)
    {
        // Starts at 1 and adds one per '\n'. Two characters separated by one newline count 2
        // lines, and a text ending in a newline counts an extra, empty line.
        int lineCount = 1;
        int index0 = 0;
        boolean firstLine = true;
        int lineWidth;
        int maxLineWidth = 0;

        for (int index = 0, textLength = textChars.length;
            index < textLength; ++index) {
            char ch = textChars[index];

            if (ch == '\n') {
                // An empty line, such as the one between two consecutive newlines, adds height but
                // is never measured for width.
                if (index > index0) {
                    lineWidth = fm.charsWidth(textChars, index0, index-index0);
                    if (style.textAlign == Style.TEXT_ALIGN_LEFT) {
                        if (style.textIndent > 0) {
                            lineWidth += (firstLine ? style.textIndent : 0);
                        } else if (style.textIndent < 0) {
                            lineWidth += (firstLine ? 0 : -style.textIndent);
                        }
                    }

                    if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                    }
                }

                firstLine = false;
                ++lineCount;
                index0 = index+1;
            }
        }

        // Measures the text after the last newline, which the loop never reaches because only a
        // '\n' ends a line there.
        int textLength = textChars.length;
        if (textLength > index0) {
            lineWidth = fm.charsWidth(textChars, index0, textLength-index0);
            if (style.textAlign == Style.TEXT_ALIGN_LEFT) {
                if (style.textIndent > 0) {
                    lineWidth += (firstLine ? style.textIndent : 0);
                } else if (style.textIndent < 0) {
                    lineWidth += (firstLine ? 0 : -style.textIndent);
                }
            }

            if (lineWidth > maxLineWidth) {
                maxLineWidth = lineWidth;
            }
        }

        // Content size. For example, font height 15, lineHeight 1.2 and 3 lines give 3 * (int)(0.5
        // + 18.0) = 54.
        this.width = maxLineWidth;
        this.height = lineCount * (int)(0.5 + fm.getHeight()*style.lineHeight);
    }

    protected void paintContent(Graphics g)
    {
        PaintUtil.configureTextRendering(g);
        g.setFont(style.font);
        g.setColor(style.color);

        // Width available for aligning lines.
        int availableWidth = this.width -
            ((2*style.borderWidth) + style.paddingLeft + style.paddingRight);
        // availableWidth removes both borders and the horizontal padding from this.width; right
        // and center alignment measure against this room.
        doPaintContent(g, availableWidth);
    }

    protected final void doPaintContent(Graphics g, int availableWidth)
    {
        FontMetrics fm = g.getFontMetrics();
        final int ascent = fm.getAscent();
        final int descent = fm.getDescent();

        int baseLineY0 = 0;
        boolean firstLine = true;
        int index0 = 0;
        int x, y;

        // Uses the same rounding as doLayoutContent, so the painted lines fall inside the measured
        // height.
        final int lineHeight = (int)(0.5 + fm.getHeight()*style.lineHeight);
        // Centers the text vertically in its line. For example, lineHeight 18, ascent 12 and
        // descent 3 give (18 + 12 - 3) / 2 = 13 as the first baseline.
        baseLineY0 = (lineHeight + ascent - descent) / 2;
        y = baseLineY0;
    
        for (int index = 0, textLength = textChars.length;
            index < textLength; ++index) {
            char ch = textChars[index];

            if (ch == '\n') {
                if (index > index0) {
                    // Right and center alignment ignore textIndent, matching the layout, which
                    // adds the indent only for left alignment.
                    switch (style.textAlign) {
                    case Style.TEXT_ALIGN_RIGHT:
                        x = availableWidth -
                            fm.charsWidth(textChars, index0, index-index0);
                        break;

                    case Style.TEXT_ALIGN_CENTER:
                        x = (availableWidth -
                             fm.charsWidth(textChars, index0, index-index0)) / 2;
                        break;

                    case Style.TEXT_ALIGN_LEFT:
                    default:
                        if (style.textIndent > 0) {
                            x = firstLine ? style.textIndent : 0;
                        } else if (style.textIndent < 0) {
                            x = firstLine ? 0 : -style.textIndent;
                        } else {
                            x = 0;
                        }
                        break;
                    }
                    
                    g.drawChars(textChars, index0, index-index0, x, y);

                    // Moves y off the baseline to place the decoration. This leaves later lines
                    // unaffected because y is reset from baseLineY0 at each newline. drawLine
                    // includes both end points, hence the width minus 1.
                    switch (style.textDecoration) {
                    case Style.TEXT_DECORATION_UNDERLINE:
                        y += descent-1;
                        g.drawLine(x, y,
                            x + fm.charsWidth(textChars, index0, index-index0)-1,
                            y);
                        break;
                        
                    case Style.TEXT_DECORATION_OVERLINE:
                        y -= ascent-1;
                        g.drawLine(x, y, 
                            x + fm.charsWidth(textChars, index0, index-index0)-1,
                            y);
                        break;
                        
                    case Style.TEXT_DECORATION_LINE_THROUGH:
                        // Puts the strike line midway between the descent and the ascent. With
                        // ascent 12 and descent 3, the offset is (3 - 12) / 2 = -4, since Java
                        // integer division truncates toward zero.
                        y += (descent-ascent)/2;
                        g.drawLine(x, y,
                            x + fm.charsWidth(textChars, index0, index-index0)-1,
                            y);
                        break;
                    }
                }
                
                firstLine = false;
                index0 = index+1;
                
                // Each following baseline sits exactly one rounded line height lower.
                baseLineY0 += lineHeight;
                y = baseLineY0;
            }
        }

        int textLength = textChars.length;
        // Draws the text after the last newline, using the same alignment and decoration rules as
        // the loop.
        if (textLength > index0) {
            switch (style.textAlign) {
            case Style.TEXT_ALIGN_RIGHT:
                x = availableWidth - fm.charsWidth(textChars, index0,
                    textLength-index0);
                break;
                    
            case Style.TEXT_ALIGN_CENTER:
                x = (availableWidth - fm.charsWidth(textChars, index0,
                    textLength-index0)) / 2;
                break;

            case Style.TEXT_ALIGN_LEFT:
            default:
                if (style.textIndent > 0) {
                    x = firstLine ? style.textIndent : 0;
                } else if (style.textIndent < 0) {
                    x = firstLine ? 0 : -style.textIndent;
                } else {
                    x = 0;
                }
                break;
            }

            g.drawChars(textChars, index0, textLength-index0, x, y);

            switch (style.textDecoration) {
            case Style.TEXT_DECORATION_UNDERLINE:
                y += descent-1;
                g.drawLine(x, y,
                    x + fm.charsWidth(textChars, index0, textLength-index0)-1,
                    y);
                break;
                
            case Style.TEXT_DECORATION_OVERLINE:
                y -= ascent-1;
                g.drawLine(x, y, 
                    x + fm.charsWidth(textChars, index0, textLength-index0)-1,
                    y);
                break;
                
            case Style.TEXT_DECORATION_LINE_THROUGH:
                y += (descent-ascent)/2;
                g.drawLine(x, y,
                    x + fm.charsWidth(textChars, index0, textLength-index0)-1,
                    y);
                break;
            }
        }
    }

    // TextLines =======================================================
    
    public int getFirstBaseLine()
    {
        // Must stay in step with the baseline formula in doPaintContent. Adding the top border and
        // padding gives a position within the whole box.
        FontMetrics fm = getFontMetrics(style.font);
        
        int lineHeight = (int)(0.5 + fm.getHeight()*
            style.lineHeight);
        int firstY = (lineHeight + fm.getAscent() - fm.getDescent()) / 2;
        return style.borderWidth + style.paddingTop + firstY;
    }

    public int getLastBaseLine()
    {
        // Recounts lines on each call, the same way doLayoutContent does. For example, 3 lines,
        // line height 18, first baseline 13, border 1 and padding 2 give 1 + 2 + 13 + 2*18 = 52.
        int lineCount = 1;

        for (int index = 0, textLength = textChars.length;
            index < textLength; ++index) {
            if (textChars[index] == '\n') {
                ++lineCount;
            }
        }

        FontMetrics fm = getFontMetrics(style.font);

        int lineHeight = (int)(0.5 + fm.getHeight()*
            style.lineHeight);
        int firstY = (lineHeight + fm.getAscent() - fm.getDescent()) / 2;

        int lastY = firstY + (lineCount-1)*lineHeight;
        return style.borderWidth + style.paddingTop + lastY;
    }
}
