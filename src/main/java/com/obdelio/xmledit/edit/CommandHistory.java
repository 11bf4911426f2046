package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.gadget.Command;

/**
 * <p>
A class holding a fixed number of previously executed commands.
</p>

 *
 */
public final class CommandHistory
{
    /**
     * Default maximum number of entries kept before the oldest ones are dropped.
     */
    public static final int DEFAULT_SIZE = 20;

    private CommandEntry[] entries;
    private int entryCount;
    private long nextSerialNumber;
    private boolean readOnly;

    private CommandHistoryListener[] commandHistoryListeners;
    private CommandHistoryEvent commandHistoryEvent =
	new CommandHistoryEvent(null, null);

    /**
     * Returned when there are no listeners, so callers never receive null.
     */
    private static final CommandHistoryListener _ZERO_LENGTH_ARRAY[] =
	new CommandHistoryListener[0];

    /**
     * Creates a new CommandHistory object with default history size.
     */
    public CommandHistory()
    {
	entries = new CommandEntry[DEFAULT_SIZE];
	entryCount = 0;
	nextSerialNumber = 0;
	readOnly = false;

	commandHistoryListeners = null;
    }

    /**
     * Add <i>commandHistoryListener</i> as a {@link
     * CommandHistoryListener CommandHistoryListener}.
     */
    public void addCommandHistoryListener(CommandHistoryListener
					  commandHistoryListener)
    {
	// Listeners are stored in a copy-on-write array, so a notification loop keeps its own snapshot
	// while listeners are added or removed.
	if (commandHistoryListeners == null) {
	    commandHistoryListeners =
		new CommandHistoryListener[] { commandHistoryListener };
	    return;
	}
	
	// Registering the same listener twice (by identity) has no effect.
	if (indexOfCommandHistoryListener(commandHistoryListener) >= 0) {
	    return;
	}
		
	CommandHistoryListener newCommandHistoryListeners[] =
	    new CommandHistoryListener[commandHistoryListeners.length + 1];
	System.arraycopy(commandHistoryListeners, 0,
			 newCommandHistoryListeners, 0,
			 commandHistoryListeners.length);

	newCommandHistoryListeners[commandHistoryListeners.length] =
	    commandHistoryListener;

	commandHistoryListeners = newCommandHistoryListeners;
    }

    private int indexOfCommandHistoryListener(CommandHistoryListener
					      commandHistoryListener)
    {
	for (int i = commandHistoryListeners.length - 1; i >= 0; --i) {
	    if (commandHistoryListeners[i] == commandHistoryListener) {
		return i;
	    }
	}

	return -1;
    }

    /**
     * Remove <i>commandHistoryListener</i> as a {@link
     * CommandHistoryListener CommandHistoryListener}.
     */
    public void removeCommandHistoryListener(CommandHistoryListener
					     commandHistoryListener)
    {
	if (commandHistoryListeners == null) {
	    return;
	}
	
	int i = indexOfCommandHistoryListener(commandHistoryListener);
	if (i < 0) {
	    return;
	}

	// Removing the last listener resets the array to null, which is the "no listeners" state.
	if (commandHistoryListeners.length == 1) {
	    commandHistoryListeners = null;
	    return;
	}

	CommandHistoryListener newCommandHistoryListeners[] =
	    new CommandHistoryListener[commandHistoryListeners.length - 1];
	
	if (i > 0) {
	    System.arraycopy(commandHistoryListeners, 0,
			     newCommandHistoryListeners, 0, i);
	}

	// This is the number of listeners after index i. For example, with length 4 and i 1, the two
	// entries at 2..3 are shifted down to 1..2.
	int count = commandHistoryListeners.length - (i + 1);
	if (count > 0) {
	    System.arraycopy(commandHistoryListeners, i + 1,
			     newCommandHistoryListeners, i,
			     count);
	}

	commandHistoryListeners = newCommandHistoryListeners;
    }

    /**
     * Returns a CommandHistoryListener array giving the current
     * {@link CommandHistoryListener CommandHistoryListener}'s of this
     * CommandHistory object.
     */
    public CommandHistoryListener[] getCommandHistoryListeners()
    {
	if (commandHistoryListeners == null) {
	    return _ZERO_LENGTH_ARRAY;
	} else {
	    // The internal array itself is returned, not a copy.
	    return commandHistoryListeners;
	}
    }

    private void notifyCommandHistoryListeners(CommandEntry entry)
    {
	CommandHistoryListener commandHistoryListeners[] = this.commandHistoryListeners;

	if (commandHistoryListeners == null) {
	    return;
	}

	// The same event object is reused for every notification, so listeners must not keep it after
	// returning.
	commandHistoryEvent.initialize(this, entry);

	// Listeners are notified from the most recently added to the first added.
	for (int i = commandHistoryListeners.length - 1; i >= 0; --i) {
	    commandHistoryListeners[i].commandAdded(commandHistoryEvent);
	}
    }

