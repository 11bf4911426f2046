/*
 * A Gadget that holds an ordered array of child gadgets and keeps each child's parent link and the
 * hosting panel in step as children are inserted, removed or replaced. Hit testing walks down this
 * tree from a point, turning the point into the coordinates of each child it enters. Painting and
 * printing hand each child a Graphics clipped and translated to its bounds. Size changes climb
 * through paintRelayout until an ancestor keeps its size and repaints itself.
 */
package com.obdelio.xmledit.gadget;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

public abstract class GadgetContainer extends Gadget
{
    public static final int NO_SIDE		= 0;
    public static final int TOP_SIDE		= 1;
    public static final int BOTTOM_SIDE	 	= 2;
    public static final int LEFT_SIDE	 	= 3;
    public static final int RIGHT_SIDE	 	= 4;

    /**
     * Starts empty and is swapped for a new array on every insert or remove, while replaceChild
     * writes into the current array in place.
     */
    protected Gadget[] children;

    public GadgetContainer()
    {
	children = new Gadget[0];
    }

    // State related methods:

    public void addChild(Gadget child)
    {
	insertChild(children.length, child);
    }

    public void insertChild(int index, Gadget child)
    {
	// Valid indexes run from 0 to children.length; e.g. inserting at 1 into three children copies
	// element 0, then shifts elements 1 and 2 to slots 2 and 3.
	Gadget[] newChildren = new Gadget[children.length+1];
	if (index > 0) {
	    System.arraycopy(children, 0, newChildren, 0, index);
	}

	int count = children.length - index;
	if (count > 0) {
	    System.arraycopy(children, index, newChildren, index+1, count);
	}

	newChildren[index] = child;
	children = newChildren;

	// The host is told only after the parent link is set, so it sees the child already attached;
	// GadgetPanel.gadgetAdded then also scans a container child's subtree.
	child.parent = this;

	Container host = getPanel();
	if (host != null) {
	    ((GadgetHost)host).gadgetAdded(child);
	}
    }

    public void removeChild(Gadget child)
    {
	int index = indexOfChild(child);
	// A gadget that is not a child leaves the tree unchanged.
	if (index >= 0) {
	    removeChild(index);
	}
    }

    public void removeChild(int index)
    {
	Gadget child = children[index];

	Gadget[] newChildren = new Gadget[children.length-1];
	if (index > 0) {
	    System.arraycopy(children, 0, newChildren, 0, index);
	}

	int count = children.length - (index + 1);
	if (count > 0) {
	    System.arraycopy(children, index+1, newChildren, index, count);
	}

	children = newChildren;
	// The child is detached first; then the event dispatcher and the panel drop any state tied to
	// the removed subtree.
	child.parent = null;

	EventDispatcher eventDispatcher = getEventDispatcher();
	if (eventDispatcher != null) {
	    eventDispatcher.gadgetRemoved(child);
	}

	Container host = getPanel();
	if (host != null) {
	    ((GadgetHost)host).gadgetRemoved(child);
	}
    }

    public void replaceChild(Gadget oldChild, Gadget newChild)
    {
	replaceChild(indexOfChild(oldChild), newChild);
    }

    public void replaceChild(int index, Gadget newChild)
    {
	// Unlike insert and remove, the array keeps its length, so the new child takes the old one's
	// slot directly.
	Gadget oldChild = children[index];
	children[index] = newChild;
	oldChild.parent = null;
	newChild.parent = this;

	EventDispatcher eventDispatcher = getEventDispatcher();
	if (eventDispatcher != null) {
	    eventDispatcher.gadgetRemoved(oldChild);
	}

	GadgetHost host = (GadgetHost)getPanel();
	if (host != null) {
	    host.gadgetRemoved(oldChild);
	    host.gadgetAdded(newChild);
	}
    }

    public Gadget[] getChildren()
    {
	// Returns the internal array itself, so writing into it bypasses the parent links and host
	// notifications.
	return children;
    }

    public int indexOfChild(Gadget child)
    {
	for (int i = 0; i < children.length; ++i) {
	    if (children[i] == child) {
		return i;
	    }
	}

	return -1;
    }


    public Gadget getChild(int index)
    {
	return children[index];
    }

    public int getChildCount()
    {
	return children.length;
    }

    public boolean isAncestorOf(Gadget gadget)
    {
	// Searches the whole subtree depth first; a container is not its own ancestor.
	for (int i = 0; i < children.length; ++i) {
	    Gadget child = children[i];

	    if ((child == gadget) ||
		((child instanceof GadgetContainer) &&
		 ((GadgetContainer)child).isAncestorOf(gadget))) {
		return true;
	    }
	}

	return false;
    }

