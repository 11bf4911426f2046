/*
 * Returns its argument string unchanged as the command result. prepare accepts any input, even a
 * view without a document or null arguments, in which case null is returned.
 */
package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Command Pass<br>
 *
 * Returns specified arguments. Never fails.
 */
public final class Pass extends RecordableCommand
{
    public Pass()
    {
    }

    public boolean prepare(DocumentView view, String arguments, 
        int x, int y)
    {
        return true; 
    }

    protected Object doExecute(DocumentView view, String arguments, 
        int x, int y)
    {
        return arguments;
    }
}
