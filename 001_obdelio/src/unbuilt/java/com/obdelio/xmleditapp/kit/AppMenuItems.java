package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.PlaceholderIcon;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;

/**
 * Base class for app parts which contribute items to a menu.
 */
public abstract class AppMenuItems extends AppPartBase
{
    protected AppMenuItems()
    {}

    ///////////////////////////////////////////////////////////////////////
    // 

    protected JMenu menu;

    /***
     * Sets the menu. May be invoked only once.
     */
    public void initMenu(JMenu menu)
    {
	// Passing null leaves the menu unset, so a later call is still accepted.
	if (this.menu != null) {
	    throw new IllegalStateException("menu already set to " + this.menu);
	}

	this.menu = menu;
    }

    public JMenu getMenu()
    {
	return menu;
    }

    ///////////////////////////////////////////////////////////////////////
    // 

    /***
     * Gives the specified menu item a placeholder icon, so that it is
     * displayed as a non-iconic item.
     */
    public static final void setNonIconic(AbstractButton item)
    {
        // The same placeholder is set as the disabled icon so that disabled items stay aligned
        // too.
        Icon icon = PlaceholderIcon.getSmallInstance();
        item.setIcon(icon);
        item.setDisabledIcon(icon);
    }

    /***
     * Gives the specified action a placeholder small icon, so that its
     * menu items are displayed as non-iconic items.
     */
    public static final void setNonIconic(Action item)
    {
        // Only the small icon is set; other icon keys of the action are left as they are.
        Icon icon = PlaceholderIcon.getSmallInstance();
        item.putValue(Action.SMALL_ICON, icon);
    }
}
