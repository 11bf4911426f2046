/*
 * Stacks children vertically and, while collapsed, hides every child between a head count and a
 * foot count, drawing one image where the first hidden child would sit. layoutContent works in two
 * passes. The first lays out children, sets their vertical positions and sums the width. The
 * second places children horizontally once the width is final, and takes baselines from the first
 * and last visible children. The image position is kept in fields that drawCollapsedImage and
 * grabsMouseButton read afterwards. A plain left click inside that image clears the collapsed flag
 * and calls refresh.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.CollapsibleGadget;
import com.obdelio.xmledit.gadget.Gadget;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;

/**
 * A {@link Division} whose children, except a number of head and foot
 * children, may be collapsed and replaced by an image.
 */
public class CollapsibleDivision extends Division implements CollapsibleGadget
{
   /**
    * Number of leading and trailing children that stay visible while collapsed; the setters clamp
    * both to 0..127 so the byte cast cannot wrap.
    */
   private byte notCollapsibleHead, notCollapsibleFoot;

   // 0 = left, 1 = right, 2 = center, negative = follow the child's margins.
   private byte collapsedImageAlign;
   /**
    * Setting this to null hides the collapsed children with no image drawn in their place and no
    * click target.
    */
   private Image collapsedImage = Icon.get("expand-down");

   /**
    * Image position in this gadget's own coordinates, border and padding included. It is set only
    * by layoutContent, so painting and hit tests use the values from the last layout.
    */
   private int collapsedImageX, collapsedImageY;

   /**
    * Changing this through setCollapsed does not relayout or repaint; the caller must trigger a
    * new layout.
    */
   private boolean collapsed;

   public CollapsibleDivision()
   {
      this(Box.DEFAULT_STYLE);
   }

   /**
    * @param aStyle the {@link #getStyle style} to use.
    */
   public CollapsibleDivision(Style aStyle)
   {
      super(aStyle);
      // A negative value selects the default branch of the switch in layoutContent, where the
      // image follows the first hidden child's margins.
      collapsedImageAlign = -1;
   }

   //------------------------------------------------------------------------
   // Bean properties.
   //------------------------------------------------------------------------

   public void setNotCollapsibleHead(int howMany)
   {
      // For example, 300 is stored as 127 and -5 as 0.
      if(howMany < 0)
	 howMany = 0;
      else if(howMany > Byte.MAX_VALUE)
	 howMany = Byte.MAX_VALUE;

      notCollapsibleHead = (byte) howMany;
   }

   public int getNotCollapsibleHead()
   {
      return notCollapsibleHead;
   }

   public void setNotCollapsibleFoot(int howMany)
   {
      if(howMany < 0)
	 howMany = 0;
      else if(howMany > Byte.MAX_VALUE)
	 howMany = Byte.MAX_VALUE;

      notCollapsibleFoot = (byte) howMany;
   }

   public int getNotCollapsibleFoot()
   {
      return notCollapsibleFoot;
   }

   public void setCollapsedImage(Image image)
   {
      collapsedImage = image;
   }

   public Image getCollapsedImage()
   {
      return collapsedImage;
   }

   public void setCollapsedImageAlign(int align)
   {
      // Unlike the count setters, this does not clamp: the byte cast keeps the low 8 bits, so 255
      // becomes -1. Any value other than 0, 1 or 2 after the cast takes the margin-following
      // default branch.
      collapsedImageAlign = (byte) align;
   }

   public int getCollapsedImageAlign()
   {
      return collapsedImageAlign;
   }      

   public void setCollapsed(boolean value)
   {
      collapsed = value;
   }

   public boolean isCollapsed()
   {
      return collapsed;
   }

   public boolean isCollapsible()
   {
	 // True only if at least one child lies between the head and foot ranges: with 5 children,
	 // head 1 and foot 2 gives 3 < 5; with 3 children it is false, and with no children it is
	 // always false.
	 return notCollapsibleHead + notCollapsibleFoot < children.length;
   }

   //------------------------------------------------------------------------
   // Layout.
   //------------------------------------------------------------------------

   private static final int OUT_OF_SIGHT = -1000000;

