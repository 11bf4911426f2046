/*
 * Creates a new document from an existing file chosen by the user, reusing NewAction's doExec,
 * which loads inURL with newFromTemplate. Only the source of inURL differs: init uses the
 * open-file chooser instead of the template tree, and prepareCommand parses command data as a URL
 * or an existing file path, leaving null to request the chooser.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.util.FileUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class OpenCopyAction extends NewAction implements Command
{
    public OpenCopyAction(App app)
    {
        super(app);
    }

    protected boolean init()
    {
	inURL = app.selectOpenURL();
	return (inURL != null);
    }
    
    // ---------------------------------------------------------------------
    // Command implementation
    // ---------------------------------------------------------------------

    public boolean prepareCommand(Gadget sender, String data, int x, int y)
    {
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

            return (inURL != null);
        }

        // Else prompt with a file chooser dialog.

        return true;
    }

    public Object executeCommand(Gadget sender, String data, int x, int y)
    {
        if (inURL == null) {
            if (init() == false)
                return Command.EXECUTION_FAILED;
        }

        // The wait cursor is reset in finally even if doExec throws.
        app.waitCursor(true);
        try {
            return doExec();
        } finally {
            app.waitCursor(false);
        }
    }
}
