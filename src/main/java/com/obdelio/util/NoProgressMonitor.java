/*
 * Implements ProgressMonitor with no effect: start and stop do nothing, while message, stepCount
 * and step ignore their arguments and return true.
 */
package com.obdelio.util;

import com.obdelio.util.Console;
import com.obdelio.util.ProgressMonitor;

/**
 * This is a trivial implementation of
 * <b>ProgressMonitor</b>.
 ************************************************************************/

public final class NoProgressMonitor implements ProgressMonitor
{
    public NoProgressMonitor()
    {}

    public void start()
    {}

    public boolean message(String msg, Console.MessageType msgType)
    {
        // The message is dropped unshown, and true is returned regardless of its type.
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
