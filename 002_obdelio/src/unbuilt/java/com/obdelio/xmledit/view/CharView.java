/*
 * Lays out, paints and hit-tests the characters of a text, comment or processing-instruction node
 * as wrapped lines of equal-width characters. layout sets the side margins and then relayoutLines
 * splits the text at newlines and wherever the next character would pass the available width,
 * stores each line's start offset and sets width and height. paint draws background and border,
 * and paintText draws the visible lines, markup and wrap icons. gadgetToModel and modelToGadget
 * convert between pixels and character offsets through the stored line starts. charInserted and
 * charDeleted either shift those starts and repaint one line or relayout through refreshFrom, so
 * layout has to have run before any of them.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

public final class CharView
	extends Gadget
	implements TextNodeView, TextNodeViewText2
{
	public final TextNode text; // model
	public final TreeViewSettings settings;

	// Each element contains the offset of the _first_ character in the
	// corresponding line.
	//
	private int[] lineOffsets;

	// Total width of the area on the left resp. right of the text, where there
	// isn't any line wrap indicator.
	// At least 3.
	//
	// This is used for hit testing and to implement the border around the text.
	//
	private short textLeft, textRight;

	/**
	 * Starts with no lines, so the mapping and edit methods need a layout call first.
	 */
	public CharView(TextNode text, TreeViewSettings settings)
	{
		this.text = text;
		this.settings = settings;
		this.lineOffsets = new int[0];
	}

	/**
	 * @return The text node managed by this view.
	 */
	public Node getModel()
	{
		return text;
	}

	public void getGadgets(GadgetList gadgetList, int flags)
	{
		gadgetList.appendGadget(this);
	}

	public void detachingFromModel(Document doc, int isDefaultDoc)
	{}

	public TextNode getTextNode()
	{
		return text;
	}

	public void getTextGadgets(GadgetList gadgetList, int flags)
	{
		gadgetList.appendGadget(this);
	}

	public NodeView getView()
	{
		return this;
	}

	public TextNodeView getTextNodeView()
	{
		return this;
	}

	/**
	 * Example: if "<!--" measures 28 pixels in the verbatim font, a comment gets textLeft 31, with
	 * all lines relaid out from offset 0.
	 */
	public void layout(int maxw, int maxh, boolean isNewSize)
	{
		textLeft = textRight = 3;

		switch( text.getType() ) {
		case COMMENT:
		{
			FontMetrics fm = getFontMetrics(settings.verbatimTextFont);
			textLeft += fm.stringWidth("<!--");
			textRight += fm.stringWidth("-->");
			break;
		}

		case PROCESSING_INSTRUCTION:
		{
			FontMetrics fm = getFontMetrics(settings.verbatimTextFont);
			textLeft += fm.stringWidth(piMarkup(text));
			textRight += fm.stringWidth("?>");
			break;
		}

		default:
			break;
		}

		relayoutLines(maxw, 0);
	}

	/**
	 * Casts, so it may only be given a node whose type is PROCESSING_INSTRUCTION.
	 */
	private static final String piMarkup(TextNode pi)
	{
		return "<?" + ((ProcessingInstruction) pi).getTarget();
	}

	/**
	 * Copies the starts of every line that ends before the line holding `from`, then rewraps from
	 * that line's start and returns its index. Example: starts [0,10,20] and from 15 keep 0,
	 * rewrap from 10 and return 1.
	 */
	private int relayoutLines(int maxw, int from)
	{
		int[] nlines = new int[10];
		int nn = 0, n = 0;

		if( lineOffsets.length <= 1 ) {
			from = 0;
		} else {
			for(n = 1; n != lineOffsets.length; ++n) {
				if( lineOffsets[n] > from ) { // won't be affected
					break;
				}

				nlines = addLineOffset(nlines, nn++, lineOffsets[n-1]);
			}

			from = lineOffsets[n-1];
		}

		// n == index of the first line to be relayed out
		n = nn;

		char[] ca = text.getTextChars();
		int nchars = text.getTextLength();

		FontMetrics fm = getFontMetrics(settings.verbatimTextFont);
		int cwidth = fm.charWidth('x'); // monospaced
		// A maxw of 0 or less means no width limit, so lines break only at newlines.
		int textw = (maxw > 0 ?
			maxw - textLeft - TreeViewSettings.lineWrapIconWidth - textRight :
			Integer.MAX_VALUE);
		// The `linew > 0` test below still puts at least one character on each line when the width
		// is this small.
		if( textw <= 0 ) {
			textw = 1;
		}

		int m = from;
		int linew = 0;

		for(int i = from; i < nchars; ++i) {
			if( ca[i] == '\n' ) {
				nlines = addLineOffset(nlines, nn++, m);
				m = i+1;
				linew = 0;
				continue;
			}

			// Example: with width 25 and characters 8 wide, three characters fit (24), and the
			// fourth starts a new line whose width already counts it.
			if( linew > 0 && linew + cwidth > textw ) {
				nlines = addLineOffset(nlines, nn++, m);
				m = i; linew = cwidth;
				continue;
			}

			linew += cwidth;
		}

		// Always adds the last line's start, even when it equals the text length after a trailing
		// newline.
		nlines = addLineOffset(nlines, nn++, m);

		this.lineOffsets = new int[nn];
		System.arraycopy(nlines, 0, lineOffsets, 0, nn);

		// One pixel of margin above and below, ascent plus descent for the first line and a full
		// line height, leading included, for each further line.
		this.height =
			1 + (fm.getAscent() + fm.getDescent()) +
			(nn - 1) * fm.getHeight() + 1;

		int maxlinew = 0;

		for(int i = 0; i < nn; ++i) {
			m = lineOffsets[i];
			// The empty line after a trailing newline adds no width.
			if( m >= nchars ) {
				break;
			}

			int pos;

			if( i+1 < nn ) {
				pos = lineOffsets[i+1];
			} else {
				pos = nchars;
			}

			// A line's newline takes no space.
			if( ca[pos-1] == '\n' ) {
				--pos;
			}

			linew = (pos - m) * cwidth;
			if( linew > maxlinew ) {
				maxlinew = linew;
			}
		}

		this.width =
			textLeft + maxlinew + TreeViewSettings.lineWrapIconWidth + textRight;
		if( maxw > 0 && this.width < maxw ) {
			// Occupy at least the available width.
			this.width = maxw;
		}

		return n;
	}

	/**
	 * May return a new, larger array, so callers must keep the returned reference.
	 */
	private static final int[] addLineOffset(int[] lineOffsets, int n, int offset)
	{
		if( n+1 > lineOffsets.length ) {
			int[] newa = new int[Math.max(n+1, 2*lineOffsets.length)];
			System.arraycopy(lineOffsets, 0, newa, 0, n);
			lineOffsets = newa;
		}

		lineOffsets[n] = offset;
		return lineOffsets;
	}

	public void paint(Graphics g)
	{
		// Paint background i.e. detectable readonly text/comment/PI.
		Color background = text.isReadOnly() ?
			settings.readOnlyColor : null;
		if( background != null ) {
			g.setColor(background);
			g.fillRect(0, 0, width, height);
		}

		// Paint border around text if needed.
		Color border;
		switch( text.getType() ) {
		case COMMENT:
			border = settings.commentBorderColor;
			break;

		case PROCESSING_INSTRUCTION:
			border = settings.piBorderColor;
			break;

		default:
			border = settings.textBorderColor;
			break;
		}

		if( border != null ) {
			g.setColor(border);

			// The rectangle runs from 2 pixels left of the text to 2 pixels into the right margin,
			// so comment or PI markup stays outside it.
			int x0 = textLeft - 2;
			int x1 = textRight - 2;
			int y0 = 0;
			int y1 = 0;
			g.drawRect(x0, y0, width-x0-x1-1, height-y0-y1-1);
		}

		// Note: verbatim text is painted in paintText()
	}

	public void paintText(Graphics g)
	{
		int nlines = lineOffsets.length;
		if( nlines == 0 ) {
			return;
		}

		char[] ca = text.getTextChars();
		int nchars = text.getTextLength();

		FontMetrics fm = g.getFontMetrics(settings.verbatimTextFont);
		int ascent = fm.getAscent(), descent = fm.getDescent();
		int leading = fm.getLeading();
		int height = ascent + descent + leading;

		Rectangle clip = g.getClipBounds();
		int start = clip.y - 1 + leading;
		int line_start = start / height;
		if( line_start < 0 ) {
			line_start = 0;
		} else if( line_start >= nlines ) {
			line_start = nlines-1;
		}

		int end = start + (clip.height - 1);
		int line_end = end / height;
		if( line_end < 0 ) {
			line_end = 0;
		} else if( line_end >= nlines ) {
			line_end = nlines-1;
		}

		String prefix = null, suffix = null;
		Color color;
		Image imgLineWrap;

		switch( text.getType() ) {
		case COMMENT:
			prefix = "<!--"; suffix = "-->";
			color = settings.commentColor;
			imgLineWrap = settings.commentLineWrapIcon;
			break;

		case PROCESSING_INSTRUCTION:
			prefix = piMarkup(text); suffix = "?>";
			color = settings.piColor;
			imgLineWrap = settings.piLineWrapIcon;
			break;

		default:
			color = settings.textColor;
			imgLineWrap = settings.textLineWrapIcon;
			break;
		}

		PaintUtil.configureTextRendering(g);

		g.setColor(color);
		g.setFont(settings.verbatimTextFont);

		int y = 1 + ascent; // assuming leading is 0
		int x;

		// The prefix starts at x 0, 3 pixels before the text. Since textRight is 3 plus the suffix
		// width, the suffix ends at the gadget's right edge. Both are drawn on the first baseline
		// only.
		if( prefix != null ) {
			x = 0;
			g.drawString(prefix, x, y);
			x = width - textRight + 2 + 1;
			g.drawString(suffix, x, y);
		}

		// Moves the icon's top this far above the baseline to center it on the text vertically.
		int dy = (ascent - descent + TreeViewSettings.lineWrapIconHeight) / 2;

		x = width - textRight - TreeViewSettings.lineWrapIconWidth;

		y += line_start * height;

		for(int i = line_start; i <= line_end; ++i) {
			int offset = lineOffsets[i];
			// Reached only for the empty line after a trailing newline, which shows no characters.
			if( offset >= nchars ) {
				break;
			}

			boolean last = (i == nlines-1);
			int pos;

			if( last ) {
				pos = nchars;
			} else {
				pos = lineOffsets[i+1];
			}

			int len;
			boolean lineWrap;

			// A line ending in a newline is drawn without it and was not wrapped. Any other line
			// except the last was broken by width and gets the wrap icon.
			if( ca[pos-1] == '\n' ) {
				len = pos - offset - 1;
				lineWrap = false;
			} else {
				len = pos - offset;
				lineWrap = !last;
			}

			if( len > 0 ) {
				PaintUtil.drawChars(g, fm, ca, offset, len,
					(int) textLeft, y);
			}

			if( lineWrap ) {
				g.drawImage(imgLineWrap, x, y - dy, null);
			}

			y += height;
		}
	}

	public boolean canMapGadgetToModel(int x, int y)
	{
		// Accepts up to 3 pixels outside the text area on either side, the right side also
		// covering the wrap icon.
		return x >= textLeft - 3 && x <= width - textRight + 3;
	}

	/**
	 * Finds the line from y and rounds the text-relative x to the nearest character boundary.
	 * Example: character width 8 and x 13 give 1.625, rounded to offset + 2. Points past a line's
	 * characters give its end, before the newline, and the trailing empty line gives the text
	 * length.
	 */
	public int gadgetToModel(int x, int y)
	{
		char[] ca = text.getTextChars();
		int nchars = text.getTextLength();
		int nlines = lineOffsets.length;

		FontMetrics fm = getFontMetrics(settings.verbatimTextFont);
		int cwidth = fm.charWidth('x'); // monospaced
		int height = fm.getHeight();

		int line = (y - 1 + fm.getLeading()) / height;
		if( line < 0 ) {
			line = 0;
		} else if( line >= nlines ) {
			line = nlines-1;
		}

		x -= textLeft;
		int pos = 0;

		int offset = lineOffsets[line];
		if( offset >= nchars ) {
			pos = nchars;
		} else if( x <= 0 ) {
			pos = offset;
		} else {
			int end;

			if( line == nlines-1 ) {
				end = nchars;
			} else {
				end = lineOffsets[line+1];
			}

			if( ca[end-1] == '\n' ) {
				--end;
			}

			if( x >= cwidth * (end - offset) ) {
				pos = end;
			} else {
				pos = offset + (int)
					Math.rint(((double) x) / cwidth);
			}
		}

		return pos;
	}

	/**
	 * Clamps offset and length to the text, then returns how many rectangles it appended: one
	 * zero-width caret when len is 0, otherwise one per line touched, plus a caret on a trailing
	 * empty line when the range reaches the end.
	 */
	public int modelToGadget(int offset, int len, RectangleList rectangles)
	{
		char[] ca = text.getTextChars();
		int nchars = text.getTextLength();
		int nlines = lineOffsets.length;

		FontMetrics fm = getFontMetrics(settings.verbatimTextFont);
		int cwidth = fm.charWidth('x'); // monospaced
		int height = fm.getHeight();
		int rheight = fm.getAscent() + fm.getDescent();

		// -----------------------------------------------------------------

		if( offset < 0 ) {
			offset = 0;
		} else if( offset > nchars ) {
			offset = nchars;
		}

		if( len < 0 ) {
			len = 0;
		} else if( offset + len > nchars ) {
			len = nchars - offset;
		}

		// -----------------------------------------------------------------

		int i = 0;
		for(; i < nlines; ++i) {
			int pos = lineOffsets[i];
			if( pos >= nchars ) {
				// Empty line after the end of the text: zero-width caret.
				rectangles.appendRectangle(textLeft, 1 + i*height, 0, rheight);
				return 1;
			}

			int end;

			if( i == nlines-1 ) {
				end = nchars;
			} else {
				end = lineOffsets[i+1];
			}

			if( ca[end-1] == '\n' ) {
				--end;
			}

			// The first line whose end, without its newline, is at or after offset holds the
			// start. An offset at a wrap point therefore maps to the end of the earlier line.
			if( offset <= end ) {
				if( len == 0 ) {
					int x = textLeft + cwidth * (offset - pos);
					rectangles.appendRectangle(x, 1 + i*height, 0, rheight);
					return 1;
				} else {
					break;
				}
			}
		}

		// -----------------------------------------------------------------

		int nrect = 0;

		boolean toEOF = (nlines > 0 &&
			lineOffsets[nlines-1] >= nchars && (offset+len) >= nchars);

		for(; i < nlines; ++i) {
			int pos = lineOffsets[i];

			int end;
			int endline;

			if( i == nlines-1 ) {
				end = nchars;
				endline = nchars;
			} else {
				end = lineOffsets[i+1];
				endline = end;
			}

			if( ca[endline-1] == '\n' ) {
				--endline;
			}

			int x;
			if( offset > pos ) {
				x = textLeft + cwidth * (offset - pos);
			} else {
				x = textLeft;
			}

			int w;
			if( (offset + len) <= endline ) {
				w = cwidth * len;
			} else {
				w = cwidth * (endline - offset);
			}

			// Counts the newline too, so the next line starts consuming at its own first
			// character. Example: lines "abcd\n" and "efg\n", offset 2, len 5 give "cd", then len
			// 2 gives "ef".
			len -= end - offset;
			offset = end; // next line

			rectangles.appendRectangle(x, 1 + i*height, x + w - x, rheight);
			++nrect;

			if( len <= 0 ) {
				break;
			}
		}

		if( toEOF ) {
			rectangles.appendRectangle(textLeft, 1 + (nlines-1)*height,
				0, rheight);
			++nrect;
		}

		return nrect;
	}

	public boolean acceptsControlChar(char ch)
	{
		// Newline and horizontal tab are inserted verbatim.
		//
		switch( ch ) {
		case '\n':
		case '\t':
			return true;

		default:
			return false;
		}
	}

	/**
	 * Runs after the character is already in the text, using line starts computed before the
	 * insert.
	 */
	public void charInserted(char ch, int pos)
	{
		char[] ca = text.getTextChars();
		int nchars = text.getTextLength();

		int n = lineNumberOfChar(lineOffsets, pos);
		int from = lineOffsets[n];

		if( ch == '\n' ) {
			// A newline typed at the start of a wrapped line can change where the previous line
			// breaks, so relayout starts one character earlier.
			if( pos == from && pos > 0 && ca[pos-1] != '\n' ) {
				// pos starts a wrapped line: relayout from the previous
				// character.
				refreshFrom(pos - 1);
			} else {
				refreshFrom(pos);
			}
			return;
		}

		// -----------------------------------------------------------------

		int nlines = lineOffsets.length;

		FontMetrics fm = getFontMetrics(settings.verbatimTextFont);
		int cwidth = fm.charWidth('x'); // monospaced

		int end;
		int lineEnd;

		if( n == nlines-1 ) {
			end = nchars;
			lineEnd = nchars;
		} else {
			end = lineOffsets[n+1];
			// The old start of the next line has moved one place right.
			lineEnd = end + 1; // because we just inserted one character
		}

		if( ca[lineEnd-1] == '\n' ) {
			--lineEnd;
		}

		int maxw = width - textLeft - TreeViewSettings.lineWrapIconWidth - textRight;

		// If the longer line still fits, only later line starts shift and only this line is
		// repainted. Otherwise the wrapping from here on may change.
		if( cwidth * (lineEnd - from) <= maxw ) {
			for(int i = n+1; i < nlines; ++i) {
				++lineOffsets[i];
			}

			int y = 1 + n * fm.getHeight();
			int rheight = fm.getAscent() + fm.getDescent();
			repaint(0, y, width, rheight, true);
		} else {
			refreshFrom(pos);
		}
	}

	/**
	 * Linear scan returning the last line whose start is at or before pos, or 0 when the array has
	 * a single entry.
	 */
	private static final int lineNumberOfChar(int[] lineOffsets, int pos)
	{
		int n = 1;
		while( n != lineOffsets.length &&
			lineOffsets[n] <= pos )
		{
			++n;
		}

		return n-1;
	}

	/**
	 * Runs after the character has left the text, using line starts computed before the delete.
	 */
	public void charDeleted(char ch, int pos)
	{
		int nchars = text.getTextLength();

		if( nchars == 0 ) { // empty node
			refreshFrom(0);
			return;
		}

		// -----------------------------------------------------------------

		char[] ca = text.getTextChars();
		int n = lineNumberOfChar(lineOffsets, pos);
		int from = lineOffsets[n];

		// Deleting the first character of a wrapped line may let characters move back onto the
		// previous line.
		if( pos == from && pos > 0 && ca[pos-1] != '\n' ) {
			// pos == first character of a wrapped line
			refreshFrom(pos - 1);
			return;
		}

		// -----------------------------------------------------------------

		int nlines = lineOffsets.length;

		int end;
		int lineEnd;

		if( n == nlines-1 ) {
			end = nchars;
			lineEnd = nchars;
		} else {
			end = lineOffsets[n+1];
			lineEnd = end - 1; // because we just deleted one character
		}

		// Detect all the cases which could reduce the number of lines.

		if( from == lineEnd ) { // the line becomes empty
			refreshFrom(pos);
			return;
		}

		// Assertion: from < lineEnd

		if( ca[lineEnd-1] == '\n' ) { // line ends with a newline
			for(int i = n+1; i < nlines; ++i) {
				--lineOffsets[i];
			}

			FontMetrics fm = getFontMetrics(settings.verbatimTextFont);
			int y = 1 + n * fm.getHeight();
			int rheight = fm.getAscent() + fm.getDescent();
			repaint(0, y, width, rheight, true);

			return;
		}

		// -----------------------------------------------------------------

		refreshFrom(pos);
	}

	// ---------------------------------------------------------------------

	private void refreshFrom(int from)
	{
		// Without a parent there are no size limits to lay out against.
		if( parent == null ) {
			return;
		}

		int oldw = this.width, oldh = this.height;

		// -----------------------------------------------------------------

		int maxw;

		Dimension size = new Dimension();
		parent.getSizeConstraints(this, size);
		maxw = size.width;

		int nlines = relayoutLines(maxw, from);

		// A height-only change lets the parent repaint from the bottom, with y as the height of
		// the relaid part. A width change has the parent redo everything.
		if( this.width != oldw || this.height != oldh ) {
			// Size changed: let the parent relayout and repaint.
			int y = 1 + nlines * getFontMetrics(settings.verbatimTextFont).getHeight();
			GadgetContainer.Side side;

			if( this.width == oldw ) {
				side = GadgetContainer.Side.BOTTOM;
				y = this.height - y;
			} else {
				side = GadgetContainer.Side.NONE;
				y = -1;
			}

			parent.paintRelayout(this, oldw, oldh, side, y);
		} else {
			// Same size: repaint directly the lines which were relayed out.
			//
			int y = 1 + nlines * getFontMetrics(settings.verbatimTextFont).getHeight();
			int h = this.height - y;
			repaint(0, y, this.width, h, true);
		}
	}
}
