/*
 * An abstract styled container that wraps a subclass's content layout in the style's border and
 * padding. layout shrinks the available size by the border and padding and lets layoutContent size
 * the content, or layoutEmptyContent when there are no children. It then shifts every child past
 * the top-left border and padding and grows width and height by the full amounts. paint and print
 * draw the box first and then either the children or the empty-content placeholder inside the same
 * border and padding.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;

import java.awt.Dimension;
import java.awt.Graphics;

//-----------------------------------------
// Styled container of Gadgets.
//-----------------------------------------

public abstract class ContainerBox extends GadgetContainer implements Styleable
{
    /**
     * Read by layout, paint and the margin getters; the constructor sets it before any of them
     * run.
     */
    protected Style style;

    //------------------------------------------------

    protected ContainerBox()
    {
	this(Box.DEFAULT_STYLE);
    }

    protected ContainerBox(Style style)
    {
	setStyle(style);
    }

    //------------------------------------------------

    public void setStyle(Style style)
    {
	this.style = style;
    }

    public Style getStyle()
    {
	return style;
    }

    /**
     * The margins come straight from the style, whatever the content.
     */
    public boolean hasDynamicVerticalMargins()
    {
	return false;
    }

    public int getMarginTop()
    {
        return style.marginTop;
    }

    public int getMarginBottom()
    {
        return style.marginBottom;
    }

    //------------------------------------------------

    public void layout(int availableWidth, int availableHeight,
                       boolean layoutChildren)
    {
	// Example: border 2 with padding left 3 and right 3 gives dxBorderPadding 5 and
	// availableWidthBP 10, so 100 available becomes 90 and each child moves 5 right.
	int dxBorderPadding =
	    style.borderWidth + style.paddingLeft;
	int dyBorderPadding =
	    style.borderWidth + style.paddingTop;
	int availableWidthBP = dxBorderPadding +
	    style.borderWidth + style.paddingRight;
	int availableHeightBP = dyBorderPadding +
	    style.borderWidth + style.paddingBottom;

	// Non-positive values mean unconstrained and pass through unchanged. A constrained size too
	// small for the border and padding becomes 1 rather than turning into unconstrained.
	if (availableWidth > 0) {
	    availableWidth -= availableWidthBP;
	    if (availableWidth <= 0) {
		availableWidth = 1;
	    }
	}

	if (availableHeight > 0) {
	    availableHeight -= availableHeightBP;
	    if (availableHeight <= 0) {
		availableHeight = 1;
	    }
	}

	//------------------------

	if (children.length == 0) {
	    layoutEmptyContent(availableWidth, availableHeight);
	} else {
	    layoutContent(availableWidth, availableHeight, layoutChildren);

	    // Reclaim space taken by Border and Padding:
	    // - by moving children.
	    for (Gadget child : children) {
		child.x += dxBorderPadding;
		child.y += dyBorderPadding;
	    }
	}

	// The content size plus the border and padding on both sides gives the outer size.
	width += availableWidthBP;
	height += availableHeightBP;
    }

    protected void layoutEmptyContent(int availableWidth, int availableHeight)
    {
	Dimension size = Box.getEmptyContentSize(this, style);
	width = size.width;
	height = size.height;

	// The placeholder still fills any known width.
	if (availableWidth > 0 && width < availableWidth) {
	    width = availableWidth;
	}
    }

    protected abstract void layoutContent(int availableWidth, int availableHeight,
                                          boolean layoutChildren);

    //------------------------------------------------

    public void paint(Graphics g)
    {
	Box.drawBox(g, style, width, height);

	if (children.length == 0) {
	    paintEmptyContent(g);
	} else {
	    paintContent(g);
	}
    }

    protected void paintEmptyContent(Graphics g)
    {
	int dxBorderPadding =
	    style.borderWidth + style.paddingLeft;
	int dyBorderPadding =
	    style.borderWidth + style.paddingTop;
	int availableWidthBP = dxBorderPadding +
	    style.borderWidth + style.paddingRight;
	int availableHeightBP = dyBorderPadding +
	    style.borderWidth + style.paddingBottom;

	// This is the content area inside the border and padding, matching what layout added.
	int availableWidth = width - availableWidthBP;
	int availableHeight = height - availableHeightBP;

	g.translate(dxBorderPadding, dyBorderPadding);
	Box.drawEmptyContent(g, style, availableWidth, availableHeight);	    
    }

    protected void paintContent(Graphics g)
    {
	// GadgetContainer paints the children.
	super.paint(g);
    }

    public void print(Graphics g)
    {
	Box.drawBox(g, style, width, height);

	if (children.length == 0) {
	    printEmptyContent(g);
	} else {
	    printContent(g);
	}
    }

    protected void printEmptyContent(Graphics g)
    {
	// Printing the placeholder draws the same as painting it.
	paintEmptyContent(g);
    }

    protected void printContent(Graphics g)
    {
	super.print(g);
    }
}
