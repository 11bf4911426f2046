/*
 * Base for containers drawn as one styled box. layout removes border and padding from the
 * available size and calls the subclass's layoutContent, which places children from a zero origin
 * and sets the content size. It then shifts the children by the left and top insets and adds the
 * total insets to the size. Empty containers take their size and drawing from the Box helpers.
 * Painting and printing draw the box first, then either the empty-content marker or the children.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * GadgetContainer wrapped in one {@link Box box}.
 */
public abstract class ContainerBox extends GadgetContainer implements Styleable
{
   protected Style style;

   protected ContainerBox()
   {
      this(Box.DEFAULT_STYLE);
   }

   /**
    * @param style the {@link #getStyle style} to use (not cloned).
    */
   protected ContainerBox(Style style)
   {
      this.style = style;
   }

   //------------------------------------------------------------------------
   // Bean properties.
   //------------------------------------------------------------------------

   public void setStyle(Style newStyle)
   {
      this.style = newStyle;
   }

   public Style getStyle()
   {
      return style;
   }

   //------------------------------------------------------------------------
   // Layout.
   //------------------------------------------------------------------------

   public void layout(int maxWidth, int maxHeight, boolean layout)
   {
      int leftMargin = style.borderWidth + style.paddingLeft;
      int topMargin = style.borderWidth + style.paddingTop;
      // Despite the names, rightMargin and bottomMargin are total horizontal and vertical insets:
      // border 2, padding-left 3 and padding-right 4 give left 5 and total 11.
      int rightMargin = leftMargin + style.borderWidth + style.paddingRight;
      int bottomMargin = topMargin + style.borderWidth + style.paddingBottom;

      // A non-positive limit means unconstrained and passes through unchanged. A positive limit is
      // reduced by the insets but kept at 1 or more, so it cannot turn into unconstrained; a
      // maxWidth of 8 with insets of 11 becomes 1.
      if(maxWidth > 0)
      {
	 maxWidth -= rightMargin;
	 if(maxWidth <= 0)
	    maxWidth = 1;
      }

      if(maxHeight > 0)
      {
	 maxHeight -= bottomMargin;
	 if(maxHeight <= 0)
	    maxHeight = 1;
      }

      if(children.length != 0)
      {
	 // layoutContent must leave width and height as the content size, with children placed
	 // relative to the content origin.
	 layoutContent(maxWidth, maxHeight, layout);

	 for(int i = 0; i < children.length; ++i)
	 {
	    Gadget child = children[i];
	    // The shift happens after layoutContent, which is why subclasses work from a 0,0 origin.
	    child.x += leftMargin;
	    child.y += topMargin;
	 }
      }
      else
      {
	 layoutEmptyContent(maxWidth, maxHeight);
      }

      // Turns the content size into the outer box size.
      width += rightMargin;
      height += bottomMargin;
   }

   protected void layoutEmptyContent(int maxWidth, int maxHeight)
   {
      Dimension contentSize = Box.getEmptyContentSize(this, style);

      width = contentSize.width;
      height = contentSize.height;

      // A positive available width stretches the empty content to fill it.
      if(maxWidth > 0 && width < maxWidth)
	 width = maxWidth;
   }

   /**
    * Lays out the children inside the content area of this box.
    */
   protected abstract void layoutContent(int maxWidth, int maxHeight, boolean layout);

   //------------------------------------------------------------------------
   // Painting.
   //------------------------------------------------------------------------

   public void paint(Graphics g)
   {
      // The box is painted first, so the content draws over it.
      Box.drawBox(g, style, width, height);

      if(children.length == 0)
         paintEmptyContent(g);
      else
         paintContent(g);
   }

   protected void paintEmptyContent(Graphics g)
   {
      int leftMargin = style.borderWidth + style.paddingLeft;
      int topMargin = style.borderWidth + style.paddingTop;      
      int rightMargin = leftMargin + style.borderWidth + style.paddingRight;
      int bottomMargin = topMargin + style.borderWidth + style.paddingBottom;      

      // The client area is the box minus the total insets.
      int clientWidth = width - rightMargin;
      int clientHeight = height - bottomMargin;

      g.translate(leftMargin, topMargin);
      Box.drawEmptyContent(g, style, clientWidth, clientHeight);
   }

   protected void paintContent(Graphics g)
   {
      // GadgetContainer's painting draws the children.
      super.paint(g);
   }

   public void print(Graphics g)
   {
      Box.drawBox(g, style, width, height);

      if(children.length == 0)
         printEmptyContent(g);
      else
         printContent(g);
   }

   protected void printEmptyContent(Graphics g)
   {
      // Printing empty content reuses the painting code.
      paintEmptyContent(g);
   }

   protected void printContent(Graphics g)
   {
      super.print(g);
   }
}
