/*
 * Measures and paints one line of text: the slice of a TextAccess's characters from rangeOffset up
 * to rangeOffset + rangeLength, drawn with the font, color, line height and text decoration of a
 * Style. layout and paintText apply the same rules to the slice's last character, so the measured
 * width matches what is drawn. Trailing white space is hidden unless it ends the whole text. A
 * trailing newline is never drawn as text, but at the very end of the text it is shown as a
 * line-break icon at the right edge. setTextAccess resets the range to the whole text and setRange
 * validates it, while layout and paintText clamp it again against the current text length.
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
* Displays single-line paragraph text subject to a Style.
*/
public class ParagraphText extends Gadget
    implements Styleable, TextLines, Cloneable
{
    protected Style style;
    protected TextAccess text;
    /**
     * The displayed slice is set by rangeOffset and rangeLength. setRange keeps it inside the
     * text, but the text can change afterwards, so layout and paintText clamp it rather than
     * trusting it.
     */
    protected int rangeOffset;
    protected int rangeLength;

    public ParagraphText(String text)
    {
        this(Box.DEFAULT_STYLE, text);
    }

    public ParagraphText(Style style, String text)
    {
        this(style, new TextAccessImpl(text));
    }

    public ParagraphText(Style style, TextAccess text)
    {
        setStyle(style);
        setTextAccess(text);
    }

    /**
     * Returns the result of clone(), or null after printing the stack trace if clone() throws
     * CloneNotSupportedException.
     */
    public ParagraphText copy()
    {
        ParagraphText p;

        try {
            p = (ParagraphText) clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            p = null;
        }

        return p;
    }

    public final void setStyle(Style style)
    {
        this.style = style;
    }

    public final Style getStyle()
    {
        return style;
    }

    public final boolean hasDynamicVerticalMargins()
    {
        return false;
    }

    public final int getMarginTop()
    {
        return style.marginTop;
    }

    public final int getMarginBottom()
    {
        return style.marginBottom;
    }

    public final void setTextAccess(TextAccess text)
    {
        this.text = text;
        // Replacing the text also resets the range to cover all of it, so a range chosen for the
        // previous text is not carried over.
        rangeOffset = 0;
        rangeLength = text.getTextLength();
    }

    public final TextAccess getTextAccess()
    {
        return text;
    }

    public final int getRangeOffset()
    {
        return rangeOffset;
    }

    public final int getRangeLength()
    {
        return rangeLength;
    }

    public final void setRange(int rangeOffset, int rangeLength)
    {
        // An empty range at the very end is accepted. With textLength 10, offset 10 and length 0
        // pass, while offset 8 and length 3 reach 11 > 10 and throw.
        if (rangeOffset < 0 || rangeLength < 0 ||
            rangeOffset + rangeLength > text.getTextLength()) {
            throw new IllegalArgumentException(
                "invalid range offset=" + rangeOffset +
                ", length=" + rangeLength +
                " (textLength=" + text.getTextLength() + ")" ); 
        }

        this.rangeOffset = rangeOffset;
        this.rangeLength = rangeLength;
    }

    public final boolean containsChar(int pos)
    {
        // The end is exclusive for ordinary positions. Position end itself counts only when the
        // range reaches the end of the text. For example, offset 5 and length 3 contain 5..7 on a
        // 10-char text, but also contain 8 on an 8-char text.
        int end = rangeOffset + rangeLength;

        return (pos >= rangeOffset && pos < end) ||
            (pos == end && end >= text.getTextLength());
    }

    public final void refresh()
    {
        // The old size is kept so that, after relayout(true), the parent can be told what size
        // this gadget had before.
        int oldWidth = this.width;
        int oldHeight = this.height;

        relayout(true);

        if (parent != null) {
            parent.paintRelayout(
                this, oldWidth, oldHeight, GadgetContainer.Side.NONE, -1);
        }
    }

    public final void layout(int availableWidth, int availableHeight,
                             boolean layoutChildren)
    {
        // The characters are fetched again on each layout, so the clamp below sees the current
        // text length.
        char[] chars = text.getTextChars();
        int textLen = chars.length;
        int offset = rangeOffset;
        int len = rangeLength;

        // If rangeOffset is already past the end of the text, len becomes zero or negative and the
        // empty-content size from Box is used.
        if (offset + len > textLen) {
            len = textLen - offset;
        }

        if (len <= 0) {
            Dimension d = Box.getEmptyContentSize(this, style);
            width = d.width;
            height = d.height;
            return;
        }

        // The height is the font height times the style's line height, rounded. With
        // fm.getHeight() 15 and lineHeight 1.2, this gives 18.0 + 0.5, which truncates to 18.
        FontMetrics fm = getFontMetrics(style.font);

        // Round to the nearest pixel.
        height = (int) (0.5 + (fm.getHeight() * style.lineHeight));

        // Compute the width, taking care of the trailing char.
        int end = offset + len - 1;

        // Only the slice's last character decides how the width is measured, and paintText
        // switches on the same character with matching rules.
        switch (chars[end]) {
        case '\t':
        case '\r':
        case ' ':
            // White space that ends the whole text keeps its width. Anywhere else it is dropped
            // from the measurement.
            if (end == textLen -1) {
                // Trailing white space at end of text is displayed.

                width = PaintUtil.charsWidth(fm, chars, offset, len);
            } else {
                // Trailing white space is not displayed.

                width = PaintUtil.charsWidth(fm, chars, offset, len-1);
                // A slice holding only one hidden white-space character measures zero characters,
                // so the width is forced to 1 to keep the gadget from collapsing.
                if (width == 0) {
                    width = 1;
                }
            }
            break;

        case '\n':
            // A trailing linebreak is not displayed.

            width = PaintUtil.charsWidth(fm, chars, offset, len-1);

            // The icon width added here is the space into which paintText draws the icon, at x =
            // width minus the icon width.
            if (end == textLen -1) {
                // (offset + len == textLen).
                // A linebreak is always displayed as an icon when
                // it occurs at end.

                width += Icon.getInfo(Icon.Id.LINE_BREAK).width;
            } else {
                // The same minimum of 1 applies when the slice is just a newline in the middle of
                // the text.
                if (width == 0) {
                    width = 1;
                }
            }
            break;

        default:
            width = PaintUtil.charsWidth(fm, chars, offset, len);
            break;
        }
    }

    public void paint(Graphics g)
    {
        // The background is filled only when a color is set and no background image is.
        if (style.backgroundColor != null && style.backgroundImage == null) {
            g.setColor(style.backgroundColor);
            g.fillRect(0, 0, width, height);
        }

        paintText(g);
    }

    public final void paintText(Graphics g)
    {
        char[] chars = text.getTextChars();
        int textLen = chars.length;
        int offset = rangeOffset;
        int len = rangeLength;

        if (offset + len > textLen) {
            len = textLen - offset;
        }

        // This is the same clamp as in layout, so painting and measuring agree on the slice.
        if (len <= 0) {
            Box.drawEmptyTextContent(g, style, width, height);

            return;
        }

        PaintUtil.configureTextRendering(g);

        FontMetrics fm = g.getFontMetrics(style.font);
        int ascent = fm.getAscent();
        // The baseline y, vMargin, places ascent plus descent roughly in the middle of the rounded
        // content height. With contentHeight 18, ascent 12 and descent 3, it is (18 + 12 - 3) / 2
        // = 13.
        int descent = fm.getDescent();
        // Round to the nearest pixel.
        int contentHeight = (int) (0.5 + (fm.getHeight() * style.lineHeight));
        // NOTE: not equal to "ascent + descent".
        int vMargin = (contentHeight + ascent - descent) / 2;

        // Color and font are set once here and are used both for the characters and for the
        // decoration lines drawn afterwards.
        g.setColor(style.color);
        g.setFont(style.font);

        int end = offset + len - 1;

        switch (chars[end]) {
        case '\t':
        case '\r':
        case ' ':
            // When the white space ends the whole text, len stays as it is and control falls
            // through to the drawChars in default. Otherwise len drops by one so the hidden
            // character is not drawn.
            if (end == textLen -1) {
                // FALLTHROUGH
                ;
            } else {
                // Trailing white space is not displayed.
                len--;
            }

        // This case is reached directly or by falling through from the white-space cases. For a
        // lone hidden space, len is 0 here.
        default:
            PaintUtil.drawChars(g, fm, chars, offset, len, 0, vMargin);
            break;

        case '\n':
            // A trailing linebreak is not displayed.
            --len;
            // Only the characters before the newline are drawn, and len stays decremented for the
            // decorations below.
            PaintUtil.drawChars(g, fm, chars, offset, len, 0, vMargin);

            if (end == textLen -1) {
                // (offset + len == textLen).
                // A linebreak is always displayed as an icon when
                // it occurs at end.

                Icon.Info ii = Icon.getInfo(Icon.Id.LINE_BREAK);
                // The icon is placed right-aligned in the extra width layout reserved and centred
                // vertically in the content height.
                g.drawImage(Icon.get(Icon.Id.LINE_BREAK, style.color, null),
                            width-ii.width, (contentHeight-ii.height)/2, null);
            }

            break;
        }

        // Underline, overline, line-through -------------------------------

        switch (style.textDecoration) {
        // Decorations span only the characters actually drawn, since they use len after trimming.
        // With vMargin 13 and descent 3, the underline sits at y = 15.
        case UNDERLINE: {
            int baseLine = vMargin + descent - 1;
            g.drawLine(
                0, baseLine, PaintUtil.charsWidth(fm,chars,offset,len) - 1, baseLine);
            break;
        }

        case OVERLINE: {
            // With vMargin 13 and ascent 12, the overline sits at y = 13 - 11 = 2.
            int baseLine = vMargin - (ascent - 1);
            g.drawLine(
                0, baseLine, PaintUtil.charsWidth(fm,chars,offset,len) - 1, baseLine);
            break;
        }

        case LINE_THROUGH: {
            // Java integer division truncates toward zero, so (3 - 12) / 2 is -4, and with vMargin
            // 13 the strike line is at y = 9.
            int baseLine = vMargin + (descent - ascent) / 2;
            g.drawLine(
                0, baseLine, PaintUtil.charsWidth(fm,chars,offset,len) - 1, baseLine);
            break;
        }
        }
    }

    public final int getFirstBaseLine()
    {
        FontMetrics fm = getFontMetrics(style.font);
        // Round to the nearest pixel.
        int contentHeight = (int) (0.5 + (fm.getHeight() * style.lineHeight));

        // This is the same formula as vMargin in paintText, so containers that align on this
        // baseline match where the text is painted.
        return (contentHeight + fm.getAscent() - fm.getDescent()) / 2;
    }

    public final int getLastBaseLine()
    {
        // A single line has only one baseline, so the first and last baselines are the same.
        return getFirstBaseLine();
    }
}
