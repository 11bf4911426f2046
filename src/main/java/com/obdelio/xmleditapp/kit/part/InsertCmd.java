/*
 * Insert command variant that does not pick a field itself: when a choice is needed, it hands the
 * candidates and the original command parameter to the application's edit pane.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.cmd.edit.ChooseFieldCommand;
import com.obdelio.xmledit.cmd.edit.FieldChoice;
import com.obdelio.xmledit.cmd.edit.Insert;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;

public class InsertCmd extends Insert
{
    public Object execute(DocumentView view, String commandParameter,
                          int x, int y)
    {
        // The app is found from the view; a view not attached to an app makes the command fail.
        app = App.getApp(view);
        if(app == null)
            return EXECUTION_FAILED;

        // Saved because chooseField does not receive the command parameter, yet the edit pane
        // needs it.
        pendingParameter = commandParameter;

        return super.execute(view, commandParameter, x, y);
    }

    /**
     * Shows the edit pane, gives it the choices, this command and the saved parameter, then clears
     * both fields. Returning null leaves the rest of the choice to the edit pane.
     */
    public FieldChoice chooseField(
        DocumentView view, ChooseFieldCommand.FieldChoices choices)
    {
        EditPane editPane = (EditPane)
            app.ensurePartIsVisible("editPane");
        editPane.prepare(choices, this, pendingParameter);

        app = null;
        pendingParameter = null;
        return null; // The edit pane takes over from here.
    }

    private App app;
    private String pendingParameter;
}
