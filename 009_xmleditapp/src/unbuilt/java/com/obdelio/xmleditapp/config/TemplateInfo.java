/*
 * Maps template names to document locations, filled from template configuration elements and
 * written back as template elements sorted by name. load adds, replaces or removes an entry by
 * name, translate renames entries through a message map, and save emits one element per remaining
 * entry. The nameToEntry map is the only state, and every method goes through it.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public final class TemplateInfo extends Info
{
    public TemplateInfo()
    {
	this(null);
    }

    public TemplateInfo(Entry[] entries)
    {
	nameToEntry = new HashMap();
	if (entries != null) {
	    for (int i = 0; i < entries.length; i++) {
		Entry entry = entries[i];
		// A later entry with the same name replaces an earlier one.
		nameToEntry.put(entry.name, entry);
	    }
	}
    }

    public Entry[] getEntries()
    {
	Entry[] entries = new Entry[nameToEntry.size()];
	nameToEntry.values().toArray(entries);
	return entries;
    }

//---------------------------------------------------------------------
// Loading
//---------------------------------------------------------------------

    public boolean load(Element element, PrefixToNamespace prefixToNamespace,
			ArrayList loadErrors)
    {
	String name = 
	    element.getTokenAttribute(Constants.NAME_ATTRIBUTE, null);

	// The name is checked first, so a nameless element is rejected whatever its location.
	if (name == null || name.length() == 0) {
	    LoadError.add(loadErrors, element, "missingOrInvalidAttribute", "name");
	    return false;
	}

	Location documentLocation = null;

	String str = element.getAnyURIAttribute(Constants.LOCATION_ATTRIBUTE, 
						null);
	// An absent or empty location leaves documentLocation null and falls through to removal, while
	// a malformed one is an error that leaves the map untouched.
	if (str != null && str.length() > 0) {
	    try {
		documentLocation = 
		    new Location(str, element.getLocation());
	    } catch (MalformedURLException e) {
		LoadError.add(loadErrors, element, "missingOrInvalidAttribute", "location");
		return false;
	    }
	}

	if (documentLocation == null) {
	    // No location: remove any entry having this name.
	    nameToEntry.remove(name);
	} else {
	    // put replaces any existing entry of the same name.
	    nameToEntry.put(name, new Entry(name, documentLocation));
	}

	return true;
    }

    public void translate(HashMap messageMap)
    {
	// Builds a new map rather than renaming in place, because keys change. Entries without a
	// translation are kept as they are; a translated one becomes a new Entry with the translated
	// name and the same location. If two names translate to the same string, only one survives,
	// whichever the iteration reaches last.
	HashMap translation = new HashMap();

	Collection values = nameToEntry.values();

	for (Iterator i = values.iterator(); i.hasNext(); ) {
	    Entry entry = (Entry)i.next();
	    String name = entry.getName();

	    String str = (String)messageMap.get(name);
	    if (str == null) {
		translation.put(name, entry);
	    } else {
		translation.put(str, new Entry(str, entry.getLocation()));
	    }
	}

	nameToEntry = translation;
    }

//---------------------------------------------------------------------
// Saving
//---------------------------------------------------------------------

    public boolean save(NamespaceToPrefixes prefixes, Document doc)
    {
	if (nameToEntry.size() == 0) {
	    return false;
	}

	Entry[] a = getEntries();
	if (a.length > 1) {
	    // Entries sort by name through compareTo, so templates are saved in String order of their
	    // names.
	    Arrays.sort(a);
	}

	Element topElement = doc.getRootElement();

	for (int i = 0; i < a.length; i++) {
	    Entry entry = (Entry)a[i];

	    Element element = 
		new Element(Name.get(Constants.CONFIGURATION_NAMESPACE, 
				     "template"));
	    topElement.appendChild(element);

	    element.putAttribute(Constants.NAME_ATTRIBUTE, entry.name);
	    element.putAttribute(Constants.LOCATION_ATTRIBUTE,
				 entry.location.getSystemId());
	}

	return true;
    }

//---------------------------------------------------------------------
// Auxiliary classes
//---------------------------------------------------------------------

    public final static class Entry implements Comparable
    {
	public Entry(String name, Location documentLocation)
	{
	    this.name = name;
	    this.location = documentLocation;
	}

	public String getName()
	{
	    return name;
	}

	public Location getLocation()
	{
	    return location;
	}

	public String toString()
	{
	    return name;
	}

//-----------------------------------------------------------------
// Comparable
//-----------------------------------------------------------------

	public int compareTo(Object o)
	{
	    // Ordering uses only the name; comparing with anything other than an Entry throws
	    // ClassCastException.
	    return name.compareTo(((Entry)o).name);
	}

	private String name;
	private Location location;
    }

    private HashMap nameToEntry;
}
