package com.obdelio.xmleditapp.app;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

/**
 * Runs init and finish on the AWT thread and exec on a worker thread. The same run method serves
 * both threads and picks its role from the current thread.
 */
public abstract class CancelableAction extends AppAction implements Runnable {
	private Thread worker;
	private ProgressMonitor progressMonitor;

	protected CancelableAction(App app) {
		super(app);
	}

	// Implementation of AppAction.

	public void doIt() {
		// Clears state left from an earlier run, so isCanceled and doProgress do not reuse a
		// closed monitor.
		worker = null;
		progressMonitor = null;

		if (init() == false)
			return;

		worker = new Thread(this);
		worker.start();
	}

	// Implementation of Runnable (worker Thread).

	public void run() {
		// Worker side: exceptions from exec are only reported, so finish is always scheduled back
		// on the AWT thread.
		if (SwingUtilities.isEventDispatchThread() == false) {
			try {
				exec();
			} catch (Exception ignored) {
				System.err.println("internal error in " +
					getClass().getName());
			}

			SwingUtilities.invokeLater(this);
		} else {
			// Run on AWT Thread.

			worker = null;

			if (progressMonitor != null) {
				progressMonitor.close();
				progressMonitor = null;
			}

			finish();
		}
	}

	// Implemented by subclass.

	protected abstract boolean init();

	// Run on a Thread created by CancelableAction.
	// Must not directly interact with the GUI.
	protected abstract void exec();

	// Run on the AWT Thread.
	protected abstract void finish();

	// May be called from any Thread; the progress monitor is always
	// updated on the AWT Thread.

	protected void progress(
		final String title, final String note, final int current, final int total)
	{
		if (SwingUtilities.isEventDispatchThread()) {
			doProgress(title, note, current, total);
		} else {
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					doProgress(title, note, current, total);
				}
			});
		}
	}

	protected void doProgress(
		String title, String note, int current, int total)
	{
		// The first call creates the monitor from its arguments, and its title and range stay
		// fixed after that. Zero delays make it pop up at once.
		if (progressMonitor == null) {
			progressMonitor = new ProgressMonitor(
				app.getFrame(), title, note, current, total);
			progressMonitor.setMillisToDecideToPopup(0);
			progressMonitor.setMillisToPopup(0);
		} else {
			progressMonitor.setProgress(current);
			progressMonitor.setNote(note);
		}
	}

	/**
	 * Returns false until progress has been reported once.
	 */
	protected boolean isCanceled() {
		if (progressMonitor != null)
			return progressMonitor.isCanceled();
		else
			return false;
	}
}
