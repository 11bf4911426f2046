/*
 * Keeps a collection of element templates read from configuration elements, lets their titles be
 * translated, and writes them back into a configuration document. load reads a name, an optional
 * parent XPath and a selectable flag. It then either stores a new template built from a copy of
 * the element's first child or, when there is no child, removes every template of that name.
 * translate swaps the collection for a rebuilt one holding translated titles. save sorts the
 * templates by name then title and appends one elementTemplate element per template to the
 * document root.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.XPath;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.ElementTemplates;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public final class ElementTemplateInfo extends Info {
    /**
     * Replaced by a new collection in translate, so a reference obtained earlier from
     * getElementTemplates keeps pointing at the untranslated collection.
     */
    private ElementTemplates elementTemplates;

    // -----------------------------------------------------------------------
    // Constructor(s)
    // -----------------------------------------------------------------------

    public ElementTemplateInfo() {
        this(new ElementTemplates());
    }

    public ElementTemplateInfo(ElementTemplates elementTemplates) {
        this.elementTemplates = elementTemplates;
    }

    public ElementTemplates getElementTemplates() {
        return elementTemplates;
    }

    // -----------------------------------------------------------------------
    // Info overrides
    // -----------------------------------------------------------------------

    public boolean load(Element element, PrefixToNamespace prefixToNamespace,
                        ArrayList loadErrors) {
        // A null or empty name is reported as missingOrInvalidAttribute, and load returns false
        // before the collection is touched.
        String templateName = element.getNmtokenAttribute(NAME_ATTRIBUTE, null);

        if (templateName == null || templateName.length() == 0) {
            LoadError.add(loadErrors, element,
                          "missingOrInvalidAttribute", "name");
            return false;
        }

        String parentXPathStr =
            element.getAttribute(PARENT_ATTRIBUTE);

        XPath parentXPath = null;

        // The parent attribute is optional; when it is present but XPath.fromString yields null,
        // the whole entry is rejected rather than stored without a parent.
        if (parentXPathStr != null) {
            parentXPath = XPath.fromString(parentXPathStr, element, true);
            if (parentXPath == null) {
                LoadError.add(loadErrors, element,
                              "invalidAttribute", "parent");
                return false;
            }
        }

        // The chosen value becomes its index in SELECTABLE_VALUES: "false" gives 0, the default
        // "true" gives 1 and "override" gives 2; save maps the index back through the same table.
        String selectableStr =
            element.getEnumAttribute(SELECTABLE_ATTRIBUTE, SELECTABLE_VALUES,
                "true");

        // true. [0..2]
        int selectable = StringUtil.indexOf(SELECTABLE_VALUES, selectableStr);

        // -------------------------------------------------------------------

        Element content = element.getChildElement(0);
        // Only the child element at index 0 is read as the template content.
        if (content == null) {
            // No content: removes all templates having this name.
            elementTemplates.removeAll(templateName);
        } else {
            Element template = InfoUtil.copyTemplateElement(content);

            // Name and title both start as the name attribute; only translate makes them differ.
            ElementTemplate elementTemplate =
                new ElementTemplate(templateName, templateName, 
                                    template, parentXPath, selectable);

            elementTemplates.put(elementTemplate);
        }

        return true;
    }

    /**
     * Each template keeps its name and may get a new title from the table; for example, a template
     * titled "para" with the entry "para" to "paragraphe" is rebuilt with name "para" and title
     * "paragraphe". An empty collection returns at once and keeps its current object.
     */
    public void translate(HashMap translationTable) {
        if (elementTemplates.size() == 0) {
            return;
        }

        ElementTemplates copy = new ElementTemplates();

        ElementTemplate[] array = elementTemplates.getAll();

        for (int i = 0; i < array.length; ++i) {
            ElementTemplate elementTemplate = array[i];

            String oldTitle = elementTemplate.getTitle();
            String newTitle = (String) translationTable.get(oldTitle);

            // A missing entry, or a translation that is not an NMTOKEN, keeps the template
            // unchanged. save writes the title into the name attribute, and load accepts that
            // attribute only as an NMTOKEN.
            if (newTitle == null || !XMLUtil.isNmtoken(newTitle)) {
                copy.put(elementTemplate);
            } else {
                // The old title is kept as the template name; only the
                // title is translated.
                copy.put(new ElementTemplate(oldTitle, newTitle,
                                             elementTemplate.getTemplate(), 
                                             elementTemplate.getParentXPath(),
                                             elementTemplate.getSelectable()));
            }
        }

        elementTemplates = copy;
    }

    public boolean save(NamespaceToPrefixes namespaceToPrefixes, Document doc) {
        // Returning false tells the caller that nothing was appended to doc.
        if (elementTemplates.size() == 0) {
            // Totally harmless.
            return false;
        }

        ElementTemplate[] templates = elementTemplates.getAll();

        // Sorted by template name, then by title.
        if (templates.length > 1) {
            Arrays.sort(templates, compareTemplateByNameAndTitle);
        }

        // -------------------------------------------------------------------

        Element contextElement = doc.getRootElement();

        for (int i = 0; i < templates.length; ++i) {
            ElementTemplate elementTemplate = templates[i];

            Element info =
                new Element(Name.get(CONFIGURATION_NAMESPACE,
                                     "elementTemplate"));
            contextElement.appendChild(info);

            Element template = elementTemplate.getTemplate();
            // A copy is appended so that the node held by the ElementTemplate is not itself
            // inserted into the output document.
            info.appendChild(template.copy());

            // The title, not the name, is written, so after a translation the saved file reloads
            // with the translated title as both name and title.
            info.putAttribute(NAME_ATTRIBUTE, elementTemplate.getTitle());

            // Index 1 ("true") is load's default, so it is left out; 0 and 2 are written as
            // "false" and "override".
            int selectable = elementTemplate.getSelectable();

            // true.
            if (selectable != 1) {
                info.putAttribute(SELECTABLE_ATTRIBUTE, 
                                  SELECTABLE_VALUES[selectable]);
            }

            XPath parentXPath = elementTemplate.getParentXPath();
            if (parentXPath != null) {
                // The XPath text uses prefixes taken from namespaceToPrefixes, which may differ
                // from the prefixes in the loaded file.
                String value = parentXPath.toString(namespaceToPrefixes);
                info.putAttribute(PARENT_ATTRIBUTE, value);
            }
        }

        return true;
    }

    // -----------------------------------------------------------------------

    public static class CompareTemplateByNameAndTitle implements Comparator {
        /**
         * Names are first tested with ==; when both templates hold the same Name object, the
         * titles decide the order, otherwise Name.compareTo does.
         */
        public int compare(Object obj1, Object obj2) {
            ElementTemplate template1 = (ElementTemplate) obj1;
            ElementTemplate template2 = (ElementTemplate) obj2;

            Name name1 = template1.getTemplateName();
            Name name2 = template2.getTemplateName();

            if (name1 == name2) {
                return template1.getTitle().compareTo(template2.getTitle());

            } else {
                return name1.compareTo(name2);
            }
        }
    }

    /**
     * Shared instance used by save; the comparator keeps no state, so one object serves every
     * sort.
     */
    public static CompareTemplateByNameAndTitle compareTemplateByNameAndTitle =
        new CompareTemplateByNameAndTitle();

    // -----------------------------------------------------------------------

    private static final String[] SELECTABLE_VALUES = {
        "false", "true", "override"
    };
}
