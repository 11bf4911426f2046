package com.obdelio.toxml.util;

import com.obdelio.util.Console;

/**
 * This is a trivial implementation of
 * <b>Console</b> which displays all messages
 * on stdout.
 ************************************************************************/

public final class SimpleConsole implements Console
{
    public SimpleConsole()
    {}

    public void showMessage(String msg, MessageType msgType)
    {
	// Every message type, errors included, goes to stdout, formatted as "TYPE: message".
	System.out.println(msgType + ": " + msg);
    }
}
