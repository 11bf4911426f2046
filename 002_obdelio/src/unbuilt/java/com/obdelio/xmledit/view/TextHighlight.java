/*
 * Paints a filled highlight over the text between two text locations in a DocumentView. relayout
 * asks the view for the rectangles covering the range, caches them in a reusable RectangleListImpl
 * and gathers their union in bounds. paint and contains work only from those cached rectangles.
 * relayout must therefore run before paint or contains give any result, and again whenever the
 * text or its layout changes, because the rectangle list starts empty.
 */
package com.obdelio.xmledit.view;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xml.doc.TextNode;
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
            color = Color.pink;
        }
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

    /**
     * Points are tested against each cached rectangle rather than against bounds, so a point
     * inside bounds but between the rectangles is not a hit. Right and bottom edges are exclusive.
     */
    public boolean contains(int x, int y)
    {
        int size = rectList.size;

        if (size <= 0) {
            return false;
        }

        Rectangle[] list = rectList.list;

        for (int i = 0; i < size; ++i) {
            Rectangle r = list[i];
            if (x >= r.x && x < r.x + r.width &&
                y >= r.y && y < r.y + r.height) {

                return true;
            }
        }

        return false;
    }

    public Rectangle relayout()
    {
        TextNode text1 = textLocation.getTextNode();
        int offset1 = textLocation.getOffset();
        TextNode text2 = textLocation2.getTextNode();
        int offset2 = textLocation2.getOffset();

        // A collapsed range, meaning the same node and the same offset, is mapped as a single
        // caret-sized rectangle instead of as a range.
        if (text1 == text2 && offset1 == offset2) {

            docView.modelToView(text1, offset1, bounds);
            rectList.removeAll();
 
            // With zero height, the rectangle list is left empty.
            if (bounds.height > 0) {
                // Need at least a little width.
                bounds.width = 1;

                rectList.appendRectangle(bounds.x, bounds.y,
                                         bounds.width, bounds.height);
            }

        } else {
            // For a real range the view supplies the covering rectangles in rectList, and bounds
            // is rebuilt below from them.
            docView.modelToView(text1, offset1, text2, offset2, rectList);

            int size = rectList.size;
            Rectangle[] list = rectList.list;

            // bounds is reset before the union so a previous layout does not leak in. Zero-height
            // rectangles are left out of it, and zero-width ones are widened in place to 1 pixel
            // so they stay visible when filled.
            bounds.x = bounds.y = bounds.width = bounds.height = 0;

            for (int i = 0; i < size; ++i) {
                Rectangle r = list[i];
                if (r.height > 0) {
                    if (r.width <= 0) {
                        // Need at least a little width.
                        r.width = 1;
                    }
                
                    AWTUtil.union(bounds, r);
                }
            }
        }

        // The same bounds object is returned on every call and is overwritten by the next
        // relayout, so a caller that keeps it must copy it.
        return bounds;
    }

    public void paint(Graphics g)
    {
        int size = rectList.size;

        if (size <= 0) {
            return;
        }

        // A null clip means nothing is clipped, so every rectangle is filled. Otherwise only
        // rectangles that intersect the clip are painted.
        Rectangle clip = g.getClipBounds();
        g.setColor(settings.color);

        Rectangle[] list = rectList.list;

        for (int i = 0; i < size; ++i) {
            Rectangle r = list[i];

            // Skip rectangles lying outside the clip area.

            if (clip == null ||
                (r.x < clip.x+clip.width &&
                 r.y < clip.y+clip.height &&
                 r.x+r.width > clip.x &&
                 r.y+r.height > clip.y)) {

                g.fillRect(r.x, r.y, r.width, r.height);
            }
        }
    }

    public void dispose()
    {
    }
    
    protected DocumentView docView;
    protected TextLocation textLocation;
    protected TextLocation textLocation2;
    protected Settings settings;
    
    protected Rectangle bounds;
    protected RectangleListImpl rectList;
    
    /**
     * settings.color is read at paint time, so the Settings object passed in decides the fill
     * colour for as long as it is held.
     */
    public TextHighlight(DocumentView docView,
                         TextLocation textLocation, TextLocation textLocation2,
                         Settings settings)
    {
        this.bounds = new Rectangle();
        this.rectList = new RectangleListImpl();

        this.docView = docView;
        this.textLocation = textLocation;
        this.textLocation2 = textLocation2;
        this.settings = settings;
    }
}
