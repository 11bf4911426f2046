package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * A tab of a tabbed split pane having a tear-off button.

 * <p> A tab displays a label and an icon and has an optional tooltip. It is
 * also associated with a component.

 * <p> When the tear-off button of a selected tab is released, the tab is
 * moved to the opposite end of its tabbed split pane.

 * @see Tab
 * @see TabbedSplitPane
 */
public class TearOffTab extends Tab
{
    protected String label; // may be null.
    protected Icon icon; // may be null.
    protected boolean hideLabelUnlessSelected;

    // Whether the icon is rotated along with the label on vertical tabs.
    protected boolean rotateIcon;

    protected Rectangle[] buttons;

    protected final static int ICON_GAP = 4; // between icon and label.
    protected final static int LABEL_MARGIN_WIDTH = 5;
    protected final static int LABEL_MARGIN_HEIGHT = 5;
    protected final static int TEAR_OFF_THICKNESS = 3;

    //------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------

    public TearOffTab(String label, Icon icon, Component component, 
                      boolean atStart)
    {
        // By default the label is never hidden, the icon rotates with a vertical label, and there
        // is one button: the tear-off.
        this(label, icon, component, atStart, false, true, 1);
    }

    public TearOffTab(String label, Icon icon, Component component, 
                      boolean atStart, boolean hideLabelUnlessSelected,
                      boolean rotateIcon)
    {
        this(label, icon, component, atStart, hideLabelUnlessSelected,
             rotateIcon, 1);
    }

    protected TearOffTab(String label, Icon icon, Component component, 
                         boolean atStart, boolean hideLabelUnlessSelected,
                         boolean rotateIcon, int buttonCount) 
    {
        super(component, atStart);

        this.label = label;
        this.icon = icon;
        this.hideLabelUnlessSelected = hideLabelUnlessSelected;
        this.rotateIcon = rotateIcon;

        // getButtons(Rectangle[]) fills only buttons[0], so buttonCount must be at least 1. A
        // subclass passing more must override it to lay out the rest.
        buttons = new Rectangle[buttonCount];
        for(int i = 0; i < buttonCount; ++i) {
            buttons[i] = new Rectangle();
        }
    }

    //------------------------------------------------------------------------
    // Properties
    //------------------------------------------------------------------------

    /**
     * Sets whether the label should be hidden when this tab has an icon and
     * is deselected.
     */
    public void setHidingLabelUnlessSelected(boolean hideLabelUnlessSelected)
    {
        this.hideLabelUnlessSelected = hideLabelUnlessSelected;
    }

    /**
     * Returns true if the label should be hidden when this tab has an icon
     * and is deselected.
     */
    public boolean isHidingLabelUnlessSelected()
    {
        return hideLabelUnlessSelected;
    }

    /**
     * Sets whether the icon is rotated.
     */
    public void setRotatingIcon(boolean rotateIcon)
    {
        this.rotateIcon = rotateIcon;
    }

    /**
     * Returns true if the icon is rotated.
     */
    public boolean isRotatingIcon()
    {
        return rotateIcon;
    }

    //------------------------------------------------------------------------
    // Painting
    //------------------------------------------------------------------------

    /**
     * Returns the tab's label. Null if no label. At least one of the tab label
     * and tab icon must be non-empty.
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * Returns the tab's icon. Null if no icon. At least one of the tab label
     * and tab icon must be non-empty.
     */
    public Icon getIcon()
    {
        return icon;
    }

    /**
     * Returns the tab's tooltip: the tab's label when the label is hidden,
     * null otherwise.
     */
    public String getToolTip()
    {
        return (showLabel()) ? null : label;
    }

    // Are we going to display the label or is it hidden.
    protected boolean showLabel() 
    {
        // The label is hidden only when there is an icon, hiding is on, and the tab is deselected;
        // the tooltip then carries the label.
        if(icon == null || !hideLabelUnlessSelected) {
            return true;
        } else {
            return selected;
        }
    }

