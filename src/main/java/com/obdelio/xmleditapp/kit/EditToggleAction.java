package com.obdelio.xmleditapp.kit;

import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 A toggle button or menu item bound to a {@link com.obdelio.xmledit.edit.Commands} command.
*/

public class EditToggleAction extends EditAction
{
    protected Icon selectedIcon;

    protected Icon unselectedIcon;


    protected boolean selected;

    /**
     * Parameter passed to the command to query its state, or null when a
     * subclass overrides {@link #getSelectedState}.
     */
    protected String selectedParameter;

    /**
     * String form of the query result meaning "selected".
     */
    protected String selectedValue;


    public EditToggleAction(String commandName, String parameter, 
			    boolean editingContextSensitive) {
	super(commandName, parameter, editingContextSensitive);

	// Default icons are loaded from resources next to this class; the setters can replace them.
	selectedIcon = new ImageIcon(EditToggleAction.class.getResource("toggleOn.png"));
	unselectedIcon = new ImageIcon(EditToggleAction.class.getResource("toggleOff.png"));
    }

    /**
     * Creates a toggle whose state is obtained by executing the command with
     * selectedParameter and comparing the string form of the result with
     * selectedValue.
     */
    public EditToggleAction(String commandName, String parameter,
			    String selectedParameter, String selectedValue,
			    boolean editingContextSensitive) {
	this(commandName, parameter, editingContextSensitive);
	this.selectedParameter = selectedParameter;
	this.selectedValue = selectedValue;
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

    /**
     * Runs the command with selectedParameter as a query and compares its
     * result's string form with selectedValue. A null result compares as
     * "null"; a failed execution means not selected.
     */
    protected boolean getSelectedState() {
	DocumentView docView = app.getActiveDocumentView();
	if (docView == null || selectedParameter == null ||
	    !command.prepareCommand(docView, selectedParameter, -1, -1)) {
	    return false;
	}

	Object result = command.executeCommand(docView, selectedParameter, -1, -1);
	if (result == Command.EXECUTION_FAILED) {
	    return false;
	}

	String s = (result == null) ? "null" : result.toString();
	return s.equals(selectedValue);
    }

    /**
     * Keeps the flag and the icon in step; subclasses should go through this method instead of
     * setting selected directly.
     */
    protected void changeSelected(boolean selected) {
	this.selected = selected;

	setIcon(selected ? selectedIcon : unselectedIcon);
    }
}
