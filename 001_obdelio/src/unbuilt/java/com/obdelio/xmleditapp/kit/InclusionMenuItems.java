/*
 * Builds a one-item menu on the first prepare call, reusing the label of the app's edit-inclusion
 * action, and reports whether the "XXE.editInclusion" command can run on the view.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xmledit.cmd.edit.CommandMenu;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.MenuItemSpec;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Inclusion-specific menu items: an item invoking the
 * "XXE.editInclusion" command.
 */
public final class InclusionMenuItems extends CommandMenu
{
    private boolean initialized;
    private Command editInclusionCmd;

    /**
     * Creates a new instance.
     */
    public InclusionMenuItems()
    {
	super(null);
    }

    public boolean prepare(DocumentView docView, String commandId, 
			   int istate, int bstate)
    {
	// Setup runs only on the first call. Later calls reuse the cached command and menu spec, even
	// if the first call found no app or action.
	if (!initialized) {
	    initialized = true;

	    String label = null;

	    App app = App.getApp(docView);
	    if (app != null) {
		AppAction action = app.getAction("editInclusionAction");
		if (action != null) {
		    label = DialogUtil.buttonLabel(action.getLabel());
		}
	    }

	    editInclusionCmd = Commands.getCommand("XXE.editInclusion");
	    if (label != null && editInclusionCmd != null) {
		menuSpec = new MenuSpec(null, new MenuItemSpec[] {
			new MenuItemSpec(label, null, null, null,
					 editInclusionCmd, null)
		    });
	    }
	}

	// This check runs on every call, so availability follows the current view even though the menu
	// is fixed.
	return (editInclusionCmd != null && 
		editInclusionCmd.prepareCommand(docView, null, -1, -1));
    }
}
