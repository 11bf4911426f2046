/*
 * Presents a form for the resource a module element declares or references, a render-as element
 * name and, when editing a structure, a default format. An Info, which fromElement can read from
 * an element's attributes, goes with a DocumentView into editModule, which loads the controls,
 * shows the dialog and returns the Info that ok() assembled, or null after cancel(). Three radio
 * buttons in one group choose between declaring a new resource (href plus new id), using an
 * existing one by id, or none, and toggleResource enables only the matching controls. ok() checks
 * the fields against the document's resources through ResourceInfo and keeps the dialog open on
 * any error. The document view is stored per editModule call and every lookup reads it, so the
 * action methods assume editModule has run.
 */
package com.obdelio.xmleditext.assembly;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.FilterByExtension;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ItemSelectorDialog;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.filechooser.FileFilter;

/**
 * Form fields are created once and reused across editModule calls, which clear and refill them
 * each time. The action command strings set on the buttons match the names of the public methods
 * below.
 */
@SuppressWarnings("serial")
public final class EditModuleDialog extends DialogBase implements Constants {
    /**
     * Fixed at construction; when false the default-format row is never built and its two fields
     * stay null, which getDefaultFormat checks.
     */
    private boolean editingStructure;
    private JRadioButton declareResourceToggle;
    private JRadioButton useResourceToggle;
    private JRadioButton noResourceToggle;
    private ButtonGroup resourceGroup;
    private JButton createResourceButton;
    private JTextField resourceHrefField;
    private JButton chooseResourceButton;
    private HintLabel resourceHrefHint;
    private JTextField resourceIdField;
    private JTextField resourceRefField;
    private JButton resourceRefButton;
    private JCheckBox contentOnlyToggle;
    private JCheckBox omitTitlesToggle;
    private DefaultComboBoxModel renderAsComboModel;
    private JComboBox renderAsCombo;
    private DefaultComboBoxModel defaultFormatComboModel;
    private JComboBox defaultFormatCombo;

    /**
     * Set by each editModule call and read by every lookup, chooser and validation step, so those
     * methods need editModule to have run first.
     */
    private DocumentView docView;
    /**
     * Null until ok() passes; cancel() and editModule reset it to null, so a closed dialog yields
     * null unless every check in ok() passed.
     */
    private Info result;

    /**
     * Carries the module settings into and out of editModule; a null or false field means that
     * setting is left unspecified.
     */
    public static final class Info
    {
	/**
	 * Id of the referenced resource, or, when newResourceURL is set, the id the new declaration
	 * gets.
	 */
	public String resourceRef;
	public boolean contentOnly;
	public boolean omitTitles;
	// NULL if no resource to be declared.
	public URL newResourceURL;
	public Name renderAs;
	public String defaultFormat;

	/**
	 * Reads the module attributes named in Constants, defaulting to null or false when one is
	 * absent. newResourceURL is never set here, so an Info built this way opens editModule in
	 * use-resource or no-resource mode. The render-as QName is parsed with the element as context.
	 */
	public static Info fromElement(Element e)
	{
	    Info info = new Info();
	    info.resourceRef = e.getNmtokenAttribute(RESOURCEREF_ATTR, null);
	    info.contentOnly = e.getBooleanAttribute(CONTENTONLY_ATTR, false);
	    info.omitTitles = e.getBooleanAttribute(OMITTITLES_ATTR, false);

	    String qname = e.getNmtokenAttribute(RENDERAS_ATTR, null);
	    if (qname != null) {
		info.renderAs = Name.parse(qname, false, e);
	    }

	    info.defaultFormat = e.getNmtokenAttribute(DEFAULTFORMAT_ATTR, null);
	    return info;
	}

	/**
	 * Lists only fields that differ from their defaults. Example: resourceRef r1 with contentOnly
	 * gives EditModuleDialog.Info[resourceRef=r1 contentOnly=true]; with resourceRef null the text
	 * after the bracket starts with a space.
	 */
	public String toString()
	{
	    StringBuilder b = new StringBuilder("EditModuleDialog.Info[");

	    if (resourceRef != null) {
		b.append("resourceRef=");
		b.append(resourceRef);
	    }

	    if (contentOnly) {
		b.append(" contentOnly=true");
	    }

	    if (omitTitles) {
		b.append(" omitTitles=true");
	    }

	    if (newResourceURL != null) {
		b.append(" newResourceURL=");
		b.append(newResourceURL);
	    }

	    if (renderAs != null) {
		b.append(" renderAs=");
		b.append(renderAs);
	    }

	    if (defaultFormat != null) {
		b.append(" defaultFormat=");
		b.append(defaultFormat);
	    }

	    b.append(']');
	    return b.toString();
	}
    }

