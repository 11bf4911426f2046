/*
 * Turns the element selected in the active document view into an element template and records it
 * in two configurations: the active one, so open documents can use it at once, and the custom one,
 * which is then stored. init loads both configurations, lists the selectable templates of each,
 * and runs the Prompt dialog. The dialog's validate result fills templateTitle, isOverride and
 * parentXPath, which exec consumes before calling cleanUp. While the dialog is open it can also
 * remove user-defined templates through the outer removeTemplate. That method puts back the
 * original configuration's template with the same element name and title when one exists.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.ElementTemplates;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.ElementTemplateInfo;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

/**
 * Creates a new element template from the selected element and saves it
 * to the customized configuration of the active document.
 */
public final class SaveElementAsTemplateAction extends CustomizeConfigAction
{
    /**
     * Configuration as loaded before customization; it supplies the non-removable templates listed
     * in the dialog and the template restored after a user-defined one is removed.
     */
    private Configuration originalConfig;
    /**
     * Customized configuration that receives every saved or removed template and is written back
     * by storeCustomConfiguration.
     */
    private Configuration customConfig;
    /**
     * Element chosen in init; besides being copied into the template, it is the namespace scope
     * for formatting names and for parsing the parent XPath typed in the dialog.
     */
    private Element selectedElement;
    /**
     * templateTitle, isOverride and parentXPath are set only at the end of a successful init, read
     * by exec, and reset by cleanUp.
     */
    private String templateTitle;
    private boolean isOverride;
    private XPath parentXPath;

    /**
     * Returns false to abandon the action in three cases: a configuration cannot be loaded (after
     * an error alert), nothing is selected, or the dialog is cancelled. Returning true means the
     * fields hold the user's choices for exec.
     */
    @Override
    protected boolean init()
    {
	try {
	    originalConfig = loadOriginalConfiguration();
	    customConfig = loadCustomConfiguration();
	} catch (IOException e) {
	    Alert.showError(app.getDialogParent(), ThrowableUtil.reason(e));
	    cleanUp();
	    return false;
	}

	// Reset first so that an element left over from an earlier run is not used when there is no
	// active view.
	selectedElement = null;

	DocumentView view = app.checkActiveDocumentView();
	if (view != null) {
	    selectedElement = view.getSelectedElement(false);
	}

	if (selectedElement == null) {
	    return false;
	}

	// Custom templates are added first with userDefined true, then original ones with false, so a
	// title present in both appears twice, once removable and once not.
	ArrayList<Item> itemList = new ArrayList<Item>();

	{
	    ElementTemplateInfo info = (ElementTemplateInfo)
		customConfig.get("elementTemplate");

	    if (info != null) {
		ElementTemplate[] templates =
		    info.getElementTemplates().getAll();

		for (int i = 0; i < templates.length; ++i) {
		    ElementTemplate t = templates[i];

		    // Only TRUE and OVERRIDE templates are listed; any other Selectable value matches no
		    // case and is skipped.
		    switch (t.getSelectable()) {
		      case TRUE:
		      case OVERRIDE:
			itemList.add(new Item(t, true, /*scope=*/selectedElement));
			break;
		    }
		}
	    }
	}

	{
	    ElementTemplateInfo info = (ElementTemplateInfo)
		originalConfig.get("elementTemplate");

	    if (info != null) {
		ElementTemplate[] templates =
		    info.getElementTemplates().getAll();

		for (int i = 0; i < templates.length; ++i) {
		    ElementTemplate t = templates[i];

		    switch (t.getSelectable()) {
		      case TRUE:
		      case OVERRIDE:
			itemList.add(new Item(t, false, /*scope=*/selectedElement));
			break;
		    }
		}
	    }
	}

	Item[] items = new Item[itemList.size()];
	itemList.toArray(items);

	// Sorting groups each element name's templates into one contiguous run, which fillForm relies
	// on to scroll to the selected element's templates.
	if (items.length > 1) {
	    Arrays.sort(items);
	}

	String selectedElementLabel = selectedElement.getName().format(
	    /*fullyQualified=*/false, selectedElement);
	String dialogTitle = getDialogTitle();

	// getTemplateName yields the array built by Prompt.validate, or null when the user cancels.
	Object[] args = (Object[])
	    new Prompt(app.getDialogParent(), dialogTitle, selectedElementLabel).
	    getTemplateName(items);

	if (args == null) {
	    cleanUp();
	    return false;
	}

	templateTitle = (String) args[0];
	// Identity comparison holds because validate only ever stores Boolean.TRUE or Boolean.FALSE in
	// this slot.
	isOverride = (args[1] == Boolean.TRUE);
	parentXPath = (XPath) args[2];

	// true == "will go on with action".
	return true;
    }

