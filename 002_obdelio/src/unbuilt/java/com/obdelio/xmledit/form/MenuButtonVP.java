/*
 * Builds the popup menu for a button that shows a menu instead of running a command. The command
 * accessors are fixed as no-ops, and hasMenuSpec reports true. Subclasses call createMenuSpec with
 * a flat array of label/action pairs. The first call sizes a per-menu item limit from the screen
 * and popup font, and that limit is shared by every instance. Items beyond the limit go into a
 * nested submenu, which can itself overflow into another one.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.MenuItemSpec;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;

import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;

/**
 * For a MenuButton object: a button which pops up a menu
 * instead of executing a command.
 **/
public abstract class MenuButtonVP extends ButtonBaseVP
{
    /**
     * Negative means not yet computed. The first createMenuSpec call sets it once for all
     * instances.
     */
    private static int maxItemsPerMenu = -1;

    public MenuButtonVP(Style style, StyledElementView view,
                        StyledElementViewPart.Role role)
    {
        super(style, view, role);
    }

    /**
     * Clicking this button never runs a command, so the setters below ignore their argument and
     * the getters return null.
     */
    public boolean hasCommand()
    {
	return false;
    }

    public void setCommand(Command command)
    {
        // Ignore.
    }

    public Command getCommand()
    {
        return null;
    }

    public void setCommandParameter(String commandParameter)
    {
        // Ignore.
    }

    public String getCommandParameter()
    {
        return null;
    }

    public boolean hasMenuSpec()
    {
	return true;
    }

    public void setMenuSpec(MenuSpec menuSpec)
    {
        // Ignore.
    }

    /**
     * Precondition: items has even length, with labels at even indexes and actions right after
     * them. Example: a 1080-pixel screen and a 15-pixel font line give 1080/30 = 36, clamped to
     * 30, then 29 after the decrement.
     */
    protected final MenuSpec createMenuSpec(String[] items)
    {
	if(maxItemsPerMenu < 0) {
            Container panel = getPanel();
            Font font = new JPopupMenu().getFont();

	    if(font == null) {
		maxItemsPerMenu = 20;
	    } else {
		FontMetrics fm = panel.getFontMetrics(font);
		Rectangle bounds = 
		    panel.getGraphicsConfiguration().getBounds();

		// Dividing by twice the line height leaves room for menu borders and item padding.
		maxItemsPerMenu = bounds.height / (2 * fm.getHeight());

		if(maxItemsPerMenu <= 0) {
		    maxItemsPerMenu = 5;
		} else if(maxItemsPerMenu > 30) {
		    maxItemsPerMenu = 30;
		}
	    }

	    // Reserves one slot per menu for the overflow submenu entry.
	    --maxItemsPerMenu; // For "..." item.
	}

	return doCreateMenuSpec(items, null, 0);
    }

    // For computing 'maxItemsPerMenu' I assume that popup menus are not 
    // taller than screen (which could be false if screen height is very 
    // small).

    private final MenuSpec doCreateMenuSpec(String[] items, String name, 
					    int index)
    {
	// An index past the end means there is nothing left, so no submenu is added.
	if(index >= items.length) {
	    return null;
	}

	List itemList = new ArrayList();
	int nItems = 0;
	int i;

	// Steps by two because each entry takes a label and an action.
	for(i = index; i < items.length; i += 2) {
	    // When the menu is full, the rest of the array goes into a nested submenu, which may
	    // overflow again.
	    if(nItems == maxItemsPerMenu) {
		MenuSpec subMenu = doCreateMenuSpec(items, "\u00b7\u00b7\u00b7", 
					            i);
		if(subMenu != null) {
		    itemList.add(subMenu);
		    ++nItems;
		}
		break;
	    }

	    String label = items[i];
	    String action = items[i + 1];

	    // An empty label makes a separator, which does not count toward maxItemsPerMenu.
	    if(label.length() == 0) {
		itemList.add(new MenuItemSpec()); // separator
	    } else {
		itemList.add(new MenuItemSpec(label, null, this, action));
		++nItems;
	    }
	}

	MenuItemSpec[] menuItems = new MenuItemSpec[itemList.size()];
	itemList.toArray(menuItems);
	return new MenuSpec(name, menuItems);
    }
}
