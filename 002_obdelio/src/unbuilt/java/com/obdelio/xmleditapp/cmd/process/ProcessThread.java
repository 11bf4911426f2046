/*
 * Thread that carries a volatile cancel flag; cancel sets it and interrupts the thread.
 */
package com.obdelio.xmleditapp.cmd.process;

class ProcessThread extends Thread
{
    private volatile boolean canceled;

    public void cancel()
    {
        canceled = true;
        interrupt();
    }

    public boolean isCanceled()
    {
        return canceled;
    }

    /**
     * Must run on a ProcessThread, or the cast throws ClassCastException.
     */
    public static boolean canceled()
    {
        return ((ProcessThread) Thread.currentThread()).canceled;
    }
}
