/*
 * Stacks styled children vertically inside a block and collapses adjacent vertical margins, so the
 * gap between two siblings is the larger of the upper one's bottom margin and the lower one's top
 * margin. layoutContent works out each child's y, the box width from the widest child plus its
 * margins, and each child's x from its left margin, its right margin or centring. It also sets the
 * first and last baselines and this box's own, possibly collapsed, margins. When a child reports a
 * size change, paintRelayout picks a cheap update where it can: repaint a strip, or shift the
 * later siblings. Otherwise it falls back to doPaintRelayout, which tells the parent when this
 * box's own geometry changed.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;

import java.awt.Dimension;

public class Division extends TextLineContainerBox
{
    protected short marginTop;
    protected short marginBottom;

    public Division()
    {
    }

    public Division(Style style)
    {
	super(style);
    }

    public void setStyle(Style style)
    {
	super.setStyle(style);
	// Clamp before the narrowing cast so a large style margin cannot wrap around into a negative
	// short.
	marginTop = (short) (style.marginTop > Short.MAX_VALUE ?
			     Short.MAX_VALUE : style.marginTop);
	marginBottom = (short) (style.marginBottom > Short.MAX_VALUE ?
				Short.MAX_VALUE : style.marginBottom);
    }

    /**
     * Without a vertical border or padding, the first and last children's margins collapse through
     * this box, and layoutContent widens this box's margins to match them.
     */
    public boolean hasDynamicVerticalMargins()
    {
	return !style.hasVerticalBorderOrPadding();
    }

    public int getMarginTop()
    {
	return marginTop;
    }

    public int getMarginBottom()
    {
	return marginBottom;
    }

    public void refresh()
    {
	// Snapshot geometry and margins so that, after relayout, an unchanged box only repaints
	// itself; any difference is reported to the parent, because siblings may need to move.
	int oldWidth = width;
	int oldHeight = height;
	int oldFirstBaseLine = firstBaseLine;
	int oldLastBaseLine = lastBaseLine;
	int oldMarginTop = marginTop;
	int oldMarginBottom = marginBottom;

	relayout(true);

	if (width == oldWidth && height == oldHeight &&
		firstBaseLine == oldFirstBaseLine &&
		lastBaseLine == oldLastBaseLine &&
		marginTop == oldMarginTop &&
		marginBottom == oldMarginBottom) {
	    repaint(0, 0, width, height, true);
	} else {
	    if (parent != null) {
		parent.paintRelayout(this, oldWidth, oldHeight,
				     GadgetContainer.Side.NONE, -1);
	    }
	}
    }

    protected void layoutEmptyContent(int constraintW, int constraintH)
    {
	super.layoutEmptyContent(constraintW, constraintH);

	// -1 means no baseline; an empty box falls back to its style's own margins.
	firstBaseLine = lastBaseLine = -1;
	marginTop = (short) (style.marginTop > Short.MAX_VALUE ?
			     Short.MAX_VALUE : style.marginTop);
	marginBottom = (short) (style.marginBottom > Short.MAX_VALUE ?
				Short.MAX_VALUE : style.marginBottom);
    }

    protected void layoutContent(int constraintW, int constraintH,
	    boolean forceConstraints)
    {
	// A forced layout with no usable width uses the widest child's natural width; intrinsicWidth
	// lays every child out unconstrained to find it.
	if (forceConstraints && constraintW <= 0) {
	    constraintW = intrinsicWidth();
	}

	// ---

	boolean first = !style.hasVerticalBorderOrPadding();
	// When there is border or padding, first starts false, so even the first child is placed at 0
	// plus its top margin.
	int prevBottom = 0;
	int prevMarginBottom = 0;

	width = 0;

	int marginTop;
	int marginBottom;
	int n = children.length;

	for (int i = 0; i < n; ++i) {
	    Gadget child = children[i];
	    Styled styledChild = (Styled) child;
	    Style childStyle = styledChild.getStyle();

	    if (forceConstraints) {
		int tmp;

		if (constraintW > 0) {
		    tmp = constraintW;

		    // Only positive margins reduce the available width, because negative ones request
		    // automatic alignment (see the x placement below); e.g. constraint 100 with margins 10
		    // and 20 gives 70, floored at 1.
		    if (childStyle.marginLeft > 0) {
			tmp -= childStyle.marginLeft;
		    }
		    if (childStyle.marginRight > 0) {
			tmp -= childStyle.marginRight;
		    }
		    if (tmp <= 0) {
			tmp = 1;
		    }
		} else {
		    tmp = -1;
		}

		child.layout(tmp, -1, true);
	    }

	    // ---

	    int cw = child.width;

	    if (childStyle.marginLeft > 0) {
		cw += childStyle.marginLeft;
	    }
	    if (childStyle.marginRight > 0) {
		cw += childStyle.marginRight;
	    }

	    if (cw > width) {
		width = cw;
	    }

	    // ---

	    marginTop = styledChild.getMarginTop();
	    marginBottom = styledChild.getMarginBottom();

	    if (first) {
		child.y = 0;
		first = false;
	    } else {
		// Collapsed gap: previous bottom 50, previous bottom margin 12, own top margin 8 gives y =
		// 62.
		child.y = prevBottom + 
		    (prevMarginBottom > marginTop ? prevMarginBottom : marginTop);
	    }

	    prevBottom = child.y + child.height;
	    prevMarginBottom = marginBottom;
	}

	// ---

	if (constraintW > 0 && width < constraintW) {
	    width = constraintW;
	}

	height = prevBottom;

	// With border or padding, the last child's bottom margin stays inside this box; otherwise it
	// is merged into this box's marginBottom further down.
	if (style.hasVerticalBorderOrPadding()) {
	    height += prevMarginBottom;
	}

	// Enforce a minimum size of 1x1, which also covers the empty-children case.
	if (width < 1) {
	    width = 1;
	}
	if (height < 1) {
	    height = 1;
	}

	firstBaseLine = lastBaseLine = -1;

	int tmpTop = style.marginTop;
	int tmpBottom = style.marginBottom;

	if (n > 0) {
	    for (int i = 0; i < n; ++i) {
		Gadget child = children[i];
		Style childStyle = ((Styled) child).getStyle();

		// A margin of 0 or more anchors the child to that side; if both are negative the child is
		// centred, e.g. width 100 and child 40 gives x = 30.
		if (childStyle.marginLeft >= 0) {
		    child.x = childStyle.marginLeft;
		} else if (childStyle.marginRight >= 0) {
		    child.x = width - childStyle.marginRight - child.width;
		} else {
		    child.x = (width - child.width) / 2;
		}
	    }

	    // Baselines from the first and last children are moved into this box's coordinates; -1 is
	    // kept when the child has none.
	    Gadget child = children[0];

	    if (child instanceof TextLines) {
		firstBaseLine = ((TextLines) child).getFirstBaseLine();
		if (firstBaseLine >= 0) {
		    firstBaseLine += child.y;
		}
	    }

	    child = children[n - 1];

	    if (child instanceof TextLines) {
		lastBaseLine = ((TextLines) child).getLastBaseLine();
		if (lastBaseLine >= 0) {
		    lastBaseLine += child.y;
		}
	    }

	    // ---

	    if (!style.hasVerticalBorderOrPadding()) {
		int margin;

		margin = ((Styled) children[0]).getMarginTop();
		if (margin > tmpTop) {
		    tmpTop = margin;
		}

		margin = ((Styled) children[n - 1]).getMarginBottom();
		if (margin > tmpBottom) {
		    tmpBottom = margin;
		}
	    }
	}

	this.marginTop = (short) (tmpTop > Short.MAX_VALUE ?
				  Short.MAX_VALUE : tmpTop);
	this.marginBottom = (short) (tmpBottom > Short.MAX_VALUE ?
				     Short.MAX_VALUE : tmpBottom);
    }

    /**
     * Returns the widest child width plus its positive horizontal margins, or 0 with no children;
     * it relayouts every child as a side effect.
     */
    protected int intrinsicWidth()
    {
	int answer = 0;

	for (Gadget child : children) {
	    Style childStyle = ((Styled) child).getStyle();

	    child.layout(-1, -1, true);

	    int cw = child.width;

	    if (childStyle.marginLeft > 0) {
		cw += childStyle.marginLeft;
	    }
	    if (childStyle.marginRight > 0) {
		cw += childStyle.marginRight;
	    }

	    if (cw > answer) {
		answer = cw;
	    }
	}

	return answer;
    }

    public void getSizeConstraints(Gadget child, Dimension answer)
    {
	// Height is left unconstrained; the child's width is the content width minus its positive
	// margins, floored at 1. A non-positive content width is returned unchanged.
	Box.getContentSizeConstraints(this, style, answer);
	answer.height = -1;

	if (answer.width <= 0) {
	    return;
	}

	// ---

	Style childStyle = ((Styled) child).getStyle();

	if (childStyle.marginLeft > 0) {
	    answer.width -= childStyle.marginLeft;
	}
	if (childStyle.marginRight > 0) {
	    answer.width -= childStyle.marginRight;
	}

	if (answer.width <= 0) {
	    answer.width = 1;
	}
    }

    public void paintRelayout(Gadget child, int oldWidth, int oldHeight,
	    GadgetContainer.Side side, int extent)
    {
	Styled styledChild = (Styled) child;

	// A child with dynamic margins can change the collapsed gaps, so only a full relayout is
	// correct.
	if (styledChild.hasDynamicVerticalMargins()) {
	    doPaintRelayout(child, oldWidth, oldHeight, side, extent);
	    return;
	}

	// ---

	boolean sameWidth = child.width == oldWidth;

	if (child.height == oldHeight && !sameWidth) {
	    // Child has "fixed" vertical margins and only its width changed.

	    Style childStyle = styledChild.getStyle();

	    int cw1 = child.width;
	    int cw2 = oldWidth;

	    if (childStyle.marginLeft > 0) {
		cw1 += childStyle.marginLeft;
		cw2 += childStyle.marginLeft;
	    }
	    if (childStyle.marginRight > 0) {
		cw1 += childStyle.marginRight;
		cw2 += childStyle.marginRight;
	    }

	    // Content width is this box's width minus both borders and the horizontal padding.
	    int myWidth = this.width - (this.style.borderWidth +
		this.style.paddingLeft + this.style.paddingRight +
		this.style.borderWidth);
	    if (myWidth <= 0) {
		myWidth = 1;
	    }

	    // The old width sat strictly inside the content width and the new one still fits, so this
	    // box's width need not change.
	    if (cw1 <= myWidth && cw2 < myWidth) {
		if (childStyle.marginLeft >= 0) {
		    int x;
		    if (side == GadgetContainer.Side.RIGHT) {
			// extent is measured from the child's right edge; repainting starts where the change
			// begins.
			x = child.x + child.width - extent;
		    } else {
			x = child.x;
		    }

		    // Repaint from the first changed column to the right edge of the content area, over
		    // the child's rows only.
		    repaint(x, child.y, myWidth - x, child.height, true);
		} else if (childStyle.marginRight >= 0) {
		    // Right-aligned and centred children must be repositioned because their x depends on
		    // their own width, so the whole content row is repainted.
		    int x = this.style.borderWidth + this.style.paddingLeft +
			(myWidth - childStyle.marginRight - child.width);
		    child.x = x;

		    repaint(this.style.borderWidth + this.style.paddingLeft,
			    child.y, myWidth, child.height, true);
		} else {
		    int x = this.style.borderWidth + this.style.paddingLeft +
			(myWidth - child.width) / 2;
		    child.x = x;

		    repaint(this.style.borderWidth + this.style.paddingLeft,
			    child.y, myWidth, child.height, true);
		}
	    } else {
		doPaintRelayout(child, oldWidth, oldHeight, side, extent);
	    }
	} else {
	    if (sameWidth) {
		// Child has "fixed" width but may have "dynamic" height.

		int deltaH = child.height - oldHeight;

		// Margins are fixed, so shifting every later sibling by deltaH and growing this box by the
		// same amount keeps all gaps unchanged; e.g. a child that grows 10 pushes every later
		// sibling down 10.
		int n = children.length;
		int childIndex = indexOfChild(child);

		for (int i = childIndex + 1; i < n; ++i) {
		    Gadget sibling = children[i];
		    sibling.y += deltaH;
		}

		height += deltaH;

		// The first baseline moves only if the changed child is the first one; the last baseline
		// is always recomputed because the last child may have shifted.
		if ((childIndex == 0) && (child instanceof TextLines)) {
		    firstBaseLine = ((TextLines) child).getFirstBaseLine();
		    if (firstBaseLine >= 0) {
			firstBaseLine += child.y;
		    }
		}
		
		Gadget lastChild = children[n - 1];
		if (lastChild instanceof TextLines) {
		    lastBaseLine = ((TextLines) lastChild).getLastBaseLine();
		    if (lastBaseLine >= 0) {
			lastBaseLine += lastChild.y;
		    }
		}

		// Move down. Coordinates in "this"'s coordinate system.

		int oldY;

		if (side == GadgetContainer.Side.BOTTOM) {
		    // extent is the number of changed pixels measured from the child's bottom edge.
		    oldY = child.y + child.height - extent;
		} else {
		    oldY = child.y;
		}

		// Report the old size, and report that the changed area runs from oldY down to the bottom;
		// e.g. height 200 and oldY 120 give an extent of 80.
		if (parent != null) {
		    parent.paintRelayout(this, width, height - deltaH,
			    GadgetContainer.Side.BOTTOM, height - oldY);
		}
	    } else {
		// Both width and height of the child have changed.

		doPaintRelayout(child, oldWidth, oldHeight, side, extent);
	    }
	}
    }

    protected void doPaintRelayout(Gadget child, int oldWidth, int oldHeight,
	    GadgetContainer.Side side, int extent)
    {
	// Same compare-then-report pattern as refresh, but calls relayout(false).
	int oldWd = width;
	int oldHt = height;
	int oldFirstBaseLine = firstBaseLine;
	int oldLastBaseLine = lastBaseLine;
	int oldMarginTop = marginTop;
	int oldMarginBottom = marginBottom;

	relayout(false);

	if (width == oldWd && height == oldHt &&
		firstBaseLine == oldFirstBaseLine &&
		lastBaseLine == oldLastBaseLine &&
		marginTop == oldMarginTop &&
		marginBottom == oldMarginBottom) {
	    repaint(0, 0, width, height, true);
	} else {
	    if (parent != null) {
		parent.paintRelayout(this, oldWd, oldHt,
				     GadgetContainer.Side.NONE, -1);
	    }
	}
    }
}
