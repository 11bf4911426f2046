/*
 * A MessageCmd that reports its message with the ERROR console message type.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Console;

final class ErrorCmd extends MessageCmd
{
    public ErrorCmd()
    {
        super(Console.MessageType.ERROR);
    }
}
