/*
 * A row view for mrow that can also act as a stretchy operator. It takes its stretch and
 * movable-limits flags from the enclosing embellished operator. When asked to stretch, it passes
 * the request on to the first child whose flags match, then lays out the row around that child.
 */
package com.obdelio.xmleditext.mathml;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.Styled;
import com.obdelio.xmledit.styledview.StyledViewFactory;

class Mrow
    extends MathElementView
    implements StretchyOp
{
    /**
     * Bits copied from the parent embellished operator. They stay zero without a parent, so every
     * flag query below then returns false.
     */
    private short flags;

    public Mrow(Element elem,
                Style style,
                EmbellishedOp parent,
                StyledViewFactory factory)
    {
        super(elem, style);

        if (parent != null)
            flags = parent.getFlags();
    }

    public boolean hasMovablelimits()
    {
        return ((flags & MOVABLELIMITS_FLAG) != 0);
    }

    public boolean isStretchX()
    {
        return ((flags & STRETCH_X_FLAG) != 0);
    }

    public boolean isStretchY()
    {
        return ((flags & STRETCH_Y_FLAG) != 0);
    }

    public void stretchOp(int width, int ascent, int descent)
    {
        boolean stretchX = isStretchX();
        boolean stretchY = isStretchY();

        // Nothing to stretch, so this is an ordinary layout with the minimal 1×1 hint.
        if (! (stretchX || stretchY)) {
            layout(1, 1, true);
            return;
         }

        StretchyOp stretchableChild = null;

        for (int i = 0; i < children.length; ++i) {
            Gadget child = children[i];
            if (! (child instanceof StretchyOp))
                continue;

            StretchyOp p = (StretchyOp) child;
            // Only a child matching both flags exactly qualifies, and the search stops at the
            // first one.
            if (p.isStretchX() == stretchX &&
                p.isStretchY() == stretchY) {
                stretchableChild = p;
                break;
            }
        }

        if (stretchableChild == null) {
            layout(1, 1, true);
            return;
        }

        int axis = MathUtil.getAxisOffset(style.fontSpec.font, this);
        // -1 marks a dimension that is left unconstrained, the same convention MrowVP uses when it
        // stretches children.
        int width2;
        int ascent2, descent2;

        if (stretchX) {
            if (width > 0) {
                // Room for the stretchy child is the target width minus the other children's
                // current widths and every child's positive margins. For example, width 100 with
                // one other child 20 wide (margins 2 and 3) and a stretchy child with margins 1
                // and 1 gives 100 - 27 = 73.
                int wl = 0;
                for (int i = 0; i < children.length; ++i) {
                    Gadget child = children[i];
                    Style s = ((Styled) child).getStyle();

                    if (s.marginLeft > 0)
                        wl += s.marginLeft;
                    if (child != stretchableChild)
                        wl += child.width;
                    if (s.marginRight > 0)
                        wl += s.marginRight;
                }
                width2 = width - wl;
            } else
                width2 = -1;
        } else
            width2 = -1;

        if (stretchY) {
            // A vertical extent from the caller wins; otherwise it is derived from the children
            // around the axis offset.
            if (ascent + descent > 0) {
                ascent2 = ascent;
                descent2 = descent;
            } else {
                int d[] = computeStretchY(axis);
                ascent2 = d[0];
                descent2 = d[1];
            }
        } else {
            ascent2 = -1;
            descent2 = -1;
        }

        stretchableChild.stretchOp(width2, ascent2, descent2);
        // Positions all children again now that the stretched child has its new size.
        doLayoutContent(axis);
    }
}
