/*
 * A dialog that edits a topicref element's href, navtitle and locktitle values, passed in and
 * returned as an Info snapshot. editTopicref fills the form from an Info, shows the dialog, and
 * returns the Info that ok() builds, or null after cancel(). Choosing or creating a file writes
 * its path into the path field, relative to the edited document's source URL, and schedules a
 * delayed refresh. That refresh loads the target through DocumentCache, lists its topic ids in the
 * id combo and shows the selected topic's type, title and default navigation title. The
 * selectingId flag mutes combo events while the code itself refills the combo. The action commands
 * of the buttons, combo and timer match the public methods createFile, openFile, topicIdSelected
 * and updateForm.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.FilterByExtension;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.ThinBorder;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.DocumentCache;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

//-----------------------------------------------------------------------------
// EditTopicrefDialog
//-----------------------------------------------------------------------------

/**
   Actually edits a topicref element.
*/
public final class EditTopicrefDialog extends DialogBase implements Constants
{
    /**
       The values of a topicref element's, href, @navtitle, and @locktitle
       attributes.
    */
    public static final class Info
    {
	public Name topicrefName;
	public String href;
	public String navtitle;
	public boolean locktitle;

	/**
	 * Builds a snapshot from an existing element. An empty or "???" href becomes null. The
	 * navtitle comes first from DITAHelp.getNavtitleText and otherwise from the navtitle
	 * attribute, and an empty attribute value counts as absent.
	 */
	public static Info fromTopicref(Element topicref)
	{
	    Info info = new Info();
	    info.topicrefName = topicref.getName();

	    info.href = topicref.getAttribute(HREF_NAME);
	    if (info.href != null) {
		if (info.href.length() == 0 || "???".equals(info.href)) {
		    info.href = null;
		}
	    }

	    info.navtitle = DITAHelp.getNavtitleText(topicref);
	    if (info.navtitle == null) {
		info.navtitle = topicref.getTokenAttribute(NAVTITLE_NAME, null);
		if (info.navtitle != null && info.navtitle.length() == 0) {
		    info.navtitle = null;
		}
	    }

	    info.locktitle = DITAHelp.lookupLocktitle(topicref);

	    return info;
	}

	/**
	 * Creates a new element carrying only the attributes that hold information. locktitle is
	 * written only when it differs from defaultLocktitle: with locktitle true and a default of
	 * false, the element gets locktitle="yes", while equal values write nothing.
	 */
	public Element toTopicref(boolean defaultLocktitle)
	{
	    Element topicref = new Element(topicrefName);

	    if (href != null) {
		topicref.putAttribute(HREF_NAME, href);
	    }
	    if (navtitle != null) {
		topicref.putAttribute(NAVTITLE_NAME, navtitle);
	    }
	    if (locktitle != defaultLocktitle) {
		topicref.putAttribute(LOCKTITLE_NAME, locktitle ? "yes" : "no");
	    }

	    return topicref;
	}
	
	public boolean equals(Object o)
	{
	    if (o == null || !(o instanceof Info)) {
		return false;
	    }

	    Info i = (Info) o;
	    // Names are compared by reference; href and navtitle use ObjectUtil.equals, so two nulls
	    // count as equal.
	    return topicrefName == i.topicrefName &&
		ObjectUtil.equals(href , i.href) &&
		ObjectUtil.equals(navtitle , i.navtitle) &&
		locktitle == i.locktitle;
	}
    }

    /**
     * Item of the topic id combo. Equality uses only id, so the placeholder built from an existing
     * href matches the fully described entry collected later for the same id. Entries display and
     * sort by id, and a null id shows as "-".
     */
    private static final class IdComboEntry implements Comparable<IdComboEntry>
    {
	public final String id;
	public String type;
	public String title;
	public String navtitle;

	public IdComboEntry(String id)
	{
	    this.id = id;
	}

	public boolean equals(Object o)
	{
	    if (o == null || !(o instanceof IdComboEntry)) {
		return false;
	    }

	    IdComboEntry e = (IdComboEntry) o;
	    return ObjectUtil.equals(id, e.id);
	}

