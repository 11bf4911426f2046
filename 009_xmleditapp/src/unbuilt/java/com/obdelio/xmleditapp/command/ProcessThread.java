package com.obdelio.xmleditapp.command;

/**
 * Provides a cancel method that can be used instead of Thread.stop()
 * to interrupt properly a thread.
 *
 * @see java.lang.Thread Thread
 *
 * @see com.obdelio.xmleditapp.command.ProcessCommand ProcessCommand
 * @see com.obdelio.xmleditapp.command.ProcessCommandItem ProcessCommandItem
 * @see com.obdelio.xmleditapp.command.ProcessCommandDialog ProcessCommandDialog
 */
class ProcessThread extends Thread
{
    /**
     * Written by the cancelling thread and read by the worker, without synchronisation.
     */
    private boolean canceled = false;

    /**
     * Sets the cancel flag of this thread.
     *
     * @see #isCanceled
     */
    public void cancel()
    {
        canceled = true;
        // Also wakes the worker if it is blocked in sleep, wait or interruptible I/O.
        interrupt();
    }

    /**
     * Checks the cancel flag of this thread.
     *
     * @see #cancel
     */
    public boolean isCanceled()
    {
        return canceled;
    }

    /**
     * Helper method that checks the cancel flag of the current
     * thread.
     */
    public static boolean canceled()
    {
        // Throws ClassCastException when called outside a ProcessThread.
        return ((ProcessThread) Thread.currentThread()).canceled;
    }
}
