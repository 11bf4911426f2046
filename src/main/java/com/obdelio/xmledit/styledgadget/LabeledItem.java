/*
 * Lays out a main item with an optional label before it and an optional label after it, keeping
 * the children in the order start label, item, end label. Whether each label exists is encoded
 * only by its offset field being non-negative. getItem, the label getters and removeChild derive
 * child indexes from those two fields plus the child count. layout places the item horizontally by
 * its style margins, puts the labels beside it, and aligns them vertically on the item's baselines
 * or bottom edges, moving the item down when a label needs more room. The item's vertical margins
 * are copied into this gadget on every layout. refresh and doPaintRelayout therefore compare
 * margins and baselines before choosing between a plain repaint and a relayout by the parent.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;

import java.awt.Dimension;
import java.awt.Graphics;

/**
* A main item plus an optional start label and an optional end label.
*/
public class LabeledItem extends GadgetContainer implements Styleable, TextLines
{
    /**
     * FILL as a label offset places the label inside the item's margin instead of at a fixed gap
     * from the item.
     */
    public static final int FILL = Integer.MAX_VALUE;

    protected Style style;
    /**
     * These are copied from the item by layout and clamped to Short.MAX_VALUE. They stay 0 until
     * the first layout.
     */
    protected short marginTop;
    protected short marginBottom;

    /**
     * A value of -1 means there is no such label. A non-negative value means the label is
     * children[0] (start) or the last child (end), and gives its gap to the item.
     */
    protected int startLabelOffset = -1;
    protected int endLabelOffset = -1;

    public LabeledItem()
    {
        this(Box.DEFAULT_STYLE);
    }

    public LabeledItem(Style style)
    {
        setStyle(style);
    }

    public void setStyle(Style style)
    {
        this.style = style;
        marginBottom = 0;
        marginTop = 0;
    }

    public Style getStyle()
    {
        return style;
    }

    public boolean hasDynamicVerticalMargins()
    {
        return true; // by exception.
    }

    public int getMarginTop()
    {
        return marginTop;
    }

    public int getMarginBottom()
    {
        return marginBottom;
    }

    @SuppressWarnings("deprecation")
    public void setStartLabel(Gadget label, int labelOffset)
    {
        if (startLabelOffset >= 0) {
            // The overridden removeChild(int) resets startLabelOffset to -1. If the new label is
            // null, the gadget is then left without a start label.
            removeChild(0);
        }

        if (label != null) {
            insertChild(0, label);

            // Negative offsets are clamped to 0 so they cannot be read as "no label".
            if (labelOffset < 0) {
                labelOffset = 0;
            }
            startLabelOffset = labelOffset;
        }
    }

    public Gadget getStartLabel()
    {
        return (startLabelOffset < 0) ? null : children[0];
    }

    public int getStartLabelOffset()
    {
        return startLabelOffset;
    }

    public void setItem(Gadget item)
    {
        Gadget oldItem = getItem();

        if (oldItem != null) {
            removeChild(oldItem);
        }

        if (item != null) {
            // The item goes after the start label when one exists, so it is at index 1 in that
            // case and at index 0 otherwise.
            insertChild((startLabelOffset < 0) ? 0 : 1, item);
        }
    }

    public Gadget getItem()
    {
        // The item exists only when the child count exceeds the number of labels. For example,
        // with both labels present and 2 children, this returns null.
        if (startLabelOffset < 0) {
            if (endLabelOffset < 0) {
                // No start label. No end label.
                return (children.length > 0) ? children[0] : null;
            } else {
                // No start label. Got an end label.
                return (children.length > 1) ? children[0] : null;
            }
        } else {
            if (endLabelOffset < 0) {
                // Got a start label. No end label.
                return (children.length > 1) ? children[1] : null;
            } else {
                // Got a start label and an end label.
                return (children.length > 2) ? children[1] : null;
            }
        }
    }

    @SuppressWarnings("deprecation")
    public void setEndLabel(Gadget label, int labelOffset)
    {
        if (endLabelOffset >= 0) {
            // Removing the last child through removeChild(int) also resets endLabelOffset to -1.
            removeChild(children.length - 1);
        }

        if (label != null) {
            addChild(label);

            if (labelOffset < 0) {
                labelOffset = 0;
            }
            endLabelOffset = labelOffset;
        }
    }

    public Gadget getEndLabel()
    {
        return (endLabelOffset < 0) ? null : children[children.length - 1];
    }

    public int getEndLabelOffset()
    {
        return endLabelOffset;
    }