   protected void layoutContent(int maxWidth, int maxHeight, boolean layout)
   {
      // Ensures the image is placed once, in the slot of the first hidden child.
      boolean firstCollapsed = true;
      int imageWidth = 0;
      int y = 0;
      int outerBottomMargin = 0;
      width = 0;

      for(int i = 0; i < children.length; ++i)
      {
	 Gadget child = children[i];
	 Style childStyle = ((Styled) child).getStyle();

	 // Hidden children are laid out too, so their sizes are ready when the division is expanded.
	 if(layout)
	 {
	    int childMaxWidth;
	    if(maxWidth > 0)
	    {
	       childMaxWidth = maxWidth;

	       if(childStyle.marginLeft > 0)
		  childMaxWidth -= childStyle.marginLeft;	       
	       if(childStyle.marginRight > 0)
		  childMaxWidth -= childStyle.marginRight;
	    }
	    else
	       childMaxWidth = -1;

	    // childMaxHeight == -1
	    child.layout(childMaxWidth, -1, true);
	 }

	 // Hidden range is [head, length - foot); with 6 children, head 1 and foot 2, indices 1 to 3
	 // are hidden.
	 if(collapsed && i >= notCollapsibleHead &&
	    i < children.length - notCollapsibleFoot)
	 {
	    // Hidden children are moved far off so they neither overlap the visible stack nor take
	    // vertical space.
	    child.y = OUT_OF_SIGHT;

	    // The collapsed image takes the place of the first collapsed child.
	    if(firstCollapsed)
	    {
	       firstCollapsed = false;

	       if(collapsedImage != null)
	       {
		  imageWidth = collapsedImage.getWidth(null);

		  // With margin-following alignment, the image width is widened by the first hidden
		  // child's positive side margins, as if the image were that child.
		  int d = imageWidth;
		  if(collapsedImageAlign < 0)
		  {
		     if(childStyle.marginLeft > 0)
			d += childStyle.marginLeft;
		     if(childStyle.marginRight > 0)
			d += childStyle.marginRight;
		  }

		  if(d > width)
		     width = d;

		  // Vertical margins collapse to the larger of the previous bottom margin and this top
		  // margin; a bottom margin of 8 followed by a top margin of 5 gives a gap of 8.
		  collapsedImageY = y + (outerBottomMargin > childStyle.marginTop ?
					 outerBottomMargin : childStyle.marginTop);
		  y  = collapsedImageY + collapsedImage.getHeight(null);
		  // The image takes on the hidden child's bottom margin, so the next visible child
		  // collapses against it.
		  outerBottomMargin = childStyle.marginBottom;
	       }
	    }
	 }
	 else
	 {
	    // Visible children follow the same width and margin rules as in Division.
	    int w = child.width;
	    if(childStyle.marginLeft > 0)
	       w += childStyle.marginLeft;
	    if(childStyle.marginRight > 0)
	       w += childStyle.marginRight;

	    if(w > width)
	       width = w;

	    child.y = y + (outerBottomMargin > childStyle.marginTop ?
			   outerBottomMargin : childStyle.marginTop);
	    y = child.y + child.height;
	    outerBottomMargin = childStyle.marginBottom;
	 }
      }

      // A positive maxWidth stretches the content to fill it.
      if(maxWidth > 0 && width < maxWidth)
	 width = maxWidth;

      // The last bottom margin is added below the final child or image.
      height = y + outerBottomMargin;

      // Content is never smaller than 1 by 1.
      if(width < 1)
	 width = 1;
      if(height < 1)
	 height = 1;      

      //----------------------------------------------------------------------
	 
      if(children.length > 0)
      {
	 // Horizontal placement needs the final width, so it runs as a second pass.
	 firstCollapsed = true;

	 Gadget firstVisibleChild = null, lastVisibleChild = null;

	 for(int i = 0; i < children.length; ++i)
	 {
	    Gadget child = children[i];
	    Style childStyle = ((Styled) child).getStyle();

	    if(collapsed && i >= notCollapsibleHead &&
	       i < children.length - notCollapsibleFoot)
	    {
	       child.x = OUT_OF_SIGHT;

	       if(firstCollapsed)
	       {
		  firstCollapsed = false;

		  if(collapsedImage != null)
		  {
		     switch(collapsedImageAlign)
		     {
		     case 0: // left
			collapsedImageX = 0;
			break;
		     case 1: // right
			collapsedImageX = width - imageWidth;
			break;
		     case 2: // center
			collapsedImageX = (width - imageWidth) / 2;
			break;
		     // Uses the first hidden child's margins in order: a non-negative left margin wins,
		     // then a non-negative right margin; otherwise the image is centered.
		     default:
			// left -> right -> center
			if(childStyle.marginLeft >= 0)
			{
			   collapsedImageX = childStyle.marginLeft;
			}
			else if(childStyle.marginRight >= 0)
			{
			   collapsedImageX = width - childStyle.marginRight -
			      imageWidth;
			}
			else
			{
			   collapsedImageX = (width - imageWidth) / 2;
			}

			break;
		     }
		     // Past the border and padding, as ContainerBox.layout moves the children
		     // after this method.
		     collapsedImageX += style.borderWidth + style.paddingLeft;
		     collapsedImageY += style.borderWidth + style.paddingTop;
		  }
	       }
	    }
	    else
	    {
	       // Hidden children are skipped, so the baselines reported come only from children that
	       // are drawn.
	       if(firstVisibleChild == null)
		  firstVisibleChild = child;
	       lastVisibleChild = child;

	       // left -> right -> center
	       if(childStyle.marginLeft >= 0)
	       {
		  child.x = childStyle.marginLeft;
	       }
	       else if(childStyle.marginRight >= 0)
	       {
		  child.x = width - childStyle.marginRight -
		     child.width;
	       }
	       else
	       {
		  child.x = (width - child.width) / 2;
	       }
	    }
	 }

         // -1 means no baseline.
         firstBaseLine = lastBaseLine = -1;

         Gadget tmp = firstVisibleChild;
         if(tmp != null && tmp instanceof TextLines)
         {
            firstBaseLine = ((TextLines) tmp).getFirstBaseLine();
            // A child baseline is relative to that child, so child.y is added to express it in
            // this gadget's layout coordinates.
            if(firstBaseLine >= 0)
               firstBaseLine += tmp.y;
         }

         tmp = lastVisibleChild;         
         if(tmp != null && tmp instanceof TextLines)
         {
            lastBaseLine = ((TextLines) tmp).getLastBaseLine();
            if(lastBaseLine >= 0)
               lastBaseLine += tmp.y;
         }
      }
   }

