/*
 * A tear-off tab that, while selected, draws a close-button image beside its label text.
 * paintLabel records where it drew the button in closeButtonX/closeButtonY, or -1 when not
 * selected. getButtons later turns that position into the rectangle in slot 1 of the button array,
 * rotated for LEFT and RIGHT sides, before delegating to the superclass. A release on button index
 * 1 calls closeAction. A popup trigger on a selected tab opens a menu with "move to opposite side"
 * and "close". Subclasses supply closeAction.
 */
package com.obdelio.xmleditapp.xkit;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.guiutil.Tab;
import com.obdelio.guiutil.TearOffTab;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public abstract class CloseableTab extends TearOffTab {
   protected Color background;

   /**
    * The position is in the label's unrotated painting coordinates, so getButtons only sees a
    * valid value after a paint.
    */
   protected int closeButtonX;
   protected int closeButtonY = -1;

   /**
    * Static, so all tabs share these images and sizes. The first constructor loads the main image,
    * and closeButtonImage2 is loaded when a RIGHT-side tab is first painted.
    */
   protected static Image closeButtonImage;
   protected static int closeButtonWidth;
   protected static int closeButtonHeight;
   protected static Image closeButtonImage2;
   
   /**
    * Stays zero until the first CloseableTab is constructed.
    */
   protected static int CLOSE_BUTTON_GAP;

   protected 
   CloseableTab(String label, Icon icon, Component component, 
   boolean atStart, boolean hideLabelUnlessSelected, boolean rotateIcon) {

      super(label, icon, component, 
	 atStart, hideLabelUnlessSelected, rotateIcon, 2);

      closeButtonX = -1;

      // The null check makes the image load and size lookup happen once per class, not once per
      // tab.
      if (closeButtonImage == null) {
	 closeButtonImage = ImageResource.get(CloseableTab.class, "close.png");
	 closeButtonWidth = ImageResource.getImageWidth(closeButtonImage);
	 closeButtonHeight = ImageResource.getImageHeight(closeButtonImage);

	 CLOSE_BUTTON_GAP = LABEL_MARGIN_WIDTH;
      }
   }

   public void setBackground(Color c) {
      background = c;
   }

   public Color getBackground() {
      return background;
   }

   protected boolean hasReliefLabel() {
      return false;
   }

   // ------------------------------------------------------------
   // Layout
   // ------------------------------------------------------------

   protected int getLabelWidth(FontMetrics fm) {
      // Reserves room for the gap and the button only while selected. For example, 40 px of text
      // with a 4 px gap and a 12 px button gives 56.
      int width = fm.stringWidth(getLabel());

      if (selected) {
	 width += (CLOSE_BUTTON_GAP + closeButtonWidth);
      }

      return width;
   }

   /**
    * Taking the larger of text and button height keeps the tab height the same whether or not the
    * button is shown.
    */
   protected int getLabelHeight(FontMetrics fm) {
      return 
	 Math.max(fm.getAscent() + fm.getDescent(), closeButtonHeight);
   }

   protected void paintLabel(Graphics g, 
   int x, int y, int height, Font font, FontMetrics fm,
   Color foreground, Color background) {
      final String label = getLabel();

      g.setColor(foreground);
      g.setFont(font);

      Image img = closeButtonImage;

      // LEFT draws the button before the text and shifts x past it. RIGHT, TOP and BOTTOM draw it
      // after the text, and RIGHT uses the second image.
      switch (side) {
      case LEFT:
	 // Close button to the left of the text.

	 if (selected) {
	    closeButtonX = x;
	    // Centers the button vertically. With height 20 and a 12 px button, it is drawn at y + 4.
	    closeButtonY = y + (height - closeButtonHeight) / 2;
	    ImageResource.drawImage(g, img, closeButtonX, closeButtonY);

	    x += (closeButtonWidth + CLOSE_BUTTON_GAP);
	 } else {
	    closeButtonY = closeButtonX = -1;
	 }

	 // Centers the text baseline. With height 20, ascent 12 and descent 4, the baseline is y + 10
	 // + 4 = y + 14.
	 drawLabel(g, label, x, y + height / 2 + 
	    (fm.getAscent() - fm.getDescent()) / 2, 
	    foreground, background, true);
	 break;
      case RIGHT:
	 if (closeButtonImage2 == null) {
	    closeButtonImage2 = ImageResource.get(CloseableTab.class, "close2.png");
	 }
	 img = closeButtonImage2;
	 // fall through

      default: // TOP or BOTTOM
	 // Close button to the right of the text.

	 drawLabel(g, label, x, y + height / 2 + 
	    (fm.getAscent() - fm.getDescent()) / 2, 
	    foreground, background, side == Tab.Side.RIGHT);

	 if (selected) {
	    // The button starts after the text width plus the gap, which matches the extra width
	    // reserved in getLabelWidth.
	    closeButtonX = x + fm.stringWidth(label) + CLOSE_BUTTON_GAP;
	    closeButtonY = y + (height - closeButtonHeight) / 2;
	    ImageResource.drawImage(g, img, closeButtonX, closeButtonY);
	 } else {
	    closeButtonY = closeButtonX = -1;
	 }
      }
   }

   private void drawLabel(Graphics g, String label, int x, int y, 
   Color foreground, Color background, boolean reversed) {

      // The relief copy is drawn in white one pixel lower and one pixel to the side, to the left
      // when reversed (RIGHT side). It is drawn first so the real text paints over it.
      if (hasReliefLabel()) {
	 // Draw white text.
	 g.setColor(Color.white);
	 g.drawString(label, reversed ? (x - 1) : (x + 1), y + 1);

	 g.setColor(foreground);
      }

      g.drawString(label, x, y);
   }

   protected void getButtons(Rectangle[] r) {
      // Slot 1 is filled in before super.getButtons runs, so the superclass sees the current
      // close-button rectangle.
      Rectangle r2 = r[1];

      switch (side) {
      case LEFT:
	 // "x" is the controlled dimension.

	 r2.width = closeButtonHeight;
	 r2.height = closeButtonWidth;
	 // On the LEFT side the painted coordinates are rotated, so width and height swap and the
	 // label x is measured back from the bottom edge. With height 80, closeButtonX 50 and a 12 px
	 // button, r2.y is y + 18.
	 r2.x = x + closeButtonY;
	 r2.y = y + height - closeButtonX - closeButtonWidth;
	 break;
      case RIGHT:
	 // "x" is the controlled dimension.

	 r2.width = closeButtonHeight;
	 r2.height = closeButtonWidth;
	 // The RIGHT side mirrors LEFT: the painted y is measured from the right edge and the painted
	 // x from the top.
	 r2.x = x + width - closeButtonY - closeButtonHeight;
	 r2.y = y + closeButtonX;
	 break;
      default: // TOP or BOTTOM
	 // "y" is the controlled dimension.

	 r2.x = closeButtonX;
	 r2.y = closeButtonY;
	 r2.width = closeButtonWidth;
	 r2.height = closeButtonHeight;
      }

      super.getButtons(r);
   }

   // ------------------------------------------------------------
   // Pop up menu
   // ------------------------------------------------------------

   public void mousePressed(MouseEvent event, int button) {
      // The popup trigger is checked on both press and release, because platforms differ in which
      // event reports it.
      if (selected && button < 0 && event.isPopupTrigger()) { // right
	 createPopupMenu().show(
	    pane, event.getX(), event.getY());
      } else {
	 super.mousePressed(event, button);
      }
   }

   public void mouseReleased(MouseEvent event, int button) {
      if (selected) {
	 // Closing returns without calling super, so the superclass never sees this release.
	 if (button == 1) { // left
	    closeAction();
	    return;
	 } else if (button < 0) { // right
 	    if (event.isPopupTrigger()) {
	       createPopupMenu().show(
		  pane, event.getX(), event.getY());
	       return;
	    }
	 } 
      }

      super.mouseReleased(event, button);
   }

   /**
    * Builds a new menu on each call. One listener serves both items and dispatches on the action
    * command.
    */
   protected JPopupMenu createPopupMenu() {
      final JPopupMenu menu = new JPopupMenu();

      ActionListener listener = new ActionListener() {
	    public void actionPerformed(ActionEvent event) {
	       String cmd = event.getActionCommand();

	       if (cmd.equals("moveToOppositeSide")) {
		  moveToOppositeSideAction();
	       } else if (cmd.equals("close")) {
		  closeAction();
	       }
	    }
	 };

      JMenuItem item = new JMenuItem(Msg.msg("CT.moveToOppositeSide"));
      item.addActionListener(listener);
      item.setActionCommand("moveToOppositeSide");
      menu.add(item);

      menu.addSeparator();

      item = new JMenuItem(Msg.msg("CT.close"));
      item.addActionListener(listener);
      item.setActionCommand("close");
      menu.add(item);

      return menu;
   }

   protected void moveToOppositeSideAction() {
      // Passes the negation of atStart so the pane moves this tab to the other end.
      pane.moveTab(this, !atStart);
   }

   // ------------------------------------------------------------
   // Close
   // ------------------------------------------------------------

   protected abstract void closeAction();
}

// end of CloseableTab.java
