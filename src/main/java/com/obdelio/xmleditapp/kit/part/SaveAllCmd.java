/*
 * Recordable command that runs the Save All action from a document view. prepare finds the
 * application and the action and decides whether to run. doExecute needs both fields from prepare;
 * it checks the action again, saves, and clears the fields on every exit.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;

public final class SaveAllCmd extends RecordableCommand
{
    private App app;
    private SaveAllAction action;

    public SaveAllCmd()
    {
    }

    public boolean prepare(DocumentView documentView, String parameter,
	int x, int y)
    {
        action = null;

	app = App.getApp(documentView);
	if (app == null)
	    return false;

        AppAction act = app.getAction("saveAllAction");

        if (act != null && act instanceof SaveAllAction)
        {
            action = (SaveAllAction) act;

            // With the parameter "[ifNeeded]" the command runs even when the action is disabled,
            // and doExecute then succeeds without saving.
            boolean exec = action.isEnabled() ||
                "[ifNeeded]".equals(parameter);

            if (!exec)
            {
                action = null;
                app = null;
            }

            return exec;
        }
        else
	{
	    app = null;
            return false;
	}
    }

    protected Object doExecute(DocumentView documentView, String parameter,
	int x, int y)
    {
        // Having nothing left to save counts as success (null), not failure.
        if (!action.isEnabled())
        {
            action = null;
            app = null;
            return null;
        }

        if (!action.init())
        {
            action = null;
            app = null;
            return EXECUTION_FAILED;
        }

        boolean res;

        // The wait cursor is restored even if saving throws.
        app.waitCursor(true);

        try
        {
            res = action.doExec();
        }
        finally
        {
            app.waitCursor(false);
        }

        action = null;
        app = null;

        return res ? null : EXECUTION_FAILED;
    }
}
