/*
 * Outlines one node, or a run of sibling nodes, of the document view in the settings color.
 * relayout must run before contains or paint have any effect: it asks the view for each node's
 * rectangles through modelToView, keeps a copy per node in rectLists and merges them into bounds.
 * paint then draws each node's rectangles as a plain rectangle or as one envelope polygon, and
 * contains tests a point against the same stored rectangles.
 */
package com.obdelio.xmledit.view;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.NodeMark;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
   The basic highlight supporting any node and even node range.
*/
public class NodeHighlight implements Highlight
{
    /**
     * Default settings for this highlight, with red as the outline color.
     */
    public static class Settings extends HighlightSettings
    {
	public Settings()
	{
	    this.color = Color.RED;
	}
    }

    // ---

    /**
       @param view The document view.
       @param mark First node (range mode) / single node (single node
       mode).
       @param settings Settings that customize this stuff. Cannot be null.
    */
    public NodeHighlight(DocumentView view, NodeMark mark, Settings settings)
    {
        // A null mark2 selects single-node mode.
        this(view, mark, null, settings);
    }

    /**
       @param view The document view.
       @param mark First node (range mode) / single node (single node
       mode).
       @param mark2 Last node (range mode) / null (single node mode).
       @param settings Settings that customize this stuff. Cannot be null.
    */
    public NodeHighlight(DocumentView view, NodeMark mark, NodeMark mark2,
	Settings settings)
    {
        this.docView = view;
        this.mark = mark;
        this.mark2 = mark2;
        this.settings = settings;
    }

    public Settings getSettings()
    {
        return settings;
    }

    // ---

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

    public boolean contains(int x, int y)
    {
        // Hit-testing uses the stored per-node rectangles rather than bounds, so gaps inside
        // bounds miss. Edges are half-open: a rectangle at x=10 with width 5 accepts x from 10 to
        // 14.
        for (int i = 0; i < rectLists.length; ++i) {
            Rectangle[] list = rectLists[i];

            for (int j = 0; j < list.length; ++j) {
                Rectangle r = list[j];

                if (x >= r.x && x < r.x + r.width &&
                    y >= r.y && y < r.y + r.height) {
                    return true;
                }
            }
        }

        return false;
    }

    public Rectangle relayout()
    {
        Node node = mark.getNode();
        Node endNode = null;
        // Counts the nodes from the start node through the end node inclusive, and each of them
        // gets one rectangle array.
        int rectListCount = 0; // Number of merged nodes.

        if (mark2 == null) {
            endNode = node;
            rectListCount = 1;
        } else {
            endNode = mark2.getNode();

            // Only siblings form a range. With different parents, the else branch below falls back
            // to highlighting the node of mark alone.
            if (endNode.getParent() == node.getParent()) {
                /*
                   Range normalization: make sure that 
                   sibling_index(node) <= sibling_index(endNode).
                */
                boolean swap = true;
                Node n = node;

                // Walks forward from node. If endNode is never reached, it lies before node, so
                // the two ends are swapped and counted again. Example: siblings A, B, C with mark
                // on C and mark2 on A; the first walk counts only C, and after the swap the walk
                // from A to C counts 3.
                while (n != null) {
                    ++rectListCount;

                    if (n == endNode) {
                        swap = false;
                        break;
                    }

                    n = n.getNextSibling();
                }

                if (swap) {
                    n = node;
                    node = endNode;
                    endNode = n;

                    rectListCount = 0;

                    n = node;
                    while (n != null) {
                        ++rectListCount;

                        if (n == endNode) {
                            break;
                        }

                        n = n.getNextSibling();
                    }
                }
            } else {
                rectListCount = 1;
                endNode = node;
            }
        }

        rectLists = new Rectangle[rectListCount][];
        int rectListIndex = 0;

        // Bounds are rebuilt from nothing on every relayout.
        bounds.x = bounds.y = bounds.width = bounds.height = 0;

        Node n = node;
        Rectangle[] list;
        Rectangle r;
        Rectangle[] array;

        while (n != null) {
            docView.modelToView(n, rectList);

            int size = rectList.size;
            list = rectList.list;
            array = new Rectangle[rectList.size];

            for (int i = 0; i < size; ++i) {
                r = list[i];
                // Only rectangles with a height count toward bounds, and zero-width ones are
                // widened to 1 so they still have area. Zero-height rectangles are still copied
                // into the array.
                if (r.height > 0) {
                    if (r.width <= 0) {
                        r.width = 1;
                    }

                    AWTUtil.union(bounds, r);
                }

                array[i] = new Rectangle(r);
            }

            // rectList is reused from node to node, so it must be emptied before the next
            // modelToView call.
            rectList.removeAll();
            rectLists[rectListIndex++] = array;

            // Stops after endNode, which in single-node mode is the first node.
            if (n == endNode) {
                break;
            }

            n = n.getNextSibling();
        }

        return bounds;
    }

    public void paint(Graphics g)
    {
        // Nothing is drawn while the view hides marks.
        if (!docView.isShowingMarks()) {
            return;
        }

        g.setColor(settings.color);

        for (int i = 0; i < rectLists.length; ++i) {
            Rectangle[] list = rectLists[i];

            if (list.length == 1) {
                Rectangle r = list[0];
                // drawRect covers width+1 by height+1 pixels, so 1 is subtracted to stay inside
                // the rectangle.
                g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
            } else {
                envelope.compute(list, list.length, points);
                g.drawPolygon(points.x, points.y, points.count);
            }
        }
    }


    public void dispose()
    {}

    // ---

    protected DocumentView docView;
    protected NodeMark mark;
    protected NodeMark mark2;
    protected Settings settings;

    protected Rectangle bounds = new Rectangle();
    /**
     * Empty until the first relayout, so before then contains returns false and paint draws
     * nothing.
     */
    protected Rectangle[][] rectLists = new Rectangle[0][];

    /**
     * Scratch objects reused by every relayout and paint call.
     */
    protected RectangleListImpl rectList = new RectangleListImpl();
    protected RectangularEnvelope envelope = new RectangularEnvelope();
    protected RectangularEnvelope.Points points = new RectangularEnvelope.Points();
}
