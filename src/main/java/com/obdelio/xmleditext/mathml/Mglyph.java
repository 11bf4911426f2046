/*
 * Shows one character, whose code comes from the element's INDEX attribute, in the style's font
 * and color, with the ALT attribute as its tooltip. layout measures the character and stores the
 * baseline and axis that paint and the line queries return, so layout must run before paint or
 * those queries.
 */
package com.obdelio.xmleditext.mathml;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.PaintUtil;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledViewFactory;

import java.awt.FontMetrics;
import java.awt.Graphics;

class Mglyph extends MathGadget
{
    /**
     * One-element array so it can be handed directly to PaintUtil.drawChars.
     */
    private char[] chars;
    private int baseLine;
    private int axis;

    // ---------------------------------------------------------------------
    // Instance vars
    // ---------------------------------------------------------------------

    private String alt;

    // ---------------------------------------------------------------------
    // Public methods
    // ---------------------------------------------------------------------

    public Mglyph(Style style, StyledElementView view, StyledViewFactory factory)
    {
        super(style, view);

        Element element = view.getElement();

        // The bounds 0 and 65535 passed to getIntAttribute are the range of char, which the cast
        // below needs.
        int c = element.getIntAttribute(INDEX, 0, 65535, 0x003F);
        chars = new char[1];
        chars[0] = (char) c;

        alt = element.getTokenAttribute(ALT, "");

        // An empty ALT becomes null, so getToolTip returns null rather than an empty string.
        if (alt.length() == 0)
        {
            alt = null;
        }
    }

    // ---------------------------------------------------------------------
    // Gadget
    // ---------------------------------------------------------------------

    public String getToolTip(int x, int y)
    {
        return alt;
    }

    // ---------------------------------------------------------------------
    // Laying out
    // ---------------------------------------------------------------------

    public void layout(int width, int height, boolean adjust)
    {
        // The width and height arguments are ignored: the size is the character's advance and the
        // font's ascent plus descent.
        final FontMetrics fm = getFontMetrics(style.fontSpec.font);

        this.width = fm.charWidth(chars[0]);
        baseLine = fm.getAscent();
        this.height = baseLine + fm.getDescent();
        // The axis is measured from the top, the axis offset above the baseline.
        axis = baseLine - MathUtil.getAxisOffset(style.fontSpec.font, this);

        // FontMetrics does NOT specify which charXXX methods always return a 
        // strictly positive value. Since the character could be a 
        // control character (e.g., 0000, 000D, etc.) ensure that width is
        // really strictly positive.

        if (this.width <= 0)
        {
            this.width = 1;
        }

        if (this.height <= 0)
        {
            this.height = 1;
        }
    }

    // ---------------------------------------------------------------------
    // Painting
    // ---------------------------------------------------------------------

    public void paint(Graphics graphics)
    {
        // Drawing at y = baseLine puts the character's ascent at the top of the gadget.
        PaintUtil.configureTextRendering(graphics);
 
        graphics.setColor(style.color);

        graphics.setFont(style.fontSpec.font);

        FontMetrics fm = graphics.getFontMetrics();

        PaintUtil.drawChars(
            graphics, fm, chars, 0, 1, 
            0, baseLine);
    }

    // ---------------------------------------------------------------------
    // TextLines
    // ---------------------------------------------------------------------

    public int getFirstBaseLine()
    {
        // Assume single-line text.
        return baseLine;
    }

    public int getLastBaseLine()
    {
        // Assume single-line text.
        return baseLine;
    }

    // ---------------------------------------------------------------------
    // MathTextLines
    // ---------------------------------------------------------------------

    public int getAxis()
    {
        // Assume single-line text.
        return axis;
    }
}
