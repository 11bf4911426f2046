/*
 * Lets the user save a copy of the selected element as a named element template, optionally marked
 * as an override and limited to parents that match an XPath. init loads the original and custom
 * configurations and gathers their selectable and override templates into sorted Items. It then
 * shows the Prompt dialog, whose validated result (title, override flag, parent XPath) it keeps in
 * fields for exec to read, so exec depends on a successful init. exec puts the template into the
 * active and custom configurations and stores the custom one. The dialog can also remove
 * user-defined templates, putting back the original template in the active configuration when one
 * exists, and cleanUp resets the shared fields after each run or failure.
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

/**
 * Save element as template.
 *
 */
public class SaveElementAsTemplateAction extends CustomizeConfigAction
{
    /**
     * Listed as not user-defined, and searched by removeTemplate for a template to put back into
     * the active configuration.
     */
    private Configuration originalConfig;
    /**
     * Gets each saved template and loses each removed one, then is written back by
     * storeCustomConfiguration; its templates are listed as user-defined.
     */
    private Configuration customConfig;

    /**
     * Selection captured by init; exec copies it, and its prefixes are used to format names and to
     * parse the parent XPath.
     */
    private Element selectedElement;
    /**
     * These three are copied from the dialog result in init, read by exec and reset by cleanUp.
     */
    private String templateTitle;
    private boolean isOverride;
    /**
     * Null means the template applies under any parent.
     */
    private XPath parentXPath;

    public SaveElementAsTemplateAction()
    {
        super();
    }

    /**
     * Returns false, with all state cleared, when either configuration fails to load or the dialog
     * is cancelled; returns true only after the dialog has produced a validated result.
     */
    protected boolean init()
    {
        try {
            // Both configurations are loaded before anything else is set, so on failure cleanUp
            // only has to drop whatever was already loaded.
            originalConfig = loadOriginalConfiguration();
            customConfig = loadCustomConfiguration();
        } catch (IOException e) {
            Alert.showError(app.getDialogParent(), ThrowableUtil.reason(e));
            cleanUp();
            return false;
        }

        selectedElement =
            app.getActiveDocumentView().getSelectedElement(false);

        // Custom templates go in first and are marked user-defined; the original ones follow and
        // are marked not user-defined.
        ArrayList items = new ArrayList();

        ElementTemplateInfo info;
        info = (ElementTemplateInfo) customConfig.get("elementTemplate");

        if (info != null) {
            ElementTemplate templates[] = info.getElementTemplates().getAll();

            for (int i = 0; i < templates.length; ++i) {
                ElementTemplate template = templates[i];

                // Only TRUE and OVERRIDE templates are listed; any other Selectable value is
                // skipped.
                switch (template.getSelectable()) {
                case TRUE:
                case OVERRIDE:
                    items.add(new Item(template, true, selectedElement));
                    break;
                }
            }
        }

        info = (ElementTemplateInfo) originalConfig.get("elementTemplate");

        if (info != null) {
            ElementTemplate templates[] = info.getElementTemplates().getAll();

            for (int i = 0; i < templates.length; ++i) {
                ElementTemplate template = templates[i];

                switch (template.getSelectable()) {
                case TRUE:
                case OVERRIDE:
                    items.add(new Item(template, false, selectedElement));
                    break;
                }
            }
        }

        // Sorting groups the items by element name, then title, then original before user-defined,
        // so fillForm can find all templates of one element as one adjacent run.
        Item items2[] = new Item[items.size()];
        items.toArray(items2);
        if (items2.length > 1) {
            Arrays.sort(items2);
            // This will be useful to Prompt.fillForm..
        }

        // Formatted with the prefixes in scope at the selected element, for the dialog's prompt
        // label.
        String elementName = 
            selectedElement.getName().format(false, /*prefix*/selectedElement);

        // getTemplateName returns null on cancel, otherwise the array built by Prompt.validate.
        Object array[] = new Prompt(app.getDialogParent(), getDialogTitle(),
                                    elementName).getTemplateName(items2);
        if (array == null) {
            cleanUp();
            return false;
        }

        // Array layout is [title, override flag, parent XPath or null]; validate only produces the
        // Boolean.TRUE or Boolean.FALSE constants, so the identity test works.
        templateTitle = (String) array[0];
        isOverride = (array[1] == Boolean.TRUE);
        parentXPath = (XPath) array[2];

        return true;
    }

