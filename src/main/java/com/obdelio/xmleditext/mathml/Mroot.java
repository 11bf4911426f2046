package com.obdelio.xmleditext.mathml;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TextLines;
import com.obdelio.xmledit.styledview.StyledViewFactory;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;

/**
 * View of a MathML <code>mroot</code> element. Mroot paints the radical
 * symbol by itself: a top horizontal line above the base (children[0]),
 * a left diagonal, a thicker third diagonal and a short serif.
 * The index (children[1]), if any, is placed to the left of the symbol,
 * its bottom aligned on the axis of the base.
 **/
class Mroot extends MathElementView
{
    private static final double ANGLE1_MAX_VALUE = Math.PI / 6.0;
    private static final int ANGLE1_HEIGHT_UNIT = 16;
    private static final int ANGLE1_MAX_DIVIDER = 6;
    
    private static final double ANGLE2_MAX_VALUE = Math.PI / 6.0;
    private static final int ANGLE2_HEIGHT_UNIT = 36;
    private static final int ANGLE2_MAX_DIVIDER = 2;
    
    private static final double SERIF_ANGLE = Math.PI / 4.0;
    private static final double SERIF_LENGTH = 3.0;

    private static final int PADDING = 1; // left side bearing and right side bearing
    
    public Mroot(Element element, Style style, StyledViewFactory viewFactory)
    {
        super(element, style);
    }

    /**
     * The base is placed first at (0,0), with the index left of it. Everything is then shifted by
     * the most negative corner of the symbol or index, so that all coordinates become
     * non-negative.
     */
    protected void layoutContent()
    {
        Gadget child1 = children[0];
        Gadget child2 = null;
        
        if (children.length >= 2)
            child2 = children[1];
        // Children beyond the base and the index are moved far out of view instead of being laid
        // out.
        for (int i = 2; i < children.length; ++i) {
            Gadget child = children[i];
            child.y = -1000000;
            child.x = -1000000;
        }

        child1.y = 0;
        child1.x = 0;
        height = child1.height;
        width = child1.width;

        axis = -1;
        baseLine = -1;

        if (child1 instanceof TextLines) {
            baseLine = ((TextLines) child1).getFirstBaseLine();
            if (child1 instanceof MathTextLines)
                axis = ((MathTextLines) child1).getAxis(); 
        }

        // Without a known axis, the middle of the base is used.
        int axis2 = (this.axis < 0) ? child1.height / 2 : this.axis;
        int below = child1.height - axis2;

        Point pt = getSymbolTopLeft(0, 0, child1.width, axis2, below);

        if (child2 != null) {
            Point pt2 = getIndexBottomRight(0, 0, child1.width, axis2, below);
            child2.x = pt2.x - child2.width;
            child2.y = pt2.y - child2.height;

            // The index may start above and/or on the left of the symbol.
            pt.x = Math.min(pt.x, child2.x);
            pt.y = Math.min(pt.y, child2.y);
        }

        int dx = -pt.x;
        int dy = -pt.y;

        width += dx;
        height += dy;

        child1.x += dx;
        child1.y += dy;

        // A value of -1 means "unknown" and must not be shifted.
        if (baseLine >= 0)
            baseLine += dy;
        if (axis >= 0)
            axis += dy;

        if (child2 != null) {
            child2.x += dx;
            child2.y += dy;
        }
    }

    protected void paintContent(Graphics graphics)
    {
        // Determine symbolAxis and symbolBelow, using the base
        // (this.children[0]) as a reference.
        Gadget child1 = this.children[0];
        // The axis is stored in this view's coordinates, so the base offset is subtracted to get
        // it relative to the base.
        int axis2 = (this.axis < 0) ? child1.height / 2 : this.axis - child1.y;
        int below = child1.height - axis2;

        graphics.setColor(this.style.color);

        // Paint the symbol.
        drawSymbol(graphics, child1.x, child1.y, child1.width, axis2, below);

        paintChildren(graphics);
    }

// --------------------------------------------------------------------------
// 
// --------------------------------------------------------------------------

    // Determine the angle (in radians) of the symbol's ld (left diagonal).
    private static final double angle1(int size)
    {
        int divider = (size + ANGLE1_HEIGHT_UNIT - 1)/ANGLE1_HEIGHT_UNIT;
        if (divider < 1)
            divider = 1;
        else if (divider > ANGLE1_MAX_DIVIDER)
            divider = ANGLE1_MAX_DIVIDER;
        return ANGLE1_MAX_VALUE/divider;
    }
    