	public String toString()
	{
	    return id == null ? "-" : id;
	}

	public int compareTo(IdComboEntry e)
	{
	    return toString().compareTo(e.toString());
	}
    }

    /**
     * Shared "no topic id" item that the combo holds whenever no target document has been loaded.
     */
    private static final IdComboEntry NO_ID_ENTRY = new IdComboEntry(null);

    private JButton createButton;
    private JTextField pathField;
    private JButton openButton;
    
    /**
     * Raised while the code repopulates or reselects the combo, so topicIdSelected ignores the
     * action events this causes and does not schedule a refresh.
     */
    private boolean selectingId;
    private DefaultComboBoxModel idComboModel;
    private JComboBox idCombo;
    private JTextField typeField;
    private JTextField titleField;
    
    // ---

    private JTextField navtitleField;
    private JCheckBox locktitleToggle;
    private JTextField defaultNavtitleField;

    // Initialized by editTopicref().
    private Name topicrefName;
    private DocumentView docView;

    /**
       Initialized by ok() or cancel().
    */
    private Info result;

    //---

    /**
       Creates a dialog attached to specified parent dialog.

       @param parentDialog owner of this dialog; else null.
       @param title the title of this dialog.
    */
    public EditTopicrefDialog(Dialog parentDialog, String title)
    {
	super(parentDialog, title, 27);

	initGlassPane();
    }

    /**
       Creates a dialog attached to specified parent window.

       @param parentComponent owner of this dialog; else null.
       @param title the title of this dialog.
    */
    public EditTopicrefDialog(Component parentComponent, String title)
    {
	super(parentComponent, title, 27);

	initGlassPane();
    }

