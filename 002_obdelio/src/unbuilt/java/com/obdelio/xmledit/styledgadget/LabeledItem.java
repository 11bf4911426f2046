/*
 * Lays out one item gadget with an optional start label to its left and end label to its right,
 * keeping the children in the order start label, item, end label. The two label offsets double as
 * presence flags: a negative offset means no such label, and getItem, getStartLabel and
 * getEndLabel derive child indices from them, so the removeChild override must reset them. layout
 * places the item by its own style's horizontal margins, positions the labels relative to it and
 * aligns them vertically by baseline or by bottom edge. refresh and doPaintRelayout lay the box
 * out again, then repaint in place or ask the parent to relayout when size, baselines or margins
 * moved.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A box containing an item and an optional starting and/or ending label.
 * Its vertical margins are those of the item.
 * Itself implements Styleable and TextLines.
 */
public class LabeledItem extends GadgetContainer implements Styleable, TextLines {
    /**
     * Label offset: places the label within the item margin.
     */
    public final static int FILL = Integer.MAX_VALUE;

    /**
     * Set through setStyle, but layout and getSizeConstraints read the item's style instead;
     * within this class only getStyle reads this field.
     */
    protected Style style;

    /**
     * A negative value means there is no start label, which also tells getItem that children[0] is
     * the item. Otherwise it is the gap between the label's right edge and item.x, or FILL.
     */
    protected int startLabelOffset = -1;
    /**
     * A negative value means there is no end label. Otherwise it is the gap after the item's right
     * edge, or FILL, and the label is always the last child.
     */
    protected int endLabelOffset = -1;

    /**
     * Copied from the item's margins at the end of each layout and clamped to Short.MAX_VALUE;
     * both stay zero from setStyle until the next layout.
     */
    protected short marginTop;
    protected short marginBottom;

    public LabeledItem() {
        this(Box.DEFAULT_STYLE);
    }

    public LabeledItem(Style style) {
        setStyle(style);
    }

    /**
     * Sets the style of this box.
     */
    public void setStyle(Style style) {
        this.style = style;
        // Reset until next layout.
        marginBottom = marginTop = 0;
    }

    public Style getStyle() {
        return style;
    }

    // Styleable.