    // Determine the angle (in radians) of the symbol's 3rd diagonal.
    private static final double angle2(int size)
    {
        int divider = (size + ANGLE2_HEIGHT_UNIT - 1)/ANGLE2_HEIGHT_UNIT;
        if (divider < 1)
            divider = 1;
        else if (divider > ANGLE2_MAX_DIVIDER)
            divider = ANGLE2_MAX_DIVIDER;
        return ANGLE2_MAX_VALUE/divider;
    }

    /**
     * Horizontal extent left of the base: for size 32 with H2 = 8, the width is
     * rint(32*tan(PI/12)) + rint(8*tan(PI/6)) + rint(3*cos(PI/4)) = 9 + 5 + 2 = 16.
     */
    static Point getSymbolTopLeft(int x, int y, int width, int axis, int below)
    {
        int H1 = 1 + axis;
        int H2 = below;
        int size = H1 + H2;

        double a1 = angle1(size);
        double a2 = angle2(size);
        
        // w1 = size * tan(a1) + H2 * tan(a2) + L2 * cos(A)
        
        final double A = SERIF_ANGLE;
        final double L2 = SERIF_LENGTH;

        int w1 = (int) Math.rint(size * Math.tan(a1)) +
                      (int) Math.rint(H2 * Math.tan(a2)) +
                      (int) Math.rint(L2 * Math.cos(A));

        return new Point(x - PADDING - w1,
                         y - PADDING);
    }

    /**
     * Uses only the left diagonal's width, so the index ends where the left diagonal meets the top
     * line at its foot.
     */
    static Point getIndexBottomRight(int x, int y, int width, int axis, int below)
    {
        int H1 = 1 + axis;
        int H2 = below;
        
        double a1 = angle1(H1 + H2);
        int w1 = (int) Math.rint((H1 + H2) * Math.tan(a1));

        // Bottom of the index is aligned on the symbol's axis.
        return new Point(x - PADDING - w1,
                         y + axis - PADDING);
    }

    /**
     * This must match getSymbolTopLeft and getIndexBottomRight: the same angles, padding and
     * serif, measured from the base's top-left.
     */
    static void drawSymbol(Graphics graphics, int x, int y, int width, int axis, int below)
    {
        // The graphics context is copied so that the translate, stroke and hint changes do not
        // leak to the caller; it is disposed at the end.
        Graphics2D g2 = (Graphics2D) graphics.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                            RenderingHints.VALUE_ANTIALIAS_ON);
        g2.translate(x, y);

        final int capStyle = BasicStroke.CAP_ROUND;
        final int joinStyle = BasicStroke.JOIN_ROUND;
        final int xy0 = -PADDING;
        int xy = xy0;

        BasicStroke stroke1 = new BasicStroke(1.0f, capStyle, joinStyle);
        g2.setStroke(stroke1);

        // Top horizontal line:
        int x0 = xy;
        int y0 = xy;
        g2.drawLine(x0, y0, x0 + width - 1, y0);
            
        // 3 segmented diagonals:
            
        // Left diagonal of symbol:
        int size = 1 + axis + below;
        x0 = xy - (int) Math.rint(size * Math.tan(angle1(size)));
        y0 = xy + axis + below;
        g2.drawLine(xy, xy, x0, y0);

        // Third diagonal of the symbol:
        int x1 = x0 - (int)Math.rint(below * Math.tan(angle2(size)));
        // The third diagonal rises from the bottom to one pixel below the axis.
        int y1 = y0 - below + 1;
            
        BasicStroke stroke2 = new BasicStroke(2.0f, capStyle, joinStyle);
        g2.setStroke(stroke2);
        g2.drawLine(x0, y0, x1, y1);
            
        // Serif:
        x0 = x1 - (int) Math.rint(SERIF_LENGTH * Math.cos(SERIF_ANGLE));
        y0 = y1 + (int) Math.rint(SERIF_LENGTH * Math.sin(SERIF_ANGLE));
        g2.setStroke(stroke1);
        g2.drawLine(x1, y1, x0, y0);

        g2.dispose();
    }
}

// class Mroot