    /**
     * The flag is stored first, since createForm reads it when the form is built.
     */
    public EditModuleDialog(Component dialogAnchor, String title,
			    boolean editingStructure)
    {
	super(DialogUtil.getDialogOwner(dialogAnchor), title, true);
	this.editingStructure = editingStructure;

	initialize(dialogAnchor, 82);
	setHelpId("edit_module_dialog");

	initGlassPane();
    }

    /**
     * Lays out one grid: the resource panel across both columns, the no-resource radio, then label
     * and combo rows. The single GridBagConstraints is changed between adds, so insets, fill and
     * weights carry over to later rows unless reset.
     */
    protected Component createForm()
    {
	JPanel p = new JPanel(new GridBagLayout());
	GridBagConstraints gc = new GridBagConstraints();
	gc.insets.top = 5;
	gc.insets.left = 5;
	gc.insets.right = 5;
	gc.anchor = GridBagConstraints.WEST;

	gc.gridx = 0;
	gc.gridy = 0;
	gc.gridwidth = 2;
	gc.fill = GridBagConstraints.BOTH;
	gc.weightx = 1.0;
	gc.weighty = 1.0;
	p.add(createResourceRefForm(), DialogUtil.px(gc));

	String noResourceText = Msg.msg("EMD.noResource");
	noResourceToggle = new JRadioButton(DialogUtil.buttonLabel(noResourceText));
	DialogUtil.setMnemonic(noResourceToggle, noResourceText);
	noResourceToggle.setActionCommand("toggleResource");
	noResourceToggle.addActionListener(this);
	gc.gridy++;
	gc.fill = GridBagConstraints.NONE;
	gc.weightx = 0.0;
	gc.weighty = 0.0;
	p.add(noResourceToggle, DialogUtil.px(gc));

	// The group can only be filled here, after createResourceRefForm has created the declare and
	// use radios inside nested panels; one group spanning the panels keeps the three choices
	// exclusive.
	resourceGroup = new ButtonGroup();
	resourceGroup.add(declareResourceToggle);
	resourceGroup.add(useResourceToggle);
	resourceGroup.add(noResourceToggle);

	// The label wording takes structure or module from the flag.
	String renderAsText = Msg.msg("EMD.renderAs",
	    editingStructure ? "structure" : "module");

	JLabel renderAsLabel = new JLabel(DialogUtil.buttonLabel(renderAsText));
	DialogUtil.setDisplayedMnemonic(renderAsLabel, renderAsText);
	gc.gridy++;
	gc.gridwidth = 1;
	gc.insets.top = 30;
	gc.insets.right = 0;
	// Without a following default-format row this row is the last, so it takes the bottom margin.
	gc.insets.bottom = (editingStructure) ? 0 : 20;
	p.add(renderAsLabel, DialogUtil.px(gc));

	renderAsComboModel = new DefaultComboBoxModel();
	renderAsCombo = new JComboBox(renderAsComboModel);
	renderAsCombo.setEditable(true);
	gc.gridx++;
	gc.insets.right = 5;
	p.add(renderAsCombo, DialogUtil.px(gc));

	renderAsLabel.setLabelFor(renderAsCombo);

	// For modules the form ends here, and defaultFormatCombo and its model stay null.
	if (!editingStructure) {
	    return p;
	}

	String defaultFormatText = Msg.msg("EMD.defaultFormat");

	JLabel defaultFormatLabel =
	    new JLabel(DialogUtil.buttonLabel(defaultFormatText));
	DialogUtil.setDisplayedMnemonic(defaultFormatLabel, defaultFormatText);
	gc.gridx = 0;
	gc.gridy++;
	gc.insets.top = 20;
	gc.insets.right = 0;
	gc.insets.bottom = 20;
	p.add(defaultFormatLabel, DialogUtil.px(gc));

	defaultFormatComboModel = new DefaultComboBoxModel();
	defaultFormatCombo = new JComboBox(defaultFormatComboModel);
	defaultFormatCombo.setEditable(true);
	gc.gridx++;
	gc.insets.right = 5;
	p.add(defaultFormatCombo, DialogUtil.px(gc));

	defaultFormatLabel.setLabelFor(defaultFormatCombo);
	return p;
    }

    /**
     * Stacks the declare, use and content-option panels; each creator also assigns the fields it
     * builds, so this must run before anything refers to them.
     */
    private JPanel createResourceRefForm()
    {
	JPanel p = new JPanel(DialogUtil.pxBorderLayout(5, 10));
	p.setBorder(BorderFactory.createCompoundBorder
	    (BorderFactory.createTitledBorder(Msg.msg("EMD.resource")), 
	     DialogUtil.pxEmptyBorder(5, 5, 5, 5)));

	p.add(createDeclareResourceForm(), BorderLayout.NORTH);
	p.add(createUseResourceForm(), BorderLayout.CENTER);
	p.add(createContentForm(), BorderLayout.SOUTH);
	return p;
    }

