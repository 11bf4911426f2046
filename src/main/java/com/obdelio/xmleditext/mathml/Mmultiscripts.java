/*
 * Lays out a base followed by pairs of subscript and superscript columns, plus an optional
 * prescripts marker child after which further pairs are drawn before the base. layoutContent first
 * makes a left-to-right pass that places columns and records the tallest subscript and
 * superscript. It then picks one y for all subscripts and one for all superscripts, growing the
 * box or shifting everything down when a script sticks out. If the marker is present, it finally
 * moves the prescript columns to the left edge. The shift attributes can push scripts further from
 * the base, and stretching is forwarded to the base when it stretches the same way.
 */
package com.obdelio.xmleditext.mathml;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.Styled;
import com.obdelio.xmledit.styledgadget.TextLines;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;

class Mmultiscripts extends MathElementView implements StretchyOp
{
    // ---------------------------------------------------------------------
    // Instance vars
    // ---------------------------------------------------------------------

    private short flags;

    /**
     * Script shifts from the attributes, 0 when absent; layoutContent reads a positive value as
     * pixels and a negative one as a percentage of the current distance.
     */
    private int subscriptshift;
    private int superscriptshift;

    // ---------------------------------------------------------------------
    // Public methods
    // ---------------------------------------------------------------------

    public Mmultiscripts(Element element, Style style, 
        EmbellishedOp op, StyledViewFactory viewFactory)
    {
        super(element, style);

        if (op != null)
        {
            flags = op.getFlags();
        }

        subscriptshift = Msubsup.getShift(
            element, SUBSCRIPTSHIFT,
            getFontMetrics(style.fontSpec.font), 
            viewFactory.getScreenResolution(), 0);

        superscriptshift = Msubsup.getShift(
            element, SUPERSCRIPTSHIFT,
            getFontMetrics(style.fontSpec.font), 
            viewFactory.getScreenResolution(), 0);
    }

