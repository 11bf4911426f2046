/*
 * Saves the active document as a user template of the active customizable configuration, letting
 * the user choose a name, category and order in a dialog. init merges the original configuration's
 * template entries (their location cleared so they read as fixed) with the active configuration's
 * own entries, sorts them and asks the Prompt dialog for an entry. exec then copies the document,
 * and any resources it refers to, into a per-template directory under the user preferences,
 * zipping that directory when resources exist. It then records the new entry in the active
 * configuration and stores it. The three fields carry state from init to exec and to the dialog's
 * remove callback, and cleanUp clears them.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.Zip;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.load.InclusionTraversal;
import com.obdelio.xml.load.SimpleInclusion;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.save.ResourceSelector;
import com.obdelio.xmleditapp.app.CustomizableConfig;
import com.obdelio.xmleditapp.app.StandAloneApp;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.Location;
import com.obdelio.xmleditapp.config.TemplateInfo;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.Upload;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

/**
 * The action that saves the active document as a template of the active
 * customizable configuration.
 */
public final class SaveAsTemplateAction extends CustomizeConfigAction {
    /**
     * The customizable configuration found active by init; exec writes the new entry into it and
     * stores it, and removeTemplate edits it too.
     */
    private CustomizableConfig activeConfig;
    /**
     * The configuration that activeConfig customizes; its template entries are offered as fixed
     * choices and supply the file extension, and it is never written to here.
     */
    private Configuration originalConfig;
    /**
     * Entry built by the dialog in init, holding name, category and order but no location; exec
     * derives the stored entry from it.
     */
    private TemplateInfo.Entry templateEntry;

    public SaveAsTemplateAction() {
    }