   public void paintRelayout(Gadget child, int oldWidth, int oldHeight,
			     int alignment, int alignmentDelta)
   {
      // Division's incremental path shifts every later sibling and reads baselines from the first
      // and last children whether hidden or not, so while children are hidden the work goes to
      // doPaintRelayout instead.
      if(collapsed && isCollapsible())
	 doPaintRelayout(child, oldWidth, oldHeight,
			 alignment, alignmentDelta);
      else
	 super.paintRelayout(child, oldWidth, oldHeight,
			     alignment, alignmentDelta);
   }     

   //------------------------------------------------------------------------
   // Painting.
   //------------------------------------------------------------------------

   protected void paintContent(Graphics g)
   {
      // The image is drawn after the children, on top of them.
      super.paintContent(g);
      drawCollapsedImage(g);
   }

   protected void printContent(Graphics g)
   {
      super.printContent(g);
      drawCollapsedImage(g);
   }

   private void drawCollapsedImage(Graphics g)
   {
      // Same conditions as grabsMouseButton, so the image is drawn only when it is also clickable.
      if(collapsed && isCollapsible() && collapsedImage != null)
      {
	 g.drawImage(collapsedImage, collapsedImageX, collapsedImageY, null);
      }
   }

   //------------------------------------------------------------------------
   // Processing mouse events.
   //------------------------------------------------------------------------

   public boolean grabsMouseButton(MouseEvent event)
   {
      // Exact equality: button 1 held with any modifier key, or another button, returns false.
      if(event.getModifiers() != MouseEvent.BUTTON1_MASK)
	 return false;

      if(collapsed && isCollapsible() && collapsedImage != null)
      {
	 int x = event.getX();
	 int y = event.getY();
	 int imageWidth = collapsedImage.getWidth(null);
	 int imageHeight = collapsedImage.getHeight(null);
	 
	 // Half-open rectangle; with collapsedImageX 10 and width 16, x from 10 through 25 hits.
	 return (x >= collapsedImageX && x < collapsedImageX + imageWidth &&
		 y >= collapsedImageY && y < collapsedImageY + imageHeight);
      }
      else
	 return false;
   }

   public void handleMouseEvent(MouseEvent event)
   {
      // Same exact modifier test as grabsMouseButton.
      if(event.getModifiers() == MouseEvent.BUTTON1_MASK)
      {
	 switch(event.getID())
	 {
	 case MouseEvent.MOUSE_CLICKED:
	    // Clicking only expands; collapsing again goes through setCollapsed.
	    collapsed = false;
	    refresh();
	    break;
	 }
      }
   }
}
