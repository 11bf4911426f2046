/*
 * Saves the active document, asking for a destination when a save-as is needed, either as a
 * LengthyAction (init, then exec) or as an editor Command (prepareCommand, then executeCommand).
 * init decides outURL, where null means saving in place and non-null means saving to that URL, and
 * doExec reads it, so init must run before doExec. A failed validity check does not stop the save;
 * it only may select a tool, if a preference is set.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.view.DocumentView;

import java.net.URL;

public class SaveAction extends LengthyAction implements Command
{
    public SaveAction(App app)
    {
        super(app);
    }

    /**
     * Set by init and read by doExec.
     */
    protected URL outURL;

    /**
     * Returns false, meaning nothing is saved, when there is no active document, nothing needs
     * saving, or selectSaveURL returns null.
     */
    protected boolean init()
    {
        OpenedDocument od = app.getActiveOpenedDocument();

        if (od == null) {
            return false;
        }

        if (od.isSaveNeeded()) {
            if (od.isSaveAsNeeded()) {
                outURL = app.selectSaveURL(od.getURL());
                return (outURL != null);
            } else {
                outURL = null;
                return true;
            }
        } else {
            return false;
        }
    }

    protected void exec()
    {
        doExec();
    }

    private Object doExec()
    {
        OpenedDocument od = app.getActiveOpenedDocument();
        AppPreferences preferences = app.getPreferences();

        if (od.canCheckValidity()) {
            // A non-null result from checkValidity counts as invalid.
            if (od.checkValidity() != null) {
                // Document not valid.
                if (preferences.getBoolean(
                    "showValidityToolOnSave", false)) {
                    app.selectTool(5);
                }
            }
        }

        // Status text names the document by title when saving in place, or by the new URL when
        // saving as.
        String title = (outURL == null) ? od.getTitle() :
            URLUtil.toLabel(outURL);

        app.showStatus(Msg.msg("savingDocument", title), false);

        // outURL picks save or saveAs; on failure the status is cleared and EXECUTION_FAILED is
        // returned.
        if (((outURL == null) && !od.save()) ||
            ((outURL != null) && !od.saveAs(outURL))) {
            app.showStatus("", true);
            return Command.EXECUTION_FAILED;
        }

        app.showStatus(Msg.msg("documentSaved", title), true);

        // Only a save-as adds the file to the recently opened list.
        if (outURL != null) {
            preferences.addLastOpenedFile(outURL);
        }

        return null;
    }

    // enabled......................................................................

    public void updateEnabled()
    {
        OpenedDocument od = app.getActiveOpenedDocument();
        setEnabled(od != null && od.isSaveNeeded());
    }

    // Command Implementation........................................................

    public boolean prepareCommand(Gadget gadget,
                                  String cmd,
                                  int modifiers,
                                  int count)
    {
        // Accepts only when the gadget's document is the active one; the command "[ifNeeded]" is
        // accepted even when disabled, and executeCommand then returns null without saving.
        DocumentView view = (DocumentView) gadget;

        return ((app.getActiveDocument() == view.getDocument()) &&
            (isEnabled() || "[ifNeeded]".equals(cmd)));
    }

    public Object executeCommand(Gadget gadget,
                                 String cmd,
                                 int modifiers,
                                 int count)
    {
        Object result = null;

        // When disabled the result stays null, which callers receive as success with nothing done.
        if (isEnabled()) {
            if (init()) {
                app.waitCursor(true);

                try {
                    result = doExec();
                } finally {
                    // The wait cursor is restored even if doExec throws.
                    app.waitCursor(false);
                }
            } else {
                result = Command.EXECUTION_FAILED;
            }
        }

        return result;
    }
}
