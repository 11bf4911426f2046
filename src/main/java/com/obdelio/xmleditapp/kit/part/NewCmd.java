package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Creates a new document from a template.
 * <p>
 * Arguments: {@code templateCategory templateName [saveURL [[createOnly]]]}.
 * <p>
 * Without arguments, or if {@code templateCategory} or {@code templateName}
 * is "-", a dialog box lets the user choose the template. If
 * {@code saveURL} is "-", a "save as" dialog box prompts the user for the
 * location of the new document. If {@code [createOnly]} is specified, the
 * document is created but not opened.
 */
public final class NewCmd extends RecordableCommand
{
    private App app;
    private NewAction action;

    /**
     * The request is rejected when the view has no document.
     */
    public boolean prepare(DocumentView view, String args, int x, int y)
    {
        action = null;
        app = App.getApp(view);
        if (app == null)
            return false;

        AppAction a = app.getAction("newAction");
        if (a == null ||
            !(a instanceof NewAction)) {
            app = null;
            return false;
        }

        action = (NewAction) a;
        // The fields are cleared first because the NewAction instance is shared with the menu
        // action and may still hold values from an earlier use.
        resetAction(action);

        if (view.getDocument() == null) {
            action = null; // reset
            app = null;
            return false; // "new" requires a document
        }

        if (args == null)
            return true; // display a dialog box

        boolean ok = false;
        String[] a1 = StringUtil.splitArguments(args);

        // The case fall-through is intentional. With 4 arguments, createOnly and then saveURL and
        // the template are handled; with 3, saveURL and the template; with 2, only the template. A
        // count of 1 is rejected.
        switch (a1.length) {
        case 0:
            ok = true; // prompt using a dialog box
            break;
        case 4:
            if (!"[createOnly]".equals(a1[3])) {
                ok = false;
                break;
            }
            action.createOnly = true;
            // FALL THROUGH
        case 3:
            if ("-".equals(a1[2]))
                action.selectCopyURL = true;
            else {
                // The fragment is removed before conversion. If the string is not a valid URL, it
                // is treated as a file path.
                String uri = URIComponent.setFragment(a1[2], null);

                try {
                    action.copyURL = URLUtil.createURL(uri);
                } catch (MalformedURLException e) {
                    ;
                }
                if (action.copyURL == null)
                    action.copyURL = FileUtil.fileToURL(new File(uri));
            }
            // FALL THROUGH
        case 2:
            if ("-".equals(a1[0]) ||
                "-".equals(a1[1])) {
                ok = true; // prompt using a dialog box
            } else {
                // An unknown template makes prepare fail silently, because notifyError is false.
                action.inURL = action.findTemplate(a1[0], a1[1], null, false);
                ok = (action.inURL != null);
            }
            break;

        default:
            ok = false;
            break;
        }

        // A failed prepare must not leave partial values, such as copyURL or createOnly, on the
        // shared action.
        if (!ok) {
            // Need to remove unwanted action.
            resetAction(action);

            action = null;
            app = null;
        }

        return ok;
    }

    private void resetAction(NewAction action)
    {
        // Reset the fields which are set by prepare().
        action.inURL = null;
        action.copyURL = null;
        action.selectCopyURL = false;
        action.createOnly = false;
    }

    protected Object doExecute(DocumentView view, String arguments, 
                               int x, int y) 
    {
        // Invoke the action either in batch mode or in GUI mode (prompt the
        // user through a dialog box).

        if (action.inURL == null ||
            action.selectCopyURL) {
            URL[] u = action.promptUser(action.inURL, null, action.selectCopyURL);
            
            if (u == null) {
                // User canceled.
                resetAction(action); // see prepare(): fields were modified

                action = null;
                app = null;
                return EXECUTION_FAILED;
            }

            action.inURL = u[0];
            // A copyURL given as an explicit argument is kept unless the save dialog was
            // requested.
            if (action.selectCopyURL) 
                action.copyURL = u[1];
        }

        Object res;

        app.waitCursor(true);
        try {
            res = action.doExec(action.inURL, action.copyURL, true, action.createOnly);
        } finally {
            app.waitCursor(false);
        }

        // Leave action in deterministic state.

        resetAction(action);

        action = null;
        app = null;

        return res;
    }
}