    /**
     * Lays out two titled panels. The top panel holds the file row, the path field with its browse
     * button, a hint, the topic id combo, and the read-only type and title fields. The bottom
     * panel holds the navtitle field, its hint, the locktitle box and the read-only default
     * navtitle. One GridBagConstraints is reused, so each step changes only the settings that
     * differ from the previous component.
     */
    protected Component createForm()
    {
	JPanel top = new JPanel(new BorderLayout(5, 10));
	top.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	
	//--------------------------------------------------

	JPanel center = new JPanel(new GridBagLayout());
	center.setBorder(BorderFactory.createTitledBorder(
	    Msg.msg("ETD.topicReference")));
	top.add(center, BorderLayout.NORTH);

	JPanel south = new JPanel(new GridBagLayout());
	south.setBorder(BorderFactory.createTitledBorder(
	    Msg.msg("ETD.navigationTitle")));
	top.add(south, BorderLayout.SOUTH);

	//--------------------------------------------------

	GridBagConstraints cons = new GridBagConstraints();
	cons.insets.top = 5;
	cons.insets.left = 5;
	cons.anchor = GridBagConstraints.WEST;

	Box buttonRow = Box.createHorizontalBox();
	cons.gridx = 0;
	cons.gridy = 0;
	cons.gridwidth = 3;
	cons.insets.right = 5;
	
	center.add(buttonRow, cons);

	String fileText = Msg.msg("ETD.file");
	JLabel fileLabel = new JLabel(DialogUtil.buttonLabel(fileText));
	DialogUtil.setDisplayedMnemonic(fileLabel, fileText);
	
	buttonRow.add(fileLabel);
	buttonRow.add(Box.createHorizontalStrut(5));
	
	String createFileText = Msg.msg("ETD.createFile");
	createButton = new JButton(
	    DialogUtil.buttonLabel(createFileText));
	DialogUtil.setMnemonic(createButton, createFileText);
	createButton.setActionCommand("createFile");
	createButton.addActionListener(this);
	buttonRow.add(createButton);

	// The path field spans two stretching columns and leaves the third column to the browse
	// button.
	pathField = new JTextField(50);
	cons.gridx = 0;
	++cons.gridy;
	cons.gridwidth = 2;
	cons.fill = GridBagConstraints.HORIZONTAL;
	cons.weightx = 1.0;
	cons.insets.top = 1;
	cons.insets.right = 0;
	center.add(pathField, cons);
	fileLabel.setLabelFor(pathField);

        ImageIcon browseIcon = new ImageIcon(
            EditTopicrefDialog.class.getResource("browse.png"));
	openButton = new JButton(browseIcon);
	DialogUtil.setIconic(openButton);
	openButton.setToolTipText(Msg.msg("ETD.openFile"));
	openButton.setActionCommand("openFile");
	openButton.addActionListener(this);
	cons.gridx += 2;
	cons.gridwidth = 1;
	cons.fill = GridBagConstraints.NONE;
	cons.weightx = 0.0;
	cons.insets.right = 5;
	center.add(openButton, cons);
	
	HintLabel hintLabel = new HintLabel(
	    Msg.msg("ETD.leaveEmptyHint", "href"));
	cons.gridx = 0;
	++cons.gridy;
	cons.gridwidth = 3;
	cons.insets.top = 1;
	center.add(hintLabel, cons);

        buttonRow = Box.createHorizontalBox();
	++cons.gridy;
	cons.insets.top = 15;
	center.add(buttonRow, cons);

	String topicidText = Msg.msg("ETD.topicId");
	JLabel topicidLabel = new JLabel(
	    DialogUtil.buttonLabel(topicidText));
	DialogUtil.setDisplayedMnemonic(topicidLabel, topicidText);
	
	buttonRow.add(topicidLabel);
	buttonRow.add(Box.createHorizontalStrut(5));

	// The combo starts with only the no-id item until a file is chosen or an href is loaded.
	idComboModel = new DefaultComboBoxModel();
	idComboModel.addElement(NO_ID_ENTRY);

	idCombo = new JComboBox(idComboModel);
	idCombo.setActionCommand("topicIdSelected");
	idCombo.addActionListener(this);
	buttonRow.add(idCombo);
	topicidLabel.setLabelFor(idCombo);
	
	typeField = new JTextField(10);
	configureInfoField(typeField);
	cons.gridx = 0;
	++cons.gridy;
	cons.gridwidth = 1;
	cons.fill = GridBagConstraints.HORIZONTAL;
	cons.insets.right = 0;
	cons.insets.bottom = 5;
	center.add(typeField, cons);
	
	titleField = new JTextField(50);
	configureInfoField(titleField);
	++cons.gridx;
	cons.gridwidth = 2;
	cons.weightx = 1.0;
	cons.insets.right = 5;
	center.add(titleField, cons);

	//--------------------------------------------------

	cons = new GridBagConstraints();
	cons.insets.top = 5;
	cons.insets.left = 5;
	cons.insets.right = 5;
	cons.anchor = GridBagConstraints.WEST;
	
	navtitleField = new JTextField(50);
	cons.gridx = 0;
	cons.gridy = 0;
	cons.fill = GridBagConstraints.HORIZONTAL;
	cons.weightx = 1.0;
	south.add(navtitleField, cons);

	hintLabel = new HintLabel(
	    Msg.msg("ETD.leaveEmptyHint", "navtitle"));
	++cons.gridy;
	cons.fill = GridBagConstraints.NONE;
	cons.weightx = 0.0;
	cons.insets.top = 1;
	south.add(hintLabel, cons);

	String locktitleTextTmpl = Msg.msg(
	    "ETD.overridesDefaultNavigationTitle");	

	locktitleToggle = new JCheckBox(
	    DialogUtil.buttonLabel(locktitleTextTmpl));
	DialogUtil.setMnemonic(locktitleToggle, locktitleTextTmpl);
        
	++cons.gridy;
	cons.insets.top = 15;
	south.add(locktitleToggle, cons);
	
	defaultNavtitleField = new JTextField(50);
	configureInfoField(defaultNavtitleField);
	++cons.gridy;
	cons.insets.top = 1;
	cons.insets.left = 25;
	cons.insets.bottom = 5;
	cons.fill = GridBagConstraints.HORIZONTAL;
	cons.weightx = 1.0;
	south.add(defaultNavtitleField, cons);
	
	return top;
    }

