/*
 * Chooses files and URLs for opening and saving. A single shared instance registers itself as the
 * global chooser of ChooseFile and ChooseURL. The preference "useURLChooser" decides between a
 * lazily created URLChooserDialog and the ChooseFile or ChooseURL dialogs. The "lastOpenedFiles"
 * history property and the active document supply starting locations and file filters. A Dimension
 * read from preferences is handed to file dialogs as options.size, and its values are written back
 * to preferences after each dialog.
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

public final class ChooseURLSupport implements ChooseFile.FileChooser,
                                               ChooseURL.URLChooser
{
    /**
     * Registers this instance with ChooseFile and ChooseURL as their FileChooser and URLChooser.
     */
    private ChooseURLSupport(App app) 
    {
        this.app = app;
        ChooseFile.setFileChooser(this);
        ChooseURL.setURLChooser(this);

        // For example, a stored {800, 600} gives Dimension(800, 600), while a missing entry or {0,
        // 600} gives (-1, -1). storeFileChooserSize later treats that as "no size" and removes the
        // preference.
        int[] size = app.getPreferences().getInts("fileChooserSize", null);
        if (size != null && size[0] > 0 && size[1] > 0)
            this.fileChooserSize = new Dimension(size[0], size[1]);
        else
            this.fileChooserSize = new Dimension(-1, -1);
    }

    // Public convenience methods. --------------------------------------------

    public void addToHistory(URL location)
    {
        // The history lives as an app property; when it is absent, adding does nothing.
        URLHistory lastOpenedFiles = (URLHistory)
            app.getProperty("lastOpenedFiles");
        if (lastOpenedFiles != null)
        {
            lastOpenedFiles.add(location);
        }
    }

    public void removeFromHistoryUnlessExists(URL location)
    {
        // The entry is dropped when the URL has no File form or the file is not a regular file.
        File file = URLUtil.urlToFile(location);
        if (file == null || !file.isFile())
            removeFromHistory(location);
    }

    public void removeFromHistory(URL location)
    {
        URLHistory lastOpenedFiles = (URLHistory)
            app.getProperty("lastOpenedFiles");
        if (lastOpenedFiles != null)
        {
            lastOpenedFiles.remove(location);
        }
    }

    /**
     * For example, ".../a.xsl" gives "xsl", while a null URL or one without an extension gives
     * "xml".
     */
    public static String extensionOrXML(URL location)
    {
        String ext = null;

        if (location != null)
            ext = URLUtil.getExtension(location);

        if (ext == null || ext.length() == 0)
            ext = "xml";

        return ext;
    }

    public URL selectOpenURL()
    {
        return selectOpenURL(null, null);
    }

    public URL selectOpenURL(boolean[] readOnly)
    {
        return selectOpenURL(readOnly, null);
    }

    /**
     * readOnly is an in/out one-element array that drives an accessory checkbox. A non-null
     * lastOpenedFiles replaces the app history both as the starting point and as the dialog's
     * list.
     */
    public URL selectOpenURL(boolean[] readOnly, URL[] lastOpenedFiles)
    {
        if (!app.getURLChooserPreference("useURLChooser", false))
        {
            // With the file dialog, readOnly is neither shown nor updated.
            File location = selectOpenFile(lastOpenedFiles);
            if (location == null)
                return null;

            return FileUtil.fileToURL(location);
        }

        // The starting file is the active document's location if it has been saved, else the most
        // recently added history entry. If the caller gave a list, its first entry is used
        // instead, and an empty list falls through to the untitled file.
        URL dir0 = null;
        if (lastOpenedFiles == null)
        {
            OpenedDocument doc = app.getActiveOpenedDocument();
            if (doc != null && !doc.isSaveAsNeeded())
                dir0 = doc.getLocation();
            else
                dir0 = null;

            if (dir0 == null)
                dir0 = getLastOpenedFile();
        }
        else if (lastOpenedFiles.length > 0)
            dir0 = lastOpenedFiles[0];

        if (dir0 == null)
            dir0 = FileUtil.fileToURL(untitledFile());

        URLChooserDialog urlChooser = getURLChooser();
        JCheckBox readOnlyCheckbox = null;

        if (readOnly != null)
        {
            readOnlyCheckbox = new JCheckBox(Msg.msg("openDocReadOnly"));
            readOnlyCheckbox.setSelected(readOnly[0]);
            urlChooser.setAccessory(readOnlyCheckbox);
        }

        if (lastOpenedFiles == null)
            lastOpenedFiles = getLastOpenedFiles();

        // The dialog opens in the folder containing the starting file.
        URL url = urlChooser.selectOpenFile(
                (dir0 != null) ? URLUtil.getParent(dir0) : null, 
                lastOpenedFiles);

        // The checkbox state is copied back and the accessory removed, since the same dialog
        // instance is reused by later calls.
        if (readOnlyCheckbox != null)
        {
            readOnly[0] = readOnlyCheckbox.isSelected();
            urlChooser.setAccessory(null);
        }

        return url;
    }

    public URLChooserDialog getURLChooser()
    {
        // The dialog is created on first use and reused afterwards.
        if (urlChooser == null)
            urlChooser = new URLChooserDialog(app.getDialogParent(), true);

        return urlChooser;
    }

    private File untitledFile()
    {
        // A file named by the localized "untitled" text plus ".xml" in the user's home directory.
        return new File(SystemUtil.homeDir(), Msg.msg("untitled") + ".xml");
    }

    private URL getLastOpenedFile() 
    {
        URLHistory lastOpenedFiles = (URLHistory)
            app.getProperty("lastOpenedFiles");
        if (lastOpenedFiles != null)
            return lastOpenedFiles.lastAdded();

        return null;
    }

    private URL[] getLastOpenedFiles()
    {
        URLHistory lastOpenedFiles = (URLHistory)
            app.getProperty("lastOpenedFiles");
        if (lastOpenedFiles != null)
            return lastOpenedFiles.getAll();
        else
            return URLHistory.EMPTY;
    }

    public URL selectSaveURL(final URL location) 
    {
        return selectSaveURL(location, null, app.getURLChooserPreference("useURLChooser", false));
    }

    public URL selectSaveURL(final URL location, String extension)
    {
        return selectSaveURL(location, extension, app.getURLChooserPreference("useURLChooser", false));
    }

    public URL selectSaveURL(final URL location, String extension,
        boolean useURLChooser)
    {
        // useURLChooser is taken as an argument, so callers can force either dialog regardless of
        // the preference.
        if (!useURLChooser)
        {
            File file = selectSaveFile(
                (location == null) ? null : URLUtil.urlToFile(location), 
                extension);
            if (file == null)
                return null;

            return FileUtil.fileToURL(file);
        }

        URL dir = null;
        String baseName = null;

        // With a location, the dialog opens in its folder with its base name filled in. Without
        // one, only the folder is derived, from the active document, history or the untitled file,
        // and baseName stays null.
        if (location != null)
        {
            dir = URLUtil.getParent(location);
            baseName = URLUtil.getRawBaseName(location);
        }
        else
        {
            URL dir0;
            OpenedDocument doc = app.getActiveOpenedDocument();
            if (doc != null && !doc.isSaveAsNeeded())
                dir0 = doc.getLocation();
            else
                dir0 = null;

            if (dir0 == null)
            {
                dir0 = getLastOpenedFile();
                if (dir0 == null)
                    dir0 = FileUtil.fileToURL(untitledFile());
            }

            if (dir0 != null)
                dir = URLUtil.getParent(dir0);
        }

        URL url = getURLChooser().selectSaveFile(dir, baseName,
            getLastOpenedFiles());
        if (url != null) 
        {
            // The extension is added before the existence check, so the overwrite question names
            // the final URL.
            url = checkSaveFileExtension(url, extension);

            if (URLUtil.exists(url))
            {
                int confirmation = JOptionPane.showConfirmDialog(
                    app.getDialogParent(),
                    Msg.msg("overwriteFile", URLUtil.toLabel(url)),
                    Msg.msg("confirm"),
                    JOptionPane.OK_CANCEL_OPTION);

                // Cancelling or closing the confirmation returns null, just like cancelling the
                // chooser.
                if (confirmation != JOptionPane.OK_OPTION)
                    return null;
            }
        }

        return url;
    }

    private URL checkSaveFileExtension(URL url, String extension)
    {
        // The URL is returned unchanged when extension is null, the preference is off, the path is
        // empty, or the path already has an extension. For example, ".../notes" with "xml" becomes
        // ".../notes.xml", while ".../notes.txt" stays as it is.
        if (extension == null || 
            !app.getPreferences().getBoolean("ensureSaveFileHasExtension", true))
        {
            return url;
        }

        String path = url.getPath();
        if (path.length() == 0)
            return url;

        String ext = URIComponent.getRawExtension(path);
        if (ext != null && ext.length() > 0)
            return url;

        ext = extension;
        // The extension is quoted for use in a path before it is set on the URL.
        return URLUtil.setRawExtension(url, URIComponent.quotePath(ext));
    }

    public File selectOpenFile()
    {
        return selectOpenFile((URL[]) null);
    }

    public File selectOpenFile(URL[] lastOpenedFiles)
    {
        File dir0 = null;

        // In a caller-supplied list, non-file URLs are skipped and the first file URL is used. If
        // none exists, this falls back to the untitled file.
        if (lastOpenedFiles != null)
        {
            for (int i = 0; i < lastOpenedFiles.length; ++i)
            {
                URL location = lastOpenedFiles[i];
                if (URLUtil.isFileURL(location))
                {
                    dir0 = URLUtil.urlToFile(location);
                    break;
                }
            }
        }
        else
        {
            OpenedDocument doc = app.getActiveOpenedDocument();
            if (doc != null && !doc.isSaveAsNeeded())
                dir0 = URLUtil.urlToFile(doc.getLocation());
            else
                dir0 = null;

            if (dir0 == null)
                dir0 = getLastOpenedLocalFile();
        }

        if (dir0 == null)
            dir0 = untitledFile();

        ChooseFileOptions options = chooseFileOptions(null);
        // The shared Dimension object itself is handed over, and storeFileChooserSize afterwards
        // persists whatever values it then holds.
        options.size = fileChooserSize;

        // When opening, no filter is preselected.
        addFileFilters(options, null, lastOpenedFiles, false);

        File fileToOpen = ChooseFile.chooseFile(app.getDialogParent(), 
            dir0, false, false, options);
        storeFileChooserSize();

        return fileToOpen;
    }

    private File getLastOpenedLocalFile() 
    {
        URLHistory lastOpenedFiles = (URLHistory)
            app.getProperty("lastOpenedFiles");
        if (lastOpenedFiles != null)
            return lastOpenedFiles.lastAddedFile();

        return null;
    }

    private void addFileFilters(ChooseFileOptions options, File location,
        URL[] lastOpenedFiles, boolean selectInitialFilter)
    {
        // The list holds the location's extension first, then one filter per distinct history
        // extension, then "xml" if it is not yet present. Duplicates are detected with contains,
        // so they depend on FilterByExtension equality. For example, location a.xsl with history
        // b.xml and c.xsl gives [xsl, xml].
        ArrayList filterList = new ArrayList();
        FilterByExtension inialFilter = null;

        if (location != null)
        {
            FilterByExtension filter = FilterByExtension.create(location);
            if (filter != null) 
            {
                filterList.add(filter);
                inialFilter = filter;
            }
        }

        if (lastOpenedFiles == null)
            lastOpenedFiles = getLastOpenedFiles();

        for (int i = 0; i < lastOpenedFiles.length; ++i) 
        {
            URL url = lastOpenedFiles[i];

            FilterByExtension filter = FilterByExtension.create(url);
            if (filter != null && !filterList.contains(filter)) 
            {
                filterList.add(filter);
            }
        }

        FilterByExtension xmlFilter = new FilterByExtension("xml");
        if (!filterList.contains(xmlFilter))
        {
            filterList.add(xmlFilter);
        }

        // The location's filter stays in the list but is selected only when the caller asks for
        // it.
        if (!selectInitialFilter)
            inialFilter = null;

        options.filterList = filterList;
        options.activeFilter = inialFilter;
    }

    private ChooseFileOptions chooseFileOptions(ChooseFileOptions options)
    {
        if (options == null)
            options = new ChooseFileOptions();

        // A caller's request for the native dialog is kept; only a false value is replaced by the
        // preference.
        if (!options.useNativeDialog)
        {
            options.useNativeDialog = getUseNativeFileChooser(app.getPreferences());
        }

        return options;
    }

    public static boolean getUseNativeFileChooser(Preferences preferences)
    {
        // The preference defaults to true on macOS and false on Windows.
        switch (SystemUtil.PLATFORM)
        {
        case MAC_OS:
            return preferences.getBoolean("useNativeFileChooser", true);

        case WINDOWS:
            return preferences.getBoolean("useNativeFileChooser", false);
        }

        // On every other platform, the native dialog is never used and any stored preference is
        // removed.
        preferences.remove("useNativeFileChooser");

        return false;
    }

    private void storeFileChooserSize()
    {
        // A non-positive width or height removes the stored size, so the (-1, -1) default is never
        // persisted.
        if (fileChooserSize.width > 0 && fileChooserSize.height > 0)
        {
            app.getPreferences().putInts("fileChooserSize", new int[]
                {fileChooserSize.width, fileChooserSize.height});
        }
        else
            app.getPreferences().remove("fileChooserSize");
    }

    public File selectSaveFile(File dir0, String extension)
    {
        File dialogDir;

        // A given dir0 is used as is. Otherwise the dialog gets an "untitled" entry in the folder
        // of the reference file; for example, /home/u/docs/a.xml gives /home/u/docs/untitled.
        if (dir0 != null)
            dialogDir = dir0;
        else
        {
            File dir1;
            OpenedDocument doc = app.getActiveOpenedDocument();
            if (doc != null && !doc.isSaveAsNeeded())
                dir1 = URLUtil.urlToFile(doc.getLocation());
            else
                dir1 = null;

            if (dir1 == null)
            {
                dir1 = getLastOpenedLocalFile();
                if (dir1 == null)
                    dir1 = untitledFile();
            }

            dialogDir = new File(
                dir1.getParent(), Msg.msg("untitled"));
        }

        ChooseFileOptions options = chooseFileOptions(null);
        options.size = fileChooserSize;
        // Overwriting is allowed in the dialog, and the overwrite check is done below for the
        // non-native dialog.
        options.allowOverwrite = true;

        // dir0 is passed as the location, so its extension becomes the preselected filter.
        addFileFilters(options, dir0, null, true);

        File sessionFile = ChooseFile.chooseFile(app.getDialogParent(), 
            dialogDir, false, true, options);
        storeFileChooserSize();

        // Extension fixing and the overwrite question are skipped for the native dialog, whose
        // result is returned unchanged.
        if (sessionFile != null && !options.useNativeDialog)
        {
            sessionFile = checkSaveFileExtension(sessionFile, extension);
            if (sessionFile.exists())
            {
                int confirmation = JOptionPane.showConfirmDialog(
                    app.getDialogParent(),
                    Msg.msg("overwriteFile", sessionFile),
                    Msg.msg("confirm"),
                    JOptionPane.OK_CANCEL_OPTION);

                if (confirmation != JOptionPane.OK_OPTION)
                    return null;
            }
        }

        return sessionFile;
    }

    private File checkSaveFileExtension(File dir0, String extension)
    {
        // The same rule applies as for URLs; for example, "/tmp/out" with "xml" gives
        // "/tmp/out.xml".
        if (extension == null ||
            !app.getPreferences().getBoolean("ensureSaveFileHasExtension", true))
        {
            return dir0;
        }

        String path = dir0.getPath();
        String ext = FileUtil.getExtension(path);
        if (ext != null && ext.length() > 0)
            return dir0;

        ext = extension;
        return new File(FileUtil.setExtension(path, ext));
    }

    // ChooseURL.URLChooser. --------------------------------------------------

    public URL chooseOpenFileURL(
        Component contextComponent, URL dir0, ChooseFileOptions options)
    {
        // On the URL-chooser path the options argument is ignored. Otherwise the shared size is
        // applied to the options and saved after the dialog.
        if (app.getURLChooserPreference("useURLChooser", false))
        {
            return getURLChooser().selectOpenFile(dir0);
        }

        options = restoreFileChooserSize(options);

        URL url = ChooseURL.chooseURL(
            contextComponent, dir0, false, false, options);

        saveFileChooserSize(options);

        return url;
    }

    public URL chooseSaveFileURL(
        Component contextComponent, URL dir0, ChooseFileOptions options)
    {
        if (app.getURLChooserPreference("useURLChooser", false))
        {
            return getURLChooser().selectSaveFile(dir0);
        }

        options = restoreFileChooserSize(options);

        URL url = ChooseURL.chooseURL(
            contextComponent, dir0, false, true, options);

        saveFileChooserSize(options);

        return url;
    }

    public URL chooseOpenDirectoryURL(
        Component contextComponent, URL dir0, ChooseFileOptions options)
    {
        if (app.getURLChooserPreference("useURLChooser", false))
        {
            return getURLChooser().selectOpenDirectory(dir0);
        }

        options = restoreFileChooserSize(options);

        URL url = ChooseURL.chooseURL(
            contextComponent, dir0, true, false, options);

        saveFileChooserSize(options);

        return url;
    }

    public URL chooseSaveDirectoryURL(
        Component contextComponent, URL dir0, ChooseFileOptions options)
    {
        if (app.getURLChooserPreference("useURLChooser", false))
        {
            return getURLChooser().selectSaveDirectory(dir0);
        }

        options = restoreFileChooserSize(options);

        URL url = ChooseURL.chooseURL(
            contextComponent, dir0, true, true, options);

        saveFileChooserSize(options);

        return url;
    }

    // ChooseFile.FileChooser. ------------------------------------------------

    public File chooseOpenFile(
        Component contextComponent, File dir0, ChooseFileOptions options)
    {
        // The four FileChooser methods differ only in the two flags passed to
        // ChooseFile.chooseFile: (false, false), (false, true), (true, false) and (true, true).
        options = restoreFileChooserSize(options);

        File file = ChooseFile.chooseFile(
            contextComponent, dir0, false, false, options);

        saveFileChooserSize(options);

        return file;
    }

    public File chooseSaveFile(
        Component contextComponent, File dir0, ChooseFileOptions options)
    {
        options = restoreFileChooserSize(options);

        File file = ChooseFile.chooseFile(
            contextComponent, dir0, false, true, options);

        saveFileChooserSize(options);

        return file;
    }

    public File chooseOpenDirectory(
        Component contextComponent, File dir0, ChooseFileOptions options)
    {
        options = restoreFileChooserSize(options);

        File file = ChooseFile.chooseFile(
            contextComponent, dir0, true, false, options);

        saveFileChooserSize(options);

        return file;
    }

    public File chooseSaveDirectory(
        Component contextComponent, File dir0, ChooseFileOptions options)
    {
        options = restoreFileChooserSize(options);

        File file = ChooseFile.chooseFile(
            contextComponent, dir0, true, true, options);

        saveFileChooserSize(options);

        return file;
    }

    // -----

    private ChooseFileOptions restoreFileChooserSize(ChooseFileOptions options)
    {
        // A size supplied by the caller is kept; only a missing size is replaced by the shared
        // one.
        options = chooseFileOptions(options);
        if (options.size == null)
            options.size = fileChooserSize;

        return options;
    }

    // Only stores the size when the shared size object was used.
    private void saveFileChooserSize(ChooseFileOptions options)
    {
        // The comparison is by identity, so a caller's own Dimension never overwrites the stored
        // preference.
        if (options.size == fileChooserSize)
            storeFileChooserSize();
    }

    // Fields. ----------------------------------------------------------------

    private App app;

    /**
     * Created by getURLChooser on first use.
     */
    private URLChooserDialog urlChooser;

    /**
     * Width and height are both -1 when no usable size was stored.
     */
    private Dimension fileChooserSize;

    /**
     * Shared instance; the app argument is used only on the first getInstance call and ignored
     * afterwards.
     */
    private static ChooseURLSupport instance = null;

    public static ChooseURLSupport getInstance(App app) 
    {
        if (instance == null)
            instance = new ChooseURLSupport(app);

        return instance;
    }
}
