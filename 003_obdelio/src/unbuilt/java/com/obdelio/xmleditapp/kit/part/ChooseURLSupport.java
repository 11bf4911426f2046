/*
 * Picks locations for opening and saving documents, either with a local JFileChooser or with a URL
 * chooser dialog; the useURLChooser preference (default off) is read on every call to choose
 * between them. One instance is kept in a static field, and the constructor registers it with
 * ChooseURL as the URLChooser it implements. When no location is given, a dialog starts from the
 * active document's location unless it still needs Save As. Failing that, it uses the last entry
 * of the app's "lastOpenedFiles" history, and then Untitled.xml in the user's home. The same
 * history supplies the extension filters and the URL chooser's list of recent URLs.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.guiutil.ChooseFile;
import com.obdelio.xmledit.guiutil.ChooseURL;
import com.obdelio.xmledit.guiutil.FilterByExtension;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.Preferences;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.URLHistory;
import com.obdelio.xmleditapp.urlchooser.URLChooserDialog;

import java.awt.Component;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public final class ChooseURLSupport implements ChooseURL.URLChooser {
    private App app;
    
    /**
     * Created by getURLChooser on first use and then reused for every later URL dialog.
     */
    private URLChooserDialog urlChooser;
    
    /**
     * Private so that instances come only from getInstance, which means the ChooseURL registration
     * happens once, with the first app.
     */
    private ChooseURLSupport(App app) {
        this.app = app;
        ChooseURL.setURLChooser(this);
    }
    
    /**
     * Changes to the history are skipped when the app has no "lastOpenedFiles" property.
     */
    public void addToHistory(URL url) {
        URLHistory history = (URLHistory) app.getProperty("lastOpenedFiles");
        if (history != null) {
            history.add(url);
        }
    }
    
    public void removeFromHistory(URL url) {
        URLHistory history = (URLHistory) app.getProperty("lastOpenedFiles");
        if (history != null) {
            history.remove(url);
        }
    }
    
    /**
     * Returns null on cancel. With the preference off, the chosen file is converted to a URL.
     * Otherwise the URL chooser opens in the directory of the fallback location and lists
     * getLastVisitedFiles.
     */
    public URL selectOpenURL() {
        Preferences prefs = app.getPreferences();
        boolean useURLChooser = prefs.getBoolean("useURLChooser", false);

        if (! useURLChooser) {
            File file = selectOpenFile();
            if (file == null) {
                return null;
            } else {
                return FileUtil.fileToURL(file);
            }
        }

        URL currentFileURL = null;

        OpenedDocument activeDocument = app.getActiveOpenedDocument();
        if (activeDocument != null && ! activeDocument.isSaveAsNeeded()) {
            currentFileURL = activeDocument.getLocation();
        }

        if (currentFileURL == null) {
            currentFileURL = getLastOpenedFile();
            if (currentFileURL == null) {
                currentFileURL = FileUtil.fileToURL(untitledFile());
            }
        }
        
        return getURLChooser().selectOpenFile(
            currentFileURL != null ? URLUtil.getDirectory(currentFileURL) : null,
            getLastVisitedFiles());
    }
    
    /**
     * Both one-argument forms read useURLChooser on each call, so a changed preference applies at
     * the next dialog.
     */
    public URL selectSaveURL() {
        Preferences prefs = app.getPreferences();
        boolean useURLChooser = prefs.getBoolean("useURLChooser", false);
        
        return selectSaveURL(null, useURLChooser);
    }
    
    public URL selectSaveURL(URL url) {
        Preferences prefs = app.getPreferences();
        boolean useURLChooser = prefs.getBoolean("useURLChooser", false);
        
        return selectSaveURL(url, useURLChooser);
    }
    
    /**
     * Returns null on cancel or a refused overwrite. The file path converts url to a file and
     * passes it to selectSaveFile. The URL path opens in url's directory with its raw base name
     * filled in; without url, only the fallback directory is given and the name is left empty.
     */
    public URL selectSaveURL(URL url, boolean useURLChooser) {
        if (! useURLChooser) {
            File file = FileUtil.urlToFile(url);
            file = selectSaveFile(file);
            if (file == null) {
                return null;
            } else {
                return FileUtil.fileToURL(file);
            }
        }
        
        URL currentDirectory = null;
        String currentName = null;

        if (url != null) {
            currentDirectory = URLUtil.getDirectory(url);
            currentName = URLUtil.getRawBaseName(url);
        } else {
            URL currentFileURL = null;

            OpenedDocument activeDocument = app.getActiveOpenedDocument();
            if (activeDocument != null && ! activeDocument.isSaveAsNeeded()) {
                currentFileURL = activeDocument.getLocation();
            }

            if (currentFileURL == null) {
                currentFileURL = getLastOpenedFile();
                if (currentFileURL == null) {
                    currentFileURL = FileUtil.fileToURL(untitledFile());
                }
            }

            if (currentFileURL != null) {
                currentDirectory = URLUtil.getDirectory(currentFileURL);
            }
        }

        URL newURL = getURLChooser().selectSaveFile(
            currentDirectory, currentName, getLastVisitedFiles());
        if (newURL == null) {
            return null;
        }

        // Ask for confirmation in case selected URL corresponds to
        // an existing resource.
        if (URLUtil.exists(newURL)) {
            int answer = JOptionPane.showConfirmDialog(
                app.getDialogParent(),
                Msg.msg("overwriteFile", URLUtil.toLabel(newURL)),
                Msg.msg("confirm"),
                JOptionPane.YES_NO_OPTION);
            // Any answer other than yes, including closing the dialog, cancels the save.
            if (answer != JOptionPane.YES_OPTION) {
                return null;
            }
        }

        return newURL;
    }
    
    /**
     * Offers single files only, starting in the fallback location's directory, with filters from
     * addFileFilters and none preselected; returns null on cancel.
     */
    public File selectOpenFile() {
        File parentDirectory = null;

        OpenedDocument activeDocument = app.getActiveOpenedDocument();
        File currentFile = null;

        if (activeDocument != null && ! activeDocument.isSaveAsNeeded()) {
            currentFile = FileUtil.urlToFile(activeDocument.getLocation());
        }

        if (currentFile == null) {
            currentFile = getLastOpenedLocalFile();
            if (currentFile == null) {
                currentFile = untitledFile();
            }
        }

        if (currentFile != null) {
            // getAbsoluteFile comes first because a relative File such as "Untitled.xml" (used
            // when user.home is unset) has no parent of its own; resolved against the working
            // directory, it has one.
            parentDirectory = currentFile.getAbsoluteFile().getParentFile();
        }

        JFileChooser chooser = new JFileChooser(parentDirectory);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        chooser.setDialogTitle(
            ChooseFile.getChooserTitle(false, false));

        addFileFilters(chooser, null, false);

        if (chooser.showOpenDialog(app.getDialogParent())
                == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile();
        }

        return null;
    }
    
    /**
     * With currentFile, the dialog opens in its parent directory and preselects both the file and
     * its extension filter; without it, the fallback directory is used. Choosing an existing file
     * needs confirmation, and any answer but yes returns null.
     */
    public File selectSaveFile(File currentFile) {
        File parentDirectory = null;

        if (currentFile != null) {
            parentDirectory = currentFile.getParentFile();
        } else {
            File defaultFile = null;

            OpenedDocument activeDocument = app.getActiveOpenedDocument();
            if (activeDocument != null && ! activeDocument.isSaveAsNeeded()) {
                defaultFile = FileUtil.urlToFile(activeDocument.getLocation());
            }

            if (defaultFile == null) {
                defaultFile = getLastOpenedLocalFile();
                if (defaultFile == null) {
                    defaultFile = untitledFile();
                }
            }

            if (defaultFile != null) {
                parentDirectory = 
                    defaultFile.getAbsoluteFile().getParentFile();
            }
        }
        
        JFileChooser chooser = new JFileChooser(parentDirectory);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setDialogTitle(
            ChooseFile.getChooserTitle(false, true));

        addFileFilters(chooser, currentFile, true);
                                      
        if (currentFile != null) {
            chooser.setSelectedFile(currentFile);
        }
        
        if (chooser.showSaveDialog(app.getDialogParent())
                == JFileChooser.APPROVE_OPTION) {
            File newFile = chooser.getSelectedFile();
            
            if (newFile.exists()) {
                int answer = JOptionPane.showConfirmDialog(
                    app.getDialogParent(),
                    Msg.msg("overwriteFile", newFile),
                    Msg.msg("confirm"),
                    JOptionPane.YES_NO_OPTION);
                if (answer != JOptionPane.YES_OPTION) {
                    newFile = null;
                }
            }
            
            return newFile;
        }

        return null;
    }
    
    /**
     * Builds the list in order: the current file's extension, then each new extension from the
     * history in history order, then xml if it is not there yet. The preselected filter is the
     * first one found in the first two groups, and it is used only for save dialogs. Example: no
     * current file and history [a.svg, b.html] give [svg, html, xml], with svg preselected when
     * saving and nothing preselected when opening.
     */
    private void addFileFilters(JFileChooser chooser, File currentFile, 
            boolean forSaveDialog) {
        ArrayList fileExtenstionList = new ArrayList();
        FilterByExtension currentFilter = null;
        FilterByExtension f;

        if (currentFile != null && (f = FilterByExtension.create(currentFile)) != null) {
            // Current file's extension.

            fileExtenstionList.add(f);
            currentFilter = f;
        }

        URL[] urls = getLastOpenedFiles();
        for (int i = 0; i < urls.length; ++i) {
            // Extensions of last opened files.

            f = FilterByExtension.create(urls[i]);
            // Null filters are skipped; repeats are dropped through contains, which relies on
            // FilterByExtension's equals.
            if (f != null && !fileExtenstionList.contains(f)) {
                fileExtenstionList.add(f);
                if (currentFilter == null) {
                    currentFilter = f;
                }
            }
        }
 
        f = new FilterByExtension("xml");
        // Default XML extension.
        if (! fileExtenstionList.contains(f)) {
            fileExtenstionList.add(f);
        }

        if (! forSaveDialog) {
            currentFilter = null;
        }
        
        ChooseFile.addFileFilters(chooser, fileExtenstionList, currentFilter);
    }
    
    private URLChooserDialog getURLChooser() {
        if (urlChooser == null) {
            urlChooser = new URLChooserDialog(
                app.getDialogParent(), true);
        }
        return urlChooser;
    }
    
    /**
     * Never returns null: gives Untitled.xml in user.home, or a relative Untitled.xml when that
     * property is unset.
     */
    private File untitledFile() {
        File file = null;

        String userHome = System.getProperty("user.home");

        if (userHome != null) {
            file = new File(
                new StringBuffer()
                .append(userHome)
                .append(File.separatorChar)
                .append("Untitled.xml")
                .toString());
        } else {
            file = new File("Untitled.xml");
        }
        
        return file;
    }

    /**
     * Returns null when the app has no "lastOpenedFiles" property, so callers move on to the next
     * fallback.
     */
    private URL getLastOpenedFile() {
        URLHistory history = (URLHistory) app.getProperty("lastOpenedFiles");
        if (history != null) {
            return history.lastAdded();
        } else {
            return null;
        }
    }

    private File getLastOpenedLocalFile() {
        URLHistory history = (URLHistory) app.getProperty("lastOpenedFiles");
        if (history != null) {
            return history.lastAddedFile();
        } else {
            return null;
        }
    }

    /**
     * Returns URLHistory.EMPTY instead of null, so callers can loop over the result without
     * checking.
     */
    private URL[] getLastOpenedFiles() {
        URLHistory history = (URLHistory) app.getProperty("lastOpenedFiles");
        if (history != null) {
            return history.getAll();
        } else {
            return URLHistory.EMPTY;
        }
    }

    /**
     * Appends the "lastSaveCopyURL" preference when it is set and not already listed. Example: a
     * history of 3 URLs without it gives a new 4-element array ending with that URL; if it equals
     * an entry, the history array is returned unchanged.
     */
    private URL[] getLastVisitedFiles() {
        URL[] urls = getLastOpenedFiles();
        URL url = app.getPreferences().getURL("lastSaveCopyURL", null);
        if (url == null) {
            return urls;
        }
        
        for (int i = 0; i < urls.length; ++i) {
            if (urls[i].equals(url)) {
                return urls;
            }
        }
        
        URL[] lastVisited = new URL[urls.length+1];
        System.arraycopy(urls, 0, lastVisited, 0, urls.length);
        lastVisited[urls.length] = url;
        
        return lastVisited;
    }
    
    /**
     * The four choose* methods implement ChooseURL.URLChooser. Each reads useURLChooser on the
     * call and either uses the shared URL dialog, which ignores parent, or falls back to
     * ChooseURL's default chooser.
     */
    public URL chooseOpenFileURL(Component parent, URL currentFileURL) {
        Preferences prefs = app.getPreferences();
        boolean useURLChooser = prefs.getBoolean("useURLChooser", false);

        return useURLChooser ?
            getURLChooser().selectOpenFile(currentFileURL) :
            ChooseURL.defaultChooseOpenFileURL(parent, currentFileURL);
    }
    
    public URL chooseSaveFileURL(Component parent, URL currentFileURL) {
        Preferences prefs = app.getPreferences();
        boolean useURLChooser = prefs.getBoolean("useURLChooser", false);

        return useURLChooser ?
            getURLChooser().selectSaveFile(currentFileURL) :
            ChooseURL.defaultChooseSaveFileURL(parent, currentFileURL);
    }
    
    public URL chooseOpenDirectoryURL(Component parent, URL currentDirectoryURL) {
        Preferences prefs = app.getPreferences();
        boolean useURLChooser = prefs.getBoolean("useURLChooser", false);

        return useURLChooser ?
            getURLChooser().selectOpenDirectory(currentDirectoryURL) :
            ChooseURL.defaultChooseOpenDirectoryURL(parent, currentDirectoryURL);
    }
    
    public URL chooseSaveDirectoryURL(Component parent, URL currentDirectoryURL) {
        Preferences prefs = app.getPreferences();
        boolean useURLChooser = prefs.getBoolean("useURLChooser", false);
        
        return useURLChooser ?
            getURLChooser().selectSaveDirectory(currentDirectoryURL) :
            ChooseURL.defaultChooseSaveDirectoryURL(parent, currentDirectoryURL);
    }
    
    // ---------------------------------------------------------------------
    // Class instantiation.
    // ---------------------------------------------------------------------

    private static ChooseURLSupport instance = null;
    
    /**
     * Creates the instance on first call; the app passed on later calls is ignored, so the first
     * caller's app stays in use.
     */
    public static ChooseURLSupport getInstance(App app) {
        if (instance == null) {
            instance = new ChooseURLSupport(app);
        }
        
        return instance;
    }
}
