/*
 * A sub- and superscript view that adds the subscript and superscript shift attributes on top of
 * MsubsupBase. The public constructor enables both scripts; the protected one lets a caller choose
 * either. Only an enabled script reads its shift. getShift turns an attribute into pixels and
 * keeps the default when the attribute is absent or its number cannot be parsed.
 */
package com.obdelio.xmleditext.mathml;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.StyledViewFactoryUtil;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.FontMetrics;

class Msubsup
    extends MsubsupBase
{
    public Msubsup(Element elem,
                   Style style,
                   EmbellishedOp parent,
                   StyledViewFactory factory)
    {
        this(true, true, elem, style, parent, factory);
    }

    protected Msubsup(boolean subscript, boolean superscript,
                      Element elem,
                      Style style,
                      EmbellishedOp parent,
                      StyledViewFactory factory)
    {
        super(subscript, superscript, elem, style, parent);

        // With the public constructor both shifts are read; a disabled script leaves its shift as
        // MsubsupBase set it.
        if (subscript) {
            subscriptshift = getShift(elem, SUBSCRIPTSHIFT,
                                      getFontMetrics(style.fontSpec.font),
                                      factory.getScreenResolution(), 0);
        }

        if (superscript) {
            superscriptshift = getShift(elem, SUPERSCRIPTSHIFT,
                                        getFontMetrics(style.fontSpec.font),
                                        factory.getScreenResolution(), 0);
        }
    }

    static final int getShift(Element elem,
                              Name name,
                              FontMetrics fm, double res,
                              int defVal)
    {
        int val = defVal;
        String s = MathUtil.lookupAttribute(elem, name);

        if (s != null) {
            try {
                // A NumberFormatException from parsing is swallowed, leaving defVal.
                val = parseLength(s.trim(), fm, res);
            } catch (NumberFormatException unused) {
            }
        }

        return val;
    }

    /**
     * Returns zero for non-positive lengths, a percentage as its rounded value negated, and any
     * other unit as non-negative pixels. A negative result therefore always means a percentage: 50
     * percent gives -50, and 0.4 percent rounds to 0 and gives 0.
     */
    private static final int parseLength(String str,
                                         FontMetrics fm, double res)
        throws NumberFormatException
    {
        int value;
        Length length = Length.parse(str);

        if (length.value <= 0.0) {
            value = 0;
        } else {
            if (length.unit == StyleValue.Type.PERCENTAGE) {
                value = (int) Math.rint(length.value);
                if (value <= 0)
                    value = 0;
                else
                    value = -value;
            } else {
                value = StyledViewFactoryUtil.lengthToPixels(length.unit,
                                                             length.value,
                                                             fm);
                if (value <= 0)
                    value = 0;
            }
        }

        return value;
    }
}
