package com.obdelio.xmledit.view;

import com.obdelio.xmledit.edit.Mark;

import java.awt.Graphics;
import java.awt.Rectangle;

/// An interface implemented by all highlighting functions.
///
public interface Highlight {
    /**
     * Returns the view in which this highlight is drawn.
     */
    public DocumentView getDocumentView();

    /// Tells whether or not the highlighted text is to be drawn when
    /// the document is printed.
    ///
    public boolean isPrintable();

    /// Tells whether or not the highlighted text is to be drawn in-between
    /// or above the text.
    ///
    /// <p>Setting this property to true tells that this highlight
    /// should be drawn last, thus after all gadgets.
    ///
    public boolean isAboveText();

    /**
     * Returns the first mark delimiting the highlighted range.
     */
    public Mark getMark();

    /**
     * Returns the second mark delimiting the highlighted range.
     */
    public Mark getMark2();

    public Rectangle getBounds();

    public boolean contains(int x, int y);

    /**
     * Recomputes the geometry after a layout change and returns the new bounds.
     */
    public Rectangle relayout();

    public void paint(Graphics g);

    public void dispose();
}
