/*
 * Wraps a ComponentImage in one styled box. Border and padding become the four margins, and
 * Box.drawBox paints the background. Baselines come from the renderer, which must be a
 * ComponentImageBoxRenderer. refresh re-lays out and notifies the parent when size or baselines
 * change, otherwise repaints only itself. The protected no-argument constructor leaves style and
 * renderer unset until a subclass calls initialize.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.ComponentImage;

import java.awt.Graphics;

/**
 * ComponentImage wrapped in one {@link Box box}.
 */
public abstract class ComponentImageBox extends ComponentImage implements Styleable, TextLines
{
   public static final Style DEFAULT_STYLE = new Style();

   protected Style style;

   public ComponentImageBox(ComponentImageBoxRenderer renderer)
   {
      // Uses the shared Box.DEFAULT_STYLE object, not this class's DEFAULT_STYLE field.
      this(Box.DEFAULT_STYLE, renderer);
   }

   /**
    * @param style the {@link #getStyle style} to use (not cloned).
    */
   public ComponentImageBox(Style style, ComponentImageBoxRenderer renderer)
   {
      // initialize stores the style before relayout, which reaches the margin methods that
      // dereference it.
      initialize(style, renderer);
      relayout();
   }

   /**
    * Subclasses using this constructor must call initialize before layout or painting, or style
    * stays null.
    */
   protected ComponentImageBox()
   {
   }

   protected void initialize(Style style, ComponentImageBoxRenderer renderer)
   {
      // Style is set before super.initialize in case the renderer setup already needs margins.
      this.style = style;
      super.initialize(renderer);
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

   /**
    * Notifies the parent with alignment 0 and delta -1 on any change; otherwise repaints only
    * itself.
    */
   public void refresh()
   {
      int oldWidth = width;
      int oldHeight = height;
      int oldFirstBaseLine = getFirstBaseLine();
      int oldLastBaseLine = getLastBaseLine();

      relayout(true);

      if(width != oldWidth ||
         height != oldHeight ||
	 getFirstBaseLine() != oldFirstBaseLine ||
         getLastBaseLine() != oldLastBaseLine)
      {
	 if(parent != null)
	    parent.paintRelayout(this, oldWidth, oldHeight, 0, -1);
      }
      else
	 repaint(0, 0, width, height);
   }      

   //------------------------------------------------------------------------
   // TextLines.
   //------------------------------------------------------------------------

  public int getFirstBaseLine()
  {
      // Both baselines are delegated to the renderer, passing this box so it can read the style
      // and size.
      return ((ComponentImageBoxRenderer) renderer).getFirstBaseLine(this);
  }

  public int getLastBaseLine()
  {
      return ((ComponentImageBoxRenderer) renderer).getLastBaseLine(this);
  }

   //------------------------------------------------------------------------
   // Additional overridables.
   //------------------------------------------------------------------------

   protected int getTopMargin()
   {
      // Each side combines border width and padding.
      return style.borderWidth + style.paddingTop;
   }

   protected int getRightMargin()
   {
      return style.borderWidth + style.paddingRight;
   }

   protected int getBottomMargin()
   {
      return style.borderWidth + style.paddingBottom;
   }

   protected int getLeftMargin()
   {
      return style.borderWidth + style.paddingLeft;
   }

   //------------------------------------------------------------------------
   // Painting.
   //------------------------------------------------------------------------

   protected void paintBackground(Graphics g)
   {
      Box.drawBox(g, style, width, height);
   }
}
