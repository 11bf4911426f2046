package com.obdelio.xmleditapp.app.part;

import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.app.ApplicationBase;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.URLHistory;

import java.net.URL;

/**
 * I handle the Browse Current Folder menu item.
 *
 * <p>
 * The folder containing the active document (or, if there is none,
 * the last opened file) is opened in the folder browser (the file
 * manager).
 **/
public final class BrowseCurrentFolderAction extends LengthyAction
{
    // From LengthyAction.

    protected boolean init()
    {
        // Nothing to ask the user; the URL is resolved at exec() time.
        return true;
    }

    protected void exec()
    {
        URL currentFolder;

        URL currentURL = getCurrentURL();
        if (currentURL != null) {
            // getParent may return null, for example for a root URL, in which case nothing is
            // opened.
            currentFolder = URLUtil.getParent(currentURL);
        } else {
            currentFolder = null;
        }

        if (currentFolder != null) {
            BrowseFilesAction.openFolder((ApplicationBase) app, currentFolder);
        }
    }

    private URL getCurrentURL()
    {
        OpenedDocument openedDoc = app.getActiveOpenedDocument();
        if (openedDoc != null) {
            return openedDoc.getLocation();
        }

        // Falls back to the most recently opened file only when no document is active.
        URLHistory lastOpenedFiles = (URLHistory)
            app.getProperty("lastOpenedFiles");

        if (lastOpenedFiles != null) {
            return lastOpenedFiles.lastAdded();
        }

        return null;
    }

    public void updateEnabled()
    {
        setEnabled(getCurrentURL() != null);
    }
}
