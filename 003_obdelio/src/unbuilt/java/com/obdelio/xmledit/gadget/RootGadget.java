package com.obdelio.xmledit.gadget;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * A Gadget which is the root of a Gadget tree (cf. {@link Gadget}). 
 *<p>
 * A RootGadget extends GadgetContainer. It has at most one child,
 * which is the root of the actual Gadget tree. Its size is the size
 * of this child. Coordinates are translated to and from the panel
 * containing this RootGadget by taking into account the insets of
 * this panel.
 *
 * @see GadgetContainer
 */
public class RootGadget extends GadgetContainer
{
    /**
     * The Container which contains this RootGadget.
     */
    protected Container panel;

    /**
     * EventDispatcher attached to this RootGadget.
     */
    protected EventDispatcher eventDispatcher;

    /**
     * Width constraint passed to the last call to layout(); -1 if none.
     */
    protected int constrainedWidth = -1;

    /**
     * Height constraint passed to the last call to layout(); -1 if none.
     */
    protected int constrainedHeight = -1;

    /**
     * Creates a RootGadget.
     *
     * @param panel Container which contains this RootGadget.
     */
    public RootGadget(Container panel) 
    {
	this.panel = panel;

	eventDispatcher = createEventDispatcher();
    }

    /**
     * Allows a subclass to create its own EventDispatcher.
     *
     * @return a properly-initialized EventDispatcher.
     */
    protected EventDispatcher createEventDispatcher()
    {
	return new EventDispatcher(this);
    }

    /**
     * Returns the Container which contains this RootGadget.
     *
     * @return the container which contains this RootGadget.
     */
    public Container getPanel()
    {
	return panel;
    }

    /**
     * Returns the EventDispatcher attached to this RootGadget.
     *
     * @return the EventDispatcher attached to this RootGadget.
     */
    public EventDispatcher getEventDispatcher()
    {
	return eventDispatcher;
    }

    /**
     * Transforms a point from this RootGadget's coordinate system
     * to the coordinate system of the panel containing this root
     * Gadget. 
     * Overriden to take into account the insets of the panel.
     *
     * @param p point to transform
     */
    public void gadgetToPanel(Point p)
    {
	Insets in = panel.getInsets();
	p.x += in.left;
	p.y += in.top;
    }

    /**
     * Transforms a point from the coordinate system of the panel 
     * containing this root Gadget to this RootGadget's coordinate 
     * system. 
     * Overriden to take into account the insets of the panel.
     *
     * @param p point to transform
     */
    public void panelToGadget(Point p)
    {
	Insets in = panel.getInsets();
	p.x -= in.left;
	p.y -= in.top;
    }

    /**
     * Modifies the view offset so that a visible area at (x, y)
     * with the given width and height becomes visible.
     * In RootGadget: overriden to take into account the insets
     * of the panel.
     *
     * @param x top left x coordinate
     * @param y top left y coordinate
     * @param width width of the rectangle to be made visible
     * @param height height of the rectangle to be made visible
     */
    public void makeRectangleVisible(int x, int y, int width, int height)
    {
	Insets in = panel.getInsets();
	((GadgetHost)panel).makeRectangleVisible(
	    x+in.left, y+in.top, width, height);
    }

    /**
     * Returns the currently visible rectangle of this RootGadget,
     * taking into account the insets of the panel.
     * The returned Rectangle is reused by subsequent calls.
     *
     * @return the currently visible rectangle of this RootGadget. 
     */
    public Rectangle getVisibleRectangle()
    {
	((GadgetHost)panel).getVisibleRectangle(tempRect);

	Insets in = panel.getInsets();
	tempRect.x -= in.left;
	tempRect.y -= in.top;

	boundsRect.x = 0;
	boundsRect.y = 0;
	boundsRect.width = width;
	boundsRect.height = height;
	intersection(tempRect, boundsRect, resultRect);

	return resultRect;
    }

    /**
     * Modifies the view offset so that a visible area at (x, y)
     * with the given width and height becomes visible at the center
     * of the visible area of this RootGadget.
     *
     * @param r0 the rectangle to become visible and center at
     * @param centerHorizontally if true, also center horizontally
     * @param centerVertically if true, also center vertically
     * @param fitVisible if true, makes sure that the resulting visible 
     *        area fits within the visible area of this RootGadget
     */
    public void centerRectangle(Rectangle r0, boolean centerHorizontally, 
				boolean centerVertically, boolean fitVisible)
    {
	centerRectangle(r0.x, r0.y, r0.width, r0.height, centerHorizontally,
			centerVertically, fitVisible);
    }