    // Relayout related methods:

    public abstract void
        getSizeConstraints(Gadget child, Dimension maxSize);

    public int indexOfChildAt(int x, int y)
    {
	// x and y are in this container's coordinates; bounds are half-open, so a point on a child's
	// right or bottom edge is outside it, and the first child in array order wins.
	for (int i = 0; i < children.length; ++i) {
	    Gadget child = children[i];

	    if ((x >= child.x) && (x < child.x + child.width) &&
		(y >= child.y) && (y < child.y + child.height)) {
		return i;
	    }
	}

	return -1;
    }

    public Gadget findGadgetAt(Point p)
    {
	int x = p.x;
	int y = p.y;

	// p is in this container's own coordinates; a point outside it gives null and leaves p
	// unchanged.
	if ((x < 0) || (x >= width) || (y < 0) || (y >= height)) {
	    return null;
	}

	Gadget target = this;
	GadgetContainer container = this;

	loop:
	    while (true) {
		Gadget[] targetChildren = container.children;

		for (int i = 0; i < targetChildren.length; ++i) {
		    Gadget child = targetChildren[i];

		    if ((x >= child.x) && (x < child.x + child.width) &&
			(y >= child.y) && (y < child.y + child.height)) {
			// Entering a child makes the point relative to it, e.g. (50,30) over a leaf at (40,20)
			// sized 20x20 becomes (10,10) and ends the search.
			x -= child.x;
			y -= child.y;
			target = child;

			if (child instanceof GadgetContainer) {
			    container = (GadgetContainer)child;
			    continue loop;
			} else {
			    break loop;
			}
		    }
		}

		// No child holds the point, so the current container is the deepest hit.
		break loop;
	    }

	// p is rewritten into the found gadget's coordinates for the caller.
	p.x = x;
	p.y = y;
	return target;
    }

    public void paintRelayout(Gadget child, int oldChildWidth, int oldChildHeight)
    {
	paintRelayout(child, oldChildWidth, oldChildHeight, 0, -1);
    }

    public void paintRelayout(Gadget child,
			      int oldChildWidth, int oldChildHeight,
			      int dx, int dy)
    {
	// The size before relayout decides whether this container can absorb the change.
	int oldWidth = width;
	int oldHeight = height;

	relayout(false);
	// Same size: only this area needs repainting; otherwise the parent relays out given this
	// container's old size, up to the first ancestor that keeps its size.
	if ( (width == oldWidth) && (height == oldHeight) ) {
	    repaint(0, 0, width, height);
	} else if (parent != null) {
	    parent.paintRelayout(this, oldWidth, oldHeight, 0, -1);
	}
    }

    // Rendering

    public void paint(Graphics g)
    {
	Rectangle clip = g.getClipBounds();

	int n = children.length;

	for (int i = 0; i < n; ++i) {
	    Gadget child = children[i];

	    // Children wholly outside the clip are skipped; with no clip every child is painted.
	    if ((clip != null) &&
		((child.x >=  clip.x + clip.width) ||
		 (child.y >= clip.y + clip.height) ||
		 (child.x + child.width <= clip.x) ||
		 (child.y + child.height <= clip.y))) {
		continue;
	    }

	    // The child graphics has its origin at the child's corner and is clipped to its bounds; it
	    // is disposed even if painting throws.
	    Graphics g2 = g.create(child.x, child.y,
				   child.width, child.height);
	    try {
		child.paint(g2);
	    } finally {
		g2.dispose();
	    }
	}
    }

    public void print(Graphics g)
    {
	Rectangle clip = g.getClipBounds();

	int n = children.length;

	for (int i = 0; i < n; ++i) {
	    Gadget child = children[i];

	    // Same culling and per-child graphics as paint, but calling print.
	    if ((clip != null) &&
		((child.x >=  clip.x + clip.width) ||
		 (child.y >= clip.y + clip.height) ||
		 (child.x + child.width <= clip.x) ||
		 (child.y + child.height <= clip.y))) {
		continue;
	    }

	    Graphics g2 = g.create(child.x, child.y,
				   child.width, child.height);
	    try {
		child.print(g2);
	    } finally {
		g2.dispose();
	    }
	}
    }

    public int[] getNonBreakableVerticalRanges()
    {
	// A plain container reports no ranges, as null.
	return null;
    }
}
