package com.obdelio.xmleditapp.cmd.select;

import com.obdelio.xmledit.cmd.edit.Copy;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Ensures that the element found at (x, y) is selected, then copies
 * the selection.
*/
public class Drag extends EnsureSelectionAt
{
    public Drag()
    {}

    /**
     * @see com.obdelio.xmleditapp.cmd.select.EnsureSelectionAt#doExecute
     */
    protected Object doExecute(
        DocumentView docView, String mode, int x, int y)
    {
        // The mode passed by the caller is ignored; "selectElement" makes a click on text select
        // its enclosing element.
        Object output =  super.doExecute(docView, "selectElement", x, y);
        // Copying runs only when the selection step did not fail.
        if (output == EXECUTION_FAILED) {
            return output;
        }

        return copyCmd.copySelection(docView, null);
    }

    private final Copy copyCmd = new Copy();
}
