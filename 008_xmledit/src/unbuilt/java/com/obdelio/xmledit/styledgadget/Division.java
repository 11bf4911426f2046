/*
 * Stacks children top to bottom, collapsing adjacent vertical margins. A non-negative left margin
 * left-aligns a child, otherwise a non-negative right margin right-aligns it, otherwise it is
 * centered. layoutContent computes this in content coordinates, and getSizeConstraints gives each
 * child its width budget. paintRelayout handles a child resize incrementally: a width change alone
 * re-aligns and repaints that row, and a height change alone shifts the later siblings and passes
 * the change to the parent. Other cases go to the superclass.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;

import java.awt.Dimension;

/**
 * A Gadget that holds a number of vertically stacked gadgets.
 */
public class Division extends TextLineContainerBox
{
   public Division()
   {
   }

   /**
    * @param style the {@link #getStyle style} to use (not cloned).
    */
   public Division(Style style)
   {
      super(style);
   }

   //------------------------------------------------------------------------
   // Layout.
   //------------------------------------------------------------------------

   protected void layoutContent(int maxWidth, int maxHeight, boolean layout)
   {
      int y = 0;
      int outerBottomMargin = 0;
      width = 0;

      for(int i = 0; i < children.length; ++i)
      {
	 Gadget child = children[i];
	 Style childStyle = ((Styled) child).getStyle();

	 // Without layout, only positions are recomputed from the children's existing sizes.
	 if(layout)
	 {
	    int childMaxWidth;
	    if(maxWidth > 0)
	    {
	       childMaxWidth = maxWidth;

	       // Only positive margins take space; negative side margins only select the alignment.
	       if(childStyle.marginLeft > 0)
		  childMaxWidth -= childStyle.marginLeft;	       
	       if(childStyle.marginRight > 0)
		  childMaxWidth -= childStyle.marginRight;
               // Clamped to 1 so a narrow box never passes a non-positive, meaning unconstrained,
               // width.
               if(childMaxWidth <= 0)
                  childMaxWidth = 1;
	    }
	    else
	       childMaxWidth = -1;

	    // childMaxHeight == -1
	    child.layout(childMaxWidth, -1, true);
	 }

	 // The widest child plus its positive side margins sets the content width.
	 int w = child.width;
	 if(childStyle.marginLeft > 0)
	    w += childStyle.marginLeft;
	 if(childStyle.marginRight > 0)
	    w += childStyle.marginRight;

	 if(w > width)
	    width = w;

	 // Collapsed gap is the larger of the previous bottom margin and this top margin; with 8 and 5
	 // the child starts 8 below the previous one.
	 child.y = y + (outerBottomMargin > childStyle.marginTop ?
		        outerBottomMargin : childStyle.marginTop);
	 y = child.y + child.height;
	 outerBottomMargin = childStyle.marginBottom;
      }

      // A positive maxWidth stretches the content, so right and center alignment use the full
      // width.
      if(maxWidth > 0 && width < maxWidth)
	 width = maxWidth;

      height = y + outerBottomMargin;

      // Content is never smaller than 1 by 1.
      if(width < 1)
	 width = 1;
      if(height < 1)
	 height = 1;      

      //----------------------------------------------------------------------
      
      if(children.length > 0)
      {
	 // Horizontal placement runs after the width is final.
	 for(int i = 0; i < children.length; ++i)
	 {
	    Gadget child = children[i];
	    Style childStyle = ((Styled) child).getStyle();
	    
	    // left -> right -> center
	    if(childStyle.marginLeft >= 0)
	    {
	       child.x = childStyle.marginLeft;
	    }
	    else if(childStyle.marginRight >= 0)
	    {
	       // With width 200, right margin 10 and child width 50, x is 140.
	       child.x = width - childStyle.marginRight - child.width;
	    }
	    else
	    {
	       // With width 200 and child width 50, x is 75.
	       child.x = (width - child.width) / 2;
	    }
	 }

         firstBaseLine = lastBaseLine = -1;

         // Baselines come from the first and last child, moved into this layout's coordinates by
         // their y.
         Gadget tmp = children[0];
         if(tmp instanceof TextLines)
         {
            firstBaseLine = ((TextLines) tmp).getFirstBaseLine();
            if(firstBaseLine >= 0)
               firstBaseLine += tmp.y;
         }

         tmp = children[children.length - 1];
         if(tmp instanceof TextLines)
         {
            lastBaseLine = ((TextLines) tmp).getLastBaseLine();
            if(lastBaseLine >= 0)
               lastBaseLine += tmp.y;
         }
      }
   }

