/*
 * Toggle action whose checked state reflects the active view's auto-recalculation flag, queried
 * through the "spreadsheet" command.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.EditToggleAction;

public class ToggleAutoRecalcAction
    extends EditToggleAction
{
    public ToggleAutoRecalcAction()
    {
        super("spreadsheet", "toggleAutoRecalc", false);
    }

    /**
     * False when no view is active or the command does not prepare "isAutoRecalc"; otherwise the
     * command's Boolean result is unboxed.
     */
    protected boolean getSelectedState()
    {
        boolean selected = false;

        DocumentView editor = app.getActiveDocumentView();
        if (editor != null &&
            command.prepareCommand(editor, "isAutoRecalc", -1, -1)) {

            if (((Boolean) command.executeCommand(
                     editor, "isAutoRecalc", -1, -1)).booleanValue()) {
                selected = true;
            }
        }

        return selected;
    }
}
