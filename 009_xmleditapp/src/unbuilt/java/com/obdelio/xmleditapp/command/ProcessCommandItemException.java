package com.obdelio.xmleditapp.command;

/**
 * Exception reported by a ProcessCommandItem.
 *
 * @see com.obdelio.xmleditapp.command.ProcessCommandDialog ProcessCommandDialog
 * @see com.obdelio.xmleditapp.command.ProcessCommandItem ProcessCommandItem
 */
public class ProcessCommandItemException extends Exception
{
    /**
     * The message is shown to the user as the failure reason, without a stack trace.
     */
    public ProcessCommandItemException(String message)
    {
        super(message);
    }
}
