/*
 * Word-wraps one text node and shows it as a single gadget: a bordered box to the right of the
 * tree's collapse bitmap, optionally under an outline. layout sets the text origin (textLeft,
 * textTop) and calls relayoutLines, which fills lineLayout with one start position and pixel width
 * per wrapped line and sets the gadget's width and height. paint draws the box, paintText draws
 * only the lines the clip touches, and gadgetToModel and modelToGadget map between points and text
 * positions using that same table. charInserted and charDeleted patch lineLayout in place while
 * the edited line still fits, and otherwise call refreshFrom to relay out from the first affected
 * line and notify the parent. layout must run before the other methods, because they read
 * textLeft, textTop and lineLayout.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.Dimension;

/**
 * Example of implementation of a ContentView.
 */
public class WordView extends Gadget
    implements TextNodeView, TextNodeViewText
{
    /**
     * The node whose characters are wrapped and drawn; it is also what getModel and getTextNode
     * return.
     */
    private TextNode text;
    private Settings settings;

    /**
     * The WordView Settings.
     */
    public static class Settings extends ViewSettings
    {
        /**
         * Space outside the content box. It is counted in inset on the right and bottom, and paint
         * places the box this far from the collapse bitmap and the outline.
         */
        public int margin;
        public java.awt.Color borderColor;
        /**
         * Gap between the 1-pixel border and the text. Like margin, it is added into every inset
         * computation.
         */
        public int pad;
        public java.awt.Color contentBackgroundColor;

        /**
         * Defaults: no view background, no icon or label, a 10-point sans-serif font, gray arc and
         * border, and a white content box.
         */
        public Settings()
        {
            backgroundColor = null;
            textColor = java.awt.Color.black;
            arcColor = java.awt.Color.gray;
            font = new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 10);
            icon = null;
            label = null;
            autoLabel = false;

            margin = 2;
            borderColor = java.awt.Color.gray;
            pad = 2; // along Y axis too
            contentBackgroundColor = java.awt.Color.white;
        }
    }

    /**
     * Two ints per wrapped line: the model position of the line's first character, then the line's
     * pixel width. The length is always even, and it is zero for an empty text or before the first
     * layout.
     */
    private int lineLayout[] = new int[0];
    /**
     * Pixel offsets of the first text line inside the gadget, set only by layout. relayoutLines,
     * painting, hit-testing and the edit handlers all read them.
     */
    private short textLeft;
    private short textTop;

    public WordView(TextNode text, Settings settings)
    {
        this.text = text;
        this.settings = settings;
    }

    // --- ModelView ----------------------------

    public com.obdelio.xmledit.doc.Node getModel()
    {
        return text;
    }

    /**
     * The whole node is a single gadget, so this view appends itself whatever from is.
     */
    public void getGadgets(GadgetList gadgets, int from)
    {
        gadgets.appendGadget(this);
    }

    public void detachingFromModel(Document doc, int from)
    {
    }

    // --- TextNodeView -------------------------

    public TextNode getTextNode()
    {
        return text;
    }

    /**
     * The text lives in the same gadget as the box, so the caret position does not change what is
     * appended.
     */
    public void getTextGadgets(GadgetList gadgets, int dotModelPos)
    {
        gadgets.appendGadget(this);
    }

    /**
     * Returns false for every control character.
     */
    public boolean acceptsControlChar(char c)
    {
        return false;
    }

    public NodeView getView()
    {
        return this;
    }

    public TextNodeView getTextNodeView()
    {
        return this;
    }

    // --- NodeView ----------------------------------------

    public Settings getSettings()
    {
        return settings;
    }

    public void layout(int maxw, int maxh, boolean hexp)
    {
        // Horizontal room used by the box: the margin, 1 pixel of border and the pad. The collapse
        // bitmap width and a 5-pixel gap come before this.
        int inset = settings.margin + (1 /*border width*/) + settings.pad;

        // 5 = gap after the collapse bitmap.
        textLeft = (short)(TreeViewFactory.Settings.collapseBitmapWidth +
                           5 +
                           inset);

        if (Outline.hasOutline(settings)) {
            Dimension oud = Outline.computeSize(this, settings, text);
            // With an outline, the text starts below the outline's height plus the box inset.
            textTop = (short)(oud.height + inset);

            if (maxw > 0 && oud.width > maxw) {
                // The outline needs more than the allowed width.
                maxw = oud.width;
            }
        } else {
            // Without an outline, the box top is at least half the collapse bitmap height, so the
            // arc that paint draws around the bitmap meets the box.
            textTop = (short)(Math.max(TreeViewFactory.Settings.collapseBitmapHeight/2,
                                       settings.margin) +
                              (1 /*border width*/) +
                              settings.pad);
        }

        // A start position of 0 throws away every kept line, so the whole text is wrapped again.
        relayoutLines(maxw, 0);
    }

    private int relayoutLines(int maxLineWidth, int fromModelPos)
    {
        int keepLines;
        int llidata[] = new int[10];
        int llidatal = 0;

        int modelPos;

        // With at most one line there is nothing before the affected line to keep.
        if (lineLayout.length <= 2) {
            keepLines = 0;
            modelPos = 0;
        } else {
            // Find the first line which needs to be laid out again.
            int li = 2;
            // Every line whose successor starts at or before fromModelPos is copied. The loop
            // stops on the first line that starts after it, and modelPos becomes the start of the
            // line before that one.
            for (; li != lineLayout.length; li += 2) {
                int linePos = lineLayout[li];
                if (linePos > fromModelPos) {
                    break;
                }

                // Hold this line. Relayout following lines only.
                llidata = addLineLayout(llidata,
                                        llidatal,
                                        lineLayout[li - 2],
                                        lineLayout[li - 1]);
                llidatal += 2;
            }

            keepLines = llidatal/2;
            modelPos = lineLayout[li - 2];
        }

        char chdata[] = text.getTextChars();
        int datal = text.getTextLength();
        java.awt.Font font = settings.font;
        int inset = (1 /*border width*/) + settings.pad + settings.margin;

        // getWidths gives a width table for characters below 256; other characters are measured
        // one at a time.
        java.awt.FontMetrics fm = getFontMetrics(font);
        int chwid[] = fm.getWidths();

        // -----------------------------

        int maxLlw = (maxLineWidth > 0) ?
            (maxLineWidth - textLeft - inset) : Integer.MAX_VALUE;

        // A zero or negative room would stop every line from closing, so it is raised to 1 pixel.
        // This still gives one word per line.
        if (maxLlw <= 0) {
            maxLlw = 1;
        }

        // Start position and width of the line being filled. The width excludes the word still
        // being read, whose width accumulates in wordWid.
        int lldata = modelPos;
        int llwid = 0; // w/o partial word

        int wordPos = -1;
        int wordWid = 0;

        for (int i = modelPos; i < datal; i++) {
            char c = chdata[i];
            int cw;

            if (c < 256) {
                cw = chwid[c];
            } else {
                cw = fm.charWidth(c);
            }

            // Zero-width chars get a default width.
            if (cw == 0) {
                // A zero width would let characters pile up without ever forcing a break, so each
                // one is given at least the default width.
                cw = PaintUtil.defaultCharWidth(fm);
            }

            switch (c) {
            case ' ':
            case '\t':
            case '\n':
            case '\r':
                // White space first commits the pending word to the line. If the space itself does
                // not fit, the line is closed and the next one starts just after the space, so the
                // space is counted in neither line.
                if (wordPos >= 0) {
                    // End of word: add it to the line.
                    wordPos = -1;
                    llwid += wordWid;
                    wordWid = 0;
                }

                // llwid > 0 keeps an empty line from being closed, so each line holds at least one
                // word.
                if (llwid + cw > maxLlw && llwid > 0) {
                    llidata = addLineLayout(llidata,
                                            llidatal,
                                            lldata,
                                            llwid);
                    llidatal += 2;

                    lldata = i + 1;
                    llwid = 0;
                } else {
                    llwid += cw;
                }
                break;

            default:
                // wordPos marks where the current word began. When a break happens, the next line
                // starts there.
                if (wordPos < 0) {
                    wordPos = i;
                }

                wordWid += cw;
                // When a word overflows a non-empty line, the line is closed without the word and
                // the word moves down. A word wider than maxLlw stays whole on its own line,
                // because llwid is then 0. Example: maxLlw 30, 10-pixel characters, text "ab cd"
                // gives lineLayout [0,30, 3,20].
                if (llwid + wordWid > maxLlw && llwid > 0) {
                    llidata = addLineLayout(llidata,
                                            llidatal,
                                            lldata,
                                            llwid);
                    llidatal += 2;

                    lldata = wordPos;
                    llwid = 0;
                }
                break;
            }
        }

        // Flushes the last line, including a trailing word that has not been ended by white space.
        // An empty text produces no line.
        if (llwid + wordWid > 0) {
            llidata = addLineLayout(llidata,
                                    llidatal,
                                    lldata,
                                    llwid + wordWid);
            llidatal += 2;
        }

        // Resize and replace.
        lineLayout = new int[llidatal];
        // Trims the growable buffer to exactly two ints per line.
        System.arraycopy(llidata, 0, lineLayout, 0, llidatal);

        // -----------------------------------------

        // width = what's needed to display my content.
        int contentWidth = 0;

        // Odd slots hold the widths, and the widest line sets the content width.
        int llwidi = 1; // 1st llw
        while (llwidi < llidatal) {
            if (llidata[llwidi] > contentWidth) {
                contentWidth = llidata[llwidi ];
            }
            llwidi += 2;
        }

        // The box needs textLeft on the left and inset on the right.
        width = textLeft + contentWidth + inset;

        // height = what's needed to display my content.
        height = textTop +
            (fm.getAscent() + fm.getDescent()) +
            inset;

        int nlines = llidatal/2;

        // The first line is counted as ascent plus descent, and each further line adds the full
        // font height, including its leading. So an empty text still gets one line of height.
        if (nlines > 1) {
            int incr = fm.getHeight();
            height += incr*(nlines - 1 /*first line already counted*/);
        }

        // -----------------------------------------
        // Stretch to the allowed width.

        if (maxLineWidth > 0 && width < maxLineWidth) {
            // Never narrower than the allowed width, so the box fills the space it was given.
            width = maxLineWidth;
        }

        // Number of lines kept unchanged.
        return keepLines;
    }
    /**
     * Stores a (position, width) pair at slot i. When the array is full it grows to twice its
     * size, or to i + 2 if that is larger. The caller must keep the returned array, because it may
     * be a new one.
     */
    private static final int[] addLineLayout(int a[], int i,
                                             int modelPos, int pixelWidth)
    {
        // Example: a 10-int array with i = 10 grows to 20 ints.
        if (i + 2 > a.length) {
            int tmp[] = new int[Math.max(i + 2, 2 * a.length)];
            System.arraycopy(a, 0, tmp, 0, i);
            a = tmp;
        }

        a[i] = modelPos;
        a[i + 1] = pixelWidth;
        return a;
    }

    public void paint(java.awt.Graphics g)
    {
        // Fill all my background region with backgroundColor.
        if (settings.backgroundColor != null) {
            g.setColor(settings.backgroundColor);
            g.fillRect(0, 0, width, height);
        }

        // Paint outline decorations, or an arc around the collapse bitmap,
        // then the border around my content.

        int x = TreeViewFactory.Settings.collapseBitmapWidth +
            5 +
            settings.margin;

        int y;

        // The content box starts below whatever the outline painting reports, plus the margin.
        // This matches textTop, which layout computes as the outline height plus inset.
        if (Outline.hasOutline(settings)) {
            y = Outline.paintOutline(this, settings, text, g);
            y += settings.margin;
        } else {
            // The same top that layout uses without an outline. Twice that value is passed to the
            // arc, as its vertical extent.
            y = Math.max(TreeViewFactory.Settings.collapseBitmapHeight/2,
                         settings.margin);

            // Paint arc around collapse bitmap.
            Outline.paintArc(this, settings, text, 2*y, g);
        }

        // The box reaches the right and bottom edges less the margin, which fits the width and
        // height that relayoutLines set with inset.
        int contentWidth = width - x - settings.margin;
        int contentHeight = height - y - settings.margin;

        // Background color of my content.
        if (settings.contentBackgroundColor != null) {
            g.setColor(settings.contentBackgroundColor);

            g.fillRect(x, y, contentWidth, contentHeight);
        }

        // Border around my content (i.e. not around text inside)
        if (settings.borderColor != null) {
            g.setColor(settings.borderColor);

            // The -1 keeps the 1-pixel border inside the filled rectangle. The text then starts 1
            // + pad pixels inside it, at textLeft and textTop.
            g.drawRect(x, y, contentWidth - 1, contentHeight - 1);
        }
    }

    /**
     * Draws the text over the box, one wrapped line per font height, for only the lines that the
     * clip rectangle touches.
     */
    public void paintText(java.awt.Graphics g)
    {
        int nlines = lineLayout.length/2;

        // No lines means there is nothing to draw. Without this return, the clamping below would
        // produce line -1.
        if (nlines == 0) { // Possible: empty text node.
            return;
        }

        // -------------------------------------

        char chdata[] = text.getTextChars();
        int datal = text.getTextLength();

        PaintUtil.configureTextRendering(g);

        g.setColor(settings.textColor);
        g.setFont(settings.font);

        java.awt.FontMetrics fm = g.getFontMetrics(settings.font);

        int lineHeight = fm.getHeight();

        // ---------------------------------

        int startLine, endLine;

        java.awt.Rectangle clip = g.getClipBounds();
        // The clip's top is converted to a y offset within the text. Adding the leading lines this
        // up with the line bands that gadgetToModel uses.
        int clipTop = clip.y - textTop + fm.getLeading();

        startLine = clipTop/lineHeight;
        if (startLine < 0) {
            startLine = 0;
        } else if (startLine >= nlines) {
            startLine = nlines - 1;
        }

        // The last clipped pixel row picks the last line. Both ends are clamped into 0 to nlines -
        // 1, so a clip above or below the text still draws an end line.
        endLine = (clipTop + (clip.height - 1))/lineHeight;
        if (endLine < 0) {
            endLine = 0;
        } else if (endLine >= nlines) {
            endLine = nlines - 1;
        }

        // --------------------------------------

        int left = textLeft;

        // drawChars takes a baseline, so the first line's baseline is textTop plus the ascent.
        int top = textTop + fm.getAscent(); // baseline

        top += startLine*lineHeight;

        for (int i = startLine; i <= endLine; i++) {
            int llef = lineLayout[i*2];

            int rig;
            // A line that is not the last stops one character before the next line's start. In
            // relayoutLines, that character is the white space at which the line was broken, so it
            // is not drawn.
            if (i < nlines - 1) {
                rig = lineLayout[(i + 1)*2] - 1;
            } else {
                rig = datal;
            }

            PaintUtil.drawChars(g, fm,
                                chdata, llef, rig - llef,
                                left, top);

            top += lineHeight;
        }
    }

    // --- TextNodeViewText ----------------------------

    public int gadgetToModel(int pt_x, int pt_y)
    {
        // Maps a point in gadget coordinates to a text position: its row picks a wrapped line, and
        // its x picks a character within that line. An empty text always maps to 0.
        int nlines = lineLayout.length/2;
        if (nlines == 0) {
            // Empty text node.
            return 0;
        }

        // -----------------------------------

        java.awt.FontMetrics fm = getFontMetrics(settings.font);

        int lineHeight = fm.getHeight();

        // ----------------

        int line = (pt_y - textTop + fm.getLeading())/lineHeight;

        // Points above or below the text snap to the first or last line.
        if (line < 0) {
            line = 0;
        } else if (line >= nlines) {
            line = nlines - 1;
        }

        // ------------------

        pt_x -= textLeft;

        char chdata[] = text.getTextChars();
        int datal = text.getTextLength();

        // The character range of the line uses the same bounds as paintText, so a click maps onto
        // what was drawn.
        int ldata = lineLayout[line*2];
        int rdata;

        if (line < nlines - 1) {
            rdata = lineLayout[(line + 1)*2] - 1;
        } else {
            rdata = datal;
        }

        int wid;

        // Binary search of the char under pt_x.
        int llef = ldata;
        // Halves the remaining range until one character is left. Each time pt_x lies beyond the
        // first half, it is moved past that half and the half's width is subtracted.
        int nchs = rdata - ldata;
        while (nchs > 1) {
            int i2 = nchs/2;

            wid = PaintUtil.charsWidth(fm, chdata, llef, i2);
            if (pt_x < wid) {
                nchs = i2;
                continue;
            }

            pt_x -= wid;
            llef += i2;
            nchs -= i2;
        }

        // Example: 10-pixel characters and pt_x 25 on "abcd" narrow to c with 5 pixels left over.
        // Since 5 is at least half of 10, the result is 3, the gap after c.
        if (pt_x >= PaintUtil.charWidth(fm, chdata[llef])/2) {
            // Move one char wider if clicked on a rightmost half char.
            llef++;
        }

        return llef;
    }

    /**
     * Fills the buffer with rectangles relative to this gadget that cover text positions pos to
     * pos + len, one per wrapped line, and returns how many it added. When len is 0 it adds a
     * single zero-width caret rectangle instead.
     */
    public int modelToGadget(int pos, int len,
                             RectangleList relativeToMeBuffer)
    {
        RectangleList rects =
            relativeToMeBuffer;

        java.awt.FontMetrics fm = getFontMetrics(settings.font);

        int lineHeight = fm.getHeight();
        int rectHeight = fm.getAscent() + fm.getDescent();

        int nloop = 0;

        // -------------------------------------------

        int nlines = lineLayout.length/2;
        // For an empty text, the caret goes at the text origin and is one line tall.
        if (nlines == 0) {
            rects.appendRectangle(textLeft, textTop, 0, rectHeight);
            return 1;
        }

        // -----------------------------------

        char chdata[] = text.getTextChars();
        int datal = text.getTextLength();

        // Out-of-range positions and lengths are clamped to the text, so the loops below always
        // find a line.
        if (pos < 0) {
            pos = 0;
        } else if (pos > datal) {
            pos = datal;
        }

        if (len < 0) {
            len = 0;
        } else if (pos + len > datal) {
            len = datal - pos;
        }

        // ---------------------------------

        int line = 0;

        // Finds the first line whose range (ending at datal for the last line) contains pos. For a
        // caret, the rectangle's x is the width of the characters before pos on that line.
        for (; line < nlines; line++) {
            int rig;
            if (line < nlines - 1) {
                rig = lineLayout[(line + 1)*2] - 1;
            } else {
                rig = datal;
            }

            if (pos <= rig) {
                if (len == 0) {
                    int ldata = lineLayout[line*2];

                    int pt_x = PaintUtil.charsWidth(fm, chdata,
                                                    ldata, pos - ldata);

                    rects.appendRectangle(textLeft + pt_x,
                                          textTop + line*lineHeight,
                                          0, rectHeight);
                    return 1;
                }

                break;
            }
        }

        // Emits one rectangle per line that the range crosses. Then pos moves to the next line's
        // start, and len drops by the characters consumed, including the break character.
        for (; line < nlines; line++) {
            int llef = lineLayout[line*2];

            int tmpPos;
            int rig;

            if (line < nlines - 1) {
                tmpPos = lineLayout[(line + 1)*2];
                rig = tmpPos - 1;
            } else {
                rig = datal;
                tmpPos = datal;
            }

            int left;

            if (pos > llef) {
                left = textLeft +
                    PaintUtil.charsWidth(fm, chdata, llef, pos - llef);
            } else {
                left = textLeft;
            }

            // The part on this line is cut at rig. The local width holds the rectangle's right
            // edge, not its size.
            int tmpLen = (pos + len <= rig) ? len : (rig - pos);

            int width =
                left + PaintUtil.charsWidth(fm, chdata,
                                            pos, tmpLen);

            rects.appendRectangle(left, textTop + line*lineHeight,
                                  width - left, rectHeight);
            nloop ++;

            // Example: lines starting at 0 and 6, text length 10, pos 4 and len 4. The first
            // rectangle covers position 4, then len becomes 2 at pos 6, the second covers 6 to 8,
            // and 2 is returned.
            len -= tmpPos - pos;
            pos = tmpPos;

            if (len <= 0) {
                break;
            }
        }

        return nloop;
    }

    // ----------------------------------------------------

    public void charInserted(char c, int index)
    {
        // Called after c has been put into the text at index. When there is no table to patch,
        // everything is laid out again.
        if (lineLayout.length == 0) {
            // No layout yet: lay out from scratch.
            refreshFrom(0);
            return;
        }

        // -----------------------------------

        int lli = layoutIndexOfChar(lineLayout, index);

        if (lli != 0) {
            // An inserted space inside the first word of a line may let
            // part of this word move up to the previous line.
            if (isXMLSpace(c)) {
                char chdata[] = text.getTextChars();
                int datal = text.getTextLength();

                // Example: a space typed inside a line's first word splits it, and the front part
                // may now fit at the end of the previous line. So the layout restarts at the start
                // of that previous line.
                if (index <= findWordEnd(chdata, datal, lineLayout[lli])) {
                    refreshFrom(lineLayout[lli - 2]);
                    return;
                }
            }
        }

        // -------------------------------------------

        int inset = (1 /*border width*/) + settings.pad + settings.margin;

        java.awt.FontMetrics fm = getFontMetrics(settings.font);
        int wd = PaintUtil.charWidth(fm, c);

        // The room is taken from the current width, which relayoutLines has already stretched to
        // the allowed width.
        int maxLlw = width - textLeft - inset;

        // In-place path: the line grows by the character's width, and every later line start moves
        // right by one. Only this line's band is repainted, and the gadget's size is left as it
        // is.
        if (lineLayout[lli + 1] + wd <= maxLlw) {
            // The char fits in its line: update this line only.
            lineLayout[lli + 1] += wd;

            // Shift the start positions of the following lines.
            for (int i = lli + 2; i < lineLayout.length; i += 2) {
                lineLayout[i] ++;
            }

            int top = textTop + (lli/2)*fm.getHeight();
            int bot = fm.getAscent() + fm.getDescent();

            repaint(0, top, width, bot);
        } else {
            // The line no longer fits: relayout from here.
            refreshFrom(index);
        }
    }

    /**
     * Returns the even lineLayout slot of the line that holds index. The search compares line
     * starts from the second line on, then steps back one pair. Example: [0,30, 3,20] gives 2 for
     * index 4 and 0 for index 2. A table with one line or none gives 0.
     */
    private static final int layoutIndexOfChar(int lineLayout[], int index)
    {
        // Returns the index in lineLayout[] of the start of the line
        // containing index.

        int i = 0;

        if (lineLayout.length > 2) {
            i = 2; // skip first layout=1st char

            while (i != lineLayout.length) {
                if (lineLayout[i] > index) {
                    break;
                }
                i += 2;
            }

            i -= 2;
        }

        return i;
    }

    /**
     * The white space set that the wrapping and edit code break and skip on.
     */
    private static final boolean isXMLSpace(char c)
    {
        switch (c) {
        case ' ':
        case '\t':
        case '\n':
        case '\r':
            return true;

        default:
            return false;
        }
    }
    /**
     * Example: for "ab  cd" starting at 2, the spaces are skipped and the result is 6, the end of
     * the text.
     */
    private static final int findWordEnd(char chdata[], int datal, int i)
    {
        // Skips leading white space, then returns the index just after
        // the following word, or datal.

        while (i < datal) {
            if (!isXMLSpace(chdata[i])) {
                break;
            }
            i++;
        }

        while (i < datal) {
            if (isXMLSpace(chdata[i])) {
                break;
            }
            i++;
        }

        return i;
    }

    /**
     * Called after c has been removed from position index. It either patches lineLayout in place
     * or relays out from the first line the deletion can change.
     */
    public void charDeleted(char c, int index)
    {
        int datal = text.getTextLength();

        // Once the last character is gone, or if no layout exists, the table is rebuilt from
        // scratch. An empty result has no lines.
        if (datal == 0 || lineLayout.length == 0) {
            // Empty text or no layout yet: lay out from scratch.
            refreshFrom(0);
            return;
        }

        // -----------------------------------------

        int lli = layoutIndexOfChar(lineLayout, index);

        // --------------------------------------

        char chdata[] = text.getTextChars();

        // Shortening a line's first word may let that word fit on the previous line, so the
        // relayout starts at the previous line's start.
        if (lli != 0) {
            // A deletion inside the first word of a line may let this word
            // move up to the previous line.
            if (index <= findWordEnd(chdata, datal, lineLayout[lli])) {
                refreshFrom(lineLayout[lli - 2]);
                return;
            }
        }

        // Removing the break character at the end of a line joins it with the next line, so the
        // relayout starts at index.
        if (lli < lineLayout.length - 2) {
            // Not my last line: is it the deletion of the char ending
            // this line?

            if (index == lineLayout[lli + 2] - 1) {
                refreshFrom(index);
                return;
            }
        }

        // -----------------------------------------

        int inset = (1 /*border width*/) + settings.pad + settings.margin;

        java.awt.FontMetrics fm = getFontMetrics(settings.font);
        int wd = PaintUtil.charWidth(fm, c);

        // Width of this line before the deletion; the new width is llw - wd.
        int llw = lineLayout[lli + 1];

        // -------------------------------------
        // Width of the first word (with its trailing space) of next line.

        int width;

        // The local width shadows the field, which is why this.width is used below. this.width
        // equals maxLlw + textLeft + inset, so with non-negative offsets the test below takes the
        // in-place branch for the last line.
        if (lli == lineLayout.length - 2) {
            // No next line: width = my-width.
            width = this.width;
        } else {
            int llef = lineLayout[lli + 2];

            // Lookup next word end
            int rig = findNextSpace(chdata, datal, llef);

            // The next line's first word plus one trailing space, or the whole rest of the text if
            // no space follows.
            int nchs = (rig >= datal) ? (datal - llef) : (rig - llef + 1 /*add spaces*/);
            width = PaintUtil.charsWidth(fm, chdata, llef, nchs);
        }

        // ---------------------------------
        // Can the first word of next line move up to this line?

        int maxLlw = this.width - textLeft - inset;

        // If that word still would not fit after the deletion, nothing moves between lines. The
        // line shrinks, later starts shift left by one, and only its band is repainted.
        if (llw - wd + width >= maxLlw) {
            // No: update this line only.
            lineLayout[lli + 1] -= wd;

            // Shift the start positions of the following lines.
            for (int i = lli + 2; i < lineLayout.length; i += 2) {
                lineLayout[i] --;
            }

            int top = textTop + (lli/2)*fm.getHeight();
            int bot = fm.getAscent() + fm.getDescent();

            repaint(0, top, this.width, bot);
        } else {
            // Yes: relayout from here.
            refreshFrom(index);
        }
    }
    /**
     * Example: in "ab cd" from 0 this returns 2. From 3 it returns 5, the text length.
     */
    private static final int findNextSpace(char chdata[], int datal, int i)
    {
        // Returns the index of the next white space char, or,
        // if none exists, datal.

        while (i < datal) {
            if (isXMLSpace(chdata[i])) {
                break;
            }
            i++;
        }

        return i;
    }

    // -----------------------------------------------------------

    private void refreshFrom(int modelPos)
    {
        // A view with no parent has no size constraint to wrap against, so nothing is done until
        // it is attached.
        if (parent == null) {
            return;
        }

        // The size is saved so that, after the relayout, the code can tell whether the parent must
        // be told about a size change.
        int saveRealWidth = width;
        int saveRealHeight = height;

        // ------------------------

        Dimension max = new Dimension();

        // The parent writes the allowed size into max. The width then caps the wrapping, as maxw
        // does in layout.
        parent.getSizeConstraints(this, max);
        int maxw = max.width;

        // This reuses max for the outline's size, and a wider outline widens the text area the
        // same way it does in layout.
        if (maxw > 0 && Outline.hasOutline(settings)) {
            Outline.computeSize(this, settings, text, max);

            if (max.width > maxw) {
                // The outline needs more than the allowed width.
                maxw = max.width;
            }
        }

        // Lines that start before the line containing modelPos are kept, and the count returned is
        // used to find the first pixel row that may have changed.
        int nlines1 = relayoutLines(maxw, modelPos);

        // With an unchanged size, only the region from the first relaid line down to the bottom
        // needs repainting.
        if (width == saveRealWidth && height == saveRealHeight) {
            // Same size: repaint the relaid out lines only.
            int lineHeight = getFontMetrics(settings.font).getHeight();

            int top = textTop + nlines1*lineHeight;

            repaint(0, top, width, height - top);
        } else if (width == saveRealWidth) {
            int lineHeight = getFontMetrics(settings.font).getHeight();

            int top = textTop + nlines1*lineHeight;

            parent.paintRelayout(this, saveRealWidth, saveRealHeight,
                                 2,
                                 height - top /*extentUsed*/);
        } else {
            // The width has changed.
            parent.paintRelayout(this, saveRealWidth, saveRealHeight,
                                 0, -1);
        }
    }
}
