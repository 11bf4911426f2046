package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.PlaceholderIcon;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.VersionNumber;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenu;

/**
 * An AppPart which provides the items of a menu. Subclassing AppMenuItems
 * ensures that you do not forget one or more methods of AppPart.
 */
abstract public class AppMenuItems implements AppPart {
    protected JMenu menu;
    protected App app;
    protected String id;

    /**
     * Constructor.
     */
    protected AppMenuItems() {
    }

    /**
     * Sets the menu to be populated. May be called only once.
     *
     * @param menu the menu.
     */
    public void initMenu(JMenu menu) {
	// A second call throws even with the same menu. A null first argument leaves the menu unset,
	// so a later call still succeeds.
	if (this.menu != null) {
	    throw new IllegalStateException("menu already set to " + this.menu);
	}
	this.menu = menu;
    }

    /**
     * Gets the menu set by initMenu().
     *
     * @return the menu.
     */
    public JMenu getMenu() {
	return menu;
    }

    //////////////////////////////////////////////////////////////////////////
    // AppPart implementation
    //////////////////////////////////////////////////////////////////////////

    /**
     * Stores the specified app and id.
     */
    public void initApp(App app, String id) {
	this.app = app;
	this.id = id;
    }

    public App getApp() {
	return app;
    }

    public String getId() {
	return id;
    }

    public void applyPreferences() {
    }

    public void flushPreferences() {
    }

    public void namespacePrefixesChanged() {
    }

    public void saveStateChanged() {
    }

    public void validityStateChanged() {
    }

    public void undoStateChanged() {
    }

    public void editingContextChanged() {
    }

    public boolean isEditingContextSensitive() {
	return false;
    }

    public void activeEditorChanged() {
    }

    /**
     * Do nothing.
     */
    public void destroyApp() {
    }

    //////////////////////////////////////////////////////////////////////////

    /** The width (= height) of the placeholder icon.*/
    public static final int PLACEHOLDER_ICON_WIDTH = 16;

    /**
     * A placeholder icon used to pad menu items which have no icon.
     *
     * @see #setNonIconic(javax.swing.AbstractButton)
     * @see #setNonIconic(javax.swing.Action)
     */
    public static final PlaceholderIcon PLACEHOLDER_ICON =
	new PlaceholderIcon(PLACEHOLDER_ICON_WIDTH, PLACEHOLDER_ICON_WIDTH);

    private static final boolean padMenuItems() {
	// On Mac OS, padding applies only from Java 1.4.2_09 on. On every other platform it always
	// applies.
	if (SystemUtil.IS_MAC_OS) {
	    // True if Java version >= 1.4.2_09.
	    return (
		SystemUtil.javaVersionNumber().compareTo(
		new VersionNumber(1, 4, 2, 9)) >= 0);
	}

	return true;
    }

    /**
     * This is computed once at class initialization; the setNonIconic() methods never repeat the
     * platform check.
     */
    private static final boolean PAD_MENU_ITEMS = padMenuItems();

    /**
     * Sets the icon of a button to PLACEHOLDER_ICON, if menu items are
     * padded on this platform.
     *
     * @param item a button or menu item.
     */
    public static final void setNonIconic(AbstractButton item) {
	if (PAD_MENU_ITEMS) {
	    // The 16x16 placeholder gives an icon-less item the same icon slot as iconic items, so
	    // their labels line up.
	    item.setIcon(PLACEHOLDER_ICON);
	}
    }

    /**
     * Sets the small icon of an action to PLACEHOLDER_ICON, if menu items are
     * padded on this platform.
     *
     * @param action an action.
     */
    public static final void setNonIconic(Action action) {
	if (PAD_MENU_ITEMS) {
	    action.putValue(Action.SMALL_ICON, PLACEHOLDER_ICON);
	}
    }
}
