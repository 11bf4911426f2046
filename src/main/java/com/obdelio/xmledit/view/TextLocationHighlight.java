package com.obdelio.xmledit.view;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.TextLocation;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 A highlight used to display, by a thin vertical line positioned at the left
 of a text location, the text location. The color of this line should be
 opaque.
 **/
public class TextLocationHighlight implements Highlight
{
    public static class Settings extends HighlightSettings
    {
        public Settings()
        {
            color = Color.black;
        }
    }

    protected DocumentView docView;
    protected TextLocation textLocation;
    protected Settings settings;

    protected Rectangle bounds;
    protected static int LINE_THICKNESS;

    /**
     Creates a highlight displaying a text location.

     @param view a view of the current document. Must not be null.
     @param textLocation a valid text location.
     **/
    public TextLocationHighlight(
        DocumentView view, TextLocation textLocation, Settings settings)
    {
        docView = view;
        this.textLocation = textLocation;
        this.settings = settings;

        bounds = new Rectangle();
        // This is a static field shared by all instances; it is set again by every constructor
        // with the same scaled value.
        LINE_THICKNESS = AWTUtil.px(1);
    }

    @Override
    public DocumentView getDocumentView() {
        return docView;
    }
    public TextLocation getTextLocation() {
        return textLocation;
    }

    public Settings getSettings() {
        return settings;
    }

    // isPrintable ---------------------------------------------------------

    @Override
    public boolean isPrintable() {
        return false;
    }

    @Override
    public boolean isAboveText() {
        return true;
    }

    @Override
    public Mark getMark() {
        return textLocation;
    }

    @Override
    public Mark getMark2() {
        return null;
    }

    @Override
    public Rectangle getBounds() {
        return bounds;
    }

    /**
     * Always false, so this highlight can never be hit by the pointer.
     */
    @Override
    public boolean contains(int x, int y) {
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
        // Fills bounds in place; a height of 0 means the location has no visible position, and
        // then neither the width is changed nor anything painted.
        docView.modelToView(
            textLocation.getTextNode(), textLocation.getOffset(), bounds);

        if(bounds.height > 0) {
            bounds.width = LINE_THICKNESS;
        }

        return bounds;
    }

    // paint ---------------------------------------------------------------

    @Override
    public void paint(Graphics graphics)
    {
        // Drawn only in Show Marks mode; there is no setting that overrides this.
        if(bounds.height > 0 && docView.isShowingMarks())
        {
            graphics.setColor(settings.color);
            graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }
}
