package com.obdelio.xmledit.styledgadget;

import com.obdelio.guiutil.ImageResource;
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
   <code>ToggleCollapsed</code> is a a very simple specialized {@linkplain Box
   rectangular} {@linkplain Gadget gadget} which collapses or expands the
   enclosing {@link CollapsibleDivision}.

   <p>When collapsed the <code>ToggleCollapsed</code> is represented by an
   arrow pointing right (the collapsed image) - "collapsed-right.*" - and when
   expanded by an arrow pointing down (the expanded image) - "expanded-down.*".
   When the enclosing division is not collapsible, a disabled version of the
   expanded image is displayed, unless this gadget is configured to be hidden
   in that case.
*/
public class ToggleCollapsed extends Box {
    /**
       The image displayed when the division is collapsed.
       <code>getImageWidth(collapsedImage)</code> is assumed to be equal to
       <code>getImageWidth(expandedImage)</code>.
    */
    private Image collapsedImage =
	ImageResource.get(ToggleCollapsed.class,
			  "collapsed-right.png");

    /**
       The image displayed when the division is expanded.
       <code>getImageHeight(expandedImage)</code> is assumed to be equal to
       <code>getImageHeight(collapsedImage)</code>.
    */
    private Image expandedImage =
	ImageResource.get(ToggleCollapsed.class,
			  "expanded-down.png");

    /**
       Lazily created disabled version of <code>expandedImage</code>.
    */
    private Image disabledImage = null;

    /**
       Tooltip associated with this <code>ToggleCollapsed</code>.
    */
    private String toolTip;

    /**
       Indicates whether this <code>ToggleCollapsed</code> must be hidden when
       <em>not</em> collapsible.
    */
    private boolean hideWhenDisabled;

    /**
       Indicates whether additional "Show Level X" menu items must be added to
       the popup menu of this <code>ToggleCollapsed</code>.
    */
    private boolean addShowLevelMenuItems;

    /**
     * This field holds the COLLAPSIBLE and COLLAPSED bits. COLLAPSED is only ever set together
     * with COLLAPSIBLE.
     */
    private byte state;

    private final static int COLLAPSIBLE = (1 << 0);
    private final static int COLLAPSED = (1 << 1);

    private final static MenuSpec MENU_SPEC1 =
	new MenuSpec(null,
		     new MenuItemSpec[] {
			 new MenuItemSpec(Msg.msg("TC.collapseAll"), // Collapse All
					  null, null, null, null,
					  "collapseAll"),
			 new MenuItemSpec(Msg.msg("TC.expandAll"), // Expand All
					  null, null, null, null,
					  "expandAll")
		     });

    private final static MenuSpec MENU_SPEC2 =
	new MenuSpec(null,
		     new MenuItemSpec[] {
			 new MenuItemSpec(), // separator
			 new MenuItemSpec(Msg.msg("TC.showLevel", 1),
					  null, null, null, null,
					  "showLevel 1"),
			 new MenuItemSpec(Msg.msg("TC.showLevel", 2),
					  null, null, null, null,
					  "showLevel 2"),
			 new MenuItemSpec(Msg.msg("TC.showLevel", 3),
					  null, null, null, null,
					  "showLevel 3"),
			 new MenuItemSpec(Msg.msg("TC.showLevel", 4),
					  null, null, null, null,
					  "showLevel 4"),
			 new MenuItemSpec(Msg.msg("TC.showLevel", 5),
					  null, null, null, null,
					  "showLevel 5"),
			 new MenuItemSpec(Msg.msg("TC.showLevel", 6),
					  null, null, null, null,
					  "showLevel 6"),
			 new MenuItemSpec(Msg.msg("TC.showLevel", 7),
					  null, null, null, null,
					  "showLevel 7"),
			 new MenuItemSpec(Msg.msg("TC.showLevel", 8),
					  null, null, null, null,
					  "showLevel 8"),
			 new MenuItemSpec(Msg.msg("TC.showLevel", 9),
					  null, null, null, null,
					  "showLevel 9")
		     });

    static {
	// MENU_SPEC1's items are put in front, giving Collapse All, Expand All, a separator, then Show
	// Level 1 to 9. This block runs after both fields are initialized because static initializers
	// run in textual order.
	MENU_SPEC2.items = ArrayUtil.insert(MENU_SPEC2.items, 0,
					    MENU_SPEC1.items);
    }

