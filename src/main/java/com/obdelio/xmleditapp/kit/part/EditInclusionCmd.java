/*
 * Recordable command that reuses the application's "editInclusionAction" to open the inclusion at
 * the selection. prepare succeeds only when that action is an EditInclusionAction, the view is the
 * active one and the action already holds an inclusion URL. doExecute depends on that success: it
 * runs doExec under a wait cursor with readOnly taken from the argument, then clears its fields.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;

/**
 * Edits the inclusion which appears in the current selection.
 */
public final class EditInclusionCmd extends RecordableCommand
{
    // Set by prepare(), used by doExecute() and cleared at its end.
    private App app;
    private EditInclusionAction action;

    public EditInclusionCmd()
    {
    }

    public boolean prepare(
            DocumentView docView, String argument, int intArg1, int intArg2)
    {
        action = null;

        app = App.getApp(docView);
        if (app == null) { return false; }

        AppAction action0 = app.getAction("editInclusionAction");

        if (action0 == null || !(action0 instanceof EditInclusionAction)) {
            app = null;
            return false;
        }

        action = (EditInclusionAction) action0;

        // inclusionURL comes from the action's last updateEnabled, which used the active view, so
        // it is valid only for that view.
        boolean prepared =
            docView == app.checkActiveDocumentView() &&
            action.inclusionURL != null;

        if (! prepared) {
            action = null;
            app = null;
        }

        return prepared;
    }

    protected Object doExecute(
            DocumentView docView, String argument, int intArg1, int intArg2)
    {
        // Only the exact argument "[readOnly]" opens read-only; any other argument, including
        // null, opens for editing.
        action.readOnly = "[readOnly]".equals(argument);

        // The finally block turns the wait cursor off even when doExec throws.
        app.waitCursor(true);

        Object res = null;
        try {
            res = action.doExec();
        } finally {
            app.waitCursor(false);
        }

        action.readOnly = false;
        action = null;
        app = null;

        return res;
    }
}
