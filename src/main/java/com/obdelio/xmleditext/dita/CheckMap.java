package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.preprocess.Media;
import com.obdelio.guiutil.Alert;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Point;
import java.net.URL;

/**
    Command CheckMap.
*/
public final class CheckMap extends RecordableCommand
{
    /**
        Persistent state of this command.

        <p>
        Among other things, it allows the CheckMap dialog (see
        CheckMapDialog) to reappear at the location where it was
        just before closing.
    */
    public static final class State
    {
        /** Currently running? */
        public byte running;

        /** .ditaval document. Can be null. */
        public URL filterURL;

        /** Target media. Can be null. */
        public Media targetMedia;

        /**
            Current location (aka position) of the dialog. null if the
            dialog has never been displayed.
        */
        public Point dialogLocation;
    }

    /**
     * One State per command instance, shared with each CheckMapDialog it opens, so the filter,
     * media and dialog location persist between runs.
     */
    private State state = new State();

    public boolean prepare(DocumentView docView, String args,
        int x, int y)
    {
        // running is 0 when no dialog is open; while a dialog is open or checking, the command is
        // disabled so only one check runs at a time.
        return state.running == 0 && 
               docView.getDocument() != null;
    }

    protected Object doExecute(DocumentView docView, String args,
        int x, int y)
    {
        Document doc = docView.getDocument();
        URL docURL = doc.getSourceURL();
        // A document with no source URL has nothing on disk to check, so the command does nothing.
        if(docURL == null) return null;

        DocumentPane docPane = (DocumentPane) docView.getPanel();
        // The checker reads the saved file, so unsaved edits must be written first; if the user
        // refuses or saving fails, nothing runs.
        if(!checkIsSaved(docURL, docView, docPane))
            return EXECUTION_FAILED;

        Ditac.initResolve();

        FilterInfo filterInfo = FilterInfo.get(doc);

        // Values are copied afresh on every run, so a filter removed since the last run is not
        // reused.
        if(filterInfo != null)
        {
            state.filterURL = filterInfo.ditavalURL;
            state.targetMedia = filterInfo.targetMedia;
        }
        else
        {
            state.filterURL = null;
            state.targetMedia = null;
        }

        CheckMapDialog dialog = new CheckMapDialog(docPane);
        dialog.check(docURL, state);

        return null;
    }

    private static boolean checkIsSaved(URL url, DocumentView docView, 
        DocumentPane docPane)
    {
        Command save = Commands.getCommand("XXE.save");

        if(save == null)
        {
            return true;
        }

        // The save command only prepares when there is something to save, so a refusal here means
        // the document is already saved.
        boolean prepared = save.prepareCommand(docView, "[checkIsSaved]", -1, -1);
        if(prepared)
        {
            // Already saved.
            return true;
        }

        boolean confirmed = Alert.confirm(docPane, 
            Msg.msg("CM.confirmSave", URLUtil.toLabel(url)));
        if(!confirmed)
            return false;

        prepared = save.prepareCommand(docView, null, -1, -1);
        // Success requires both that saving is possible and that it returns null.
        return prepared && save.executeCommand(docView, null, -1, -1) == null;
    }
}