    /**
     * Makes a field display-only, with a thin border and a font two points smaller but never below
     * 8: size 12 becomes 10, size 9 becomes 8.
     */
    private void configureInfoField(JTextField field)
    {
	field.setEditable(false);
	field.setBorder(new ThinBorder(getBackground(), false));

	Font f = field.getFont();
	f = new Font(f.getFamily(), Font.PLAIN,
	    Math.max(8, f.getSize() - 2));
	field.setFont(f);
    }

    //---

    public void createFile()
    {
	// Runs the "XXE.new" command in create-only mode against the edited view. If the command is
	// absent, declines to prepare, or yields something other than a Document with a source URL,
	// the form is left unchanged.
	Command newCmd = Commands.getCommand("XXE.new");

	if (newCmd != null &&
	    newCmd.prepareCommand(docView, "- - - [createOnly]", -1, -1)) {

	    Object doc = newCmd.executeCommand(docView, "- - - [createOnly]", -1, -1);

	    if (doc != null && doc instanceof Document) {
		URL url = ((Document) doc).getSourceURL();

		if (url != null) {
		    setSelectedURL(url);
		}
	    }
	}
    }

    public void openFile()
    {
	// The browse dialog starts at the file already typed, or at the edited document when the path
	// field is empty or cannot be resolved.
	URL selectedURL = getSelectedURL();
	URL selectedURL2 = selectedURL;
	if (selectedURL2 == null) {
	    selectedURL2 = docView.getDocument().getSourceURL();
	}

	ChooseFileOptions options = new ChooseFileOptions();
	options.filterList = new ArrayList<>();

	FilterByExtension dita = new FilterByExtension(new String[] {
	    "dita"
	});
	options.filterList.add(dita);
	options.filterList.add(new FilterByExtension(new String[] {
	    "xml"
	}));
	// Both .dita and .xml filters are offered, with .dita active.
	options.activeFilter = dita;

	URL u = ChooseURL.chooseOpenFileURL(this, selectedURL2, options);
	// Picking the file already selected does nothing, so the current topic choice survives.
	if (u != null && !u.equals(selectedURL)) {
	    setSelectedURL(u);
	}
    }

    /**
     * Resolves the path field against the edited document's URL and drops any fragment. It returns
     * null for an empty or malformed path, which ok() treats as an invalid href.
     */
    private URL getSelectedURL()
    {
	URL selectedURL = null;

	String path = pathField.getText().trim();
	if (path != null && path.length() > 0) {
	    URL baseURL = docView.getDocument().getSourceURL();
	    try {
		selectedURL = URLUtil.createURL(baseURL, path);
		if (selectedURL.getRef() != null) {
		    selectedURL = URLUtil.setRawFragment(selectedURL, null);
		}
	    } catch (MalformedURLException ex) {
	    }
	}

	return selectedURL;
    }

    /**
     * Shows the new target relative to the edited document, or as an absolute URL when that
     * document has no source URL. It then resets the combo to the no-id item, clears every derived
     * field and the navtitle, and leaves the reload to the delayed refresh.
     */
    private void setSelectedURL(URL url)
    {
	URL baseURL = docView.getDocument().getSourceURL();
	String path;
	if (baseURL != null) {
	    path = URLUtil.getRawRelativePath(url, baseURL);
	} else {
	    path = url.toExternalForm();
	}

	pathField.setText(path);

	selectingId = true;
	idComboModel.removeAllElements();
	idComboModel.addElement(NO_ID_ENTRY);
	idCombo.setSelectedIndex(0);
	selectingId = false;

	typeField.setText("");
	titleField.setText("");

	navtitleField.setText("");
	defaultNavtitleField.setText("");

	updateFormLater();
    }

    /**
     * Only selections the user makes trigger a refresh; refills done by the code are filtered out
     * by selectingId.
     */
    public void topicIdSelected()
    {
	if (!selectingId) {
	    updateFormLater();
	}
    }

    /**
     * Each call starts its own timer, so several calls within 250 ms each lead to a separate
     * refresh on the Swing event thread.
     */
    private void updateFormLater()
    {
	// One-shot timer firing "updateForm" after a short delay.
	Timer timer = new Timer(250, this);
	timer.setRepeats(false);
	timer.setActionCommand("updateForm");

	timer.start();
    }