    /**
     * Drops the configurations, the element and the dialog results so none of them carries over to
     * the next invocation.
     */
    private void cleanUp()
    {
	selectedElement = null;
	customConfig = null;
	originalConfig = null;

	templateTitle = null;
	isOverride = false;
	parentXPath = null;
    }

    /**
     * Adds the template to the active configuration before the custom one; if storing the custom
     * configuration fails, an error is shown but both in-memory configurations keep the template.
     */
    @Override
    protected void exec()
    {
	// The copy is stripped of all node properties, recursively, so that none of the selected
	// element's properties end up in the template.
	Element element = (Element) selectedElement.copy();
	element.removeProperties(Node.ALL_PROPERTIES, true);

	ElementTemplate template = new ElementTemplate(
	    templateTitle,
	    element,
	    parentXPath,
	    isOverride ?
		ElementTemplate.Selectable.OVERRIDE :
		ElementTemplate.Selectable.TRUE // NOT 'selectable=false'.
	    );

	Configuration config = checkActiveConfiguration();

	// Must be tested before putTemplate, which creates the template info when it is missing; only
	// in that case do the documents lack a reference to the list.
	boolean createdElementTemplateInfo =
	    (config.get("elementTemplate") == null);

	ElementTemplates templates = putTemplate(config, template);

	if (createdElementTemplateInfo) {
	    // Documents using this configuration need the newly created
	    // template list.

	    OpenedDocument[] opened = app.getOpenedDocuments();

	    for (int i = 0; i < opened.length; ++i) {
		OpenedDocument doc = opened[i];

		// Identity test: only documents sharing this exact configuration object receive the new
		// list.
		if (doc.getConfiguration() == config) {
		    doc.getDocument().putProperty(
			Constants.ELEMENT_TEMPLATES_PROPERTY, templates);
		}
	    }
	}

	templates.clearExpandedTemplates();

	// ---

	putTemplate(customConfig, template);

	String elementLabel = element.getName().format(
	    /*fullyQualified=*/false, /*scope=*/selectedElement);

	app.showStatus(
	    Msg.msg("SEATA.savingElementTemplate",
		elementLabel, templateTitle));

	try {
	    storeCustomConfiguration(customConfig);

	    app.showStatus(
		Msg.msg("SEATA.elementTemplateSaved",
		    elementLabel, templateTitle));

	} catch (IOException e) {
	    app.showStatus("");

	    Alert.showError(app.getDialogParent(),
		Msg.msg("SEATA.cannotSaveElementTemplate",
		    elementLabel, templateTitle, ThrowableUtil.reason(e)));
	}

	cleanUp();
    }

    /**
     * Adds template to config's list, first creating an empty ElementTemplates and registering it
     * through config.replace when config has none. The list actually used is returned so exec can
     * attach a newly created one to documents.
     */
    private static final ElementTemplates putTemplate(
	Configuration config, ElementTemplate template)
    {
	ElementTemplates templates;

	ElementTemplateInfo info = (ElementTemplateInfo)
	    config.get("elementTemplate");

	if (info == null) {
	    templates = new ElementTemplates();
	    config.replace(new ElementTemplateInfo(templates));
	} else {
	    templates = info.getElementTemplates();
	}

	templates.put(template);

	return templates;
    }

    /**
     * Enables the action under the same conditions init checks: the configuration can be
     * customized and the active view has a selected element.
     */
    @Override
    public void updateEnabled()
    {
	DocumentView view = app.checkActiveDocumentView();

	setEnabled(canCustomizeConfig() &&
	    view != null && view.getSelectedElement(false) != null);
    }

