/*
 * Lays out a text node's characters as rows of equal-width glyphs, wraps them at a width
 * constraint, and paints them and maps positions for them. The lineOffsets array holds the start
 * offset of each row; relayoutLines rebuilds it from a given character offset onward and sets the
 * gadget's width and height. paint draws the background, outline and content box, and paintText
 * draws only the rows the clip touches. gadgetToModel and modelToGadget convert between pixels and
 * character offsets using the width of 'x'. charInserted and charDeleted run after the text has
 * changed: they either shift later row offsets and repaint one row, or call refreshFrom, which
 * relays out and asks the parent to repaint or relayout.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.awtutil.Bitmap;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * NodeView displaying a text node as wrapped lines of monospaced text.
 */

public class CharView extends Gadget
    implements TextNodeView, TextNodeViewText
{
    private TextNode text;
    private Settings settings;

    public static class Settings extends ViewSettings
    {
        /**
         * One-bit 9-by-7 bitmap shared by all Settings instances; each constructor turns it into
         * an image drawn in that instance's text colour.
         */
        public static final Bitmap wrappedBitmap = new Bitmap(9, 7,
            new byte[] 
            {
                (byte) 0xfe, 0,
                (byte) 0xee, 0, (byte) 0xee, 0,
                (byte) 0x82, 0,
                (byte) 0xee, 0, (byte) 0xee, 0,
                (byte) 0xfe, 0
            });

        /**
         * Space outside the 1-pixel border; margin, the border and padding add up to the inset
         * that layout, paintText and the edit methods call border.
         */
        public int margin;
        public Color borderColor;
        public int padding;
        public Color contentBackgroundColor;
        /**
         * Drawn at the right end of a row that continues on the next row; its width is reserved on
         * every row when wrapping.
         */
        public Image wrappedIcon;

        public Settings()
        {
            super();

            backgroundColor = null; // Transparent.
            textColor = Color.black;
            arcColor = Color.gray;
            font = new Font("Monospaced", Font.PLAIN, 10);
            icon = null; // No icon.
            label = null; // No label.
            autoLabel = false;

            margin = 2;
            borderColor = Color.gray;
            padding = 2;
            contentBackgroundColor = new Color(192, 192, 192);

            // Built from textColor as it is at this point, so assigning textColor later does not
            // recolour the icon.
            wrappedIcon = wrappedBitmap.getImage(textColor);
        }
    }

    /**
     * Start offset of each text line.
     */
    private int[] lineOffsets = new int[0];

    /**
     * Top-left position of text lines.
     */
    private short textLeft, textTop;

    /**
     * No layout happens here; lineOffsets stays empty until layout runs.
     */
    public CharView(TextNode text, Settings settings)
    {
        this.text = text;
        this.settings = settings;
    }

    // Gadget
    //------------------------------------------------------------------------

    public Node getModel()
    {
        return text;
    }

    /**
     * The whole node is one gadget at every scale.
     */
    public void getGadgets(GadgetList gadgets, int scale)
    {
        gadgets.appendGadget(this);
    }

    public void detachingFromModel(Document doc, int depth)
    {}

    // TextNodeView
    //------------------------------------------------------------------------

    public TextNode getTextNode()
    {
        return text;
    }

    public void getTextGadgets(GadgetList gadgets, int scale)
    {
        gadgets.appendGadget(this);
    }

    public NodeView getView()
    {
        return this;
    }

    public TextNodeView getTextNodeView()
    {
        return this;
    }

    public Settings getSettings()
    {
        return settings;
    }

    /**
     * The text starts to the right of the collapse bitmap, 5 pixels, and the border inset; with
     * margin 2 and padding 2 the inset is 5, so textLeft is collapseBitmapWidth + 10.
     */
    public void layout(int constraintWidth, int constraintHeight,
                       boolean compact)
    {
        int border = settings.margin + 1/* border */ + settings.padding;
        textLeft = (short) (TreeViewFactory.Settings.collapseBitmapWidth + 5 + border);

        if(Outline.hasOutline(settings)) {
            Dimension dim = Outline.computeSize(this, settings, text);

            textTop = (short) (dim.height + border);

            // A positive constraint narrower than the outline is raised to the outline's width, so
            // rows wrap at the outline width; a constraint of 0 or less means no wrapping.
            if(constraintWidth > 0 && dim.width > constraintWidth) {
                constraintWidth = dim.width;
            }
        } else {
            // Without an outline, the text top matches the box top that paint uses, max(half the
            // collapse bitmap height, margin), plus the border and padding.
            textTop = (short) (Math.max(TreeViewFactory.Settings.collapseBitmapHeight/2,
                                        settings.margin) +
                               1/*border*/ + settings.padding);
        }

        // Offset 0 reuses no row, because the second row always starts at 1 or later, so every row
        // is rebuilt.
        relayoutLines(constraintWidth, 0);
    }

    /**
     * @return index of the first line which has been laid out again.
     */
    private int relayoutLines(int constraintWidth, int offset)
    {
        // Grows through addLineOffset and is copied into an exact-size lineOffsets at the end.
        int[] newOffsets = new int[10];
        int newLength = 0;
        int start;

        // Reuse lineOffsets[0...firstLine-1].

        if(lineOffsets.length <= 1) {
            // With one row or none there is nothing to reuse, so the scan starts at offset 0.
            start = 0;
        } else {
            // Copies the start of each row that the next row begins at or before offset; with rows
            // {0,5,9} and offset 6 only 0 is copied, start becomes 5 and rows from index 1 are
            // rebuilt.
            int i = 1;
            while(i != lineOffsets.length && lineOffsets[i] <= offset) {
                newOffsets = addLineOffset(newOffsets, newLength, lineOffsets[i-1]);
                ++newLength;
                ++i;
            }
            start = lineOffsets[i-1];
        }

        int firstLine = newLength;

        char[] textBuffer = text.getTextChars();
        int textLength = text.getTextLength();

        int border = settings.padding + 1/* border */ + settings.margin;

        FontMetrics fontMetrics = this.getFontMetrics(settings.font);
        // Every character, tabs included, counts as the width of 'x'; wrapping, hit testing and
        // highlighting all rely on this.
        int letterWidth = fontMetrics.charWidth('x');

        // Wrapping line bitmap.
        int wrappedIconWidth = settings.wrappedIcon.getWidth(null);

        int maxLineWidth;
        
        if(constraintWidth > 0) {
            // Example: constraint 200, textLeft 30, border 5 and icon width 9 give 156 pixels;
            // with 6-pixel letters, 26 characters fit and the 27th wraps.
            maxLineWidth = constraintWidth - textLeft - border -
                wrappedIconWidth;
        } else {
            maxLineWidth = Integer.MAX_VALUE; // No wrapping.
        }

        // Clamped to 1 so an over-narrow constraint still lays out one character per row.
        if(maxLineWidth <= 0) {
            maxLineWidth = 1;
        }

        int end = start;
        int pixels = 0;
        int maxPixels = 0;

        // A '\n' belongs to the row it ends, and the next row starts after it; a wrap breaks
        // before the character that does not fit, but never on an empty row, so each wrapped row
        // holds at least one character.
        for(; end < textLength; ++end) {
            if(textBuffer[end] == '\n') {
                newOffsets = addLineOffset(newOffsets, newLength, start);
                ++newLength;

                if(pixels > maxPixels) {
                    maxPixels = pixels;
                }

                start = end + 1;
                pixels = 0;
            } else {
                if(pixels + letterWidth > maxLineWidth && pixels > 0) {
                    newOffsets = addLineOffset(newOffsets, newLength, start);
                    ++newLength;

                    if(pixels > maxPixels) {
                        maxPixels = pixels;
                    }

                    // The character that did not fit opens the new row, and its width is already
                    // counted.
                    start = end;
                    pixels = letterWidth;
                } else {
                    pixels += letterWidth;
                }
            }
        }

        // The last row is always added, so empty text gives {0} and "ab\n" gives {0,3}, whose
        // second row starts at the text length and is empty.
        newOffsets = addLineOffset(newOffsets, newLength, start);
        ++newLength;

        if(pixels > maxPixels) {
            maxPixels = pixels;
        }

        lineOffsets = new int[newLength];
        System.arraycopy(newOffsets, 0, lineOffsets, 0, newLength);

        // Width comes from the widest row scanned here; height counts ascent plus descent for the
        // first row and the full font height for each further row, so 3 rows with ascent 10,
        // descent 3 and height 14 take 13 + 28 pixels below textTop.
        width = textLeft + maxPixels + wrappedIconWidth + border;
        height = textTop +
                 (fontMetrics.getAscent() + fontMetrics.getDescent()) +
                 (newLength - 1) * fontMetrics.getHeight() +
                 border;

        // Width is never narrower than a positive constraint, so the box fills the space offered.
        if(constraintWidth > 0 && width < constraintWidth) {
            width = constraintWidth;
        }

        // refreshFrom uses this to repaint from the first rebuilt row downward.
        return firstLine;
    }

    /**
     * Stores offset at index length and returns the array, grown to max(length + 1, twice its
     * size) when full; callers must keep the returned array and increment their own count.
     */
    private static final int[] addLineOffset(int[] offsets, int length,
                                             int offset)
    {
        if(length + 1 > offsets.length) {
            int[] newOffsets = new int[Math.max(length + 1, 2*offsets.length)];

            System.arraycopy(offsets, 0, newOffsets, 0, length);

            offsets = newOffsets;
        }

        offsets[length] = offset;
        return offsets;
    }

    /**
     * Draws everything but the characters, which paintText draws.
     */
    public void paint(Graphics g)
    {
        if(settings.backgroundColor != null) {
            g.setColor(settings.backgroundColor);
            g.fillRect(0, 0, width, height);
        }

        // The box's left edge lies inside the left margin; textLeft is this x plus the border and
        // padding.
        int x = TreeViewFactory.Settings.collapseBitmapWidth + 5 + settings.margin;
        int y;
        if(Outline.hasOutline(settings)) {
            y = Outline.paintOutline(this, settings, text, g) + settings.margin;
        } else {
            y = Math.max(TreeViewFactory.Settings.collapseBitmapHeight/2,
                         settings.margin);
            Outline.paintArc(this, settings, text, 2*y, g);
        }

        // The box reaches to the right and bottom margins; drawRect with w-1 and h-1 keeps the
        // 1-pixel border inside the filled area.
        int w = width - x - settings.margin;
        int h = height - y - settings.margin;

        if(settings.contentBackgroundColor != null) {
            g.setColor(settings.contentBackgroundColor);
            g.fillRect(x, y, w, h);
        }

        if(settings.borderColor != null) {
            g.setColor(settings.borderColor);
            g.drawRect(x, y, w-1, h-1);
        }
    }

    public void paintText(Graphics g)
    {
        int nLines = lineOffsets.length;

        // Nothing has been laid out yet.
        if(nLines == 0) {
            return;
        }

        char[] textBuffer = text.getTextChars();
        int textLength = text.getTextLength();

        PaintUtil.configureTextRendering(g);

        g.setColor(settings.textColor);
        g.setFont(settings.font);

        FontMetrics fontMetrics = g.getFontMetrics(settings.font);
        int lineHeight = fontMetrics.getHeight();
        Rectangle clipBox = g.getClipBounds();
        int ty, line;

        // First visible row from the clip top: with textTop 20, clip y 50, leading 1 and line
        // height 14, ty is 31 and the row is 2; it is then clamped to existing rows.
        ty = clipBox.y - textTop + fontMetrics.getLeading();
        line = ty/lineHeight;
        if(line < 0) {
            line = 0;
        } else if(line >= nLines) {
            line = nLines - 1;
        }

        int lastLine;
        // Last visible row from the clip's bottom pixel, clamped the same way.
        ty = ty + clipBox.height - 1;
        lastLine = ty/lineHeight;
        if(lastLine < 0) {
            lastLine = 0;
        } else if(lastLine >= nLines) {
            lastLine = nLines - 1;
        }

        Image wrappedIcon = settings.wrappedIcon;
        int wrappedIconHeight = wrappedIcon.getHeight(null);

        int border = settings.padding + 1/* border */ + settings.margin;
        // The icon sits right-aligned against the inner edge of the border.
        int wrappedIconX = width - border - wrappedIcon.getWidth(null);

        // Baseline of the first row drawn.
        ty = textTop + fontMetrics.getAscent() + line * lineHeight;
        for(; line <= lastLine; ++line) {
            int start, count, end;
            boolean lastRow;

            start = lineOffsets[line];
            if(start >= textLength) {
                // This happens when document ends with a '\n'.
                break;
            }

            lastRow = (line == nLines - 1);
            // A row ends where the next one starts; a trailing '\n' is not drawn and gets no icon,
            // while any other row but the last ended by wrapping and gets the continuation icon.
            end = (lastRow? textLength : lineOffsets[line+1]);

            boolean drawWrappedIcon;

            if(textBuffer[end-1] == '\n') {
                --end;
                count = end - start;
                drawWrappedIcon = false;
            } else {
                count = end - start;
                drawWrappedIcon = !lastRow;
            }

            if(count > 0) {
                PaintUtil.drawChars2(g, fontMetrics,
                                     textBuffer, start, count, textLeft, ty);
            }

            if(drawWrappedIcon) {
                // The icon's bottom edge rests on the baseline.
                g.drawImage(wrappedIcon, wrappedIconX, ty - wrappedIconHeight, null);
            }

            ty += lineHeight;
        }
    }

    public int gadgetToModel(int x, int y)
    {
        char[] textBuffer = text.getTextChars();
        int textLength = text.getTextLength();
        int nLines = lineOffsets.length;

        FontMetrics fontMetrics = this.getFontMetrics(settings.font);
        int letterWidth = fontMetrics.charWidth('x');
        int lineHeight = fontMetrics.getHeight();

        // Same row formula as paintText, clamped to existing rows.
        int line = (y - textTop + fontMetrics.getLeading())/lineHeight;
        int x_ = x - textLeft;

        int start, end;

        if(line < 0) {
            line = 0;
        } else if(line >= nLines) {
            line = nLines - 1;
        }

        start = lineOffsets[line];

        if(start >= textLength) {
            // This happens when document ends with a '\n'.
            return textLength;
        }
        // A point left of the text maps to the row start.
        if(x_ <= 0) {
            return start;
        }

        // The row end excludes a trailing '\n', so a hit can never land after the newline.
        end = (line == nLines - 1) ? textLength : lineOffsets[line+1];
        if(textBuffer[end-1] == '\n') {
            --end;
        }

        // Points past the last character map to the end of the row.
        if(x_ >= letterWidth * (end - start)) {
            return end;
        }

        // Rounds to the nearest character boundary: with 6-pixel letters, x_ 14 gives 2, 15 gives
        // 2 because rint rounds half to even, and 16 gives 3.
        return start + (int) Math.rint(x_/(double) letterWidth);
    }

    /**
     * Appends one rectangle per row covered and returns how many were appended.
     */
    public int modelToGadget(int start, int count, RectangleList regions)
    {
        char[] textBuffer = text.getTextChars();
        int textLength = text.getTextLength();
        int nLines = lineOffsets.length;

        FontMetrics fontMetrics = this.getFontMetrics(settings.font);
        int letterWidth = fontMetrics.charWidth('x');
        int lineHeight = fontMetrics.getHeight();
        int lineAscentAndDescent =
            fontMetrics.getAscent() + fontMetrics.getDescent();

        // Start and count are clamped into the text before any row is searched.
        if(start < 0) {
            start = 0;
        } else if(start > textLength) {
            start = textLength;
        }

        if(count < 0) {
            count = 0;
        } else {
            int last = start + count;
            if(last > textLength) {
                count = textLength - start;
            }
        }

        // Find the line containing start.

        int line = 0;
        // Finds the first row whose end, without its '\n', is at or after start; with wrapped rows
        // {0,5}, offset 5 maps to the end of row 0 rather than the start of row 1.
        while(line < nLines) {
            int offset = lineOffsets[line];
            if(offset >= textLength) {
                // This happens when document ends with a '\n'.
                regions.appendRectangle(
                    textLeft,
                    textTop + line * lineHeight,
                    0,
                    lineAscentAndDescent);

                return 1;
            }

            int end = (line == nLines - 1)?
                textLength : lineOffsets[line+1];
            if(textBuffer[end-1] == '\n') {
                --end;
            }

            if(start > end) {
                ++line;
                continue;
            }

            // A zero-length range yields a zero-width caret rectangle of ascent plus descent
            // height.
            if(count == 0) {
                // Caret.
                regions.appendRectangle(
                    textLeft + letterWidth * (start - offset),
                    textTop + line * lineHeight,
                    0,
                    lineAscentAndDescent);

                return 1;
            }
            break;
        }

        int nRects = 0;
        int offset, end, offset2;

        // True when the text ends with '\n' and the range reaches the text end, so the empty final
        // row also gets a rectangle after the loop.
        boolean tError = (lineOffsets[nLines-1] >= textLength &&
                          (start + count) >= textLength);
        for(; line < nLines; ++line) {
            offset = lineOffsets[line];

            // Compute text line end. Remove trailing '\n'.

            offset2 = end = (line == nLines - 1)?
                textLength : lineOffsets[line+1];
            if(textBuffer[end-1] == '\n') {
                --end;
            }

            // Only the first row starts mid-row; later rows start at textLeft because start is
            // moved to the next row's offset.
            int x = (start > offset)?
                (textLeft + letterWidth * (start - offset)) : (int) textLeft;

            // The width covers count characters when the range ends on this row, otherwise up to
            // the row end without its '\n'.
            regions.appendRectangle(
                x, textTop + line * lineHeight,
                ((x + letterWidth *
                  (((start + count) <= end) ? count : (end - start))
                    ) - x),
                lineAscentAndDescent);

            ++nRects;

            // Moves start to the next row and subtracts the characters passed, '\n' included; with
            // rows {0,5}, start 3 and count 6, row 0 gets 2 characters and count drops to 4.
            int prevStart = start;
            start = offset2;
            count -= offset2 - prevStart;

            if(count <= 0) {
                break;
            }
        }

        // Selection reaches the empty line following a trailing '\n'.
        if(tError) {
            regions.appendRectangle(
                textLeft,
                textTop + (nLines - 1) * lineHeight,
                0,
                lineAscentAndDescent);

            ++nRects;
        }

        return nRects;
    }

    /**
     * Only tab and newline are taken as text; every other control character is rejected.
     */
    public boolean acceptsControlChar(char ch)
    {
        switch(ch) {
        case '\t':
        case '\n':
            return true;

        default:
            return false;
        }
    }

    /**
     * Runs after the character is already in the text, while lineOffsets still describes the old
     * text.
     */
    public void charInserted(char ch, int insertionPoint)
    {
        char[] textBuffer = text.getTextChars();
        int textLength = text.getTextLength();

        int firstLine = lineNumberOfChar(lineOffsets, insertionPoint);
        int start = lineOffsets[firstLine];

        // A newline changes the row count, so rows are always rebuilt.
        if(ch == '\n') {
            // Both cases rebuild this line and all lines below.

            if(insertionPoint == start && insertionPoint > 0 &&
               textBuffer[insertionPoint-1] != '\n') {
                // Insert before line text.
                this.refreshFrom(insertionPoint-1);
            } else {
                // Insert after some text OR
                // insert before a line already starting with a '\n'.

                this.refreshFrom(insertionPoint);
            }
            return;
        }

        // ch != '\n' and firstLine is current line where insertion occurs.

        int nLines = lineOffsets.length;

        FontMetrics fontMetrics = this.getFontMetrics(settings.font);
        int letterWidth = fontMetrics.charWidth('x');
        int border = settings.padding + 1/* border */ + settings.margin;

        // In the new text the next row's start has moved one place right.
        int end = (firstLine == nLines - 1) ? textLength :
            lineOffsets[firstLine+1] + 1/* inserted char */;

        if(textBuffer[end-1] == '\n') {
            --end;
        }

        int lineWidth = letterWidth * (end - start);

        // If the row no longer fits the current width, it must rewrap, so the rows are rebuilt.
        if(lineWidth > (width - textLeft - border - settings.wrappedIcon.getWidth(null))) {
            this.refreshFrom(insertionPoint);
            return;
        }

        // Repaint relevant lines.

        for(int i  = firstLine+1; i < nLines; ++i) {
            ++(lineOffsets[i]);
        }

        int y = textTop + firstLine * fontMetrics.getHeight();
        int lineAscentAndDescent =
            fontMetrics.getAscent() + fontMetrics.getDescent();

        this.repaint(0, y, width, lineAscentAndDescent);
    }

    /**
     * Returns the index of the line containing the character at offset.
     */
    private static final int lineNumberOfChar(int[] lineOffsets, int offset)
    {
        // A linear scan; offsets before the second row give 0, and offsets past the last row start
        // give the last row.
        int i = 1;
        while(i != lineOffsets.length && lineOffsets[i] <= offset) {
            ++i;
        }
        return i - 1;
    }

    /**
     * Runs after the character has been removed from the text, while lineOffsets still describes
     * the old text.
     */
    public void charDeleted(char ch, int deletionPoint)
    {
        int textLength = text.getTextLength();

        // Empty text is relaid to a single empty row starting at 0.
        if(textLength == 0) {
            this.refreshFrom(0);
            return;
        }

        char[] textBuffer = text.getTextChars();
        int firstLine = lineNumberOfChar(lineOffsets, deletionPoint);
        int start = lineOffsets[firstLine];

        int nLines;
        boolean lastLine;
        int end;

        // Deleting at the start of a wrapped row may let the previous row take more text, so
        // rebuilding starts there.
        if(deletionPoint == start && deletionPoint > 0 &&
           textBuffer[deletionPoint-1] != '\n') {
            // Rebuild all text lines starting with the previous one.

            this.refreshFrom(deletionPoint-1);
            return;
        }

        nLines = lineOffsets.length;
        lastLine = (firstLine == nLines - 1);
        // Without the deleted character the next row would start one place earlier, so end is its
        // old start minus one.
        end = (lastLine)? textLength : lineOffsets[firstLine+1]-1;

        // The row is now empty, so the row count changes.
        if(start == end) {
            // Line disappears.

            this.refreshFrom(deletionPoint);
            return;
        }

        // The row keeps its '\n', so no wrapping changes: later rows shift back by one and only
        // this row is repainted.
        if(textBuffer[end-1] == '\n') {
            // Line still ends with a '\n': only shift the following lines.

            for(int i = firstLine + 1; i < nLines; ++i) {
                --(lineOffsets[i]);
            }

            FontMetrics fontMetrics = this.getFontMetrics(settings.font);
            int y = textTop + firstLine * fontMetrics.getHeight();
            int lineAscentAndDescent =
                fontMetrics.getAscent() + fontMetrics.getDescent();

            this.repaint(0, y, width, lineAscentAndDescent);
            return;
        }

        // Line didn't disappear and ends with a character.

        this.refreshFrom(deletionPoint);
    }

    /**
     * May be called when text is empty.
     */
    private void refreshFrom(int offset)
    {
        // With no parent there are no constraints to lay out against, so nothing is done.
        if(parent == null) {
            return;
        }

        int prevWidth = width;
        int prevHeight = height;

        Dimension constraints = new Dimension();

        parent.getSizeConstraints(this, constraints);

        int constraintWidth = constraints.width;
        // Widened to the outline width, as in layout.
        if(constraintWidth > 0) {
            if(Outline.hasOutline(settings)) {
                Outline.computeSize(this, settings, text, constraints);

                if(constraints.width > constraintWidth) {
                    constraintWidth = constraints.width;
                }
            }
        }

        int firstLine = this.relayoutLines(constraintWidth, offset);

        // Same size: only the band from the first rebuilt row down is repainted.
        if(width == prevWidth && height == prevHeight) {
            // Size unchanged. Repaint only changed lines.

            int hh = this.getFontMetrics(settings.font).getHeight();
            int y = textTop + firstLine * hh;
            repaint(0, y, width, height-y);
        } else {
            int at;
            int h;

            // Only height changed: the parent gets 2 and the height of the band from the first
            // rebuilt row; when width changed it gets 0 and an unused height.
            if(width == prevWidth) {
                // Width not changed, so only height changed.

                at = 2;

                int hh = this.getFontMetrics(settings.font).getHeight();
                int y = textTop + firstLine * hh;
                h = height - y;
            } else {
                at = 0;
                h = -1; // unused
            }

            parent.paintRelayout(this, prevWidth, prevHeight, at, h);
        }
    }
}
