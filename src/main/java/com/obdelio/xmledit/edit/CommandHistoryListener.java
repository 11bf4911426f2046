package com.obdelio.xmledit.edit;

/**
 * <p>
The interface implemented by any class who wants to be notified of
command addition in a {@link CommandHistory CommandHistory} object.
</p>

 *
 * <p>
Register a CommandHistoryListener object with
{@link CommandHistory#addCommandHistoryListener CommandHistory.addCommandHistoryListener()}.

 *
 */
public interface CommandHistoryListener
{
    /**
     * Called after a command is appended. The event object is reused afterwards.
     */
    public void commandAdded(CommandHistoryEvent event);
}
