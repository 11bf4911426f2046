/*
 * Redo counterpart of UndoAction: its tooltip comes from UndoAction.getUndoToolTip called with
 * true, and each undo state change refreshes its enabled state.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmleditapp.kit.EditAction;

public final class RedoAction extends EditAction
{
    public RedoAction() {
        super("redo", null, false);
    }

    // Override AppAction
    //--------------------------------------------------------------

    public String getToolTip() {
        return UndoAction.getUndoToolTip(this, true);
    }

    public void undoStateChanged() {
        updateEnabled();
    }
}
