/*
 * Runs an action in three phases: init on the calling thread, exec on a new worker thread, then
 * finish on the Swing event dispatch thread. One run method serves both threads: on the worker it
 * calls exec and then queues itself with invokeLater, and on the event dispatch thread it clears
 * the worker, closes any progress dialog and calls finish. progress may be called from either
 * thread and forwards to doProgress on the event dispatch thread, which creates the
 * ProgressMonitor that isCanceled consults.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.util.ThrowableUtil;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

/**
 * AppAction which <i>can</i> run in a separate thread, display a
 * progress dialog while doing its job and allow the user to cancel it.
 */
public abstract class CancelableAction extends AppAction implements Runnable
{
    /**
     * Called before any thread starts; returning false ends doIt with no worker started.
     */
    protected abstract boolean init();
    /**
     * Runs on the worker thread; an exception is printed to standard error, and finish still runs
     * afterwards.
     */
    protected abstract void exec();
    /**
     * Runs on the event dispatch thread after exec returns or fails.
     */
    protected abstract void finish();

    // ---------------------------------------------------------------------
    // Internal
    // ---------------------------------------------------------------------

    private Thread workerThread;
    /**
     * Stays null until the first doProgress call, so isCanceled reports false before any progress
     * is shown.
     */
    private ProgressMonitor progressMonitor;

    public void doIt()
    {
        // Clears state left by a previous invocation of this action.
        workerThread = null;
        progressMonitor = null;

        if( ! init() )
            return;

        workerThread = new Thread(
            this, "CancelableAction.workerThread" );
        workerThread.start();
    }

    public void run()
    {
        if( ! SwingUtilities.isEventDispatchThread() )
        {
            try
            {
                exec();
            }
            catch( Exception e )
            {
                System.err.println( "Internal error in " +
                    getClass().getName() + ": " +
                    ThrowableUtil.detailedReason( e ) );
            }

            // Re-enters run on the event dispatch thread, where the else branch does the cleanup
            // and calls finish.
            SwingUtilities.invokeLater( this );
        }
        else
        {
            workerThread = null;

            if( progressMonitor != null )
            {
                progressMonitor.close();
                progressMonitor = null;
            }

            finish();
        }
    }

    protected void progress( final String title, final String message,
        final int step, final int maxStep )
    {
        if( SwingUtilities.isEventDispatchThread() )
        {
            doProgress( title, message, step, maxStep );
        }
        else
        {
            // The parameters are final so this anonymous Runnable can capture them.
            SwingUtilities.invokeLater( new Runnable() {
                public void run()
                {
                    doProgress( title, message, step, maxStep );
                }
            } );
        }
    }

    protected void doProgress( String title, String message,
        int step, int maxStep )
    {
        // The first call uses step as the monitor's minimum and maxStep as its maximum; later
        // calls update only progress and note, ignoring title and maxStep.
        if( progressMonitor == null )
        {
            progressMonitor = new ProgressMonitor( app.getHostComponent(),
                title, message, step, maxStep );

            // By default, the progress dialog doesn't appear unless the
            // task takes more than 500 ms to complete. Chuck that.
            progressMonitor.setMillisToDecideToPopup( 0 );
            progressMonitor.setMillisToPopup( 0 );
        }
        else
        {
            progressMonitor.setProgress( step );
            progressMonitor.setNote( message );
        }
    }

    protected boolean isCanceled()
    {
        if( progressMonitor != null )
            return progressMonitor.isCanceled();
        else
            return false;
    }
}
