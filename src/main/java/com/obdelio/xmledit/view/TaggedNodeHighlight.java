/*
 * Outlines the text of a single node, above the text, and attaches a small label showing the
 * node's short label on whichever side of the outline fits inside the visible area. relayout must
 * run before paint: it asks the document view for the node's rectangles, copies them, records the
 * extreme rectangles and coordinates, tries the label at the top, bottom, left and right in that
 * order, and grows the bounds to cover the label and the stroke. paint then reads the rectangles,
 * tagSide, tagRect and tagBaseline that relayout left behind. Padding, half line thickness and
 * stroke are static and shared by all instances, set by the constructor while TAG_PADDING is still
 * zero.
 */
package com.obdelio.xmledit.view;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.gadget.GadgetPanel;
import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

import javax.swing.UIManager;

/**
 A highlight used to display, a white label on a color background, the name
 of a single Node. The color of both the label's background and highligh
 itself should be (semi-)transparent.
 **/
public class TaggedNodeHighlight implements Highlight
{
    public static class Settings extends HighlightSettings
    {
        /**
         The label background color.
         **/
        public Color tagBackgroundColor;

        /**
         The label text color.
         **/
        public Color tagColor;

        /**
         The label Font.
        **/
        public Font tagFont;

        /**
         The label timeout.
         **/
        public int timeout;

        public Settings()
        {
            tagBackgroundColor = GadgetPanel.DEFAULT_BACKGROUND;
            // The outline uses the label background's RGB with alpha 192 of 255, so the outline is
            // partly transparent while the label background keeps the alpha it was given.
            color = new Color(
                tagBackgroundColor.getRed(),
                tagBackgroundColor.getGreen(),
                tagBackgroundColor.getBlue(),
                192);

            tagColor = Color.white;

            // The label font is the look and feel's Label.font made bold and 2 points smaller,
            // e.g. a 12-point font becomes 10-point bold; this needs Label.font to be defined.
            tagFont = UIManager.getFont("Label.font");
            tagFont = new Font(
                tagFont.getFamily(), Font.BOLD, tagFont.getSize()-2);

            timeout = 2000;
        }
    }

    protected DocumentView docView;
    protected NodeMark mark;
    protected Settings settings;

    /**
     * NONE means no label is drawn, and then tag, tagRect and tagBaseline are not read by paint.
     */
    protected enum Side {TOP, LEFT, RIGHT, BOTTOM, NONE}
    protected Side tagSide;
    protected String tag;       // Not null when tagSide != Side.NONE.
    /**
     * Font ascent, used as the distance from the padded top of the label to the text baseline.
     */
    protected int tagBaseline;
    /**
     * In view coordinates; for LEFT and RIGHT its width and height are swapped to the rotated
     * size.
     */
    protected Rectangle tagRect;

    /**
     * Copies of the node's view rectangles, read by contains and paint; empty until relayout runs.
     */
    protected Rectangle[] rectangles = new Rectangle[0];
    protected Rectangle bounds = new Rectangle();

    protected static int TAG_PADDING;
    protected static int HALF_LINE_THICKNESS;
    protected static BasicStroke THICK_STROKE;

    protected RectangleListImpl rectList = new RectangleListImpl();
    protected RectangularEnvelope envelope = new RectangularEnvelope();
    protected RectangularEnvelope.Points points =
        new RectangularEnvelope.Points();

