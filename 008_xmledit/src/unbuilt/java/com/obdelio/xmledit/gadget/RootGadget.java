/*
 * Sits at the top of a gadget tree and connects a single child gadget to the container that hosts
 * it. The panel's insets act as a margin: gadget coordinates are panel coordinates minus the left
 * and top insets, and every method that passes between the two systems adds or subtracts them.
 * Layout stores the last constraints so refresh and relayout can repeat them. The root takes its
 * child's size and asks the panel to revalidate when that size changes. Repaints are clipped to
 * the panel's visible rectangle before they reach the panel.
 */
package com.obdelio.xmledit.gadget;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

public class RootGadget extends GadgetContainer
{
   // "panel" must implement GadgetHost
   protected Container panel;
   /**
    * Created once in the constructor through the overridable factory below, so a subclass can
    * supply its own dispatcher.
    */
   protected EventDispatcher eventDispatcher;

   /**
    * The last width and height passed to layout; a value of zero or less means no constraint, and
    * both stay -1 until the first layout.
    */
   protected int constrainedWidth = -1;
   protected int constrainedHeight = -1;

   public RootGadget(Container panel)
   {
      this.panel = panel;
      this.eventDispatcher = createEventDispatcher();
   }

   protected EventDispatcher createEventDispatcher()
   {
      return new EventDispatcher(this);
   }

   public Container getPanel()
   {
      return panel;
   }

   public EventDispatcher getEventDispatcher()
   {
      return this.eventDispatcher;
   }

   /**
    * Converts the point in place; the gadget point (0,0) maps to (insets.left, insets.top) in the
    * panel.
    */
   public void gadgetToPanel(Point p)
   {
      Insets insets = panel.getInsets();
      p.x += insets.left;
      p.y += insets.top;
   }

   public void panelToGadget(Point p)
   {
      Insets insets = panel.getInsets();
      p.x -= insets.left;
      p.y -= insets.top;
   }

   /**
    * Scratch rectangles shared by getVisibleRectangle and repaint. The rectangle that
    * getVisibleRectangle returns is clip itself, so its contents change on the next call to either
    * method; a caller that needs to keep it must copy it.
    */
   private Rectangle area = new Rectangle();
   private Rectangle visible = new Rectangle();
   private Rectangle clip = new Rectangle();

   public Rectangle getVisibleRectangle()
   {
      // This returns a clip rectangle with *gadget* coordinates

      // Grab the area visible on screen and convert it to gadget
      // coordinates...
      ((GadgetHost) panel).getVisibleRectangle(area);

      Insets insets = panel.getInsets();
      area.x -= insets.left;
      area.y -= insets.top;

      // ...then clip it to the bounds of this gadget.
      visible.x = 0;
      visible.y = 0;
      visible.width = width;
      visible.height = height;

      intersection(area, visible, clip);

      return clip;
   }

   public void makeRectangleVisible(int x, int y, int width, int height)
   {
      Insets insets = panel.getInsets();

      x += insets.left;
      y += insets.top;

      ((GadgetHost) panel).makeRectangleVisible(x, y, width, height);
   }

   /**
    * The index is ignored. Any existing child is removed first and the new child always goes in at
    * index 0, so this method keeps at most one child.
    */
   public void insertChild(int i, Gadget child)
   {
      if (children.length > 0) {
	 removeChild(0);
      }

      super.insertChild(0, child);
   }

   public void refresh()
   {
      final int oldWidth = width;
      final int oldHeight = height;

      layout(constrainedWidth, constrainedHeight, true);
      // Repaints the larger of the old and new sizes, so area uncovered by shrinking is repainted
      // too; going from 200x100 to 150x120 repaints 200x120.
      repaint(0, 0,
	      (width > oldWidth) ? width : oldWidth,
	      (height > oldHeight) ? height : oldHeight);
   }

   public void relayout(boolean recompute)
   {
      layout(constrainedWidth, constrainedHeight, recompute);
   }

   public void getSizeConstraints(Gadget child, Dimension size)
   {
      Insets insets = panel.getInsets();

      // A constraint above zero loses the panel margins: with width 500 and insets of 5 and 5, the
      // child gets 490. Otherwise -1 reports no constraint.
      if (constrainedWidth > 0) {
	 size.width = constrainedWidth - (insets.left + insets.right);
      } else {
	 size.width = -1;
      }

      if (constrainedHeight > 0) {
	 size.height = constrainedHeight - (insets.top + insets.bottom);
      } else {
	 size.height = -1;
      }
   }

