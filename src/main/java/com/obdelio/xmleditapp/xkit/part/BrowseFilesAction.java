/*
 * Opens folder-browsing panes. init picks a starting URL and asks the user for a folder, with the
 * application's URL chooser when the "useURLChooser" preference is true and with a plain directory
 * chooser otherwise. exec passes the chosen folder to openFolder, which reuses a BrowseFilesPane
 * already showing that folder or creates one in a new tab, and then focuses it. As a
 * BrowseFilesService the class also turns a folder URL, a local directory or a zip archive URL
 * into a browsable folder URL.
 */
package com.obdelio.xmleditapp.xkit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.kit.AppFileChooser;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.BrowseFilesService;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.xkit.AppBase;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.SwingUtilities;

public class BrowseFilesAction extends LengthyAction 
    implements BrowseFilesService 
{
    /**
     * Set by init and read by exec.
     */
    protected URL folderURL;

    protected boolean init() {
	boolean tryURLChooser = 
	    app.getPreferences().getBoolean("useURLChooser", false);

	URL cur = null;

	OpenedDocument doc = app.getActiveOpenedDocument();
	if (doc != null) {
	    cur = doc.getLocation();
	    // Without the URL chooser, a non-file location is dropped so that the fallback to the last
	    // opened file URL below applies instead.
	    if (!tryURLChooser && cur != null && !URLUtil.isFileURL(cur)) {
		cur = null;
	    }
	}

	if (cur == null) {
	    if (tryURLChooser) {
		cur = AppFileChooser.getLastOpenedURL(app);
	    } else {
		cur = AppFileChooser.getLastOpenedFileURL(app);
	    }
	}

	if (tryURLChooser) {
	    if (cur != null) {
		// The URL chooser starts at the parent folder of cur, while the directory chooser receives
		// cur itself.
		cur = URLUtil.getParent(cur);
	    }

	    URL[] lastOpenedURLs = null;

	    // AppFileChooser.getLastOpenedURLs() never returns null, an empty
	    // array is returned instead.
	    URL[] tmp = AppFileChooser.getLastOpenedURLs(app);
	    // This builds the distinct parent folders of the recently opened URLs, skipping null
	    // parents. For example, a/x.xml, a/y.xml and b/z.xml give a/ and b/, so p = 2 against N =
	    // 3 and the array is trimmed to 2. With N = 0 the array stays null.
	    int N = tmp.length;

	    if (N > 0) {
		lastOpenedURLs = new URL[N];

		// Remove duplicates of getParent().

		int p = 0;

		for (URL u : tmp) {
		    URL pu = URLUtil.getParent(u);
		    if (pu != null) {
			// linear search
			boolean isDup = false;

			for (int i = 0; i < p; ++i) {
			    if (pu.equals(lastOpenedURLs[i])) {
				isDup = true;
				break;
			    }
			}

			if (!isDup) {
			    lastOpenedURLs[p] = pu;
			    ++p;
			}
		    }
		}

		if (p != N) {
		    lastOpenedURLs = ArrayUtil.trimToSize(lastOpenedURLs, p);
		}
	    }

	    folderURL = app.getFileChooser()
		.getURLChooser(app.getHostComponent())
		.selectOpenDirectory(cur, lastOpenedURLs);
	} else {
	    folderURL = ChooseURL.chooseOpenDirectoryURL(
				    app.getHostComponent(), 
				    cur, 
				    null);
	}

	return (folderURL != null);
    }

    protected void exec() {
	openFolder((AppBase) app, folderURL);
    }

    static public boolean openFolder(final AppBase app, final URL folderURL) {
	BrowseFilesPane existing = null;

	AppPart[] panes = app.getParts();
	for (AppPart pane : panes) {
	    if (pane instanceof BrowseFilesPane) {
		BrowseFilesPane bfp = (BrowseFilesPane) pane;

		// The first pane whose current folder equals folderURL is reused instead of opening a
		// second tab.
		if (bfp.getCurrentFolderURL().equals(folderURL)) {
		    existing = bfp;
		    break;
		}
	    }
	}

	if (existing != null) {
	    app.ensurePartIsVisible(existing);
	} else {
	    try {
		existing = new BrowseFilesPane(folderURL);
	    } catch (IOException e) {
		Alert.showError(app.getHostComponent(),
				Msg.msg("BFP.cannotOpenFolder",
					URLUtil.toLabel(folderURL),
                                        ThrowableUtil.reason(e)));
		return false;
	    }

	    app.addTab(new BrowseFilesTab(existing), null, false);
	}

	// The final copy lets the anonymous Runnable use it. invokeLater postpones the focus request
	// until events already queued, such as those from adding or revealing the tab, have been
	// handled.
	final BrowseFilesPane __bfp = existing;
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    __bfp.focusPane();
		}
	    });

	return true;
    }

    /**
     * Left empty, so this action's enabled state is never changed here.
     */
    public void updateEnabled() {
    }

    // From BrowseFilesService ................................................

    public boolean canBrowseFiles(URL folderOrArchiveURL) {
	return (toFolderURL(folderOrArchiveURL) != null); 
    }

    /**
     * Paths that are null or empty give null, and a path ending in "/" is returned unchanged. A
     * local directory is converted through fileToURL. A zip archive, detected from its MIME info
     * or by isZipArchive when there is no info, maps to its root, so file:/d/a.zip becomes
     * jar:file:/d/a.zip!/. Anything else gives null.
     */
    private URL toFolderURL(URL folderOrArchiveURL) {
	String path = folderOrArchiveURL.getPath();

	if (path == null || path.length() == 0) {
	    return null;
	}

	if (path.endsWith("/")) {
	    return folderOrArchiveURL;
	}

	if (URLUtil.isFileURL(folderOrArchiveURL)) {
	    File f = URLUtil.urlToFile(folderOrArchiveURL);
	    if (f != null && f.isDirectory()) {
		return FileUtil.fileToURL(f);
	    }
	}

	URL folderURL = null;

	MIMETypes mime = MIMETypes.getMIMETypes(null);
	MIMETypes.Info info = mime.get(null, path);
	if ((info != null && info.isZipArchive) ||
	    (info == null && MIMETypes.isZipArchive(null, path))) {
	    // Browse the root of the archive.
	    String u = "jar:" + folderOrArchiveURL.toExternalForm() + "!/";
	    try {
		// A malformed jar URL leaves folderURL null, so canBrowseFiles reports false.
		folderURL = new URL(u);
	    } catch (MalformedURLException ignored) {
	    }
	}

	return folderURL;
    }

    public boolean browseFiles(URL folderOrArchiveURL) {
	URL folderURL = toFolderURL(folderOrArchiveURL);
	// A URL that is not browsable shows an error naming it, and no pane is opened.
	if (folderURL == null) {
	    Alert.showError(app.getHostComponent(),
			    Msg.msg("BFP.cannotOpenFolder",
				    URLUtil.toLabel(folderOrArchiveURL),
				    Msg.msg("BFP.notBrowsable")));
	    return false;
	}

	return openFolder((AppBase) app, folderURL);
    }
}
