/*
 * Keeps an ordered array of child gadgets and their parent links, and tells the event dispatcher
 * and the host panel, when they exist, about each child added, removed or replaced. Inserts and
 * removals build a new array instead of editing the old one. Hit-testing walks down through nested
 * containers, shifting the point into each child's coordinates. Painting and printing hand each
 * child a graphics context clipped to its bounds. Size changes found during relayout are passed up
 * the parent chain.
 */
package com.obdelio.xmledit.gadget;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Base class for visual {@link Gadget containers}.
 * Provides the protocol for inserting, removing and finding child gadgets.
 * Also provides generic implementations of {@link #paint} and
 * {@link #print}.
 */
public abstract class GadgetContainer extends Gadget
{
    /**
     * Specify a {@link Side side} of a container gadget.
     */
    public static enum Side {
        /** Side none. */
        NONE,
        /** Top side. */
        TOP,
        /** Bottom side. */
        BOTTOM,
        /** Left side. */
        LEFT,
        /** Right side. */
        RIGHT
    }

    /**
     * One empty array shared by every container with no children; being zero-length, nothing can
     * be written into it.
     */
    protected static final Gadget[] NO_GADGETS = new Gadget[0];

    /**
     * Child bounds (x, y, width, height) are in this container's coordinates. Earlier entries win
     * in hit-testing and are painted first.
     */
    protected Gadget[] children;

    public GadgetContainer()
    {
        super();
        children = NO_GADGETS;
    }

    public void addChild(Gadget child) 
    {
        insertChild(children.length, child);
    }

    /**
     * Valid indexes run from 0 to the child count; anything else makes System.arraycopy throw. For
     * children [A,B,C] and index 1: A is copied, then B and C move to slots 2 and 3, and the new
     * child goes in slot 1, giving [A,X,B,C].
     */
    public void insertChild(int index, Gadget child)
    {
        int nchildren = children.length;

        Gadget[] a = new Gadget[nchildren + 1];
        if (index > 0) {
            System.arraycopy(children, 0, a, 0, index);
        }

        int size = (nchildren - index);
        if (size > 0) {
            System.arraycopy(children, index, a, index + 1, size);
        }

        a[index] = child;
        children = a;
        child.parent = this;

        Container panel = getPanel();
        if (panel != null) {
            ((GadgetHost) panel).gadgetAdded(child);
        }
    }

    /**
     * Does nothing if the gadget is not a child.
     */
    public void removeChild(Gadget child)
    {
        int index = indexOfChild(child);
        if (index >= 0) {
            removeChild(index);
        }
    }

    /**
     * For [A,B,C] and index 1: A is copied, size is 1, and C moves to slot 1, giving [A,C]. The
     * event dispatcher is told before the panel.
     */
    public void removeChild(int index) 
    {
        Gadget child = children[index];

        int nchildren = children.length;
        Gadget[] a = new Gadget[nchildren - 1];
        if (index > 0) {
            System.arraycopy(children, 0, a, 0, index);
        }

        int size = (nchildren - (index + 1));
        if (size > 0) {
            System.arraycopy(children, (index + 1), a, index, size);
        }

        children = a;
        child.parent = null;  
	
        EventDispatcher dispatcher = getEventDispatcher();
        if (dispatcher != null) {
            dispatcher.gadgetRemoved(child);
        }

        Container panel = getPanel();
        if (panel != null) {
            ((GadgetHost) panel).gadgetRemoved(child);
        }
    }

    public void removeAllChildren() 
    {
        if (children.length > 0) {
            // The field is emptied before any notification, so code run from gadgetRemoved already
            // sees this container with no children.
            Gadget[] toBeRemoved = children;
            children = NO_GADGETS;

            EventDispatcher dispatcher = getEventDispatcher();
            GadgetHost panel = (GadgetHost) getPanel();

            for (Gadget child : toBeRemoved) {
                child.parent = null;

                if (dispatcher != null) {
                    dispatcher.gadgetRemoved(child);
                }
                if (panel != null) {
                    panel.gadgetRemoved(child);
                }
            }
        }
    }

    /**
     * oldChild must be a child. Otherwise indexOfChild gives -1 and the array access throws
     * ArrayIndexOutOfBoundsException.
     */
    public void replaceChild(Gadget oldChild, Gadget newChild) 
    {
        int index = indexOfChild(oldChild);
        replaceChild(index, newChild);
    }

    public void replaceChild(int index, Gadget newChild)
    {
        Gadget oldChild = children[index];

        // Writes into the current array, so an array returned earlier by getChildren sees the new
        // child too.
        children[index] = newChild;
        oldChild.parent = null;
        newChild.parent = this;

        EventDispatcher dispatcher = getEventDispatcher();
        if (dispatcher != null) {
            dispatcher.gadgetRemoved(oldChild);
        }

        GadgetHost panel = (GadgetHost) getPanel();
        if (panel != null) {
            panel.gadgetRemoved(oldChild);
            panel.gadgetAdded(newChild);
        }
    }

    public Gadget[] getChildren() 
    {
        return children;
    }

    public int indexOfChild(Gadget child)
    {
        int n = children.length;

        for (int i = 0; i < n; ++i) { 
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

    /**
     * Searches depth first through nested containers. The result is true only for descendants, not
     * for this container itself.
     */
    public boolean isAncestorOf(Gadget gadget)
    {
        int n = children.length;

        for (int i = 0; i < n; ++i) { 
            Gadget child = children[i];
            if (child == gadget) {
                return true;
            } else if (child instanceof GadgetContainer) {
                if (((GadgetContainer) child).isAncestorOf(gadget)) {
                    return true;
                }
            }
        }

	return false;
    }

    /**
     * The coordinates are in this container's space. Returns the first child whose bounds hold the
     * point, or -1; nested children are not searched.
     */
    public int indexOfChildAt(int x, int y)
    {
        int n = children.length;
	for (int i = 0; i < n; ++i) {
            Gadget child = children[i];

            if (x >= child.x && x < (child.x + child.width) &&
                y >= child.y && y < (child.y + child.height)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The point is in this container's coordinates; null is returned, with the point unchanged, if
     * it lies outside. Otherwise the search descends into the first child that holds the point and
     * rebases the point at each level. Example: a leaf child at (10,20), size 50x30, and point
     * (15,25) gives that child and point (5,5).
     */
    public Gadget findGadgetAt(Point point) 
    {
        int x = point.x;
        int y = point.y;

        if (x >= 0 && x < this.width && y >= 0 && y < this.height) {
            Gadget gadget = this;
            GadgetContainer container = this;
            search: while (true) {
                Gadget[] children = container.children;
                for (int i = 0, n = children.length; i < n; ++i) {
                    Gadget child = children[i];

                    if (x >= child.x && x < (child.x + child.width) &&
                        y >= child.y && y < (child.y + child.height)) {
                        x -= child.x;
                        y -= child.y;

                        gadget = child;
                        if (child instanceof GadgetContainer) {
                            container = (GadgetContainer) child;
                            continue search;
                        } else {
                            point.x = x;
                            point.y = y;
                            return gadget;
                        }
                    }
                }

                // No child contains the point: the container itself is
                // the deepest gadget found.
                point.x = x;
                point.y = y;
                return gadget;
            }
        }

        return null;
    }

    public abstract void getSizeConstraints(Gadget child, Dimension constraints);

    public void paintRelayout(Gadget child, int oldWidth, int oldHeight)
    {
        // NONE and -1 stand for no particular side and no particular extent.
        paintRelayout(child, oldWidth, oldHeight, Side.NONE, -1);
    }

    /**
     * Side, extent and the child's old size are not used here. After relayout, an unchanged size
     * repaints this whole gadget. A changed size asks the parent to relayout, passing this
     * gadget's size from before. With no parent, nothing is repainted here.
     */
    public void paintRelayout(Gadget child, int oldWidth, int oldHeight, 
                              Side side, int extent) 
    {
        final int oldWidth0 = this.width;
        final int oldHeight0 = this.height;

        relayout(false);
 
        if (this.width == oldWidth0 && this.height == oldHeight0) {
            repaint(0, 0, this.width, this.height, true);
        } else {
            // Size changed: let the parent relayout this gadget.
            if (this.parent != null) {
                this.parent.paintRelayout(this, oldWidth0, oldHeight0,
                                          Side.NONE, -1);
            }
        }
    }

    public void paint(Graphics g)
    {
        Rectangle clipRect = g.getClipBounds();

        Gadget[] children = this.children;
        for (int i = 0, n = children.length; i < n; ++i) {
            Gadget child = children[i];

            if (clipRect == null ||
                (child.x < (clipRect.x + clipRect.width) &&
                 child.y < (clipRect.y + clipRect.height) &&
                 (child.x + child.width) > clipRect.x &&
                 (child.y + child.height) > clipRect.y)) {

                // The new context has its origin at the child's corner and its clip limited to the
                // child's bounds, so each child paints in its own coordinates. Disposing it in
                // finally frees it even if painting throws.
                Graphics g2 = g.create(child.x, child.y, 
                                       child.width, child.height);
                try {
                    child.paint(g2);
                } finally {
                    g2.dispose();
                }
            }
        }
    }

    public void print(Graphics g)
    {
        Rectangle clipRect = g.getClipBounds();

        Gadget[] children = this.children;
        for (int i = 0, n = children.length; i < n; ++i) {
            Gadget child = children[i];

            if (clipRect == null ||
                (child.x < (clipRect.x + clipRect.width) &&
                 child.y < (clipRect.y + clipRect.height) &&
                 (child.x + child.width) > clipRect.x &&
                 (child.y + child.height) > clipRect.y)) {

                Graphics g2 = g.create(child.x, child.y, 
                                       child.width, child.height);

                try {
                    child.print(g2);
                } finally {
                    g2.dispose();
                }
            }
        }
    }

    /**
     * No ranges are given here: callers get null, not an empty array.
     */
    public int[] getNonBreakableVerticalRanges()
    {
        return null;
    }
}
