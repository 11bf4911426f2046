/*
 * Opens, at the clicked point, either the spell checker's popup menu or the ordinary edit menu.
 * prepare makes the choice and records it in showEditMenu, and doExecute then runs the chosen
 * command, so doExecute depends on a prepare call for the same point coming first.
 */
package com.obdelio.xmleditapp.cmd.autospell;

import com.obdelio.xmledit.cmd.RecordMacro;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.cmd.edit.EditMenu;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Pops up either the menu of the {@link AutoSpellCheckerControl} or an
 * {@link com.obdelio.xmledit.cmd.edit.EditMenu}.
 */
public class AutoSpellOrEditMenu extends RecordableCommand
    implements RecordMacro.Abort
{
    public AutoSpellOrEditMenu()
    {
        autoSpellCheckerControl = new AutoSpellCheckerControl();
        editMenu = new EditMenu();
    }

    public boolean prepare(DocumentView docView, String activationString,
                           int x, int y)
    {
        MarkManager mm= docView.getMarkManager();
        if (mm == null)
            return false;

        // Reset on each call that gets past the mark manager check, so a choice left from an
        // earlier call does not carry over.
        showEditMenu = true;

        boolean someTextSelected;
        if (mm.getSelected() != null) {
            someTextSelected = true;
        } else {
            // With no selected mark, text counts as selected when both dot and mark are set.
            someTextSelected = (mm.getDot() != null && mm.getMark() != null);
        }

        // The spell menu wins only when no text is selected; otherwise, or when the checker
        // declines, the edit menu is tried with the caller's activation string.
        if (!someTextSelected &&
            autoSpellCheckerControl.prepare(docView, "popupMenu", x, y)) {
            // Popup the auto spell checker menu.
            showEditMenu = false;
            return true;
        }

        if (editMenu.prepare(docView, activationString, x, y)) {
            // Popup the edit menu.
            return true;
        }

        return false;
    }

    protected Object doExecute(DocumentView docView, String activationString,
                               int x, int y)
    {
        if (showEditMenu) {
            editMenu.execute(docView, activationString, x, y);
        } else {
            autoSpellCheckerControl.execute(docView, "popupMenu", x, y);
        }

        return null;
    }

    //------------------------------------------------------------------------
    // private
    //------------------------------------------------------------------------

    private AutoSpellCheckerControl autoSpellCheckerControl;
    private EditMenu editMenu;
    private boolean showEditMenu;
}
