/*
 * Connects a Swing container, which is also cast to GadgetHost, to a single child gadget. Gadget
 * coordinates are panel coordinates shifted by the panel insets, so every call into the host adds
 * the insets and every value read back subtracts them. Layout hands the child the panel
 * constraints minus insets, then takes the child's size as the root's own and revalidates the host
 * only when that size changes. Repaints are clipped to the host's visible rectangle, and that code
 * reuses three scratch rectangles.
 */
package com.obdelio.xmledit.gadget;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * The root gadget of a gadget host panel. Contains at most one child.
 */
public class RootGadget extends GadgetContainer
{
    public RootGadget(Container panel)
    {
        this.panel = panel;
        // Called from the constructor, so an overriding createEventDispatcher runs before the
        // subclass's own field initializers.
        this.eventDispatcher = createEventDispatcher();
    }

    protected EventDispatcher createEventDispatcher()
    {
        return new EventDispatcher(this);
    }

    public Container getPanel()
    {
        return panel;
    }

    public EventDispatcher getEventDispatcher()
    {
        return eventDispatcher;
    }

    public void gadgetToPanel(Point p)
    {
        // Modifies p in place; panelToGadget below is its exact inverse.
        Insets insets = panel.getInsets();

        p.x += insets.left;
        p.y += insets.top;
    }

    public void panelToGadget(Point p)
    {
        Insets insets = panel.getInsets();

        p.x -= insets.left;
        p.y -= insets.top;
    }

    public void makeRectangleVisible(int x, int y, int width, int height)
    {
        Insets insets = panel.getInsets();
        ((GadgetHost)panel).makeRectangleVisible(
            x+insets.left, y+insets.top, width, height);
    }

    public Rectangle getVisibleRectangle()
    {
        ((GadgetHost)panel).getVisibleRectangle(rect);

        Insets insets = panel.getInsets();
        rect.x -= insets.left;
        rect.y -= insets.top;

        visible.x      = 0;
        visible.y      = 0;
        visible.width  = width;
        visible.height = height;

        intersection(rect, visible, clipped);
        return clipped;
    }

    public void centerRectangle(
        Rectangle r, boolean horizontal,  boolean vertical, boolean makeFit)
    {
        centerRectangle(
            r.x, r.y, r.width, r.height, horizontal, vertical, makeFit);
    }

    /**
     * Example: a visible width of 101, x=300, width=20, horizontal and no makeFit gives
     * hMidExtent=50, x=300+10-50=260 and width=100. Scrolling that window into view centers the
     * midpoint 310. With makeFit and a rectangle at least as wide as the view, width becomes
     * visible.width-1 and x is kept, so the left edge stays in view.
     */
    public void centerRectangle(
        int x, int y, int width, int height,
        boolean horizontal,  boolean vertical, boolean makeFit)
    {
        Rectangle visible = getVisibleRectangle();

        if (visible != null) {
            int hMidExtent;
            int vMidExtent;

            if (horizontal) {
                if (width >= visible.width && makeFit) {
                    width = visible.width - 1;
                    if (width <= 0) {
                        width = 1;
                    }
                } else {
                    hMidExtent = (visible.width - 1) / 2;
                    if (hMidExtent <= 0) {
                        hMidExtent = 1;
                    }

                    x = x + width/2 - hMidExtent;
                    width = 2*hMidExtent;
                }
            }

            if (vertical) {
                if (height >= visible.height && makeFit) {
                    height = visible.height - 1;
                    if (height <= 0) {
                        height = 1;
                    }
                } else {
                    vMidExtent = (visible.height - 1) / 2;
                    if (vMidExtent <= 0) {
                        vMidExtent = 1;
                    }

                    y = y + height/2 - vMidExtent;
                    height = 2*vMidExtent;
                }
            }
        }

        // Here width and height are the local parameters and this.width and this.height are the
        // root's size. The request is clamped to the root so it never asks the host to scroll past
        // the content.
        if (x < 0) {
            x = 0;
        }
        if (x+width > this.width) {
            width = this.width - x;
        }

        if (y < 0) {
            y = 0;
        }
        if (y+height > this.height) {
            height = this.height - y;
        }

        makeRectangleVisible(x, y, width, height);
    }

