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
 * Word-wrapped text representation of a TextNode.
 */
public final class WordView extends Gadget 
	implements TextNodeView, TextNodeViewText
{
	/**
	 * Shared by all WordViews. Changing it does not relayout views that are already laid out.
	 */
	private static boolean wrapLongWords = false;

	public final TextNode text;
	public final TreeViewSettings settings;

 	// For knowing how lines of text are laid out.
	// Array: pair (offset in text of line, line width).
	private int lineLayout[];

	// -------------------------------------------------------------------

	// Whether to wrap words whose width (including right-hand side padding)
	// is too large to be put inside a line.

	public static void setWrapLongWords(boolean flag)
	{
		wrapLongWords = flag;
	}	
	public static boolean getWrapLongWords()
	{
		return wrapLongWords;
	}

	// -------------------------------------------------------------------
	// NodeView interface.
	
	public WordView(TextNode text, TreeViewSettings settings)
	{
		this.text = text;
		this.settings = settings;
		// An empty layout means no lines. Painting then draws nothing and hit testing falls back
		// to a caret at the top left.
		lineLayout = new int[0];
	}

	public Node getModel()
	{
		return text;
	}

	public void getGadgets(GadgetList gagl, int viewType)
	{
		gagl.appendGadget(this);
	}

	public void detachingFromModel(Document doc, int viewType)
	{
		// NOP
	}

	// -------------------------------------------------------------------
	// TextNodeViewText interface.

	public TextNode getTextNode()
	{
		return text;
	}

	public void getTextGadgets(GadgetList gagl, int viewType)
	{
		gagl.appendGadget(this);
	}

	public boolean acceptsControlChar(char c)
	{
		return false;
	}

	/* ----------------------------------------------------------------- */

	public NodeView getView()
	{
		return this;
	}

	public TextNodeView getTextNodeView()
	{
		return this;
	}

	/* ----------------------------------------------------------------- */
	/* Layout/shape related. */
	
	public void layout(int freeWidth, int freeHeight, 
		boolean requestMaxSize)
	{
		// relayoutLines inits/defines width and height.
		relayoutLines(freeWidth, 0);
	}

	/**
	 * Recomputes the line layout and the size of this view.
	 *
	 * @param freeWidth width available at the moment of this method 
	 * call; 0 or negative means unlimited.
	 * @param fromIndex offset within text which determines the first line
	 * layout which is not trusted anymore. The lines preceding the line
	 * containing this offset are reused.
	 * @return number of reused lines.
	 *
	 * @see #layoutIndexOfChar
	 */
	private int relayoutLines(int freeWidth, int fromIndex) 
	{
		// Starts small and grows through addLineLayout, whose return value must be reassigned.
		int newLines[] = new int[10];
		int numNewLines = 0;

		int curOffset;

		// Keeps every line whose following line starts at or before fromIndex, then resumes at the
		// start of the line holding fromIndex. Example: layout {0,50, 10,40, 25,60} with fromIndex
		// 12 keeps the first line and resumes at offset 10. With fromIndex 0 nothing is kept,
		// because only the first line starts at 0.
		if (lineLayout.length <= 2) {
			// At most a single line: restart from the beginning.
			curOffset = 0;
		} else {
			int i;

			i = 2;
			while (i != lineLayout.length) {
				int o = lineLayout[i];
				if (o > fromIndex) {
					break;
				}

				newLines = addLineLayout(newLines, numNewLines, 
					lineLayout[i-2], lineLayout[i-1]);

				i += 2;
				numNewLines += 2;
			}

			curOffset = lineLayout[i-2];
		}

		int numUnchangedLines = numNewLines / 2;

		char chars[] = text.getTextChars();
		int textLen = text.getTextLength();

		FontMetrics fm = getFontMetrics(settings.textFont);

		int offset = curOffset;
		int maxWidth = 0;

		int lineWidth = 0;
		int lineOffset = offset;

		int wordWidth = 0;
		// -1 means the scan is not inside a word.
		int wordOffset = -1;

		int charWidth;

		// No free width ==> no wrapping.
		maxWidth = (freeWidth > 0) ? 
			(freeWidth - 3 - 3) : Integer.MAX_VALUE;

		// Each side has 3 pixels of padding, so a free width of 200 wraps at 194. A free width
		// from 1 to 6 still wraps, at 1.
		if (maxWidth <= 0) {
			// Not very likely to happen.
			maxWidth = 1;
		}

		while (offset < textLen) {
			char c = chars[offset];
			charWidth = PaintUtil.charWidth(fm, c);

			switch (c) {

			case ' ':
			case '\r':
			case '\n':
			case '\t':
				if (wordOffset >= 0) {
					wordOffset = -1;
					lineWidth += wordWidth;
					wordWidth = 0;
				}
				
				// A space that overflows a non-empty line ends it. The space stays at the end of
				// that line's char range but is not counted in its width, and the next line starts
				// right after it. This is why painting drops the last char of a wrapped line.
				if ((lineWidth + charWidth) > maxWidth
				&& lineWidth > 0) {
					// charWidth not added
					newLines = addLineLayout(newLines, numNewLines, 
						lineOffset, lineWidth);
					numNewLines += 2;
					
					lineOffset = offset + 1;
					lineWidth = 0;
				} else {
					lineWidth += charWidth;
				}
				
				break;

			default:
				if (wordOffset < 0) {
					// First char of a word.
					wordOffset = offset;
				}
				wordWidth += charWidth;

				// A word that overflows a non-empty line moves whole to a new line starting at its
				// first char. Its width carries over in wordWidth.
				if ((lineWidth + wordWidth) > maxWidth) {
					// charWidth not added
					if (lineWidth > 0) {
						newLines = addLineLayout(newLines, numNewLines, 
							lineOffset, lineWidth);
						numNewLines += 2;
						
						lineOffset = wordOffset;
						lineWidth = 0;
					}
					else if (wrapLongWords) {
						// A single char wider than the line gets a line of its own. Otherwise the
						// line is cut before the current char, which starts a new word. Such lines
						// end in a non-space char, so painting and hit testing must keep that
						// char.
						if (wordOffset == offset) {
							newLines = addLineLayout(newLines, numNewLines, 
								lineOffset, lineWidth+charWidth);
							numNewLines += 2;
							
							lineOffset = offset+1;
							wordOffset = -1;
							lineWidth = 0;
							wordWidth = 0;						
						} else {
							newLines = addLineLayout(newLines, numNewLines, 
								lineOffset, lineWidth+(wordWidth-charWidth));
							numNewLines += 2;
							
							wordOffset = offset;
							wordWidth = charWidth;
							lineOffset = wordOffset;
							lineWidth = 0;
						}
					}
				}
			}

			++offset;
		}

		// Flushes the last line. Empty text yields no line at all.
		if ((lineWidth+wordWidth) > 0) {
			newLines = addLineLayout(newLines, numNewLines, 
				lineOffset, lineWidth+wordWidth);
			numNewLines += 2;
		}

		lineLayout = new int[numNewLines];
		System.arraycopy(newLines, 0, lineLayout, 0, numNewLines);

		maxWidth = 0;
		for (int i = 1; i < numNewLines; i += 2) {
			int w = newLines[i];
			if (w > maxWidth) {
				maxWidth = w;
			}
		}

		// Notice: need for right-hand side padding.
		width = 3 + maxWidth + 3;
		// Height always allows one line: 1-pixel top and bottom margins plus ascent and descent,
		// then the font height for each extra line. Example: ascent 12, descent 3, height 17 and 3
		// lines give 17 + 2*17 = 51.
		height = 1 + fm.getAscent() + fm.getDescent() + 1;

		if (numNewLines / 2 > 1) {
			height += (numNewLines/2 - 1) * fm.getHeight();
		}

		// The view is stretched to fill the free width.
		if (freeWidth > 0 && width < freeWidth) {
			width = freeWidth;
		}

		return numUnchangedLines;
	}

	private static final int[] addLineLayout(
		int lines[], int n, int offset, int width)
	{
		if ((n+2) > lines.length) {
			// Capacity doubles, or grows to exactly n+2 if that is larger.
			int newLines[] = new int[Math.max(n+2, 2*lines.length)];
			System.arraycopy(lines, 0, newLines, 0, n);
			lines = newLines;
		}

		lines[n] = offset;
		lines[n+1] = width;

		return lines;
	}

	/* ----------------------------------------------------------------- */
	/* Painting related. */

	public void paint(Graphics g)
	{
		Color bg = text.isReadOnly() ? settings.readOnlyColor : null;
		if (bg != null) {
			g.setColor(bg);
			g.fillRect(0, 0, width, height);
		}

		if (settings.textBorderColor != null) {
			g.setColor(settings.textBorderColor);

			int widthInc = 0;
			int heightInc = 0;

			g.drawRect(widthInc, heightInc, 
					width-widthInc-widthInc-1, 
					height-heightInc-heightInc-1);
		}
	}	

	public void paintText(Graphics g)
	{
		int numLines = lineLayout.length / 2;
		if (numLines == 0) {
			return;
		}

		char chars[] = text.getTextChars();
		int charsLen = text.getTextLength();

		PaintUtil.configureTextRendering(g);

		g.setColor(settings.textColor);
		g.setFont(settings.textFont);

		FontMetrics fm = g.getFontMetrics(settings.textFont);
		int lineHeight = fm.getHeight();

		// Paint only visible (non-clipped) lines.
		Rectangle clip = g.getClipBounds();
		// Converts the clip to first and last line indexes, clamped to existing lines, so only
		// visible lines are drawn.
		int cliptop = clip.y - 1 + fm.getLeading();
		int clipbot = cliptop + clip.height - 1;

		int i = cliptop / lineHeight;
		if (i < 0) {
			i = 0;
		} else if (i >= numLines) {
			i = numLines - 1;
		}

		int n = clipbot / lineHeight;
		if (n < 0) {
			n = 0;
		} else if (n >= numLines) {
			n = numLines - 1;
		}

		int y = 1 + fm.getAscent() + i*lineHeight;

		for ( ; i <= n; ++i) {
			int start = lineLayout[2*i];
			int end;

			if (i < numLines - 1) {
				end = lineLayout[2*(i+1)];

				// The char before the next line start is the wrapping space, unless a long word
				// was cut there.
				if (wrapLongWords
				&& !XMLText.isXMLSpace(chars[end-1])) {
					/* NOP */
				} else {
					--end;
					// The space ending the line is not drawn.
				}
			} else {
				end = charsLen;
			}

			PaintUtil.drawChars(g, fm, chars, start, end-start, 
				3, y);

			y += lineHeight;
		}
	}

	/* ----------------------------------------------------------------- */

	public int gadgetToModel(int x, int y)
	{
		int numLines = lineLayout.length / 2;
		if (numLines == 0) {
			return 0;
		}

		FontMetrics fm = getFontMetrics(settings.textFont);
		int lineHeight = fm.getHeight();

		// Uses the same line mapping as paintText, clamped so points above or below land on the
		// first or last line.
		int line = (y-1+fm.getLeading()) / lineHeight;
		if (line < 0) {
			line = 0;
		} else if (line >= numLines) {
			line = numLines - 1;
		}

		x -= 3;

		char chars[] = text.getTextChars();
		int charsLen = text.getTextLength();

		int lineStart = lineLayout[2*line];
		int lineEnd;

		if (line < numLines - 1) {
			lineEnd = lineLayout[2*(line+1)];

			if (wrapLongWords
			&& !XMLText.isXMLSpace(chars[lineEnd-1])) {
				/* NOP */
			} else {
				--lineEnd;
				// The space ending the line is not part of it.
			}
		} else {
			lineEnd = charsLen;
		}

		int curOffset = lineStart;
		int cw = 0;

		int length = lineEnd - lineStart;

		// Binary search of the char containing x.
		while (length > 1) {
			// Halving by measured widths takes about log2(length) charsWidth calls. x stays
			// relative to curOffset.
			int len = length / 2;
			cw = PaintUtil.charsWidth(fm, chars, curOffset, len);
			if (x < cw) {
				length = len;
			} else {
				curOffset += len;
				length -= len;
				x -= cw;
			}
		}

		// Snap to the nearest side of the char found above.
		int w = PaintUtil.charWidth(fm, chars[curOffset]) / 2;
		// Past the middle of the char, the caret goes after it.
		if (x >= w) {
			++curOffset;
		}
		return curOffset;			
	}
	
	public int modelToGadget(int offset, int length, RectangleList rects)
	{
		FontMetrics fm = getFontMetrics(settings.textFont);
		int lineHeight = fm.getHeight();
		
		int realHeight = fm.getAscent() + fm.getDescent();

		int numLines = lineLayout.length / 2;
		if (numLines == 0) {
			// Returns the number of rectangles appended. With no lines this is one zero-width
			// caret.
			rects.appendRectangle(3, 1, 0, realHeight);
			return 1;
		}

		char chars[] = text.getTextChars();
		int charsLen = text.getTextLength();

		if (offset < 0) {
			offset = 0;
		} else if (offset > charsLen) {
			offset = charsLen;
		}

		if (length < 0) {
			length = 0;
		} else {
			if (offset+length > charsLen) {
				length = charsLen - offset;
			}
		}

		int line;
		int lineStart, lineEnd;

		for (line = 0; line < numLines; ++line) {

			if (line < numLines - 1) {
				lineEnd = lineLayout[2*(line+1)];

				if (wrapLongWords
				&& !XMLText.isXMLSpace(chars[lineEnd-1])) {
					/* NOP */
				} else {
					--lineEnd;
					// The space ending the line is not part of it.
				}
			} else {
				lineEnd = charsLen;
			}

			// An offset equal to a line end belongs to that line, so a caret at a wrap point stays
			// at the end of the upper line.
			if (offset > lineEnd) {
				continue;
			}
			
			if (length == 0) {
				// Create a zero-width Rectangle which 
				// represents the caret.
				lineStart = lineLayout[2*line];

				int x = 3;
				int y = 1 + line*lineHeight;
				int height = realHeight;

				x += PaintUtil.charsWidth(fm, 
					chars, lineStart, offset-lineStart);
	
				rects.appendRectangle(x, y, 0, height);
				return 1;
			}

			break;
		}

		int numRects = 0;

		for ( ; line < numLines; ++line) {
			lineStart = lineLayout[2*line];
			int endOffset;

			if (line < numLines - 1) {
				lineEnd = lineLayout[2*(line+1)];
				endOffset = lineEnd;

				if (wrapLongWords
				&& !XMLText.isXMLSpace(chars[lineEnd-1])) {
					/* NOP */
				} else {
					--lineEnd;
					// The space ending the line is not part of it.
				}
			} else {
				lineEnd = charsLen;
				endOffset = charsLen;
			}

			int x = 3;
			int y = 1 + line*lineHeight;
			int width = 0;
			int height = realHeight;

			if (offset > lineStart) {
				width = PaintUtil.charsWidth(fm, 
					chars, lineStart, offset-lineStart);
				x += width;
			}

			int end = (offset+length) <= lineEnd ?
				(offset+length) : lineEnd;
			width = PaintUtil.charsWidth(fm, chars, offset, end-offset);

			rects.appendRectangle(x, y, width, height);

			++numRects;

			// Continue at the start of the next line.
			length -= (endOffset - offset);
			offset = endOffset;

			if (length <= 0) {
				break;
			}
		}

		return numRects;
	}

	/* ----------------------------------------------------------------- */

	public void charInserted(char c, int offset)
	{
		if (lineLayout.length == 0) {
			// No previous view ==> create one.
			refreshFrom(0);
			return;
		}

		int layoutOffset = layoutIndexOfChar(lineLayout, offset);

		if (layoutOffset != 0 && XMLText.isXMLSpace(c)) {
			// A space inserted in the first word of a line may let
			// a part of this word move up to the previous line.

			char chars[] = text.getTextChars();
			int charsLen = text.getTextLength();

			int realEnd = findWordEnd(chars, charsLen, 
				lineLayout[layoutOffset]);

			if (offset <= realEnd) {
				refreshFrom(lineLayout[layoutOffset-2]);
				return;
			}
		}

		// The new char fits on its line ==> only this line needs
		// to be repainted.

		FontMetrics fm = getFontMetrics(settings.textFont);
		int charWidth = PaintUtil.charWidth(fm, c);

		// Fast path: the line still fits within width minus padding, so only its width grows and
		// every later line start shifts by one. The view's width and height are left unchanged.
		if (lineLayout[layoutOffset+1] + charWidth 
		<= (width-3-3)) {
			lineLayout[layoutOffset+1] += charWidth;
			// All following lines moved...
			for (int i = layoutOffset + 2; 
			i < lineLayout.length; i += 2) {
				++lineLayout[i];
			}

			int x = 0;
			int y = 1 + (layoutOffset / 2) * fm.getHeight();

			// width = <unchanged>;
			int realHeight = fm.getAscent() + fm.getDescent();
			int areaHeight = realHeight;

			repaint(x, y, width, areaHeight, true);
		} else {
			refreshFrom(offset);
		}
	}

	/**
	 * Index in lineLayout of the line containing offset.
	 */
	private static final int layoutIndexOfChar(
		int lineLayout[], int offset)
	{
		// Returns an even index into lineLayout. An offset equal to a line start belongs to that
		// line. Example: with starts 0, 10 and 25, offset 10 gives index 2.
		if (lineLayout.length <= 2) {
			return 0;			
		}

		int i = 2;

		for ( ; i != lineLayout.length; i += 2) {
			if (lineLayout[i] > offset) {
				break;
			}
		}

		return i - 2;
	}

	private static final int findWordEnd(char realChars[], int charsLen, 
		int wordBegin)
	{
		// Skips leading spaces, then the word. Returns the offset just past the word, or charsLen.
		int wordEnd = wordBegin;

		while (wordEnd < charsLen && XMLText.isXMLSpace(realChars[wordEnd])) {
			++wordEnd;
		}
		while (wordEnd < charsLen && !XMLText.isXMLSpace(realChars[wordEnd])) {
			++wordEnd;
		}
		return wordEnd;
	}

	public void charDeleted(char c, int offset)
	{
		int charsLen = text.getTextLength();
		if (charsLen == 0 || lineLayout.length == 0) {
			refreshFrom(0);
			return;
		}

		int layoutOffset = layoutIndexOfChar(lineLayout, offset);

		char realChars[] = text.getTextChars();

		if (layoutOffset != 0 
		&& offset <= findWordEnd(realChars, charsLen, lineLayout[layoutOffset])) {
			// Deleted char in the first word of a line: this word
			// may now fit on the previous line.
			refreshFrom(lineLayout[layoutOffset-2]);
			return;
		}

		// && binds before ||, so with wrapLongWords set every deletion takes this path. Deleting
		// the char just before the next line start does too.
		if (layoutOffset < (lineLayout.length-2)
		&& offset == lineLayout[layoutOffset+2]-1
		|| wrapLongWords) {
			// Words of the next line might move to this one.
			refreshFrom(offset);
			return;
		}		

		FontMetrics fm = getFontMetrics(settings.textFont);
		int charWidth = PaintUtil.charWidth(fm, c);

		int lineWidth = lineLayout[layoutOffset+1];

		int nextWordWidth;

		// Using the whole width makes the test below take the fast path.
		if (layoutOffset == (lineLayout.length-2)) {
			// Last line: nothing can move up to it.
			nextWordWidth = width;
		} else {
			int startFirst = lineLayout[layoutOffset+2];

			int stopInt = findNextSpace(realChars, charsLen, startFirst);

			int widthInt;
			if (stopInt < charsLen) {
				// Include the space following the word.
				widthInt = stopInt - startFirst + 1;
			} else {
				widthInt = charsLen - startFirst;
			}

			nextWordWidth = PaintUtil.charsWidth(
				fm, realChars, startFirst, widthInt);
		}
		
		// Example: a width of 206 gives a limit of 200. A 150-pixel line losing a 7-pixel char,
		// with a 60-pixel next word, gives 203, so the next word still cannot move up.
		if ((lineWidth - charWidth + nextWordWidth) 
		>= (width-3-3)) {
			// The first word of the next line still does not fit
			// ==> only this line needs to be repainted.
			lineLayout[layoutOffset+1] -= charWidth;
			// All following lines moved...
			for (int i = layoutOffset + 2; 
			i < lineLayout.length; i += 2) {
				--lineLayout[i];
			}

			int x = 0;
			int y = 1 + (layoutOffset / 2) * fm.getHeight();

			// width = <unchanged>;
			int realHeight = fm.getAscent() + fm.getDescent();
			int areaHeight = realHeight;

			repaint(x, y, width, areaHeight, true);
		} else {
			refreshFrom(offset);
		}
	}

	private static final int findNextSpace(char realChars[], int charsLen, int wordBegin)
	{
		int wordEnd = wordBegin;

		while (wordEnd < charsLen && !XMLText.isXMLSpace(realChars[wordEnd])) {
			++wordEnd;
		}

		return wordEnd;
	}

	/* ----------------------------------------------------------------- */

	/**
	 * Relayouts the lines starting from the line containing fromOffset,
	 * then repaints this view or asks its parent to relayout it.
	 * 
	 * @see #relayoutLines
	 */
	private void refreshFrom(int fromOffset)
	{
		// Without a parent there is no width constraint, so the layout is left as is.
		if (parent == null) {
			// Not yet added to a container.
			return;
		}

		int oldWidth = width;
		int oldHeight = height;

		// Maximum allowed width given by the parent.
		Dimension size = new Dimension();
		parent.getSizeConstraints(this, size);

		int numUnchangedLines = relayoutLines(size.width, fromOffset);
		// width/height of current view refreshed.

		if (width == oldWidth && height == oldHeight) {
			int x = 0;
			int y = 1 + numUnchangedLines * getFontMetrics(settings.textFont).getHeight();
			repaint(x, y, width, height - y, true);
		} else {
			GadgetContainer.Side changedSide;
			int changedSideSize;

			// When only the height changed, the parent is told how many pixels at the bottom
			// changed. A width change reports no side.
			if (width == oldWidth) {
				int notChanged = 1 + numUnchangedLines * 
					getFontMetrics(settings.textFont).getHeight();

				changedSide = GadgetContainer.Side.BOTTOM;
				changedSideSize = height - notChanged;
			} else {
				changedSide = GadgetContainer.Side.NONE;
				changedSideSize = -1;
			}

			parent.paintRelayout(this, oldWidth, oldHeight, 
				changedSide, changedSideSize);
		}
	}	
}
