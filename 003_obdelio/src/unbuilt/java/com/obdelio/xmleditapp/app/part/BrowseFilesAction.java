/*
 * Picks a folder and shows it in a file-browsing pane. init picks a starting location and asks
 * either the application's URL chooser or a plain directory chooser for a folder. The
 * "useURLChooser" preference decides which one. The result is kept in folderURL for exec. exec
 * passes it to the static openFolder, which BrowseHomeFolderAction also calls. openFolder reuses a
 * pane already showing that folder or adds a new tab, then focuses the pane.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.app.ApplicationBase;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.ChooseURLSupport;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.URLHistory;

import java.io.IOException;
import java.net.URL;

import javax.swing.SwingUtilities;

public class BrowseFilesAction extends LengthyAction
{
	public BrowseFilesAction()
	{
	}

	protected boolean init()
	{
		boolean useURLChooser = app.getPreferences().
			getBoolean("useURLChooser", false);

		URLHistory lastOpenedFiles = (URLHistory) 
			app.getProperty("lastOpenedFiles");

		URL location = null;

		OpenedDocument document = app.getActiveOpenedDocument();
		if (document != null) {
			location = document.getLocation();

			// The plain directory chooser is used here, so only a file URL can serve as its start;
			// any other document location is dropped.
			if (! useURLChooser && location != null && 
			    ! URLUtil.isFileURL(location)) {
				location = null;
			}
		}

		if (location == null && lastOpenedFiles != null) {
			if (useURLChooser) {
				// Same rule for the history fallback: the URL chooser takes any last entry, the
				// plain chooser only the last file URL.
				location = lastOpenedFiles.lastAdded();
			} else {
				location = lastOpenedFiles.lastAddedFileURL();
			}
		}

		if (useURLChooser) {
			if (location != null) {
				// The URL chooser is started in the folder that contains the file, not at the file
				// itself.
				location = URLUtil.getParent(location);
			}

			URL[] recentLocations = null;
			if (lastOpenedFiles != null) {
				URL[] allLastOpenedFiles = lastOpenedFiles.getAll();

				int count = allLastOpenedFiles.length;

				if (count > 0) {
					int n = 0;
					// The array is sized for the worst case of one distinct folder per file; n
					// counts the unique parent folders kept so far, in history order.
					recentLocations = new URL[count];

					for (URL file : allLastOpenedFiles) {
						URL folderLocation = URLUtil.getParent(file);

						if (folderLocation != null) {
							for (int i = 0; i < n; ++i) {
								if (folderLocation.equals(recentLocations[i])) {
									folderLocation = null;
									break;
								}
							}

							if (folderLocation != null) {
								recentLocations[n++] = folderLocation;
							}
						}
					}

					// Duplicate or null parents leave unused slots, so the array is cut to n.
					// Example: a/x.xml, a/y.xml and b/z.xml give folders a and b, so n is 2 and
					// the array shrinks from 3 to 2.
					if (n != count) {
						recentLocations = ArrayUtil.
							trimToSize(recentLocations, n);
					}
				}
			}

			folderURL = ChooseURLSupport.getInstance(app).
				getURLChooser().selectOpenDirectory(
					location, recentLocations);
		} else {
			folderURL = ChooseURL.chooseOpenDirectoryURL(
				app.getDialogParent(), location, null);
		}

		return folderURL != null;
	}

	protected void exec()
	{
		openFolder((ApplicationBase) app, folderURL);
	}

	/**
	 * Returns false only when a new pane cannot be built for the URL; the reason is shown to the
	 * user first.
	 */
	public static boolean openFolder(ApplicationBase app, URL folderURL)
	{
		BrowseFilesPane pane = null;

		AppPart[] parts = app.getParts();
		for (int i = 0, n = parts.length; i < n; ++i) {
			AppPart part = parts[i];
			if (! (part instanceof BrowseFilesPane)) {
				continue;
			}

			BrowseFilesPane bfp = (BrowseFilesPane) part;
			// The first pane whose current folder equals folderURL is brought forward instead of
			// opening a duplicate.
			if (! bfp.getCurrentFolderURL().equals(folderURL)) {
				continue;
			}

			pane = bfp;

			break;
		}

		if (pane != null) {
			app.ensurePartIsVisible(pane);
		} else {
			try {
				pane = new BrowseFilesPane(folderURL);
			} 
			catch (IOException e) {
				String message = Msg.msg("BFP.cannotOpenFolder",
					URLUtil.toLabel(folderURL), ThrowableUtil.reason(e));

				Alert.showError(app.getDialogParent(), message);
				return false;
			}

			BrowseFilesTab tab = new BrowseFilesTab(pane);
			app.addTab(tab, null, false);
		}

		final BrowseFilesPane tt = pane;
		// Focus is requested later on the event thread, so it runs after the current event is done
		// and after the pane has been shown or added.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				tt.focusPane();
			}
		});

		return true;
	}

	public void updateEnabled()
	{
		// Always enabled.
	}

	protected URL folderURL;
}
