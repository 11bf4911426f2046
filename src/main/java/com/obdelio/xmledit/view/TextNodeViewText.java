package com.obdelio.xmledit.view;

import java.awt.Graphics;

/**
* 	Text part of a node view.
*
*	@see TextNodeViewText2
*/
public interface TextNodeViewText extends TextNodeViewPart
{
    /**
    * 	Map a point inside/near the <code>TextNodeViewText</code>
    *	to a text position inside the corresponding <code>TextNode</code>.
    *
    *	@param x x coordinate inside this node view frame.
    *	@param y y coordinate inside this node view frame.
    *
    *	@return Text position.
    */
    int gadgetToModel(int x, int y);

    /**
    * 	Map a text position to a gadget location (i.e. a rectangular area
    * 	where a portion of the <code>TextNode</code> is displayed).
    *
    *	@param highlightRects The list receiving the rectangles.
    */
    int modelToGadget(int offset, int length, RectangleList highlightRects);

    /**
    * 	Paint just the text part of this <code>TextNodeViewText</code>.
    */
    void paintText(Graphics g);
}
