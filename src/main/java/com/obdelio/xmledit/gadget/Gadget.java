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

/**
 * Lightweight (in Swing terminology) widget.
 */
public abstract class Gadget implements Command
{
    // Layout and painting
    ///////////////////////////////////////////////////////////////////////

    /**
     * Container of this gadget.
     */
    public GadgetContainer parent = null;

    /**
     * X-coordinate of this gadget relative to its parent.
     */
    public int x = 0;

    /**
     * Y-coordinate of this gadget relative to its parent.
     */
    public int y = 0;

    /**
     * Width of this gadget.
     */
    public int width = 1;

    /**
     * Height of this gadget.
     */
    public int height = 1;

    /**
     * Same as {@link Component#getLocation}.
     * Location is expressed relative to parent gadget.
     */
    public Point getLocation()
    {
	Point p = new Point();
	getLocation(p);
	return p;
    }

    /**
     * Same as {@link Component#getLocation}.
     * Location is expressed relative to parent gadget.
     */
    public void getLocation(Point p)
    {
	p.x = x;
	p.y = y;
    }

    /**
     * Same as {@link Component#getSize}.
     */
    public Dimension getSize()
    {
	Dimension s = new Dimension();
	getSize(s);
	return s;
    }

    /**
     * Same as {@link Component#getSize}.
     */
    public void getSize(Dimension s)
    {
	s.width = width;
	s.height = height;
    }

    /**
     * Same as {@link Component#getBounds}.
     * Location is expressed relative to parent gadget.
     */
    public Rectangle getBounds()
    {
	Rectangle r = new Rectangle();
	getBounds(r);
	return r;
    }

    /**
     * Same as {@link Component#getBounds}.
     * Location is expressed relative to parent gadget.
     */
    public void getBounds(Rectangle r)
    {
	r.x = x;
	r.y = y;
	r.width = width;
	r.height = height;
    }

    /**
     * Topmost gadget which is a {@link RootGadget}.
     */
    public RootGadget getRoot()
    {
	Gadget g = this; 
	while (g.parent != null)
	    g = g.parent;

	// The result is null when the topmost gadget is not a RootGadget. getPanel and
	// getEventDispatcher then return null as well.
	return (g instanceof RootGadget) ? (RootGadget) g : null;
    }

    /**
     * Same as {@link RootGadget#getEventDispatcher}.
     */
    public EventDispatcher getEventDispatcher()
    {
	RootGadget root = getRoot();
	return (root == null) ? null : root.getEventDispatcher();
    }

    /**
     * Same as {@link RootGadget#getPanel}.
     */
    public Container getPanel()
    {
	RootGadget root = getRoot();
	return (root == null) ? null : root.getPanel();
    }

    /**
     * Same as {@link Component@getFontMetrics}.
     */
    public FontMetrics getFontMetrics(Font f)
    {
	return PaintUtil.getFontMetrics(f, getPanel());
    }

    public Toolkit getToolkit()
    {
        Container panel = getPanel();
	// When the gadget is not attached to a panel, the default toolkit is used.
	return (panel == null) ? 
	    Toolkit.getDefaultToolkit() : panel.getToolkit();
    }

    /**
     * Ancestors of this gadget. 
     * Returns array indexed from top-most gadget parent to lowest
     * gadget parent. 
     * Returns an emty array if the gadget has no parent.
     */
    public Gadget[] getAncestors()
    {
	int nAncestors = 0;
        Gadget g = this.parent;
	while (g != null)
	{
	    ++nAncestors;
	    g = g.parent;
	}

	Gadget[] ancestors = new Gadget[nAncestors];
        g = this.parent;
	while (g != null)
	{
	    // The array is filled from the end so that index 0 is the topmost ancestor. For this -> A
	    // -> B -> R it gives [R, B, A].
	    ancestors[--nAncestors] = g;
	    g = g.parent;
	}

	return ancestors;
    }

    /**
     * Convert a point expressed relative to this gadget into a
     * point expressed relative to the root gadget returned by 
     * {@link #getRoot}.
     *
     * @param p
     *   Point to modify in place.
     */
    public Gadget gadgetToRoot(Point p)
    {
        int px = p.x;
        int py = p.y;
	Gadget g = this;
        // The offset of every gadget below the topmost one is added, including this gadget's own.
        // For example, p (1,1) in a gadget at (5,5) inside a container at (10,20) under the root
        // becomes (16,26). The topmost gadget is returned even when it is not a RootGadget.
        while (g.parent != null)
	{
	    px += g.x;
	    py += g.y;
	    g = g.parent;
	}

	p.x = px;
	p.y = py;
	return g;
    }

