/*
 * Collects element templates from configuration elements and writes them back. Each load call
 * handles one element: it reads the title from the name attribute, an optional parent XPath and a
 * selectable mode. It then either adds a template built from a copy of the first child element or,
 * when there is no child, removes every template with that title. The collection is shared across
 * load calls on the same object, so a later childless element removes templates that earlier calls
 * added. translate rebuilds the collection with titles looked up in a map, and save writes one
 * elementTemplate element per template in name-then-title order.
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

public final class ElementTemplateInfo extends Info {
	private ElementTemplates elementTemplates;

	/**
	 * Orders templates by element name, and by title only when both templates hold the same Name
	 * object. Titles use String.compareTo, so the order is case-sensitive.
	 */
	public static class CompareTemplateByNameAndTitle 
		implements Comparator<ElementTemplate> {

		@Override
		public int compare(ElementTemplate template1, ElementTemplate template2) {
			Name elementName1 = template1.getElementName();
			Name elementName2 = template2.getElementName();
			
			if (elementName1 == elementName2) {
				String title1 = template1.getTitle();
				String title2 = template2.getTitle();
				return title1.compareTo(title2);
			} else {
				return elementName1.compareTo(elementName2);
			}
		}
	}

	/**
	 * Shared comparator used by save; it has no fields, so sharing it keeps no state between
	 * sorts.
	 */
	public static CompareTemplateByNameAndTitle compareTemplateByNameAndTitle =
		new CompareTemplateByNameAndTitle();

	public static final Name PARENT_ATTRIBUTE =
		Name.get(Namespace.NONE, "parent");

	public static final Name SELECTABLE_ATTRIBUTE =
		Name.get(Namespace.NONE, "selectable");

	public ElementTemplateInfo() {
		this(new ElementTemplates());
	}

	public ElementTemplateInfo(ElementTemplates elementTemplates) {
		this.elementTemplates = elementTemplates;
	}

	public ElementTemplates getElementTemplates() {
		return elementTemplates;
	}

	@Override
	public boolean load(Element element, LoadContext context, List<LoadError> errors) {
		// A missing or empty title fails the load before the collection is touched.
		String title = element.getNmtokenAttribute(NAME_ATTRIBUTE, null);
		if (title == null || title.length() == 0) {
			LoadError.add(errors, element, "missingOrInvalidAttribute", "name");
			return false;
		}
		
		XPath parentXPath = null;
		
		// An absent parent attribute leaves parentXPath null; one that is present but cannot be
		// parsed fails the load.
		String s = element.getAttribute(PARENT_ATTRIBUTE);
		if (s != null) {
			parentXPath = XPath.fromString(s, element);
			if (parentXPath == null) {
				LoadError.add(errors, element, "invalidAttribute", "parent");
				return false;
			}
		}
		
		ElementTemplate.Selectable selectable = null;
		
		// Defaults to "true" when the attribute is absent. Only the exact values override, false
		// and true are accepted; for example "yes" fails the load.
		s = element.getTokenAttribute(SELECTABLE_ATTRIBUTE, "true");
		if ("override".equals(s)) {
			selectable = ElementTemplate.Selectable.OVERRIDE;
		} else if ("false".equals(s)) {
			selectable = ElementTemplate.Selectable.FALSE;
		} else if ("true".equals(s)) {
			selectable = ElementTemplate.Selectable.TRUE;
		} else {
			LoadError.add(errors, element, "invalidAttribute", "selectable");
			return false;
		}
		
		// Every check above runs before this point, so an element that fails validation never
		// changes the collection.
		Element child = element.getChildElement(0);
		if (child == null) {
			// No template given: remove all templates having this title.
			elementTemplates.removeAll(title);
		} else {
			child = InfoUtil.copyTemplateElement(child);
			
			ElementTemplate template = new ElementTemplate(title, child, 
				parentXPath, selectable);
			elementTemplates.put(template);
		}
		
		return true;
	}
	
	@Override
	public void translate(Map<String,String> map) {
		if (elementTemplates.size() == 0)
			return;

		// Builds a new collection instead of editing in place. A title that is missing from the
		// map keeps its old value, and so does one mapped to a non-NMTOKEN. For example, "para"
		// mapped to "Paragraph" is renamed, but a mapping to "two words" is rejected because of
		// the space.
		ElementTemplates tmp = new ElementTemplates();
		for (ElementTemplate t : elementTemplates.getAll()) {
			String title = t.getTitle();
			String newTitle = map.get(title);
			if (newTitle != null && XMLText.isNmtoken(newTitle)) {
				t = new ElementTemplate(newTitle, t.getElement(), 
					t.getParentXPath(), t.getSelectable());
			}
			
			tmp.put(t);
		}
		
		elementTemplates = tmp;
	}

	@Override
	public boolean save(NamespaceToPrefixes prefixes, Element parent) {
		if (elementTemplates.size() == 0)
			return false;

		ElementTemplate[] templates = elementTemplates.getAll();

		if (templates.length > 1) {
			Arrays.sort(templates, compareTemplateByNameAndTitle);
		}

		for (ElementTemplate t : templates) {
			Element element = new Element(
				Name.get(Namespace.CONFIGURATION, "elementTemplate"));
			parent.appendChild(element);
			
			element.appendChild(t.copyElement());

			element.putAttribute(NAME_ATTRIBUTE, t.getTitle());
			
			ElementTemplate.Selectable selectable = t.getSelectable();
			// TRUE is the default on load, so it is left out; other modes are written in their
			// toString form.
			if (selectable != ElementTemplate.Selectable.TRUE)
				element.putAttribute(SELECTABLE_ATTRIBUTE, selectable.toString());
			
			XPath parentXPath = t.getParentXPath();
			if (parentXPath != null)
				element.putAttribute(PARENT_ATTRIBUTE, 
					parentXPath.toString(prefixes));
		}

		return true;
	}
}
