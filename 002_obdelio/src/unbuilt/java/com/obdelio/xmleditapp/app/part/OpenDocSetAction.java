/*
 * Lets the user open a document set (a file set, a URI list or an XML document that sets up its
 * own set), and keeps the most-recently-opened list. The action runs init and then exec: init
 * fills docSetURL from a chooser seeded with recent entries, and exec passes it to the static
 * open. The open method reuses a matching pane or builds a new pane and tab. It also updates the
 * recent list, which is shared through the app property "lastOpenedDocSets" and saved to
 * preferences as flat location/glob string pairs.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.Tab;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.GlobMatcher;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xmleditapp.app.ApplicationBase;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.DocumentSetFactoryInfo;
import com.obdelio.xmleditapp.config.InclusionSchemeInfo;
import com.obdelio.xmleditapp.config.PropertyInfo;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.docset.DocumentSetFactory;
import com.obdelio.xmleditapp.docset.fileset.FileSet;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppDocumentLoader;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.ChooseURLSupport;
import com.obdelio.xmleditapp.kit.LengthyAction;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import javax.swing.SwingUtilities;

public final class OpenDocSetAction extends LengthyAction {

    /**
     * Set by a shift-click or by a "*" file name in init, and read by exec. When true, a plain URL
     * is turned into a file-set entry instead of being loaded as a document.
     */
    private boolean forceFileSet;
    private URL docSetURL;

    public OpenDocSetAction() {
    }

    public void actionPerformed(ActionEvent ev) {
        // A shift-click forces the chosen URL to be treated as a file set even when it names a
        // single file.
        forceFileSet = wasShiftClick(ev);
        doIt();
    }

    /**
     * Returns false when the chooser is cancelled, so exec does not run. Glob entries in the
     * recent list are shown as their pattern URLs.
     */
    protected boolean init() {
        URL[] lastFiles = URLUtil.EMPTY_LIST;

        FileSet.Entry[] lastOpenedDocSets =
            (FileSet.Entry[])app.getProperty("lastOpenedDocSets");

        if (lastOpenedDocSets != null) {
            lastFiles = toURLs(lastOpenedDocSets);
        }

        docSetURL = ChooseURLSupport.getInstance(app).selectOpenURL(
            null, lastFiles);

        if (docSetURL == null) {
            return false;
        } else {
            String fileName = URLUtil.getBaseName(docSetURL);
            // A base name such as "*.xml" is rewritten to "any.xml" in the same parent directory,
            // path-quoted, and a file set is forced.
            if (fileName != null && fileName.startsWith("*")) {
                try {
                    docSetURL = new URL(URLUtil.getParent(docSetURL),
                                        URIComponent.quotePath("any" + fileName.substring(1)));
                    forceFileSet = true;
                } catch (MalformedURLException e) {
                    // Impossible.
                }
            }

            return true;
        }
    }

    /**
     * Converts recent entries to URLs for the chooser: an entry with a glob becomes its quoted
     * pattern resolved against the entry URL, and one without a glob becomes the URL itself.
     * Entries whose URL cannot be built are dropped, and the array is trimmed to the j filled
     * slots.
     */
    private static URL[] toURLs(FileSet.Entry[] entries) {
        int len = entries.length;
        URL[] urls = new URL[len];

        int j = 0;
        for (int i = 0; i < len; ++i) {
            FileSet.Entry entry = entries[i];
            if (entry.glob != null) {
                try {
                    urls[j++] = new URL(entry.url, URIComponent.quotePath(entry.glob.globPattern));
                } catch (MalformedURLException e) {
                    // Impossible.
                }
            } else {
                urls[j++] = entry.url;
            }
        }

        if (j != urls.length) {
            urls = ArrayUtil.trimToSize(urls, j);
        }

        return urls;
    }

    protected void exec() {
        open(app, false, docSetURL, forceFileSet);
    }

    /**
     * Returns true once a pane is shown and focused. On failure it alerts (unless cancelled),
     * drops the URL from the recent list and returns false. With reload true, an open pane for the
     * same set is closed first so a fresh one is built.
     */
    static boolean open(
        App app, boolean reload, URL docSetURL, boolean forceFileSet)
    {
        FileSet.Entry oneEntry = null;
        FileSet.Entry[] entries = null;
        DocumentSet docSet = null;

        String reason = null;

        // A ".uri_list" file is always read as a list of entries, whatever forceFileSet says.
        boolean uriList = "uri_list".equals(URLUtil.getExtension(docSetURL));

        // Without forcing, entries stays null for non-list URLs, which sends them through
        // loadDocSet below. The single entry is kept for the recent list and the pane.
        if (!forceFileSet || uriList) {
            // [docSetURL.getFile() may be unquoted.]
            oneEntry = new FileSet.Entry(docSetURL, (GlobMatcher)null);
            if (uriList) {
                try {
                    String content = URLUtil.loadString(docSetURL, "UTF-8");
                    entries = FileSet.parseEntries(content, docSetURL);
                    if (entries.length > 1) {
                        // Sorting makes the set independent of line order, so the specification
                        // string compared in findDocSetPane matches across reorderings.
                        Arrays.sort(entries);
                    }
                } catch (Exception e) {
                    reason = ThrowableUtil.reason(e);
                }
            }
        } else {
            try {
                oneEntry = FileSet.toEntry(docSetURL);
                entries = new FileSet.Entry[] { oneEntry };
            } catch (IllegalArgumentException e) {
                reason = ThrowableUtil.reason(e);
            }
        }

        DocSetPane docSetPane = null;

        if (reason == null) {
            docSetPane = findDocSetPane(app, docSetURL, entries);

            // If the tab cannot be removed, the existing pane is kept and just shown.
            if (docSetPane != null && reload) {
                ApplicationBase base = (ApplicationBase)app;
                Tab tab = base.findTab(docSetPane, null);
                if (tab != null && base.removeTab(tab)) {
                    docSetPane = null;
                }
            }

            if (docSetPane == null) {
                // Create a new document set.

                if (entries == null) {
                    try {
                        docSet = loadDocSet(app, docSetURL);
                    } catch (Exception e) {
                        // "-" marks a cancelled load; it is carried as the reason so that no error
                        // dialog is shown.
                        if ("-".equals(e.getMessage())) {
                            reason = "-";
                        } else {
                            reason = ThrowableUtil.reason(e);
                        }
                    }

                    // A null result with no error means the document configured no document-set
                    // factory, so the URL falls back to a one-entry file set.
                    if (reason == null && docSet == null) {
                        // [docSetURL.getFile() may be unquoted.]
                        try {
                            oneEntry = FileSet.toEntry(docSetURL);
                            entries = new FileSet.Entry[] { oneEntry };
                        } catch (IllegalArgumentException e) {
                            reason = ThrowableUtil.reason(e);
                        }
                    }
                }

                if (reason == null && entries != null) {
                    try {
                        docSet = new FileSet(entries);
                    } catch (Exception e) {
                        reason = ThrowableUtil.reason(e);
                    }
                }
            }
        }

        if (reason == null) {

            // The search is repeated because entries may have been set only by the fallback above,
            // which can now match an open file-set pane by its specification.
            if (docSetPane == null) {
                docSetPane = findDocSetPane(app, docSetURL, entries);
            }

            if (docSetPane != null) {
                app.ensurePartIsVisible(docSetPane);
            } else {
                docSetPane = new DocSetPane(docSet, oneEntry);
                ((ApplicationBase)app).addTab(new DocSetTab(docSetPane), null, false);
                // The recent list is updated only when a new pane is created, not when an existing
                // one is brought forward.
                setLastOpenedDocSet(app, oneEntry);
            }

            final DocSetPane _docSetPane = docSetPane;
            // Focus is deferred to a later event-queue turn, after the current event handling that
            // added or showed the tab.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    _docSetPane.focusPane();
                }
            });

            return true;
        } else {
            if (!"-".equals(reason)) {
                Alert.showError(
                    app.getDialogParent(),
                    Msg.msg("ODSA.cannotOpenDocSet", URLUtil.toLabel(docSetURL), reason));
            }

            // The URL is removed from the recent list on any failure, including a cancelled load.
            removeLastOpenedDocSet(app, docSetURL);
            return false;
        }
    }

    /**
     * Returns the first DocSetPane that matches. With entries, it matches a FileSet whose
     * specification equals FileSet.toString(entries). Without entries, it matches a document set
     * whose specification URL equals docSetURL.
     */
    private static DocSetPane findDocSetPane(
        App app, URL docSetURL, FileSet.Entry[] entries)
    {
        DocSetPane pane = null;

        // [docSetURL.getFile() may be unquoted.]
        String spec = (entries != null) ? FileSet.toString(entries) : null;
        for (AppPart part : app.getParts()) {
            if (part instanceof DocSetPane) {
                DocumentSet docSet = ((DocSetPane)part).getDocumentSet();
                if (spec != null && (docSet instanceof FileSet) &&
                    spec.equals(((FileSet)docSet).specification)) {
                    pane = (DocSetPane)part;
                    break;
                } else if (spec == null &&
                           docSetURL.equals(docSet.getSpecificationURL())) {
                    pane = (DocSetPane)part;
                    break;
                }
            }
        }

        return pane;
    }

    /**
     * Loads the URL as a document and returns null unless the detected configuration supplies a
     * document-set factory. A null document from the loader is treated as a cancellation and
     * thrown as "-".
     */
    private static DocumentSet loadDocSet(App app, URL docSetURL)
        throws Exception
    {
        AppDocumentLoader documentLoader = app.getDocumentLoader();
        Document doc = documentLoader.load(docSetURL);
        if (doc == null) {
            throw new RuntimeException("-"); // Means: cancelled.
        }

        DocumentSet docSet = null;

        Configuration config = documentLoader.getDetectedConfiguration();
        if (config != null) {
            DocumentSetFactoryInfo docSetFactoryInfo;
            docSetFactoryInfo = (DocumentSetFactoryInfo)
                config.get("documentSetFactory");
            if (docSetFactoryInfo != null) {
                DocumentSetFactory docSetFactory =
                    docSetFactoryInfo.getDocumentSetFactory();

                if (docSetFactory != null) {
                    // Properties and inclusion schemes are applied before the factory runs, so the
                    // set it builds sees them.
                    addDocProperties(config, doc);
                    docSet = docSetFactory.createDocumentSet(
                        doc, app.getDialogParent());
                }
            }
        }

        return docSet;
    }

    private static void addDocProperties(Configuration config, Document doc) {
        // The property info is taken out of the configuration with remove, not get, before its
        // system properties are set.
        PropertyInfo info = (PropertyInfo)config.remove("property");
        if (info != null) {
            info.setSystemProperties();
        }

        InclusionSchemeInfo iSchemeInfo = (InclusionSchemeInfo)
            config.get("inclusionScheme");

        if (iSchemeInfo != null) {
            XInclusionScheme[] iSchemes = iSchemeInfo.getXInclusionSchemes();
            // An empty scheme array is not stored, which leaves any default inclusion handling in
            // place.
            if (iSchemes.length > 0) {
                doc.putProperty(Constants.XINCLUSION_SCHEMES_PROPERTY, iSchemes);
            }
        }
    }

    /**
     * Moves or inserts the entry at the front, capping the list at 20. For example, a new entry
     * with 20 already stored trims the list to 19 and prepends, giving 20 again. An entry already
     * at index 3 is moved to index 0.
     */
    private static void setLastOpenedDocSet(App app, FileSet.Entry fileSetEntry) {
        FileSet.Entry[] lastOpenedDocSets =
            (FileSet.Entry[])app.getProperty("lastOpenedDocSets");

        if (lastOpenedDocSets == null) {
            lastOpenedDocSets = new FileSet.Entry[] { fileSetEntry };
        } else {
            int found = ArrayUtil.indexOf(lastOpenedDocSets, fileSetEntry);
            if (found != 0) { // Nothing to do if already first.
                if (found < 0) {
                    while (lastOpenedDocSets.length >= 20) {
                        lastOpenedDocSets = ArrayUtil.removeAt(
                            lastOpenedDocSets, lastOpenedDocSets.length-1);
                    }
                } else if (found > 0) {
                    lastOpenedDocSets =
                        ArrayUtil.removeAt(lastOpenedDocSets, found);
                }
                lastOpenedDocSets =
                    ArrayUtil.prepend(lastOpenedDocSets, fileSetEntry);
            }
        }

        app.putProperty("lastOpenedDocSets", lastOpenedDocSets);
    }

    /**
     * Matches by URL only, so it removes the first entry with that URL whatever its glob.
     */
    private static void removeLastOpenedDocSet(App app, URL docSetURL) {
        FileSet.Entry[] lastOpenedDocSets =
            (FileSet.Entry[])app.getProperty("lastOpenedDocSets");

        boolean changed = false;
        if (lastOpenedDocSets != null) {
            for (int i = 0; i < lastOpenedDocSets.length; ++i) {
                if (lastOpenedDocSets[i].url.equals(docSetURL)) {
                    lastOpenedDocSets = ArrayUtil.removeAt(lastOpenedDocSets, i);
                    changed = true;
                    break;
                }
            }
        }

        if (changed) {
            app.putProperty("lastOpenedDocSets", lastOpenedDocSets);
        }
    }

    /**
     * Nothing to recompute; the enabled state is left unchanged.
     */
    public void updateEnabled() {
    }

    /**
     * Loads the recent list from preferences; missing preferences give an empty array, not null.
     */
    public void applyPreferences() {
        FileSet.Entry[] lastOpenedDocSets =
            fromStrings(app.getPreferences().getStrings("lastOpenedDocSets", null));

        app.putProperty("lastOpenedDocSets", lastOpenedDocSets);
    }

    public void flushPreferences() {
        FileSet.Entry[] lastOpenedDocSets =
            (FileSet.Entry[])app.getProperty("lastOpenedDocSets");

        if (lastOpenedDocSets != null) {
            app.getPreferences().putStrings(
                "lastOpenedDocSets", toStrings(lastOpenedDocSets));
        }
    }

    /**
     * Reads location/glob pairs; an odd trailing string is ignored, so 5 strings give at most 2
     * entries. Pairs with a malformed URL or an uncompilable non-empty glob are skipped, and an
     * empty glob means no glob.
     */
    private static FileSet.Entry[] fromStrings(String[] entries) {
        if (entries == null) {
            entries = StringUtil.EMPTY_LIST;
        }

        FileSet.Entry[] fileSetEntries = new FileSet.Entry[entries.length/2];

        int j = 0;
        int end = 2*fileSetEntries.length;
        for (int i = 0; i < end; i += 2) {
            URL url;
            {
                String location = entries[i].trim();
                try {
                    url = new URL(location);
                } catch (MalformedURLException e) {
                    continue;
                }
            }

            GlobMatcher pathMatcher;
            {
                String globPattern = entries[i+1].trim();
                if (globPattern.length() > 0) {
                    pathMatcher = GlobMatcher.create(globPattern);
                    if (pathMatcher == null) {
                        continue;
                    }
                } else {
                    pathMatcher = null;
                }
            }

            fileSetEntries[j++] = new FileSet.Entry(url, pathMatcher);
        }

        if (j != fileSetEntries.length) {
            fileSetEntries = ArrayUtil.trimToSize(fileSetEntries, j);
        }

        return fileSetEntries;
    }

    /**
     * Writes the inverse of fromStrings: entry i fills slots 2i (location) and 2i+1 (glob pattern,
     * or "" when there is none).
     */
    private static String[] toStrings(FileSet.Entry[] entries) {
        int len = entries.length;
        String[] strings = new String[2*len];

        for (int i = 0; i < len; ++i) {
            FileSet.Entry entry = entries[i];

            strings[2*i] = entry.location;

            String globPattern = "";
            if (entry.glob != null) {
                globPattern = entry.glob.globPattern;
            }
            strings[2*i + 1] = globPattern;
        }

        return strings;
    }
}
