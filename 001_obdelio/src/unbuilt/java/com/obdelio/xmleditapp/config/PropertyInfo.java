/*
 * Keeps named property values, each either a plain string or a Location, in a map keyed by name,
 * so a name occurs at most once. load reads one property element, made of a name attribute and
 * text, and adds it. save writes every entry as its own property child, sorted by name.
 * setSystemProperties copies all entries into the JVM system properties.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class PropertyInfo extends Info
{
	/**
	 * Ordering compares names only, which is what the sort in save relies on; the value plays no
	 * part.
	 */
	public static final class Entry implements Comparable<Entry>
	{
		public final String name;
		public final Object value; // String or Location

		public Entry(String name, Object value)
		{
			this.name = name;
			this.value = value; // String or Location
		}

		public int compareTo(Entry entry)
		{
			return name.compareTo(entry.name);
		}
	}

	public static final Entry[] NO_ENTRIES = new Entry[0];

	public PropertyInfo()
	{
		this(null);
	}

	public PropertyInfo(Entry[] entries)
	{
		nameToEntry = new HashMap<String, Entry>();

		if (entries != null) {
			for (Entry entry : entries) {
				nameToEntry.put(entry.name, entry);
			}
		}
	}

	public PropertyInfo copy()
	{
		return new PropertyInfo(getEntries());
	}

	/**
	 * Returns the entry previously stored under name, or null if there was none.
	 */
	public Entry put(String name, Object value)
	{
		return nameToEntry.put(name, new Entry(name, value));
	}

	public Entry remove(String name)
	{
		return nameToEntry.remove(name);
	}

	public int size()
	{
		return nameToEntry.size();
	}

	// Entries are in no particular order.
	public Entry[] getEntries()
	{
		return nameToEntry.values().toArray(NO_ENTRIES);
	}

	/**
	 * Each value is passed as a string; a Location contributes url.toExternalForm() rather than
	 * its systemId.
	 */
	public void setSystemProperties()
	{
		for (Entry entry : nameToEntry.values()) {
			String stringValue;
			if (entry.value instanceof Location) {
				stringValue = ((Location) entry.value).url.toExternalForm();
			} else { // String
				stringValue = (String) entry.value;
			}

			System.setProperty(entry.name, stringValue);
		}
	}

	public boolean load(Element elem, LoadContext context, List<LoadError> errors)
	{
		String name = InfoUtil.getExpandedName(elem, NAME_ATTRIBUTE, context);
		if (name == null) {
			LoadError.add(errors, elem, "missingOrInvalidAttribute", "name");
			return false;
		}

		Object value = null;

		String text = elem.getText();

		if (text != null) {
			// With url="true", the trimmed text is resolved against the element's base URL, and
			// blank text or a malformed URL leaves value null so the element is rejected. Plain
			// text is kept untrimmed, surrounding whitespace included.
			if (elem.getBooleanAttribute(URL_ATTRIBUTE, false)) {
				text = text.trim();
				if (text.length() > 0) {
					try {
						value = new Location(text, elem.getBaseURL());
					} catch (MalformedURLException e) {
					}
				}
			} else {
				value = text;
			}
		}

		if (value == null) {
			LoadError.add(errors, elem, "invalidElement", "property");
			return false;
		}

		// A later duplicate replaces an earlier one.
		nameToEntry.put(name, new Entry(name, value));
		return true;
	}

	public boolean save(NamespaceToPrefixes nsToPrefixes, Element parent)
	{
		if (nameToEntry.size() == 0) {
			return false;
		}

		// For consistent output, sort entries.
		Entry[] entries = getEntries();
		if (entries.length > 1) {
			Arrays.sort(entries);
		}

		for (Entry entry : entries) {
			Element elem = new Element(Name.get(Namespace.CONFIGURATION, "property"));
			parent.appendChild(elem);

			elem.putAttribute(NAME_ATTRIBUTE, entry.name);

			String stringValue;
			if (entry.value instanceof Location) {
				elem.putAttribute(URL_ATTRIBUTE, "true");
				// Writes systemId rather than the resolved url; url="true" makes the next load
				// build a Location from it again.
				stringValue = ((Location) entry.value).systemId;
			} else {
				stringValue = (String) entry.value;
			}

			elem.appendChild(new Text(stringValue));
		}

		return true;
	}

	public static final Name URL_ATTRIBUTE =
		Name.get(Namespace.NONE, "url");

	private HashMap<String, Entry> nameToEntry;
}
