/*
 * Adds a Close button to a tear-off tab label, drawn beside the text only while the tab is
 * selected, plus a popup menu to move the tab or close it. paintLabel records the button's
 * top-left corner in closeButtonX/closeButtonY as it paints. getButtons later turns that corner
 * into the hit rectangle in slot 1, so mouseReleased can treat position 1 as a Close click and
 * call the subclass's closeAction. The button geometry is therefore only meaningful after a paint;
 * when the tab is unselected the corner is -1. The button images and their size are static, so all
 * instances share them.
 */
package com.obdelio.xmleditapp.app;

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

/**
 * Tab label which displays a Close button. 
 *
 * @exclude
 */
public abstract class CloseableTab extends TearOffTab
{
    protected CloseableTab(String title, Icon icon, Component view,
                           boolean tearOffable, boolean allowAllSides,
                           boolean fillWhenWidthWins)
    {
        super(title, icon, view, tearOffable, allowAllSides, 
              fillWhenWidthWins, 2);

        // The field declaration initializes only closeButtonY to -1, because Java applies the
        // initializer to the last name alone, so X must be set here.
        closeButtonX = -1;
        // The image is loaded on the first construction only, and the sizes are read from that one
        // image; with a null observer, getWidth and getHeight return -1 if the size is not yet
        // known.
        if (closeButtonImage == null)
        {
            closeButtonImage = 
                ImageResource.get(CloseableTab.class, "close.png");
            closeButtonWidth = closeButtonImage.getWidth(null);
            closeButtonHeight = closeButtonImage.getHeight(null);
        }
    }

    public void setBackground(Color background)
    {
        this.background = background;
    }

    public Color getBackground()
    {
        return background;
    }

    /**
     * Default is a plain label; subclasses that return true get the offset white copy drawn by
     * drawLabel.
     */
    protected boolean hasReliefLabel()
    {
        return false;
    }

    // Rendering
    //---------------------------------------------------------------------

    // Width of the text of this tab label, plus the Close button area
    // when the tab is selected.
    protected int getLabelWidth(FontMetrics fm)
    {
        int width = fm.stringWidth(getLabel());
        if (selected)
            width += CLOSE_BUTTON_GAP + closeButtonWidth;
        return width;
    }

    protected int getLabelHeight(FontMetrics fm)
    {
        return Math.max(fm.getAscent()+fm.getDescent(), closeButtonHeight);
    }

    // Paints the text and, if the tab is selected, the Close button.
    // The area occupied by the label originates at (x,y).
    protected void paintLabel(Graphics g,
                              int x, int y, int width,
                              Font font, FontMetrics fm, 
                              Color foreground, Color shadow)
    {
        String text = getLabel();

        g.setColor(foreground);
        g.setFont(font);

        Image image = closeButtonImage;
        switch (side)
        {
            // On the left side the button is painted before the text and x is advanced past it, so
            // the text starts after the button and the gap.
            case LEFT :
            {
                if (selected)
                {
                    this.closeButtonX = x;
                    closeButtonY = y + (width - closeButtonHeight)/2;
                    g.drawImage(image, this.closeButtonX, closeButtonY, null);
                    x += closeButtonWidth + CLOSE_BUTTON_GAP;
                }
                else
                {
                    closeButtonY = -1;
                    this.closeButtonX = -1;
                }

                // Centers the text across the label's breadth: with width 20, ascent 12 and
                // descent 4, baseline = y + 10 + 4 = y + 14.
                int baseline = 
                    y + width/2 + (fm.getAscent() - fm.getDescent())/2;
                drawLabel(g, text, x, baseline, foreground, shadow, true);
                break;
            }

            case RIGHT :
            {
                // The right-side image is loaded lazily, the first time any tab paints on that
                // side, then the code falls through to share the TOP/BOTTOM drawing.
                if (closeButtonImage2 == null)
                {
                    closeButtonImage2 = 
                        ImageResource.get(CloseableTab.class, "close2.png");
                }

                image = closeButtonImage2;
                // Fall through.
            }
            default : // TOP, BOTTOM
            {
                int baseline = 
                    y + width/2 + (fm.getAscent() - fm.getDescent())/2;
                // Only the right side passes reverse=true here, so its relief copy shifts left
                // instead of right.
                drawLabel(g, text, x, baseline, foreground, shadow, 
                          side == Tab.Side.RIGHT);

                if (selected)
                {
                    // The button sits after the measured text plus the gap, and is vertically
                    // centered the same way as in the LEFT case.
                    this.closeButtonX = x + (fm.stringWidth(text) + CLOSE_BUTTON_GAP);
                    closeButtonY = y + (width - closeButtonHeight)/2;
                    g.drawImage(image, this.closeButtonX, closeButtonY, null);
                }
                else
                {
                    closeButtonY = -1;
                    this.closeButtonX = -1;
                }
                break;
            }
        }
    }