    /**
     * Modifies the view offset so that a visible area at (x, y)
     * with the given width and height becomes visible at the center
     * of the visible area of this RootGadget.
     *
     * @param x left x coordinate of the visible area to be made visible
     * @param y top y coordinate of the visible area to be made visible
     * @param width width of the visible area to be made visible
     * @param height height of the visible area to be made visible
     * @param centerHorizontally if true, also center horizontally
     * @param centerVertically if true, also center vertically
     * @param fitVisible if true, makes sure that the resulting visible 
     *        area fits within the visible area of this RootGadget
     */
    public void centerRectangle(int x, int y, int width, int height, 
				boolean centerHorizontally, 
				boolean centerVertically, boolean fitVisible)
    {
	Rectangle r = getVisibleRectangle();

	if (r != null) {
	    if (centerHorizontally) {
		if (width < r.width || !fitVisible) {
		    // Makes the requested span exactly as wide as the visible area, centered on the middle
		    // of the rectangle. Example: r.width 101, width 20 gives add 50, so x moves by 10-50 =
		    // -40 and width becomes 100.
		    int add = (r.width - 1) / 2;
		    // A visible area of 1 or 2 pixels gives add 0; forcing 1 keeps the span non-empty.
		    if (add <= 0) {
			add = 1;
		    }
		    x += width / 2 - add;
		    width = 2 * add;
		} else {
		    // The rectangle is at least as wide as the view, so with fitVisible it is cut to the
		    // view width instead of centered.
		    width = r.width - 1; 
		    if (width <= 0) {
			width = 1;
		    }
		}
	    }

	    if (centerVertically) {
		if (height < r.height || !fitVisible) {
		    int add = (r.height - 1) / 2;
		    if (add <= 0) {
			add = 1;
		    }
		    y += height / 2 - add;
		    height = 2 * add;
		} else {
		    height = r.height - 1;
		    if (height <= 0) {
			height = 1;
		    }
		}
	    }
	}

	// Clamping to this RootGadget's bounds comes after centering because centering can push x or y
	// negative or past the edge.
	if (x < 0) {
	    x = 0;
	}
	if (x + width > this.width) {
	    width = this.width - x;
	}

	if (y < 0) {
	    y = 0;
	}
	if (y + height > this.height) {
	    height = this.height - y;
	}

	makeRectangleVisible(x, y, width, height);
    }

    /**
     * Modifies the view offset so that the top area of the rectangle 
     * becomes visible.
     *
     * @param r0 rectangle to make visible
     */
    public void makeRectangleTopVisible(Rectangle r0)
    {
	Rectangle r = getVisibleRectangle();

	if (r != null) {
	    // Shrinking to the visible size makes the host scroll to the top left corner of r0 rather
	    // than to its far edge; r0 is modified in place.
	    if (r0.width > r.width) {
		r0.width = r.width;
	    }
	    if (r0.height > r.height) {
		r0.height = r.height;
	    }
	}

	makeRectangleVisible(r0);
    }

    /**
     * {@inheritDoc} 
     * <br>Overridden so that a RootGadget cannot have more than one Gadget
     * within its child array.
     *
     * @param ndx ignored; the child is always inserted at position 0
     * @param child the root Gadget
     */
    public void insertChild(int ndx, Gadget child)
    {
	// Only one child is kept: any existing root is removed before the new one goes in at index 0,
	// whatever ndx was.
	if (children.length > 0) {
	    removeChild(0);
	}

	super.insertChild(0, child); 
    }

    /**
     * {@inheritDoc}
     * Overriden so that 
     * layout(constrainedWidth, constrainedHeight, true) is called.
     */
    public void refresh()
    {
	int w0 = width;
	int h0 = height;

	layout(constrainedWidth, constrainedHeight, true);

	// Repainting the larger of the old and new sizes also clears the area that the gadget stopped
	// covering when it shrank.
	int extendedWidth = width > w0 ? width : w0;
	int extendedHeight = height > h0 ? height : h0;

	repaint(0, 0, extendedWidth, extendedHeight, true);
    }

