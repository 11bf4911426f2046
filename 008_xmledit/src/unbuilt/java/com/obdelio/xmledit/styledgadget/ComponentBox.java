/*
 * Adapts a component held by ComponentWrapper to the styled box model. A Style's border and
 * padding become the wrapper's four margins, and Box.drawBox paints the background. A component
 * that implements TextLines has its baselines shifted down by the top border and padding. refresh
 * re-lays out, then reports any size or baseline change to the parent, or otherwise only repaints
 * itself.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.ComponentWrapper;

import java.awt.Component;
import java.awt.Graphics;

/**
 * Wrapper gadget around an arbitrary AWT/Swing component with a
 * {@link Style}.
 */
public class ComponentBox extends ComponentWrapper implements Styleable, TextLines
{
   public static final Style DEFAULT_STYLE = new Style();

   protected Style style;

   public ComponentBox(Component c)
   {
      // The shared Box.DEFAULT_STYLE object is used by reference, not the DEFAULT_STYLE field
      // declared here.
      this(Box.DEFAULT_STYLE, c);
   }

   /**
    * @param style the {@link #getStyle style} to use (not cloned).
    */
   public ComponentBox(Style style, Component c)
   {
      // The style is assigned before initialize and relayout run, because the margin and baseline
      // methods here dereference it.
      this.style = style;
      initialize(c);
      relayout();
   }

   //------------------------------------------------------------------------
   // Bean properties.
   //------------------------------------------------------------------------

   public void setStyle(Style newStyle)
   {
      // Does not relayout; call refresh afterwards for the new style to take effect.
      this.style = newStyle;
   }

   public Style getStyle()
   {
      return style;
   }

   public void refresh()
   {
      // Old size and baselines are kept to decide afterwards between notifying the parent and a
      // local repaint.
      int oldWidth = width;
      int oldHeight = height;
      int oldFirstBaseLine = getFirstBaseLine();
      int oldLastBaseLine = getLastBaseLine();

      relayout(true);

      // The parent is notified only if the size or either baseline changed. When that happens and
      // there is no parent, nothing is repainted.
      if(width != oldWidth || height != oldHeight ||
	 getFirstBaseLine() != oldFirstBaseLine || getLastBaseLine() != oldLastBaseLine)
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
     if(component instanceof TextLines)
     {
        int d = ((TextLines) component).getFirstBaseLine();
        // For example, border 1, padding-top 3 and a component baseline of 12 give 16; a negative
        // baseline gives -1.
        return d < 0 ? -1 : style.borderWidth + style.paddingTop + d;
     }
     else
        return -1;
  }        

  public int getLastBaseLine()
  {
     if(component instanceof TextLines)
     {
        int d = ((TextLines) component).getLastBaseLine();
        return d < 0 ? -1 : style.borderWidth + style.paddingTop + d;
     }
     else
        return -1;
  }        

   //------------------------------------------------------------------------
   // Additional overridables.
   //------------------------------------------------------------------------

   protected int getTopMargin()
   {
      // Each side combines border width and padding; the style's margins are not part of these
      // values.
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
      // Draws the styled box over the full size, border and padding included.
      Box.drawBox(g, style, width, height);
   }
}
