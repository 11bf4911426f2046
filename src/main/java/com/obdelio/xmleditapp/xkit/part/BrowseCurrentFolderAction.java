/*
 * Opens a folder browser on the folder that contains the active document, or on the folder of the
 * last opened URL when no document is open; the action is enabled only while such a URL exists.
 */
package com.obdelio.xmleditapp.xkit.part;

import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.kit.AppFileChooser;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.xkit.AppBase;

import java.net.URL;

public final class BrowseCurrentFolderAction extends LengthyAction {
    protected boolean init() {
	return true;
    }

    protected void exec() {
	URL cur = getCurrentURL();

	if (cur != null) {
	    // Nothing opens when the URL has no parent.
	    URL folderURL = URLUtil.getParent(cur);
	    if (folderURL != null) {
		BrowseFilesAction.openFolder((AppBase) app, folderURL);
	    }
	}
    }

    private URL getCurrentURL() {
	URL cur = null;

	// An open document takes priority: if its location is null, there is no fallback to the last
	// opened URL and nothing is browsed.
	OpenedDocument doc = app.getActiveOpenedDocument();
	if (doc != null) {
	    cur = doc.getLocation();
	} else {
	    cur = AppFileChooser.getLastOpenedURL(app);
	}

	return cur;
    }

    public void updateEnabled() {
	setEnabled(getCurrentURL() != null);
    }
}
