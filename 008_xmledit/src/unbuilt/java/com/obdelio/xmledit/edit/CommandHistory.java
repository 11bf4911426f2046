package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.gadget.Command;

/**
 * The interface that a command history object must implement.
 */
public interface CommandHistory {
    /**
     * Set the maximum number of elements the history can store.
     *
     * @param n the maximum number of commands that can be stored.
     */
    public void setHistorySize(int n);

    /**
     * Returns the maximum number of elements that can be stored in
     * the history.
     *
     * @return the size of the history
     * @see #setHistorySize(int)
     */
    public int getHistorySize();

    /**
     * Returns the number of commands stored in the history.
     *
     * @return the number of commands
     */
    public int getCommandCount();

    /**
     * Returns a command from the history.
     * <p>
     * Specified command number must be in the range:
     * <pre>
     *   <b>0 &lt;= number &lt;</b> getCommandCount()</pre>
     *
     * @param n a command number
     * @return the requested command
     */
    public CommandEntry getCommand(int n);

    /**
     * Sets <i>read-only</i> state of this command history.
     * When this command history becomes read-only, its content can no
     * longer be changed: no more command can be added.
     *
     * @param readOnly indicates whether this command history must
     * become read-only
     */
    public void setReadOnly(boolean readOnly);

    /**
     * Return read-only state of this command history.
     *
     * @return whether this command history is read-only
     */
    public boolean isReadOnly();

    /**
     * Adds a new command at the end of the history. If the history is full,
     * the oldest command is removed.
     *
     * @param command the command being executed
     * @param parameter the command's parameter; may be <code>null</code>
     * @param description a user-readable description of the command
     * being executed; may be <code>null</code>
     * @return <code>true</code> if the new command was successfully added
     * to the history; <code>false</code> otherwise
     */
    public boolean addCommand(Command command, String parameter,
                              String description);

    /**
     * Removes all of the the commands previously added.
     * The history becomes empty.
     *
     * @return <code>true</code> if all commands were successfully removed
     * from the history; <code>false</code> otherwise
     */
    public boolean clearCommands();
}
