package com.obdelio.guiutil;

import com.obdelio.util.ThrowableUtil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;

/**
 Execute a (possibly lengthy) task in a background thread. 
 If the task takes too long to execute, popup a dialog to
 inform the user and to give him a chance to stop the task.
 */
public final class PossiblyLengthyTask
{
    private Component parentComponent;
    private String title;
    private Runnable task;
    private int graceMillis;
    
    /**
       Create a PossiblyLengthyTask.
       @param parentComponent a component which determines the 
       Frame or Dialog used as parent for the dialog used to inform
       the user that the task is taking too long and giving him a chance to
       stop the task.
       @param title title of this dialog
       @param task task to be executed by a background thread.
       @param graceMillis number of milliseconds you are willing
       to give the task before showing a dialog.
    */
    public PossiblyLengthyTask(Component parentComponent, String title,
                               Runnable task, int graceMillis)
    {
        // A non-positive grace is clamped to 1 ms because Thread.join(0) would wait until the task
        // ends.
        if (graceMillis <= 0) {
            graceMillis = 1;
        }

        this.parentComponent = parentComponent;
        this.title = title;
        this.task = task;
        this.graceMillis = graceMillis;
    }

    /**
       Execute task.

       @return null if task succesfully executed, or an error message
       if an error occured or if task was canceled.
    */
    public String execute()
    {
        // A one-element array lets the background thread hand its error back. Only Exception is
        // caught, so an Error leaves the result null.
        final String[] taskError = new String[1];

        Thread thread = new Thread() {
                public void run()
                {
                    try {
                        task.run();
                    } catch (Exception e) {
                        taskError[0] = ThrowableUtil.reason(e);
                    }
                }
            };
        thread.start();

        try {
            // Interruption is ignored; isAlive() below decides what happens next.
            thread.join(graceMillis);
        } catch (InterruptedException e) {
        }

        if (!thread.isAlive()) {
            // Executed in less than graceMillis milliseconds.
            return taskError[0];
        }

        // Thread runs for a while: show dialog.

        String label = Msg.msg("plt.pleaseWait");
        title = title + '\n' + label;

        ThreadMonitorDialog tmd;
        Window owner = AWTUtil.getDialogOwner(parentComponent);
        // The owner is used as the dialog's parent only when it is a Dialog; otherwise the
        // component itself is passed.
        if (owner instanceof Dialog) {
            tmd = new ThreadMonitorDialog
                (
                    (Dialog) owner, label, title, 
                    0, 
                    0, true
                 );
        } else {
            tmd = new ThreadMonitorDialog
                (
                    parentComponent, label, title, 
                    0,
                    0, true               
                 );
        }

        tmd.setIndeterminateProgressBar(true);
        // A false return is reported as a user cancel and replaces any error set by the task.
        if (!tmd.attachThread(thread)) {
            taskError[0] = Msg.msg("plt.canceledByUser");
        }

        return taskError[0];
    }
}
