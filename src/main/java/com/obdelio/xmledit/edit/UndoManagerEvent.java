/*
 * Tells listeners that an UndoManager changed and gives the Cause. initialize lets one instance be
 * reused for later notifications.
 */
package com.obdelio.xmledit.edit;

public class UndoManagerEvent
{
    public enum Cause {
        EDIT,
        UNDO,
        REDO,
        RESET,
        INCLUSION_UPDATED
    };

    private UndoManager undoManager;
    private Cause cause;

    public UndoManagerEvent(UndoManager undoManager, Cause cause) {
        initialize(undoManager, cause);
    }

    public void initialize(UndoManager undoManager, Cause cause) {
        this.undoManager = undoManager;
        this.cause = cause;
    }

    public UndoManager getUndoManager() {
        return undoManager;
    }

    public Cause getCause() {
        return cause;
    }
}
