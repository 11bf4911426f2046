/*
 * Saves a copy of the element selected in the active document view as an element template in the
 * active customizable configuration. init() collects the listable templates of the original and
 * the active configuration into sorted Item rows and shows a Prompt. It then keeps the returned
 * title, override flag and parent XPath in fields, which exec() consumes to build and store the
 * template before cleanUp() resets everything. Prompt is an inner class: it reads selectedElement
 * and calls back removeTemplate(ElementTemplate). That method restores the original template of
 * the same name and title, or deletes a user-defined one.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.ZebraRenderer;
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
import com.obdelio.xmleditapp.app.CustomizableConfig;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.ElementTemplateInfo;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppList;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

public final class SaveElementAsTemplateAction
    extends CustomizeConfigAction
{
    // Active CustomizableConfig
    private CustomizableConfig activeConfig;

    // Original Configuration
    private Configuration originalConfig;

    /**
     * Set in init(). Prompt reads it to check names and parse XPaths, and it is passed wherever a
     * NamespaceToPrefixes is expected to format labels.
     */
    private Element selectedElement;

    /**
     * These three fields are filled from the Prompt result in init() and read by exec().
     */
    private String templateTitle;
    private boolean isOverride;
    private XPath parentXPath;

    ////

    protected boolean init()
    {
        // Returns false without showing the prompt when there is no active customizable
        // configuration or no selected element.
        this.activeConfig = checkActiveCustomizableConfig();
        if (this.activeConfig == null) {
            return false;
        }

        assert activeConfig.isRealized();

        originalConfig = activeConfig.getOriginalConfig();

        selectedElement = null;
        DocumentView dv = app.checkActiveDocumentView();
        if (dv != null) {
            selectedElement = dv.getSelectedElement(false);
        }

        if (selectedElement == null) {
            return false;
        }

        // Rows from the original configuration are marked userDefined=false. Active-configuration
        // templates not found among the originals are marked true. Templates whose selectable
        // state is neither TRUE nor OVERRIDE are not listed.
        ArrayList l = new ArrayList();

        ElementTemplateInfo info;
        info = (ElementTemplateInfo)
            originalConfig.get("elementTemplate");
        ElementTemplate[] originalElementTemplates =
            ElementTemplate.EMPTY_LIST;

        if (info != null) {
            originalElementTemplates = info.getElementTemplates().getAll();
            for (ElementTemplate et: originalElementTemplates) {
                switch (et.getSelectable()) {
                case TRUE:
                case OVERRIDE:
                    l.add(new Item(et, false, selectedElement));
                    break;
                default: // Not listed.
                    break;
                }
            }
        }

        info = (ElementTemplateInfo)
            activeConfig.get("elementTemplate");

        if (info != null) {
            ElementTemplate[] activeElementTemplates =
                info.getElementTemplates().getAll();
            for (ElementTemplate et: activeElementTemplates) {
                switch (et.getSelectable()) {
                case TRUE:
                case OVERRIDE:
                    // User-defined templates.
                    // Originals are not repeated.
                    if (!containsSameTemplate(originalElementTemplates, et)) {
                        l.add(new Item(et, true, selectedElement));
                    }
                    break;
                default: // Not listed.
                    break;
                }
            }
        }

        Item[] items = new Item[l.size()];
        l.toArray(items);
        // Sorting groups rows by element name, then orders them by title. For equal titles the
        // original row comes before the user-defined one.
        if (items.length > 1) {
            Arrays.sort(items);
        }

        String ename = selectedElement.getName()
            .format(false, selectedElement);

        Prompt prompt = new Prompt(app.getHostComponent(),
                                   getDialogTitle(), ename);

        Object[] result = (Object[]) prompt.getTemplateName(items);
        if (result == null) {
            // A null result means the dialog was canceled, so the state gathered so far is
            // released.
            cleanUp();
            return false;
        }

        this.templateTitle = (String) result[0];
        // validate() only puts the Boolean.TRUE or Boolean.FALSE constants here, so an identity
        // test is enough.
        this.isOverride = (result[1] == Boolean.TRUE);
        this.parentXPath = (XPath) result[2];

        return true;
    }

    /**
     * Performs a linear scan that uses CustomizableConfig.sameElementTemplate as the equality
     * test.
     */
    private static boolean containsSameTemplate(ElementTemplate[] templates,
                                                ElementTemplate template)
    {
        for (ElementTemplate et: templates) {
            if (CustomizableConfig.sameElementTemplate(et, template)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resets every field that init() sets, so no element or configuration is held between runs.
     */
    private void cleanUp()
    {
        activeConfig = null;
        originalConfig = null;
        selectedElement = null;
        templateTitle = null;
        isOverride = false;
        parentXPath = null;
    }

    protected void exec()
    {
        // The template model is a copy of the selected element with its properties removed, so the
        // document's element is not shared with the template.
        Element model = (Element) selectedElement.copy();
        model.removeProperties(Node.ALL_PROPERTIES, true);

        ElementTemplate.Selectable s = (isOverride ?
                                        ElementTemplate.Selectable.OVERRIDE :
                                        ElementTemplate.Selectable.TRUE);

        ElementTemplate elementTemplate =
            new ElementTemplate(templateTitle, model, parentXPath, s);

        // This must be read before putTemplate(), because putTemplate() creates the
        // elementTemplate entry when it is missing.
        boolean hadTemplates = (activeConfig.get("elementTemplate") != null);
        ElementTemplates ets = putTemplate(activeConfig, elementTemplate);

        // WARNING: must do it.
        ets.clearExpandedTemplates();

        // If activeConfig had no element templates before, give them
        // directly to all the opened documents using this configuration.
        if (!hadTemplates) {
            // When no application list is available, only this application's documents are
            // updated.
            List list = AppList.getAppList(app);
            if (list == null) {
                list = new ArrayList();
                list.add(app);
            }

            for (Iterator it = list.iterator(); it.hasNext(); ) {
                App anApp = (App) it.next();
                for (OpenedDocument od: anApp.getOpenedDocuments()) {
                    // The configuration is compared by identity, so only documents opened with
                    // this exact configuration object receive the collection.
                    if (od.getConfiguration() == activeConfig) {
                        od.getDocument().putProperty
                            (Constants.ELEMENT_TEMPLATES_PROPERTY, ets);
                    }
                }
            }
        }

        app.storeCustomizedConfiguration(activeConfig);

        // Warning: must be last.
        cleanUp();
    }

    /**
     * If the configuration has no elementTemplate entry, creates an ElementTemplateInfo around a
     * new ElementTemplates and puts it in with replace(). Returns the collection that received the
     * template.
     */
    private static ElementTemplates putTemplate(Configuration config,
                                                ElementTemplate template)
    {
        ElementTemplates ets;

        ElementTemplateInfo info;
        info = (ElementTemplateInfo) config.get("elementTemplate");

        if (info == null) {
            ets = new ElementTemplates();
            info = new ElementTemplateInfo(ets);
            config.replace(info);
        } else {
            ets = info.getElementTemplates();
        }

        ets.put(template);
        return ets;
    }

    /**
     * Applies the same preconditions as init(): a document view with a selected element, and an
     * active customizable configuration.
     */
    public void updateEnabled()
    {
        boolean enable = false;

        DocumentView dv = app.checkActiveDocumentView();
        if (dv != null) {
            enable = (dv.getSelectedElement(false) != null &&
                      checkActiveCustomizableConfig() != null);
        }

        setEnabled(enable);
    }

    public boolean isEditingContextSensitive()
    {
        return true;
    }

    ////

    // Called by Prompt.
    private boolean removeTemplate(ElementTemplate template)
    {
        // If the original configuration has a template with the same element name and title, that
        // template is put back into the active configuration. Otherwise the user-defined one is
        // deleted. The stored result tells Prompt whether to drop the row.
        Name ename = template.getElementName();
        String title = template.getTitle();
        ElementTemplate originalTemplate =
            findTemplate(originalConfig, ename, title);

        if (originalTemplate != null) {
            putTemplate(activeConfig, originalTemplate);
        } else {
            removeTemplate(activeConfig, ename, title);
        }

        // WARNING: must do it.
        clearExpandedTemplates(activeConfig);

        return app.storeCustomizedConfiguration(activeConfig);
    }

    private static ElementTemplate findTemplate(Configuration config,
                                                Name ename, String title)
    {
        ElementTemplate et = null;

        ElementTemplateInfo info;
        info = (ElementTemplateInfo) config.get("elementTemplate");
        if (info != null) {
            et = info.getElementTemplates().get(ename, title);
        }

        return et;
    }

    /**
     * Returns the removed template or null. When the removal empties the collection, the whole
     * elementTemplate entry is removed from the configuration.
     */
    private static ElementTemplate
        removeTemplate(Configuration config, Name ename, String title)
    {
        ElementTemplate et = null;

        ElementTemplateInfo info;
        info = (ElementTemplateInfo) config.get("elementTemplate");
        if (info != null) {
            ElementTemplates ets = info.getElementTemplates();
            et = ets.remove(ename, title);

            if (et != null && ets.size() == 0) {
                config.remove("elementTemplate");
            }
        }

        return et;
    }

    private static void clearExpandedTemplates(Configuration config)
    {
        ElementTemplateInfo info;
        info = (ElementTemplateInfo) config.get("elementTemplate");
        if (info != null) {
            ElementTemplates ets = info.getElementTemplates();
            ets.clearExpandedTemplates();
        }
    }

    ////

    public class Prompt
        extends SaveAsTemplateDialog
    {
        private JRadioButton anyParentToggle;
        private JRadioButton matchingParentToggle;
        private ButtonGroup parentToggleGroup;
        private JTextField parentXPathField;
        private JCheckBox overrideToggle;

        /**
         * The name label is formatted with the selected element's name.
         */
        public Prompt(Component dialogAnchor, String title, String ename)
        {
            super(dialogAnchor, title,
                  Msg.msg("SEATA.templateName", ename),
                  Msg.msg("SEATA.existingTemplates"));
        }

        ////

        protected Component createSubForm()
        {
            // Lays out a bordered box with the two parent radio buttons and the XPath field in the
            // center, and the override checkbox below it.
            JPanel form = new JPanel(DialogUtil.pxBorderLayout(5, 5));

            JPanel middleForm = new JPanel(new GridBagLayout());
            middleForm.setBorder(BorderFactory.createTitledBorder((Border)
                                                                  null));
            form.add(middleForm, BorderLayout.CENTER);

            // Override toggle

            String label = Msg.msg("SEATA.elementTemplateIsOverride");
            overrideToggle = new JCheckBox(DialogUtil.buttonLabel(label));
            DialogUtil.setMnemonic(overrideToggle, label);
            form.add(overrideToggle, BorderLayout.SOUTH);

            // Parent

            GridBagConstraints c = new GridBagConstraints();

            c.insets.top = 5;
            c.insets.left = 5;
            c.insets.right = 5;
            c.anchor = GridBagConstraints.WEST;

            label = Msg.msg("SEATA.anyParentOfElementTemplate");
            anyParentToggle = new JRadioButton(DialogUtil.buttonLabel(label));
            DialogUtil.setMnemonic(anyParentToggle, label);
            // Both radio buttons share a command string that matches toggleParentXPath(). The
            // ButtonGroup further down makes them mutually exclusive.
            anyParentToggle.addActionListener(this);
            anyParentToggle.setActionCommand("toggleParentXPath");

            c.gridx = 0;
            c.gridy = 0;
            middleForm.add(anyParentToggle, DialogUtil.px(c));

            label = Msg.msg("SEATA.parentOfElementTemplateMustMatchXPath");
            matchingParentToggle =
                new JRadioButton(DialogUtil.buttonLabel(label));
            DialogUtil.setMnemonic(matchingParentToggle, label);
            matchingParentToggle.addActionListener(this);
            matchingParentToggle.setActionCommand("toggleParentXPath");

            c.gridy++;
            middleForm.add(matchingParentToggle, DialogUtil.px(c));

            parentToggleGroup = new ButtonGroup();
            parentToggleGroup.add(anyParentToggle);
            parentToggleGroup.add(matchingParentToggle);

            parentXPathField = new JTextField(40);
            c.insets.top = 2;
            // The larger left inset indents the XPath field under the radio buttons.
            c.insets.left = 25;
            c.gridy++;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.f;
            c.insets.bottom = 5;
            middleForm.add(parentXPathField, DialogUtil.px(c));

            return form;
        }

        protected String getHint()
        {
            // Produces two dash-prefixed lines: the italic-items note, then the base class hint.
            StringBuilder h = new StringBuilder();
            h.append("- ");
            h.append(Msg.msg("SEATA.aboutItalicItems"));
            h.append('\n');
            h.append("- ");
            h.append(super.getHint());

            return h.toString();
        }

        public void toggleParentXPath()
        {
            // The XPath field is editable only while "parent must match" is selected.
            boolean enable = matchingParentToggle.isSelected();
            parentXPathField.setEnabled(enable);
        }

        ////

        protected ListCellRenderer createTemplateRenderer()
        {
            // Both fonts are derived once, from the font of the first Item rendered. OVERRIDE
            // templates are drawn in italic. Original rows are rendered disabled, which matches
            // canRemoveTemplate() refusing them.
            return new ZebraRenderer()
                {
                    private Font overrideFont = null;
                    private Font selectableFont = null;

                    public Component getListCellRendererComponent
                        (JList list, Object value, int index,
                         boolean isSelected, boolean cellHasFocus)
                    {
                        super.getListCellRendererComponent
                            (list, value, index, isSelected, cellHasFocus);

                        if (value instanceof Item) {
                            Item item = (Item) value;

                            if (overrideFont == null) {
                                selectableFont = getFont();
                                overrideFont =
                                    new Font(selectableFont.getFamily(),
                                             selectableFont.getStyle() |
                                             Font.ITALIC,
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

        protected Object validate(String title)
        {
            // The title must be an NMTOKEN; any other title is reported and the dialog stays open.
            if (!XMLText.isNmtoken(title)) {
                DialogUtil.badField(nameField);
                Alert.showError
                    (this, Msg.msg("SEATA.invalidElementTemplateTitle", title));
                return null;
            }

            XPath parentXPath = null;

            // When the parent must match, the expression is trimmed and must be non-empty. It is
            // parsed with selectedElement as second argument, and a null from parsing marks the
            // field bad.
            if (matchingParentToggle.isSelected()) {
                String xpexpr = parentXPathField.getText().trim();
                if (xpexpr.length() == 0) {
                    // Warning: an empty parent XPath is useless.
                    DialogUtil.badField(parentXPathField);
                    return null;
                }

                parentXPath = XPath.fromString(xpexpr, selectedElement);
                if (parentXPath == null) {
                    DialogUtil.badField(parentXPathField);
                    Alert.showError
                        (this, Msg.msg("SEATA.invalidParentXPathOfElementTemplate",
                                       xpexpr));
                    return null;
                }
            }

            Boolean override = (overrideToggle.isSelected() ?
                                Boolean.TRUE : Boolean.FALSE);

            String sameElemOverrideTitle = null;
            Name ename = selectedElement.getName();

            Object[] items  = getTemplateItems();
            // Looks for an existing OVERRIDE template for the same element name (compared by
            // identity) and the same parent XPath, where both are null or both are equal.
            for (int itemNo = 0; itemNo < items.length; ++itemNo) {
                Item item = (Item) items[itemNo];

                if (item.template.getSelectable() ==
                    ElementTemplate.Selectable.OVERRIDE) // No need to test TRUE.
                {
                    Name iname = item.template.getElementName();
                    XPath ixpath = item.template.getParentXPath();

                    if (ename == iname &&
                        ((parentXPath == null && ixpath == null) ||
                         (parentXPath != null && parentXPath.equals(ixpath))))
                    {
                        String itemTitle = item.template.getTitle();

                        boolean match = false;
                        // For example, saving override "b" while override "a" exists for the same
                        // element and parent matches "a" and asks whether to add another override.
                        // Saving non-override "a" over override "a" matches and asks whether to
                        // hide it. Saving override "a" over override "a" does not match.
                        if (override == Boolean.TRUE) {
                            // Template to be saved is an override. We are
                            // not interested in other override with the same
                            // title.
                            match = !title.equals(itemTitle);
                        } else {
                            // Template to be saved is not an override. We
                            // are only interested in overrides.
                            match = title.equals(itemTitle);
                        }

                        if (match) {
                            // item overlaps with the template we are saving.
                            sameElemOverrideTitle = item.label;
                            break;
                        }
                    }
                }
            }

            if (sameElemOverrideTitle != null) {
                // The label is built from a throwaway template that uses selectedElement as model,
                // so it reads the same way as the list rows.
                String label = itemLabel(new ElementTemplate(title, selectedElement,
                                                             parentXPath, (override == Boolean.TRUE ?
                                                                           ElementTemplate.Selectable.OVERRIDE :
                                                                           ElementTemplate.Selectable.TRUE)),
                                         selectedElement);
                String message = null;

                if (override == Boolean.TRUE) {
                    message = Msg.msg("SEATA.confirmAddOverride", sameElemOverrideTitle, label);
                } else {
                    message = Msg.msg("SEATA.confirmHideOverride", label);
                }

                // Declining marks the name field bad and keeps the dialog open.
                if (!Alert.approve(this, message)) {
                    DialogUtil.badField(nameField);
                    return null;
                }
            }

            // The array order (title, override flag, parent XPath) is the order init() reads it
            // in.
            return new Object[] { title, override, parentXPath };
        }

        ////

        protected boolean canRemoveTemplate(Object template)
        {
            // Only user-defined can be removed.
            return ((Item) template).userDefined;
        }

        protected boolean removeTemplate(Object template)
        {
            // The check is repeated here, so an original template is never removed even if this is
            // reached without an enabled button.
            if (!((Item) template).userDefined) { // Must.
                return false;
            }

            return SaveElementAsTemplateAction.this.removeTemplate(((Item)
                                                                    template).template);
        }

        ////

        protected void fillForm(Object[] existingTemplates)
        {
            // Resets the subform: any parent, an empty and disabled XPath field, and the override
            // flag off.
            super.fillForm(existingTemplates);

            anyParentToggle.setSelected(true);
            parentXPathField.setText("");
            parentXPathField.setEnabled(false);
            overrideToggle.setSelected(false);

            int first = -1;
            int last = -1;
            Name ename = selectedElement.getName();

            // Sorting places the rows for the selected element's name next to each other. The loop
            // finds that run and stops at its end. For example, if the run is rows 3 to 6, the
            // list scrolls to row (3+6)/2 = 4.
            for (int itemNo = 0; itemNo < existingTemplates.length; ++itemNo) {
                Item item = (Item) existingTemplates[itemNo];
                if (item.template.getElementName() == ename) {
                    if (first < 0) {
                        last = first = itemNo;
                    } else {
                        ++last;
                    }
                } else if (first >= 0) {
                    break;
                }
            }

            if (first >= 0) {
                int selected = (first + last)/2;
                templateList.ensureIndexIsVisible(selected);
            }
        }
    }

    ////

    private static final class Item
        implements Comparable
    {
        /**
         * All three values are fixed at construction. The label is computed once and also serves
         * as toString() for the list.
         */
        public final ElementTemplate template;
        public final boolean userDefined;
        public final String label;

        public Item(ElementTemplate template, boolean userDefined,
                    NamespaceToPrefixes n2p)
        {
            this.template = template;
            this.userDefined = userDefined;
            this.label = itemLabel(template, n2p);
        }

        public String toString()
        {
            return label;
        }

        /**
         * Compares by element name, then by title. Equal titles put the non-user-defined row first
         * (userDefined true gives 1). Element names are compared with compareTo only when they are
         * different objects.
         */
        public int compareTo(Object o)
        {
            Item other = (Item) o;

            Name ename1 = template.getElementName();
            Name ename2 = other.template.getElementName();

            if (ename1 == ename2) {
                int cmp = template.getTitle().compareTo
                    (other.template.getTitle());

                if (cmp == 0) {
                    return (userDefined == other.userDefined ? 0 :
                            (userDefined ? 1 : -1));
                } else {
                    return cmp;
                }
            } else {
                return ename1.compareTo(ename2);
            }
        }
    }

    /**
     * Builds "name(title)". When a parent XPath exists it appends " - ", the parentMatches message
     * and the expression. For example, element p with title note and no XPath gives "p(note)".
     */
    private static String itemLabel(ElementTemplate template,
                                    NamespaceToPrefixes n2p)
    {
        String ename = template.getElementName()
            .format(false, n2p);
        String title = template.getTitle();

        StringBuilder builder = new StringBuilder(ename);
        builder.append('(');
        builder.append(title);
        builder.append(')');

        XPath parentXPath = template.getParentXPath();
        if (parentXPath != null) {
            builder.append(" - ");
            builder.append(Msg.msg("SEATA.parentMatches"));
            builder.append(' ');
            String expr = parentXPath.toString(n2p);
            builder.append(expr);
        }

        return builder.toString();
    }
}
