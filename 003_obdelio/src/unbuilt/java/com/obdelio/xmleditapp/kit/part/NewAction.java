/*
 * Creates new documents from the templates declared in the configurations, either by letting the
 * user pick one in a dialog tree or by finding one from a category, a name or a hint URL's
 * extension. The fields inURL, copyURL, selectCopyURL and createOnly are filled first, by init()
 * from the dialog or by prepareCommand() from command arguments. doExec() then reads them to build
 * an OpenedDocument. Templates picked in the dialog are remembered per file extension in the
 * "lastSelectedTemplates" preference. newDocument(String, String, URL, boolean) consults that
 * history before falling back to findTemplate.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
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
import java.util.List;

import javax.swing.ImageIcon;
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

public class NewAction extends LengthyAction 
    implements NewDocumentAction, Command, RecordCommandSupport.ExecutableStep
{
    /**
     * One-element array used as an out-parameter, so promptUser can hand back the chosen entry
     * alongside the URLs; saveLastSelectedTemplate clears it once recorded.
     */
    protected TemplateInfo.Entry lastSelectedTemplate[] = 
	new TemplateInfo.Entry[1];

    /**
     * Template URL read by doExec; when null, execute() opens the template dialog before creating
     * anything.
     */
    protected URL inURL;

    /**
     * Target passed as the second argument of newFromTemplate; stays null on the init() path
     * because promptUser is told not to ask for it.
     */
    protected URL copyURL;
    /**
     * When true, execute() asks for a save URL through ChooseURLSupport and replaces copyURL with
     * the answer.
     */
    protected boolean selectCopyURL;
    /**
     * When true, doExec disposes the new document instead of adding it, yet still returns its
     * Document.
     */
    protected boolean createOnly;

    public NewAction()
    {}

    /**
     * Resets every field first so values left by an earlier command are not reused. Returns false
     * when there are no configurations or the dialog is cancelled.
     */
    protected boolean init()
    {
	copyURL = null;

	inURL = null;
	selectCopyURL = false;
	createOnly = false;

	// Cleared so that saveLastSelectedTemplate only records a template picked in this very prompt.
	lastSelectedTemplate[0] = null;
	URL[] urls = promptUser(null, lastSelectedTemplate, false); 
	if (urls == null)
	    return false;

	// Must run after a successful prompt only; a cancelled prompt leaves the array null and
	// nothing is saved.
	saveLastSelectedTemplate();
	inURL = urls[0];
	return true;
    }

    /**
     * Builds a history entry "ext category name", for example a template ".../page.xhtml" in
     * category {"Web","Basic"} named "Page" gives "xhtml Web/Basic Page". Category and name go
     * through quoteArgument so newDocument can split the entry back into three parts.
     */
    protected void saveLastSelectedTemplate()
    {
	if (lastSelectedTemplate[0] != null)
	{
	    TemplateInfo.Entry t = lastSelectedTemplate[0];
	    lastSelectedTemplate[0] = null; // Prevent repeated execution. 

	    // Lowercased to match newDocument, which also lowercases the hint extension. A template
	    // with no extension yields an entry that starts with a single space.
	    String url = URLUtil.getExtension(t.location.url);
	    if (url == null)
		url = "";
	    else
		url = url.toLowerCase();

	    // Extension.
	    StringBuilder builder = new StringBuilder();
	    builder.append(url);
	    builder.append(' ');
	    // The prefix keeps its trailing space so that "xml " never matches an entry for "xmlx".
	    String beginning = builder.toString();

	    // Category.
	    builder.append(StringUtil.quoteArgument(
		StringUtil.join('/', t.category)));
	    builder.append(' ');

	    // Name.
	    builder.append(StringUtil.quoteArgument(t.name));

	    String newTemplate = builder.toString();

	    Preferences preferences = app.getPreferences();
	    String[] templates = preferences.getStrings("lastSelectedTemplates",
		StringUtil.EMPTY_LIST);

	    // Remove any old entries having the same extension.
	    for (int i = templates.length-1; i >= 0; --i)
	    {
		if (templates[i].startsWith(beginning))
		    templates = StringList.removeAt(templates, i);
	    }

	    // Keep a short history of recently selected templates.
	    while (templates.length >= 10)
		templates = StringList.removeAt(templates, templates.length-1);

	    // Newest first; newDocument relies on this order when it stops at the first match.
	    templates = StringList.prepend(templates, newTemplate);

	    preferences.putStrings("lastSelectedTemplates", templates);
	}
    }

    protected void exec()
    { 
	doExec();
    }

    // Shared by exec() and execute().
    protected Object doExec()
    {
	OpenedDocument oDoc = app.createOpenedDocument();

	// Both steps must succeed; creating is tried first and, if it fails, newFromTemplate is
	// skipped and EXECUTION_FAILED is returned.
	if (oDoc.creating(inURL) && oDoc.newFromTemplate(inURL, copyURL, true))
	{
	    Document doc = oDoc.getDocument();

	    if (createOnly)
		oDoc.dispose();
	    else
	    {
		app.addOpenedDocument(oDoc);
		// Validation with Reason.NEW only runs for documents that support it, and only when the
		// document was kept.
		if (oDoc.canCheckValidity())
		    oDoc.checkValidity(Reason.NEW, null);
	    }

	    return doc;
	}
	else
	    return EXECUTION_FAILED;
    }

    public void updateEnabled()
    {}

    /**
     * The dialog is skipped when inURL is given. A null selectedTemplate array is replaced by a
     * local one, so such callers never see the pick. Returns {template, copy}, copy being null
     * unless asked for, or null if any step is cancelled.
     */
    protected URL[] promptUser(URL inURL, TemplateInfo.Entry selectedTemplate[],
	boolean selectCopyURL)
    {
	URL u = inURL;

	if (u == null)
	{
	    Configuration[] configurations = app.getCustomizedConfigurations();
	    if (configurations == null)
		return null;

	    ChooserPane chooserPane = createChooserPane(configurations);
	    if (selectedTemplate == null)
		selectedTemplate = new TemplateInfo.Entry[1];
	    selectedTemplate[0] = 
		selectTemplate(app, getDialogTitle(), chooserPane);

	    if (selectedTemplate[0] == null)
		return null;

	    u = selectedTemplate[0].location.url;
	}

	URL copyURL = null;

	if (selectCopyURL)
	{
	    ChooseURLSupport gscs = ChooseURLSupport.getInstance(app);
	    // The save dialog is offered the template's extension, or XML, as its filter.
	    copyURL = gscs.selectSaveURL(null, ChooseURLSupport.extensionOrXML(u));
	    if (copyURL == null)
		return null;
	}

	return new URL[]{ u, copyURL };
    }

    protected ChooserPane createChooserPane(Configuration[] configurations)
    {
	return new ChooserPane(configurations);
    }

    /**
     * Lets other code pick a template URL without creating a document.
     */
    public static URL selectTemplate(App app, String dialogTitle)
    {
	Configuration configurations[] = app.getCustomizedConfigurations();
	if (configurations == null)
	    return null;

	ChooserPane chooserPane = new ChooserPane(configurations);
	TemplateInfo.Entry t = selectTemplate(app, dialogTitle, chooserPane);
	if (t == null)
	    return null;
	else
	    return t.location.url;
    }

    private static TemplateInfo.Entry 
	selectTemplate(App app, String dialogTitle, ChooserPane chooserPane)
    {
	// createDialog from JOptionPane gives a modal dialog, so setVisible blocks until the user
	// closes it.
	JDialog dialog = chooserPane.createDialog(app.getDialogParent(), 
	    dialogTitle);
	dialog.setVisible(true);

	Object value = chooserPane.getValue();
	// Closing the window or pressing Cancel leaves a value other than Integer OK_OPTION, which
	// counts as no choice.
	if (value instanceof Integer && 
	    ((Integer) value).intValue() == JOptionPane.OK_OPTION)
	{
	    return chooserPane.getSelectedTemplate();
	}
	else
	    return null;
    }

    /**
     * Option pane whose message is a panel holding a label above a scrollable template tree.
     */
    protected static class ChooserPane extends JOptionPane
    {
	protected JPanel panel;
	protected TemplateTree tree;

	public ChooserPane(Configuration[] configurations)
	{
	    super(new JPanel(new BorderLayout(1, 1)), 
		JOptionPane.PLAIN_MESSAGE, OK_CANCEL_OPTION);

	    // The icons are static and loaded once by the first pane. TemplateRenderer reads them, and
	    // it is built later in this constructor through TemplateTree.
	    if (newIcon == null)
	    {
		newIcon = new ImageIcon(NewAction.class.getResource("new.png"));

		expandedIcon = new ImageIcon(Icon.get("expanded-down"));
		collapsedIcon = new ImageIcon(Icon.get("collapsed-right"));
		documentIcon = new ImageIcon(Icon.get("file"));
	    }
	    setIcon(newIcon);
	
	    // message is the JPanel given to super, so the label and tree end up inside the option
	    // pane.
	    this.panel = (JPanel) message;
	    String uc = Msg.msg("documentTemplates");
	    JLabel label = new JLabel(DialogUtil.buttonLabel(uc));
	    DialogUtil.setDisplayedMnemonic(label, uc);
	    panel.add(label, BorderLayout.NORTH);
	
	    DefaultMutableTreeNode root = new DefaultMutableTreeNode();
	    populateTree(configurations, root);
	    tree = new TemplateTree(root);
	    label.setLabelFor(tree);

	    JScrollPane sp = new JScrollPane(tree);
	    sp.setPreferredSize(new Dimension(450, 450));
	    panel.add(sp, BorderLayout.CENTER);
	
	    // A double click on a template acts like OK; double clicks on category nodes are ignored
	    // because getSelectedTemplate returns null for them.
	    tree.addMouseListener(new MouseAdapter()
	    {
		public void mouseClicked(MouseEvent mouseEvent)
		{
		    if (mouseEvent.getClickCount() == 2 &&
			getSelectedTemplate() != null)
		    {
			setValue(new Integer(JOptionPane.OK_OPTION));
		    }
		}
	    });
	}
	
	/**
	 * Entries arrive sorted, so addBranch only runs when the category changes from the previous
	 * entry. Since addBranch reuses existing nodes, a category that recurs later still lands in
	 * the same branch.
	 */
	protected void populateTree(Configuration[] configurations, 
	    DefaultMutableTreeNode root)
	{
	    ArrayList<TemplateInfo.Entry> entries = new ArrayList<TemplateInfo.Entry>();
	    getAllTemplateEntries(configurations, entries);

	    DefaultMutableTreeNode top = root;
	    String[] lastCategory = null;

	    for (TemplateInfo.Entry e : entries)
	    {
		DefaultMutableTreeNode leaf = new DefaultMutableTreeNode(e);

		if (!Arrays.equals(e.category, lastCategory))
		{
		    top = addBranch(e.category, 0, e.category.length, root);
		    lastCategory = e.category;
		}
	    
		top.add(leaf); 
	    }
	}

	/**
	 * Finds or creates one node per element from depth to length-1 and returns the deepest. For
	 * example {"A","B"} under the root reuses or adds "A", then "B", and returns "B". Only String
	 * user objects are compared, so template leaves are never matched. Expects a non-empty
	 * category.
	 */
	private DefaultMutableTreeNode addBranch(String[] category, 
	    int depth, int length, DefaultMutableTreeNode node)
	{
	    DefaultMutableTreeNode top;

	    int ii;
	    int nn = node.getChildCount();
	    for (ii = 0; ii < nn; ++ii)
	    {
		DefaultMutableTreeNode n = 
		    (DefaultMutableTreeNode) node.getChildAt(ii);
		Object o = n.getUserObject();

		if (o != null && o instanceof String &&
		    ((String) o).equals(category[depth]))
		{
		    ++depth;
		    if (depth == length)
			return n;
		    else
			return addBranch(category, depth, length, n);
		}
	    }
	    
	    top = new DefaultMutableTreeNode(category[depth]);
	    node.add(top);
	    ++depth;
	    if (depth == length)
		return top;
	    else
		return addBranch(category, depth, length, top);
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
	 * Returns null when nothing is selected or when the selection is a category node.
	 */
	public TemplateInfo.Entry getSelectedTemplate()
	{
	    TreePath path = tree.getSelectionPath();
	    if (path == null)
		return null;

	    DefaultMutableTreeNode n = 
		(DefaultMutableTreeNode) path.getLastPathComponent();
	    Object o = n.getUserObject();

	    if (o != null && o instanceof TemplateInfo.Entry)
		return (TemplateInfo.Entry) o;
	    else
		return null;
	}
    }
    
    protected static TemplateInfo.Entry[] getAllTemplateEntries(
	Configuration[] configurations)
    {
	ArrayList<TemplateInfo.Entry> entries = new ArrayList<TemplateInfo.Entry>();
	getAllTemplateEntries(configurations, entries);

	TemplateInfo.Entry[] all = new TemplateInfo.Entry[entries.size()];
	entries.toArray(all);
	
	return all;
    }
    
    /**
     * An entry with no category gets a one-element category equal to its configuration's name; a
     * new Entry is built for this rather than changing the original. The whole accumulator is then
     * sorted by Entry's natural order.
     */
    protected static void getAllTemplateEntries(Configuration[] configurations, 
	List<TemplateInfo.Entry> accumulator)
    {
	for (Configuration cfg : configurations)
	{
	    String category = cfg.getName();
	    TemplateInfo tpls = (TemplateInfo) cfg.get("template");
	
	    if (tpls != null)
	    {
		for (TemplateInfo.Entry e : tpls.getEntries())
		{
		    if (e.category == null)
		    {
			e = new TemplateInfo.Entry(
			    e.name, e.location, new String[] {category}, e.order);
		    }
		
		    accumulator.add(e);
		}
	    }
	}

	Collections.sort(accumulator);
    }
    
    protected static class TemplateTree extends JTree
    {
	public TemplateTree(TreeNode root)
	{
	    super(root);
	    // Read-only, root hidden, single selection, and one click opens or closes a category.
	    setEditable(false);
	    setRootVisible(false);
	    setShowsRootHandles(false);
	    setToggleClickCount(1);
	
	    TreeSelectionModel m = getSelectionModel();
	    m.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	
	    setCellRenderer(new TemplateRenderer());
	
	    expandAll();
	}
	
	private void expandAll()
	{
	    // getRowCount is read again on each pass because expanding a row adds rows, so nested
	    // categories get expanded too.
	    for (int ii = 0; ii < getRowCount(); ++ii)
		expandRow(ii);
	}
	
	// Overriding
	
	public String convertValueToText(Object value, 
	    boolean selected, boolean expanded, boolean leaf, int row, 
	    boolean hasFocus)
	{
	    // Template leaves show their name; category nodes fall through to the default text, that
	    // of their String user object.
	    if (value != null && value instanceof DefaultMutableTreeNode)
	    {
		Object o = ((DefaultMutableTreeNode) value).getUserObject();
		if (o != null && o instanceof TemplateInfo.Entry)
		    return ((TemplateInfo.Entry) o).name;
	    }
	    
	    return super.convertValueToText(value, selected, expanded, leaf, row,
		hasFocus);
	}
    }
    
    protected static ImageIcon newIcon;
    protected static ImageIcon expandedIcon;
    protected static ImageIcon collapsedIcon;
    protected static ImageIcon documentIcon;
    
    /**
     * Draws category nodes in bold and templates in the normal font, using the shared static
     * icons.
     */
    protected static class TemplateRenderer extends DefaultTreeCellRenderer
    {
	private Font boldFont;
	private Font normalFont;

	public TemplateRenderer()
	{
	    setOpenIcon(expandedIcon);
	    setClosedIcon(collapsedIcon);
	    setLeafIcon(documentIcon);
	}

	// Overriding

	public Component 
	    getTreeCellRendererComponent(JTree tree, Object value, 
		boolean selected, boolean expanded, boolean leaf, int row, 
		boolean hasFocus)
	{
	    Component c = super.getTreeCellRendererComponent(tree, value, 
		selected, expanded, leaf, row, hasFocus);

	    // Both fonts are derived once from the first rendered component's font.
	    if (boldFont == null)
	    {
		normalFont = c.getFont();
		boldFont = new Font(normalFont.getFamily(),
		    Font.BOLD, normalFont.getSize());
	    }

	    c.setFont((leaf == true) ? normalFont : boldFont);

	    return c;
	}
    }

    ///////////////////////////////////////////////////////////////////////////
    // NewDocumentAction

    public boolean newDocument(String templateCategoryName, 
	String templateName, URL templateHint, boolean selectCopyURL)
    {
        // Without a category but with a hint, the most recent history entry for the hint's
        // extension is tried first. For "report.XML" the prefix is "xml ", and an entry "xml
        // Docs/Basic Report" gives category "Docs/Basic" and name "Report". If that fails,
        // findTemplate runs with alerts on.
        URL templateURL = null;
        if (templateCategoryName == null && templateHint != null)
        {
            // First try the template last selected for documents having
            // the same extension as the hint.
            
            Preferences preferences = app.getPreferences();
            String templates[] =  
                preferences.getStrings("lastSelectedTemplates", 
                StringUtil.EMPTY_LIST);
        
            String hintExt2 = URLUtil.getExtension(templateHint);
            if (hintExt2 == null)
            {
                // A hint without an extension matches entries recorded for templates without one,
                // which begin with a space.
                hintExt2 = " ";
            }
            else
            {
                hintExt2 = hintExt2.toLowerCase() + ' ';
            }
            
            String templateCategory = null;
            String templateN = null;
            
            // The history list is ordered from most recent to oldest.
            for (String t : templates) { 
                if (t.startsWith(hintExt2)) {
                    // extension category name
                    String[] parts = StringUtil.splitArguments(t);
                    // An entry that does not split into three parts is ignored but still ends the
                    // search.
                    if (parts.length == 3) {
                         templateCategory = parts[1];
                         templateN = parts[2];
                    }
                    // Use only the first match.
                    break;
                }
            }
	    // Looked up silently, so a stale history entry quietly falls back to the regular search
	    // below.
	    if (templateCategory != null)
		templateURL = findTemplate(templateCategory, templateN, 
		    null, false);
        }
        
        if (templateURL == null) 
        { 
            templateURL = findTemplate(templateCategoryName, templateName, 
                templateHint, true); 
            
            if (templateURL == null)
                return false;
        }

        return newDocument(templateURL, templateHint, selectCopyURL);
    }
    
    /**
     * With a category, tries a case-insensitive name match within it, then a match on the file
     * base name; a null name takes the first template of the category. With only a hint, returns
     * the first template whose extension matches. With neither, returns null silently. tell
     * decides whether failures show an alert.
     */
    protected URL findTemplate(String templateCategoryName,
	String templateName, URL templateHint, boolean tell)
    {
        Configuration[] configurations = app.getCustomizedConfigurations();
	if (configurations == null)
        {
	    if (tell)
		Alert.showError(app.getDialogParent(), 
		    Msg.msg("noConfigs"));

	    return null;
        }

	String error = null;
        TemplateInfo.Entry[] templates = getAllTemplateEntries(configurations);

	if (templateCategoryName != null)
	{
	    for (TemplateInfo.Entry t : templates)
	    {
		if (templateName == null)
		{
		    if (hasCategory(t, templateCategoryName))
			return t.location.url;
		}
		else if (templateName.equalsIgnoreCase(t.name))
		{
		    if (hasCategory(t, templateCategoryName))
			return t.location.url;
		}
	    }

	    if (templateName != null)
	    {
		for (TemplateInfo.Entry t : templates)
		{
		    // For example a systemId ".../letter.xml" gives "letter", so the name "Letter"
		    // matches.
		    String sid = URIComponent.setExtension(
			URIComponent.getBaseName(t.location.systemId), null);
		    if (templateName.equalsIgnoreCase(sid))
		    {
			if (hasCategory(t, templateCategoryName))
			    return t.location.url;
		    }
		}
	    }	

	    if (templateName == null)
	    {
		// Stands in for the missing name only inside the error message.
		templateName = "(" + 
		    Msg.msg("firstDocumentTemplate") + ")";
	    }
	    error = Msg.msg("documentTemplateNotFound", 
		templateName, templateCategoryName);
	}
	else if (templateHint != null)
	{
	    String hintExt = URLUtil.getExtension(templateHint);
	    if (hintExt == null)
		hintExt = "";

	    for (TemplateInfo.Entry t : templates)
	    {
		String tempExt = URLUtil.getExtension(t.location.url);
		if (tempExt == null)
		    tempExt = "";

		if (hintExt.equalsIgnoreCase(tempExt))
		    return t.location.url;
	    }

	    error = Msg.msg("documentTemplateNotFound2", hintExt);
	}

	if (error != null && tell)
	    Alert.showError(app.getDialogParent(), error);

	return null;
    }

    protected static final boolean hasCategory(TemplateInfo.Entry t,
	String templateCategoryName)
    {
	// First checks that the name starts with the first category element, then compares the whole
	// '/'-joined path ignoring case, so {"DocBook","v5"} matches "docbook/V5".
	String cm[] = t.category;

	if (templateCategoryName.regionMatches(true, 0, cm[0], 0, cm[0].length()))
	    return templateCategoryName.equalsIgnoreCase(StringUtil.join('/', cm));
	else
	    return false;
    }

    /**
     * Unlike doExec, always keeps and adds the new document; copyURL and selectCopyURL go straight
     * to newFromTemplate.
     */
    public boolean newDocument(URL templateURL, URL copyURL, 
	boolean selectCopyURL)
    {
        OpenedDocument oDoc = app.createOpenedDocument();

        if (oDoc.creating(templateURL) && 
            oDoc.newFromTemplate(templateURL, copyURL, selectCopyURL))
        {
	    app.addOpenedDocument(oDoc);
	    if (oDoc.canCheckValidity())
                oDoc.checkValidity(Reason.NEW, null);

	    return true;
	}
	else
	    return false;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Command

    public boolean prepareCommand(Gadget gadget, String args, int offset, 
	int length)
    {
	// Arguments are category, name, an optional copy target, then an optional "[createOnly]". For
	// "Web Page - [createOnly]" the switch sets createOnly and selectCopyURL and then looks up
	// inURL. The gadget must be a DocumentView with a document.
	if (((DocumentView) gadget).getDocument() == null)
	    return false;

	// Reset so that values from an earlier run do not carry over into this one.
	copyURL = null;

	inURL = null;
	selectCopyURL = false;
	createOnly = false;

	if (args == null) // No arguments.
	    return true;

	String a[] = StringUtil.splitArguments(args);
	switch (a.length)
	{
	    // A single argument, or more than four, is rejected.
	    default:
		return false;
	
	    case 0: // No arguments.
		return true;
	
	    case 4:
		if (!"[createOnly]".equals(a[3])) 
		    return false;

		createOnly = true;
		// Fall through.

	    case 3:
		// "-" defers the copy target to a save dialog in execute().
		if ("-".equals(a[2]))
		    selectCopyURL = true;
		else
		{
		    // The fragment is dropped. Text that is not a valid URL is then treated as a file
		    // path.
		    String s = URIComponent.setFragment(a[2], null);
		    try
		    {
			copyURL = new URL(s);
		    }
		    catch (MalformedURLException e)
		    {
		    }
		
		    if (copyURL == null)
			copyURL = FileUtil.fileToURL(new File(s));
		}
	    
		// Fall through.

	    case 2: // copyURL not specified
                // Every accepted case reaching here has at least two arguments, so a[0] and a[1]
                // exist below.
                break;
	}

	// "-" for either category or name leaves inURL null, so execute() opens the template dialog.
	if ("-".equals(a[0]) || "-".equals(a[1]))
	    return true;

	// Looked up without alerts, so a template that is not found just makes the command unprepared.
	inURL = findTemplate(a[0], a[1], null, false);

	return inURL != null;
    }
    
    public Object executeCommand(Gadget gadget, String args, 
	int offset, int length)
    {
	return RecordCommandSupport.execute(this, gadget, args, offset, length);
    }
    
    // RecordCommandSupport.ExecutableStep method (called by RecordCommandSupport)
    
    public Object execute(DocumentView gadget, String args, int offset, 
	int length)
    {
	// Prompts only for what is missing: the template dialog when inURL is null, the save dialog
	// when selectCopyURL is set.
	if (inURL == null || selectCopyURL)
	{
	    URL[] urls = promptUser(inURL, null, selectCopyURL);
	    if (urls == null)
		return EXECUTION_FAILED;

	    inURL = urls[0];

	    if (selectCopyURL)
		copyURL = urls[1];
	}

	// The wait cursor is cleared in finally, so it goes away even if doExec throws.
	app.waitCursor(true);
	try
	{
	    return doExec();
	}
	finally
	{
	    app.waitCursor(false);
	}
    }
}
