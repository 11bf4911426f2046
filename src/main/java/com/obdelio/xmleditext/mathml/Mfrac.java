/*
 * Lays out and paints a fraction from the first two children: a numerator and an optional
 * denominator, separated either by a horizontal bar or by a bevelled slash. The constructor
 * converts the bar thickness, bevelled and alignment attributes into fields once. layoutContent
 * positions the parts and sets the size and axis, and paintContent draws the bar from the same
 * geometry, recomputing the bevelled gap with identical formulas. Operator flags taken from an
 * embellished operator decide whether stretchOp forwards a stretch to the numerator or just lays
 * out at natural size.
 */
package com.obdelio.xmleditext.mathml;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.StyledViewFactoryUtil;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.BasicStroke;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

class Mfrac extends MathElementView implements StretchyOp
{
    // ---------------------------------------------------------------------
    // Instance vars
    // ---------------------------------------------------------------------

    private short flags;

    /**
     * Bar thickness in pixels; 0 means no bar is drawn, though layout still reserves the padding
     * around it.
     */
    private int linethickness;
    private byte numalign;
    private byte denomalign;

    private boolean bevelled;

    /**
     * Codes stored in numalign and denomalign and switched on in layoutContent.
     */
    private static final byte ALIGN_LEFT   = 0;
    private static final byte ALIGN_CENTER = 1;
    private static final byte ALIGN_RIGHT  = 2;

    // Space above and below the fraction bar.
    private static final int LINE_PADDING = 1;
    // A bevelled bar overlaps each part by its height divided by this factor.
    private static final int OVERLAP_FACTOR = 3;

    // ---------------------------------------------------------------------
    // Public methods
    // ---------------------------------------------------------------------

    public Mfrac(Element element, Style style, 
        EmbellishedOp op, StyledViewFactory viewFactory)
    {
        super(element, style);

        // Without an embellished operator the flags stay 0, so every flag query returns false and
        // stretchOp never stretches.
        if (op != null)
        {
            flags = op.getFlags();
        }

        final FontMetrics fm = getFontMetrics(style.fontSpec.font);
        final double sr = viewFactory.getScreenResolution();

        linethickness = getLineThickness(
            element, LINETHICKNESS, fm, sr, 1); // 1 thin (default value)

        bevelled = MathUtil.lookupBooleanAttribute(
            element, BEVELLED, false);

        final byte defaultAlign = ALIGN_CENTER;

        numalign = getHorizontalAlign(element, NUMALIGN, defaultAlign);
        denomalign = getHorizontalAlign(element, DENOMALIGN, defaultAlign);
    }

    /**
     * Maps thin, medium and thick to 1, 2 and 3 pixels and parses anything else as a length; a
     * negative result keeps defaultValue, and so does an unparsable one, because the assignment is
     * skipped when parseLength throws.
     */
    private static final int getLineThickness(Element element, Name name,
        FontMetrics fontMetrics, double screenResolution, int defaultValue)
    {
        int result = defaultValue;

        String s = MathUtil.lookupAttribute(element, name);

        if (s != null)
        {
            s = s.trim();

            if ("thin".equals(s))
            {
                result = 1;
            }
            else if ("medium".equals(s))
            {
                result = 2;
            }
            else if ("thick".equals(s))
            {
                result = 3;
            }
            else 
            {
                try
                {
                    result = parseLength(s, fontMetrics, screenResolution);

                    if (result < 0)
                    {
                        result = defaultValue;
                    }
                }
                catch (NumberFormatException e)
                {
                }
            }
        }

        return result;
    }

    private static final int parseLength(
        String s, FontMetrics fontMetrics, double screenResolution)
        throws NumberFormatException
    {
        // Length.parse can throw NumberFormatException, which getLineThickness absorbs.
        Length length = Length.parse(s);

        if (length.value <= 0.0)
        {
            return  0; // +0 allows for invisible fraction bars
        }

        int pixels;

        // A percentage is taken as a fraction of one pixel: 300% gives 3, and a halfway value such
        // as 250% rounds to even, giving 2.
        if (length.unit == StyleValue.Type.PERCENTAGE)
        {
            pixels = (int) Math.rint(length.value / 100.0);
        }
        else
        {
            pixels = StyledViewFactoryUtil.lengthToPixels(
                length.unit, length.value, fontMetrics);
        }

        // Conversion may round to zero or below; both are clamped to 0, which means an invisible
        // bar.
        return (pixels <= 0 ? 0 : pixels);
    }

