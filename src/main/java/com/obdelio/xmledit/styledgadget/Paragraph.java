/*
 * Lays out a styled paragraph by splitting its text children into per-line ParagraphText pieces
 * and stacking those lines into line boxes. A layout pass first rebuilds the children array and
 * the parallel lines array. It word-wraps when white space is NORMAL and otherwise breaks only at
 * newlines. It then places every child horizontally, vertically by its vertical-align, and by text
 * alignment. Both steps can start at a given line and keep earlier lines as they were, which
 * refreshFromLine relies on after a child resizes or a character is inserted or deleted. A
 * one-character edit in a piece that fills a line alone is patched in place, and anything else
 * relays out from the affected line.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xml.doc.TextAccess;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.Dimension;
import java.awt.FontMetrics;

/**
 * A styled block-level gadget whose children normally consist of
 * ParagraphTexts and other inline gadgets.
 */
public class Paragraph extends TextLineContainerBox {
    // static ---------------------------------------------------------------

    private static final class GadgetList {
        /**
         * Growable list that starts with the first count gadgets of the given array, so a partial
         * relayout keeps the children placed before its start index; the backing array takes the
         * source's length, so count must not exceed it.
         */
        public GadgetList(Gadget[] gadgets, int count) {
            list = new Gadget[gadgets.length];
            System.arraycopy(gadgets, 0, list, 0, count);
            this.count = count;
        }

        /**
         * Doubles the capacity when full, starting at 2 from an empty array, e.g. a list of length
         * 0 grows to 2, then 4, then 8.
         */
        public void add(Gadget gadget) {
            if (count == list.length) {
                Gadget[] newList = new Gadget[count == 0 ? 2 : 2*count];
                System.arraycopy(list, 0, newList, 0, count);
                list = newList;
            }

            list[count++] = gadget;
        }

        /**
         * Returns an array trimmed to exactly count entries; it becomes the new children array
         * after wrapping.
         */
        public Gadget[] toArray() {
            Gadget[] copy = new Gadget[count];
            System.arraycopy(list, 0, copy, 0, count);
            return copy;
        }

        public Gadget[] list;
        public int count;
    }

    /**
     * Builds the line-start array: each entry is the index in the new gadget list of a line's
     * first gadget, and a negative entry marks a line whose start is still pending. It writes into
     * the array it is given, so callers must read any entries they need before constructing it.
     */
    private static final class LineList {
        public LineList(int[] list, int count) {
            this.list = list;
            this.count = count;

            // When resuming after kept lines, a pending marker is appended so the next gadget
            // opens a new line; with count 0 the first check call adds the opening entry instead.
            if (count > 0) {
                add(-1);
            }
        }

        /**
         * Opens a line at the given index only if no line exists yet or a pending marker waits;
         * otherwise the current line continues, so repeated calls for gadgets on one line add
         * nothing.
         */
        public void check(int line) {
            if (count == 0) {
                add(line);
            } else if (list[count - 1] < 0) {
                list[count - 1] = line;
            }
        }

        /**
         * Same doubling growth as GadgetList.add; may replace list with a larger array.
         */
        public void add(int line) {
            if (count == list.length) {
                int[] newList = new int[count == 0 ? 2 : 2*count];
                System.arraycopy(list, 0, newList, 0, count);
                list = newList;
            }

            list[count++] = line;
        }

        public int[] toArray() {
            // A trailing pending marker means the last line never received a gadget, so it is
            // dropped; e.g. entries {0, 4, -1} with count 3 yield {0, 4}.
            int n = (count > 0 && list[count - 1] < 0 ? count - 1 : count);
            int[] copy = new int[n];
            System.arraycopy(list, 0, copy, 0, n);
            return copy;
        }

        public int[] list;
        public int count;
    }

    /**
     * Static, so it is shared by every Paragraph; wordWrap reads it whenever a word alone is wider
     * than its line.
     */
    private static boolean wrapLongWords = false;

    /**
     * When word-wrapping a paragraph, whether a word (actually a sequence of
     * adjacent {@code ParagraphText} characters) which exceeds the width
     * of a line must be wrapped.
     */
    public static void setWrapLongWords(boolean flag) {
        // Takes effect on the next layout; lines already built are not rewrapped here.
        wrapLongWords = flag;
    }

    /**
     * @see #setWrapLongWords
     */
    public static boolean getWrapLongWords() {
        return wrapLongWords;
    }

    // ---------------------------------------------------------------------
    // Paragraph
    // ---------------------------------------------------------------------

    private int[] lines = new int[0];

    // Stands for the text of an empty ParagraphText when wrapping words.
    private static final char[] EM = {'M'};

    public Paragraph() {
        super();
    }

    public Paragraph(Style style) {
        super(style);
    }

    /**
     * Matches the text object by identity and returns the first such piece, or null when no child
     * is bound to it.
     */
    public ParagraphText getFirstParagraphText(TextAccess textAccess) {
        int index = indexOfFirstParagraphText(textAccess);
        return (index < 0 ? null : (ParagraphText)children[index]);
    }

