/*
 * Reads and writes attribute visibility categories, each a named set of attribute names with a
 * visible flag, all held by one AttributeVisibility. load merges newly parsed categories with
 * those already held, drops empty ones, sorts the rest and builds a new AttributeVisibility, or
 * sets it to null when none remain. setAttributeVisibility attaches the result to a Document under
 * a preferences key. translate relabels categories by name, and save writes them back as category
 * elements with sorted attribute lists.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xmledit.cmd.attribute.AttributeVisibility;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 Configurable attribute visibility categories.
 */
public final class AttributeVisibilityInfo extends Info {
    //--------------------------------------------------------------------------
    // Configuration files
    //--------------------------------------------------------------------------

    public static final Name CATEGORY_ELEMENT =
	Name.get(Namespace.CONFIGURATION, "category");

    public static final Name ATTRIBUTES_ATTRIBUTE =
	Name.get(Namespace.NONE, "attributes");

    public static final Name VISIBLE_ATTRIBUTE =
	Name.get(Namespace.NONE, "visible");

    //--------------------------------------------------------------------------
    // Construction
    //--------------------------------------------------------------------------

    private AttributeVisibility attrVisibility;

    /**
     Creates an empty AttributeVisibilityInfo.
     */
    public AttributeVisibilityInfo() {
	// A null AttributeVisibility means no categories; every method checks for null before using
	// it.
	this(null);
    }

    /**
     Creates an AttributeVisibilityInfo.

     @param attrVisibility an AttributeVisibility instance or
     {@code null}.
     */
    public AttributeVisibilityInfo(AttributeVisibility attrVisibility) {
	this.attrVisibility = attrVisibility;
    }

    /**
     Copy constructor.
     */
    public AttributeVisibilityInfo copy() {
	AttributeVisibility categories = null;
	// The held AttributeVisibility, if any, is duplicated with its own copy method rather than
	// shared.
	if (attrVisibility != null)
	    categories = attrVisibility.copy();

	return new AttributeVisibilityInfo(categories);
    }

    /**
     Returns the AttributeVisibility instance hooked into this
     AttributeVisibilityInfo.

     @return an AttributeVisibility instance or {@code null}.
     */
    public AttributeVisibility getAttributeVisibility() {
	return attrVisibility;
    }

    /**
     Attaches the AttributeVisibility instance hooked into this
     AttributeVisibilityInfo to a Document.

     @param doc the Document.
     @param wellKnownDocumentType the preferences key given to the
     AttributeVisibility instance; may be {@code null}.
     */
    public void setAttributeVisibility(Document doc, String wellKnownDocumentType)
    {
	// With no categories held, nothing is attached to the document.
	if (attrVisibility != null) {
	    // The preferences key is set before the instance is attached to the document.
	    attrVisibility.setPreferencesKey(wellKnownDocumentType);
	    AttributeVisibility.setAttributeVisibility(doc, attrVisibility);
	}
    }
    //--------------------------------------------------------------------------
    // Loading
    //--------------------------------------------------------------------------

    public boolean load(Element element, LoadContext context,
			List<LoadError> errors)
    {
	// Categories are keyed by name, so a later category element with the same name in this element
	// replaces an earlier one.
	HashMap<String,AttributeVisibility.Category> categoriesMap =
	    new HashMap<String,AttributeVisibility.Category>();

	for (Node kid = element.getFirstChild();
	     kid != null;
	     kid = kid.getNextSibling()) {
	    if (kid.getType() == Node.Type.ELEMENT) {
		Element kidElem = (Element) kid;
		Name kidName = kidElem.getName();
		if (kidName == CATEGORY_ELEMENT) {
		    AttributeVisibility.Category category =
			parseCategory(kidElem, context, errors);
		    if (category == null)
			return false;

		    // If category already registered with the same name: replace.
		    categoriesMap.put(category.name, category);
		} else {
		    LoadError.add(errors, element, "unknownElement",
				  kidName.localPart);
		    return false;
		}
	    }
	}

	// ---

	if (categoriesMap.size() == 0) {
	    attrVisibility = null;
	} else {
	    // Previously held categories survive only if their names are not redefined. For example,
	    // if a and b are held and this element defines b and c, the result is the old a with the
	    // new b and c.
	    if (attrVisibility != null) {
		AttributeVisibility.Category[] registeredCategories =
		    attrVisibility.categories;

		for (AttributeVisibility.Category category : registeredCategories) {
		    if (!categoriesMap.containsKey(category.name))
			categoriesMap.put(category.name, category);
		}
	    }

	    // ---

	    // Drop the categories having no attributes.

	    Iterator<AttributeVisibility.Category> categories =
		categoriesMap.values().iterator();
	    // A category with no attributes is removed, so redefining a category's name with no
	    // attributes deletes it.
	    while (categories.hasNext()) {
		AttributeVisibility.Category category = categories.next();
		if (category.attributeNames.length == 0)
		    categories.remove();
	    }

	    if (categoriesMap.size() == 0) {
		attrVisibility = null;
	    } else {
		AttributeVisibility.Category[] categoriesArray =
		    categoriesMap.values().toArray(
			AttributeVisibility.NO_CATEGORIES);

		if (categoriesArray.length > 1) {
		    // Sorting uses the natural ordering of Category, so the result does not depend on the
		    // HashMap's iteration order.
		    Arrays.sort(categoriesArray);
		}

		this.attrVisibility =
		    new AttributeVisibility(categoriesArray);
	    }
	}

	return true;
    }