    /**
     * Convert a point expressed relative to this gadget into a
     * point expressed relative to the panel returned by {@link #getPanel}.
     *
     * @param p
     *   Point to modify in place.
     */
    public void gadgetToPanel(Point p)
    {
        Gadget g = gadgetToRoot(p);
	// RootGadget will convert p from container to panel
	if (g instanceof RootGadget)
	    ((RootGadget) g).gadgetToPanel(p);
    }

    /**
     * Convert a point expressed relative to the panel returned by 
     * {@link #getPanel} into a point expressed relative to this gadget.
     *
     * @param p
     *   Point to modify in place.
     */
    public void panelToGadget(Point p)
    {
        Gadget[] ancestors = getAncestors();
	if (ancestors.length == 0)
	    return;

	int i = 0;
	// The root converts from panel to its own coordinates itself, so its x and y are skipped.
	// Every lower ancestor's offset is then subtracted, and finally this gadget's. A gadget with
	// no parent leaves p unchanged.
	if (ancestors[0] instanceof RootGadget)
	{
	    ((RootGadget) ancestors[0]).panelToGadget(p);
	    i = 1;
	}
	
	int px = p.x;
	int py = p.y;

	for (; i < ancestors.length; i++)
	{
	    Gadget g = ancestors[i];
	    px -= g.x;
	    py -= g.y;
	}

	p.x = px - x;
	p.y = py - y;
    }

    /**
     * Scrolls so that the specified rectangle is visible.
     *
     * @param visible
     *   Rectangle relative to this gadget
     */
    public void makeRectangleVisible(Rectangle visible)
    {
	makeRectangleVisible(visible.x, visible.y, 
			     visible.width, visible.height);
    }

    /**
     * Scrolls so that the specified rectangle is visible.
     *
     * @param x
     *   Location relative to this gadget
     */
    public void makeRectangleVisible(int x, int y, int w, int h)
    {
	// Convert point expressed relative to this gadget into a point
	// expressed relative to root gadget.
	Gadget g = this;
	// This is the same walk as gadgetToRoot. Nothing scrolls when the gadget is not under a
	// RootGadget.
	while (g.parent != null)
	{
	    x += g.x;
	    y += g.y;
	    g = g.parent;
	}

	if (g instanceof RootGadget)
	{
	    ((RootGadget) g).makeRectangleVisible(x, y, w, h);
	}
    }

    /**
     * Trigger repaint of this gadget.
     */
    public void refresh()
    {
	int oldW = width;
	int oldH = height;
 
	relayout(true);
	// If the size is unchanged, only this gadget's own area is repainted. Otherwise the parent
	// relayouts and repaints around it. A root whose size changed gets no repaint here.
	if (width == oldW && height == oldH)
	{
	    repaint(0, 0, width, height, true);
	}
	else if (parent != null)
	{
	    // Not a root.
	    parent.paintRelayout(this, oldW, oldH, GadgetContainer.Side.NONE, -1);
	}
    }

    /**
     * Same as {@link #relayout(boolean)} with 'refresh=true'.
     */
    public void relayout()
    {
	relayout(true);
    }

    /**
     * Compute new size of this gadget using the size constraints
     * given by its parent.
     *
     * @param refresh
     *   Passed to {@link #layout(int,int,boolean)}.
     */
    public void relayout(boolean refresh)
    {
	// A gadget without a parent keeps its current size.
	if (parent != null)
	{
	    // Ask container about available shape.
	    Dimension maxSize = new Dimension();
	    parent.getSizeConstraints(this, maxSize);

	    // Let this gadget compute its new size.
	    layout(maxSize.width, maxSize.height, refresh);
	}
    }

    /**
     * Same as {@link #layout(int,int,boolean)} with 'refresh'
     * set to true.
     */
    public void layout(int availableWidth, int availableHeight)
    {
	layout(availableWidth, availableHeight, true);
    }

    /**
     * Compute new size of this gadget.
     *
     * @param availableWidth/availableHeight
     *   Space available to this gadget.
     */
    abstract public void layout(int availableWidth, 
				int availableHeight, 
				boolean refresh);

