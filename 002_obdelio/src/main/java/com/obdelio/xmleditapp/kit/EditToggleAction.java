package com.obdelio.xmleditapp.kit;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 A toggle button or menu item bound to a {@link com.obdelio.xmledit.edit.Commands} command.
*/

public abstract class EditToggleAction extends EditAction
{
    protected Icon selectedIcon;

    protected Icon unselectedIcon;


    protected boolean selected;


    public EditToggleAction(String commandName, String parameter, 
			    boolean editingContextSensitive) {
	super(commandName, parameter, editingContextSensitive);

	// Default icons are loaded from resources next to this class; the setters can replace them.
	selectedIcon = new ImageIcon(EditToggleAction.class.getResource("toggleOn.png"));
	unselectedIcon = new ImageIcon(EditToggleAction.class.getResource("toggleOff.png"));
    }

    public void setSelectedIcon(Icon icon) {
	selectedIcon = icon;
    }

    public Icon getSelectedIcon() {
	return selectedIcon;
    }

    public void setUnselectedIcon(Icon icon) {
	unselectedIcon = icon;
    }

    public Icon getUnselectedIcon() {
	return unselectedIcon;
    }

    public boolean isSelected() {
	return selected;
    }

    // -------------------------------------------------------------------
    // AppAction
    // -------------------------------------------------------------------

    public void doIt() {
	// The selected state is re-read after the command runs, because the command is what changes
	// it.
	super.doIt();

	changeSelected(getSelectedState());
    }

    public void updateEnabled() {
	super.updateEnabled();

	// A disabled action is never shown as selected.
	changeSelected(this.isEnabled() ? getSelectedState() : false);
    }

    protected abstract boolean getSelectedState();

    /**
     * Keeps the flag and the icon in step; subclasses should go through this method instead of
     * setting selected directly.
     */
    protected void changeSelected(boolean selected) {
	this.selected = selected;

	setIcon(selected ? selectedIcon : unselectedIcon);
    }
}
