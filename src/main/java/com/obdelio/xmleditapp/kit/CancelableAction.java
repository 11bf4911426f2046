/*
 * Base for an action that splits into three steps across threads: init on the calling thread, exec
 * on a new worker thread, and finish back on the Swing event thread. The same run method serves
 * both sides: in the worker it calls exec, then queues itself on the event thread, where it closes
 * any progress dialog and calls finish. Progress updates are always routed to the event thread,
 * and exec can poll isCanceled to stop early.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.util.ThrowableUtil;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

// Cancelable action.

public abstract class CancelableAction extends AppAction implements Runnable {
    private Thread workerThread;
    private ProgressMonitor progressMonitor;

    // this <=> doIt

    @Override
    public void doIt() {
        // Clears leftovers from an earlier run so that a monitor from it is not reused.
        workerThread = null;
        progressMonitor = null;

        // A false result from init aborts the action before any thread starts, and then finish
        // never runs.
        if (!init()) {
            return;
        }

        workerThread =
            new Thread(this, "CancelableAction.workerThread");
        workerThread.start();
    }

    // this <=> run

    @Override
    public void run() {
        // The thread check is what tells the two halves of run apart.
        if (! SwingUtilities.isEventDispatchThread()) { // in worker thread
            try {
                exec();
            } catch(Exception e) {
                // Exceptions from exec are only logged, so finish is still scheduled.
                System.err.println("Internal error in " +
                                   getClass().getName() + ": " +
                                   ThrowableUtil.detailedReason(e));
            }

            SwingUtilities.invokeLater(this);
        } else { // Swing event thread
            workerThread = null;

            // Closes the dialog before finish, so finish runs with no progress dialog left open.
            if (progressMonitor != null) {
                progressMonitor.close();
                progressMonitor = null;
            }

            finish();
        }
    }

    // Template pattern.

    protected abstract boolean init();
    protected abstract void exec();
    protected abstract void finish();

    // May be called from worker thread or from Swing event thread.
    protected void progress(final String title, final String message,
                            final int step, final int maxStep) {
        // Posting from the worker keeps every ProgressMonitor access on the event thread.
        if (SwingUtilities.isEventDispatchThread()) {
            doProgress(title, message, step, maxStep);
        } else {
            SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        doProgress(title, message, step, maxStep);
                    }
                });
        }
    }

    protected void doProgress(String title, String message, int step, int maxStep) {
        if (progressMonitor == null) {
            // On the first call, title becomes the monitor's message, message its note, and step
            // its minimum. For example, progress("Saving", "a.xml", 0, 10) gives a 0 to 10 range.
            progressMonitor = new ProgressMonitor(app.getDialogParent(),
                                                  title, message,
                                                  step, maxStep);
            // Zero delays let the dialog appear on the first setProgress call instead of waiting
            // for the usual timing rules.
            progressMonitor.setMillisToDecideToPopup(0);
            progressMonitor.setMillisToPopup(0);
        } else {
            progressMonitor.setProgress(step);
            progressMonitor.setNote(message);
        }
    }

    /**
     * Reports not canceled until the first progress call has created a monitor.
     */
    protected boolean isCanceled() {
        if (progressMonitor != null) {
            return progressMonitor.isCanceled();
        } else {
            return false;
        }
    }
}
