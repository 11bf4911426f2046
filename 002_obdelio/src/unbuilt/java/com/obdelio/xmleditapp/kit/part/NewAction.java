/*
 * Creates a new document from a template chosen in a dialog, found by category and name, or given
 * by a command line. The interactive path runs init(), which fills inURL through promptUser(), and
 * then exec(). The command path runs prepareCommand(), which parses the arguments into inURL,
 * copyURL and selectCopyURL, and then execute(), which prompts for whatever is still missing. Both
 * paths end in doExec(), so these three fields are shared state that must be set before it runs.
 * Template entries come from every customized configuration's "template" value; they are sorted
 * and shown as a tree grouped by category path.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.TemplateInfo;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.ChooseURLSupport;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.NewDocumentAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.validatehook.Reason;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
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
   Creates a new document from a document template.
*/
public class NewAction
    extends LengthyAction
    implements NewDocumentAction, Command, RecordCommandSupport.ExecutableStep
{
    public NewAction()
    {
    }

    /**
     * Clears all three fields before prompting so that values left by an earlier prepareCommand()
     * cannot reach doExec(). copyURL stays null on this path because promptUser() is called with
     * selectCopyURL false.
     */
    protected boolean init()
    {
        this.copyURL = null;

        this.inURL = null;
        this.selectCopyURL = false;

        // Find (or prompt user for) templateURL.

        URL[] urls = promptUser(null, false /* selectCopyURL */);
        // Null means there are no configurations or the user cancelled the dialog; returning false
        // stops the action before exec().
        if (urls == null)
            return false;

        this.inURL = urls[0];
        return true;
    }

    protected void exec()
    {
        // Ignore return value.
        doExec();
    }

    /**
     * Returns EXECUTION_FAILED if either creation step fails, and otherwise the new document. The
     * document is always shown, because true is passed as the last argument.
     */
    protected Object doExec()
    {
        OpenedDocument opened = app.createOpenedDocument();

        // creating() must succeed before the template is loaded into the same OpenedDocument.
        if (!opened.creating(inURL)) {
            return EXECUTION_FAILED;
        }

        if (!opened.newFromTemplate(inURL, copyURL, true)) {
            return EXECUTION_FAILED;
        }

        // The document is registered with the app only after both steps succeed, so a failed
        // attempt leaves the app's list of opened documents unchanged.
        app.addOpenedDocument(opened);

        // Validation starts only when the document supports it, and uses Reason.NEW with no
        // further argument.
        if (opened.canCheckValidity())
            // Init validation.
            opened.checkValidity(Reason.NEW, null);

        return opened.getDocument();
    }

    public void updateEnabled()
    {
    }

    /**
       Find (or prompt user for) templateURL.

       @param template specified by caller, or null.

       @param selectCopyURL whether saveURL should be selected too.

       @return a two-element array containing templateURL and saveURL
       (null if not selected).
       Return null if we couldn't find/select templateURL.
    */
    protected URL[] promptUser(URL template, boolean selectCopyURL)
    {
        URL templateURL = template;

        // A template given by the caller skips the dialog entirely; after that, only the save
        // location may still be asked for.
        if (templateURL == null) {
            Configuration[] configs = app.getCustomizedConfigurations();
            if (configs == null)
                return null;

            ChooserPane chooser = createChooserPane(configs);
            String title = getDialogTitle();
            templateURL = selectTemplate(app, title, chooser);
            if (templateURL == null)
                return null;
        }

        URL saveURL = null;
        // The save chooser is offered an extension derived from the template URL. Cancelling it
        // makes the whole prompt return null, which discards the template already chosen.
        if (selectCopyURL) {
            String ext = ChooseURLSupport.extensionOrXML(templateURL);
            saveURL = ChooseURLSupport.getInstance(app).selectSaveURL(null, ext);
            if (saveURL == null)
                return null;
        }

        return new URL[] {templateURL, saveURL};
    }

    /**
     * These icons are shared by all panes and renderers and are loaded once by the first
     * ChooserPane constructor. TemplateRenderer reads them, so it relies on that constructor
     * having run first, as it does before the pane builds its tree.
     */
    protected static ImageIcon newIcon;
    protected static ImageIcon expandedIcon;
    protected static ImageIcon collapsedIcon;
    protected static ImageIcon documentIcon;

    /**
       Create the ChooserPane that will be passed to selectTemplate() by
       promptUser().
    */
    protected ChooserPane createChooserPane(Configuration[] configs)
    {
        return new ChooserPane(configs);
    }

    /**
       Prompt the user for a document template.

       @return the URL of the User-selected document template, or null.
    */
    public static URL selectTemplate(App app, String title)
    {
        Configuration[] configs = app.getCustomizedConfigurations();
        if (configs == null)
            return null;

        ChooserPane pane = new ChooserPane(configs);
        return selectTemplate(app, title, pane);
    }

    /**
     * JOptionPane.createDialog makes a modal dialog, so setVisible(true) blocks until it closes.
     * The result is a URL only when the value is the Integer OK_OPTION. Even then it can be null,
     * because OK may be pressed while a category node is selected.
     */
    private static URL selectTemplate(App app, String title, ChooserPane pane)
    {
        pane.createDialog(app.getDialogParent(), title).setVisible(true);

        Object value = pane.getValue();
        if (value instanceof Integer && ((Integer) value).intValue() == OK_OPTION)
            return pane.getSelectedURL();
        else
            return null;
    }

    /**
     * An option pane whose message is a panel holding a label and a scrolling template tree; the
     * tree's selection decides the URL that the pane returns.
     */
    protected static class ChooserPane extends JOptionPane
    {
        public ChooserPane(Configuration[] configs)
        {
            // The JPanel passed as the message is read back below through the inherited message
            // field and cast to JPanel.
            super(new JPanel(new BorderLayout(1, 1)),
                  JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);

            // One null test guards the loading of all four icons, since they are always assigned
            // together.
            if (newIcon == null) {
                newIcon = new ImageIcon(NewAction.class.getResource("new.png"));

                expandedIcon = new ImageIcon(Icon.get("expanded-down"));
                collapsedIcon = new ImageIcon(Icon.get("collapsed-right"));
                documentIcon = new ImageIcon(Icon.get("file"));
            }

            setIcon(newIcon);
            panel = (JPanel) message;

            String templates = Msg.msg("documentTemplates");
            JLabel label = new JLabel(DialogUtil.buttonLabel(templates));
            DialogUtil.setDisplayedMnemonic(label, templates);
            panel.add(label, BorderLayout.NORTH);

            DefaultMutableTreeNode root = new DefaultMutableTreeNode();
            populateTree(configs, root);
            tree = new TemplateTree(root);
            label.setLabelFor(tree);

            JScrollPane sp = new JScrollPane(tree);
            sp.setPreferredSize(new Dimension(450, 450));

            panel.add(sp, BorderLayout.CENTER);

            // A double click on a template leaf sets OK_OPTION as the value, which closes the
            // dialog made by createDialog as if OK had been pressed. A double click on a category
            // does nothing here, because getSelectedURL() returns null for it.
            tree.addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent e) {
                        boolean dblClick = (e.getClickCount() == 2);
                        if (dblClick && getSelectedURL() != null)
                            setValue(new Integer(OK_OPTION));
                    }
                });
        }

        /**
         * Relies on the sorted order keeping entries with equal categories adjacent, so a branch
         * is looked up only when the category changes. Because addBranch() reuses existing nodes,
         * equal categories that are not adjacent still merge. Example: categories [XHTML],
         * [XHTML], [DocBook, Book] give an XHTML branch with two leaves and DocBook→Book with one
         * leaf.
         */
        protected void populateTree(Configuration[] configs,
                                    DefaultMutableTreeNode root)
        {
            ArrayList<TemplateInfo.Entry> all =
                new ArrayList<TemplateInfo.Entry>();
            getAllTemplateEntries(configs, all);

            String[] prevCategory = null;
            DefaultMutableTreeNode catNode = root;

            Iterator<TemplateInfo.Entry> iter = all.iterator();
            while (iter.hasNext()) {
                TemplateInfo.Entry entry = iter.next();
                DefaultMutableTreeNode entryNode =
                    new DefaultMutableTreeNode(entry);

                // Arrays.equals compares contents, and prevCategory starts as null, so the first
                // entry always creates or finds its branch.
                if (!Arrays.equals(entry.category, prevCategory)) {
                    catNode = addBranch(entry.category, 0, entry.category.length, root);
                    prevCategory = entry.category;
                }

                catNode.add(entryNode);
            }
        }

        /**
         * Walks or creates the path category[pos..length-1] below treeNode and returns its deepest
         * node. Nodes are matched by their String user object, case-sensitively; template leaves
         * hold Entry objects and are skipped. Example: category {"A","B"} under a root that
         * already has "A" finds A, recurses with pos 1, creates "B", and returns it because pos
         * then equals length.
         */
        private DefaultMutableTreeNode addBranch(String[] category, int pos,
                                                 int length,
                                                 DefaultMutableTreeNode treeNode)
        {
            int numChildren = treeNode.getChildCount();

            for (int i = 0; i < numChildren; ++i) {
                DefaultMutableTreeNode childNode =
                    (DefaultMutableTreeNode) treeNode.getChildAt(i);
                Object childValue = childNode.getUserObject();
                if (childValue != null && childValue instanceof String &&
                    ((String)childValue).equals(category[pos])) {

                    if (++pos == length)
                        return childNode;
                    else
                        return addBranch(category, pos, length, childNode);
                }
            }

            DefaultMutableTreeNode childNode =
                new DefaultMutableTreeNode(category[pos]);
            treeNode.add(childNode);

            if (++pos == length)
                return childNode;
            else
                return addBranch(category, pos, length, childNode);
        }

        public JPanel getPanel()
        {
            return panel;
        }

        public TemplateTree getTree()
        {
            return tree;
        }

        /**
         * Only template leaves yield a URL; no selection or a selected category yields null.
         */
        public URL getSelectedURL()
        {
            TreePath selected = tree.getSelectionPath();
            if (selected == null)
                return null;

            DefaultMutableTreeNode selectedNode =
                (DefaultMutableTreeNode) selected.getLastPathComponent();
            Object selectedValue = selectedNode.getUserObject();

            if (selectedValue != null && selectedValue instanceof TemplateInfo.Entry)
                return ((TemplateInfo.Entry) selectedValue).location.url;
            else
                return null;
        }

        /**
         * panel is the option pane's message; tree is the TemplateTree inside its scroll pane.
         * Both are set once in the constructor.
         */
        protected JPanel panel;
        protected TemplateTree tree;
    }

    /**
       Return all the Entry objects associated to the "template" key of
       all specified Configuration objects.

       <p>
       The returned array is sorted.
    */
    protected static TemplateInfo.Entry[] getAllTemplateEntries(Configuration[] configs)
    {
        // Copies the sorted list into an array sized exactly to it; an empty configs array gives a
        // zero-length result.
        ArrayList<TemplateInfo.Entry> all = new ArrayList<TemplateInfo.Entry>();
        getAllTemplateEntries(configs, all);

        TemplateInfo.Entry[] entries = new TemplateInfo.Entry[all.size()];
        all.toArray(entries);

        return entries;
    }

    /**
     * An entry without a category is replaced by a copy whose only category is the configuration's
     * name. The original entry is left untouched, and every collected entry ends up with a
     * category that the tree and hasCategory() can use. The sort uses Entry's own natural order.
     */
    protected static void getAllTemplateEntries(Configuration[] configs,
                                                List<TemplateInfo.Entry> all)
    {
        for (int i = 0; i < configs.length; ++i) {
            Configuration config = configs[i];
            String name = config.getName();

            // A configuration without a "template" value is skipped; any other value type would
            // fail this cast.
            TemplateInfo templates = (TemplateInfo) config.get("template");
            if (templates != null) {
                TemplateInfo.Entry[] entries = templates.getEntries();
                for (int j = 0; j < entries.length; ++j) {
                    TemplateInfo.Entry entry = entries[j];

                    if (entry.category == null) {
                        entry = new TemplateInfo.Entry(entry.name, entry.location,
                                                       new String[] {name}, entry.order);
                    }

                    all.add(entry);
                }
            }
        }

        Collections.sort(all);
    }

    /**
     * Hides the root so that top-level categories appear as roots. A single click toggles a
     * category, only one node can be selected, and every row starts expanded.
     */
    protected static class TemplateTree extends JTree
    {
        public TemplateTree(TreeNode treeNode)
        {
            super(treeNode);

            setEditable(false);
            setRootVisible(false);

            setShowsRootHandles(false);
            setToggleClickCount(1);

            TreeSelectionModel sm = getSelectionModel();
            sm.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

            setCellRenderer(new TemplateRenderer());
            expandAll();
        }

        /**
         * getRowCount() grows as rows expand, and the loop re-reads it on each pass, so nested
         * categories revealed by earlier expansions are expanded too.
         */
        private void expandAll()
        {
            for (int i = 0; i < getRowCount(); ++i)
                expandRow(i);
        }

        /**
         * Template leaves show the Entry's name rather than its toString(); category nodes fall
         * back to the default, which shows their String user object.
         */
        public String convertValueToText(Object value, boolean selected,
                                         boolean expanded, boolean leaf,
                                         int row, boolean hasFocus)
        {
            if (value != null && value instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) value;
                Object userObject = treeNode.getUserObject();

                if (userObject != null && userObject instanceof TemplateInfo.Entry)
                    return ((TemplateInfo.Entry) userObject).name;
            }

            return super.convertValueToText(value, selected, expanded, leaf, row,
                                            hasFocus);
        }
    }

    /**
     * Uses the shared static icons, and draws leaves in the normal font and categories in bold.
     */
    protected static class TemplateRenderer extends DefaultTreeCellRenderer
    {
        public TemplateRenderer()
        {
            setOpenIcon(expandedIcon);
            setClosedIcon(collapsedIcon);
            setLeafIcon(documentIcon);
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                      boolean selected,
                                                      boolean expanded,
                                                      boolean leaf, int row,
                                                      boolean hasFocus)
        {
            Component component = super.getTreeCellRendererComponent(tree, value,
                                                                     selected,
                                                                     expanded,
                                                                     leaf, row,
                                                                     hasFocus);

            // Both fonts are derived once, from the first rendered component's font, and then
            // reused for every cell.
            if (this.boldFont == null) {
                this.normalFont = component.getFont();

                int fontSize = this.normalFont.getSize();
                this.boldFont = new Font(this.normalFont.getFamily(), Font.BOLD,
                                         fontSize);
            }

            component.setFont(leaf ? this.normalFont : this.boldFont);

            return component;
        }

        private Font boldFont;
        private Font normalFont;
    }

    // For use as a NewDocumentAction.

    public boolean newDocument(String category, String name, URL saveURL, boolean show)
    {
        // Looks the template up with error dialogs enabled and fails if nothing matches.
        URL templateURL = findTemplate(category, name, true);
        if (templateURL == null)
            return false;

        return newDocument(templateURL, saveURL, show);
    }

    /**
     * Returns null, after an optional error dialog, when there are no configurations or no entry
     * matches. With a null name, the first entry in sorted order within the category wins.
     * Otherwise the name is compared case-insensitively, first with each entry's name and then
     * with the template file's base name without extension. Example: "article" matches an entry
     * whose systemId ends in "/article.xml".
     */
    protected URL findTemplate(String category, String name, boolean reportError)
    {
        Configuration[] configs = app.getCustomizedConfigurations();
        if (configs == null) {
            if (reportError)
                Alert.showError(app.getDialogParent(), Msg.msg("noConfigs"));

            return null;
        }

        TemplateInfo.Entry[] entries = getAllTemplateEntries(configs);

        // Sorted order decides which template counts as first in the category.
        if (name == null) {
            for (int i = 0; i < entries.length; ++i) {
                TemplateInfo.Entry entry = entries[i];

                if (hasCategory(entry, category))
                    return entry.location.url;
            }
        } else {
            for (int i = 0; i < entries.length; ++i) {
                TemplateInfo.Entry entry = entries[i];

                if (name.equalsIgnoreCase(entry.name) && hasCategory(entry, category))
                    return entry.location.url;
            }

            // No Entry has this name. Try to match the base name of the
            // template file instead.

            for (int i = 0; i < entries.length; ++i) {
                TemplateInfo.Entry entry = entries[i];

                // The base name is taken from the URL path and its extension removed before the
                // comparison.
                String docName = URIComponent.getBaseName(entry.location.systemId);
                docName = URIComponent.setExtension(docName, null);

                if (name.equalsIgnoreCase(docName) && hasCategory(entry, category))
                    return entry.location.url;

            }
        }

        // With no name given, the message shows a placeholder for the first template in the
        // category instead.
        if (reportError) {
            if (name == null)
                name = "(" + Msg.msg("firstDocumentTemplate") + ")";

            String message = Msg.msg("documentTemplateNotFound", name, category);
            Alert.showError(app.getDialogParent(), message);
        }

        return null;
    }

    /**
     * category must not be null. A cheap case-insensitive prefix test against the first category
     * element runs before the full comparison. Example: entry category {"DocBook","Book"} joins to
     * "DocBook/Book"; "docbook/book" matches, while "DocBook" alone passes the prefix test but
     * fails equality.
     */
    protected static final boolean hasCategory(TemplateInfo.Entry entry,
                                               String category)
    {
        String[] entryCategories = entry.category;

        if (category.regionMatches(true, 0, entryCategories[0], 0,
                                   entryCategories[0].length())) {

            String entryCategory = StringUtil.join('/', entryCategories);
            return category.equalsIgnoreCase(entryCategory);
        } else
            return false;
    }

    /**
     * Follows the same sequence as doExec(), but reports success as a boolean and lets the caller
     * choose whether to show the document.
     */
    public boolean newDocument(URL templateURL, URL saveURL, boolean show)
    {
        OpenedDocument opened = app.createOpenedDocument();

        if (!opened.creating(templateURL))
            return false;

        if (!opened.newFromTemplate(templateURL, saveURL, show))
            return false;

        app.addOpenedDocument(opened);

        if (opened.canCheckValidity())
            // Init validation.
            opened.checkValidity(Reason.NEW, null);

        return true;
    }

    // Command implementation.

    // Set by init() or prepareCommand().
    protected URL inURL;
    /**
     * Null means the new document gets no save location.
     */
    protected URL copyURL;
    /**
     * True when the third command argument is "-"; execute() then prompts for the save location.
     */
    protected boolean selectCopyURL;

    /**
     * Fails unless the gadget's view has a document. It resets all three fields, then parses the
     * arguments. No command line or zero arguments means prompt for everything; two arguments are
     * a category and a name; a third is "-" or an output URL or file. One argument, or more than
     * three, fails. Example: "XHTML Page out.html" resolves the template and sets copyURL to
     * out.html as a file URL.
     */
    public boolean prepareCommand(Gadget gadget, String commandLine, int clickX,
                                  int clickY)
    {
        DocumentView view = (DocumentView) gadget;

        if (view.getDocument() == null)
            return false;

        this.copyURL = null;

        this.inURL = null;
        this.selectCopyURL = false;

        if (commandLine == null)
            return true;

        // splitArguments returns the argument count that the switch below relies on.
        String[] args = StringUtil.splitArguments(commandLine);

        switch (args.length) {
        case 0:
            return true;

        case 2:
            break;

        case 3:
            if ("-".equals(args[2]))
                this.selectCopyURL = true;
            else {
                // The fragment is stripped before the name is turned into a URL or a file.
                String outName = URIComponent.setFragment(args[2], null);

                // URL or file name?
                try {
                    this.copyURL = new URL(outName);
                } catch (MalformedURLException ignored) {
                }
                if (this.copyURL == null) {
                    this.copyURL = FileUtil.fileToURL(new File(outName));
                }
            }
            break;

        default:
            return false;
        }

        // A "-" as the category or the name leaves inURL null, so execute() shows the template
        // dialog.
        if ("-".equals(args[0]) || "-".equals(args[1])) {
            // inURL is computed later on.
        } else {
            // Errors are not reported here, so a command with an unknown template simply fails to
            // prepare, without a dialog.
            this.inURL = findTemplate(args[0], args[1], false);
            if (this.inURL == null)
                return false;
        }

        return true;
    }

    /**
     * Hands itself to RecordCommandSupport, passing this object as the step to execute.
     */
    public Object executeCommand(Gadget gadget, String commandLine, int clickX,
                                 int clickY)
    {
        return RecordCommandSupport.execute(this, gadget, commandLine,
                                            clickX, clickY);
    }

    /**
     * Prompts only for what prepareCommand() left open. A known inURL skips the tree dialog, so
     * only the save chooser may appear; a cancelled prompt returns EXECUTION_FAILED.
     */
    public Object execute(DocumentView view, String commandLine, int clickX,
                          int clickY)
    {
        if (this.inURL == null || this.selectCopyURL) {
            URL[] urls = promptUser(this.inURL, this.selectCopyURL);
            if (urls == null)
                return EXECUTION_FAILED;

            this.inURL = urls[0];
            if (this.selectCopyURL)
                this.copyURL = urls[1];
        }

        // The wait cursor is reset in finally, so it is restored even if doExec() throws.
        app.waitCursor(true);
        try {
            return doExec();
        } finally {
            app.waitCursor(false);
        }
    }
}
