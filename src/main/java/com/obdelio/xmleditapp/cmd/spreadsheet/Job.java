/*
 * Handle to a scheduled Runnable that lets the caller cancel it before it runs.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

public interface Job
{
	public Runnable getRunnable();

	public void cancel();

	public boolean isCanceled();
}
