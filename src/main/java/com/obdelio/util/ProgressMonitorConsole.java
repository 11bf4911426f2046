package com.obdelio.util;

import com.obdelio.util.Console;
import com.obdelio.util.ProgressMonitor;

/**
 * This is class allows to display console messages from within
 * an heavy processing method which provides a
 * <b>ProgressMonitor</b> argument.
 ************************************************************************/

public final class ProgressMonitorConsole implements Console
{
    public final ProgressMonitor monitor;

    /**
     * The monitor is not checked here; a null one fails only when the first message is shown.
     */
    public ProgressMonitorConsole(ProgressMonitor monitor)
    {
	this.monitor = monitor;
    }

    public void showMessage(String msg, MessageType msgType)
    {
	// The boolean returned by the monitor is dropped.
	monitor.message(msg, msgType);
    }
}