    /**
     * Four rows: declare radio with create button, href field with browse button, the base-URL
     * hint, and the new-id field. A left inset of 25 indents the dependent rows under the radio.
     */
    private JPanel createDeclareResourceForm()
    {
	JPanel p = new JPanel(new GridBagLayout());
	p.setBorder(BorderFactory.createTitledBorder((Border) null));
	GridBagConstraints gc = new GridBagConstraints();
	gc.insets.top = 5;
	gc.insets.left = 5;
	gc.insets.right = 5;
	gc.anchor = GridBagConstraints.WEST;

	Box b = Box.createHorizontalBox();
	gc.gridx = 0;
	gc.gridy = 0;
	gc.gridwidth = 2;
	p.add(b, DialogUtil.px(gc));

	String declareText = Msg.msg("EMD.declareResource");
	declareResourceToggle = new JRadioButton(DialogUtil.buttonLabel(declareText));
	DialogUtil.setMnemonic(declareResourceToggle, declareText);
	declareResourceToggle.setActionCommand("toggleResource");
	declareResourceToggle.addActionListener(this);
	b.add(declareResourceToggle);
	b.add(DialogUtil.pxHorizontalStrut(5));

	String createText = Msg.msg("EMD.createResource");
	IconResource icon = new IconResource(EditModuleDialog.class, "create.png");
	createResourceButton = new JButton(DialogUtil.buttonLabel(createText), icon);
	// Giving the same icon for the disabled state keeps it from being greyed when toggleResource
	// disables the button.
	createResourceButton.setDisabledIcon(icon);
	DialogUtil.setMnemonic(createResourceButton, createText);
	createResourceButton.setActionCommand("createResource");
	createResourceButton.addActionListener(this);
	b.add(createResourceButton);

	resourceHrefField = new JTextField(50);
	gc.gridx = 0;
	gc.gridy++;
	gc.gridwidth = 1;
	gc.fill = GridBagConstraints.HORIZONTAL;
	gc.weightx = 1.0;
	gc.insets.top = 1;
	gc.insets.left = 25;
	gc.insets.right = 0;
	p.add(resourceHrefField, DialogUtil.px(gc));

	icon = new IconResource(EditModuleDialog.class, "browse.png");
	chooseResourceButton = new JButton(icon);
	chooseResourceButton.setDisabledIcon(icon);
	DialogUtil.setIconic(chooseResourceButton);
	chooseResourceButton.setToolTipText(Msg.msg("EMD.chooseResource"));
	chooseResourceButton.setActionCommand("chooseResource");
	chooseResourceButton.addActionListener(this);
	gc.gridx++;
	gc.fill = GridBagConstraints.NONE;
	gc.weightx = 0.0;
	gc.insets.left = 5;
	gc.insets.right = 5;
	p.add(chooseResourceButton, DialogUtil.px(gc));

	// Built with a null base URL at first; editModule replaces the text with one derived from the
	// document's URL.
	resourceHrefHint = new HintLabel(resourceHrefHint(null));
	gc.gridx = 0;
	gc.gridy++;
	gc.gridwidth = 2;
	gc.insets.top = 1;
	gc.insets.left = 25;
	p.add(resourceHrefHint, DialogUtil.px(gc));

	b = Box.createHorizontalBox();
	gc.gridy++;
	gc.insets.top = 20;
	gc.insets.bottom = 5;
	p.add(b, DialogUtil.px(gc));

	String newIdText = Msg.msg("EMD.newResourceId");
	JLabel idLabel = new JLabel(DialogUtil.buttonLabel(newIdText));
	DialogUtil.setDisplayedMnemonic(idLabel, newIdText);
	b.add(idLabel);
	b.add(DialogUtil.pxHorizontalStrut(5));

	resourceIdField = new JTextField(20);
	b.add(resourceIdField);

	idLabel.setLabelFor(resourceIdField);
	return p;
    }

    /**
     * Shows the base URL that relative hrefs resolve against, shortened to 50 characters; with no
     * base URL a run of 50 question marks fills the same slot.
     */
    private String resourceHrefHint(URL baseURL)
    {
	String baseHref = null;
	if (baseURL == null) {
	    baseHref = "??????????????????????????????????????????????????";
	} else {
	    baseHref = URLUtil.toShortDisplayForm(baseURL, 50);
	}

	return Msg.msg("EMD.relativeHrefHint", baseHref);
    }

