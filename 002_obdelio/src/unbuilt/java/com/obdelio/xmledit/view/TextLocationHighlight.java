/*
 * Shows a single text location in a DocumentView as a thin vertical bar. relayout maps the
 * location to a rectangle in bounds and narrows it to one pixel. paint draws a line down that
 * rectangle, but only when it has height and the view is showing marks. contains never reports a
 * hit.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.TextLocation;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public class TextLocationHighlight implements Highlight
{
    public static class Settings extends HighlightSettings
    {
        public Settings()
        {
            color = Color.black;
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

    public Settings getSettings()
    {
        return settings;
    }

    public boolean isAboveText()                           
    {
        return true;
    }

    public Mark getMark()
    {
        return textLocation;
    }

    /**
     * A single location has no second mark, so this is always null.
     */
    public Mark getMark2()
    {
        return null;
    }

    public Rectangle getBounds()
    {
        return bounds;
    }

    public boolean contains(int x, int y)
    {
        return false;
    }
    
    public Rectangle relayout()
    {
        docView.modelToView(textLocation.getTextNode(),
                            textLocation.getOffset(),
                            bounds);
        
        // A zero-height result means the location could not be placed. It keeps its width and is
        // never painted.
        if (bounds.height > 0) {
            bounds.width = 1;
        }
        
        return bounds;
    }

    public void paint(Graphics g)
    {
        if (bounds.height > 0 && docView.isShowingMarks()) {
            g.setColor(settings.color);
            // The line covers the rows from the top to the bottom inclusive, hence height minus 1.
            // For y 10 and height 14 it covers rows 10 to 23.
            g.drawLine(bounds.x, bounds.y,
                       bounds.x, bounds.y+bounds.height-1);
        }
    }

    public void dispose()
    {
    }
    
    protected DocumentView docView;
    protected TextLocation textLocation;
    protected Settings settings;
    
    protected Rectangle bounds;

    public TextLocationHighlight(DocumentView docView,
                                 TextLocation textLocation, Settings settings)
    {
        this.bounds = new Rectangle();

        this.docView = docView;
        this.textLocation = textLocation;
        this.settings = settings;
    }
}
