/*
 * Replace command that hands field choice to the edit pane, passing it the choices, this command
 * and the parameter of the current execute call.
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

    /**
     * Set by execute before super.execute and cleared once chooseField forwards it, so a later
     * choice never sees a stale parameter.
     */
    private String pendingParameter = null;
    
    public ReplaceCmd()
    {
    }

    public void initApp(App app)
    {
	this.app = app;
    }

    public App getApp()
    {
	return app;
    }

    public FieldChoice chooseField(DocumentView view, 
				   ChooseFieldCommand.FieldChoices choices)
    {
	EditPane part = (EditPane)app.ensurePartIsVisible("editPane");

	part.prepare(choices, this, pendingParameter);

	pendingParameter = null;
	
	return null;
    }

    public Object execute(DocumentView view, String parameter, int x, int y)
    {
	pendingParameter = parameter;

	return super.execute(view, parameter, x, y);
    }
}
