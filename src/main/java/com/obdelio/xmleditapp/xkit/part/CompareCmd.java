/*
 * Recordable command that compares two opened documents by delegating to the app's
 * "compareAction". prepare parses the argument, resolves the original and revised URLs, checks
 * that both documents are opened and comparable, and keeps the results in fields. doExecute reads
 * those fields, so it depends on a successful prepare. Both methods clear the fields when they
 * finish or refuse.
 */
package com.obdelio.xmleditapp.xkit.part;

import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.net.URL;

public final class CompareCmd extends RecordableCommand
{
    /* Instance fields */

    private App app;
    /**
     * These fields are set only by a successful prepare and are cleared again by doExecute or by a
     * failed prepare.
     */
    private CompareAction action;
    private boolean forceVerticalSplit;
    private URL originalURL;
    private URL revisedURL;

    @Override
    public boolean prepare(DocumentView view,
                           String argument, int x, int y)
    {
        // Every field is reset first so nothing from an earlier call leaks into this one.
        forceVerticalSplit = false;
        revisedURL = null;
        originalURL = null;
        action = null;

        app = App.getApp(view);

        if (app != null) {
            AppAction appAction = app.getAction("compareAction");
            if (appAction != null && appAction instanceof CompareAction) {
                action = (CompareAction) appAction;
            } else {
                app = null;
                return false;
            }

            Document doc = view.getDocument();
            if (doc == null) {
                action = null;
                app = null;
                return false;
            }
            URL activeDocumentURL = doc.getSourceURL();

            // ["[verticalSplit]"] original_doc [revised_doc]

            if (argument == null) {
                action = null;
                app = null;
                return false;
            }

            String[] args = StringUtil.splitArguments(argument);

            // Example: "[verticalSplit] old.xml" sets forceVerticalSplit and leaves args as
            // ["old.xml"]. The single-argument case below then compares old.xml against the active
            // document.
            if (args.length > 0 && "[verticalSplit]".equals(args[0])) {
                forceVerticalSplit = true;
                args = StringList.removeAt(args, 0);
            }

            switch (args.length) {
            case 1:
                // Relative names are resolved against the active document's URL.
                originalURL = URLUtil.urlOrFile(args[0], false, false,
                                                activeDocumentURL);
                revisedURL = activeDocumentURL;
                break;

            case 2:
                originalURL = URLUtil.urlOrFile(args[0], false, false,
                                                activeDocumentURL);
                revisedURL = URLUtil.urlOrFile(args[1], false, false,
                                               activeDocumentURL);
                break;
                
            // With no name, or more than two, both URLs stay null and the check below refuses the
            // command.
            default:
                // nothing
                break;
            }

            OpenedDocument originalOpenedDocument = null;
            if (originalURL != null) {
                originalOpenedDocument = app.getOpenedDocument(originalURL);
            }

            OpenedDocument revisedOpenedDocument = null;
            if (revisedURL != null) {
                revisedOpenedDocument = app.getOpenedDocument(revisedURL);
            }

            // Both documents must already be opened in the app; nothing is opened here.
            boolean can =
                (originalOpenedDocument != null &&
                 revisedOpenedDocument != null &&
                 action.canCompareRevisions(originalOpenedDocument,
                                            revisedOpenedDocument));
            if (!can) {
                action = null;
                app = null;
                forceVerticalSplit = false;
                revisedURL = null;
                originalURL = null;
            }

            return can;
        }


        return false;
    }

    @Override
    protected Object doExecute(DocumentView view,
                               String argument, int x, int y)
    {
        boolean done = false;

        // The documents are looked up again from the saved URLs; if either is no longer found, the
        // command fails without comparing.
        OpenedDocument originalOpenedDocument =
            app.getOpenedDocument(originalURL);
        OpenedDocument revisedOpenedDocument = app.getOpenedDocument(revisedURL);

        if (originalOpenedDocument != null && revisedOpenedDocument != null) {
            done = action.compareRevisions(originalOpenedDocument,
                                           revisedOpenedDocument,
                                           forceVerticalSplit);
        }

        action = null;
        app = null;
        forceVerticalSplit = false;
        revisedURL = null;
        originalURL = null;
        // Success is reported as null and failure as EXECUTION_FAILED, which also covers a
        // comparison that compareRevisions refused.
        return (done)? null : EXECUTION_FAILED;
    }
}
