package com.obdelio.xmledit.gadget;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Base class for a light-weight visual object: gadget.
 **/

public abstract class Gadget implements Command
{
    /**
     * @see #getRoot
     **/
    public GadgetContainer parent;

    /**
     * @see #getLocation
     **/
    public int x = 0;

    /**
     * @see #getLocation
     **/
    public int y = 0;

    /**
     * @see #getSize
     **/
    public int width = 1;

    /**
     * @see #getSize
     **/
    public int height = 1;

    /**
     * Creates a {@code Gadget}.
     **/
    public Gadget() {
        parent = null;
    }

    /**
     * Returns the gadget location.
     *
     * @see #x
     * @see #y
     **/
    public Point getLocation() {
        Point p = new Point();
        getLocation(p);
        return p;
    }

    /**
     * Returns the gadget location.
     *
     * @see #getLocation
     **/
    public void getLocation(Point loc) {
        loc.x = x;
        loc.y = y;
    }

    /**
     * Returns the gadget dimension.
     *
     * @see #width
     * @see #height
     **/
    public Dimension getSize() {
        Dimension d = new Dimension();
        getSize(d);
        return d;
    }

    /**
     * Returns the gadget dimension.
     *
     * @see #getSize
     **/
    public void getSize(Dimension size) {
        size.width = width;
        size.height = height;
    }

    /**
     * Returns the gadget bounds (location and dimension combined).
     *
     * @see #x
     * @see #y
     * @see #width
     * @see #height
     **/
    public Rectangle getBounds() {
        Rectangle r = new Rectangle();
        getBounds(r);
        return r;
    }

    /**
     * Returns the gadget bounds (location and dimension combined).
     *
     * @see #getBounds
     **/
    public void getBounds(Rectangle bounds) {
        bounds.x = x;
        bounds.y = y;
        bounds.width = width;
        bounds.height = height;
    }

    /**
     * Returns the <I>root gadget</I> to which this gadget belongs.
     **/
    public RootGadget getRoot() {
        Gadget g = this;

        // Returns null if g is an orphan i.e. it has no ancestor which is
        // a RootGadget.

        while (g.parent != null) {
            g = g.parent;
        }

        // Returns null when the topmost ancestor is not a RootGadget.
        return g instanceof RootGadget ? (RootGadget) g : null;
    }

    /** 
     * Returns the {@code EventDispatcher} which is managing this gadget or
     * null if {@code this} is an orphan gadget.
     **/
    public EventDispatcher getEventDispatcher() {
        RootGadget root = getRoot();
        return root == null ? null : root.getEventDispatcher();
    }

    /** 
     * Returns the panel which is displaying this gadget or null if 
     * {@code this} is an orphan gadget.
     **/
    public Container getPanel() {
        RootGadget r = getRoot();
        return r == null ? null : r.getPanel();
    }

    /** 
     * Returns the {@code FontMetrics} for the specified font applicable 
     * to this gadget.
     **/
    public FontMetrics getFontMetrics(Font font) {
        return PaintUtil.getFontMetrics(font, getPanel());
    }
    
    /** 
     * Returns the {@code Toolkit} object applicable to this gadget.
     **/
    public Toolkit getToolkit() {
        Container p = getPanel();
	// An orphan gadget falls back to the default toolkit.
	return p == null ? Toolkit.getDefaultToolkit() : p.getToolkit();
    }

    /**
     * Returns the ancestors of this gadget, from the topmost one
     * down to its immediate parent. Returns an empty array if this gadget
     * has no parent.
     **/ 
    public Gadget[] getAncestors() {
        // Two passes: the first counts ancestors, the second fills the array from the end. For a
        // chain parent P1, then P2, then root R, the result is [R, P2, P1].
        int count = 0;

        Gadget p = parent;
	while (p != null) {
	    p = p.parent;
	    count++;
	}

        Gadget[] ancestors = new Gadget[count];

	p = parent;
	while (p != null) {
	    ancestors[--count] = p;
	    p = p.parent;
	}

	return ancestors;
    }

    /**
     * Converts the point <B>p</B> related to this gadget to a point related 
     * to the topmost ancestor of this gadget and returns this ancestor
     * (this gadget itself if it has no parent). 
     **/
    public Gadget gadgetToRoot(Point p) {
	int x = p.x;
	int y = p.y;
	Gadget child = this;
	Gadget parent = child.parent;

	// Adds the offsets of this gadget and every ancestor except the topmost. For a gadget at (5,
	// 5) inside a container at (10, 20) inside the root, (1, 1) becomes (16, 26).
	while (parent != null) {
	    x += child.x;
	    y += child.y;

	    child = parent;
	    parent = child.parent;
	}

        // x and y: coordinates related to root.

	p.x = x;
	p.y = y;

        return child;
    }

