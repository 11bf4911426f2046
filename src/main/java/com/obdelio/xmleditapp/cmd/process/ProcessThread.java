/*
 * Worker thread whose cancel sets a volatile flag and interrupts it; items poll the flag through
 * the static canceled(), which must run on a ProcessThread.
 */
package com.obdelio.xmleditapp.cmd.process;

/*package*/ class ProcessThread extends Thread
{
    private volatile boolean canceled;

    public ProcessThread()
    {
        super("ProcessThread");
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

    public static boolean canceled()
    {
        return ((ProcessThread) ProcessThread.currentThread()).canceled;
    }
}
