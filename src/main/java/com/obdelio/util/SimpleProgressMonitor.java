/*
 * Prints progress messages whose type ordinal is at most a chosen level; step counts are ignored
 * and each callback returns true.
 */
package com.obdelio.util;

import com.obdelio.util.Console;
import com.obdelio.util.Console.MessageType;
import com.obdelio.util.ProgressMonitor;

/**
 * This is a trivial implementation of
 * <b>ProgressMonitor</b>.
 ************************************************************************/

public final class SimpleProgressMonitor implements ProgressMonitor
{
    /**
     * Ordinal of the last MessageType still printed.
     */
    public final int messageLevel;

    public SimpleProgressMonitor()
    {
	this(MessageType.INFO);
    }

    public SimpleProgressMonitor(MessageType messageLevel)
    {
	this.messageLevel = messageLevel.ordinal();
    }

    public void start()
    {}

    public boolean message(String msg, MessageType msgType)
    {
	int level = msgType.ordinal();

	// With a WARNING level, a WARNING message passes and goes to stderr, while any type declared
	// after WARNING is dropped.
	if (level <= messageLevel) {
	    // Errors and warnings go to stderr, the rest to stdout.
	    if (level <= MessageType.WARNING.ordinal()) {
		System.err.println(msgType + ": " + msg);
	    } else {
		System.out.println(msgType + ": " + msg);
	    }
	}

	// True is returned whether or not the message was printed.
	return true;
    }

    public boolean stepCount(int count)
    {
	return true;
    }

    public boolean step(int step)
    {
	return true;
    }

    public void stop()
    {}
}
