package com.obdelio.xmledit.view;

import com.obdelio.xmledit.edit.Mark;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
   Used by {@link DocumentView DocumentView} to manage the advanced
   edition marks displayed on the document.
*/
public interface Highlight
{
    /**
     * Returns the document view on which this highlight is drawn.
     */
    DocumentView getDocumentView();

    /**
       Returns <tt>true</tt> if this highlight is displayed above the
       text in which it occurs.
    */
    boolean isAboveText();

    Mark getMark();

    Mark getMark2();

    Rectangle getBounds();

    boolean contains(int x, int y);

    /**
     * Recomputes the highlight's geometry and returns its new bounds.
     */
    Rectangle relayout();

    void paint(Graphics g);

    void dispose();
}
