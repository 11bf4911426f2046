/*
 * An undo edit action whose tooltip names the edit that would be undone. getUndoToolTip is shared
 * with redo through its redo flag, and the action refreshes its enabled state whenever the undo
 * state changes.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.EditAction;

public final class UndoAction extends EditAction
{    
    public UndoAction()
    {
        super("undo", null, false);
    }

    public String getToolTip()
    {
        return getUndoToolTip(this, false);
    }

    static String getUndoToolTip(AppAction action, boolean redo)
    {        
        // This plain description is returned unchanged when there is no app, view, undo manager or
        // edit description.
        String toolTip = (String)action.getValue("ShortDescription");

        App app = action.getApp();
        if(app != null) {
            DocumentView docView = app.checkActiveDocumentView();
            UndoManager undoMgr = 
                (docView != null) ? docView.getUndoManager() : null;
        
            if(undoMgr != null) {
                String description = null;
                UndoManager.Action undo = redo ?
                    undoMgr.getTopRedoAction() : undoMgr.getTopUndoAction();
                if(undo != null) {
                    // Use description of eventually pending compound edit.
                    description = undo.getDescription();
                    if(description == null) {
                        // Use default description of first edit in top-level 
                        // compound edit.
                        description = undo.getDefaultDescription();
                    }
                }

                if(description != null) {
                    String aklabel = null;

                    if(toolTip != null) {
                        // Keeps a trailing " [...]" suffix and appends it to the new text, e.g.
                        // "Undo [Ctrl+Z]" keeps " [Ctrl+Z]"; since i must be above 0, a tooltip
                        // that starts with " [" keeps no suffix.
                        int i = toolTip.lastIndexOf(" [");
                        if(i > 0) {
                            aklabel = toolTip.substring(i);
                        }
                    }

                    String key = redo ? "redoAction" : "undoAction";
                    // The undoAction or redoAction message receives the edit description as its
                    // argument.
                    toolTip = Msg.msg(key, description);
                    if(aklabel != null) {
                        toolTip += aklabel;
                    }
                }
            }
        }

        return toolTip;
    }

    public void undoStateChanged()
    {
        updateEnabled();
    }
}