    public ToggleCollapsed() {
	this(Box.DEFAULT_STYLE);
    }

    public ToggleCollapsed(Style style) {
	super(style);
    }

    /**
       Sets image displayed when assigned element is collapsed.
       @param image new collapsed image.
    */
    public void setCollapsedImage(Image image) {
	collapsedImage = image;
	// Clearing the cache makes paintContent build the disabled image again from the current
	// expanded image.
	disabledImage = null;
    }

    /**
       Returns image displayed when assigned element is collapsed.
    */
    public Image getCollapsedImage() {
	return collapsedImage;
    }

    /**
       Sets image displayed when assigned element is collapsible and expanded.
       @param image new expanded image.
    */
    public void setExpandedImage(Image image) {
	expandedImage = image;
	disabledImage = null;
    }

    /**
       Returns image displayed when assigned element is collapsible and expanded.
    */
    public Image getExpandedImage() {
	return expandedImage;
    }

    /**
       Sets tooltip associated with this <code>ToggleCollapsed</code>.
       @param toolTip new tooltip.
    */
    public void setToolTip(String toolTip) {
	this.toolTip = toolTip;
    }

    @Override
    public String getToolTip(int x, int y) {
	return toolTip;
    }

    /**
       Decides whether to <tt>hide</tt> this <code>ToggleCollapsed</code> or
       show it <em>disabled</em>, when the assigned element becomes no longer
       collapsible. This latter behavior is the default.

       @param value <tt>true</tt> to <tt>hide</tt> this
       <code>ToggleCollapsed</code> when assigned element is no longer
       collapsible; <tt>false</tt> to keep it visible but disabled in that case.
    */
    public void setHideWhenDisabled(boolean value) {
	hideWhenDisabled = value;
    }

    /**
       Returns behavior of this <code>ToggleCollapsed</code> when the assigned
       element becomes no longer collapsible.
    */
    public boolean getHideWhenDisabled() {
	return hideWhenDisabled;
    }

    /**
       Decides whether additional <em>Show Level X</em> menu items must be added
       to the menu which is popped up by this <code>ToggleCollapsed</code>.
       @param value <tt>true</tt> to add <em>Show Level X</em> menu items;
       <tt>false</tt> otherwise.
    */
    public void setAddShowLevelMenuItems(boolean value) {
	addShowLevelMenuItems = value;
    }

    /**
       Returns whether additional <em>Show Level X</em> menu items must be added
       to the menu which is popped up by this <code>ToggleCollapsed</code>.
       @return <tt>true</tt> to add <em>Show Level X</em> menu items;
       <tt>false</tt> otherwise.
    */
    public boolean getAddShowLevelMenuItems() {
	return addShowLevelMenuItems;
    }

    @Override
    public void layoutContent(int widthFromParent, int heightFromParent,
			      boolean refresh) {
	// Only the collapsed image is measured, since both images are assumed to have the same size. A
	// hidden gadget still reserves this space.
	width = ImageResource.getImageWidth(collapsedImage);
	height = ImageResource.getImageHeight(collapsedImage);

	CollapsibleDivision division = findCollapsibleDivision();
	// State is refreshed only during layout, so painting shows the division's state as of the last
	// layout.
	updateState(division);
    }

    /**
     * The search starts with this gadget itself, then walks up through the parents. It returns the
     * nearest CollapsibleDivision, or null if there is none.
     */
    public CollapsibleDivision findCollapsibleDivision() {
	Gadget g = this;

	while (g != null) {
	    if (g instanceof CollapsibleDivision) {
		return (CollapsibleDivision)g;
	    }
	    g = g.parent;
	}

	return null;
    }

    public void updateState(CollapsibleDivision division) {
	// The state is reset first, so a division that is no longer collapsible loses both bits.
	state = 0;

	if (division != null && division.isCollapsible()) {
	    state |= COLLAPSIBLE;

	    if (division.isCollapsed()) {
		state |= COLLAPSED;
	    }
	}
    }

    @Override
    protected void paintContent(Graphics g) {
	Image image = null;
	if ((state & COLLAPSIBLE) != 0) {
	    if ((state & COLLAPSED) != 0) {
		image = collapsedImage;
	    } else {
		image = expandedImage;
	    }
	} else if (!hideWhenDisabled) {
	    // The disabled image is created once and reused until setCollapsedImage or
	    // setExpandedImage clears it.
	    if (disabledImage == null) {
		disabledImage =
		    ImageResource.createDisabledImage(expandedImage);
	    }

	    image = disabledImage;
	}

	if (image != null) {
	    ImageResource.drawImage(g, image, 0, 0);
	}
    }