    protected void layoutContent()
    {
        // There's at least 1 child.
        // There's at least 0 script pair.
        // There's at least 0 prescript pair.
    
        Gadget base = children[0];
        base.x = 0;
        base.y = 0;
        
        height = base.height;
        width = base.width;
        axis = -1;
        baseLine = -1;

        // baseLine and axis stay -1 when the base can't report them; later steps check for that
        // before using them.
        if (base instanceof TextLines) 
        {
            baseLine = ((TextLines) base).getFirstBaseLine();

            if (base instanceof MathTextLines)
            {
                axis = ((MathTextLines) base).getAxis();
            }
        }

        // ---------------------------------------------------------------------
        // Layout base and scripts.
        // ---------------------------------------------------------------------

        final int middle = (axis < 0 ? base.height/2 : axis);
  
        // Horizontal space: an eighth of the width of 'x'.
        final int xWidth8 = getFontMetrics(((Styled) base).getStyle().fontSpec.font).charWidth('x')/8;
        // The base must implement Styled because its font is read above; xSpace is at least 1 so
        // columns never touch when an eighth of the x width rounds to 0.
        int xSpace = xWidth8;
        if (xSpace <= 0)
        {
            xSpace = 1;
        }

        // Script gap.
        final int sgap1 = xWidth8/2;
        // The gap is split around middle, sgap1 above it for superscripts and sgap2 below it for
        // subscripts; e.g. an eighth-width of 3 gives 1 and 2.
        final int sgap2 = xWidth8 - sgap1;
  
        Gadget preSupScript = null;
        Gadget subScript =  null;
        int subHeight = 0;
        Gadget supScript = null;
        int supHeight = 0;

        for (int i = 1, end = children.length; i < end; ++i) // skip base
        {
            Gadget component = children[i];
            
            // Only the first marker child is treated as the prescripts marker; it gets a column of
            // its own, and pairing restarts with the child after it.
            if (preSupScript == null && isMprescripts(component))
            {
                preSupScript = component;
                component.x = width + xSpace;
                width += xSpace + component.width;
            }
            else
            {
                Gadget script = component;
                
                int scriptWidth = script.width;
                
                // The first non-none subscript and superscript are kept for the shift calculation
                // below.
                if (subScript == null && ! isNone(script))
                {
                    subScript = script;
                }
                
                Gadget otherScript = null;
                int otherScriptWidth = 0;
                
                // Children are consumed two at a time; a trailing unpaired child is placed as a
                // subscript with no superscript.
                if (i + 1 < children.length)
                {
                    otherScript = children[++i];
                    otherScriptWidth = otherScript.width;
                    
                    if (supScript == null && ! isNone(otherScript))
                    {
                        supScript = otherScript;
                    }
                }

                script.x = width + xSpace;
                
                if (otherScript != null)
                {
                    otherScript.x = script.x;
                }
                
                // Both scripts of a pair share one column as wide as the wider of them.
                width = width + xSpace + Math.max(scriptWidth, otherScriptWidth);
                
                if (script.height > subHeight)
                {
                    subHeight = script.height;
                }
                
                if (otherScript != null && otherScript.height > supHeight)
                {
                    supHeight = otherScript.height;
                }
            }
        }

        if (preSupScript != null)
        {
            // A marker that fits is centered vertically; a taller one sets the height, and the
            // base, axis and baseline move down by half the excess.
            if (preSupScript.height <= height)
            {
                preSupScript.y = (height - preSupScript.height)/2;
            }
            else
            {
                int excess = (preSupScript.height - height)/2;

                preSupScript.y = 0;
                height = preSupScript.height;
                base.y += excess;

                if (axis >= 0)
                {
                    axis += excess;
                }

                if (baseLine >= 0)
                {
                    baseLine += excess;
                }
            }
        }

        int subY = 0; // reset below
        
        if (subHeight > 0)
        {
            // Subscripts start just below middle but are lowered so their bottom never sits above
            // the bottom of the box.
            subY = middle + sgap2;
            
            if (subY + subHeight < height)
            {
                subY = height - subHeight;
            }

            if (subscriptshift != 0 && baseLine >= 0)
            {
                int subKernBaseLine = -1;
                
                if (subScript != null && subScript instanceof TextLines)
                {
                    subKernBaseLine = ((TextLines) subScript).getFirstBaseLine();
                }
                
                if (subKernBaseLine >= 0)
                {
                    // xSubY is the distance from the base baseline down to the subscript baseline.
                    // With xSubY 4 and subscriptshift -150, xShift is 6 and the subscripts drop by
                    // 2; a positive shift acts as a minimum distance in pixels. Subscripts are
                    // only ever moved down here.
                    final int xSubY = subY + subKernBaseLine - baseLine;
                    
                    final int xShift = (subscriptshift < 0 ? 
                        -(xSubY*subscriptshift/100) : 
                        subscriptshift);

                    if (xShift > xSubY)
                    {
                        subY = subY + (xShift - xSubY);
                    }
                }
            }

            int excess = (subY + subHeight - height);

            if (excess > 0)
            {
                height += excess;
            }
        }

        int supY = 0; // reset below
        
        if (supHeight > 0)
        {
            // Superscripts end sgap1 above middle; a positive top is pulled to 0, so they always
            // start at the top of the box.
            supY = middle - sgap1 - supHeight;
            
            if (supY > 0)
            {
                supY = 0;
            }
            
            if (superscriptshift != 0 && baseLine >= 0) 
            {
                int supKernBaseLine = -1;
                
                if (supScript != null && supScript instanceof TextLines)
                {
                    supKernBaseLine = ((TextLines) supScript).getFirstBaseLine();
                }
                
                if (supKernBaseLine >= 0)
                {
                    // Mirrors the subscript case: the distance from the superscript baseline up to
                    // the base baseline, enlarged only by moving the superscripts up.
                    final int xSupY = -supY + baseLine - supKernBaseLine;
                    
                    final int xShift = (superscriptshift < 0 ? 
                        -(xSupY*superscriptshift/100) : 
                        superscriptshift);

                    if (xShift > xSupY)
                    {
                        supY = supY - (xShift - xSupY);
                    }
                }
            }

            // A negative top means the superscripts stick out above, so the box grows by that
            // amount and every other y moves down by it.
            if (supY < 0)
            {
                int excess = -supY;

                supY = 0;
                height += excess;

                if (preSupScript != null)
                {
                    preSupScript.y += excess;
                }

                if (subHeight > 0)
                {
                    subY += excess;
                }

                base.y += excess;

                if (axis >= 0)
                {
                    axis += excess;
                }

                if (baseLine >= 0)
                {
                    baseLine += excess;
                }
            }
        }

        // ---------------------------------------------------------------------
        // Layout scripts.
        // ---------------------------------------------------------------------

        for (int i = 1, end = children.length; i < end; ++i) // skip base
        {
            Gadget child = children[i];
            
            // This pairing must match the first pass: the marker is skipped and the next two
            // children form a pair, so each y lands on the child measured earlier.
            if (child != preSupScript)
            {
                Gadget script = child;
                script.y = subY;
                
                if (i + 1 < children.length)
                {
                    Gadget otherScript = children[++i];
                    otherScript.y = supY;
                }
            }
        }

        // ---------------------------------------------------------------------
        // Layout prescripts.
        // ---------------------------------------------------------------------

        if (preSupScript != null)
        {
            boolean afterPreSupScript = false;

            // Right edge of the marker column; every column after it holds prescripts.
            final int xWidth = preSupScript.x+preSupScript.width;
            final boolean isLast = (preSupScript == children[children.length-1]);

            // A space before and after an <mprescripts/> mark, unless it is
            // the last child.

            int xLeft = (isLast ? 0 : xSpace);
            // Prescripts move left by xRight to start at 0, while the base, the postscripts and
            // the marker move right by xShift. E.g. base 10, one postscript column 4, xSpace 2,
            // marker 1, one prescript column 5: width 26, xRight 21, xShift 7, giving prescripts
            // at 0, base at 7, postscripts at 19, marker at 25. When the marker is last, xShift is
            // 0 and nothing moves.
            int xRight = xWidth + (isLast ? 0 : xSpace);
            int xShift = width - xRight + xLeft;

            for (int i = 0, end = children.length; i < end; ++i)
            {
                Gadget child = children[i];

                if (child == preSupScript)
                {
                    afterPreSupScript = true;

                    child.x = child.x + xShift;
                } 
                else if (afterPreSupScript)
                {
                    child.x = child.x - xRight;
                }
                else
                {
                    child.x = child.x + xShift;
                }
            }
        }
    }

