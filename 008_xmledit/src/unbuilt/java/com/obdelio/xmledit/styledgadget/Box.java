package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Stroke;

/**
 * Helpful base class for styled components.
 *
 * <p>
 * A styled component has the same look as a CSS 2 block-box.
 * </p>
 *
 * @see Styleable
 */
public abstract class Box extends Gadget implements Styleable
{
    /**
     * Default style shared by all styled gadgets.
     */
    public static final Style DEFAULT_STYLE;

    /**
     * Style used by this component.
     */
    protected Style style;

    /**
     * Constructs a styled gadget.
     * The style used by this gadget is {@link #DEFAULT_STYLE}.
     */
    protected Box()
    {
	this(DEFAULT_STYLE);
    }

    /**
     * Constructs a styled gadget.
     * @param style the the style used by this gadget.
     */
    protected Box(Style style)
    {
	this.style = style;
    }

    public void setStyle(Style style)
    {
	this.style = style;
    }

    public Style getStyle()
    {
	return style;
    }

    /**
     * Computes the size of this gadget given the size of its parent container
     * as well as the style used by this gadget.
     *
     * <p>
     * Calls {@link #layoutContent} to lay out the content.
     * </p>
     */
    public void layout(int width, int height, boolean canExpandVert)
    {
	// Border is counted twice because it is drawn on both sides. With borderWidth 2 and padding 3
	// left and 5 right, hExtra is 2*2+3+5 = 12.
	int hExtra = (2 * style.borderWidth + style.paddingLeft +
	    style.paddingRight);
	int vExtra = (2 * style.borderWidth + style.paddingTop +
	    style.paddingBottom);

	// A width that is not positive means "unconstrained" and is passed to layoutContent unchanged.
	// A positive width shrinks but never drops below 1, so it cannot turn into the unconstrained
	// marker.
	if (width > 0)
	{
	    width -= hExtra;
	    if (width <= 0)
		width = 1;
	}

	if (height > 0)
	{
	    height -= vExtra;
	    if (height <= 0)
		height = 1;
	}

	// layoutContent must set this.width and this.height to the content size only. The lines below
	// add the border and padding back, so the content size plus hExtra/vExtra gives the outer
	// size.
	layoutContent(width, height, canExpandVert);

	this.width += hExtra;
	this.height += vExtra;
    }

    /**
     * Computes the size of the box content.
     * This is where the actual work is done.
     *
     * @param width the width available for the box content. A value which is
     * not positive is passed unchanged.
     *
     * @param height the height available for the box content. A value which
     * is not positive is passed unchanged.
     *
     * @param canExpandVert indicates whether this gadget can expand along the
     * vertical axis.
     */
    abstract protected void layoutContent(int width, int height,
	boolean canExpandVert);

    /**
     * Draws the box using the style used by this gadget and draws the box
     * content.
     *
     * <p>
     * Calls {@link #paintContent} to draw the box content.
     * </p>
     */
    public void paint(Graphics g)
    {
	drawBox(g, style, width, height);

	// The translation is left in place, so paintContent draws with its origin at the top-left of
	// the content area. Callers get g back still translated.
	g.translate(style.borderWidth + style.paddingLeft,
	    style.borderWidth + style.paddingTop);

	paintContent(g);
    }

    /**
     * Draws the box content.
     * This is where the actual drawing work is done.
     *
     * @param g draw into g.
     */
    abstract protected void paintContent(Graphics g);

