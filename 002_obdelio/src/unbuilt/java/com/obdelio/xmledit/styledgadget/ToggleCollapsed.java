/*
 * A small box gadget that shows whether the nearest enclosing CollapsibleDivision is collapsed and
 * lets the user change it with the mouse or a popup menu. layoutContent sizes the box from the
 * collapsed image and copies the division's flags into the state byte through updateState.
 * paintContent then reads only that cached byte, so the byte must be refreshed (by layout or a
 * direct updateState call) after the division changes, or the old arrow stays on screen. Mouse
 * clicks and menu commands find the division again, change it, and call refresh on it.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.util.SystemUtil;
import com.obdelio.xmledit.gadget.CollapsibleGadget;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.MenuItemSpec;
import com.obdelio.xmledit.gadget.MenuSpec;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

public class ToggleCollapsed extends Box
{
    /**
     * Default images; either can be swapped through its setter before the next layout or paint.
     */
    private Image collapsedImage = Icon.get("collapsed-right");
    private Image expandedImage = Icon.get("expanded-down");
    private String toolTip;

    /**
     * Bit 1 is COLLAPSIBLE and bit 2 is COLLAPSED; 0 means no collapsible division was found, and
     * 2 alone never occurs because updateState sets COLLAPSED only inside the collapsible branch.
     */
    private byte state; // combination of COLLAPSIBLE, COLLAPSED.

    public ToggleCollapsed()
    {
        this(Box.DEFAULT_STYLE);
    }

    public ToggleCollapsed(Style style)
    {
        super(style);
    }

    public void setCollapsedImage(Image collapsedImage)
    {
        this.collapsedImage = collapsedImage;
    }

    public Image getCollapsedImage()
    {
        return this.collapsedImage;
    }

    public void setExpandedImage(Image expandedImage)
    {
        this.expandedImage = expandedImage;
    }

    public Image getExpandedImage()
    {
        return this.expandedImage;
    }

    //----------------------------------------------------------------------

    public void setToolTip(String toolTip)
    {
        this.toolTip = toolTip;
    }

    public String getToolTip()
    {
        return toolTip;
    }

    //----------------------------------------------------------------------

    public void layoutContent(int maxWidth, int maxHeight, boolean force)
    {
        // Only the collapsed image sets the size; the expanded image is drawn at the same origin
        // without any scaling.
        this.width = collapsedImage.getWidth(null);
        this.height =  collapsedImage.getHeight(null);

        // Each layout pass also re-reads the division's flags, so a relayout is enough to bring
        // the painted arrow up to date.
        CollapsibleDivision division = findCollapsibleDivision();
        updateState(division);
    }

    public CollapsibleDivision findCollapsibleDivision()
    {
        // The walk starts with this gadget itself and follows parent links until one is a
        // CollapsibleDivision, returning null at the top of the tree.
        Gadget parent = this;

        while (parent != null) {
            if (parent instanceof CollapsibleDivision) {
                return (CollapsibleDivision) parent;
            }

            parent = parent.parent;
        }

        return null;
    }

    public void updateState(CollapsibleDivision division)
    {
        // Cleared first so that a null or non-collapsible division leaves 0, which paintContent
        // draws as a dimmed arrow.
        state = 0;

        if (division != null) {
            if (division.isCollapsible()) {
                state |= COLLAPSIBLE;

                if (division.isCollapsed()) {
                    state |= COLLAPSED;
                }
            }
        }
    }

    protected void paintContent(Graphics g)
    {
        // A collapsible division gets the full-colour image that matches its state; in every other
        // case the expanded image is drawn dimmed in the style's dimmed colour.
        if ((state & COLLAPSIBLE) != 0) {
            Image img = ((state & COLLAPSED) != 0) ? 
                collapsedImage : expandedImage;
            g.drawImage(img, 0, 0, null);
        } else {
            StyledGadgetUtil.drawDimmedIcon(
                g, expandedImage, 0, 0,
                StyledGadgetUtil.getDimmedColor(style));
        }
    }

    //----------------------------------------------------------------------

    public boolean grabsMouseButton(MouseEvent e)
    {
        // The modifier mask is compared for exact equality, so a button-1 press with Shift held
        // yields neither mask and the gadget does not grab it.
        int mod = e.getModifiers();

        return (mod == InputEvent.BUTTON1_MASK) ||
            (mod == InputEvent.BUTTON3_MASK) ||
            (SystemUtil.IS_MAC_OS && 
             (mod == (InputEvent.BUTTON1_MASK | InputEvent.CTRL_MASK)));
    }

    public void handleMouseEvent(MouseEvent e)
    {
        int mod = e.getModifiers();

        if (mod == InputEvent.BUTTON1_MASK) {
            // Only the click event acts here; the press and release of the same left click are
            // ignored.
            if (e.getID() == MouseEvent.MOUSE_CLICKED) {
                CollapsibleDivision division = findCollapsibleDivision();

                if (division != null && division.isCollapsible()) {
                    // A double click delivers a click with count 1 and then one with count 2. The
                    // first toggles the division, for example from expanded to collapsed, and the
                    // second spreads that new state to every collapsible gadget below it. Counts
                    // above 2 do nothing.
                    switch (e.getClickCount()) {
                    case 1:
                        division.setCollapsed(!division.isCollapsed());
                        division.refresh();
                        break;

                    case 2:
                        collapseAll(division, division.isCollapsed());
                        division.refresh();
                        break;
                    }
                }
            }
        } else if ((mod == InputEvent.BUTTON3_MASK) ||
                   (SystemUtil.IS_MAC_OS && 
                    (mod == (InputEvent.BUTTON1_MASK | 
                             InputEvent.CTRL_MASK)))) {
            // The menu opens on press rather than on click, at the mouse position within this
            // gadget.
            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                showMenu(menuSpec, e.getX(), e.getY());
            }
        }
    }

    /**
     * The gadget and coordinates are not used; the two command ids match the ones in menuSpec,
     * other ids do nothing, and the result is always null.
     */
    public Object executeCommand(Gadget gadget, String cmdId,
                                 int x, int y)
    {
        if (cmdId.equals("collapseAll")) {
            CollapsibleDivision division = findCollapsibleDivision();

            if (division != null) {
                collapseAll(division, true);
                division.refresh();
            }
        } else if (cmdId.equals("expandAll")) {
            CollapsibleDivision division = findCollapsibleDivision();

            if (division != null) {
                collapseAll(division, false);
                division.refresh();
            }
        }

        return null;
    }

    /**
     * The recursion goes depth-first and handles children before their container, and it descends
     * only through GadgetContainer children. A container that is a non-collapsible
     * CollapsibleGadget keeps its state, but its children are still visited.
     */
    private static final void collapseAll(GadgetContainer container, 
                                          boolean collapsed)
    {
        Gadget[] children = container.getChildren();

        for (int i = 0; i < children.length; ++i) {
            if (children[i] instanceof GadgetContainer) {
                collapseAll(((GadgetContainer) children[i]), collapsed);
            }
        }

        if (container instanceof CollapsibleGadget) {
            CollapsibleGadget collapsible = (CollapsibleGadget) container;

            if (collapsible.isCollapsible()) {
                collapsible.setCollapsed(collapsed);
            }
        }
    }

    //----------------------------------------------------------------------

    private static final int COLLAPSIBLE = 1;
    private static final int COLLAPSED =   2;

    /**
     * A single static menu is shared by all instances; its command ids are handled in
     * executeCommand.
     */
    private static MenuSpec menuSpec = new MenuSpec(
        null,
        new MenuItemSpec[] {
            new MenuItemSpec(Msg.msg("TC.collapseAll"),
                             null, null, "collapseAll"),
            new MenuItemSpec(Msg.msg("TC.expandAll"),
                             null, null, "expandAll")
        });
}