    // none
    private boolean isNone(Gadget gadget)
    {
        return isViewOf(gadget, NONE);
    }

    // mmultiscripts/mprescripts
    private boolean isMprescripts(Gadget gadget)
    {
        return isViewOf(gadget, MPRESCRIPTS);
    }

    /**
     * Compares the element name of the owning view with name by reference; a gadget that is not a
     * view part never matches.
     */
    private final static boolean isViewOf(Gadget gadget, final Name name)
    {
        if (gadget instanceof StyledElementViewPart)
        {
            StyledElementViewPart part = (StyledElementViewPart) gadget; 

            return (part.getStyledElementView().getElement().getName() == name);
        }
        else
        {
            return false;
        }
    }

    // ---------------------------------------------------------------------
    // Operator flags
    // ---------------------------------------------------------------------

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

    // ---------------------------------------------------------------------
    // StretchyOp
    // ---------------------------------------------------------------------

    public void stretchOp(int stretchWidth, int stretchAbove, int stretchBelow)
    {
        // Same forwarding rule as in the fraction view, but applied to the base; afterwards
        // layoutContent reads the base's new baseline and axis itself, so nothing is copied here.
        final boolean stretchX = isStretchX();
        final boolean stretchY = isStretchY();

        if (! (stretchX || stretchY))
        {
            // Layout children and update size with natural sizes.

            layout(1, 1, true);

            return;
        }

        StretchyOp child = null;

        if (children.length > 0)
        {
            final Gadget base = children[0];

            if (base instanceof StretchyOp)
            {
                StretchyOp mo = (StretchyOp) base;

                if (mo.isStretchX() == stretchX &&
                    mo.isStretchY() == stretchY)
                {
                    child = mo;
                }
            }
        }

        if (child == null)
        {
            // Layout children and update size with natural sizes.

            layout(1, 1, true);

            return;
        }

        // -1 = means completely arbitrary value.

        int childWidth = -1;
        int childAbove = -1;
        int childBelow = -1;

        if (stretchX && stretchWidth > 0)
        { 
            childWidth = stretchWidth;
        }

        if (stretchY && stretchAbove+stretchBelow > 0)
        { 
            childAbove = stretchAbove;
            childBelow = stretchBelow;
        }

        child.stretchOp(childWidth, childAbove, childBelow);

        layoutContent();
    }
}
