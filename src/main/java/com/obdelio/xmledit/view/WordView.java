package com.obdelio.xmledit.view;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Shows a text node as word-wrapped lines. lineLayout holds one pair per line, (start offset,
 * width in pixels), so every method walks it in steps of two.
 */
public final class WordView extends Gadget
    implements TextNodeView, TextNodeViewText
{
    /**
     * This is static, so it applies to every WordView. Lines already laid out keep their breaks
     * until their next relayout.
     */
    public static void setWrapLongWords(boolean on) { wrapLongWords = on; }
    public static boolean getWrapLongWords() { return wrapLongWords; }

    public WordView(TextNode text, TreeViewSettings settings) {
	this.text = text;
	this.settings = settings;

	// There are no lines until the first layout. Every reader of lineLayout treats zero lines as a
	// special case.
	this.lineLayout = new int[0];
    }

    /*
     * Gadget
     */

    public Node getModel() { return text; }

    public void getGadgets(GadgetList list, int listenerIndex) {
	list.appendGadget(this);
    }

    public void detachingFromModel(Document doc, int listenerIndex) { }

    public TextNode getTextNode() { return text; }

    public void getTextGadgets(GadgetList list, int listenerIndex) {
	list.appendGadget(this);
    }

    public boolean acceptsControlChar(char ch) { return false; }

    /*
     * TextNodeView
     */

    public NodeView getView() { return this; }

    public TextNodeView getTextNodeView() { return this; }

    /**
     * rangeStart 0 keeps no earlier line, so this always lays out the whole text.
     */
    public void layout(int width, int height, boolean force) {
	relayoutLines(width, 0);	
    }

    /**
     * Relayouts this and returns the number of lines layed out
     * starting with line 0 that have been kept unchanged.
     */
    private int relayoutLines(int allowedWidth, int rangeStart)
    {
	// The inset is the margin, then a one-pixel border, then the padding. paint draws that border
	// just inside the margin.
	final int xInset = settings.textNodeHMargin + 1 + 
	    settings.textNodeHPadding;
	final int yInset = settings.textNodeVMargin + 1 + 
	    settings.textNodeVPadding;

	// Each line is represented by two integers: offset of
	// first char and width in pixels

	int[] newLineLayout = new int[10];
	int newLineLayoutLen = 0;

	int lineOffset;
	if (lineLayout.length <= 2) {
	    lineOffset = 0;

	} else {

	    int i = 2;
	    // A line is kept when the next line starts at or before rangeStart. Example: with starts
	    // 0, 12 and 25 and rangeStart 14, line 0 is kept and layout restarts at 12.
	    while (i != lineLayout.length && lineLayout[i] <= rangeStart) {
		newLineLayout = addLineLayout(newLineLayout,
		    newLineLayoutLen, lineLayout[i - 2], lineLayout[i - 1]);
		newLineLayoutLen += 2;
		i += 2;
	    }
	    lineOffset = lineLayout[i - 2];
	}	
	// From here on rangeStart is the number of kept lines. refreshFrom uses it to repaint only
	// below them.
	rangeStart = newLineLayoutLen / 2;

	char[] chars = text.getTextChars();
	int length = text.getTextLength();
	FontMetrics metrics = getFontMetrics(settings.textFont);

	// A non-positive allowed width means no wrapping. Example: an allowed width of 200 with xInset
	// 4 leaves 192 pixels. The clamp to 1 keeps very narrow widths from going negative.
	int maxLineWidth = (allowedWidth > 0) ?
	    (allowedWidth - xInset - xInset) : Integer.MAX_VALUE;
	if (maxLineWidth <= 0) {
	    maxLineWidth = 1;
	}

	int textBlockWidth;

	int lineWidth = 0;
	int wordOffset = -1;
	int wordWidth = 0;
	for (int i = lineOffset; i < length; i += 1) {
	    char c = chars[i];

	    int cw = PaintUtil.charWidth(metrics, c);

	    switch (c) {
	    case ' ':
	    case '\t':
	    case '\n':
	    case '\r':
		if (wordOffset >= 0) {
		    wordOffset = -1;
		    lineWidth += wordWidth;
		    wordWidth = 0;
		}

		// A breaking blank belongs to the line it ends, but its width is not counted. The
		// lineWidth > 0 test keeps a leading blank from producing an empty line.
		if (lineWidth + cw > maxLineWidth && lineWidth > 0) {
		    newLineLayout = addLineLayout(newLineLayout, 
					  newLineLayoutLen, lineOffset, lineWidth);
		    newLineLayoutLen += 2;

		    lineOffset = i + 1;
		    lineWidth = 0;

		} else {
		    lineWidth += cw;
		}
		break;

	    default:
		if (wordOffset < 0) {
		    wordOffset = i;
		}

		wordWidth += cw;
		// Without wrapLongWords, a word wider than the line is kept whole on a line of its own and
		// overflows the right edge.
		if (lineWidth + wordWidth > maxLineWidth) {

		    if (lineWidth > 0) {
			// Finish current line before starting new word.
			newLineLayout = addLineLayout(newLineLayout, 
					      newLineLayoutLen, lineOffset, lineWidth);
			newLineLayoutLen += 2;

			lineOffset = wordOffset;
			lineWidth = 0;

		    } else if (wrapLongWords) {
			// Wrap in the middle of new word.

			if (wordOffset == i) {
			    // Forget last wordWidth and append character
			    // to first line.
			    lineWidth += cw;
			    
			    // A single character wider than the whole line is closed into a line by itself.
			    wordOffset = -1;
			    wordWidth = 0;
			    
			    newLineLayout = addLineLayout(newLineLayout, 
                                newLineLayoutLen, lineOffset, lineWidth);
			    newLineLayoutLen += 2;

			    lineOffset = i + 1;
			    lineWidth = 0;

			} else {
			    // End current line at end of last character.
			    lineWidth += wordWidth - cw;

			    // Start new line with last character.
			    wordOffset = i;
			    // The last character starts the next line and becomes the whole current word, so
			    // the same test applies to the characters that follow.
			    wordWidth = cw;

			    newLineLayout = addLineLayout(newLineLayout, 
					  newLineLayoutLen, lineOffset, lineWidth);
			    newLineLayoutLen += 2;

			    lineOffset = wordOffset;
			    lineWidth = 0;
			}
		    }
		}
		break;
	    }
	}

	// Flushes the final line. Empty text yields no pairs, yet the height below still counts one
	// line.
	if (lineWidth + wordWidth > 0) {
	    lineWidth += wordWidth;
	    newLineLayout = addLineLayout(
		newLineLayout, newLineLayoutLen, lineOffset, lineWidth);
	    newLineLayoutLen += 2;
	}

	lineLayout = new int[newLineLayoutLen];
	System.arraycopy(newLineLayout, 0, lineLayout, 0, newLineLayoutLen);
	
	textBlockWidth = 0;
	for (int i = 1; i < newLineLayoutLen; i += 2) {
	    if (newLineLayout[i] > textBlockWidth) {
		textBlockWidth = newLineLayout[i];
	    }
	}

	// This box is the widest line plus the inset on both sides.
	width = xInset + textBlockWidth + xInset;

	// Example: with yInset 3, ascent 10, descent 3 and line height 15, three lines give 3+10+3+3 +
	// 2*15 = 49.
	height = yInset + metrics.getAscent() + 
	         metrics.getDescent() + yInset;

	int nbLines = newLineLayoutLen / 2;
	if (nbLines > 1) {
	    height += (nbLines - 1) * metrics.getHeight();
	}

	// The box is never narrower than the allowed width, so the border spans all of the available
	// width.
	if (allowedWidth > 0 && width < allowedWidth) {
	    width = allowedWidth;
	}

	return rangeStart;
    }

    private static final int[] addLineLayout(int[] a, int len, 
	    int offset, int width)
    {
	if (len + 2 > a.length) {
	    // The array grows by doubling. Callers must keep the returned array, because the one
	    // passed in may be replaced.
	    int[] tmp = new int[Math.max(len + 2, 2 * a.length)];
	    System.arraycopy(a, 0, tmp, 0, len);
	    a = tmp;
	}

	a[len] = offset;
	a[len + 1] = width;
	return a;
    }

    public void paint(Graphics g)
    {
	// Paint background.

	Color bg = text.isReadOnly() ? settings.readOnlyColor : null;
	if (bg != null) {
	    g.setColor(bg);
	    g.fillRect(0, 0, width, height);
	}

	// Paint border.

	if (settings.textBorderColor != null) {
	    g.setColor(settings.textBorderColor);

	    int x = settings.textNodeHMargin;
	    int y = settings.textNodeVMargin;

	    // drawRect covers one pixel more than its width and height, hence the -1 that keeps the
	    // border inside the margin.
	    g.drawRect(x, y, width - x - x - 1, height - y - y - 1);
	}
    }

    public void paintText(Graphics g)
    {
	int nbLines = lineLayout.length / 2;
	if (nbLines == 0) {
	    return;
	}

	final int xInset = settings.textNodeHMargin + 1 + 
	    settings.textNodeHPadding;
	final int yInset = settings.textNodeVMargin + 1 + 
	    settings.textNodeVPadding;

	char[] chars = text.getTextChars();
	int length = text.getTextLength();

	PaintUtil.configureTextRendering(g);
	g.setColor(settings.textColor);
	g.setFont(settings.textFont);

	FontMetrics fontMetrics = g.getFontMetrics(settings.textFont);
	// Compute the height of a single line of text.
	int lineHeight = fontMetrics.getHeight();

	Rectangle clip = g.getClipBounds();

	// Maps the clip edges to line numbers so only visible lines are drawn. Example: clip.y 40,
	// yInset 3, leading 2 and line height 15 give (40-3+2)/15 = 2.
	int line1 = clip.y - yInset + fontMetrics.getLeading();
	line1 /= lineHeight;
	if (line1 < 0) {
	    line1 = 0;
	} else if (line1 >= nbLines) {
	    line1 = nbLines - 1;
	}

	int line2 = clip.y + clip.height - 1 - yInset + fontMetrics.getLeading();
	line2 /= lineHeight;
	if (line2 < 0) {
	    line2 = 0;
	} else if (line2 >= nbLines) {
	    line2 = nbLines - 1;
	}

	int y = yInset + fontMetrics.getAscent() + line1 * lineHeight;
	for (int i = line1; i <= line2; ++i) {
	    int offset = lineLayout[2 * i];
	    int end;

	    // The same end-of-line rule appears in gadgetToModel and modelToGadget. All three must
	    // agree so that hit testing and selection match what is drawn.
	    if (i < nbLines - 1) {
		// End offset of the line = start offset of next line.
		end = lineLayout[2 * (i + 1)];

		if (wrapLongWords && !XMLText.isXMLSpace(chars[end - 1])) {
		    // Don't paint the space character breaking
		    // the lines since it may appear beyond the 
		    // right margin.

		} else {
		    // Don't paint neither spaces between words. I think
		    // this can only happen around tabs.
		    end -= 1;
		}

	    } else {
		// Last line.
		end = length;
	    }

	    PaintUtil.drawChars(g, fontMetrics, chars, offset, end - offset,
				    xInset, y);

	    // Position at next line.
	    y += lineHeight;
	}
    }

    public int gadgetToModel(int x, int y) {
	int nbLines = lineLayout.length / 2;
	if (nbLines == 0) {
	    return 0;
	}

	final int xInset = settings.textNodeHMargin + 1 + 
	    settings.textNodeHPadding;
	final int yInset = settings.textNodeVMargin + 1 + 
	    settings.textNodeVPadding;

	FontMetrics fontMetrics = getFontMetrics(settings.textFont);
	int lineHeight = fontMetrics.getHeight();

	// Points above or below the text are clamped to the first or last line.
	int line = (y - yInset + fontMetrics.getLeading()) / lineHeight;
	if (line < 0) {
	    line = 0;
	} else if (line >= nbLines) {
	    line = nbLines - 1;
	}

	x -= xInset;

	char[] chars = text.getTextChars();
	int length = text.getTextLength();

	int start = lineLayout[2 * line];
	int end;
	if (line < nbLines - 1) {
	    end = lineLayout[2 * (line + 1)];

	    if (wrapLongWords && !XMLText.isXMLSpace(chars[end - 1])) {
		    // Don't paint the space character breaking
		    // the lines since it may appear beyond the 
		    // right margin.

	    } else {
		// Don't paint neither spaces between words. I think
		// this can only happen around tabs.
		end -= 1;
	    }

	} else {
	    // Last line.
	    end = length;
	}

	// Using a binary search algorithm

	int offset = start;
	int len = end - start;

	// Binary search over prefix widths. Each step measures the first half of the remaining
	// characters and moves x past it when the point lies beyond, ending on the character under x.
	while (len > 1) {
	    int partialLen = len / 2;
	    int partialWidth = PaintUtil.charsWidth(fontMetrics, 
                chars, offset, partialLen);

	    if (x < partialWidth) {
		len = partialLen;
	    } else {
		x -= partialWidth;
		offset += partialLen;
		len -= partialLen;
	    }
	}

	int width = PaintUtil.charWidth(fontMetrics, chars[offset]);
	// A point past the middle of that character puts the caret after it.
	if (x >= width / 2) {
	    offset += 1;
	}

	return offset;
    }

    public int modelToGadget(int offset, int length, RectangleList list) {
	final int xInset = settings.textNodeHMargin + 1 + 
	    settings.textNodeHPadding;
	final int yInset = settings.textNodeVMargin + 1 + 
	    settings.textNodeVPadding;

	FontMetrics fontMetrics = getFontMetrics(settings.textFont);
	int lineHeight = fontMetrics.getHeight();
	int rectangleHeight = fontMetrics.getAscent() + 
	    fontMetrics.getDescent();

	int nbLines = lineLayout.length / 2;
	// With no lines yet, a single zero-width caret is returned at the text origin.
	if (nbLines == 0) {
	    // Quick approximation...
	    list.appendRectangle(
		xInset, yInset, 0, rectangleHeight);
	    return 1;
	}

	int line = 0;

	char[] chars = text.getTextChars();
	int length_ = text.getTextLength();

	// Offsets and lengths outside the text are clamped rather than rejected.
	if (offset < 0) {
	    offset = 0;
	} else if (offset > length_) {
	    offset = length_;
	}
	if (length < 0) {
	    length = 0;
	} else if (offset + length > length_) {
	    length = length_ - offset;
	}
    
	// Locate first line containing caret.

	while (line < nbLines) {
	    int end;

	    if (line < nbLines - 1) {
		end = lineLayout[2 * (line + 1)];

		if (wrapLongWords && !XMLText.isXMLSpace(chars[end - 1])) {
		    // Don't paint the space character breaking
		    // the lines since it may appear beyond the 
		    // right margin.

		} else {
		    // Don't paint neither spaces between words. I think
		    // this can only happen around tabs.
		    end -= 1;
		}

	    } else {
		// Last line.
		end = length_;
	    }

	    // The test is strict, so an offset equal to a line's end stays on that line instead of
	    // moving to the next one.
	    if (offset > end) {
		// Caret is on following line.
		++line;
		continue;
	    }

	    // Paint the caret only if it has no length. If it
	    // has a length, some code below will paint it
	    // as a selection.

	    if (length == 0) {
		int start = lineLayout[2 * line];
		int x = xInset + PaintUtil.charsWidth(
		    fontMetrics, chars, start, offset - start);

		list.appendRectangle(
		    x, yInset + line * lineHeight, 0, rectangleHeight);
		return 1;
	    }
	    break;
	}

	// Paint each caret line until length cover.

	int nbRectangles = 0;
	for ( ; line < nbLines; ++line) {
	    // Start of text on current line.
	    int start = lineLayout[2 * line];

	    int end;
	    // Index of first character excluded.
	    int end2;

	    if (line < nbLines - 1) {
		end = lineLayout[2 * (line + 1)];
		end2 = end;

		if (wrapLongWords && !XMLText.isXMLSpace(chars[end2 - 1])) {
		    // Don't paint the space character breaking
		    // the lines since it may appear beyond the 
		    // right margin.

		} else {
		    // Don't paint neither spaces between words. I think
		    // this can only happen around tabs.
		    end2 -= 1;
		}

	    } else {
		// Last line.
		end2 = length_;
		end = length_;
	    }

	    int x1;
	    if (offset > start) {
		x1 = xInset + PaintUtil.charsWidth(fontMetrics, 
                   chars, start, offset - start);
	    } else {
		x1 = xInset;
	    }

	    // The highlight stops at end2 so the breaking blank is not shaded, while the offset below
	    // advances to end, the start of the next line.
	    int x2 = x1 + PaintUtil.charsWidth(fontMetrics, chars, offset,
		((offset + length <= end2) ? length : end2 - offset));

	    list.appendRectangle(
		x1, yInset + line * lineHeight, x2 - x1, rectangleHeight);
	    ++nbRectangles;

	    int oldOffset = offset;
	    offset = end;
	    // This also consumes the skipped blank. The loop stops once nothing is left to cover.
	    length -= (end - oldOffset);
	    if (length <= 0) {
		break;
	    }
	}

	return nbRectangles;
    }

    public void charInserted(char ch, int index)
    {
	if (lineLayout.length == 0) {
	    refreshFrom(0);
	    return;
	}

	final int xInset = settings.textNodeHMargin + 1 + 
	    settings.textNodeHPadding;
	final int yInset = settings.textNodeVMargin + 1 + 
	    settings.textNodeVPadding;

	// line is an even index into lineLayout, not a line number. The line number is line / 2.
	int line = layoutIndexOfChar(lineLayout, index);

	// The fast case is only for a space character which always
	// start a word.
	if (line != 0 && XMLText.isXMLSpace(ch)) {
	    // Inserting a blank inside the first word of a wrapped line splits it, and the front part
	    // may fit on the previous line, so relayout starts there.
	    char[] chars = text.getTextChars();
	    int length = text.getTextLength();

	    int wordEnd = findWordEnd(chars, length, lineLayout[line]);
	    if (index <= wordEnd) {
		// Word is split in the middle ?
		refreshFrom(lineLayout[line - 2]);
		return;
	    }
	}

	FontMetrics fontMetrics = getFontMetrics(settings.textFont);

	int charWidth = PaintUtil.charWidth(fontMetrics, ch);

	// Fast path: if the character fits within the current inner width, widen this line, shift
	// later line starts by one and repaint only this line.
	if (lineLayout[line + 1] + charWidth <= width - xInset - xInset) {
	    // Fast: no need for a relayout.

	    lineLayout[line + 1] += charWidth;
	    for (int i = line + 2; i < lineLayout.length; i += 2) {
		lineLayout[i] += 1;
	    }

	    int y = yInset + (line / 2) *  fontMetrics.getHeight();
	    int rectangleHeight = fontMetrics.getAscent() + 
		fontMetrics.getDescent();
	    repaint(0, y, width, rectangleHeight, true);

	} else {
	    refreshFrom(index);
	}
    }

    /**
     * Returns the index of the pair for the last line starting at or before index. It returns 0
     * when there is one line or none.
     */
    private static final int layoutIndexOfChar(int[] lineLayout, int index) 
    {
	if (lineLayout.length <= 2) {
	    return 0;
	}

	int i = 2;
	do {
	    if (i == lineLayout.length) {
		break;
	    }
	    if (lineLayout[i] > index) {
		break;
	    }
	    i += 2;
	} while (true);

	return i - 2;
    }

    /**
     * Skips leading blanks, then returns the index just past the first word, or length.
     */
    private static final int findWordEnd(char[] chars, int length, int start)
    {
	int i = start;

	while (i < length && XMLText.isXMLSpace(chars[i])) {
	    ++i;
	}

	while (i < length && !XMLText.isXMLSpace(chars[i])) {
	    ++i;
	}

	return i;
    }

    public void charDeleted(char ch, int index) {
	int length = text.getTextLength();
	if (length == 0 || lineLayout.length == 0) {
	    refreshFrom(0);
	    return;
	}

	final int xInset = settings.textNodeHMargin + 1 + 
	    settings.textNodeHPadding;
	final int yInset = settings.textNodeVMargin + 1 + 
	    settings.textNodeVPadding;

	int line = layoutIndexOfChar(lineLayout, index);

	char[] chars = text.getTextChars();

	// Deleting inside the first word of a wrapped line may make it short enough to rejoin the
	// previous line.
	if (line != 0) {
	    int wordEnd = findWordEnd(chars, length, lineLayout[line]);
	    if (index <= wordEnd) {
		// Word is split in the middle ?
		refreshFrom(lineLayout[line - 2]);
		return;
	    }
	}

	// Deleting the blank just before the next line's start joins two words. With wrapLongWords,
	// breaks can fall inside words, so every deletion relays out.
	if ((line < lineLayout.length - 2 && 
	     index == lineLayout[line + 2] - 1) || wrapLongWords) {
	    // A space right before a word.
	    // Eventually join with one or more words.
	    refreshFrom(index);
	    return;
	}

	FontMetrics fontMetrics = getFontMetrics(settings.textFont);

	int charWidth = PaintUtil.charWidth(fontMetrics, ch);

	int lineWidth = lineLayout[line + 1];

	// joined is the width the next line's first word, with its trailing blank, would need in order
	// to move up. On the last line it is set to width, so the fast path is always taken.
	int joined;
	if (line == lineLayout.length - 2) {
	    joined = width;
	} else {
	    int start = lineLayout[line + 2];
	    int wordEnd = findNextSpace(chars, length, start);
	    joined = PaintUtil.charsWidth(fontMetrics, chars, start, 
		(wordEnd >= length) ? (length - start) : (wordEnd - start + 1));
	}

	// The fast path applies only while that word still does not fit after the deletion.
	if (lineWidth - charWidth + joined >= width - xInset - xInset) {

	    // Fast: no need for a relayout.

	    lineLayout[line + 1] -= charWidth;
	    for (int i = line + 2; i < lineLayout.length; i += 2) {
		lineLayout[i] -= 1;
	    }

	    int y = yInset + (line / 2) *  fontMetrics.getHeight();
	    int rectangleHeight = fontMetrics.getAscent() + 
		fontMetrics.getDescent();
	    repaint(0, y, width, rectangleHeight, true);

	} else {
	    refreshFrom(index);
	}
    }

    private static final int findNextSpace(char[] chars, int length, int start)
    {
	int i = start;
	while (i < length && !XMLText.isXMLSpace(chars[i])) {
	    ++i;
	}

	return i;
    }

    private void refreshFrom(int rangeStart)
    {
	// Without a parent there are no size constraints, so nothing is laid out until this view is
	// attached.
	if (parent == null) {
	    return;
	}

	final int yInset = settings.textNodeVMargin + 1 + 
	    settings.textNodeVPadding;

	int oldw = width;
	int oldh = height;

	Dimension constraints = new Dimension();
	parent.getSizeConstraints(this, constraints);

	int keptLines = relayoutLines(constraints.width, rangeStart);
	// When the size is unchanged, only the lines below the kept ones are repainted. Example:
	// yInset 3, two kept lines and line height 15 repaint from y 33.
	if (width == oldw && height == oldh) {
	    int y = yInset + keptLines * 
		(getFontMetrics(settings.textFont).getHeight());
	    repaint(0, y, width, height - y, true);

	} else {
	    GadgetContainer.Side scrollOnSide = GadgetContainer.Side.NONE;
	    int scrollOffset = -1;

	    // When only the height changed, the parent can scroll the part below the kept lines
	    // instead of repainting it.
	    if (width == oldw) {
		int y = yInset + keptLines * 
		    (getFontMetrics(settings.textFont).getHeight());

		scrollOnSide = GadgetContainer.Side.BOTTOM;
		scrollOffset = height - y;
	    }

	    parent.paintRelayout(this, oldw, oldh, scrollOnSide, scrollOffset);
	}
    }

    final public TextNode text;
    final public TreeViewSettings settings;

    private static boolean wrapLongWords = false;

    // Description of line layout of this text.

    // Pair (offset of first char, text width in pixels) for each line.

    private int[] lineLayout;
}
