/*
 * Asks where to save a copy of the active document and remembers the chosen URL; the inherited
 * doExec then saves with saveCopy set, so the recent-files list is left alone.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.util.URLUtil;

import java.net.MalformedURLException;
import java.net.URL;

public class SaveCopyAction extends SaveAsAction
{
	public SaveCopyAction(App app) {
		super(app, /*saveCopy=*/true);
	}

	protected boolean init() {
		OpenedDocument openedDoc = app.getActiveOpenedDocument();
		if (openedDoc == null)
			return false;

		URL docURL = openedDoc.getURL();
		URL preselectedURL = docURL;

		AppPreferences prefs = app.getPreferences();
		URL lastSaveCopyURL = prefs.getURL("lastSaveCopyURL", null);
		if (lastSaveCopyURL != null) {
			try {
				preselectedURL = new URL(
					lastSaveCopyURL,
					URLUtil.getRawBaseName(docURL));
			} catch (MalformedURLException e) {
			}
		}

		// The chooser is used when either of the two preferences is true.
		boolean useURLChooser =
			prefs.getBoolean("useURLChooserToSaveCopy", true);
		if (!useURLChooser) {
			useURLChooser = prefs.getBoolean("useURLChooser", false);
		}

		outURL = app.selectSaveURL(preselectedURL, useURLChooser);
		if (outURL == null)
			return false;

		prefs.putURL("lastSaveCopyURL", outURL);
		return true;
	}
}
