/*
 * Runs the application's "saveAction" as a recordable command whose parameter picks the mode. With
 * "[ifNeeded]", prepare() always succeeds, and doExecute() saves only when the action is enabled
 * and otherwise succeeds without doing anything. With "[checkIsSaved]", prepare() succeeds only
 * when the action is disabled, and doExecute() returns success with no save. Any other parameter
 * requires the action to be enabled and always saves. The app and action fields carry state from
 * prepare() to doExecute() and are cleared on each exit of doExecute().
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;

public final class SaveCmd extends RecordableCommand {
    private App app;
    private SaveAction action;

    @Override
    public boolean prepare(DocumentView docView, String parameter, int x, int y) {
        action = null;

        app = App.getApp(docView);
        if (app == null) {
            return false;
        }

        AppAction apa = app.getAction("saveAction");
        if (apa == null || !(apa instanceof SaveAction)) {
            app = null;
            return false;
        }
        action = (SaveAction) apa;

        Document doc = docView.getDocument();
        // Only the active document can be saved through this command.
        if (doc == null || doc != app.getActiveDocument()) {
            action = null;
            app = null;
            return false;
        }

        boolean ok;
        if ("[ifNeeded]".equals(parameter)) {
            ok = true;
        } else if ("[checkIsSaved]".equals(parameter)) {
            // An enabled save action means there are changes to save, so this check passes only
            // for a document whose save action is disabled.
            ok = !action.isEnabled();
        } else {
            ok = action.isEnabled();
        }

        if (!ok) {
            action = null;
            app = null;
        }

        return ok;
    }

    @Override
    protected Object doExecute(DocumentView docView, String parameter, int x, int y) {
        if ("[ifNeeded]".equals(parameter)) {
            // Nop if <Save> not needed.
            if (!action.isEnabled()) {
                action = null;
                app = null;
                return null;
            }
        } else if ("[checkIsSaved]".equals(parameter)) {
            // Success if <Save> not necessary.
            action = null;
            app = null;
            return null;
        }

        // A failed init() clears state and reports EXECUTION_FAILED.
        if (!action.init()) {
            action = null;
            app = null;
            return EXECUTION_FAILED;
        }

        app.waitCursor(true);

        Object result;
        try {
            // Saves the active opened document to the action's outURL as it stands after init().
            result = action.doExec(app.getActiveOpenedDocument(), action.outURL);
        } finally {
            app.waitCursor(false);
        }

        // Reset so that the shared action keeps no target from this run.
        action.outURL = null;
        action = null;
        app = null;
        return result;
    }
}

// end of file
