/*
 * Paints the background of, and maps positions within, one slice of a text node's characters: the
 * inherited rangeOffset over rangeLength characters. gadgetToModel turns an x pixel position into
 * a character offset by binary search over measured widths. modelToGadget turns a character range
 * into at most one rectangle. Both measure with the style font's metrics and clip the slice to the
 * text length.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.gadget.PaintUtil;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.RectangleList;
import com.obdelio.xmledit.view.TextNodeViewText;

import java.awt.FontMetrics;
import java.awt.Graphics;

/** @exclude */
public abstract class TextNodeViewTextBase extends ParagraphText
    implements TextNodeViewText
{
    public TextNodeViewTextBase(Style style, com.obdelio.xml.doc.TextNode textNode)
    {
        super(style, textNode);
    }

    /**
     * Only the background colour is painted, and only when no background image is set; nothing
     * here draws the characters.
     */
    public void paint(Graphics g)
    {
        if (style.backgroundColor != null && style.backgroundImage == null) {
            g.setColor(style.backgroundColor);
            g.fillRect(0, 0, width, height);
        }
    }

    public int gadgetToModel(int x, int y)
    {
        char[] chars = text.getTextChars();
        final int lastPos = text.getTextLength();

        int pos = rangeOffset;
        int lastPos2 = pos + rangeLength;
        if (lastPos2 > lastPos) {
            lastPos2 = lastPos;
        }
                    
        if (pos >= lastPos) {
            pos = lastPos;
        } else {
            FontMetrics fm = getFontMetrics(style.font);

            /*
             * Binary search of the character containing x.
             */

            int length = lastPos2 - pos;
            // Each step measures the first half of the remaining run and, when x lies past it,
            // makes x relative to the second half. With 8-pixel characters, x = 20 over 4
            // characters ends at the third character with x = 4.
            while (length > 1) {
                int half = length / 2;
                int w = PaintUtil.charsWidth(fm, chars, pos, half);
                if (x < w) {
                    length = half;
                } else {
                    x -= w;
                    pos += half;
                    length -= half;
                }
            }

            // An x at or past the midpoint of the found character moves to the offset after it, so
            // the example gives offset 3 from the slice start; characters narrower than 2 pixels
            // never advance.
            int totalWidth = PaintUtil.charWidth(fm, chars[pos]);
            int half = totalWidth / 2;
            if (half > 0 && x >= half) {
                ++pos;
            }
        }

        return pos;
    }

    /**
     * Returns the number of rectangles appended, 0 or 1. Each starts at y 0 and is as tall as the
     * font height times style.lineHeight, rounded: 15 times 1.2 gives 18.
     */
    public int modelToGadget(
        int modelOffset, int modelLength, RectangleList rectangles)
    {
        char[] chars = text.getTextChars();
        final int lastPos = text.getTextLength();

        int pos = rangeOffset;
        int len = rangeLength;
        
        if (pos > lastPos) {
            return 0;
        }
        
        if (pos + len > lastPos) {
            len = lastPos - pos;
        }

        FontMetrics fm = getFontMetrics(style.font);
        int charHeight = (int) (0.5 + fm.getHeight() * style.lineHeight);

        /* Empty range: a zero-width rectangle at its start. */
        if (len == 0) {
            if (modelOffset == pos) {
                rectangles.appendRectangle(0, 0, 0, charHeight);
                return 1;
            }

            return 0;
        }

        // Clips the request to the slice: offset 3 with length 4 against a slice starting at 5
        // becomes offset 5, length 2, and a request ending before the slice gives nothing.
        if (modelOffset < pos) {
            modelLength -= pos - modelOffset;
            if (modelLength < 0) {
                return 0;
            }
            modelOffset = pos;
        }

        if (modelOffset + modelLength > pos + len) {
            modelLength = (pos + len) - modelOffset;
            if (modelLength < 0) {
                return 0;
            }
        }

        /*
         * Offset just after the end of the text.
         */
        if (modelOffset == pos + len) {
            // A caret just past the slice is reported only when the slice ends the whole text.
            if (modelOffset != lastPos) {
                return 0;
            }

            int x;

            // A final newline is shown as the line-break icon, so the caret goes after the icon
            // rather than after the newline's glyph.
            if (chars[pos + len - 1] == '\n') {
                int info =
                    PaintUtil.charsWidth(fm, chars, pos, len - 1) +
                    Icon.getInfo(Icon.Id.LINE_BREAK).width;

                x = info;
            } else {
                x = PaintUtil.charsWidth(fm, chars, pos, len);
            }

            rectangles.appendRectangle(x, 0, 0, charHeight);

            return 1;
        }

        // startX is the pixel offset of modelOffset in the slice; endX is really the width of the
        // range and is passed as the rectangle's width.
        int startX =
            PaintUtil.charsWidth(fm, chars, pos, modelOffset - pos);
        
        int endX = 0;
        
        // When the range reaches the slice end, its last character is measured separately.
        // Whitespace and a newline add nothing when the slice stops inside the text, and a newline
        // at the text end adds the icon width.
        if (modelOffset + modelLength == pos + len) {
            endX =
                PaintUtil.charsWidth(fm, chars, modelOffset, modelLength - 1);
            
            switch (chars[pos + len - 1]) {
            case ' ':
            case '\t':
            case '\r':
                if (pos + len == lastPos) {
                    /* Trailing whitespace counts only at the end of
                     * the text.
                     */
                    endX += PaintUtil.charWidth(fm, chars[pos + len - 1]);
                }
                break;
            case '\n':
                if (pos + len == lastPos) {
                    endX +=
                        Icon.getInfo(Icon.Id.LINE_BREAK).width;
                }
                break;
            default:
                endX +=
                    PaintUtil.charWidth(fm, chars[pos + len - 1]);
                break;
            }
        } else {
            endX =
                PaintUtil.charsWidth(fm, chars, modelOffset, modelLength);
        }
        
        rectangles.appendRectangle(startX, 0, endX, charHeight);

        return 1;
    }
}