    /**
     * Reads the attribute straight from the element rather than through MathUtil; any value other
     * than left, center or right keeps the default.
     */
    private static final byte getHorizontalAlign(Element element, Name name,
        byte defaultValue)
    {
        byte align = defaultValue;
    
        String s = element.getAttribute(name);
        
        if (s != null)
        {
            s = s.trim();
        
            if ("left".equals(s))
            {
                align = ALIGN_LEFT;
            }
            else if ("center".equals(s))
            {
                align = ALIGN_CENTER;
            }
            else if ("right".equals(s))
            {
                align = ALIGN_RIGHT;
            }
        }
    
        return align;
    }

    protected void layoutContent()
    {
        // There's at least 1 child.

        final Gadget numOrFracPart = children[0];

        Gadget denom = null;

        if (children.length >= 2) // allow ______ fraction
        {
            denom = children[1];
        }

        // The numerator's height sets the row; with no denominator it also stands in for the
        // missing denominator's height.
        final int num_denom_row = numOrFracPart.height;

        // Parts other than 0 and 1 - if any - cannot be visible.

        for (int i = 2, end = children.length; i < end; ++i)
        {
            Gadget child = children[i];
            // Extra children are kept but parked far outside the visible area.
            child.y = -1000000;
            child.x = -1000000;
        }

        // ---------------------------------------------------------------------
        // Layout parts 0 and 1.
        // ---------------------------------------------------------------------

        if (bevelled)
        {
            numOrFracPart.x = 0;
            numOrFracPart.y = 0;

            int bar;

            // Without a denominator the numerator's width and height count twice, reserving an
            // empty slot for the missing part.
            if (denom == null)
            {
                // Ensure thickness of a bar at least equal to 
                // "1 + linethickness + 1".
                bar = Math.max(
                    LINE_PADDING + linethickness + LINE_PADDING, 
                    num_denom_row / OVERLAP_FACTOR);

                width   = 2*numOrFracPart.width + bar;
                height  = 2*num_denom_row - bar;
            }
            else
            {
                // Ensure thickness of a bar at least equal to 
                // "1 + linethickness + 1".
                bar = Math.max(
                    LINE_PADDING + linethickness + LINE_PADDING, 
                    Math.min(
                        num_denom_row / OVERLAP_FACTOR,
                        denom.height / OVERLAP_FACTOR));

                width   = numOrFracPart.width + bar + denom.width;
                height  = num_denom_row + denom.height - bar;

                // The denominator starts past the bar's gap and overlaps the numerator's rows by
                // bar pixels; e.g. numerator 10x12, denominator 8x15, linethickness 1: bar =
                // max(3, min(4, 5)) = 4, width 22, height 23, denominator at (14, 8).
                denom.x = numOrFracPart.width + bar;
                denom.y = num_denom_row - bar;
            }

            // The axis is the middle of the combined box, 11 in the example above.
            axis = height / 2;
        }
        else // horizontal bar
        {
            // Layout.

            numOrFracPart.y = 0;

            if (denom == null)
            {
                width   = numOrFracPart.width;
                height  = (num_denom_row + 
                    LINE_PADDING + linethickness + LINE_PADDING +
                    num_denom_row);

                numOrFracPart.x = 0; 
            }
            else
            {
                width = Math.max(numOrFracPart.width, denom.width);

                height  = (num_denom_row + 
                    LINE_PADDING + linethickness + LINE_PADDING +  
                    denom.height);

                // Each part is placed within the shared width; an unknown code falls to left.
                switch (numalign)
                {
                case ALIGN_CENTER:
                    numOrFracPart.x = (width - numOrFracPart.width)/2;
                    break;
                case ALIGN_RIGHT:
                    numOrFracPart.x = width - numOrFracPart.width;
                    break;
                case ALIGN_LEFT:
                default:
                    numOrFracPart.x = 0;
                    break;
                }

                switch (denomalign)
                {
                case ALIGN_CENTER:
                    denom.x = (width - denom.width)/2;
                    break;
                case ALIGN_RIGHT:
                    denom.x = width - denom.width;
                    break;
                case ALIGN_LEFT:
                default:
                    denom.x = 0;
                    break;
                }

                // E.g. numerator height 12 and linethickness 1 put the denominator at y = 15 and
                // the axis at 12 + 1 + 0 = 13.
                denom.y = (num_denom_row + 
                    LINE_PADDING + linethickness + LINE_PADDING);
            }

            // linethickness/2 puts the axis on the bar's middle, the same y that paintContent
            // draws at.
            axis = num_denom_row + LINE_PADDING + linethickness/2;
        }

        // ---------------------------------------------------------------------
        // Set baseline.
        // ---------------------------------------------------------------------
    
        baseLine = -1;
    }

