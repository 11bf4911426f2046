package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Command Confirm<br>
 *
 * A confirmation dialog box is shown displaying given
 * <code>arguments</code>. Returns null if user confirmed, or
 * {@link RecordableCommand#EXECUTION_FAILED} otherwise.
 */
public class Confirm extends RecordableCommand
{
    public Confirm()
    {
    }

    public boolean prepare(DocumentView view, String arguments, 
        int x, int y)
    {
        // Needs an open document and a non-null message.
        if (view.getDocument() == null)
            return false;

        return (arguments != null);
    }

    protected Object doExecute(DocumentView view, String arguments, 
        int x, int y)
    {
        // A declined confirmation yields EXECUTION_FAILED, which lets a macro stop at this step.
        boolean res = com.obdelio.guiutil.Alert.confirm(view.getPanel(), arguments);
        if (!res)
            return EXECUTION_FAILED;
        return null;
    }
}
