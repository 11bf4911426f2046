package com.obdelio.xmledit.gadget;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
   The gadget used for mapping the gadget's hierarchy onto a 
   Container.
   
   <p>A RootGadget has at most one child gadget.
*/
public class RootGadget extends GadgetContainer
{
    /** 
	Creates a RootGadget.
	
	@param panel Container to which this RootGadget will be mapped.
    */
    public RootGadget(Container panel)
    {
	// Every method casting panel to GadgetHost requires the panel to implement it.
	this.panel = panel;
	// Called from the constructor: an override runs before subclass fields are initialized.
	this.eventDispatcher = createEventDispatcher();
    }

    /**
       Creates an EventDispatcher.

       To be overridden by descendant classes.

       @return a new EventDispatcher.
    */
    protected EventDispatcher createEventDispatcher()
    {
	return new EventDispatcher(this);
    }
    
    // GadgetContainer
    
    public Container getPanel()
    {
	return panel;
    }
    
    public EventDispatcher getEventDispatcher()
    {
	return eventDispatcher;
    }
    
    // [0][0] is the upper, left-hand corner of this RootGadget.
    // On the other hand, [0][0] is not the upper, left-hand corner 
    // of the mapped panel, but rather the upper, left-hand corner
    // of the panel's inner rectangle (inside its insets).
    
