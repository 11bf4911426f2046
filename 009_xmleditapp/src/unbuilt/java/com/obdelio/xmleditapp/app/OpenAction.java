/*
 * Opens an existing document at a URL in a new editor, replacing any editor already showing that
 * URL. The URL comes from the file chooser when init prompts, from doIt(File) or doIt(URL), which
 * turn prompting off for one run, or from prepareCommand, which parses the command data and leaves
 * inURL null to request the chooser. doExec first closes an already opened copy, asking before
 * discarding unsaved edits, then opens the document, creates the Editor and updates the recently
 * opened list.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.view.DocumentView;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JOptionPane;

public class OpenAction extends LengthyAction implements Command
{
    public OpenAction(App app)
    {
        super(app);
    }

    // ---------------------------------------------------------------------
    // API
    // ---------------------------------------------------------------------

    public void doIt(File inFile)
    {
        URL inURL = FileUtil.fileToURL(inFile);
        if (inURL != null)
            doIt(inURL);
    }

    public void doIt(URL inURL)
    {
        this.inURL = inURL;
        // prompt is reset in finally so that even a failing run leaves later runs prompting with
        // the chooser.
        prompt = false;

        try {
            doIt();
        } finally {
            prompt = true;
        }
    }

    // ---------------------------------------------------------------------
    // Protected
    // ---------------------------------------------------------------------

    protected boolean init()
    {
        if (prompt) {
            inURL = app.selectOpenURL();
            if (inURL == null)
                return false;
        }

        return true;
    }

    protected void exec()
    {
	doExec();
    }

    private Object doExec()
    {
        // false here means the user declined to discard unsaved changes, so the open stops.
        if (checkOpenedDocument(inURL) == false)
            return Command.EXECUTION_FAILED;

        OpenedDocument doc = new OpenedDocument(app);

        // A failed open beeps and drops the URL from the recently opened list.
        if (doc.open(inURL) == false) {
            app.getFrame().getToolkit().beep();

            // Remove from the list of recently opened files.
            app.getPreferences().removeLastOpenedFile(inURL);

            return Command.EXECUTION_FAILED;
        }

        StyleSheetInfo info = null;
        StyleSheetInfo [] infoList = doc.getStyleSheetInfo();
        if (infoList != null)
            info = infoList[0];

        new Editor(app, doc, info);

        // The URL joins the recent list only after the editor exists, so only successful opens are
        // recorded.
        app.getPreferences().addLastOpenedFile(inURL);

        if (doc.canCheckValidity())
            doc.checkValidity();

	return doc.getDocument();
    }

    private boolean checkOpenedDocument(URL inURL)
    {
        OpenedDocument doc = app.getOpenedDocument(inURL);

        // Returns true when no editor has this URL, when the open one has no unsaved changes, or
        // when the user agrees to revert; in the last two cases that document is closed first so
        // the reopened copy replaces it.
        if (doc == null) {
            // No OpenedDocument exists with the specified location.
            return true;

        } else {
            // An OpenedDocument exists with the specified location.

            if (doc.isSaveNeeded() &&
                canRevertToSaved(inURL) == false) {
                return false;
            }

            app.close(doc);
        }

        return true;
    }

    private boolean canRevertToSaved(URL inURL)
    {
        return (JOptionPane.showConfirmDialog(
                    app.getFrame(),
                    Msg.msg("revertToSaved", URLUtil.toLabel(inURL)),
                    Msg.msg("confirm"),
                    JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION);
    }

    // ---------------------------------------------------------------------
    // Command implementation
    // ---------------------------------------------------------------------

    public void updateEnabled()
    {
    }

    public boolean
        prepareCommand(Gadget sender, String data, int x, int y)
    {
        // Clearing inURL first keeps a URL from an earlier command out of this one.
        inURL = null;

        if (data != null && data.length() > 0) {
            // If the data is "[reopen]", store the reopened doc's location.
            if ("[reopen]".equals(data) ||
                "[reopenIfNewer]".equals(data)) {
                Document doc = ((DocumentView) sender).getDocument();
                Document activeDoc = app.getActiveDocument();
                // Reopening applies only when the sender's document is the active document;
                // otherwise the command is refused.
                if (doc == null ||
                    doc != activeDoc) {
                    // Just return.
                    return false;
                }

                inURL = doc.getLocation();
            }

            // Else, the data is a URL or a file path.

            if (inURL == null) {
                // Data that is neither a well-formed URL nor the path of an existing regular file
                // leaves inURL null, so this returns false.
                try {
                    inURL = new URL(data);
                } catch (MalformedURLException ex) {
                }
            }

            if (inURL == null) {
                File file = new File(data);
                if (file.isFile()) {
                    inURL = FileUtil.fileToURL(file);
                }
            }

            return (inURL != null);
        }

        // Else prompt with a file chooser dialog.

        return true;
    }

    public Object
        executeCommand(Gadget sender, String data, int x, int y)
    {
        if (inURL == null) {
            if (init() == false)
                return Command.EXECUTION_FAILED;

        } else {
            if ("[reopenIfNewer]".equals(data)) {
                Document doc = ((DocumentView) sender).getDocument();
                Long I = (Long) doc.getProperty(
                    "com.obdelio.xmleditapp.app.FileSavedDocument.lastModified");
                // A missing stored time counts as 0 and a URL that is not a local file counts as
                // Long.MAX_VALUE, so such a document is always reloaded. Example: stored 1000 and
                // disk 1000 keeps the open document, while disk 1500 reloads it.
                long lastModified = (I == null) ? 0 : I.longValue();

                File file = FileUtil.urlToFile(inURL);
                long diskLastModified = (file == null) ? Long.MAX_VALUE :
                    file.lastModified();

                if (diskLastModified <= lastModified) {
                    // Document is *not* outdated.
                    return doc;
                }
            }
        }

        // The wait cursor is restored in finally even when the open throws.
        app.waitCursor(true);
        try {
            return doExec();
        } finally {
            app.waitCursor(false);
        }
    }

    // ---------------------------------------------------------------------

    protected URL inURL;
    protected boolean prompt = true;
}