    /**
     * Sets the command history size, i.e., the maxumum number of
     * commands that can be held by this CommandHistory object.
     */
    public void setHistorySize(int size)
    {
	// Sizes of zero or less are raised to 1, so the history can always hold at least one entry.
	if (size <= 0) {
	    size = 1;
	}

	CommandEntry newEntries[] = new CommandEntry[size];
	if (entryCount > 0) {
	    int start;
	    // The oldest entries are dropped and the newest are kept. For example, 20 entries shrunk
	    // to size 5 keep entries 15..19.
	    if (entryCount > size) {
		start = entryCount - size;
		entryCount = size;
	    } else {
		start = 0;
	    }

	    System.arraycopy(entries, start, newEntries, 0, entryCount);
	}

	entries = newEntries;
    }

    /**
     * Gets the command history size, i.e., the maxumum number of
     * commands that can be held by this CommandHistory object.
     */
    public int getHistorySize()
    {
	return entries.length;
    }

    /**
     * Gets the number of commands held by this CommandHistory object.
     */
    public int getCommandCount()
    {
	return entryCount;
    }

    /**
     * Returns the CommandEntry at the specified position of this
     * CommandHistory object.  The commands are sorted in the order in
     * which they were added.
     */
    public CommandEntry getCommand(int i)
    {
	if (i < 0 || i >= entryCount) {
	    throw new ArrayIndexOutOfBoundsException(i);
	} else {
	    return entries[i];
	}
    }

    /**
     * Returns all the CommandEntry objects held by this CommandHistory
     * object.
     *
     * @param reverseOrder if true the commands are sorted in the
     *      reversed order in which they were added.  In such a case,
     *      returns <code>{ entries[entryCount - 1], ...,
     *      entries[0] }</code>.
     */
    public CommandEntry[] getCommands(boolean reverseOrder)
    {
	CommandEntry commands[] = new CommandEntry[entryCount];
	
	if (reverseOrder) {
	    int j = 0;
	    for (int i = entryCount - 1; i >= 0; --i) {
		commands[j++] = entries[i];
	    }
	} else {
	    System.arraycopy(entries, 0, commands, 0, entryCount);
	}

	return commands;
    }

    /**
     * Sets a flag specifying whether any attempt to modify this
     * CommandHistory object should be ignored (because it is
     * read-only).
     */
    public void setReadOnly(boolean readOnly)
    {
	this.readOnly = readOnly;
    }

    /**
     * Checks whether any attempt to modify this CommandHistory object
     * should be ignored (because it is read-only).
     */
    public boolean isReadOnly()
    {
	return this.readOnly;
    }

    /**
     * Gets the next serial number to be associated with the next
     * command successfully added by calling {@link #addCommand
     * addCommand()}.
     */
    public long getNextSerialNumber()
    {
	return this.nextSerialNumber;
    }

    /**
     * Adds a command to this CommandHistory object.
     *
     * @param command a command to be added to this CommandHistory object.
     * @param parameter <i>command</i>'s parameter.
     * @param description a human-readable description of the action
     *      performed by <i>command</i>. Specify null if the
     *      <i>description</i> is unknown.
     *
     * @return true if the command was added to the command history,
     *		false if the command history is read-only.
     */
    public boolean addCommand(Command command, String parameter,
			      String description)
    {
	if (readOnly) {
	    return false;
	}

	CommandEntry entry = new CommandEntry(command, parameter,
					      description,
					      nextSerialNumber++);

	// The serial number wraps back to 0 just before reaching Long.MAX_VALUE, so it is never
	// negative and never -1, the "undefined" value.
	if (nextSerialNumber == Long.MAX_VALUE) {
	    nextSerialNumber = 0;
	}

	// Any equal earlier entry is removed first, so a repeated command moves to the end instead of
	// appearing twice.
	removeEntry(entry);
	
	// When full, the oldest entry at index 0 is shifted out to make room.
	if (entryCount == entries.length) {
	    entryCount--;
	    System.arraycopy(entries, 1, entries, 0, entryCount);
	}
	entries[entryCount++] = entry;

	notifyCommandHistoryListeners(entry);

	return true;
    }

    private void removeEntry(CommandEntry entry)
    {
	int index = -1;
	
	for (int i = 0; i < entryCount; ++i) {
	    if (entry.equals(entries[i])) {
		index = i;
		break;
	    }
	}
	
	if (index < 0) {
	    return;
	}

	// Entries after the match are shifted left by one over the match.
	index++;
	int count = entryCount - index;

	if (count > 0) {
	    System.arraycopy(entries, index, entries, index - 1, count);
	}

	entryCount--;
    }

    /**
     * Removes all commands held by this CommandHistory object.
     *
     * @return true on success, false when this CommandHistory object
     *      is read-only.
     */
    public boolean clearCommands()
    {
	if (readOnly) {
	    return false;
	}
	
	// Old references stay in the array until overwritten, but they are never reachable through
	// entryCount.
	entryCount = 0;
	
	return true;
    }
}
