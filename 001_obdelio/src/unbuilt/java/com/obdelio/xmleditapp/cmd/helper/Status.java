package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.guiutil.ShowStatus;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Displays its parameter as a status message.
 *<br>
 * Sample command definition:
 *<pre>
 * &lt;command name="CC.status1"
 *          object="com.obdelio.xmleditapp.cmd.helper.Status"
 *          param="Hit Ctrl+Space for a context menu, then N to move to the contextual menu for the previous image."/&gt;
 *</pre>
 */
public class Status extends RecordableCommand {
    public boolean prepare(DocumentView view, String param, int x, int y) {
	// A parameter is required because it is the message shown.
	return (view.getDocument() != null && param != null);
    }

    protected Object doExecute(DocumentView view, String param, int x, int y) {
	ShowStatus.showStatus(view.getPanel(), param);
	return null;
    }
}
