package com.obdelio.xmledit.view;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.TextLocation;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 A highlight used for displaying, using a transparent colored background, the
 text between two specified text locations.
 **/
public class TextHighlight implements Highlight
{
    public static class Settings extends HighlightSettings
    {
        public Settings()
        {
            color = Color.pink;
        }
    }

    protected DocumentView docView;
    protected TextLocation textLocation;
    protected TextLocation textLocation2;
    protected Settings settings;

    protected Rectangle bounds = new Rectangle();
    protected RectangleListImpl rectList = new RectangleListImpl();

    /**
     Creates a highlight for displaying, using a transparent colored
     background, the text between two specified text locations.

     @param view the view for which this highlight is created. Must not be null.
     @param start a valid text location denoting the start of the highlight.
     @param end a valid text location denoting the end of the highlight. Must
     not be located before start.
     **/
    public TextHighlight(
        DocumentView view, TextLocation start, TextLocation end,
        Settings settings)
    {
        docView = view;
        this.textLocation = start;
        this.textLocation2 = end;
        this.settings = settings;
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

    public TextLocation getTextLocation() {
        return textLocation;
    }

    public TextLocation getTextLocation2() {
        return textLocation2;
    }

    public Settings getSettings() {
        return settings;
    }

    @Override
    public boolean isAboveText() {
        return false;
    }

    @Override
    public Mark getMark() {
        return textLocation;
    }

    @Override
    public Mark getMark2() {
        return textLocation2;
    }

    @Override
    public Rectangle getBounds() {
        return bounds;
    }

    @Override
    public boolean contains(int x, int y)
    {
        int size = rectList.size;
        if(size <= 0) {
            return false;
        }

        Rectangle[] list = rectList.list;
        for(int i=0; i < size; ++i)
        {
            final Rectangle rectangle = list[i];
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
     Called to recompute the rectangles of this highlight.
     **/
    @Override
    public Rectangle relayout()
    {
        TextNode node = textLocation.getTextNode(); // Never null.
        int offset = textLocation.getOffset();
        TextNode node2 = textLocation2.getTextNode(); // Never null.
        int offset2 = textLocation2.getOffset();

        // An equal start and end has no text to cover, so it is shown as a caret-like line instead
        // of an empty list. If the height is 0, rectList is left empty.
        if(node == node2 && offset == offset2)
        {
            // Empty range: shown as a 1-pixel wide line at the text location.

            docView.modelToView(node, offset, bounds);
            rectList.removeAll();

            if(bounds.height > 0)
            {
                bounds.width = 1;
                rectList.appendRectangle(
                    bounds.x, bounds.y, bounds.width, bounds.height);
            }

            return bounds;
        }

        // rectList keeps these rectangles for contains and paint. Rectangles with zero width are
        // widened to 1 in place below, so they become visible and can be hit.
        docView.modelToView(node, offset, node2, offset2, rectList);

        int size = rectList.size;
        Rectangle[] list = rectList.list;
        Rectangle bounds = this.bounds;
        bounds.x = bounds.y = bounds.width = bounds.height = 0;

        for(int i=0; i < size; ++i)
        {
            final Rectangle rectangle = list[i];

            if(rectangle.height > 0)
            {
                // Make zero-width rectangles visible.

                if(rectangle.width <= 0) {
                    rectangle.width = 1;
                }

                AWTUtil.union(bounds, rectangle);
            }
        }

        return bounds;
    }

    // paint ---------------------------------------------------------------

    @Override
    public void paint(Graphics graphics)
    {
        int size = rectList.size;
        if(size <= 0) {
            return;
        }

        Rectangle clipBounds = graphics.getClipBounds();

        graphics.setColor(settings.color);

        Rectangle[] list = rectList.list;
        for(int i=0; i < size; ++i)
        {
            final Rectangle rectangle = list[i];

            // Only rectangles that intersect the clip are filled. A null clip means everything is
            // painted.
            if(clipBounds == null ||
               (rectangle.x < clipBounds.x + clipBounds.width &&
                rectangle.y < clipBounds.y + clipBounds.height &&
                rectangle.x + rectangle.width > clipBounds.x &&
                rectangle.y + rectangle.height > clipBounds.y))
            {
                graphics.fillRect(
                    rectangle.x, rectangle.y, rectangle.width, rectangle.height);
            }
        }
    }
}
