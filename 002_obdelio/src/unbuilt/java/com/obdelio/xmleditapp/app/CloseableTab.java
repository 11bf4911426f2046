/*
 * Paints a tear-off tab whose label shows a close image while the tab is selected, and turns
 * clicks on that image, or a popup menu, into close or move actions. paintLabel stores where it
 * drew the image in closeButtonX and closeButtonY, and getButtons turns those painted offsets into
 * hit bounds for the tab's side, so it reads what the last paint stored. The close image and its
 * size are static and shared by all tabs.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.guiutil.ImageResource;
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

public abstract class CloseableTab extends TearOffTab
{   
    protected Color background;

    // When selected, the close button is displayed and the following two
    // variables indicate what the position of the close button is.

    protected int closeButtonX;
    /**
     * Both coordinates are -1 while no close image is painted; paintLabel resets them whenever the
     * tab is unselected.
     */
    protected int closeButtonY = -1;

    /**
     * Loaded from close.png by the first tab constructed; its measured size sizes the label and
     * the hit bounds for both close images.
     */
    protected static Image closeButtonImage;
    protected static int closeButtonWidth;
    protected static int closeButtonHeight;
    /**
     * Used only for RIGHT-side tabs, and loaded from close2.png the first time such a tab paints.
     */
    protected static Image closeButtonImage2;

    protected static final int CLOSE_BUTTON_GAP = 5;

    protected CloseableTab(
        String label, Icon icon, Component component,
        boolean atStart, boolean trace, boolean preferredSide)
    {
        super(label, icon, component, atStart, trace, preferredSide,
            2);

        closeButtonX = -1;

        if (closeButtonImage == null)
        {
            closeButtonImage =
                ImageResource.get(CloseableTab.class, "close.png");
            closeButtonWidth = closeButtonImage.getWidth(null);
            closeButtonHeight = closeButtonImage.getHeight(null);
        }
    }

    public void setBackground(Color color)
    {
        background = color;
    }

    public Color getBackground()
    {
        return background;
    }

    // Overrides of protected methods defined in base class TearOffTab ------

    protected int getLabelWidth(FontMetrics fm)
    {
        int labelWidth = fm.stringWidth(getLabel());
        
        // The close button is displayed at full-size as soon as the tab
        // is selected. And since the close button intrudes on the default
        // spot occupied by the label, we must accommodate a bit for 
        // the close button.

        if (selected)
            labelWidth += CLOSE_BUTTON_GAP + closeButtonWidth;

        // Example: a 60-pixel label with a 12-pixel image gives 60 + 5 + 12 = 77 when selected,
        // and 60 otherwise.
        return labelWidth;
    }

    protected int getLabelHeight(FontMetrics fm)
    {
        // Tall enough for both the text and the close image, so a tab keeps one height whether or
        // not the image is shown.
        return Math.max(fm.getAscent() + fm.getDescent(), closeButtonHeight);
    }

    protected void paintLabel(Graphics g, int x, int y,
        int labelHeight, Font font, FontMetrics fm, Color color)
    {
        String label = getLabel();

        g.setColor(color);
        g.setFont(font);

        // Scalability: close button may not scale to match label height!

        Image closeButton = closeButtonImage;

        // LEFT puts the image before the text; RIGHT and every other side put it after the text,
        // RIGHT only swapping in the second image.
        switch (side)
        {
        case LEFT:
            if (selected)
            {
                closeButtonX = x;
                // Centers the image in the label band: with labelHeight 16 and a 12-pixel image it
                // sits 2 pixels below y.
                closeButtonY = y + (labelHeight - closeButtonHeight)/2;

                g.drawImage(closeButton, closeButtonX, closeButtonY, null);
                x += closeButtonWidth + CLOSE_BUTTON_GAP;
            }
            else
            {
                closeButtonY = -1;
                closeButtonX = -1;
            }

            // Baseline that centers the text vertically: labelHeight 16, ascent 12 and descent 4
            // give y + 8 + 4 = y + 12.
            g.drawString(label, x, 
                y + labelHeight/2 + (fm.getAscent() - fm.getDescent())/2);
            break;

        case RIGHT:
            if (closeButtonImage2 == null)
            {
                closeButtonImage2 =
                    ImageResource.get(CloseableTab.class, "close2.png");
            }
            closeButton = closeButtonImage2;

            // Fall-through.
        default:
            g.drawString(label, x, 
                y + labelHeight/2 + (fm.getAscent() - fm.getDescent())/2); 

            if (selected)
            {
                closeButtonX = x + fm.stringWidth(label) + CLOSE_BUTTON_GAP; 
                closeButtonY = y + (labelHeight - closeButtonHeight)/2;

                g.drawImage(closeButton, closeButtonX, closeButtonY, null);
            }
            else
            {    
                closeButtonY = -1;
                closeButtonX = -1;
            }
            break;
        }
    }

    /**
     * Fills slot 1 of buttons with the close image's hit bounds, then hands the array to
     * TearOffTab; for LEFT and RIGHT the width and height are swapped and the painted offsets are
     * remapped onto the tab's own x, y, width and height.
     */
    protected void getButtons(Rectangle[] buttons)
    {
        Rectangle closeButtonBounds = buttons[1];

        switch(side)
        {
        case LEFT:
            closeButtonBounds.width = closeButtonHeight;
            closeButtonBounds.height = closeButtonWidth;
            closeButtonBounds.x = x + closeButtonY;
            // The offset along the label becomes a distance up from the tab's bottom: y 100,
            // height 80, closeButtonX 3 and image width 12 give 100 + 80 - 3 - 12 = 165.
            closeButtonBounds.y = y + height - closeButtonX - closeButtonWidth;
            break;

        case RIGHT:
            closeButtonBounds.width = closeButtonHeight;
            closeButtonBounds.height = closeButtonWidth;
            closeButtonBounds.x = x + width - closeButtonY - closeButtonHeight;
            // The offset along the label runs down from the tab's top, and the cross offset is
            // measured in from the right edge.
            closeButtonBounds.y = y + closeButtonX;
            break;

        default:
            closeButtonBounds.x = closeButtonX;
            closeButtonBounds.y = closeButtonY;
            closeButtonBounds.width = closeButtonWidth;
            closeButtonBounds.height = closeButtonHeight;
            break;
        }
        
        super.getButtons(buttons);
    }

    public void mousePressed(MouseEvent event, int button)
    {
        // Only a selected tab with a negative button index offers the popup; every other press
        // goes to TearOffTab.
        if (selected && button < 0 && event.isPopupTrigger()) 
        {
            createPopupMenu().show(pane, event.getX(), event.getY());
        }
        else
            super.mousePressed(event, button);
    }

    /**
     * A release on slot 1 closes the tab; a popup trigger is checked here too, since
     * isPopupTrigger is true on press on some platforms and on release on others.
     */
    public void mouseReleased(MouseEvent event, int button)
    {
        if (selected)
        {
            // Index 1 is the slot getButtons fills with the close bounds, so this release never
            // reaches TearOffTab.
            if (button == 1)
            {
                closeAction();
                return;
            }
            else if (button < 0 && event.isPopupTrigger())
            {
                createPopupMenu().show(pane, event.getX(), event.getY());
                return;
            }
        }

        super.mouseReleased(event, button);
    }

    // Own methods ----------------------------------------------------------

    protected JPopupMenu createPopupMenu()
    {
        JPopupMenu popup = new JPopupMenu();

        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent event)
            {
                String command = event.getActionCommand();
                if (command.equals("moveToOppositeSide"))
                    moveToOppositeSideAction();
                else if (command.equals("close"))
                    closeAction();
            }
        };
        
        JMenuItem menuItem = new JMenuItem(Msg.msg("CT.moveToOppositeSide"));
        menuItem.addActionListener(listener);
        menuItem.setActionCommand("moveToOppositeSide");
        popup.add(menuItem);

        popup.addSeparator();

        menuItem = new JMenuItem(Msg.msg("CT.close"));
        menuItem.addActionListener(listener);
        menuItem.setActionCommand("close");
        popup.add(menuItem);

        return popup;
    }

    protected abstract void closeAction();

    protected void moveToOppositeSideAction()
    {
        pane.moveTab(this, !atStart);
    }
}
