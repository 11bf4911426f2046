/*
 * Lays out inline children into lines, either word-wrapped (whiteSpace NORMAL) or broken only at
 * newlines, and keeps that layout current as single characters are inserted or deleted. Text is
 * shown by ParagraphText pieces: adjacent pieces sharing one TextAccess show successive ranges of
 * the same text. Each layout rebuilds children and the lines array (first child index of each
 * line) by reusing those pieces in order, and copies the last one when more are needed.
 * layoutContentFromLine positions the lines; edits go through refeshTextLine, which patches a lone
 * piece in place, or refreshFromLine, which relays from a given line and informs the parent.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xml.doc.TextAccess;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.Dimension;
import java.awt.FontMetrics;

/**
 * A Container having in-line flow.
 * Only Styleds can be contained inside a Paragraph.
 */
public class Paragraph extends TextLineContainerBox
{
	/**
	 * Growable gadget array that builds the new children array during a layout. The constructor
	 * keeps the first count gadgets of the old array (those on lines that are not relaid) and
	 * starts at the old array's length; add doubles capacity when full, starting at 2 from empty.
	 */
	private final static class GadgetList
	{
		public GadgetList(Gadget array[], int count)
		{
			list = new Gadget[array.length]; // plenty
			System.arraycopy(array, 0, list, 0, count);
			this.count = count;
		}

		public void add(Gadget gadget)
		{
			if (count == list.length)
			{
				Gadget a[] = new Gadget[(count == 0) ? 2 : (2 * count)];
				System.arraycopy(list, 0, a, 0, count);
				list = a;
			}

			list[count++] = gadget;
		}

		public Gadget[] toArray()
		{
			Gadget array[] = new Gadget[count];
			System.arraycopy(list, 0, array, 0, count);
			return array;
		}

		public Gadget list[];
		public int count;
	}

	/**
	 * Growable list of line starts, as indices into the new gadget list; an entry of -1 marks a
	 * line that has been opened but whose first gadget is not known yet. The constructor uses the
	 * given array itself, so writes before a growth land in the caller's lines array; callers read
	 * lines[fromLineIndex] before constructing it.
	 */
	private final static class LineList
	{
		public LineList(int array[], int count)
		{
			this.list = array;
			this.count = count;

			if (count > 0)
			{
				// Pretend a line was just started.
				add(-1);
			}
		}

		/**
		 * Gives the current line the index the next gadget will get: records it when the list is
		 * empty or replaces a pending -1, and leaves a line that already has a start alone, so
		 * calling it before every add is harmless.
		 */
		public void check(int count)
		{
			if (this.count == 0)
			{
				add(count);
			}
			else if (list[this.count-1] < 0)
			{
				list[this.count-1] = count;
			}
		}

		public void add(int count)
		{
			if (this.count == list.length)
			{
				int a[] = new int[(this.count == 0) ? 2 : (2 * this.count)];
				System.arraycopy(list, 0, a, 0, this.count);
				list = a;
			}

			list[this.count++] = count;
		}

		/**
		 * A trailing -1 is a line opened with no gadget after it, for example text ending in a
		 * newline, so it is dropped rather than describing an empty line.
		 */
		public int[] toArray()
		{
			int n = (count > 0 && list[count-1] < 0) ? (count - 1) : count;

			int array[] = new int[n];
			System.arraycopy(list, 0, array, 0, n);
			return array;
		}

		public int list[];
		public int count;
	}

	/**
	 * Global switch read by wordWrap: when true, a word wider than an empty line is broken at the
	 * character that overflows; when false it stays whole and overflows.
	 */
	public static void setWrapLongWords(boolean wrapLongWords)
	{
		Paragraph.wrapLongWords = wrapLongWords;
	}

	public static boolean getWrapLongWords()
	{
		return wrapLongWords;
	}

	private static boolean wrapLongWords = false;

	public Paragraph()
	{
	}

	public Paragraph(Style style)
	{
		super(style);
	}

	public ParagraphText getFirstParagraphText(TextAccess textAccess)
	{
		int i = indexOfFirstParagraphText(textAccess);
		return (i < 0) ? null : ((ParagraphText) children[i]);
	}

