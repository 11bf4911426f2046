package com.obdelio.xmleditapp.cmd.spreadsheet;

import javax.swing.SwingUtilities;

// Runs scheduled jobs later on the event dispatch thread.

public class JobSchedulerImpl implements JobScheduler
{
	/**
	 * The returned job may be canceled until the event dispatch thread reaches it.
	 */
	public Job schedule(Runnable runnable)
	{
		JobImpl job = new JobImpl(runnable);
		SwingUtilities.invokeLater(job);
		return job;
	}
}
