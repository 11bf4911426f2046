/*
 * Passed to UndoListener just before and just after an UndoManager.Action is undone or redone. The
 * redo flag tells which of the two happened. initialize lets one instance be refilled and reused.
 */
package com.obdelio.xmledit.edit;

/**
 * A single undo/redo operation.
 */
public class UndoEvent
{
    private UndoManager undoManager;
    private UndoManager.Action action;
    private boolean redo;

    public UndoEvent(UndoManager undoManager, UndoManager.Action action,
                     boolean redo)
    {
        initialize(undoManager, action, redo);
    }

    public void initialize(UndoManager undoManager, UndoManager.Action action,
                           boolean redo)
    {
        this.undoManager = undoManager;
        this.action = action;
        this.redo = redo;
    }

    public UndoManager getUndoManager() {
        return undoManager;
    }

    public UndoManager.Action getAction() {
        return action;
    }

    public boolean isRedo() {
        return redo;
    }
}
