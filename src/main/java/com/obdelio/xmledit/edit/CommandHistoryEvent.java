/*
 * Describes one addition to a CommandHistory, namely the history and the new entry. CommandHistory
 * keeps a single instance and calls initialize() before each notification, so listeners must not
 * keep a reference to it.
 */
package com.obdelio.xmledit.edit;

public class CommandHistoryEvent
{
    private CommandHistory source;
    private CommandEntry entry;

    public CommandHistoryEvent(CommandHistory source, CommandEntry entry)
    {
        initialize(source, entry);
    }

    public void initialize(CommandHistory source, CommandEntry entry)
    {
        this.source = source;
        this.entry = entry;
    }

    public CommandHistory getSource()
    {
        return this.source;
    }

    public CommandEntry getEntry()
    {
        return this.entry;
    }
}
