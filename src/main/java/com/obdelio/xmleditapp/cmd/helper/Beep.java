package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Command Beep<br>
 *
 * Beep: Calls the beep() of the toolkit of the view's panel. Returns
 * null.
 */
public class Beep extends RecordableCommand
{
    public Beep()
    {
    }

    public boolean prepare(DocumentView view, String arguments, 
        int x, int y)
    {
        // Only enabled when the view holds a document.
        return (view.getDocument() != null);
    }

    protected Object doExecute(DocumentView view, String arguments, 
        int x, int y)
    {
        view.getPanel().getToolkit().beep();
        return null;
    }
}
