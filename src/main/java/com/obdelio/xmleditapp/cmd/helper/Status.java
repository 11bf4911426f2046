/*
 * Shows the parameter text through ShowStatus. The command is enabled only with an open document
 * and a non-null parameter, and it returns null.
 */
package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.guiutil.ShowStatus;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

public class Status extends RecordableCommand
{
    public Status()
    {
    }
    
    public boolean prepare(DocumentView view, String parameter,
	int x, int y)
    {
	return (view.getDocument() != null && parameter != null);
    }

    protected Object doExecute(DocumentView view, String parameter,
	int x, int y)
    {
	ShowStatus.showStatus(parameter);
	return null;
    }
}