    private void drawLabel(Graphics g, String text, int x, int y, 
                           Color foreground, Color shadow, boolean reverse)
    {
        // The relief copy is drawn first, one pixel down and sideways, so the foreground text
        // painted after it lands on top.
        if (hasReliefLabel())
        {
            g.setColor(Color.WHITE);
            g.drawString(text, (reverse) ? x-1 : x+1, y+1);

            g.setColor(foreground);
        }

        g.drawString(text, x, y);
    }

    // mousePressed()/mouseReleased() handling
    //---------------------------------------------------------------------

    protected static final int CLOSE_BUTTON_GAP = 5;

    /**
     * These statics are filled by the first constructor call and read by every instance when
     * painting and hit-testing.
     */
    protected static Image closeButtonImage;
    protected static int closeButtonWidth;
    protected static int closeButtonHeight;

    // Close button image used when the tab is on the right side.
    protected static Image closeButtonImage2;

    // Left-top corner of the Close button. Valid only if selected=true. 
    // -1 otherwise.
    protected int closeButtonX, closeButtonY = -1;

    protected Color background;

    @Override
    public void mousePressed(MouseEvent e, int position)
    {
        // The popup trigger is checked on both press and release, because Swing platforms differ
        // in which of the two events reports it; a negative position means the click is not on a
        // button.
        if (selected && position < 0 && e.isPopupTrigger())
        {
            JPopupMenu popup = createPopupMenu();
            popup.show(pane, e.getX(), e.getY());
        }
        else
            super.mousePressed(e, position);
    }

    @Override
    public void mouseReleased(MouseEvent e, int position)
    {
        if (selected)
        {
            // A Close click acts on release, and only while the tab is selected, matching the fact
            // that the button is only drawn then.
            if (position == 1) // Close button.
                closeAction();
            else if (position < 0 && e.isPopupTrigger())
            {
                JPopupMenu popup = createPopupMenu();
                popup.show(pane, e.getX(), e.getY());
            }
            else
                super.mouseReleased(e, position);
        }
        else
            super.mouseReleased(e, position);
    }

    @Override
    protected void getButtons(Rectangle[] rectangles)
    {
        // Slot 1 is filled here before delegating, and is the slot whose hit mouseReleased reports
        // as position 1.
        Rectangle r = rectangles[1];
        switch (side)
        {
            case RIGHT :
            {
                // The side labels are painted in a rotated frame, so the button's width and height
                // swap and the painted corner is mapped onto the tab bounds. For example, on the
                // right side with x=0, width=24, closeButtonY=4 and a 16-pixel-high image, r.x = 0
                // + 24 - 4 - 16 = 4.
                r.width = closeButtonHeight;
                r.height = closeButtonWidth;
                r.x = x + width - closeButtonY - r.width;
                r.y = y + closeButtonX;
                break;
            }
            case LEFT :
            {
                r.width = closeButtonHeight;
                r.height = closeButtonWidth;
                // On the left the mapping mirrors along y instead, measuring closeButtonX back
                // from the bottom edge.
                r.x = x + closeButtonY;
                r.y = y + height - closeButtonX - r.height;
                break;

            }
            default : // TOP, BOTTOM
            {
                r.x = closeButtonX;
                r.y = closeButtonY;
                r.width = closeButtonWidth;
                r.height = closeButtonHeight;
                break;
            }
        }

        super.getButtons(rectangles);
    }

    protected abstract void closeAction();

    protected JPopupMenu createPopupMenu()
    {
        JPopupMenu popup = new JPopupMenu();

        // One listener serves both items and dispatches on the action command strings set below.
        ActionListener al = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String command = e.getActionCommand();

                if (command.equals("moveToOppositeSide"))
                    moveToOppositeSideAction();
                else if (command.equals("close"))
                    closeAction();
            }
        };

        JMenuItem mi = 
            new JMenuItem(Msg.msg("CT.moveToOppositeSide"));
        mi.addActionListener(al);
        mi.setActionCommand("moveToOppositeSide");
        popup.add(mi);

        popup.addSeparator();

        mi = new JMenuItem(Msg.msg("CT.close"));
        mi.addActionListener(al);
        mi.setActionCommand("close");
        popup.add(mi);

        return popup;
    }

    protected void moveToOppositeSideAction()
    {
        // Moves the tab to the opposite end by passing the negation of atStart.
        pane.moveTab(this, !atStart);
    }
}
