/*
 * Collects element templates from configuration entries into one ElementTemplates set, lets their
 * titles be translated, and writes them back. Each load call handles a single entry: it reads a
 * title, an optional parent XPath and a selectable mode, then either adds the entry's first child
 * element as a template or, when there is no child, removes the templates with that title.
 * Repeated loads therefore add to and subtract from the same set. save sorts the templates with
 * the comparator so the output order does not depend on the set's order.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.ElementTemplates;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class ElementTemplateInfo extends Info {
    public static final Name PARENT_ATTRIBUTE =
	Name.get(Namespace.NONE, "parent");

    public static final Name SELECTABLE_ATTRIBUTE =
	Name.get(Namespace.NONE, "selectable");

    public static class CompareTemplateByNameAndTitle
	implements Comparator<ElementTemplate> {
	/**
	 * Orders by element name, and by title among templates for the same name; for two templates of
	 * one element titled "Para" and "List", "List" comes first by String.compareTo.
	 */
	public int compare(ElementTemplate a, ElementTemplate b) {
	    Name aName = a.getElementName();
	    Name bName = b.getElementName();

	    if (aName == bName) {
		return a.getTitle().compareTo(b.getTitle());
	    } else {
		return aName.compareTo(bName);
	    }
	}
    }

    public static CompareTemplateByNameAndTitle compareTemplateByNameAndTitle =
	new CompareTemplateByNameAndTitle();

    private ElementTemplates elementTemplates;

    public ElementTemplateInfo() {
	this(new ElementTemplates());
    }

    public ElementTemplateInfo(ElementTemplates elementTemplates) {
	this.elementTemplates = elementTemplates;
    }

    // ----------------------------------------------------------------

    public ElementTemplates getElementTemplates() {
	return elementTemplates;
    }

    // ----------------------------------------------------------------

    public boolean load(Element el, PrefixToNamespace p2n,
			List<LoadError> errors) {
	String title = el.getNmtokenAttribute(NAME_ATTRIBUTE, null);
	if (title == null || title.length() == 0) {
	    LoadError.add(errors, el, "missingOrInvalidAttribute", "name");
	    return false;
	}

	// ----

	XPath parent = null;
	String p = el.getAttribute(PARENT_ATTRIBUTE);
	if (p != null) {
	    parent = XPath.fromString(p, el, false);
	    if (parent == null) {
		LoadError.add(errors, el, "invalidAttribute", "parent");
		return false;
	    }
	}

	ElementTemplate.Selectable selectable;
	// An absent selectable attribute defaults to "true"; any value other than override, false or
	// true fails the load.
	String s = el.getTokenAttribute(SELECTABLE_ATTRIBUTE, "true");
	if ("override".equals(s)) {
	    selectable = ElementTemplate.Selectable.OVERRIDE;
	} else if ("false".equals(s)) {
	    selectable = ElementTemplate.Selectable.FALSE;
	} else if ("true".equals(s)) {
	    selectable = ElementTemplate.Selectable.TRUE;
	} else {
	    LoadError.add(errors, el, "invalidAttribute", "selectable");
	    return false;
	}

	// ----

	Element ce = el.getChildElement(0);
	if (ce == null) {
	    // No template element: removes the templates having this title.
	    elementTemplates.removeAll(title);
	} else {
	    Element template = InfoUtil.copyTemplateElement(ce);
	    ElementTemplate tem =
		new ElementTemplate(title, template, parent, selectable);
	    elementTemplates.put(tem);
	}

	return true;
    }

    public void translate(Map<String, String> translations) {
	if (elementTemplates.size() == 0) {
	    return;
	}

	// Builds a fresh set rather than editing the one being iterated; a template keeps its old
	// title when the map has no entry for it or the translation is not a valid NMTOKEN, the same
	// form load requires of names.
	ElementTemplates translated = new ElementTemplates();
	ElementTemplate[] templates = elementTemplates.getAll();

	for (int i = 0; i < templates.length; ++i) {
	    ElementTemplate tem = templates[i];

	    String title = translations.get(tem.getTitle());
	    if (title != null && XMLText.isNmtoken(title)) {
		tem = new ElementTemplate(title, tem.getElement(),
					  tem.getParentXPath(),
					  tem.getSelectable());
	    }

	    translated.put(tem);
	}

	elementTemplates = translated;
    }

    public boolean save(NamespaceToPrefixes n2p, Element root) {
	if (elementTemplates.size() == 0) {
	    return false;
	}

	ElementTemplate[] templates = elementTemplates.getAll();
	final int n = templates.length;
	if (n > 1) {
	    Arrays.sort(templates, compareTemplateByNameAndTitle);
	}

	for (int i = 0; i < n; ++i) {
	    ElementTemplate tem = templates[i];

	    Element el = new Element(Name.get(Namespace.CONFIGURATION,
					      "elementTemplate"));
	    root.appendChild(el);

	    // The template element becomes the entry's child, which is what a later load reads back as
	    // the template.
	    el.appendChild(tem.copyElement());

	    el.putAttribute(NAME_ATTRIBUTE, tem.getTitle());

	    ElementTemplate.Selectable selectable = tem.getSelectable();
	    // TRUE is the default load assumes, so the attribute is written only for the other modes.
	    if (selectable != ElementTemplate.Selectable.TRUE) {
		el.putAttribute(SELECTABLE_ATTRIBUTE, selectable.toString());
	    }

	    XPath parent = tem.getParentXPath();
	    if (parent != null) {
		el.putAttribute(PARENT_ATTRIBUTE, parent.toString(n2p));
	    }
	}

	return true;
    }
}