    /**
     * Returns true only when a customizable configuration is active and the user chose an entry;
     * returns false when none is active or the dialog returned nothing.
     */
    protected boolean init() {
        activeConfig = checkActiveCustomizableConfig();
        if (activeConfig == null) {
            return false;
        }

        assert activeConfig.isRealized();
        originalConfig = activeConfig.getOriginalConfig();

        // Collects the dialog's entries: copies of the original entries first, then the active
        // configuration's additions.
        ArrayList entryList = new ArrayList();

        TemplateInfo ti = (TemplateInfo)originalConfig.get("template");
        TemplateInfo.Entry[] entries0 = TemplateInfo.NO_ENTRIES;
        if (ti != null) {
            entries0 = ti.getEntries();

            // Clear location to indicate the original (and shared, hence
            // cannot be removed) template.
            for (TemplateInfo.Entry e0 : entries0) {
                // The copy keeps name, category and order but drops the location, so the renderer
                // greys it and Prompt refuses to remove it.
                entryList.add(new TemplateInfo.Entry(
                        e0.name, null, e0.category, e0.order));
            }
        }

        ti = (TemplateInfo)activeConfig.get("template");
        if (ti != null) {
            for (TemplateInfo.Entry e : ti.getEntries()) {
                // An active entry that sameTemplate matches to an original is skipped, so that
                // template is listed once, as its location-less copy.
                if (!containsSameEntry(entries0, e)) {
                    entryList.add(e);
                }
            }
        }

        TemplateInfo.Entry[] entries =
            new TemplateInfo.Entry[entryList.size()];
        entryList.toArray(entries);

        // Sorting only matters when there are two or more entries.
        if (entries.length > 1) {
            // Sorts by name, then by category path, then puts originals (null location) before
            // saved entries. For example, two entries named "Report" with equal categories, one
            // original and one saved, compare as -1, so the original is listed first.
            Arrays.sort(entries, new Comparator<TemplateInfo.Entry>() {
                public int compare(TemplateInfo.Entry e1,
                                   TemplateInfo.Entry e2) {
                    int comp = e1.name.compareTo(e2.name);
                    if (comp == 0) {
                        if (Arrays.equals(e1.category, e2.category)) {
                            if ((e1.location == null &&
                                 e2.location == null) ||
                                (e1.location != null &&
                                 e2.location != null)) {
                                return 0;
                            } else {
                                return (e1.location == null) ? -1 : 1;
                            }
                        } else {
                            // Only reached when the categories differ; a null category compares as
                            // the empty string, so it sorts before any path such as "docs/html".
                            String s1 = (e1.category == null) ?
                                "" : StringUtil.join('/', e1.category);
                            String s2 = (e2.category == null) ?
                                "" : StringUtil.join('/', e2.category);
                            return s1.compareTo(s2);
                        }
                    } else {
                        return comp;
                    }
                }
            });
        }

        Prompt dialog = new Prompt(app.getHostComponent(), getDialogTitle());
        // A null result is treated as a cancelled dialog.
        templateEntry = (TemplateInfo.Entry)dialog.getTemplateName(entries);

        if (templateEntry == null) {
            // Clears the fields so nothing from this run is left behind.
            cleanUp();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Linear search using sameTemplate; an empty array such as NO_ENTRIES always yields false.
     */
    private static boolean containsSameEntry(
        TemplateInfo.Entry[] entries, TemplateInfo.Entry e) {

        for (TemplateInfo.Entry e0 : entries) {
            if (CustomizableConfig.sameTemplate(e0, e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the state shared by init, exec and the dialog callbacks.
     */
    private void cleanUp() {
        activeConfig = null;
        originalConfig = null;
        templateEntry = null;
    }

    /**
     * Uses activeConfig, originalConfig and templateEntry as left by a successful init. It
     * recreates the template directory, picks a file extension, copies the document, then stores
     * an entry whose location is relative to the user preferences directory.
     */
    protected void exec() {
        Document activeDocument = app.checkActiveDocument();
        if (activeDocument == null) {
            cleanUp();
            return;
        }

        File userPrefsDir = ((StandAloneApp)app).getUserPreferencesFile(
            "custom", activeConfig.getName());
        // A null preferences directory leaves nowhere to save, so the action stops.
        if (userPrefsDir == null) {
            cleanUp();
            return;
        }

        File saveDir = new File(userPrefsDir, saveDirName(templateEntry));
        try {
            // A directory left by an earlier save under the same directory name is deleted first,
            // so its old files do not end up in the new copy or zip.
            if (saveDir.exists()) {
                FileUtil.deleteFileOrDir(saveDir);
            }
            FileUtil.checkedMkdirs(saveDir);
        } catch (IOException ex) {
            Alert.showError(app.getHostComponent(), ThrowableUtil.reason(ex));
            cleanUp();
            return;
        }

        // Default extension, used when no original entry offers a better one.
        String fileExt = "xml";
        TemplateInfo ti = (TemplateInfo)originalConfig.get("template");
        if (ti != null) {
            // Try to preserve file extension.
            TemplateInfo.Entry[] entries = ti.getEntries();
            // The first original entry whose location has a non-empty extension other than zip
            // wins. For example, system ids "a.zip" then "b.xhtml" give "xhtml", so the file
            // becomes tmpl.xhtml.
            for (TemplateInfo.Entry e : entries) {
                String ext = URIComponent.getExtension(e.location.systemId);
                if (ext != null &&
                    ext.length() > 0 &&
                    !"zip".equalsIgnoreCase(ext)) {
                    fileExt = ext;
                    break;
                }
            }
        }
        File templateFile = new File(saveDir, "tmpl." + fileExt);

        // The status message is shown while copying and cleared afterwards, whether or not the
        // copy succeeded.
        app.showStatus(Msg.msg("SATA.savingTemplate", templateEntry.name),
                       false);
        // copyDocument returns the file actually written: this same file, a zip inside saveDir, or
        // null when copying failed.
        templateFile = copyDocument(activeDocument, templateFile);
        app.showStatus("", true);

        if (templateFile == null) {
            // On failure the partly written directory is removed.
            FileUtil.doDeleteFileOrDir(saveDir);
            cleanUp();
            return;
        }

        // Builds the relative path "directory/file" with each segment quoted, resolved later
        // against the preferences directory URL. For example, "Report" and "Report.zip" give
        // "Report/Report.zip".
        StringBuilder rootBuf = new StringBuilder();
        rootBuf.append(URIComponent.quotePath(saveDir.getName()));
        rootBuf.append('/');
        rootBuf.append(URIComponent.quotePath(templateFile.getName()));

        Location loc = null;
        try {
            loc = new Location(rootBuf.toString(),
                               FileUtil.fileToURL(userPrefsDir));
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            return;
        }

        // The stored entry keeps the dialog's name, category and order and gains a location, which
        // makes it removable in later dialogs.
        TemplateInfo.Entry entry =
            new TemplateInfo.Entry(templateEntry.name,
                                   loc,
                                   templateEntry.category,
                                   templateEntry.order);

        // Update activeConfig (NOT originalConfig) and store activeConfig.
        putEntry(activeConfig, entry);
        // Only activeConfig is stored; originalConfig is left untouched, so its entries stay the
        // fixed originals.
        app.storeCustomizedConfiguration(activeConfig);

        cleanUp();
    }

    /**
     * Joins the name and each category part with "-". For example, name "Report" with category
     * {"docs","html"} gives "Report-docs-html", and with no category just "Report".
     */
    static private String saveDirName(TemplateInfo.Entry e)
    {
        String name = e.name;
        if (e.category != null) {
            name += "-" + StringUtil.join("-", e.category);
        }
        return name;
    }

    /**
     * Puts the entry first and drops any existing entry equal to it, creating the TemplateInfo
     * when none exists, then replaces it in the configuration. For example, [A,B,C] plus B' equal
     * to B gives [B',A,C].
     */
    static private void putEntry(Configuration config,
                                 TemplateInfo.Entry entry) {
        TemplateInfo ti = (TemplateInfo)config.get("template");
        TemplateInfo ti0 = null;
        if (ti == null) {
            ti0 = new TemplateInfo(new TemplateInfo.Entry[] {entry});
        } else {
            TemplateInfo.Entry[] entries = ti.getEntries();
            int count = entries.length;
            TemplateInfo.Entry[] entries0 =
                new TemplateInfo.Entry[count + 1];
            int j = 0;
            // The new entry always takes index 0.
            entries0[j++] = entry;
            for (int i = 0; i < count; ++i) {
                if (!entries[i].equals(entry)) {
                    entries0[j++] = entries[i];
                }
            }
            // j is count+1 when nothing matched and smaller when entries were dropped, so the
            // array is trimmed to its used length.
            entries0 =
                ArrayUtil.trimToSize(entries0, j);
            ti0 = new TemplateInfo(entries0);
        }
        config.replace(ti0);
    }

    public void updateEnabled() {
        // Must guarantee: !activeDocument.isSaveNeeded() and enabled exactly
        // when the activeXXXConfig is not null.
        OpenedDocument activeDocument = app.checkActiveOpenedDocument();
        // Enabled only for an opened document with no unsaved changes, since copyDocument reads
        // the document from its source URL and unsaved edits would not be copied.
        setEnabled(activeDocument != null &&
                   !activeDocument.isSaveNeeded() &&
                   checkActiveCustomizableConfig() != null);
    }

    /**
     * A save changes isSaveNeeded, so enablement is recomputed.
     */
    public void saveStateChanged() {
        // activeXXXConfig might have changed.
        updateEnabled();
    }

    /**
     * When the document refers to no file but itself, it is copied straight to templateFile.
     * Otherwise every resource must lie under the document's parent URL; the document and
     * resources are copied, keeping relative paths, into the template directory, which is then
     * zipped. Returns null on failure.
     */
    private File copyDocument(Document doc, File templateFile) {
        HashSet resources = new HashSet();
        collectResources(doc, resources);
        URL docUrl = doc.getSourceURL();
        // The document's own URL can be collected, for example from nodes whose source is the
        // document, so it is removed to leave only other files.
        resources.remove(docUrl);

        if (resources.size() == 0) {
            URL templateUrl = FileUtil.fileToURL(templateFile);
            // Upload takes source and destination URLs as consecutive pairs in one array.
            if (!Upload.upload(app,
                               new URL[] {docUrl, templateUrl},
                               null,
                               false,
                               true,
                               true)) {
                return null;
            }

        } else {
            ArrayList urlList = new ArrayList();

            File templateDir = templateFile.getParentFile();
            // The document copy is named after the directory with templateFile's extension; for
            // example, directory "Report" and "tmpl.xhtml" give "Report/Report.xhtml".
            File templateZipFile = new File(
                templateDir,
                templateDir.getName() +
                '.' +
                FileUtil.getExtension(templateFile));

            urlList.add(docUrl);
            urlList.add(FileUtil.fileToURL(templateZipFile));

            // Resources are matched against the parent URL by plain string prefix.
            String docParent = URLUtil.getParent(docUrl).toExternalForm();
            int docParentLength = docParent.length();
            URL templateDirUrl = FileUtil.fileToURL(templateDir);

            // 1. Make sure that all resources are located _below_ docUrl's
            // "parent". In other words, make sure that
            //    docUrl = http://example.com/docbook-example.xml
            // does _not_ refer to
            //    http://example.com/mydir/../img1.png

            for (Iterator i = resources.iterator(); i.hasNext(); ) {
                URL url = (URL)i.next();
                URL templateUrl = null;

                String urlStr = url.toExternalForm();
                // If docParent is "file:/home/u/doc/", then "file:/home/u/doc/img/a.png" gives
                // path "img/a.png", resolved under the template directory.
                // "file:/home/u/img/a.png" does not match and leaves templateUrl null.
                if (urlStr.startsWith(docParent)) {
                    String path = urlStr.substring(docParentLength);
                    // An empty path means the resource is the parent itself, which cannot be
                    // mapped.
                    if (path.length() > 0) {
                        try {
                            templateUrl = new URL(templateDirUrl, path);
                        } catch (MalformedURLException ex) {
                        }
                    }
                }

                // Any resource that cannot be mapped aborts the whole save before anything is
                // copied, naming it relative to the template directory when possible, else in
                // display form.
                if (templateUrl == null) {
                    String s = URLUtil.getRawRelativePath(url, templateDirUrl);
                    if (s == null) {
                        s = URLUtil.toDisplayForm(url);
                    }
                    Alert.showError(app.getHostComponent(),
                        Msg.msg("SATA.cannotSaveAsTemplate",
                                URLUtil.toLabel(docUrl),
                                s));
                    return null;
                }

                // Appended as source then destination, matching the first pair.
                urlList.add(url);
                urlList.add(templateUrl);
            }

            URL[] urls = new URL[urlList.size()];
            urlList.toArray(urls);

            if (!Upload.upload(app, urls, null, true, true, true)) {
                return null;
            }

            // After copying, the directory's contents are replaced by a single zip.
            templateFile = zipDocument(templateDir);
        }

        return templateFile;
    }

    /**
     * Gathers, without fragments and without duplicates, the URLs of files the document draws on:
     * sources of simple inclusions, source URLs of all nodes when any inclusion exists, and
     * references chosen by the document's resource selectors.
     */
    static private void collectResources(final Document doc,
                                         final HashSet resources) {
        // A one-element array lets the anonymous handler set the flag.
        final boolean[] hasInclusions = new boolean[] {false};

        InclusionTraversal.traverse(
            doc,
            new InclusionTraversal.Handler() {
                public Object processInclusion(Inclusion inclusion,
                                               Node firstNode,
                                               Node lastNode) {
                    hasInclusions[0] = true;

                    // Only SimpleInclusion yields a URL; other inclusion kinds just set the flag.
                    if (inclusion instanceof SimpleInclusion) {
                        URL url = ((SimpleInclusion)inclusion).getSourceURL(
                            firstNode);
                        if (url != null) {
                            // The fragment is stripped so "ch1.xml#intro" and "ch1.xml" count as
                            // one file.
                            if (url.getRef() != null) {
                                url = URLUtil.setFragment(url, null);
                            }
                            resources.add(url);
                        }
                    }

                    return null;
                }
            });

        // With inclusions expanded, nodes carry the URL of the file they came from, so walking
        // every node collects those files, possibly including the document itself.
        if (hasInclusions[0]) {
            // Document may be the result of expanding inclusions.
            Traversal.traverse(
                doc.getRootElement(),
                new Traversal.Handler() {
                    public Object processText(Text text) {
                        return processNode(text);
                    }

                    public Object processPI(ProcessingInstruction pi) {
                        return processNode(pi);
                    }

                    public Object processComment(Comment c) {
                        return processNode(c);
                    }

                    public Object enterElement(Element elem) {
                        return processNode(elem);
                    }

                    // Shared by text, processing instructions, comments and element starts.
                    public Object processNode(Node node) {
                        URL url = node.getSourceURL();
                        if (url != null) {
                            if (url.getRef() != null) {
                                url = URLUtil.setFragment(url, null);
                            }
                            resources.add(url);
                        }
                        return null;
                    }

                    // Nothing to record when leaving an element.
                    public Object leaveElement(Element elem) {
                        return null;
                    }
                });
        }

        ResourceSelector[] resourceSelectors = (ResourceSelector[])
            doc.getProperty(Constants.DOCUMENT_RESOURCES_PROPERTY);
        // The property may be absent, in which case no selector scan runs.
        if (resourceSelectors != null) {
            scanDocument(doc, resourceSelectors, resources);
        }
    }

    /**
     * For each node picked by each selector, reads the attribute value or element text and
     * resolves it through the XML catalogs, as an absolute URL, or against the node's base. Only
     * references resolved against the base are kept.
     */
    static private void scanDocument(Document doc,
                                     ResourceSelector[] selectors,
                                     HashSet resources) {
        URL docURL = doc.getSourceURL();

        for (int i = 0; i < selectors.length; ++i) {
            XNode[] nodes = selectors[i].selectResource(doc);

            for (int j = 0; j < nodes.length; ++j) {
                XNode node = nodes[j];

                String value = null;
                URL baseURL = null;
                if (node instanceof Attribute) {
                    Attribute attr = (Attribute)node;
                    value = attr.value;
                    baseURL = attr.element.getBaseURL();
                    // An element without a base URL falls back to the document URL.
                    if (baseURL == null) {
                        baseURL = docURL;
                    }
                } else if (node instanceof Element) {
                    Element elem = (Element)node;
                    value = elem.getText();
                    baseURL = elem.getBaseURL();
                    if (baseURL == null) {
                        baseURL = docURL;
                    }
                }

                // Blank values and the literal "???" count as no reference.
                if (value != null) {
                    value = value.trim();
                    if (value.length() == 0 ||
                        value.equals("???")) {
                        value = null;
                    }
                }

                if (value != null) {
                    URL url = null;
                    boolean absoluteURL = false;

                    try {
                        // A catalog mapping takes precedence; its result is marked absolute and so
                        // excluded.
                        String resolved = XMLCatalogs.resolveURI(value);
                        if (resolved != null) {
                            url = URLUtil.createURL(resolved);
                            // Guaranteed to be absolute.
                            absoluteURL = true;
                        } else {
                            try {
                                // A value that parses alone is marked absolute and excluded. One
                                // that does not is resolved against the base, e.g. "img/a.png"
                                // against ".../doc/ch1.xml" would give ".../doc/img/a.png".
                                url = URLUtil.createURL(value);
                                // Yes, it may be absolute. No check is made.
                                absoluteURL = true;
                            } catch (MalformedURLException ex) {
                            }
                            if (url == null) {
                                url = URLUtil.createURL(baseURL, value);
                            }
                        }
                    } catch (MalformedURLException ex) {
                    }

                    // Only relative references name files that must travel with the template.
                    if (url != null && !absoluteURL) {
                        if (url.getRef() != null) {
                            url = URLUtil.setFragment(url, null);
                        }
                        resources.add(url);
                    }
                }
            }
        }
    }

    /**
     * Zips the directory to a sibling "<dir>.zip", empties the directory, then moves the zip
     * inside. For example, ".../Report" gives ".../Report.zip" and then ".../Report/Report.zip".
     * Creating the zip outside keeps it out of its own contents. Returns the moved file, or null
     * after an error alert and deleting the sibling zip.
     */
    private File zipDocument(File templateDir) {
        File zipFile = new File(templateDir.getPath() + ".zip");
        File templateZipFile = new File(templateDir, zipFile.getName());

        try {
            Zip.zip(templateDir, false, null, zipFile);
            // Emptied before the rename so the zip ends up as the directory's only file.
            FileUtil.emptyDir(templateDir);
            FileUtil.checkedRename(zipFile, templateZipFile);
        } catch (IOException ex) {
            Alert.showError(
                app.getHostComponent(),
                Msg.msg("SATA.cannotZipDir",
                        templateDir,
                        zipFile,
                        ThrowableUtil.reason(ex)));
            zipFile.delete();
            templateZipFile = null;
        }

        return templateZipFile;
    }

    /**
     * Called from the dialog for a saved entry. It restores or removes the entry in activeConfig,
     * stores it, then deletes the template directory. Returns true only when storing succeeded and
     * the deletion did not fail.
     */
    private boolean removeTemplate(TemplateInfo.Entry templateEntry) {
        // Update activeConfig and store activeConfig.

        TemplateInfo.Entry origEntry = findEntry(originalConfig,
                                                 templateEntry);
        if (origEntry != null) {
            // Restore original entry with the same name.
            putEntry(activeConfig, origEntry);
        } else {
            // No original entry with the same name.
            removeEntry(activeConfig, templateEntry);
        }

        boolean ok = false;

        // The directory is deleted only after the configuration is stored, so a failed store
        // leaves the files in place.
        if (app.storeCustomizedConfiguration(activeConfig)) {
            ok = true;

            File userPrefsDir = ((StandAloneApp)app).getUserPreferencesFile(
                "custom", activeConfig.getName());
            if (userPrefsDir != null) {
                File saveDir = new File(
                    userPrefsDir, saveDirName(templateEntry));
                if (saveDir.exists()) {
                    try {
                        FileUtil.deleteFileOrDir(saveDir);
                    } catch (IOException ex) {
                        Alert.showError(app.getHostComponent(),
                                        ThrowableUtil.reason(ex));
                        ok = false;
                    }
                }
            }
        }

        return ok;
    }

    /**
     * Returns the first entry equal to templateEntry, or null when there is none or no
     * TemplateInfo.
     */
    static private TemplateInfo.Entry findEntry(
        Configuration config, TemplateInfo.Entry templateEntry) {

        TemplateInfo ti = (TemplateInfo)config.get("template");
        if (ti != null) {
            TemplateInfo.Entry[] entries = ti.getEntries();
            for (TemplateInfo.Entry e : entries) {
                if (e.equals(templateEntry)) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Drops every entry equal to templateEntry. The configuration is unchanged when none matches,
     * and the "template" item is removed altogether when no entry is left.
     */
    static private void removeEntry(Configuration config,
                                    TemplateInfo.Entry templateEntry) {
        TemplateInfo ti = (TemplateInfo)config.get("template");
        if (ti == null) {
            return;
        }

        TemplateInfo.Entry[] entries = ti.getEntries();
        int count = entries.length;
        TemplateInfo.Entry[] entries0 = new TemplateInfo.Entry[count];

        int j = 0;
        for (int i = 0; i < count; ++i) {
            if (!entries[i].equals(templateEntry)) {
                entries0[j++] = entries[i];
            }
        }

        // j equal to count means nothing matched, so the configuration is not touched.
        if (j == count) {
            return;
        } else if (j == 0) {
            config.remove("template");
        } else {
            entries0 =
                ArrayUtil.trimToSize(entries0, j);
            ti = new TemplateInfo(entries0);
            config.replace(ti);
        }
    }

    /**
     * Adds a category combo and an order field to the dialog, renders entries, turns input into an
     * entry, and routes removal to the outer action.
     */
    public class Prompt extends SaveAsTemplateDialog {
        private JComboBox categoryCombo;
        private JTextField orderField;

        public Prompt(Component hostComponent, String title) {
            super(hostComponent,
                  title,
                  Msg.msg("SATA.templateName"),
                  Msg.msg("SATA.existingTemplates"));
        }

        protected Component createSubForm() {
            final int SMALL_GAP = 5;
            final int LARGE_GAP = 10;

            // JPanel with titled border and a GridBagLayout.
            JPanel form = new JPanel(new GridBagLayout());
            // A titled border with no title.
            form.setBorder(BorderFactory.createTitledBorder((Border) null));

            GridBagConstraints constr = new GridBagConstraints();
            constr.insets.top = SMALL_GAP;
            constr.insets.left = SMALL_GAP;
            constr.insets.right = SMALL_GAP;
            constr.anchor = GridBagConstraints.WEST;

            // Category label.
            String categoryLabelText = Msg.msg("SATA.category");
            JLabel categoryLabel =
                new JLabel(DialogUtil.buttonLabel(categoryLabelText));
            DialogUtil.setDisplayedMnemonic(categoryLabel, categoryLabelText);
            constr.gridx = 0;
            constr.gridy = 0;
            form.add(categoryLabel, DialogUtil.px(constr));

            // Category combo.
            categoryCombo = new JComboBox();
            // Editable so a new category can be typed; fillForm supplies the known ones.
            categoryCombo.setEditable(true);
            constr.gridx += 1;
            constr.fill = GridBagConstraints.HORIZONTAL;
            constr.weightx = 1;
            form.add(categoryCombo, DialogUtil.px(constr));
            categoryLabel.setLabelFor(categoryCombo);

            HintLabel categoryHintLabel = new HintLabel(
                Msg.msg("SATA.categoryHint", originalConfig.getName()));
            constr.gridx = 0;
            constr.gridy += 1;
            // The hint spans both columns directly beneath the combo.
            constr.gridwidth = 2;
            constr.insets.top = 1;
            form.add(categoryHintLabel, DialogUtil.px(constr));

            // Order label.
            String orderLabelText = Msg.msg("SATA.order");
            JLabel orderLabel =
                new JLabel(DialogUtil.buttonLabel(orderLabelText));
            DialogUtil.setDisplayedMnemonic(orderLabel, orderLabelText);
            constr.gridx = 0;
            constr.gridy += 1;
            constr.fill = GridBagConstraints.NONE;
            constr.weightx = 0;
            constr.gridwidth = 1;
            constr.insets.top = LARGE_GAP;
            form.add(orderLabel, DialogUtil.px(constr));

            // Order text field.
            orderField = new JTextField(10);
            constr.gridx += 1;
            form.add(orderField, DialogUtil.px(constr));
            orderLabel.setLabelFor(orderField);

            // The hint mentions 100, the order validate uses when the field is empty.
            HintLabel orderHintLabel = new HintLabel(
                Msg.msg("SATA.orderHint",
                        100));
            constr.gridx = 0;
            constr.gridy += 1;
            constr.insets.bottom = SMALL_GAP;
            constr.gridwidth = 2;
            constr.insets.top = 1;
            form.add(orderHintLabel, DialogUtil.px(constr));

            return form;
        }

        /**
         * Shows just the name for entries with no category and order 100. Otherwise it shows the
         * name, four non-breaking spaces and the details in parentheses: {"docs","html"} with
         * order 50 gives "Report (docs/html, 50)", category alone gives "(docs/html)", and order
         * alone gives "(50)".
         */
        protected ListCellRenderer createTemplateRenderer() {
            return new ZebraRenderer() {
                public Component getListCellRendererComponent(
                    JList list,
                    Object value,
                    int index,
                    boolean isSelected,
                    boolean cellHasFocus) {

                    String s = null;

                    TemplateInfo.Entry entry = null;

                    if (value instanceof TemplateInfo.Entry) {
                        entry = (TemplateInfo.Entry)value;

                        if (entry.category == null &&
                            entry.order == 100) {
                            s = entry.name;
                        } else {
                            StringBuilder buf = new StringBuilder(entry.name);

                            buf.append('\u00a0');
                            buf.append('\u00a0');
                            buf.append('\u00a0');
                            buf.append('\u00a0');
                            buf.append('(');

                            if (entry.category != null) {
                                buf.append(StringUtil.join('/', entry.category));
                            }
                            if (entry.order != 100) {
                                if (entry.category != null) {
                                    buf.append(",");
                                    buf.append(" ");
                                }
                                buf.append(Integer.toString(entry.order));
                            }

                            buf.append(')');
                            s = buf.toString();
                        }
                    } else {
                        s = value.toString();
                    }

                    // The superclass lays out the computed string; the enabled state set after it
                    // overrides its default.
                    super.getListCellRendererComponent(list, s, index,
                                                       isSelected, cellHasFocus);
                    if (entry != null) {
                        // Original templates (no location) are not
                        // selectable.
                        setEnabled(entry.location != null);
                    } else {
                        setEnabled(true);
                    }

                    return this;
                }
            };
        }

        /**
         * Returns a location-less entry, or null after marking the bad field. The category is
         * split on '/' and each part trimmed, and any part empty after trimming is rejected. An
         * empty order field means 100; otherwise it must parse as an int, so "abc" is rejected and
         * "-5" accepted.
         */
        protected Object validate(String value) {
            String[] category = null;
            int order = 100;

            {
                String s = ((String)categoryCombo.getSelectedItem()).trim();
                if (s.length() > 0) {
                    category = StringUtil.split(s, '/');

                    for (int i = 0; i < category.length; ++i) {
                        category[i] = category[i].trim();
                        if (category[i].length() == 0) {
                            DialogUtil.badField(
                                DialogUtil.getTextField(categoryCombo));
                            return null;
                        }
                    }
                }
            }

            {
                String s = orderField.getText().trim();
                if (s.length() > 0) {
                    try {
                        order = Integer.parseInt(s);
                    } catch (NumberFormatException ex) {
                        DialogUtil.badField(orderField);
                        return null;
                    }
                }
            }

            // No location yet; exec adds one after saving.
            return new TemplateInfo.Entry(value, null, category, order);
        }

        /**
         * Only saved entries, which carry a location, are removable.
         */
        protected boolean canRemoveTemplate(Object entry) {
            return (((TemplateInfo.Entry)entry).location != null);
        }

        protected boolean removeTemplate(Object entry) {
            TemplateInfo.Entry templateEntry = (TemplateInfo.Entry)entry;
            if (templateEntry.location == null) {
                // This is an original template, which cannot be removed.
                return false;
            }
            return SaveAsTemplateAction.this.removeTemplate(templateEntry);
        }

        /**
         * Fills the combo with the distinct category paths joined by '/', sorted, then clears the
         * selection and the order field.
         */
        protected void fillForm(Object[] entries) {
            super.fillForm(entries);

            HashSet set = new HashSet();
            for (Object o : entries) {
                TemplateInfo.Entry e = (TemplateInfo.Entry)o;
                if (e.category != null) {
                    set.add(StringUtil.join('/', e.category));
                }
            }

            String[] s = (String[])set.toArray(StringUtil.EMPTY_LIST);
            if (s.length > 1) {
                Arrays.sort(s);
            }
            categoryCombo.setModel(new DefaultComboBoxModel(s));
            // Selecting "" starts the combo blank, which validate reads as no category.
            categoryCombo.setSelectedItem("");

            orderField.setText("");
        }
    }
}