    protected void paintContent(Graphics graphics)
    {
        // With zero thickness nothing is drawn, but the children are still painted below.
        if (linethickness > 0) // linethickness can be +0
        {
            Graphics2D g2;

            // A copy of the graphics is made only when the stroke or antialiasing must change, so
            // those settings stay off the caller's graphics; the copy alone is disposed at the
            // end.
            if (bevelled || linethickness > 1)
            {
                // Prepare for drawing a bevelled or thick line.
    
                g2 = (Graphics2D) graphics.create();
    
                if (linethickness > 1)
                {
                    g2.setStroke(new BasicStroke(linethickness));
                }
    
                if (bevelled)
                {
                    g2.setRenderingHint(
                        RenderingHints.KEY_ANTIALIASING, 
                        RenderingHints.VALUE_ANTIALIAS_ON);
                }
            }
            else
            {
                g2 = (Graphics2D) graphics;
            }
    
            // Draw.

            g2.setColor(style.color);
    
            final Gadget numOrFracPart = children[0];
    
            if (bevelled)
            {
                Gadget denom = null;

                if (children.length >= 2) // allow ______ fraction
                {
                    denom = children[1];
                }
    
                int bar;

                // Recomputed with the same formulas as layoutContent; if the two drift apart, the
                // slash no longer matches the gap reserved between the parts.
                if (denom == null)
                {
                    // Ensure thickness of a bar at least equal to 
                    // "1 + linethickness + 1".
                    bar = Math.max(
                        LINE_PADDING + linethickness + LINE_PADDING, 
                        numOrFracPart.height / OVERLAP_FACTOR);
                }
                else
                {
                    // Ensure thickness of a bar at least equal to 
                    // "1 + linethickness + 1".
                    bar = Math.max(
                        LINE_PADDING + linethickness + LINE_PADDING, 
                        Math.min(
                            numOrFracPart.height / OVERLAP_FACTOR,
                            denom.height / OVERLAP_FACTOR));
                }
    
                // The slash runs from the numerator's right edge on the bottom row up to the far
                // side of the bar gap on the top row.
                int x1 = numOrFracPart.width;
                int y1 = height - 1;
                int x2 = x1 + bar;
                int y2 = 0;
    
                g2.drawLine(x1, y1, x2, y2);
            }
            else
            {
                // Same y as the axis set in layoutContent.
                int y = numOrFracPart.height + LINE_PADDING + linethickness/2;
                g2.drawLine(0, y, width - 1, y);
            }
    
            if (g2 != graphics)
            {
                g2.dispose();
            }
        }

        // Children are painted after the bar, using the original graphics.
        paintChildren(graphics);
    }

    // ---------------------------------------------------------------------
    // Operator flags
    // ---------------------------------------------------------------------

    public boolean hasMovablelimits()
    {
        return ((flags & MOVABLELIMITS_FLAG) != 0);
    }

    public boolean isStretchX()
    {
        return ((flags & STRETCH_X_FLAG) != 0);
    }

    public boolean isStretchY()
    {
        return ((flags & STRETCH_Y_FLAG) != 0);
    }

    // ---------------------------------------------------------------------
    // StretchyOp
    // ---------------------------------------------------------------------

    public void stretchOp(int stretchWidth, int stretchAbove, int stretchBelow)
    {
        // Stretching is forwarded to the numerator only when it is itself stretchy in exactly the
        // same directions as this fraction.
        final boolean stretchX = isStretchX();
        final boolean stretchY = isStretchY();

        if (! (stretchX || stretchY))
        {
            // Layout children and update size with natural sizes.

            layout(1, 1, true);

            return;
        }

        StretchyOp child = null;

        if (children.length > 0)
        {
            final Gadget numOrFracPart = children[0];

            if (numOrFracPart instanceof StretchyOp)
            {
                StretchyOp fracPart = (StretchyOp) numOrFracPart;

                if (fracPart.isStretchX() == stretchX &&
                    fracPart.isStretchY() == stretchY)
                {
                    child = fracPart;
                }
            }
        }

        if (child == null)
        {
            // Layout children and update size with natural sizes.

            layout(1, 1, true);

            return;
        }

        // -1 = means completely arbitrary value.

        int childWidth = -1;
        int childAbove = -1;
        int childBelow = -1;

        // A size is forwarded only in a direction this fraction stretches and only when positive;
        // otherwise the child receives -1.
        if (stretchX && stretchWidth > 0)
        { 
            childWidth = stretchWidth;
        }

        if (stretchY && stretchAbove+stretchBelow > 0)
        { 
            childAbove = stretchAbove;
            childBelow = stretchBelow;
        }

        child.stretchOp(childWidth, childAbove, childBelow);

        // Re-places the parts around the child's new size; this resets baseLine to -1, which the
        // next lines then overwrite with the child's values, so the order matters.
        layoutContent();

        // The child is cast to MathTextLines, so any stretchy numerator reaching here must
        // implement it.
        baseLine = ((MathTextLines) child).getFirstBaseLine();
        axis = ((MathTextLines) child).getAxis();
    }
}