    /**
     * If relayoutChilren == true, layouts the children of this 
     * Gadget. Then recomputes its own width and height. 
     * Then moves the position of its direct children.
     * Overriden so that 
     * layout(constrainedWidth, constrainedHeight, relayoutChildren) is 
     * called.
     *
     * @param relayoutChildren if true, relayouts the children of this
     *        Gadget
     */
    public void relayout(boolean relayoutChildren)
    {
	layout(constrainedWidth, constrainedHeight, relayoutChildren);
    }

    /**
     * {@inheritDoc} 
     * Overridden to take into account the insets of the panel.
     *
     * @param size Dimension which specifies constrained width and 
     *        constrained height
     */
    public void getSizeConstraints(Gadget child, Dimension size)
    {
	Insets in = panel.getInsets();

	// Values of 0 or less mean no constraint and are passed on as -1; positive constraints are
	// reduced by the panel insets.
	if (constrainedWidth > 0) {
	    size.width = constrainedWidth - (in.left + in.right);
	} else {
	    size.width = -1;
	}

	if (constrainedHeight > 0) {
	    size.height = constrainedHeight - (in.top + in.bottom);
	} else {
	    size.height = -1;
	}
    }

    /**
     * {@inheritDoc} 
     * In RootGadget: overriden to take into account the insets
     * of the panel.
     *
     * @param constrainedWidth maximum width; can be -1
     * @param constrainedHeight maximum height; can be -1
     * @param relayoutChildren whether the children of this
     *        Container should be relayout before computing this
     *        Container's dimensions
     */
    public void layout(int constrainedWidth, int constrainedHeight, 
		       boolean relayoutChildren)
    {
	int w0 = width;
	int h0 = height;
	// Stored before any early work so refresh and relayout later reuse the same constraints.
	this.constrainedWidth = constrainedWidth;
	this.constrainedHeight = constrainedHeight;

	if (children.length == 0) {
	    width = 1;
	    height = 1;
	} else {
	    Gadget child = children[0];

	    if (relayoutChildren) {
		Insets in = panel.getInsets();
		// The insets are subtracted only from positive constraints so that -1 still means
		// unconstrained for the child.
		if (constrainedWidth > 0) {
		    constrainedWidth -= in.left + in.right;
		}
		if (constrainedHeight > 0) {
		    constrainedHeight -= in.top + in.bottom;
		}
		child.layout(constrainedWidth, constrainedHeight, true);
	    }

	    width = child.width;
	    height = child.height;

	    child.y = 0;
	    child.x = 0; 
	}

	// The host is revalidated only on a size change, to avoid needless relayout of the panel.
	if (width != w0 || height != h0) {
	    ((GadgetHost)panel).revalidate();
	}
    }

    /**
     * {@inheritDoc} 
     * In RootGadget: takes the size of the child, revalidates the panel
     * and repaints the area affected by the change.
     *
     * @param child specified child gadget
     * @param childOldWidth specified gadget old width
     * @param childOldHeight specified gadget old height
     * @param side specified side
     * @param count specified count
     */
    public void paintRelayout(Gadget child, int childOldWidth, 
			      int childOldHeight, Side side, int count)
    {
	int w0 = width;
	int h0 = height;
	width = child.width;
	height = child.height;

	((GadgetHost)panel).revalidate();

	int extendedWidth = width > w0 ? width : w0;
	int extendedHeight = height > h0 ? height : h0;
	switch (side) {
	case RIGHT: 
	    // Only the strip that changed along the right edge is repainted: the last count columns
	    // plus whatever was lost by shrinking.
	    repaint(width - count, 0,
		    count + (extendedWidth - width), extendedHeight, true);
	    break;
	case BOTTOM: 
	    repaint(0, height - count, extendedWidth, 
		    count + (extendedHeight - height), true);
	    break;
	default: 
	    repaint(0, 0, extendedWidth, extendedHeight, true);
	    break;
	}
    }

    /**
     * {@inheritDoc} 
     * Overridden to take into account the insets of the panel.
     *
     * @param clipX top left horizontal coordinate of the portion of
     *        this RootGadget to be repainted
     * @param clipY top left vertical coordinate of the portion of
     *        this RootGadget to be repainted
     * @param clipWidth width of the portion of this RootGadget to
     *        be repainted
     * @param clipHeight height of the portion of this RootGadget to
     *        be repainted
     * @param immediate whether the repainting should be done 
     *        synchronously. Ignored.
     */
    public void repaint(int clipX, int clipY, int clipWidth, int clipHeight, 
			boolean immediate)
    {
	Insets in = panel.getInsets();
	int left = in.left;
	int top = in.top;

	// Gadget coordinates are shifted by the insets to panel coordinates, then clipped to the
	// visible rectangle so nothing off screen is requested.
	tempRect.x = left + clipX;
	tempRect.y = top + clipY;
	tempRect.width = clipWidth;
	tempRect.height = clipHeight;

	((GadgetHost)panel).getVisibleRectangle(boundsRect);
	intersection(tempRect, boundsRect, resultRect);

	// A zero width means the two rectangles did not intersect, in which case intersection sets
	// everything to 0.
	if (resultRect.width > 0) {
	    panel.repaint(resultRect.x, resultRect.y,
			  resultRect.width, resultRect.height);
	}
    }