	/**
	 * Matches TextAccess by identity (==); returns -1 when no piece shows that text.
	 */
	public int indexOfFirstParagraphText(TextAccess textAccess)
	{
		for (int i = 0; i < children.length; ++i)
		{
			Gadget child = children[i];

			if (child instanceof ParagraphText)
			{
				if (((ParagraphText) child).getTextAccess() == textAccess)
				{
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Appends only the first contiguous run of pieces showing textAccess, stopping at the first
	 * child after it that breaks the run; nothing is appended when there is none.
	 */
	public void getParagraphTexts(TextAccess textAccess,
				      com.obdelio.xmledit.gadget.GadgetList paraTexts)
	{
		int start = -1;
		int end = -1;

		for (int i = 0; i < children.length; ++i)
		{
			Gadget child = children[i];
			boolean found = false;

			if (child instanceof ParagraphText)
			{
				if (((ParagraphText) child).getTextAccess() ==
							textAccess)
				{
					found = true;

					if (start < 0)
					{
						start = i;
					}
					end = i;
				}
			}

			if (! found && start >= 0)
			{
				break;
			}
		}

		if (start >= 0)
		{
			paraTexts.appendGadgets(children, start, (end - start) + 1);
		}
	}

	protected void layoutContent(int maxWidth, int maxHeight,
							boolean recurse)
	{
		layoutContentFromLine(0, maxWidth, recurse);
	}

	/**
	 * Breaks children into lines from fromLineIndex on, positions each child within its line, and
	 * sets width, height and both baselines. Lines before fromLineIndex keep their positions and
	 * only add their size through recomputeSize. Returns the height of the relaid lines for left
	 * alignment, and the full height otherwise, since the alignment pass then moves children on
	 * every line.
	 */
	private int layoutContentFromLine(int fromLineIndex, int maxWidth,
							boolean recurse)
	{
		if (style.whiteSpace == Style.WhiteSpace.NORMAL)
		{
			wordWrap(fromLineIndex, maxWidth, recurse);
		}
		else
		{
			noWrap(fromLineIndex, maxWidth, recurse);
		}

		FontMetrics fm = getFontMetrics(style.font);

		int lineWidths[];
		if (style.textAlign == Style.TextAlign.LEFT)
		{
			lineWidths = null;
		}
		else
		{
			// Needed only for right or center alignment, where each line is shifted by the gap
			// between its width and the paragraph width.
			lineWidths = new int[lines.length];
		}

		height = 0;
		width = 0;

		// Holds the height of the untouched lines; subtracting it from the result leaves only the
		// height of what was relaid.
		int heightBefore = 0; // We want to minimize "damage".

		if (fromLineIndex > 0)
		{
			recomputeSize(fromLineIndex, lineWidths);

			heightBefore = height;
		}

		for (int i = fromLineIndex; i < lines.length; ++i)
		{
			int firstChild = lines[i];
			int limitChild = (i+1 >= lines.length) ? children.length : lines[i+1];

			int lineWidth = 0;
			int minY = Integer.MAX_VALUE;
			int maxY = Integer.MIN_VALUE;
			int heightAdjustedVerticalAligns = 0;

			if (lineWidths == null)
			{
				if (style.textIndent > 0)
				{
					lineWidth = (i == 0) ? style.textIndent : 0;
				}
				else if (style.textIndent < 0)
				{
					lineWidth = (i == 0) ? 0 : -style.textIndent;
				}
			}

			for (int j = firstChild; j < limitChild; ++j)
			{
				Gadget child = children[j];
				Style childStyle = ((Styled) child).getStyle();

				child.x = lineWidth;
				lineWidth += child.width;

				// Margins count only for non-text children and only when positive.
				if (! (child instanceof ParagraphText))
				{
					if (childStyle.marginLeft > 0)
					{
						child.x += childStyle.marginLeft;
						lineWidth += childStyle.marginLeft;
					}

					if (childStyle.marginRight > 0)
					{
						lineWidth += childStyle.marginRight;
					}
				}

				boolean heightAdjusting = true;
				int childBaseLine;
				int offset;

				// These aligns give y relative to the line's baseline, negative being above it,
				// and feed the minY..maxY span; TOP, BOTTOM and any other value only contribute
				// their height and are placed in the second pass.
				switch (childStyle.verticalAlign)
				{
					case SUPER:
					case SUB:
						heightAdjusting = false;

						// Half of the parent font's ascent plus descent moves the child's
						// baseline, or its bottom when it has no first baseline, down for SUB and
						// up for SUPER; ascent 12 and descent 4 give 8, so a SUPER text's baseline
						// sits at y -8.
						offset = (fm.getAscent() + fm.getDescent()) / 2;
						if (childStyle.verticalAlign == Style.VerticalAlign.SUPER)
						{
							offset = -offset;
						}

						if (child instanceof TextLines && (childBaseLine = ((TextLines) child).getFirstBaseLine()) >= 0)
						{
							child.y = offset - childBaseLine;
						}
						else
						{
							child.y = offset - child.height;
						}
						break;
					case TEXT_TOP:
						heightAdjusting = false;

						child.y = -fm.getAscent();
						break;
					case TEXT_BOTTOM:
						heightAdjusting = false;

						child.y = fm.getDescent() - child.height;
						break;
					case MIDDLE:
						heightAdjusting = false;

						// Centers the child on a point (ascent - descent) / 2 above the baseline;
						// with ascent 12 and descent 4 that is 4, so a child 10 high gets y -9.
						offset = (fm.getAscent() - fm.getDescent()) / 2;

						child.y = -offset - child.height / 2;
						break;
					case BASELINE:
						heightAdjusting = false;

						if (child instanceof TextLines && (childBaseLine = ((TextLines) child).getFirstBaseLine()) >= 0)
						{
							child.y = -childBaseLine;
						}
						else
						{
							child.y = -child.height;
						}
						break;
					default:
						break;
				}

				if (heightAdjusting)
				{
					if (child.height > heightAdjustedVerticalAligns)
					{
						heightAdjustedVerticalAligns = child.height;
					}
				}
				else
				{
					if (child.y < minY)
					{
						minY = child.y;
					}
					if ((child.y + child.height) > maxY)
					{
						maxY = child.y + child.height;
					}
				}
			}

			if (lineWidth > width)
			{
				width = lineWidth;
			}

			if (lineWidths != null)
			{
				lineWidths[i] = lineWidth;
			}

			// A line with no baseline-relative child gets a span as tall as its tallest other
			// child, sitting above the baseline.
			if (minY == Integer.MAX_VALUE)
			{
				minY = -heightAdjustedVerticalAligns;
				maxY = 0;
			}

			// When such a child is taller than the baseline span, the span is centered in the line
			// by lowering minY by half the difference: span -8..2 with a 20-high child moves minY
			// to -13 and the line is 20 high. Otherwise the line is exactly as high as the span.
			if (heightAdjustedVerticalAligns > (maxY - minY))
			{
				minY -= (heightAdjustedVerticalAligns -
					(maxY - minY)) / 2;
			}
			else
			{
				heightAdjustedVerticalAligns = maxY - minY;
			}

			// Converts to paragraph positions: height is this line's top, TOP and BOTTOM children
			// hug its edges, and the rest shift so minY lands on the line top.
			for (int j = firstChild; j < limitChild; ++j)
			{
				Gadget child = children[j];
				Style childStyle = ((Styled) child).getStyle();

				switch (childStyle.verticalAlign)
				{
					case TOP:
						child.y = height;
						break;
					case BOTTOM:
						child.y = height +
							heightAdjustedVerticalAligns -
							child.height;
						break;
					default:
						child.y = height + (child.y - minY);
						break;
				}
			}

			// -minY is the distance from the line top to its baseline; both baselines are measured
			// from the paragraph top.
			if (i == 0)
			{
				firstBaseLine = -minY;
			}
			if (i == (lines.length - 1))
			{
				lastBaseLine = height - minY;
			}

			height += heightAdjustedVerticalAligns;
		}

		// A positive maxWidth makes the paragraph take the whole offered width whatever its
		// content; width and height never go below 3.
		if (maxWidth > 0)
		{
			if (width < maxWidth)
			{
				width = maxWidth;
			}
		}
		if (width < 3)
		{
			width = 3;
		}
		if (height < 3)
		{
			height = 3;
		}

		if (lineWidths == null)
		{
			return height - heightBefore;
		}

		// Fix alignment.

		int leftLimit = style.borderWidth + style.paddingLeft;

		// Preceding lines were already aligned: move them back to the
		// left edge before all lines get aligned again.

		for (int i = 0; i < fromLineIndex; ++i)
		{
			int firstChild = lines[i];
			int limitChild = (i+1 >= lines.length) ? children.length : lines[i+1];

			// These children already carry the border and padding offset, so their left edge goes
			// back to leftLimit, whereas relaid lines start at 0 and receive that offset later in
			// refreshFromLine.
			int delta = -children[firstChild].x + leftLimit;

			for (int j = firstChild; j < limitChild; ++j)
			{
				children[j].x += delta;
			}
		}

		for (int i = 0; i < lines.length; ++i)
		{
			int firstChild = lines[i];
			int limitChild = (i+1 >= lines.length) ? children.length : lines[i+1];

			int delta = 0;

			switch (style.textAlign)
			{
				case RIGHT:
					delta = width - lineWidths[i];
					break;
				case CENTER:
					delta = (width - lineWidths[i]) / 2;
					break;
				default:
					break;
			}

			for (int j = firstChild; j < limitChild; ++j)
			{
				children[j].x += delta;
			}
		}

		return height;
	}

	// Recomputes width and height for lines in range
	// [0, beyondLineIndex-1].

	private void recomputeSize(int beyondLineIndex, int lineWidths[])
	{
		// Derives each untouched line's height from its children's vertical extent and its width
		// from the first child's x to the last child's right edge plus a positive right margin,
		// adding both into width and height, which the caller has reset to 0.
		for (int i = 0; i < beyondLineIndex; ++i)
		{
			int firstChild = lines[i];
			int limitChild = (i+1 >= lines.length) ? children.length : lines[i+1];

			int minY = Integer.MAX_VALUE;
			int maxY = Integer.MIN_VALUE;

			for (int j = firstChild; j < limitChild; ++j)
			{
				Gadget child = children[j];

				if (child.y < minY)
				{
					minY = child.y;
				}
				if ((child.y + child.height) > maxY)
				{
					maxY = child.y + child.height;
				}
			}

			Gadget child = children[limitChild-1];

			int lineWidth = child.x + child.width -
						children[firstChild].x;

			if (! (child instanceof ParagraphText))
			{
				Style childStyle = ((Styled) child).getStyle();

				if (childStyle.marginRight > 0)
				{
					lineWidth += childStyle.marginRight;
				}
			}

			if (lineWidth > width)
			{
				width = lineWidth;
			}

			if (lineWidths != null)
			{
				lineWidths[i] = lineWidth;
			}

			height += maxY - minY;
		}
	}

	/**
	 * Breaks lines only at newline characters. Children before lines[fromLineIndex] carry over
	 * unchanged; from there each run of pieces sharing a TextAccess is re-split by doNoWrap, and
	 * any other child is added to the current line, laid out unconstrained when recurse is set.
	 * children and lines are replaced only at the end, since the loop reads the old children
	 * throughout.
	 */
	private void noWrap(int fromLineIndex, int maxWidth, boolean recurse)
	{
		int firstChild = (lines.length > 0) ? lines[fromLineIndex] : 0;

		GadgetList gl = new GadgetList(children, firstChild);
		LineList ll = new LineList(lines, fromLineIndex);

		int j = firstChild;
		while (j < children.length)
		{
			Gadget child = children[j];

			if (child instanceof ParagraphText)
			{
				// All the subsequent ParagraphTexts whose
				// textAccesses are the same are processed
				// together.

				ParagraphText pt = (ParagraphText) child;
				TextAccess textAccess = pt.getTextAccess();

				int first = j;
				int last = j;

				while ((last + 1) < children.length)
				{
					Gadget nextChild = children[last + 1];

					if (! (nextChild instanceof ParagraphText))
					{
						break;
					}
					if (((ParagraphText) nextChild).getTextAccess() != textAccess)
					{
						break;
					}

					++last;
				}

				doNoWrap(first, last, gl, ll);
				// Leaves j on the run's last piece so the ++j below moves past the whole run.
				j = last;
			}
			else
			{
				// Starts a line opened by a preceding newline at this gadget.
				ll.check(gl.count);

				if (recurse)
				{
					child.layout(-1, -1, true);
				}

				gl.add(child);
			}

			++j;
		}

		lines = ll.toArray();
		children = gl.toArray();
	}

	/**
	 * Width left for a child inside a content width: subtracts |textIndent| for left alignment and
	 * positive margins, never going below 1; a width of 0 or less, meaning unconstrained, is
	 * returned unchanged. Width 200, textIndent -20 and marginLeft 5 give 175.
	 */
	private int getConstrainedChildWidth(Gadget child, int width)
	{
		int minWidth = width;

		if (width > 0)
		{
			if (style.textAlign == Style.TextAlign.LEFT)
			{
				minWidth -= Math.abs(style.textIndent);
			}

			Style childStyle = ((Styled) child).getStyle();
			if (childStyle.marginLeft > 0)
			{
				minWidth -= childStyle.marginLeft;
			}
			if (childStyle.marginRight > 0)
			{
				minWidth -= childStyle.marginRight;
			}

			if (minWidth <= 0)
			{
				minWidth = 1;
			}
		}

		return minWidth;
	}

	/**
	 * Splits the text shown by pieces first..last into one piece per line, each ending just after
	 * its '\n', so "ab\ncd" becomes ranges [0,3) and [3,5) on two lines. Pieces are reused in
	 * order, then copies of the last are made; old pieces not needed are not added to gl. Empty
	 * text still gets one piece, and text ending in '\n' leaves a pending line with no piece.
	 */
	private void doNoWrap(int first, int last, GadgetList gl,
								LineList ll)
	{
		ParagraphText pt = (ParagraphText) children[first];
		TextAccess textAccess = pt.getTextAccess();

		int count = textAccess.getTextLength();
		char chars[] = textAccess.getTextChars();

		// Scans from the first piece's range offset to the end of the text, treating the group as
		// one text.
		int offset = pt.getRangeOffset();

		for (int i = offset; i < count; ++i)
		{
			char c = chars[i];

			if (c == '\n')
			{
				// The current line starts at this piece if it has no start yet, and add(-1) opens
				// the next line for whatever gadget follows.
				ll.check(gl.count);
				ll.add(-1);

				if (first <= last)
				{
					pt = (ParagraphText) children[first++];
				}
				else
				{
					pt = ((ParagraphText) children[last]).copy();
				}

				pt.setRange(offset, (i + 1) - offset);
				pt.layout(-1, -1, false);

				gl.add(pt);
				offset = i + 1;
			}
		}

		if (offset < count || count == 0)
		{
			ll.check(gl.count);

			if (first <= last)
			{
				pt = (ParagraphText) children[first++];
			}
			else
			{
				pt = ((ParagraphText) children[last]).copy();
			}

			pt.setRange(offset, count - offset);
			pt.layout(-1, -1, false);

			gl.add(pt);
		}
	}

	/**
	 * Measured instead of an empty text, so an empty element still gets the width of one 'M'.
	 */
	private static final char[] EM = { 'M' };

	/**
	 * Greedy word wrap from fromLineIndex on. A word builds up as a candidate (first child index,
	 * text offset and width) that is committed to the line at whitespace; a candidate that would
	 * overflow a non-empty line is cut off by putLine and begins the next line. Positions always
	 * name the first piece of a same-text group with an offset into the whole text, which is what
	 * putLine expects.
	 */
	private void wordWrap(int fromLineIndex, int maxWidth, boolean recurse)
	{
		if (children.length == 0)
		{
			lines = new int[0];
			return;
		}

		int firstChild = (lines.length > 0) ? lines[fromLineIndex] : 0;

		GadgetList gl = new GadgetList(children, firstChild);
		LineList ll = new LineList(lines, fromLineIndex);

		// lineWidth is the width available for the current line,
		// nextLineWidth the width available for the following lines.

		int nextLineWidth = Integer.MAX_VALUE;
		int lineWidth = Integer.MAX_VALUE;

		if (maxWidth > 0)
		{
			nextLineWidth = maxWidth;
			lineWidth     = maxWidth;

			if (style.textAlign == Style.TextAlign.LEFT)
			{
				if (style.textIndent > 0)
				{
					lineWidth     = maxWidth - style.textIndent;
					nextLineWidth = maxWidth;
				}
				else if (style.textIndent < 0)
				{
					lineWidth     = maxWidth;
					nextLineWidth = maxWidth + style.textIndent;
				}

				if (fromLineIndex > 0)
				{
					lineWidth = nextLineWidth;
				}
			}
		}

		int lineStart = firstChild;
		// lineStart is a child index.
		int lineStartOffset = (children[firstChild] instanceof ParagraphText) ?
						((ParagraphText) children[firstChild]).getRangeOffset() : -1;

		// Width committed to the current line; 0 means the line is empty, which decides whether an
		// overflowing candidate moves down or stays.
		int lineCurrentWidth = 0;

		// The candidate is a word (or a non-text child) which has not
		// yet been committed to the current line.

		int candidate = -1;
		int candidateOffset = -1;
		int candidateWidth = 0;

		// Next old child that putLine may reuse as a text piece; it advances as pieces are handed
		// out, so each old piece is used at most once.
		int nextChild = firstChild;

		for (int i = firstChild; i < children.length; ++i)
		{
			Gadget child = children[i];
			Style childStyle = ((Styled) child).getStyle();

			if (child instanceof ParagraphText)
			{
				ParagraphText pt = (ParagraphText) child;
				TextAccess textAccess = pt.getTextAccess();
				int count = textAccess.getTextLength();
				char chars[] = textAccess.getTextChars();
				FontMetrics fm = getFontMetrics(childStyle.font);

				if (count == 0)
				{
					// If ParagraphText is empty, then it represents
					// an "empty element". Thus pretend that it
					// contains one char.

					count = 1;
					chars = EM; // Fake metric ('M').
				}

				int offset = pt.getRangeOffset();

				for (int j = offset; j < count; ++j)
				{
					char c = chars[j];
					int charWidth = PaintUtil.charWidth(fm, c);

					switch (c)
					{
						case '\n':
						case '\r':
						case ' ':
						case '\t':
							// Whitespace that is the text's last character joins the candidate
							// instead of ending it, so it stays with the preceding word and wraps
							// with it.
							if (j+1 >= count)
							{
								// "Wrap" space.

								if (c == '\n')
								{
									// It'll take
									// "some" space anyway.

									charWidth = Icon.getInfo(Icon.Id.LINE_BREAK).width;
								}

								if (candidate < 0)
								{
									candidate = i;
									candidateOffset = j;
								}

								candidateWidth += charWidth;

								if ((lineCurrentWidth + candidateWidth) > lineWidth &&
									lineCurrentWidth > 0)
								{
									nextChild = putLine(nextChild, lineStart, lineStartOffset, candidate, candidateOffset, gl, ll);

									ll.add(-1); // Next line will start at.

									lineWidth = nextLineWidth;
									lineStart = candidate;
									lineStartOffset = candidateOffset;
									lineCurrentWidth = 0;
								}
								else
								{
									candidate = -1;
									candidateOffset = -1;

									lineCurrentWidth += candidateWidth;
									candidateWidth = 0;
								}

								// A final newline forces a break right after this text: the new
								// line starts at the next child, at offset 0 if it is a text
								// piece, or -1 otherwise.
								if (c == '\n')
								{
									// Skip any ParagraphTexts that have
									// same textAccess.

									while ((i+1) < children.length)
									{
										Gadget following = children[i+1];

										if (! (following instanceof ParagraphText))
										{
											break;
										}

										if (((ParagraphText) following).getTextAccess() != textAccess)
										{
											break;
										}

										++i;
									}

									// New line begins at "i+1" child,
									// "offset 0" of "i+1" ParagraphText.
									// However it's legal for no more
									// ParagraphText to exist.

									int newLineStart = i+1;
									int newLineStartOffset = ((i+1) < children.length) &&
										(children[i+1] instanceof ParagraphText) ?
										0 : -1;

									nextChild = putLine(nextChild, lineStart, lineStartOffset, newLineStart, newLineStartOffset, gl, ll);

									ll.add(-1);

									lineWidth = nextLineWidth;
									lineStart = newLineStart;
									lineStartOffset = newLineStartOffset;
									lineCurrentWidth = 0;

									candidate = -1;
									candidateOffset = -1;
									candidateWidth = 0;
								}
							}
							else
							{
								// Whitespace ends the word, so a pending candidate is committed
								// before the whitespace itself is measured.
								if (candidate >= 0)
								{
									candidate = -1;
									candidateOffset = -1;

									lineCurrentWidth += candidateWidth;
									candidateWidth = 0;
								}

								// A space that fits is committed; a newline, or a space that
								// doesn't fit, ends the line just after itself, so the space stays
								// on the line it follows and the next line starts with the next
								// character.
								if (c != '\n' && (lineCurrentWidth + charWidth) <= lineWidth)
								{
									lineCurrentWidth += charWidth;
								}
								else // Hard break or current line is full.
								{
									// Break the line at "offset j+1".

									nextChild = putLine(nextChild, lineStart, lineStartOffset, i, j+1, gl, ll);

									ll.add(-1); // Next line will start now.

									lineWidth = nextLineWidth;
									lineStart = i;
									lineStartOffset = j+1;
									lineCurrentWidth = 0;
								}
							}
							break;
						default:
							if (candidate < 0)
							{
								candidate = i;
								candidateOffset = j;
							}

							candidateWidth += charWidth;

							// An overflowing word moves whole to a new line when the line already
							// holds something; on an empty line it stays and overflows unless
							// getWrapLongWords() is true.
							if ((lineCurrentWidth + candidateWidth) > lineWidth)
							{
								if (lineCurrentWidth > 0)
								{
									nextChild = putLine(nextChild, lineStart, lineStartOffset, candidate, candidateOffset, gl, ll);

									ll.add(-1);

									lineWidth = nextLineWidth;
									lineStart = candidate;
									lineStartOffset = candidateOffset;
									lineCurrentWidth = 0;
								}
								else if (getWrapLongWords())
								{
									// "hard" break the word at "offset j".

									candidate = i;
									candidateOffset = j;
									candidateWidth = charWidth;

									nextChild = putLine(nextChild, lineStart, lineStartOffset, candidate, candidateOffset, gl, ll);

									ll.add(-1);

									lineWidth = nextLineWidth;
									lineStart = candidate;
									lineStartOffset = candidateOffset;
									lineCurrentWidth = 0;
								}
							}
							break;
					}
				}

				// Skip all subsequent ParagraphTexts using the
				// same textAccess.
				while ((i+1) < children.length)
				{
					Gadget following = children[i+1];

					if (! (following instanceof ParagraphText))
					{
						break;
					}

					if (((ParagraphText) following).getTextAccess() != textAccess)
					{
						break;
					}

					++i;
				}
			}
			else
			{
				if (recurse)
				{
					child.layout(-1, -1, true);
				}

				// A non-text child joins the current candidate, so it stays glued to adjacent text
				// with no whitespace between; with no candidate it starts one with offset -1.
				if (candidate < 0)
				{
					candidate = i;
					candidateOffset = -1;
				}

				candidateWidth += child.width;

				if (childStyle.marginLeft > 0)
				{
					candidateWidth += childStyle.marginLeft;
				}
				if (childStyle.marginRight > 0)
				{
					candidateWidth += childStyle.marginRight;
				}

				// There is no long-word break here: a child wider than an empty line stays on it.
				if ((lineCurrentWidth + candidateWidth) > lineWidth &&
					lineCurrentWidth > 0)
				{
					nextChild = putLine(nextChild, lineStart, lineStartOffset, candidate, candidateOffset, gl, ll);

					ll.add(-1);

					lineWidth = nextLineWidth;
					lineStart = candidate;
					lineStartOffset = candidateOffset;
					lineCurrentWidth = 0;
				}
			}
		}

		// Emits the last line unless nothing is left, as after a final newline, whose pending line
		// toArray then drops.
		if ((lineCurrentWidth + candidateWidth) > 0)
		{
			putLine(nextChild, lineStart, lineStartOffset, children.length, -1, gl, ll);
		}

		lines = ll.toArray();
		children = gl.toArray();
	}

	/**
	 * Appends one line's gadgets to gl, from child start at startOffset up to child end at
	 * endOffset, where an end offset of 0 or -1 means the line stops before child end. Each text
	 * group yields one piece over its part of the text, taken from old pieces at or after
	 * nextChild or copied when none remain; returns the advanced nextChild.
	 */
	private int putLine(int nextChild,
			int start, int startOffset,
			int end, int endOffset,
			GadgetList gl, LineList ll)
	{
		// Starts the pending line at the first gadget about to be added.
		ll.check(gl.count);

		int lastChild = end;
		if (start != end && endOffset <= 0)
		{
			// "end" child won't be present on the line.

			lastChild = end-1;
		}

		for (int i = start; i <= lastChild; ++i)
		{
			Gadget child = children[i];

			if (child instanceof ParagraphText)
			{
				ParagraphText pt = (ParagraphText) child;
				TextAccess textAccess = pt.getTextAccess();

				ParagraphText pt2 = null;
				for (int j = nextChild; j < children.length; ++j)
				{
					Gadget c2 = children[j];
					if (c2 instanceof ParagraphText)
					{
						if (((ParagraphText) c2).getTextAccess() == textAccess)
						{
							pt2 = (ParagraphText) c2;
							nextChild = j+1;
							break;
						}
					}
				}

				if (pt2 == null)
				{
					pt2 = pt.copy();
				}

				// A line from (3, 10) to (3, 25) gives child 3's text one piece with offset 10 and
				// length 15; a group lying fully inside the line runs from 0 to its text length.
				int offset = (i == start) ? startOffset : 0;
				int count = ((i == end) ? endOffset : textAccess.getTextLength()) - offset;

				pt2.setRange(offset, count);
				pt2.layout(-1, -1, false);

				gl.add(pt2);

				// Skips the rest of the group, since one piece already covers all of its text on
				// this line.
				while ((i+1) < end)
				{
					Gadget following = children[i+1];

					if (! (following instanceof ParagraphText))
					{
						break;
					}

					if (((ParagraphText) following).getTextAccess() != textAccess)
					{
						break;
					}

					++i;
				}
			}
			else
			{
				gl.add(child);
			}
		}

		return nextChild;
	}

	/**
	 * Offers the child the content width less indent and its margins, with height unconstrained as
	 * -1.
	 */
	public void getSizeConstraints(Gadget child, Dimension size)
	{
		Box.getContentSizeConstraints(this, style, size);

		size.width = getConstrainedChildWidth(child, size.width);
		size.height = -1;
	}

	/**
	 * Relays only from the changed child's line on; the size and side arguments are not used.
	 */
	public void paintRelayout(Gadget child, int oldWidth, int oldHeight,
						GadgetContainer.Side side, int delta)
	{
		int childIndex = indexOfChild(child);
		int lineIndex = lineIndexOfChild(childIndex);

		refreshFromLine(lineIndex);
	}

	/**
	 * Counts line starts after the first that are at or before child, giving the line holding it;
	 * lines {0, 3, 7} and child 5 give 1. Relies on lines being ascending.
	 */
	private int lineIndexOfChild(int child)
	{
		int lineIndex = 0;

		for (int i = 1; i < lines.length; ++i)
		{
			if (lines[i] <= child)
			{
				++lineIndex;
			}
			else
			{
				break;
			}
		}

		return lineIndex;
	}

	// Lays out the paragraph again starting at the given line, then
	// repaints it or notifies the parent of the size change.

	private void refreshFromLine(int fromLineIndex)
	{
		int oldWidth = width;
		int oldHeight = height;
		int oldFirstBaseLine = firstBaseLine;
		int oldLastBaseLine = lastBaseLine;

		// right is the whole horizontal inset, both borders plus both paddings; it narrows the
		// width offered to layout and widens the result.
		int left = style.borderWidth + style.paddingLeft;
		int top = style.borderWidth + style.paddingTop;
		int right = left + style.borderWidth + style.paddingRight;
		int bottom = style.borderWidth + style.paddingBottom;

		// Recompute width.

		Dimension size = new Dimension();

		parent.getSizeConstraints(this, size);
		size.height = -1;

		if (size.width > 0)
		{
			size.width -= right;
			if (size.width <= 0)
			{
				size.width = 1;
			}
		}

		int lineHeight =
			layoutContentFromLine(fromLineIndex, size.width, false);

		// Translate the relaid children by the border and padding.

		int firstChild2 = (lines.length > 0) ? lines[fromLineIndex] : 0;

		// Only relaid children are shifted; earlier ones already carry the offset.
		for (int i = firstChild2; i < children.length; ++i)
		{
			Gadget child = children[i];

			child.x += left;
			child.y += top;
		}

		width += right;
		height += top + bottom;
		lineHeight += bottom;

		if (fromLineIndex == 0)
		{
			firstBaseLine += top;
		}
		lastBaseLine += top;

		// With unchanged outer geometry the parent has nothing to move, so this paragraph only
		// repaints itself.
		if (width == oldWidth && height == oldHeight &&
			firstBaseLine == oldFirstBaseLine &&
			lastBaseLine == oldLastBaseLine)
		{
			repaint(0, 0, width, height, true);
		}
		else if (parent != null)
		{
			// Same width: the parent gets a bottom-side change of lineHeight, the relaid lines
			// plus the bottom inset; a width change passes no side and delta -1.
			if (width == oldWidth)
			{
				GadgetContainer.Side side = GadgetContainer.Side.BOTTOM;

				parent.paintRelayout(this, oldWidth, oldHeight,
								side, lineHeight);
			}
			else
			{
				GadgetContainer.Side side = GadgetContainer.Side.NONE;
				int delta = -1;

				parent.paintRelayout(this, oldWidth, oldHeight,
								side, delta);
			}
		}
	}

	/**
	 * Chooses between an in-place update and a relayout. With wrapping, whitespace adds a break
	 * point, so layout restarts one line above the character's line, as part of a split word may
	 * now fit on the line before.
	 */
	public void charInserted(char c, TextAccess textAccess, int offset)
	{
		if (style.whiteSpace == Style.WhiteSpace.NORMAL)
		{
			switch (c)
			{
				case '\r': // CR treated as a space.
				case '\n':
				case ' ':
				case '\t':
					int child = childIndexOfTextOffset(textAccess, offset);
					int lineIndex = lineIndexOfChild(child);

					--lineIndex;
					if (lineIndex < 0)
					{
						lineIndex = 0;
					}

					refreshFromLine(lineIndex);
					break;
				default:
					// Other characters only change their piece's width; refeshTextLine falls back
					// to a relayout when that piece no longer fits.
					refeshTextLine(textAccess, offset, false);
					break;
			}
		}
		else
		{
			// Whitespace is preserved.

			switch (c)
			{
				case '\n':
					{
						int child = childIndexOfTextOffset(textAccess, offset);
						int lineIndex = lineIndexOfChild(child);
						refreshFromLine(lineIndex);
					}
					break;
				default:
					// A character appended right after a trailing newline needs a new last line,
					// as doNoWrap made no piece after that newline, so layout restarts from the
					// line of the piece holding it.
					if (offset == (textAccess.getTextLength() - 1) &&
							offset > 0 &&
							textAccess.getTextChar(offset-1) == '\n')
					{
						int child = childIndexOfTextOffset(textAccess, offset);
						int lineIndex = lineIndexOfChild(child);
						refreshFromLine(lineIndex);
					}
					else
					{
						refeshTextLine(textAccess, offset, false);
					}
					break;
			}
		}
	}

	/**
	 * With wrapping, any deletion can let text move up, so layout always restarts one line before
	 * the edited one.
	 */
	public void charDeleted(char c, TextAccess textAccess, int offset)
	{
		if (style.whiteSpace == Style.WhiteSpace.NORMAL)
		{
			int childIndex = childIndexOfTextOffset(textAccess, offset);
			int lineIndex = lineIndexOfChild(childIndex);

			--lineIndex;
			if (lineIndex < 0)
			{
				lineIndex = 0;
			}

			refreshFromLine(lineIndex);
		}
		else
		{
			// Whitespace is preserved.

			switch (c)
			{
				case '\n':
					{
						int childIndex = childIndexOfTextOffset(textAccess, offset);
						int lineIndex = lineIndexOfChild(childIndex);
						refreshFromLine(lineIndex);
					}
					break;
				default:
					// Deleting the only character after a trailing newline removes the last line;
					// the piece holding offset-1, the newline, locates where to relay.
					if (offset == textAccess.getTextLength() &&
							offset > 0 &&
							textAccess.getTextChar(offset-1) == '\n')
					{
						int childIndex = childIndexOfTextOffset(textAccess, offset-1);
						int lineIndex = lineIndexOfChild(childIndex);
						refreshFromLine(lineIndex);
					}
					else
					{
						refeshTextLine(textAccess, offset, true);
					}
					break;
			}
		}
	}

	/**
	 * After one character was inserted or deleted at offset, updates only the piece holding it
	 * when that piece is alone on its line and fits both before and after; otherwise relays from
	 * that piece's line.
	 */
	private void refeshTextLine(TextAccess textAccess, int offset,
							boolean deleted)
	{
		int childIndex = childIndexOfTextOffset(textAccess, offset);
		if (childIndex < 0)
		{
			return;
		}

		int lineIndex = -1;
		int lastLineIndex = lines.length - 1;

		for (int k = 0; k <= lastLineIndex; ++k)
		{
			if (lines[k] == childIndex)
			{
				lineIndex = k;
				break;
			}
		}

		// Only a child which is alone on its line can be updated
		// in place.

		if (lineIndex < 0)
		{
			refreshFromLine(lineIndexOfChild(childIndex));
			return;
		}
		// A piece that starts the last line but has more children after it shares that line.
		if (lineIndex == lastLineIndex && childIndex < (children.length - 1))
		{
			refreshFromLine(lineIndexOfChild(childIndex));
			return;
		}
		// Unless the next line starts at the following child, the piece shares its line.
		if (lineIndex < lastLineIndex && lines[lineIndex+1] != (childIndex+1))
		{
			refreshFromLine(lineIndexOfChild(childIndex));
			return;
		}

		ParagraphText pt = (ParagraphText) children[childIndex];

		int oldWidth = pt.width;
		if (deleted)
		{
			pt.setRange(pt.getRangeOffset(), pt.getRangeLength() - 1);
		}
		else
		{
			pt.setRange(pt.getRangeOffset(), pt.getRangeLength() + 1);
		}
		pt.layout(-1, -1, false);

		int leftLimit = style.borderWidth + style.paddingLeft;

		int availableWidth = width -
				(leftLimit + style.paddingRight + style.borderWidth);

		if (style.textAlign == Style.TextAlign.LEFT)
		{
			if (style.textIndent > 0 && lineIndex == 0)
			{
				availableWidth -= style.textIndent;
			}
			else if (style.textIndent < 0 && lineIndex > 0)
			{
				availableWidth += style.textIndent;
			}
		}

		if (availableWidth <= 0)
		{
			availableWidth = 1;
		}

		// Both the old and the new width must fit for the piece to be updated in place.
		if (oldWidth < availableWidth && pt.width <= availableWidth)
		{
			// Later pieces of the same text shift their range offsets by one so they keep showing
			// the same characters; the loops stop at the first child of another text, since a
			// text's pieces are contiguous.
			if (deleted)
			{
				for (int k = childIndex+1; k < children.length; ++k)
				{
					Gadget child = children[k];
					if (child instanceof ParagraphText)
					{
						ParagraphText pt2 = (ParagraphText) child;
						if (pt2.getTextAccess() == textAccess)
						{
							pt2.setRange(pt2.getRangeOffset() - 1,
									pt2.getRangeLength());
						}
						else
						{
							// All ParagraphTexts using the same
							// TextAccess are next to each other.

							break;
						}
					}
					else
					{
						break;
					}
				}
			}
			else
			{
				for (int k = childIndex+1; k < children.length; ++k)
				{
					Gadget child = children[k];
					if (child instanceof ParagraphText)
					{
						ParagraphText pt2 = (ParagraphText) child;
						if (pt2.getTextAccess() == textAccess)
						{
							pt2.setRange(pt2.getRangeOffset() + 1,
									pt2.getRangeLength());
						}
						else
						{
							// All ParagraphTexts using the same
							// TextAccess are next to each other.

							break;
						}
					}
					else
					{
						break;
					}
				}
			}

			// Keeps the piece's right edge (RIGHT) or center (CENTER) fixed as it changes width;
			// growing by 6 moves a right-aligned piece 6 left and a centered one 3.
			switch (style.textAlign)
			{
				case RIGHT:
					pt.x -= pt.width - oldWidth;
					break;
				case CENTER:
					pt.x -= (pt.width - oldWidth) / 2;
					break;
				default:
					break;
			}

			// Repaints the piece's line band across the content width.
			repaint(leftLimit, pt.y, availableWidth, pt.height, true);
		}
		else
		{
			refreshFromLine(lineIndexOfChild(childIndex));
		}
	}

	/**
	 * Returns the piece of textAccess whose range contains offset; if none does, the last piece of
	 * that text, and -1 if the text has no piece.
	 */
	private int childIndexOfTextOffset(TextAccess textAccess, int offset)
	{
		int childIndex = -1;

		for (int k = 0; k < children.length; ++k)
		{
			Gadget child = children[k];
			if (child instanceof ParagraphText)
			{
				ParagraphText pt = (ParagraphText) child;

				if (pt.getTextAccess() == textAccess)
				{
					// Don't stop at first!
					childIndex = k;

					if (pt.containsChar(offset))
					{
						return childIndex;
					}
				}
			}
		}

		return childIndex;
	}

	/**
	 * Index in children of the first gadget on each line, ascending; each line runs to the next
	 * entry or the end of children. Empty until the first layout.
	 */
	private int[] lines = new int[0];
}