    /**
     * Draws a box given some style.
     *
     * @param g the graphics object to draw into.
     *
     * @param style drawing style.
     *
     * @param width the width of the box to draw.
     *
     * @param height the height of the box to draw.
     */
    public static void drawBox(Graphics g, Style style, int width, int height)
    {
	// Null until something fetches the clip bounds. It is fetched once and shared by the
	// background fill and the border drawing.
	Rectangle clip = null;

	if (style.backgroundColor != null)
	{
	    g.setColor(style.backgroundColor);
	    // The fill covers the whole clip rectangle, not width x height. Callers are expected to
	    // clip g to the box before calling.
	    clip = g.getClipBounds();
	    g.fillRect(clip.x, clip.y, clip.width, clip.height);
	}

	// Border style 0 means no border.
	if (style.borderStyle == 0 ||
	    style.borderWidth <= 0)
	{
	    return;
	}

	boolean doTop = (style.borderTopColor != null);
	boolean doRight = (style.borderRightColor != null);
	boolean doBottom = (style.borderBottomColor != null);
	boolean doLeft = (style.borderLeftColor != null);

	// A side with a null color is not drawn. With no sides to draw, nothing past the background is
	// needed.
	if (!doTop && !doRight && !doBottom && !doLeft)
	    return;
	// else

	if (clip == null)
	    clip = g.getClipBounds();

	int outerWidth = 0;

	int innerWidth = 0;
	int innerDepth1 = 0;

	Color cTopA = null;
	Color cTopB = null;

	Color cRightA = null;
	Color cRightB = null;

	Color cBottomA = null;
	Color cBottomB = null;

	Color cLeftA = null;
	Color cLeftB = null;

	// outerWidth is the number of 1-pixel lines drawn in color A. innerWidth is the number of
	// lines in color B. innerDepth1 is the gap left between them.
	switch (style.borderStyle)
	{
	case 4: // double
	    // For double with borderWidth 7: outer = gap = 7/3 = 2 and inner = 7-4 = 3, so the lines
	    // are 2, then a 2-pixel gap, then 3. The remainder of the division goes to the inner band.
	    outerWidth = innerDepth1 = style.borderWidth / 3;
	    innerWidth = style.borderWidth - 2 * outerWidth;

	    if (doTop)
		cTopA = cTopB = style.borderTopColor;
	    if (doRight)
		cRightA = cRightB = style.borderRightColor;
	    if (doBottom)
		cBottomA = cBottomB = style.borderBottomColor;
	    if (doLeft)
		cLeftA = cLeftB = style.borderLeftColor;
	    break;

	case 5: // groove
	    // For groove with borderWidth 5: 2 outer lines and 3 inner lines, no gap. Top and left go
	    // dark then light, while right and bottom go light then dark.
	    outerWidth = style.borderWidth / 2;
	    innerWidth = style.borderWidth - outerWidth;

	    if (doTop)
	    {
		 cTopA = style.borderTopColor.darker();
		 cTopB = style.borderTopColor.brighter();
	    }
	    if (doLeft)
	    {
		 cLeftA = style.borderLeftColor.darker();
		 cLeftB = style.borderLeftColor.brighter();
	    }
	    if (doRight)
	    {
		 cRightA = style.borderRightColor.brighter();
		 cRightB = style.borderRightColor.darker();
	    }
	    if (doBottom)
	    {
		 cBottomA = style.borderBottomColor.brighter();
		 cBottomB = style.borderBottomColor.darker();
	    }
	    break;

	case 6: // ridge
	    outerWidth = style.borderWidth / 2;
	    innerWidth = style.borderWidth - outerWidth;

	    // "opposite" of groove.

	    if (doTop)
	    {
		 cTopA = style.borderTopColor.brighter();
		 cTopB = style.borderTopColor.darker();
	    }
	    if (doLeft)
	    {
		 cLeftA = style.borderLeftColor.brighter();
		 cLeftB = style.borderLeftColor.darker();
	    }
	    if (doRight)
	    {
		 cRightA = style.borderRightColor.darker();
		 cRightB = style.borderRightColor.brighter();
	    }
	    if (doBottom)
	    {
		 cBottomA = style.borderBottomColor.darker();
		 cBottomB = style.borderBottomColor.brighter();
	    }
	    break;

	case 7: // inset
	    // Inset and outset draw a single band the full border width. Only the A colors are used,
	    // and innerWidth stays 0.
	    outerWidth = style.borderWidth;

	    if (doTop)
		cTopA = style.borderTopColor.darker();
	    if (doLeft)
		cLeftA = style.borderLeftColor.darker();
	    if (doRight)
		cRightA = style.borderRightColor.brighter();
	    if (doBottom)
		cBottomA = style.borderBottomColor.brighter();
	    break;

	case 8: // outset
	    outerWidth = style.borderWidth;

	    // "opposite" of inset.

	    if (doTop)
		cTopA = style.borderTopColor.brighter();
	    if (doLeft)
		cLeftA = style.borderLeftColor.brighter();
	    if (doRight)
		cRightA = style.borderRightColor.darker();
	    if (doBottom)
		cBottomA = style.borderBottomColor.darker();
	    break;

	default:
	    outerWidth = style.borderWidth;

	    if (doTop)
		cTopA = style.borderTopColor;
	    if (doRight)
		cRightA = style.borderRightColor;
	    if (doBottom)
		cBottomA = style.borderBottomColor;
	    if (doLeft)
		cLeftA = style.borderLeftColor;

	    Stroke savedStroke = ((Graphics2D) g).getStroke();

	    switch (style.borderStyle)
	    {
	    case 1: // dotted
		((Graphics2D) g).setStroke(getDotStroke(style.borderWidth));

		drawNonSolidBox(g, style, width, height,
		    clip, doTop, doRight, doBottom, doLeft,
		    cTopA, cRightA, cBottomA, cLeftA);
		((Graphics2D) g).setStroke(savedStroke);
		return;

	    case 2: // dashed
		((Graphics2D) g).setStroke(getDashStroke(style.borderWidth));

		drawNonSolidBox(g, style, width, height,
		    clip, doTop, doRight, doBottom, doLeft,
		    cTopA, cRightA, cBottomA, cLeftA);
		((Graphics2D) g).setStroke(savedStroke);
		return;

	    default:
		break;
	    }
	    break;
	}

	int clipMinX = clip.x;
	int clipMinY = clip.y;
	// Only the vertical range is clipped explicitly, for the right and left sides. Horizontal
	// lines are left to the Graphics clip.
	int clipMaxY = clipMinY + clip.height - 1;

	// --- top

	if (doTop && clipMinY < style.borderWidth)
	{
	    int x1 = 0;
	    int y1 = 0;
	    int x2 = width-1;
	    int y2 = 0;

	    g.setColor(cTopA);
	    for (int i = 0; i < outerWidth; ++i)
	    {
		g.drawLine(x1, y1, x2, y2);

		// The top edge's ends step inward only where the adjacent side exists. Each line is one
		// pixel shorter per side, so corners meet on a diagonal.
		if (doLeft)
		    x1 += 1;
		y1 += 1;
		y2 = y1;
		if (doRight)
		    x2 -= 1;
	    }

	    if (innerWidth > 0)
	    {
		// Skip the double-style gap, moving inward by innerDepth1 pixels. For groove and ridge
		// innerDepth1 is 0.
		if (doLeft)
		    x1 += innerDepth1;
		y1 += innerDepth1;
		y2 = y1;
		if (doRight)
		    x2 -= innerDepth1;

		g.setColor(cTopB);
		for (int i = 0; i < innerWidth; ++i)
		{
		    g.drawLine(x1, y1, x2, y2);

		    if (doLeft)
			x1 += 1;
		    y1 += 1;
		    y2 = y1;
		    if (doRight)
			x2 -= 1;
		}
	    }
	}

	// --- right

	if (doRight && (clipMinX + clip.width) > (width - style.borderWidth))
	{
	    int x1 = width-1;
	    int y1 = 0;
	    int x2 = width-1;
	    int y2 = height-1;

	    g.setColor(cRightA);
	    for (int i = 0; i < outerWidth; ++i)
	    {
		// The y range is clamped to the clip, since vertical lines can span the full height.
		g.drawLine(x1, y1 < clipMinY ? clipMinY : y1,
		    x2, y2 > clipMaxY ? clipMaxY : y2);

		x1 -= 1;

		if (doTop)
		    y1 += 1;
		x2 = x1;
		if (doBottom)
		    y2 -= 1;
	    }

	    if (innerWidth > 0)
	    {
		x1 -= innerDepth1;

		if (doTop)
		    y1 += innerDepth1;
		x2 = x1;
		if (doBottom)
		    y2 -= innerDepth1;

		g.setColor(cRightB);
		for (int i = 0; i < innerWidth; ++i)
		{
		    g.drawLine(x1, y1 < clipMinY ? clipMinY : y1,
			x2, y2 > clipMaxY ? clipMaxY : y2);


		    x1 -= 1;

		    if (doTop)
			y1 += 1;
		    x2 = x1;
		    if (doBottom)
			y2 -= 1;
		}
	    }
	}

	// --- bottom

	if (doBottom && (clipMinY + clip.height) > (height - style.borderWidth))
	{
	    int x1 = 0;
	    int y1 = height-1;
	    int x2 = width-1;
	    int y2 = height-1;

	    g.setColor(cBottomA);
	    for (int i = 0; i < outerWidth; ++i)
	    {
		g.drawLine(x1, y1, x2, y2);

		if (doLeft)
		    x1 += 1;
		y1 -= 1;
		y2 = y1;
		if (doRight)
		    x2 -= 1;
	    }

	    if (innerWidth > 0)
	    {
		if (doLeft)
		    x1 += innerDepth1;
		y1 -= innerDepth1;
		y2 = y1;
		if (doRight)
		    x2 -= innerDepth1;

		g.setColor(cBottomB);
		for (int i = 0; i < innerWidth; ++i)
		{
		    g.drawLine(x1, y1, x2, y2);

		    if (doLeft)
			x1 += 1;
		    y1 -= 1;
		    y2 = y1;
		    if (doRight)
			x2 -= 1;
		}
	    }
	}

	// --- left

	if (doLeft && clipMinX < style.borderWidth)
	{
	    int x1 = 0;
	    int y1 = 0;
	    int x2 = 0;
	    int y2 = height-1;

	    g.setColor(cLeftA);
	    for (int i = 0; i < outerWidth; ++i)
	    {
		g.drawLine(x1, y1 < clipMinY ? clipMinY : y1,
		    x2, y2 > clipMaxY ? clipMaxY : y2);

		x1 += 1;

		if (doTop)
		    y1 += 1;
		x2 = x1;
		if (doBottom)
		    y2 -= 1;
	    }

	    if (innerWidth > 0)
	    {
		x1 += innerDepth1;

		if (doTop)
		    y1 += innerDepth1;
		x2 = x1;
		if (doBottom)
		    y2 -= innerDepth1;

		g.setColor(cLeftB);
		for (int i = 0; i < innerWidth; ++i)
		{
		    g.drawLine(x1, y1 < clipMinY ? clipMinY : y1,
			x2, y2 > clipMaxY ? clipMaxY : y2);

		    x1 += 1;

		    if (doTop)
			y1 += 1;
		    x2 = x1;
		    if (doBottom)
			y2 -= 1;
		}
	    }
	}
    }

