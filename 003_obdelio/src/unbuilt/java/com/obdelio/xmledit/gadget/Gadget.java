/*
 * Base class for the nodes of a tree of gadgets whose top is normally a RootGadget. Each node
 * stores its position relative to its parent and its own size. Most operations climb the parent
 * chain, adding each gadget's x and y to turn a point or rectangle local to this gadget into root
 * coordinates. The result is then handed to the RootGadget at the top (repaint, scrolling into
 * view, menus, graphics), and a detached tree mostly does nothing or yields null. Layout goes the
 * other way: relayout asks the parent for size constraints and calls the abstract layout.
 * Subclasses supply layout and paint and override the empty focus, key, mouse, app-event, command,
 * tooltip and cursor hooks.
 */
package com.obdelio.xmledit.gadget;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public abstract class Gadget implements Command
{
    /**
     * Null when this gadget is the top of its tree, whether that top is a RootGadget or a detached
     * gadget.
     */
    public GadgetContainer parent = null;

    /**
     * Offset of this gadget's top-left corner inside its parent's coordinate space.
     */
    public int x = 0;
    public int y = 0;
    public int width = 1;
    public int height = 1;

    // -----------------------------------------------------------------------
    // Location & Size
    // -----------------------------------------------------------------------

    public Point getLocation()
    {
	Point point = new Point();
	getLocation(point);
	return point;
    }

    /**
     * The overloads that take an object fill a caller-supplied instance so repeated queries need
     * not allocate; the no-argument forms wrap them.
     */
    public void getLocation(Point point)
    {
	point.x = x;
	point.y = y;
    }

    public Dimension getSize()
    {
	Dimension size = new Dimension();
	getSize(size);
	return size;
    }

    public void getSize(Dimension size)
    {
	size.width = width;
	size.height = height;
    }

    public Rectangle getBounds()
    {
	Rectangle bounds = new Rectangle();
	getBounds(bounds);
	return bounds;
    }

    public void getBounds(Rectangle bounds)
    {
	bounds.x = x;
	bounds.y = y;
	bounds.width = width;
	bounds.height = height;
    }

    // -----------------------------------------------------------------------
    // RootGadget and EventDispatcher
    // -----------------------------------------------------------------------

    public RootGadget getRoot()
    {
	Gadget g = this;

	// Climbs to the top-most gadget; only that one can be a RootGadget connected to a panel.
	while (g.parent != null) {
	    g = g.parent;
	}

	if (g instanceof RootGadget) {
	    return (RootGadget) g;
	} else {
	    // g is not attached to a RootGadget.
	    return null;
	}
    }

    public EventDispatcher getEventDispatcher()
    {
	RootGadget root = getRoot();
	return ((root == null) ? null : root.getEventDispatcher());
    }

    public Container getPanel()
    {
	RootGadget root = getRoot();
	return ((root == null) ? null : root.getPanel());
    }

    // -----------------------------------------------------------------------

    public FontMetrics getFontMetrics(Font f)
    {
	// The panel is null when detached and is passed to PaintUtil as is.
	return PaintUtil.getFontMetrics(f, getPanel());
    }

    public Toolkit getToolkit()
    {
	// Falls back to the default toolkit when this gadget is not shown in any panel.
	Container panel = getPanel();
	return ((panel == null) ? Toolkit.getDefaultToolkit() :
		panel.getToolkit());
    }

    // -----------------------------------------------------------------------

    public Gadget[] getAncestors()
    {
	// Two passes: first count the ancestors, then fill the array from its end, so index 0 holds
	// the top-most ancestor and the last index the direct parent. For root R > C > this, count is
	// 2 and the result is {R, C}; a gadget without a parent gets an empty array.
	int count = 0;

	Gadget g = parent;
	while (g != null) {
	    ++count;
	    g = g.parent;
	}

	Gadget[] ancestors = new Gadget[count];

	g = parent;
	while (g != null) {
	    ancestors[--count] = g;
	    g = g.parent;
	}

	return ancestors;
    }

    // -----------------------------------------------------------------------

    public Gadget gadgetToRoot(Point point)
    {
	// Converts in place. The offsets of this gadget and every ancestor below the top are added,
	// but the top's own offset is not. Example: this at (5,3) inside C at (10,20) inside root:
	// point (1,1) becomes (16,24). The top gadget is returned so callers can test whether it is a
	// RootGadget.
	Gadget g = this;
	int x = point.x, y = point.y;

	while (g.parent != null) {
	    x += g.x;
	    y += g.y;
	    g = g.parent;
	}

	point.x = x;
	point.y = y;

	return g;
    }

    public void gadgetToPanel(Point point)
    {
	Gadget root = gadgetToRoot(point);
	// When detached, the point is left in the top gadget's coordinates.
	if (root instanceof RootGadget) {
	    ((RootGadget) root).gadgetToPanel(point);
	}
    }

    public void panelToGadget(Point point)
    {
	Gadget[] ancestors = getAncestors();
	// A gadget with no parent leaves the point unchanged.
	if (ancestors.length == 0) {
	    // Hey, that's weird !
	    return;
	}

	int firstGadgetIndex = 0;

	// The root's own offset is skipped here, just as gadgetToRoot never adds it, so the two
	// conversions mirror each other.
	if (ancestors[0] instanceof RootGadget) {
	    RootGadget root = (RootGadget) ancestors[0];
	    root.panelToGadget(point);
	    firstGadgetIndex = 1;
	}

	int x = point.x, y = point.y;

	for (int i = firstGadgetIndex; i < ancestors.length; ++i) {
	    Gadget g = ancestors[i];
	    x -= g.x;
	    y -= g.y;
	}

	// This gadget's own offset is removed last. Continuing the gadgetToRoot example, root point
	// (16,24) minus C's (10,20) gives (6,4), minus this (5,3) gives (1,1).
	point.x = x - this.x;
	point.y = y - this.y;
    }

    public void makeRectangleVisible(Rectangle r)
    {
	makeRectangleVisible(r.x, r.y, r.width, r.height);
    }

    public void makeRectangleVisible(int x, int y, int width, int height)
    {
	// Same climb as gadgetToRoot, because the root expects the rectangle in its own coordinates.
	Gadget g = this;

	// rectangle is relative to this.
	while (g.parent != null) {
	    x += g.x;  // now: rectangle is relative to parent.
	    y += g.y;
	    g = g.parent;
	}

	if (g instanceof RootGadget) {
	    ((RootGadget) g).makeRectangleVisible(x, y, width, height);
	}
    }

    // -----------------------------------------------------------------------
    // Layout & Paint
    // -----------------------------------------------------------------------

    public void refresh()
    {
	int oldWidth = width;
	int oldHeight = height;

	// Without a parent, relayout changes nothing, so the size stays equal and the first branch
	// repaints.
	relayout(true);

	// Same size: repainting this gadget is enough. Otherwise the parent gets the old size through
	// paintRelayout, because a size change can affect what lies around this gadget.
	if (width == oldWidth && height == oldHeight) {
	    repaint(0, 0, width, height, true);
	} else if (parent != null) {
	    parent.paintRelayout(this, oldWidth, oldHeight,
				 GadgetContainer.Side.NONE, -1);
	}
    }

    // -----------------------------------------------------------------------

    public void relayout()
    {
	relayout(true);
    }

    public void relayout(boolean highPriority)
    {
	// Constraints come only from the parent, so a detached gadget keeps its current size.
	if (parent != null) {
	    Dimension constraints = new Dimension();
	    parent.getSizeConstraints(this, constraints);
	    layout(constraints.width, constraints.height, highPriority);
	}
    }

    public void layout(int width, int height)
    {
	layout(width, height, true);
    }

    public abstract void layout(int width, int height,
				boolean highPriority);

    // -----------------------------------------------------------------------

    public void repaint(boolean immediate)
    {
	repaint(0, 0, width, height, immediate);
    }

    // Rectangle is relative to this.
    public void repaint(int x, int y, int width, int height, boolean immediate)
    {
	// Offsets are accumulated up to the top; nothing is painted unless that top is a RootGadget.
	Gadget g = this;

	while (g.parent != null) {
	    x += g.x;
	    y += g.y;
	    g = g.parent;
	}

	if (g instanceof RootGadget) {
	    ((RootGadget) g).repaint(x, y, width, height, immediate);
	}
    }

    public abstract void paint(Graphics g);

    public Graphics getGraphics()
    {
	// Returns null when detached. Otherwise the root's Graphics is translated so (0,0) is this
	// gadget's corner and is clipped to this gadget's width and height.
	Gadget g = this;
	int x = 0, y = 0;

	while (g.parent != null) {
	    x += g.x;
	    y += g.y;
	    g = g.parent;
	}

	Graphics graphics = null;
	if (g instanceof RootGadget) {
	    graphics = ((RootGadget) g).getGraphics();
	    graphics.translate(x, y);
	    graphics.clipRect(0, 0, width, height);
	}

	return graphics;
    }

    public void print(Graphics g)
    {
	// By default printing draws exactly what paint draws.
	paint(g);
    }

    // Relative to this: { start of range, end of range, ... }.
    // 0 means top.
    public int[] getNonBreakableVerticalRanges()
    {
	// All of it is non-breakable.
	return new int[] {0, height - 1};
    }

    // -----------------------------------------------------------------------
    // EventDispatcher related stuff
    // -----------------------------------------------------------------------

    public boolean hasFocus()
    {
	EventDispatcher disp = getEventDispatcher();
	// Both conditions are needed: the panel holding keyboard focus, and this gadget being the
	// dispatcher's focus gadget.
	return (disp != null && disp.hasFocus() &&
		disp.getFocusGadget() == this);
    }

    public void requestFocus()
    {
	EventDispatcher disp = getEventDispatcher();
	if (disp != null) {
	    // The dispatcher decides whether the panel itself must be asked for focus.
	    disp.setFocusGadget(this);
	}
    }

    public void focusGained()
    {
    }

    public void focusLost()
    {
    }

    public boolean handleKeyEvent(KeyEvent e)
    {
	// Returning false leaves the key event unconsumed.
	return false;
    }

    public boolean grabsMouseButton(MouseEvent e)
    {
	// Returning true on a press makes this gadget the target of the following drags, release and
	// click; by default the press passes to the enclosing gadgets.
	return false;
    }

    public void handleMouseEvent(MouseEvent e)
    {
    }

    // -----------------------------------------------------------------------
    // Application related stuff
    // -----------------------------------------------------------------------

    public boolean isAppEventHandler(AppEvent event)
    {
	return false;
    }

    public Object handleAppEvent(AppEvent event)
    {
	return null;
    }

    // ------------------------------------------------------------------------

    // Relative to this.
    public void showMenu(MenuSpec menuSpec, int x, int y)
    {
	Gadget g = this;

	while (g.parent != null) {
	    x += g.x;
	    y += g.y;
	    g = g.parent;
	}

	if (g instanceof RootGadget) {
	    ((RootGadget) g).showMenu(menuSpec, x, y, this);
	}
    }

    // -----------------------------------------------------------------------
    // Command
    // -----------------------------------------------------------------------

    @Override
    public boolean prepareCommand(Gadget emitter, String name,
				  int modifiers, int clickCount)
    {
	// Default accepts any command; executeCommand does nothing and returns null.
	return true;
    }

    @Override
    public Object executeCommand(Gadget emitter, String name,
				 int modifiers, int clickCount)
    {
	return null;
    }

    // -----------------------------------------------------------------------
    // ToolTip & Cursor
    // -----------------------------------------------------------------------

    public String getToolTip(int x, int y)
    {
	// Null means no tooltip at this local point.
	return null;
    }

    public Cursor getCursor(int x, int y)
    {
	// Null makes EventDispatcher fall back to its default cursor.
	return null;
    }
}
