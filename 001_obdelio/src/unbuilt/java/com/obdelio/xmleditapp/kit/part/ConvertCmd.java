/*
 * Starts a Convert command whose field choice is handed to the edit pane. execute finds the App
 * for the view, stores the parameter and delegates to Convert. chooseField then gives the
 * "editPane" part the choices, this command and that parameter, and clears both fields.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.cmd.edit.ChooseFieldCommand;
import com.obdelio.xmledit.cmd.edit.Convert;
import com.obdelio.xmledit.cmd.edit.FieldChoice;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;

/**
 * A special {@link Convert} Command which lets the user choose
 * in the {@link EditPane}.
 */
public class ConvertCmd extends Convert
{
	private App app;
	private String pendingParameter;
	
	public ConvertCmd()
	{
		this(false);
	}
	
	protected ConvertCmd(boolean ignored)
	{
		super(ignored);
	}

	public Object execute(DocumentView view, String param, int position,
		int offset)
	{
		app = App.getApp(view);
		if (app == null)
			return EXECUTION_FAILED;
		
		pendingParameter = param;
		
		return super.execute(view, param, position, offset);
	}

	public FieldChoice chooseField(DocumentView view,
		ChooseFieldCommand.FieldChoices choices)
	{
		// Relies on app having been set by a preceding execute call on this instance.
		EditPane part = (EditPane) app.ensurePartIsVisible("editPane");
		
		part.prepare(choices, this, pendingParameter);
		
		// Not needed anymore.
		app = null;
		pendingParameter = null;
		
		return null;
	}
}