    /**
     * Draws a box (only the) borders using a non-solid border style given some
     * style.
     * Used for border styles dotted and dashed.
     *
     * @param g the graphics object to draw into.
     *
     * @param style style defining the non-solid border to draw.
     *
     * @param width the width of the box to draw.
     *
     * @param height the height of the box to draw.
     *
     * @param clip the current clipping region.
     *
     * @param doTop <tt>true</tt> if the top border must be drawn.
     *
     * @param doRight <tt>true</tt> if the right border must be drawn.
     *
     * @param doBottom <tt>true</tt> if the bottom border must be drawn.
     *
     * @param doLeft <tt>true</tt> if the left border must be drawn.
     *
     * @param cTop the color to use to draw the top border.
     *
     * @param cRight the color to use to draw the right border.
     *
     * @param cBottom the color to use to draw the bottom border.
     *
     * @param cLeft the color to use to draw the left border.
     */
    private static final void drawNonSolidBox(Graphics g, Style style,
	int width, int height, Rectangle clip,
	boolean doTop, boolean doRight, boolean doBottom, boolean doLeft,
	Color cTop, Color cRight, Color cBottom, Color cLeft)
    {
	int clipMinX = clip.x;
	int clipMinY = clip.y;
	int clipMaxY = clipMinY + clip.height - 1;

	// --- top

	if (doTop && clipMinY < style.borderWidth)
	{
	    int x1 = 0;
	    int y1 = 0;
	    int x2 = width-1;
	    int y2 = 0;

	    g.setColor(cTop);
	    g.drawLine(x1, y1, x2, y2);
	}

	// --- right

	if (doRight && (clipMinX + clip.width) > (width - style.borderWidth))
	{
	    int x1 = width-1;
	    int y1 = 0;
	    int x2 = width-1;
	    int y2 = height-1;

	    g.setColor(cRight);
	    g.drawLine(x1, y1 < clipMinY ? clipMinY : y1,
		x2, y2 > clipMaxY ? clipMaxY : y2);
	}

	// --- bottom

	if (doBottom && (clipMinY + clip.height) > (height - style.borderWidth))
	{
	    int x1 = 0;
	    int y1 = height-1;
	    int x2 = width-1;
	    int y2 = height-1;

	    g.setColor(cBottom);
	    g.drawLine(x1, y1, x2, y2);
	}

	// --- left

	if (doLeft && clipMinX < style.borderWidth)
	{
	    int x1 = 0;
	    int y1 = 0;
	    int x2 = 0;
	    int y2 = height-1;

	    g.setColor(cLeft);
	    g.drawLine(x1, y1 < clipMinY ? clipMinY : y1,
		x2, y2 > clipMaxY ? clipMaxY : y2);
	}
    }

