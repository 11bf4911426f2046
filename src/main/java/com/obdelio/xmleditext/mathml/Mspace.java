/*
 * A blank box of fixed size for a math space element. It is measured once in the constructor from
 * its WIDTH, HEIGHT and DEPTH attributes and is never laid out again. Width also accepts seven
 * named math spaces, while height and depth accept only lengths. Each value is converted to pixels
 * with the font metrics and stays zero when absent or when parsing yields no length. The baseline
 * sits at the height value, and painting draws an outline with a line along the baseline.
 */
package com.obdelio.xmleditext.mathml;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.StyledViewFactoryUtil;

import java.awt.FontMetrics;
import java.awt.Graphics;

class Mspace
    extends MathGadget
{
    /**
     * Pixels above and below the baseline. The box height is their sum before clamping.
     */
    private int ascent;
    private int descent;

    public Mspace(Style style,
                  StyledElementView view,
                  StyledViewFactory factory)
    {
        super(style, view);

        Element elem = view.getElement();
        FontMetrics fm = getFontMetrics(style.fontSpec.font);
        double res = factory.getScreenResolution();

        width = getHSize(elem, WIDTH, fm, res, 0);

        ascent = getVSize(elem, HEIGHT, fm, res, 0);
        descent = getVSize(elem, DEPTH, fm, res, 0);
        height = ascent + descent;

        // Never smaller than one pixel.
        if (width <= 0)
            width = 1;
        if (height <= 0)
            height = 1;
    }

    /**
     * Named spaces match exactly after trimming, so other spellings or cases go to the length
     * parser. A null result keeps defVal.
     */
    private static final int getHSize(Element elem,
                                      Name name,
                                      FontMetrics fm, double res,
                                      int defVal)
    {
        int val = defVal;
        String s = MathUtil.lookupAttribute(elem, name);

        if (s != null) {
            s = s.trim();
            Length value = null;

            // Named math spaces.

            if ("veryverythinmathspace".equals(s))
                value = MathUtil.namedSpaceToLength((byte) 1, elem);
            else if ("verythinmathspace".equals(s))
                value = MathUtil.namedSpaceToLength((byte) 2, elem);
            else if ("thinmathspace".equals(s))
                value = MathUtil.namedSpaceToLength((byte) 3, elem);
            else if ("mediummathspace".equals(s))
                value = MathUtil.namedSpaceToLength((byte) 4, elem);
            else if ("thickmathspace".equals(s))
                value = MathUtil.namedSpaceToLength((byte) 5, elem);
            else if ("verythickmathspace".equals(s))
                value = MathUtil.namedSpaceToLength((byte) 6, elem);
            else if ("veryverythickmathspace".equals(s))
                value = MathUtil.namedSpaceToLength((byte) 7, elem);
            else
                value = MathUtil.parseLength(s, 1e-06, Double.NaN, null);

            if (value != null)
                val = StyledViewFactoryUtil.lengthToPixels(value.unit, value.value, fm);
        }

        return val;
    }

    /**
     * Same as getHSize, but without named spaces.
     */
    private static final int getVSize(Element elem,
                                      Name name,
                                      FontMetrics fm, double res,
                                      int defVal)
    {
        int val = defVal;
        String s = MathUtil.lookupAttribute(elem, name);

        if (s != null) {
            Length value = MathUtil.parseLength(s.trim(),
                                                1e-06, Double.NaN, null);
            if (value != null)
                val = StyledViewFactoryUtil.lengthToPixels(value.unit, value.value, fm);
        }

        return val;
    }

    //----------------------------------------------------------------------
    // Layout
    //----------------------------------------------------------------------

    public void layout(int w, int h, boolean unused) // never relayout children
    {
        // Ignore w and h. Size was computed in the constructor.
    }

    //----------------------------------------------------------------------
    // Paint
    //----------------------------------------------------------------------

    public void paint(Graphics g)
    {
        // Draws the outline, plus a line on the last pixel row of the ascent, just above the
        // baseline.
        g.setColor(style.color);
        g.drawRect(0, 0, width-1, height-1);
        g.drawLine(0, ascent-1, width-1, ascent-1);
    }

    //----------------------------------------------------------------------
    // Basics
    //----------------------------------------------------------------------

    public int getFirstBaseLine()
    {
        return ascent;
    }

    public int getLastBaseLine()
    {
        return ascent;
    }

    public int getAxis()
    {
        // -1 is the value MrowVP uses for an axis not yet set, and MrowVP.getChildAscent ignores
        // any axis outside 0..height.
        return -1;
    }
}
