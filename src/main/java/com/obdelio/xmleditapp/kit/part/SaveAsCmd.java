/*
 * Runs Save As as a recordable command by reusing the application's "saveAsAction" instance.
 * prepare() finds the application and action, requires the view's document to be the active one,
 * and turns a non-empty filename argument into action.outURL. doExecute() shows the Save As dialog
 * through init() only when no filename was given, then calls doExec() under a wait cursor. The app
 * and action fields carry state from prepare() to doExecute(); they are cleared on each failing
 * exit of prepare() and on every exit of doExecute().
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;

import java.io.File;
import java.net.MalformedURLException;

public final class SaveAsCmd extends RecordableCommand {

    private App app;
    private SaveAsAction action;

    @Override
    public boolean prepare(DocumentView docView, String filename, int x, int y) {
        action = null;

        app = App.getApp(docView);
        if (app == null) {
            return false;
        }

        AppAction apa = app.getAction("saveAsAction");
        if (apa == null || !(apa instanceof SaveAsAction)) {
            app = null;
            return false;
        }
        action = (SaveAsAction) apa;

        // The shared action may still hold a target from an earlier run, so it is reset before
        // anything else.
        action.outURL = null; // just in case...

        // doExec() always works on the active opened document, so a view whose document is not
        // active is rejected.
        if (!action.isEnabled() ||
                app.checkActiveDocument() != docView.getDocument()) {
            action = null;
            app = null;
            return false;
        }

        boolean ok = true;
        // A null or empty filename leaves outURL null, which doExecute() treats as a request to
        // prompt.
        if (filename != null && filename.length() != 0) {
            try {
                action.outURL = URLUtil.createURL(filename);
            } catch (MalformedURLException ignored) {
            }
            // When the string does not parse as a URL, it is converted as a file path instead.
            if (action.outURL == null) {
                // Maybe an "absolute" path?
                action.outURL = FileUtil.fileToURL(new File(filename));
            }
            // Fails only when both conversions give null.
            ok = (action.outURL != null);
        }

        if (!ok) {
            action.outURL = null;
            action = null;
            app = null;
            return false;
        }

        return true;
    }

    @Override
    protected Object doExecute(DocumentView docView, String filename, int x, int y) {
        if (action.outURL == null) { // no filename
            // Opens the file chooser; a cancelled dialog clears all state and fails.
            if (!action.init()) {
                action.outURL = null;
                action = null;
                app = null;
                return EXECUTION_FAILED;
            }
        }

        // The finally block always removes the wait cursor, even if doExec() throws.
        app.waitCursor(true);
        Object result;
        try {
            // Yes, action.doExec() instead of action.perform(). See
            // SaveAsAction.doExec().
            result = action.doExec();
        } finally {
            app.waitCursor(false);
        }

        // Cleared so that a later Save As from the menu does not pick up this target.
        action.outURL = null;
        action = null;
        app = null;
        return result;
    }
}

// end of file