    /**
     * Scratch rectangles are shared by these methods, so the rectangle returned by
     * getVisibleRectangle is overwritten by the next call to it or to repaint.
     */
    private Rectangle tempRect = new Rectangle();
    private Rectangle boundsRect = new Rectangle();
    private Rectangle resultRect = new Rectangle();

    protected final static void intersection(Rectangle r1, Rectangle r2,
					     Rectangle dst)
    {
	int l = Math.max(r1.x, r2.x);
	int r = Math.min(r1.x + r1.width, r2.x + r2.width);
	int t = Math.max(r1.y, r2.y);
	int b = Math.min(r1.y + r1.height, r2.y + r2.height);
	// Touching rectangles give a zero-size result at the shared edge; disjoint ones give an
	// all-zero rectangle.
	if (r - l >= 0 && b - t >= 0) {
	    dst.x = l;
	    dst.y = t;
	    dst.width = r - l;
	    dst.height = b - t;
	} else {
	    dst.x = 0;
	    dst.y = 0;
	    dst.width = 0;
	    dst.height = 0;
	}
    }

    /**
     * {@inheritDoc} 
     * Overridden so that this RootGadget paints only its first child.
     *
     * @param g Graphics where to paint
     */
    public void paint(Graphics g)
    {
	if (children.length > 0) {
	    Gadget child = children[0];

	    Graphics g0 = g.create(0, 0, width, height);
	    try {
		child.paint(g0);
	    } finally {
		g0.dispose();
	    }
	}
    }

    /**
     * {@inheritDoc} 
     * Overridden so that this RootGadget paints (prints) only its 
     * first child.
     *
     * @param g Graphics where to paint
     */
    public void print(Graphics g)
    {
	if (children.length > 0) {
	    Gadget child = children[0];

	    Graphics g0 = g.create(0, 0, width, height);
	    try {
		child.print(g0);
	    } finally {
		g0.dispose();
	    }
	}
    }

    private static Graphics fallbackGraphics = null;

    /**
     * <b>For use by Gadget implementors.</b>
     * <br>Returns a Graphics to paint into this RootGadget.
     * The origin is translated by the insets of the panel and the
     * clip is set to the rectangle [0 0 width height].
     * <p>
     * When the panel has no Graphics, a Graphics drawing into a
     * 1x1 off-screen image is used instead.
     *
     * @return a Graphics to paint into this RootGadget's Graphics.
     */
    public Graphics getGraphics()
    {
	Insets in = panel.getInsets();
	int left = in.left;
	int top = in.top;

	Graphics g = panel.getGraphics();
	// With no panel Graphics, for instance before display, a shared 1x1 image Graphics lets
	// callers still measure text and draw without null checks. It is static and is translated and
	// clipped again on each call.
	if (g == null) {
	    if (fallbackGraphics != null) {
		g = fallbackGraphics;
	    } else {
		fallbackGraphics = new BufferedImage(
		    1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		g = fallbackGraphics;
	    }
	}
	g.translate(left, top);
	g.clipRect(0, 0, width, height);
	return g;
    }

    // ---------------------------------------------------------------------
    // Package private methods
    // ---------------------------------------------------------------------

    /**
     * Shows a menu at the specified position. x and y are expressed in
     * this RootGadget's coordinate system; the insets of the panel are
     * added before the menu is shown by the panel.
     *
     * @param menu specifies the menu
     * @param x horizontal coordinate
     * @param y vertical coordinate
     * @param invoker Gadget which invoked it
     */
    void showMenu(MenuSpec menu, int x, int y, Gadget invoker)
    {
	Insets in = panel.getInsets();
	int left = in.left;
	int top = in.top;
	((GadgetHost)panel).showMenu(menu,
				     x + left, y + top, invoker);
    }
}
