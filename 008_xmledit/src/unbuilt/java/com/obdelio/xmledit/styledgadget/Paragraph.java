/*
 * Lays out a paragraph's children, which are runs of document text (ParagraphText) and inline
 * gadgets, into lines and positions each child inside them. The `lines` array holds the index in
 * `children` of each line's first child. Wrapping rebuilds both arrays from a given line onward:
 * it either breaks at word boundaries to fit a width or breaks only at newline characters. Text
 * runs are split into one ParagraphText per line piece, reusing existing gadgets and copying new
 * ones when needed. Layout then stacks the lines, aligns each child vertically against the line's
 * baseline and, when textAlign is nonzero, shifts each line sideways. Text edits and child
 * relayout requests call refreshFromLine, which redoes layout from the affected line, adds border
 * and padding, and then either repaints or asks the parent to relayout; an edited run that is
 * alone on its line and still fits is patched in place instead.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.doc.TextAccess;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.Dimension;
import java.awt.FontMetrics;

/**
 * The layout methods read and overwrite the inherited children, style, width, height,
 * firstBaseLine and lastBaseLine fields, and refreshFromLine reports to the inherited parent.
 */
public class Paragraph extends TextLineContainerBox
{
    /**
     * Measured instead of the text when a text is empty, so an empty run still takes the width of
     * one character during word wrapping.
     */
    private static final char[] EM = {'M'};
        
    /**
     * Ascending start indexes into children, one per line; line i ends before lines[i + 1], and
     * the last line ends at children.length. The array is empty until the first wrap.
     */
    private int[] lines = new int[0];

    public Paragraph()
    {
    }

    public Paragraph(Style style)
    {
        super(style);
    }

    /**
     * Returns null when no child displays textAccess; a match is found by reference identity, not
     * by equality.
     */
    public ParagraphText getFirstParagraphText(TextAccess textAccess)
    {
        int i = indexOfFirstParagraphText(textAccess);
        if (i < 0) {
            return null;
        } else {
            return (ParagraphText) children[i];
        }
    }

