/*
 * Opens the user's home folder through BrowseFilesAction.openFolder. The folder URL is worked out
 * once, in the constructor, and init asks nothing. Without a home directory the action is disabled
 * for good.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.util.FileUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.xmleditapp.app.ApplicationBase;
import com.obdelio.xmleditapp.kit.LengthyAction;

import java.io.File;
import java.net.URL;

public final class BrowseHomeFolderAction extends LengthyAction
{
	public BrowseHomeFolderAction()
	{
		File homeDir = SystemUtil.homeDir();
		this.homeFolderURL = (homeDir == null) ? null :
			FileUtil.fileToURL(homeDir);

		setEnabled(this.homeFolderURL != null);
	}

	protected boolean init()
	{
		return true;
	}

	protected void exec()
	{
		// This guard stops a null URL from reaching openFolder if exec runs while the action is
		// disabled.
		if (homeFolderURL != null) {
			BrowseFilesAction.openFolder((ApplicationBase) app, homeFolderURL);
		}
	}

	public void updateEnabled()
	{
		// Enabled state is set once, in the constructor.
	}

	private final URL homeFolderURL;
}
