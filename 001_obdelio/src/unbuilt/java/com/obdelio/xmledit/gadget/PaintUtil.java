package com.obdelio.xmledit.gadget;

import com.obdelio.guiutil.AWTUtil;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.print.PrinterGraphics;

import javax.swing.JLabel;

/**
 * AWT/Swing-related utilities associated with font rendering.
 * <p>
 * The methods of this class handle tabs, unbreakable spaces and
 * invisible characters in a graphics context specific manner.
 * The method which relies on a target component (actually calls
 * its {@code getFontMetrics()} method) doesn't need one when
 * printing: it's enough for you to call {@code setPrintGraphics()}
 * beforehand.
 *
 * @xmledit.related #setPrintGraphics
 * @xmledit.related #getPrintGraphics
 */
public final class PaintUtil
{
    private PaintUtil()
    {
    }

    /**
     * Sets the graphics context used when printing.
     *
     * @param g the graphics context used when printing;
     * <code>null</code> when not printing
     */
    static public void setPrintGraphics(Graphics g)
    {
        printGraphics = g;
    }

    /**
     * Gets the graphics context used when printing.
     *
     * @return the graphics context used when printing;
     * <code>null</code> when not printing
     *
     * @see #setPrintGraphics
     */
    static public Graphics getPrintGraphics()
    {
        return printGraphics;
    }

    /**
     * Gets font metrics of the specified font.
     * <p>
     * The method which relies on a target component (actually calls
     * its {@code getFontMetrics()} method) doesn't need one when
     * printing: it's enough for you to call {@code setPrintGraphics()}
     * beforehand.
     *
     * @param font the specified font
     * @param comp the target component; unused if we're printing.
     * @return the font metrics of the specified font
     *
     * @see #setPrintGraphics
     */
    static public FontMetrics getFontMetrics(Font font, Component comp)
    {
        // When printGraphics is set, metrics always come from it and comp is ignored, so text
        // measured for printing matches the printer context.
        if (printGraphics == null) {
            // Not printing.
            if (comp == null) {
                if (anyComponent == null) {
                    // A single shared JLabel is created lazily and serves callers that pass no
                    // component.
                    anyComponent = new JLabel();
                }
                comp = anyComponent;
            }

            return comp.getFontMetrics(font);
        } else {
            // Printing.
            return printGraphics.getFontMetrics(font);
        }
    }

    /**
     * Configures the specified graphics context to render text using
     * anti-aliasing.
     *
     * @param g the specified graphics context to configure
     */
    static public final void configureTextRendering(Graphics g)
    {
        // Graphics used for printing are left untouched.
        if (!(g instanceof PrinterGraphics)) {
            // Anti-aliasing is applied to screen and image contexts only; printer contexts are
            // left as they are.
            AWTUtil.setTextAntialiasing(g);
        }
    }

    /**
     * Gets the width of the specified char as rendered using the specified
     * font metrics.
     * <p>
     * This method handles tabs, unbreakable spaces and invisible characters
     * in an AWT/Swing/print-specific manner.
     *
     * @param fm the font metrics to use
     * @param c the char to measure
     * @return the width of the char
     */
    static public final int charWidth(FontMetrics fm, char c)
    {
        switch (c) {
        case '\t':
        case '\r': // invalid
            // Tabs and carriage returns advance by the width of 'x'; drawChars outlines that same
            // box on screen, so measured and drawn widths stay equal.
            return fm.charWidth('x');

        case '\u00A0': // Unbreakable space.
            if (glyphSize == 0) {
                // The glyph size is computed lazily once, the first time a nonbreaking space or
                // invisible operator is met, and zero means not yet computed; every branch that
                // reads the three glyph fields repeats this check so that none of them can run
                // before it.
                glyphSize = AWTUtil.px(2);
                halfGlyphSize = glyphSize/2;
                minCharWidth = glyphSize+1;
            }

            // The nonbreaking space is never narrower than minCharWidth, so the marker square
            // drawn by drawChars always fits inside its advance, even with fonts whose space is
            // very narrow.
            return Math.max(minCharWidth, fm.charWidth(' '));

        case '\u2061':
        case '\u2062':
        case '\u2063':
            if (glyphSize == 0) {
                glyphSize = AWTUtil.px(2);
                halfGlyphSize = glyphSize/2;
                minCharWidth = glyphSize+1;
            }

            // Invisible operators take the width of '.', clamped to minCharWidth, so each one
            // stays visible and clickable even though the font renders it with no width.
            return Math.max(minCharWidth, fm.charWidth('.'));

        default: {
            // Normal char: no change.
            return fm.charWidth(c);
        }
        } // switch
    }