   public void layout(int width, int height, boolean recompute)
   {
      int oldWidth = this.width;
      int oldHeight = this.height;

      constrainedWidth = width;
      constrainedHeight = height;

      // With no child the root is 1 by 1 rather than zero.
      if (children.length == 0) {
	 this.width = 1;
	 this.height = 1;
      } else {
	 Gadget child = children[0];

	 // Subtract panel margins and layout child
	 if (recompute) {
	    Insets insets = panel.getInsets();

	    if (width > 0) {
	       width -= (insets.left + insets.right);
	    }

	    if (height > 0) {
	       height -= (insets.top + insets.bottom);
	    }

	    child.layout(width, height, recompute);
	 }

	 this.width = child.width;
	 this.height = child.height;

	 // Place child
	 child.y = 0;
	 child.x = 0;
      }
      
      if (this.width != oldWidth || this.height != oldHeight) {
	 ((GadgetHost) panel).revalidate();
      }
   }

   public void paintRelayout(Gadget child, int childX, int childY,
			     int direction, int cutAt)
   {
      // this.width and this.height are the old size,
      // child.width and child.height are the new size

      final int oldWidth = this.width;
      final int oldHeight = this.height;

      this.width = child.width;
      this.height = child.height;

      ((GadgetHost) panel).revalidate();

      final int paintWidth = (width > oldWidth) ? width : oldWidth;
      final int paintHeight = (height > oldHeight) ? height : oldHeight;

      // Direction 2 repaints a horizontal band that starts cutAt above the new bottom and runs to
      // the larger of the old and new bottoms. Direction 4 does the same with a vertical band at
      // the right edge, and any other direction repaints everything. For example, old height 300,
      // new height 250 and cutAt 20 repaint from y 230 with height 70, reaching the old bottom at
      // 300.
      switch (direction) {
      case 2:
	 repaint(0, height - cutAt,
		 paintWidth, cutAt + (paintHeight - height));
	 break;

      case 4:
	 repaint(width - cutAt, 0,
		 cutAt + (paintWidth - width), paintHeight);
	 break;

      default:
	 repaint(0, 0, paintWidth, paintHeight);
	 break;
      }
   }

   public void repaint(int x, int y, int width, int height)
   {
      Insets insets = panel.getInsets();
      int marginLeft = insets.left;
      int marginTop = insets.top;

      area.x = marginLeft + x;
      area.y = marginTop + y;
      area.width = width;
      area.height = height;

      ((GadgetHost) panel).getVisibleRectangle(visible);

      intersection(area, visible, clip);

      // Nothing is sent to the panel when the clipped width is zero.
      if (clip.width > 0) {
	 panel.repaint(clip.x, clip.y, clip.width, clip.height);
      }
   }

   /**
    * Writes the overlap of r1 and r2 into r3. For example, (0,0,10,10) and (5,5,10,10) give
    * (5,5,5,5). Rectangles that only touch give a zero-size result at the touching point, and
    * disjoint ones give all zeros.
    */
   protected static final void intersection(Rectangle r1, Rectangle r2,
					    Rectangle r3)
   {
      int xmin = Math.max(r1.x, r2.x);
      int xmax = Math.min(r1.x + r1.width, r2.x + r2.width);

      int ymin = Math.max(r1.y, r2.y);
      int ymax = Math.min(r1.y + r1.height, r2.y + r2.height);

      if (xmax - xmin >= 0 && ymax - ymin >= 0) {
	 r3.x = xmin;
	 r3.y = ymin;
	 r3.width = xmax - xmin;
	 r3.height = ymax - ymin;
      } else {
	 r3.x = 0;
	 r3.y = 0;
	 r3.width = 0;
	 r3.height = 0;
      }
   }

   public void paint(Graphics panelG)
   {
      if (children.length > 0) {
	 Gadget child = children[0];

	 // The child draws into a copy clipped to the root's size; the copy is disposed in finally, so
	 // it is released even if painting throws.
	 Graphics g = panelG.create(0, 0, width, height);
	 try {
	     child.paint(g);
	 } finally {
	     g.dispose();
	 }
      }
   }

   public void print(Graphics panelG)
   {
      if (children.length > 0) {
         Gadget child = children[0];
	 
	 Graphics g = panelG.create(0, 0, width, height);
	 try {
	     child.print(g);
	 } finally {
	     g.dispose();
	 }
      }
   }

   public Graphics getGraphics()
   {
      // This graphics is translated by the panel margins and clipped to
      // the bounds of this gadget.

      Insets insets = panel.getInsets();
      int marginLeft = insets.left;
      int marginTop = insets.top;

      // Component.getGraphics returns null when the panel is not displayable, and the caller is
      // responsible for disposing the returned Graphics.
      Graphics g = panel.getGraphics();

      if (g != null) {
	 g.translate(marginLeft, marginTop);

	 g.clipRect(0, 0, width, height);
      }

      return g;
   }

   void showMenu(MenuSpec menuSpec, int x, int y, Gadget owner)
   {
      // The menu position arrives in gadget coordinates and is shifted by the margins before the
      // host shows the menu.
      Insets insets = panel.getInsets();
      int marginLeft = insets.left;
      int marginTop = insets.top;

      ((GadgetHost) panel).showMenu(menuSpec,
				    marginLeft + x, marginTop + y,
				    owner);
   }
}
