/*
 * Recordable command that shows a given string in the status bar.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.command.RecordableCommand;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.ShowStatus;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Display a string in the status bar.
 *
 */
public class Status extends RecordableCommand
{
	@Override // Command
	public boolean prepareCommand(Gadget gadget, String status, int p1, int p2)
	{
		// Proceeds only for a view that has a document and a non-null string; p1 and p2 are
		// ignored.
		return ((DocumentView)gadget).getDocument() != null && status != null;
	}

	@Override // RecordableCommand
	protected Object doExecuteCommand(DocumentView dv, String status, int p1,
		int p2)
	{
		ShowStatus.showStatus(status);
		return null;
	}
}