    public Dimension getIntrinsicSize()
    {
        boolean showLabel = showLabel();

        // Requires pane to be set. Sizes are first computed as for a horizontal tab and swapped at
        // the end for vertical sides.
        FontMetrics fm = pane.getFontMetrics(pane.getFont());
        boolean vertical = (side == Side.RIGHT || side == Side.LEFT);

        int iconWidth = 0;
        int iconHeight = 0;
        if(icon != null) {
            iconWidth = icon.getIconWidth();
            iconHeight = icon.getIconHeight();

            // An unrotated icon stays upright on a vertical tab, so in the horizontal layout frame
            // its dimensions swap: a 16x24 icon counts as 24 wide and 16 high.
            if(vertical && !rotateIcon) {
                int n = iconWidth;
                iconWidth = iconHeight;
                iconHeight = n;
            }
        }

        // For example, margins 2*5, plus a 16-pixel icon and the 4-pixel gap, plus a 60-pixel
        // label gives w = 90.
        int w = 2*LABEL_MARGIN_WIDTH;
        if(icon != null) {
            w += iconWidth + ICON_GAP;
        }
        if(showLabel) {
            w += getLabelWidth(fm);
        }

        // For example, a label 15 high and an icon 16 high give 16 + 10 = 26, then 29 when
        // selected or 27 when not.
        int h = Math.max(getLabelHeight(fm), iconHeight);
        h += 2*LABEL_MARGIN_HEIGHT; 

        if(selected) {
            // room for the tear off line.
            h += TEAR_OFF_THICKNESS;
        } else {
            // only add one pixel to account for the tear off line.
            h += 1;
        }

        // Converts the layout frame back to screen orientation for RIGHT and LEFT tabs.
        if(vertical) {
            int n = w;
            w = h;
            h = n;
        }

        return new Dimension(w, h);
    }

    protected int getLabelWidth(FontMetrics fm)
    {
        return (label == null) ? 0 : fm.stringWidth(label);
    }

    protected int getLabelHeight(FontMetrics fm)
    {
        return fm.getAscent() + fm.getDescent();
    }