    public void removeChild(int index)
    {
        // Invalidate label offset.
        if (index == 0 && startLabelOffset >= 0) {
            // Index 0 is the start label only while startLabelOffset >= 0. Without a start label,
            // index 0 can still be a lone end label, and the else branch below catches that as the
            // last index.
            startLabelOffset = -1;
        } else if (index == children.length - 1 && endLabelOffset >= 0) {
            endLabelOffset = -1;
        }

        // The offsets are reset before the superclass removes the child, while children.length
        // still counts it.
        super.removeChild(index);
    }

    public void refresh()
    {
        // The size, baselines and margins are captured before relayout so that any change the
        // parent depends on can be detected.
        int oldWidth = this.width;
        int oldHeight = this.height;

        // We need this for checking whether a sibling must be relayed-out.
        int oldBaseLine = getFirstBaseLine();
        int oldLastBaseLine = getLastBaseLine();

        short oldMarginTop = this.marginTop;
        short oldMarginBottom = this.marginBottom;

        relayout(true);

        // If nothing a parent could depend on changed, only this gadget is repainted. Otherwise
        // the parent gets the old size and relays out.
        if (this.width == oldWidth && this.height == oldHeight &&
            getFirstBaseLine() == oldBaseLine &&
            getLastBaseLine() == oldLastBaseLine &&
            this.marginTop == oldMarginTop  &&
            this.marginBottom == oldMarginBottom) {
            repaint(0, 0, this.width, this.height, true);
        } else if (parent != null) {
            parent.paintRelayout(
                this, oldWidth, oldHeight, GadgetContainer.Side.NONE, -1);
        }
    }