    /**
     * Computes the size (in pixels) of the area available for the content of
     * a gadget given the style used by this gadget as well as the size
     * (maxWidth, maxHeight) of the parent container.
     *
     * Used to compute whether the content of this component needs to wrap or
     * not.
     *
     * @param child if <tt>child.parent</tt> is null, both constraints are set
     * to -1.
     *
     * @param style the style used for drawing <tt>child</tt>.
     *
     * @param constraints the constraints of the area available to <tt>child</tt>.
     *
     * @see Gadget#getSizeConstraints
     */
    public static void getContentSizeConstraints(Gadget child, Style style,
	Dimension constraints)
    {
	if (child.parent == null)
	{
	    constraints.height = -1;
	    constraints.width = -1;
	    return;
	}

	child.parent.getSizeConstraints(child, constraints);

	if (constraints.width > 0)
	{
	    constraints.width -= (2 * style.borderWidth + style.paddingLeft +
		style.paddingRight);
	    if (constraints.width <= 0)
		constraints.width = 1;
	}

	if (constraints.height > 0)
	{
	    constraints.height -= (2 * style.borderWidth + style.paddingTop +
		style.paddingBottom);
	    if (constraints.height <= 0)
		constraints.height = 1;
	}
    }

    /**
     * Draws a placeholder, an empty area, when there is nothing to draw for a
     * box.
     */
    public static void drawEmptyContent(Graphics g, Style style,
	int width, int height)
    {
	// 40 and 41 are indexes into Icon.list for the placeholder patterns.
	drawPattern(g, style, 40, width, height);
    }

