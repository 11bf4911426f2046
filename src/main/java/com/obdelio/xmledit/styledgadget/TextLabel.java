/*
 * Shows a multi-line text, stored as a char array and split into lines at each '\n'. Layout and
 * painting both walk the array the same way, measuring each line with the style font's metrics.
 * Layout sets width and height from the widest line and the line count, and painting later reads
 * width to align lines. The baseline methods repeat the rounded line-height and centring
 * arithmetic so their results match the painted positions.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.FontMetrics;
import java.awt.Graphics;

/**
   <p><code>TextLabel</code> is a {@linkplain Box rectangular} {@linkplain
   Gadget gadget} which displays a ({@linkplain Style#fontSpec styled}
   <em>multi-line</em>) text.

   <p><code>TextLabel</code>'s text is a Java string. A Java string is a sequence
   of <code>'\n'</code>-separated Unicode lines.
*/
public class TextLabel extends TextLineBox {
    /**
       The text associated with this <code>TextLabel</code>.

       <p><code>textChars</code> is {@link #NO_CHARS} when this gadget is
       empty.
    */
    protected char[] textChars;

    /**
       Zero-length character array whose only purpose is to avoid the creation
       of an empty <code>char</code> array whenever <code>TextLabel</code> is
       empty.
    */
    private final static char[] NO_CHARS = new char[0];

    public TextLabel() {
	this(Box.DEFAULT_STYLE, "");
    }

    public TextLabel(Style style) {
	this(style, "");
    }

    public TextLabel(String text) {
	this(Box.DEFAULT_STYLE, text);
    }

    public TextLabel(Style style, String text) {
	super(style);
	// text must not be null, since setText calls text.length().
	setText(text);
    }

    /**
       Sets text.
       @param text new text.
    */
    public void setText(String text) {
	// An empty string shares NO_CHARS, so textChars is never null after construction.
	if (text.length() == 0) {
	    textChars = NO_CHARS;
	} else {
	    textChars = text.toCharArray();
	}
    }

    /**
       Returns text.
    */
    public String getText() {
	// Each call builds a new String, so callers never see textChars itself.
	return new String(textChars, 0, textChars.length);
    }

    /**
       <p><tt> width = maximum width of each Unicode line. height = number
       of Unicode lines * style.lineHeight.</tt>
    */
    @Override
    protected void layoutContent(int maxWidth, int maxHeight, boolean layoutSubtree) {
	doLayoutContent(getFontMetrics(style.fontSpec.font));
    }

    /**
       Performs actual layouting.
    */
    protected final void doLayoutContent(FontMetrics fontMetrics) {
	int len = textChars.length;
	int width = 0;
	// Starts at one line, so empty text still gets one line of height, and each '\n' adds one:
	// "a\nb\n" gives 3 lines.
	int nlines = 1;
	boolean first = true;
	int lineStart = 0;

	for (int i = 0; i < len; ++i) {
	    if (textChars[i] == '\n') {
		// An empty line, from consecutive newlines or a leading one, adds no width but still
		// counts as a line.
		if (i > lineStart) {
		    int w;
		    w = fontMetrics.charsWidth(textChars, lineStart, i - lineStart);

		    // Indent counts only for LEFT alignment: a positive indent widens the first line, a
		    // negative one widens every later line. With textIndent -10, a 50-pixel second line
		    // measures 60.
		    if (style.textAlign == Style.TextAlign.LEFT) {
			if (style.textIndent > 0) {
			    if (first) {
				w += style.textIndent;
			    }
			} else if (style.textIndent < 0) {
			    if (!first) {
				w += -style.textIndent;
			    }
			}
		    }
		    
		    if (w > width) {
			width = w;
		    }
		}

		first = false;
		lineStart = i + 1;
		++nlines;
	    }
	}

	// Measures the segment after the last newline; text ending in '\n' leaves nothing to measure
	// here.
	if (len > lineStart) {
	    int w;
	    w = fontMetrics.charsWidth(textChars, lineStart, len - lineStart);

	    if (style.textAlign == Style.TextAlign.LEFT) {
		if (style.textIndent > 0) {
		    if (first) {
			w += style.textIndent;
		    }
		} else if (style.textIndent < 0) {
		    if (!first) {
			w += -style.textIndent;
		    }
		}
	    }
	    
	    if (w > width) {
		width = w;
	    }
	}
	
	this.width = width;
	// Each line is the font height times style.lineHeight, rounded to the nearest pixel: font
	// height 15 and lineHeight 1.2 give 18, so 3 lines give 54.
	this.height = (nlines *
		       (int) (0.5 + fontMetrics.getHeight()*style.lineHeight));
    }

    @Override
    protected void paintContent(Graphics g) {
	PaintUtil.configureTextRendering(g);

	g.setFont(style.fontSpec.font);
	g.setColor(style.color);

	// Subtracts both borders and the left and right padding from width; RIGHT and CENTER alignment
	// position lines against this value.
	int availableWidth = width - (2*style.borderWidth +
				      style.paddingLeft + style.paddingRight);
	doPaintContent(g, availableWidth);
    }

