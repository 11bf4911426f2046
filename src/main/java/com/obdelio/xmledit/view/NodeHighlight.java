package com.obdelio.xmledit.view;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.NodeMark;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

/**
 A highlight used for displaying, as lines, the text corresponding either to
 a single Node or to a given range of siblings.
 **/
public class NodeHighlight implements Highlight
{
    public static class Settings extends HighlightSettings
    {
        /**
         The background color.
         **/
        public Color backgroundColor;

        /**
         If false, the highlight is displayed only when the related document view
         is in the Show Marks mode.
         **/
        public boolean alwaysShowMarks;

        public Settings()
        {
            color = Color.red;
        }
    }

    protected DocumentView docView;
    protected NodeMark mark;
    protected NodeMark mark2; // may be null
    protected Settings settings;

    protected Rectangle bounds = new Rectangle();
    // Array indexed from 0 to rectLists.length-1. Each element of this array
    // is itself an array of length 1 or more.
    protected Rectangle[][] rectLists = new Rectangle[0][];

    protected RectangleListImpl rectList = new RectangleListImpl();
    protected RectangularEnvelope envelope = new RectangularEnvelope();
    protected RectangularEnvelope.Points points =
        new RectangularEnvelope.Points();

    protected static int HALF_LINE_THICKNESS = -1;
    protected static BasicStroke THICK_STROKE;

    /**
     Equivalent to NodeHighlight(view, mark, null, settings).
     **/
    public NodeHighlight(
        DocumentView view, NodeMark mark, Settings settings)
    {
        this(view, mark, null, settings);
    }

    /**
     Creates a highlight for displaying the text corresponding either to
     a single Node or to a given range of sibling Nodes.

     @param view a view of the current document. Must not be null.
     @param mark a mark denoting the start of the highlight. Its node must not
     be null. If mark2 is not null, its node must either be the
     same as mark's node or be a sibling node of the mark's node.
     @param mark2 the mark denoting the end of the highlight. May be null.
     This mark should be already validated (this constructor does no
     validation).
     **/
    public NodeHighlight(
        DocumentView view, NodeMark mark, NodeMark mark2, Settings settings)
    {
        docView = view;
        this.mark = mark;
        this.mark2 = mark2;
        this.settings = settings;

        // Computed once per process: a negative value marks it as not yet initialized, and every
        // later instance reuses the shared stroke and half thickness.
        if(HALF_LINE_THICKNESS < 0)
        {
            HALF_LINE_THICKNESS = AWTUtil.px(1) / 2;

            // When one scaled pixel rounds to a half thickness of 0, THICK_STROKE stays null and
            // paint keeps the default stroke.
            if(HALF_LINE_THICKNESS > 0) {
                THICK_STROKE = new BasicStroke(AWTUtil.px(1.0F));
            }
        }
    }

    public Settings getSettings() {
        return settings;
    }

    @Override
    public DocumentView getDocumentView() {
        return docView;
    }

    // isPrintable ---------------------------------------------------------

    @Override
    public boolean isPrintable() {
        return false;
    }

    @Override
    public boolean isAboveText() {
        return false;
    }

    @Override
    public Mark getMark() {
        return mark;
    }

    @Override
    public Mark getMark2() {
        return mark2;
    }

    @Override
    public Rectangle getBounds() {
        return bounds;
    }

