/*
 * Parses its argument into an optional master document, a confirmation flag, a read-only flag and
 * a document URL or file name. It then opens that document through the application's edit service,
 * or activates it when it is already opened. prepare stores the parsed values in fields and
 * doExecute uses them, so doExecute depends on an earlier prepare that returned true.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public final class EditDocumentCmd extends RecordableCommand
{
    private URL docURL;
    private boolean confirm;
    private boolean readOnly;
    private URL masterDocURL;

    private EditDocumentService editService;

    public EditDocumentCmd()
    {
    }

    public boolean
    prepare(
        DocumentView docView, String arg, int x, int y)
    {
        // Cleared first so values from an earlier invocation never leak into this one, even when
        // parsing fails.
        docURL = null;
        confirm = false;
        readOnly = false;
        masterDocURL = null;
        editService = null;

        if(arg == null) {
            return false;
        }

        // arg:
        //   [master=<URL of master doc>] [confirm] [readOnly|readWrite]
        //   <URL or file name of doc>

        if(arg.startsWith("[master=")) {
            // Index 8 is just past [master=. indexOf returns -1 or a value of at least 8, so end
            // >= 8 means a closing bracket was found.
            int end = arg.indexOf(']', 8);

            if(end >= 8) {
                String masterURLSpec = arg.substring(8, end).trim();

                if(masterURLSpec.length() == 0) {
                    // "[master=]" means "use the current document as 
                    // master."

                    Document doc = docView.getDocument();
                    if(doc != null) {
                        masterDocURL = doc.getSourceURL();
                    } // else leave as is
                } else {
                    // A malformed master URL leaves masterDocURL null, and the document is then
                    // opened without a master.
                    try {
                        masterDocURL = URLUtil.createURL(masterURLSpec);
                    } catch(MalformedURLException e) {
                        // Ignore.
                    }
                }
                
                arg = arg.substring(end+1).trim();
            }
        }

        // Options are recognized only in the order master, confirm, read mode. For example,
        // [master=] [confirm] [readOnly] ch1.xml uses the current document as master and opens
        // ch1.xml read-only after confirmation.
        if(arg.startsWith("[confirm]")) {
            arg = arg.substring(9).trim();
            confirm = true;
        }

        // Any other bracketed word starting with [read makes the whole argument invalid.
        if(arg.startsWith("[read")) {
            if(arg.startsWith("[readOnly]")) {
                arg = arg.substring(10).trim();
                readOnly = true;
            } else if(arg.startsWith("[readWrite]")) {
                arg = arg.substring(11).trim();
                readOnly = false;
            } else {
                return false;
            }
        }

        if(arg.length() > 0) {
            // URL, otherwise file name.
            try {
                docURL = URLUtil.createURL(arg);
            } catch(MalformedURLException e) {
                // Ignore.
            }

            // Text that cannot be turned into a URL is taken as a file path.
            if(docURL == null) {
                docURL = FileUtil.fileToURL(new File(arg));
            }
        }

        App app = App.getApp(docView);
        if(app == null) {
            return false;
        }

        editService = app.getEditDocumentService();
        if(editService == null) {
            return false;
        }

        // If the document is neither already opened nor existing, the 
        // command cannot be executed.

        if(docURL == null || 
           (app.getOpenedDocument(docURL) == null && 
            !URLUtil.exists(docURL))) {
            // Dropped so that a failed prepare keeps no service for doExecute.
            editService = null;

            return false;
        }

        return true;
    }

    protected Object
    doExecute(DocumentView docView, 
        String arg, int x, int y)
    {
        OpenedDocument openedDoc = null;

        if(masterDocURL != null) {
            openedDoc = SetMasterDocumentEvent.editDocument(editService, 
                docURL, confirm, readOnly, masterDocURL);
        } else {
            openedDoc = editService.editDocument(docURL, confirm, readOnly);
        }

        // Released after each run; the next prepare looks it up again.
        editService = null;

        return (openedDoc == null ? 
            EXECUTION_FAILED :
            openedDoc.getDocument());
    }
}
