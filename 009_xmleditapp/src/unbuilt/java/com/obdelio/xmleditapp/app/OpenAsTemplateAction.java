/*
 * Opens an existing document as a template in a new editor through OpenedDocument.openAsTemplate.
 * The URL comes from the file chooser or from command data: prepareCommand tries the data as a
 * URL, then as the path of an existing file, and for empty data leaves inURL null so
 * executeCommand calls init to prompt.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.util.FileUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class OpenAsTemplateAction extends LengthyAction implements Command
{
    public OpenAsTemplateAction(App app)
    {
        super(app);
    }

    // ---------------------------------------------------------------------
    // Protected
    // ---------------------------------------------------------------------

    protected boolean init()
    {
	inURL = app.selectOpenURL();
	return (inURL != null);
    }

    protected void exec()
    {
	doExec();
    }

    protected Object doExec()
    {
	// Unlike OpenAction, no already opened copy is closed and the recently opened list is not
	// touched.
	OpenedDocument doc = new OpenedDocument(app);

	// Open.
	if (doc.openAsTemplate(inURL) == false)
	    return Command.EXECUTION_FAILED;

        StyleSheetInfo info = null;
        StyleSheetInfo [] infoList = doc.getStyleSheetInfo();
        if (infoList != null)
            info = infoList[0];

        // OpenedDocument -> Editor.
        new Editor(app, doc, info);

	if (doc.canCheckValidity())
	    doc.checkValidity();

	return doc.getDocument();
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
        // Clearing inURL first stops a URL from a previous command being reused when the data is
        // empty.
        inURL = null;

        if (data != null && data.length() > 0) {
            if (inURL == null) {
                try {
                    inURL = new URL(data);
                } catch (MalformedURLException ex) {
                    inURL = null;
                }
            }

            if (inURL == null) {
                File file = new File(data);
                if (file.isFile()) {
                    inURL = FileUtil.fileToURL(file);
                }
            }

            // false when the data matches neither form, which refuses the command.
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
        }

        // The wait cursor is cleared in finally even if opening fails.
        app.waitCursor(true);
        try {
            return doExec();
        } finally {
            app.waitCursor(false);
        }
    }

    // ---------------------------------------------------------------------

    protected URL inURL;
}
