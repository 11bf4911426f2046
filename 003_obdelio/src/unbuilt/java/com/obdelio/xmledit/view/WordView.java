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
 * View of a TextNode. Renders character data word-wrapped.
 */
public final class WordView extends Gadget
    implements TextNodeView, TextNodeViewText
{
    /**
     * When rendering character data, used to decide whether a word
     * should be wrapped across lines or whether it should be
     * truncated when it cannot be inserted on a single line.
     *
     * When true, word is wrapped.
     * When false, word is truncated.
     */
    private static boolean wrapLongWords;

    /**
     * The flag is static and shared by all views. It is read both when breaking lines and when
     * deciding where a drawn line ends, so a layout computed under one value is read under the
     * current one until it is laid out again.
     */
    public static void setWrapLongWords(boolean wrap)
    {
        wrapLongWords = wrap;
    }

    public static boolean getWrapLongWords()
    {
        return wrapLongWords;
    }

    public final TextNode text;
    public final TreeViewSettings settings;

    /**
     * Array describing the layout of lines containing (at least one
     * character of) the text laid out by this gadget.
     *
     * Line #0 <=> lineLayout[0..1],
     * Line #1 <=> lineLayout[2..3],
     * Line #2 <=> lineLayout[4..5],
     * Etc.
     * Line #(n-1) <=> lineLayout[2(n-1)..2(n-1)+1], where n = lineLayout.length / 2.
     *
     * And:
     * lineLayout[2*k+0] == Integer index of the first text line
     * character contained in line #k,
     * lineLayout[2*k+1] == Integer width (in pixels) of line #k.
     */
    private int[] lineLayout;

    public WordView(TextNode text, TreeViewSettings settings)
    {
        this.text = text;
        this.settings = settings;
        // An empty layout means no lines, and every method checks for it before indexing.
        this.lineLayout = new int[0];
    }

    public Node getModel()  { return text; }

    public void getGadgets(GadgetList gadgets, int mask)
    {
        gadgets.appendGadget(this);
    }

    public void detachingFromModel(Document doc, int depth)
    {
    }

    public TextNode getTextNode()  { return text; }

    public void getTextGadgets(GadgetList gadgets, int mask)
    {
        gadgets.appendGadget(this);
    }

    public boolean acceptsControlChar(char ch)  { return false; }
    public NodeView getView()  { return this; }
    public TextNodeView getTextNodeView()  { return this; }

    public void layout(int x, int y, boolean force)
    {
        // x is passed as the available width, and content index 0 lays out every line again.
        relayoutLines(x, 0);
    }

    /**
     * Writes startIndex and width at limit and limit+1, growing the array by at least doubling.
     * The caller must add 2 to limit and use the returned array.
     */
    private static final int[] addLineLayout(int[] array, int limit,
        int startIndex, int width)
    {
        if (limit + 2 > array.length) {
            int[] newArray = new int[Math.max(limit+2, 2*array.length)];
            System.arraycopy(array, 0, newArray, 0, limit);
            array = newArray;
        }

        array[limit++] = startIndex;
        array[limit] = width;

        return array;
    }

    /**
     * Compute line breaks and adjust width and height accordingly.
     *
     * @return Number of lines untouched.
     */
    private int relayoutLines(int available, int contentIndex)
    {
        /*
         * 1. layout = lineLayout[0..n] where n <= contentIndex.
         * This code and the main loop together implement the
         * following:
         * limit <- char index limit of lineLayout[0..n]
         * startIndex <- startIndex of line n + 1
         * lineWidth <- pixel size of line n + 1
         */
        int[] layout = new int[10];
        int limit = 0;
        int startIndex, lineWidth;
        if (lineLayout.length > 2) {
            int k = 2;
            // Line j is kept only if line j+1 starts at or before contentIndex, so relayout
            // restarts at the start of the line holding contentIndex. For starts 0, 10 and 22 and
            // contentIndex 15, line 0 is kept, startIndex becomes 10 and untouched is 1.
            while (k != lineLayout.length && lineLayout[k] <= contentIndex) {
                layout = addLineLayout(layout, limit, lineLayout[k-2], lineLayout[k-1]);
                limit += 2;
                k += 2;
            }
            startIndex = lineLayout[k-2]; // Get back one step.
            lineWidth = 0;
        } else {
            startIndex = 0;
            lineWidth = 0;
        }

        int untouched = limit / 2;

        /*
         * 2. untouched = number of lines untouched. I.e., number of
         * lines before char index startIndex.
         * Compute line breaks for the remaining part of text
         * content[startIndex..contentLength] and update layout
         * accordingly.
         */
        char[] c = text.getTextChars();
        final int contentLength = text.getTextLength();

        final FontMetrics fm = getFontMetrics(settings.textFont);

        // 3 pixel margins on the left and on the right.
        int availableLine = available > 0 ?
            (available - 3 - 3) : Integer.MAX_VALUE;
        // A non-positive available width already means no limit. Widths of 1 to 6 leave a 1 pixel
        // line.
        if (availableLine <= 0) {
            availableLine = 1;
        }

        int wordWidth = 0, wordStartIndex = -1;

        int i = startIndex;
        while (i < contentLength) {
            char chi = c[i];

            int gi = PaintUtil.charWidth(fm, chi);

            switch (chi) {
            // Newlines and carriage returns do not force a break; they are laid out like spaces.
            case '\t':
            case '\n':
            case '\r':
            case ' ':
                // A word's width joins the line only when white space ends it, so this check never
                // splits a word.
                if (wordStartIndex >= 0) {
                    wordStartIndex = -1;
                    lineWidth += wordWidth;
                    wordWidth = 0;
                }
                // Only a non-empty line is broken. The overflowing white space is counted in
                // neither line, and the next line starts right after it.
                if (lineWidth + gi > availableLine && lineWidth > 0) {
                    /*
                     * break line
                     */
                    layout = addLineLayout(layout, limit, startIndex, lineWidth);
                    limit += 2;
                    startIndex = i + 1; // Skip white space.
                    lineWidth = 0;
                } else {
                    lineWidth += gi;
                }
                break;

            default:
                if (wordStartIndex < 0) {
                    wordStartIndex = i;
                }
                wordWidth += gi;
                if (lineWidth + wordWidth > availableLine) {
                    if (lineWidth > 0) {
                        /*
                         * Lines splitting in the middle of a word: not
                         * a good idea. So always break line before a
                         * word (word which is at least one character
                         * long).
                         */
                        layout = addLineLayout(layout, limit, startIndex, lineWidth);
                        limit += 2;
                        // wordWidth is not reset, so the whole pending word moves to the new line
                        // and is checked again at its next character.
                        startIndex = wordStartIndex;
                        lineWidth = 0;
                    } else {
                        /*
                         * A word so long that it does not entirely fit
                         * on a line.
                         */
                        if (wrapLongWords) {
                            /*
                             * Wrap long words across lines.
                             */
                            if (wordStartIndex == i) {
                                /*
                                 * Word is a non-breakable, one character
                                 * long word! Don't try to break this
                                 * character into multiple characters
                                 * too.
                                 */
                                int a = lineWidth + gi;
                                // A single character wider than the line gets a line of its own,
                                // so every character lands on some line.
                                wordStartIndex = -1;
                                wordWidth = 0;

                                layout = addLineLayout(layout, limit, startIndex, a);
                                limit += 2;
                                startIndex = i + 1; // Char already accounted for.
                                lineWidth = 0;
                            } else {
                                // The current character starts a new line and the rest of the word
                                // stays on this one. With 6 pixel characters and availableLine 20,
                                // "abcdefg" breaks at 'd': this line gets start 0 and width 18,
                                // and the next starts at index 3 with wordWidth 6.
                                int a = lineWidth + (wordWidth - gi);
                                wordStartIndex = i;
                                wordWidth = gi;

                                layout = addLineLayout(layout, limit, startIndex, a);
                                limit += 2;
                                startIndex = wordStartIndex;
                                lineWidth = 0;
                            }
                        } else {
                            /*
                             * Don't try to be smart: the word is kept
                             * on a single line, truncated.
                             */
                        }
                    }
                }
                break;
            }

            ++i;
        }

        // Nothing is added when the remaining width is zero, so empty text yields an empty
        // lineLayout.
        if (lineWidth + wordWidth > 0) {
            layout = addLineLayout(layout, limit, startIndex, lineWidth + wordWidth);
            limit += 2;
        }

        /*
         * 3. lineLayout <- layout
         */
        lineLayout = new int[limit];
        System.arraycopy(layout, 0, lineLayout, 0, limit);

        /*
         * 4. width = f(available, widthOf(line)_0..n)
         * height = f(available, heightOf(line)_0..n)
         */
        int contentWidth = 0;
        for (int k = 1; k < limit; k += 2) {
            if (layout[k] > contentWidth) {
                contentWidth = layout[k];
            }
        }

        // A truncated long word can make this exceed available; the gadget then keeps the wider
        // size.
        super.width = 3 + contentWidth + 3;

        // One line is a 1 pixel top margin, ascent, descent and a 1 pixel bottom margin. Each
        // further line adds getHeight(), which includes leading.
        super.height = 1 + fm.getAscent() + fm.getDescent() + 1;

        final int nbLines = limit / 2;
        if (nbLines > 1) {
            super.height += (nbLines - 1) * fm.getHeight();
        }

        if (available > 0 && super.width < available) {
            super.width = available;
        }

        return untouched;
    }

    public void paint(Graphics g)
    {
        // Only read-only text gets a background fill.
        Color color = text.isReadOnly() ? settings.readOnlyColor : null;
        if (color != null) {
            g.setColor(color);
            g.fillRect(0, 0, width, height);
        }

        if (settings.textBorderColor != null) {
            g.setColor(settings.textBorderColor);

            int left = 0, right = 0, top = 0, bottom = 0;

            g.drawRect(left, top, width-left-right-1, height-top-bottom-1);
        }
    }

    public void paintText(Graphics g)
    {
        int nbLines = lineLayout.length / 2;
        if (nbLines == 0) {
            return;
        }

        char[] c = text.getTextChars();
        final int contentLength = text.getTextLength();

        PaintUtil.configureTextRendering(g);

        g.setColor(settings.textColor);
        g.setFont(settings.textFont);

        final FontMetrics fm = g.getFontMetrics(settings.textFont);
        final int lineHeight = fm.getHeight();

        final Rectangle tmp = g.getClipBounds();

        // -1 since (x,y) and (x+w-1,y+h-1) are the coordinates of
        // opposite corners.
        int y0 = (tmp.y-1) + fm.getLeading();

        // Lines start 1 pixel below the top and are lineHeight apart. k0 and k1 are clamped, so a
        // clip outside the text still indexes a valid line.
        int k0 = y0 / lineHeight;
        if (k0 < 0) {
            k0 = 0;
        } else if (k0 >= nbLines) {
            k0 = nbLines - 1;
        }

        int k1 = (y0 + (tmp.height-1)) / lineHeight;
        if (k1 < 0) {
            k1 = 0;
        } else if (k1 >= nbLines) {
            k1 = nbLines - 1;
        }

        int y = 1 + fm.getAscent() + k0 * lineHeight;

        for (int k = k0; k <= k1; ++k) {
            int i0 = lineLayout[2*k+0];

            // A line broken at white space ends with that white space,
            // which is not drawn. When long words are wrapped, a line
            // may also end in the middle of a word.
   
            int i1;
            if (k < nbLines-1) {
                i1 = lineLayout[2*(k+1)];

                // The character before the next line's start is the white space skipped at a
                // break. Without wrapping, every break follows white space. With wrapping, a
                // mid-word break keeps its last character.
                if (!wrapLongWords || XMLText.isXMLSpace(c[i1-1])) {
                    --i1;
                }
            } else {
                i1 = contentLength;
            }

            // Text starts 3 pixels from the left, matching the layout margin.
            PaintUtil.drawChars(g, fm, c, i0, i1-i0, 3, y);

            y += lineHeight;
        }
    }

    /**
     * This method converts a gadget relative (x,y) point to a text
     * node character offset.
     *
     * (x,y) is relative to the top-left corner of this gadget.
     */
    public int gadgetToModel(int x, int y)
    {
        final int nbLines = lineLayout.length / 2;
        if (nbLines == 0) {
            return 0;
        }

        final FontMetrics fm = getFontMetrics(settings.textFont);

        final int lineHeight = fm.getHeight();

        int k = (y - 1 + fm.getLeading()) / lineHeight;
        if (k < 0) {
            k = 0;
        } else if (k >= nbLines) {
            k = nbLines - 1;
        }

        // From here x is relative to the text start. A negative x stays on i0, and an x past the
        // line end gives i1.
        x -= 3;

        char[] c = text.getTextChars();
        final int contentLength = text.getTextLength();

        final int i0 = lineLayout[2*k+0];

        int i1;
        if (k < nbLines-1) {
            i1 = lineLayout[2*(k+1)];

            if (!wrapLongWords || XMLText.isXMLSpace(c[i1-1])) {
                --i1;
            }
        } else {
            i1 = contentLength;
        }

        int lo, len;

        // The loop narrows lo and len to the character spanning x, subtracting the width of each
        // skipped half. With 6 pixel characters, x 10 in "abcd" ends on index 1 with x 4. Since 4
        // is past half of 6, the offset is 2.
        lo = i0;
        len = i1-i0;

        // Binary search of the character containing x.
        while (len > 1) {
            int nby2 = len / 2;
            int x1 = PaintUtil.charsWidth(fm, c, lo, nby2);

            if (x < x1) {
                len = nby2;
            } else {
                x -= x1;
                lo += nby2;
                len -= nby2;
            }
        }

        // Past the middle of the character: offset is after it.
        if (x >= PaintUtil.charWidth(fm, c[lo])/2){
            ++lo;
        }

        return lo;
    }

    /**
     * This method converts a text node range (start offset and
     * number of characters) to rectangle(s) in gadget space.
     *
     * It is possible that the range crosses/spans multiple lines so
     * there are one or more rectangles. The rectangles are appended
     * to the supplied rectangle list.
     *
     * @return number of rectangles added to rectangleList
     */
    public int modelToGadget(int startOffset, int length,
        RectangleList rectangleList)
    {
        final FontMetrics fm = getFontMetrics(settings.textFont);

        final int lineHeight = fm.getHeight();
        // Rectangles cover ascent plus descent and leave out leading.
        final int lineHeightWhitespace = fm.getAscent() + fm.getDescent();

        final int nbLines = lineLayout.length / 2;
        if (nbLines == 0) {
            // Empty text: a single empty line.
            rectangleList.appendRectangle(3, 1, 0, lineHeightWhitespace);
            return 1;
        }

        char[] c = text.getTextChars();
        final int contentLength = text.getTextLength();

        if (startOffset < 0) {
            startOffset = 0;
        } else if (startOffset > contentLength) {
            startOffset = contentLength;
        }

        if (length < 0) {
            length = 0;
        } else if (startOffset + length > contentLength) {
            length = contentLength - startOffset;
        }

        // **************************************************
        // Find the line containing startOffset.
        // **************************************************

        int k;
        // The last line ends at contentLength and startOffset is clamped to it, so this loop
        // always stops with k < nbLines. An offset at a break belongs to the earlier line.
        for (k = 0; k < nbLines; ++k) {
            int i1;
            if (k < nbLines-1) {
                i1 = lineLayout[2*(k+1)];

                if (!wrapLongWords || XMLText.isXMLSpace(c[i1-1])) {
                    --i1;
                }
            } else {
                i1 = contentLength;
            }

            if (startOffset <= i1) {
                break;
            }
        }

        // A zero-length range is a caret: a zero-width rectangle at the offset.
        if (length == 0) {
            // *************************
            final int i0 = lineLayout[2*k+0];
            int x = PaintUtil.charsWidth(fm, c, i0, startOffset-i0);

            rectangleList.appendRectangle(3 + x, 1 + k * lineHeight,
                0, lineHeightWhitespace);
            // *************************

            return 1;
        }

        // **************************************************
        // General case.
        // **************************************************

        int k1 = 0;

        for ( ; k < nbLines; ++k) {
            final int i0 = lineLayout[2*k+0];

            int nextStart;
            int i1;
            if (k < nbLines-1) {
                nextStart = lineLayout[2*(k+1)];
                i1 = nextStart;

                if (!wrapLongWords || XMLText.isXMLSpace(c[i1-1])) {
                    --i1;
                }
            } else {
                i1 = contentLength;
                nextStart = contentLength;
            }

            // *************************
            int x0;

            if (startOffset > i0) {
                x0 = PaintUtil.charsWidth(fm, c, i0, startOffset-i0);
            } else {
                x0 = 0;
            }

            // The width runs from startOffset to the visible end of line k or to the end of the
            // range, whichever comes first.
            int x1 = PaintUtil.charsWidth(fm, c, startOffset,
                (startOffset + length <= i1) ? length :
                i1 - startOffset);

            rectangleList.appendRectangle(3 + x0, 1 + k * lineHeight,
                x1, lineHeightWhitespace);
            // *************************

            ++k1;

            int copy = startOffset;
            startOffset = nextStart;
            // Advancing to the next line's start also consumes the white space skipped at a break.
            length -= nextStart - copy;

            if (length <= 0) {
                break;
            }
        }

        return k1;
    }

    public void charInserted(char newValue, int index)
    {
        if (lineLayout.length == 0) {
            refreshFrom(0);
            return;
        }

        // An index equal to a line's start belongs to that line, not the previous one.
        int layoutIndex = layoutIndexOfChar(lineLayout, index);

        // White space inserted in the first word of a line: this word
        // may now fit on the previous line.
        if (layoutIndex != 0) {
            if (XMLText.isXMLSpace(newValue)) {
                char[] c = text.getTextChars();
                final int contentLength = text.getTextLength();

                // Relaying out from the previous line's start lets the part before the new space
                // move up.
                if (index <= findWordEnd(c, contentLength, lineLayout[layoutIndex])) {
                    refreshFrom(lineLayout[layoutIndex-2]);
                    return;
                }
            }
        }

        final FontMetrics fm = getFontMetrics(settings.textFont);

        int deltaWidth = PaintUtil.charWidth(fm, newValue);

        // The line still fits within the current inner width, so only its width grows and every
        // later line start shifts up by one. Only this line's band is repainted.
        if (lineLayout[layoutIndex+1] + deltaWidth <= width-3-3) {
            lineLayout[layoutIndex+1] += deltaWidth;

            for (int k = layoutIndex+2; k < lineLayout.length; k += 2) {
                ++lineLayout[k];
            }

            int y = 1 + layoutIndex/2*fm.getHeight();
            int repaintHeight = fm.getAscent() + fm.getDescent();

            repaint(0, y, width, repaintHeight, true);
        } else {
            refreshFrom(index);
        }
    }

    private static final int layoutIndexOfChar(int[] lineLayout, int index)
    {
        if (lineLayout.length > 2) {
            int k = 2;
            while (k != lineLayout.length && lineLayout[k] <= index) {
                k += 2;
            }

            // k-2 : get back one step
            return k-2;
        } else {
            return 0;
        }
    }

    /**
     * Skips leading white space, then returns the index of the white space after the next word, or
     * contentLength.
     */
    private static final int findWordEnd(char[] c, int contentLength,
        int index)
    {
        while (index < contentLength) {
            if (!XMLText.isXMLSpace(c[index])) {
                break;
            }

            ++index;
        }

        while (index < contentLength) {
            if (XMLText.isXMLSpace(c[index])) {
                break;
            }

            ++index;
        }

        return index;
    }

    public void charDeleted(char deletedValue, int index)
    {
        final int contentLength = text.getTextLength();
        if (contentLength == 0 || lineLayout.length == 0) {
            refreshFrom(0);
            return;
        }

        int layoutIndex = layoutIndexOfChar(lineLayout, index);

        char[] c = text.getTextChars();

        if (layoutIndex != 0) {
            if (index <= findWordEnd(c, contentLength, lineLayout[layoutIndex])) {
                // Not accurate since some words may have been "split"
                // into multiple words. Relayout from the previous line.

                refreshFrom(lineLayout[layoutIndex-2]);
                return;
            }
        }

        // The deleted character was the white space ending this line, so the two lines may join.
        if (layoutIndex < lineLayout.length-2 &&
            index == lineLayout[layoutIndex+2] - 1) {

            // Not accurate: soft carriage return deleted.
            refreshFrom(index);
            return;
        }

        // When long words are wrapped, a deletion may change the
        // breaks inside a word: relayout.

        if (wrapLongWords) {
            refreshFrom(index);
            return;
        }

        // **************************************************

        // Assume that the line break only depends on the first word
        // of the next line.

        final FontMetrics fm = getFontMetrics(settings.textFont);

        int deltaWidth = PaintUtil.charWidth(fm, deletedValue);

        int curWidth = lineLayout[layoutIndex+1];
        int nextWidth;
        // On the last line, width stands in for the next word, so the test below holds and no
        // relayout happens.
        if (layoutIndex == lineLayout.length-2) {
            // last line, no word wrapped to next line
            nextWidth = width;
        } else {
            int start = lineLayout[layoutIndex+2];
            int end = findNextSpace(c, contentLength, start);

            // Width of the next line's first word plus the white space after it, or up to the end
            // of text.
            nextWidth = PaintUtil.charsWidth(fm, c, start,
                (end >= contentLength) ? (contentLength - start) : (end - start + 1));

        }

        // If the shortened line plus that word still does not fit, the break stays. The line only
        // narrows, and later line starts shift down by one.
        if (curWidth - deltaWidth + nextWidth >= width-3-3) {
            lineLayout[layoutIndex+1] -= deltaWidth;

            for (int k = layoutIndex+2; k < lineLayout.length; k += 2) {
                --lineLayout[k];
            }

            int y = 1 + layoutIndex/2*fm.getHeight();
            int repaintHeight = fm.getAscent() + fm.getDescent();

            repaint(0, y, width, repaintHeight, true);
        } else {
            refreshFrom(index);
        }
    }

    /**
     * Returns the index of the first white space at or after end, or contentLength.
     */
    private static final int findNextSpace(char[] c, int contentLength,
        int end) 
    {
        while (end < contentLength) {
            if (XMLText.isXMLSpace(c[end])) {
                break;
            }

            ++end;
        }

        return end;
    }

    private void refreshFrom(int startIndex)
    {
        // Without a parent there is no width constraint, so nothing is recomputed.
        if (parent == null) {
            return;
        }

        final int oldWidth = width;
        final int oldHeight = height;

        Dimension size = new Dimension();
        parent.getSizeConstraints(this, size);

        int untouched = relayoutLines(size.width, startIndex);

        if (width != oldWidth || height != oldHeight) {
            GadgetContainer.Side side;
            int paintHeight;
            // A width change repaints the whole gadget. A height change alone repaints only from
            // the first relaid line down.
            if (width != oldWidth) {
                side = GadgetContainer.Side.NONE;
                paintHeight = -1;
            } else {
                int y = 1 + untouched * getFontMetrics(settings.textFont).getHeight();
                side = GadgetContainer.Side.BOTTOM;
                paintHeight = height - y;
            }

            parent.paintRelayout(this, oldWidth, oldHeight,
                side, paintHeight); 
        } else {
            // Same size: repaint from the first relaid line to the bottom.
            int y = 1 + untouched * getFontMetrics(settings.textFont).getHeight();
            int repaintHeight = height - y;

            repaint(0, y, width, repaintHeight, true);
        }
    }
}