    /**
     * Drops every reference taken by init so the next run starts from scratch and no configuration
     * or element is held between runs.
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

    protected void exec()
    {
        // The template holds a copy, so stripping every property leaves the element in the
        // document untouched.
        Element element = (Element) selectedElement.copy();
        element.removeProperties(Node.ALL_PROPERTIES, true);

        ElementTemplate template = new ElementTemplate(
            templateTitle, element, parentXPath, 
            (isOverride ? ElementTemplate.Selectable.OVERRIDE : 
             ElementTemplate.Selectable.TRUE));

        Configuration activeConfig = getActiveConfiguration();

        // Checked before putTemplate, which creates the "elementTemplate" entry when it is
        // missing.
        boolean newTemplate = 
            (activeConfig.get("elementTemplate") == null);

        // The same template object goes into both the active and the custom configuration.
        ElementTemplates templates = putTemplate(activeConfig, template);

        // Only a new entry needs this; an existing ElementTemplates object is already shared by
        // the documents. Documents are matched by configuration identity.
        if (newTemplate) {
            // Documents using this configuration need the new
            // Constants.ELEMENT_TEMPLATES_PROPERTY.

            OpenedDocument docs[] = app.getOpenedDocuments();
            for (int i = 0; i < docs.length; ++i) {
                OpenedDocument doc = docs[i];
                if (doc.getConfiguration() == activeConfig) {
                    doc.getDocument().putProperty(
                        Constants.ELEMENT_TEMPLATES_PROPERTY, templates);
                }
            }
        }

        templates.clearExpandedTemplates(); // Need to clear specifically
                                            // for activeConfig.

        putTemplate(customConfig, template);

        // Uses the copy's name with the prefixes of the live selection.
        String qname = element.getName().format(false, /*prefix*/selectedElement);

        app.showStatus(Msg.msg("SEATA.savingElementTemplate", 
                               qname, templateTitle));

        // If storing fails, the status is cleared and an error shown, but the active configuration
        // keeps the new template.
        try {
            storeCustomConfiguration(customConfig);

            app.showStatus(Msg.msg("SEATA.elementTemplateSaved", 
                                   qname, templateTitle));
        } catch (IOException e) {
            app.showStatus("");
            Alert.showError(app.getDialogParent(),
                            Msg.msg("SEATA.cannotSaveElementTemplate",
                                    qname, templateTitle, 
                                    ThrowableUtil.reason(e)));
        }

        // Runs whether or not storing succeeded.
        cleanUp();
    }

    /**
     * Adds the template to the configuration's "elementTemplate" entry, first creating an empty
     * ElementTemplates wrapped in a new ElementTemplateInfo and installing it with replace when
     * there is none. Returns the set that now holds the template.
     */
    private static final ElementTemplates putTemplate(Configuration config, 
                                                      ElementTemplate template)
    {
        ElementTemplates templates = null;
        ElementTemplateInfo info = null;

        info = (ElementTemplateInfo) config.get("elementTemplate");

        if (info == null) {
            templates = new ElementTemplates();
            info = new ElementTemplateInfo(templates);
            config.replace(info);
        } else {
            templates = info.getElementTemplates();
        }

        templates.put(template);

        return templates;
    }

    /**
     * Enabled only when the configuration can be customized and an element is selected.
     */
    public void updateEnabled()
    {
        setEnabled(canCustomizeConfig() && 
            app.getActiveDocumentView().getSelectedElement(false) != null);
    }

    public boolean isEditingContextSensitive()
    {
        return true;
    }

    /**
     * Called from the dialog for user-defined items only. Clears the active set's expanded
     * templates, then either puts back the original template with the same element name and title
     * or removes the entry from the active configuration. It always removes the template from the
     * custom configuration, then stores it. Returns true only if storing succeeded.
     */
    private boolean removeTemplate(ElementTemplate template)
    {
        Configuration activeConfig = getActiveConfiguration();

        clearExpandedTemplates(activeConfig);

        Name elementName = template.getElementName();
        String templateTitle = template.getTitle();
        ElementTemplate otemplate = 
            findTemplate(originalConfig, elementName, templateTitle);
        if (otemplate != null) {
            putTemplate(activeConfig, otemplate);
        } else {
            removeTemplate(activeConfig, elementName, templateTitle);
        }

        // Done whatever happened in the active configuration, since the template is user-defined.
        removeTemplate(customConfig, elementName, templateTitle);

        String qname = elementName.format(false, /*prefix*/selectedElement);

        app.showStatus(Msg.msg("SEATA.removingElementTemplate", 
                               qname, templateTitle));

        try {
            storeCustomConfiguration(customConfig);

            app.showStatus(Msg.msg("SEATA.elementTemplateRemoved", 
                                   qname, templateTitle));
            return true;
        } catch (IOException e) {
            // On failure the template is already gone from both in-memory configurations, and
            // false is returned.
            app.showStatus("");
            Alert.showError(app.getDialogParent(),
                            Msg.msg("SEATA.cannotRemoveElementTemplate",
                                    qname, templateTitle,
                                    ThrowableUtil.reason(e)));
        }

        return false;
    }

    /**
     * Does nothing when the configuration has no "elementTemplate" entry.
     */
    private static final void clearExpandedTemplates(Configuration config)
    {
        ElementTemplateInfo info = (ElementTemplateInfo) config.get(
            "elementTemplate");

        if (info != null) {
            ElementTemplates templates = info.getElementTemplates();
            templates.clearExpandedTemplates();
        }
    }

    /**
     * Returns null when the configuration has no template entry or no template matches both the
     * name and the title.
     */
    private static final ElementTemplate findTemplate(Configuration config, 
                                                      Name elementName,
                                                      String templateTitle)
    {
        ElementTemplate found = null;

        ElementTemplateInfo info = (ElementTemplateInfo) config.get(
            "elementTemplate");

        if (info != null) {
            ElementTemplates templates = info.getElementTemplates();

            found = templates.get(elementName, templateTitle);
        }

        return found;
    }

    /**
     * When the last template is removed, the whole "elementTemplate" entry is dropped. A later
     * exec then sees no entry, creates a new set and pushes it onto the open documents again.
     */
    private static final ElementTemplate removeTemplate(Configuration config, 
                                                        Name elementName,
                                                        String templateTitle)
    {
        ElementTemplate removed = null;

        ElementTemplateInfo info = (ElementTemplateInfo) config.get(
            "elementTemplate");

        if (info != null) {
            ElementTemplates templates = info.getElementTemplates();

            removed = templates.remove(elementName, templateTitle);

            if (removed != null && templates.size() == 0) {
                config.remove("elementTemplate");
            }
        }

        return removed;
    }

    //--

    private static final class Item implements Comparable<Item>
    {
        /**
         * Template shown as one entry in the dialog's list.
         */
        public final ElementTemplate template;
        /**
         * True for templates from the custom configuration; only these can be removed, and only
         * these are rendered enabled.
         */
        public final boolean userDefined;
        /**
         * Built once in the constructor; toString returns it for the list, and validate reports it
         * as the conflicting entry.
         */
        public final String label;

        public Item(ElementTemplate template, boolean userDefined,
                    NamespaceToPrefixes n2p)
        {
            this.template = template;
            this.userDefined = userDefined;
            label = itemLabel(template, n2p);
        }

        public String toString()
        {
            return label;
        }

        /**
         * Orders by element name, then title, then original before user-defined. For example, two
         * items for the same Name with title "a" compare as -1 when this one is the original and
         * the other is user-defined.
         */
        public int compareTo(Item other)
        {
            Name name = template.getElementName();
            Name oname = other.template.getElementName();

            // Names count as equal here only when they are the same object; distinct Name objects
            // go through name.compareTo.
            if (name == oname) {
                int cmp = template.getTitle().compareTo(
                    other.template.getTitle());

                if (cmp == 0) {
                    if (userDefined == other.userDefined) {
                        return 0;
                    } else {
                        // userDefined comes after !userDefined.
                        return (userDefined ? 1 : -1);
                    }
                } else {
                    return cmp;
                }
            } else {
                return name.compareTo(oname);
            }
        }
    }

    /**
     * Builds "qname(title)" and, when the template has a parent XPath, appends " - ", the
     * "SEATA.parentMatches" message, a space and the XPath. Both the name and the XPath are
     * formatted with n2p's prefixes. A template titled note for element p with no parent XPath
     * gives "p(note)".
     */
    private static final String itemLabel(ElementTemplate template, 
                                          NamespaceToPrefixes n2p)
    {
        String qname = template.getElementName().format(false, n2p);
        String title = template.getTitle();

        StringBuilder sb = new StringBuilder(qname);
        sb.append('(');
        sb.append(title);
        sb.append(')');

        XPath parentXPath = template.getParentXPath();
        if (parentXPath != null) {
            sb.append(" - ");
            sb.append(Msg.msg("SEATA.parentMatches"));
            sb.append(' ');
            sb.append(parentXPath.toString(n2p));
        }

        return sb.toString();
    }

    //--

    public class Prompt extends SaveAsTemplateDialog
    {
        //-- Sub-Form Components

        private JRadioButton anyParentToggle;
        /**
         * When selected, parentXPathField is enabled and validate requires its text.
         */
        private JRadioButton matchingParentToggle;
        private ButtonGroup parentToggleGroup;
        private JTextField parentXPathField;
        /**
         * Checked means the template is saved as OVERRIDE rather than TRUE.
         */
        private JCheckBox overrideToggle;

        //-- Code

        public Prompt(Dialog owner, String title, String elementName)
        {
            // Both constructors pass the same prompt, which contains the element name, and the
            // same list heading to SaveAsTemplateDialog.
            super(owner, title,
                  Msg.msg("SEATA.templateName", elementName),
                  Msg.msg("SEATA.existingTemplates"));
        }

        public Prompt(Component owner, String title, String elementName)
        {
            super(owner, title,
                  Msg.msg("SEATA.templateName", elementName),
                  Msg.msg("SEATA.existingTemplates"));
        }

        /**
         * Builds the sub-form. An etched grid panel in the centre holds the two parent radio
         * buttons in rows 0 and 1 and an indented XPath field in row 2, with the override checkbox
         * to the south. Both radio buttons send the "toggleParentXPath" action command to this
         * dialog, matching the method of that name below.
         */
        protected Component createSubForm()
        {
            JPanel form = new JPanel(new BorderLayout(5, 5));

            JPanel panel = new JPanel(new GridBagLayout());
            {
                panel.setBorder(BorderFactory.createEtchedBorder());

                form.add(panel, "Center");
            }

            String message = Msg.msg("SEATA.elementTemplateIsOverride");

            overrideToggle = new JCheckBox(DialogUtil.buttonLabel(message));
            DialogUtil.setMnemonic(overrideToggle, message);
            form.add(overrideToggle, "South");

            // One constraints object is changed step by step, so each row inherits earlier
            // settings; anchor WEST and left inset 5 hold until the field row.
            GridBagConstraints c = new GridBagConstraints();
            c.insets.top = 5;
            c.insets.left = 5;
            c.insets.right = 5;
            c.anchor = GridBagConstraints.WEST;

            message = Msg.msg("SEATA.anyParentOfElementTemplate");
            anyParentToggle = new JRadioButton(DialogUtil.buttonLabel(message));
            DialogUtil.setMnemonic(anyParentToggle, message);
            anyParentToggle.addActionListener(this);
            anyParentToggle.setActionCommand("toggleParentXPath");
            {
                c.gridx = 0;
                c.gridy = 0;

                panel.add(anyParentToggle, c);
            }

            message = Msg.msg("SEATA.parentOfElementTemplateMustMatchXPath");
            matchingParentToggle = new JRadioButton(
                DialogUtil.buttonLabel(message));
            DialogUtil.setMnemonic(matchingParentToggle, message);
            matchingParentToggle.addActionListener(this);
            matchingParentToggle.setActionCommand("toggleParentXPath");
            {
                c.gridy++;

                panel.add(matchingParentToggle, c);
            }

            parentToggleGroup = new ButtonGroup();
            parentToggleGroup.add(anyParentToggle);
            parentToggleGroup.add(matchingParentToggle);

            parentXPathField = new JTextField(40);
            {
                // The 25-pixel left inset sets the field back under the radio labels, and the
                // horizontal fill and weight apply only to this last row.
                c.insets.top = 2;
                c.insets.left = 25;
                c.gridy++;
                c.fill = c.HORIZONTAL;
                c.weightx = 1.0;
                c.insets.bottom = 5;

                panel.add(parentXPathField, c);
            }

            return form;
        }

        /**
         * Shows two bulleted lines: the note about italic items, followed by the superclass hint.
         */
        protected String getHint()
        {
            StringBuilder hint = new StringBuilder();
            hint.append("- ");
            hint.append(Msg.msg("SEATA.aboutItalicItems"));
            hint.append('\n');

            hint.append("- ");
            hint.append(super.getHint());
            return hint.toString();
        }

        /**
         * The XPath field is editable only while the matching-parent option is selected.
         */
        public void toggleParentXPath()
        {
            parentXPathField.setEnabled(matchingParentToggle.isSelected());
        }

        /**
         * Shows OVERRIDE templates in italics and all others in the plain font. Templates that are
         * not user-defined are drawn disabled (greyed).
         */
        protected ListCellRenderer createTemplateRenderer()
        {
            return new DefaultListCellRenderer()
                {
                    private Font overrideFont = null;
                    private Font selectableFont = null;

                    public Component getListCellRendererComponent(JList list,
                                                                  Object value,
                                                                  int index,
                                                                  boolean isSelected,
                                                                  boolean cellHasFocus)
                    {
                        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                        if (value instanceof Item) {
                            Item item = (Item) value;

                            // Both fonts are derived once, from the renderer's font on the first
                            // Item cell, and then reused for every later cell.
                            if (overrideFont == null) 
                            {
                                selectableFont = getFont();

                                overrideFont = new Font(selectableFont.getFamily(),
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

                            // Grey out templates which are not user-defined.
                            setEnabled(item.userDefined);
                        }

                        return (Component) this;
                    }
                };
        }

        /**
         * Returning null keeps the dialog open. Otherwise returns [title, Boolean override flag,
         * parent XPath or null], which init unpacks in this order.
         */
        protected Object validate(String title)
        {
            // The title must be a valid NMTOKEN.

            if (!XMLText.isNmtoken(title)) {
                DialogUtil.badField(nameField);
                Alert.showError(this, Msg.msg("SEATA.invalidElementTemplateTitle",
                                              title));
                return null;
            }

            XPath parentXPath = null;

            // An empty XPath is rejected with only the field marked; text that XPath.fromString
            // cannot parse, using the selection's prefixes, is rejected with an error message.
            if (matchingParentToggle.isSelected()) {
                String xpath = parentXPathField.getText().trim();
                if (xpath.length() == 0) {
                    DialogUtil.badField(parentXPathField);
                    return null;
                }

                parentXPath = XPath.fromString(xpath, selectedElement);
                if (parentXPath == null) {
                    DialogUtil.badField(parentXPathField);
                    Alert.showError(this, 
                        Msg.msg("SEATA.invalidParentXPathOfElementTemplate",
                                xpath));
                    return null;
                }
            }

            // The Boolean constants are used so that init can test the flag by identity.
            Boolean isOverride = (overrideToggle.isSelected() ?
                                  Boolean.TRUE : Boolean.FALSE);

            //

            String conflict = null;
            Name elementName = selectedElement.getName();

            // Only OVERRIDE items can conflict. An item matches when it has the same Name object
            // and the same parent context: both XPaths null, or sameAs. Saving an override
            // conflicts with a matching override of another title. Saving a regular template
            // conflicts with a matching override of the same title. For example, with override "x"
            // on p under any parent, saving override "y" asks to add the override and saving
            // regular "x" asks to hide it.
            Object items[] = getTemplateItems();
            for (int i = 0; i < items.length; ++i) {
                Item item = (Item) items[i];
                ElementTemplate t = item.template;

                if (t.getSelectable() != ElementTemplate.Selectable.OVERRIDE) {
                    // Does not match.
                    continue;
                }

                Name ename = t.getElementName();

                XPath pxpath = t.getParentXPath();

                boolean matched =
                    elementName == ename && 
                    (parentXPath == null && pxpath == null ||
                     parentXPath != null && parentXPath.sameAs(pxpath));
                if (matched) {
                    String ttitle = t.getTitle();

                    matched = (isOverride == Boolean.TRUE) ? 
                        // The user wants to add 'template' as an override.
                        !title.equals(ttitle) :

                        // The user wants to add 'template' as a regular
                        // selectable template.
                        title.equals(ttitle);

                    if (matched) {
                        conflict = item.label;
                        break;
                    }
                }
            }

            // The label for the template being saved is built from the live selection. If the user
            // declines, the name field is marked and the dialog stays open.
            if (conflict != null) {
                ElementTemplate template = 
                    new ElementTemplate(
                            title, selectedElement, parentXPath,
                            (isOverride == Boolean.TRUE ? 
                             ElementTemplate.Selectable.OVERRIDE : 
                             ElementTemplate.Selectable.TRUE));
                String replaces = itemLabel(template, selectedElement);

                String confirm = null;
                if (isOverride == Boolean.TRUE) {
                    confirm = Msg.msg("SEATA.confirmAddOverride", 
                                      conflict, replaces);
                } else {
                    confirm = Msg.msg("SEATA.confirmHideOverride", replaces);
                }

                if (!Alert.approve(this, confirm)) {
                    DialogUtil.badField(nameField);
                    return null;
                }
            }

            //

            return new Object[] { title, isOverride, parentXPath };
        }

        /**
         * Only user-defined templates may be removed.
         */
        protected boolean canRemoveTemplate(Object selected)
        {
            return ((Item) selected).userDefined;
        }

        /**
         * Refuses non-user-defined items again, then delegates to the outer removeTemplate, whose
         * result it returns.
         */
        protected boolean removeTemplate(Object selected)
        {
            if (!((Item) selected).userDefined) {
                return false;
            }

            return SaveElementAsTemplateAction.this.removeTemplate(
                ((Item) selected).template);
        }

        /**
         * Resets the sub-form to any parent, an empty disabled XPath field and no override. It
         * then scrolls to the middle of the run of templates for the selected element's Name,
         * relying on the sort to keep them adjacent. For example, matches at indexes 3, 4 and 5
         * give first 3 and last 5, so index 4 is made visible.
         */
        protected void fillForm(Object items[])
        {
            super.fillForm(items);

            anyParentToggle.setSelected(true);
            parentXPathField.setText("");
            parentXPathField.setEnabled(false);

            overrideToggle.setSelected(false);

            int first = -1;
            int last = -1;

            Name elementName = selectedElement.getName();

            for (int i = 0; i < items.length; ++i) {
                ElementTemplate t = ((Item) items[i]).template;
                // Names match only when they are the same object; the loop stops at the first
                // non-matching item after the run.
                if (t.getElementName() == elementName) {
                    if (first < 0) {
                        last = first = i;
                    } else {
                        ++last;
                    }
                } else if (first >= 0) {
                    break;
                }
            }

            if (first >= 0) {
                // Scroll to the templates of the selected element.
                templateList.ensureIndexIsVisible((first + last)/2);
            }
        }
    }
}
