package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * A tab displayed by a {@link TabbedSplitPane}.
 * 
 * <p> A <tt>Tab</tt> displays a label and an icon and has an optional
 * tooltip. It is also associated with a component.
 * 
 * <p> A <tt>Tab</tt> may have one or more associated <em>buttons</em> allowing
 * the user to perform additional operations. When a button gets clicked, the
 * {@link Tab#mousePressed
 * mousePressed}/{@link Tab#mouseReleased mouseReleased} methods of this
 * <tt>Tab</tt> are called.
 *
 * @see TabbedSplitPane
 */
public abstract class Tab
{
    protected Component component;
    protected boolean atStart;

    protected boolean selected;

    /**
     * mousePressed dereferences pane without a null check, so it must be set before mouse events
     * arrive.
     */
    protected TabbedSplitPane pane;

    //------------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------------

    protected Tab(Component component, boolean atStart)
    {
        this.component = component;
        this.atStart = atStart;
        this.selected = false;
    }

    //------------------------------------------------------------------------
    // Properties
    //------------------------------------------------------------------------

    /**
     * Gets the component associated with this <tt>Tab</tt>.
     */
    public Component getComponent()
    {
        return component;
    }

    /**
     * Returns true if this is an <em>at-start</em> tab; false if this is an
     * <em>at-end</em> tab.
     */
    public boolean isAtStart()
    {
        return atStart;
    }

    /**
     * Returns true if this tab is selected.
     */
    public boolean isSelected()
    {
        return selected;
    }

    public TabbedSplitPane getPane()
    {
        return pane;
    }

    //------------------------------------------------------------------------
    // Look & feel
    //------------------------------------------------------------------------

    /**
     * Returns the background color associated with this tab, if any.
     * The default implementation returns null.
     */
    public Color getBackground()
    {
        return null;
    }

    //------------------------------------------------------------------------
    // Painting
    //------------------------------------------------------------------------

    /**
     * Returns the tab's label. Null if no label. At least one of the tab label
     * and tab icon must be non-empty.
     */
    public abstract String getLabel();

    /**
     * Returns the tab's icon. Null if no icon. At least one of the tab label
     * and tab icon must be non-empty.
     */
    public abstract Icon getIcon();

    /**
     * Returns the tab's tooltip.
     */
    public abstract String getToolTip();

    /**
     * Returns the size needed for rendering this tab.
     */
    public abstract Dimension getIntrinsicSize();

    /**
     * Renders this tab.
     */
    public abstract void paint(Graphics g, 
        Color bgColor, Color light, Color shadow, Color darkShadow, 
        Color fgColor);

    /* Can be used in the implementation of paint() when no need to provide a
     * prettier appearance.
     */
    protected void paintSimpleTab(Graphics g, 
        Color bgColor, Color light, Color shadow, Color darkShadow,
        Color fgColor)
    {
        // Deselected tabs use shifted colors. The order matters: shadow must take the old bgColor
        // before bgColor is overwritten, and darkShadow is derived from the new bgColor.
        if(!selected) {
            // deselected tabs look all the same.

            shadow = bgColor;
            bgColor = darkShadow;
            darkShadow = AWTUtil.toShadowColor(bgColor);
        }

        g.setColor(bgColor);
        // The fill runs 2 pixels past the edge that faces the content and starts 2 pixels in on
        // the other axis. For example, on TOP with x=10 and width=50, it covers columns 12..59 and
        // rows y..y+height+1.
        switch(side) {
            case TOP : 
                g.fillRect(x + 2, y, width - 2, height + 2); 
                break;
            case RIGHT:
                g.fillRect(x - 2, y + 2, width + 2, height - 2); 
                break;
            case BOTTOM:
                g.fillRect(x + 2, y - 2, width - 2, height + 2); 
                break;
            case LEFT:
                g.fillRect(x, y + 2, width + 2, height - 2); 
                break;
        }

        // These are inclusive pixel coordinates: with x=10 and width=50, right is 59.
        int left   = x;
        int top    = y;
        int right  = x + width - 1;
        int bottom = y + height - 1;

        // outer light border 

        g.setColor(light);

        // The light border is open on the content-facing side and runs 1 pixel past that edge, so
        // the tab merges with its content.
        switch(side) {
            case TOP : 
                g.drawLine(left, bottom + 1, left, top);
                g.drawLine(left, top, right, top);
                g.drawLine(right, top, right, bottom + 1);
                break;
            case RIGHT:
                g.drawLine(left - 1, top, right, top);
                g.drawLine(right, top, right, bottom);
                g.drawLine(right, bottom, left - 1, bottom);
                break;
            case BOTTOM:
                g.drawLine(left, top - 1, left, bottom);
                g.drawLine(left, bottom, right, bottom);
                g.drawLine(right, bottom, right, top - 1);
                break;
            case LEFT:
                g.drawLine(right + 1, top, left, top);
                g.drawLine(left, top, left, bottom);
                g.drawLine(left, bottom, right + 1, bottom);
                break;
        }

        // inner shadow border 

        left++;
        top++;
        right--;
        bottom--;

        // From here, coordinates are one pixel inside the light border.
        g.setColor(shadow);

        switch(side) {
            case TOP : 
                g.drawLine(right, bottom + 2, right, top);
                break;
            case RIGHT:
                g.drawLine(right, top, right, bottom);
                g.drawLine(right, bottom, left - 2, bottom);
                break;
            case BOTTOM:
                g.drawLine(left, bottom, right, bottom);
                g.drawLine(right, bottom, right, top - 2);
                break;
            case LEFT:
                g.drawLine(left, bottom, right + 2, bottom);
                break;
        }

        // outer dark edge 

        g.setColor(darkShadow);

        // The dark edge and the inner shadow together cover the sides the light border leaves
        // unshaded.
        switch(side) {
            case TOP : 
                g.drawLine(left, bottom + 2, left, top);
                break;
            case RIGHT:
                g.drawLine(left - 2, top, right, top);
                break;
            case BOTTOM:
                g.drawLine(left, top - 2, left, bottom);
                break;
            case LEFT:
                g.drawLine(right + 2, top, left, top);
                g.drawLine(left, top, left, bottom);
                break;
        }
    }

    public String toString()
    {
        StringBuilder buf = new StringBuilder();

        buf.append(getClass().getName());
        buf.append("[atStart=");
        buf.append(atStart);
        buf.append(",selected=");
        buf.append(selected);
        buf.append(",side=");
        buf.append(side);
        buf.append(",x=");
        buf.append(x);
        buf.append(",y=");
        buf.append(y);
        buf.append(",width=");
        buf.append(width);
        buf.append(",height=");
        buf.append(height);
        buf.append(",component=");
        buf.append(component);
        buf.append(']');

        return buf.toString();
    }

    //------------------------------------------------------------------------
    // Bounds
    //------------------------------------------------------------------------

    protected Side side;
    /**
     * Nothing in this class assigns side or the bounds. Paint, getButtons and toString only read
     * them.
     */
    protected int x;
    protected int y;
    protected int width;
    protected int height;

    /**
     * paintSimpleTab switches on side, so side must be non-null before painting; a switch on a
     * null enum throws NullPointerException.
     */
    public static enum Side {TOP, RIGHT, BOTTOM, LEFT};

    //------------------------------------------------------------------------
    // Buttons
    //------------------------------------------------------------------------

    /**
     * Returns the bounding boxes of the tab's buttons. 
     */
    public Rectangle[] getButtons()
    {
        // Null means this tab has no buttons.
        return null;
    }

    //------------------------------------------------------------------------
    // Mouse listener
    //------------------------------------------------------------------------

    /**
     * Invoked when a mouse button has been pressed when the cursor is over
     * the tab's label rectangle (if 'button' is negative) or when the cursor
     * is over the button (numbered by button) of this tab.
     * The default action is to select this tab if not already selected.
     *
     * @see TabbedSplitPane#selectTab
     */
    public void mousePressed(MouseEvent e, int button)
    {
        // The default selects the tab even when the press is on a button (button >= 0).
        if(!selected) {
            pane.selectTab(this);
        }
    }

    /**
     * Invoked when a mouse button has been released when the cursor is over
     * the tab's label rectangle (if 'button' is negative) or when the cursor
     * is over the button (numbered by button) of this tab.
     * The default action is to do nothing.
     */
    public void mouseReleased(MouseEvent e, int button)
    {
    }
}
