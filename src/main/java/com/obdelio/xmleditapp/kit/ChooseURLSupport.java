/*
 * Supplies the open, save and directory choosers that ChooseFile and ChooseURL delegate to,
 * through a single lazily created instance that installs itself on both when it is constructed.
 * The "useURLChooser" preference decides whether a request goes to the shared URLChooserDialog or
 * to a file chooser. When the caller gives no location, the proposed location comes from the
 * active document, then the "lastOpenedFiles" history property, then an untitled file in the home
 * directory. One Dimension, loaded from the "fileChooserSize" preference, is handed to file
 * choosers as their size and written back to the preferences after each dialog that used it.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.FilterByExtension;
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
import javax.swing.JOptionPane;

/**
  Implements the file and URL choosers used by 
  com.obdelio.guiutil.ChooseFile and com.obdelio.guiutil.ChooseURL
  and remembers the size of the file chooser.
*/
public final class ChooseURLSupport
    implements ChooseFile.FileChooser, ChooseURL.URLChooser
{
    private App app;
    private URLChooserDialog urlChooser;
    /**
     * Holds (-1, -1) when no valid size was saved; the same object is passed as options.size, and
     * saveFileChooserSize relies on that identity.
     */
    private Dimension fileChooserSize;

    /**
     * The app argument is only used on the first call; later calls return the existing instance
     * unchanged.
     */
    public static ChooseURLSupport getInstance(App app)
    {
	if (instance == null)
	    instance = new ChooseURLSupport(app);

	return instance;
    }

    private static ChooseURLSupport instance = null;

    private ChooseURLSupport(App app)
    {
	this.app = app;

	// Registering here means choosers requested through ChooseFile or ChooseURL are routed to this
	// object once it exists.
	ChooseFile.setFileChooser(this);
	ChooseURL.setURLChooser(this);

	// A saved {800, 600} gives an 800x600 size; {0, 600} or a missing entry falls back to (-1,
	// -1), meaning no remembered size.
	int[] a = app.getPreferences().getInts("fileChooserSize", null);
	if (a != null && a[0] > 0 && a[1] > 0)
	    fileChooserSize = new Dimension(a[0], a[1]);
	else
	    fileChooserSize = new Dimension(-1, -1);
    }

    public void addToHistory(URL url)
    {
	URLHistory h = (URLHistory) app.getProperty("lastOpenedFiles");
	if (h != null)
	    h.add(url);
    }

    public void removeFromHistoryUnlessExists(URL url)
    {
	// Only a file URL that points to an existing regular file keeps its history entry.
	File file = URLUtil.urlToFile(url);
	// If url is not a file URL, file is null. In that case, 
	// cannot make sure that url really has been deleted.
	if (file == null || !file.isFile())
	    removeFromHistory(url);
    }

    public void removeFromHistory(URL url)
    {
	URLHistory h = (URLHistory) app.getProperty("lastOpenedFiles");
	if (h != null)
	    h.remove(url);
    }

    /**
     * For example ".../style.xsl" gives "xsl", while a URL without an extension or a null URL
     * gives "xml".
     */
    public static String extensionOrXML(URL url)
    {
	String extension = null;
	if (url != null)
	    extension = URLUtil.getExtension(url);

	if (extension == null || extension.length() == 0)
	    extension = "xml";

	return extension;
    }

    public URL selectOpenURL()
    {
	return selectOpenURL(null, null);
    }

    public URL selectOpenURL(boolean[] readWriteRWP)
    {
	return selectOpenURL(readWriteRWP, null);
    }

    /**
     * readWriteRWP, when given, is an in/out array whose element 0 sets the initial state of a
     * checkbox accessory and receives its final state.
     */
    public URL selectOpenURL(boolean[] readWriteRWP, URL[] lastOpenedFiles)
    {
	if (!app.getPreferences().getBoolean("useURLChooser", false))
	{
	    File file = selectOpenFile(lastOpenedFiles);
	    return file == null ? null : FileUtil.fileToURL(file);
	}
    
	URL url = null;
	// Without an explicit history, the starting point is the active document if it has a saved
	// location, else the most recently added history entry; with a history, its first element.
	if (lastOpenedFiles == null)
	{
	    OpenedDocument doc = app.getActiveOpenedDocument();
	    if (doc != null && !doc.isSaveAsNeeded())
		url = doc.getLocation();

	    if (url == null)
		url = getLastOpenedFile();
	}
	else if (lastOpenedFiles.length > 0)
	    url = lastOpenedFiles[0];

	// Last resort so the dialog always opens in some directory, here the home directory.
	if (url == null)
	    url = FileUtil.fileToURL(untitledFile(null));

	URLChooserDialog d = getURLChooser();
	JCheckBox readWrite = null;

	if (readWriteRWP != null)
	{
	    readWrite = new JCheckBox(Msg.msg("openDocReadOnly"));
	    readWrite.setSelected(readWriteRWP[0]);
	    d.setAccessory(readWrite);
	}

	if (lastOpenedFiles == null)
	    lastOpenedFiles = getLastOpenedFiles();

	// The dialog is given the parent directory of the proposed URL, not the URL itself.
	url = d.selectOpenFile(url == null ? null : URLUtil.getParent(url), 
	    lastOpenedFiles);

	// The accessory is removed because the dialog is shared by later calls, which must not show
	// this checkbox.
	if (readWrite != null)
	{
	    readWriteRWP[0] = readWrite.isSelected();
	    d.setAccessory(null);
	}

	return url;
    }

    public URLChooserDialog getURLChooser()
    {
	// Created once and reused by every URL-based request.
	if (urlChooser == null)
	    urlChooser = new URLChooserDialog(app.getDialogParent(), true);
	return urlChooser;
    }

    private static File untitledFile(String extension)
    {
	return new File(SystemUtil.homeDir(), untitledBaseName(extension));
    }

    private static String untitledBaseName(String extension)
    {
	// ".html" and "html" both give the localized untitled name followed by ".html"; null or ""
	// give ".xml".
	if (extension != null && extension.startsWith("."))
	    extension = extension.substring(1);

	if (extension == null || extension.length() == 0)
	    extension = "xml";

	StringBuilder buf = new StringBuilder(Msg.msg("untitled"));
	buf.append('.');
	buf.append(extension);
	return buf.toString();
    }
    
    private URL getLastOpenedFile()
    {
	URLHistory h = (URLHistory) app.getProperty("lastOpenedFiles");
	if (h != null)
	    return h.lastAdded();
	return null;
    }

    private URL[] getLastOpenedFiles()
    {
	URLHistory h = (URLHistory) app.getProperty("lastOpenedFiles");
	return h != null ? h.getAll() : URLHistory.EMPTY;
    }
    
    public URL selectSaveURL(URL validLocation)
    {
	return selectSaveURL(validLocation, null, 
	    app.getPreferences().getBoolean("useURLChooser", false));
    }

    public URL selectSaveURL(URL validLocation, String extension)
    {
	return selectSaveURL(validLocation, extension,
	    app.getPreferences().getBoolean("useURLChooser", false));
    }

    /**
     * useURLChooser false delegates to selectSaveFile with the location converted to a File, then
     * converts the answer back to a URL.
     */
    public URL selectSaveURL(URL validLocation,
	String extension, boolean useURLChooser)
    {
	if (!useURLChooser)
	{
	    File file = selectSaveFile(validLocation == null ? null : 
		URLUtil.urlToFile(validLocation), extension);		
	    return file == null ? null : FileUtil.fileToURL(file);
	}

	URL dir = null;
	String baseName = null;
	// A known location supplies both the directory and the proposed base name; otherwise only a
	// directory is proposed and the base name stays null.
	if (validLocation != null)
	{
	    dir = URLUtil.getParent(validLocation);
	    baseName = URLUtil.getRawBaseName(validLocation);
	}
	else
	{
	    dir = null;

	    OpenedDocument doc = app.getActiveOpenedDocument();
	    URL url = doc != null && !doc.isSaveAsNeeded() ?
		doc.getLocation() : null;
	    if (url == null)
	    {
		url = getLastOpenedFile();
		if (url == null)
		    url = FileUtil.fileToURL(untitledFile(extension));
	    }
	    if (url != null)
		 dir = URLUtil.getParent(url);
	}

	URL[] lastOpenedFiles = getLastOpenedFiles();

	URL url = getURLChooser().selectSaveFile(
	    dir, baseName, lastOpenedFiles);
	if (url != null)
	{
	    // The extension is added before the existence check so the overwrite prompt refers to the
	    // name that will really be written.
	    url = checkSaveFileExtension(url, extension);

	    if (URLUtil.exists(url))
	    {
		int n = JOptionPane.showConfirmDialog(app.getDialogParent(),
		    Msg.msg("overwriteFile", URLUtil.toLabel(url)),
		    Msg.msg("confirm"), 
		    JOptionPane.OK_CANCEL_OPTION);

		// The dialog returns OK_OPTION on confirmation, which has the same value as YES_OPTION;
		// any other answer, including closing the dialog, cancels the save.
		if (n != JOptionPane.YES_OPTION)
		    url = null;
	    }
	}

	return url;
    }

    private URL checkSaveFileExtension(URL url, String extension)
    {
	// Nothing is changed when no extension is requested or the "ensureSaveFileHasExtension"
	// preference, true by default, is off.
	if (extension != null && 
	    app.getPreferences().getBoolean("ensureSaveFileHasExtension", true))
	{
	    String path = url.getPath();
	    if (path.length() == 0)
		return url;

	    String ext = URIComponent.getRawExtension(path);
	    if (ext == null || ext.length() <= 0)
	    {
		// The extension is quoted as a path component before URLUtil.setRawExtension puts it on
		// the URL, so characters such as spaces are escaped.
		path = URIComponent.quotePath(extension);
		url = URLUtil.setRawExtension(url, path);
	    }
	}

	return url;
    }

    public File selectOpenFile()
    {
	return selectOpenFile(null);
    }

    public File selectOpenFile(URL[] lastOpenedFiles)
    {
	File location = null;

	// Only the first file URL in the given list is used, because a file chooser can only start
	// from a local file.
	if (lastOpenedFiles != null)
	{
	    for (URL url : lastOpenedFiles)
	    {
		if (URLUtil.isFileURL(url))
		{
		    location = URLUtil.urlToFile(url);
		    break;
		}
	    }
	}
	else
	{
	    OpenedDocument doc = app.getActiveOpenedDocument();
	    location = doc != null && !doc.isSaveAsNeeded() ?
		URLUtil.urlToFile(doc.getLocation()) : null;

	    if (location == null)
		location = getLastOpenedLocalFile();
	}

	if (location == null)
	    location = untitledFile(null);

	ChooseFileOptions options = chooseFileOptions(null);
	options.size = fileChooserSize;

	// No location and selectActiveFilter false: the filter list is offered but none is
	// preselected.
	addFileFilters(options, null, lastOpenedFiles, false);
	File file = ChooseFile.chooseFile(app.getDialogParent(), location, 
	    false, false, options);

	// Persists any size change the chooser made to the shared Dimension.
	storeFileChooserSize();

	return file;
    }

    private File getLastOpenedLocalFile()
    {
	File file = null;
        URLHistory h = (URLHistory) app.getProperty("lastOpenedFiles");
	if (h != null)
	    file = h.lastAddedFile();
	return file;
    }

    /**
     * Filters come from the location (active only when selectActiveFilter is true), then one per
     * distinct extension in the history, then "xml" if still absent; history a.xsl, b.xml, c.xsl
     * yields [xsl, xml].
     */
    private void addFileFilters(ChooseFileOptions options,
	File location, URL[] lastOpenedFiles, boolean selectActiveFilter)
    {
	ArrayList<FilterByExtension> filters = 
	    new ArrayList<FilterByExtension>();
	FilterByExtension activeFilter = null;

	if (location != null)
	{
	    FilterByExtension f = FilterByExtension.create(location);
	    if (f != null)
	    {
		filters.add(f);
		activeFilter = f;
	    }
	}
	
	if (lastOpenedFiles == null)
	    lastOpenedFiles = getLastOpenedFiles();

	for (int i = 0; i < lastOpenedFiles.length; ++i)
	{
	    FilterByExtension f = FilterByExtension.create(lastOpenedFiles[i]);

	    if (f != null && !filters.contains(f))
		filters.add(f);
	}

	// Always include "xml" filter.
	FilterByExtension xmlFilter = new FilterByExtension("xml");
	if (!filters.contains(xmlFilter))
	    filters.add(xmlFilter);

	if (!selectActiveFilter)
	    activeFilter = null;
	
	options.filterList = filters;
	options.activeFilter = activeFilter;
    }

    private ChooseFileOptions chooseFileOptions(ChooseFileOptions options)
    {
	if (options == null)
	    options = new ChooseFileOptions();

	// A caller asking for the native dialog is never overridden; the preference can only switch it
	// on.
	if (!options.useNativeDialog)
	    options.useNativeDialog = getUseNativeFileChooser(app.getPreferences());

	return options;
    }

    public static boolean getUseNativeFileChooser(Preferences preferences)
    {
	// The native chooser defaults to on for macOS and off for Windows; on other platforms it is
	// always off and a stored preference is discarded.
	switch (SystemUtil.PLATFORM)
	{
	    case MAC_OS:
		// "useNativeFileChooser" by default.
		return preferences.getBoolean("useNativeFileChooser", true);
	    case WINDOWS:
		return preferences.getBoolean("useNativeFileChooser", false);
	    default:
		preferences.remove("useNativeFileChooser");
		return false;
	}
    }

    private void storeFileChooserSize()
    {
	// Only a positive size is saved, so the (-1, -1) placeholder never reaches the preferences.
	if (fileChooserSize.width > 0 && fileChooserSize.height > 0)
	{
	    app.getPreferences().putInts("fileChooserSize", new int[] {
		fileChooserSize.width, fileChooserSize.height });
	}
	else
	    app.getPreferences().remove("fileChooserSize");
    }

    public File selectSaveFile(File validFile, String extension)
    {
	File proposedFile = null;

	// Without a valid file, the untitled name is proposed in the directory of the active document,
	// the last local file or the home directory, in that order.
	if (validFile != null)
	    proposedFile = validFile;
	else
	{
	    OpenedDocument doc = app.getActiveOpenedDocument();
	    File location = doc != null && !doc.isSaveAsNeeded() ?
		URLUtil.urlToFile(doc.getLocation()) : null;
	    
	    if (location == null)
	    {
		location = getLastOpenedLocalFile();
		if (location == null)
		    location = untitledFile(null);
	    }
	    
	    proposedFile = new File(location.getParent(), 
		untitledBaseName(extension));
	}

	ChooseFileOptions options = chooseFileOptions(null);
	options.size = fileChooserSize;
	options.allowOverwrite = true;
	// Passing validFile makes the filter for its own extension the preselected one.
	addFileFilters(options, validFile, null, true);
	File file = ChooseFile.chooseFile(app.getDialogParent(), proposedFile,
	    false, true, options);

	storeFileChooserSize();
	
	// Results from the native dialog are returned as they are, without adding an extension or
	// asking about overwriting.
	if (file != null && !options.useNativeDialog)
	{
	    file = checkSaveFileExtension(file, extension);

	    if (file.exists())
	    {
		int n = JOptionPane.showConfirmDialog(app.getDialogParent(),
		    Msg.msg("overwriteFile", file),
		    Msg.msg("confirm"), 
		    JOptionPane.OK_CANCEL_OPTION);

		if (n != JOptionPane.YES_OPTION)
		    file = null;
	    }
	}

	return file;
    }

    private File checkSaveFileExtension(File file, String extension)
    {
	// A path that already has an extension, such as "report.old", is returned unchanged even if it
	// differs from the requested one.
	if (extension != null && 
	    app.getPreferences().getBoolean("ensureSaveFileHasExtension", true))
	{
	    String path = file.getPath();
	    String ext = FileUtil.getExtension(path);
	    if (ext == null || ext.length() <= 0)
		file = new File(FileUtil.setExtension(path, extension));
	}

	return file;
    }

    // ChooseFile's support.
    ////////////////////////////////////////////////////////////////////////////

    public URL chooseOpenFileURL(Component parent,
	URL proposedURL, ChooseFileOptions options)
    {
	// With the URL chooser preferred, the options, including size and filters, are not used.
	if (app.getPreferences().getBoolean("useURLChooser", false))
	    return getURLChooser().selectOpenFile(proposedURL);

	// Options may arrive null; restoreFileChooserSize creates them and fills in the shared size.
	options = restoreFileChooserSize(options);

	URL url = ChooseURL.chooseURL(parent, proposedURL, false, false, options);
	// Writes the size back only if the shared Dimension was the one shown.
	saveFileChooserSize(options);

	return url;
    }

    public URL chooseSaveFileURL(Component parent,
	URL proposedURL, ChooseFileOptions options)
    {
	if (app.getPreferences().getBoolean("useURLChooser", false))
	    return getURLChooser().selectSaveFile(proposedURL);

	options = restoreFileChooserSize(options);

	URL url = ChooseURL.chooseURL(parent, proposedURL, false, true, options);
	saveFileChooserSize(options);
	
	return url;
    }

    public URL chooseOpenDirectoryURL(Component parent, 
	URL proposedURL, ChooseFileOptions options)
    {
	if (app.getPreferences().getBoolean("useURLChooser", false))
	    return getURLChooser().selectOpenDirectory(proposedURL);

	options = restoreFileChooserSize(options);

	proposedURL = ChooseURL.chooseURL(parent,
	    proposedURL, true, false, options);
	saveFileChooserSize(options);

	return proposedURL;
    }

    public URL chooseSaveDirectoryURL(Component parent, 
	URL proposedURL, ChooseFileOptions options)
    {
	if (app.getPreferences().getBoolean("useURLChooser", false))
	    return getURLChooser().selectSaveDirectory(proposedURL);

	options = restoreFileChooserSize(options);

	proposedURL = ChooseURL.chooseURL(parent,
	    proposedURL, true, true, options);
	saveFileChooserSize(options);

	return proposedURL;
    }

    public File chooseOpenFile(Component parent, 
	File proposedFile, ChooseFileOptions options)
    {
	options = restoreFileChooserSize(options);

	File file = ChooseFile.chooseFile(parent, 
	    proposedFile, false, false, options);
	saveFileChooserSize(options);

	return file;
    }

    public File chooseSaveFile(Component parent,
	File proposedFile, ChooseFileOptions options)
    {
	options = restoreFileChooserSize(options);

	File file = ChooseFile.chooseFile(parent, 
	    proposedFile, false, true, options);
	saveFileChooserSize(options);

	return file;
    }

    public File chooseOpenDirectory(Component parent, 
	File proposedDir, ChooseFileOptions options)
    {
	options = restoreFileChooserSize(options);

	File dir = ChooseFile.chooseFile(parent, 
	    proposedDir, true, false, options);
	saveFileChooserSize(options);

	return dir;
    }

    public File chooseSaveDirectory(Component parent, 
	File proposedDir, ChooseFileOptions options)
    {
	options = restoreFileChooserSize(options);

	File dir = ChooseFile.chooseFile(parent, 
	    proposedDir, true, true, options);
	saveFileChooserSize(options);

	return dir;
    }

    private ChooseFileOptions restoreFileChooserSize(ChooseFileOptions options)
    {
	// A size set by the caller is kept; only a missing size is replaced by the shared one.
	options = chooseFileOptions(options);
	if (options.size == null)
	    options.size = fileChooserSize;
	
	return options;
    }

    private void saveFileChooserSize(ChooseFileOptions options)
    {
	// Only store the size when the shared Dimension was used.
	if (options.size == fileChooserSize)
	    storeFileChooserSize();
    }
}
