/*
 * Saves the active document, asking for a target URL first when it must be saved under a new
 * location, and offers the same save path to other code through saveDocument. init chooses outURL,
 * exec passes it to doExec and clears it, and doExec may check validity, runs the pre-save hook
 * and then the save, and reports the result in the status bar.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.Preferences;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmleditapp.kit.AppFileChooser;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.SaveDocumentService;
import com.obdelio.xmleditapp.validatehook.Reason;

import java.net.URL;

public class SaveAction extends LengthyAction
    implements SaveDocumentService
{
    /**
     * Save-as target chosen in init, or null for a plain save; it is kept only between init and
     * exec.
     */
    protected URL outURL;

    public SaveAction()
    {
    }

    protected boolean init()
    {
        OpenedDocument openedDocument = app.getActiveOpenedDocument();

        // There is nothing to do when no document is active or the active one does not need
        // saving.
        if (openedDocument == null || !openedDocument.isSaveNeeded())
            return false;

        if (openedDocument.isSaveAsNeeded())
        {
            URL inURL = openedDocument.getLocation();
            String extension = AppFileChooser.extensionOrXML(inURL);
            outURL = app.getFileChooser().selectSaveURL(app, inURL, extension);

            // A null URL from the chooser stops the action.
            return outURL != null;
        }
        else
        {
            outURL = null;
            return true;
        }
    }

    protected void exec()
    {
        doExec(app.getActiveOpenedDocument(), outURL);
        outURL = null;
    }

    protected Object doExec(OpenedDocument openedDocument, URL outURL)
    {
        if (openedDocument == null)
            return Command.EXECUTION_FAILED;

	Preferences prefs = app.getPreferences();

        // A non-null result from checkValidity does not stop the save; at most it shows the
        // validity pane when showValidityPaneOnSave is on.
        if (openedDocument.canCheckValidity())
        {
            Reason reason = outURL == null ? Reason.SAVE : Reason.SAVE_AS;

            if (openedDocument.checkValidity(reason, outURL) != null)
            {
		if (prefs.getBoolean("showValidityPaneOnSave", false))
		    app.ensurePartIsVisible("checkValidityPane");
            }
        }

        String label = outURL == null ?
            openedDocument.getLabel() : URLUtil.toLabel(outURL);

        app.showStatus(Msg.msg("savingDocument", label), false);

        // saving() or savingAs(outURL) runs first, and save() or saveAs(outURL) is called only if
        // it returns true; a false result from either clears the status and fails the command.
        if ((outURL == null && 
             (!openedDocument.saving() || !openedDocument.save())) ||
            (outURL != null && 
             (!openedDocument.savingAs(outURL) || !openedDocument.saveAs(outURL))))
        {
            app.showStatus("", true);

            return Command.EXECUTION_FAILED;
        }

        app.showStatus(Msg.msg("documentSaved", label), true);

	// A successful save-as adds the new URL to the last-opened list.
	if (outURL != null)
	    AppFileChooser.addLastOpenedURL(app, outURL);

        // null means success; callers compare the result against EXECUTION_FAILED.
        return null;
    }

    public void updateEnabled()
    {
        OpenedDocument openedDocument = app.getActiveOpenedDocument();
        setEnabled(openedDocument != null && openedDocument.isSaveNeeded());
    }

    public void saveStateChanged()
    {
        updateEnabled();
    }

    // SaveDocumentService

    public boolean saveDocument(OpenedDocument openedDocument, URL saveAsURL)
    {
        // The wait cursor is restored in finally even if saving throws; the result is true unless
        // doExec returned EXECUTION_FAILED.
        app.waitCursor(true);

        Object res;
        try
        {
            res = doExec(openedDocument, saveAsURL);
        }
        finally
        {
            app.waitCursor(false);
        }

        return res != Command.EXECUTION_FAILED;
    }
}