    /**
       Performs actual painting.
    */
    protected final void doPaintContent(Graphics g, int availableWidth) {
	FontMetrics fontMetrics = g.getFontMetrics();
	int a = fontMetrics.getAscent();
	int d = fontMetrics.getDescent();

	int len = textChars.length;
	boolean first = true;
	int lineStart = 0;

	// Uses the same rounding as doLayoutContent so the painted lines fit the laid-out height.
	int lineHeight = (int) (0.5 + fontMetrics.getHeight()*style.lineHeight);
	// Centers the glyphs vertically within the line box.
	int baseline = (lineHeight + a - d)/2;

	for (int i = 0; i < len; ++i) {
	    if (textChars[i] == '\n') {
		if (i > lineStart) {
		    int x;
		    // LEFT and any unlisted value use the indent offsets; RIGHT puts the line's right edge
		    // at availableWidth; CENTER splits the leftover space evenly.
		    switch (style.textAlign) {
		    case LEFT:
		    default:
			if (style.textIndent > 0) {
			    if (first) {
				x = style.textIndent;
			    } else {
				x = 0;
			    }
			} else if (style.textIndent < 0) {
			    if (first) {
				x = 0;
			    } else {
				x = -style.textIndent;
			    }
			} else { // == 0
			    x = 0;
			}
			break;
		    case RIGHT:
			x = (availableWidth -
			     fontMetrics.charsWidth(textChars,
						    lineStart, i - lineStart));
			break;
		    case CENTER:
			x = (availableWidth -
			     fontMetrics.charsWidth(textChars,
						    lineStart, i - lineStart))/2;
			break;
		    }
		    g.drawChars(textChars, lineStart, i - lineStart, x, baseline);

		    switch (style.textDecoration) {
		    case UNDERLINE:
			{
			    // The underline spans exactly the measured line width, from x to x+w-1, one pixel
			    // above the descent limit.
			    int y = baseline + d - 1;
			    g.drawLine(x, y,
				       x + fontMetrics.charsWidth(textChars,
								  lineStart, i - lineStart) - 1, y);
			    break;
			}
		    case OVERLINE:
			{
			    int y = baseline - a + 1;
			    g.drawLine(x, y,
				       x + fontMetrics.charsWidth(textChars, lineStart, i - lineStart) - 1, y);
			    break;
			}
		    case LINE_THROUGH:
			{
			    // The strike line sits halfway between the descent and the ascent around the
			    // baseline.
			    int y = baseline + (d - a)/2;
			    g.drawLine(x, y,
				       x + fontMetrics.charsWidth(textChars, lineStart, i - lineStart) - 1, y);
			    break;
			}
		    default:
			break;
		    }
		}

		first = false;
		lineStart = i + 1;
		// Advances on every newline, including empty lines, so later lines stay aligned with the
		// layout height.
		baseline += lineHeight;
	    }
	}

	// Paints the segment after the last newline with the same alignment and decoration rules.
	if (len > lineStart) {
	    int x;
	    switch (style.textAlign) {
	    case LEFT:
	    default:
		if (style.textIndent > 0) {
		    if (first) {
			x = style.textIndent;
		    } else {
			x = 0;
		    }
		} else if (style.textIndent < 0) {
		    if (first) {
			x = 0;
		    } else {
			x = -style.textIndent;
		    }
		} else { // == 0
		    x = 0;
		}
		break;
	    case RIGHT:
		x = (availableWidth -
		     fontMetrics.charsWidth(textChars,
					    lineStart, len - lineStart));
		break;
	    case CENTER:
		x = (availableWidth -
		     fontMetrics.charsWidth(textChars,
					    lineStart, len - lineStart))/2;
		break;
	    }
	    g.drawChars(textChars, lineStart, len - lineStart, x, baseline);

	    switch (style.textDecoration) {
	    case UNDERLINE:
	    {
		int y = baseline + d - 1;
		g.drawLine(x, y,
			   x + fontMetrics.charsWidth(textChars, lineStart, len - lineStart) - 1, y);
		break;
	    }
	    case OVERLINE:
	    {
		int y = baseline - a + 1;
		g.drawLine(x, y,
			   x + fontMetrics.charsWidth(textChars, lineStart, len - lineStart) - 1, y);
		break;
	    }
	    case LINE_THROUGH:
	    {
		int y = baseline + (d - a)/2;
		g.drawLine(x, y,
			   x + fontMetrics.charsWidth(textChars, lineStart, len - lineStart) - 1, y);
		break;
	    }
	    default:
		break;
	    }
	}
    }

    @Override
    public int getFirstBaseLine() {
	FontMetrics fontMetrics = getFontMetrics(style.fontSpec.font);

	int lineHeight = (int) (0.5 + fontMetrics.getHeight()*style.lineHeight);
	// Centers the glyphs vertically within the line box.
	int baseline = (lineHeight + fontMetrics.getAscent() -
			fontMetrics.getDescent())/2;

	// Ignores the text, because the first line's baseline depends only on font, line height,
	// border and top padding.
	return style.borderWidth + style.paddingTop + baseline;
    }

    @Override
    public int getLastBaseLine() {
	int len = textChars.length;
	int nlines = 1;

	// Counts lines exactly as doLayoutContent does, so the last baseline falls on the last painted
	// line.
	for (int i = 0; i < len; ++i) {
	    if (textChars[i] == '\n' ) {
		++nlines;
	    }
	}

	FontMetrics fontMetrics = getFontMetrics(style.fontSpec.font);

	int lineHeight = (int) (0.5 + fontMetrics.getHeight()*style.lineHeight);
	// Centers the glyphs vertically within the line box.
	int baseline = (lineHeight + fontMetrics.getAscent() -
			fontMetrics.getDescent())/2;

	// With 3 lines and lineHeight 18, the baseline moves down 36 pixels from the first one.
	baseline += (nlines - 1)*lineHeight;

	return style.borderWidth + style.paddingTop + baseline;
    }
}
