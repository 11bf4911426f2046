package com.obdelio.xmleditapp.kit;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A kind of AppAction which has a selected state. Its icon is automatically
 * switched between the selected and unselected icons by doSetSelected().
 */
abstract public class AppToggleAction extends AppAction {
    /**
     * This flag changes only through doSetSelected(). Until that method is first called,
     * SMALL_ICON is whatever was set explicitly, possibly none.
     */
    protected boolean selected;

    /** Selected icon. */
    protected Icon selectedIcon = new ImageIcon(
        AppToggleAction.class.getResource("toggleOn.png"));

    /** Unselected icon. */
    protected Icon unselectedIcon = new ImageIcon(
        AppToggleAction.class.getResource("toggleOff.png"));

    /**
     * Sets the icon used when this action is selected.
     *
     * @param icon an icon.
     */
    public void setSelectedIcon(Icon icon) {
        // The current icon is not refreshed here; the new icon shows on the next doSetSelected()
        // call.
        selectedIcon = icon;
    }

    /**
     * Gets the icon used when this action is selected.
     *
     * @return the icon.
     */
    public Icon getSelectedIcon() {
        return selectedIcon;
    }

    /**
     * Sets the icon used when this action is not selected.
     *
     * @param icon an icon.
     */
    public void setUnselectedIcon(Icon icon) {
        unselectedIcon = icon;
    }

    /**
     * Gets the icon used when this action is not selected.
     *
     * @return the icon.
     */
    public Icon getUnselectedIcon() {
        return unselectedIcon;
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * Selects or unselects this action and sets its icon accordingly.
     *
     * @param state if true, this action is selected and the selected icon is
     * used. Otherwise it is unselected and the unselected icon is used.
     */
    protected void doSetSelected(boolean state) {
        selected = state;
        // The flag is not stored as an action property, so components built from this action see
        // the state only through the icon.
        setIcon(state ? selectedIcon : unselectedIcon);
    }

    /**
     * Tells whether this action is currently selected or not. Set by
     * doSetSelected().
     *
     * @return the internal toggle state.
     * @see #doSetSelected
     */
    public boolean isSelected() {
        return selected;
    }

}
