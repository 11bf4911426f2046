/*
 * Draws a small icon that shows and changes the collapsed state of the nearest enclosing
 * CollapsibleDivision. layoutContent sizes the gadget from the collapsed image and caches the
 * division's state in a bit set. paintContent reads that bit set to choose the collapsed image,
 * the expanded image or a dimmed expanded image. A left click toggles the division, and a double
 * click also passes its state to collapseAll. A right press, or Control-click on macOS, opens a
 * menu whose chosen commands come back through executeCommand.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.MenuItemSpec;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.gadget.RootGadget;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
  A small widget used for collapsing/expanding the enclosing
  CollapsibleDivision.

  @see CollapsibleDivision
  @see Box
*/
public class ToggleCollapsed extends Box
{
    /**
     * Both images default to named icons loaded in the constructor; layoutContent measures only
     * collapsedImage.
     */
    private Image collapsedImage;
    private Image expandedImage;

    private String toolTip;
    private boolean hideWhenDisabled;
    private boolean addShowLevelMenuItems;

    /**
     * Bit set of COLLAPSIBLE and COLLAPSED, rebuilt by updateState; COLLAPSED is only set together
     * with COLLAPSIBLE, so the value is 0, 1 or 3.
     */
    private byte state;
    private final static int COLLAPSIBLE = 1<<0;
    private final static int COLLAPSED = 1<<1;

    public ToggleCollapsed()
    {
	this(DEFAULT_STYLE);
    }
    
    public ToggleCollapsed(Style style)
    {
	super(style);

	collapsedImage = Icon.get("collapsed-right");
	expandedImage = Icon.get("expanded-down");
    }

    /**
      Set the image that is to be used when the toggle is in "collapsed"
      state.
    */
    public void setCollapsedImage(Image collapsedImage)
    {
	this.collapsedImage = collapsedImage;
    }

    public Image getCollapsedImage()
    {
	return collapsedImage;
    }

    /**
      Set the image that is to be used when the toggle is in "expanded"
      state.
    */
    public void setExpandedImage(Image expandedImage)
    {
	this.expandedImage = expandedImage;
    }

    public Image getExpandedImage()
    {
	return expandedImage;
    }

    /**
      Set tool tip.

      @param toolTip Text displayed when mouse hovers the toggle. When null,
      no tool tip is displayed.
    */
    public void setToolTip(String toolTip)
    {
	this.toolTip = toolTip;
    }

    /**
     * The same tip is returned wherever the pointer is, since x and y are ignored.
     */
    public String getToolTip(int x, int y)
    {
	return this.toolTip;
    }

    /**
      Should this toggle be drawn at all, when CollapsibleDivision it is
      attached to is not collapsible.
    */
    public void setHideWhenDisabled(boolean hideWhenDisabled)
    {
	this.hideWhenDisabled = hideWhenDisabled;
    }

    public boolean getHideWhenDisabled()
    {
	return this.hideWhenDisabled;
    }

    /**
      Add (or not) "Show level x" menu items to the pop-up menu provided by
      this toggle.
    */
    public void setAddShowLevelMenuItems(boolean addShowLevelItems)
    {
	this.addShowLevelMenuItems = addShowLevelItems;
    }

    public boolean getAddShowLevelMenuItems()
    {
	return this.addShowLevelMenuItems;
    }

    public void layoutContent(int maxWidth, int maxHeight, boolean layoutChanged)
    {
	// Size comes from collapsedImage alone; getWidth(null) gives -1 while the image's size is not
	// yet known.
	width = collapsedImage.getWidth(null);
	height = collapsedImage.getHeight(null);

	CollapsibleDivision division = findCollapsibleDivision();
	// State is cached at layout time, so paintContent shows the division as it was at the last
	// layout.
	updateState(division);
    }

    public CollapsibleDivision findCollapsibleDivision()
    {
	// The search starts with this gadget itself and climbs the parent links, returning the nearest
	// match, or null once it passes the top.
	for (Gadget g = this; g != null; g = g.parent) {
	    if (g instanceof CollapsibleDivision) {
		return (CollapsibleDivision)g;
	    }
	}

	return null;
    }

    public void updateState(CollapsibleDivision division)
    {
	// Cleared first, so a missing or non-collapsible division leaves both bits off.
	state = 0;

	if (division != null && division.isCollapsible()) {
	    state |= COLLAPSIBLE;
	
	    if (division.isCollapsed()) {
		state |= COLLAPSED;
	    }
	}
    }

    protected void paintContent(Graphics g)
    {
	// Example: state 3 draws collapsedImage, 1 draws expandedImage, and 0 draws a dimmed
	// expandedImage unless hideWhenDisabled is set.
	if ((state & COLLAPSIBLE) != 0) {
	    Image icon;

	    if ((state & COLLAPSED) != 0) {
		icon = collapsedImage;
	    } else {
		icon = expandedImage;
	    }
	
	    g.drawImage(icon, 0, 0, null);
	} else if (hideWhenDisabled == false) {
	    StyledGadgetUtil.drawDimmedIcon(g, expandedImage, 0, 0, 
		StyledGadgetUtil.getDimmedColor(style));
	}
    }

