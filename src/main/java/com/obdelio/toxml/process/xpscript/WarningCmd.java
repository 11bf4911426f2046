/*
 * A MessageCmd bound to the WARNING message type; it adds nothing beyond that.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Console;

// --- warning ------------------------------------------------------

final class WarningCmd extends MessageCmd
{
    public WarningCmd()
    {
        super(Console.MessageType.WARNING);
    }
}
