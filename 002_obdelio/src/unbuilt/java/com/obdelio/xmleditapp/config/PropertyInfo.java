/*
 * Collects named properties whose values are either plain text or a URL Location, one property
 * element per load call. setSystemProperties can copy them all into Java system properties. save
 * writes them sorted by name, marking URL values with url="true" and writing the Location's
 * systemId as element text.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Arbitrary, freeform configuration properties.
 */
public final class PropertyInfo extends Info
{
    /**
     * Pairs a property name with its value; ordering compares names only.
     */
    public static final class Entry implements Comparable<Entry>
    {
	public final String name;
	public final Object value; // Location or String

	public Entry(String name, Object value)
	{
	    this.name = name;
	    this.value = value;
	}

	public int compareTo(Entry x)
	{
	    return name.compareTo(x.name);
	}
    }

    /**
     * Keyed by property name; loading an existing name replaces the earlier entry.
     */
    private HashMap<String, Entry> nameToEntry;

    public static final Name URL_ATTRIBUTE = Name.get(Namespace.NONE, "url");

    public PropertyInfo()
    {
	this(null);
    }

    public PropertyInfo(Entry[] entries)
    {
	nameToEntry = new HashMap<String, Entry>();

	if (entries != null) {
	    for (int i = 0; i < entries.length; ++i) {
		Entry e = entries[i];
		nameToEntry.put(e.name, e);
	    }
	}
    }

    public Entry[] getEntries()
    {
	Entry[] entries = new Entry[nameToEntry.size()];
	nameToEntry.values().toArray(entries);
	return entries;
    }

    public void setSystemProperties()
    {
	for (Entry e : nameToEntry.values()) {
	    // Location values become the URL's external form here, while save writes systemId instead.
	    // String values are set as they are.
	    String value = (e.value instanceof Location) ?
		((Location)e.value).url.toExternalForm() : (String)e.value;
	    System.setProperty(e.name, value);
	}
    }

    public boolean load(Element element, PrefixToNamespace p2n, 
			List<LoadError> errors)
    {
	String name = element.getTokenAttribute(NAME_ATTRIBUTE, null);

	if (name == null || name.length() == 0) {
	    LoadError.add(errors, element, "missingOrInvalidAttribute", "name");
	    return false;
	}

	Object value = null;
	String text = element.getText();

	// Plain text is stored untrimmed, and an empty string is accepted. With url true the text is
	// trimmed, and blank or malformed text leaves value null. A null value from getText or a bad
	// URL ends in an invalidElement error.
	if (text != null) {
	    if (element.getBooleanAttribute(URL_ATTRIBUTE, false)) {
		text = text.trim();

		if (text.length() > 0) {
		    try {
			// The Location is built from the trimmed text and the element's base URL; a
			// MalformedURLException becomes a null value.
			value = new Location(text, element.getBaseURL());
		    }
		    catch (MalformedURLException ignored) {
			value = null;
		    }
		}
	    }
	    else {
		value = text;
	    }
	}

	if (value == null) {
	    LoadError.add(errors, element, "invalidElement", "property");
	    return false;
	}

	nameToEntry.put(name, new Entry(name, value));
	return true;
    }

    public boolean save(NamespaceToPrefixes n2p, Element element)
    {
	// With no entries, nothing is appended and false is returned.
	if (nameToEntry.size() == 0) {
	    return false;
	}

	Entry[] entries = getEntries();

	if (entries.length > 1) {
	    Arrays.sort(entries); // by name
	}

	for (int i = 0; i < entries.length; ++i) {
	    Entry e = entries[i];

	    Element property = new Element(Name.get(
		Namespace.CONFIGURATION, "property"));
	    element.appendChild(property);

	    property.putAttribute(NAME_ATTRIBUTE, e.name);

	    String value;

	    if (e.value instanceof Location) {
		// Only Location values carry url="true". A text property gets no url attribute, which load
		// reads as false.
		property.putAttribute(URL_ATTRIBUTE, "true");
		value = ((Location)e.value).systemId;
	    }
	    else {
		value = (String)e.value;
	    }

	    property.appendChild(new Text(value));
	}

	return true;
    }

}