    /**
     * Same as {@link #gadgetToRoot} except that the converted point is
     * finally converted to point relative to the panel returned by 
     * {@link #getPanel}.
     **/
    public void gadgetToPanel(Point p) {
        Gadget root = gadgetToRoot(p);

	// For an orphan, p stays relative to the topmost ancestor.
	if (root instanceof RootGadget) {
	    ((RootGadget) root).gadgetToPanel(p);
        }
    }

    /**
     * Converts the point <B>p</B> related to the panel of the RootGadget
     * returned by {@link #getRoot} to a point related to this Gadget.
     *
     * <P>
     * Calling this function on a gadget which has no parent has no effect:
     * the point will be returned unmodified.
     **/
    public void panelToGadget(Point p) {
	Gadget[] ancestors = getAncestors();

	// With no parent, p is left unchanged, even though this gadget has its own x and y.
	if (ancestors.length == 0) {
	    return;
	}

        int firstAncestor = 0;

	// A root's own offset is never subtracted; the root maps panel coordinates itself.
	if (ancestors[0] instanceof RootGadget) {
	    RootGadget root = (RootGadget) ancestors[0];
	    root.panelToGadget(p);
	    firstAncestor = 1;
	}

	int x = p.x;
	int y = p.y;

	for (int i = firstAncestor; i < ancestors.length; i++) {
	    Gadget g = ancestors[i];
	    x -= g.x;
	    y -= g.y;
	}

	// Finally subtracts this gadget's own offset, so p is relative to this gadget.
	p.x = x - this.x;
	p.y = y - this.y;
    }

    /**
     * Scrolls the panel until the specified rectangle, relative to this
     * gadget, is visible.
     * 
     * <P>
     * Calling this function on an orphan gadget has no effect.
     **/
    public void makeRectangleVisible(Rectangle r) {
        makeRectangleVisible(r.x, r.y, r.width, r.height);
    }

    /** 
     * @see #makeRectangleVisible(Rectangle)
     **/
    public void makeRectangleVisible(int x, int y, int width, int height) {
	Gadget child = this;
	Gadget parent = child.parent;

	while (parent != null) {
	    x += child.x;
	    y += child.y;

	    child = parent;
	    parent = child.parent;
	}

	// x, y: coordinates related to root.

        if (child instanceof RootGadget) {
            RootGadget root = (RootGadget) child;
            root.makeRectangleVisible(x, y, width, height);
        }
    }

    /**
     * Relayouts this gadget. If its size is unchanged, repaints it;
     * otherwise, lets its parent relayout and repaint the affected area.
     **/
    public void refresh() {
        int oldWidth = width;
        int oldHeight = height;
        relayout(true);

        // A size change needs the parent to relayout. An orphan whose size changed is not
        // repainted at all.
        if (width != oldWidth || height != oldHeight) {
            if (parent != null) {
                parent.paintRelayout(this, oldWidth, oldHeight, 0, -1);
            }
        } else {
            repaint(0, 0, width, height);
        }
    }

    /**
     * Updates the size of this gadget based on the size constraints
     * given by its parent.
     **/
    public void relayout() {
        relayout(true);
    }

    /**
     * @see #relayout()
     **/
    public void relayout(boolean postRepaintEvent) {
        // Orphans keep their current size: layout() is never reached without a parent.
        if (parent != null) {
            Dimension size = new Dimension();
            parent.getSizeConstraints(this, size);
            layout(size.width, size.height, postRepaintEvent);
        }
    }

    /**
     * @see #layout(int, int, boolean postRepaintEvent)
     **/
    public void layout(int maxWidth, int maxHeight) {
        layout(maxWidth, maxHeight, true);
    }

    /**
     * Updates the size of this gadget and all its descendants, by taking into
     * account the size constraints (<B>maxWidth, maxHeight</B>) passed to this 
     * method.
     *
     * <P>
     * This {@code layout} method is expected to change only the size
     * of a gadget. Therefore, when implementing your own {@code Gadget} do not
     * modify <B>x</B> and <B>y</B> in this method.
     *
     * @param postRepaintEvent flag passed down by {@link #relayout(boolean)}
     **/
    public abstract void layout(int maxWidth, int maxHeight,
                                boolean postRepaintEvent);

