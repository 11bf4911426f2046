/*
 * Collects the visible text gadgets that share a screen line with a text position, or that form
 * the line just before or after it. get finds the TextNodeViewText gadget holding the offset and
 * scans that node's gadgets outward in both directions. Past the node's ends it walks neighbouring
 * text, comment and PI nodes through Traversal. Each gadget goes to processGadget, which grows
 * bounds and the parts while gadgets overlap the line vertically and asks to stop at the first
 * that does not. Results live in reused fields that the next get overwrites.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.RootGadget;
import com.obdelio.xmledit.view.GadgetListImpl;
import com.obdelio.xmledit.view.RectangleList;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewText;

import java.awt.Point;
import java.awt.Rectangle;

public class TextLineParts implements Traversal.Handler, RectangleList
{
	public static class Part
	{
		public int x, y;
		public Gadget gadget;
	}

	private Part[] parts;
	private int partCount;
	private Rectangle bounds;

	private int rootWidth, rootHeight;
	private int viewIndex;

	private GadgetListImpl gadgetList, gadgetList2;
	private Point point;
	/**
	 * While crossLine is set, the scan may jump once to an adjacent line. backwards tells
	 * processTextNode in which order to feed a neighbour node's gadgets.
	 */
	private boolean crossLine, backwards;

	public TextLineParts()
	{
		parts = new Part[0];
		partCount = 0;
		bounds = new Rectangle();

		gadgetList = new GadgetListImpl();
		gadgetList2 = new GadgetListImpl();
		point = new Point();
	}

	public static final int CURRENT = 0;
	public static final int PREVIOUS = 1;
	public static final int NEXT = 2;

	// Special values returned by get(). When value of partCount is <= 0...
	//
	public static final int NO_TEXT_NODE_VIEW = -2;
	public static final int NO_TEXT_NODE_VIEW_TEXT = -1;

	public int get(int what, TextNode node, int offset, int viewIndex)
	{
		bounds.x = bounds.y = bounds.width = bounds.height = 0;
		partCount = 0;

		TextNodeView tnv = (TextNodeView) node.getDocumentListenerData(viewIndex);
		if (tnv == null)
			return NO_TEXT_NODE_VIEW;

		gadgetList.removeAll();
		tnv.getTextGadgets(gadgetList, viewIndex);

		int index, i;
		Gadget gadget;

		for (i = 0, index = -1; i < gadgetList.size; ++i)
		{
			gadget = gadgetList.list[i];
			// A positive return from modelToGadget marks the gadget holding the offset. This
			// object is passed as the RectangleList, and its appendRectangle ignores the
			// rectangles.
			if (gadget instanceof TextNodeViewText &&
				((TextNodeViewText) gadget).modelToGadget(offset, 0, this) > 0)
			{
				index = i;
				break;
			}
		}

		if (index < 0)
			return NO_TEXT_NODE_VIEW_TEXT;

		RootGadget root = gadgetList.list[0].getRoot();
		rootWidth = root.width;
		rootHeight = root.height;

		this.viewIndex = viewIndex;

		switch (what)
		{
		// The current line is gathered forward first so its full height is known. Then, with
		// crossLine set, the backward scan keeps gadgets on that line and restarts at the first
		// gadget off it, which becomes the previous line.
		case PREVIOUS:
			crossLine = false;
			for (i = index; i < gadgetList.size; ++i)
			{
				if (!processGadget(gadgetList.list[i]))
					break;
			}

			if (i >= gadgetList.size)
			{
				backwards = false;
				Traversal.traverseAfter(node, this);
			}

			crossLine = true;
			for (i = index-1; i >= 0; --i)
			{
				if (!processGadget(gadgetList.list[i]))
					break;
			}

			if (i < 0)
			{
				backwards = true;
				Traversal.traverseBefore(node, this);
			}

			// If crossLine is still set, no gadget outside the current line was met, so the result
			// is emptied and get returns 0.
			if (crossLine) // no previous line has been found.
			{
				bounds.x = bounds.y = bounds.width = bounds.height = 0;
				partCount = 0;
			}
			break;

		// Mirror of PREVIOUS: the line is gathered backward first, and the forward scan then jumps
		// to the first gadget off it.
		case NEXT:
			crossLine = false;
			for (i = index; i >= 0; --i)
			{
				if (!processGadget(gadgetList.list[i]))
					break;
			}

			if (i < 0)
			{
				backwards = true;
				Traversal.traverseBefore(node, this);
			}

			crossLine = true;
			for (i = index+1; i < gadgetList.size; ++i)
			{
				if (!processGadget(gadgetList.list[i]))
					break;
			}

			if (i >= gadgetList.size)
			{
				backwards = false;
				Traversal.traverseAfter(node, this);
			}

			if (crossLine) // no next line has been found.
			{
				bounds.x = bounds.y = bounds.width = bounds.height = 0;
				partCount = 0;
			}
			break;

		// Both scans run with crossLine unset, so each stops at the first visible gadget off the
		// current line.
		case CURRENT:
		default:
			crossLine = false;
			for (i = index; i < gadgetList.size; ++i)
			{
				if (!processGadget(gadgetList.list[i]))
					break;
			}

			if (i >= gadgetList.size)
			{
				backwards = false;
				Traversal.traverseAfter(node, this);
			}

			for (i = index-1; i >= 0; --i)
			{
				if (!processGadget(gadgetList.list[i]))
					break;
			}

			if (i < 0)
			{
				backwards = true;
				Traversal.traverseBefore(node, this);
			}
			break;
		}

		return partCount;
	}

	// return false if processing must be stopped immediately.

	private boolean processGadget(Gadget sibling)
	{
		if (sibling instanceof TextNodeViewText == false)
			return true;

		Point p = this.point;
		p.x = p.y = 0;
		sibling.gadgetToRoot(p);

		if (p.x >= rootWidth || p.y >= rootHeight ||
			(p.x + sibling.width) <= 0 || (p.y + sibling.height) <= 0)
			return true; // not visible...
		
		// A height of zero means no part yet, so the first visible gadget starts the line.
		if (this.bounds.height <= 0) // == 0
		{
			bounds.x = p.x;
			bounds.y = p.y;
			bounds.width = sibling.width;
			bounds.height = sibling.height;

			addPart(p, sibling);
			return true;
		}
		else if (((p.y >= bounds.y) && (p.y < bounds.y + bounds.height)) ||
			((p.y + sibling.height > bounds.y) &&
				(p.y + sibling.height <= bounds.y + bounds.height)) ||
			((bounds.y >= p.y) && (bounds.y < p.y + sibling.height)) ||

			((bounds.y + bounds.height > p.y) &&
				(bounds.y + bounds.height <= p.y + sibling.height)))
		{
			// 'sibling' is on the same line than the other parts.

			union(this.bounds, p.x, p.y, sibling.width, sibling.height);

			// Any vertical overlap counts. With bounds y=10 and height 15 (10 to 25), a gadget at
			// y=20 with height 15 joins, and bounds grow to cover 10 to 35.
			addPart(p, sibling);
			return true;
		}
		else if (crossLine)
		{
			// The parts of the starting line are discarded, and this gadget starts the adjacent
			// line. Clearing crossLine makes the next gadget off this new line stop the scan.
			bounds.x = p.x;
			bounds.y = p.y;
			bounds.width = sibling.width;
			bounds.height = sibling.height;

			partCount = 0;

			addPart(p, sibling);
			crossLine = false;
			return true;
		}
		else
			return false;
	}

	//
	// Parts.
	//

	private void addPart(Point p, Gadget sibling)
	{
		if (partCount == parts.length)
		{
			// Capacity goes from 0 to 10 and then doubles to 20, 40 and so on. New slots get fresh
			// Part objects, so addPart only overwrites their fields.
			Part[] tmp = new Part[Math.max(10, 2*parts.length)];

			System.arraycopy(parts, 0, tmp, 0, parts.length);
			for (int i = parts.length; i < tmp.length; ++i)
				tmp[i] = new Part();

			// parts.length = max(10, 2*previousLength).

			parts = tmp;
		}

		Part part = parts[partCount++];
		part.x = p.x;
		part.y = p.y;
		part.gadget = sibling;
	}

	//
	// RectangleList.
	//

	public void appendRectangle(int x, int y, int width, int height)
	{
		// Makes little sense to use a TextLineParts as a RectangleList,
		// don't you think ?
	}

	//
	//
	//

	private static final void union(Rectangle dest, int x, int y, int w, int h)
	{
		// Empty input changes nothing, and an empty dest is replaced outright. Otherwise dest
		// becomes the smallest box holding both, so (0,10,50,15) with (60,12,30,20) gives
		// (0,10,90,22).
		if (w <= 0 || h <= 0)
			return;

		if (dest.width <= 0 || dest.height <= 0)
		{
			dest.x = x;
			dest.y = y;
			dest.width = w;
			dest.height = h;
		}
		else
		{
			int rx2 = Math.min(dest.x, x);
			int ry2 = Math.max(dest.x + dest.width, x + w);
			int rw2 = Math.min(dest.y, y);
			int rh2 = Math.max(dest.y + dest.height, y + h);
			dest.x = rx2;
			dest.y = rw2;
			dest.width = ry2 - rx2;
			dest.height = rh2 - rw2;
		}
	}

	/**
	 * Returns the internal array; only the first getPartCount entries belong to the last get.
	 */
	public Part[] getParts()
	{
		return this.parts;
	}

	public int getPartCount()
	{
		return this.partCount;
	}

	public Rectangle getBounds()
	{
		return this.bounds;
	}

	//
	//
	//

	public Object enterElement(Element element)
	{
		// Nothing.
		return null;
	}

	public Object leaveElement(Element element)
	{
		// Nothing.
		return null;
	}

	public Object processText(Text txt)
	{
		return processTextNode(txt);
	}

	public Object processPI(ProcessingInstruction pi)
	{
		return processTextNode(pi);
	}

	public Object processComment(Comment comment)
	{
		return processTextNode(comment);
	}

	private Object processTextNode(TextNode node)
	{
		TextNodeView tnv = (TextNodeView) node.getDocumentListenerData(viewIndex);
		if (tnv == null)
		{
			// No view for this node: skip it.
			return null;
		}

		gadgetList2.removeAll();
		tnv.getTextGadgets(gadgetList2, viewIndex);

		int i;

		if (backwards)
		{
			for (i = gadgetList2.size-1; i >= 0; --i)
			{
				// Returns the node instead of null as soon as processGadget asks to stop. In
				// backward mode the gadgets are fed last to first, so the scan keeps moving away
				// from the start.
				if (!processGadget(gadgetList2.list[i]))
					return node;
			}
		}
		else
		{
			for (i = 0; i < gadgetList2.size; ++i)
			{
				if (!processGadget(gadgetList2.list[i]))
					return node;
			}
		}

		return null;
	}
}
