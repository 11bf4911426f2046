package com.obdelio.xmledit.gadget;

/**
 * Defines one of the action which is sensitive to user events.
 *
 */
public interface 
Command
{
    /**
     * Constant to be returned by executeCommand when the command execution
     * fails.
     */
    public static final Object EXECUTION_FAILED = new Object();

    /**
     * Executed once just before an action is triggered.
     *
     * @param gadget gadget which triggered the action.
     * @param parameter emitted by the trigger
     *
     * @return <tt>true</tt> if command execution should proceed, <tt>false</tt>
     * to cancel command execution.
     */
    public boolean
    prepareCommand(Gadget gadget, String parameter, int x, int y);

    /**
     * Executes an action.
     * This is where any user event is finally translated into something that
     * is specific to your application.
     *
     * @param gadget gadget which triggered the action.
     * @param parameter emitted by the trigger
     *
     * @return an Object if execution succeeds. <tt>null</tt> if succeeds
     * but has no interesting return value. {@link #EXECUTION_FAILED} if
     * execution fails.
     */
    public Object
    executeCommand(Gadget gadget, String parameter, int x, int y);
}
