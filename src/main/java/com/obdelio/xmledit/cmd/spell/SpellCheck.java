/*
 * Enables spell checking only when the view has a mark manager and a caret, then runs a
 * SpellCheckPane over the view. If the pane reports nothing to correct, a status message is shown
 * and no dialog appears. Otherwise the same pane is placed in a SpellCheckDialog, and it is
 * detached from the view once open returns. The static dialogHasHelp flag is shared by every
 * instance and decides whether that dialog gets a Help button.
 */
package com.obdelio.xmledit.cmd.spell;

import com.obdelio.guiutil.ShowStatus;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Container;

/**
 * Check Spelling command.
 */
public class SpellCheck extends RecordableCommand {
    /**
     * Shared by every SpellCheck instance and read each time doExecute builds a dialog, so
     * changing it affects later dialogs only.
     */
    private static boolean dialogHasHelp;

    public static void setDialogHasHelp(boolean value) {
        dialogHasHelp = value;
    }

    public static boolean getDialogHasHelp() {
        return dialogHasHelp;
    }

    // ---------------------------------------------------------------------
    // SpellCheck
    // ---------------------------------------------------------------------

    public SpellCheck() {
    }

    @Override
    public boolean prepare(DocumentView view, String subCommand,
                           int x, int y) {
        // A view without a mark manager cannot report a caret, so the command is disabled rather
        // than failing later.
        MarkManager manager = view.getMarkManager();
        if (manager == null) {
            return false;
        }

        // The command requires a caret.
        return manager.getDot() != null;
    }

    @Override
    protected Object doExecute(DocumentView view, String subCommand,
                               int x, int y) {
        // The pane must be bound to the view before spellCheck is called, because the check runs
        // against that view.
        SpellCheckPane pane = new SpellCheckPane(true);
        pane.setDocumentView(view);

        Container container = view.getPanel();

        // A true result is treated as "no spelling errors": the status line is used and the dialog
        // is skipped.
        if (pane.spellCheck()) {
            ShowStatus.showStatus(container, Msg.msg("SC.noSpellingErrors"));
            return null;
        }

        SpellCheckDialog dialog = new SpellCheckDialog(container,
            Msg.msg("SC.title"), dialogHasHelp, pane);
        dialog.open(9);

        // Runs after open returns and unbinds the pane from the view.
        pane.setDocumentView(null);

        return null;
    }
}
