/*
 * Opens a folder-browsing pane on the user's home directory, whose URL is computed once at
 * construction.
 */
package com.obdelio.xmleditapp.xkit.part;

import com.obdelio.util.FileUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.xkit.AppBase;

import java.io.File;
import java.net.URL;

public final class BrowseHomeFolderAction extends LengthyAction {
    private final URL homeFolderURL;

    public BrowseHomeFolderAction() {
	File f = SystemUtil.homeDir();
	// When the home directory is unknown the URL is null, and the action stays disabled because
	// updateEnabled does nothing.
	homeFolderURL = (f == null ? null : FileUtil.fileToURL(f));

	// Never updated.
	setEnabled(homeFolderURL != null);
    }

    protected boolean init() {
	return true;
    }

    protected void exec() {
	if (homeFolderURL != null) {
	    BrowseFilesAction.openFolder((AppBase) app, homeFolderURL);
	}
    }

    public void updateEnabled() {
    }
}