    @Override
    public boolean isEditingContextSensitive()
    {
	return true;
    }

    /**
     * Undoes a user-defined template. In the active configuration the original template with the
     * same element name and title is put back if one exists; otherwise the entry is removed. The
     * entry is then removed from the custom configuration, which is stored. Returns true only when
     * storing succeeds, which is what the dialog receives as the outcome.
     */
    private boolean removeTemplate(ElementTemplate template)
    {
	Configuration config = checkActiveConfiguration();

	clearExpandedTemplates(config);

	ElementTemplate t;

	Name elementName = template.getElementName();
	String templateTitle = template.getTitle();

	// originalConfig is still loaded here because this runs from the dialog while init is waiting
	// for its result, before any cleanUp.
	t = findTemplate(originalConfig, elementName, templateTitle);

	if (t != null) {
	    putTemplate(config, t);
	} else {
	    removeTemplate(config, elementName, templateTitle);
	}

	// ---

	removeTemplate(customConfig, elementName, templateTitle);

	String elementLabel = elementName.format(
	    /*fullyQualified=*/false, /*scope=*/selectedElement);

	app.showStatus(
	    Msg.msg("SEATA.removingElementTemplate",
		elementLabel, templateTitle));

	try {
	    storeCustomConfiguration(customConfig);

	    app.showStatus(
		Msg.msg("SEATA.elementTemplateRemoved",
		    elementLabel, templateTitle));

	    return true;

	} catch (IOException e) {
	    app.showStatus("");

	    Alert.showError(app.getDialogParent(),
		Msg.msg("SEATA.cannotRemoveElementTemplate",
		    elementLabel, templateTitle, ThrowableUtil.reason(e)));

	    return false;
	}
    }

    /**
     * Does nothing when config has no template info.
     */
    private static final void clearExpandedTemplates(Configuration config)
    {
	ElementTemplateInfo info = (ElementTemplateInfo)
	    config.get("elementTemplate");

	if (info != null) {
	    info.getElementTemplates().clearExpandedTemplates();
	}
    }

    /**
     * Returns null when config has no template info or no template with this element name and
     * title.
     */
    private static final ElementTemplate findTemplate(
	Configuration config, Name elementName, String templateTitle)
    {
	ElementTemplate template = null;

	ElementTemplateInfo info = (ElementTemplateInfo)
	    config.get("elementTemplate");

	if (info != null) {
	    template = info.getElementTemplates().get(elementName, templateTitle);
	}

	return template;
    }

    /**
     * Returns the removed template, or null when config has no template info or no matching
     * template.
     */
    private static final ElementTemplate removeTemplate(
	Configuration config, Name elementName, String templateTitle)
    {
	ElementTemplate template = null;

	ElementTemplateInfo info = (ElementTemplateInfo)
	    config.get("elementTemplate");

	if (info != null) {
	    ElementTemplates templates = info.getElementTemplates();
	    template = templates.remove(elementName, templateTitle);

	    // Removing the last template drops the whole elementTemplate entry, so no empty template
	    // list is left behind in config.
	    if (template != null && templates.size() == 0) {
		config.remove("elementTemplate");
	    }
	}

	return template;
    }

    // --------------------------------------------------------------------

    private static final class Item implements Comparable<Item>
    {
	public final ElementTemplate template;
	/**
	 * True for templates taken from the custom configuration; only these can be removed in the
	 * dialog, and the others are drawn disabled.
	 */
	public final boolean userDefined;
	/**
	 * Computed once by itemLabel; toString returns it so the list shows it, and validate quotes it
	 * in confirmations.
	 */
	public final String label;

	public Item(ElementTemplate template, boolean userDefined,
	    NamespaceToPrefixes scope)
	{
	    this.template = template;
	    this.userDefined = userDefined;
	    this.label = itemLabel(template, scope);
	}

	@Override
	public String toString() { return label; }