    /**
     Creates a tagged highlight for displaying the text corresponding to
     a single Node.

     @param view a view of the current document. Must not be null.
     @param mark a mark denoting the start of the highlight. Its node must not
     be null. This mark should be already validated (this constructor does
     no validation).
     **/
    public TaggedNodeHighlight(
        DocumentView view, NodeMark mark, Settings settings)
    {
        docView = view;
        this.mark = mark;
        this.settings = settings;

        tagSide = Side.NONE;

        // HALF_LINE_THICKNESS uses integer division, so it is 0 when px(1) is 1; then no thick
        // stroke is made and paint keeps the current stroke.
        if(TAG_PADDING == 0)
        {
            TAG_PADDING = AWTUtil.px(2);

            HALF_LINE_THICKNESS = AWTUtil.px(1) / 2;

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
        // Drawn above the text so the label is not covered by it.
        return true;
    }

    @Override
    public Mark getMark() {
        return mark;
    }

    @Override
    public Mark getMark2() {
        return null;
    }

    @Override
    public Rectangle getBounds() {
        return bounds;
    }

    @Override
    public boolean contains(int x, int y)
    {
        // Only the node rectangles are hit-tested, not the label; right and bottom edges are
        // excluded.
        for(Rectangle rectangle : rectangles)
        {
            if(x >= rectangle.x && x < rectangle.x+rectangle.width &&
               y >= rectangle.y && y < rectangle.y+rectangle.height)
            {
                return true;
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
        // The bounds object is reset in place, so callers holding the result of getBounds see the
        // new values.
        Rectangle bounds = this.bounds;
        bounds.x = bounds.y = bounds.width = bounds.height = 0;

        Node node = mark.getNode(); // Never null.
        // modelToView fills the shared rectList, which is emptied further down so the next
        // relayout starts from an empty list.
        docView.modelToView(node, rectList);
        int size = rectList.size;

        // Extreme rectangles and coordinates, used to position the tag.
        Rectangle rightmost;
        Rectangle leftmost;
        Rectangle bottommost;
        Rectangle topmost;
        int top;
        int bottom;
        int left;
        int right;

        // A lone rectangle is copied as is, without the height check or zero-width fix of the loop
        // below, and is the extreme one on every side.
        if(size == 1)
        {
            Rectangle[] rectangles = new Rectangle[1];
            Rectangle rectangle = new Rectangle(rectList.list[0]);
            rectangles[0] = rectangle;

            this.rectangles = rectangles;

            rightmost = rectangle;
            leftmost = rectangle;
            bottommost = rectangle;
            topmost = rectangle;
            top = rectangle.y;
            bottom = rectangle.y + rectangle.height;
            left = rectangle.x;
            right = rectangle.x + rectangle.width;

            bounds.x = rectangle.x;
            bounds.y = rectangle.y;
            bounds.width = rectangle.width;
            bounds.height = rectangle.height;
        }
        else
        {
            rightmost = null;
            leftmost = null;
            bottommost = null;
            topmost = null;
            // Sentinels let the first rectangle win every comparison; when size is 0 the extremes
            // stay null and no label is computed.
            top = Integer.MAX_VALUE;
            bottom = Integer.MIN_VALUE;
            left = Integer.MAX_VALUE;
            right = Integer.MIN_VALUE;

            Rectangle[] rectangles = new Rectangle[size];
            Rectangle[] list = rectList.list;

            for(int i=0; i < size; ++i)
            {
                Rectangle rectangle = list[i];

                // Zero-height rectangles stay in the list but are left out of the bounds;
                // zero-width ones are widened to 1 so they remain visible.
                if(rectangle.height > 0)
                {
                    if(rectangle.width <= 0) {
                        rectangle.width = 1;
                    }

                    AWTUtil.union(bounds, rectangle);
                }

                Rectangle copy = new Rectangle(rectangle);
                rectangles[i] = copy;

                // Strict comparisons keep the first rectangle in list order when several share an
                // extreme coordinate.
                if(copy.y < top)
                {
                    top = copy.y;
                    topmost = copy;
                }

                if(copy.y + copy.height > bottom)
                {
                    bottom = copy.y + copy.height;
                    bottommost = copy;
                }

                if(copy.x < left)
                {
                    left = copy.x;
                    leftmost = copy;
                }

                if(copy.x + copy.width > right)
                {
                    right = copy.x + copy.width;
                    rightmost = copy;
                }
            }

            this.rectangles = rectangles;
        }

        rectList.removeAll();
        tagSide = Side.NONE;

        if(topmost != null)
        {
            tag = mark.getNode().getShortLabel();

            FontMetrics fontMetrics = docView.getFontMetrics(settings.tagFont);
            tagBaseline = fontMetrics.getAscent();

            // Label size is text width and text height plus padding on each side, e.g. width 40,
            // ascent 10, descent 3, padding 2 gives 44 by 17; x and y are placeholders set by the
            // side chosen below.
            tagRect = new Rectangle(
                -1, -1,
                fontMetrics.stringWidth(tag) + 2*TAG_PADDING,
                tagBaseline + fontMetrics.getDescent() + 2*TAG_PADDING);

            final Rectangle visibleRectangle = docView.getVisibleRectangle();

            // TOP needs the label's top inside the visible area and the node's top edge not below
            // the visible bottom.
            if(top - tagRect.height >= visibleRectangle.y &&
               top <= visibleRectangle.y + visibleRectangle.height)
            {
                tagRect.y = top - tagRect.height;

                // A label narrower than the topmost rectangle is left-aligned with it; otherwise
                // it is centred, e.g. a 30-wide rectangle and a 44-wide label give x = topmost.x -
                // 7.
                if(tagRect.width <= topmost.width) {
                    tagRect.x = topmost.x;
                }
                else {
                    tagRect.x = topmost.x + (topmost.width-tagRect.width)/2;
                }

                // The label must also fit horizontally, else the bottom side is tried.
                if(tagRect.x >= visibleRectangle.x &&
                   tagRect.x + tagRect.width <=
                   visibleRectangle.x + visibleRectangle.width)
                {
                    tagSide = Side.TOP;
                }
            }

            if(tagSide == Side.NONE)
            {
                if(bottom >= visibleRectangle.y &&
                   bottom + tagRect.height <=
                   visibleRectangle.y + visibleRectangle.height)
                {
                    // BOTTOM places the label directly under the lowest edge, aligned or centred
                    // on the bottommost rectangle like TOP.
                    tagRect.y = bottom;

                    if(tagRect.width <= bottommost.width) {
                        tagRect.x = bottommost.x;
                    }
                    else {
                        tagRect.x = bottommost.x + (
                            bottommost.width-tagRect.width)/2;
                    }

                    if(tagRect.x >= visibleRectangle.x &&
                       tagRect.x + tagRect.width <=
                       visibleRectangle.x + visibleRectangle.width)
                    {
                        tagSide = Side.BOTTOM;
                    }
                }
            }

            if(tagSide == Side.NONE)
            {
                // For LEFT and RIGHT the label is rotated, so its horizontal extent is the text
                // height and its vertical extent is the text length; tagRect is swapped only once
                // a side is accepted, so the RIGHT test still starts from unrotated sizes.
                int height = tagRect.height;
                int width = tagRect.width;

                if(left - height >= visibleRectangle.x &&
                   left <= visibleRectangle.x + visibleRectangle.width)
                {
                    tagRect.x = left - height;

                    if(width <= leftmost.height) {
                        tagRect.y = leftmost.y;
                    }
                    else {
                        // Centred vertically on the leftmost rectangle, e.g. height 20 and text
                        // length 44 give y = leftmost.y - 12.
                        tagRect.y = leftmost.y + (leftmost.height-width)/2;
                    }

                    if(tagRect.y >= visibleRectangle.y &&
                       tagRect.y + width <=
                       visibleRectangle.y + visibleRectangle.height)
                    {
                        tagSide = Side.LEFT;
                        tagRect.width = height;
                        tagRect.height = width;
                    }
                }
            }

            if(tagSide == Side.NONE)
            {
                int height = tagRect.height;
                int width = tagRect.width;

                // RIGHT is the last choice; if it fails too, tagSide stays NONE and no label is
                // shown.
                if(right >= visibleRectangle.x &&
                   right + height <= visibleRectangle.x + visibleRectangle.width)
                {
                    tagRect.x = right;

                    if(width <= rightmost.height) {
                        tagRect.y = rightmost.y;
                    }
                    else {
                        tagRect.y = rightmost.y + (rightmost.height-width)/2;
                    }

                    if(tagRect.y >= visibleRectangle.y &&
                       tagRect.y + width <=
                       visibleRectangle.y + visibleRectangle.height)
                    {
                        tagSide = Side.RIGHT;
                        tagRect.width = height;
                        tagRect.height = width;
                    }
                }
            }

            // The label enlarges the bounds so repaints cover it.
            if(tagSide != Side.NONE) {
                AWTUtil.union(bounds, tagRect);
            }
        }

        // Growing by half the line thickness on each side keeps the outer half of the thick stroke
        // inside the bounds; empty bounds are left at zero.
        if(HALF_LINE_THICKNESS > 0 &&
           bounds.width > 0 && bounds.height > 0)
        {
            bounds.x -= HALF_LINE_THICKNESS;
            bounds.y -= HALF_LINE_THICKNESS;
            bounds.width += 2*HALF_LINE_THICKNESS;
            bounds.height += 2*HALF_LINE_THICKNESS;
        }

        return this.bounds;
    }

    // paint ---------------------------------------------------------------

    @Override
    public void paint(Graphics graphics)
    {
        Graphics2D g2 = (Graphics2D) graphics;

        Stroke oldStroke = null;
        if(THICK_STROKE != null)
        {
            oldStroke = g2.getStroke();
            g2.setStroke(THICK_STROKE);
        }

        g2.setColor(settings.color);

        // drawRect with width-1 and height-1 keeps the outline inside the rectangle; several
        // rectangles are outlined as one envelope polygon.
        if(rectangles.length == 1)
        {
            final Rectangle rectangle = rectangles[0];
            g2.drawRect(
                rectangle.x, rectangle.y, rectangle.width-1, rectangle.height-1);
        }
        else
        {
            envelope.compute(rectangles, rectangles.length, points);
            g2.drawPolygon(points.x, points.y, points.count);
        }

        if(THICK_STROKE != null) {
            g2.setStroke(oldStroke);
        }

        if(tagSide != Side.NONE)
        {
            // A copy of the graphics keeps the translation, rotation, font and rendering settings
            // from leaking into the caller's graphics; it is disposed after drawing.
            Graphics2D textG = (Graphics2D) g2.create();

            textG.setColor(settings.tagBackgroundColor);
            textG.fillRect(
                tagRect.x, tagRect.y, tagRect.width, tagRect.height);

            PaintUtil.configureTextRendering(textG);
            textG.setFont(settings.tagFont);
            textG.setColor(settings.tagColor);

            switch(tagSide)
            {
            case TOP:
            case BOTTOM:
                textG.drawString(
                    tag, tagRect.x + TAG_PADDING,
                    tagRect.y + TAG_PADDING + tagBaseline);
                break;
            case LEFT:
                // The origin moves to the label's bottom-left corner and turns -90 degrees, so
                // text reads upwards and the rotated y axis points right across the label, letting
                // the same padding and baseline as TOP apply.
                textG.translate(tagRect.x, tagRect.y + tagRect.height);
                textG.rotate(-Math.PI/2); // -90 degrees.
                textG.drawString(tag, TAG_PADDING, TAG_PADDING + tagBaseline);
                break;
            case RIGHT:
                // The origin moves to the label's top-right corner and turns +90 degrees, so text
                // reads downwards and the rotated y axis points left across the label.
                textG.translate(tagRect.x + tagRect.width, tagRect.y);
                textG.rotate(Math.PI/2); // +90 degrees.
                textG.drawString(tag, TAG_PADDING, TAG_PADDING + tagBaseline);
                break;
            default:
                break;
            }

            textG.dispose();
        }
    }
}
