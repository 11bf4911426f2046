package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.ChooseURLSupport;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenDocumentAction;
import com.obdelio.xmleditapp.kit.OpenDocumentService;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.URLHistory;
import com.obdelio.xmleditapp.validatehook.Reason;

import java.awt.event.ActionEvent;
import java.net.URL;

/**
 * "Open...".
 *
 * <p>Command argument: <em>[readOnly]? ([reopen] | [reopenIfNewer] |
 * [checkIsOpened] file | file)?</em>.
 * <ul>
 * <li><code>"[readOnly]"</code>: Open the document in read-only mode.
 * <li><code>"[reopen]"</code>: Reopen the active document.
 * <li><code>"[reopenIfNewer]"</code>: Same as "[reopen]" but reopen the
 * active document only if it has been modified since last save.
 * <li><code>"[checkIsOpened]"</code> <i>file</i>: Return the already
 * opened document having this URL.
 * <li><i>file</i>: filename or URL of the document to be opened.
 * </ul>
 * <p>Without an argument, the user is asked to choose the document.
 **/
public class OpenAction
    extends LengthyAction
    implements OpenDocumentAction, OpenDocumentService, Command,
               RecordCommandSupport.ExecutableStep
{
    /**
     * @see #doExec
     **/
    protected boolean readOnly;

    /**
     * @see #doExec
     **/
    protected URL inURL;

    public void actionPerformed(ActionEvent e)
    {
        readOnly = wasShiftClick(e);

        doIt();
    } 

    protected boolean init()
    {
        // One-element array so the chooser can both read the initial read-only flag and return the
        // user's choice.
        boolean[] readOnlyHolder = {readOnly}; // input/output
        inURL = ChooseURLSupport.getInstance(app).selectOpenURL(readOnlyHolder);
        if (inURL == null) {
            return false;
        }

        readOnly = readOnlyHolder[0];
        return true;
    }

    protected void exec()
    {
        doExec(inURL, readOnly);
    }

    /**
     * @return the opened document if operation succeeded,
     * Command.EXECUTION_FAILED otherwise.
     **/
    protected Object doExec(URL url, boolean readOnly)
    {
        // documentURL = url with any fragment identifier removed.

        URL documentURL = URLUtil.setFragment(url, null);
        Object settings = null;
        OpenedDocument d = app.getOpenedDocument(documentURL);
        // A document already open under this URL is closed and reopened; its settings carry over
        // to the new one.
        if (d != null) {
            // Discard the already opened document, keeping its settings
            // for the document we're reopening.

            if (d.isSaveNeeded() && !canRevertToSaved(d)) {
                return Command.EXECUTION_FAILED;
            }

            if (!d.closing()) {
                return Command.EXECUTION_FAILED;
            }

            settings = app.getOpenedDocumentSettings(d);
            app.removeOpenedDocument(d);
        }

        d = app.createOpenedDocument();
        if (!d.opening(documentURL, readOnly)) {
            return Command.EXECUTION_FAILED;
        }

        if (!d.open(documentURL, readOnly)) {
            // On failure the URL is dropped from history unless it still exists, so dead entries
            // don't persist.
            app.getDialogParent().getToolkit().beep();

            ChooseURLSupport.getInstance(app).removeFromHistoryUnlessExists(documentURL);
            return Command.EXECUTION_FAILED;
        }

        app.addOpenedDocument(d, settings);

        ChooseURLSupport chooseURL = ChooseURLSupport.getInstance(app);
        chooseURL.addToHistory(documentURL);

        if (d.canCheckValidity()) {
            d.checkValidity(Reason.OPEN, null);
        }

        return d.getDocument();
    }

    protected boolean canRevertToSaved(OpenedDocument d) 
    {
        return Alert.confirm(app.getDialogParent(),
                             Msg.msg("revertToSaved", d.getLabel()));
    }

    public void updateEnabled()
    {
    }

    public void applyPreferences()
    {
        URLHistory lastOpened =
            URLHistory.fromStrings(app.getPreferences().
                                   getStrings("lastOpenedFiles", null));
        app.putProperty("lastOpenedFiles", lastOpened);
    }

    /**
     * @see #applyPreferences
     **/
    public void flushPreferences()
    {
        URLHistory lastOpened = (URLHistory)
            app.getProperty("lastOpenedFiles");

        if (lastOpened != null) {
            app.getPreferences().putStrings("lastOpenedFiles",
                                            lastOpened.toStrings());
        }
    }

    //--------------------------------------------------------------------
    // OpenDocumentAction
    //--------------------------------------------------------------------

    public boolean openDocument(URL url, boolean readOnly)
    {
        // The wait cursor is always restored, even if doExec throws.
        app.waitCursor(true);
        Object javaxDocument;
        try {
            javaxDocument = doExec(url, readOnly);
        } finally {
            app.waitCursor(false);
        }

        return javaxDocument != Command.EXECUTION_FAILED;
    }

    //--------------------------------------------------------------------
    // RecordCommandSupport.ExecutableStep
    //--------------------------------------------------------------------

    /**
     * A leading "[readOnly]" is stripped and sets read-only mode.
     *
     * "[reopen]" and "[reopenIfNewer]" prepare the URL of the active
     * document. "[checkIsOpened]" followed by a filename or URL succeeds
     * only if a document with that URL is opened. Any other non-empty
     * argument is a filename or URL which must exist.
     *
     * If commandArg is null or empty, no URL is prepared and the user
     * will be asked to choose the document.
     *
     * @see #executeCommand
     **/
    public boolean prepareCommand(Gadget gadget, String commandArg, 
                                  int intArg1, int intArg2)
    {
        // Only prepareable from a view with a document; the gadget must be a DocumentView.
        Document doc = ((DocumentView) gadget).getDocument();
        if (doc == null) {
            return false;
        }

        inURL = null;

        // State is reset on each prepare so values from a previous call do not leak into execute.
        readOnly = false;
        if (commandArg != null && commandArg.startsWith("[readOnly]")) {
            // 10 is the length of "[readOnly]"; the rest is trimmed before being matched.
            commandArg = commandArg.substring(10)
                                   .trim();
            readOnly = true;
        }

        if (commandArg == null || commandArg.length() == 0) {
            // No argument: the document is chosen in execute.
        } else if ("[reopen]".equals(commandArg) ||
                   "[reopenIfNewer]".equals(commandArg)) {
            Document activeDocument = app.getActiveDocument();
            if (activeDocument != doc) {
                // This command can be invoked only from the active
                // document.

                return false;
            }

            // No existence check here; execute compares modification times for "[reopenIfNewer]".
            inURL = activeDocument.getSourceURL();
        } else if (commandArg.startsWith("[checkIsOpened]")) {
            // Ignore readOnly.
            inURL = URLUtil.urlOrFile(commandArg.substring(15)
                                                .trim());
            return inURL != null && app.getOpenedDocument(inURL) != null;
        } else {
            inURL = URLUtil.urlOrFile(commandArg);
            return inURL != null && URLUtil.exists(inURL);
        }

        return true;
    }

    /**
     * @see #prepareCommand
     **/
    public Object executeCommand(Gadget gadget, String commandArg,
                                 int intArg1, int intArg2)
    {
        return RecordCommandSupport.execute(this, gadget, commandArg,
                                            intArg1, intArg2);
    }

    /**
     * @see #prepareCommand
     **/
    public Object execute(DocumentView view, String commandArg,
                          int intArg1, int intArg2)
    {
        // Note: View is not used 

        if (inURL == null) {
            // no file has been prepared => Open...

            if (!init()) {
                return Command.EXECUTION_FAILED;
            }
        } else if (commandArg != null && commandArg.indexOf("[reopenIfNewer]") >= 0) {
            OpenedDocument activeDocument = app.getActiveOpenedDocument();
            long lastSaved = activeDocument.lastSaved();
            long lastModified = URLUtil.lastModified(inURL);
            // The file is not newer than the last save, so the already open document is returned
            // unchanged.
            if (lastModified <= lastSaved) {
                return activeDocument.getDocument();
            }
        } else if (commandArg != null && commandArg.indexOf("[checkIsOpened]") >= 0) {
            OpenedDocument d = app.getOpenedDocument(inURL);
            // Returns the open document without reopening it; prepareCommand checked it is opened.
            return d.getDocument();
        }

        app.waitCursor(true);
        try {
            return doExec(inURL, readOnly);
        } finally {
            app.waitCursor(false);
        }
    }
}
