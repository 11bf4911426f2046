/*
 * Redoes the most recently undone edit in a document view. The command is enabled only when the
 * view has an undo manager that can redo.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xmledit.cmd.RecordMacro;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Redo.
 */
public class Redo extends RecordableCommand implements RecordMacro.Abort
{
    public Redo() 
    {}

    public boolean prepare(DocumentView view, 
                           String param, int x, int y)
    {
        UndoManager undoManager = view.getUndoManager();
        return undoManager != null && undoManager.canRedo();
    }

    protected Object doExecute(DocumentView view,
                               String param, int x, int y)
    {
        // Prepare has already checked that the undo manager exists. The command produces no result
        // value, so it returns null.
        view.getUndoManager().redo();
        return null;
    }
}