	/**
	 * Orders by element name, then title; for an equal title the original item comes first. For
	 * example, two items labelled para(note), one custom and one original, sort with the original
	 * (userDefined false) before the custom one. Names are first compared by identity; distinct
	 * Name objects fall through to Name.compareTo.
	 */
	@Override
	public int compareTo(Item other)
	{
	    Name thisElementName = template.getElementName();
	    Name otherElementName = other.template.getElementName();

	    if (thisElementName == otherElementName) {
		int n = this.template.getTitle().compareTo(
		    /*with=*/other.template.getTitle());

		if (n == 0) {
		    return (this.userDefined == other.userDefined) ?
			0 :
			(this.userDefined ?
			    1 /*this after that*/ :
			    -1 /*this before that*/);
		} else {
		    return n;
		}
	    } else {
		return thisElementName.compareTo(otherElementName);
	    }
	}
    }

    /**
     * Produces labels such as para(intro), or, when the template has a parent XPath, para(intro) -
     * followed by the localized parentMatches text and the XPath written with scope's prefixes.
     */
    private static final String itemLabel(ElementTemplate template,
	NamespaceToPrefixes scope)
    {
	String elementName = template.getElementName().format(
	    /*fullyQualified=*/false, scope);
	String title = template.getTitle();

	StringBuilder sb = new StringBuilder(elementName);
	sb.append('(');
	sb.append(title);
	sb.append(')');

	XPath xpath = template.getParentXPath();

	if (xpath != null) {
	    sb.append(" - ");
	    sb.append(Msg.msg("SEATA.parentMatches"));
	    sb.append(' ');
	    sb.append(xpath.toString(scope));
	}

	return sb.toString();
    }

    // --------------------------------------------------------------------

    /**
     * Dialog displayed by SaveElementAsTemplateAction to prompt for the name
     * of a new element template.
     */
    public class Prompt extends SaveAsTemplateDialog
    {
	/**
	 * The two radio buttons are exclusive through parentToggleGroup; parentXPathField is read only
	 * when matchingParentToggle is selected.
	 */
	private JRadioButton anyParentToggle;
	private JRadioButton matchingParentToggle;
	private ButtonGroup parentToggleGroup;
	private JTextField parentXPathField;
	private JCheckBox overrideToggle;

	/**
	 * Both constructors pass the same texts to the base dialog and differ only in the parent's
	 * type.
	 */
	public Prompt(Dialog parent, String dialogTitle,
	    String selectedElementLabel)
	{
	    super(parent,
		dialogTitle,
		Msg.msg("SEATA.templateName", selectedElementLabel),
		Msg.msg("SEATA.existingTemplates"));
	}

	public Prompt(Component parent, String dialogTitle,
	    String selectedElementLabel)
	{
	    super(parent,
		dialogTitle,
		Msg.msg("SEATA.templateName", selectedElementLabel),
		Msg.msg("SEATA.existingTemplates"));
	}

	/**
	 * Lays out a titled panel holding the two parent radio buttons and the XPath field below them,
	 * with the override checkbox underneath. Both radio buttons send the action command
	 * toggleParentXPath to this dialog, whose toggleParentXPath method enables the field only for
	 * the matching choice.
	 */
	@Override
	protected Component createSubForm()
	{
	    JPanel panel = new JPanel(new BorderLayout(5, 5));

	    JPanel parentPanel = new JPanel(new GridBagLayout());
	    parentPanel.setBorder(BorderFactory.createTitledBorder((Border) null));
	    panel.add(parentPanel, BorderLayout.CENTER);

	    {
		String label = Msg.msg("SEATA.elementTemplateIsOverride");
		overrideToggle = new JCheckBox(DialogUtil.buttonLabel(label));
		DialogUtil.setMnemonic(overrideToggle, label);

		panel.add(overrideToggle, BorderLayout.SOUTH);
	    }

	    GridBagConstraints gbc = new GridBagConstraints();
	    gbc.insets.top = 5;
	    gbc.insets.left = 5;
	    gbc.insets.right = 5;
	    gbc.anchor = GridBagConstraints.WEST;

	    {
		String label = Msg.msg("SEATA.anyParentOfElementTemplate");
		anyParentToggle = new JRadioButton(DialogUtil.buttonLabel(label));
		DialogUtil.setMnemonic(anyParentToggle, label);

		anyParentToggle.addActionListener(this);
		anyParentToggle.setActionCommand("toggleParentXPath");

		gbc.gridx = 0;
		gbc.gridy = 0;
		parentPanel.add(anyParentToggle, gbc);
	    }

	    {
		String label = Msg.msg("SEATA.parentOfElementTemplateMustMatchXPath");
		matchingParentToggle = new JRadioButton(DialogUtil.buttonLabel(label));
		DialogUtil.setMnemonic(matchingParentToggle, label);

		matchingParentToggle.addActionListener(this);
		matchingParentToggle.setActionCommand("toggleParentXPath");

		gbc.gridy++;
		parentPanel.add(matchingParentToggle, gbc);
	    }

	    parentToggleGroup = new ButtonGroup();
	    parentToggleGroup.add(anyParentToggle);
	    parentToggleGroup.add(matchingParentToggle);

	    parentXPathField = new JTextField(40);

	    gbc.insets.top = 2;
	    // A left inset of 25 against 5 for the radios indents the field under the matching-parent
	    // radio; the horizontal fill with weight 1.0 lets it widen with the dialog.
	    gbc.insets.left = 25;
	    gbc.gridy++;
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.weightx = 1.0;
	    gbc.insets.bottom = 5;

	    parentPanel.add(parentXPathField, gbc);

	    return panel;
	}

