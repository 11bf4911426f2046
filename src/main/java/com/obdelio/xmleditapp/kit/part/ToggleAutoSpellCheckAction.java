/*
 * Toggle action whose checked state reflects whether automatic spell checking is on in the active
 * view, queried through "autoSpellChecker".
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.EditToggleAction;

public class ToggleAutoSpellCheckAction
    extends EditToggleAction
{
    public ToggleAutoSpellCheckAction()
    {
        super("autoSpellChecker", "toggle", false);
    }

    /**
     * False when no view is active or the command does not prepare "isOn"; otherwise the command's
     * Boolean result is unboxed.
     */
    protected boolean getSelectedState()
    {
        boolean selected = false;

        DocumentView editor = app.getActiveDocumentView();
        if (editor != null &&
            command.prepareCommand(editor, "isOn", -1, -1)) {

            if (((Boolean) command.executeCommand(
                     editor, "isOn", -1, -1)).booleanValue()) {
                selected = true;
            }
        }

        return selected;
    }
}
