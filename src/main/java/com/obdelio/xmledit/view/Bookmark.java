/*
 * Marks a text location with a vertical bar capped by a triangle at the top, or at the bottom when
 * the subclass flag is set. relayout() takes the location's on-screen rectangle from the document
 * view and widens it around the bar. paint() draws within those bounds and uses the height saved
 * by the last relayout.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.edit.TextLocation;

import java.awt.Graphics;
import java.awt.Rectangle;

public class Bookmark extends TextLocationHighlight
{
    protected final boolean triangleAtBottom;

    public Bookmark(DocumentView docView, 
		    TextLocation textLocation, 
		    Settings settings)
    {
	this(docView, textLocation, settings, false);
    }

    protected Bookmark(DocumentView docView, 
		       TextLocation textLocation, 
		       Settings settings, 
		       boolean triangleAtBottom)
    {
	super(docView, textLocation, settings);
	this.triangleAtBottom = triangleAtBottom;
    }

    public Rectangle relayout()
    {
	docView.modelToView(textLocation.getTextNode(), textLocation.getOffset(), bounds);

	// A zero height is left as is, and paint then draws nothing. For a height of 16, w = 4: x
	// moves 4 pixels left and the width becomes 8 + LINE_THICKNESS.
	if (bounds.height > 0) {
	    int w = bounds.height/4;
	    bounds.x -= w;
	    bounds.width = 2*w + LINE_THICKNESS;
	}

	return bounds;
    }

    public void paint(Graphics g) 
    {
	final int h = bounds.height;
	if (h > 0 && docView.isShowingMarks()) {
	    // dw matches the w used in relayout, so x lands back on the caret position.
	    int dw = h/4;
	    int x = bounds.x + dw;
	    int y = bounds.y; 

	    g.setColor(settings.color);
	    g.fillRect(x, y, LINE_THICKNESS, h);

	    int yx;
	    
	    if (triangleAtBottom) {
		yx = y + h-1;

		// Each row is one pixel narrower on each side. For h = 16 there are four rows, from 4 down
		// to 1 pixel beyond the bar on each side, stacked upward from the bottom edge.
		for (; dw > 0; dw--) {
		    g.drawLine(x - dw, yx, x + LINE_THICKNESS-1 + dw, yx);
		    --yx;
		}
	    } else {
		// The same four-row triangle, stacked downward from the top edge.
		for (; dw > 0; dw--) {
		    g.drawLine(x - dw, y, x + LINE_THICKNESS-1 + dw, y);
		    ++y;
		}
	    }
	}
    }
}