   public void getSizeConstraints(Gadget child, Dimension dim)
   {
      // Height is left unconstrained (-1) because the stack grows downward.
      Box.getContentSizeConstraints(this, style, dim);
      dim.height = -1;

      if(dim.width > 0)
      {
	 Style childStyle = ((Styled) child).getStyle();

	 // Only positive margins reduce the budget, matching layoutContent.
	 if(childStyle.marginLeft > 0)
	    dim.width -= childStyle.marginLeft;
	 if(childStyle.marginRight > 0)
	    dim.width -= childStyle.marginRight;
         if(dim.width <= 0)
            dim.width = 1;	    
      }
   }

   public void paintRelayout(Gadget child, int oldWidth, int oldHeight,
			     int alignment, int alignmentDelta)
   {
      // sameWidth is kept before the branches so each case is tested once.
      boolean sameWidth = child.width == oldWidth;

      if(child.height == oldHeight && !sameWidth)
      {
	 // Example of child whose height did not change but whose
	 // horizontal position must be modified.

	 Style childStyle = ((Styled) child).getStyle();

	 int newOuterWidth = child.width;
	 int oldOuterWidth = oldWidth;
	 if(childStyle.marginLeft > 0)
	 {
	    newOuterWidth += childStyle.marginLeft;
	    oldOuterWidth += childStyle.marginLeft;
	 }
	 if(childStyle.marginRight > 0)
	 {
	    newOuterWidth += childStyle.marginRight;
	    oldOuterWidth += childStyle.marginRight;
	 }

         int clientX = style.borderWidth + style.paddingLeft;
         int clientWidth = width - clientX -
            style.paddingRight - style.borderWidth;
         if(clientWidth <= 0)
            clientWidth = 1;

	 // Local handling applies only if the child still fits in the client area; otherwise the
	 // superclass takes over, since this box's width may change.
	 if(oldOuterWidth < clientWidth && newOuterWidth <= clientWidth)
	 {
	    if(childStyle.marginLeft >= 0)
	    {
	       // alignment 4: right-aligned change
	       int x = alignment == 4 ?
		  (child.x + child.width - alignmentDelta) :
		  child.x;
	       repaint(x, child.y, clientWidth - x, child.height);
	    }
	    else if(childStyle.marginRight >= 0)
	    {
	       // child.x holds the border and padding offset from ContainerBox.layout, so clientX is
	       // added back when re-aligning.
	       child.x = clientX + (clientWidth - childStyle.marginRight -
				    child.width);
	       repaint(clientX, child.y, clientWidth, child.height);
	    }
	    else
	    {
	       child.x = clientX + (clientWidth - child.width) / 2;
	       repaint(clientX, child.y, clientWidth, child.height);
	    }
	 }
	 else
	 {
	    super.paintRelayout(child, oldWidth, oldHeight,
                                alignment, alignmentDelta);
	 }

	 return;
      }
      else if(sameWidth)
      {
	 // With the width unchanged, every later sibling moves by the height change and this box grows
	 // by the same amount.
	 int deltaY = child.height - oldHeight;

	 int index = indexOfChild(child);
	 for(int i = index + 1; i < children.length; ++i)
	    children[i].y += deltaY;
	 height += deltaY;

         // The first baseline changes only if the first child changed; the last baseline is
         // recomputed each time because the last child may have moved.
         if(index == 0 && child instanceof TextLines)
         {
            firstBaseLine = ((TextLines) child).getFirstBaseLine();
            if(firstBaseLine >= 0)
               firstBaseLine += child.y;
         }
         Gadget lastChild = children[children.length - 1];
         if(lastChild instanceof TextLines)
         {
            lastBaseLine = ((TextLines) lastChild).getLastBaseLine();
            if(lastBaseLine >= 0)
               lastBaseLine += lastChild.y;
         }

	 // alignment 2: bottom-aligned change
	 int oldY = alignment == 2 ?
	    (child.y + child.height - alignmentDelta) : child.y;

	 if(parent != null)
	 {
	    // Reports this box's height change to its parent as bottom-aligned, with the delta being
	    // the distance from oldY to this box's bottom: height 300 and oldY 100 give 200.
	    parent.paintRelayout(this, width, height - deltaY,
				 2, height - oldY);
	 }

	 return;
      }

      // A child whose width and height both changed goes to the superclass.
      super.paintRelayout(child, oldWidth, oldHeight,
                          alignment, alignmentDelta);
   }
}