    public void gadgetToPanel(Point p)
    {
	// Example: with insets left 5 and top 3, (10, 10) becomes (15, 13).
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

    /**
     * The host works in panel coordinates, so the insets are added back.
     */
    public void makeRectangleVisible(int x, int y, int w, int h)
    {
	Insets insets = panel.getInsets();
	((GadgetHost) panel).makeRectangleVisible(
	    x + insets.left, y + insets.top, w, h);
    }

    /**
       Returns the rectangle of this gadget which is currently visible.
    */
    public Rectangle getVisibleRectangle()
    {
	((GadgetHost) panel).getVisibleRectangle(panelRect);

	// Converts the host's visible area from panel coordinates to gadget coordinates.
	Insets insets = panel.getInsets();
	panelRect.x -= insets.left;
	panelRect.y -= insets.top;

	// The result is the shared clipRect, overwritten by the next call or by repaint; copy it to
	// keep it.
	visibleRect.x = 0;
	visibleRect.y = 0;
	visibleRect.width = width;
	visibleRect.height = height;
	
	intersection(panelRect, visibleRect, clipRect);

	return clipRect;
    }
    
    /**
       Performs
       <pre>
       centerRectangle(rectangle.x, rectangle.y,
           rectangle.width, rectangle.height,
	   centerHorizontally, centerVertically);
       </pre>
       
       See method centerRectangle(int, int, int, int, boolean, boolean)
       for more details.
    */
    public void centerRectangle(Rectangle rectangle,
	boolean centerHorizontally, boolean centerVertically)
    {
	centerRectangle(rectangle.x, rectangle.y, 
	    rectangle.width, rectangle.height, 
	    centerHorizontally, centerVertically);
    }
    
    /**
       Performs a center-visible of the rectangle specified by (rx, ry, rw, rh).
       The center-visible operation focus onto the rectangle's center 
       (if centerHorizontally is true and/or centerVertically is true) by 
       keeping its half size constant (in w and/or h).
    */
    public void centerRectangle(int rx, int ry, int rw, int rh,
	boolean centerHorizontally, boolean centerVertically)
    {
	Rectangle visibleRectangle = getVisibleRectangle();

	if (centerHorizontally) {
	    // Half the visible width, at least 1. Example: visible width 101, rx 200, rw 20: w = 50,
	    // rx = 160, rw = 100.
	    int w = (visibleRectangle.width - 1)/2;

	    if (w <= 0) {
		w = 1;
	    }

	    rx += rw/2 - w;
	    rw = 2*w;
	}
	
	if (centerVertically) {
	    int h = (visibleRectangle.height - 1)/2;

	    if (h <= 0) {
		h = 1;
	    }

	    ry += rh/2 - h;
	    rh = 2*h;
	}
	
	// Clamps the rectangle to this gadget's bounds before asking the host to scroll.
	if (rx < 0) {
	    rx = 0;
	}

	if ((rx + rw) > this.width) {
	    rw = this.width - rx;
	}

	if (ry < 0) {
	    ry = 0;
	}

	if ((ry + rh) > this.height) {
	    rh = this.height - ry;
	}

	makeRectangleVisible(rx, ry, rw, rh);
    }
    
    /**
       Makes specified rectangle become top-visible if possible.
       If the rectangle does not fit the visible area, it is resized.

       @param rectangle the topmost-visible rectangle.
    */
    public void makeRectangleTopVisible(Rectangle rectangle)
    {
	// The caller's rectangle is shrunk in place to the visible size.
	Rectangle visibleRect = getVisibleRectangle();

	if (visibleRect != null) {
	    if (rectangle.width > visibleRect.width) {
		rectangle.width = visibleRect.width;
	    }

	    if (rectangle.height > visibleRect.height) {
		rectangle.height = visibleRect.height;
	    }
	}

	makeRectangleVisible(rectangle);
    }

    /**
     * index is ignored: any existing child is replaced, so there is never more than one.
     */
    public void insertChild(int index, Gadget child)
    {
	if (children.length > 0) {
	    // Remove any previous root gadget.
	    removeChild(0);
	} 
	
	super.insertChild(0, child);
    }
    
    public void refresh()
    {
	int oldWidth = this.width;
	int oldHeight = this.height;
	
	layout(constrainedWidth, constrainedHeight, true);
	
	// Repaints the union of the old and new sizes so that an area freed by shrinking is cleared.
	repaint(0, 0,
	    this.width > oldWidth ? this.width : oldWidth, 
	    this.height > oldHeight ? this.height : oldHeight, 
	    true);
    }
    
    public void relayout(boolean force)
    {
	layout(constrainedWidth, constrainedHeight, force);
    }

    public void getSizeConstraints(Gadget caller, Dimension constraints)
    {
	Insets insets = panel.getInsets();
	
	// The stored constraints include the insets; the child gets what remains. -1 means
	// unconstrained.
	if (constrainedWidth > 0) {
	    constraints.width = constrainedWidth - 
	       (insets.left + insets.right);
	} else {
	    constraints.width = -1;
	}

	if (constrainedHeight > 0) {
	    constraints.height = constrainedHeight - 
	       (insets.top + insets.bottom);
	} else {
	    constraints.height = -1;
	}
    }  
 
    public void layout(int widthConstraint, int heightConstraint, boolean force)
    {
	int oldWidth = this.width;
	int oldHeight = this.height;
	
	// Stored before the insets are subtracted so refresh and relayout can pass them again
	// unchanged.
	constrainedWidth = widthConstraint;
	constrainedHeight = heightConstraint;
	
	// An empty root still reports a 1x1 size.
	if (children.length == 0) {
	    this.width = 1;
	    this.height = 1;
	} else {
	    Gadget child = children[0];

	    // Without force, the child keeps its current layout and only its size is copied.
	    if (force) {
		Insets insets = panel.getInsets();

		if (widthConstraint > 0) {
		    widthConstraint -= insets.left + insets.right;
		}
		
		if (heightConstraint > 0) {
		    heightConstraint -= insets.top + insets.bottom;
		}
	    
		child.layout(widthConstraint, heightConstraint, true);
	    }
	    
	    this.width = child.width;
	    this.height = child.height;
	    
	    // Place child at the origin of this RootGadget.
	    child.y = 0;
	    child.x = 0;
	}

	// Asks the host to revalidate only when the size actually changed.
	if (this.width != oldWidth || this.height != oldHeight) {
	    ((GadgetHost) panel).revalidate();
	}
    }
    
    /**
     * x and y are not used. Only the strip grown on the given side is repainted, extended to the
     * old size if the gadget shrank. Example RIGHT: old width 150, new 120, size 20 repaints x
     * 100, width 50.
     */
    public void paintRelayout(Gadget child, int x, int y,
	GadgetContainer.Side side, int size)
    {
	int oldWidth = this.width;
	int oldHeight = this.height;
	
	this.width = child.width;
	this.height = child.height;

	((GadgetHost) panel).revalidate();
	    
	int newWidth = this.width > oldWidth ? this.width : oldWidth;
	int newHeight = this.height > oldHeight ? this.height : oldHeight;
	    
	// Apply repaint() to the new (extended) area.	
	switch (side) {
	case RIGHT:
	    repaint(this.width - size, 0,
		size + (newWidth - this.width), newHeight, true);
	    break;

	case BOTTOM:
	    repaint(0, this.height - size,
		newWidth, size + (newHeight - this.height), true);
	    break;
	    
	default:
	    repaint(0, 0, newWidth, newHeight, true);
	    break;
	}
    }
    
    public void repaint(int x, int y, int width, int height, boolean cleanBack)
    {	
	Insets insets = panel.getInsets();

	int deltaX = insets.left;
	int deltaY = insets.top;
	
	// Converts to panel coordinates, then clips to the visible area; nothing is repainted when
	// they do not overlap.
	panelRect.x = deltaX + x;
	panelRect.y = deltaY + y;
	panelRect.width = width;
	panelRect.height = height;
	
	((GadgetHost) panel).getVisibleRectangle(visibleRect);
	
	intersection(panelRect, visibleRect, clipRect);

	if (clipRect.width > 0) {
	    panel.repaint(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
	}
    }

    /**
     * Disjoint rectangles give (0,0,0,0); touching ones give a zero-width or zero-height edge.
     * Example: (0,0,10,10) and (5,5,10,10) give (5,5,5,5).
     */
    protected static final void intersection(Rectangle a, Rectangle b, 
	Rectangle r)
    {
	int l, e, t, f;

	l = Math.max(a.x, b.x);
	e = Math.min(a.x + a.width, b.x + b.width);
	t = Math.max(a.y, b.y);
	f = Math.min(a.y + a.height, b.y + b.height);

	if ((e - l) >= 0 && (f - t) >= 0) {
	    r.x = l;
	    r.y = t;
	    r.width  = e - l;
	    r.height = f - t;
	} else {
	    r.x = 0;
	    r.y = 0;
	    r.width  = 0;
	    r.height = 0;
	}
    }
    
    public void paint(Graphics osGraphics)
    {
	if (children.length > 0) {
	    Gadget child = children[0];
	    
	    // The child paints through a copy clipped to this gadget's size, disposed even if painting
	    // throws.
	    Graphics g = osGraphics.create(0, 0, this.width, this.height);
	    try {
		child.paint(g);
	    } finally {
		g.dispose();
	    }
	}
    }
    
    public void print(Graphics osGraphics)
    {
	if (children.length > 0) {
	    Gadget child = children[0];

	    Graphics g = osGraphics.create(0, 0, this.width, this.height);
	    try {
		child.print(g);
	    } finally {
		g.dispose();
	    }
	}
    }
    
    public Graphics getGraphics()
    {
	Insets insets = panel.getInsets();
	
	int deltaX = insets.left;
	int deltaY = insets.top;

	// getGraphics returns null when the panel cannot be displayed. A 1x1 image graphics, shared by
	// all roots, then stands in so callers always get a Graphics.
	Graphics g = panel.getGraphics();
	if (g == null) {
	    if (fallbackGraphics == null) {
		BufferedImage image = new BufferedImage(1, 1, 
		    BufferedImage.TYPE_INT_ARGB);
	    
		fallbackGraphics = image.createGraphics();
	    }

	    g = fallbackGraphics;
	}

	// Moves the origin inside the insets, matching gadgetToPanel.
	g.translate(deltaX, deltaY);
	g.clipRect(0, 0, width, height);
	
	return g;
    }

    //----------------------------------------------------------------------

    void showMenu(MenuSpec menuSpec, int px, int py, Gadget owner)
    {
	Insets insets = panel.getInsets();
	int deltaX = insets.left;
	int deltaY = insets.top;
	((GadgetHost) panel).showMenu(menuSpec, deltaX + px, deltaY + py, owner);
    }
    
    //----------------------------------------------------------------------
    
    protected Container panel;
    protected EventDispatcher eventDispatcher;
    
    // Size constraints passed to layout.
    // Include the panel's insets.
    protected int constrainedWidth = -1;
    protected int constrainedHeight = -1;
    
    /**
     * Scratch rectangles reused by every call instead of allocating.
     */
    private Rectangle panelRect= new Rectangle();
    private Rectangle visibleRect = new Rectangle();
    private Rectangle clipRect = new Rectangle();
    private static Graphics fallbackGraphics = null;
}
