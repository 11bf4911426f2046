package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

/**
<p>Beep the audio speaker.
*/
public final class Beep extends RecordableCommand
{
	/**
	Parameter is undefined. May be null.
	*/
	public boolean prepare(
		DocumentView view, String param, int x, int y)
	{
		// Never mind the param. Requires a document.
		return view.getDocument() != null;
	}

	/**
	 * Ignores the parameter; the beep goes through the toolkit of the view's panel.
	 */
	protected Object doExecute(
		DocumentView view, String param, int x, int y)
	{		
		view.getPanel().getToolkit().beep();
		return null;
	}
}
