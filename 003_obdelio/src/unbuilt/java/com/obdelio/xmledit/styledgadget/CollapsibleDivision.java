/*
 * A vertically stacked styled division that can hide a run of its children and show one image in
 * their place; a button-1 click on that image expands it again. When collapsed, the children from
 * index notCollapsibleHead up to length - notCollapsibleFoot - 1 are moved to -1000000 on both
 * axes, far outside the drawn area. layoutContent makes two passes over the children. The first
 * stacks them with collapsing margins and finds the width; the second sets x positions once the
 * width is final and places the image. Painting, printing and mouse handling then use the image
 * position stored by that layout.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.CollapsibleGadget;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

//-----------------------------------------
// A collapsible Division. Styled.
//-----------------------------------------

public class CollapsibleDivision extends Division implements CollapsibleGadget
{
    /**
     * Only affects the next layout; setCollapsed itself does not relayout.
     */
    private boolean collapsed;
    /**
     * The number of leading and trailing children kept visible when collapsed, each clamped to
     * 0..127 by its setter.
     */
    private byte notCollapsibleHead;
    private byte notCollapsibleFoot;

    /**
     * Null means the image follows the first hidden child's margins; otherwise RIGHT, CENTER or
     * any other value (placed left) align it within the full width.
     */
    private Style.TextAlign collapsedImageAlign;
    private Image collapsedImage = Icon.get("expand-down");
    /**
     * The image position in this gadget's coordinates, with border and padding included; it is
     * valid only after layout.
     */
    private int collapsedImageX;
    private int collapsedImageY;

    // The x and y value of the hidden children of a collapsed
    // CollapsibleDivision.
    private static final int OUT_OF_SIGHT = -1000000;

    //------------------------------------------------

    public CollapsibleDivision()
    {
	this(Box.DEFAULT_STYLE);
    }

    public CollapsibleDivision(Style style)
    {
	super(style);

	collapsedImageAlign = null;
    }
    
    //------------------------------------------------

    public void setNotCollapsibleHead(int head)
    {
	// Values above 127 are capped so they fit the byte field.
	if (head < 0) {
	    head = 0;
	} else if (head > Byte.MAX_VALUE) {
	    head = Byte.MAX_VALUE;
	}

	notCollapsibleHead = (byte) head;
    }

    public int getNotCollapsibleHead()
    {
	return notCollapsibleHead;
    }

    public void setNotCollapsibleFoot(int foot)
    {
	if (foot < 0) {
	    foot = 0;
	} else if (foot > Byte.MAX_VALUE) {
	    foot = Byte.MAX_VALUE;
	}

	notCollapsibleFoot = (byte) foot;
    }

    public int getNotCollapsibleFoot()
    {
	return notCollapsibleFoot;
    }

    //------------------------------------------------

    public void setCollapsedImage(Image collapsedImage)
    {
	this.collapsedImage = collapsedImage;
    }

    public Image getCollapsedImage()
    {
	return collapsedImage;
    }

    public void setCollapsedImageAlign(Style.TextAlign collapsedImageAlign)
    {
	this.collapsedImageAlign = collapsedImageAlign;
    }

    public Style.TextAlign getCollapsedImageAlign()
    {
	return collapsedImageAlign;
    }

    //------------------------------------------------

    public void setCollapsed(boolean collapsed)
    {
	this.collapsed = collapsed;
    }

    public boolean isCollapsed()
    {
	return collapsed;
    }

    public boolean isCollapsible()
    {
	// Collapsible only if at least one child lies between the kept head and foot: 5 children with
	// head 1 and foot 1 give 2 < 5, and children 1 to 3 are hidden.
	return ((notCollapsibleHead + notCollapsibleFoot) < children.length);
    }

    //------------------------------------------------

    protected void layoutContent(int availableWidth, int availableHeight,
				 boolean layoutChildren)
    {
	// A non-positive width means unconstrained. When children are laid out, it is replaced by the
	// widest child plus its margins, so each child gets a definite width.
	if (layoutChildren && availableWidth <= 0) {
	    availableWidth = intrinsicWidth();
	}

        boolean hasVerticalBorderOrPadding = style.hasVerticalBorderOrPadding();

	boolean firstCollapsed = true;
	int collapsedWidth = 0;

	int y = 0;
	int previousMarginBottom = 0;
	width = 0;

	int length = children.length;

	for (int i = 0; i < length; i++) {
	    Gadget child = children[i];
	    Styled cs = (Styled) child;
	    Style childStyle = cs.getStyle();

	    if (layoutChildren) {
		// -1 lets the child choose its own width; otherwise the child's positive side margins are
		// taken off the available width.
		int childAvailableWidth = -1;

		if (availableWidth > 0) {
		    childAvailableWidth = availableWidth;

		    if (childStyle.marginLeft > 0) {
			childAvailableWidth -= childStyle.marginLeft;
		    }

		    if (childStyle.marginRight > 0) {
			childAvailableWidth -= childStyle.marginRight;
		    }
		}

		child.layout(childAvailableWidth, -1, true);
	    }

	    int marginTop = cs.getMarginTop();
            int marginBottom = cs.getMarginBottom();

	    // The hidden range. If head + foot reaches the child count, this test never holds and
	    // nothing is hidden.
	    if (collapsed && i >= notCollapsibleHead && i < length - notCollapsibleFoot) {
		child.y = OUT_OF_SIGHT;

		// Only the first hidden child yields the image; the other hidden children take no space.
		if (firstCollapsed) {
		    firstCollapsed = false;

		    if (collapsedImage != null) {
			int w = collapsedImage.getWidth(null);
			collapsedWidth = w;
			int ww = w;

			// Without an alignment, the image counts the first hidden child's positive side
			// margins, just as that child would.
			if (collapsedImageAlign == null) {
			    if (childStyle.marginLeft > 0) {
				ww += childStyle.marginLeft;
			    }
			    
			    if (childStyle.marginRight > 0) {
				ww += childStyle.marginRight;
			    }
			}

			if (ww > width) {
			    width = ww;
			}

			// The image takes the first hidden child's vertical slot, using the same margin rule
			// as visible children.
			if (i == 0 && !hasVerticalBorderOrPadding) {
			    collapsedImageY = 0;
			} else {
			    int d = (previousMarginBottom > marginTop) ?
				previousMarginBottom : marginTop;
			    collapsedImageY = y + d;
			}

			y = collapsedImageY + collapsedImage.getHeight(null);

			previousMarginBottom = marginBottom;
		    }
		}
	    } else {
		int w = child.width;

		if (childStyle.marginLeft > 0) {
		    w += childStyle.marginLeft;
		}

		if (childStyle.marginRight > 0) {
		    w += childStyle.marginRight;
		}

		if (w > width) {
		    width = w;
		}

		// With no vertical border or padding, the first child sits at the top and its top margin
		// passes to this division. Elsewhere sibling margins collapse to the larger one: a bottom
		// margin of 10 above a top margin of 6 gives a gap of 10.
		if (i == 0 && !hasVerticalBorderOrPadding) {
		    child.y = 0;
		} else {
		    int d = (previousMarginBottom > marginTop) ?
			previousMarginBottom : marginTop;
		    child.y = y + d;
		}

		y = child.y + child.height;

		previousMarginBottom = marginBottom;
	    }
	}

	// Fills a known width even when every child is narrower.
	if (availableWidth > 0 && width < availableWidth) {
	    width = availableWidth;
	}

	height = y;

	if (hasVerticalBorderOrPadding) {
	    // lastGadget's margin-bottom is part of ours then.
	    height += previousMarginBottom;
	}

	//------------------------
	// Adjust final dimensions of self and children.

	if (width < 1) {
	    width = 1;
	}

	if (height < 1) {
	    height = 1;
	}

        // Baselines stay -1 unless the first or last visible child supplies one.
        lastBaseLine = -1;
        firstBaseLine = -1;

        // Starts from the division's own margins, which the children's margins may raise below.
        int marginTop = style.marginTop;
        int marginBottom = style.marginBottom;

	if (length > 0) {
	    boolean firstCollapsed2 = true;

	    Gadget firstChild = null;
	    Gadget lastChild = null;

	    // Second pass: x depends on the final width, so it cannot be set during the first loop.
	    for (int i = 0; i < length; i++) {
		Gadget child = children[i];
		Style childStyle = ((Styled) child).getStyle();

		if (collapsed && i >= notCollapsibleHead && i < length - notCollapsibleFoot) {
		    child.x = OUT_OF_SIGHT;

		    if (firstCollapsed2) {
			firstCollapsed2 = false;

			if (collapsedImage != null) {
			    if (collapsedImageAlign == null) {
				// Same horizontal rule as for visible children: a non-negative left margin aligns
				// left, otherwise a non-negative right margin aligns right, otherwise the item is
				// centred.
				if (childStyle.marginLeft >= 0) {
				    collapsedImageX = childStyle.marginLeft;
				} else if (childStyle.marginRight >= 0) {
				    collapsedImageX = width - childStyle.marginRight - collapsedWidth;
				} else {
				    collapsedImageX = (width - collapsedWidth) / 2;
				}
			    } else {
				switch (collapsedImageAlign) {
				case RIGHT:
				    collapsedImageX = width - collapsedWidth;
				    break;
				case CENTER:
				    collapsedImageX = (width - collapsedWidth) / 2;
				    break;
				default:
				    collapsedImageX = 0;
				    break;
				}
			    }
			    // Past the border and padding, as ContainerBox.layout moves the children after
			    // this method.
			    collapsedImageX += style.borderWidth + style.paddingLeft;
			    collapsedImageY += style.borderWidth + style.paddingTop;
			}
		    }
		} else {
		    // Hidden children are skipped, so first and last refer to visible children, which
		    // drive the baselines and inherited margins.
		    if (firstChild == null) {
			firstChild = child;
		    }

		    lastChild = child;

		    if (childStyle.marginLeft >= 0) {
			child.x = childStyle.marginLeft;
		    } else if (childStyle.marginRight >= 0) {
			child.x = width - childStyle.marginRight - child.width;
		    } else {
			child.x = (width - child.width) / 2;
		    }
		}
	    }

	    //------------------------
	    // baseLines.

	    if (firstChild != null) {
		// A TextLines child's baseline is moved into this division's space by the child's y, and
		// -1 stays -1.
		if (firstChild instanceof TextLines) {
		    firstBaseLine = ((TextLines) firstChild).getFirstBaseLine();
		    if (firstBaseLine >= 0) {
			firstBaseLine += firstChild.y;
		    }
		}

		if (lastChild instanceof TextLines) {
		    lastBaseLine = ((TextLines) lastChild).getLastBaseLine();
		    if (lastBaseLine >= 0) {
			lastBaseLine += lastChild.y;
		    }
		}

		//------------------------
		// We might take over the margins of our first and last gadgets.

		if (!hasVerticalBorderOrPadding) {
		    // With no vertical border or padding, the children's outer margins pass through, and
		    // the larger of the own and child margin wins.
		    int firstMarginTop = ((Styled) firstChild).getMarginTop();
		    int lastMarginBottom = ((Styled) lastChild).getMarginBottom();

		    // IMPORTANT: never assume, in later code, that
		    // marginTop == firstChild.style.marginTop or
		    // marginBottom == lastChild.style.marginBottom!

		    if (firstMarginTop > marginTop) {
			marginTop = firstMarginTop;
		    }
		    
		    if (lastMarginBottom > marginBottom) {
			marginBottom = lastMarginBottom;
		    }
		}
	    }
	}

	//------------------------

        this.marginTop = (short) ((marginTop > Short.MAX_VALUE) ?
				  Short.MAX_VALUE : marginTop);
        // The margins are stored as shorts, so larger values are capped at Short.MAX_VALUE.
        this.marginBottom = (short) ((marginBottom > Short.MAX_VALUE) ?
				     Short.MAX_VALUE : marginBottom);
    }

    protected int intrinsicWidth()
    {
	// Lays out every child unconstrained, then takes the widest visible child plus its positive
	// side margins, or the image width plus the first hidden child's margins. This matches the
	// width rule of layoutContent's first pass.
	int w = 0;
	boolean firstCollapsed = true;
	int length = children.length;

	for (int i = 0; i < length; i++) {
	    Gadget child = children[i];
	    Style childStyle = ((Styled) child).getStyle();

	    child.layout(-1, -1, true);

	    if (collapsed && i >= notCollapsibleHead && i < length - notCollapsibleFoot) {
		if (firstCollapsed) {
		    firstCollapsed = false;

		    if (collapsedImage != null) {
			int ww = collapsedImage.getWidth(null);

			if (collapsedImageAlign == null) {
			    if (childStyle.marginLeft > 0) {
				ww += childStyle.marginLeft;
			    }
			    
			    if (childStyle.marginRight > 0) {
				ww += childStyle.marginRight;
			    }
			}

			if (ww > w) {
			    w = ww;
			}
		    }
		}
	    } else {
		int ww = child.width;

		if (childStyle.marginLeft > 0) {
		    ww += childStyle.marginLeft;
		}

		if (childStyle.marginRight > 0) {
		    ww += childStyle.marginRight;
		}

		if (ww > w) {
		    w = ww;
		}
	    }
	}

	return w;
    }

    //------------------------------------------------

    public void paintRelayout(Gadget gadget, int x, int y,
                              GadgetContainer.Side side, int extent)
    {
	// While collapsed, relayout goes through doPaintRelayout instead of Division's version.
	if (collapsed && isCollapsible()) {
	    doPaintRelayout(gadget, x, y, side, extent);
	} else {
	    super.paintRelayout(gadget, x, y, side, extent);
	}
    }

    protected void paintContent(Graphics g)
    {
	super.paintContent(g);
	// The image is drawn after the content.
	drawCollapsedImage(g);
    }

    protected void printContent(Graphics g)
    {
	super.printContent(g);
	drawCollapsedImage(g);
    }

    private void drawCollapsedImage(Graphics g)
    {
	// The image is drawn only when children are actually hidden and an image is set.
	if (collapsed && isCollapsible() && collapsedImage != null)
	{
	    g.drawImage(collapsedImage, collapsedImageX, collapsedImageY, null);
	}
    }

    //------------------------------------------------

    public boolean grabsMouseButton(MouseEvent ev)
    {
	if (ev.getModifiers() == InputEvent.BUTTON1_MASK) {
	    // Grabs button 1 only over the image rectangle; elsewhere, or when expanded, the event is
	    // not grabbed.
	    if (collapsed && isCollapsible() && collapsedImage != null) {
		int x = ev.getX();
		int y = ev.getY();

		int w = collapsedImage.getWidth(null);
		int h = collapsedImage.getHeight(null);

		int cx = collapsedImageX;
		int cy = collapsedImageY;

		return (x >= cx && x < cx + w &&
			y >= cy && y < cy + h);
	    }
	}

	return false;
    }

    public void handleMouseEvent(MouseEvent ev)
    {
        if (ev.getModifiers() == InputEvent.BUTTON1_MASK) {
            // A click expands the division, and refresh applies the new layout so the hidden
            // children return.
            if (ev.getID() == MouseEvent.MOUSE_CLICKED) {
		setCollapsed(false);
		refresh();
            }
        }
    }
}
