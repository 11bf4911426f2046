/*
 * Displays one line of text as a gadget: a sub-range of a TextAccess buffer, drawn with a Style.
 * layout sets width and height from the style's font metrics and the range's last character.
 * paintText draws the same characters with the same trimming rules, so the painted text and any
 * decoration line fit the measured width. A newline that ends the whole text is shown as a
 * line-break icon; the icon and its size are cached statically and shared by all instances. After
 * changing text, range or style, refresh recomputes the size and tells the parent gadget.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.xml.doc.TextAccess;
import com.obdelio.xml.doc.TextAccessImpl;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

/**
 * A single-line text gadget: vertical margins come straight from the style, and the first and last
 * baselines are the same value.
 */
public class ParagraphText extends Gadget
    implements Styleable, TextLines, Cloneable {
    /**
     *  Calls <code>this(Box.DEFAULT_STYLE, content)</code>.
     */
    public ParagraphText(String content) {
        this(Box.DEFAULT_STYLE, content);
    }

    /**
     *  Calls <code>this(style, new TextAccessImpl(content))</code>.
     */
    public ParagraphText(Style style, String content) {
        // The wrapped string becomes the whole text, and setTextAccess then makes the range cover
        // all of it.
        this(style, new TextAccessImpl(content));
    }

    /**
     * The style is stored first, but only setTextAccess reads the text at once (for its length),
     * so text must not be null.
     */
    public ParagraphText(Style style, TextAccess text) {
        setStyle(style);
        setTextAccess(text);
    }

    /**
     * Gets the copy from clone(); if CloneNotSupportedException is thrown it prints the trace and
     * returns null.
     */
    public ParagraphText copy() {
        ParagraphText copy = null;
        try {
            copy = (ParagraphText) this.clone();
        } catch (final CloneNotSupportedException ex) {
            ex.printStackTrace();
            copy = null;
        }

        return copy;
    }

    // ------------------------------------------------------------------------
    // Styleable
    // ------------------------------------------------------------------------

    public final void setStyle(Style style) {
        // Only stores the style; width and height stay as they are until layout runs again, for
        // example through refresh.
        this.style = style;
    }

    public final Style getStyle() {
        return this.style;
    }

    /**
     * Returning false tells callers that getMarginTop and getMarginBottom are fixed style values,
     * not values computed from layout.
     */
    public final boolean hasDynamicVerticalMargins() {
        return false;
    }

    public final int getMarginTop() {
        return this.style.marginTop;
    }

    public final int getMarginBottom() {
        return this.style.marginBottom;
    }

    // ------------------------------------------------------------------------
    // ParagraphText
    // ------------------------------------------------------------------------

    public final void setTextAccess(TextAccess text) {
        // Any earlier range is discarded: the range is reset to offset 0 and the full text length.
        this.text = text;

        final int textLength = this.text.getTextLength();
        this.rangeOffset = 0;
        this.rangeLength = textLength;
    }

    public final TextAccess getTextAccess() {
        return this.text;
    }

    public final int getRangeOffset() {
        return this.rangeOffset;
    }

    public final int getRangeLength() {
        return this.rangeLength;
    }

    public final void setRange(int rangeOffset, int rangeLength) {
        // Checks the range against the current text length, e.g. offset 3 with length 4 on a
        // 5-char text throws, while offset 3 with length 2 ends exactly at the text end and is
        // accepted.
        final int textLength = this.text.getTextLength();

        if (rangeOffset < 0 || rangeLength < 0 ||
            rangeOffset+rangeLength > textLength)
        {
            throw new IllegalArgumentException("invalid range " +
            "offset=" + rangeOffset + ", length=" + rangeLength +
            " (textLength=" + textLength + ")");
        }

        this.rangeOffset = rangeOffset;
        this.rangeLength = rangeLength;
    }

    public final boolean containsChar(int c) {
        // The range is half-open, [offset, end); position end also counts when the range reaches
        // the end of the text, so a caret after the final character belongs to the last line (text
        // length 5, range 3..5, c = 5 gives true).
        final int end = this.rangeOffset+this.rangeLength;

        return (c >= this.rangeOffset && c < end) ||
               (c == end && end >= this.text.getTextLength());
    }

    public final void refresh() {
        // The size before relayout is captured so the parent can be given both the old size and
        // this gadget's new one.
        final int size0W = this.width;
        final int size0H = this.height;

        relayout(true);

        // A gadget with no parent is only relaid out; nothing is notified.
        if (this.parent != null) {
            this.parent.paintRelayout(this, size0W, size0H,
                                      GadgetContainer.Side.NONE, -1);
        }
    }

    public final void layout(int frameWidth, int frameHeight, boolean force) {
        // The frameWidth, frameHeight and force arguments are not read; the size depends only on
        // the text range, the style and the font.
        final char[] chars = this.text.getTextChars();
        final int nchars = chars.length;

        int offset = this.rangeOffset;
        int length = this.rangeLength;
        // The text may have shrunk since setRange was called, so the length is clipped to what is
        // left; an offset past the end makes it negative.
        if (offset+length > nchars) {
            length = nchars - offset;
        }

        // An empty or clipped-away range takes its size from Box instead of the font.
        if (length <= 0) {
            final Dimension size = Box.getEmptyContentSize(this, this.style);
            this.width = size.width;
            this.height = size.height;
        } else {
            final FontMetrics fontMetrics =
                getFontMetrics(this.style.fontSpec.font);
            // Rounds half up: a lineHeight factor of 1.2 with a font height of 15 gives (int)(0.5
            // + 18.0) = 18.
            this.height = (int) (0.5 + this.style.lineHeight * fontMetrics.getHeight());

            final int last = offset+length-1;
            // The last character in the range decides how much is measured; the same rules are
            // repeated in paintText and must stay in step with them.
            switch (chars[last]) {
                case '\r':
                case ' ':
                case '\t':
                    // A trailing space, tab or CR is left out only when other text follows it; for
                    // "ab cd" with range 0..3, only "ab" is measured. If it is the last character
                    // of the whole text, control falls through to default and it is measured.
                    if (last != nchars-1) {
                        // Don't bother with the last padding char.

                        this.width = PaintUtil.charsWidth(fontMetrics, chars,
                                                         offset, length-1);
                        // A range that is one padding character measures 0 after trimming, so it
                        // is given width 1 instead.
                        if (this.width == 0) {
                            // Can happen when chars = " "
                            this.width = 1;
                        }
                        break;
                    }
                    // Passthrough.

                default:
                    this.width = PaintUtil.charsWidth(fontMetrics, chars,
                                                      offset, length);
                    break;

                case '\n':
                    // The newline itself is never measured: for "ab \ncd" with range 0..4, the
                    // width is that of "ab ".
                    this.width = PaintUtil.charsWidth(fontMetrics, chars,
                                                      offset, length-1);

                    // Only a newline that ends the whole text gets room for the line-break icon;
                    // the 1-pixel minimum applies to the other newlines.
                    if (last == nchars-1) {
                        this.width += getLineBreakIconWidth();
                    } else
                    if (this.width == 0) {
                        // Can happen when chars = "\n".

                        this.width = 1;
                    }
                    break;
            }
        }
    }

    static protected final Image getLineBreakIcon() {
        // The icon is loaded once, without a shadow color, and its width and height are cached
        // along with it.
        if (lineBreakIcon == null) {
            lineBreakIcon = getLineBreakIcon(null);
            lineBreakIconWidth = ImageResource.getImageWidth(lineBreakIcon);
            lineBreakIconHeight = ImageResource.getImageHeight(lineBreakIcon);
        }

        return lineBreakIcon;
    }

    static protected final int getLineBreakIconWidth() {
        // Called first so the cached width is filled even if the icon was never requested before.
        getLineBreakIcon();
        return lineBreakIconWidth;
    }

    static protected final int getLineBreakIconHeight() {
        getLineBreakIcon();
        return lineBreakIconHeight;
    }

    static protected final
    Image getLineBreakIcon(Color shadowColor) {
        // Loads the icon again on each call, tinted by the given shadow color; the static cache is
        // not used here.
        return ImageResource.get(ParagraphText.class, "line-break.png",
                                 shadowColor, null);
    }

    public void paint(Graphics g) {
        // The background is filled only when there is a color and no backgroundPaint; a set
        // backgroundPaint stops this fill.
        if (this.style.backgroundColor != null &&
            this.style.backgroundPaint == null)
        {
            g.setColor(this.style.backgroundColor);
            g.fillRect(0, 0, width, height);
        }

        paintText(g);
    }

    public final void paintText(Graphics g) {
        // Uses the same clipping and empty-range handling as layout, so painting matches the
        // measured size.
        final char[] chars = this.text.getTextChars();
        final int nchars = chars.length;

        int offset = this.rangeOffset;
        int length = this.rangeLength;
        if (offset+length > nchars) {
            length = nchars - offset;
        }

        if (length <= 0) {
            Box.drawEmptyTextContent(g, this.style, this.width, this.height);
        } else {
            PaintUtil.configureTextRendering(g);

            final FontMetrics fontMetrics =
                g.getFontMetrics(this.style.fontSpec.font);
            final int fontAscent = fontMetrics.getAscent();
            final int fontDescent = fontMetrics.getDescent();
            // Same rounded line height as layout; the baseline then centres ascent plus descent in
            // it, e.g. lineHeight 18, ascent 12, descent 3 gives (18 + 12 - 3) / 2 = 13.
            final int lineHeight =
                (int) (0.5 + this.style.lineHeight * fontMetrics.getHeight());

            // Note: don't forget to also modify code in getFirstBaseLine().

            final int baseLine = (lineHeight + fontAscent - fontDescent)/2;

            g.setColor(this.style.color);
            g.setFont(this.style.fontSpec.font);

            final int last = offset+length-1;
            switch (chars[last]) {
                case '\r':
                case ' ':
                case '\t':
                    // Lowering length here also shortens the decoration line drawn below, so it
                    // does not underline the trailing padding.
                    if (last != nchars-1) {
                        // Don't bother with the last padding char.

                        length--;
                    }
                    // Passthrough.

                default:
                    PaintUtil.drawChars(g, fontMetrics, chars, offset, length,
                                        0, baseLine);
                    break;

                // length is always lowered for a newline, so later decorations stop before the
                // newline position.
                case '\n':
                    // Don't paint the \n itself.
                    length--;

                    PaintUtil.drawChars(g, fontMetrics, chars, offset, length,
                                        0, baseLine);

                    if (last == nchars-1) {
                        final Image lineBreakIcon =
                            getLineBreakIcon(this.style.color);
                        // The icon is placed at the right edge of the width layout computed; that
                        // width included the icon only when the newline ends the text.
                        final int ix =
                            this.width - getLineBreakIconWidth();
                        // The icon is centred vertically in the line, using the cached size of the
                        // untinted icon.
                        final int iy = (lineHeight - getLineBreakIconHeight())/2;

                        ImageResource.drawImage(g, lineBreakIcon, ix, iy);
                    }
                    break;
            }

            // Each decoration runs from x = 0 to one pixel before the end of the painted
            // characters; with baseline 13, ascent 12 and descent 3, underline is at y = 15,
            // overline at y = 2, line-through at 13 + (-9 / 2) = 9.
            switch (this.style.textDecoration) {
                case UNDERLINE:
                    {
                        final int ty = baseLine + fontDescent - 1;

                        g.drawLine(0, ty,
                                   PaintUtil.charsWidth(fontMetrics, chars,
                                                        offset, length)-1,
                                   ty);
                    }
                    break;

                case OVERLINE:
                    {
                        final int ty = baseLine - fontAscent + 1;

                        g.drawLine(0, ty,
                                   PaintUtil.charsWidth(fontMetrics, chars,
                                                        offset, length)-1,
                                   ty);
                    }
                    break;

                case LINE_THROUGH:
                    {
                        final int ty = baseLine + (fontDescent - fontAscent)/2;

                        g.drawLine(0, ty,
                                   PaintUtil.charsWidth(fontMetrics, chars,
                                                        offset, length)-1,
                                   ty);
                    }
                    break;
            }
        }
    }

    // Doesn't modify width, height or style.
    public final int getFirstBaseLine() {
        // Uses the gadget's own font metrics rather than a Graphics, so it can be called outside
        // painting; the formula must give the same value as paintText's baseline.
        final FontMetrics fontMetrics =
            getFontMetrics(this.style.fontSpec.font);
        final int lineHeight =
            (int) (0.5 + this.style.lineHeight * fontMetrics.getHeight());

        return (lineHeight + fontMetrics.getAscent() - fontMetrics.getDescent())/2;
    }

    public final int getLastBaseLine() {
        // One line only, so the last baseline is the first.
        return getFirstBaseLine();
    }

    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    protected Style style;

    /**
     * Shared buffer that the range indexes into; getTextChars gives the characters for both layout
     * and paint.
     */
    protected TextAccess text;
    /**
     * Together with rangeLength, marks the slice shown; setRange keeps it inside the text length
     * at the time of the call.
     */
    protected int rangeOffset;
    protected int rangeLength;

    /**
     * Shared by every instance and filled on first use by getLineBreakIcon(); the width and height
     * fields stay 0 until then.
     */
    static protected Image lineBreakIcon;
    static protected int lineBreakIconWidth;
    static protected int lineBreakIconHeight;
}