    /**
     * Shrinks the caller's rectangle in place to the visible size, so its top-left corner is what
     * becomes visible.
     */
    public void makeRectangleTopVisible(Rectangle r)
    {
        Rectangle visible = getVisibleRectangle();

        if (visible != null) {
            if (r.width > visible.width) {
                r.width = visible.width;
            }
            if (r.height > visible.height) {
                r.height = visible.height;
            }
        }

        makeRectangleVisible(r);
    }

    /**
     * The index n is ignored: any existing child is removed first and the new one always goes at
     * index 0.
     */
    public void insertChild(int n, Gadget child)
    {
        // Never have more than 1 gadget.
        if (children.length > 0) {
            removeChild(0);
        }

        super.insertChild(0, child);
    }

    /**
     * Repaints the larger of the old and new sizes so that an area left empty by shrinking is
     * cleared too.
     */
    public void refresh()
    {
        int oldWidth  = width;
        int oldHeight = height;

        layout(constrainedWidth, constrainedHeight, true);
        repaint(0, 0,
                width > oldWidth ? width : oldWidth,
                height > oldHeight ? height : oldHeight,
                true);
    }

    public void relayout(boolean full)
    {
        layout(constrainedWidth, constrainedHeight, full);
    }

    /**
     * A value of -1 means unconstrained. Otherwise the insets are subtracted, for example 500 with
     * left and right insets of 10 gives 480.
     */
    public void getSizeConstraints(Gadget child, Dimension d)
    {
        Insets insets = panel.getInsets();

        if (constrainedWidth > 0) {
            d.width = constrainedWidth - (insets.left+insets.right);
        } else {
            d.width = -1;
        }

        if (constrainedHeight > 0) {
            d.height = constrainedHeight - (insets.top+insets.bottom);
        } else {
            d.height = -1;
        }
    }

    public void layout(int constrainedWidth, int constrainedHeight,
                       boolean force)
    {
        int oldWidth  = width;
        int oldHeight = height;

        // The raw panel constraints are stored before the insets are subtracted from the local
        // copies, so refresh and relayout can pass them back unchanged.
        this.constrainedWidth  = constrainedWidth;
        this.constrainedHeight = constrainedHeight;

        if (children.length == 0) {
            // Gives an empty root a size of 1x1 rather than 0x0.
            width  = 1; // let's be different to 0
            height = 1;
        } else {
            Gadget gadget = children[0];

            // When force is false the child is not laid out again; the root only re-reads the
            // child's current size.
            if (force) {
                Insets insets = panel.getInsets();

                if (constrainedWidth > 0) {
                    constrainedWidth -= insets.left + insets.right;
                }
                if (constrainedHeight > 0) {
                    constrainedHeight -= insets.top + insets.bottom;
                }

                gadget.layout(constrainedWidth, constrainedHeight, true);
            }

            width  = gadget.width;
            height = gadget.height;

            gadget.x = gadget.y = 0;
        }

        // Host revalidation is requested only when the root's size actually changed.
        if (width != oldWidth || height != oldHeight) {
            ((GadgetHost)panel).revalidate();
        }
    }

    public void paintRelayout(Gadget child, int oldChildWidth, int oldChildHeight,
                              Side side, int extent)
    {
        int oldWidth  = width;
        int oldHeight = height;

        // The child has already resized itself, so the root only adopts the child's size.
        width  = child.width;
        height = child.height;

        // Relayout entire document.
        ((GadgetHost)panel).revalidate();

        int paintWidth  = (width > oldWidth  ? width  : oldWidth);
        int paintHeight = (height > oldHeight ? height : oldHeight);

        // For RIGHT, an old width of 250, a new width of 200 and extent=30 repaint from x=170 with
        // width 30+50=80, which reaches the old edge at 250. For BOTTOM the same is done
        // vertically. Any other side repaints the whole union of the old and new sizes.
        switch (side) {
        case RIGHT:
            repaint(width - extent, 0,
                    extent+(paintWidth-width), paintHeight, true);
            break;
        case BOTTOM:
            repaint(0, height - extent,
                    paintWidth, extent+(paintHeight-height), true);
            break;
        default:
            repaint(0, 0, paintWidth, paintHeight, true);
            break;
        }
    }