    /**
     * One row: use radio, id field, list button, then a strut with weightx 1.0 that takes all
     * spare width so the other items stay at the left.
     */
    private JPanel createUseResourceForm()
    {
	JPanel p = new JPanel(new GridBagLayout());
	p.setBorder(BorderFactory.createTitledBorder((Border) null));
	GridBagConstraints gc = new GridBagConstraints();
	gc.insets.top = 5;
	gc.insets.left = 5;
	gc.insets.bottom = 5;
	gc.anchor = GridBagConstraints.WEST;

	String useText = Msg.msg("EMD.useResource");
	useResourceToggle = new JRadioButton(DialogUtil.buttonLabel(useText));
	DialogUtil.setMnemonic(useResourceToggle, useText);
	useResourceToggle.setActionCommand("toggleResource");
	useResourceToggle.addActionListener(this);
	gc.gridx = 0;
	gc.gridy = 0;
	p.add(useResourceToggle, DialogUtil.px(gc));

	resourceRefField = new JTextField(20);
	gc.gridx++;
	p.add(resourceRefField, DialogUtil.px(gc));

	IconResource icon = new IconResource(EditModuleDialog.class, "list.png");
	resourceRefButton = new JButton(icon);
	resourceRefButton.setDisabledIcon(icon);
	DialogUtil.setIconic(resourceRefButton);
	resourceRefButton.setToolTipText(Msg.msg("EMD.chooseResourceRef"));
	resourceRefButton.setActionCommand("chooseResourceRef");
	resourceRefButton.addActionListener(this);
	gc.gridx++;
	p.add(resourceRefButton, DialogUtil.px(gc));

	gc.gridx++;
	gc.fill = GridBagConstraints.HORIZONTAL;
	gc.weightx = 1.0;
	p.add(DialogUtil.pxHorizontalStrut(5), DialogUtil.px(gc));

	return p;
    }

    /**
     * omitTitles is indented under contentOnly and has no listener; only contentOnly reacts,
     * through toggleContentOnly.
     */
    private JPanel createContentForm()
    {
	JPanel p = new JPanel(new GridBagLayout());
	GridBagConstraints gc = new GridBagConstraints();
	gc.anchor = GridBagConstraints.WEST;
	gc.fill = GridBagConstraints.NONE;
	gc.weightx = 1.0;

	String contentOnlyText = Msg.msg("EMD.contentOnly");
	contentOnlyToggle = new JCheckBox(DialogUtil.buttonLabel(contentOnlyText));
	DialogUtil.setMnemonic(contentOnlyToggle, contentOnlyText);
	contentOnlyToggle.setActionCommand("toggleContentOnly");
	contentOnlyToggle.addActionListener(this);
	gc.gridx = 0;
	gc.gridy = 0;
	p.add(contentOnlyToggle, DialogUtil.px(gc));

	String omitTitlesText = Msg.msg("EMD.omitTitles");
	omitTitlesToggle = new JCheckBox(DialogUtil.buttonLabel(omitTitlesText));
	DialogUtil.setMnemonic(omitTitlesToggle, omitTitlesText);
	gc.gridy++;
	gc.insets.top = 5;
	gc.insets.left = 25;
	p.add(omitTitlesToggle, DialogUtil.px(gc));

	return p;
    }

    /**
     * Enables controls by the selected radio: declare turns on href, browse, create and id; use
     * turns on the id field and list button; none disables both content options. Disabled fields
     * keep their text, e.g. with use selected the href field is greyed but not cleared, and ok()
     * reads only the selected mode's fields.
     */
    public void toggleResource()
    {
	boolean declare = declareResourceToggle.isSelected();
	boolean use = useResourceToggle.isSelected();

	createResourceButton.setEnabled(declare);
	resourceHrefField.setEnabled(declare);
	chooseResourceButton.setEnabled(declare);
	resourceIdField.setEnabled(declare);

	resourceRefField.setEnabled(use);
	resourceRefButton.setEnabled(use);

	contentOnlyToggle.setEnabled(declare || use);
	omitTitlesToggle.setEnabled(declare || use);
    }

    /**
     * Content-only implies omitted titles: checking it forces omitTitles on and locks it;
     * unchecking clears and unlocks it, so an earlier omitTitles choice is lost.
     */
    public void toggleContentOnly()
    {
	if (contentOnlyToggle.isSelected()) {
	    omitTitlesToggle.setSelected(true);
	    omitTitlesToggle.setEnabled(false);
	} else {
	    omitTitlesToggle.setSelected(false);
	    omitTitlesToggle.setEnabled(true);
	}
    }

    /**
     * Looks up a command by name and runs it with a fixed action name and no position (-1, -1),
     * executing only if prepareCommand reports it enabled. When the result is a Document with a
     * source URL, that URL fills the href and id fields; in every other case the dialog is left
     * unchanged.
     */
    public void createResource()
    {
	Command createOnlyCommand = Commands.getCommand("XXE.new");

	if (createOnlyCommand != null) {
	    String selectedActionName = "- - - [createOnly]";

	    boolean enabled = createOnlyCommand.prepareCommand(
		docView, selectedActionName, -1, -1);

	    if (enabled) {
		Object o = createOnlyCommand.executeCommand(
		    docView, selectedActionName, -1, -1);

		if (o != null && (o instanceof Document)) {
		    Document doc = (Document) o;
		    URL newResourceURL = doc.getSourceURL();

		    if (newResourceURL != null) {
			setResourceURL(newResourceURL);
		    }
		}
	    }
	}
    }

