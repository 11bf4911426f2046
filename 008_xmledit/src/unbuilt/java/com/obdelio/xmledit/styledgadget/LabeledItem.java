/*
 * Lays out up to three children in one row: an optional start label kept at child index 0, a
 * central item, and an optional end label kept as the last child. The two offset fields serve both
 * as presence flags (-1 means absent) and as the horizontal gap between each label and the item.
 * The children and the offsets must stay in step, so label changes go through setStartLabel and
 * setEndLabel and through the overridden removeChild. layout sizes the item against the width
 * constraint minus its positive margins and places it by its margins. It then puts the labels on
 * either side, aligns them with the item by baseline or else by bottom edge, and derives the
 * height. getSizeConstraints repeats the item's width arithmetic for children that lay themselves
 * out.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;

import java.awt.Dimension;
import java.awt.Graphics;

public class LabeledItem extends GadgetContainer
    implements Styleable, TextLines
{
    //
    // [ startLabel ] item [ endLabel ]
    //
    protected Style style;

    /**
     * -1 means there is no start label; otherwise it is the gap between the label's right edge and
     * the item's left edge, from 0 to Short.MAX_VALUE.
     */
    protected short startLabelOffset = -1;
    protected short endLabelOffset = -1;

    public LabeledItem()
    {
        this(Box.DEFAULT_STYLE);
    }

    public LabeledItem(Style style)
    {
        this.style = style;
    }

    public void setStyle(Style style)
    {
        this.style = style;
    }

    public Style getStyle()
    {
        return style;
    }

    public void setStartLabel(Gadget startLabel, int startLabelOffset)
    {
        // The overridden removeChild(int) resets the offset to -1, so passing a null label leaves
        // this gadget with no start label.
        if (this.startLabelOffset >= 0)
            removeChild(0);

        if (startLabel != null)
        {
            // Inserting at 0 moves the item and end label up one index, which is the layout
            // getItem expects whenever the offset is 0 or more.
            insertChild(0, startLabel);

            // Clamping keeps the short cast from wrapping and keeps a stored value from ever being
            // -1: 40000 becomes 32767 and -5 becomes 0.
            if (startLabelOffset < 0)
                startLabelOffset = 0;
            else if (startLabelOffset > Short.MAX_VALUE)
                startLabelOffset = Short.MAX_VALUE;

            this.startLabelOffset = (short) startLabelOffset;
        }
    }

    public Gadget getStartLabel()
    {
        // null when there is no startLabel.
        return (startLabelOffset < 0) ? null : children[0];
    }

    public int getStartLabelOffset()
    {
        // -1 when there is no startLabel.
        return startLabelOffset;
    }

    public void setItem(Gadget item)
    {
        Gadget old = getItem();
        if (old != null)
            removeChild(old);

        if (item != null)
            insertChild((startLabelOffset < 0) ? 0 : 1, item);
    }

    public Gadget getItem()
    {
        // The child count alone cannot say which child is the item. With only an end label and one
        // child, that child is the label, so the result is null.
        if (startLabelOffset < 0)
        {
            if (endLabelOffset < 0)
                return children.length>0 ? children[0] : null;
            else
                return children.length>1 ? children[0] : null; // endLabel
        }
        else // startLabel
        {
            if (endLabelOffset < 0) // no endLabel
                return children.length>1 ? children[1] : null; // startLabel
            else
                return children.length>2 ? children[1] : null; // startLabel ... endLabel
        }
    }

    public void setEndLabel(Gadget endLabel, int endLabelOffset)
    {
        // The end label is always the last child, and removeChild(int) resets endLabelOffset when
        // it removes it.
        if (this.endLabelOffset >= 0)
            removeChild(children.length - 1);

        if (endLabel != null)
        {
            // The end label must stay last, because getEndLabel and removeChild(int) look for it
            // there.
            addChild(endLabel);

            if (endLabelOffset < 0)
                endLabelOffset = 0;
            else if (endLabelOffset > Short.MAX_VALUE)
                endLabelOffset = Short.MAX_VALUE;

            this.endLabelOffset = (short) endLabelOffset;
        }
    }

    public Gadget getEndLabel()
    {
        // null when there is no endLabel.
        return (endLabelOffset < 0) ? null : children[children.length-1];
    }

    public int getEndLabelOffset()
    {
        // -1 when there is no endLabel.
        return endLabelOffset;
    }

    public void removeChild(int i)
    {
        // Clears the matching presence flag before removal, so the offsets never point at a child
        // that is gone. Index 0 is checked first.
        if (i == 0 && startLabelOffset >= 0)
        {
            startLabelOffset = -1;
        }
        else if (i == children.length - 1 && endLabelOffset >= 0)
        {
            endLabelOffset = -1;
        }

        super.removeChild(i);
    }

    public void refresh()
    {
        int ow = width;
        int oh = height;
        int oFirstBaseLine = getFirstBaseLine();
        int oLastBaseLine = getLastBaseLine();

        relayout(true);

        // A plain repaint is enough only when size and both baselines are unchanged. Otherwise the
        // parent must relayout, because its own placement may depend on them.
        if (width == ow && height == oh &&
            getFirstBaseLine() == oFirstBaseLine &&
            getLastBaseLine() == oLastBaseLine)
        {
            repaint(0, 0, width, height);
        }
        else if (parent != null)
        {
            parent.paintRelayout(this, ow, oh, 0, -1);
        }
    }

    /**
     * Step 1 lays out the item with its width budget, the constraint minus any positive margins
     * and at least 1. The labels are laid out with no constraint. The children are laid out only
     * when layoutChildren is true.
     */
    public void layout(int constrainedWidth, int constrainedHeight,
                       boolean layoutChildren)
    {
        // Note: constrainedHeight is ignored.
        Gadget startLabel = getStartLabel();
        Gadget item = getItem();
        Gadget endLabel = getEndLabel();

        // 1. Each of startLabel, item and endLabel are assigned as large a size
        // as they can be.

        int i;
        for (i = 0; i < children.length; ++i)
        {
            Gadget child = children[i];

            if (layoutChildren)
            {
                if (child == item)
                {
                    // This code is shared with getSizeConstraints().

                    Style style = ((Styled) child).getStyle();

                    // -1 passed to child.layout means no width constraint.
                    int cw = -1;

                    if (constrainedWidth > 0)
                    {
                        cw = constrainedWidth;

                        // Negative marginXXXX means "auto".
                        if (style.marginLeft > 0)
                            cw -= style.marginLeft;
                        if (style.marginRight > 0)
                            cw -= style.marginRight;

                        // For example a constraint of 30 with margins of 20 and 15 gives -5, which
                        // is raised to 1.
                        if (cw <= 0)
                            cw = 1;
                    }

                    child.layout(cw, -1, true);
                }
                else
                    child.layout(-1, -1, true);
            }

            // Every position starts at 0, because the alignment steps below only ever add to y.
            child.y = 0;
            child.x = 0;
        }

        if (item == null)
        {
            // Special "no item".
            item = new Box()
            {
                protected void layoutContent(int availableWidth,
                                             int availableHeight,
                                             boolean relayout)
                {
                    height = 1;
                    width = 1;
                }

                protected void paintContent(Graphics g)
                {
                    // Nothing to paint.
                }
            };

            // A negative margin means "auto".
            Style style = new Style();
            style.marginRight = -1;
            style.marginLeft = -1;
            ((Box) item).setStyle(style);
            item.layout(-1, -1, false);
        }

        // 2. Each of startLabel, item and endLabel are positioned
        // horizontally.

        Style itemStyle = ((Styled) item).getStyle();

        // For example an item 100 wide with marginLeft 10 and marginRight auto gives a width of
        // 110. A constraint of 200 then widens it to 200, and item.x becomes 10.
        width = item.width;
        if (itemStyle.marginLeft > 0) // Else "auto"
            width += itemStyle.marginLeft;
        if (itemStyle.marginRight > 0) // Else "auto"
            width += itemStyle.marginRight;

        if (constrainedWidth > 0 && width < constrainedWidth)
            width = constrainedWidth;
        if (width == 0)
            width = 1;

        // Unlike the width sum, 0 counts as an explicit margin here. With both margins on auto, a
        // width of 200 and an item 100 wide give item.x = (200 - 100) / 2 = 50.
        if (itemStyle.marginLeft >= 0) // Else "auto"
            item.x = itemStyle.marginLeft;
        else if (itemStyle.marginRight >= 0) // Else "auto"
            item.x = width - (item.width + itemStyle.marginRight);
        else // marginLeft & marginRight == "auto"
            item.x = (width - item.width) / 2;

        if (startLabel != null)
        {
            // When item.x is less than the label width plus the offset, the label's x goes
            // negative.
            startLabel.x = item.x - (startLabel.width + startLabelOffset);

            if (item instanceof TextLines && startLabel instanceof TextLines)
            {
                int b1 = ((TextLines) item).getFirstBaseLine();
                int b2 = ((TextLines) startLabel).getFirstBaseLine();

                // Whichever first baseline is higher is pushed down to meet the other. An item
                // baseline of 14 and a label baseline of 10 put startLabel.y at 4.
                if (b1 >= 0 && b2 >= 0)
                {
                    if (b1 > b2)
                        startLabel.y = b1 - b2;
                    else
                        item.y = b2 - b1;
                }
            }
        }

        // Set when the end label cannot be aligned by baseline, because a gadget is not TextLines
        // or a baseline is negative.
        boolean noVerticalAlign = false;

        if (endLabel != null)
        {
            endLabel.x = item.x + item.width + endLabelOffset;

            checkEndLabel:
            {
                if (item instanceof TextLines && endLabel instanceof TextLines)
                {
                    // Adding item.y accounts for any shift already made for the start label. The
                    // end label sits on the item's last line, not its first.
                    int b1 = item.y + ((TextLines) item).getLastBaseLine();
                    int b2 = ((TextLines) endLabel).getFirstBaseLine();

                    if (b1 >= 0 && b2 >= 0)
                    {
                        if (b1 > b2)
                        {
                            endLabel.y = b1 - b2;
                        }
                        else
                        {
                            // When the end label's baseline is lower, the item and start label
                            // move down together, which keeps the alignment made just before.
                            int d = b2 - b1;
                            item.y += d;
                            if (startLabel != null)
                                startLabel.y += d;
                        }

                        break checkEndLabel;
                    }
                }

                noVerticalAlign = true;
            }
        }

        // Fallback for the end label: bottom edges are matched, using the same
        // lower-whichever-is-higher rule.
        if (noVerticalAlign)
        {
            // No baselines: align the bottom of endLabel with the bottom
            // of item.
            int b1 = item.y + item.height;
            int b2 = endLabel.height;

            if (b1 > b2)
            {
                endLabel.y = b1 - b2;
            }
            else
            {
                int d = b2 - b1;
                item.y += d;
                if (startLabel != null)
                    startLabel.y += d;
            }
        }

        // 3. Gadget height is computed.

        height = item.y + item.height;

        // The height is the lowest bottom edge among the three gadgets, and at least 1.
        if (startLabel != null)
        {
            int b = startLabel.y + startLabel.height;

            if (b > height)
                height = b;
        }
        if (endLabel != null)
        {
            int b = endLabel.y + endLabel.height;

            if (b > height)
                height = b;
        }

        if (height == 0)
            height = 1;
    }

    /**
     * The item gets the parent's width constraint for this gadget, less its positive margins, with
     * height unconstrained, as in layout. The labels are unconstrained. parent is dereferenced for
     * the item, so this gadget must be attached.
     */
    public void getSizeConstraints(Gadget child, Dimension sizeConstraints)
    {
        if (child == getItem())
        {
            parent.getSizeConstraints(this, sizeConstraints);

            sizeConstraints.height = -1;

            if (sizeConstraints.width > 0)
            {
                // This code is shared with layout().

                Style style = ((Styled) child).getStyle();

                // Negative marginXXXX means "auto".
                if (style.marginLeft > 0)
                    sizeConstraints.width -= style.marginLeft;
                if (style.marginRight > 0)
                    sizeConstraints.width -= style.marginRight;

                if (sizeConstraints.width <= 0)
                    sizeConstraints.width = 1;
            }
        }
        else // startLabel or endLabel
        {
            // Unconstrained.
            sizeConstraints.width = -1;
            sizeConstraints.height = -1;
        }
    }

    public void paintRelayout(Gadget child, int ow, int oh,
                              int reason, int constrainedHeight)
    {
        // Shortcut: for reason 2 on the item, when there is no endLabel,
        // only the height of this gadget is recomputed.

        Gadget startLabel;
        Style style;

        // The shortcut applies only when an explicit marginLeft fixes item.x and there is no end
        // label to realign, so the width is left as it is and only the height is recomputed.
        if (reason == 2 && child == getItem() &&
            (style = ((Styled) child).getStyle()).marginLeft >= 0 &&
            getEndLabel() == null)
        {
            startLabel = getStartLabel(); // May be null.

            int oheight = height;

            height = child.y + child.height;

            if (startLabel != null)
            {
                int b = startLabel.y + startLabel.height;

                if (b > height)
                    height = b;
            }


            if (height == 0)
                height = 1;

            // For example child.y 4, child.height 30 and constrainedHeight 10 give oh = 24, and
            // the parent receives height - 24 as its constrainedHeight.
            oh = child.y+ child.height - constrainedHeight;

            if (parent != null)
                parent.paintRelayout(this, width, oheight, 2, height - oh);
        }
        else
            super.paintRelayout(child, ow, oh, reason, constrainedHeight);
    }

    /**
     * The item's first baseline, moved into this gadget's coordinates by item.y. The labels are
     * not considered, and the result is -1 when the item is absent, not TextLines or has no
     * baseline.
     */
    public int getFirstBaseLine()
    {
        Gadget item = getItem();

        if (item != null && item instanceof TextLines)
        {
            int b = ((TextLines) item).getFirstBaseLine();

            if (b < 0)
                b = -1;
            else
                b += item.y;

            return b;
        }
        else
            return -1;
    }

    public int getLastBaseLine()
    {
        Gadget item = getItem();

        if (item != null && item instanceof TextLines)
        {
            int b = ((TextLines) item).getLastBaseLine();

            if (b < 0)
                b = -1;
            else
                b += item.y;

            return b;
        }
        else
            return -1;
    }
}
