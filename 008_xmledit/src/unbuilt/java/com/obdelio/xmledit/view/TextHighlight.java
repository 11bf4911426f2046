/*
 * Highlights the text between two locations as a list of filled rectangles. relayout asks the
 * DocumentView for the rectangles and their enclosing bounds. It must run before paint, which
 * draws only what relayout last stored. getBounds returns the same internal Rectangle that
 * relayout overwrites.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.awtutil.AWTUtil;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.TextLocation;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public class TextHighlight implements Highlight
{
    public static class Settings extends HighlightSettings
    {
	public Settings()
	{
	    color = Color.gray;
	}
    }

    private DocumentView docView;
    private TextLocation textLocation;
    private TextLocation textLocation2;
    private Settings settings;

    public TextHighlight(DocumentView docView,
                         TextLocation textLocation,
                         TextLocation textLocation2, Settings settings)
    {
        this.docView = docView;
        this.textLocation = textLocation;
        this.textLocation2 = textLocation2;
        this.settings = settings;
    }

    public DocumentView getDocumentView()
    {
        return docView;
    }

    public TextLocation getTextLocation()
    {
        return textLocation;
    }

    public TextLocation getTextLocation2()
    {
        return textLocation2;
    }

    public Settings getSettings()
    {
        return settings;
    }

    public boolean isAboveText()
    {
        return false;
    }

    public Mark getMark()
    {
        return textLocation;
    }

    public Mark getMark2()
    {
        return textLocation2;
    }

    public Rectangle getBounds()
    {
        return bounds;
    }

    public Rectangle relayout()
    {
        TextNode node1 = textLocation.getTextNode();
        int offset1 = textLocation.getOffset();
        TextNode node2 = textLocation2.getTextNode();
        int offset2 = textLocation2.getOffset();

	// Equal locations give a bar one pixel wide at that position, or no rectangle at all when the
	// position has no height.
	if (node1 == node2 && offset1 == offset2) {
            docView.modelToView(node1, offset1, bounds);
            rectList.removeAll();

            if (bounds.height > 0) {
                bounds.width = 1;

                // See paint().
                rectList.appendRectangle(bounds.x, bounds.y,
                                         bounds.width, bounds.height);
            }
	} else {
            // The view writes into rectList, reusing its Rectangle objects.
            docView.modelToView(node1, offset1, node2, offset2, rectList);

            int count = rectList.size;
            Rectangle[] list = rectList.list;

	    // bounds is rebuilt with AWTUtil.union over each rectangle of positive height. Widening
	    // zero-width entries in place also makes paint draw them as one-pixel strips.
	    bounds.x = bounds.y = bounds.width = bounds.height = 0;

	    // Rectangles without height are skipped.
	    for (int i = 0; i < count; ++i) {
		Rectangle r = list[i];
		if (r.height > 0) {
		    if (r.width <= 0) {
			// Give empty rectangles a minimal width.
			r.width = 1;
		    }

		    AWTUtil.union(bounds, r);
		}
	    }
        }

        return bounds;
    }

    public void paint(Graphics g)
    {
        int n = rectList.size;
        if (n <= 0) {
            return;
        }

        // Only rectangles that intersect the clip are filled; a null clip means every rectangle is
        // drawn.
        Rectangle clip = g.getClipBounds();

        g.setColor(settings.color);

        Rectangle[] list = rectList.list;
        for (int i = 0; i < n; ++i) {
            Rectangle r = list[i];

            if (clip == null ||
                (r.x < clip.x + clip.width  &&
                 r.y < clip.y + clip.height &&
                 r.x + r.width > clip.x &&
                 r.y + r.height > clip.y)) {
                g.fillRect(r.x, r.y, r.width, r.height);
            }
        }
    }

    public void dispose()
    {
    }

    // Privates.

    private Rectangle bounds = new Rectangle();
    private RectangleListImpl rectList = new RectangleListImpl();
}