    public void repaint(
        int x, int y, int width, int height, boolean clipToVisibleArea)
    {
        // Converts the gadget rectangle into panel coordinates by adding the insets before it is
        // clipped.
        Insets insets = panel.getInsets();
        int borderLeft = insets.left;
        int borderTop  = insets.top;

        rect.x = borderLeft + x;
        rect.y = borderTop  + y;
        rect.width = width;
        rect.height = height;

        // Always clipped to the visible area.
        ((GadgetHost)panel).getVisibleRectangle(visible);
        intersection(rect, visible, clipped);

        // Nothing is repainted when the clipped area has no width.
        if (clipped.width > 0) {
            panel.repaint(clipped.x, clipped.y,
                          clipped.width, clipped.height);
        }
    }

    /**
     * Because the test is < 0, rectangles that only touch give a zero-width or zero-height result
     * at x1,y1 instead of all zeros.
     */
    static protected final void intersection(
        Rectangle a, Rectangle b, Rectangle c)
    {
        int x1 = Math.max(a.x, b.x);
        int x2 = Math.min(a.x + a.width, b.x + b.width);

        int y1 = Math.max(a.y, b.y);
        int y2 = Math.min(a.y + a.height, b.y + b.height);

        if (x2 - x1 < 0 || y2 - y1 < 0) {
            // empty intersection
            c.x = c.y = c.width = c.height = 0;
        } else {
            c.x = x1;
            c.y = y1;
            c.width  = x2 - x1;
            c.height = y2 - y1;
        }
    }

    public void paint(Graphics g)
    {
        if (children.length > 0) {
            Gadget gadget = children[0];
            // The child paints into a copy clipped to the root size, and it is disposed in finally
            // even if painting throws.
            Graphics g2 = g.create(0, 0, width, height);

            try {
                gadget.paint(g2);
            } finally {
                g2.dispose();
            }
        }
    }

    // Only when printing.
    public void print(Graphics g)
    {
        if (children.length > 0) {
            Gadget gadget = children[0];
            Graphics g2 = g.create(0, 0, width, height);

            try {
                gadget.print(g2);
            } finally {
                g2.dispose();
            }
        }
    }

    public Graphics getGraphics()
    {
        Insets insets = panel.getInsets();
        int borderLeft = insets.left;
        int borderTop  = insets.top;

        // Component.getGraphics returns null when the panel is not displayable, for example before
        // it is shown. In that case a 1x1 image context is used so callers still get fonts and
        // metrics.
        Graphics g = panel.getGraphics();
        if (g == null) {
            if (fallbackGraphics == null) {
                BufferedImage bi = new BufferedImage(
                    1, 1, BufferedImage.TYPE_INT_ARGB);

                fallbackGraphics = bi.createGraphics();
            }

            g = fallbackGraphics;
        }

        // Moves the origin inside the insets so gadget coordinates can be used directly, and clips
        // to the root size.
        g.translate(borderLeft, borderTop);
        g.clipRect(0, 0, width, height);
        return g;
    }

    void showMenu(MenuSpec menu, int x, int y,
                  boolean rightAlign, Gadget linkedGadget)
    {
        // The menu position is given in gadget coordinates and converted to panel coordinates for
        // the host.
        Insets insets = panel.getInsets();
        int borderLeft = insets.left;
        int borderTop  = insets.top;

        ((GadgetHost)panel).showMenu(
            menu, x+borderLeft, y+borderTop, rightAlign, linkedGadget);
    }

    protected Container panel;
    protected EventDispatcher eventDispatcher;

    /**
     * Holds -1 until the first call to layout stores real constraints.
     */
    protected int constrainedWidth = -1; // not yet available
    protected int constrainedHeight = -1;

    /**
     * Scratch rectangles that getVisibleRectangle and repaint reuse instead of allocating a new
     * one per call.
     */
    private Rectangle rect = new Rectangle();
    private Rectangle visible = new Rectangle();
    private Rectangle clipped = new Rectangle();

    /**
     * Static, so one fallback context is shared by every RootGadget and created lazily the first
     * time the panel has no graphics.
     */
    private static Graphics fallbackGraphics = null;
}
