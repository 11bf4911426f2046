package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.CollapsibleGadget;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.MenuItemSpec;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.util.PlatformUtil;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
 * Gadget displaying the collapse/expand toggle of the enclosing
 * collapsible division.

 * <pre><font size="-1">
 * Clicking the box with the left mouse button toggles the collapsed state
 * of the enclosing collapsible division.
 * Pressing the right mouse button (Ctrl-click on the Mac) displays a menu
 * with the following commands:
 * 
        <table width="60%" cellspacing="0" cellpadding="2" border="1" >
<tr VALIGN="TOP"><td WIDTH="30%">
            <b>Collapse all</b></td><td WIDTH="70%">
            Collapse the enclosing collapsible division and all its
            collapsible descendants.</td></tr>
<tr VALIGN="TOP"><td WIDTH="30%">
            <b>Expand All</b></td><td WIDTH="70%">
            Expand the enclosing collapsible division and all its
            collapsible descendants.</td></tr>
</table>
 * </font></pre>
 *
 * @see com.obdelio.xmledit.gadget.CollapsibleGadget
 * @see CollapsibleDivision
 */
public class ToggleCollapsed extends Box
{
    /**
     * Images for the collapsed and expanded states. Both are painted at the box origin.
     */
    private Image collapsedImage;
    private Image expandedImage;

    /**
     * Bit set of COLLAPSIBLE and COLLAPSED, recomputed by updateState. COLLAPSED is only ever set
     * together with COLLAPSIBLE.
     */
    private byte state;

    private static final int COLLAPSIBLE = (1 << 0);
    private static final int COLLAPSED   = (1 << 1);

    /**
     * Creates a ToggleCollapsed having a default style. 
     */
    public ToggleCollapsed()
    {
        this(DEFAULT_STYLE);
    }

    /**
     * Creates a ToggleCollapsed having specified style.
     *
     * @param style the box's initial style.
     */
    public ToggleCollapsed(Style style)
    {
        super(style);

        // Default icons. The setters may replace them, but not with null, because layout and
        // painting use them directly.
        collapsedImage = Icon.get("collapsed-right");
        expandedImage  = Icon.get("expanded-down");

        state = (byte) 0;
    }

    /**
     * Changes the image representing a collapsed paragraph.
     *
     * @param collapsedImage the image in question (must not be null).
     */
    public void setCollapsedImage(Image collapsedImage) 
    {
        this.collapsedImage = collapsedImage;
    }

    /**
     * Returns the image representing a collapsed paragraph.
     */
    public Image getCollapsedImage()
    {
        return collapsedImage;
    }

    /**
     * Changes the image representing a non-collapsed paragraph.
     *
     * @param expandedImage the image in question (must not be null).
     */
    public void setExpandedImage(Image expandedImage)
    {
        this.expandedImage = expandedImage;
    }

    /**
     * Returns the image representing a non-collapsed paragraph.
     */
    public Image getExpandedImage()
    {
        return expandedImage;
    }

    public void layoutContent(int x, int y, boolean relayout)
    {
        // The box takes its size from the collapsed image only. The expanded image is drawn in the
        // same area without resizing.
        width  = collapsedImage.getWidth(null);
        height = collapsedImage.getHeight(null);

        // Layout also refreshes the cached state, so paintContent shows the division as it was at
        // the last layout or updateState call.
        updateState(findCollapsibleDivision());
    }

    /**
     * Returns the parent CollapsibleDivision containing this gadget
     * or null. Returned value may not be a direct parent.
     */
    public CollapsibleDivision findCollapsibleDivision()
    {
        // Starts at this gadget itself and climbs the parent links. Returns null when no ancestor
        // is a CollapsibleDivision.
        Gadget p = this;

        while(p != null) {
            if(p instanceof CollapsibleDivision)
                return((CollapsibleDivision) p);
            p = p.parent;
        }

        return(null);
    }

    public void updateState(CollapsibleDivision collapsible)
    {
        // Reset first, so a null or non-collapsible division leaves both bits clear.
        state = (byte) 0;

        if(collapsible != null && collapsible.isCollapsible()) {
            state |= COLLAPSIBLE;
            if(collapsible.isCollapsed())
                state |= COLLAPSED;
        }
    }