    /**
     * The href is made relative to the edited document's URL when it has one, otherwise the
     * absolute form is used; the proposed id comes from ResourceInfo.createId for the same URL and
     * document. Both fields are overwritten.
     */
    private void setResourceURL(URL url)
    {
	Document doc = docView.getDocument();
	URL docURL = doc.getSourceURL();

	String href = null;
	if (docURL != null) {
	    href = URLUtil.getRawRelativePath(url, docURL);
	} else {
	    href = url.toExternalForm();
	}

	resourceHrefField.setText(href);
	resourceIdField.setText(ResourceInfo.createId(url, doc));
    }

    /**
     * Opens a file chooser seeded from the current href, or from the document's own URL when the
     * href is empty or malformed.
     */
    public void chooseResource()
    {
	// coerce=true drops any fragment, so only the resource address seeds the chooser and the
	// filter.
	URL currentResourceURL = getResourceURL(true);
	URL initialDirectoryURL = currentResourceURL;
	if (initialDirectoryURL == null) {
	    initialDirectoryURL = docView.getDocument().getSourceURL();
	}

	ChooseFileOptions options = new ChooseFileOptions();
	options.filterList = new ArrayList<FileFilter>();
	FilterByExtension currentFilter = null;

	if (currentResourceURL != null) {
	    currentFilter = FilterByExtension.create(currentResourceURL);
	}

	// A default extension is skipped when the current file's suffix matches it case-insensitively
	// from its second character on. Example: with a suffix of .xml the list becomes dbk, dita,
	// html, xhtml, then the current filter; with no href all five defaults are added.
	String[] defaultExts = { "dbk", "dita", "html", "xhtml", "xml" };

	for (String ext : defaultExts) {
	    if (currentFilter == null ||
		!currentFilter.getFileNameSuffix().regionMatches(
		   true, 1, ext, 0, ext.length())) {
		options.filterList.add(new FilterByExtension(new String[] { ext }));
	    }
	}

	if (currentFilter != null) {
	    options.filterList.add(currentFilter);
	}

	// The last filter becomes active: the current file's filter when there is one, otherwise xml.
	options.activeFilter =
	    (FileFilter) options.filterList.get(options.filterList.size() - 1);

	URL resourceURL = ChooseURL.chooseOpenFileURL(
	    this, initialDirectoryURL, options);

	// A null URL from the chooser means nothing was chosen, so the fields are left as they are.
	if (resourceURL != null) {
	    setResourceURL(resourceURL);
	}
    }

    /**
     * Resolves the href field against the document's URL and returns null for an empty or
     * malformed field. With coerce set any fragment is removed, so ch1.xml#intro resolves as
     * ch1.xml.
     */
    private URL getResourceURL(boolean coerce)
    {
	URL resourceURL = null;

	String url = resourceHrefField.getText().trim();
	if (url.length() > 0) {
	    URL baseURL = docView.getDocument().getSourceURL();
	    try {
		resourceURL = URLUtil.createURL(baseURL, url);
		if (coerce && resourceURL.getRef() != null) {
		    resourceURL = URLUtil.setRawFragment(resourceURL, null);
		}
	    } catch (MalformedURLException ignored) {
	    }
	}

	return resourceURL;
    }

    /**
     * Defers the work to a later event-queue task that shows a wait cursor while resources are
     * gathered; the list dialog itself opens in a further task.
     */
    public void chooseResourceRef()
    {
	SwingUtilities.invokeLater(new Runnable() {
		public void run()
		{
		    waitCursor(true);
		    try {
			doChooseResourceRef();
		    } finally {
			waitCursor(false);
		    }
		}
	    });
    }

    /**
     * Collects every resource of the document, wraps each in a LabeledValue labelled by its id,
     * and preselects the one whose id equals the field text; an empty field preselects nothing.
     */
    private void doChooseResourceRef()
    {
	String cid = resourceRefField.getText().trim();
	if (cid.length() == 0) {
	    cid = null; // unspecified
	}

	ResourceInfo[] resources = ResourceInfo.getAll(docView.getDocument());

	LabeledValue selectedResource = null;
	final LabeledValue[] urls = new LabeledValue[resources.length];
	for (int i = 0; i < resources.length; ++i) {
	    ResourceInfo resource = resources[i];

	    ResourceInfo.getTitle(resource);
	    LabeledValue url = new LabeledValue(resource.id /*label*/, resource);
	    if (cid != null && cid.equals(resource.id)) {
		selectedResource = url;
	    }

	    urls[i] = url;
	}

	// Final copies let the inner task see the array and the preselection; because the dialog opens
	// in a new task, the first wait cursor is cleared before it appears.
	final LabeledValue finalSelectedURL = selectedResource;

	SwingUtilities.invokeLater(new Runnable() {
		public void run()
		{
		    waitCursor(true);
		    try {
			doChooseResourceRef(urls, finalSelectedURL);
		    } finally {
			waitCursor(false);
		    }
		}
	    });
    }

