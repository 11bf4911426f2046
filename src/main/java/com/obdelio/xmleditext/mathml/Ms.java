/*
 * A string-literal token view that surrounds its content with left and right quotes, taken from
 * the LQUOTE and RQUOTE attributes with a double quote as default. layoutContent widens the token
 * by both quote widths, moves the content right past the left quote, and moves it down when the
 * font needs more room above the baseline. paintContent draws both quotes on that baseline.
 */
package com.obdelio.xmleditext.mathml;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.PaintUtil;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;

import java.awt.FontMetrics;
import java.awt.Graphics;

class Ms
    extends TokenView
{
    private String lquote;
    private String rquote;

    public Ms(Element elem,
              Style style,
              StyledViewFactory factory)
    {
        super(elem, style, factory);

        lquote = MathUtil.lookupAttribute(elem, LQUOTE);
        if (lquote == null)
            lquote = "\"";

        rquote = MathUtil.lookupAttribute(elem, RQUOTE);
        if (rquote == null)
            rquote = "\"";
    }

    protected void layoutContent()
    {
        super.layoutContent();

        FontMetrics fm = getFontMetrics(style.fontSpec.font);
        int ascent = fm.getAscent();
        int descent = fm.getDescent();

        char[] c = lquote.toCharArray();
        int w1 = PaintUtil.charsWidth(fm, c, 0, c.length);

        c = rquote.toCharArray();
        int w2 = PaintUtil.charsWidth(fm, c, 0, c.length);

        width += w1 + w2;
        height = Math.max(ascent + descent, height);

        // Without a baseline from the content, the bottom edge serves as baseline.
        if (baseLine < 0)
            baseLine = height;

        // Move the content down when the quotes need more room above
        // the baseline.

        int shift = 0;
        // For example, font ascent 12 and content baseline 9 move everything down by 3, giving
        // baseline 12.
        if (ascent > baseLine)
            shift = ascent - baseLine;

        baseLine += shift;
        if (axis >= 0)
            axis += shift;

        for (int i = 0; i < children.length; ++i) {
            Gadget child = children[i];

            child.x += w1;
            child.y += shift;
        }
    }

    protected void paintContent(Graphics g)
    {
        g.setFont(style.fontSpec.font);
        g.setColor(style.color);

        g.drawString(lquote, 0, baseLine);

        // Needs at least one child: the right quote starts at the last child's right edge.
        Gadget lastChild = children[children.length - 1];
        g.drawString(rquote, (lastChild.x + lastChild.width), baseLine);

        paintChildren(g);
    }
}
