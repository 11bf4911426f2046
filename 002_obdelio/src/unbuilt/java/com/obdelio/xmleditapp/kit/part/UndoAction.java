package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmleditapp.kit.EditAction;

/**
 * Action associated with the "undo" builtin EditAction.
 */
public class UndoAction extends EditAction {

    public UndoAction() {
        super("undo", null, false);
    }

    /**
     * Re-evaluates the enabled state whenever the undo history changes.
     */
    @Override
    public void undoStateChanged() {
        updateEnabled();
    }
}