    /**
     * Shows the ids in a selector using the plain font and the resource renderer; a null return
     * means nothing was picked and the field is kept, otherwise the chosen id replaces its text.
     */
    private void doChooseResourceRef(LabeledValue[] urls,
				     LabeledValue selectedResource)
    {
	String title = DialogUtil.dialogTitle(Msg.msg("EMD.chooseResourceRef"));

	ItemSelectorDialog dialog = new ItemSelectorDialog(this, title, 10, 45) {
		protected void initialize(Component dialogAnchor,
					  int visibleRows, int charWidth)
		{
		    super.initialize(dialogAnchor, visibleRows, charWidth);

		    // Keeps the list font's family and size but forces the plain style.
		    Font font = list.getFont();
		    list.setFont(new Font(font.getFamily(),
					  Font.PLAIN, font.getSize()));

		    list.setCellRenderer(new ResourceRefRenderer());
		}
	    };

	dialog.setSingleClick(true);
	dialog.setPressSpaceToAppend(true);

	LabeledValue resource = (LabeledValue)
	    dialog.selectItem(urls, false, selectedResource);

	if (resource == null) {
	    return;
	}

	resourceRefField.setText(resource.label);
    }

    /**
     * Draws each resource as up to three HTML lines: bold id, then document name and title when
     * both are known, then the shortened URL. Every piece of text is escaped before it goes into
     * the markup.
     */
    public static class ResourceRefRenderer extends ZebraRenderer
    {
	public Component getListCellRendererComponent(
	    JList list, Object value, int index, 
	    boolean isSelected, boolean cellHasFocus)
	{
	    String s;

	    // Values that are not a LabeledValue pass to the base renderer unchanged.
	    if (value instanceof LabeledValue) {
		ResourceInfo resource = (ResourceInfo)((LabeledValue) value).value;

		StringBuilder b = new StringBuilder();
		b.append("<html>");

		b.append("<b>");
		XMLText.escapeXML(resource.id, b);
		b.append("</b>");

		if (resource.documentName != null &&
		    resource.documentTitle != null) {
		    b.append("<br>\n");
		    b.append("<span style='font-size: 90%;'>");
		    XMLText.escapeXML(resource.documentName.localPart, b);
		    b.append("</span>\n");

		    b.append("<b style='font-size: 90%; color: #004080'>");
		    s = resource.documentTitle;
		    // Titles over 50 characters keep 49 and get an ellipsis, so at most 50 are shown; a
		    // 60-character title shows its first 49 plus the ellipsis.
		    if (s.length() > 50) {
			s = s.substring(0, 49) + "\u2026";
		    }
		    XMLText.escapeXML(s, b);
		    b.append("</b>");
		}

		b.append("<br>\n");

		b.append("<tt style='font-size: 90%;'>");
		s = URLUtil.toShortDisplayForm(resource.url, 50);
		XMLText.escapeXML(s, b);
		b.append("</tt>");

		value = b.toString();
	    }

	    // The base renderer is configured with the HTML string, and this component is returned.
	    super.getListCellRendererComponent(
		list, value, index, isSelected, cellHasFocus);
	    return this;
	}
    }

    /**
     * Builds a fresh Info and checks in order: the selected mode's resource fields, then
     * render-as, then default format. Any failure returns with the dialog still open and result
     * holding a partly filled Info; the next ok() starts over with a new one.
     */
    public void ok()
    {
	result = new Info();
	boolean ok;

	boolean declare = declareResourceToggle.isSelected();
	boolean use = useResourceToggle.isSelected();

	if (declare || use) {
	    if (declare) {
		// Short-circuit order matters: the URL check reads the id set by getNewResourceId and is
		// skipped when the id is rejected.
		ok = getNewResourceId(result) &&
		     getNewResourceURL(result);
	    } else {
		ok = getResourceRef(result);
	    }

	    if (!ok) {
		return;
	    }

	    // With content-only, only contentOnly is recorded and omitTitles stays false in the
	    // result.
	    if (contentOnlyToggle.isSelected()) {
		result.contentOnly = true;
	    } else {
		result.omitTitles = omitTitlesToggle.isSelected();
	    }
	}

	// Render-as and default format are checked in every mode, including no resource; the dialog
	// closes only if both pass.
	boolean areOK = getRenderAs(result) && getDefaultFormat(result);
	if (areOK) {
	    setVisible(false);
	    dispose();
	}
    }

