package com.obdelio.xmledit.view;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.NodeMark;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
   A Highlight used to show a single {@link NodeMark} (see
   {@link #NodeHighlight(DocumentView,NodeMark,Settings)}) or the
   range of sibling nodes between two NodeMarks (see
   {@link
   #NodeHighlight(DocumentView,NodeMark,NodeMark,Settings)}).
   
   <p>
   A NodeHighlight:
   <ul>
   <li>is painted only when its DocumentView is showing marks, unless
   {@link Settings#alwaysShowMarks Settings.alwaysShowMarks} is
   true</li>
   <li>is not above the text</li>
   </ul>
   
   <p>Each node is outlined by a rectangle when it is rendered as a
   single rectangle and by the envelope polygon of its rectangles
   otherwise.
*/
public class NodeHighlight implements Highlight
{
    /**
       Each NodeHighlight has its own Settings.
    */
    public static class Settings extends HighlightSettings 
    {
	/**
	   Color used to fill the outline of the
	   NodeMark(s). A null Color means <em>no filling</em>.

	   <p>By default, no filling.
	*/
	public Color backgroundColor;

	/**
	   When true, the NodeHighlight is painted even when
	   its DocumentView is not showing marks.

	   <p>By default, false.
	*/
	public boolean alwaysShowMarks;
	 
	/**
	   Constructs a Settings.
	*/
	public Settings()
	{
	    // Falls back to red; backgroundColor stays null, meaning no fill.
	    color = Color.red; // By default
	}
    }

    protected DocumentView docView;
    protected NodeMark mark;
    protected NodeMark mark2;
    protected Settings settings;

    // Bounding box of all the rectangles computed by relayout().
    protected Rectangle bounds = new Rectangle();

    // After a call to relayout(), each element of rectLists is the
    // array of rectangles occupied by one of the highlighted nodes.
    protected Rectangle[][] rectLists = new Rectangle[0][];
    protected RectangleListImpl rectList = new RectangleListImpl();
    protected RectangularEnvelope envelope = new RectangularEnvelope();
    protected RectangularEnvelope.Points points =
	new RectangularEnvelope.Points();

    /**
       Constructs a highlight of a single node.

       @param docView location of this highlight.

       @param mark NodeMark of the single node.

       @param settings personality of this highlight.
    */
    public NodeHighlight(DocumentView docView, NodeMark mark,
			 Settings settings)
    {
	this(docView, mark, null, settings);
    }

    /**
       Constructs a highlight of sibling nodes.

       @param docView location of this highlight.

       @param mark NodeMark of the first sibling.

       @param mark2 NodeMark of the last sibling.

       @param settings personality of this highlight.
    */
    public NodeHighlight(DocumentView docView, NodeMark mark, NodeMark mark2,
			 Settings settings)
    {
	this.docView = docView;
	this.mark = mark;
	this.mark2 = mark2;
	this.settings = settings;
    }

    /*-----------------------------------------------------------------------
     *
     *  Highlight implementation

     *-----------------------------------------------------------------------
     */
 
    public Settings getSettings()
    {
	return settings;
    }

    public DocumentView getDocumentView()
    {
	return docView;
    }

    public boolean isAboveText()
    {
	return false;
    }

    public Mark getMark()
    {
	return mark;
    }

    public Mark getMark2()
    {
	return mark2;
    }

    public Rectangle getBounds()
    {
	return bounds;
    }

    /**
     * This is a hit test against the exact node rectangles, not the overall bounds, using
     * half-open edges on the right and bottom.
     */
    public boolean contains(int x, int y)
    {
	for (int i = 0, nmax = rectLists.length; i < nmax; ++i) {
	    Rectangle[] rects = rectLists[i];
	    for (Rectangle rect : rects) {
		if (x >= rect.x && x < rect.x + rect.width &&
		    y >= rect.y && y < rect.y + rect.height)
		    return true;
	    }
	}

	return false;
    }

    /**
     * Computes the rectangles of every highlighted node and returns bounds. When mark2 is null or
     * its node is not a sibling of mark's node, only mark's node is highlighted. Otherwise the
     * siblings are ordered so that the walk goes forward from the earlier one. For example, if
     * marks point to the fifth and second children, the walk runs from the second to the fifth,
     * and n is 4.
     */
    public Rectangle relayout()
    {
	Node startNode = mark.getNode();
	Node endNode = null;
	int n = 0;

	if (mark2 == null) {
	    endNode = startNode;
	    n = 1;
	}
	else {
	    endNode = mark2.getNode();

	    if (endNode.getParent() == startNode.getParent()) {
		// Must see whether or not startNode comes before endNode.
		boolean found = false;
		for (Node child = startNode; child != null;
		     child = child.getNextSibling()) {
		    ++n;

		    if (child == endNode) {
			found = true;
			break;
		    }
		}

		// endNode was not found after startNode, so it must come before it among the siblings; the
		// two are swapped and counted again.
		if (!found) {
		    Node tmpNode = startNode;
		    startNode = endNode;
		    endNode = tmpNode;

		    // Compute n again.
		    n = 0;
		    for (Node child = startNode; child != null;
			 child = child.getNextSibling()) {
			++n;

			if (child == endNode)
			    break;
		    }
		}
	    }
	    else {
		endNode = startNode;
		n = 1;
	    }
	}

	rectLists = new Rectangle[n][];

	int i = 0;
	// bounds itself is grown in place by the unions. It is zeroed first so the previous layout
	// does not add to it.
	Rectangle reusableRect = bounds;
	Rectangle hint = bounds;

	// Reset bounds.
	hint.height = hint.width = 0;
	hint.x = hint.y = 0;

	for (Node child = startNode; child != null;
	     child = child.getNextSibling()) {
	    docView.modelToView(child, rectList);

	    int k = rectList.size;
	    Rectangle[] rects = rectList.list;
	    Rectangle[] rects2 = new Rectangle[k];

	    for (int j = 0; j < k; ++j) {
		Rectangle rect = rects[j];

		// Rectangles with no height are kept for painting but left out of bounds. Zero-width ones
		// are widened to 1 so a node that is only a caret position still shows up.
		if (rect.height > 0) {
		    if (rect.width <= 0)
			rect.width = 1;

		    AWTUtil.union(reusableRect, rect);
		}

		// Copy the rectangle as rectList is reused.
		rects2[j] = new Rectangle(rect);
	    }

	    rectList.removeAll();
	    rectLists[i++] = rects2;

	    if (child == endNode)
		break;
	}

	return bounds;
    }

    /**
     * A node drawn as a single rectangle is stroked one pixel in from its right and bottom edges
     * so the stroke stays inside it. A node spread over several rectangles is outlined by their
     * envelope polygon.
     */
    public void paint(Graphics g)
    {
	if (settings.alwaysShowMarks ||
	    docView.isShowingMarks()) {
	    Color color = settings.color;
	    Color backgroundColor = settings.backgroundColor;

	    g.setColor(color);

	    for (int i = 0, nmax = rectLists.length; i < nmax; ++i) {
		Rectangle[] rects = rectLists[i]; 

		if (rects.length == 1) {
		    Rectangle rect = rects[0];

		    if (backgroundColor != null) {
			g.setColor(backgroundColor);
			g.fillRect(rect.x, rect.y, rect.width, rect.height);

			g.setColor(color);
		    }

		    g.drawRect(rect.x, rect.y, rect.width - 1, rect.height - 1);
		}
		else {
		    envelope.compute(rects, rects.length, points);

		    if (backgroundColor != null) {
			g.setColor(backgroundColor);
			g.fillPolygon(points.x, points.y, points.count);

			g.setColor(color);
		    }

		    g.drawPolygon(points.x, points.y, points.count);
		}
	    }
	}
    }

    public void dispose()
    {
    }
}
