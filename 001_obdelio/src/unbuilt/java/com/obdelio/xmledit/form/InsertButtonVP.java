/*
 * Builds the drop-down menu of an insert button and runs the chosen entry through the shared
 * "insert" command. getMenuSpec prepares that command on the document root with the parameter from
 * getInsertParameter and turns the items it offers into a menu. executeCommand then hands the
 * picked label back to the same command.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.cmd.edit.Insert;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.DocumentView;

public class InsertButtonVP extends MenuButtonVP
{
    public InsertButtonVP(Style style, StyledElementView view,
                          StyledElementViewPart.Role role)
    {
	super(style, view, role);
    }

    //--------------------------------------------------------------------
    // Menu
    //--------------------------------------------------------------------
    
    public MenuSpec getMenuSpec()
    {
	// The cast requires whatever is registered under "insert" to be an Insert, because
	// makeMenuItems is only available on that type.
	Insert command = (Insert) Commands.getCommand("insert");

	if (command == null) {
	    return null;
	}

	DocumentView root = (DocumentView) getRoot();
        String what = getInsertParameter();

	// A failed prepare means the command does not apply at this place, so no menu is offered; the
	// two -1 arguments are passed the same way in executeCommand.
	if (!command.prepareCommand(root, what, -1, -1)) {
	    return null;
	}

	String[] labels = command.makeMenuItems(root, what);
	if (labels == null || labels.length == 0) {
	    return null; // Hide me!
	}

	return createMenuSpec(labels);
    }

    /**
     * Protected, so a subclass can return a different parameter; this class uses "into".
     */
    protected String getInsertParameter()
    {
        return "into";
    }

    //--------------------------------------------------------------------
    // Command
    //--------------------------------------------------------------------

    public Object executeCommand(Gadget self, String labelOrArgument, 
				 int eventX, int eventY)
    {
	Command command = Commands.getCommand("insert");
	if (command == null) {
	    return null;
	}

	DocumentView root = (DocumentView) getRoot();

	// The selected label, not the insert parameter, goes to both prepare and execute, and null is
	// returned whether or not anything ran.
	if (root != null && 
	    command.prepareCommand(root, labelOrArgument, -1, -1)) {

	    command.executeCommand(root, labelOrArgument, -1, -1);
	}

	return null;
    }
}