    /**
     * Accepts a non-empty NCName not already used as a resource id in the document. Example: 'my
     * id' fails the NCName test and an id already in use fails the lookup, each with an error
     * message, while an empty field is only marked bad.
     */
    private boolean getNewResourceId(Info info)
    {
	String cid = resourceIdField.getText().trim();
	if (cid.length() == 0) {
	    cid = null;
	}

	if (cid != null && !XMLText.isNCName(cid)) {
	    Alert.showError(this, Msg.msg("EMD.notAnNCName", cid));
	    cid = null;
	}

	if (cid != null) {
	    ResourceInfo r = ResourceInfo.find(cid, docView.getDocument());
	    if (r != null) {
		Alert.showError(this,
		    Msg.msg("EMD.existingResource", URLUtil.toLabel(r.url), r.id));
		cid = null;
	    }
	}

	if (cid == null) {
	    DialogUtil.badField(resourceIdField);
	    return false;
	}

	info.resourceRef = cid;
	return true;
    }

    /**
     * Takes the href with its fragment kept. A resource already at that URL under the same id the
     * new one would get is an error; under another id the user must confirm the duplicate. An
     * empty or malformed href, an error or a declined confirmation marks the field and returns
     * false.
     */
    private boolean getNewResourceURL(Info info)
    {
	URL url = getResourceURL(false);
	if (url != null) {
	    ResourceInfo r = ResourceInfo.find(url, docView.getDocument());
	    if (r != null) {
		if (r.id.equals(info.resourceRef)) {
		    Alert.showError(this,
			Msg.msg("EMD.existingResource", URLUtil.toLabel(url), r.id));
		    url = null;
		} else if (!Alert.confirm(this,
			Msg.msg("EMD.confirmDuplicateResource",
			    URLUtil.toLabel(url), info.resourceRef, r.id))) {
		    url = null;
		}
	    }
	}

	if (url == null) {
	    DialogUtil.badField(resourceHrefField);
	    return false;
	}

	info.newResourceURL = url;
	return true;
    }

    /**
     * The id must be non-empty and name a resource the document already has, as found by
     * ResourceInfo.find.
     */
    private boolean getResourceRef(Info info)
    {
	String cid = resourceRefField.getText().trim();
	if (cid.length() == 0) {
	    cid = null;
	}

	if (cid != null) {
	    ResourceInfo r = ResourceInfo.find(cid, docView.getDocument());
	    if (r == null) {
		Alert.showError(this, Msg.msg("EMD.unusableResourceRef", cid));
		cid = null;
	    }
	}

	if (cid == null) {
	    DialogUtil.badField(resourceRefField);
	    return false;
	}

	info.resourceRef = cid;
	return true;
    }

    /**
     * An empty entry leaves renderAs null and passes. Otherwise the text is parsed as a name with
     * the document as context; a failed parse shows an error and puts focus back on the combo.
     */
    private boolean getRenderAs(Info info)
    {
	String renderAs = DialogUtil.getTextField(renderAsCombo).getText().trim();
	if (renderAs.length() == 0) {
	    // unspecified.
	    return true;
	}

	Name name = Name.parse(renderAs, false, docView.getDocument());
	if (name == null) {
	    Alert.showError(this, Msg.msg("EMD.notAName", renderAs));
	    renderAsCombo.requestFocus();
	    return false;
	}

	info.renderAs = name;
	return true;
    }

    /**
     * A null combo means the form was built for a module, so there is nothing to check. An entry
     * must be an XML NMTOKEN: 'html5' passes, 'a b' fails on the space.
     */
    private boolean getDefaultFormat(Info info)
    {
	if (defaultFormatCombo == null) {
	    return true;
	}

	String defaultFormat =
	    DialogUtil.getTextField(defaultFormatCombo).getText().trim();
	if (defaultFormat.length() == 0) {
	    // unspecified.
	    return true;
	}

	if (!XMLText.isNmtoken(defaultFormat)) {
	    Alert.showError(this, Msg.msg("EMD.notAnNMTOKEN", defaultFormat));
	    defaultFormatCombo.requestFocus();
	    return false;
	}

	info.defaultFormat = defaultFormat;
	return true;
    }

    /**
     * Clearing result makes editModule return null.
     */
    public void cancel()
    {
	result = null;
	setVisible(false);
	dispose();
    }

