/*
 * Runnable wrapper that skips the wrapped task when cancel() came first; the flag is read only as
 * run() starts, so a task already running is not stopped.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

public class JobImpl implements Job, Runnable
{
	private Runnable runnable;

	private boolean canceled;

	public JobImpl(Runnable runnable)
	{
		this.runnable = runnable;
	}

	// ---

	public Runnable getRunnable()
	{
		return runnable;
	}

	public void cancel()
	{
		canceled = true;
	}

	public boolean isCanceled()
	{
		return canceled;
	}

	// ---

	public void run()
	{
		if (! canceled) {
			runnable.run();
		}
	}
}
