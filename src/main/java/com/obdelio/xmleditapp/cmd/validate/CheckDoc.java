/*
 * Checks the current document in a separate dialog. prepare allows the command only when no check
 * dialog is active and a document is loaded. doExecute needs a source URL and a saved document,
 * and it lets the subclass initialize the shared State. It then passes the URL and that State to a
 * subclass-built CheckDocDialog and returns at once. The State holds the run phase, which the
 * dialog advances and resets, and the dialog position, which carries over to the next check.
 */
package com.obdelio.xmleditapp.cmd.validate;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Point;
import java.net.URL;

public abstract class CheckDoc
    extends RecordableCommand
{
    /**
     * One instance per command, created in the constructor and handed to every dialog that command
     * opens.
     */
    public static abstract class State
    {
        // Possible values: 0 (not running), 1 (waiting), 2 (running).
        public byte running;
        public Point dialogLocation;
    }
    
    protected State state;

    protected CheckDoc()
    {
        // Runs inside the superclass constructor, so the subclass override executes before the
        // subclass's own field initializers.
        state = createCheckDocState();
    }

    protected abstract State createCheckDocState();
    
    @Override
    public boolean prepare(DocumentView docView, String arg, int x, int y)
    {
        // A phase of 1 or 2 disables the command until the dialog's close resets it to 0.
        return state.running == 0 &&
            docView.getDocument() != null;
    }

    @Override
    protected Object doExecute(DocumentView docView, String arg, int x, int y)
    {
        URL docURL = docView.getDocument().getSourceURL();
        if (docURL == null) {
            // A document without a source URL cannot be checked, and no dialog is opened.
            return null;
        }
        DocumentPane docPane = (DocumentPane) docView.getPanel();
        
        // The document must be saved before it can be checked.
        if (!checkIsSaved(docURL, docView, docPane)) {
            return EXECUTION_FAILED;
        }
        
        if (!initCheckDocState(docView)) {
            return EXECUTION_FAILED;
        }
        
        // check sets the phase to 1 and shows a modeless dialog, so this call does not wait for
        // the check to finish.
        createCheckDocDialog(docPane).check(docURL, state);
        return null;
    }

    protected abstract boolean initCheckDocState(DocumentView docView);

    // <editor-fold defaultstate="collapsed" desc="createCheckDocDialog">
    protected abstract CheckDocDialog createCheckDocDialog(DocumentPane docPane);

    private static boolean checkIsSaved(URL docURL, DocumentView docView,
        DocumentPane docPane)
    {
        Command xxeSave = Commands.getCommand("XXE.save");
        // With no save command registered, the document is treated as saved.
        if (xxeSave == null) {
            return true;
        }

        // Preparing XXE.save with argument "[checkIsSaved]" succeeds when
        // docView has been saved.
        if (xxeSave.prepareCommand(docView, "[checkIsSaved]", -1, -1)) {
            // Saved.
            return true;
        }

        // Not saved.
        
        String msg = Msg.msg("CD.confirmSave", URLUtil.toLabel(docURL));
        if (Alert.confirm(docPane, msg)) {
            // Both preparing and executing the save must succeed, and execute must return null.
            // Declining the prompt aborts the check.
            return xxeSave.prepareCommand(docView, null, -1, -1) &&
                xxeSave.executeCommand(docView, null, -1, -1) == null;
        } else {
            return false;
        }
    }
    // </editor-fold>
}