    public void layout(int availableWidth, int availableHeight,
                       boolean layoutChildren)
    {
        // The labels and the item are resolved before the loop from the offsets and the child
        // count.
        Gadget startLabel = getStartLabel();
        Gadget item = getItem();
        Gadget endLabel = getEndLabel();

        // Every child's position is reset to 0,0, even when layoutChildren is false, so the
        // alignment below starts fresh each time.
        for (Gadget child : children) {
            if (layoutChildren) {
                if (child == item) {
                    // The item is given the available width minus its
                    // positive horizontal margins.

                    Styled styledChild = (Styled) child;
                    Style childStyle = styledChild.getStyle();

                    int availWidth;

                    // Example: availableWidth 300 with marginLeft 20 and marginRight -1 gives 280,
                    // because negative margins are not subtracted. The result is never below 1,
                    // and -1 stays unconstrained.
                    if (availableWidth > 0) {
                        availWidth = availableWidth;

                        if (childStyle.marginLeft > 0) {
                            availWidth -= childStyle.marginLeft;
                        }
                        if (childStyle.marginRight > 0) {
                            availWidth -= childStyle.marginRight;
                        }

                        if (availWidth <= 0) {
                            availWidth = 1;
                        }
                    } else {
                        availWidth = -1;
                    }

                    child.layout(availWidth, -1, true);
                } else {
                    // Labels are always laid out without width or height constraints.
                    child.layout(-1, -1, true);
                }
            }

            child.y = 0;
            child.x = 0;
        }

        // Without an item, a 1x1 empty Box with both margins set to -1 is laid out in its place
        // but not added as a child. Its negative margins make the code below centre it.
        if (item == null) {
            // Create a fake item.
            // An empty box.
            item = new Box() {
                protected void layoutContent(int availableWidth, int availableHeight,
                                             boolean layoutChildren)
                {
                    height = 1;
                    width = 1;
                }

                protected void paintContent(Graphics g)
                {
                }
            };

            Style itemStyle = new Style();
            itemStyle.marginLeft = -1;
            itemStyle.marginRight = -1;

            ((Box) item).setStyle(itemStyle);
            item.layout(-1, -1, false);
        }

        // The item must implement Styled, or this cast throws ClassCastException.
        Styled styledItem = (Styled) item;
        Style itemStyle = styledItem.getStyle();

        // Example: an item width of 100 plus marginLeft 20 gives 120, which is widened to 300 when
        // availableWidth is 300 and kept at 120 when it is -1. A width of 0 becomes 1.
        width = item.width;
        if (itemStyle.marginLeft > 0) {
            width += itemStyle.marginLeft;
        }
        if (itemStyle.marginRight > 0) {
            width += itemStyle.marginRight;
        }
        if (availableWidth > 0 && width < availableWidth) {
            width = availableWidth;
        }
        if (width == 0) {
            width = 1;
        }
        // NOTE: If (availableWidth == -1) then use normal width
        // i.e. the width requested by the item + marginLeft +
        // marginRight.

        if (itemStyle.marginLeft >= 0) {
            // Continuing the example with width 300: marginLeft 20 gives x = 20. Otherwise
            // marginRight 10 gives 300 - 110 = 190, and with both margins negative the item is
            // centred at (300 - 100) / 2 = 100.
            item.x = itemStyle.marginLeft;
        } else if (itemStyle.marginRight >= 0) {
            item.x = width - (item.width + itemStyle.marginRight);
        } else {
            // Center item.
            item.x = (width - item.width) / 2;
        }

        if (startLabel != null) {
            // With FILL, item.x 20, marginLeft 20 and label width 12 give x = 0, so the label
            // starts at the left margin's edge. A label wider than the margin ends flush against
            // the item.
            if (startLabelOffset == FILL) {
                startLabel.x = item.x -
                    Math.max(itemStyle.marginLeft, startLabel.width);
            } else {
                // A fixed offset is the gap between the label's right edge and the item. For
                // example, item.x 20, width 12 and offset 4 give x = 4.
                startLabel.x = item.x - (startLabel.width + startLabelOffset);
            }

            if (item instanceof TextLines) {
                int itemBL = ((TextLines) item).getFirstBaseLine();
                // A label that is not TextLines uses its height, so the item's baseline lines up
                // with the label's bottom edge.
                int startLabelBL = (startLabel instanceof TextLines) ?
                    ((TextLines) startLabel).getFirstBaseLine() : startLabel.height;

                // A negative baseline means there is no baseline, and no vertical alignment is
                // done.
                if (itemBL >= 0 && startLabelBL >= 0) {
                    // Align the first baseline of item with the baseline
                    // (or bottom edge) of startLabel.

                    if (itemBL > startLabelBL) {
                        // Example: item baseline 13 and label baseline 10 give label.y = 3. Item
                        // baseline 9 and label baseline 12 give item.y = 3 instead.
                        startLabel.y = itemBL - startLabelBL;
                    } else {
                        // More space required for startLabel. Move the item.
                        item.y = startLabelBL - itemBL;
                    }
                }
            }
        }

        if (endLabel != null) {
            if (endLabelOffset == FILL) {
                // With FILL, marginRight 20 and label width 12 give x = item right + 8, so the
                // label's right edge is at the end of the margin.
                endLabel.x = item.x + item.width +
                    Math.max(itemStyle.marginRight, endLabel.width) - endLabel.width;
            } else {
                endLabel.x = item.x + item.width + endLabelOffset;
            }

            boolean alignedWithItem = false;

            if (item instanceof TextLines) {
                int itemLastBL = ((TextLines) item).getLastBaseLine();
                int endLabelBL = (endLabel instanceof TextLines) ?
                    ((TextLines) endLabel).getFirstBaseLine() : endLabel.height;

                if (itemLastBL >= 0 && endLabelBL >= 0) {
                    // item.y is added because start-label alignment may already have moved the
                    // item down.
                    int bl = itemLastBL + item.y;

                    if (bl > endLabelBL) {
                        endLabel.y = bl - endLabelBL;
                    } else {
                        // More space required for endLabel. Move the item.
                        item.y += endLabelBL - bl;

                        // The start label moves along with the item to keep the alignment made
                        // above.
                        if (startLabel != null) {
                            startLabel.y += endLabelBL - bl;
                        }
                    }

                    alignedWithItem = true;
                }
            }

            // This runs when the item has no usable last baseline, or when the item or label
            // baseline is negative.
            if (! alignedWithItem) {
                // Vertically align bottom edge of endLabel on bottom edge of item.

                int bottom = item.y + item.height;

                if (bottom > endLabel.height) {
                    endLabel.y = bottom - endLabel.height;
                } else {
                    // More space required for endLabel. Move the item.
                    item.y += endLabel.height - bottom;

                    if (startLabel != null) {
                        startLabel.y += endLabel.height - bottom;
                    }
                }
            }
        }

        // The height is the lowest bottom among item and labels, with a minimum of 1.
        height = item.y + item.height;

        if (startLabel != null && startLabel.y + startLabel.height > height) {
            height = startLabel.y + startLabel.height;
        }

        if (endLabel != null && endLabel.y + endLabel.height > height) {
            height = endLabel.y + endLabel.height;
        }

        if (height == 0) {
            height = 1;
        }

        // The item's margins become this gadget's margins. Values above Short.MAX_VALUE are
        // clamped to fit the short fields.
        int marginTop = styledItem.getMarginTop();
        int marginBottom = styledItem.getMarginBottom();

        this.marginTop = (short) (marginTop > Short.MAX_VALUE ?
            Short.MAX_VALUE : marginTop);
        this.marginBottom = (short) (marginBottom > Short.MAX_VALUE ?
            Short.MAX_VALUE : marginBottom);
    }

