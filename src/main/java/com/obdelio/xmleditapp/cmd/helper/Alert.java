/*
 * Shows the command's argument string in an information dialog over the view's panel. prepare
 * refuses when the view has no document or no arguments were given; execution returns null.
 */
package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Command Alert<br>
 *
 * An information dialog box is shown displaying given arguments.
 * Returns null.
 */
public class Alert extends RecordableCommand
{
    public Alert()
    {
    }

    public boolean prepare(DocumentView view, String arguments, 
        int x, int y)
    {
        if (view.getDocument() == null)
            return false;

        return (arguments != null);
    }

    protected Object doExecute(DocumentView view, String arguments, 
        int x, int y)
    {
        com.obdelio.guiutil.Alert.showInfo(view.getPanel(), arguments);
        return null;
    }
}
