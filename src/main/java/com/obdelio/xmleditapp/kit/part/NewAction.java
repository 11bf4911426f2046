/*
 * Creates a new document from a template, picked either in a modal tree dialog or looked up by
 * category and name, or by the extension of the target URL. Interactively, init() calls
 * promptUser, which shows a ChooserPane, records the choice in the "lastSelectedTemplates"
 * preference and stores the template URL in inURL; exec() then passes the fields to doExec. doExec
 * builds an OpenedDocument from the template, then either disposes it or adds it to the app and
 * validates it. The NewDocumentService methods skip the dialog: they resolve a template through
 * the remembered per-extension choice or findTemplate, then call doExec under a wait cursor.
 * Template entries are gathered from every configuration, sorted, and shown as a tree grouped by
 * category path.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.TemplateInfo;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppFileChooser;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.NewDocumentService;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.validatehook.Reason;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * New action - see {@link NewDocumentService}.
 */
public class NewAction extends LengthyAction
    implements NewDocumentService
{
    // Template last selected by the user in the chooser dialog box.
    protected TemplateInfo.Entry[] lastSelectedTemplate =
        new TemplateInfo.Entry[1];

    // Template URL.
    protected URL inURL;

    // Optional URL to which inURL will be copied.  If null, newly created
    // document is initially unnamed. If non-null, newly created document is
    // named copyURL.
    protected URL copyURL;

    // If true, executing the command displays a "save as" dialog box to
    // get copyURL's value.
    protected boolean selectCopyURL;

    /**
     * If true, doExec disposes the created document instead of adding it to the app, but still
     * returns the Document.
     */
    protected boolean createOnly;

    // ----------------------------------------------------------------

    protected boolean init()
    {
        // All four fields are reset so values left by an earlier run cannot reach exec(); copyURL
        // stays null, so the new document starts unnamed.
        inURL = null;
        copyURL = null;
        selectCopyURL = false;
        createOnly = false;

        // Cleared before prompting so that saveLastSelectedTemplate records only a choice made in
        // this dialog.
        lastSelectedTemplate[0] = null;
        // needCopyURL is false, so url[1] is null and only url[0] is used.
        URL url[] = promptUser(null, lastSelectedTemplate, false);
        if (url == null)
            return false; // user canceled

        saveLastSelectedTemplate();

        inURL = url[0];
        return true;
    }

    /**
     * Each saved record is the lowercased extension, a space, the quoted '/'-joined category, a
     * space and the quoted name; newDocument(String, String, URL, boolean) splits these back with
     * splitArguments. The list is most recent first and keeps at most one record per extension.
     */
    protected void saveLastSelectedTemplate()
    {
        if (lastSelectedTemplate[0] == null)
            return;

        // Remove the saved entries having the same extension as
        // lastSelectedTemplate[0].
        // Bound the array of saved lastSelectedTemplates to less than 10
        // entries.
        // Prepend lastSelectedTemplate[0] to array of saved
        // lastSelectedTemplates.
        TemplateInfo.Entry s = lastSelectedTemplate[0];
        // Cleared so that a second call records nothing.
        lastSelectedTemplate[0] = null;

        // A template without an extension gets the prefix " ", which matches what newDocument
        // looks for when copyURL has no extension.
        String ext = URLUtil.getExtension(s.location.url);
        if (ext == null)
            ext = "";
        else
            ext = ext.toLowerCase();

        StringBuilder b = new StringBuilder();
        b.append(ext);
        b.append(' ');
        // s1 is just the extension plus a space; the space keeps prefix "xml " from matching a
        // record that starts with "xmlx ".
        String s1 = b.toString();

        b.append(StringUtil.quoteArgument(StringUtil.join('/', s.category)));
        b.append(' ');
        b.append(StringUtil.quoteArgument(s.name));
        String s2 = b.toString();

        Preferences prefs = app.getPreferences();

        String[] a = prefs.getStrings("lastSelectedTemplates",
                                      StringUtil.EMPTY_LIST);
        // Iterating backwards means removeAt never shifts an index that has not been visited yet.
        for (int i = a.length-1; i >= 0; --i) {
            if (a[i].startsWith(s1))
                a = StringList.removeAt(a, i);
        }
        // Trimming to 9 before prepending caps the list at 10 records, dropping the oldest.
        while (a.length >= 10)
            a = StringList.removeAt(a, a.length-1);

        a = StringList.prepend(a, s2);

        prefs.putStrings("lastSelectedTemplates", a);
    }

    /**
     * Uses the fields set by init(), or set directly on this object before exec; always
     * interactive.
     */
    protected void exec()
    {
        doExec(inURL, copyURL, true, createOnly);
    }

    // Core method for newAction and newCmd.
    protected Object doExec(URL templateURL, URL copyURL,
                            boolean interactive, boolean createOnly)
    {
        // Returns the new Document on success and Command.EXECUTION_FAILED otherwise;
        // newFromTemplate runs only if creating() returned true.
        OpenedDocument view = app.createOpenedDocument();
        if (view.creating(templateURL) &&
            view.newFromTemplate(templateURL, copyURL, interactive)) {
            // Captured before a possible dispose, so createOnly callers still receive the
            // document.
            Document doc = view.getDocument();

            if (createOnly)
                view.dispose();
            else {
                // Add created view to our pool.
                app.addOpenedDocument(view);

                // Only a document kept open is validated, with Reason.NEW.
                if (view.canCheckValidity())
                    // Check the validity of new view.
                    view.checkValidity(Reason.NEW, null);
            }

            return doc;
        } else {
            // Either the user canceled the operation (in which case no error
            // must be displayed) or a correct error message has already been
            // displayed.
            return Command.EXECUTION_FAILED;
        }
    }

    /**
     * Left empty so this action's enabled state is never changed here.
     */
    public void updateEnabled()
    {
        // Always enabled.
    }

    // ----------------------------------------------------------------

    // Returns templateURL and optional copyURL.
    protected URL[] promptUser(URL templateURL,
                               TemplateInfo.Entry[] lastSelectedTemplate,
                               boolean needCopyURL)
    {
        // A non-null templateURL skips the chooser. The result is {templateURL, copyURL}, with
        // copyURL null unless needCopyURL; null means there are no configurations or the user
        // canceled.
        if (templateURL == null) {
            Configuration configs[] = app.getConfigurations();
            if (configs == null)
                return null; // EXECUTION_FAILED

            ChooserPane pane = createChooserPane(configs);

            // A caller passing null gets a local holder, so the selection still works but is not
            // reported back.
            if (lastSelectedTemplate == null)
                lastSelectedTemplate = new TemplateInfo.Entry[1];

            lastSelectedTemplate[0] = selectTemplate(app, getDialogTitle(), pane);
            if (lastSelectedTemplate[0] == null)
                return null; // user canceled

            templateURL = lastSelectedTemplate[0].location.url;
        }

        URL copyURL = null;

        if (needCopyURL) {
            AppFileChooser fileChooser = app.getFileChooser();
            // The save dialog is given a default extension taken from the template, or XML.
            copyURL = fileChooser.selectSaveURL(app, null,
                                                AppFileChooser.extensionOrXML(templateURL));
            if (copyURL == null)
                return null; // user canceled
        }

        return new URL[] {templateURL, copyURL};
    }

    /**
     * Overridable hook, so a subclass can supply its own chooser pane to promptUser.
     */
    protected ChooserPane createChooserPane(Configuration[] configs)
    {
        return new ChooserPane(configs);
    }

    // ----------------------------------------------------------------

    // Display a modal dialog box which allows the user to select a template.
    // If the operation is canceled (for any reason) null is returned. 
    // Otherwise returns the URL of the selected template.
    public static URL selectTemplate(App app, String dialogTitle)
    {
        // Unlike promptUser, this static variant does not touch lastSelectedTemplate or the
        // preferences.
        Configuration[] configs = app.getConfigurations();
        if (configs == null)
            return null;

        ChooserPane pane = new ChooserPane(configs);
        TemplateInfo.Entry entry = selectTemplate(app, dialogTitle, pane);

        return entry == null ? null : entry.location.url;
    }

    private static TemplateInfo.Entry selectTemplate(App app,
                                                     String dialogTitle,
                                                     ChooserPane pane)
    {
        Component host = app.getHostComponent();

        JDialog dialog = pane.createDialog(host, dialogTitle);
        // The dialog is modal, so this returns only after it closes.
        dialog.setVisible(true); // block

        Object value = pane.getValue();
        // OK, whether clicked or set by the double-click handler, leaves Integer 0. Cancel,
        // closing the window or any other value yields null. OK with a category row selected also
        // yields null, because getSelectedTemplate returns null.
        if (!(value instanceof Integer) || (((Integer) value).intValue() != 0))
            return null;

        return pane.getSelectedTemplate();
    }

    /**
     * Option pane whose message panel holds a mnemonic label above a scrollable TemplateTree.
     */
    protected static class ChooserPane extends JOptionPane 
    {
        protected JPanel panel;
        protected TemplateTree tree;

        public ChooserPane(Configuration[] configs)
        {
            // A fresh JPanel is passed as the message and read back from the inherited message
            // field below.
            super(new JPanel(DialogUtil.pxBorderLayout(1, 1)),
                  JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);

            // The icons are static and loaded once. TemplateTree and TemplateRenderer read them in
            // their constructors, so they must be loaded before the tree is built.
            if (newIcon == null) {
                newIcon = new IconResource(NewAction.class, "new.png");

                expandedIcon    = new IconResource(NewAction.class, "expanded.png");
                collapsedIcon   = new IconResource(NewAction.class, "collapsed.png");
                documentIcon    = new IconResource(NewAction.class, "small-doc.png");
            }

            setIcon(newIcon);

            panel = (JPanel) message;

            String s = Msg.msg("documentTemplates");
            JLabel label = new JLabel(DialogUtil.buttonLabel(s));
            DialogUtil.setDisplayedMnemonic(label, s);                
            panel.add(label, BorderLayout.NORTH);

            DefaultMutableTreeNode root = new DefaultMutableTreeNode();
            populateTree(configs, root);

            tree = new TemplateTree(root);

            label.setLabelFor(tree);

            JScrollPane scrollPane = new JScrollPane(tree);

            // 450 pixels scaled by AWTUtil.px, used for both width and height.
            int size = AWTUtil.px(450);

            scrollPane.setPreferredSize(new Dimension(size, size));
            panel.add(scrollPane, BorderLayout.CENTER);

            tree.addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent e)
                {
                    // A double-click on a template row acts as OK, because setting the value
                    // closes the dialog. On a category row nothing extra happens, since a single
                    // click already toggles expansion.
                    if (e.getClickCount() == 2) {
                        if (getSelectedTemplate() != null)
                            setValue(new Integer(0)); // => ok button
                    }
                }
            });
        }

        // root has been created without argument...  
        protected void populateTree(Configuration[] configs,
                                    DefaultMutableTreeNode root)
        {
            // Consecutive entries with the same category reuse cur. Otherwise addBranch finds or
            // creates the path, so equal categories that are not adjacent still share a branch.
            // Example: {"XML"} then {"XML","Schemas"} gives node XML with child Schemas, and the
            // second entry goes under Schemas.
            ArrayList<TemplateInfo.Entry> a = new ArrayList<TemplateInfo.Entry>();
            getAllTemplateEntries(configs, a);

            DefaultMutableTreeNode node;
            String[] oldCategory = null;
            DefaultMutableTreeNode cur = root;

            for (TemplateInfo.Entry e : a) {
                node = new DefaultMutableTreeNode(e);
                // Arrays.equals treats the initial null oldCategory as different, so the first
                // entry always gets a branch.
                if (!java.util.Arrays.equals(e.category, oldCategory)) {
                    cur = addBranch(e.category, 0, e.category.length, root);
                    oldCategory = e.category;
                }
                cur.add(node);
            }
        }
        
        /**
         * Recursively matches category[beg] against the String user objects of parent's children
         * and descends into the first match, otherwise appends a new node. It returns the node for
         * category[end-1]. Template leaves hold Entry objects, so they are never matched.
         */
        private DefaultMutableTreeNode addBranch(String[] category,
                                                 int beg, int end,
                                                 DefaultMutableTreeNode parent)
        {
            // Trying to reuse existing node.
            int nChildren = parent.getChildCount();
            DefaultMutableTreeNode node;
            Object obj;
            for (int i = 0; i < nChildren; i++) {
                node = (DefaultMutableTreeNode) parent.getChildAt(i);
                obj = node.getUserObject();
                if (obj != null && obj instanceof String && 
                    ((String)obj).equals(category[beg])) 
                {
                    beg++;
                    if (beg == end) {
                        return node; // reuse last existing node.
                    }
                    else
                        return addBranch(category, beg, end, node);
                }
            }

            // If here, node is not found and need to allocate a new one.
            node = new DefaultMutableTreeNode(category[beg]);
            parent.add(node);
            beg++;
            if (beg == end) {
                return node; // return the last allocated node.
            }
            else
                return addBranch(category, beg, end, node);
        }

        // ----------------

        public JPanel getPanel()
        {
            return panel;
        }

        public TemplateTree getTree()
        {
            return tree;
        }

        public TemplateInfo.Entry getSelectedTemplate()
        {
            // Null when nothing is selected or when the selection is a category node holding a
            // String.
            TreePath path = tree.getSelectionPath();
            if (path == null)
                return null;

            DefaultMutableTreeNode node = 
                (DefaultMutableTreeNode) path.getLastPathComponent();
            Object obj = node.getUserObject(); 
            if (obj == null || !(obj instanceof TemplateInfo.Entry))
                return null;

            return (TemplateInfo.Entry) obj;
        }
    }

    // ----------------------------------------------------------------

    protected static TemplateInfo.Entry[] getAllTemplateEntries(Configuration[] configs)
    {
        // Process each configuration.
        ArrayList<TemplateInfo.Entry> allEntries = new ArrayList<TemplateInfo.Entry>();
        // Array form of the list overload, returning the same sorted entries.
        getAllTemplateEntries(configs, allEntries);

        TemplateInfo.Entry[] entries = new TemplateInfo.Entry[allEntries.size()];
        allEntries.toArray(entries);
        return entries;
    }

    protected static void getAllTemplateEntries(Configuration[] configs,
                                                List<TemplateInfo.Entry> allEntries)
    {
        // Process each configuration.
        for (final Configuration cfg : configs) {
            // Configurations without a "template" value are skipped. An entry without a category
            // is replaced by a copy whose one-element category is the configuration name, leaving
            // the configuration's entry unchanged.
            String cfgName = cfg.getName();
            TemplateInfo cfgTemplates = (TemplateInfo) cfg.get("template");
            if (cfgTemplates == null)
                continue;

            TemplateInfo.Entry[] entries = cfgTemplates.getEntries();
    
            for (TemplateInfo.Entry e : entries) {
                if (e.category == null) {
                    // Use the configuration name as default category.
                    e = new TemplateInfo.Entry(e.name,
                                               e.location,
                                               new String[] {cfgName},
                                               e.order);
                }

                allEntries.add(e);
            }
        }

        // Uses Entry's natural ordering. The sort is stable, so equal entries keep configuration
        // order, and it also sorts anything already in allEntries.
        Collections.sort(allEntries); // CI: merge sort (stable)
    }

    /**
     * Shared by every ChooserPane, TemplateTree and TemplateRenderer; null until the first
     * ChooserPane is built.
     */
    protected static IconResource newIcon;
    protected static IconResource expandedIcon;
    protected static IconResource collapsedIcon;
    protected static IconResource documentIcon;

    protected static class TemplateTree extends JTree
    {
        public TemplateTree(TreeNode root)
        {
            super(root);

            // Disable editing of tree nodes.
            setEditable(false);

            // The unnamed root is hidden, so the top-level categories appear as the first rows.
            setRootVisible(false);
            setShowsRootHandles(false);

            // Adjust row height.
            int iconHeight = Math.max(expandedIcon.getIconHeight(),
                                      documentIcon.getIconHeight());
            // Rows are made tall enough for the taller of the branch and leaf icons.
            DialogUtil.adjustRowHeight(this, iconHeight);

            // Single mouse click toggles expand/collapse.
            setToggleClickCount(1);

            TreeSelectionModel m = getSelectionModel();
            m.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

            setCellRenderer(new TemplateRenderer());
            // Runs after the renderer is set, so every category starts expanded.
            expandAll();
        }

        private void expandAll()
        {
            // getRowCount is re-read each time, because expanding row i adds rows after it; nested
            // branches are therefore expanded in this one pass.
            for (int i = 0; i < getRowCount(); i++)
                expandRow(i);
        }

        /**
         * Entry nodes show the template name; category nodes fall back to the default text of
         * their String.
         */
        public String convertValueToText(Object value, boolean selected, 
                                         boolean expanded, boolean leaf, 
                                         int row, boolean hasFocus)
        {
            if (value != null && value instanceof DefaultMutableTreeNode) {
                Object obj = ((DefaultMutableTreeNode)value).getUserObject();
                if (obj != null && obj instanceof TemplateInfo.Entry)
                    return ((TemplateInfo.Entry)obj).name;
            }
            return super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
        }
    }

    /**
     * Shows branch and leaf icons, with category rows in bold.
     */
    protected static class TemplateRenderer extends DefaultTreeCellRenderer
    {
        public TemplateRenderer()
        {
            setOpenIcon(expandedIcon); 
            setClosedIcon(collapsedIcon);
            setLeafIcon(documentIcon); 
        }

        private Font boldFont;
        private Font normalFont;

        public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                      boolean selected, boolean expanded,
                                                      boolean leaf, int row, 
                                                      boolean focus)
        {
            Component comp = super.getTreeCellRendererComponent(tree, value, 
                                                                selected, 
                                                                expanded, leaf, 
                                                                row, focus);
            // Both fonts are derived once from the first rendered component's font and cached.
            if (boldFont == null) {
                normalFont = comp.getFont();
                boldFont = new Font(normalFont.getFamily(), Font.BOLD, normalFont.getSize());
            }
            comp.setFont(leaf ? normalFont : boldFont);
            return comp;
        }
    }

    // ----------------------------------------------------------------

    public boolean newDocument(String category, String name, URL copyURL,
                               boolean interactive)
    {
        // With no category but a copyURL, first tries the most recently chosen template for
        // copyURL's extension, without showing errors. Example: ".../a.XML" gives prefix "xml ",
        // and the first record starting with it wins.
        URL templateURL = null;

        if (category == null && copyURL != null) {
            // Chooses lastSelectedTemplate that has the same extension as
            // copyURL.
            Preferences prefs = app.getPreferences();
            String[] templates = prefs.getStrings("lastSelectedTemplates",
                                                  StringUtil.EMPTY_LIST);

            String ext = URLUtil.getExtension(copyURL);
            // " " matches records saved for templates without an extension.
            if (ext == null)
                ext = " ";
            else
                ext = ext.toLowerCase() + " ";

            String templateCategory = null;
            String templateName = null;

            for (String s : templates) {
                if (s.startsWith(ext)) {
                    String[] args = StringUtil.splitArguments(s);
                    if (args.length == 3) {
                        templateCategory = args[1];
                        templateName = args[2];
                    }
                    // Stops at the first matching record even if it does not split into three
                    // arguments, leaving templateCategory null.
                    break;
                }
            }

            // The remembered template may no longer exist; then findTemplate returns null and the
            // general lookup below runs.
            if (templateCategory != null)
                templateURL = findTemplate(templateCategory, templateName, 
                                           null, false);
        }

        if (templateURL == null) {
            // If category and copyURL are both null, findTemplate returns null without an error
            // and this method returns false silently.
            templateURL = findTemplate(category, name, copyURL, true);
            if (templateURL == null)
                return false;
        }

        return newDocument(templateURL, copyURL, interactive);
    }

    protected URL findTemplate(String category, String name,
                               URL copyURL, boolean notifyError)
    {
        // Lookup order with a category: if name is null, the first entry in that category.
        // Otherwise an entry whose name equals name ignoring case, then one whose systemId base
        // name without extension does. With only copyURL, the first entry with the same URL
        // extension. Errors are shown only if notifyError is set.
        Configuration[] configs = app.getConfigurations();
        if (configs == null) {
            if (notifyError)
                Alert.showError(app.getHostComponent(),
                                Msg.msg("noConfigs"));
            return null;
        }

        // error == null => no error.
        String error = null;

        TemplateInfo.Entry[] entries = getAllTemplateEntries(configs);

        if (category != null) {
            // Specific category and possibly name.

            if (name == null) {
                for (TemplateInfo.Entry e : entries) {
                    if (hasCategory(e, category))
                        return e.location.url; // short circuit
                }
            } else {
                for (TemplateInfo.Entry e : entries) {
                    if (name.equalsIgnoreCase(e.name) &&
                        hasCategory(e, category))
                        return e.location.url; // short circuit
                }

                for (TemplateInfo.Entry e : entries) {
                    // Example: systemId ".../Report.xml" gives "Report.xml", then "Report", which
                    // matches name "report".
                    String s = URIComponent.getBaseName(e.location.systemId);
                    s = URIComponent.setExtension(s, null);
                    if (name.equalsIgnoreCase(s) && hasCategory(e, category))
                        return e.location.url; // short circuit
                }
            }

            // Only gives the error message something to display in place of the missing name.
            if (name == null)
                name = "(" + Msg.msg("firstDocumentTemplate") + ")";

            error = Msg.msg("documentTemplateNotFound", name, category);
        } else if (copyURL != null) {
            // Template associated to this extension.

            String ext = URLUtil.getExtension(copyURL);
            // "" matches templates whose URL has no extension.
            if (ext == null)
                ext = "";

            for (TemplateInfo.Entry e : entries) {
                String s = URLUtil.getExtension(e.location.url);
                if (s == null)
                    s = "";

                if (ext.equalsIgnoreCase(s))
                    return e.location.url; // short circuit
            }

            error = Msg.msg("documentTemplateNotFound2", ext);
        }

        if (error != null && notifyError)
            Alert.showError(app.getHostComponent(), error);

        return null;
    }

    /**
     * True when category equals the entry's '/'-joined category ignoring case; {"XHTML","Strict"}
     * matches "xhtml/strict" but not "xhtml". The regionMatches test is a cheap check on the first
     * component before the join is built.
     */
    protected final static boolean hasCategory(TemplateInfo.Entry templateEntry,
                                               String category)
    {
        String[] tmplCategory = templateEntry.category;
        String category0 = tmplCategory[0];

        if (!category.regionMatches(true, 0, category0, 0, category0.length()))
            return false;

        return category.equalsIgnoreCase(StringUtil.join('/', tmplCategory));
    }

    // Implementation of NewDocumentService.newDocument(URL, URL, boolean).
    public boolean newDocument(URL templateURL, URL copyURL,
                               boolean interactive)
    {
        // The document is always kept open here (createOnly false); the wait cursor is restored in
        // finally even if doExec throws. Success is an identity comparison against
        // Command.EXECUTION_FAILED.
        Object result;

        app.waitCursor(true);

        try {
            result = doExec(templateURL, copyURL, interactive, false);
        } finally {
            app.waitCursor(false);
        }

        // Return true/false depending on whether EXECUTION_FAILED returned
        // or not.
        return result != Command.EXECUTION_FAILED;
    }
}
