/*
 * Runs a long task off the Swing event thread with an optional progress dialog. doIt, on the event
 * thread, calls init; if init returns true, it starts a worker thread that runs this same object.
 * run then works in two phases. On the worker it calls exec, then posts itself back to the event
 * thread, where it closes any progress dialog and calls finish. progress can be called from either
 * thread and forwards to doProgress on the event thread; isCanceled reports the dialog's cancel
 * state to exec.
 */
package com.obdelio.xmleditapp.kit;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

public abstract class CancelableAction extends AppAction implements Runnable
    {
        public void doIt()
        {
            worker = null;
            progressMonitor = null;

            // When init returns false, no thread is started, so neither exec nor finish runs.
            if (!init()) {
                return;
            }

            // Started in EDT.
            worker = new Thread(this);
            worker.start();
        }

        public void run()
        {
            if (!SwingUtilities.isEventDispatchThread())
            {
                // In worker thread.

                try {
                    exec();
                } catch (Exception e) {
                    System.err.println(
                        "internal error in " + getClass().getName());
                    System.err.println(
                        "---------------------------------------");
                    e.printStackTrace();
                    System.err.println(
                        "---------------------------------------");
                }

                // This posts the same Runnable to the event thread, so run executes a second time
                // and takes the else branch. It happens even when exec threw, so a started exec is
                // always followed by finish.
                SwingUtilities.invokeLater(this);
            } else {
                // In EDT.

                worker = null;
                if (progressMonitor != null) {
                    // The dialog is closed before finish, so finish never runs while the progress
                    // dialog is still showing.
                    progressMonitor.close();
                    progressMonitor = null;
                }

                finish();
            }
        }

        // EDT.
        protected abstract boolean init();

        // Worker thread. CAUTION: Has to be very careful manipulating
        // Swing components from the worker thread.
        protected abstract void exec();

        // EDT.
        protected abstract void finish();

        protected void progress(
            final String title, 
            final String message, final int step, final int maxStep)
        {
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

        protected void doProgress(
            String title, String message, int step, int maxStep)
        {
            // The first call creates the dialog with step as its minimum and maxStep as its
            // maximum. Later calls only update the step and the note, so title and maxStep are
            // read only once.
            if (progressMonitor == null) {
                progressMonitor = new ProgressMonitor(
                    app.getDialogParent(),
                    title, message,
                    step, maxStep);

                // Zero delays stop the dialog from being held back by the default popup timing.
                progressMonitor.setMillisToDecideToPopup(0);
                progressMonitor.setMillisToPopup(0);
            } else {
                progressMonitor.setProgress(step);
                progressMonitor.setNote(message);
            }
        }

        protected boolean isCanceled()
        {
            // Before the first progress call there is no dialog, so this returns false.
            return (progressMonitor != null) ? progressMonitor.isCanceled() :
                false;
        }

        private Thread worker;
        private ProgressMonitor progressMonitor;
    }
