/*
 * Shows, hides or toggles column-row labels in table body views found anywhere under a document
 * view. doExecuteCommand turns the argument into a toggle flag or an explicit on/off value and
 * passes them to executeCommand. That method walks the gadget tree depth-first and reports whether
 * any view changed, so the view is refreshed only when something did.
 */
package com.obdelio.xmleditapp.spreadsheet;

import com.obdelio.xmledit.command.RecordableCommand;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.styledview.TableBodyVP;
import com.obdelio.xmledit.view.DocumentView;

/**
Execute command ShowColumnRowLabels.
If specified <code>command</code> argument is "on" (or "off"),
column-row labels are shown (or hidden) in each table body view 
whose role is 1. Otherwise, the column-row labels of each such table 
are toggled.
*/
public class ShowColumnRowLabels extends RecordableCommand
{                                   
    public ShowColumnRowLabels()
    {}

    public boolean prepareCommand(
        Gadget gadget, String command, int mx, int my)
    {
        DocumentView view = (DocumentView) gadget; 

        // Only a loaded document is required; a document without table views is accepted and then
        // changes nothing.
        return (view.getDocument() != null);
    }

    protected Object doExecuteCommand(
        DocumentView view, String command, int mx, int my)
    {
        boolean on = false;
        boolean toggle = false;

        // The literal comes first, so a null command falls through to toggling instead of failing.
        if ("on".equals(command)) {
            on = true;
        } else if ("off".equals(command)) {
            on = false;
        } else {
            // toggle
            toggle = true;
        }

        if (executeCommand(view, toggle, on)) {
            view.refresh();
        }

        return null;
    }

    /**
     * Returns true when this container or any descendant changed. Explicit on/off skips views
     * already in that state, so "on" when every matching view already adds labels returns false
     * and no refresh happens.
     */
    private static final boolean executeCommand(
        GadgetContainer cnt, boolean toggle, boolean on)
    {
        boolean refresh = false; 

        // The container itself is handled before its children, and a matching table body's own
        // nested containers are still searched below.
        if ((Object) cnt instanceof TableBodyVP) {
            TableBodyVP tbvp = (TableBodyVP) (Object) cnt;
            if (tbvp.getRole() == 1) {
                boolean addingColumnRowLabels =
                    tbvp.isAddingColumnRowLabels();

                if (toggle) {
                    tbvp.setAddingColumnRowLabels(!addingColumnRowLabels);
                    refresh = true;
                } else if (on != addingColumnRowLabels) {
                    tbvp.setAddingColumnRowLabels(on);
                    refresh = true;
                }
            }
        }

        Gadget[] kids = cnt.getChildren();
        for (int i = 0; i < kids.length; ++i) {
            Gadget kid = kids[i];
            if (kid instanceof GadgetContainer) {
                boolean r = executeCommand((GadgetContainer) kid, toggle, on);
                // The recursive call runs before the OR, so every child subtree is visited even
                // after a change has already been found.
                refresh = refresh || r; 
            }
        }

        return refresh;
    }
}