    /**
     * Gets the width of the specified chars subarray as rendered using
     * the specified font metrics.
     * <p>
     * This method handles tabs, unbreakable spaces and invisible characters
     * in an AWT/Swing/print-specific manner.
     *
     * @param fm the font metrics to use
     * @param data the chars array to use
     * @param off the offset in the chars array where the subarray starts
     * @param len the number of chars in the subarray
     * @return the width of the subarray
     */
    static public final int charsWidth(
        FontMetrics fm, char[] data, int off, int len)
    {
        // Runs of ordinary chars are measured with a single charsWidth call, and only the special
        // chars are measured one at a time. This total must match the advance computed by
        // drawChars for the same chars, or carets and hit testing drift.
        int     width      = 0;
        // A value of -1 means not measured yet; each special width is fetched from the font
        // metrics at most once per call.
        int     xWidth     = -1;
        int     nbspWidth  = -1;
        int     dotWidth   = -1;
        int     subBegin   = off;
        int     subLength  = 0;
        int     end;

        end = off+len;

        for (int i = off; i < end; ++i) {
            boolean special;

            switch (data[i]) {
            case '\t':
            case '\r': // invalid
            case '\u00A0': // Unbreakable space.
            case '\u2061': // Function application.
            case '\u2062': // Invisible times.
            case '\u2063': // Invisible separator.
                special = true;
                break;
            default:
                special = false;
                break;
            }

            if (special) {
                if (subLength > 0) {
                    // Flush the pending run of ordinary chars before adding the width of the
                    // special char, so the widths add up in text order.
                    width += fm.charsWidth(data, subBegin, subLength);
                }

                switch (data[i]) {
                case '\t':
                case '\r':
                    if (xWidth < 0) {
                        xWidth = fm.charWidth('x');
                    }
                    width += xWidth;
                    break;

                case '\u00A0': // Unbreakable space.
                    if (glyphSize == 0) {
                        glyphSize = AWTUtil.px(2);
                        halfGlyphSize = glyphSize/2;
                        minCharWidth = glyphSize+1;
                    }

                    if (nbspWidth < 0) {
                        nbspWidth = Math.max(minCharWidth, fm.charWidth(' '));
                    }
                    width += nbspWidth;
                    break;

                case '\u2061': // Function application.
                case '\u2062': // Invisible times.
                case '\u2063': // Invisible separator.
                    if (glyphSize == 0) {
                        glyphSize = AWTUtil.px(2);
                        halfGlyphSize = glyphSize/2;
                        minCharWidth = glyphSize+1;
                    }

                    if (dotWidth < 0) {
                        dotWidth = Math.max(minCharWidth, fm.charWidth('.'));
                    }
                    width += dotWidth;
                    break;
                } // switch

                // The next run starts just after the special char. If len is zero the loop does
                // not run and the result is 0.
                subBegin  = i+1;
                subLength = 0;
            } else {
                ++subLength;
            }
        } // for

        // Measure the trailing run that no special char flushed.
        if (subLength > 0) {
            width += fm.charsWidth(data, subBegin, subLength);
        }

        return width;
    }

