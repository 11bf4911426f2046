/*
 * Collects named element templates from elementTemplate configuration elements and writes them
 * back sorted. A load either puts a template or, for an element with no child element, removes
 * every template with that name. The translate method can then rename titles using a map.
 * Templates written by save keep title, parent XPath and selectable mode. The copy method copies
 * the collection through ElementTemplates.copy.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.ElementTemplates;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A container for (part of) the info contained by Configuration. This info can
 * be loaded from and saved to DOM element configure/elementTemplate.
 */
public final class ElementTemplateInfo extends Info {
    /**
     * Replaced as a whole by translate, so keeping a reference from getElementTemplates may leave
     * you with a stale collection.
     */
    private ElementTemplates elementTemplates;
    
    public ElementTemplateInfo() {
        this(new ElementTemplates());
    }

    public ElementTemplateInfo(ElementTemplates elementTemplates) {
        this.elementTemplates = elementTemplates;
    }

    public ElementTemplateInfo copy() {
        return new ElementTemplateInfo(getElementTemplates().copy());
    }

    public ElementTemplates getElementTemplates() {
        return elementTemplates;
    }
    
    public boolean load(Element element, LoadContext loadContext,
            List<LoadError> errors) {
        // See DTD.

        String name = element.getNmtokenAttribute(NAME_ATTRIBUTE, null);
        // The name must be a non-empty NMTOKEN, and it becomes the template's title.
        if (name == null || name.length() == 0) {
            LoadError.add(errors, element, 
                    "missingOrInvalidAttribute", "name");
            return false;
        }

        XPath parentXPath = null;
        String s = element.getAttribute(PARENT_ATTRIBUTE);
        if (s != null) {
            // The parent XPath is parsed in the element's context, so its prefixes resolve there.
            // It is optional, but if present it must be valid.
            parentXPath = XPath.fromString(s, element);
            if (parentXPath == null) {
                LoadError.add(errors, element, 
                        "invalidAttribute", "parent");
                return false;
            }
        }

        ElementTemplate.Selectable selectable;
        // An absent attribute counts as "true". Only "override", "false" and "true" are accepted,
        // matched exactly with case.
        s = element.getTokenAttribute(SELECTABLE_ATTRIBUTE, "true");

        if ("override".equals(s)) {
            selectable = ElementTemplate.Selectable.OVERRIDE;
        } else if ("false".equals(s)) {
            selectable = ElementTemplate.Selectable.FALSE;
        } else if ("true".equals(s)) {
            selectable = ElementTemplate.Selectable.TRUE;
        } else {
            LoadError.add(errors, element, 
                    "invalidAttribute", "selectable");
            return false;
        }

        // --

        ElementTemplate template;

        Element firstChild = element.getChildElement(0);
        // An elementTemplate with no child element removes all templates with this name, so a
        // later configuration can withdraw a template from an earlier one.
        if (firstChild == null) {
            elementTemplates.removeAll(name);
        } else {
            // The template keeps a copy made by InfoUtil, not the configuration element itself.
            Element e = InfoUtil.copyTemplateElement(firstChild);
            template = new ElementTemplate(name, e, parentXPath, selectable);
            elementTemplates.put(template);
        }

        return true;
    }
    
    /**
     * Replaces the <code>title</code> of each element template by its
     * translation found in <code>map</code>, when this translation is a
     * valid NMTOKEN.
     */
    public void translate(Map<String, String> map) {
        if (elementTemplates.size() == 0) {
            return;
        }

        // Builds a new collection instead of changing the current one. Templates without a usable
        // translation are carried over unchanged.
        ElementTemplates translated = new ElementTemplates();

        for (ElementTemplate template : elementTemplates.getAll()) {
            String title = map.get(template.getTitle());

            if (title != null && XMLText.isNmtoken(title)) {
                translated.put(
                    new ElementTemplate(
                        title,
                        template.getElement(),
                        template.getParentXPath(),
                        template.getSelectable()));
            } else {
                translated.put(template);
            }
        }

        elementTemplates = translated;
    }
    
    /*
     * A comparator for sorting an array of ElementTemplate's.
     */
    public static class CompareTemplateByNameAndTitle 
        implements Comparator<ElementTemplate> {
        /**
         * Compares its two element templates for order. Returns a negative
         * integer, zero, or a positive integer as the first argument is less
         * than, equal to, or greater than the second.
         */
        public int compare(ElementTemplate a, ElementTemplate b) {
            // Orders templates by element name, and by title when the names are the same. For
            // example, two templates for the same element titled "b" and "a" sort as "a", "b".
            Name an = a.getElementName();
            Name bn = b.getElementName();
            
            // Element names are compared with == and then with compareTo.
            if (an == bn) {
                return a.getTitle().compareTo(b.getTitle());
            } else {
                return an.compareTo(bn);
            }
        }
    }
    
    /**
     * A single comparator instance shared by all callers. It is public and not final.
     */
    public static CompareTemplateByNameAndTitle compareTemplateByNameAndTitle = 
        new CompareTemplateByNameAndTitle();

    public boolean save(NamespaceToPrefixes n2p, Element element) {
        if (elementTemplates.size() == 0) {
            return false;
        }
        
        ElementTemplate[] templates = elementTemplates.getAll();
        
        // Sorting makes the output order depend only on names and titles, not on load order.
        if (templates.length > 1) {
            Arrays.sort(templates, compareTemplateByNameAndTitle);
        }

        for (ElementTemplate template: templates) {
            Element templateElement = new Element(
                Name.get(Namespace.CONFIGURATION, "elementTemplate"));
            element.appendChild(templateElement);
            
            // The template's element is written as a copy, so the saved document does not share it
            // with the template.
            templateElement.appendChild(template.copyElement());

            templateElement.putAttribute(
                NAME_ATTRIBUTE, template.getTitle());

            ElementTemplate.Selectable selectable = template.getSelectable();
            // The default TRUE is left out, matching the "true" default that load uses.
            if (selectable != ElementTemplate.Selectable.TRUE) {
                templateElement.putAttribute(
                    SELECTABLE_ATTRIBUTE, selectable.toString());
            }

            XPath parentXPath = template.getParentXPath();
            if (parentXPath != null) {
                // The parent XPath is written using the prefixes from n2p.
                templateElement.putAttribute(
                    PARENT_ATTRIBUTE, parentXPath.toString(n2p));
            }
        }

        return true;
    }

    // --

    public static final Name PARENT_ATTRIBUTE = Name.get(Namespace.NONE,
            "parent");

    public static final Name SELECTABLE_ATTRIBUTE = Name.get(Namespace.NONE,
            "selectable");
}
