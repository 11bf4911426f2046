/*
 * Lets the user pick a folder and then shows it in a folder-browser pane. init works out a
 * starting URL and, depending on a preference, uses either a chooser that accepts any URL scheme
 * or a file-only directory chooser. It keeps the chosen folder in folderURL, which exec hands to
 * openFolder. openFolder is static so other actions can call it; it reuses a pane already showing
 * that folder or adds a new tab, then moves focus to the pane.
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

/**
 * Handles the Browse Files menu item.
 **/
public class BrowseFilesAction extends LengthyAction
{
    // From LengthyAction.

    protected boolean init()
    {
        boolean allSchemes = 
            app.getURLChooserPreference("useURLChooser", false);
        URLHistory lastOpenedFiles = (URLHistory)
            app.getProperty("lastOpenedFiles");

        URL currentURL = null;

        OpenedDocument openedDoc = app.getActiveOpenedDocument();
        if (openedDoc != null) {
            currentURL = openedDoc.getLocation();

            // Without the any-scheme chooser, a document at a non-file URL cannot be a starting
            // point, so it is dropped and the search falls back to the history.
            if (!allSchemes && currentURL != null && !URLUtil.isFileURL(currentURL)) {
                currentURL = null;
            }
        }

        if (currentURL == null && lastOpenedFiles != null) {
            if (allSchemes) {
                currentURL = lastOpenedFiles.lastAdded();
            } else {
                currentURL = lastOpenedFiles.lastAddedFileURL();
            }
        }

        // Only the any-scheme chooser gets the parent folder as its start; the file chooser gets
        // currentURL itself.
        if (allSchemes) {
            if (currentURL != null) {
                currentURL = URLUtil.getParent(currentURL);
            }

            URL[] lastOpenedFolders = null;

            if (lastOpenedFiles != null) {
                // Builds the parent folders of the history entries, in history order and without
                // duplicates. For example, the files /a/x.xml, /a/y.xml and /b/z.xml give [/a/,
                // /b/]: the count is 2 against a capacity of 3, so the array is trimmed.
                URL[] urls = lastOpenedFiles.getAll();

                int capacity = urls.length;
                if (capacity > 0) {
                    lastOpenedFolders = new URL[capacity];
                    int count = 0;

                    for (URL url : urls) {
                        URL folder = URLUtil.getParent(url);

                        if (folder != null) {
                            for (int i = 0; i < count; ++i) {
                                if (folder.equals(lastOpenedFolders[i])) {
                                    folder = null;
                                    break;
                                }
                            }

                            if (folder != null) {
                                lastOpenedFolders[count++] = folder; 
                            }
                        }
                    }

                    if (count != capacity) {
                        lastOpenedFolders = 
                            ArrayUtil.trimToSize(lastOpenedFolders, count);
                    }
                }
            }

            folderURL = ChooseURLSupport.getInstance(app).getURLChooser()
               .selectOpenDirectory(currentURL, lastOpenedFolders);
        } else {
            folderURL = ChooseURL.chooseOpenDirectoryURL(
                app.getDialogParent(), currentURL, null);
        }

        // A null folderURL means the chooser was cancelled, and init then returns false.
        return (folderURL != null);
    }

    protected void exec()
    {
        openFolder((ApplicationBase) app, folderURL);
    }

    /**
     * Opens a new or existing folder in the folder browser (the file
     * manager).
     **/
    public static boolean openFolder(ApplicationBase app, URL folderURL)
    {
        BrowseFilesPane addedOrExistingPane = null;

        // A pane whose current folder equals folderURL is brought into view instead of adding a
        // second pane for the same folder.
        AppPart[] parts = app.getParts();
        for (int i = 0, length = parts.length; i < length; ++i) {
            AppPart part = parts[i];

            if (part instanceof BrowseFilesPane) {
                BrowseFilesPane pane = (BrowseFilesPane) part;

                if (pane.getCurrentFolderURL().equals(folderURL)) {
                    addedOrExistingPane = pane;
                    break;
                }
            }
        }

        if (addedOrExistingPane != null) {
            app.ensurePartIsVisible(addedOrExistingPane);
        } else {
            try {
                addedOrExistingPane = new BrowseFilesPane(folderURL);
            } catch (IOException e) {
                // If the pane cannot be built, an error naming the folder and the reason is shown,
                // and false is returned without adding a tab.
                String message = Msg.msg(
                    "BFP.cannotOpenFolder", URLUtil.toLabel(folderURL), 
                    ThrowableUtil.reason(e));
                Alert.showError(app.getDialogParent(), message);
                return false;
            }

            BrowseFilesTab tab = new BrowseFilesTab(addedOrExistingPane);
            app.addTab(tab, null, false);
        }

        final BrowseFilesPane finalPane = addedOrExistingPane;

        // Focus is requested through the event queue, so it runs after the event currently being
        // handled has finished.
        SwingUtilities.invokeLater(
            new Runnable()
            {
                public void run()
                {
                    finalPane.focusPane();
                }
            });

        return true;
    }

    public void updateEnabled()
    {
        // Always enabled.
    }

    //-----------------------------------------------------------------

    protected URL folderURL;
}