    /**
     * Draws the specified chars subarray as rendered using the specified
     * font metrics.
     * <p>
     * This method handles tabs, unbreakable spaces and invisible characters
     * in an AWT/Swing/print-specific manner.
     *
     * @param g the graphics context to use
     * @param fm the font metrics to use
     * @param data the chars array to use
     * @param off the offset in the chars array where the subarray starts
     * @param len the number of chars in the subarray
     * @param startX x coordinate of the beginning of the subarray
     * @param startY y coordinate of the baseline of the subarray
     */
    static public final void drawChars(
        Graphics g, FontMetrics fm, char[] data, int off, int len,
        int startX, int startY)
    {
        int     x          = startX;
        int     xWidth     = -1;
        int     nbspWidth  = -1;
        int     dotWidth   = -1;
        // A value of -1 means the ascent, descent and printing flag have not been read yet; they
        // are read lazily on the first special char.
        int     cursorY    = -1;
        int     clientY    = -1;
        int     subBegin   = off;
        int     subLength  = 0;
        boolean printing   = false;
        int     end;

        end = off+len;

        for (int i = off; i < end; ++i) {
            boolean special;

            switch (data[i]) {
            case '\t':
            case '\r': // invalid
            case '\u00A0': // Unbreakable space.
            case '\u2061': // Function application.
            case '\u2062': // Invisible times.
            case '\u2063': // Invisible separator.
                special = true;
                break;
            default:
                special = false;
                break;
            }

            if (special) {
                if (subLength > 0) {
                    // Draw the pending ordinary run, then advance x by its measured width so the
                    // next special char is placed right after it.
                    g.drawChars(data, subBegin, subLength, x, startY);
                    x += fm.charsWidth(data, subBegin, subLength);
                }

                // cursorY is the ascent, clientY the descent.
                if (cursorY < 0) {
                    cursorY = fm.getAscent();
                    clientY = fm.getDescent();
                    // The printing flag is sampled once per call, so a setPrintGraphics call made
                    // during drawing does not affect this string.
                    printing = (printGraphics != null);
                }

                switch (data[i]) {
                case '\t':
                case '\r': // invalid
                    if (xWidth < 0) {
                        xWidth = fm.charWidth('x');
                    }

                    // Markers are drawn only on screen; when printing, special chars still advance
                    // x but leave blank space.
                    if (!printing) {
                        // The box spans from ascent to descent; the width and height are reduced
                        // by one because drawRect outlines one pixel wider and taller than its
                        // arguments.
                        g.drawRect(
                            x, startY-cursorY, xWidth-1, cursorY+clientY-1);
                    }

                    x += xWidth;
                    break;

                case '\u00A0': // Unbreakable space.
                    if (glyphSize == 0) {
                        glyphSize = AWTUtil.px(2);
                        halfGlyphSize = glyphSize/2;
                        minCharWidth = glyphSize+1;
                    }

                    if (nbspWidth < 0) {
                        nbspWidth = Math.max(minCharWidth, fm.charWidth(' '));
                    }

                    if (!printing) {
                        int h = x + nbspWidth/2;
                        // v is the vertical middle between the top of the ascent and the bottom of
                        // the descent. For example, with an ascent of 10 and a descent of 4, v =
                        // startY - 3.
                        int v = startY + (clientY-cursorY)/2;
                        g.fillRect(
                            h-halfGlyphSize, v-halfGlyphSize,
                            glyphSize, glyphSize);
                    }
                    x += nbspWidth;
                    break;

                case '\u2061': // Function application.
                    if (glyphSize == 0) {
                        glyphSize = AWTUtil.px(2);
                        halfGlyphSize = glyphSize/2;
                        minCharWidth = glyphSize+1;
                    }

                    if (dotWidth < 0) {
                        dotWidth = Math.max(minCharWidth, fm.charWidth('.'));
                    }

                    if (!printing) {
                        int h = x + dotWidth/2;
                        int v = startY + (clientY-cursorY)/2;
                        // The three lines form an open bracket shape, glyphSize wide and tall,
                        // centered in the dot width.
                        g.drawLine(
                            h-halfGlyphSize, v,
                            h-halfGlyphSize, v+glyphSize);
                        g.drawLine(
                            h-halfGlyphSize, v+glyphSize,
                            h+halfGlyphSize, v+glyphSize);
                        g.drawLine(
                            h+halfGlyphSize, v,
                            h+halfGlyphSize, v+glyphSize);
                    }
                    x += dotWidth;
                    break;

                case '\u2062': // Invisible times.
                    if (glyphSize == 0) {
                        glyphSize = AWTUtil.px(2);
                        halfGlyphSize = glyphSize/2;
                        minCharWidth = glyphSize+1;
                    }

                    if (dotWidth < 0) {
                        dotWidth = Math.max(minCharWidth, fm.charWidth('.'));
                    }

                    if (!printing) {
                        int h = x + dotWidth/2;
                        int v = startY + (clientY-cursorY)/2;
                        // The two diagonals form an X centered on (h, v).
                        g.drawLine(
                            h-halfGlyphSize, v-halfGlyphSize,
                            h+halfGlyphSize, v+halfGlyphSize);
                        g.drawLine(
                            h+halfGlyphSize, v-halfGlyphSize,
                            h-halfGlyphSize, v+halfGlyphSize);
                    }
                    x += dotWidth;
                    break;

                case '\u2063': // Invisible separator.
                    if (glyphSize == 0) {
                        glyphSize = AWTUtil.px(2);
                        halfGlyphSize = glyphSize/2;
                        minCharWidth = glyphSize+1;
                    }

                    if (dotWidth < 0) {
                        dotWidth = Math.max(minCharWidth, fm.charWidth('.'));
                    }

                    if (!printing) {
                        int h = x + dotWidth/2;
                        int v = startY + (clientY-cursorY)/2;
                        g.drawLine(
                            h, v, h, v-halfGlyphSize);
                        g.drawLine(
                            h, v, h-halfGlyphSize,v+halfGlyphSize);
                    }
                    x += dotWidth;
                    break;
                } // switch

                subBegin  = i+1;
                subLength = 0;
            } else {
                ++subLength;
            }
        } // for

        if (subLength > 0) {
            // Draw the trailing ordinary run; no width update is needed after the last draw.
            g.drawChars(data, subBegin, subLength, x, startY);
        }
    }

    /**
     * This static is shared by all callers: the print context set through setPrintGraphics changes
     * measuring and drawing everywhere until it is reset to null.
     */
    private static Graphics printGraphics = null;
    private static Component anyComponent = null;

    private static int glyphSize;
    private static int halfGlyphSize;
    private static int minCharWidth;
}
