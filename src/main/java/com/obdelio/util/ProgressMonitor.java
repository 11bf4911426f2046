package com.obdelio.util;

/**
 * Receives progress reports from a lengthy task: the task calls
 * {@link #start}, then {@link #stepCount} once, then for each step
 * {@link #step} and any number of {@link #message}s, and finally
 * {@link #stop}.
 * <p>Methods returning a boolean return <code>false</code> to ask the task
 * to stop (e.g. canceled by the user); the task then returns as soon as
 * possible.
 */
public interface ProgressMonitor
{
    /**
     * Invoked when the task starts.
     */
    void start();

    /**
     * Reports a message of the specified severity.
     *
     * @return <code>false</code> to cancel the task, <code>true</code>
     * otherwise
     */
    boolean message(String message, Console.MessageType messageType);

    /**
     * Reports the number of steps of the task.
     *
     * @return <code>false</code> to cancel the task, <code>true</code>
     * otherwise
     */
    boolean stepCount(int stepCount);

    /**
     * Reports that step <code>step</code> (0-based) begins.
     *
     * @return <code>false</code> to cancel the task, <code>true</code>
     * otherwise
     */
    boolean step(int step);

    /**
     * Invoked when the task stops.
     */
    void stop();
}
