/*
 * Keeps recent commands in an array of fixed capacity, with the oldest at index 0 and the newest
 * at entryCount - 1. addCommand first removes any equal entry, so a repeated command moves to the
 * end instead of appearing twice. When the array is full, the other entries shift left and the
 * oldest one is dropped. A read-only history refuses both adding and clearing.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.gadget.Command;

/**
 * A default implementation of {@link CommandHistory}.
 *
 * @see CommandHistory
 */
public class CommandHistoryImpl implements CommandHistory {
    /**
     * Default size of the history.
     * @see #setHistorySize(int)
     */
    public static final int DEFAULT_SIZE = 10;

    private CommandEntry[] entries;
    private int entryCount;
    private boolean readOnly;

    public CommandHistoryImpl() {
        entries = new CommandEntry[DEFAULT_SIZE];
        entryCount = 0;
        readOnly = false;
    }

    public void setHistorySize(int n) {
        // Sizes below 1 are raised to 1, so the history can always hold at least one entry.
        if (n <= 0) {
            n = 1;
        }

        CommandEntry[] newEntries = new CommandEntry[n];

        if (entryCount > 0) {
            int idx;

            // Only the newest n entries are kept: with 10 entries and n = 4, idx is 6, and entries
            // 6 to 9 become 0 to 3.
            if (entryCount > n) {
                idx = entryCount - n;
                entryCount = n;
            } else {
                idx = 0;
            }

            System.arraycopy(entries, idx, newEntries, 0, entryCount);
        }

        entries = newEntries;
    }

    public int getHistorySize() {
        return entries.length;
    }

    public int getCommandCount() {
        return entryCount;
    }

    public CommandEntry getCommand(int i) {
        if ((i < 0) || (i >= entryCount)) {
            throw new ArrayIndexOutOfBoundsException(i);
        }

        return entries[i];
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean addCommand(Command command, String parameter,
                              String description) {
        if (readOnly) {
            return false;
        }

        CommandEntry entry = new CommandEntry(command, parameter, description);
        // Removing the duplicate before the capacity check means that re-adding an existing
        // command never evicts the oldest entry.
        removeEntry(entry);

        if (entryCount == entries.length) {
            // History is full: drop the oldest entry.
            entryCount--;
            // With capacity 10 and a full array, entries 1 to 9 move to 0 to 8, and the new entry
            // goes into index 9.
            System.arraycopy(entries, 1, entries, 0, entryCount);
        }

        entries[entryCount++] = entry;
        return true;
    }

    private void removeEntry(CommandEntry entry) {
        int idx = -1;

        for (int n = 0; n < entryCount; ++n) {
            // Entries match when their parameters are equal and their commands are identical or
            // share a command label.
            if (entry.equals(entries[n])) {
                idx = n;
                break;
            }
        }

        if (idx < 0) {
            return; // Nothing to remove.
        }

        // Remove entries[idx].

        int p = idx + 1, count = entryCount - p;
        if (count > 0) {
            System.arraycopy(entries, p, entries, idx, count);
        }

        entryCount--;
    }

    public boolean clearCommands() {
        if (readOnly) {
            return false;
        }

        // Only the count is reset; the old references stay in the array until new entries
        // overwrite them.
        entryCount = 0;
        return true;
    }
}