    /**
     * Draws an icon repeatedly (to fill a given area) using a style.
     */
    private static void drawPattern(Graphics g, Style style,
	int imageIdx, int width, int height)
    {
	Icon.Info info = Icon.list[imageIdx];
	Image icon = Icon.get(info.icon, style.color, null);

	int iw = info.width;
	int ih = info.height;

	for (int y = 0; y < height; y += ih)
	{
	    // The last row and column are cropped so the pattern never draws past width x height.
	    int h = Math.min(ih, height - y);

	    for (int x = 0; x < width; x += iw)
	    {
		int w = Math.min(iw, width - x);

		g.drawImage(icon, x, y, x + w, y + h, 0, 0, w, h, null);
	    }
	}
    }

    /**
     * Draws a pattern to be filled with text.
     */
    public static void drawEmptyTextContent(Graphics g, Style style,
	int width, int height)
    {
	drawPattern(g, style, 41, width, height);
    }

    /**
     * Draws a frame to be filled with text.
     */
    public static void drawEmptyTextContent2(Graphics g, Style style,
	int width, int height)
    {
	FontMetrics fontMetrics = g.getFontMetrics(style.font);
	int ascent  = fontMetrics.getAscent();
	int descent = fontMetrics.getDescent();
	int leading = (int) (0.5 + fontMetrics.getHeight() * style.lineHeight);

	// Centers the text line inside the leading. For example, leading 20, ascent 12 and descent 4
	// gives a baseline of 14.
	int baseLine = (leading + ascent - descent) / 2;

	g.setColor(style.color);

	// Draws a U-shaped bracket under the line: left tick, descent line, right tick.
	g.drawLine(0, baseLine,
	    0, baseLine + descent - 1);
	g.drawLine(0, baseLine + descent - 1,
	    width - 1, baseLine + descent - 1);
	g.drawLine(width - 1, baseLine + descent - 1,
	    width - 1, baseLine);
    }

