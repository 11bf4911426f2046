/*
 * Draws an XML tag label as a seven-sided outline with the text inside, sized to fit that text in
 * a fixed style's font. layout sets width and height from the font metrics, and paint places the
 * polygon points and text from those values, so layout must run before paint. isEndTag picks the
 * shape: end tags point left with the empty margin on the left, and start tags point right with
 * the margin on the right.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.PaintUtil;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.Styleable;
import com.obdelio.xmledit.styledgadget.TextLines;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * The only job of a Tag is to display an opening/closing tag.
 */
abstract class Tag extends Gadget implements Styleable, TextLines
{
    public final String text;
    public final Style style;

    //--

    protected Tag(String text, Style style)
    {
        this.text = text;
        this.style = style;
    }

    /**
     * Empty text also counts as an end tag, so it gets the left-pointing shape and, in TagVP, the
     * END_LABEL role.
     */
    public boolean isEndTag()
    {
        // "?" -> processing instructions.
        // "--" -> comments.
        return text.length() == 0 || text.charAt(0) == '/' || 
            "?".equals(text) || "--".equals(text);
    }

    //--

    // Styleable.

    public void setStyle(Style newStyle)
    {
        // Do absolutely nothing.
    }

    public Style getStyle()
    {
        return style;
    }

    // TextLines.

    public boolean hasDynamicVerticalMargins()
    {
        return false;
    }

    public int getMarginTop()
    {
        return 0;
    }

    public int getMarginBottom()
    {
        return 0;
    }

    /**
     * The available size and refresh flag are not read; the size depends only on the text and the
     * style's font.
     */
    public void layout(int availableWidth, int availableHeight, 
        boolean refresh)
    {
        // These metrics are for the same font that paint sets before drawing the text, so the
        // measured width matches the drawn text.
        FontMetrics fm = getFontMetrics(style.fontSpec.font);

        // Width is the left margin, both pads and two pixels for the outline; a four-character
        // label is HMARGIN 2 + HPAD1 2 + HPAD2 7 + 2 plus four glyph widths.
        width = HMARGIN + HPAD1 + HPAD2 + 2;
        if (text.length() == 0) {
            // For an empty tag, reserve the width of one character.
            width += fm.charWidth('\u00A0');
        } else {
            width += fm.stringWidth(text);
        }
        // The label is one line tall: ascent plus descent, with VPAD above and below.
        height = VPAD + fm.getAscent() + fm.getDescent() + VPAD;
    }

    public void paint(Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g;
        PaintUtil.configureTextRendering(g2);

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);

        boolean endTag = isEndTag();
        // width2 leaves out HMARGIN: end tags start their shape at HMARGIN, and start tags end
        // theirs HMARGIN short of width.
        int width2 = width - HMARGIN;

        int x0;
        int hPad;

        // End tag: the point sits at mid-height on the left, the right corners are cut by HPAD1,
        // and the text starts HPAD2 past the point.
        if (endTag) {
            x0 = HMARGIN;
            hPad = HPAD2;

            shapeX[0] = x0;
            shapeY[0] = height / 2;

            shapeX[1] = x0 + hPad;
            shapeY[1] = 0;

            shapeX[2] = x0 + width2 - 1 - HPAD1;
            shapeY[2] = 0;

            shapeX[3] = x0 + width2 - 1;
            shapeY[3] = HPAD1;

            shapeX[4] = shapeX[3];
            shapeY[4] = height - 1 - HPAD1;

            shapeX[5] = shapeX[2];
            shapeY[5] = height - 1;

            shapeX[6] = shapeX[1];
            shapeY[6] = shapeY[5];
        } else {
            // Start tag: the mirror image, with cut corners on the left, the point on the right
            // and the text starting HPAD1 in.
            x0 = 0;
            hPad = HPAD1;

            shapeX[0] = x0 + HPAD1;
            shapeY[0] = 0;

            shapeX[1] = x0 + width2 - 1 - HPAD2;
            shapeY[1] = 0;

            shapeX[2] = x0 + width2 - 1;
            shapeY[2] = height / 2;

            shapeX[3] = shapeX[1];
            shapeY[3] = height - 1;

            shapeX[4] = shapeX[0];
            shapeY[4] = shapeY[3];

            shapeX[5] = x0;
            shapeY[5] = height - 1 - HPAD1;

            shapeX[6] = x0;
            shapeY[6] = HPAD1;
        }

        Color shapeColor = AWTUtil.changeBrightness(style.color, 0.15f);

        // Fill with a gray level computed from the inverted luminance of
        // shapeColor.

        int Y = 
            (int) Math.rint(0.21 * (255-shapeColor.getRed()) + 
                            0.71 * (255-shapeColor.getGreen()) + 
                            0.07 * (255-shapeColor.getBlue()));

        // The weights sum to 0.99, so Y stays within 0..252; a black shapeColor gives rint(252.45)
        // = 252, a nearly white fill.
        Color gray = new Color(Y, Y, Y);
        g2.setColor(gray);
        g2.fillPolygon(shapeX, shapeY, 7);

        g2.setColor(shapeColor);
        g2.drawPolygon(shapeX, shapeY, 7);

        g2.setColor(shapeColor);
        g2.setFont(style.fontSpec.font);
        // g and g2 are one object, so these metrics use the font just set, and the baseline equals
        // getFirstBaseLine.
        g.drawString(text, x0+hPad, VPAD+g.getFontMetrics().getAscent());
    }    

    public int getFirstBaseLine()
    {
        return VPAD + getFontMetrics(style.fontSpec.font).getAscent();
    }

    public int getLastBaseLine()
    {
        return getFirstBaseLine();
    }

    //--

    private static final int HMARGIN = 2;
    private static final int HPAD1 = 2;
    private static final int HPAD2 = 7;
    private static final int VPAD = 2;

    // Outline of the tag label (7 points).
    private static final int[] shapeX = new int[7];
    /**
     * Both arrays are static and shared by every Tag; paint refills all seven points before
     * filling and drawing.
     */
    private static final int[] shapeY = new int[7];
}