	/**
	 * Prepends a bullet about italic items to the base hint, giving two bullet lines.
	 */
	@Override
	protected String getHint()
	{
	    StringBuilder sb = new StringBuilder();

	    // 1st line.
	    sb.append("- ");
	    sb.append(Msg.msg("SEATA.aboutItalicItems"));
	    sb.append('\n');
	    
	    // 2nd line.
	    sb.append("- ");
	    sb.append(super.getHint());

	    return sb.toString();
	}

	public void toggleParentXPath()
	{
	    parentXPathField.setEnabled(matchingParentToggle.isSelected());
	}

	/**
	 * Draws OVERRIDE templates in italics, matching the first hint line, and non-user-defined
	 * templates disabled.
	 */
	@Override
	protected ListCellRenderer createTemplateRenderer()
	{
	    return new DefaultListCellRenderer() {
		    private Font overrideFont = null;
		    private Font selectableFont = null;

		    @Override
		    public Component getListCellRendererComponent(
			JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus)
		    {
			super.getListCellRendererComponent(
			    list, value, index, isSelected, cellHasFocus);

			if (value instanceof Item) {
			    Item item = (Item) value;

			    // Both fonts are derived once, on the first Item rendered, from the font set by
			    // the super call; later cells reuse them.
			    if (overrideFont == null) {
				selectableFont = getFont();

				overrideFont = new Font(
				    selectableFont.getFamily(),
				    selectableFont.getStyle() | Font.ITALIC,
				    selectableFont.getSize());
			    }

			    if (item.template.getSelectable() ==
				  ElementTemplate.Selectable.OVERRIDE)
			    {
				setFont(overrideFont);
			    } else {
				setFont(selectableFont);
			    }
		
			    setEnabled(item.userDefined);
			}

			return this;
		    }
		};
	}