    /**
       <p><tt> {@linkplain MouseEvent#getModifiers() modifiers()} == {@linkplain
       InputEvent#BUTTON1_MASK BUTTON1_MASK} or {@linkplain
       InputEvent#BUTTON3_MASK BUTTON3_MASK} or ({@linkplain
       SystemUtil#IS_MAC_OS IS_MAC_OS} and {@linkplain
       InputEvent#BUTTON1_MASK BUTTON1_MASK}|{@linkplain
       InputEvent#CTRL_MASK CTRL_MASK}).
    */
    @Override
    public boolean grabsMouseButton(MouseEvent event) {
	int m = event.getModifiers();

	// Modifiers are compared exactly, so a click with an extra modifier such as Shift is not
	// grabbed.
	return (m == InputEvent.BUTTON1_MASK || // Left.
		m == InputEvent.BUTTON3_MASK || // Right.
		// On the Mac, Ctrl-click emulates a right click.
		(SystemUtil.IS_MAC_OS && m == (InputEvent.BUTTON1_MASK   |
					       InputEvent.CTRL_MASK)));
    }

    /**
       <p>A left click toggles the enclosing division, a left double-click
       applies its state to all its descendants and a right click pops up a
       menu.
    */
    @Override
    public void handleMouseEvent(MouseEvent event) {
	int m = event.getModifiers();

	// A left click acts on MOUSE_CLICKED, while the popup menu opens on MOUSE_PRESSED.
	if (m == InputEvent.BUTTON1_MASK &&
	    event.getID() == MouseEvent.MOUSE_CLICKED) {
	    CollapsibleDivision division = this.findCollapsibleDivision();
	    // A missing or non-collapsible division ignores left clicks.
	    if (division == null || !division.isCollapsible()) {
		return;
	    }

	    // AWT sends a click with count 1 before the one with count 2. So a double click first
	    // toggles the division, then applies that new state to all its descendants. Counts of 3 or
	    // more do nothing.
	    switch (event.getClickCount()) {
	    case 1:
		// Collapse or expand.
		division.setCollapsed(!division.isCollapsed());
		division.refresh();
		break;
	    case 2:
		com.obdelio.xmledit.cmd.select.ToggleCollapsed.
		    collapseAll(division, division.isCollapsed());
		division.refresh();
		break;
	    default:
		break;
	    }
	} else if ((m == InputEvent.BUTTON3_MASK ||
		    (SystemUtil.IS_MAC_OS &&
		     m == (InputEvent.BUTTON1_MASK |
			   InputEvent.CTRL_MASK))) &&
		   event.getID() == MouseEvent.MOUSE_PRESSED) {
	    showMenu(addShowLevelMenuItems ? MENU_SPEC2 : MENU_SPEC1,
		     event.getX(), event.getY());
	}
    }

    @Override
    public Object executeCommand(Gadget gadget, String command,
				 int x, int y) {
	if (command.equals("collapseAll")) {
	    CollapsibleDivision division = findCollapsibleDivision();
	    if (division != null) {
		com.obdelio.xmledit.cmd.select.ToggleCollapsed.
		    collapseAll(division, true);
		division.refresh();
	    }
	} else if (command.equals("expandAll")) {
	    CollapsibleDivision division = findCollapsibleDivision();
	    if (division != null) {
		com.obdelio.xmledit.cmd.select.ToggleCollapsed.
		    collapseAll(division, false);
		division.refresh();
	    }
	} else if (command.startsWith("showLevel")) {
	    // command = "showLevel N".

	    int n = -1;
	    try {
		// substring(9) skips "showLevel", so "showLevel 3" yields 3. A missing or malformed number
		// leaves n at -1, and the command does nothing.
		n = Integer.parseInt(command.substring(9).trim());
	    } catch (NumberFormatException ex) {}

	    if (n >= 1) {
		RootGadget root = getRoot();
		if (root != null) {
		    // Show Level works on the whole tree from the root, not just the enclosing division.
		    com.obdelio.xmledit.cmd.select.ToggleCollapsed.
			showLevel(root, n, root, 1);
		    root.refresh();
		}
	    }
	}

	// Every command returns null, whether or not it was recognized.
	return null;
    }
}
