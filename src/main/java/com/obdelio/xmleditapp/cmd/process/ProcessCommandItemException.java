/*
 * Checked exception that steps throw with a reason message when they fail.
 */
package com.obdelio.xmleditapp.cmd.process;

public class ProcessCommandItemException extends Exception
{
    public ProcessCommandItemException(String reason)
    {
        super(reason);
    }
}
