/*
 * Picks, at popup time, between the automatic spell checker's popup menu and the generic edit
 * menu. prepareCommand looks at the selection. With nothing selected and a checker able to post a
 * menu at (x, y), it chooses the spell menu; otherwise it defers to EditMenu. The choice is kept
 * in showEditMenu and read by doExecuteCommand, so the two calls must run in that order on the
 * same instance.
 */
package com.obdelio.xmleditapp.autospell;

import com.obdelio.xmledit.command.EditMenu;
import com.obdelio.xmledit.command.RecordMacro;
import com.obdelio.xmledit.command.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

public class AutoSpellMenuOrEditMenu extends RecordableCommand
    implements RecordMacro.Abort
{
    private AutoSpellCheckerControl autoSpellCheckerControl;
    private EditMenu editMenu;

    // Keep track of whichever command's prepareCommand() returned true.
    private boolean showEditMenu;

    public AutoSpellMenuOrEditMenu()
    {
        // Both delegates are created once and reused for every invocation.
        autoSpellCheckerControl = new AutoSpellCheckerControl();
        editMenu = new EditMenu();
    }

    // ---------------------------------------------------------------------
    // Executing a command.
    // ---------------------------------------------------------------------

    public boolean prepareCommand(Gadget gadget, String command,
                                  int x, int y)
    {
        MarkManager markManager = ((DocumentView) gadget).getMarkManager();

        if (markManager == null) {
            return false;
        }

        // When nothing is selected, try the auto spell menu first.
        // Otherwise fall back to the edit menu.

        showEditMenu = true;
        // A selection exists when there is a selected object, or when both dot and mark are set.
        boolean selectionExists = false;

        if (markManager.getSelected() != null) {
            selectionExists = true;
        } else if ((markManager.getDot() != null) &&
                   (markManager.getMark() != null)) {
            selectionExists = true;
        }

        if (!selectionExists &&
            autoSpellCheckerControl.prepareCommand(gadget, "popupMenu", x, y)) {
            // Then pop up the auto spell menu.
            showEditMenu = false;
            // The incoming command string is not used for the spell menu; the delegate always
            // receives "popupMenu".
            return true;
        }

        if (editMenu.prepareCommand(gadget, command, x, y)) {
            return true;
        }

        return false;
    }

    protected Object doExecuteCommand(DocumentView docView, String command,
                                      int x, int y)
    {
        if (showEditMenu) {
            // The original command string is passed to the edit menu unchanged.
            editMenu.executeCommand(docView, command, x, y);
        } else {
            autoSpellCheckerControl.executeCommand(docView, "popupMenu", x, y);
        }

        return null;
    }
}