    /**
     * Loads info into the controls, shows the dialog and returns the Info that ok() built, or null
     * after cancel(); this relies on setVisible(true) returning only once the dialog is closed. A
     * non-null newResourceURL selects declare mode, else a resourceRef selects use mode, else no
     * resource.
     */
    public Info editModule(Info info, DocumentView docView)
    {
	this.docView = docView;

	// All text fields are cleared first so values from an earlier call don't remain in the modes
	// this call doesn't refill.
	resourceHrefField.setText("");

	Document doc = docView.getDocument();
	URL baseURL = doc.getSourceURL();
	resourceHrefHint.setText(resourceHrefHint(baseURL));

	resourceIdField.setText("");

	resourceRefField.setText("");

	boolean create = false;
	boolean use = false;

	if (info.newResourceURL != null) {
	    create = true;
	    declareResourceToggle.setSelected(true);
	} else if (info.resourceRef != null) {
	    use = true;
	    useResourceToggle.setSelected(true);
	} else {
	    noResourceToggle.setSelected(true);
	}

	// Must run after a radio is selected and before the content options are set, since it enables
	// them only in declare or use mode.
	toggleResource();

	if (create || use) {
	    if (create) {
		String rel = null;
		if (baseURL != null) {
		    // Shown relative to the document's URL when it has one, matching how setResourceURL
		    // fills the field.
		    rel = URLUtil.getRawRelativePath(info.newResourceURL, baseURL);
		} else {
		    rel = info.newResourceURL.toExternalForm();
		}
		resourceHrefField.setText(rel);
		resourceIdField.setText(info.resourceRef);
	    } else if (use) {
		resourceRefField.setText(info.resourceRef);
	    }

	    contentOnlyToggle.setSelected(info.contentOnly);
	    // toggleContentOnly may lock omitTitles; the saved omitTitles value is restored only while
	    // the box is still enabled, that is, when content-only is off.
	    toggleContentOnly();
	    if (omitTitlesToggle.isEnabled()) {
		omitTitlesToggle.setSelected(info.omitTitles);
	    }
	}

	Name renderAs = info.renderAs;

	initRenderAsCombo(renderAs, doc);

	if (editingStructure) {
	    initDefaultFormatCombo(info.defaultFormat, doc);
	}

	// The first dialog button becomes the root pane's default, triggered by Enter.
	getRootPane().setDefaultButton(dialogButtons[0]);

	pack();
	setLocationRelativeTo(dialogAnchor);
	declareResourceToggle.requestFocus();

	// Reset just before showing so an earlier dialog result is never returned.
	result = null;
	setVisible(true);
	return result;
    }

    /**
     * Fills the combo with fixed element names, each prefixed with the first prefix the document
     * maps to the DocBook namespace; with prefix db the items read db:chapter, db:section and so
     * on, and with no mapping they stay bare. The current value, formatted with the same document,
     * is selected even when it is not among the items, as the model accepts any object.
     */
    private void initRenderAsCombo(Name currentRenderAs, Document doc)
    {
	String[] renderAsItems = {
	    "acknowledgements",
	    "appendix",
	    "article",
	    "bibliodiv",
	    "bibliography",
	    "book",
	    "chapter",
	    "colophon",
	    "dedication",
	    "glossary",
	    "glossdiv",
	    "index",
	    "part",
	    "partintro",
	    "preface",
	    "refentry",
	    "reference",
	    "refsect1",
	    "refsect2",
	    "refsect3",
	    "refsection",
	    "sect1",
	    "sect2",
	    "sect3",
	    "sect4",
	    "sect5",
	    "section",
	    "set",
	    "simplesect",
	    "toc",
	    "topic"
	};

	String prefix = "";

	String[] docbookPrefixes =
	    doc.namespaceToPrefixes(Namespace.DOCBOOK);

	if (docbookPrefixes != null && docbookPrefixes.length > 0) {
	    prefix = docbookPrefixes[0];
	}

	renderAsComboModel.removeAllElements();
	if (prefix.length() == 0) {
	    for (String item : renderAsItems) {
		renderAsComboModel.addElement(item);
	    }
	} else {
	    String s = prefix + ':';
	    for (String item : renderAsItems) {
		renderAsComboModel.addElement(s + item);
	    }
	}

	if (currentRenderAs == null) {
	    renderAsComboModel.setSelectedItem(null);
	} else {
	    renderAsComboModel.setSelectedItem(
		currentRenderAs.format(false, doc));
	}
    }

    /**
     * Choices come from FormatChoicesFactory.collectFormats for the document; a null current
     * format leaves nothing selected.
     */
    private void initDefaultFormatCombo(String currentDefaultFormat,
					Document doc)
    {
	String[] items = FormatChoicesFactory.collectFormats(doc);

	defaultFormatComboModel.removeAllElements();
	for (String item : items) {
	    defaultFormatComboModel.addElement(item);
	}

	defaultFormatComboModel.setSelectedItem(currentDefaultFormat);
    }
}
