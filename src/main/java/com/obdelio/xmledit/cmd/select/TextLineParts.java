/*
 * Collects the text gadgets that form one screen line (the caret's line, or the line above or
 * below it) for a text offset in one document view. get finds the gadget holding the offset, then
 * feeds that node's gadgets, and through Traversal those of neighbouring nodes, to processGadget.
 * processGadget groups gadgets whose vertical ranges overlap and may jump once to a new line.
 * Results land in reused fields: parts, with partCount root-relative positions, and bounds, with
 * their union. Each call to get overwrites them.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetListImpl;
import com.obdelio.xmledit.gadget.RootGadget;
import com.obdelio.xmledit.view.RectangleList;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewText;

import java.awt.Point;
import java.awt.Rectangle;

public class TextLineParts implements Traversal.Handler, RectangleList {
    /**
     * One gadget of the line, where x and y are its origin in root coordinates.
     */
    public static class Part {
	public int x;
	public int y;
	public Gadget gadget;
    }

    /**
     * Grown by addPart and reused between calls. Slots past partCount hold data from earlier
     * calls.
     */
    private Part[] parts = new Part[0];
    private int partCount = 0;
    private Rectangle bounds = new Rectangle();

    private int rootWidth, rootHeight;
    private int viewIndex;
    private GadgetListImpl gadgetList = new GadgetListImpl();
    private GadgetListImpl gadgetList2 = new GadgetListImpl();

    private Point point = new Point();
    /**
     * While true, processGadget may drop the line collected so far and start a different one. It
     * clears itself after one such jump.
     */
    private boolean crossLine;
    /**
     * Makes processTextNode visit a node's gadgets last to first, matching the direction of the
     * traversal.
     */
    private boolean backwards;

    public TextLineParts() {
    }

    public static enum Op {
	CURRENT,
	PREVIOUS,
	NEXT
    }

    /**
     * Negative codes that get returns in place of a count: either the node has no view for this
     * index, or none of its text gadgets holds the offset.
     */
    public static final int NO_TEXT_NODE_VIEW = -2;
    public static final int NO_TEXT_NODE_VIEW_TEXT = -1;

    /**
     * Returns partCount, which is 0 when the requested previous or next line does not exist.
     */
    public int get(Op op, TextNode textNode, int offset, int viewIndex) {
	bounds.x = 0;
	bounds.y = 0;
	bounds.width = 0;
	bounds.height = 0;

	partCount = 0;

	TextNodeView nodeView = 
	    (TextNodeView) textNode.getDocumentListenerData(viewIndex);

	if (nodeView == null) {
	    return NO_TEXT_NODE_VIEW;
	}

	gadgetList.removeAll();
	nodeView.getTextGadgets(gadgetList, viewIndex);

	int gindex = -1;
	for (int i = 0; i < gadgetList.size; ++i) {
	    Gadget g = gadgetList.list[i];
	    if (g instanceof TextNodeViewText) {
		// The first text gadget for which modelToGadget gives a positive result counts as the one
		// holding the offset. This object is passed as the RectangleList, and appendRectangle
		// ignores what it receives.
		if (((TextNodeViewText) g).modelToGadget(offset, 0, this) > 0) {
		    gindex = i;
		    break;
		}
	    }
	}
	
	if (gindex < 0) {
	    return NO_TEXT_NODE_VIEW_TEXT;
	}

	// processGadget uses the root size to skip gadgets lying wholly outside the root area.
	RootGadget root = gadgetList.list[0].getRoot();
	rootWidth = root.width;
	rootHeight = root.height;
	this.viewIndex = viewIndex;

	switch (op) {
	case PREVIOUS:
	    {
		// Scanning forward first, without crossing, fills bounds with the whole current line. The
		// backward pass can then absorb the current line's other gadgets and jump only at the
		// first gadget on another line.
		crossLine = false;
		int i = gindex;
		for (; i < gadgetList.size; ++i) {
		    if (!processGadget(gadgetList.list[i])) {
			break;
		    }
		}
		if (i >= gadgetList.size) {
		    backwards = false;
		    Traversal.traverseAfter(textNode, this);
		}

		crossLine = true;
		// Starts left of the offset's gadget. After the jump, the scan goes on until a gadget lies
		// on yet another line.
		int j = gindex - 1;
		for (; j >= 0; --j) {
		    if (!processGadget(gadgetList.list[j])) {
			break;
		    }
		}
		if (j < 0) {
		    backwards = true;
		    Traversal.traverseBefore(textNode, this);
		}

		// If crossLine is still true, no jump happened, so only the current line was collected and
		// it is discarded.
		if (crossLine) {
		    // No other line found: return an empty result.
		    bounds.x = 0;
		    bounds.y = 0;
		    bounds.width = 0;
		    bounds.height = 0;
		    partCount = 0;
		}
	    }
	    break;

	case NEXT:
	    {
		// Mirrors PREVIOUS: the backward pass fills the current line, then the forward pass jumps
		// to the next line.
		crossLine = false;
		int j = gindex;
		for (; j >= 0; --j) {
		    if (!processGadget(gadgetList.list[j])) {
			break;
		    }
		}
		if (j < 0) {
		    backwards = true;
		    Traversal.traverseBefore(textNode, this);
		}

		crossLine = true;
		int i = gindex + 1;
		for (; i < gadgetList.size; ++i) {
		    if (!processGadget(gadgetList.list[i])) {
			break;
		    }
		}
		if (i >= gadgetList.size) {
		    backwards = false;
		    Traversal.traverseAfter(textNode, this);
		}

		if (crossLine) {
		    // No other line found: return an empty result.
		    bounds.x = 0;
		    bounds.y = 0;
		    bounds.width = 0;
		    bounds.height = 0;

		    partCount = 0;
		}
	    }
	    break;

	default:
	    {
		// CURRENT never crosses, so both passes only widen the caret's line. Forward parts come
		// first, so parts are in scan order, not sorted by x.
		crossLine = false;
		int i = gindex;
		for (; i < gadgetList.size; ++i) {
		    if (!processGadget(gadgetList.list[i])) {
			break;
		    }
		}
		if (i >= gadgetList.size) {
		    backwards = false;
		    Traversal.traverseAfter(textNode, this);
		}

		int j = gindex - 1;
		for (; j >= 0; --j) {
		    if (!processGadget(gadgetList.list[j])) {
			break;
		    }
		}
		if (j < 0) {
		    backwards = true;
		    Traversal.traverseBefore(textNode, this);
		}
	    }
	    break;
	}

	return partCount;
    }

    // Returns false if gadget is on another line and crossing to a new line
    // is not allowed.
    private boolean processGadget(Gadget g) {
	// Skips non-text gadgets and those outside the root area, and the scan goes on.
	if (!(g instanceof TextNodeViewText)) {
	    return true;
	}

	Point p = point;
	p.x = 0;
	p.y = 0;
	g.gadgetToRoot(p);

	if (!(p.x < rootWidth && p.y < rootHeight &&
	      p.x + g.width > 0 && p.y + g.height > 0)) {
	    return true;
	}

	// An empty bounds starts a line. After that, the four tests catch any vertical overlap. For
	// example, bounds at y 10 with height 12 (10 to 22) and a gadget at y 20 with height 12 (20 to
	// 32) pass the first test, so they share the line.
	if (bounds.height <= 0) {
	    bounds.x = p.x;
	    bounds.y = p.y;
	    bounds.width = g.width;
	    bounds.height = g.height;
	    addPart(p, g);
	} else if ((p.y >= bounds.y &&
		    p.y < bounds.y + bounds.height) ||
		   (p.y + g.height > bounds.y &&
		    p.y + g.height <= bounds.y + bounds.height) ||
		   (bounds.y >= p.y &&
		    bounds.y < p.y + g.height) ||
		   (bounds.y + bounds.height > p.y &&
		    bounds.y + bounds.height <= p.y + g.height)) {

	    // gadget's parts are on the same line.

	    union(bounds, p.x, p.y, g.width, g.height);
	    addPart(p, g);
	} else if (crossLine) {
	    // A jump discards the parts gathered so far, which belong to the current line, and allows
	    // no second jump.
	    bounds.x = p.x;
	    bounds.y = p.y;
	    bounds.width = g.width;
	    bounds.height = g.height;
	    partCount = 0;
	    addPart(p, g);
	    crossLine = false;
	} else {
	    // Returning false stops the scan, because the gadget is on a line other than the one being
	    // collected.
	    return false;
	}

	return true;
    }

    private void addPart(Point p, Gadget g) {
	// Grows to at least 10 slots, then doubles each time, filling new slots with fresh Part
	// objects so entries are reused.
	if (partCount == parts.length) {
	    Part[] newParts = new Part[Math.max(10, 2 * parts.length)];
	    System.arraycopy(parts, 0, newParts, 0, parts.length);
	    for (int i = parts.length; i < newParts.length; ++i) {
		newParts[i] = new Part();
	    }
	    parts = newParts;
	}
	
	Part part = parts[partCount++];
	part.x = p.x;
	part.y = p.y;
	part.gadget = g;
    }

    private static final void union(Rectangle r, int x, int y, int w, int h) 
    {
	// Empty input leaves r unchanged, and an empty r is replaced outright. For example, r
	// (0,0,10,5) joined with (8,2,6,6) spans x 0 to 14 and y 0 to 8, giving (0,0,14,8).
	if (w <= 0 || h <= 0) {
	    return;
	}

	if (r.width <= 0 || r.height <= 0) {
	    r.x = x;
	    r.y = y;
	    r.width = w;
	    r.height = h;
	} else {
	    int x1 = Math.min(r.x, x);
	    int x2 = Math.max(r.x + r.width, x + w);
	    int y1 = Math.min(r.y, y);
	    int y2 = Math.max(r.y + r.height, y + h);

	    r.x = x1;
	    r.y = y1;
	    r.width = x2 - x1;
	    r.height = y2 - y1;
	}
    }

    /**
     * Returns the internal array itself. Only the first getPartCount entries come from the last
     * get call.
     */
    public Part[] getParts() {
	return parts;
    }

    public int getPartCount() {
	return partCount;
    }

    public Rectangle getBounds() {
	return bounds;
    }

    /**
     * Left empty because get uses only the positive result of modelToGadget, not the rectangles it
     * reports.
     */
    public void appendRectangle(int x, int y, int width, int height) {
    }

    public Object enterElement(Element element) {
	return null;
    }

    public Object leaveElement(Element element) {
	return null;
    }

    public Object processText(Text text) {
	return processTextNode(text);
    }

    public Object processPI(ProcessingInstruction pi) {
	return processTextNode(pi);
    }

    public Object processComment(Comment comment) {
	return processTextNode(comment);
    }

    /**
     * Feeds the node's gadgets to processGadget in the order that backwards sets. It returns the
     * node as soon as a gadget is refused, and null otherwise, including for nodes without a view.
     */
    private Object processTextNode(TextNode textNode) {
	TextNodeView nodeView = 
	    (TextNodeView) textNode.getDocumentListenerData(viewIndex);
	if (nodeView == null) {
	    return null;
	}

	gadgetList2.removeAll();
	nodeView.getTextGadgets(gadgetList2, viewIndex);

	if (backwards) {
	    for (int i = (gadgetList2.size-1); i >= 0; --i) {
		if (!processGadget(gadgetList2.list[i])) {
		    return textNode;
		}
	    }
	} else {
	    for (int i = 0; i < gadgetList2.size; ++i) {
		if (!processGadget(gadgetList2.list[i])) {
		    return textNode;
		}
	    }
	}

	return null;
    }
}
