package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppToggleAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.SetReadOnlyDocumentAction;

import java.net.URL;

/**
 * Toggle action and command for switching the active document between read-only and editable; it
 * refuses while the document has unsaved changes.
 */
public class SetReadOnlyAction
    extends AppToggleAction implements SetReadOnlyDocumentAction, Command,
                                       RecordCommandSupport.ExecutableStep
{
    public SetReadOnlyAction()
    {}

    public void doIt()
    {
        OpenedDocument openedDoc = app.getActiveOpenedDocument();
        if (openedDoc != null) {
            if (toggleReadOnly(openedDoc)) {
                // The selected state is refreshed only when the change succeeded, so a vetoed
                // change leaves the toggle as it was.
                doSetSelected(openedDoc.isReadOnly());
            }
        }
    }

    // ------------------------------------------------------------------------
    // Implementation of SetReadOnlyDocumentAction
    // ------------------------------------------------------------------------

    public boolean toggleReadOnly(OpenedDocument openedDoc)
    {
        return setReadOnly(openedDoc, !openedDoc.isReadOnly());
    }

    /**
     * Returns false when the document needs saving or when either step of the change fails.
     * Returns true when readOnly already matches the current state.
     */
    public boolean setReadOnly(OpenedDocument openedDoc, boolean readOnly)
    {
        // Switching read-only state is never allowed while there are unsaved changes.
        if (openedDoc.isSaveNeeded()) {
            return false;
        }

        boolean changed = true;

        if (readOnly != openedDoc.isReadOnly()) {
            App app2 = openedDoc.getApp();

            app2.waitCursor(true);
            try {
                // changingReadOnlyState is asked first and can veto; changeReadOnlyState runs only
                // if it returns true.
                if (!openedDoc.changingReadOnlyState(readOnly) ||
                    !openedDoc.changeReadOnlyState(readOnly)) {
                    changed = false;
                }
            } finally {
                app2.waitCursor(false);
            }
        }

        return changed;
    }

    public void updateEnabled()
    {
        OpenedDocument openedDoc = app.getActiveOpenedDocument();
        if (openedDoc != null && !openedDoc.isSaveNeeded()) {
            setEnabled(true);
            doSetSelected(openedDoc.isReadOnly());
        } else {
            // The toggle is unselected before being disabled, so a disabled toggle never shows as
            // checked.
            doSetSelected(false);
            setEnabled(false);
        }
    }

    // ------------------------------------------------------------------------
    // Implementation of App.Listener
    // ------------------------------------------------------------------------

    public void saveStateChanged()
    {
        updateEnabled();
    }

    // ------------------------------------------------------------------------
    // Implementation of Command
    // ------------------------------------------------------------------------

    public boolean prepareCommand(Gadget gadget, String cmd,
                                  int arg1, int arg2)
    {
        // Preparation only checks whether the command could run; it never changes any state.
        return executeCommand(cmd, true);
    }

    public Object executeCommand(Gadget gadget, String cmd,
                                 int arg1, int arg2)
    {
        return RecordCommandSupport.execute(this, gadget, cmd, arg1, arg2);
    }

    // ------------------------------------------------------------------------
    // Implementation of RecordCommandSupport.ExecutableStep
    // ------------------------------------------------------------------------

    public Object execute(DocumentView docView, String cmd, int arg1, int arg2)
    {
        executeCommand(cmd, false);
        return null;
    }

    // ------------------------------------------------------------------------
    // Command
    // ------------------------------------------------------------------------

    private boolean executeCommand(String cmd, boolean canExecute)
    {
        OpenedDocument openedDoc = app.getActiveOpenedDocument();

        Boolean newState = null;

        if (cmd != null && cmd.length() > 0) {
            if (cmd.startsWith("true")) {
                newState = Boolean.TRUE;
                cmd = cmd.substring("true".length());
            } else if (cmd.startsWith("false")) {
                newState = Boolean.FALSE;
                cmd = cmd.substring("false".length());
            } else if (cmd.startsWith("toggle")) {
                cmd = cmd.substring("toggle".length());
            }

            cmd = cmd.trim();
            // When a location is given, only that opened document is targeted, never the active
            // one; an unparsable location targets nothing, so the command fails.
            if (cmd.length() > 0) {
                URL docURL = URLUtil.urlOrFile(cmd);
                if (docURL != null) {
                    openedDoc = app.getOpenedDocument(docURL);
                } else {
                    openedDoc = null;
                }
            }
        }

        if (openedDoc != null && !openedDoc.isSaveNeeded()) {
            // canExecute true means a dry run: report feasibility without acting.
            if (!canExecute) {
                if (newState == null) {
                    toggleReadOnly(openedDoc);
                } else {
                    setReadOnly(openedDoc, newState.booleanValue());
                }
            }

            return true;
        } else {
            return false;
        }
    }
}