    /**
     * The wait cursor and selectingId are reset in finally, so a failing refresh cannot leave the
     * combo muted.
     */
    public void updateForm()
    {
	waitCursor(true);
	selectingId = true;
	try {
	    doUpdateForm();
	} finally {
	    selectingId = false;
	    waitCursor(false);
	}
    }

    /**
     * Rebuilds the combo and info fields from the target file. A missing, unloadable or topic-free
     * file clears the info fields but leaves the combo unchanged.
     */
    private void doUpdateForm()
    {
	Document doc = null;
	URL url = getSelectedURL();
	if (url != null) {
	    try {
		// Load failures are swallowed and treated like a file with no topics.
		doc = DocumentCache.getCache().getDocument(url);
	    } catch (Exception ex) {
	    }
	}

	ArrayList<IdComboEntry> entries = null;
	if (doc != null) {
	    entries = new ArrayList<IdComboEntry>();
	    collectTopics(doc.getRootElement(), entries);
	    if (entries.size() == 0) {
		entries = null;
	    }
	}

	if (entries == null) {
	    typeField.setText("");
	    titleField.setText("");
	    defaultNavtitleField.setText("");
	} else {
	    // The first collected entry is the outermost topic, because collectTopics visits parents
	    // before children. Its details are copied into a fresh no-id entry, so choosing "-" shows
	    // the root topic's type and titles.
	    IdComboEntry rootType = entries.get(0);
	    IdComboEntry noId = new IdComboEntry(null);
	    noId.type = rootType.type;
	    noId.title = rootType.title;
	    noId.navtitle = rootType.navtitle;

	    if (entries.size() > 1) {
		Collections.sort(entries);
	    }

	    IdComboEntry oldSelection = (IdComboEntry)
		idCombo.getSelectedItem();
	    IdComboEntry newSelection = null;

	    idComboModel.removeAllElements();
	    idComboModel.addElement(noId);

	    // The previous selection is kept when an entry with the same id exists. If the old id was
	    // "intro" and the file has "intro" and "setup", "intro" is reselected with its loaded
	    // title; otherwise the selection falls back to the no-id entry.
	    for (IdComboEntry e : entries) {
		if (e.equals(oldSelection)) {
		    newSelection = e;
		}
		idComboModel.addElement(e);
	    }
	    if (newSelection == null) {
		newSelection = noId;
	    }

	    idCombo.setSelectedItem(newSelection);

	    typeField.setText(newSelection.type == null ? "" : newSelection.type);
	    titleField.setText(newSelection.title == null ? "" : newSelection.title);
	    defaultNavtitleField.setText(newSelection.navtitle == null ? "" : newSelection.navtitle);
	}
    }
    
    /**
     * Walks the tree depth-first in document order. It records each topic-class element whose id
     * is a valid XML name and descends into every child element, including nested topics and
     * topics without a usable id.
     */
    private static void collectTopics(Element elem, List<IdComboEntry> entries)
    {
	if (DITAHelp.hasClass(elem, "topic/topic")) {
	    IdComboEntry entry = new IdComboEntry(
		elem.getAttribute(ID_NAME));

	    if (entry.id != null && XMLText.isName(entry.id)) {
		entry.type = elem.getName().localPart;

		// The title is taken only from a first child of class topic/title. The navtitle is taken
		// only from the first child of a second child of class topic/titlealts, and falls back to
		// the title.
		Element child = elem.getChildElement(0);
		if (child != null && DITAHelp.hasClass(child, "topic/title")) {
		    entry.title = child.getAllText(true);
		}

		child = elem.getChildElement(1);
		if (child != null && DITAHelp.hasClass(child, "topic/titlealts")) {
		    child = child.getChildElement(0);
		    if (child != null && DITAHelp.hasClass(child, "topic/navtitle")) {
			entry.navtitle = child.getAllText(true);
		    }
		}

		if (entry.navtitle == null) {
		    entry.navtitle = entry.title;
		}

		entries.add(entry);
	    }
	}

	Node child = elem.getFirstChild();
	while (child != null) {
	    if (child.getType() == Node.Type.ELEMENT) {
		collectTopics((Element) child, entries);
	    }

	    child = child.getNextSibling();
	}
    }