	/**
	 * Returns {title, override, parentXPath} to accept the input, or null to keep the dialog open
	 * after marking the offending field.
	 */
	@Override
	protected Object validate(String title)
	{
	    // 1. Template title cannot be empty, and must be a valid NM_TOKEN.

	    if (!XMLText.isNmtoken(title)) {
		DialogUtil.badField(nameField);

		Alert.showError(this,
		    Msg.msg("SEATA.invalidElementTemplateTitle", title));
		return null;
	    }

	    // 2. If specified, parentXPath must be valid.

	    XPath parentXPath = null;

	    if (matchingParentToggle.isSelected()) {
		String xpath = parentXPathField.getText().trim();

		if (xpath.length() == 0) {
		    DialogUtil.badField(parentXPathField);
		    return null;
		}

		// Prefixes in the typed XPath resolve against the selected element's namespace
		// declarations; a null result means the text could not be parsed.
		parentXPath = XPath.fromString(xpath, selectedElement);

		if (parentXPath == null) {
		    DialogUtil.badField(parentXPathField);

		    Alert.showError(this,
			Msg.msg("SEATA.invalidParentXPathOfElementTemplate",
			    xpath));
		    return null;
		}
	    }

	    // 3. Are we trying to create/modify an override template that matches
	    // one of the existing override templates?

	    Boolean override = (overrideToggle.isSelected()) ? Boolean.TRUE : Boolean.FALSE;
	    String matchingLabel = null;

	    Name elementName = selectedElement.getName();
	    Object[] items = getTemplateItems();

	    // Looks only at OVERRIDE templates for the same element name and the same parent XPath
	    // (both absent, or sameAs). When adding an override, a conflict is an override with
	    // another title. When saving a plain template, it is an override with the same title. For
	    // example, given override para(a) with no parent XPath, saving para(b) as an override asks
	    // confirmAddOverride, and saving para(a) plainly asks confirmHideOverride.
	    for (int i = 0; i < items.length; ++i) {
		Item item = (Item) items[i];
		
		if (item.template.getSelectable() == ElementTemplate.Selectable.OVERRIDE) {
		    Name otherElementName = item.template.getElementName();
		    XPath otherParentXPath = item.template.getParentXPath();

		    if (elementName == otherElementName &&
			//
			((parentXPath == null && otherParentXPath == null) ||
			 (parentXPath != null && parentXPath.sameAs(otherParentXPath))))
		    {
			String otherTitle = item.template.getTitle();
			boolean match;

			if (override == Boolean.TRUE) { // adding override
			    match = !title.equals(otherTitle);
			} else { // hiding override
			    match = title.equals(otherTitle);
			}

			if (match) {
			    matchingLabel = item.label;
			    break;
			}
		    }
		}
	    }

	    if (matchingLabel != null) {
		// Built only so the would-be template can be labelled in the confirmation message the same
		// way list items are.
		ElementTemplate t = new ElementTemplate(
		    title, selectedElement, parentXPath,
		    (override == Boolean.TRUE) ?
			ElementTemplate.Selectable.OVERRIDE :
			ElementTemplate.Selectable.TRUE /*NOT FALSE*/);

		String message;
		String currentLabel = itemLabel(t, /*scope=*/selectedElement);

		if (override == Boolean.TRUE) {
		    message = Msg.msg("SEATA.confirmAddOverride",
			matchingLabel, currentLabel);
		} else {
		    message = Msg.msg("SEATA.confirmHideOverride", currentLabel);
		}

		// Declining keeps the dialog open with the title field marked.
		if (!Alert.approve(this, message)) {
		    DialogUtil.badField(nameField);
		    return null;
		}
	    }

	    return new Object[] {title, override, parentXPath};
	}

	@Override
	protected boolean canRemoveTemplate(Object templateItem)
	{
	    return ((Item) templateItem).userDefined;
	}

	/**
	 * Non-user-defined items are refused here as well as by canRemoveTemplate.
	 */
	@Override
	protected boolean removeTemplate(Object templateItem)
	{
	    if (!((Item) templateItem).userDefined) {
		return false;
	    } else {
		return SaveElementAsTemplateAction.this.removeTemplate(
		    ((Item) templateItem).template);
	    }
	}

	/**
	 * Resets the controls to any parent, empty disabled XPath field and no override. It then
	 * scrolls the list to the middle of the contiguous run of items for the selected element's
	 * name. With matches at indices 3 to 6, index (3 + 6) / 2 = 4 is made visible. The loop stops
	 * at the first non-matching item after the run, which relies on the sorting done in init.
	 */
	@Override
	protected void fillForm(Object[] items)
	{
	    super.fillForm(items);

	    anyParentToggle.setSelected(true);

	    parentXPathField.setText("");
	    parentXPathField.setEnabled(false);

	    overrideToggle.setSelected(false);

	    // ---

	    int begin = -1;
	    int end = -1;

	    Name elementName = selectedElement.getName();

	    for (int i = 0; i < items.length; ++i) {
		if (((Item) items[i]).template.getElementName() == elementName) {
		    if (begin < 0) {
			begin = end = i;
		    } else {
			++end;
		    }
		} else {
		    if (begin >= 0) {
			break;
		    }
		}
	    }

	    if (begin >= 0) {
		templateList.ensureIndexIsVisible((begin + end) / 2);
	    }
	}
    }
}
