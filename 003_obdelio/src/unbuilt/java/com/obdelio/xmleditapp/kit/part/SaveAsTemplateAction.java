/*
 * Saves the active document as a template in the custom configuration, and removes templates saved
 * earlier. init loads the original and custom configurations, merges their template entries into
 * one sorted list, and asks the Prompt dialog for a name, category and order. The chosen entry and
 * both configurations stay in fields until exec finishes or cleanUp clears them. exec copies the
 * document into a fresh directory beside the custom configuration file, zipping it together with
 * any resources it references. It then records an entry pointing there in both the active and
 * custom configurations and stores the custom one. Prompt's remove hook calls removeTemplate,
 * which restores the original entry or drops it, and deletes its directory.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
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
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.Location;
import com.obdelio.xmleditapp.config.TemplateInfo;
import com.obdelio.xmleditapp.kit.ConfigCustomizations;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.Upload;

import java.awt.Component;
import java.awt.Dialog;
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
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

public final class SaveAsTemplateAction extends CustomizeConfigAction
{
    /**
     * Loaded by init and cleared by cleanUp. Its template entries are shown in the dialog but
     * cannot be removed, and on removal the matching one is restored.
     */
    private Configuration originalConfig;
    /**
     * Loaded by init. This is the configuration that exec and removeTemplate change and write back
     * to disk; its URL also locates the template directories.
     */
    private Configuration customConfig;
    /**
     * The entry returned by the prompt. validate builds it with a null location, and exec adds the
     * real location when it registers it.
     */
    private TemplateInfo.Entry templateEntry;

    /**
     * Returns false, with all fields cleared, if loading fails or the prompt yields no entry; exec
     * relies on the fields this sets.
     */
    protected boolean init()
    {
        // If either load fails, the error is shown and both configurations are reset, so no
        // half-loaded state remains.
        try {
            originalConfig = loadOriginalConfiguration();
            customConfig = loadCustomConfiguration();
        } catch (IOException e) {
            Alert.showError(app.getDialogParent(), ThrowableUtil.reason(e));
            cleanUp();
            return false;
        }

        //---

        ArrayList list = new ArrayList();

        // Custom entries keep their locations, which makes them drawn enabled and removable in the
        // dialog.
        TemplateInfo info1 = (TemplateInfo)
            customConfig.get("template");

        if (info1 != null) {
            TemplateInfo.Entry[] entries = info1.getEntries();

            for (int i = 0; i < entries.length; ++i) {
                list.add(entries[i]);
            }
        }

        TemplateInfo info2 = (TemplateInfo)
            originalConfig.get("template");

        if (info2 != null) {
            TemplateInfo.Entry[] entries = info2.getEntries();

            for (int i = 0; i < entries.length; ++i) {
                // Only name, category and order are copied. The renderer draws these rows disabled
                // and canRemoveTemplate refuses them.
                TemplateInfo.Entry e = entries[i];

                // Entries of the original config are listed without a
                // location.
                list.add(new TemplateInfo.Entry(
                        e.name, null, e.category, e.order));
            }
        }

        //--

        TemplateInfo.Entry[] entries =
            new TemplateInfo.Entry[list.size()];
        list.toArray(entries);

        if (entries.length > 1) {
            // Orders by name, then by category joined with '/', with null treated as "", then puts
            // an entry without a location before one with a location. Example: two entries named
            // "Report" with category {"A"} put the original copy first and the custom one after
            // it.
            Arrays.sort(entries, new Comparator() {
                    public int compare(Object o1, Object o2)
                    {
                        TemplateInfo.Entry e1 = (TemplateInfo.Entry) o1;
                        TemplateInfo.Entry e2 = (TemplateInfo.Entry) o2;

                        int result = e1.name.compareTo(e2.name);
                        if (result == 0) {
                            if (Arrays.equals(e1.category, e2.category)) {
                                // Reaching here means equal names and equal categories; equal
                                // null-ness of the locations counts as a tie.
                                if ((e1.location == null && e2.location == null) ||
                                    (e1.location != null && e2.location != null)) {
                                    return 0;
                                } else {
                                    return e1.location == null ? -1 : 1;
                                }
                            } else {
                                String cat1 = e1.category == null ? "" :
                                    StringUtil.join('/', e1.category);
                                String cat2 = e2.category == null ? "" :
                                    StringUtil.join('/', e2.category);

                                return cat1.compareTo(cat2);
                            }
                        } else {
                            return result;
                        }
                    }
                });
        }

        // The result is treated as an entry built by Prompt.validate; a null result ends the
        // action.
        Prompt prompt = new Prompt(app.getDialogParent(), getDialogTitle());
        templateEntry = (TemplateInfo.Entry) prompt.getTemplateName(entries);

        if (templateEntry == null) {
            cleanUp();
            return false;
        }

        return true;
    }

    private void cleanUp()
    {
        templateEntry = null;
        customConfig = null;
        originalConfig = null;
    }

    protected void exec()
    {
        // Returns early when there is no active document.
        Document doc = app.checkActiveDocument();
        if (doc == null) {
            return;
        }

        URL base = customConfig.getURL(); // not null
        // Templates live in subdirectories of the directory that holds the custom configuration
        // file.
        File customConfigDir = URLUtil.urlToFile(base).getParentFile();

        // The directory name comes from saveDirName. An existing directory of that name is deleted
        // first, so saving again with the same name and category replaces its files.
        File templateDir = new File(customConfigDir, saveDirName(templateEntry));
        try {
            if (templateDir.exists()) {
                FileUtil.deleteFileOrDir(templateDir);
            }

            FileUtil.checkedMkdirs(templateDir);
        } catch (IOException e) {
            Alert.showError(app.getDialogParent(), ThrowableUtil.reason(e));
            cleanUp();
            return;
        }

        // The template file extension defaults to "xml". Otherwise it is the first non-empty
        // extension other than zip among the original configuration's template locations; for
        // example, locations "a.zip" then "b.xhtml" give "tmpl.xhtml".
        String ext = "xml";
        TemplateInfo info = (TemplateInfo)
            originalConfig.get("template");

        if (info != null) {
            TemplateInfo.Entry[] entries = info.getEntries();
            for (int i = 0; i < entries.length; ++i) {
                String ext2 = URIComponent.getExtension(entries[i].location.systemId);
                if (ext2 != null && ext2.length() > 0 &&
                    !"zip".equalsIgnoreCase(ext2)) {
                    ext = ext2;
                    break;
                }
            }
        }

        File template = new File(templateDir, "tmpl." + ext);

        app.showStatus(Msg.msg("SATA.savingTemplate", templateEntry.name));

        // May modify templateDir (e.g. if resources must be zip'ped).
        File template2 = copyDocument(doc, template);
        // A null result means copying, uploading or zipping failed and the error was already
        // reported.
        if (template2 == null) {
            app.showStatus("");
            // Cleaning up in case an error occurred and a zip was already
            // created in this dir.
            FileUtil.doDeleteFileOrDir(templateDir);
            cleanUp();
            return;
        }

        //--

        StringBuilder buf = new StringBuilder();
        // The location is relative to the custom configuration URL: the quoted directory name, a
        // slash and the quoted file name. For a directory D this is "D/tmpl.xml", or "D/D.zip"
        // when resources were zipped.
        buf.append(URIComponent.quotePath(templateDir.getName()));
        buf.append('/');
        buf.append(URIComponent.quotePath(template2.getName()));

        Location location;
        try {
            location = new Location(buf.toString(), base);
        } catch (MalformedURLException e) {
            // It should never happen.
            e.printStackTrace();
            return;
        }

        TemplateInfo.Entry entry = new TemplateInfo.Entry(
                templateEntry.name, location,
                templateEntry.category, templateEntry.order);

        // Added to the active configuration so it takes effect at once, and to the custom
        // configuration, which is the one written to disk. putEntry replaces any entry equal to
        // it.
        putEntry(checkActiveConfiguration(), entry);
        putEntry(customConfig, entry);

        // Only the custom configuration is stored. On failure the error is shown, but the entries
        // already added in memory stay.
        try {
            storeCustomConfiguration(customConfig);
            app.showStatus(Msg.msg("SATA.templateSaved", templateEntry.name));
        } catch (IOException e) {
            app.showStatus("");
            Alert.showError(app.getDialogParent(),
                Msg.msg("SATA.cannotSaveTemplate",
                    templateEntry.name, ThrowableUtil.reason(e)));
        }

        cleanUp();
    }

    /**
     * Builds "name--cat1__cat2" and then passes it through toBaseName. Example: name "Report" with
     * category {"A","B"} gives "Report--A__B" before conversion; with no category it is just
     * "Report". removeTemplate uses the same function, so both find the same directory.
     */
    private static final String saveDirName(TemplateInfo.Entry entry)
    {
        // name--category(1)__category(2)___...
        String baseName = entry.name;
        if (entry.category != null) {
            baseName += "--" + StringUtil.join("__", entry.category);
        }

        baseName = ConfigCustomizations.toBaseName(baseName);
        return baseName;
    }

    /**
     * Puts entry first, followed by the old entries not equal to it, so an equal old entry is
     * replaced rather than duplicated. Example: old [X, Y] with entry equal to Y gives [entry, X],
     * trimmed from 3 slots to 2.
     */
    private static final void putEntry(
        Configuration config, TemplateInfo.Entry entry)
    {
        TemplateInfo newValue;

        TemplateInfo oldValue = (TemplateInfo)
            config.get("template");

        if (oldValue == null) {
            newValue = new TemplateInfo(new TemplateInfo.Entry[] { entry });
        } else {
            TemplateInfo.Entry[] oldEntries = oldValue.getEntries();
            int n = oldEntries.length;

            TemplateInfo.Entry[] newEntries =
                new TemplateInfo.Entry[n + 1];

            int k = 0;
            newEntries[k++] = entry;

            for (int i = 0; i < n; ++i) {
                if (!oldEntries[i].equals(entry)) {
                    newEntries[k++] = oldEntries[i];
                }
            }

            newEntries = ArrayUtil.trimToSize(newEntries, k);
            newValue = new TemplateInfo(newEntries);
        }

        config.replace(newValue);
    }

    /**
     * Enabled only when there is an active opened document with no unsaved changes and the
     * configuration can be customized. copyDocument copies from the document's source URL, that
     * is, the saved file.
     */
    public void updateEnabled()
    {
        OpenedDocument doc = app.checkActiveOpenedDocument();

        setEnabled(doc != null && !doc.isSaveNeeded() && canCustomizeConfig());
    }

    /**
     * Re-checks the enabled state each time the document's save state changes.
     */
    public void saveStateChanged()
    {
        updateEnabled();
    }

    //---

    private File copyDocument(Document sourceDoc, File template)
    {
        // Collects the URLs of the resources the document pulls in, minus the document itself.
        // With none, the document is uploaded alone as template. Otherwise it and each resource
        // are uploaded into the template directory and the directory is zipped. Returns the file
        // to register, or null after a reported error.
        final HashSet resources = new HashSet();
        collectResources(sourceDoc, resources);

        URL sourceURL = sourceDoc.getSourceURL();
        resources.remove(sourceURL);

        if (resources.size() == 0) {
            URL templateURL = FileUtil.fileToURL(template);
            // Upload takes source and destination URLs in pairs, here the document and its
            // template file.
            URL[] args = { sourceURL, templateURL };

            if (!Upload.upload(app, args, null, false, true, true)) {
                return null;
            }
        } else {
            ArrayList list = new ArrayList();

            File templateDir = template.getParentFile();
            // With resources, the main document is named after its directory; for directory D the
            // target is "D/D.xml".
            File templateZip = new File(templateDir, templateDir.getName() + 
                '.' + FileUtil.getExtension(template));

            list.add(sourceURL);
            list.add(FileUtil.fileToURL(templateZip));

            // prefix is the document's parent URL. Each resource under it keeps the same relative
            // path under the template directory; for example, prefix "file:/docs/" and resource
            // "file:/docs/img/a.png" map to "img/a.png" inside templateDir.
            String prefix = URLUtil.getParent(sourceURL).toExternalForm();
            int prefixLength = prefix.length(); // not null

            URL templateDirURL = FileUtil.fileToURL(templateDir); // not null;

            Iterator it = resources.iterator();
            while (it.hasNext()) {
                URL url = (URL) it.next();
                URL url2 = null;

                String s = url.toExternalForm();
                if (s.startsWith(prefix)) {
                    s = s.substring(prefixLength);

                    // A resource equal to the prefix leaves an empty remainder and is treated as
                    // one that cannot be mapped.
                    if (s.length() > 0) {
                        try {
                            url2 = new URL(templateDirURL, s);
                        } catch (MalformedURLException ex) {
                            // NOP
                        }
                    }
                }

                // Any resource outside the document's directory aborts the save, before anything
                // is uploaded. The error names the resource relative to the template directory
                // when possible, else in display form.
                if (url2 == null) {
                    String s2 = URLUtil.getRawRelativePath(url, templateDirURL);
                    if (s2 == null) {
                        s2 = URLUtil.toDisplayForm(url);
                    }

                    Alert.showError(app.getDialogParent(), Msg.msg(
                            "SATA.cannotSaveAsTemplate",
                            URLUtil.toLabel(sourceURL), s2));
                    return null;
                }

                list.add(url);
                list.add(url2);
            }

            URL[] args = new URL[list.size()];
            list.toArray(args);

            if (!Upload.upload(app, args, null,
                    true, true, true)) {
                return null;
            }

            // zipDocument returns null on failure, and that null is passed on to exec.
            template = zipDocument(templateDir);
        }

        return template;
    }

    private static final void collectResources(
        Document doc, final HashSet resources)
    {
        // A one-element array, because the anonymous handler can only use final locals but must
        // still set this flag.
        final boolean[] mayHaveInclusions = new boolean[1];

        // First pass: records the source URL of every simple inclusion. The fragment is stripped
        // so "a.xml#s1" and "a.xml" count as one resource.
        InclusionTraversal.traverse(doc, new InclusionTraversal.Handler() {
                public Object processInclusion(
                    Inclusion incl, Node targetNode, Node targetAttr)
                {
                    mayHaveInclusions[0] = true;

                    if (incl instanceof SimpleInclusion) {
                        SimpleInclusion incl2 = (SimpleInclusion) incl;
                        URL url = incl2.getSourceURL(targetNode);

                        if (url != null) {
                            if (url.getRef() != null) {
                                url = URLUtil.setFragment(url, null);
                            }

                            resources.add(url);
                        }
                    }

                    return null;
                }
            });

        //--

        if (mayHaveInclusions[0]) {
            // Only after an inclusion was seen, a second pass adds the source URL of every
            // element, text, processing instruction and comment. The document's own URL lands in
            // the set too; copyDocument removes it.
            Traversal.traverse(doc.getRootElement(), new Traversal.Handler() {
                    public Object processText(Text n)
                    {
                        return processNode(n);
                    }
                    public Object processPI(ProcessingInstruction n)
                    {
                        return processNode(n);
                    }
                    public Object processComment(Comment n)
                    {
                        return processNode(n);
                    }

                    public Object enterElement(Element e)
                    {
                        return processNode(e);
                    }

                    public Object leaveElement(Element e)
                    {
                        return null;
                    }

                    //--

                    public Object processNode(Node n)
                    {
                        URL url = n.getSourceURL();
                        if (url != null) {
                            if (url.getRef() != null) {
                                url = URLUtil.setFragment(url, null);
                            }

                            resources.add(url);
                        }

                        return null;
                    }
                });
        }

        //--

        ResourceSelector[] selectors = (ResourceSelector[]) doc.getProperty(
                Constants.DOCUMENT_RESOURCES_PROPERTY);
        // A third source of resources: nodes selected by the document's resource selectors, if the
        // document carries any.
        if (selectors != null) {
            scanDocument(doc, selectors, resources);
        }
    }

    private static final void scanDocument(
        Document doc, ResourceSelector[] selectors, HashSet resources)
    {
        // For each selected attribute or element, takes its value or text as a reference. It is
        // resolved against the element's base URL, or the document URL when that is null.
        // References that the catalog resolves, or that already parse as absolute URLs, are left
        // out.
        URL doc_base = doc.getSourceURL();

        for (int i = 0; i < selectors.length; ++i) {
            XNode[] nodes = selectors[i].selectResource(doc);

            for (int j = 0; j < nodes.length; ++j) {
                XNode node = nodes[j];
                String filename = null;
                URL elem_base = null;

                if (node instanceof Attribute) {
                    Attribute a = (Attribute) node;

                    filename = a.value;
                    elem_base = a.element.getBaseURL();

                    if (elem_base == null) {
                        elem_base = doc_base;
                    }
                } else if (node instanceof Element) {
                    Element e = (Element) node;

                    filename = e.getText();

                    elem_base = e.getBaseURL();
                    if (elem_base == null) {
                        elem_base = doc_base;
                    }
                }

                //--

                if (filename != null) {
                    filename = filename.trim();
                    // A blank value or "???" counts as no reference.
                    if (filename.length() == 0 || filename.equals("???")) {
                        filename = null;
                    }
                }

                if (filename != null) {
                    URL url = null;
                    boolean toBeRemoved = false;

                    try {
                        // Given "http://foo/bar.css" the catalog may easily
                        // return "file:/.../foo/bar.css". In which case we
                        // should not attempt to copy this file into the
                        // bundle.
                        String s = XMLCatalogs.resolveURI(filename);
                        if (s != null) {
                            url = URLUtil.createURL(s);
                            // toBeRemoved marks catalog-resolved or absolute references so they
                            // are not added below.
                            toBeRemoved = true;
                        } else {
                            try {
                                url = URLUtil.createURL(filename);
                                toBeRemoved = true;
                            } catch (MalformedURLException ex) {
                                // NOP => relative URL
                            }

                            if (url == null) {
                                // Only references that failed to parse on their own get here, and
                                // they are resolved against the base. For example, "css/a.css"
                                // against "file:/docs/d.xml" gives "file:/docs/css/a.css".
                                url = URLUtil.createURL(elem_base, filename);
                            }
                        }
                    } catch (MalformedURLException e) {
                        // A reference that cannot form a URL is skipped.
                        url = null;
                    }

                    if (url != null && !toBeRemoved) {
                        if (url.getRef() != null) {
                            url = URLUtil.setFragment(url, null);
                        }

                        resources.add(url);
                    }
                }
            }
        }
    }

    private File zipDocument(File dir)
    {
        // Zips dir into a sibling "<dir>.zip", so the archive is not written inside the directory
        // being read. It then empties dir and moves the archive into it as "<dir>/<dirname>.zip".
        // On failure it shows the error, deletes the sibling archive and returns null.
        File file = new File(dir.getPath() + ".zip");
        File file2 = new File(dir, file.getName());

        try {
            Zip.zip(dir, false, null, file);
            FileUtil.emptyDir(dir);
            FileUtil.checkedRename(file, file2);
        } catch (IOException e) {
            Alert.showError(app.getDialogParent(), Msg.msg("SATA.cannotZipDir",
                    dir, file, ThrowableUtil.reason(e)));
            file.delete();
            file2 = null;
        }

        return file2;
    }

    //---

    private boolean removeTemplate(TemplateInfo.Entry entry)
    {
        // NOTE: entry may be different from templateEntry.

        TemplateInfo.Entry original = findEntry(originalConfig, entry);
        
        // If the original configuration has an equal entry, that entry, with its original
        // location, goes back into the active configuration. Otherwise the entry is just dropped
        // there. The custom configuration loses it either way.
        if (original != null) {
            putEntry(checkActiveConfiguration(), original);
        } else {
            removeEntry(checkActiveConfiguration(), entry);
        }

        removeEntry(customConfig, entry);

        URL base = customConfig.getURL(); // not null
        File customConfigDir = URLUtil.urlToFile(base).getParentFile();
        // Uses the same saveDirName as exec, so the entry's name and category must match the ones
        // used when it was saved.
        File templateDir = new File(customConfigDir, saveDirName(entry));

        app.showStatus(Msg.msg("SATA.removingTemplate", entry.name));

        // The directory is deleted before the configuration is stored. A failure skips the store
        // and returns false, but both configurations were already changed in memory.
        try {
            FileUtil.deleteFileOrDir(templateDir);

            storeCustomConfiguration(customConfig);
            app.showStatus(Msg.msg("SATA.templateRemoved", entry.name));
        } catch (IOException e) {
            app.showStatus("");

            Alert.showError(app.getDialogParent(),
                Msg.msg("SATA.cannotRemoveTemplate",
                    entry.name, ThrowableUtil.reason(e)));
            return false;
        }

        return true;
    }

    private static final TemplateInfo.Entry findEntry(
        Configuration config, TemplateInfo.Entry newEntry)
    {
        // Returns the configuration's own matching instance rather than the argument, so the
        // original location is kept.
        TemplateInfo info = (TemplateInfo)
            config.get("template");

        if (info != null) {
            TemplateInfo.Entry[] entries = info.getEntries();

            for (int i = 0; i < entries.length; ++i) {
                if (entries[i].equals(newEntry)) {
                    return entries[i];
                }
            }
        }

        return null;
    }

    private static final void removeEntry(
        Configuration config, TemplateInfo.Entry newEntry)
    {
        TemplateInfo info = (TemplateInfo)
            config.get("template");

        if (info == null) {
            return; // Nothing to remove.
        }

        // Copies every entry not equal to newEntry. k == n means nothing matched. k == 0 removes
        // the key entirely instead of storing an empty TemplateInfo.
        TemplateInfo.Entry[] oldEntries = info.getEntries();
        int n = oldEntries.length;

        TemplateInfo.Entry[] newEntries = new TemplateInfo.Entry[n];

        int k = 0;
        for (int i = 0; i < n; ++i) {
            if (!oldEntries[i].equals(newEntry)) {
                newEntries[k++] = oldEntries[i];
            }
        }

        if (k == n) {
            return; // Entry not found.
        }

        if (k == 0) {
            config.remove("template");
        } else {
            newEntries = ArrayUtil.trimToSize(newEntries, k);
            info = new TemplateInfo(newEntries);

            config.replace(info);
        }
    }


    //===========================================================
    // SaveAsTemplateDialog
    //===========================================================

    public class Prompt extends SaveAsTemplateDialog
    {
        /**
         * Editable, so the user can type a new category or pick one collected from the existing
         * templates by fillForm.
         */
        private JComboBox categoryCombo;
        /**
         * Left empty, this means order 100 in validate.
         */
        private JTextField orderField;

        public Prompt(Dialog owner, String title)
        {
            super(owner, title, Msg.msg("SATA.templateName"),
                Msg.msg("SATA.existingTemplates"));
        }

        public Prompt(Component owner, String title)
        {
            super(owner, title, Msg.msg("SATA.templateName"),
                Msg.msg("SATA.existingTemplates"));
        }

        /**
         * A two-column grid: the category label and combo, a hint spanning both columns, then the
         * order label and field with their own hint. A top inset of 1 keeps each hint close to its
         * field. Reads originalConfig, which init sets before constructing the Prompt.
         */
        protected Component createSubForm()
        {
            JPanel subForm = new JPanel(new GridBagLayout());

            subForm.setBorder(BorderFactory.createTitledBorder(
                    (Border) null));

            //---

            GridBagConstraints constraints = new GridBagConstraints();

            constraints.insets.top = 5;
            constraints.insets.left = 5;
            constraints.insets.right = 5;
            constraints.anchor = GridBagConstraints.WEST;

            String categoryText = Msg.msg("SATA.category");
            JLabel categoryLabel = new JLabel(
                    DialogUtil.buttonLabel(categoryText));
            DialogUtil.setDisplayedMnemonic(categoryLabel, categoryText);

            constraints.gridx = 0;
            constraints.gridy = 0;

            subForm.add(categoryLabel, constraints);

            categoryCombo = new JComboBox();
            categoryCombo.setEditable(true);

            constraints.gridx++;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;

            subForm.add(categoryCombo, constraints);
            categoryLabel.setLabelFor(categoryCombo);

            HintLabel categoryHint = new HintLabel(Msg.msg(
                    "SATA.categoryHint", originalConfig.getName()));

            constraints.gridx = 0;
            constraints.gridy++;
            constraints.gridwidth = 2;
            constraints.insets.top = 1;

            subForm.add(categoryHint, constraints);

            //---

            String orderText = Msg.msg("SATA.order");
            JLabel orderLabel = new JLabel(DialogUtil.buttonLabel(orderText));
            DialogUtil.setDisplayedMnemonic(orderLabel, orderText);

            constraints.gridx = 0;
            constraints.gridy++;
            // Fill and weight are reset so the order field keeps its 10-column width instead of
            // stretching like the combo.
            constraints.fill = GridBagConstraints.NONE;
            constraints.weightx = 0.0;
            constraints.gridwidth = 1;
            constraints.insets.top = 10;

            subForm.add(orderLabel, constraints);

            orderField = new JTextField(10);

            constraints.gridx++;

            subForm.add(orderField, constraints);
            orderLabel.setLabelFor(orderField);

            // 100 is the default order that validate uses and that the renderer omits.
            HintLabel orderHint = new HintLabel(Msg.msg("SATA.orderHint",
                    Integer.valueOf(100)));

            constraints.gridx = 0;
            constraints.gridy++;
            constraints.insets.bottom = 5;
            constraints.gridwidth = 2;
            constraints.insets.top = 1;

            subForm.add(orderHint, constraints);

            return subForm;
        }

        protected ListCellRenderer createTemplateRenderer()
        {
            return new DefaultListCellRenderer() {
                    // An entry with no category and order 100 shows its name alone. Otherwise the
                    // name is followed by four non-breaking spaces and the joined category and/or
                    // order in parentheses, e.g. "Report    (A/B, 5)" or "Report    (7)".
                    public Component getListCellRendererComponent(
                        JList list, Object value, int index,
                        boolean isSelected, boolean cellHasFocus)
                    {
                        String label;
                        TemplateInfo.Entry entry = null;

                        if (value instanceof TemplateInfo.Entry) {
                            entry = (TemplateInfo.Entry) value;

                            if (entry.category == null &&
                                entry.order == 100) {
                                label = entry.name;
                            } else {
                                StringBuilder buf = new StringBuilder(entry.name);
                                buf.append("\u00a0\u00a0\u00a0\u00a0(");

                                if (entry.category != null) {
                                    buf.append(StringUtil.join('/', entry.category));
                                }

                                if (entry.order != 100) {
                                    if (entry.category != null) {
                                        buf.append(", ");
                                    }

                                    buf.append(Integer.toString(entry.order));
                                }

                                buf.append(')');
                                label = buf.toString();
                            }
                        } else {
                            label = value.toString();
                        }

                        // The computed label is passed in place of the value so the default
                        // renderer displays it; the enabled state is set afterwards.
                        super.getListCellRendererComponent(
                                list, label, index, isSelected, cellHasFocus);

                        // Make a TemplateInfo.Entry with location==null
                        // non-selectable.

                        if (entry != null) {
                            setEnabled(entry.location != null);
                        } else { // Created from typed-in text.
                            setEnabled(true);
                        }

                        return this;
                    }
                };
        }

        /**
         * Builds an entry with a null location, or returns null after flagging a bad field. The
         * category is split on '/' and each piece trimmed, so "A/ /B" is rejected. An empty order
         * gives 100, and text that is not an integer, such as "5x", is rejected.
         */
        protected Object validate(String name)
        {
            String[] category = null;
            int order = 100;

            //--

            String categoryText = ((String) categoryCombo.getSelectedItem()).trim();
            if (categoryText.length() > 0) {
                category = StringUtil.split(categoryText, '/');

                for (int i = 0; i < category.length; ++i) {
                    category[i] = category[i].trim();

                    if (category[i].length() == 0) {
                        // One of the '/' separated category pieces is empty.
                        DialogUtil.badField(DialogUtil.getTextField(categoryCombo));
                        return null;
                    }
                }
            }

            //

            String s = orderField.getText().trim();
            if (s.length() > 0) {
                try {
                    order = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    DialogUtil.badField(orderField);
                    return null;
                }
            }

            TemplateInfo.Entry entry = new TemplateInfo.Entry(
                    name, null, category, order);

            return entry;
        }

        //--

        protected boolean canRemoveTemplate(Object template)
        {
            // Only entries with a location, that is, those from the custom configuration, can be
            // removed.
            TemplateInfo.Entry entry = (TemplateInfo.Entry) template;
            return entry.location != null;
        }

        protected boolean removeTemplate(Object template)
        {
            TemplateInfo.Entry entry = (TemplateInfo.Entry) template;
            boolean removed;

            // Entries from the original configuration are never removed; only custom ones reach
            // the outer removeTemplate.
            if (entry.location == null) {
                removed = false;
            } else {
                removed = SaveAsTemplateAction.this.removeTemplate(entry);
            }

            return removed;
        }

        //--

        protected void fillForm(Object[] templates)
        {
            // After the base class fills the template list, the category combo gets each distinct
            // joined category, sorted, and both fields are cleared. The HashSet drops duplicates,
            // such as two templates in "A/B".
            super.fillForm(templates);

            // Collect the categories of the existing templates.
            HashSet categories = new HashSet();

            for (int i = 0; i < templates.length; ++i) {
                TemplateInfo.Entry entry = (TemplateInfo.Entry) templates[i];

                if (entry.category != null) {
                    categories.add(StringUtil.join('/', entry.category));
                }
            }

            // StringUtil.EMPTY_LIST is passed to toArray as the typed array, so the result is a
            // String[] that the combo model can take.
            String[] categories2 = (String[])
                categories.toArray(StringUtil.EMPTY_LIST);

            if (categories2.length > 1) {
                Arrays.sort(categories2);
            }

            categoryCombo.setModel(new DefaultComboBoxModel(categories2));
            categoryCombo.setSelectedItem("");
            orderField.setText("");
        }
    }
}
