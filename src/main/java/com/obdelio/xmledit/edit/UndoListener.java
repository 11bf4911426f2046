package com.obdelio.xmledit.edit;

/**
 * A listener which is notified of undo/redo operations.
 */
public interface UndoListener
{
    /**
     * Invoked just before an action is undone or redone.
     */
    void performingUndoAction(UndoEvent ae);

    /**
     * Invoked just after an action has been undone or redone.
     */
    void undoActionPerformed(UndoEvent ae);
}