    public boolean hasDynamicVerticalMargins() {
        // Always true because the margins follow the item and can change on every layout; this
        // class's own paintRelayout sends children that report true down the full doPaintRelayout
        // path.
        return true;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    /**
     * Sets a starting label for the item in this box.
     */
    public void setStartLabel(Gadget startLabel, int offset) {
        // An existing start label is always children[0]. The removeChild override resets
        // startLabelOffset to -1, so passing a null label simply removes it.
        if (startLabelOffset >= 0) {
            removeChild(0);
        }

        if (startLabel != null) {
            insertChild(0, startLabel);

            // Negative offsets are raised to 0 because a negative value would read as "no label";
            // for example, -5 is stored as 0.
            if (offset < 0) {
                offset = 0;
            }
            startLabelOffset = offset;
        }
    }

    /**
     * Returns the starting label for the item in this box or null if none.
     */
    public Gadget getStartLabel() {
        return (startLabelOffset < 0) ? null : children[0];
    }

    /**
     * Returns the starting label offset for the item in this box.
     */
    public int getStartLabelOffset() {
        return startLabelOffset;
    }

    /**
     * Sets the item in this box.
     */
    public void setItem(Gadget item) {
        // The old item is removed by reference because its index depends on whether a start label
        // is present.
        Gadget old = getItem();
        if (old != null) {
            removeChild(old);
        }

        if (item != null) {
            // Inserted after the start label, if there is one, so the order stays start label,
            // item, end label.
            insertChild((startLabelOffset < 0) ? 0 : 1, item);
        }
    }

    /**
     * Returns the item in this box or null if none.
     */
    public Gadget getItem() {
        // The item is at index 1 when a start label exists, otherwise at index 0. The length
        // checks make sure the children array holds more than the labels alone; with both labels
        // and only 2 children there is no item, so null is returned.
        if (startLabelOffset < 0) {
            if (endLabelOffset < 0) {
                // No start & end labels.
                return (children.length > 0) ? children[0] : null;
            } else {
                // End label only.
                return (children.length > 1) ? children[0] : null;
            }
        } else {
            if (endLabelOffset < 0) {
                // Start label only.
                return (children.length > 1) ? children[1] : null;
            } else {
                // Start & end labels.
                return (children.length > 2) ? children[1] : null;
            }
        }
    }

    /**
     * Sets the ending label for the item in this box.
     */
    public void setEndLabel(Gadget endLabel, int offset) {
        // The end label is always the last child; removeChild resets endLabelOffset before it is
        // removed.
        if (endLabelOffset >= 0) {
            removeChild(children.length - 1);
        }

        if (endLabel != null) {
            addChild(endLabel);

            if (offset < 0) {
                offset = 0;
            }
            endLabelOffset = offset;
        }
    }

    /**
     * Returns the ending label for the item in this box or null if none.
     */
    public Gadget getEndLabel() {
        return (endLabelOffset < 0) ? null : children[children.length - 1];
    }

    /**
     * Returns the ending label offset for the item in this box.
     */
    public int getEndLabelOffset() {
        return endLabelOffset;
    }

    // GadgetContainer.

    public void removeChild(int index) {
        // Resets the flag of whichever label sits at the removed index, reading children.length
        // before the array shrinks. The start label is checked first, so a lone start label at
        // index 0 leaves the end flag untouched. Removing the item at an index no label occupies
        // changes neither flag.
        if (index == 0 && startLabelOffset >= 0) {
            startLabelOffset = -1;
        } else if (index == children.length - 1 && endLabelOffset >= 0) {
            endLabelOffset = -1;
        }
        super.removeChild(index);
    }

    // Gadget.

    public void refresh() {
        // See also paintRelayout.

        int oldWidth = width;
        // Snapshot of everything a parent arranges around: size, both baselines and both margins.
        // After the relayout it decides between asking the parent to relayout and repainting in
        // place.
        int oldHeight = height;
        int oldFirstBaseLine = getFirstBaseLine();
        int oldLastBaseLine = getLastBaseLine();
        short oldMarginTop = this.marginTop;
        short oldMarginBottom = this.marginBottom;

        // Passes true, so layout also lays out every child again; doPaintRelayout passes false
        // instead.
        relayout(true);

        if (width != oldWidth
                || height != oldHeight
                || getFirstBaseLine() != oldFirstBaseLine
                || getLastBaseLine() != oldLastBaseLine
                || this.marginTop != oldMarginTop
                || this.marginBottom != oldMarginBottom) {
            if (parent != null) {
                // Hands the parent the size from before the relayout, with Side.NONE and -1 for
                // the old bottom.
                parent.paintRelayout(this, oldWidth, oldHeight, Side.NONE, -1);
            }
        } else {
            // The geometry is unchanged, so only this box's own area is repainted.
            repaint(0, 0, width, height, true);
        }
    }

    /**
     * Lays out the children at the origin, then sizes the box from the item plus its positive
     * horizontal margins, widened to availableWidth when that is given. It then places the item
     * horizontally, hangs the labels on either side and aligns everything vertically. A
     * non-positive availableWidth means no width limit.
     */
    public void layout(int availableWidth, int availableHeight,
                       boolean layoutChildren) {
        Gadget startLabel = getStartLabel();
        Gadget item = getItem();
        Gadget endLabel = getEndLabel();

        for (int i = 0; i < children.length; ++i) {
            Gadget child = children[i];

            if (layoutChildren) {
                if (child == item) {
                    // The item must implement Styled. Its positive margins come off the width it
                    // is offered so that item plus margins fits the box. Example: availableWidth
                    // 300, marginLeft 20 and marginRight -1 give 280; a result of 0 or less
                    // becomes 1.
                    Style style = ((Styled) item).getStyle();

                    int childAvailableWidth;
                    if (availableWidth > 0) {
                        childAvailableWidth = availableWidth;
                        if (style.marginLeft > 0) {
                            childAvailableWidth -= style.marginLeft;
                        }
                        if (style.marginRight > 0) {
                            childAvailableWidth -= style.marginRight;
                        }
                        if (childAvailableWidth <= 0) {
                            childAvailableWidth = 1;
                        }
                    } else {
                        // With no width limit the item is offered -1.
                        childAvailableWidth = -1;
                    }

                    child.layout(childAvailableWidth, -1, true);
                } else {
                    // Labels are laid out with no size limit.
                    child.layout(-1, -1, true);
                }
            }

            // Every child starts at 0,0, because the alignment code below adds offsets to the y
            // values with +=.
            child.y = child.x = 0;
        }

        // With no item, a 1x1 Box stands in so that label placement and height still have
        // something to work from. It is never added as a child. Its -1 margins add no width and
        // centre it.
        if (item == null) {
            // A fake item with width = height = 1.
            item = new Box() {
                    protected void layoutContent(int availableWidth,
                                                 int availableHeight,
                                                 boolean layoutChildren) {
                        height = width = 1;
                    }

                    protected void paintContent(Graphics g) {}
                };
            Style style = new Style();
            style.marginLeft = style.marginRight = -1;
            ((Box) item).setStyle(style);
            item.layout(-1, -1, false);
        }

        // Compute the outer width and item.x.
        Styled si = (Styled) item;
        Style style = si.getStyle();

        // Negative margins add nothing. Example: item width 100, marginLeft 20, marginRight -1
        // gives 120; with availableWidth 300 the box widens to 300.
        int outerWidth = item.width;
        if (style.marginLeft > 0) {
            outerWidth += style.marginLeft;
        }
        if (style.marginRight > 0) {
            outerWidth += style.marginRight;
        }

        if (availableWidth > 0 && outerWidth < availableWidth) {
            outerWidth = availableWidth;
        }
        if (outerWidth == 0) {
            outerWidth = 1;
        }
        width = outerWidth;

        // A non-negative left margin anchors the item at the left. Otherwise a non-negative right
        // margin anchors it at the right, and if both are negative it is centred. Example:
        // outerWidth 300, item width 100, marginLeft -1, marginRight 10 gives x = 190.
        if (style.marginLeft >= 0) {
            item.x = style.marginLeft;
        } else if (style.marginRight >= 0) {
            item.x = outerWidth - (item.width + style.marginRight);
        } else {
            item.x = (outerWidth - item.width) / 2;
        }

        // Now adjust item.y and label.x and label.y.
        if (startLabel != null) {
            // The label starts at item.x minus the larger of marginLeft and its own width.
            // Example: item.x 20, marginLeft 20, label width 12 gives x 0. A label 30 wide would
            // start at -10.
            if (startLabelOffset == FILL) {
                startLabel.x = item.x - Math.max(style.marginLeft,
                                                 startLabel.width);
            } else {
                // Example: item.x 20, label width 12, offset 4 gives x 4, leaving a gap of 4
                // before the item.
                startLabel.x = item.x - (startLabel.width + startLabelOffset);
            }

            // Align start label and item base lines.
            if (item instanceof TextLines) {
                // A label that is not text uses its height as its baseline, so its bottom sits on
                // the item's first baseline. Whichever of the two has the smaller baseline is
                // pushed down by the difference; for example, item baseline 14 and label baseline
                // 10 give label.y 4. The step is skipped if either baseline is negative.
                int itemBaseLine = ((TextLines) item).getFirstBaseLine();

                int labelBaseLine;
                if (startLabel instanceof TextLines) {
                    labelBaseLine = ((TextLines) startLabel).getFirstBaseLine();
                } else {
                    labelBaseLine = startLabel.height;
                }

                if (itemBaseLine >= 0 && labelBaseLine >= 0) {
                    if (itemBaseLine > labelBaseLine) {
                        startLabel.y = itemBaseLine - labelBaseLine;
                    } else {
                        item.y = labelBaseLine - itemBaseLine;
                    }
                }
            }
        }

        if (endLabel != null) {
            if (endLabelOffset == FILL) {
                // The label's right edge lies at the item's right edge plus the larger of
                // marginRight and the label width. Example: item.x 20, width 100, marginRight 30,
                // label width 12 gives x 138, so its right edge is at 150.
                endLabel.x = item.x + item.width
                    + Math.max(style.marginRight, endLabel.width)
                    - endLabel.width;
            } else {
                endLabel.x = item.x + item.width + endLabelOffset;
            }

            // Align end label and item base lines.
            boolean alignByBox = true;
            if (item instanceof TextLines) {
                // Uses the item's last baseline shifted by item.y, which the start-label step may
                // already have moved. When the label is the lower one, the item and the start
                // label move down together so that their earlier alignment holds.
                int itemBaseLine = ((TextLines) item).getLastBaseLine();

                int labelBaseLine;
                if (endLabel instanceof TextLines) {
                    labelBaseLine = ((TextLines) endLabel).getFirstBaseLine();
                } else {
                    labelBaseLine = endLabel.height;
                }

                if (itemBaseLine >= 0 && labelBaseLine >= 0) {
                    itemBaseLine += item.y;
                    if (itemBaseLine > labelBaseLine) {
                        endLabel.y = itemBaseLine - labelBaseLine;
                    } else {
                        item.y += labelBaseLine - itemBaseLine;
                        if (startLabel != null) {
                            startLabel.y += labelBaseLine - itemBaseLine;
                        }
                    }
                    // Baselines are aligned, so the bottom-edge alignment below is skipped; it
                    // applies when the item or the label has no usable baseline.
                    alignByBox = false;
                }
            }

            if (alignByBox) {
                // Aligns bottom edges. Example: item.y 0, item height 30, end label height 12
                // gives label.y 18. A taller label pushes the item and start label down instead.
                int itemBottom = item.y + item.height;
                if (itemBottom > endLabel.height) {
                    endLabel.y = itemBottom - endLabel.height;
                } else {
                    item.y += endLabel.height - itemBottom;
                    if (startLabel != null) {
                        startLabel.y += endLabel.height - itemBottom;
                    }
                }
            }
        }

        // The height is the lowest bottom edge among the item and labels, and at least 1.
        height = item.y + item.height;
        if (startLabel != null) {
            if (startLabel.y + startLabel.height > height) {
                height = startLabel.y + startLabel.height;
            }
        }
        if (endLabel != null) {
            if (endLabel.y + endLabel.height > height) {
                height = endLabel.y + endLabel.height;
            }
        }
        if (height == 0) {
            height = 1;
        }

        // The margins are taken from the item, or from the placeholder when there is none.
        int marginTop = si.getMarginTop();
        int marginBottom = si.getMarginBottom();
        this.marginTop = (short) (marginTop > Short.MAX_VALUE ?
                                  Short.MAX_VALUE : marginTop);
        this.marginBottom = (short) (marginBottom > Short.MAX_VALUE ?
                                     Short.MAX_VALUE : marginBottom);
    }

    /**
     * Only the item inherits the parent's constraints for this box. Its height is fixed at -1, and
     * its width loses the item's positive margins just as in layout, with a floor of 1. Labels,
     * and an item in a box without a parent, get -1 for both, the value layout uses for no limit.
     */
    public void getSizeConstraints(Gadget child, Dimension constraints) {
        if (child == getItem() && parent != null) {
            parent.getSizeConstraints(this, constraints);

            // Prohibit vertical resize.
            constraints.height = -1;

            // Adjust width.
            if (constraints.width > 0) {
                // Remove margins (as in layout).
                Style style = ((Styled) child).getStyle();
                if (style.marginLeft > 0) {
                    constraints.width -= style.marginLeft;
                }
                if (style.marginRight > 0) {
                    constraints.width -= style.marginRight;
                }
                if (constraints.width <= 0) {
                    constraints.width = 1;
                }
            }
        } else {
            constraints.width = constraints.height = -1;
        }
    }

    public void paintRelayout(Gadget child, int oldWidth, int oldHeight,
                              GadgetContainer.Side side, int oldBottom) {
        Styled s = (Styled) child;
        // A child whose margins can change may alter this box's margins, so it always gets the
        // full relayout.
        if (s.hasDynamicVerticalMargins()) {
            doPaintRelayout(child, oldWidth, oldHeight, side, oldBottom);
        } else {
            Style style;

            // Fast path when the item changes at its bottom: a non-negative left margin fixes
            // item.x regardless of width, and with no end label nothing depends on the item's
            // bottom or last baseline. Only this box's height is recomputed, with no layout call.
            if (side == GadgetContainer.Side.BOTTOM
                && child == getItem()
                && (style = s.getStyle()).marginLeft >= 0
                && getEndLabel() == null) {
                Gadget startLabel = getStartLabel();

                // Keeps this box's own height, since the oldHeight parameter belongs to the child.
                int oldHeight2 = height;

                height = child.y + child.height;
                if (startLabel != null) {
                    if (startLabel.y + startLabel.height > height) {
                        height = startLabel.y + startLabel.height;
                    }
                }
                if (height == 0) {
                    height = 1;
                }

                oldBottom = child.y + child.height - oldBottom;
                if (parent != null) {
                    parent.paintRelayout(this, width, oldHeight2,
                                         GadgetContainer.Side.BOTTOM,
                                         height - oldBottom);
                }
            } else {
                doPaintRelayout(child, oldWidth, oldHeight, side, oldBottom);
            }
        }
    }

    /**
     * Same comparison as refresh, but it passes false to relayout where refresh passes true.
     */
    protected void doPaintRelayout(Gadget child, int oldChildWidth,
                                   int oldChildHeight,
                                   GadgetContainer.Side side,
                                   int oldChildBottom) {
        // See also refresh().

        int oldWidth = width;
        int oldHeight = height;
        int oldFirstBaseLine = getFirstBaseLine();
        int oldLastBaseLine = getLastBaseLine();
        short oldMarginTop = this.marginTop;
        short oldMarginBottom = this.marginBottom;

        relayout(false);

        if (width != oldWidth
                || height != oldHeight
                || getFirstBaseLine() != oldFirstBaseLine
                || getLastBaseLine() != oldLastBaseLine
                || this.marginTop != oldMarginTop
                || this.marginBottom != oldMarginBottom) {
            if (parent != null) {
                parent.paintRelayout(this, oldWidth, oldHeight, Side.NONE, -1);
            }
        } else {
            repaint(0, 0, width, height, true);
        }
    }

    // TextLines.

    public int getFirstBaseLine() {
        // The item's baseline translated into this box by item.y, for example item.y 4 and
        // baseline 14 give 18. Returns -1 when there is no item, the item is not TextLines, or its
        // baseline is negative.
        Gadget item = getItem();
        if (item != null && item instanceof TextLines) {
            int baseLine = ((TextLines) item).getFirstBaseLine();
            return (baseLine < 0) ? -1 : item.y + baseLine;
        } else {
            return -1;
        }
    }

    /**
     * Same as getFirstBaseLine, using the item's last baseline.
     */
    public int getLastBaseLine() {
        Gadget item = getItem();
        if (item != null && item instanceof TextLines) {
            int baseLine = ((TextLines) item).getLastBaseLine();
            return (baseLine < 0) ? -1 : item.y + baseLine;
        } else {
            return -1;
        }
    }
}
