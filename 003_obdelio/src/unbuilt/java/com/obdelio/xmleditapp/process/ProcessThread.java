package com.obdelio.xmleditapp.process;

/**
 * For implementation purposes only: A cancel()able thread.
 */
class ProcessThread extends Thread
{
    /**
     * Not volatile: the process thread may not see the change immediately. The interrupt in
     * cancel() also signals it.
     */
    private boolean canceled = false;

    public ProcessThread()
    {
    }

    public void cancel()
    {
        canceled = true;
        interrupt();
    }

    public boolean isCanceled()
    {
        return canceled;
    }

    /** Static version of {@link #isCanceled()}. */
    public static boolean canceled()
    {
        // Throws ClassCastException if called from a thread that is not a ProcessThread.
        ProcessThread pt = (ProcessThread) Thread.currentThread();
        return pt.canceled;
    }
}
