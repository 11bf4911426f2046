/*
 * Editor command that runs a spell check over the view's document. prepare allows it only when the
 * view has a mark manager with a dot. doExecute binds a lazily created, reused SpellCheckPane to
 * the view and runs a first check. If that check reports no error, it shows a status message.
 * Otherwise it opens a SpellCheckDialog around the same pane and unbinds the view after open
 * returns.
 */
package com.obdelio.xmledit.cmd.spell;

import com.obdelio.guiutil.ShowStatus;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Brings up the spell-check dialog. See {@link SpellCheckPane} to use this
 * functionality in your own dialog.
 * See {@link SpellCheckOptions} to specify options.
 */
public class SpellCheck extends RecordableCommand
{
    /**
     * Static, so it is shared by every instance; it is passed to each new SpellCheckDialog to
     * decide whether the help button flag is added.
     */
    private static boolean dialogHasHelp;

    public static void setDialogHasHelp(boolean dialogHasHelp)
    {
        SpellCheck.dialogHasHelp = dialogHasHelp;
    }
    
    public static boolean getDialogHasHelp()
    {
        return dialogHasHelp;
    }
    
    private SpellCheckPane spellCheckPane = null;

    public SpellCheck()
    {
    }

    @Override
    public boolean prepare(DocumentView view, String arg, int start, int end) 
    {
        MarkManager markMgr = view.getMarkManager();
        if (markMgr == null) {
            return false;
        }
        
        return markMgr.getDot() != null;
    }

    @Override
    protected Object doExecute(DocumentView view, String arg, int start, int end) 
    {
        // The pane is created once and kept, so later runs reuse the same pane and its state.
        if (spellCheckPane == null) {
            spellCheckPane = new SpellCheckPane(true);
        }        
        
        spellCheckPane.setDocumentView(view);
        
        // A true result means no misspelling was found, so no dialog is built.
        if (spellCheckPane.spellCheck()) {
            ShowStatus.showStatus(Msg.msg("SC.noSpellingErrors"));
            return null;
        }

        SpellCheckDialog scDialog = new SpellCheckDialog(
            view.getPanel(), Msg.msg("SC.title"), dialogHasHelp, 
            spellCheckPane);
        scDialog.open(9);
        
        // Detaches the view so the kept pane does not hold on to it between runs.
        spellCheckPane.setDocumentView(null);
        return null;
    }
}