    private AttributeVisibility.Category parseCategory(
	Element element, LoadContext context, List<LoadError> errors)
    {
	// The category name is required; an absent or empty name aborts loading.
	String name = element.getTokenAttribute(NAME_ATTRIBUTE, null);
	if (name == null || name.length() == 0) {
	    LoadError.add(errors, element, "missingAttribute",
			  NAME_ATTRIBUTE.localPart);
	    return null;
	}

	boolean visible = element.getBooleanAttribute(VISIBLE_ATTRIBUTE, true);

	// Keyed by identity: each parsed Name is kept once.
	IdentityHashMap<Name,Name> attributeNamesMap =
	    new IdentityHashMap<Name,Name>();

	String[] attributeNamesList =
	    element.getListAttribute(ATTRIBUTES_ATTRIBUTE, null);
	if (attributeNamesList != null) {
	    for (String tmp : attributeNamesList) {
		// A single unparseable name rejects the whole category.
		Name attributeName = Name.parse(tmp, true, element);
		if (attributeName == null) {
		    LoadError.add(
			errors, element, "invalidAttribute2",
			ATTRIBUTES_ATTRIBUTE.localPart,
			Msg.msg("notAName", tmp));
		    return null;
		}
		attributeNamesMap.put(attributeName, attributeName);
	    }
	}

	Name[] attributeNames = attributeNamesMap.values().toArray(Name.EMPTY_LIST);

	// The label starts as null; translate can set it later.
	return new AttributeVisibility.Category(name, null, attributeNames, visible);
    }

    public void translate(Map<String,String> translations)
    {
	if (attrVisibility == null)
	    return;

	// Categories with no entry in translations keep their current label.
	for (AttributeVisibility.Category category : attrVisibility.categories) {
	    String translation = translations.get(category.name);
	    if (translation != null)
		category.setLabel(translation);
	}
    }

    //--------------------------------------------------------------------------
    // Saving
    //--------------------------------------------------------------------------

    public boolean save(NamespaceToPrefixes nsToPrefix, Element parent)
    {
	if (attrVisibility == null)
	    return false;

	Element visibilityElem = new Element(
	    Name.get(Namespace.CONFIGURATION, "attributeVisibility"));
	parent.appendChild(visibilityElem);

	// ---

	for (AttributeVisibility.Category category : attrVisibility.categories) {
	    Element categoryElem = new Element(CATEGORY_ELEMENT);

	    visibilityElem.appendChild(categoryElem);
	    categoryElem.putAttribute(NAME_ATTRIBUTE, category.name);

	    // visible is written only when false, which matches the load default of true.
	    if (!category.isVisible())
		categoryElem.putAttribute(VISIBLE_ATTRIBUTE, "false");

	    StringBuilder buf = new StringBuilder();

	    Name[] attributeNames = category.attributeNames;
	    if (attributeNames.length > 1) {
		// The array is cloned before sorting so that the category's own array keeps its order.
		attributeNames = attributeNames.clone();
		Arrays.sort(attributeNames);
	    }

	    for (int i = 0; i < attributeNames.length; ++i) {
		if (i > 0)
		    buf.append(' ');
		// Names are joined with single spaces, the list form that load reads through
		// getListAttribute.
		buf.append(attributeNames[i].format(true, nsToPrefix));
	    }

	    categoryElem.putAttribute(ATTRIBUTES_ATTRIBUTE, buf.toString());
	}

	return true;
    }
}