    public int indexOfFirstParagraphText(TextAccess textAccess) {
        for (int i = 0, n = children.length; i < n; ++i) {
            Gadget child = children[i];

            if (child instanceof ParagraphText) {
                if (((ParagraphText)child).getTextAccess() == textAccess) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Appends the first contiguous run of pieces sharing textAccess; the scan stops at the first
     * child after that run that is not such a piece, so a later, separate run of the same text is
     * left out. Nothing is appended when no piece matches.
     */
    public void getParagraphTexts(TextAccess textAccess,
                                  com.obdelio.xmledit.gadget.GadgetList texts) {
        int first = -1;
        int last = -1;

        for (int i = 0, n = children.length; i < n; ++i) {
            Gadget child = children[i];

            if (child instanceof ParagraphText) {
                if (((ParagraphText)child).getTextAccess() == textAccess) {
                    if (first < 0) {
                        first = i;
                    }
                    last = i;
                } else if (first >= 0) {
                    break;
                }
            } else if (first >= 0) {
                break;
            }
        }

        // last-first+1 is the run length; e.g. matching pieces at indexes 2 to 4 append 3 gadgets.
        if (first >= 0) {
            texts.appendGadgets(children, first, last-first+1);
        }
    }

    @Override
    protected void layoutContent(int width, int maxHeight, boolean layAllOut) {
        // A full layout rebuilds every line from the first; maxHeight is not used here.
        layoutContentFromLine(0, width, layAllOut);
    }

    /**
     * Returns the height of the lines laid out from lineStart (of all lines
     * when the text is not left-aligned).
     */
    private int layoutContentFromLine(int lineStart, int width, boolean allOut) {
        // Rebuilds children and lines from lineStart first; everything below reads the new arrays,
        // and children before lines[lineStart] keep their positions from the previous layout.
        if (style.whiteSpace == Style.WhiteSpace.NORMAL) {
            wordWrap(lineStart, width, allOut);
        } else {
            noWrap(lineStart, width, allOut);
        }

        int nlines = lines.length;
        FontMetrics fm = getFontMetrics(style.fontSpec.font);

        int[] linesWidth;
        // Per-line widths are only needed to shift lines for right or centered text; left-aligned
        // lines stay where they are placed.
        if (style.textAlign == Style.TextAlign.LEFT) {
            linesWidth = null;
        } else {
            linesWidth = new int[nlines];
        }
        // height doubles as the running top of the current line box while lines are stacked.
        height = 0;
        int addedHeight = 0;
        this.width = 0;

        // For a partial layout, width and height are first rebuilt from the kept lines, and
        // addedHeight remembers their height so only the new part is reported.
        if (lineStart > 0) {
            recomputeSize(lineStart, linesWidth);
            addedHeight = height;
        }

        for (int line = lineStart; line < nlines; ++line) {
            int offset = lines[line];
            // A line runs up to the next line's start, or to the end of children for the final
            // line.
            int end = (line + 1 >= nlines ? children.length : lines[line + 1]);

            int x = 0;
            int top = Integer.MAX_VALUE;
            int bottom = Integer.MIN_VALUE;
            int baselineMaxHeight = 0;

            if (linesWidth == null) {
                if (style.textIndent > 0) {
                    x = (line == 0 ? style.textIndent : 0);
                } else if (style.textIndent < 0) {
                    x = (line == 0 ? 0 : -style.textIndent);
                }
            }

            for (int child = offset; child < end; ++child) {
                Gadget gadget = children[child];
                Style childStyle = ((Styled)gadget).getStyle();

                // x accumulates each child's width, so children sit side by side with gaps only
                // from margins.
                gadget.x = x;
                x += gadget.width;

                if (!(gadget instanceof ParagraphText)) {
                    // Margins of ParagraphTexts are not added here.

                    if (childStyle.marginLeft > 0) {
                        // Only positive margins count; a negative margin does not pull the child
                        // left.
                        gadget.x += childStyle.marginLeft;
                        x += childStyle.marginLeft;
                    }
                    if (childStyle.marginRight > 0) {
                        x += childStyle.marginRight;
                    }
                }

                // First pass: y is relative to a baseline at 0, negative above it, computed from
                // this paragraph's font metrics rather than the child's.
                boolean lineAligned = false;
                switch (childStyle.verticalAlign) {
                case SUPER:
                case SUB:
                    {
                        // Half of ascent plus descent; e.g. ascent 12 and descent 4 give 8, so a
                        // SUB child's baseline sits 8 below the line's baseline and a SUPER one 8
                        // above.
                        int yy = (fm.getAscent() + fm.getDescent())/2;
                        if (childStyle.verticalAlign ==
                            Style.VerticalAlign.SUPER) {
                            yy = -yy;
                        }

                        int baseline;
                        // Children with no first baseline (a negative value) are aligned by their
                        // bottom edge instead.
                        if (gadget instanceof TextLines &&
                            (baseline = ((TextLines)gadget).getFirstBaseLine())
                            >= 0) {
                            gadget.y = yy - baseline;
                        } else {
                            gadget.y = yy - gadget.height;
                        }
                    }
                    break;
                case TEXT_TOP:
                    gadget.y = -fm.getAscent();
                    break;
                case TEXT_BOTTOM:
                    gadget.y = fm.getDescent() - gadget.height;
                    break;
                case MIDDLE:
                    // Centers the child on -(ascent - descent)/2; with ascent 12, descent 4 and a
                    // child 10 high, y = -4 - 5 = -9.
                    gadget.y =
                        - (fm.getAscent() - fm.getDescent())/2 - gadget.height/2;
                    break;
                case BASELINE:
                    {
                        int baseline;
                        if (gadget instanceof TextLines &&
                            (baseline = ((TextLines)gadget).getFirstBaseLine())
                            >= 0) {
                            gadget.y = -baseline;
                        } else {
                            gadget.y = -gadget.height;
                        }
                    }
                    break;
                // TOP, BOTTOM and any other value cannot be placed until the line box height is
                // known, so only their height is tracked here.
                default:
                    // VerticalAlign.{TOP,BOTTOM}
                    lineAligned = true;
                    break;
                }

                // top and bottom hold the extent of baseline-placed children, baselineMaxHeight
                // the tallest line-aligned child.
                if (lineAligned) {
                    if (gadget.height > baselineMaxHeight) {
                        baselineMaxHeight = gadget.height;
                    }
                } else {
                    if (gadget.y < top) {
                        top = gadget.y;
                    }
                    if (gadget.y + gadget.height > bottom) {
                        bottom = gadget.y + gadget.height;
                    }
                }
            }

            if (x > this.width) {
                this.width = x;
            }
            if (linesWidth != null) {
                linesWidth[line] = x;
            }

            if (top == Integer.MAX_VALUE) {
                // Line has no baseline-aligned fragments.
                top = -baselineMaxHeight;
                bottom = 0;
            }

            // If a line-aligned child is taller than the baseline-placed extent, that extent is
            // centered in the taller box: e.g. top -12, bottom 4 and a TOP child 30 high give top
            // -19 and a line box 30 high.
            if (baselineMaxHeight > bottom - top) {
                top -= (baselineMaxHeight - (bottom - top))/2;
            } else {
                baselineMaxHeight = bottom - top;
            }

            // baselineMaxHeight is now the height of the line box.

            for (int child = offset; child < end; ++child) {
                // Second pass turns baseline-relative y into absolute y: height is the line box's
                // top and subtracting top moves the highest point onto it, while TOP and BOTTOM
                // children are pinned to the box's edges.
                Gadget gadget = children[child];
                Style childStyle = ((Styled)gadget).getStyle();

                switch (childStyle.verticalAlign) {
                case TOP:
                    gadget.y = height;
                    break;
                case BOTTOM:
                    gadget.y = height + baselineMaxHeight - gadget.height;
                    break;
                default:
                    gadget.y = height + (gadget.y - top);
                    break;
                }
            }

            if (line == 0) {
                firstBaseLine = -top;
            }
            // The baseline lies -top below the line box top, so its absolute offset is height -
            // top.
            if (line == lines.length-1) {
                lastBaseLine = height - top;
            }

            height += baselineMaxHeight;
        }

        // The paragraph is at least as wide as a positive given width, and never smaller than 3 by
        // 3, even with no children.
        if (width > 0 && this.width < width) {
            this.width = width;
        }
        if (this.width < 3) {
            this.width = 3;
        }
        if (height < 3) {
            height = 3;
        }

        // Left-aligned text needs no shifting; only the height of the newly laid lines is
        // returned, e.g. 100 in all with 40 kept gives 60.
        if (linesWidth == null) {
            return height - addedHeight;
        }

        // For aligned text, kept lines still carry their old alignment shift; each is moved back
        // so its first child starts at the left border and padding edge, and every line is then
        // realigned to the new width.
        int leftExtent = style.borderWidth + style.paddingLeft;
        for (int line = 0; line < lineStart; ++line) {
            int offset = lines[line];
            int end = (line + 1 >= lines.length ? children.length :
                       lines[line + 1]);

            int dx = -children[offset].x + leftExtent;
            for (int child = offset; child < end; ++child) {
                children[child].x += dx;
            }
        }

        for (int line = 0, n = lines.length; line < n; ++line) {
            int offset = lines[line];
            int end = (line + 1 >= lines.length ? children.length :
                       lines[line + 1]);

            int dx = 0;
            switch (style.textAlign) {
            case RIGHT:
                dx = this.width - linesWidth[line];
                break;
            case CENTER:
                dx = (this.width - linesWidth[line])/2;
                break;
            default:
                break;
            }

            for (int child = offset; child < end; ++child) {
                children[child].x += dx;
            }
        }

        // Unlike the left-aligned case, the full height is returned here.
        return height;
    }

    /**
     * Rebuilds width and height for the first nlines kept lines from their children's current
     * positions without moving anything; each line's height is the span from its highest child top
     * to its lowest child bottom, and each line must hold at least one child.
     */
    private void recomputeSize(int nlines, int[] linesWidth) {
        for (int line = 0; line < nlines; ++line) {
            int offset = lines[line];
            int end = (line + 1 >= lines.length ? children.length :
                       lines[line + 1]);

            int top = Integer.MAX_VALUE;
            int bottom = Integer.MIN_VALUE;

            for (int child = offset; child < end; ++child) {
                Gadget gadget = children[child];

                if (gadget.y < top) {
                    top = gadget.y;
                }
                if (gadget.y + gadget.height > bottom) {
                    bottom = gadget.y + gadget.height;
                }
            }

            // Line width runs from the first child's left edge to the last child's right edge,
            // plus that last child's positive right margin unless it is a text piece.
            Gadget last = children[end-1];
            int lineWidth = last.x + last.width - children[offset].x;

            if (!(last instanceof ParagraphText)) {
                Style lastStyle = ((Styled)last).getStyle();
                if (lastStyle.marginRight > 0) {
                    lineWidth += lastStyle.marginRight;
                }
            }

            if (lineWidth > width) {
                width = lineWidth;
            }
            if (linesWidth != null) {
                linesWidth[line] = lineWidth;
            }

            height += bottom - top;
        }
    }

    private void noWrap(int lineStart, int width, boolean allOut) {
        // Lines before lineStart and their gadgets are kept; gadgetStart is read here because
        // LineList writes into this same lines array.
        int gadgetStart = (lines.length > 0 ? lines[lineStart] : 0);

        GadgetList gadgetList = new GadgetList(children, gadgetStart);
        LineList lineList = new LineList(lines, lineStart);

        for (int gadgetIndex = gadgetStart, n = children.length;
             gadgetIndex < n; ++gadgetIndex) {
            Gadget child = children[gadgetIndex];

            // Adjacent pieces of one text form a run handled together, since the run's pieces are
            // rebuilt from the whole text.
            if (child instanceof ParagraphText) {
                ParagraphText text = (ParagraphText)child;
                TextAccess textAccess = text.getTextAccess();
                int offset, end;

                offset = end = gadgetIndex;

                while (true) {
                    int next = end + 1;
                    if (next >= children.length) {
                        break;
                    }

                    Gadget nextChild = children[next];
                    if (!(nextChild instanceof ParagraphText)) {
                        break;
                    }

                    ParagraphText nextText = (ParagraphText)nextChild;
                    if (nextText.getTextAccess() != textAccess) {
                        break;
                    }

                    end = next;
                }

                doNoWrap(offset, end, gadgetList, lineList);
                // Skips the rest of the run, whose pieces doNoWrap has reused or dropped.
                gadgetIndex = end;
            } else {
                // A block child always stands on its own line: its index opens a line, filling a
                // pending marker if one waits, and a new pending marker forces the next gadget
                // onto a fresh line.
                if (isBlockChild(child)) {
                    if (lineList.count > 0 && lineList.list[lineList.count-1] < 0) {
                        lineList.list[lineList.count-1] = gadgetList.count;
                    } else {
                        lineList.add(gadgetList.count);
                    }
                    lineList.add(-1);

                    // Children are only relaid out on a full layout; a block child gets the given
                    // width less its positive margins, at least 1, or -1 when the given width is
                    // not positive.
                    if (allOut) {
                        int pw = -1;
                        if (width > 0) {
                            pw = width;

                            Style childStyle = ((Styled)child).getStyle();

                            if (childStyle.marginLeft > 0) {
                                pw -= childStyle.marginLeft;
                            }
                            if (childStyle.marginRight > 0) {
                                pw -= childStyle.marginRight;
                            }
                            if (pw <= 0) {
                                pw = 1;
                            }
                        }

                        child.layout(pw, -1, true);
                    }
                } else {
                    // An inline child continues the current line unless a line start is pending.
                    lineList.check(gadgetList.count);

                    if (allOut) {
                        child.layout(-1, -1, true);
                    }
                }

                gadgetList.add(child);
            }
        }

        lines = lineList.toArray();
        children = gadgetList.toArray();
    }

    /**
     * Splits the run tfirst..tlast into one piece per newline-terminated segment, each newline
     * kept at the end of its piece, plus a final piece for any characters left; e.g. text ab,
     * newline, cd from offset 0 gives ranges (0, 3) and (3, 2) on two lines.
     */
    private void doNoWrap(int tfirst, int tlast, GadgetList gadgets,
                          LineList lines) {
        ParagraphText text = (ParagraphText)children[tfirst];
        TextAccess textAccess = text.getTextAccess();

        int tn = textAccess.getTextLength();
        char[] tchars = textAccess.getTextChars();
        int offset = text.getRangeOffset();

        // Scanning starts at the first piece's range offset and runs to the end of the whole text,
        // not just that piece's range.
        for (int toffset = offset; toffset < tn; ++toffset) {
            if (tchars[toffset] != '\n') {
                continue;
            }

            // The piece opens a line if one is pending, and the marker after it makes whatever
            // follows start a new line.
            lines.check(gadgets.count);
            lines.add(-1);

            ParagraphText t;
            // Existing pieces of the run are reused in order; once they run out, the last one is
            // copied. Pieces left unused are not added and so drop out of children.
            if (tfirst <= tlast) {
                t = (ParagraphText)children[tfirst++];
            } else {
                t = ((ParagraphText)children[tlast]).copy();
            }
            t.setRange(offset, toffset+1 - offset);
            t.layout(-1, -1, false);
            gadgets.add(t);

            offset = toffset+1;
        }

        // An empty text still gets one piece so it occupies a line; a text ending in a newline
        // gets no trailing piece and leaves a pending marker instead.
        if (offset < tn || tn == 0) {
            lines.check(gadgets.count);

            ParagraphText t;
            if (tfirst <= tlast) {
                t = (ParagraphText)children[tfirst++];
            } else {
                t = ((ParagraphText)children[tlast]).copy();
            }
            t.setRange(offset, tn - offset);
            t.layout(-1, -1, false);
            gadgets.add(t);
        }
    }

    /**
     * Returns true when {@code gadget} is a block-level child which "breaks
     * paragraphs" around it. False by default.
     */
    protected boolean isBlockChild(Gadget gadget) {
        // Subclasses decide which children are blocks; with this default every child is treated as
        // inline.
        return false;
    }

    /**
     * Records break points as a gadget index in the old children plus a character offset in that
     * gadget's text (-1 for a non-text gadget), and putLine turns each finished line into new
     * pieces. A text is scanned in full while gadgetIndex stays on the piece where its run was
     * entered, so both ends of a break inside one text name the same gadget.
     */
    private void wordWrap(int lineStart, int width, boolean allOut) {
        int nchildren = children.length;
        if (nchildren == 0) {
            lines = new int[0];
            return;
        }

        // gadgetStart must be read before LineList is built, since LineList writes into this same
        // array.
        int gadgetStart = (lines.length > 0 ? lines[lineStart] : 0);

        GadgetList gadgetList = new GadgetList(children, gadgetStart);
        LineList lineList = new LineList(lines, lineStart);

        int pw, w;
        if (width > 0) {
            pw = w = width;

            if (style.textAlign == Style.TextAlign.LEFT) {
                if (style.textIndent > 0) {
                    w = width - style.textIndent;
                } else if (style.textIndent < 0) {
                    pw = width + style.textIndent;
                }
                if (lineStart > 0) {
                    w = pw;
                }
            }
        } else {
            // A non-positive width means no limit, so only newlines and block children break
            // lines.
            pw = w = Integer.MAX_VALUE;
        }

        int line = gadgetStart; // Index of first gadget on current line.
        // lineCh is the character offset where the current line starts inside that gadget, or -1
        // when it is not a text piece.
        int lineCh = (children[gadgetStart] instanceof ParagraphText ?
                      ((ParagraphText)children[gadgetStart]).getRangeOffset() :
                      -1);

        // lineWidth is the committed width of the line; the pending word, with its first gadget
        // and character, is tracked apart so it can move whole to the next line.
        int lineWidth = 0;
        int wordStart = -1; // Index of first gadget of word.
        int wordCh = -1;
        int wordWidth = 0;

        int gadgetStart1 = gadgetStart;

        for (int gadgetIndex = gadgetStart; gadgetIndex < nchildren; ++gadgetIndex) {
            Gadget child = children[gadgetIndex];
            Style childStyle = ((Styled)child).getStyle();

            if (child instanceof ParagraphText) {
                ParagraphText text = (ParagraphText)child;
                TextAccess textAccess = text.getTextAccess();

                char[] tchars = textAccess.getTextChars();
                int tn = tchars.length;

                FontMetrics fm = getFontMetrics(childStyle.fontSpec.font);

                // Measuring it as one M gives the empty text nonzero width, so the final check
                // emits it through putLine and it takes a line.
                if (tn == 0) {
                    tn = 1;
                    tchars = EM;
                }

                // Iterates from the entered piece's range offset through the end of the whole
                // text.
                for (int toffset = text.getRangeOffset(); toffset < tn; ++toffset) {
                    char tch = tchars[toffset];

                    int chWidth = PaintUtil.charWidth(fm, tch);

                    switch (tch) {
                    case ' ':
                    case '\t':
                    case '\r':
                    case '\n':
                        // The text's final whitespace stays with the pending word, so a word and
                        // its trailing space, or newline icon, wrap together.
                        if (toffset + 1 >= tn) {
                            if (tch == '\n') {
                                chWidth = ParagraphText.getLineBreakIconWidth();
                            }

                            if (wordStart < 0) {
                                wordStart = gadgetIndex;
                                wordCh = toffset;
                            }
                            wordWidth += chWidth;
                            // EOL may have EOL icon and we want to include
                            // it into wordWidth for wrapping purpose.

                            if (lineWidth + wordWidth > w && lineWidth > 0) {
                                // Current word does not fit on current line.
                                // Start a new one.

                                gadgetStart1 =
                                    putLine(gadgetStart1, line, lineCh,
                                            wordStart, wordCh,
                                            gadgetList, lineList);
                                // The pending marker makes the next gadget open a new line entry;
                                // w switches to the width of later lines.
                                lineList.add(-1);
                                w = pw;

                                // The word that did not fit opens the new line; its width stays in
                                // wordWidth until a later step commits it.
                                line = wordStart;
                                lineCh = wordCh;

                                lineWidth = 0;
                            } else {
                                // Current word fits on current line. Add it
                                // to it.

                                wordStart = wordCh = -1;
                                lineWidth += wordWidth;
                                wordWidth = 0;
                            }

                            if (tch == '\n') {
                                // The line also ends after the last
                                // ParagraphText of this text.

                                while (gadgetIndex + 1 < nchildren &&
                                       children[gadgetIndex+1] instanceof ParagraphText &&
                                       ((ParagraphText)children[gadgetIndex+1]).getTextAccess() == textAccess) {
                                    ++gadgetIndex;
                                }

                                // The next line starts at the gadget after the run, at character 0
                                // for a text piece and -1 otherwise; e.g. a run at 2 to 4 followed
                                // by a text gives a break at (5, 0).
                                int nextLine = gadgetIndex+1;
                                int nextLineCh =
                                    (gadgetIndex + 1 < nchildren &&
                                     children[gadgetIndex+1] instanceof ParagraphText ? 0 : -1);

                                gadgetStart1 =
                                    putLine(gadgetStart1, line, lineCh,
                                            nextLine, nextLineCh,
                                            gadgetList, lineList);
                                lineList.add(-1);
                                w = pw;

                                line = nextLine;
                                lineCh = nextLineCh;

                                lineWidth = 0;
                                wordStart = wordCh = -1;
                                wordWidth = 0;
                            }

                            break;
                        }

                        if (wordStart >= 0) {
                            // This word fits on current line. Add it to it.

                            lineWidth += wordWidth;
                            wordStart = wordCh = -1;
                            wordWidth = 0;
                        }

                        // A space or tab that still fits is added; a newline, or whitespace that
                        // would overflow, ends the line just after this character, so the
                        // whitespace stays at the end of the old line.
                        if (tch != '\n' && lineWidth + chWidth <= w) {
                            lineWidth += chWidth;
                            break;
                        }

                        // Current line ends here; start a new line.

                        gadgetStart1 = putLine(gadgetStart1,
                                               line, lineCh, gadgetIndex, toffset+1,
                                               gadgetList, lineList);
                        lineList.add(-1);
                        w = pw;

                        // The new line starts inside the same gadget, one character past the
                        // break.
                        line = gadgetIndex;
                        lineCh = toffset+1;

                        lineWidth = 0;
                        break;

                    default:
                        if (wordStart < 0) {
                            wordStart = gadgetIndex;
                            wordCh = toffset;
                        }

                        wordWidth += chWidth;

                        // A word only moves to a new line if something precedes it; a word that
                        // alone exceeds the width either stays overflowing or, with wrapLongWords,
                        // is cut before the current character.
                        if (lineWidth + wordWidth > w) {
                            if (lineWidth > 0) {
                                // Current word does not fit on current line.
                                // Start a new one.

                                gadgetStart1 =
                                    putLine(gadgetStart1, line, lineCh,
                                            wordStart, wordCh,
                                            gadgetList, lineList);
                                lineList.add(-1);
                                w = pw;

                                line = wordStart;
                                lineCh = wordCh;

                                lineWidth = 0;
                            } else if (wrapLongWords) {
                                // The rest of the word starts a new line.

                                wordStart = gadgetIndex;
                                wordCh = toffset;
                                wordWidth = chWidth;

                                gadgetStart1 =
                                    putLine(gadgetStart1, line, lineCh,
                                            wordStart, wordCh,
                                            gadgetList, lineList);
                                lineList.add(-1);
                                w = pw;

                                line = wordStart;
                                lineCh = wordCh;

                                lineWidth = 0;
                            }
                        }

                        break;
                    }
                }

                // Skips the other pieces of this run, whose characters the scan above has already
                // covered.
                while (gadgetIndex + 1 < nchildren &&
                       children[gadgetIndex+1] instanceof ParagraphText &&
                       ((ParagraphText)children[gadgetIndex+1]).getTextAccess() == textAccess) {
                    ++gadgetIndex;
                }
            } else if (isBlockChild(child)) {
                if (allOut) {
                    int cw = -1;
                    if (width > 0) {
                        cw = width;

                        if (childStyle.marginLeft > 0) {
                            cw -= childStyle.marginLeft;
                        }
                        if (childStyle.marginRight > 0) {
                            cw -= childStyle.marginRight;
                        }
                        if (cw <= 0) {
                            cw = 1;
                        }
                    }

                    child.layout(cw, -1, true);
                }

                // Content gathered so far, a pending word included, is closed as a line ending at
                // the block child; -1 as the end offset leaves the block child out of it.
                if (lineWidth + wordWidth > 0) {
                    gadgetStart1 = putLine(gadgetStart1, line, lineCh,
                                           gadgetIndex, -1,
                                           gadgetList, lineList);
                }

                // The block child then takes a line alone, and a pending marker makes the next
                // gadget open another.
                if (lineList.count > 0 && lineList.list[lineList.count-1] < 0) {
                    lineList.list[lineList.count-1] = gadgetList.count;
                } else {
                    lineList.add(gadgetList.count);
                }
                lineList.add(-1);

                w = pw;

                // The line after a block child starts at the next gadget, at character 0 for a
                // text piece.
                line = gadgetIndex+1;

                if (line < nchildren && children[line] instanceof ParagraphText) {
                    lineCh = 0;
                } else {
                    lineCh = -1;
                }

                lineWidth = 0;
                wordStart = wordCh = -1;
                wordWidth = 0;

                gadgetList.add(child);
            } else {
                // Inline children are laid out before being measured, as wordWidth uses their
                // width.
                if (allOut) {
                    child.layout(-1, -1, true);
                }

                // A non-ParagraphText non-block child (e.g., an inline
                // image) is put on just one line (=> no word wrapping).

                if (wordStart < 0) {
                    // An inline child joins the pending word, so no break is made between it and
                    // adjacent non-whitespace characters; its character offset is -1.
                    wordStart = gadgetIndex;
                    wordCh = -1;
                }
                wordWidth += child.width;
                if (childStyle.marginLeft > 0) {
                    wordWidth += childStyle.marginLeft;
                }
                if (childStyle.marginRight > 0) {
                    wordWidth += childStyle.marginRight;
                }

                if (lineWidth + wordWidth > w && lineWidth > 0) {
                    // Current word does not fit on current line. Start a new
                    // one.

                    gadgetStart1 = putLine(gadgetStart1, line, lineCh,
                                           wordStart, wordCh,
                                           gadgetList, lineList);
                    lineList.add(-1);
                    w = pw;

                    line = wordStart;
                    lineCh = wordCh;

                    lineWidth = 0;
                }
            }
        }

        // Closes the last line, ending past the last child.
        if (lineWidth + wordWidth > 0) {
            int last = nchildren;
            putLine(gadgetStart1, line, lineCh, last, -1, gadgetList, lineList);
        }

        // The rebuilt arrays replace the old ones; old pieces not reused by putLine are dropped.
        lines = lineList.toArray();
        children = gadgetList.toArray();
    }

    /**
     * Appends one line's gadgets to the new list, covering (tline, tlineStart) to (tend,
     * tendStart) in the old children, and returns the advanced reuse cursor.
     */
    private int putLine(int gadgetStart1, int tline, int tlineStart, int tend,
                        int tendStart, GadgetList gadgets, LineList lines) {
        lines.check(gadgets.count);

        // E.g. a line from (3, 5) to (3, 12) covers gadget 3 alone, while one ending at (6, -1) or
        // (6, 0) stops at gadget 5.
        int e = (tline == tend || tendStart > 0 ? tend : tend-1);
        // A line ending at offset <= 0 of gadget tend does not include that
        // gadget, unless the line also starts on it.

        for (int tv = tline; tv <= e; ++tv) {
            Gadget gadget = children[tv];

            if (gadget instanceof ParagraphText) {
                ParagraphText text = (ParagraphText)gadget;
                TextAccess textAccess = text.getTextAccess();

                ParagraphText t = null;
                // Reuses the next old piece of the same text at or after the cursor, so each old
                // piece serves at most one new piece and pieces are taken in order; only when none
                // is left is a copy made.
                for (int gv = gadgetStart1; gv < children.length; ++gv) {
                    Gadget other = children[gv];

                    if (other instanceof ParagraphText) {
                        ParagraphText text1 = (ParagraphText)other;

                        if (text1.getTextAccess() == textAccess) {
                            t = text1;
                            gadgetStart1 = gv+1;
                            break;
                        }
                    }
                }

                if (t == null) {
                    t = text.copy();
                }

                // The range starts at the break offset on the line's first gadget, else at 0, and
                // ends at the end offset on gadget tend, else at the end of the whole text; e.g.
                // (3, 5) to (3, 12) gives offset 5, length 7.
                int offset = (tv == tline ? tlineStart : 0);
                int rangeLength =
                    (tv == tend ? tendStart : textAccess.getTextLength()) - offset;

                t.setRange(offset, rangeLength);
                t.layout(-1, -1, false);

                gadgets.add(t);

                // That range already covered the rest of the run, so its pieces are skipped,
                // stopping before tend.
                while (tv + 1 < tend &&
                       children[tv+1] instanceof ParagraphText &&
                       ((ParagraphText)children[tv+1]).getTextAccess() == textAccess) {
                    ++tv;
                }
            } else {
                gadgets.add(gadget);
            }
        }

        return gadgetStart1;
    }

    /**
     * Overridden in order to constrain block-level children to be no wider
     * than the Paragraph itself.
     */
    @Override
    public void getSizeConstraints(Gadget child, Dimension constraints) {
        // Block children are limited to this paragraph's content width less their own positive
        // margins, never below 1; a non-positive width passes through unchanged.
        if (isBlockChild(child)) {
            Box.getContentSizeConstraints(this, style, constraints);

            // A block-level child should be no wider than this paragraph
            // itself.

            if (constraints.width > 0) {
                Style childStyle = ((Styled)child).getStyle();

                if (childStyle.marginLeft > 0) {
                    constraints.width -= childStyle.marginLeft;
                }
                if (childStyle.marginRight > 0) {
                    constraints.width -= childStyle.marginRight;
                }

                if (constraints.width <= 0) {
                    constraints.width = 1;
                }
            }
        } else {
            // An inline child should always be placed on a single line
            // (=> no word wrapping).

            constraints.width = -1;
        }

        // Height is never constrained for any child.
        constraints.height = -1;
    }

    @Override
    public void paintRelayout(Gadget target, int oldWidth, int oldHeight,
                              GadgetContainer.Side side, int extent) {
        // A child's size change relays out from the line holding it, keeping earlier lines.
        refreshFromLine(lineIndexOfChild(indexOfChild(target)));
    }

    private int lineIndexOfChild(int child) {
        int line = 0;
        for (int n = lines.length, i = 1; i < n; ++i) {
            if (lines[i] > child) {
                break;
            }
            ++line;
        }

        return line;
    }

    private void refreshFromLine(int line) {
        // Save "old" values.
        int oldWidth = width;
        int oldHeight = height;

        int oldFirstBaseLine = firstBaseLine;
        int oldLastBaseLine = lastBaseLine;

        // rightGap0 is the total horizontal border and padding, left plus right, used to convert
        // between outer and content width.
        int leftGap0 = style.borderWidth + style.paddingLeft;
        int topGap0  = style.borderWidth + style.paddingTop;
        int rightGap0 = leftGap0 + style.borderWidth + style.paddingRight;
        int bottomGap0 = style.borderWidth + style.paddingBottom;

        Dimension sz = new Dimension();
        // The width the parent offers becomes a content width of at least 1; a non-positive width
        // stays unlimited, and height is never limited.
        parent.getSizeConstraints(this, sz);
        sz.height = -1;

        if (sz.width > 0) {
            sz.width -= rightGap0;
            if (sz.width <= 0) {
                sz.width = 1;
            }
        }

        // allOut is false, so children are not relaid out; only text pieces are rebuilt.
        int addedHeight = layoutContentFromLine(line, sz.width, false);

        // "Adjust" our layout to padding and border.

        int offset = (lines.length > 0 ? lines[line] : 0);
        // Only gadgets from the refreshed line on are offset by the left and top gaps; earlier
        // ones already carry them.
        for (int i = offset, n = children.length; i < n; ++i) {
            Gadget child = children[i];

            child.x += leftGap0;
            child.y += topGap0;
        }

        width += rightGap0;
        height += topGap0 + bottomGap0;

        addedHeight += bottomGap0;

        if (line == 0) {
            firstBaseLine += topGap0;
        }
        lastBaseLine += topGap0;

        // With unchanged size and baselines only this paragraph is repainted; otherwise the parent
        // is told, with BOTTOM and addedHeight when the width is unchanged.
        if (width == oldWidth && height == oldHeight &&
            firstBaseLine == oldFirstBaseLine &&
            lastBaseLine == oldLastBaseLine) {
            repaint(0, 0, width, height, true);
        } else if (parent != null) {
            // Our parent must know...

            if (width == oldWidth) {
                parent.paintRelayout(this, oldWidth, oldHeight,
                                     GadgetContainer.Side.BOTTOM, addedHeight);
            } else {
                // As the width of this Paragraph has changed, we obviously
                // have no side to copy and no delta.
                parent.paintRelayout(this, oldWidth, oldHeight,
                                     GadgetContainer.Side.NONE, -1);
            }
        }
    }

    /**
     * Picks the cheapest update for a character inserted at offset in textAccess.
     */
    public void charInserted(char ch, TextAccess textAccess, int offset) {
        if (style.whiteSpace == Style.WhiteSpace.NORMAL) {
            switch (ch) {
            // Inserted whitespace can split a word or let words move up, so relayout starts one
            // line before the edited one.
            case ' ': case '\t': case '\n': case '\r':
                {
                    int child = childIndexOfTextOffset(textAccess, offset);
                    int line = lineIndexOfChild(child);
                    if (line > 0) {
                        // Take into account that some words may have wrapped
                        // to the next line.
                        --line;
                    }
                    refreshFromLine(line);
                }
                break;
            default:
                // Other characters may be patched in place.
                refeshTextLine(textAccess, offset, false);
                break;
            }
        } else {
            switch (ch) {
            case '\n':
                refreshFromLine(lineIndexOfChild(childIndexOfTextOffset(textAccess, offset)));
                break;
            default:
                // A character typed right after a trailing newline starts a line that had no
                // piece, so a relayout is needed; e.g. ab, newline, then x inserted at offset 3
                // gives length 4.
                if (offset == textAccess.getTextLength()-1 && offset > 0 &&
                    textAccess.getTextChar(offset - 1) == '\n') {
                    refreshFromLine(lineIndexOfChild(childIndexOfTextOffset(textAccess, offset)));
                } else {
                    refeshTextLine(textAccess, offset, false);
                }
                break;
            }
        }
    }

    public void charDeleted(char ch, TextAccess textAccess, int offset) {
        // With word wrap every deletion relays out from the line before, since following words may
        // fit back on it.
        if (style.whiteSpace == Style.WhiteSpace.NORMAL) {
            int child = childIndexOfTextOffset(textAccess, offset);
            int line = lineIndexOfChild(child);
            if (line > 0) {
                // Take into account that some words may receive characters
                // from the previous line.
                --line;
            }
            refreshFromLine(line);
        } else {
            switch (ch) {
            case '\n':
                refreshFromLine(lineIndexOfChild(childIndexOfTextOffset(textAccess,
                                                                        offset)));
                break;
            default:
                // Deleting the only character after a trailing newline empties the last line, so
                // relayout starts from the line holding the newline.
                if (offset == textAccess.getTextLength() && offset > 0 &&
                    textAccess.getTextChar(offset - 1) == '\n') {
                    refreshFromLine(lineIndexOfChild(childIndexOfTextOffset(textAccess,
                                                                            offset - 1)));
                } else {
                    refeshTextLine(textAccess, offset, true);
                }
                break;
            }
        }
    }

    /**
     * Updates a piece in place after one character is inserted or deleted at offset, only when
     * that piece forms a line alone and both its old and new widths fit; otherwise it relays out
     * from its line.
     */
    private void refeshTextLine(TextAccess textAccess, int offset,
                                boolean deleted) {
        int child = childIndexOfTextOffset(textAccess, offset);
        if (child < 0) {
            return;
        }

        int line = -1;
        int lastLine = lines.length-1;

        // Looks for a line that starts exactly at the piece.
        for (int i = 0; i <= lastLine; ++i) {
            if (lines[i] == child) {
                line = i;
                break;
            }
        }

        if (line < 0 || (line == lastLine && child != children.length-1) ||
            (line != lastLine && lines[line+1] != child+1)) {
            // Only a line made of this ParagraphText alone is updated in
            // place.
            refreshFromLine(lineIndexOfChild(child));
            return;
        }

        ParagraphText text = (ParagraphText)children[child];
        int oldWidth = text.width;

        // The edited piece's range grows or shrinks by one while its start stays.
        if (deleted) {
            text.setRange(text.getRangeOffset(),
                          text.getRangeLength()-1);
        } else {
            text.setRange(text.getRangeOffset(),
                          text.getRangeLength()+1);
        }
        text.layout(-1, -1, false);

        int leftExtent = style.borderWidth + style.paddingLeft;
        int rightExtent = leftExtent + style.paddingRight + style.borderWidth;
        // availWidth is the content width of this line, narrowed by whichever indent applies to
        // it.
        int availWidth = width - rightExtent;

        if (style.textAlign == Style.TextAlign.LEFT) {
            if (style.textIndent > 0 && line == 0) {
                availWidth -= style.textIndent;
            } else if (style.textIndent < 0 && line > 0) {
                availWidth += style.textIndent;
            }
        }
        if (availWidth <= 0) {
            availWidth = 1;
        }

        // The old width must lie strictly inside the available width and the new one within it;
        // e.g. with 200 available, 180 to 190 is patched, 195 to 205 is not.
        if (!(oldWidth < availWidth && text.width <= availWidth)) {
            refreshFromLine(lineIndexOfChild(child));
            return;
        }

        // We can simply shift the ranges of the ParagraphTexts after this
        // one...

        int n = children.length;

        // Later pieces of the same text shift their start by one so they keep covering the same
        // characters; the shift stops at the first child that is not a piece of this text.
        if (deleted) {
            for (int i = child+1; i < n; ++i) {
                Gadget gadget = children[i];
                if (!(gadget instanceof ParagraphText)) {
                    break;
                }
                ParagraphText text1 = (ParagraphText)gadget;

                if (text1.getTextAccess() != textAccess) {
                    break;
                }

                text1.setRange(text1.getRangeOffset()-1,
                               text1.getRangeLength());
            }
        } else {
            for (int i = child+1; i < n; ++i) {
                Gadget gadget = children[i];
                if (!(gadget instanceof ParagraphText)) {
                    break;
                }
                ParagraphText text1 = (ParagraphText)gadget;

                if (text1.getTextAccess() != textAccess) {
                    break;
                }

                text1.setRange(text1.getRangeOffset()+1,
                               text1.getRangeLength());
            }
        }

        // Keep the alignment of the line.

        switch (style.textAlign) {
        // Right-aligned text keeps the piece's right edge, so x moves by the full change, and
        // centered text by half; e.g. a piece growing from 40 to 46 moves 6 or 3 to the left.
        case RIGHT:
            text.x -= text.width - oldWidth;
            break;
        case CENTER:
            text.x -= (text.width - oldWidth)/2;
            break;
        default:
            break;
        }

        // Repaints the line's strip across the content width.
        repaint(leftExtent, text.y, availWidth, text.height, true);
    }

    // Returns the index of the first ParagraphText of access which contains
    // textOffset, otherwise the index of the last ParagraphText of access,
    // otherwise -1.
    private int childIndexOfTextOffset(TextAccess access,
                                       int textOffset) {
        // The last matching piece is remembered, so an offset no piece contains still maps to the
        // text's final piece; e.g. pieces at 2 and 5 with the offset in neither give 5.
        int child = -1;

        for (int i = 0, n = children.length; i < n; ++i) {
            Gadget gadget = children[i];

            if (gadget instanceof ParagraphText) {
                ParagraphText text = (ParagraphText)gadget;

                if (text.getTextAccess() == access) {
                    child = i;

                    if (text.containsChar(textOffset)) {
                        break;
                    }
                }
            }
        }

        return child;
    }
}