    /**
     * Scans children in order and returns the first ParagraphText whose text access is the same
     * object as textAccess, or -1.
     */
    public int indexOfFirstParagraphText(TextAccess textAccess)
    {
        for (int i = 0; i < children.length; i++) {
            Gadget child = children[i];
            if (child instanceof ParagraphText) {
                ParagraphText paragraphText = (ParagraphText) child;
                if (paragraphText.getTextAccess() == textAccess) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Collects only the first contiguous run of children showing textAccess; the scan stops at the
     * first child after the run that does not show it. For example, with children P(a), P(a), G,
     * P(a) only indexes 0 and 1 are appended. result is left untouched when there is no match.
     */
    public void getParagraphTexts(TextAccess textAccess,
                                  com.obdelio.xmledit.view.GadgetList result)
    {
        int start = -1;
        int end = -1; // Inclusive.

        for (int i = 0; i < children.length; i++) {
            Gadget child = children[i];
            if (child instanceof ParagraphText) {
                ParagraphText paragraphText = (ParagraphText) child;
                if (paragraphText.getTextAccess() == textAccess) {
                    if (start < 0) {
                        start = i;
                    }
                    end = i;
                } else if (start >= 0) {
                    break;
                }
            } else if (start >= 0) {
                break;
            }
        }

        if (start >= 0) {
            // end is inclusive, so the count is end - start + 1 (2 in the example above).
            result.appendGadgets(children, start, end - start + 1);
        }
    }

    protected void layoutContent(int constrainedWidth, int constrainedHeight,
                                 boolean windowChange)
    {
        layoutContentFromLine(0, constrainedWidth, windowChange);
    }

    // Helpers.............................................................
    
    private int layoutContentFromLine(int lineIndex, int constrainedWidth,
                                      boolean windowChange)
    {
        // 1. Wrap lines.

        if (style.whiteSpace == 0) {
            // A whiteSpace of 0 wraps at word boundaries within constrainedWidth; any other value
            // breaks lines only after newline characters and ignores the width.
            wrapWords(lineIndex, constrainedWidth, windowChange);
        } else {
            wrapLines(lineIndex, constrainedWidth, windowChange);
        }

        // 2. Layout inline gadgets within lines. ALso compute the invidual
        // line widths.
        
        FontMetrics fm = getFontMetrics(style.font);
        // Per-line widths are only kept when textAlign is nonzero, because step 3 needs them to
        // shift each line; left alignment skips step 3 entirely.
        int[] lineWidths =
            (style.textAlign == 0 ? null : new int[lines.length]);
                
        // Width and height are rebuilt from zero. When textAlign is 0, the method returns the
        // height of the lines from lineIndex on; otherwise it returns the whole height.
        width = 0;
        height = 0;

        int heightDelta = 0;
        
        // Lines before lineIndex keep their current positions, so recomputeSize measures them into
        // width and height first. heightDelta remembers their total height, so the new lines are
        // stacked below them and can be subtracted from the returned height.
        if (lineIndex > 0) {
            recomputeSize(lineIndex, lineWidths);
            heightDelta = height;
        }
        
        for (int i = lineIndex; i < lines.length; i++) {
            int firstChild = lines[i];
            // lastChild is exclusive; the last line runs to the end of children.
            int lastChild =
                (i + 1 >= lines.length ? children.length : lines[i + 1]);

            int x = 0, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
            int baseLineHeight = 0;

            if (lineWidths == null) { // Left justify only.
                if (style.textIndent > 0) {
                    x = (i == 0 ? style.textIndent : 0);
                } else if (style.textIndent < 0) {
                    x = (i == 0 ? 0 : -style.textIndent);
                }
            }
            
            for (int j = firstChild; j < lastChild; j++) {
                Gadget child = children[j];
                Style childStyle = ((Styled) child).getStyle();

                // Note: x and y are relative to the beginning of the
                // individual line.
                
                child.x = x;
                // x is the running right edge of the line. The child's left margin is added after
                // its width, moving both the child and the running edge.
                x += child.width;
                
                boolean deferLayoutVertical = false;

                // Margins of a ParagraphText are ignored here, in wrapWords and in recomputeSize,
                // so a split run does not gain margins on every line.
                if (! (child instanceof ParagraphText)) {
                    // Don't take margins into account when child is a
                    // ParagraphText.
                    
                    if (childStyle.marginLeft > 0) {
                        child.x += childStyle.marginLeft;
                        x += childStyle.marginLeft;
                    }

                    if (childStyle.marginRight > 0) {
                        x += childStyle.marginRight;
                    }
                }

                // In this pass y is relative to the line's baseline, which is at 0, and negative
                // values are above it. Values 3, 6 and any unknown value fall to the default
                // branch and are placed in the second pass.
                switch (childStyle.verticalAlign) {
                case 0:
                    {
                        int y;
                        
                        // A TextLines child with no first baseline, that is a negative value,
                        // falls back to sitting with its bottom on the baseline.
                        if ((child instanceof TextLines) &&
                            (y = ((TextLines) child).getFirstBaseLine()) >= 0) {
                            // Align on first base-line.
                            child.y = -y;
                        } else {
                            // Align on line bottom.
                            child.y = -child.height;
                        }
                    }
                    break;
                case 1:
                case 2:
                    {
                        // Shift by half the font height, below the baseline
                        // or (2) above it.
                        int delta = (fm.getAscent()+fm.getDescent())/2;
                        // For example, with an ascent of 12 and a descent of 4, delta is 8. Value
                        // 1 moves the child 8 pixels down, since a larger y is lower, and value 2
                        // moves it 8 pixels up.
                        if (childStyle.verticalAlign == 2) {
                            delta = -delta;
                        }

                        int y;
                        
                        if ((child instanceof TextLines) &&
                            (y = ((TextLines) child).getFirstBaseLine()) >= 0) {
                            // Align shifted first base-line.
                            child.y = delta -y;
                        } else {
                            // Align shifted bottom.
                            child.y = delta -child.height;
                        }
                    }
                    break;
                case 4:
                    // Align gadget top on font ascent.
                    child.y = -fm.getAscent();
                    break;
                // For example, with an ascent of 12, a descent of 4 and a child height of 10, y =
                // -(12 - 4)/2 - 10/2 = -9.
                case 5:
                    // Center gadget relative to the font.
                    child.y = -(fm.getAscent() -fm.getDescent())/2 - child.height/2;
                    break;
                case 7:
                    // Align gadget bottom on font descent.
                    child.y = fm.getDescent() -child.height;
                    break;
                default:
                    deferLayoutVertical = true;
                    break;
                }

                // Children placed in the second pass do not widen the baseline span; only the
                // tallest of them is kept, as a minimum for the line height.
                if (deferLayoutVertical) {
                    if (child.height > baseLineHeight) {
                        baseLineHeight = child.height;
                    }
                } else {
                    if (child.y < minY) {
                        minY = child.y;
                    }
                    if (child.y + child.height > maxY) {
                        maxY = child.y + child.height;
                    }
                }
            }
            
            // The paragraph's content width is the widest line, including indent and margins.
            if (x > width) {
                width = x;
            }

            if (lineWidths != null) {
                lineWidths[i] = x;
            }
            
            // There are three cases for the line height. With no baseline-placed child, the line
            // is as tall as the tallest deferred child and sits above the baseline. When a
            // deferred child is taller than the baseline span, minY is lowered by half the excess
            // so the span is centered; for example, a span from -10 to 4 (14) with a deferred
            // height of 20 gives minY = -13. Otherwise the line height is the span itself.
            if (minY == Integer.MAX_VALUE) {
                // No gadget positioned relative to the baseline on this
                // line.
                minY = -baseLineHeight;
                maxY = 0;
            } else if (baseLineHeight > maxY -minY) {
                // Line height is constrained by gadget(s) whose vertical
                // position is deferred.
                minY = minY -(baseLineHeight -(maxY -minY))/2;
            } else {
                baseLineHeight = maxY -minY;
            }
            
            // The second pass converts baseline-relative y values to paragraph coordinates, with
            // height as the top of this line. Value 3 pins the child's top to the line top and
            // value 6 pins its bottom to the line bottom; for example, height 30, minY -13 and
            // child.y -10 give 30 + 3 = 33.
            for (int j = firstChild; j < lastChild; j++) {
                Gadget child = children[j];
                Style childStyle = ((Styled) child).getStyle();

                switch (childStyle.verticalAlign) {
                case 3:
                    child.y = height;
                    break;
                case 6:
                    child.y = height +baseLineHeight -child.height;
                    break;
                default:
                    child.y = height +(child.y -minY);
                    break;
                }
            }

            // The first baseline is only set when the first line is laid out; a layout that starts
            // at a later line keeps the previous value.
            if (i == 0) {
                firstBaseLine = -minY;
            }

            if (i == lines.length -1) {
                lastBaseLine = height -minY;
            }            
            
            height += baseLineHeight;
        }

        // A positive constraint makes the paragraph fill the available width, so alignment in step
        // 3 is measured against the full width rather than the widest line.
        if (constrainedWidth > 0 && width < constrainedWidth) {
            width = constrainedWidth;
        }
        
        // A 3x3 minimum gives an empty paragraph a visible area.
        if (width < 3) {
            width = 3;
        }
        if (height < 3) {
            height = 3;
        }
        
        if (lineWidths == null) {
            // Left alignment => no need to reposition children.
            return height -heightDelta;
        }
        
        // 3. Ensure correct left padding/border space and horizontal
        // alignment.

        int padLeft = style.borderWidth +style.paddingLeft;

        // Ensure correct padding_left/border_width.
        for (int i = 0; i < lineIndex; i++) {
            // Lines before lineIndex still carry the padding and the alignment shift from an
            // earlier refreshFromLine, which only pads relaid lines. Each of them is reset here so
            // that its first child sits at padLeft before the loop below applies the current
            // alignment shift to every line.
            int firstChild = lines[i];
            int lastChild =
                (i + 1 >= lines.length ? children.length : lines[i + 1]);
            
            int delta = -children[firstChild].x +padLeft;
            for (int j = firstChild; j < lastChild; j++) {
                children[j].x += delta;
            }
        }
        
        for (int i = 0; i < lines.length; i++) {
            int firstChild = lines[i];
            int lastChild =
                (i + 1 >= lines.length ? children.length : lines[i + 1]);
            
            // Compute aligned delta to apply to each child on this line.

            int delta = 0;
        
            // For example, with width 200 and a line width of 150, value 1 shifts the line by 50
            // so it ends at the right edge, and value 2 shifts it by 25 to center it.
            switch (style.textAlign) {
            case 1:
                delta = width -lineWidths[i];
                break;
            case 2:
                delta = (width -lineWidths[i])/2;
                break;
            default:
                delta = 0;
                break;
            }
            
            for (int j = firstChild; j < lastChild; j++) {
                children[j].x += delta;
            }
        }

        return height;
    }

    private void recomputeSize(int endLineIndex, int[] lineWidths)
    {
        for (int i = 0; i < endLineIndex; i++) {
            int firstChild = lines[i];
            int lastChild =
                (i + 1 >= lines.length ? children.length : lines[i + 1]);
            
            int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
            
            for (int j = firstChild; j < lastChild; j++) {
                Gadget child = children[j];
                
                if (child.y < minY) {
                    minY = child.y;
                }
                if (child.y + child.height > maxY) {
                    maxY = child.y + child.height;
                }
            }

            int lineWidth;

            {
                // Every line is assumed to hold at least one child, so lastChild - 1 is inside the
                // line.
                Gadget child = children[lastChild -1];
                lineWidth = child.x +child.width -children[firstChild].x;

                if (! (child instanceof ParagraphText)) {
                    // Don't take margins into account when child is a
                    // ParagraphText.
                    
                    Style childStyle = ((Styled) child).getStyle();
                    if (childStyle.marginRight > 0) {
                        lineWidth += childStyle.marginRight;
                    }
                }
            }
            
            if (lineWidth > width) {
                width = lineWidth;
            }

            if (lineWidths != null) {
                lineWidths[i] = lineWidth;
            }

            height += (maxY -minY);
        }
    }

        // wrapLines..........................................................
        
    private void wrapLines(int lineIndex, int constrainedWidth,
                           boolean windowChange)
    {
        // Children before the first child of lineIndex are copied unchanged, and the rest are
        // re-split. With no lines yet, everything from child 0 is rebuilt.
        int oldFirstChild = (lines.length > 0 ? lines[lineIndex] : 0);
        GadgetList newChildren = new GadgetList(children, oldFirstChild);

        // The first lineIndex entries of the old lines are kept; the pending entry that LineList
        // appends is filled with the first child added below.
        LineList newLines = new LineList(lines, lineIndex);
        
        for (int i = oldFirstChild; i < children.length; i++) {
            Gadget child = children[i];
            
            // Inline gadgets never end a line; check only opens a line for them when one is
            // pending.
            if (! (child instanceof ParagraphText)) {
                // Don't wrap inline containers/gadgets.
                newLines.check(newChildren.count);

                if (windowChange) {
                    // As in wrapWords, the gadget is laid out with no width constraint.
                    child.layout(-1, -1, true);
                }

                newChildren.add(child);
            } else {
                ParagraphText paragraphText = (ParagraphText) child;
                TextAccess textAccess = paragraphText.getTextAccess();

                // Find first and last ParagraphText in this sequence.

                int firstParaText = i;
                // Consecutive ParagraphTexts showing the same text form one run, and doWrapLines
                // splits it again from scratch.
                int lastParaText = i;
                
                i += 1;
                while (i < children.length) {
                    if ((children[i] instanceof ParagraphText) &&
                        ((ParagraphText) children[i]).getTextAccess() == textAccess) {
                        lastParaText = i;
                        i += 1;
                    } else {
                        break;
                    }
                }

                doWrapLines(firstParaText, lastParaText, newChildren, newLines);
                
                // Steps back so that the loop's increment lands on the first child after the run.
                i -= 1;
            }
        }

        lines = newLines.toArray();
        children = newChildren.toArray();
    }

    /**
     * Narrows a positive width by |textIndent| when textAlign is 0, because either sign narrows
     * some line, and by the child's positive margins. The result never goes below 1. For example,
     * 300 with textIndent -20 and margins of 5 and 10 gives 265. A width of 0 or less, meaning no
     * constraint, is returned unchanged.
     */
    private int getConstrainedChildWidth(Gadget child, int constrainedWidth)
    {
        int childConstrainedWidth = constrainedWidth;
        
        if (constrainedWidth > 0) {
            if (style.textAlign == 0) {
                childConstrainedWidth -= Math.abs(style.textIndent);
            }
            
            Style childStyle = ((Styled) child).getStyle();
            if (childStyle.marginLeft > 0) {
                childConstrainedWidth -= childStyle.marginLeft;
            }
            if (childStyle.marginRight > 0) {
                childConstrainedWidth -= childStyle.marginRight;
            }
            if (childConstrainedWidth <= 0) {
                childConstrainedWidth = 1;
            }
        }

        return childConstrainedWidth;
    }
    
    /**
     * Splits the run's text, from the first gadget's range offset to the end of the text, into one
     * piece per newline, each piece including its '\n'; for example, "ab\ncd" yields ranges [0,3)
     * and [3,5). The run's existing gadgets are reused in order, and the last one is copied when
     * there are more pieces than gadgets. Gadgets left over are dropped.
     */
    private void doWrapLines(int firstParaText, int lastParaText,
                             GadgetList newChildren, LineList newLines)
    {
        ParagraphText paragraphText = (ParagraphText) children[firstParaText];
        TextAccess textAccess = paragraphText.getTextAccess();

        int textLength = textAccess.getTextLength();
        char[] text = textAccess.getTextChars();
        
        int beginOffset = paragraphText.getRangeOffset();

        for (int offset = beginOffset; offset < textLength; offset++) {
            char ch = text[offset];

            if (ch == '\n') {
                // Always terminate line with LF.

                newLines.check(newChildren.count);
                // check fills any pending line start with this piece's index, then add(-1) opens a
                // new pending entry, so the next child added starts a new line and this piece ends
                // the current one.
                newLines.add(-1);

                ParagraphText newParagraphText;
                if (firstParaText <= lastParaText) {
                    newParagraphText = (ParagraphText) children[firstParaText++];
                } else {
                    newParagraphText = ((ParagraphText) children[lastParaText]).copy();
                }
                newParagraphText.setRange(beginOffset, offset +1 -beginOffset);
                newParagraphText.layout(-1, -1, false);
                    
                newChildren.add(newParagraphText);

                beginOffset = offset +1;
            }
        }

        // An empty text still gets one piece, so it keeps a gadget. A text ending in '\n' adds no
        // trailing piece, and its pending entry is dropped by toArray unless another child
        // follows.
        if ((beginOffset < textLength) || textLength == 0) {
            // There is text remaining for the unterminated line.
            newLines.check(newChildren.count);
            
            ParagraphText newParagraphText;
            if (firstParaText <= lastParaText) {
                newParagraphText = (ParagraphText) children[firstParaText++];
            } else {
                newParagraphText = ((ParagraphText) children[lastParaText]).copy();
            }
            newParagraphText.setRange(beginOffset,
                                      textLength -beginOffset);
            newParagraphText.layout(-1, -1, false);
            
            newChildren.add(newParagraphText);
        }
    }

    // wrapWords..........................................................

    private void wrapWords(int lineIndex, int constrainedWidth,
                           boolean windowChange)
    {
        // With no children there are no lines, and the children[oldFirstChild] lookup below would
        // go out of range.
        if (children.length == 0) {
            lines = new int[0];
            return;
        }

        // Children before the first child of lineIndex are kept as they are; only the rest are
        // rewrapped.
        int oldFirstChild = (lines.length > 0 ? lines[lineIndex] : 0);
        GadgetList newChildren = new GadgetList(children, oldFirstChild);
        
        LineList newLines = new LineList(lines, lineIndex);

        // Available width for the lines after the first one and for the
        // line being wrapped.

        int nextLinesWidth;
        int lineWidth;

        if (constrainedWidth > 0) {
            nextLinesWidth = constrainedWidth;
            lineWidth = constrainedWidth;

            if (style.textAlign == 0) {
                if (style.textIndent > 0) {
                    lineWidth = constrainedWidth -style.textIndent;
                    nextLinesWidth = constrainedWidth;
                } else if (style.textIndent < 0) {
                    lineWidth = constrainedWidth;
                    nextLinesWidth = constrainedWidth +style.textIndent;
                }

                if (lineIndex > 0) {
                    lineWidth = nextLinesWidth;
                }
            }
        } else {
            nextLinesWidth = Integer.MAX_VALUE;
            lineWidth = Integer.MAX_VALUE;
        }

        // Start of the line being wrapped.

        int lineStart = oldFirstChild;
        // -1 means the line starts at an inline gadget; otherwise this is the text offset the line
        // starts at.
        int lineStartOffset = -1;
        if (children[oldFirstChild] instanceof ParagraphText) {
            ParagraphText paragraphText =
                (ParagraphText) children[oldFirstChild];
            lineStartOffset = paragraphText.getRangeOffset();
        }

        // Width of the line being wrapped, current word excluded.

        int x = 0;

        // Start and width of the current word.

        int wordStart = -1;
        int wordStartOffset = -1;
        int wordWidth = 0;

        // First child which may be reused by putLine.

        int reuseIndex = oldFirstChild;

        for (int i = oldFirstChild; i < children.length; i++) {
            Gadget child = children[i];
            Style childStyle = ((Styled) child).getStyle();
            
            if (child instanceof ParagraphText) {
                ParagraphText paragraphText = (ParagraphText) child;
                TextAccess textAccess = paragraphText.getTextAccess();
                int textLength = textAccess.getTextLength();
                char[] text = textAccess.getTextChars();

                FontMetrics fm = getFontMetrics(childStyle.font);
                int[] widths = fm.getWidths();

                // textLength is local, so the real text is not changed; EM is measured once so an
                // empty run has a width.
                if (textLength == 0) {
                    // Make sure an empty ParagraphText spans a complete
                    // character.
                    textLength = 1;
                    text = EM;
                }
                
                // The scan runs from this gadget's range offset to the end of the whole text,
                // covering the later gadgets of the same run, which are skipped afterward.
                for (int offset = paragraphText.getRangeOffset();
                     offset < textLength; offset++) {
                    char ch = text[offset];
                    // Characters below 256 use the font's width table; others are measured one by
                    // one.
                    int chWidth =
                        (ch < 256 ? widths[ch] : fm.charWidth(ch));

                    if (chWidth == 0) {
                        // Use the default char width when the font reports
                        // no width for ch.
                        chWidth = PaintUtil.defaultCharWidth(fm);
                    }
                    
                    // Spaces, tabs, CR and LF are the break points; any other character extends
                    // the current word.
                    switch (ch) {
                    case '\t':
                    case '\n':
                    case '\r':
                    case ' ':
                        if (offset +1 >= textLength) {
                            // The text ends with this character: it belongs
                            // to the current word.
                            if (ch == '\n') {
                                // A trailing newline is given the width of Icon.list[0] instead of
                                // its font width.
                                chWidth = Icon.list[0].width;
                            }

                            if (wordStart < 0) {
                                wordStart = i;
                                wordStartOffset = offset;
                            }

                            wordWidth += chWidth;

                            // A break happens only when the line already holds something (x > 0),
                            // so a word wider than the whole line stays on its own line rather
                            // than looping.
                            if (x +wordWidth > lineWidth && x > 0) {
                                // Word starts a new line.
                                reuseIndex = putLine(reuseIndex,
                                                     lineStart, lineStartOffset,
                                                     wordStart, wordStartOffset,
                                                     newChildren, newLines);
                                newLines.add(-1);

                                lineWidth = nextLinesWidth;
                                lineStart = wordStart;
                                lineStartOffset = wordStartOffset;
                                x = 0;
                            } else {
                                wordStart = -1;
                                wordStartOffset = -1;
                                x += wordWidth;
                                wordWidth = 0;
                            }

                            // A trailing newline ends the line after it. The rest of the run is
                            // skipped, and the next line starts at the following child, at offset
                            // 0 when that child is a ParagraphText and at -1 otherwise.
                            if (ch == '\n') {
                                // Skip all ParagraphTexts of this sequence
                                // and terminate the line.

                                while (i +1 < children.length &&
                                       (children[i +1] instanceof ParagraphText) &&
                                       ((ParagraphText) children[i +1]).getTextAccess() == textAccess) {
                                    i += 1;
                                }

                                int nextStart = i +1;
                                int nextStartOffset =
                                    (i +1 < children.length &&
                                     (children[i +1] instanceof ParagraphText) ?
                                     0 : -1);

                                reuseIndex = putLine(reuseIndex,
                                                     lineStart, lineStartOffset,
                                                     nextStart, nextStartOffset,
                                                     newChildren, newLines);
                                newLines.add(-1);

                                lineWidth = nextLinesWidth;
                                lineStart = nextStart;
                                lineStartOffset = nextStartOffset;
                                x = 0;
                                wordStart = -1;
                                wordStartOffset = -1;
                                wordWidth = 0;
                            }

                            break;
                        }

                        // Whitespace ends the current word.
                        if (wordStart >= 0) {
                            wordStart = -1;
                            wordStartOffset = -1;
                            x += wordWidth;
                            wordWidth = 0;
                        }

                        // A space that fits stays on the line. A newline, or a space that would
                        // overflow, breaks the line after itself, so the whitespace ends the old
                        // line; for example, with lineWidth 100, x = 96 and a space of width 5,
                        // the next line starts at offset + 1.
                        if (ch != '\n' && x +chWidth <= lineWidth) {
                            // Just include this space with current line.
                            x += chWidth;
                            break;
                        }

                        // Break the line after this character.
                        reuseIndex = putLine(reuseIndex,
                                             lineStart, lineStartOffset,
                                             i, offset +1,
                                             newChildren, newLines);
                        newLines.add(-1);

                        lineWidth = nextLinesWidth;
                        lineStart = i;
                        lineStartOffset = offset +1;
                        x = 0;
                        break;
                    default:
                        // When a word overflows a non-empty line, the line is cut before the
                        // word's start. x resets to 0 while wordWidth is kept, so the word goes on
                        // being measured on the new line.
                        if (wordStart < 0) {
                            // New word starts here.
                            wordStart = i;
                            wordStartOffset = offset;
                        }
                        
                        wordWidth += chWidth;
                            
                        if (x +wordWidth > lineWidth && x > 0) {
                            // Put line.
                            reuseIndex = putLine(reuseIndex,
                                                 lineStart, lineStartOffset,
                                                 wordStart, wordStartOffset,
                                                 newChildren, newLines);
                            newLines.add(-1);

                            lineWidth = nextLinesWidth;
                            lineStart = wordStart;
                            lineStartOffset = wordStartOffset;
                            x = 0;
                        }
                        
                        break;
                    }
                }

                // Skip all ParagraphTexts of this sequence after current
                // iteration.

                while (i +1 < children.length &&
                       (children[i +1] instanceof ParagraphText) &&
                       ((ParagraphText) children[i +1]).getTextAccess() == textAccess) {
                    i += 1;
                }
            } else {
                // Inline container, inline gadget.

                if (windowChange) {
                    // Note: This may change width and height of inline
                    // container.
                    child.layout(-1, -1, true);
                }

                // An inline gadget joins the current word, margins included, so no break is made
                // between it and text touching it without whitespace.
                if (wordStart < 0) {
                    wordStart = i;
                    wordStartOffset = -1;
                }

                wordWidth += child.width;
                
                if (childStyle.marginLeft > 0) {
                    wordWidth += childStyle.marginLeft;
                }
                
                if (childStyle.marginRight > 0) {
                    wordWidth += childStyle.marginRight;
                }

                if (x +wordWidth > lineWidth && x > 0) {
                    // Put line.
                    reuseIndex = putLine(reuseIndex,
                                         lineStart, lineStartOffset,
                                         wordStart, wordStartOffset,
                                         newChildren, newLines);
                    newLines.add(-1);

                    lineWidth = nextLinesWidth;
                    lineStart = wordStart;
                    lineStartOffset = wordStartOffset;
                    x = 0;
                }
            }
        }

        // Whatever is left, if any, becomes the last line, running to the end of children. After a
        // trailing newline nothing is left, because the counters were reset.
        if (x +wordWidth > 0) {
            // There is text remaining for the unterminated line.
            putLine(reuseIndex, lineStart, lineStartOffset,
                    children.length, -1, newChildren, newLines);
        }

        lines = newLines.toArray();
        children = newChildren.toArray();
    }

    /**
     * Appends one line's children to newChildren, from startChild at startOffset up to endChild at
     * endOffset, exclusive. Each run in that span becomes a single ParagraphText covering its text
     * from the start offset (or 0) to endOffset (or the end of the text). The first unused gadget
     * of the same text at or after reuseIndex is reused, otherwise the run's gadget is copied. The
     * caller adds -1 afterward to close the line.
     */
    private int putLine(int reuseIndex,
                        int startChild, int startOffset,
                        int endChild, int endOffset,
                        GadgetList newChildren, LineList newLines)
    {
        newLines.check(newChildren.count);
        
        // endChild is excluded when none of its text belongs to the line.
        int lastChild =
            (startChild != endChild && endOffset <= 0 ? endChild -1 : endChild);

        for (int i = startChild; i <= lastChild; i++) {
            Gadget child = children[i];

            if (child instanceof ParagraphText) {
                ParagraphText paragraphText = (ParagraphText) child;
                TextAccess textAccess = paragraphText.getTextAccess();
                
                // Reuse an existing ParagraphText when possible.
                ParagraphText newParagraphText = null;
                
                // The search runs over the old children array, which is only replaced at the end
                // of wrapping, so gadgets already placed are not reused twice.
                for (int j = reuseIndex; j < children.length; j++) {
                    if ((children[j] instanceof ParagraphText) &&
                        ((ParagraphText) children[j]).getTextAccess() == textAccess) {
                        newParagraphText = (ParagraphText) children[j];
                        reuseIndex = j +1;
                        break;
                    }
                }

                if (newParagraphText == null) {
                    newParagraphText = paragraphText.copy();
                }
                
                int offset = (i == startChild ? startOffset : 0);
                int end =
                    (i == endChild ? endOffset : textAccess.getTextLength());
                newParagraphText.setRange(offset, end -offset);
                newParagraphText.layout(-1, -1, false);
                    
                newChildren.add(newParagraphText);
                
                // One gadget already covers the rest of this text up to the line's end, so the
                // other gadgets of the run before endChild are skipped.
                while (i +1 < endChild &&
                       (children[i +1] instanceof ParagraphText) &&
                       ((ParagraphText) children[i +1]).getTextAccess() == textAccess) {
                    i += 1;
                }
            } else {
                newChildren.add(child);
            }
        }

        return reuseIndex;
    }

    // PaintRelayout......................................................
    
    public void getSizeConstraints(Gadget calledBy, Dimension result)
    {
        // Starts from Box.getContentSizeConstraints for this paragraph and its style, then narrows
        // the width for calledBy via getConstrainedChildWidth, which leaves widths of 0 or less
        // untouched.
        Box.getContentSizeConstraints(this, style, result);

        // Children are laid out within this paragraph's width, with no height limit.
        result.width = getConstrainedChildWidth(calledBy, result.width);
        result.height = -1;
    }

    public void paintRelayout(Gadget calledBy, int width, int height,
                              int change, int heightDelta)
    {       
        // A child has changed size, so layout is redone from the line that holds it; the size and
        // change arguments are not used.
        refreshFromLine(lineIndexOfChild(
                            indexOfChild(calledBy)));
    }

    private int lineIndexOfChild(int childIndex)
    {
        int lineIndex = 0;
        for (int i = 1; i < lines.length; i++) {
            if (lines[i] <= childIndex) {
                lineIndex += 1;
            } else {
                break;
            }
        }

        return lineIndex;
    }
    
    private void refreshFromLine(int lineIndex)
    {
        // The old size and baselines are kept to decide at the end whether only a repaint is
        // needed.
        int oldWidth = width;
        int oldHeight = height;
        int oldFirstBaseLine = firstBaseLine;
        int oldLastBaseLine = lastBaseLine;
        
        // Space taken by border and padding on each side.
        int padLeft = style.borderWidth +style.paddingLeft;
        // For example, a borderWidth of 1 and paddings of 4 give a horzPadding of 10, so a parent
        // width of 210 leaves 200 for the content.
        int padTop = style.borderWidth +style.paddingTop;
        int horzPadding =
            padLeft +style.borderWidth +style.paddingRight;
        int padBottom = style.borderWidth +style.paddingBottom;
        
        Dimension constraints = new Dimension();
        parent.getSizeConstraints(this, constraints);

        // The paragraph grows downward freely, so any height constraint is dropped.
        constraints.height = -1;

        int constrainedWidth = constraints.width;
        if (constrainedWidth > 0) {
            constrainedWidth -= horzPadding;
            if (constrainedWidth <= 0) {
                constrainedWidth = 1;
            }
        }

        // Layout places children in content coordinates starting at 0, so the padding shift below
        // must come after it.
        int delta =
            this.layoutContentFromLine(lineIndex, constrainedWidth, false);

        int firstChild = (lines.length > 0 ? lines[lineIndex] : 0);
        // Only the relaid lines are shifted; children of earlier lines kept their padded positions
        // from the last refresh.
        for (int i = firstChild; i < children.length; i++) {
            Gadget child = children[i];
            
            child.x += padLeft;
            child.y += padTop;
        }
        
        width += horzPadding;
        height += padTop +padBottom;
        
        // delta is the height of the relaid lines when left-aligned, otherwise the full content
        // height, plus the bottom padding; it is passed to the parent as the height change.
        delta += padBottom;

        if (lineIndex == 0) {
            firstBaseLine += padTop;
        }
        lastBaseLine += padTop;        

        // When the size and both baselines are unchanged, repainting this paragraph is enough.
        // Otherwise the parent is told: with change 2 and delta when the width is unchanged, or
        // with 0 and -1 when it changed.
        if (width == oldWidth && height == oldHeight &&
            firstBaseLine == oldFirstBaseLine &&
            lastBaseLine == oldLastBaseLine) {
            repaint(0, 0, width, height);
        } else if (parent != null) {
            if (width == oldWidth) {
                parent.paintRelayout(this, oldWidth, oldHeight,
                                     2, delta);
            } else {
                parent.paintRelayout(this, oldWidth, oldHeight,
                                     0, -1);
            }
        }
    }

    // TextStateChange.....................................................
    
    public void charInserted(char ch, TextAccess textAccess, int offset)
    {
        // In word-wrap mode, inserted whitespace can let the start of a word fit on the previous
        // line, so refresh starts one line earlier. Other characters try the in-place path first.
        if (style.whiteSpace == 0) {
            switch (ch) {
            case ' ':
            case '\t':
            case '\n':
            case '\r':
                {
                    int childIndex = childIndexOfTextOffset(textAccess, offset);
                    int lineIndex = lineIndexOfChild(childIndex);
                    if (lineIndex > 0) {
                        lineIndex -= 1;
                    }
                    refreshFromLine(lineIndex);
                }
                break;
            default:
                refeshTextLine(textAccess, offset, false);
                break;
            }
        } else {
            switch (ch) {
            case '\n':
                {
                    int childIndex = childIndexOfTextOffset(textAccess, offset);
                    int lineIndex = lineIndexOfChild(childIndex);
                    refreshFromLine(lineIndex);
                }
                break;
            default:
            {
                // A character appended right after a final newline may start a new line, which the
                // in-place path cannot create.
                if (offset == textAccess.getTextLength() -1) {
                    char ch2 = 0;
                    if (offset > 0) {
                        ch2 = textAccess.getTextChar(offset -1);
                    }

                    if (ch2 == '\n') {
                        // Inserted a char right after an EOP -> possibly an
                        // entire new line (when Paragraph ends with an EOP).
                        int childIndex = childIndexOfTextOffset(textAccess, offset);
                        int lineIndex = lineIndexOfChild(childIndex);
                        refreshFromLine(lineIndex);
                        break;
                    }
                }
                    
                refeshTextLine(textAccess, offset, false);
            }
            break;
            }
        }
    }

    public void charDeleted(char ch, TextAccess textAccess, int offset)
    {
        // In word-wrap mode any deletion may let text move up onto the previous line, so refresh
        // starts one line earlier.
        if (style.whiteSpace == 0) {
            int childIndex = childIndexOfTextOffset(textAccess, offset);
            int lineIndex = lineIndexOfChild(childIndex);
            if (lineIndex > 0) {
                lineIndex -= 1;
            }
            refreshFromLine(lineIndex);
        } else {
            switch (ch) {
            case '\n':
                {
                    int childIndex = childIndexOfTextOffset(textAccess, offset);
                    int lineIndex = lineIndexOfChild(childIndex);
                    refreshFromLine(lineIndex);
                }
            break;
            default:
            {
                // offset equal to the new text length means the last character was deleted; the
                // line is then looked up at offset - 1, which is still inside the text.
                if (offset == textAccess.getTextLength()) {
                    char ch2 = 0;
                    if (offset > 0) {
                        ch2 = textAccess.getTextChar(offset -1);
                    }

                    if (ch2 == '\n') {
                        int childIndex = childIndexOfTextOffset(textAccess, offset -1);
                        int lineIndex = lineIndexOfChild(childIndex);
                        refreshFromLine(lineIndex);
                        break;
                    }
                }
                    
                refeshTextLine(textAccess, offset, true);
            }
            break;
            }
        }
    }

    /**
     * A fast path used when the gadget holding offset forms a line on its own. Its range is grown
     * or shrunk by one and it is laid out again. If it still fits, the later gadgets of the same
     * text are shifted by one and only that line is repainted; in every other case the layout is
     * refreshed from its line.
     */
    private void refeshTextLine(TextAccess textAccess, int offset, boolean deleted)
    {
        int childIndex = childIndexOfTextOffset(textAccess, offset);
        if (childIndex < 0) {
            // Should not happen.
            return;
        }

        int lineIndex = -1;
        int last = lines.length -1;

        // Only an exact match counts, because the gadget must start its line.
        for (int i = 0; i <= last; i++) {
            if (lines[i] == childIndex) {
                lineIndex = i;
                break;
            }
        }
        if (lineIndex < 0) {
            // Child does not start a line.
            refreshFromLine(lineIndexOfChild(childIndex));
            return;
        }

        // On the last line, the gadget must also be the final child to be alone on it.
        if (lineIndex == last && childIndex != children.length -1) {
            // Last line has more than one child.
            refreshFromLine(lineIndexOfChild(childIndex));
            return;
        }
        
        if (lineIndex != last) {
            if (lines[lineIndex +1] != childIndex +1) {
                // !one-child-only
                refreshFromLine(lineIndexOfChild(childIndex));
                return;
            }
        }

        // OK: the child is the one and only child of its line.

        ParagraphText paragraphText = (ParagraphText) children[childIndex];

        int oldWidth = paragraphText.width;
        if (deleted) {
            paragraphText.setRange(paragraphText.getRangeOffset(),
                                   paragraphText.getRangeLength() -1);
        } else {
            paragraphText.setRange(paragraphText.getRangeOffset(),
                                   paragraphText.getRangeLength() +1);
        }
        paragraphText.layout(-1, -1, false);

        int horzPadding =
            style.borderWidth +style.paddingLeft +
            style.paddingRight +style.borderWidth;

        int constrainedWidth = width -horzPadding;

        if (style.textAlign == 0) {
            if (style.textIndent > 0 && lineIndex == 0) {
                constrainedWidth -= style.textIndent;
            } else if (style.textIndent < 0 && lineIndex > 0) {
                constrainedWidth += style.textIndent;
            }
        }
        
        if (constrainedWidth <= 0) {
            constrainedWidth = 1;
        }

        // The old and new widths must both fit. Otherwise the line may need to wrap differently or
        // pull in text from below.
        if (oldWidth < constrainedWidth &&
            paragraphText.width <= constrainedWidth) {
            if (deleted) {
                // Later gadgets of the same text keep their lengths but shift their offsets by
                // one, so they keep pointing at the same characters after the edit.
                for (int i = childIndex +1; i < children.length; i++) {
                    Gadget child = children[i];
                    
                    if (! (child instanceof ParagraphText)) {
                        break;
                    }

                    ParagraphText tmp = (ParagraphText) child;
                    if (tmp.getTextAccess() != textAccess) {
                        break;
                    }

                    tmp.setRange(tmp.getRangeOffset() -1,
                                 tmp.getRangeLength());
                }
            } else {
                for (int i = childIndex +1; i < children.length; i++) {
                    Gadget child = children[i];
                    
                    if (! (child instanceof ParagraphText)) {
                        break;
                    }

                    ParagraphText tmp = (ParagraphText) child;
                    if (tmp.getTextAccess() != textAccess) {
                        break;
                    }

                    tmp.setRange(tmp.getRangeOffset() +1,
                                 tmp.getRangeLength());
                }
            }

            // For example, when the width grows from 40 to 47, value 1 moves the gadget 7 left to
            // keep its right edge, and value 2 moves it 3 left to stay centered.
            switch (style.textAlign) {
            case 1:
                paragraphText.x -= (paragraphText.width -oldWidth);
                break;
            case 2:
                paragraphText.x -= (paragraphText.width -oldWidth)/2;
                break;
            default:
                break;
            }
            
            // The repaint covers the content width of this line at the gadget's vertical span.
            repaint(style.borderWidth +style.paddingLeft,
                    paragraphText.y, constrainedWidth, paragraphText.height);
        } else {
            // Line no longer fits.
            refreshFromLine(lineIndexOfChild(childIndex));
        }
    }
        
    /**
     * Returns the first gadget of textAccess for which containsChar(offset) is true. Otherwise it
     * returns the last gadget showing that text, which covers an offset at the end of the text, or
     * -1 when none shows it.
     */
    private int childIndexOfTextOffset(TextAccess textAccess, int offset)
    {
        int containerIndex = -1;

        for (int i = 0; i < children.length; i++) {
            Gadget child = children[i];
            
            if (! (child instanceof ParagraphText)) {
                continue;
            }
            
            ParagraphText paragraphText = (ParagraphText) child;
            if (paragraphText.getTextAccess() != textAccess) {
                continue;
            }

            containerIndex = i;
            if (paragraphText.containsChar(offset)) {
                return containerIndex;
            }
        }

        return containerIndex;
    }

    // Inner classes....................................................

    private static final class GadgetList
    {
        /**
         * list has room for all old children, and its first count entries are the children kept
         * before the relaid line. It doubles when full.
         */
        public Gadget[] list;
        public int count;

        public GadgetList(Gadget[] old, int count)
        {
            // Sized to the old child count; add grows it when the rewrapped lines need more
            // gadgets.
            list = new Gadget[old.length];
            System.arraycopy(old, 0, list, 0, count);
            this.count = count;
        }

        public void add(Gadget child)
        {
            if (count == list.length) {
                Gadget[] tempList = new Gadget[(count == 0 ? 2 : 2*count)];

                System.arraycopy(list, 0, tempList, 0, count);
                list = tempList;
            }

            list[count++] = child;
        }

        public Gadget[] toArray()
        {
            Gadget[] tmp = new Gadget[count];
            
            System.arraycopy(list, 0, tmp, 0, count);
            return tmp;
        }
    }

    private static final class LineList
    {
        /**
         * list starts as the old lines array itself, and entries beyond count are overwritten as
         * lines are added; toArray returns a new array.
         */
        public int[] list;
        public int count;

        public LineList(int[] old, int count)
        {
            this.list = old;
            this.count = count;
            // When resuming, a pending entry (-1) is appended so the first rewrapped child fills
            // it via check. With a count of 0, check adds the first entry directly.
            if (count > 0) { // Add dummy index.
                add(-1);
            }
        }

        /**
         * Records firstChild as the start of the pending line when one is open; otherwise the
         * child joins the current line and nothing changes.
         */
        public void check(int firstChild)
        {
            if (count == 0) {
                add(firstChild);
            } else if (list[count -1] < 0) {
                list[count -1] = firstChild;
            }
        }

        public void add(int index)
        {
            if (count == list.length) {
                // Grows by doubling, starting at 2 for an empty list.
                int[] tempList = new int[(count == 0 ? 2 : 2*count)];

                System.arraycopy(list, 0, tempList, 0, count);
                list = tempList;
            }

            list[count++] = index;
        }

        public int[] toArray()
        {
            // A trailing pending entry is dropped; for example, [0,3,-1] with a count of 3 gives
            // [0,3].
            int len = (count > 0 && list[count -1] < 0 ? count -1 : count);
            int[] tmp = new int[len];
            
            System.arraycopy(list, 0, tmp, 0, len);
            return tmp;
        }
    }
}
