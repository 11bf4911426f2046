/*
 * Displays fixed text, possibly on several lines, as a leaf box using the style's font, color,
 * alignment, indent, line height and decoration. Text is kept as a char array and split on '\n'
 * each time it is measured or drawn. Layout sets width to the widest line, plus indent when
 * left-aligned, and height to the line count times the rounded line height. Painting walks the
 * same lines, placing each one by alignment and drawing its decoration. The base line methods
 * repeat the same line-height arithmetic, so they match what is painted.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Dynamic text label.
 *
 * <p>The text may span several lines separated by '\n' characters.
 */
public class TextLabel extends TextLineBox
{
    /**************************************************************
     * Members.
     **************************************************************/

    protected char[] textChars;

    /**************************************************************
     * Constructors/destructors.
     **************************************************************/

    public TextLabel()
    {
	this(Box.DEFAULT_STYLE, "");
    }
    
    public TextLabel(Style style)
    {
        this(style, "");
    }

    public TextLabel(String text)
    {
        this(Box.DEFAULT_STYLE, text);
    }

    public TextLabel(Style style, String text)
    {
        super(style);
        setText(text);
    }

    /**
     * Only replaces the characters; width, height and base lines stay as computed until layout
     * runs again, for example through refresh.
     */
    public void setText(String text)
    {
        // A null text throws NullPointerException here; empty text shares the single NO_CHARS
        // array.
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

    /**************************************************************
     * Layout.
     **************************************************************/

    protected void layoutContent(int availableWidth, int availableHeight,
                                 boolean recursive)
    {
        // The available width and height are ignored, so lines are never wrapped and the size
        // depends only on the text and the metrics of the style's font.
        doLayoutContent(getFontMetrics(style.font));
    }

    // Neither availableWidth nor availableHeight is needed.
    protected final void doLayoutContent(FontMetrics fm)
    {
        // width = longest line.
        // height = total height = sum of the heights of each line.

        boolean first = true;
        int start = 0;

        int maxWidth = 0;
        // Starts at 1 so that text without '\n', even empty text, is one line tall; each '\n' adds
        // a line, so "a\n" counts two lines, the second one empty.
        int numLines = 1;

        for (int k = 0, len = textChars.length; k < len; ++k) {
            if (textChars[k] == '\n') {
                // Consecutive newlines give an empty segment, which adds no width but still counts
                // as a line.
                if (k > start) {
                    int w = fm.charsWidth(textChars, start, k - start);

                    // Indent widens a line only under left alignment: a positive indent is added
                    // to the first line, while a negative one is added as its magnitude to every
                    // later line, so textIndent -8 leaves the first line as measured and widens
                    // each of the others by 8.
                    if (style.textAlign == Style.TextAlign.LEFT) {
                        if (style.textIndent > 0) {
                            w += (first ? style.textIndent : 0);
                        } else if (style.textIndent < 0) {
                            // Negative indent.
                            w += (first ? 0 : -style.textIndent);
                        }
                    }

                    if (w > maxWidth) {
                        maxWidth = w;
                    }
                }

                first = false;
                start = k + 1;

                ++numLines;
            }
        }

        // The segment after the last '\n' is handled here; it is skipped when the text ends with
        // '\n'.
        if (textChars.length > start) {
            int w = fm.charsWidth(textChars, start, textChars.length - start);

            if (style.textAlign == Style.TextAlign.LEFT) {
                if (style.textIndent > 0) {
                    w += (first ? style.textIndent : 0);
                } else if (style.textIndent < 0) {
                    // Negative indent.
                    w += (first ? 0 : -style.textIndent);
                }
            }

            if (w > maxWidth) {
                maxWidth = w;
            }
        }

        width = maxWidth;
        // The line height is rounded to the nearest pixel before multiplying: font height 15 and
        // lineHeight 1.5 give (int) (0.5 + 22.5) = 23 per line, so two lines are 46 high.
        height = numLines *
	    (int) (0.5 + fm.getHeight()*style.lineHeight);		
    }

    protected void paintContent(Graphics g)
    {
        PaintUtil.configureTextRendering(g);

        g.setFont(style.font);
        g.setColor(style.color);

        // The room used for alignment is the box width less both borders and the left and right
        // padding.
        doPaintContent(
            g, /* availableWidth */ width - (2 * style.borderWidth + 
						  style.paddingLeft + 
						  style.paddingRight));
    }

    protected final void doPaintContent(Graphics g, int availableWidth)
    {
        // These metrics come from the font just set in paintContent, so they agree with the ones
        // layout used.
        FontMetrics fm = g.getFontMetrics();

        int a = fm.getAscent();
        int d = fm.getDescent();

        boolean first = true;
        int start = 0;

	int lineH = (int) (0.5 + fm.getHeight()*style.lineHeight);
        // Centers the glyphs vertically in their line slot: with lineH 23, ascent 12 and descent
        // 3, the first base line is (23 + 12 - 3) / 2 = 16.
        int baseLine = (lineH + a - d)/2;

        for (int k = 0, len = textChars.length; k < len; ++k) {
            if (textChars[k] == '\n') {
                if (k > start) {
                    int x;
		    // RIGHT puts the end of the line at availableWidth and CENTER halves the leftover with
		    // integer division; either can go negative when the line is wider than the room.
		    switch (style.textAlign) {
		    case RIGHT:
			x = availableWidth - fm.charsWidth(textChars, start, 
							   k - start);
			break;

		    case CENTER:
			x = (availableWidth - fm.charsWidth(textChars, start, 
							    k - start)) / 2;
			break;

		    default: //case TextAlign.LEFT:
                        if (style.textIndent > 0) {
                            x = (first ? style.textIndent : 0);
                        } else if (style.textIndent < 0) {
                            // Negative indent.
                            x = (first ? 0 : -style.textIndent);
                        } else {
                            x = 0;
			}
			break;
		    }

		    g.drawChars(textChars, start, k - start, x, baseLine);

                    // Line decoration.

                    switch (style.textDecoration) {
                    case UNDERLINE :
                        {
                            // Underline and overline lie one pixel inside the bottom of the
                            // descent and the top of the ascent, and span the line's measured
                            // width starting at x.
                            int y = baseLine + d - 1;
                            g.drawLine(x, y,
                                       x + fm.charsWidth(textChars, start,
                                                         k - start) - 1, y);
                        }
                        break;

                    case OVERLINE :
                        {
                            int y = baseLine - a + 1;
                            g.drawLine(x, y,
                                       x + fm.charsWidth(textChars, start,
                                                         k - start) - 1, y);
                        }
                        break;

                    case LINE_THROUGH :
                        {
                            // Line-through sits midway between the ascent top and the descent
                            // bottom: ascent 12 and descent 3 give baseLine + (-9) / 2 = baseLine
                            // - 4.
                            int y = baseLine + (d - a)/2;
                            g.drawLine(x, y,
                                       x + fm.charsWidth(textChars, start,
                                                         k - start) - 1, y);
                        }
                        break;

                    default:
                        break;
                    }
                }

                first = false;
                start = k + 1;

                // The base line advances even for empty lines, so blank lines keep their height.
                baseLine += lineH;
            }
        }

        // The text after the last '\n' is placed and decorated exactly as in the loop.
        if (textChars.length > start) {
            int x;
	    switch (style.textAlign) {
	    case RIGHT:
		x = availableWidth - fm.charsWidth(textChars, start, 
						   textChars.length - start);
	    break;
	    
	    case CENTER:
		x = (availableWidth - fm.charsWidth(textChars, start, 
						    textChars.length - 
						    start)) / 2;
		break;
	    
	    default: //case TextAlign.LEFT:
		if (style.textIndent > 0) {
		    x = (first ? style.textIndent : 0);
		} else if (style.textIndent < 0) {
		    // Negative indent.
		    x = (first ? 0 : -style.textIndent);
		} else {
		    x = 0;
		}
		break;
	    }

            g.drawChars(textChars, start, textChars.length - start, x, baseLine);

            // Line decoration.

            switch (style.textDecoration) {
            case UNDERLINE :
                {
                    int y = baseLine + d - 1;
                    g.drawLine(x, y,
                               x + fm.charsWidth(textChars, start,
                                                 textChars.length - start) - 1,
                               y);
                }
                break;

            case OVERLINE :
                {
                    int y = baseLine - a + 1;
                    g.drawLine(x, y,
                               x + fm.charsWidth(textChars, start,
                                                 textChars.length - start) - 1,
                               y);
                }
                break;

            case LINE_THROUGH :
                {
                    int y = baseLine + (d - a)/2;
                    g.drawLine(x, y,
                               x + fm.charsWidth(textChars, start,
                                                 textChars.length - start) - 1,
                               y);
                }
                break;

            default:
                break;
            }
        }
    }

    /**************************************************************
     * Base lines.
     **************************************************************/

    // Base lines of the first and last lines of text, in this box's
    // coordinates.

    public int getFirstBaseLine()
    {
        FontMetrics fm = getFontMetrics(style.font);
        // Repeats the first-line base line formula of doPaintContent, then adds the top border and
        // padding to move into box coordinates.
        int baseLine = ((int) (0.5 + fm.getHeight()*style.lineHeight) +
            fm.getAscent() - fm.getDescent())/2;

        return style.borderWidth + style.paddingTop + baseLine;
    }

    public int getLastBaseLine()
    {
        // Counts lines as doLayoutContent does: one plus the number of '\n' characters.
        int numLines = 1;
        for (int k = 0, len = textChars.length; k < len; ++k) {
            if (textChars[k] == '\n') {
                ++numLines;
            }
        }
        
        FontMetrics fm = getFontMetrics(style.font);
        int lineH = (int) (0.5 + fm.getHeight()*style.lineHeight);
        int baseLine = (lineH + fm.getAscent() - fm.getDescent())/2;
                  
        return style.borderWidth + style.paddingTop + 
            baseLine + (numLines - 1)*lineH;
    }
    
    /**************************************************************
     * Miscellaneous.
     **************************************************************/

    private static final char[] NO_CHARS = {};
}