    /**
     * Same as {@link Component#repaint}.
     */
    public void repaint(boolean paintNow)
    {
	repaint(0, 0, width, height, paintNow);
    }
    
    /**
     * Same as {@link Component#repaint}.
     */
    public void repaint(int x, int y, int w, int h, boolean paintNow)
    {
	int px = x;
	int py = y;
	Gadget g = this;
        while (g.parent != null)
	{
	    px += g.x;
	    py += g.y;
	    g = g.parent;
	}
	
	// Nothing is repainted unless the topmost gadget is a RootGadget.
	if (g instanceof RootGadget)
	    ((RootGadget) g).repaint(px, py, w, h, paintNow);
    }
    
    /**
     * Render the gadget.
     */
    abstract public void paint(Graphics g);

    /**
     * Same as {@link Component#getGraphics}.
     */
    public Graphics getGraphics()
    {
	int px = 0;
	int py = 0;

	Gadget g = this;
        while (g.parent != null) 
	{
	    px += g.x;
	    py += g.y;
	    g = g.parent;
	}

	Graphics root = null;
	if (g instanceof RootGadget)
	{
	    // The root graphics are translated and clipped so this gadget draws in its own
	    // coordinates. The result is null when the gadget is not under a RootGadget.
	    root = ((RootGadget) g).getGraphics();
	    root.translate(px, py);
	    root.clipRect(0, 0, width, height);
	}

	return root;
    }

    /**
     * Render the gadget to a printer.
     * Simply delegates to {@link #paint} by default.
     */
    public void print(Graphics g)
    {
	paint(g);
    }

    /**
     * Return vertical ranges where a page break would not be nice.
     * Used when printing documents.
     *
     * @return pairs [y1,y2, y3,y4, ...]
     */
    public int[] getNonBreakableVerticalRanges()
    {
	// By default the whole gadget is one unbreakable range. A gadget of height 1 gives {0, 0}.
	return new int[] { 0, height - 1 };
    }

    // Focus and events
    ///////////////////////////////////////////////////////////////////////
    
    public boolean hasFocus()
    {
	EventDispatcher dispatcher = getEventDispatcher();
	// Both conditions are needed: the dispatcher's panel must hold keyboard focus, and this gadget
	// must be its focus gadget.
	return dispatcher != null && 
	    dispatcher.hasFocus() &&
	    dispatcher.getFocusGadget() == this;
    }

    public void requestFocus()
    {
	EventDispatcher dispatcher = getEventDispatcher();
	if (dispatcher != null)
	    dispatcher.setFocusGadget(this);
    }

    public void focusGained()
    {
    }

    public void focusLost()
    {
    }

    public boolean handleKeyEvent(KeyEvent ke)
    {
	return false;
    }

    public boolean grabsMouseButton(MouseEvent me)
    {
	return false;
    }

    public void handleMouseEvent(MouseEvent me)
    {
    }

    public boolean isAppEventHandler(AppEvent ae)
    {
	return false;
    }

    public Object handleAppEvent(AppEvent ae)
    {
	return null;
    }

    // Popup menu and cursor
    ///////////////////////////////////////////////////////////////////////
 
    /**
     * Same as {@link #showMenu(MenuSpec,int,int,boolean)}
     * with 'rightAlign' set to false.
     */
    public void showMenu(MenuSpec menu, int x, int y)
    {
	showMenu(menu, x, y, false);
    }

    /**
     * Shows a popup menu.
     *
     * @param x/y
     *   Location relative to this gadget.
     */
    public void showMenu(MenuSpec menu, int x, int y, boolean rightAlign)
    {
	// Convert point expressed relative to this gadget into a
	// point expressed relative to root gadget.
        Gadget g = this;
	int px = x;
	int py = y;
        while (g.parent != null)
	{
	    px += g.x;
	    py += g.y;
	    g = g.parent;
	}

	if (g instanceof RootGadget)
	{
	    ((RootGadget) g).showMenu(menu, px, py, rightAlign, this);
	}
    }

    // Ask gadget to prepare a command.
    public boolean prepareCommand(Gadget src, String command, int x, int y)
    {
	// By default every command is accepted.
	return true;
    }

    // Ask gadget to execute a command. 
    public Object executeCommand(Gadget src, String command, int x, int y)
    {
	return null;
    }

    public String getToolTip(int x, int y)
    {
	return null;
    }

    public Cursor getCursor(int x, int y)
    {
	return null;
    }
}
