/*
 * Shows one slice of a TextAccess buffer on a single line with a single Style. The slice, given by
 * rangeOffset and rangeLength into the source's character array, is set to the whole text by
 * setTextAccess and narrowed by setRange. layout and paintText both clip the slice to the text's
 * current length and treat a final newline or blank the same way: a newline that ends the whole
 * text is shown as a line-break icon, and a blank is measured and drawn only if it ends the whole
 * text. The line height is the font height times style.lineHeight, with the glyph box centred
 * vertically inside it.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xml.doc.TextAccess;
import com.obdelio.xml.doc.TextAccessImpl;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Gadget displaying a range of text using a single style.
 * Itself implements Styleable and TextLines.
 */
public class ParagraphText extends Gadget implements Styleable, TextLines, Cloneable {
    protected Style style;

    /**
     * Read by layout and paint on each call. The stored range can outlive a shrink of this text,
     * which is why layout and paintText clip it.
     */
    protected TextAccess text;
    protected int rangeOffset;
    protected int rangeLength;

    public ParagraphText(String text) {
        this(Box.DEFAULT_STYLE, text);
    }

    public ParagraphText(Style style, String text) {
        this(style, new TextAccessImpl(text));
    }

    public ParagraphText(Style style, TextAccess text) {
        setStyle(style);
        setTextAccess(text);
    }

    public ParagraphText copy() {
        ParagraphText copy;
        try {
            // The catch only returns null if clone throws, which implementing Cloneable is meant
            // to prevent.
            copy = ((ParagraphText) clone());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();// Must not happen.
            copy = null;
        }
        return copy;
    }

    /**
     * Sets the style of this gadget.
     */
    public void setStyle(Style style) {
        this.style = style;
    }

    public Style getStyle() {
        return style;
    }

    // Styleable.

    public boolean hasDynamicVerticalMargins() {
        // The margins come straight from the style, so they change only when the style does.
        return false;
    }

    public int getMarginTop() {
        return style.marginTop;
    }

    public int getMarginBottom() {
        return style.marginBottom;
    }

    /**
     * Sets a source of text for this paragraph text.
     */
    public void setTextAccess(TextAccess text) {
        this.text = text;
        this.rangeOffset = 0;
        // Resets the displayed range to the whole text.
        this.rangeLength = text.getTextLength();
    }

    /**
     * Returns the source of text for this paragraph text.
     */
    public TextAccess getTextAccess() {
        return text;
    }

    /**
     * Returns the range offset.
     */
    public int getRangeOffset() {
        return rangeOffset;
    }

    /**
     * Returns the range length.
     */
    public int getRangeLength() {
        return rangeLength;
    }

    /**
     * Sets the range displayed.
     */
    public void setRange(int rangeOffset, int rangeLength) {
        // Rejects ranges outside the current text; for example, with a text length of 10, offset 8
        // and length 3 throws.
        if (rangeOffset < 0
            || rangeLength < 0
            || rangeOffset + rangeLength > text.getTextLength()) {
            throw new IllegalArgumentException(
                "invalid range offset=" +rangeOffset + ", length=" + rangeLength +
                " (textLength=" + text.getTextLength()+ ")");
        }

        this.rangeOffset = rangeOffset;
        this.rangeLength = rangeLength;
    }

    /**
     * Is given character in the paragraph range ?
     */
    public boolean containsChar(int offset) {
        // The end offset itself counts only when the range reaches the end of the whole text, so
        // an offset just past the last character belongs to the final paragraph. Example: text
        // length 10; range offset 5, length 5 contains offset 10, while range offset 0, length 5
        // does not contain offset 5.
        int end = rangeOffset + rangeLength;
        return (offset >= rangeOffset && offset < end) ||
            (offset == end && end >= text.getTextLength());
    }

    // Gadget.

    public void refresh() {
        // Always reports to the parent with the old size, with no check for an unchanged layout.
        int oldWidth = width;
        int oldHeight = height;

        relayout(true);

        if (parent != null) {
            parent.paintRelayout(this, oldWidth, oldHeight,
                                 GadgetContainer.Side.NONE, -1);
        }
    }

    public void layout(int availableWidth, int availableHeight,
                       boolean layoutChildren) {
        // Retrieve safe text ranges.
        char[] textChars = text.getTextChars();
        int textLength = text.getTextLength();

        // Local copies, clipped in case the text has shrunk since the range was set; rangeLength
        // may end up zero or negative here.
        int rangeOffset = this.rangeOffset;
        int rangeLength = this.rangeLength;
        if (rangeOffset + rangeLength > textLength) {
            rangeLength = textLength - rangeOffset;
        }

        if (rangeLength <= 0) {
            // An empty or vanished range takes the empty-content size Box computes for this style.
            Dimension d = Box.getEmptyContentSize(this, style);
            width = d.width;
            height = d.height;
        } else {
            FontMetrics fm = getFontMetrics(style.font);

            // Rounded to the nearest pixel: a font height of 15 with lineHeight 1.3 gives 19.5 +
            // 0.5, so 20.
            height = (int)(0.5 + fm.getHeight()*style.lineHeight);

            // A final newline is not included in the width. A final blank
            // is not included either, unless it ends the whole text.

            int i = rangeOffset + rangeLength - 1;

            // A newline is never measured. When it ends the whole text the line-break icon's width
            // is added; otherwise a range holding only the newline gets width 1.
            switch (textChars[i]) {
            case '\n':
                width = PaintUtil.charsWidth(fm, textChars, rangeOffset, rangeLength - 1);
                width += (i == textLength - 1) ? // is trailing newline ?
                    Icon.getInfo(Icon.Id.LINE_BREAK).width : width!=0?0:1;
                break;
            case ' ':
            case '\t':
            case '\r':
                // Could be trailing blank.
                if (i == textLength - 1) {// is trailing blank ?
                    width = PaintUtil.charsWidth(fm, textChars, rangeOffset, rangeLength);
                } else {
                    width = PaintUtil.charsWidth(fm, textChars, rangeOffset, rangeLength - 1);
                    if (width == 0) {
                        width = 1;
                    }
                }
                break;
            default:
                width = PaintUtil.charsWidth(fm, textChars, rangeOffset, rangeLength);
                break;
            }
        }
    }

