/*
 * Container box that also reports the baselines of its first and last text lines and keeps them
 * current as its contents change. After each layout it shifts the baselines down by the top border
 * and padding. refresh and paintRelayout both relayout and then compare size and baselines with
 * their earlier values. If anything changed, they pass the change up to the parent with the old
 * size; otherwise they only repaint this box.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;

public abstract class TextLineContainerBox extends ContainerBox
    implements TextLines
{
    /**
     * -1 means no baseline; layout leaves -1 as it is instead of offsetting it.
     */
    protected int firstBaseLine = -1;
    protected int lastBaseLine = -1;

    protected TextLineContainerBox()
    {
        super();
    }

    protected TextLineContainerBox(Style style)
    {
        super(style);
    }

    public int getFirstBaseLine()
    {
        return firstBaseLine;
    }

    public int getLastBaseLine()
    {
        return lastBaseLine;
    }

    /**
     * Updates an existing text-lines object after the styling of
     * it or of its contents has changed. 
     */
    public void refresh()
    {
        final int width0 = this.width;
        final int height0 = this.height;
        final int firstBaseLine0 = this.firstBaseLine;
        final int lastBaseLine0 = this.lastBaseLine;

        // The snapshot above must be taken before relayout, because the comparison below needs the
        // old geometry.
        relayout(true);
        
        if (this.width != width0 ||
            this.height != height0 ||
            this.firstBaseLine != firstBaseLine0 ||
            this.lastBaseLine != lastBaseLine0) {
            if (parent != null) { 
                // Trigger a bubble-up relayout and repaint.
                parent.paintRelayout(this, width0, height0, 0, -1);
            }
            
        } else {
            // Trigger a repaint. 
            repaint(0, 0, this.width, this.height);
        }
    }

    public void layout(int availableWidth, int availableHeight,
        boolean first)
    {
        super.layout(availableWidth, availableHeight, first);

        if (firstBaseLine >= 0) {
            firstBaseLine += (style.borderWidth + style.paddingTop);
        }

        if (lastBaseLine >= 0) {
            lastBaseLine += (style.borderWidth + style.paddingTop);
        }
    }

    public void paintRelayout(Gadget origin, int width0, int height0,
        int mustBeZero, int mustBeNegOne)
    {
        doPaintRelayout(origin, width0, height0, mustBeZero, mustBeNegOne);
    }

    protected final void doPaintRelayout(Gadget origin, int width0, int height0,
        int mustBeZero, int mustBeNegOne)
    {
        final int width0_ = this.width;
        final int height0_ = this.height;
        final int firstBaseLine0 = this.firstBaseLine;
        final int lastBaseLine0 = this.lastBaseLine;

        // Uses relayout(false), where refresh uses relayout(true). A change in size or in either
        // baseline moves one level further up, so the relayout climbs until an ancestor's geometry
        // stays the same.
        relayout(false);

        if (this.width != width0_ ||
            this.height != height0_ ||
            this.firstBaseLine != firstBaseLine0 ||
            this.lastBaseLine != lastBaseLine0) {
            if (parent != null) { 
                // Trigger a bubble-up relayout and repaint.
                parent.paintRelayout(this, width0_, height0_, 0, -1);
            }
        } else {
            repaint(0, 0, this.width, this.height);
        }
    }
 }
