/*
 * Draws an XML tag label as a text string inside a seven-point polygon whose point faces left for
 * end tags and right for start tags. The constructor sets the shared padding constants once.
 * layout() sizes the gadget from the tag style's font metrics, and paint() then builds the polygon
 * from that width and height. isEndTag() decides which shape and text offset are used. The
 * Styleable and TextLines methods report a fixed style, no vertical margins, and a single
 * baseline.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.PaintUtil;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.Styleable;
import com.obdelio.xmledit.styledgadget.TextLines;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * A generic Gadget which draws a tag label inside a polygonal shape
 * pointing to the left (end tag) or to the right (start tag).
 * @exclude
 */
public abstract class Tag extends Gadget implements Styleable, TextLines
{
    public final String text;
    public final Style style;

    protected Tag(String text, Style style)
    {
	// The static paddings are computed once, on the first construction, through AWTUtil.px; a
	// HMARGIN still at zero marks them as not yet set.
	if (HMARGIN == 0) {
	    HMARGIN = AWTUtil.px(2);
	    HPAD1 = AWTUtil.px(2);
	    HPAD2 = AWTUtil.px(7);
	    VPAD = AWTUtil.px(2);
	}

	this.text = text;
	this.style = style;
    }

    public boolean isEndTag()
    {
	// Empty text is tested first so that charAt(0) cannot throw. For example, "/p", "?", "--" and
	// "" count as end tags, while "p" and "?xml" count as start tags.
	return text.length() == 0 ||
	    text.charAt(0) == '/' ||
	    "?".equals(text) ||
	    "--".equals(text);
    }

    //--------------------------------------------------------------
    // Styleable interface
    //--------------------------------------------------------------

    public void setStyle(Style style)
    {
    }

    public Style getStyle()
    {
    	return style;
    }

    public boolean hasDynamicVerticalMargins()
    {
    	return false;
    }

    public int getMarginTop()
    {
    	return 0;
    }

    public int getMarginBottom()
    {
    	return 0;
    }

    //--------------------------------------------------------------
    // Gadget
    //--------------------------------------------------------------
    
    // Constants
    // -----------------------------

    private static int HMARGIN;
    private static int HPAD1;
    private static int HPAD2;
    private static int VPAD;

    public void layout(int availableWidth, 
			  int availableHeight, 
			  boolean shrinkToFit)
    {
	FontMetrics fontMetrics = getFontMetrics(style.fontSpec.font);

	// Width is the fixed margin and both paddings plus the text width. Empty text still reserves
	// the width of one no-break space, so the shape never collapses.
	width = HMARGIN + HPAD1 + HPAD2;
	if (text.length() == 0)
	    // Reserve room for one character when there is no text.
	    width += fontMetrics.charWidth('\u00A0');
	else
	    width += fontMetrics.stringWidth(text);

	// Height fits one line of the font with VPAD above and below; getFirstBaseLine relies on the
	// same VPAD offset.
	height = 2*VPAD + fontMetrics.getAscent() + fontMetrics.getDescent();
    }

    /**
     * These arrays are shared by every Tag and overwritten on each paint call, which sets all
     * seven points before drawing.
     */
    private static final int[] shapeX = new int[7];
    private static final int[] shapeY = new int[7];

    public void paint(Graphics graphics)
    {
	Graphics2D g = (Graphics2D) graphics;
	PaintUtil.configureTextRendering(g);
	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
			   RenderingHints.VALUE_ANTIALIAS_ON);

	int translationX0, xx;
	boolean endTag = isEndTag();

	// The end-tag shape is shifted right by HMARGIN, and its text starts after the wider HPAD2
	// because the point sits on the left. A start tag's text starts after HPAD1, with the point on
	// the right.
	if (endTag) {
	    translationX0 = HMARGIN;
	    xx = HPAD2;
	} else {
	    translationX0 = 0;
	    xx = HPAD1;
	}

	// The shape spans the width minus the margin, so the HMARGIN gap lies left of an end tag and
	// right of a start tag.
	int w = width - HMARGIN;

	if (endTag) {
	    // End tag: the point is at mid-height on the left edge, and the right-hand corners are cut
	    // diagonally by HPAD1.
	    shapeX[0] = translationX0;
	    shapeY[0] = height/2;
	    
	    shapeX[1] = translationX0 + HPAD2;
	    shapeY[1] = 0;
	    
	    shapeX[2] = translationX0 + w-1 - HPAD1;
	    shapeY[2] = 0;
	    
	    shapeX[3] = translationX0 + w-1;
	    shapeY[3] = HPAD1;
	    
	    shapeX[4] = shapeX[3];
	    shapeY[4] = height-1 - HPAD1;
	    
	    shapeX[5] = shapeX[2];
	    shapeY[5] = height-1;
	    
	    shapeX[6] = shapeX[1];
	    shapeY[6] = shapeY[5];
	} else {
	    // Start tag: the point is at mid-height on the right edge, and the left-hand corners are
	    // cut diagonally by HPAD1.
	    shapeX[0] = translationX0 + HPAD1;
	    shapeY[0] = 0;
	    
	    shapeX[1] = translationX0 + w-1 - HPAD2;
	    shapeY[1] = 0;
	    
	    shapeX[2] = translationX0 + w-1;
	    shapeY[2] = height/2;
	    
	    shapeX[3] = shapeX[1];
	    shapeY[3] = height-1;
	    
	    shapeX[4] = shapeX[0];
	    shapeY[4] = shapeY[3];
	    
	    shapeX[5] = translationX0;
	    shapeY[5] = height-1 - HPAD1;
	    
	    shapeX[6] = translationX0;
	    shapeY[6] = HPAD1;
	}
	
	Color color = AWTUtil.changeBrightness(style.color, 0.15f);
	// The fill is a gray taken from the inverse of the adjusted color's channels, so dark text
	// gets a light fill. For black, rint(0.21*255 + 0.71*255 + 0.07*255) = rint(252.45) = 252. The
	// weights sum to 0.99, so the result stays within 0..252.
	int gray = (int) Math.rint(0.21 * (255 - color.getRed()) + 
				   0.71 * (255 - color.getGreen()) + 
				   0.07 * (255 - color.getBlue()));

	g.setColor(new Color(gray, gray, gray));
	g.fillPolygon(shapeX, shapeY, 7);
	g.setColor(color);
	g.drawPolygon(shapeX, shapeY, 7);
	
	g.setColor(color);
	g.setFont(style.fontSpec.font);
	
	// The baseline sits at VPAD plus ascent, the same value getFirstBaseLine returns. g is the
	// same object as graphics, so these metrics come from the font set just above.
	g.drawString(text, translationX0 + xx,
		     VPAD + graphics.getFontMetrics().getAscent());
    }

    //--------------------------------------------------------------
    // TextLines interface
    //--------------------------------------------------------------
    
    public int getFirstBaseLine()
    {
	FontMetrics fontMetrics = getFontMetrics(style.fontSpec.font);
	return VPAD + fontMetrics.getAscent();
    }

    public int getLastBaseLine()
    {
	// A tag holds one line of text, so its first and last baselines coincide.
	return getFirstBaseLine();
    }
}
