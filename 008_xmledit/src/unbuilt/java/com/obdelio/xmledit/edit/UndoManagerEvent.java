package com.obdelio.xmledit.edit;

/**
 * Information about an event which has occurred on a UndoManager.
 * @see UndoManagerListener
 */

public class UndoManagerEvent
{
    /**
     * undoManager is the source returned by getUndoManager.
     */
    public UndoManagerEvent(UndoManager undoManager)
    { this.undoManager = undoManager; }

    /**
     * Get the source for this event.
     * @return the UndoManager that created this event.
     */

    public UndoManager getUndoManager()
    { return undoManager; }

    private UndoManager undoManager;
}
