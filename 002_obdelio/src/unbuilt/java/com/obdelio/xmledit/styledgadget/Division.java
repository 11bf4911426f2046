/*
 * Lays out a block box that stacks its children vertically, sizing each child to the content width
 * minus that child's positive horizontal margins. Adjacent vertical margins collapse to the larger
 * of the two. When the style has no border or padding, the first and last child's outer margins
 * also merge into this box's own top and bottom margins. Those margins are stored as shorts capped
 * at Short.MAX_VALUE. layoutContent computes size, child positions and the first and last
 * baselines in one pass. paintRelayout handles one child's size change: it takes cheap paths when
 * only width or only height changed, and otherwise falls back to doPaintRelayout.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;

import java.awt.Dimension;

public class Division extends TextLineContainerBox
{
    /**
     * Effective outer margins of this box. They start from the style and may be enlarged by the
     * first or last child's margin during layoutContent.
     */
    protected short marginTop;
    protected short marginBottom;

    public Division()
    {
    }

    public Division(Style style)
    {
        super(style);
    }

    //---------------------------------------------------------------
    // Styled.
    //---------------------------------------------------------------

    public void setStyle(Style style)
    {
        super.setStyle(style);
	// Values above Short.MAX_VALUE are capped before narrowing, so a style margin of 40000 is
	// stored as 32767 rather than wrapping.
	marginTop = 
	    (short) (style.marginTop > Short.MAX_VALUE ? 
		     Short.MAX_VALUE : style.marginTop);
	marginBottom = 
	    (short) (style.marginBottom > Short.MAX_VALUE ? 
		     Short.MAX_VALUE : style.marginBottom);
    }    

    /**
     * A parent's paintRelayout checks this and does a full relayout for such a child, because a
     * change inside it can alter the margins it exposes.
     */
    public boolean hasDynamicVerticalMargins()
    {
        // Margins of children may collapse with ours unless we have
        // a border or a padding.
        return !style.hasBorderOrPadding();
    }

    public int getMarginTop()
    {
	return marginTop;
    }

    public int getMarginBottom()
    {
	return marginBottom;
    }

    //---------------------------------------------------------------
    // Box.
    //---------------------------------------------------------------

    public void refresh()
    {
	// The old geometry is snapshotted so that after relayout(true) the code can tell a plain
	// repaint from a change the parent must absorb. The parent is given the old width and height.
	int oldWidth = width;
	int oldHeight = height;
	int oldFirstBaseLine = firstBaseLine;
	int oldLastBaseLine = lastBaseLine; 
	int oldMarginTop = marginTop;
	int oldMarginBottom = marginBottom; 

	relayout(true);

	if(width == oldWidth && height == oldHeight &&
	   firstBaseLine == oldFirstBaseLine && 
	   lastBaseLine == oldLastBaseLine &&
           marginTop == oldMarginTop && marginBottom == oldMarginBottom) {
	    // Position of children unchanged.
	    repaint(0, 0, width, height, true);
	} else if(parent != null) {
	    parent.paintRelayout(this, oldWidth, oldHeight, 
				 GadgetContainer.Side.NONE, -1);
	}
    }

    protected void layoutEmptyContent(int width, int height)
    {
	super.layoutEmptyContent(width, height);

	// An empty box has no baselines (-1 means none), and with no children there is nothing to
	// collapse, so the margins revert to the style's own.
	lastBaseLine = -1;
	firstBaseLine = -1;

	marginTop = 
	    (short) (style.marginTop > Short.MAX_VALUE ? 
		     Short.MAX_VALUE : style.marginTop);
	marginBottom = 
	    (short) (style.marginBottom > Short.MAX_VALUE ? 
		     Short.MAX_VALUE : style.marginBottom);
    }

    /**
     * The width argument is the available content width. A value of 0 or less means unconstrained,
     * and in that case children are laid out with -1.
     */
    protected void layoutContent(int width, int height, boolean deep)
    {
	boolean hasBorderOrPadding = style.hasBorderOrPadding();

	//---------------------------------------------------------------
	// 1. Compute width.
	//---------------------------------------------------------------

	// The width of a block element = width(parent) - left_margin - 
	//	 right_margin - left_border - right_border - left_padding - 
	//	 right_padding.
	// 
	// It so happens that width(parent) passed to this method above 
	// already accounts for the borders and paddings of this element so
	// the problem is trivial.

	int marginBottom = 0, newHeight = 0;

	// The local marginBottom holds the previous child's bottom margin and shadows the field.
	// this.width grows to the widest child plus that child's positive margins.
	this.width = 0;

	for(int i = 0; i < children.length; ++i) {
	    Gadget gadget = children[i];
	    Styled s = (Styled) gadget;
	    Style st = s.getStyle();

	    if(deep) {
	        int w;

		// Only positive margins are subtracted. For example, width 300 with margins 20 and 10
		// gives 270. A result of 0 or less becomes 1.
		if(width > 0) {
		    w = width; 

		    if(st.marginLeft > 0) {
			w -= st.marginLeft;
		    }
		    if(st.marginRight > 0) {
			w -= st.marginRight;
		    }

		    if(w <= 0) {
			w = 1;
		    }
		} else {
		    w = -1;
		}

		gadget.layout(w, -1, true);
	    }

	    int childWidth = gadget.width;
	    if(st.marginLeft > 0) {
		childWidth += st.marginLeft;
	    }
	    if(st.marginRight > 0) {
		childWidth += st.marginRight;
	    }

	    if(childWidth > this.width) {
		this.width = childWidth;
	    }

	    int marginTop = s.getMarginTop();
	    int marginBottom2 = s.getMarginBottom();

	    // Without border or padding, the first child sits at y 0 because its top margin collapses
	    // outward in step 4. Otherwise the gap is the larger of the previous bottom margin and
	    // this child's top margin. The first child then gets y equal to its top margin, since
	    // marginBottom starts at 0. For example, a child ending at 50 with bottom margin 10,
	    // followed by one with top margin 16, gives y 66.
	    if(i == 0 && !hasBorderOrPadding) {
		gadget.y = 0; 
	    } else {
		gadget.y = newHeight + 
		    (marginBottom > marginTop ? marginBottom : marginTop);
	    }

	    newHeight = gadget.y + gadget.height; 
	    marginBottom = marginBottom2;
	}

	// With border or padding, the last child's bottom margin stays inside the box. Otherwise it
	// merges into this box's bottom margin below.
	if(hasBorderOrPadding) {
	    newHeight += marginBottom;
	}

	// The box is never narrower than the given width and never smaller than 1 by 1.
	if(width > 0) {
	    if(this.width < width) {
	        this.width = width;
	    }
	}

	if(this.width < 1) {
	    this.width = 1;
	}

	if(newHeight < 1) {
	    newHeight = 1;
	}

 	this.height = newHeight; 
	lastBaseLine = -1;
	firstBaseLine = -1;

	int marginTop = this.style.marginTop;
	marginBottom = this.style.marginBottom;

	if(children.length > 0) {
	    // 2. Compute children horizontal position.
	    for(int i = 0; i < children.length; ++i) {
		Gadget gadget = children[i];
		Style st = ((Styled) gadget).getStyle();

		// A non-negative left margin anchors the child to the left. Otherwise a non-negative right
		// margin aligns it right, and if both are negative the child is centred. For example,
		// width 300, child 100 and right margin 20 give x 180.
		if(st.marginLeft >= 0) {
		    gadget.x = st.marginLeft;
		} else if(st.marginRight >= 0) {
		    gadget.x = this.width - st.marginRight - gadget.width;
		} else {
		    gadget.x = (this.width - gadget.width) / 2;
		}
	    }

	    // 3. Treat first and last child as text lines.
	    Gadget gadget = children[0];
	    if(gadget instanceof TextLines) {
		TextLines t = (TextLines) gadget;

		// Child baselines are shifted into this box's coordinates. A negative value means no
		// baseline and is left as is.
		firstBaseLine = t.getFirstBaseLine();
		if(firstBaseLine >= 0) {
		    firstBaseLine += gadget.y;
		}
	    }

	    gadget = children[children.length - 1];
	    if(gadget instanceof TextLines) {
		TextLines t = (TextLines) gadget;

		lastBaseLine = t.getLastBaseLine();
		if(lastBaseLine >= 0) {
		    lastBaseLine += gadget.y;
		}
	    }

	    // 4. Apply top/bottom margin collapsing, if any.
	    if(!hasBorderOrPadding) {
		Styled s = (Styled) children[0];
	        int marginTop2 = s.getMarginTop();

		s = (Styled) children[children.length - 1];
	        int marginBottom2 = s.getMarginBottom();

		// Margin collapsing keeps the larger value. For example, an own top margin of 8 and a
		// first-child top margin of 12 give 12.
		if(marginTop2 > marginTop) {
		    marginTop = marginTop2;
		} 
		if(marginBottom2 > marginBottom) {
		    marginBottom = marginBottom2;
		}
	    }
	} 

	this.marginTop = (short) (marginTop > Short.MAX_VALUE ? 
				  Short.MAX_VALUE : marginTop);
	this.marginBottom = (short) (marginBottom > Short.MAX_VALUE ? 
				     Short.MAX_VALUE : marginBottom);
    }

    public void getSizeConstraints(Gadget gadget, Dimension size)
    {
	// Computes the width offered to one child, mirroring the w computation in layoutContent.
	// Height is reported as -1, meaning unconstrained.
	Box.getContentSizeConstraints(this, style, size);
	size.height = -1;

	if(size.width > 0) {
	    Style st = ((Styled) gadget).getStyle();

	    if(st.marginLeft > 0) {
		size.width -= st.marginLeft;
	    }
	    if(st.marginRight > 0) {
		size.width -= st.marginRight;
	    }

	    if(size.width <= 0) {
		size.width = 1;
	    }
	}
    }

    //---------------------------------------------------------------
    // GadgetContainer.
    //---------------------------------------------------------------

    public void paintRelayout(Gadget gadget, int width, int height,
			      GadgetContainer.Side side, int sideEdge)
    {
	// Called by a child after its size changed. The width and height arguments are the child's old
	// size, which the child already holds in its new size.
	Styled s = (Styled) gadget;

	if(s.hasDynamicVerticalMargins()) {
	    // Free margin collapsing.
	    doPaintRelayout(gadget, width, height, side, sideEdge);
	    return;
	}

	//---------------------------------------------------------------
	// Width changed?
	//---------------------------------------------------------------

	boolean sameWidth = (gadget.width == width);

	//---------------------------------------------------------------
	// Only width changed.
	//---------------------------------------------------------------

	if(gadget.height == height && !sameWidth) {
	    // Here w is the child's old outer width and childWidth its new one. If both fit the
	    // content width, this box's width and the other children are left alone and only the
	    // child's row is repainted.
	    boolean doit;
	    Style st = s.getStyle();

	    int childWidth = gadget.width;
	    int w = width;

	    if(st.marginLeft > 0) {
		childWidth += st.marginLeft;
		w += st.marginLeft;
	    }
	    if(st.marginRight > 0) {
		childWidth += st.marginRight;
		w += st.marginRight;
	    }

	    int left = this.style.borderWidth + this.style.paddingLeft;
	    int contentWidth = this.width - 
		(left + this.style.paddingRight + this.style.borderWidth);
	    if(contentWidth <= 0) {
		contentWidth = 1;
	    }

	    if(w < contentWidth && childWidth <= contentWidth) {
		// No impact over other children. 

		if(st.marginLeft >= 0) {
		    int x;
		    // With Side.RIGHT, only the strip sideEdge wide at the child's right edge changed, so
		    // the repaint starts there and runs to contentWidth.
		    if(side == GadgetContainer.Side.RIGHT) {
			x = gadget.x + gadget.width - sideEdge;
		    } else {
			x = gadget.x;
		    }

		    repaint(x, gadget.y,
			    contentWidth - x, gadget.height, true);  
		} else {
		    // Right-aligned and centred children move when their width changes, so x is recomputed
		    // and the whole content row is repainted.
		    if(st.marginRight >= 0) {
			gadget.x = left + 
			    (contentWidth - st.marginRight - gadget.width);
		    } else {
			gadget.x = left + (contentWidth - gadget.width) / 2;
		    }

		    repaint(left, gadget.y, contentWidth, gadget.height, true);
		}

		doit = false;
	    } else {
		doit = true;
	    }

	    if(doit) {
		doPaintRelayout(gadget, width, height, side, sideEdge);
	    } 

	    return;
	}

	//---------------------------------------------------------------

	if(sameWidth) {
	    // Only height changed.

	    int deltaHeight = gadget.height - height;
	    // deltaHeight is the new height minus the old. For example, a child growing from 40 to 55
	    // shifts every later child and this box down by 15. Margins cannot change because this
	    // child's margins do not collapse.
	    int index = indexOfChild(gadget);

	    // No need to check margin collapsing here.

	    for(int i = index + 1; i < children.length; ++i) {
		children[i].y += deltaHeight;
	    }
		
	    this.height += deltaHeight;

	    // Baselines are derived from the first and last child only; the first is refreshed when
	    // the first child changed, the last whenever the last child changed or moved.
	    if(index == 0 && gadget instanceof TextLines) {
		TextLines t = (TextLines) gadget;

		firstBaseLine = t.getFirstBaseLine();
		if(firstBaseLine >= 0) {
		    firstBaseLine += gadget.y;
		}			
	    }

	    Gadget lastChild = children[children.length - 1];
	    if(lastChild instanceof TextLines) {
		TextLines t = (TextLines) lastChild;

		lastBaseLine = t.getLastBaseLine();
		if(lastBaseLine >= 0) {
		    lastBaseLine += lastChild.y;
		}
	    }

	    int edge;
	    // With Side.BOTTOM, only the band sideEdge high above the child's bottom changed. The
	    // parent then receives this box's old height, with sideEdge measured up from the new
	    // bottom. For example, height 200 and edge 120 give 80.
	    if(side == GadgetContainer.Side.BOTTOM) {
		edge = gadget.y + gadget.height - sideEdge;
	    } else {
		edge = gadget.y;
	    }

	    if(parent != null) {
		parent.paintRelayout(this, this.width, this.height - deltaHeight, 
				     GadgetContainer.Side.BOTTOM, this.height - edge);
	    }

	    return;
	}

	//---------------------------------------------------------------
	// Both width and height changed.
	//---------------------------------------------------------------

	doPaintRelayout(gadget, width, height, side, sideEdge);
    }

    /**
     * Works like refresh, but relayout(false) keeps each child's current size and only repositions
     * the children.
     */
    protected void doPaintRelayout(Gadget gadget, int width, int height, 
			           GadgetContainer.Side side, int sideEdge)
    {
	// Relayout without a deep layout of the children, then either
	// repaint or let the parent relayout us.

	int oldWidth = this.width;
	int oldHeight = this.height;
	int oldFirstBaseLine = firstBaseLine;
	int oldLastBaseLine = lastBaseLine; 
	int oldMarginTop = marginTop;
	int oldMarginBottom = marginBottom; 

	relayout(false);

	if(this.width == oldWidth && this.height == oldHeight &&
	   firstBaseLine == oldFirstBaseLine && 
	   lastBaseLine == oldLastBaseLine &&
           marginTop == oldMarginTop && marginBottom == oldMarginBottom) {
	    // Position of children unchanged.
	    repaint(0, 0, this.width, this.height, true);
	} else if(parent != null) {
	    parent.paintRelayout(this, oldWidth, oldHeight, 
				 GadgetContainer.Side.NONE, -1);
	}
    }
}