    public void paint(Graphics g,  
        Color bgColor, Color light, Color shadow, Color darkShadow,
        Color fgColor)
    {
        paintSimpleTab(g, bgColor, light, shadow, darkShadow, fgColor);

        if(selected) {
            int right  = x + width - 1;  
            int bottom = y + height - 1;  

            // The tear-off line lies along the edge facing the content, inset by
            // TEAR_OFF_THICKNESS at each end. It must stay on the same edge as the button
            // rectangle in getButtons(Rectangle[]).
            switch(side)  {
                case RIGHT:  
                    paintTearOff(g, x, y + TEAR_OFF_THICKNESS, x, bottom - TEAR_OFF_THICKNESS, 
                         bgColor, light, shadow, darkShadow, fgColor);
                    break;
                case LEFT:  
                    paintTearOff(g, right - TEAR_OFF_THICKNESS, y + TEAR_OFF_THICKNESS,
                        right - TEAR_OFF_THICKNESS, bottom - TEAR_OFF_THICKNESS, 
                        bgColor, light, shadow, darkShadow, fgColor);
                    break;
                case BOTTOM:
                    paintTearOff(g, x + TEAR_OFF_THICKNESS, y, 
                         right - TEAR_OFF_THICKNESS, y, 
                         bgColor, light, shadow, darkShadow, fgColor);
                    break;
                default:
                    paintTearOff(g, x + TEAR_OFF_THICKNESS, bottom - TEAR_OFF_THICKNESS, 
                         right - TEAR_OFF_THICKNESS, bottom - TEAR_OFF_THICKNESS, 
                         bgColor, light, shadow, darkShadow, fgColor);
                    break;
            }
        }

        boolean rotated = false;
        Graphics2D g2;
        int xx, yy;
        switch(side) {
            case RIGHT :
                xx = LABEL_MARGIN_WIDTH; 
                yy = LABEL_MARGIN_HEIGHT;
                // When the icon does not rotate, it is painted upright through the untransformed
                // g, not through g2.
                rotated = !rotateIcon;

                // A copy is used so the translation and rotation do not leak into the caller's
                // Graphics; it is disposed at the end.
                g2 = (Graphics2D)g.create();
                g2.translate(x + width - 1, y);
                g2.rotate(Math.PI/2); // cw

                break;
            case LEFT :
                xx = LABEL_MARGIN_WIDTH; 
                yy = LABEL_MARGIN_HEIGHT;
                rotated = !rotateIcon;

                g2 = (Graphics2D)g.create();
                g2.translate(x, y + height - 1);
                g2.rotate(-Math.PI/2); // ccw

                break;
            case BOTTOM:
                xx = x + LABEL_MARGIN_WIDTH;
                yy = y + LABEL_MARGIN_HEIGHT;
                // BOTTOM is the only unrotated side whose tear-off line sits above the label, so
                // the content moves below it.
                if(selected) {
                    yy += TEAR_OFF_THICKNESS;
                } else {
                    ++yy;
                }

                g2 = (Graphics2D)g;

                break;
            case TOP :
            default :
                xx = x + LABEL_MARGIN_WIDTH;
                yy = y + LABEL_MARGIN_HEIGHT;

                g2 = (Graphics2D)g;

                break;
        }

        boolean showLabel = showLabel();

        Font font = pane.getFont();
        FontMetrics fm = pane.getFontMetrics(font);

        int iconWidth = 0;
        int iconHeight = 0;
        if(icon != null) {
            iconWidth = icon.getIconWidth();
            iconHeight = icon.getIconHeight();

            if(rotated) {
                 int n  = iconWidth;
                 iconWidth = iconHeight;
                 iconHeight = n;
            }
        }

        int labelHeight = getLabelHeight(fm);
        int h = Math.max(labelHeight, iconHeight);

        if(icon != null) {
            // For RIGHT, the clockwise text starts at the tab's top, where the icon goes, so xx
            // advances past it. For LEFT, the counter-clockwise text starts at the bottom and the
            // icon sits at the top, after the label, so xx stays.
            if(rotated) {
                // The icon is painted upright, outside the rotated graphics.

                if(side == Side.RIGHT) {
                    icon.paintIcon(pane, g, 
                        x + width - LABEL_MARGIN_WIDTH - iconHeight - (h - iconHeight)/2, 
                        y + LABEL_MARGIN_HEIGHT);

                    // anticipate xx for label!
                    xx += (iconWidth + ICON_GAP);
                } else {
                    icon.paintIcon(pane, g, 
                        x + LABEL_MARGIN_WIDTH + (h - iconHeight)/2,  
                        y + LABEL_MARGIN_HEIGHT);
                }
            } else {
                // The icon is centered in the row: h=16 and iconHeight=12 put it 2 pixels down.
                icon.paintIcon(pane, g2, xx, yy + (h - iconHeight)/2);
                xx += (iconWidth + ICON_GAP);
            }
        }

        if(showLabel) {
            paintLabel(g2, xx, yy, h, font, fm, fgColor, bgColor);
        }

        // Only the copy made for rotated sides is disposed; the caller's Graphics is left alone.
        if(g2 != g) {
            g2.dispose();
        }
    }

    /**
     * Paints the label; subclasses drawing more than the text (e.g. a close button) override this
     * form, which also receives the background color of the tab.
     */
    protected void paintLabel(Graphics g, int x, int y, int height, 
                              Font font, FontMetrics fm, Color fgColor, Color bgColor)
    {
        paintLabel(g, x, y, height, font, fm, fgColor);
    }