    public void getSizeConstraints(Gadget child, Dimension size)
    {
        // The item sees the parent's width constraint for this gadget minus the item's positive
        // margins, matching the width layout gives it. The height is always unconstrained. Labels
        // get no constraints at all.
        if (child == getItem() && parent != null) {
            parent.getSizeConstraints(this, size);
            size.height = -1;

            if (size.width > 0) {
                // Adjust the width, if needed.
                Style style = ((Styled) child).getStyle();

                if (style.marginLeft > 0) {
                    size.width -= style.marginLeft;
                }
                if (style.marginRight > 0) {
                    size.width -= style.marginRight;
                }

                if (size.width <= 0) {
                    size.width = 1;
                }
            }
        } else {
            size.width = -1;
            size.height = -1;
        }
    }

    public void paintRelayout(Gadget child, int oldWidth, int oldHeight,
                              GadgetContainer.Side side, int offset)
    {
        Styled styledChild = (Styled) child;

        // A child with dynamic vertical margins may have changed its margins, which feed this
        // gadget's own margins, so it always takes the full relayout path.
        if (styledChild.hasDynamicVerticalMargins()) {
            doPaintRelayout(child, oldWidth, oldHeight, side, offset);
        } else if (side == Side.BOTTOM &&
                   child == getItem() &&
                   styledChild.getStyle().marginLeft >= 0 &&
                   getEndLabel() == null) {
            // The item changed at its bottom only: recompute the height
            // without a full relayout and propagate the change to the
            // parent as a bottom change.

            Gadget startLabel = getStartLabel();
            int prevHeight = height;

            // Only the height is recomputed. The unchanged width is passed to the parent as the
            // old width.
            this.height = child.y + child.height;

            if (startLabel != null && startLabel.y + startLabel.height > this.height) {
                this.height = startLabel.y + startLabel.height;
            }

            if (this.height == 0) {
                this.height = 1;
            }

            // Example: child.y 3, child.height 40, offset 5 and height 45 give bottom 38, so the
            // parent receives 7. This is the child's offset plus the space below the child inside
            // this gadget.
            int bottom = child.y + child.height - offset;
            if (parent != null) {
                parent.paintRelayout(
                    this, width, prevHeight, GadgetContainer.Side.BOTTOM,
                    this.height - bottom);
            }
        } else {
            doPaintRelayout(child, oldWidth, oldHeight, side, offset);
        }
    }

    protected void doPaintRelayout(Gadget child, int oldWidth, int oldHeight,
                                   GadgetContainer.Side side, int offset)
    {
        int oldWidthA = this.width;
        int oldHeightA = this.height;

        int oldBaseLine = getFirstBaseLine();
        int oldLastBaseLine = getLastBaseLine();

        short oldMarginTop = this.marginTop;
        short oldMarginBottom = this.marginBottom;

        // Unlike refresh, this calls relayout(false). The same before-and-after comparison then
        // decides between a repaint and a relayout by the parent.
        relayout(false);

        if (this.width == oldWidthA && this.height == oldHeightA &&
            getFirstBaseLine() == oldBaseLine &&
            getLastBaseLine() == oldLastBaseLine &&
            this.marginTop == oldMarginTop  &&
            this.marginBottom == oldMarginBottom) {
            repaint(0, 0, this.width, this.height, true);
        } else {
            if (parent != null) {
                parent.paintRelayout(
                    this, oldWidthA, oldHeightA, GadgetContainer.Side.NONE, -1);
            }
        }
    }

    public int getFirstBaseLine()
    {
        Gadget item = getItem();

        if (item != null && item instanceof TextLines) {
            int bl = ((TextLines) item).getFirstBaseLine();
            // The item's baseline is translated by item.y into this gadget's coordinates. The
            // result is -1 when there is no item, the item is not TextLines, or the item has no
            // baseline.
            return (bl < 0) ? -1 : item.y + bl;
        } else {
            return -1;
        }
    }

    public int getLastBaseLine()
    {
        Gadget item = getItem();

        if (item != null && item instanceof TextLines) {
            int bl = ((TextLines) item).getLastBaseLine();
            // The last baseline is translated the same way, which makes it the reference layout
            // uses for the end label.
            return (bl < 0) ? -1 : item.y + bl;
        } else {
            return -1;
        }
    }
}