    @Override
    public boolean contains(int x, int y)
    {
        for(Rectangle[] rectangles : rectLists)
        {
            for(Rectangle rectangle : rectangles)
            {
                if(x >= rectangle.x && x < rectangle.x+rectangle.width &&
                   y >= rectangle.y && y < rectangle.y+rectangle.height)
                {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void dispose() {
    }

    // relayout ------------------------------------------------------------

    /**
     Called to recompute the rectangles of this Highligt.
     **/
    @Override
    public Rectangle relayout()
    {
        Node node = mark.getNode(); // Never null.
        Node node2, currentNode;
        int length;

        if(mark2 == null) {
            node2 = node;
            length = 1;
        } else {
            node2 = mark2.getNode(); // Never null.

            // A range is only built between siblings; with different parents the highlight falls
            // back to mark's node alone.
            if(node2.getParent() == node.getParent())
            {
                boolean descending = true;
                length = 0;
                currentNode = node;

                // Walks forward from node counting nodes up to and including node2. If node2 is
                // never reached, it lies before node and the walk runs off the end.
                while(currentNode != null)
                {
                    ++length;

                    if(currentNode == node2)
                    {
                        descending = false;
                        break;
                    }

                    currentNode = currentNode.getNextSibling();
                }

                // node2 precedes node, so the ends are swapped and the count is redone from the
                // new start. Example: siblings A B C with mark on C and mark2 on A gives node A,
                // node2 C, length 3.
                if(descending)
                {
                    Node temp = node;
                    node = node2;
                    node2 = temp;

                    length = 0;
                    currentNode = node;

                    while(currentNode != null)
                    {
                        ++length;

                        if(currentNode == node2) {
                            break;
                        }

                        currentNode = currentNode.getNextSibling();
                    }
                }
            }
            else
            {
                node2 = node;
                length = 1;
            }
        }

        // One entry per node in the range; the loop below fills exactly length entries because it
        // stops at node2.
        rectLists = new Rectangle[length][];
        int rectIndex = 0;

        Rectangle bounds = this.bounds;
        bounds.x = bounds.y = bounds.width = bounds.height = 0;

        for(currentNode=node; currentNode != null;
            currentNode = currentNode.getNextSibling())
        {
            docView.modelToView(currentNode, rectList);
            int size = rectList.size;
            Rectangle[] list = rectList.list;

            Rectangle[] rectangles = new Rectangle[size];

            for(int i=0; i < size; ++i)
            {
                Rectangle rectangle = list[i];

                // Rectangles with no height do not grow the bounds, but they are still copied so
                // the indices stay aligned with the view's list.
                if(rectangle.height > 0)
                {
                    if(rectangle.width <= 0) {
                        rectangle.width = 1;
                    }

                    AWTUtil.union(this.bounds, rectangle);
                }

                // Copied because rectList's rectangles are reused by the next modelToView call
                // after removeAll.
                rectangles[i] = new Rectangle(rectangle);
            }

            rectList.removeAll();

            rectLists[rectIndex++] = rectangles;

            if(currentNode == node2) {
                break;
            }
        }

        // Grows the bounds by half the stroke width on each side so the thick outline is repainted
        // whole. Example: px(1) = 2 gives a half of 1, so a 10x10 box becomes 12x12 at x-1, y-1.
        if(HALF_LINE_THICKNESS > 0 &&
           bounds.width > 0 && bounds.height > 0)
        {
            bounds.x -= HALF_LINE_THICKNESS;
            bounds.y -= HALF_LINE_THICKNESS;
            bounds.width += 2*HALF_LINE_THICKNESS;
            bounds.height += 2*HALF_LINE_THICKNESS;
        }

        return bounds;
    }

    // paint ---------------------------------------------------------------

    @Override
    public void paint(Graphics graphics)
    {
        // Outside Show Marks mode nothing is drawn unless alwaysShowMarks is set.
        if(!settings.alwaysShowMarks && !docView.isShowingMarks()) {
            return;
        }

        Graphics2D g2 = (Graphics2D) graphics;

        Stroke oldStroke = null;
        if(THICK_STROKE != null)
        {
            oldStroke = g2.getStroke();
            g2.setStroke(THICK_STROKE);
        }

        Color backgroundColor = settings.backgroundColor;
        Color color = settings.color;

        g2.setColor(color);

        for(Rectangle[] rectangles : rectLists)
        {
            // A lone rectangle is drawn directly; several rectangles, one per line of text, are
            // joined into one outline by the envelope.
            if(rectangles.length == 1)
            {
                // Don't use a polygon when only a single rectangle.

                Rectangle rectangle = rectangles[0];

                if(backgroundColor != null)
                {
                    g2.setColor(backgroundColor);
                    g2.fillRect(
                        rectangle.x, rectangle.y,
                        rectangle.width, rectangle.height);
                    g2.setColor(color);
                }

                // drawRect covers width+1 by height+1 pixels, so 1 is subtracted to stay inside
                // the rectangle.
                g2.drawRect(
                    rectangle.x, rectangle.y,
                    rectangle.width-1, rectangle.height-1);
            }
            else
            {
                envelope.compute(rectangles, rectangles.length, points);

                if(backgroundColor != null)
                {
                    g2.setColor(backgroundColor);
                    g2.fillPolygon(points.x, points.y, points.count);
                    g2.setColor(color);
                }

                g2.drawPolygon(points.x, points.y, points.count);
            }
        }

        // Puts the caller's stroke back, since the Graphics passed in is used for other drawing.
        if(THICK_STROKE != null) {
            g2.setStroke(oldStroke);
        }
    }
}