    /**
     * Returns the size of the placeholder drawn for an empty box.
     */
    public static Dimension getEmptyContentSize(Gadget owner, Style style)
    {
	Dimension size = new Dimension();
	getEmptyContentSize(owner, style, size);
	return size;
    }

    /**
     * Computes the size of the placeholder drawn for an empty box: the width
     * of 'M' by one line, at least 4x4 pixels.
     */
    public static void getEmptyContentSize(Gadget owner, Style style,
        Dimension size)
    {
	FontMetrics fontMetrics = owner.getFontMetrics(style.font);

	size.width  = fontMetrics.charWidth('M');
	// The leading is rounded to nearest. Height 15 with lineHeight 1.2 gives 18.
	size.height = (int) (0.5 + fontMetrics.getHeight() * style.lineHeight);

	if (size.width < 4)
	    size.width = 4;
	if (size.height < 4)
	    size.height = 4;
    }

    static
    {
	DEFAULT_STYLE = new Style();
    }

    private static final float[] DOT_PATTERN = { 1, 2 };
    private static final float[] DASH_PATTERN = { 4, 4 };

    private static BasicStroke[] DOTS = new BasicStroke[3];
    private static BasicStroke[] DASHES = new BasicStroke[3];

    static
    {
	for (int i = 0; i < DOTS.length; ++i)
	{
	    // Caches strokes for widths 1 to 3. Larger widths build a new stroke on each call.
	    float width = (float) (i+1);

	    DOTS[i] = new BasicStroke(width, BasicStroke.CAP_BUTT,
		BasicStroke.JOIN_MITER, 10.0f, DOT_PATTERN, 0.0f);
	    DASHES[i] = new BasicStroke(width, BasicStroke.CAP_BUTT,
		BasicStroke.JOIN_MITER, 10.0f, DASH_PATTERN, 0.0f);
	}
    }

    private static final BasicStroke getDotStroke(int width)
    {
	// Index width-1 requires width >= 1, which drawBox ensures by returning early when borderWidth
	// <= 0.
	if (width <= DOTS.length)
	    return DOTS[width-1];
	else
        {
	    return new BasicStroke((float) width, BasicStroke.CAP_BUTT,
		BasicStroke.JOIN_MITER, 10.0f, DOT_PATTERN, 0.0f);
	}
    }

    private static final BasicStroke getDashStroke(int width)
    {
	if (width <= DASHES.length)
	    return DASHES[width-1];
	else
        {
	    return new BasicStroke((float) width, BasicStroke.CAP_BUTT,
		BasicStroke.JOIN_MITER, 10.0f, DASH_PATTERN, 0.0f);
	}
    }
}
