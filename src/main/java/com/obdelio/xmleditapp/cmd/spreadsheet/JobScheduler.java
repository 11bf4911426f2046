/*
 * Hands a Runnable over for later execution and returns a Job that can cancel it.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

public interface JobScheduler
{
	public Job schedule(Runnable runnable);
}
