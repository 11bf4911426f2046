/*
 * A JButton whose icon is wrapped in a ComboIcon that draws the client icon, a two-pixel separator
 * and a shared drop-down arrow side by side. When a button-1 mouse click fires the action,
 * fireActionPerformed converts the pointer position to button coordinates. A click in the
 * rightmost strip that covers the arrow opens the drop-down menu, aligned under the button's right
 * edge, instead of firing the normal action. The separator gaps and width are static fields,
 * scaled through AWTUtil.px on the first construction and shared by every instance and by
 * ComboIcon.
 */
package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
  Button containing its client icon and a menu icon on its right side.
*/
public class SplitButton extends JButton
{
  protected JPopupMenu dropDownMenu;

  public SplitButton()
  {
    this(null);
  }

  /**
    Creates a split button.

    @param clientIcon Client icon. Can be null.
  */
  public SplitButton(Icon clientIcon)
  {
    super(clientIcon);

    // The statics are filled once, lazily, while SEPARATOR_GAP1 is still 0.
    if (SEPARATOR_GAP1 == 0)
    {
      SEPARATOR_GAP1 = AWTUtil.px(2);

      SEPARATOR_GAP2 = AWTUtil.px(2);

      SEPARATOR_WIDTH = AWTUtil.px(2);
    }
  }

  public void setIcon(Icon clientIcon)
  {
    Icon icon;

    // The JButton constructor also routes its icon through here; an icon that is already a
    // ComboIcon is not wrapped twice, so doSetIcon only ever sees a ComboIcon or null.
    if (clientIcon != null && ! (clientIcon instanceof ComboIcon))
      icon = new ComboIcon(this, clientIcon);
    else
      icon = clientIcon;

    doSetIcon(icon);
  }

  protected void doSetIcon(Icon icon)
  {
    assert(icon == null || icon instanceof ComboIcon);

    super.setIcon(icon);
    // The same ComboIcon serves as the disabled icon because it paints its own greyed parts
    // whenever the parent is disabled.
    setDisabledIcon(icon);
  }

  public void setDropDownMenu(JPopupMenu dropDownMenu)
  {
    this.dropDownMenu = dropDownMenu;
  }

  public JPopupMenu getDropDownMenu()
  {
    return dropDownMenu;
  }

  protected void fireActionPerformed(ActionEvent event)
  {
    int modifiers = event.getModifiers();

    // Actions without the button-1 flag skip the position test and always fire normally.
    if ((modifiers & InputEvent.BUTTON1_MASK) != 0)
    {
      // The mouse was clicked: find out where.

      PointerInfo pointerInfo = MouseInfo.getPointerInfo();
      if (pointerInfo != null)
      {
	Point p = pointerInfo.getLocation();
	SwingUtilities.convertPointFromScreen(p, this);

	int w = getWidth();

	if (p.x >= 0 && p.x < w && p.y >= 0 && p.y < getHeight())
	{
	  // Mouse is inside this button.
	  Icon icon = getIcon();

	  if (icon != null && icon instanceof ComboIcon)
	  {
	    // Example: width 60, right inset 5, arrow 10, gap 2 and separator 2 give x0 = 60 - (5 + 10
	    // + 2 + 1) = 42, so clicks at x 42 or more open the menu.
	    int x0 = w - (getInsets().right + ComboIcon.menuIconWidth +
			  SEPARATOR_GAP2 + SEPARATOR_WIDTH/2);

	    if (p.x >= x0)
	    {
	      // Mouse is in the area of the drop-down.
	      showDropDownMenu();
	      // Returning here skips super, so no ActionEvent reaches the action listeners.
	      return;
	    }
	  }
	}
      }
    }

    super.fireActionPerformed(event);
  }

  protected void showDropDownMenu()
  {
    if (dropDownMenu != null)
    {
      Dimension size = dropDownMenu.getPreferredSize();
      // Shifting left by the menu's width lines up its right edge with the button's right edge,
      // directly below the button.
      dropDownMenu.show(this, getWidth() - size.width, getHeight());
    }
  }

// ComboIcon
//------------------------------------------------------------------------

  protected static class ComboIcon implements Icon
  {
    public final Icon clientIcon;
    public final int clientIconWidth;
    public final int clientIconHeight;
    public final Icon clientDisabledIcon;
    /**
     * The arrow image and its size are static, loaded once by the first ComboIcon and reused by
     * all.
     */
    private static Icon menuIcon;
    private static int menuIconWidth;
    private static int menuIconHeight;
    private static Icon menuDisabledIcon;

    public ComboIcon(JComponent parent, Icon icon)
    {
      this.clientIcon = icon;

      clientIconWidth = icon.getIconWidth();
      clientIconHeight = icon.getIconHeight();

      clientDisabledIcon = IconResource.createDisabledIcon(icon, parent);

      if (menuIcon == null)
      {
	menuIcon = new IconResource(ComboIcon.class, "combo.png");
	menuIconWidth = menuIcon.getIconWidth();
	menuIconHeight = menuIcon.getIconHeight();

	// The disabled arrow is the same image as the enabled one.
	menuDisabledIcon = menuIcon;
      }
    }

    public int getIconWidth()
    {
      // Example: a 16-pixel client icon, gaps of 2, a separator of 2 and a 10-pixel arrow give 32.
      return clientIconWidth  + SEPARATOR_GAP1 + 
	SEPARATOR_WIDTH + SEPARATOR_GAP2 + menuIconWidth;
    }

    public int getIconHeight()
    {
      return Math.max(clientIconHeight, menuIconHeight);
    }

    public void paintIcon(Component parent, Graphics graphics, int x, int y)
    {
      boolean disabled = !parent.isEnabled();

      // Client icon.
      if (disabled)
	clientDisabledIcon.paintIcon(parent, graphics, x, y);
      else
	clientIcon.paintIcon(parent, graphics, x, y);

      // Separator between client icon and menu icon.
      x += clientIconWidth + SEPARATOR_GAP1;
      Color borderColor = parent.getBackground();
      graphics.setColor(AWTUtil.toBorderColor(borderColor));
      // The separator is as tall as the client icon, not the combined icon height, drawn as a
      // border-colour line followed by a highlight line.
      graphics.drawLine(x, y, x, y + clientIconHeight - 1);
      ++x;
      Color shineColor = AWTUtil.toHighlightColor(borderColor);
      graphics.setColor(shineColor);
      graphics.drawLine(x, y, x, y + clientIconHeight - 1);

      // Menu icon.
      x += 1 + SEPARATOR_GAP2;
      // Centres the arrow against the client icon; if the arrow is taller, h is negative and it is
      // drawn above y.
      int h = (clientIconHeight - menuIconHeight)/2;
      if (disabled)
	menuDisabledIcon.paintIcon(parent, graphics, x, y + h);
      else
	menuIcon.paintIcon(parent, graphics, x, y + h);
    }
  }

  /**
    Gap between client icon and separator.
  */
  protected static int SEPARATOR_GAP1;

  /**
    Gap between separator and menu icon.
  */
  protected static int SEPARATOR_GAP2;

  /**
    Width of the separator.
  */
  protected static int SEPARATOR_WIDTH;
}
