/*
 * Checked exception whose message explains why two documents cannot be compared.
 */
package com.obdelio.xmleditapp.cmd.diff;

public final class DiffException extends Exception
{
    public DiffException(String message)
    {
        super(message);
    }
}
