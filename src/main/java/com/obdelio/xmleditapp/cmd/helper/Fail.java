package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Command Fail<br>
 *
 * This command never works and always returns
 * {@link RecordableCommand#EXECUTION_FAILED EXECUTION_FAILED}.
 */
public final class Fail extends RecordableCommand
{
    /**
     * Shared instance; the command holds no state, so one object suffices.
     */
    public static Fail INSTANCE = new Fail();

    public boolean prepare(DocumentView view, String arguments, 
        int x, int y)
    {
        // Never enabled, so doExecute is only reached if prepare is bypassed.
        return false;
    }

    protected Object doExecute(DocumentView view, String arguments, 
        int x, int y)
    {
        return EXECUTION_FAILED;
    }
}
