/*
 * Keeps the document templates declared in configuration, each identified by its name together
 * with its category path, and writes them back in sorted order. Entries live in a map keyed by
 * themselves. Loading a template whose name and category match an existing one replaces it, and
 * one without a location removes it. translate rewrites names and category segments through a
 * mapping. save emits one template element per entry, sorted by category, then order, then name.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TemplateInfo extends Info
{
	// Entry //////////////////////////////////////////////////////////

	public final static class Entry implements Comparable<Entry>
	{
		/**
		 * Location and order take no part in equality or hashing; name and category alone identify
		 * an entry.
		 */
		public final String name;
		public final Location location;
		public final String[] category;
		public final int order;

		public Entry(String name, Location location,
			String[] category, int order)
		{
			this.name = name;
			this.location = location;
			this.category = category;
			this.order = order;
		}

		/**
		 * XOR of the name and category hashes; it ignores segment order, which still agrees with
		 * equals because equal arrays always hash alike.
		 */
		public int hashCode()
		{
			int hashCode = name.hashCode();

			if (category != null) {
				for (String cat : category) {
					hashCode ^= cat.hashCode();
				}
			}

			return hashCode;
		}

		public boolean equals(Object obj)
		{
			if (obj == null || (obj instanceof Entry) == false) {
				return false;
			} 

			Entry e2 = (Entry) obj;
			return (this.name.equals(e2.name) &&
				Arrays.equals(this.category, e2.category));
		}

		/**
		 * Entries in the same category sort by order, then by name; otherwise they sort by their
		 * category paths joined with '/', where no category counts as the empty string and so
		 * sorts first; for example "A/B" sorts before "B".
		 */
		public int compareTo(Entry e2)
		{
			if (Arrays.equals(this.category, e2.category)) {
				int diff = this.order - e2.order;
				if (diff != 0) {
					return diff;
				} else {
					return this.name.compareTo(e2.name);
				}
			} else {
				String c1 =
					(this.category == null) ? "" :
						StringUtil.join('/', this.category);
				String c2 =
					(e2.category == null) ? "" :
						StringUtil.join('/', e2.category);

				return c1.compareTo(c2);
			}
		}
	}
	
	// TemplateInfo ///////////////////////////////////////////////////

	/**
	 * Default order is 100.
	 */
	public static final int DEFAULT_ORDER = 100;

	/**
	 * Maps each entry to itself; HashMap.put with an equal key keeps the old key object but stores
	 * the new value, so getEntries, which reads values, returns the latest declaration.
	 */
	private HashMap<Entry, Entry> entrySet;

	public TemplateInfo()
	{
		this(null);
	}
	
	public TemplateInfo(Entry[] entries)
	{
		this.entrySet = new HashMap<Entry, Entry>();

		if (entries != null) {
			for (int i = 0; i < entries.length; ++i) {
				final Entry e = entries[i];
				this.entrySet.put(e, e);
			}
		}
	}

	public Entry[] getEntries()
	{
		Entry[] entries = new Entry[entrySet.size()];
		entrySet.values().toArray(entries);
		return entries;
	}

	public boolean load(Element element, PrefixToNamespace resolver, 
		List<LoadError> errors)
	{
		String name = element.getTokenAttribute(NAME_ATTRIBUTE, null);
		if (name == null || name.length() == 0) {
			LoadError.add(errors, element,
				"missingOrInvalidAttribute", "name");
			return false;
		}

		Location location = null;

		String value = element.getAnyURIAttribute(LOCATION_ATTRIBUTE, null);
		if (value != null && value.length() > 0) {
			try {
				location = new Location(value, element.getBaseURL());
			} catch (MalformedURLException ex) {
				LoadError.add(errors, element,
					"invalidAttribute", "location");
				return false;
			}
		}

		String[] category = null;

		// The category is split on '/' and each segment trimmed; an empty value or any blank
		// segment, as in "Docs/ /Web", is rejected, while "Docs / Web" gives Docs and Web.
		value = element.getTokenAttribute(CATEGORY_ATTRIBUTE, null);
		if (value != null) {
			if (value.length() > 0) {
				category = StringUtil.split(value, '/');
				for (int i = 0; i < category.length; ++i) {
					category[i] = category[i].trim();
					if (category[i].length() == 0) {
						category = null;
						break;
					}
				}
			} 
			
			if (category == null) {
				LoadError.add(errors, element, 
					"invalidAttribute", "category"); 
				return false;
			}
		}

		int order = element.getIntAttribute(ORDER_ATTRIBUTE, DEFAULT_ORDER);

		Entry entry = new Entry(name, location, category, order);

		// An entry without a location removes a previously declared one.
		if (location == null) {
			entrySet.remove(entry);
		} else {
			entrySet.put(entry, entry);
		}

		return true;
	}

	/**
	 * Builds a fresh map so entries whose key fields change are rehashed, and clones categories so
	 * the old entries stay unaltered; if two entries translate to the same name and category, the
	 * one visited later replaces the other.
	 */
	public void translate(Map<String,String> nameMapping)
	{
		HashMap<Entry, Entry> newEntrySet = new HashMap<Entry, Entry>();

		for (final Entry entry : entrySet.values()) {
			String name = entry.name;
			Location location = entry.location;
			String[] category =
				(entry.category == null) ? null : entry.category.clone();
			int order = entry.order;

			boolean entryChanged = false;

			String value = nameMapping.get(name);
			if (value != null) {
				name = value;
				entryChanged = true;
			}

			if (category != null) {
				for (int i = 0; i < category.length; ++i) {
					value = nameMapping.get(category[i]);
					if (value != null) {
						category[i] = value;
						entryChanged = true;
					}
				}
			}

			Entry newEntry = entry;

			if (entryChanged) {
				newEntry = new Entry(name, location, category, order); 
			}

			newEntrySet.put(newEntry, newEntry);
		}

		this.entrySet = newEntrySet;
	}

	public boolean save(NamespaceToPrefixes resolver, Element parent)
	{
		if (entrySet.size() == 0) {
			return false;
		}

		Entry[] entries = getEntries();

		if (entries.length > 1) {
			Arrays.sort(entries);
		}

		for (int i = 0; i < entries.length; ++i) {
			Entry entry = entries[i];

			Element element =
				new Element(Name.get(Namespace.CONFIGURATION, "template"));
			parent.appendChild(element);

			element.putAttribute(NAME_ATTRIBUTE, entry.name);
			element.putAttribute(LOCATION_ATTRIBUTE, entry.location.systemId);

			if (entry.category != null) {
				element.putAttribute(CATEGORY_ATTRIBUTE, 
					StringUtil.join('/', entry.category));
			}

			// order is written only when it differs from DEFAULT_ORDER, the value load uses when
			// the attribute is absent.
			if (entry.order != TemplateInfo.DEFAULT_ORDER) {
				element.putAttribute(ORDER_ATTRIBUTE,
					Integer.toString(entry.order));
			}
		}

		return true;
	}

	/**
	 * Value = ({token}/)*{token}. Optional.
	 */
	public final static Name CATEGORY_ATTRIBUTE =
		Name.get(Namespace.NONE, "category");

	/**
	 * Value = integer. Optional. Default value = 100.
	 */
	public final static Name ORDER_ATTRIBUTE =
		Name.get(Namespace.NONE, "order");
}
