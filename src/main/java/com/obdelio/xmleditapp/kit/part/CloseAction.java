/*
 * Closes an opened document, either the active one as an application action or a given one through
 * closeDocument. Both paths go through doExec. It refuses when the source editor holds unsaved
 * source, asks whether to save or discard unsaved changes unless forced, and lets the document
 * veto through closing() before calling close. init captures the active document, and exec clears
 * it after one run.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.CloseDocumentService;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.SourceEditor;

public class CloseAction extends LengthyAction
    implements CloseDocumentService
{
    protected OpenedDocument openedDoc;

    protected boolean init()
    {
        openedDoc = app.getActiveOpenedDocument();
        return openedDoc != null;
    }

    protected void exec()
    {
        doExec(openedDoc, false);
        openedDoc = null;
    }

    /**
     * Returns null on success and EXECUTION_FAILED otherwise. force skips only the save prompt;
     * the source-editor check and the closing veto still apply.
     */
    protected Object doExec(OpenedDocument openedDoc, boolean force)
    {
        if(openedDoc == null)
            return Command.EXECUTION_FAILED;

        if(hasSaveSourceNeeded(openedDoc))
            return Command.EXECUTION_FAILED;

        if(openedDoc.isSaveNeeded())
        {
            if(!force && !canDiscardChanges(openedDoc))
                return Command.EXECUTION_FAILED;
        }

        if(!openedDoc.closing())
            return Command.EXECUTION_FAILED;

        openedDoc.close();
        return null;
    }

    public void updateEnabled()
    {
        setEnabled(app.getActiveOpenedDocument() != null);
    }

    /**
     * Shows an info alert as a side effect whenever it returns true.
     */
    static final boolean hasSaveSourceNeeded(OpenedDocument openedDoc)
    {
        SourceEditor sourceEditor = openedDoc.getSourceEditor();

        if(sourceEditor != null && sourceEditor.isSaveSourceNeeded())
        {
            Alert.showInfo(openedDoc.getApp().getHostComponent(),
                Msg.msg("closeSourceEditorFirst", openedDoc.getLabel()));
            return true;
        }
        else
            return false;
    }

    private final static boolean canDiscardChanges(OpenedDocument openedDoc)
    {
        App app = openedDoc.getApp();
        String docLabel = openedDoc.getLabel();

        // Answer 0 saves first, 1 discards the changes, and any other answer cancels the close.
        int r = Alert.confirm(app.getHostComponent(),
            Msg.msg("saveChanges", docLabel), 1);
        switch(r)
        {
        case 0:
            // When Save As is required, the user is told and the close is refused rather than
            // asking for a file here.
            if(openedDoc.isSaveAsNeeded())
            {
                Alert.showInfo(app.getHostComponent(),
                    Msg.msg("documentNeedsSaveAs", docLabel));
                return false;
            }
            else
            {
                app.showStatus(Msg.msg("savingDocument", docLabel), false);
                // saving() runs first and can stop the save; the status line is cleared on any
                // failure.
                if(openedDoc.saving() && openedDoc.save())
                {
                    app.showStatus(Msg.msg("documentSaved", docLabel), true);
                    return true;
                }
                else
                {
                    app.showStatus("", true);
                    return false;
                }
            }

        case 1:
            return true;

        default:
            return false;
        }
    }

    public boolean closeDocument(OpenedDocument openedDoc, boolean force)
    {
        app.waitCursor(true);
        Object r;
        try
        {
            r = doExec(openedDoc, force);
        }
        finally
        {
            app.waitCursor(false);
        }

        // Maps doExec's result to a boolean: true unless it reported failure.
        return r != Command.EXECUTION_FAILED;
    }
}