    protected void paintLabel(Graphics g, int x, int y, int height, 
                              Font font, FontMetrics fm, Color fgColor)
    {
        int ascent = fm.getAscent();
        int h = ascent + fm.getDescent();

        g.setFont(font);
        g.setColor(fgColor);

        // The text block is centered in height. With height 20, ascent 12 and descent 4, the
        // baseline is y + 2 + 12 = y + 14.
        if(label != null) {
            g.drawString(label, x, y + (height - h)/2 + ascent);
        }
    }

    protected void paintTearOff(Graphics g, int x1, int y1, int x2, int y2, 
                        Color bgColor, Color light, Color shadow, 
                        Color darkShadow, Color fgColor)
    {
        // The dots are capped at 30 pixels and centered, one every 4 pixels: the step is 2 and b
        // skips every other step. Each dot is a light dash with a shadow dash offset one pixel
        // diagonally. For example, a 50-pixel edge gives a 30-pixel run with a 10-pixel gap before
        // it.
        boolean b = true;
        // Callers pass either equal x or equal y; equal x means a vertical line.
        if(x1 == x2) {
            // a vertical tear off

            int h = (y2 - y1) + 1;
            int length = Math.min(h, 30);
            int gap = (h - length)/2;
            int high = y1 + gap;
            int low = high + (length - 1);
            for(int y = high; y <= low;) {
                if(b) {
                    g.setColor(light);
                    g.drawLine(x1, y, x1 + 1, y);

                    g.setColor(shadow);
                    g.drawLine(x1 + 1, y + 1, x1 + 2, y + 1);
                }

                b = !b;
                y += 2;
            }
        } else {
            // a horizontal tear off

            int w = (x2 - x1) + 1;
            int length = Math.min(w, 30);
            int gap = (w - length)/2;
            int left = x1 + gap;
            int right = left + (length - 1);
            for(int x = left; x <= right;) {
                if(b) {
                    g.setColor(light);
                    g.drawLine(x, y1, x, y1 + 1);

                    g.setColor(shadow);
                    g.drawLine(x + 1, y1 + 1, x + 1, y1 + 2);
                }

                b = !b;
                x += 2;
            }
        }
    }

    //------------------------------------------------------------------------
    // Buttons
    //------------------------------------------------------------------------

    public Rectangle[] getButtons()
    {
        // The rectangles are recomputed on each call from the current bounds, and the same
        // Rectangle instances are returned every time.
        getButtons(buttons); // recompute rectangles.
        return buttons;
    }

    protected void getButtons(Rectangle[] buttons)
    {
        Rectangle button = buttons[0];

        switch(side) {
            case TOP : 
                button.width = width;
                // The tear-off hit area is a 5-pixel strip (TEAR_OFF_THICKNESS + 2) along the
                // content-facing edge.
                button.height = TEAR_OFF_THICKNESS + 2;
                button.x = x;
                button.y = y + height - button.height;
                break;
            case RIGHT: 
                button.width = TEAR_OFF_THICKNESS + 2;
                button.height = height;
                button.x = x;
                button.y = y;
                break;
            case BOTTOM:
                button.width = width;
                button.height = TEAR_OFF_THICKNESS + 2;
                button.x = x;
                button.y = y;
                break;
            case LEFT:
                button.width = TEAR_OFF_THICKNESS + 2;
                button.height = height;
                button.x = x + width - button.width;
                button.y = y;
                break;
        }
    }

    //------------------------------------------------------------------------
    // Mouse listener
    //------------------------------------------------------------------------

    public void mousePressed(MouseEvent e, int button)
    {
        // Only a press on the label area (button < 0) selects the tab, so pressing the tear-off of
        // a deselected tab does nothing.
        if(!selected && button < 0) {
            pane.selectTab(this);
        }
    }

    /**
     * When the tear-off button (button 0) of a selected tab is released, the
     * tab is moved to the opposite end of its tabbed split pane.
     */
    public void mouseReleased(MouseEvent e, int button)
    {
        if(selected && button == 0) {
            // Releasing the tear-off moves the tab to the other end of its pane.
            pane.moveTab(this, !atStart);
        }
    }
}
