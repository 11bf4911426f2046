/*
 * Keeps a set of template descriptions and moves them to and from XML configuration elements.
 * Entries are keyed by name and category path only, so a later entry with the same key replaces an
 * earlier one whatever its location or order. load adds, replaces or removes one entry per
 * element, translate rebuilds the set with mapped names and category tokens, and save writes every
 * entry back as a child element in sorted order.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A list of Template object descriptions.
 */
public final class TemplateInfo extends Info
{
    /**
     * Description of a Template object.
     */
    public final static class Entry implements Comparable<Entry>
    {
	/** Template name. */
	public final String name;
	/** Template location. */
	public final Location location;
	/** Template category or null. */
	public final String[] category;
	/** Template order (within its category). */
	public final int order;

	public Entry(String name,
		     Location location,
		     String[] category,
		     int order)
	{
	    this.name = name;
	    this.location = location;
	    this.category = category;
	    this.order = order;
	}

	/**
	 * Only the fields used by equals feed the hash, so entries that differ only in location or
	 * order land in the same bucket and count as equal.
	 */
	public int hashCode()
	{
	    int hash = name.hashCode();

	    if (category != null) {
		for (String token : category) {
		    hash ^= token.hashCode();
		}
	    }

	    return hash;
	}

	public boolean equals(Object object)
	{
	    if (object == null || !(object instanceof Entry)) {
		return false;
	    }

	    Entry other = (Entry) object;
	    return (name.equals(other.name) &&
		Arrays.equals(category, other.category));
	}

	/**
	 * Sorts by category path first, with a null category joined as "" and so placed before any
	 * named one, e.g. "A" before "A/B". Within one category, lower order comes first and the name
	 * breaks ties.
	 */
	public int compareTo(Entry other)
	{
	    if (!Arrays.equals(category, other.category)) {
		String cat1 = (category == null) ?
		    "" : StringUtil.join('/', category);
		String cat2 = (other.category == null) ?
		    "" : StringUtil.join('/', other.category);
		return cat1.compareTo(cat2);
	    } else {
		int diff = order - other.order;
		if (diff != 0) {
		    return diff;
		}

		return name.compareTo(other.name);
	    }
	}
    }

    /** Default order value. */
    public final static int DEFAULT_ORDER = 100;

    public final static Entry[] NO_ENTRIES = new Entry[0];

    /**
     * Each value is its own key. HashMap.put on an equal key keeps the old key but swaps in the
     * new value, and getEntries reads values, so the newest entry wins.
     */
    private HashMap<Entry, Entry> entrySet;

    // constructors

    public TemplateInfo()
    {
	// A null array leaves the set empty.
	this(null);
    }

    public TemplateInfo(Entry[] entries)
    {
	entrySet = new HashMap<Entry, Entry>();

	if (entries != null) {
	    for (Entry entry : entries) {
		entrySet.put(entry, entry);
	    }
	}
    }

    public TemplateInfo copy()
    {
	// The new set holds the same Entry objects, including their category arrays.
	return new TemplateInfo(getEntries());
    }

    public Entry[] getEntries()
    {
	// The zero-length array only gives the element type, and toArray returns a new array sized to
	// the set.
	return entrySet.values().toArray(NO_ENTRIES);
    }

    // load/translate/save

    public boolean load(Element element,
			LoadContext ctxt,
			List<LoadError> errors)
    {
	// name

	String name = element.getTokenAttribute(NAME_ATTRIBUTE, null);
	// A missing or empty name rejects the whole element.
	if (name == null || name.length() == 0) {
	    LoadError.add(errors, element, "missingOrInvalidAttribute", "name");
	    return false;
	}

	// location

	Location location = null;
	String s = element.getAnyURIAttribute(LOCATION_ATTRIBUTE, null);
	// An absent or empty location leaves location null, which turns this element into a removal
	// below.
	if (s != null && s.length() > 0) {
	    try {
		location = new Location(s, element.getBaseURL());
	    } catch (MalformedURLException e) {
		LoadError.add(errors, element, "invalidAttribute", "location");
		return false;
	    }
	}

	// category

	String[] category = null;
	s = element.getTokenAttribute(CATEGORY_ATTRIBUTE, null);
	// An empty attribute, or any blank segment such as "A//B" or "A/ /B", makes the category
	// invalid.
	if (s != null) {
	    if (s.length() > 0) {
		category = StringUtil.split(s, '/');
		for (int i = 0; i < category.length; ++i) {
		    category[i] = category[i].trim();
		    if (category[i].length() == 0) {
			category = null;
			break;
		    }
		}
	    }

	    if (category == null) {
		LoadError.add(errors, element, "invalidAttribute", "category");
		return false;
	    }
	}

	// order

	int order = element.getIntAttribute(ORDER_ATTRIBUTE, DEFAULT_ORDER);

	// An entry without a location removes a previously loaded one.
	Entry entry = new Entry(name, location, category, order);
	if (location == null) {
	    entrySet.remove(entry);
	} else {
	    entrySet.put(entry, entry);
	}

	return true;
    }

    public void translate(Map<String, String> map)
    {
	HashMap<Entry, Entry> newEntrySet =
	    new HashMap<Entry, Entry>();

	Iterator<Entry> it = entrySet.values().iterator();
	while (it.hasNext()) {
	    Entry entry = it.next();
	    String name = entry.name;
	    Location location = entry.location;
	    String[] category =
		(entry.category == null) ? null : entry.category.clone();
	    int order = entry.order;

	    boolean translated = false;

	    // The name and each category token are looked up on their own, so a path keeps any tokens
	    // that have no mapping.
	    String t = map.get(name);
	    if (t != null) {
		name = t;
		translated = true;
	    }

	    if (category != null) {
		for (int i = 0, len = category.length; i < len; ++i) {
		    String s = map.get(category[i]);
		    if (s != null) {
			// This writes into a copy of the entry's array, so the old entry's category is kept;
			// the map is rebuilt rather than updated in place.
			category[i] = s;
			translated = true;
		    }
		}
	    }

	    if (translated) {
		entry = new Entry(name, location, category, order);
	    }

	    // If two entries become equal after translation, only one survives, and which one depends
	    // on HashMap iteration order.
	    newEntrySet.put(entry, entry);
	}

	entrySet = newEntrySet;
    }

    public boolean save(NamespaceToPrefixes ns2p, Element node)
    {
	// With no entries, nothing is appended and false is returned.
	if (entrySet.size() == 0) {
	    return false;
	}

	Entry[] entries = getEntries();

	if (entries.length > 1) {
	    Arrays.sort(entries);
	}

	for (Entry entry : entries) {
	    Element element = new Element(
		Name.get(Namespace.CONFIGURATION, "template"));
	    node.appendChild(element);

	    element.putAttribute(NAME_ATTRIBUTE, entry.name);
	    element.putAttribute(LOCATION_ATTRIBUTE, entry.location.systemId);

	    if (entry.category != null) {
		element.putAttribute(CATEGORY_ATTRIBUTE,
		    StringUtil.join('/', entry.category));
	    }

	    // Category and order are written only when they differ from their load defaults, so
	    // loading the output rebuilds equal entries.
	    if (entry.order != DEFAULT_ORDER) {
		element.putAttribute(
		    ORDER_ATTRIBUTE, Integer.toString(entry.order));
	    }
	}

	return true;
    }

    // attribute names

    public final static Name CATEGORY_ATTRIBUTE =
	Name.get(Namespace.NONE, "category");
    public final static Name ORDER_ATTRIBUTE =
	Name.get(Namespace.NONE, "order");
}
