/*
 * Maps between caret offsets in a text node and x positions inside a styled paragraph fragment
 * that shows the slice rangeOffset..rangeOffset+rangeLength of that node. paint only fills the
 * background, while gadgetToModel and modelToGadget measure characters with the style's font
 * metrics. Both methods first clip the slice to the node's current text length, so a slice that
 * has become stale after an edit still yields offsets and rectangles within the text.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.gadget.PaintUtil;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.RectangleList;
import com.obdelio.xmledit.view.TextNodeViewText;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

public abstract class TextNodeViewTextBase extends ParagraphText
    implements TextNodeViewText {

    public TextNodeViewTextBase(Style style, TextNode text) {
	super(style, text);
    }

    // Only paints the background.
    public void paint(Graphics g) {
	if (style.backgroundColor != null) {
	    g.setColor(style.backgroundColor);
	    g.fillRect(0, 0, width, height);
	}
    }

    // View.modelToGadget/gadgetToModel
    //------------------------------------------------------------------------

    // If the point is located before/after the middle of some character,
    // position the caret before/after that character.

    public int gadgetToModel(int gadgetX, int gadgetY) {
	char[] textChars = text.getTextChars();
	int textLength = text.getTextLength();

	int offset = rangeOffset;
	int length = rangeLength;

	// A slice starting at or past the end of the text puts the caret at the very end.
	if (offset >= textLength) {
	    return textLength;
	}

	if ((offset + length) > textLength) {
	    length = textLength - offset;
	}

	Font font = style.font;
	FontMetrics fm = getFontMetrics(font);

	// Binary search of the character containing gadgetX.
	while (length > 1) {
	    int halfLength = length / 2;
	    int width = PaintUtil.charsWidth(fm, textChars, offset, halfLength);

	    if (gadgetX < width) {
		length = halfLength;
	    } else {
		gadgetX -= width;
		offset += halfLength;
		length -= halfLength;
	    }
	}

	char ch = textChars[offset];
	int width = PaintUtil.charWidth(fm, ch);
	int w = width / 2;

	// Continuing the example, the last character is 10 wide, so w is 5 and 7 >= 5 moves the caret
	// after it. A zero-width character never advances the offset.
	if ((w > 0) && (gadgetX >= w)) {
	    ++offset;
	}

	return offset;
    }

    /**
     * Returns how many rectangles were appended to g, which is 0 or 1.
     */
    public int modelToGadget(int offset, int length, RectangleList g) {
	char[] textChars = text.getTextChars();
	int textLength = text.getTextLength();

	int rangeOffset = this.rangeOffset;
	int rangeLength = this.rangeLength;

        if (rangeOffset > textLength) {
	    return 0;
	}

	if ((rangeOffset + rangeLength) > textLength) {
	    rangeLength = textLength - rangeOffset;
	}

	Font font = style.font;
	FontMetrics fm = getFontMetrics(font);

	int y = 0;
	// Line height is the font height scaled by lineHeight and rounded, so 14 * 1.2 = 16.8 becomes
	// 17.
	int height = (int)(0.5 + fm.getHeight()*style.lineHeight);

	if (rangeLength == 0) {
	    // An empty rectangle is returned for the caret.

	    if (offset == rangeOffset) {
		g.appendRectangle(0, y, 0, height);
		return 1;
	    } else {
		return 0;
	    }
	}

	// The requested range is clipped to this slice; a range lying wholly before or after it
	// produces no rectangle.
	if (offset < rangeOffset) {
	    length -= (rangeOffset - offset);
	    if (length < 0) {
		return 0;
	    }

	    offset = rangeOffset;
	}

	int rangeMax = rangeOffset + rangeLength; 

	if (offset + length > rangeMax) {
	    length = rangeMax - offset;
	    if (length < 0) {
		return 0;
	    }
	}

	int x1;
	int x2;
	// A caret at the end of the slice is drawn here only when the slice also ends the whole text.
	// Otherwise the next fragment is left to report it, so the position is not reported twice.
	// rangeLength is known to be positive here, so rangeMax - 1 is a valid index.
	if (offset == rangeMax) {
	    // Must return a zero-width rectangle.

	    if (offset != textLength) {
		return 0;
	    }

	    if (textChars[rangeMax - 1] == '\n') {
		// X coordinate of the empty rectangle is that of the end
		// of the return icon.

		x1 = PaintUtil.charsWidth(fm, textChars, rangeOffset, 
					  rangeLength - 1) + 
		    Icon.list[0].width;
	    } else {
		x1 = PaintUtil.charsWidth(fm, textChars, rangeOffset, 
					  rangeLength);
	    }
	    x2 = 0;
	} else {
	    x1 = PaintUtil.charsWidth(fm, textChars, rangeOffset, 
				      offset - rangeOffset);
	    // The last character of the slice is measured separately. A trailing newline adds the
	    // return icon's width, and a trailing space, tab or carriage return adds its own width,
	    // only when the slice ends the text.
	    if ((offset + length) == rangeMax) {
		// The width of a trailing white-space character is only
		// counted at the end of the text.

		x2 = PaintUtil.charsWidth(fm, textChars, offset, length - 1);
		switch (textChars[rangeMax - 1]) {
		case '\n':
		    if (rangeMax == textLength) {
			x2 += Icon.list[0].width;
		    }
		    break;

		case '\t':
		case '\r':
		case ' ':
		    if (rangeMax == textLength) {
			x2 += PaintUtil.charWidth(fm, 
						  textChars[rangeMax - 1]);
		    }
		    break;

		default:
		    x2 += PaintUtil.charWidth(fm, textChars[rangeMax - 1]);
		    break;
		}
	    } else {
		x2 = PaintUtil.charsWidth(fm, textChars, offset, length);
	    }
	}

	g.appendRectangle(x1, y, x2, height);
	return 1;
    }
}
