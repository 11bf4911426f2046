package com.obdelio.xmleditapp.process;

/**
 * An exception thrown by a {@link ProcessCommandItem}.
 */
public class ProcessCommandItemException
    extends Exception
{
    public ProcessCommandItemException(String msg)
    {
        // The message is shown to the user as the failure reason.
        super(msg);
    }
}