    protected void paintContent(Graphics g)
    {
        if((state & COLLAPSIBLE) != 0) {
            Image image;
            if((state & COLLAPSED) != 0)
                image = collapsedImage;
            else
                image = expandedImage;

            g.drawImage(image, 0, 0, null);
        } else {
            // Without a collapsible division, the expanded image is drawn dimmed in the style's
            // dimmed colour.
            StyledGadgetUtil.drawDimmedIcon(g, expandedImage, 0, 0,
                StyledGadgetUtil.getDimmedColor(style));
        }
    }

// Mouse events
// ----------------------------------------------------------------

    public boolean grabsMouseButton(MouseEvent ev)
    {
        // Modifiers must match exactly, so a click with Shift or Alt added is not grabbed. Ctrl
        // plus left button counts as the right button only on Mac OS.
        int modifiers = ev.getModifiers();
        return(modifiers == MouseEvent.BUTTON1_MASK ||
            modifiers == MouseEvent.BUTTON3_MASK ||
            (PlatformUtil.IS_MAC_OS && modifiers == (MouseEvent.BUTTON1_MASK | InputEvent.CTRL_MASK)));
    }

    public void handleMouseEvent(MouseEvent ev)
    {
        int modifiers = ev.getModifiers();
        // Toggling reacts to MOUSE_CLICKED, while the menu below opens on MOUSE_PRESSED.
        if(modifiers == MouseEvent.BUTTON1_MASK && ev.getID() == MouseEvent.MOUSE_CLICKED) {
            CollapsibleDivision collapsible = findCollapsibleDivision();
            if(collapsible != null && collapsible.isCollapsible()) {
                // The new state is set before refresh so that the redisplay shows it.
                collapsible.setCollapsed(!collapsible.isCollapsed());
                collapsible.refresh();
            }
        } else if((modifiers == MouseEvent.BUTTON3_MASK ||
                (PlatformUtil.IS_MAC_OS && modifiers == (MouseEvent.BUTTON1_MASK | InputEvent.CTRL_MASK)))
                && ev.getID() == MouseEvent.MOUSE_PRESSED) {
            showMenu(menuSpec, ev.getX(), ev.getY());
        }
    }

// ----------------------------------------------------------------
// Context menu

    private static MenuSpec menuSpec = 
        new MenuSpec(null, 
            new MenuItemSpec[] {
                new MenuItemSpec(Msg.msg("TC.collapseAll"),
                    null, null, "collapseAll"),
                new MenuItemSpec(Msg.msg("TC.expandAll"),
                    null, null, "expandAll")
            });

    /**
     * Unknown action commands are ignored. Null is always returned.
     */
    public Object executeCommand(Gadget originator, String actionCommand, int x, int y)
    {
        if(actionCommand.equals("collapseAll")) {
            CollapsibleDivision parent = findCollapsibleDivision();
            if(parent != null) {
                // collapseAll checks isCollapsible itself, so non-collapsible containers need no
                // test here.
                collapseAll(parent, true);
                parent.refresh();
            }
        } else if(actionCommand.equals("expandAll")) {
            CollapsibleDivision parent = findCollapsibleDivision();
            if(parent != null) {
                collapseAll(parent, false);
                parent.refresh();
            }
        }

        return(null);
    }

    /**
     * Depth-first: every descendant container is handled before the container itself. Only
     * CollapsibleGadgets whose isCollapsible is true change state.
     */
    private static final void collapseAll(GadgetContainer parent, boolean collapsed)
    {
        Gadget[] children = parent.getChildren();
        for(int i = 0; i < children.length; ++i) {
            if(children[i] instanceof GadgetContainer)
                collapseAll((GadgetContainer) children[i], collapsed);
        }

        if(parent instanceof CollapsibleGadget) {
            CollapsibleGadget collapsible = (CollapsibleGadget) parent;
            if(collapsible.isCollapsible())
                collapsible.setCollapsed(collapsed);
        }
    }
}
