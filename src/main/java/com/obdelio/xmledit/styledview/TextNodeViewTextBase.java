/*
 * Lays out one slice of a text node's characters, rangeOffset up to rangeOffset + rangeLength, as
 * a paragraph line and maps between x positions and character offsets in it, measuring widths with
 * the style's font through PaintUtil. gadgetToModel turns a pointer x into an offset and
 * modelToGadget turns an offset range into at most one highlight rectangle; both first clip the
 * slice to the node's text length.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.gadget.PaintUtil;
import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.RectangleList;
import com.obdelio.xmledit.view.TextNodeViewText;

import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * @exclude
 * Layout of text content as a paragraph of StyledGadgetText.
 */
public abstract class TextNodeViewTextBase extends ParagraphText implements TextNodeViewText
{
    public TextNodeViewTextBase(Style style, TextNode textNode)
    {
	super(style, textNode);
    }

    /**
     * Fills the background only when a color is set and no background paint is; this method draws
     * no text.
     */
    @Override
    public void paint(Graphics g)
    {
	if ((style.backgroundColor != null) && (style.backgroundPaint == null)) {
	    g.setColor(style.backgroundColor);
	    g.fillRect(0, 0, width, height);
	}
    }

    /**
     * Binary search over the slice: the width of the first half decides whether x lies in it;
     * otherwise that width is subtracted and the search moves to the second half. The last
     * character rounds to its nearer edge. With four 10px characters from offset 0 and x = 27, the
     * search ends on offset 2 with x = 7, and 7 >= 5 returns 3.
     */
    @Override
    public int gadgetToModel(int x, int y)
    {
	char[] chars = text.getTextChars();
	int contentEnd = text.getTextLength();
	int length = rangeLength;
	int offset = rangeOffset;

	if (offset >= contentEnd) {
	    return contentEnd;
	} else if (offset + length > contentEnd) {
	    length = contentEnd - offset;
	}

	FontMetrics fm = getFontMetrics(style.fontSpec.font);

	// Binary search.
	while (length > 1) {
	    int len = length/2;
	    int delta = PaintUtil.charsWidth(fm, chars, offset, len);
	    if (x < delta) {
		length = len;
	    } else {
		x -= delta;
		offset += len;
		length -= len;
	    }
	}

	// A zero-width character has middle 0 and always returns its own offset.
	int middle = PaintUtil.charWidth(fm, chars[offset])/2;

	return ((middle > 0) && (x >= middle)) ? (offset + 1) : offset;
    }
    
    /**
     * Appends one rectangle for the part of offset..offset+length lying in this slice and returns
     * how many it appended, 1 or 0. The height is the font height times style.lineHeight, rounded.
     */
    @Override
    public int modelToGadget(int offset, int length, RectangleList rectList)
    {
	char[] chars = text.getTextChars();
	int contentEnd = text.getTextLength();
	int rangeEnd;
	int hiliteStart;
	int hiliteWidth;

	if (this.rangeOffset > contentEnd) {
	    return 0;
	} else {
	    // Can be a bit too long when
	    // this.rangeOffset+this.rangeLength == contentEnd+1, i.e.
	    // when this.rangeLength includes the trailing LF.
	    rangeEnd = this.rangeOffset+this.rangeLength;
	}
	
	if (rangeEnd > contentEnd) {
	    rangeEnd = contentEnd;
	}

	FontMetrics fm = getFontMetrics(style.fontSpec.font);
	int height = (int) (0.5 + fm.getHeight()*style.lineHeight);
	    
	// The range covered by ParagraphText contains no visible characters.
	if (rangeEnd == this.rangeOffset) {
	    if (offset == this.rangeOffset) {
		rectList.appendRectangle(0, 0, 0, height);
		return 1;
	    } else {
		return 0;
	    }
	}
	
	// Clip the requested range to the slice; a range wholly before or after it yields nothing.
	if (offset < this.rangeOffset) {
	    length -= this.rangeOffset-offset;
	    if (length < 0) {
		return 0;
	    }
	    offset = this.rangeOffset;
	}

	if (offset+length > rangeEnd) {
	    length = rangeEnd-offset;
	    if (length < 0) {
		return 0;
	    }
	}

	if (offset == rangeEnd) {
	    // Two choices for the same offset.
	    if (offset != contentEnd) {
		return 0;
	    } else {
		// Caret at the very end of the text node.
		if (chars[rangeEnd-1] == '\n') {
		    hiliteStart = PaintUtil.charsWidth(fm, chars, 
			this.rangeOffset, rangeEnd-this.rangeOffset-1) +
			getLineBreakIconWidth();
		} else {
		    hiliteStart = PaintUtil.charsWidth(fm, chars, 
			this.rangeOffset, rangeEnd-this.rangeOffset);
		}
		hiliteWidth = 0;
	    }
	} else {
	    hiliteStart = PaintUtil.charsWidth(fm, chars, rangeOffset, 
		offset-rangeOffset);
	    // When the selection reaches the end of the slice, the last character is measured on its
	    // own: a trailing space, tab or CR adds width only at the end of the node's text, a
	    // trailing LF counts as the line-break icon only there, and any other character adds its
	    // usual width.
	    if (offset+length == rangeEnd) {
		hiliteWidth = PaintUtil.charsWidth(fm, chars, offset, 
		    length-1);
		switch (chars[rangeEnd-1]) {
		case ' ':
		case '\t':
		case '\r':
		    if (rangeEnd == contentEnd) {
			hiliteWidth += 
			    PaintUtil.charWidth(fm, chars[rangeEnd-1]);
		    }
		    break;
		case '\n':
		    if (rangeEnd == contentEnd) {
			hiliteWidth += getLineBreakIconWidth();
		    }
		    break;
		default:
		    hiliteWidth += PaintUtil.charWidth(fm, chars[rangeEnd-1]);
		    break;
		}
	    } else {
		hiliteWidth = PaintUtil.charsWidth(fm, chars, 
		    offset, length);
	    }
	}

	rectList.appendRectangle(hiliteStart, 0, hiliteWidth, height);
	    
	return 1;
    }
}
