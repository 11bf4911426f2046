/*
 * Replace command that gives the field choice to the application's edit pane instead of answering
 * it directly. execute stores the application and the parameter, and chooseField needs them to be
 * set, then uses them, clears them and returns null.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.cmd.edit.ChooseFieldCommand;
import com.obdelio.xmledit.cmd.edit.FieldChoice;
import com.obdelio.xmledit.cmd.edit.Replace;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;

public class ReplaceCmd extends Replace
{
    private App app;
    private String pendingParameter;

    public ReplaceCmd()
    {
    }

    public Object execute(DocumentView documentView, String parameter,
	int destined, int destinedSideology)
    {
	// Without an application to show the pane in, the command fails before the base replace runs.
	app = App.getApp(documentView);
	if (app == null)
	    return EXECUTION_FAILED;

	pendingParameter = parameter;

	Object res = super.execute(documentView, parameter, destined, 
	    destinedSideology);

	return res; 
    }

    public FieldChoice chooseField(DocumentView documentView,
	ChooseFieldCommand.FieldChoices choices)
    {
	EditPane pane = (EditPane) app.ensurePartIsVisible("editPane");
	pane.prepare(choices, this, pendingParameter);

	app = null;
	pendingParameter = null;

	// Returning null leaves the choice to the edit pane, which was given this command and the
	// pending parameter.
	return null;
    }
}
