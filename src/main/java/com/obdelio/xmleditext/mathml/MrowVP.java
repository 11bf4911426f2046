/*
 * Lays out and paints a horizontal row of math children as one part of a styled element view.
 * layout resets the size and runs layoutEmptyContent or layoutContent. layoutContent measures the
 * children with computeStretchY, stretches the vertically stretchy ones to that extent and then
 * calls doLayoutContent, which places the children left to right with aligned baselines.
 * getChildAscent is the single rule both passes use to find a child's baseline. refresh and
 * paintRelayout recompute the layout in place and only involve the parent when width, height,
 * baseline or axis changed.
 */
package com.obdelio.xmleditext.mathml;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.styledgadget.Box;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.Styleable;
import com.obdelio.xmledit.styledgadget.Styled;
import com.obdelio.xmledit.styledgadget.TextLines;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

class MrowVP
    extends GadgetContainer
    implements StyledElementViewPart, Styleable, MathTextLines
{
    protected Style style;
    protected StyledElementView view;
    protected StyledElementViewPart.Role role;

    /**
     * Distances from the top to the baseline and to the math axis; both are -1 until a layout sets
     * them.
     */
    protected int baseLine;
    protected int axis;

    public MrowVP(Style style,
                  StyledElementView view,
                  StyledElementViewPart.Role role)
    {
        this.style = style;
        this.view = view;
        this.role = role;

        axis = baseLine = -1;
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
        return style.marginTop;
    }

    public int getMarginBottom()
    {
        return style.marginBottom;
    }

    public StyledElementView getStyledElementView()
    {
        return view;
    }

    public StyledElementViewPart.Role getRole()
    {
        return role;
    }

    public void detachingViewFromModel(Document doc, int index)
    {
        // Do nothing.
    }

    public ElementView getElementView()
    {
        return view;
    }

    public NodeView getView()
    {
        return view;
    }

    public void setStyle(Style style)
    {
        this.style = style;
    }

    public int getFirstBaseLine()
    {
        return baseLine;
    }

    public int getLastBaseLine()
    {
        return baseLine;
    }

    public int getAxis()
    {
        return axis;
    }

    /**
     * Lays out the children again too. If the outer geometry is unchanged, only this part is
     * repainted; otherwise the parent relayouts around it, given the old size.
     */
    public void refresh()
    {
        int oldWidth = width;
        int oldHeight = height;
        int oldBaseLine = baseLine;
        int oldAxis = axis;

        relayout(true);

        if (width == oldWidth && height == oldHeight &&
            baseLine == oldBaseLine && axis == oldAxis)
            repaint(0, 0, width, height, true);
        else {
            if (parent != null) {
                parent.paintRelayout(this, oldWidth, oldHeight, Side.NONE, -1);
            }
        }
    }

    /**
     * The w and h hints are not used: children get 1×1. The result is clamped to at least one
     * pixel each way.
     */
    public void layout(int w, int h, boolean relayoutChildren)
    {
        int n = children.length;

        if (relayoutChildren) {
            for (int i = 0; i < n; ++i)
                children[i].layout(1, 1, true);
        }

        height = 0;
        width = 0;

        // Cleared so that only the branch below decides the new values.
        axis = baseLine = -1;

        if (n == 0)
            layoutEmptyContent();
        else
            layoutContent();

        if (width < 1)
            width = 1;
        if (height < 1)
            height = 1;
    }

    protected void layoutEmptyContent()
    {
        Dimension dim = Box.getEmptyContentSize(this, style);
        width = dim.width;
        height = dim.height;

        // An empty row uses the font ascent as its baseline and puts the axis the font's axis
        // offset above it.
        baseLine = getFontMetrics(style.fontSpec.font).getAscent();
        axis = baseLine - MathUtil.getAxisOffset(style.fontSpec.font, this);
    }

    protected void layoutContent()
    {
        // This local is the offset from the baseline up to the math axis, unlike the field of the
        // same name, which counts from the top.
        int axis = MathUtil.getAxisOffset(style.fontSpec.font, this);
        int d[] = computeStretchY(axis);
        int ascent = d[0];
        int descent = d[1];

        for (Gadget child: children) {
            StretchyOp op = toStretchYOp(child);
            if (op != null)
                op.stretchOp(-1, ascent, descent);
        }

        doLayoutContent(axis);
    }

    /**
     * Returns the child as a StretchyOp only when it stretches vertically; otherwise it returns
     * null.
     */
    private static final StretchyOp toStretchYOp(Gadget child)
    {
        StretchyOp op = null;

        if (child instanceof StretchyOp) {
            op = (StretchyOp) child;
            if (! op.isStretchY())
                op = null;
        }

        return op;
    }

    /**
     * Returns {extent above the axis, extent below the axis}. Only children that do not stretch
     * vertically are measured, unless every child does. In that case each child is first reset to
     * its natural size with stretchOp(-1, -1, -1) and those sizes are used. For example, ascent
     * 12, descent 4 and axis offset 5 give {7, 9}.
     */
    protected int[] computeStretchY(int axis)
    {
        int nStretchY = 0;
        int n = children.length;

        // Count the children which stretch vertically. When all of them do,
        // ascent and descent are computed from their unstretched sizes.

        for (int i = 0; i < n; ++i) {
            Gadget child = children[i];

            if (toStretchYOp(child) != null)
                ++nStretchY;
        }

        // Also true for an empty row, which then yields {-axis, axis}.
        boolean allStretchY = (nStretchY == n);

        int ascent = 0;
        int descent = 0;
        int ascent2 = 0;
        int descent2 = 0;

        for (int i = 0; i < n; ++i) {
            Gadget child = children[i];

            StretchyOp op = toStretchYOp(child);
            if (op != null) {
                if (allStretchY) {
                    op.stretchOp(-1, -1, -1);

                    int a = getChildAscent(child, axis);
                    int d = child.height - a;
                    ascent2 = Math.max(ascent2, a);
                    descent2 = Math.max(descent2, d);
                }
            } else {
                int a = getChildAscent(child, axis);
                int d = child.height - a;
                ascent = Math.max(ascent, a);
                descent = Math.max(descent, d);
            }
        }

        if (allStretchY) {
            ascent = ascent2;
            descent = descent2;
        }

        return new int[] { ascent - axis, /* ascent+descent remains constant */
                           axis + descent };
    }

    /**
     * Width is the sum of child widths plus positive margins; negative margins are ignored. The
     * baseline is the largest child ascent, and height adds the largest depth below it. Children
     * of ascent 10, height 14 and ascent 14, height 18 give baseline 14, height 18, and the first
     * child at y 4.
     */
    protected void doLayoutContent(int axis)
    {
        int baseLine = 0;
        int descent = 0;
        width = 0;
        int n = children.length;

        for (int i = 0; i < n; ++i) {
            Gadget child =  children[i];
            Style s = ((Styled) child).getStyle();

            if (s.marginLeft > 0)
                width += s.marginLeft;
            width += child.width;
            if (s.marginRight > 0)
                width += s.marginRight;

            int b = getChildAscent(child, axis);
            int d = child.height - b;
            baseLine = Math.max(baseLine, b);
            descent = Math.max(descent, d);
        }

        height = baseLine + descent;
        this.baseLine = baseLine;
        // The field counts from the top, hence baseline minus the offset.
        this.axis = baseLine - axis;

        int x = 0;

        for (int i = 0; i < n; ++i) {
            Gadget child = children[i];
            Style s = ((Styled) child).getStyle();

            if (s.marginLeft > 0)
                x += s.marginLeft;

            child.x = x;
            x += child.width;

            if (s.marginRight > 0)
                x += s.marginRight;

            int b = getChildAscent(child, axis);
            // Puts each child's baseline on the row baseline.
            child.y = baseLine - b;
        }
    }

    /**
     * Returns the distance from the child's top to its baseline. It uses the first text baseline
     * if that lies within 0..height, else the math axis plus the offset, else half the height plus
     * the offset. A 20-pixel child with neither value usable and an offset of 4 gets 14.
     */
    protected static final int getChildAscent(Gadget child, int axis)
    {
        int baseLine = -1;

        if (child instanceof TextLines) {
            baseLine = ((TextLines) child).getFirstBaseLine();
            if (baseLine < 0 || baseLine > child.height) {
                if (child instanceof MathTextLines) {
                    int ax = ((MathTextLines) child).getAxis();
                    if (ax >= 0 && ax <= child.height) {
                        baseLine = ax + axis;
                    }
                }
            }
        }

        if (baseLine < 0 || baseLine > child.height) {
            baseLine = child.height / 2 + axis;
        }

        return baseLine;
    }

    //----------------------------------------------------------------------
    // Relayout and paint
    //----------------------------------------------------------------------

    public void paintRelayout(Gadget child,
                              int oldChildWidth, int oldChildHeight,
                              GadgetContainer.Side side, int extent)
    {
        // Works like refresh but keeps the children's current layout. The whole row is recomputed
        // from their sizes, whichever child changed.
        int oldWidth = width;
        int oldHeight = height;
        int oldBaseLine = baseLine;
        int oldAxis = axis;

        relayout(false);

        if (width == oldWidth && height == oldHeight &&
            baseLine == oldBaseLine && axis == oldAxis)
            repaint(0, 0, width, height, true);
        else {
            if (parent != null) {
                parent.paintRelayout(this, oldWidth, oldHeight, Side.NONE, -1);
            }
        }
    }

    //----------------------------------------------------------------------
    // Paint
    //----------------------------------------------------------------------

    public void getSizeConstraints(Gadget child, Dimension dim)
    {
        // Every child gets the same minimal 1×1 constraint.
        dim.width = 1;
        dim.height = 1;
    }

    public void paint(Graphics g)
    {
        if (style.backgroundColor != null) {
            g.setColor(style.backgroundColor);
            // Fills the whole clip rectangle, which may extend past this part's own bounds.
            Rectangle clip = g.getClipBounds();
            g.fillRect(clip.x, clip.y, clip.width, clip.height);
        }

        if (children.length == 0)
            paintEmptyContent(g);
        else
            paintContent(g);
    }

    protected void paintEmptyContent(Graphics g)
    {
        Box.drawEmptyContent(g, style, width, height);
    }

    protected void paintContent(Graphics g)
    {
        paintChildren(g);
    }

    protected void paintChildren(Graphics g)
    {
        super.paint(g);
    }

    /**
     * Mirrors paint. The print hooks below fall back to the paint ones unless a subclass overrides
     * them.
     */
    public void print(Graphics g)
    {
        if (style.backgroundColor != null) {
            g.setColor(style.backgroundColor);
            Rectangle clip = g.getClipBounds();
            g.fillRect(clip.x, clip.y, clip.width, clip.height);
        }

        if (children.length == 0)
            printEmptyContent(g);
        else
            printContent(g);
    }

    protected void printEmptyContent(Graphics g)
    {
        paintEmptyContent(g);
    }

    protected void printContent(Graphics g)
    {
        paintContent(g);
    }
}
