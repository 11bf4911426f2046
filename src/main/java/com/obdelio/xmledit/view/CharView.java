package com.obdelio.xmledit.view;

import com.obdelio.guiutil.ImageResource;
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

/**
 * Tree view of a {@linkplain TextNode text node}: text, comment or
 * processing instruction.
 */
public final class CharView
    extends Gadget implements TextNodeView, TextNodeViewText2
{
    /** The model, i.e. the {@link TextNode} data, of this view. */
    public final TextNode text;

    public final TreeViewSettings settings;

    private int[] lineOffsets;

    private short textLeft;
    private short textRight;

    public CharView(TextNode text, TreeViewSettings settings)
    {
        this.text = text;
        this.settings = settings;

        lineOffsets = new int[0];
    }

    public Node getModel()
    {
        return text;
    }

    public void getGadgets(GadgetList list, int listenerIndex)
    {
        list.appendGadget(this);
    }

    public void detachingFromModel(Document document, int listenerIndex)
    {
    }
    
    // Implementation of TextNodeView.

    public TextNode getTextNode()
    {
        return text;
    }

    public void getTextGadgets(GadgetList list, int listenerIndex)
    {
        list.appendGadget(this);
    }

    // Implementation of TextNodeViewText2.
    
    public NodeView getView()
    {
        return this;
    }

    public TextNodeView getTextNodeView()
    {
        return this;
    }

    // Life cycle of the view.

    public void layout(int availableWidth, int availableHeight, boolean refresh)
    {
        // Each side gets the margin, one pixel for the border, then the padding. Comments and PIs
        // add the width of their markup below.
        textLeft = textRight = (short)(settings.textNodeHMargin + 1 +
            settings.textNodeHPadding);

        switch (text.getType()) {
        case COMMENT:
            {
                FontMetrics fontMetrics = getFontMetrics(settings.verbatimTextFont);
                textLeft += fontMetrics.stringWidth("<!--");
                textRight += fontMetrics.stringWidth("-->");
            }
            break;
        case PROCESSING_INSTRUCTION:
            {
                FontMetrics fontMetrics = getFontMetrics(settings.verbatimTextFont);
                textLeft += fontMetrics.stringWidth(piMarkup(text));
                textRight += fontMetrics.stringWidth("?>");
            }
            break;
        default:
            /* Nothing. */
            break;
        }

        // Offset 0 forces every line to be laid out again.
        relayoutLines(availableWidth, 0);
    }

    private final static String piMarkup(TextNode text)
    {
        // Only "<?" plus the target is measured and drawn, never the PI data.
        ProcessingInstruction pi = (ProcessingInstruction) text;
        StringBuffer bu = new StringBuffer();
        bu.append("<?");
        bu.append(pi.getTarget());

        return bu.toString();
    }

    /**
     * Recomputes lineOffsets from the line that holds startOffset and sets width and height.
     * Returns how many leading lines were kept unchanged.
     */
    private int relayoutLines(int availableWidth, int startOffset)
    {        
        int y = settings.textNodeVMargin + 1 + settings.textNodeVPadding;
            // y indicates where the first line of text must be drawn.

        // Re-layout lines, starting at startOffset.

        int[] offsets = new int[10];
        int nlines = 0;

        int firstTextOffset;
            // Offset of the first character that must be laid out again.

        // Keep unmodified lines.
        if (lineOffsets.length <= 1) {
            firstTextOffset = 0;
        } else {
            int i = 1; // lineOffsets[0] is always 0.
            // This keeps every line whose successor starts at or before startOffset. For example,
            // with lineOffsets {0,10,20} and startOffset 15, line 0 is kept, relayout restarts at
            // 10, and keptLines is 1.
            for (; i != lineOffsets.length &&
                 lineOffsets[i] <= startOffset; ++i) {
                offsets = addLineOffset(offsets, nlines, lineOffsets[i-1]);
                ++nlines;
            }

            // startOffset always belongs to lineOffsets[i-1] here.
            firstTextOffset = lineOffsets[i-1];
        }

        int keptLines = nlines;

        // Lay out the remaining lines again.

        char[] chars = text.getTextChars();
        int nchars = text.getTextLength();

        FontMetrics fontMetrics = getFontMetrics(settings.verbatimTextFont);
        // Widths are always computed as a character count times the width of 'x', so this layout
        // assumes a fixed-pitch verbatimTextFont.
        int charWidth = fontMetrics.charWidth('x');

        // An availableWidth of zero or less means no width constraint, so lines wrap only at '\n'.
        int maxLineWidth = (availableWidth > 0) ?
            (availableWidth-textLeft-
             TreeViewSettings.lineWrapIconWidth-textRight) :
            Integer.MAX_VALUE;
        if (maxLineWidth <= 0) {
            // 1 is just a small enough value to trigger word-wrapping after
            // the first printable character.
            maxLineWidth = 1;
        }

        int currentLineOffset = firstTextOffset;
        int currentLineWidth = 0;

        for (int i = firstTextOffset; i < nchars; ++i) {
            char ch = chars[i];

            if (ch == '\n') {
                // The end of the current line is reached.

                offsets = addLineOffset(offsets, nlines, currentLineOffset);
                ++nlines;

                // The '\n' belongs to the line it ends. The next line starts just after it.
                currentLineOffset = i+1;
                currentLineWidth = 0;
                continue;
            }

            // Word wrapping at character level.

            if (currentLineWidth > 0 &&
                (currentLineWidth + charWidth) > maxLineWidth) {
                // The end of the current line is reached.

                offsets = addLineOffset(offsets, nlines, currentLineOffset);
                ++nlines;

                currentLineOffset = i;
                currentLineWidth = charWidth;
                continue;
            }

            currentLineWidth += charWidth;
        }

        // There is always at least one line. When the text ends with '\n', the last offset equals
        // nchars and stands for an empty trailing line.
        offsets = addLineOffset(offsets, nlines, currentLineOffset);
        ++nlines;
                
        lineOffsets = new int[nlines];
        System.arraycopy(offsets, 0, lineOffsets, 0, nlines);

        // For example, with insets of 3, ascent+descent of 14, height 16 and 3 lines, height = 3 +
        // 14 + 2*16 + 3 = 52.
        y += fontMetrics.getAscent()+fontMetrics.getDescent();
        y += ((nlines-1) * fontMetrics.getHeight());
        y += (settings.textNodeVMargin + 1 + settings.textNodeVPadding);
        height = y;
        
        // Compute width of longest line.
        int maxWidth = 0;
        for (int i = 0; i < nlines; ++i) {
            int offset = lineOffsets[i];
            // The empty trailing line after a final '\n' adds no width.
            if (offset >= nchars) {
                break;
            }

            int end = (i+1 < nlines) ? lineOffsets[i+1] : nchars;

            // Ignore the invisible newline character.
            if (chars[end-1] == '\n') {
                --end;
            }

            int w = (end-offset)*charWidth;
            if (w > maxWidth) {
                maxWidth = w;
            }
        }

        width = (textLeft + maxWidth +
            TreeViewSettings.lineWrapIconWidth + textRight);

        // The view is stretched to fill the available width but never shrunk below its text.
        if (availableWidth > 0 && width < availableWidth) {
            width = availableWidth;
        }

        return keptLines;
    }

    /**
     * Grows the array by doubling when it is full. The array may be replaced, so callers must use
     * the returned one.
     */
    private static final int[] addLineOffset(int[] offsets, int length, int offset)
    {
        if ((length+1) > offsets.length) {
            int[] o = new int[Math.max((length+1), 2*offsets.length)];
            System.arraycopy(offsets, 0, o, 0, length);
            offsets = o;
        }

        offsets[length] = offset;
        return offsets;
    }

    public void paint(Graphics g)
    {
        // Draw the background rectangle.

        Color color = text.isReadOnly() ?
            settings.readOnlyColor : null;
        if (color != null) {
            g.setColor(color);
            g.fillRect(0, 0, width, height);
        }

        // Draw the border around the text node.

        switch (text.getType()) {
        case COMMENT:
            color = settings.commentBorderColor;
            break;
        case PROCESSING_INSTRUCTION:
            color = settings.piBorderColor;
            break;
        default:
            color = settings.textBorderColor;
            break;
        }

        if (color != null) {
            g.setColor(color);

            // The border box starts after the left markup and the margin, and ends before the
            // right markup and the margin. The markup itself is drawn outside the box.
            int x = textLeft - settings.textNodeHPadding;
            int w = textRight - settings.textNodeHPadding;
            int margin = settings.textNodeVMargin;

            // -1 because we want a one pixel wide border.
            g.drawRect(x, margin, width-x-w-1, height-margin-margin-1);
        }
    }

    public void paintText(Graphics g)
    {
        int nlines = lineOffsets.length;
        if (nlines == 0) {
            return; /* Safety check. */
        }

        int y = settings.textNodeVMargin + 1 + settings.textNodeVPadding;
            // y indicates where the first line of text must be drawn.

        // Iterate through the text and draw it line by line.

        char[] chars = text.getTextChars();
        int nchars = text.getTextLength();

        FontMetrics fontMetrics = g.getFontMetrics(settings.verbatimTextFont);
        int ascent = fontMetrics.getAscent();
        int descent = fontMetrics.getDescent();
        int leading = fontMetrics.getLeading();
        int height = ascent+descent+leading;

        Rectangle clip = g.getClipBounds();
        // These convert the clip's vertical range into line indexes relative to the first line.
        // Leading is added the same way gadgetToModel() does it.
        int clipStart = clip.y-y + leading;
        int clipEnd = (clip.y + (clip.height-1))-y + leading;

        int firstLineToPaint = clipStart / height;
        // The indexes are clamped so a clip above or below the text still paints a valid range of
        // lines.
        if (firstLineToPaint < 0) {
            firstLineToPaint = 0;
        } else if (firstLineToPaint >= nlines) {
            firstLineToPaint = nlines-1;
        }

        int lastLineToPaint = clipEnd / height;
        if (lastLineToPaint < 0) {
            lastLineToPaint = 0;
        } else if (lastLineToPaint >= nlines) {
            lastLineToPaint = nlines-1;
        }
        
        // Get the right details (markup string, color, etc) when the
        // text node is a comment or a PI.

        String left = null;
        String right = null;
        Color color = null;
        Image lineWrapIcon = null;

        switch (text.getType()) {
        case COMMENT:
            left = "<!--";
            right = "-->";
            color = settings.commentColor;
            lineWrapIcon = settings.commentLineWrapIcon;
            break;
        case PROCESSING_INSTRUCTION:
            left = piMarkup(text);
            right = "?>";
            color = settings.piColor;
            lineWrapIcon = settings.piLineWrapIcon;
            break;
        default:
            color = settings.textColor;
            lineWrapIcon = settings.textLineWrapIcon;
            /* No markup. */
            break;
        }

        PaintUtil.configureTextRendering(g);
        g.setColor(color);
        g.setFont(settings.verbatimTextFont);

        int baseline = y + ascent;

        if (left != null) {
            // Draw the left and right markup.
            g.drawString(left, 0, baseline);
            // Since textRight = margin + 1 + padding + stringWidth(right), this x equals width -
            // stringWidth(right). The right markup therefore ends flush with the right edge.
            int x = width-textRight +
                settings.textNodeHPadding+1 + settings.textNodeHMargin;
            g.drawString(right, x, baseline);
        }

        int yy = baseline + (firstLineToPaint * height);

        // This offset centers the wrap icon vertically on the text line.
        int fixY = (ascent-descent + TreeViewSettings.lineWrapIconHeight)/2;
        int iconX = width-textRight - TreeViewSettings.lineWrapIconWidth;

        for (int i = firstLineToPaint; i <= lastLineToPaint; ++i) {
            int offset = lineOffsets[i];
            if (offset >= nchars) {
                break;
            }

            boolean lastLine = (i == (nlines-1));
            int end = lastLine ? nchars : lineOffsets[i+1];

            int length;
            boolean wrapped;

            if (chars[end-1] == '\n') {
                // Ignore the invisible newline character.
                length = (end-offset)-1;
                wrapped = false;
            } else {
                length = end-offset;
                // Only a line that ends without '\n' and is not the last line was wrapped, so only
                // such a line gets the icon.
                wrapped = !lastLine;
            }

            if (length > 0) {
                PaintUtil.drawChars(g, fontMetrics, chars, offset, length, textLeft, yy);
            }

            if (wrapped) {                
                ImageResource.drawImage(g, lineWrapIcon, iconX, yy-fixY);
            }

            yy += height;
        }
    }

    public boolean canMapGadgetToModel(int x, int y)
    {
        int margin = settings.textNodeHMargin + 1 + settings.textNodeHPadding;
        // For comments and PIs this rejects x over the markup. For plain text the whole width is
        // accepted.
        return (x >= textLeft-margin && x <= (width-textRight+margin));
    }

    public int gadgetToModel(int x, int y)
    {
        int Y = settings.textNodeVMargin + 1 + settings.textNodeVPadding;
            // Y indicates where the first line of text must be drawn.

        // Return the text offset at (x,y).

        char[] chars = text.getTextChars();
        int nchars = text.getTextLength();
        int nlines = lineOffsets.length;

        FontMetrics fontMetrics = getFontMetrics(settings.verbatimTextFont);
        int charWidth = fontMetrics.charWidth('x');
        
        int lineHeight = fontMetrics.getHeight();
        int lineNumber = (y-Y + fontMetrics.getLeading()) / lineHeight;
        if (lineNumber < 0) {
            lineNumber = 0;
        } else if (lineNumber >= nlines) {
            lineNumber = nlines-1;
        }

        x -= textLeft;

        int offset = lineOffsets[lineNumber];
        // A click on the empty trailing line maps to the end of the text.
        if (offset >= nchars) {
            return nchars;
        }
        if (x <= 0) {
            return offset;
        }

        int end = (lineNumber == nlines-1) ? nchars : lineOffsets[lineNumber+1];
        // End of line, newline char not yet excluded.
        
        // Deal with the invisible newline character.
        if (chars[end-1] == '\n') {
            --end;
        }

        // End of line, newline char excluded.

        if (x >= charWidth*(end-offset)) {
            return end;
        } else {
            // Round to the nearest character boundary.
            return offset + (int)Math.rint((double)x/charWidth);
        }
    }

    public int modelToGadget(int offset, int length, RectangleList rectList)
    {
        int Y = settings.textNodeVMargin + 1 + settings.textNodeVPadding;
            // Y indicates where the first line of text must be drawn.

        // Append one rectangle per line. Return number of rectangles
        // appended to rectList.

        char[] chars = text.getTextChars();
        int nchars = text.getTextLength();
        int nlines = lineOffsets.length;

        FontMetrics fontMetrics = getFontMetrics(settings.verbatimTextFont);
        int charWidth = fontMetrics.charWidth('x');

        int lineHeight = fontMetrics.getHeight();
        int height = fontMetrics.getAscent()+fontMetrics.getDescent();

        // offset and length are clamped into the text, so out-of-range input never indexes past
        // chars.
        if (offset < 0) {
            offset = 0;
        } else if (offset > nchars) {
            offset = nchars;
        }

        if (length < 0) {
            length = 0;
        } else if ((offset+length) > nchars) {
            length = nchars-offset;
        }

        int lineNumber = 0;

        for (; lineNumber < nlines; ++lineNumber) {
            int lineOffset = lineOffsets[lineNumber];
            // A caret after a final '\n' is shown on the empty trailing line.
            if (lineOffset >= nchars) {
                // Append an empty rectangle below the last line and exit.

                rectList.appendRectangle(textLeft,
                    Y+(lineNumber*lineHeight), 0, height);
                return 1;
            }

            int lineEndOffset = (lineNumber == nlines-1) ?
                nchars : lineOffsets[lineNumber+1];
            
            // Deal with the invisible newline character.
            if (chars[lineEndOffset-1] == '\n') {
                --lineEndOffset;
            }

            // An offset equal to a line's end belongs to that line. So a caret at a wrap point is
            // shown at the end of the earlier line.
            if (offset <= lineEndOffset) {
                if (length == 0) {
                    // Append an empty rectangle and exit.
                    int x = textLeft + (charWidth*(offset-lineOffset));
                    rectList.appendRectangle(x,
                        Y+(lineNumber*lineHeight), 0, height);
                    return 1;
                } else {
                    break;
                }
            }
        }

        int nrectangles = 0;

        // An additional 0 width rectangle is appended after the last line.
        boolean appendEmpty = (nlines > 0 && lineOffsets[nlines-1] >= nchars &&
            (offset+length) >= nchars);

        for (; lineNumber < nlines; ++lineNumber) {
            int lineOffset = lineOffsets[lineNumber];

            int end, nextLineOffset;
            if (lineNumber == (nlines-1)) {
                end = nextLineOffset = nchars;
            } else {
                nextLineOffset = lineOffsets[lineNumber+1];
                end = nextLineOffset;
            }

            // Deal with the invisible newline character.
            if (chars[end-1] == '\n') {
                --end;
            }

            int x = (offset > lineOffset) ?
                (textLeft + (charWidth*(offset-lineOffset))) : textLeft;
            int right = x + (charWidth*(((offset+length) <= end) ?
                                        length : (end-offset)));

            rectList.appendRectangle(x, Y+(lineNumber*lineHeight),
                right-x, height);
            ++nrectangles;

            int previousOffset = offset;
            offset = nextLineOffset;
            // The length drops by everything up to the next line, including the '\n', so the next
            // pass measures from that line's start.
            length -= (nextLineOffset - previousOffset);
            if (length <= 0) {
                break;
            }
        }

        if (appendEmpty) {
            rectList.appendRectangle(textLeft,
                Y+((nlines-1)*lineHeight), 0, height);
            ++nrectangles;
        }

        return nrectangles;
    }

    public boolean acceptsControlChar(char ch)
    {
        switch (ch) {
        case '\n':
        case '\t':
            return true;
        default:
            return false;
        }
    }

    public void charInserted(char ch, int offset)
    {
        int Y = settings.textNodeVMargin + 1 + settings.textNodeVPadding;
            // Y indicates where the first line of text must be drawn.

        char[] chars = text.getTextChars();
        int nchars = text.getTextLength();

        // lineNumber uses the 0, 1, 2, ..., N-1 numbering scheme (and not
        // starting with 1).
        int lineNumber = lineNumberOfChar(lineOffsets, offset);
        int lineOffset = lineOffsets[lineNumber];

        // Inserting a newline always changes the line structure, so a relayout is required.
        if (ch == '\n') {
            // When the newline is inserted at the start of a wrapped line,
            // the previous line must be laid out again too.

            if (offset == lineOffset && offset > 0 &&
                chars[offset-1] != '\n') {
                refreshFrom(offset-1);
            } else {
                refreshFrom(offset);
            }

            return;
        }

        // The line can simply be redrawn.

        int nlines = lineOffsets.length;
        FontMetrics fontMetrics = getFontMetrics(settings.verbatimTextFont);
        int charWidth = fontMetrics.charWidth('x');

        int endOffset;
        if (lineNumber == (nlines-1)) {
            endOffset = nchars;
        } else {
            // + 1 because lineOffsets does not yet account for the inserted
            // character.
            endOffset = lineOffsets[lineNumber+1] + 1;
        }

        // Exclude '\n' char.
        if (chars[endOffset-1] == '\n') {
            --endOffset;
        }

        // The line still fits, so later lines only shift by one character and just this line is
        // repainted.
        if (charWidth*(endOffset-lineOffset) <=
            (width-textLeft-TreeViewSettings.lineWrapIconWidth-textRight)) {
            // The line has just grown a bit wider, but it still does not
            // exceed the maximum width.

            for (int i = lineNumber+1; i < nlines; ++i) {
                ++lineOffsets[i];
            }

            int y = Y + (lineNumber*fontMetrics.getHeight());
            int height = fontMetrics.getAscent()+fontMetrics.getDescent();

            repaint(0, y, width, height, true);
        } else {
            refreshFrom(offset);
        }
    }

    /**
     * Linear scan that returns the index of the line holding offset. An offset equal to a line
     * start maps to that line.
     */
    private final static int lineNumberOfChar(int[] lineOffsets, int offset)
    {
        // This implementation is good for small-ish number of lines.
        
        int i = 1; // lineOffsets[0] is always 0.
        for (; i != lineOffsets.length; ++i) {
            if (lineOffsets[i] > offset) {
                break;
            }
        }

        return i-1;
    }

    public void charDeleted(char ch, int offset)
    {
        int nchars = text.getTextLength();

        // Empty text has one line at offset 0. A full relayout rebuilds it.
        if (nchars == 0) {
            refreshFrom(0);
            return;
        }

        int Y = settings.textNodeVMargin + 1 + settings.textNodeVPadding;
            // Y indicates where the first line of text must be drawn.

        char[] chars = text.getTextChars();

        // lineNumber uses the 0, 1, 2, ..., N-1 numbering scheme (and not
        // starting with 1).
        int lineNumber = lineNumberOfChar(lineOffsets, offset);
        int lineOffset = lineOffsets[lineNumber];

        if (offset == lineOffset && offset > 0 &&
            chars[offset-1] != '\n') {
            // The deletion may also affect the previous, wrapped, line.
            refreshFrom(offset-1);
            return;
        }

        int nlines = lineOffsets.length;
        int endOffset;
        if (lineNumber == (nlines-1)) {
            endOffset = nchars;
        } else {
            // - 1 because lineOffsets[lineNumber+1] now includes the deleted
            // character.
            endOffset = lineOffsets[lineNumber+1] - 1;
        }

        if (lineOffset == endOffset) {
            // The line is now empty.
            refreshFrom(offset);
            return;
        }

        // A line ending in '\n' does not push characters into the next line. Shrinking it only
        // shifts later offsets by one.
        if (chars[endOffset-1] == '\n') {
            // The line remains a bit narrower, but this is ok.

            for (int i = lineNumber+1; i < nlines; ++i) {
                --lineOffsets[i];
            }

            FontMetrics fontMetrics = getFontMetrics(settings.verbatimTextFont);
            int y = Y + (lineNumber*fontMetrics.getHeight());
            int height = fontMetrics.getAscent()+fontMetrics.getDescent();

            repaint(0, y, width, height, true);
        } else {
            refreshFrom(offset);
        }
    }

    /**
     * Relays out from startOffset. If the size is unchanged, only the part below the kept lines is
     * repainted. Otherwise the parent is asked to relay out the view.
     */
    private void refreshFrom(int startOffset)
    {
        // Without a parent there are no size constraints to lay out against.
        if (parent == null) {
            return; // Safety check.
        }

        int y = settings.textNodeVMargin + 1 + settings.textNodeVPadding;
            // y indicates where the first line of text must be drawn.

        int w = width;
        int h = height;

        Dimension constraints = new Dimension();
        parent.getSizeConstraints(this, constraints);

        int keptLines = relayoutLines(constraints.width, startOffset);

        if (width == w && height == h) {
            int yy =
                y + keptLines*getFontMetrics(settings.verbatimTextFont).getHeight();
            repaint(0, yy, width, height-yy, true);
        } else {
            GadgetContainer.Side side;
            int keep;
            // With the width unchanged, the kept lines above y are passed to the parent along with
            // Side.BOTTOM and the height below them.
            if (width == w) {
                y += keptLines*getFontMetrics(settings.verbatimTextFont).getHeight();
                side = GadgetContainer.Side.BOTTOM;
                keep = (height-y);
            } else {
                side = GadgetContainer.Side.NONE;
                keep = -1;
            }

            parent.paintRelayout(this, w, h, side, keep);
        }
    }
}