    public void paint(Graphics g) {
        // A solid fill is painted only when the style has a colour and no background image.
        if (style.backgroundColor != null && style.backgroundImage == null) {
            g.setColor(style.backgroundColor);
            g.fillRect(0, 0, width, height);
        }

        paintText(g);
    }

    public void paintText(Graphics g) {
        // Repeats layout's clipping and final-character rules so the drawn text matches the
        // measured width.
        char[] textChars = text.getTextChars();
        int textLength = text.getTextLength();

        int rangeOffset = this.rangeOffset;
        int rangeLength = this.rangeLength;
        if (rangeOffset + rangeLength > textLength) {
            rangeLength = textLength - rangeOffset;
        }

        if (rangeLength <= 0) {
            Box.drawEmptyTextContent(g, style, width, height);
        } else {
            PaintUtil.configureTextRendering(g);

            FontMetrics fm = g.getFontMetrics(style.font);

            int ascent = fm.getAscent();
            int descent = fm.getDescent();

            int maxHeight = (int)(0.5 + fm.getHeight()*style.lineHeight);

            // Centres the ascent-descent box in the line height; for example, height 20, ascent
            // 12, descent 4 give baseline 14.
            int baseLine = (maxHeight + ascent - descent)/2;

            g.setColor(style.color);
            g.setFont(style.font);

            int i = rangeOffset + rangeLength - 1;

            switch (textChars[i]) {
            case '\n':
                rangeLength--;
                PaintUtil.drawChars(g, fm, textChars,
                                    rangeOffset, rangeLength, 0, baseLine);
                if (i == textLength - 1) {// is trailing newline ?
                    Icon.Info icon = Icon.getInfo(Icon.Id.LINE_BREAK);
                    // The icon sits at the right edge and is centred vertically, inside the width
                    // layout reserved for it.
                    g.drawImage(Icon.get(Icon.Id.LINE_BREAK, style.color, null),
                                width - icon.width, (maxHeight - icon.height)/2,
                                null);
                }
                break;
            case ' ':
            case '\t':
            case '\r':
                // Could be trailing blank.
                if (i != textLength - 1) {
                    rangeLength--;
                }
                PaintUtil.drawChars(g, fm, textChars,
                                    rangeOffset, rangeLength, 0, baseLine);
                break;
            default:
                PaintUtil.drawChars(g, fm, textChars, rangeOffset, rangeLength, 0, baseLine);
                break;
            }

            // Decoration lines span the width of the characters actually drawn, because
            // rangeLength was reduced above for a dropped newline or blank.
            int top;

            // Following lines ignore fm.getLeading().

            switch (style.textDecoration) {
            case UNDERLINE:
                // The underline runs one pixel above the bottom of the descent.
                top = baseLine + descent - 1;
                g.drawLine(0, top,
                           PaintUtil.charsWidth(fm, textChars, rangeOffset, rangeLength) - 1,
                           top);
                break;
            case OVERLINE:
                // The overline runs one pixel below the top of the ascent.
                top = baseLine - ascent + 1;
                g.drawLine(0, top,
                           PaintUtil.charsWidth(fm, textChars, rangeOffset, rangeLength) - 1,
                           top);
                break;
            case LINE_THROUGH:
                // The strike line runs midway between the ascent top and the descent bottom; for
                // example, ascent 12 and descent 4 put it 4 above the baseline.
                top = baseLine + (descent - ascent)/2;
                g.drawLine(0, top,
                           PaintUtil.charsWidth(fm, textChars, rangeOffset, rangeLength) - 1,
                           top);
                break;
            default:
                break;
            }
        }
    }

    // TextLines.

    public int getFirstBaseLine() {
        // Same formula as paintText, but it takes the font metrics from the gadget rather than
        // from a Graphics.
        FontMetrics fm = getFontMetrics(style.font);
        int maxHeight = (int)(0.5 + fm.getHeight()*style.lineHeight);
        return (maxHeight + fm.getAscent() - fm.getDescent())/2;
    }

    public int getLastBaseLine() {
        // A paragraph text is one line, so the last baseline equals the first.
        return getFirstBaseLine();
    }
}
