/*
 * Provides the app's file and URL choosers on top of ChooseFile and ChooseURL, keeping one shared
 * dialog size that persists in the "fileChooserSize" preference. Each interface method fills in
 * options, runs the dialog, then stores the size if the dialog used the shared Dimension; when the
 * "useURLChooser" preference is set, the URL methods go to a cached URLChooserDialog instead. The
 * selectOpen and selectSave methods pick a start location from the active document, the recent-URL
 * history in "lastOpenedFiles" or an untitled file in the home directory, and build extension
 * filters from that history. Static helpers keep that history newest first, with at most ten
 * entries.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.FilterByExtension;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.vdrive.dialog.URLChooserDialog;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JCheckBox;

public final class AppFileChooser 
    implements ChooseFile.FileChooser, ChooseURL.URLChooser 
{
    /**
     * The one Dimension handed to dialogs as options.size; (-1, -1) means no remembered size.
     * saveFileChooserSize compares against this object by identity, so it must not be replaced
     * after construction, and whatever width and height it holds after a dialog are what get
     * stored.
     */
    private Dimension fileChooserSize;

    /**
     * Cached URL dialog, reused while callers pass the same parent component (urlChooserParent)
     * and rebuilt by getURLChooser otherwise.
     */
    private URLChooserDialog urlChooser;
    private Component urlChooserParent;

    ///////////////////////////////////////////////////////////////////////

    /**
     * Restores the last saved file chooser size from the preferences.
     */
    public AppFileChooser()
    {
	// Only a stored pair with both values positive is used: {800, 600} gives an 800x600 size,
	// while a missing key or {0, 600} falls back to (-1, -1).
	int[] size = Preferences.getPreferences().getInts(
	    "fileChooserSize", null);
        if (size != null && size[0] > 0 && size[1] > 0) {
            fileChooserSize = new Dimension(size[0], size[1]);
        } else {
            fileChooserSize = new Dimension(-1, -1);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Choose File.

    @Override
    public File chooseOpenFile(Component parent, File proposedFile, 
        ChooseFileOptions options)
    {
        // Fills in null options and their native-dialog and size defaults before the dialog runs.
        options = restoreFileChooserSize(options);

        // The first flag selects directories and the second save mode; the four choose methods
        // differ only in this pair, here file and open.
        File file = ChooseFile.chooseFile(parent, proposedFile, false, false, 
            options);

        // Persists the size only when the dialog was given the shared Dimension, not a size the
        // caller supplied.
        saveFileChooserSize(options);

        return file;
    }

    @Override
    public File chooseSaveFile(Component parent, File proposedFile, 
        ChooseFileOptions options)
    {
        options = restoreFileChooserSize(options);

        File file = ChooseFile.chooseFile(parent, proposedFile, false, true, 
            options);

        saveFileChooserSize(options);

        return file;
    }

    @Override
    public File chooseOpenDirectory(Component parent, File dir, 
        ChooseFileOptions options)
    {
        options = restoreFileChooserSize(options);

        File file = ChooseFile.chooseFile(parent, dir, true, false, 
            options);

        saveFileChooserSize(options);

        return file;
    }

    @Override
    public File chooseSaveDirectory(Component parent, File dir, 
        ChooseFileOptions options)
    {
        options = restoreFileChooserSize(options);

        File file = ChooseFile.chooseFile(parent, dir, true, true, 
            options);

        saveFileChooserSize(options);

        return file;
    }

    ///////////////////////////////////////////////////////////////////////
    // Choose URL.

    @Override
    public URL chooseOpenFileURL(Component parent, URL dirURL, 
        ChooseFileOptions options)
    {
        // With "useURLChooser" on, the cached URLChooserDialog handles the choice and the options
        // argument is ignored, so no native-dialog default, size or filters apply and nothing is
        // stored.
        if (Preferences.getPreferences().getBoolean("useURLChooser",
                false)) {
            return getURLChooser(parent).selectOpenFile(dirURL);
        } else {
            options = restoreFileChooserSize(options);

            // ChooseURL takes the same directory and save flags as ChooseFile; here a file in open
            // mode.
            URL url = ChooseURL.chooseURL(parent, dirURL, false, false, 
                options);

            saveFileChooserSize(options);

            return url;
        }
    }

    @Override
    public URL chooseSaveFileURL(Component parent, URL dirURL, 
        ChooseFileOptions options)
    {
        if (Preferences.getPreferences().getBoolean("useURLChooser",
                false)) {
            return getURLChooser(parent).selectSaveFile(dirURL);
        } else {
            options = restoreFileChooserSize(options);

            URL url = ChooseURL.chooseURL(parent, dirURL, false, true, 
                options);

            saveFileChooserSize(options);

            return url;
        }
    }

    @Override
    public URL chooseOpenDirectoryURL(Component parent, URL dirURL, 
        ChooseFileOptions options)
    {
        if (Preferences.getPreferences().getBoolean("useURLChooser",
                false)) {
            return getURLChooser(parent).selectOpenDirectory(dirURL);
        } else {
            options = restoreFileChooserSize(options);

            URL url = ChooseURL.chooseURL(parent, dirURL, true, false, 
                options);

            saveFileChooserSize(options);

            return url;
        }
    }

    @Override
    public URL chooseSaveDirectoryURL(Component parent, URL dirURL, 
        ChooseFileOptions options)
    {
        if (Preferences.getPreferences().getBoolean("useURLChooser",
                false)) {
            return getURLChooser(parent).selectSaveDirectory(dirURL);
        } else {
            options = restoreFileChooserSize(options);

            URL url = ChooseURL.chooseURL(parent, dirURL, true, true, 
                options);

            saveFileChooserSize(options);

            return url;
        }
    }

    /**
     * Returns the cached dialog, creating a new one when none exists yet or when the parent
     * differs by identity from the one it was built for; the previous dialog is then dropped from
     * the cache.
     */
    public URLChooserDialog getURLChooser(Component parent)
    {
        if (urlChooser == null || urlChooserParent != parent) {
            urlChooser = new URLChooserDialog(parent, true);
            urlChooserParent = parent;
        }
        
        return urlChooser;
    }

    /**
     * Only a null options.size is replaced by the shared Dimension, so a caller-chosen size is
     * kept and, through the identity test in saveFileChooserSize, never persisted. A non-null
     * options object is modified in place.
     */
    private ChooseFileOptions restoreFileChooserSize(ChooseFileOptions options)
    {
        options = chooseFileOptions(options);

        if (options.size == null) {
            options.size = fileChooserSize;
        }

        return options;
    }

    private void saveFileChooserSize(ChooseFileOptions options)
    {
        if (options.size == fileChooserSize) {
            storeFileChooserSize();
        }
    }

    /**
     * Writes the shared size when both sides are positive and otherwise deletes the key, so a (-1,
     * -1) size clears any stale preference instead of storing it.
     */
    private void storeFileChooserSize()
    {
        if (fileChooserSize.width > 0 && fileChooserSize.height > 0) {
            int[] size = {fileChooserSize.width, fileChooserSize.height};
	    Preferences.getPreferences().putInts(
		"fileChooserSize", size);
        } else {
	    Preferences.getPreferences().remove(
		"fileChooserSize");
        }
    }

    /**
     * A null argument yields fresh options; a null nativeDialog is set from
     * getUseNativeFileChooser as Boolean.TRUE or Boolean.FALSE, which selectSaveFile relies on
     * when it tests nativeDialog by identity.
     */
    private ChooseFileOptions chooseFileOptions(ChooseFileOptions options)
    {
        if (options == null) {
            options = new ChooseFileOptions();
        }

        if (options.nativeDialog == null) {
            Preferences preferences = Preferences.getPreferences();
            options.nativeDialog = 
                (getUseNativeFileChooser(preferences) ? Boolean.TRUE : Boolean.FALSE);
        }

        return options;
    }

    /***
     * May modify the preferences passed as parameter.
     */
    public static boolean getUseNativeFileChooser(Preferences preferences)
    {
        // The preference defaults to true on macOS and false on Windows; on any other platform the
        // native dialog is not used and any stored "useNativeFileChooser" value is deleted from
        // the given preferences.
        switch (SystemUtil.PLATFORM) {
        case MAC_OS:
            return preferences.getBoolean("useNativeFileChooser",
                true);
        case WINDOWS:
            return preferences.getBoolean("useNativeFileChooser",
                false);
        default:
            preferences.remove("useNativeFileChooser");
            return false;
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // 

    private static final int URL_HISTORY_CAPACITY = 10;

    /**
     * Neither a read-only checkbox nor a caller URL list is used.
     */
    public URL selectOpenURL(App app)
    {
        return selectOpenURL(app, null, null);
    }

    public URL selectOpenURL(App app, boolean[] readOnly)
    {
        return selectOpenURL(app, readOnly, null);
    }

    /**
     * readOnly, when not null, is a one-element in/out array: its value preselects a checkbox and
     * receives the user's setting. urls, when not null, replaces both the start location and the
     * history list offered by the URL chooser.
     */
    public URL selectOpenURL(App app, boolean[] readOnly, URL[] urls)
    {
        if (app.getPreferences().getBoolean("useURLChooser", false)) {
            URL url = null;

            // Without a caller list, the start is the active document's location unless it still
            // needs Save As, then the newest history entry; with a list, its first element, or
            // nothing if the list is empty.
            if (urls == null) {
                OpenedDocument doc = app.getActiveOpenedDocument();

                if (doc != null && !doc.isSaveAsNeeded()) {
                    url = doc.getLocation();
                } else {
                    url = null;
                }

                if (url == null) {
                    url = getLastOpenedURL(app);
                }
            } else {
                if (urls.length > 0) {
                    url = urls[0];
                }
            }

            // Last fallback is the untitled XML file in the home directory, so the chooser then
            // starts in the home directory.
            if (url == null) {
                url = FileUtil.fileToURL(AppFileChooser.untitledFile(null));
            }

            URLChooserDialog chooser = getURLChooser(app.getHostComponent());

            JCheckBox accessory = null;
            // The checkbox is set on the cached dialog, which later calls reuse, so it is removed
            // again after the choice.
            if (readOnly != null) {
                accessory = new JCheckBox(Msg.msg("openDocReadOnly"));
                accessory.setSelected(readOnly[0]);
                chooser.setAccessory(accessory);
            }

            if (urls == null) {
                urls = AppFileChooser.getLastOpenedURLs(app);
            }

            // The dialog receives the parent of the start URL, not the URL itself, plus the URLs
            // to offer.
            url = chooser.selectOpenFile(
                url != null ? URLUtil.getParent(url) : null, urls);

            if (accessory != null) {
                readOnly[0] = accessory.isSelected();
                chooser.setAccessory(null);
            }

            return url;
        } else {
            // Without the URL chooser the plain file dialog is used and its result converted to a
            // file: URL, so only local files can be chosen this way.
            File file = selectOpenFile(app, urls);
            if (file == null) {
                return null;
            } else {
                return FileUtil.fileToURL(file);
            }
            
        }
    }

    private static File untitledFile(String extension)
    {
        return new File(SystemUtil.homeDir(), untitledBaseName(extension));
    }

    /**
     * A leading dot is stripped and a null or empty extension becomes xml, so ".html" and "html"
     * both give the localized untitled name plus ".html", while null or "." gives ".xml".
     */
    private static String untitledBaseName(String extension)
    {
        if (extension != null && extension.startsWith(".")) {
            extension = extension.substring(1);
        }
        if (extension == null || extension.length() == 0) {
            extension = "xml";
        }

        StringBuilder builder = new StringBuilder(Msg.msg("untitled"));
        builder.append('.');
        builder.append(extension);
        return builder.toString();
    }

    public File selectOpenFile(App app)
    {
        return selectOpenFile(app, null);
    }

    /**
     * The proposed file comes from the first file: URL in urls, skipping other schemes; without
     * urls, from the active document's location or the newest file: entry in the history. If none
     * applies, the untitled file in the home directory is proposed.
     */
    public File selectOpenFile(App app, URL[] urls)
    {
        File dir = null;

        if (urls != null) {
            dir = null;

            for (URL url : urls) {
                if (URLUtil.isFileURL(url)) {
                    dir = URLUtil.urlToFile(url);
                    break;
                }
            }
        } else {
            OpenedDocument doc = app.getActiveOpenedDocument();

            if (doc != null && !doc.isSaveAsNeeded()) {
                dir = URLUtil.urlToFile(doc.getLocation());
            } else {
                dir = null;
            }

	    if (dir == null) {
                dir = AppFileChooser.getLastOpenedFile(app);
            }
        }

	if (dir == null) {
	    dir = untitledFile(null);
	}

        ChooseFileOptions options = chooseFileOptions(null);

        // This method builds its own options, so the shared size is always used here and is stored
        // after the dialog.
        options.size = fileChooserSize;

        // Filters come from urls, or from the history when urls is null; no filter is preselected
        // because sessionOnly is false.
        addFileFilters(app, options, null, urls, false);

        File file = ChooseFile.chooseFile(app.getHostComponent(), dir, 
            false, false, options);

        storeFileChooserSize();

	return file;
    }

    /**
     * Builds the filter list in order: the initial file's extension, then each distinct extension
     * from urls (the history when urls is null), then xml if not yet present; duplicates are found
     * with equals. For example an initial file a.html and history entries b.txt and c.txt give
     * html, txt, xml. The initial file's filter is made active only when sessionOnly is true.
     */
    private static void addFileFilters(App app, ChooseFileOptions options, 
        File initialFile, URL[] urls, boolean sessionOnly)
    {
	ArrayList<FilterByExtension> filters = new ArrayList<FilterByExtension>();
	FilterByExtension activeFilter = null;

	if (initialFile != null) {
	    FilterByExtension filter = FilterByExtension.create(initialFile);
	    if (filter != null) {
		filters.add(filter);
		activeFilter = filter;
	    }
	}

        if (urls == null) {
            urls = AppFileChooser.getLastOpenedURLs(app);
        }

        for (int i = 0; i < urls.length; ++i) {
	    FilterByExtension filter = FilterByExtension.create(urls[i]);
	    if (filter != null && !filters.contains(filter)) {
		filters.add(filter);
	    }
	}

	FilterByExtension filter = new FilterByExtension("xml");
	if (!filters.contains(filter)) {
	    filters.add(filter);
	}

	if (!sessionOnly) {
	    activeFilter = null;
	}

	options.filterList = filters;
	options.activeFilter = activeFilter;
    }

    public URL selectSaveURL(App app, URL saveAs)
    {
        return selectSaveURL(app, saveAs, null, 
            app.getPreferences().getBoolean("useURLChooser", false));
    }

    public URL selectSaveURL(App app, URL saveAs, String extension)
    {
        return selectSaveURL(app, saveAs, extension, 
            app.getPreferences().getBoolean("useURLChooser", false));
    }

    /**
     * On the URL path, a given saveAs supplies the start directory and proposed base name;
     * otherwise only a directory is derived, from the active document unless it needs Save As,
     * then the newest history entry, then an untitled file in the home directory, and no name is
     * proposed.
     */
    public URL selectSaveURL(App app, URL saveAs, String extension, 
                             boolean useURLChooser)
    {
        if (useURLChooser) {
            URL parent = null;
            String baseName = null;

            if (saveAs != null) {
                parent = URLUtil.getParent(saveAs); //May be null.
                baseName = URLUtil.getRawBaseName(saveAs);
            } else {
                OpenedDocument doc = app.getActiveOpenedDocument();

                if (doc != null && !doc.isSaveAsNeeded()) {
                    saveAs = doc.getLocation();
                } else {
                    saveAs = null;
                }
                
                if (saveAs == null) {
                    saveAs = getLastOpenedURL(app);

                    if (saveAs == null) {
                        saveAs = FileUtil.fileToURL(untitledFile(extension));
                    }
                }
                
                if (saveAs != null) {
                    parent = URLUtil.getParent(saveAs);
                }
            }

            URL url = getURLChooser(app.getHostComponent()).selectSaveFile(
                parent, baseName, AppFileChooser.getLastOpenedURLs(app));
            // The extension is added before the existence check, so the overwrite question
            // concerns the URL that will actually be written; declining it returns null, as does
            // cancelling.
            if (url != null) {
                url = checkSaveFileExtension(app, url, extension);

                if (URLUtil.exists(url)) {
                    if (!Alert.confirm(app.getHostComponent(),
                            Msg.msg("overwriteFile", URLUtil.toLabel(url)))) {
                        url = null;
                    }
                }
            }

            return url;
        } else {
            // The file path converts saveAs to a File, delegates to selectSaveFile and turns the
            // chosen file back into a URL.
            File saveAs2 = null;

            if (saveAs != null) {
                saveAs2 = URLUtil.urlToFile(saveAs);
            }

            File file = selectSaveFile(app, saveAs2, extension);
            if (file == null) {
                return null;
            }

            return FileUtil.fileToURL(file);
        }
    }

    /**
     * Adds the extension only when one is given and "ensureSaveFileHasExtension" is on (default
     * true); an empty path or a name that already has an extension is returned unchanged, so with
     * extension xml a path ending in /report gets it while /report.txt stays as is.
     */
    private static URL checkSaveFileExtension(App app, URL file, 
        String extension)
    {
        Preferences preferences = app.getPreferences();

        if (extension != null && preferences.getBoolean(
                "ensureSaveFileHasExtension", true)) {
            String path = file.getPath();
            if (path.length() == 0) {
                return file;
            }

            String existingExtension = URIComponent.getRawExtension(path);

            if (existingExtension != null && existingExtension.length() > 0) {
                // File name has already an extension. We keep it.
                return file;
            } else {
                // The extension is quoted because setRawExtension works on the raw, encoded form
                // of the URL path.
                String quotedExtension = URIComponent.quotePath(extension);
                return URLUtil.setRawExtension(file, quotedExtension);
            }
        } else {
            return file;
        }
    }

    /**
     * The proposed file is saveAs itself when given; otherwise it is the untitled name with the
     * requested extension, placed in the directory of the active document, of the newest file:
     * history entry or of the home directory. For example an active document /work/a.xml and
     * extension html propose the untitled name with .html inside /work.
     */
    public File selectSaveFile(App app, File saveAs, String extension)
    {
        File saveAs2 = null;

	if (saveAs != null) {
	    saveAs2 = saveAs;
        } else {
            File dir;
	    OpenedDocument doc = app.getActiveOpenedDocument();

	    if (doc != null && !doc.isSaveAsNeeded()) {
                dir = URLUtil.urlToFile(doc.getLocation());
            } else {
	        dir = null;
            }
            
            if (dir == null) {
                dir = AppFileChooser.getLastOpenedFile(app);

                if (dir == null) {
                    dir = untitledFile(null);
                }
            }

	    saveAs2 = new File(dir.getParent(), untitledBaseName(extension));
	}

        ChooseFileOptions options = chooseFileOptions(null);

        options.size = fileChooserSize;
        options.allowOverwrite = true;
        
        // The original saveAs, not the derived proposal, seeds the filters, so with no saveAs no
        // filter is preselected.
        addFileFilters(app, options, saveAs, null, true);

        File file = ChooseFile.chooseFile(app.getHostComponent(), saveAs2, 
            false, true, options);

        storeFileChooserSize();

        if (file != null && options.nativeDialog == Boolean.FALSE) {
            // With the non-native dialog, the extension and the overwrite
            // confirmation are handled here.
            file = checkSaveFileExtension(app, file, extension);

            // The check runs after the extension is added, so it looks at the file that will
            // actually be written; declining returns null.
            if (file.exists()) {
                if (!Alert.confirm(app.getHostComponent(),
                        Msg.msg("overwriteFile", file))) {
                    file = null;
                }
            }
        }
	
        return file;
    }

    /**
     * Same rule as the URL variant, applied to the file path string and without the empty-path
     * check.
     */
    private static File checkSaveFileExtension(App app, File file, 
        String extension)
    {
        if (extension != null && app.getPreferences().getBoolean(
                "ensureSaveFileHasExtension", true)) {
            String path = file.getPath();
            String existingExtension = FileUtil.getExtension(path);

            if (existingExtension != null && existingExtension.length() > 0) {
                // File name has already an extension. We keep it.
                return file;
            } else {
                return new File(FileUtil.setExtension(path, extension));
            }
        } else {
            return file;
        }
    }

    /**
     * Newest first, as written by addLastOpenedURL; the empty list is the default when the key is
     * absent, so callers index and loop without a null check.
     */
    public static URL[] getLastOpenedURLs(App app)
    {
        return app.getPreferences().getURLs(
            "lastOpenedFiles", URLUtil.EMPTY_LIST);
    }

    /**
     * Newest entry of any scheme, or null for an empty history.
     */
    public static URL getLastOpenedURL(App app)
    {
        URL[] urls = getLastOpenedURLs(app);
        if (urls.length == 0) {
            return null;
        }
        
        return urls[0];
    }

    /**
     * Newest entry with a file: URL; entries of other schemes are skipped.
     */
    public static URL getLastOpenedFileURL(App app)
    {
        URL[] urls = getLastOpenedURLs(app);
        for (URL url : urls) {
            if (URLUtil.isFileURL(url)) {
                return url;
            }
        }
        return null;
    }

    public static File getLastOpenedFile(App app)
    {
        URL url = getLastOpenedFileURL(app);
        return (url == null ? null : URLUtil.urlToFile(url));
    }

    /**
     * Removes any existing copy of newURL, drops entries from the end until fewer than ten remain,
     * then puts newURL first, so the history stays at most ten long with newURL once. With ten
     * entries not containing newURL the oldest is dropped; if newURL was already present it just
     * moves to the front.
     */
    public static void addLastOpenedURL(App app, URL newURL)
    {
        URL[] urls = getLastOpenedURLs(app);

        urls = ArrayUtil.remove(urls, newURL);

        while (urls.length >= URL_HISTORY_CAPACITY) {
            urls = ArrayUtil.removeAt(urls, urls.length-1);
        }

        urls = ArrayUtil.prepend(urls, newURL);

        app.getPreferences().putURLs("lastOpenedFiles", urls);
    }

    /**
     * An emptied history deletes the key rather than storing an empty list.
     */
    public static void removeLastOpenedURL(App app, URL oldURL)
    {
        URL[] urls = getLastOpenedURLs(app);

        urls = ArrayUtil.remove(urls, oldURL);

        Preferences preferences = app.getPreferences();

        if (urls.length == 0) {
            preferences.remove("lastOpenedFiles");
        } else {
            preferences.putURLs("lastOpenedFiles", urls);
        }
    }

    /**
     * Drops the entry unless it converts to a File that is an existing regular file, so missing
     * files and directories are removed.
     */
    public static void removeLastOpenedFileUnlessExists(App app, URL removeURL)
    {
        File file = URLUtil.urlToFile(removeURL);

        if (!(file != null && file.isFile())) {
            removeLastOpenedURL(app, removeURL);
        }
    }

    /**
     * Returns the URL's extension, or xml when the URL is null or has none, e.g. a.html gives html
     * and a gives xml.
     */
    public static String extensionOrXML(URL forURL)
    {
        String extension = null;
        if (forURL != null) {
            extension = URLUtil.getExtension(forURL);
        }
        if (extension == null || extension.length() == 0) {
            extension = "xml";
        }
        return extension;
    }
}