    //----------------------------------
    // DialogBase
    //----------------------------------

    /**
       @override
    */
    public void ok()
    {
	// Builds the result from the form. An empty path means no href. A path that does not resolve
	// flags the field, clears result and keeps the dialog open.
	result = new Info();
	result.topicrefName = topicrefName;

	result.href = pathField.getText().trim();
	if (result.href.length() == 0) {
	    result.href = null;
	} else {
	    // Valid URL ?
	    if (getSelectedURL() == null) {
		DialogUtil.badField(pathField);
		result = null;
		return;
	    }

	    IdComboEntry entry = (IdComboEntry)
		idCombo.getSelectedItem();
	    if (entry != null && entry.id != null) {
		// The raw path text, not the resolved URL, is stored, with the quoted topic id appended as
		// a fragment: path "a.dita" and id "intro" give "a.dita#intro".
		result.href = new StringBuilder().
		    append(result.href).append("#").
		    append(URIComponent.quoteFragment(entry.id)).
		    toString();
	    }
	}

	// Whitespace in the navtitle is collapsed, and a blank title becomes null so toTopicref omits
	// the attribute.
	result.navtitle = XMLText.collapseWhiteSpace(
	    navtitleField.getText());
	if (result.navtitle.length() == 0) {
	    result.navtitle = null;
	}
	result.locktitle = locktitleToggle.isSelected();

	setVisible(false);
	dispose();
    }

    /**
       @override
    */
    public void cancel()
    {
	// A null result makes editTopicref return null, meaning nothing changed.
	result = null;

	setVisible(false);
	dispose();
    }

    /**
     * Needs the form to exist, and stores docView before any path is resolved. When edit is false,
     * the file and id controls are disabled, and the locktitle box is disabled but keeps the
     * element's value, while the navtitle stays editable. It returns whatever result holds once
     * setVisible(true) returns.
     */
    public Info editTopicref(Info info, boolean edit, DocumentView docView)
    {
	topicrefName = info.topicrefName;
	this.docView = docView;

	createButton.setEnabled(
	    edit && Commands.isRegistered("XXE.new"));
	pathField.setEnabled(edit);
	openButton.setEnabled(edit);
	idCombo.setEnabled(edit);

	// splitHref() fills tmp[0] with the path and tmp[1] with the topic id. When there is no href,
	// both stay null and the path field starts empty.
	String[] tmp = new String[3];
	if (info.href != null) {
	    DITAHelp.splitHref(info.href, tmp);
	}

	pathField.setText(tmp[0] == null ? "" : tmp[0]);

	selectingId = true;

	idComboModel.removeAllElements();
	idComboModel.addElement(NO_ID_ENTRY);

	// Only the id from the href is placed in the combo and selected, as the last index, while
	// selectingId is raised. The delayed refresh later replaces it with the loaded entry of the
	// same id.
	if (tmp[1] != null) {
	    idComboModel.addElement(new IdComboEntry(tmp[1]));
	}
	idCombo.setSelectedIndex(idComboModel.getSize() - 1);

	selectingId = false;

	navtitleField.setText(info.navtitle == null ? "" : info.navtitle);

	locktitleToggle.setEnabled(edit);
	// When the reference cannot be edited, the box is disabled but keeps what the element says.
	locktitleToggle.setSelected(info.locktitle);

	getRootPane().setDefaultButton(dialogButtons[0]);
	pack();
	setLocationRelativeTo(dialogAnchor);

	// Focus goes to the first editable field of interest: the path when the reference can be
	// edited, otherwise the navtitle.
	if (edit) {
	    pathField.requestFocus();
	} else {
	    navtitleField.requestFocus();
	}


	// The target file is loaded only when the href had a path part.
	if (tmp[0] != null) {
	    updateFormLater();
	}

	// Cleared before showing, so closing without ok() yields null.
	result = null;
	setVisible(true);

	return result;
    }
}

//-----------------------------------------------------------------------------