    /** 
     * Calls <B>repaint(0, 0, width, height)</B>.
     **/
    public void repaint() {
        repaint(0, 0, width, height);
    }

    /**
     * Requests a paint of a rectangle starting at (<B>x, y</B>) and of 
     * dimension (<B>width, height</B>), relative to this gadget, as soon
     * as possible.
     **/ 
    public void repaint(int x, int y, int width, int height) {
	Gadget child = this;
	Gadget parent = child.parent;

	while (parent != null) {
	    x += child.x;
	    y += child.y;

	    child = parent;
	    parent = child.parent;
	}

        // x, y: coordinates related to root.

        if (child instanceof RootGadget) {
            ((RootGadget) child).repaint(x, y, width, height);
        }
    }

    /**
     * Draws this gadget (and all its descendants) onto the graphics context 
     * <B>g</B>.
     **/
    public abstract void paint(Graphics g);

    /**
     * Returns a graphics context for this gadget or null 
     * if it is an orphan gadget.
     **/
    public Graphics getGraphics() {
	int translationX = 0;
	int translationY = 0;
	Gadget child = this;
	Gadget parent = child.parent;

	while (parent != null) {
	    translationX += child.x;
	    translationY += child.y;

	    child = parent;
	    parent = child.parent;
	}

        Graphics g = null;

	if (child instanceof RootGadget) {
	    java.awt.Graphics awtGraphics = 
                ((RootGadget) child).getGraphics();

	    g = awtGraphics;
	    // Moves the origin to this gadget and clips to its size, so painting outside the gadget is
	    // cut off.
	    g.translate(translationX, translationY);
            g.clipRect(0, 0, width, height);
	}

	return g;
    }

    /**
     * Print this gadget (and all its descendants). By default, equivalent
     * to calling {@link #paint}.
     **/
    public void print(Graphics g) {
        paint(g);
    }

    /**
     * Returns an array of pairs {top, bottom} describing vertical ranges
     * of this gadget which can <B>not</B> be split between several pages.
     **/
    public int[] getNonBreakableVerticalRanges() {
        // By default the whole gadget is one unbreakable range. A gadget of height 1 yields {0,
        // 0}.
        return new int[] { 0, height - 1 };
    }

    public boolean hasFocus() {
        EventDispatcher dispatcher = getEventDispatcher();
        // False while focus is only requested. True requires both panel focus and being the
        // dispatcher's focus gadget.
        return dispatcher != null && dispatcher.hasFocus() && 
            dispatcher.getFocusGadget() == this;
    }

    public void requestFocus() {
        EventDispatcher dispatcher = getEventDispatcher();

        if (dispatcher != null) {
            // Does nothing for an orphan gadget.
            dispatcher.setFocusGadget(this);
        }
    }

    public void focusGained() {
        // Default behavior: none.
    }

    public void focusLost() {
        // Default behavior: none.
    }

    public boolean handleKeyEvent(KeyEvent k) {
        // Default behavior: do nothing.
	return false;	// false: the event is not consumed
    }

    /**
     * Returning true makes this gadget the target of the following drags, the release and the
     * click.
     */
    public boolean grabsMouseButton(MouseEvent m) {
        // Default behavior: does not grab.
        return false;
    }

    public void handleMouseEvent(MouseEvent m) {
        // Default behavior: none.
    }

    // -----------------------------------------------------------------------
    // AppEventHandler
    // -----------------------------------------------------------------------

    public boolean isAppEventHandler(AppEvent e) {
        return false;
    }

    public void handleAppEvent(AppEvent e) {
        // nothing 
    }

    // -----------------------------------------------------------------------
    // (x, y) are relative to this gadget; they are converted to coordinates
    // related to the root before showing the menu.
    // -----------------------------------------------------------------------

    public void showMenu(MenuSpec menuSpec, int x, int y) {
	Gadget child = this;
	Gadget parent = child.parent;

	while (parent != null) {
	    x += child.x;
	    y += child.y;

	    child = parent;
	    parent = child.parent;
	}

        // Passes this gadget as the one the menu was shown for. Orphans show no menu.
        if (child instanceof RootGadget) {
            ((RootGadget) child).showMenu(menuSpec, x, y, this);
        }
    }

    // -----------------------------------------------------------------------
    // Command
    // -----------------------------------------------------------------------

    public boolean prepareCommand(Gadget dispatcher, String id, int code,
                                  int mouseButton) {
        return true;
    }

    public Object executeCommand(Gadget dispatcher, String id, int layer,
                                 int mouseButton) {
        return null;
    }
}