    public boolean grabsMouseButton(MouseEvent event)
    {
	int modifiers = event.getModifiers();

	// Modifiers must match exactly, so a left click with Shift held, for instance, is not grabbed.
	return modifiers == InputEvent.BUTTON1_MASK ||
	    modifiers == InputEvent.BUTTON3_MASK ||
	    (SystemUtil.IS_MAC_OS && 
	    modifiers == (InputEvent.BUTTON1_MASK | InputEvent.CTRL_MASK));
    }

    public void handleMouseEvent(MouseEvent event)
    {
	int modifiers = event.getModifiers();

	if (modifiers == InputEvent.BUTTON1_MASK && 
	    event.getID() == MouseEvent.MOUSE_CLICKED) {
	    CollapsibleDivision division = findCollapsibleDivision();

	    if (division != null && division.isCollapsible()) {
		// AWT reports the first click of a double click with count 1, so the division has already
		// been toggled when count 2 arrives and its new state goes to collapseAll. Counts above 2
		// do nothing.
		switch (event.getClickCount()) {
		case 1:
		    division.setCollapsed(!division.isCollapsed());
		    division.refresh();
		    break;

		case 2: {
		    com.obdelio.xmledit.cmd.select.ToggleCollapsed.collapseAll(
			division, division.isCollapsed());
		    division.refresh();
		    break;
		}
		}
	    }
	} else if ((modifiers == InputEvent.BUTTON3_MASK || 
	    (SystemUtil.IS_MAC_OS && 
	    modifiers == (InputEvent.BUTTON1_MASK | InputEvent.CTRL_MASK))) &&
	    event.getID() == MouseEvent.MOUSE_PRESSED) {
	    // The menu opens on press rather than click and includes the level items only when
	    // addShowLevelMenuItems is set.
	    showMenu(addShowLevelMenuItems ? MENU_SPEC2 : MENU_SPEC1,
		event.getX(), event.getY());
	}
    }

    //
    //
    //

    private final static MenuSpec MENU_SPEC1;
    private final static MenuSpec MENU_SPEC2;
    static {
 	// Both specs are built once for the class and shared by every toggle.
 	MENU_SPEC1 = new MenuSpec(null, 
 	    new MenuItemSpec[]{
	    new MenuItemSpec(Msg.msg("TC.collapseAll"), null, null, "collapseAll"),
	    new MenuItemSpec(Msg.msg("TC.expandAll"), null, null, "expandAll")
 	});

	MENU_SPEC2 = new MenuSpec(null, 
 	    new MenuItemSpec[]{
	    new MenuItemSpec(), // separator
	    new MenuItemSpec(Msg.msg("TC.showLevel", Integer.valueOf(1)), 
		null, null, "showLevel 1"),
	    new MenuItemSpec(Msg.msg("TC.showLevel", Integer.valueOf(2)), 
		null, null, "showLevel 2"),
	    new MenuItemSpec(Msg.msg("TC.showLevel", Integer.valueOf(3)), 
		null, null, "showLevel 3"),
	    new MenuItemSpec(Msg.msg("TC.showLevel", Integer.valueOf(4)), 
		null, null, "showLevel 4"),
	    new MenuItemSpec(Msg.msg("TC.showLevel", Integer.valueOf(5)), 
		null, null, "showLevel 5"),
	    new MenuItemSpec(Msg.msg("TC.showLevel", Integer.valueOf(6)), 
		null, null, "showLevel 6"),
	    new MenuItemSpec(Msg.msg("TC.showLevel", Integer.valueOf(7)), 
		null, null, "showLevel 7"),
	    new MenuItemSpec(Msg.msg("TC.showLevel", Integer.valueOf(8)), 
		null, null, "showLevel 8"),
	    new MenuItemSpec(Msg.msg("TC.showLevel", Integer.valueOf(9)), 
		null, null, "showLevel 9")
 	});

	// The collapse/expand items come first, before the separator.
 	MENU_SPEC2.items =
 	    ArrayUtil.insert(MENU_SPEC2.items, 0, 
 	    MENU_SPEC1.items);
    }

    /**
     * The command strings match the identifiers in MENU_SPEC1 and MENU_SPEC2; unknown commands are
     * ignored, and the result is always null.
     */
    public Object executeCommand(Gadget source, String command, int eventX, int eventY)
    {
	if (command.equals("collapseAll")) {
	    CollapsibleDivision division = findCollapsibleDivision();

	    if (division != null) {
		com.obdelio.xmledit.cmd.select.ToggleCollapsed.collapseAll(
		    division, true);
		division.refresh();
	    }
	} else if (command.equals("expandAll")) {
	    CollapsibleDivision division = findCollapsibleDivision();

	    if (division != null) {
		com.obdelio.xmledit.cmd.select.ToggleCollapsed.collapseAll(
		    division, false);
		division.refresh();
	    }
	} else if (command.startsWith("showLevel")) {
	    int level = -1;

	    try {
		// "showLevel" is nine characters long, so "showLevel 3" leaves " 3", which is trimmed and
		// parsed to 3; a bad number leaves level at -1 and nothing happens.
		level = Integer.parseInt(command.substring(9).trim());
	    } catch (NumberFormatException e) {
	    }

	    if (level >= 1) {
		RootGadget root = getRoot();

		if (root != null) {
		    // Starts from the root gadget rather than the enclosing division, and the root is then
		    // refreshed.
		    com.obdelio.xmledit.cmd.select.ToggleCollapsed.showLevel(
			root, level, root, 1);
		    root.refresh();
		}
	    }
	}

	return null;
    }
}
