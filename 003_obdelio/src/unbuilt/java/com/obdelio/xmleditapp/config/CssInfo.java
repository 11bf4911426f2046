/*
 * Keeps named CSS style sheet entries, each with a location and an alternate flag, keyed by name
 * so a later css element with the same name replaces an earlier one. load adds, replaces or
 * removes an entry, translate renames entries through a message map, and save writes one css
 * element per entry. getStyleSheetInfo turns the entries into StyleSheetInfo objects, cached until
 * load or translate clears the cache.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xmledit.edit.StyleSheetInfo;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CssInfo extends Info
{
    public static final String NO_CSS_NAME = "-";

    public static final class Entry implements Comparable<Entry>
    {
	public final String name;
	public final Location location;
	public final boolean alternate;

	public Entry(String name, Location location, boolean alternate)
	{
	    this.name = name;
	    this.location = location;
	    this.alternate = alternate;
	}

	/**
	 * Non-alternate entries sort before alternate ones, then by name. For example, alternate "A"
	 * against non-alternate "Z" gives 1 - 0 = 1, so "Z" comes first.
	 */
	public int compareTo(Entry entry)
	{
	    if (alternate != entry.alternate)
	    {
		return ((alternate) ? 1 : 0) - ((entry.alternate) ? 1 : 0);
	    }
	    else
	    {
		return name.compareTo(entry.name);
	    }
	}
    }

    public CssInfo()
    {
	this(null);
    }

    /**
     * Later entries with a duplicate name overwrite earlier ones.
     */
    public CssInfo(Entry[] entries)
    {
	if (entries != null)
	{
	    for (int i = 0; i < entries.length; ++i)
	    {
		Entry entry = entries[i];
		nameToEntry.put(entry.name, entry);
	    }
	}
    }

    /**
     * Field initializers run before the constructor body, so the map already exists when the array
     * constructor fills it.
     */
    private HashMap<String,Entry> nameToEntry =
	new HashMap<String,Entry>();

    public Entry[] getEntries()
    {
	Entry[] entries = new Entry[nameToEntry.size()];
	nameToEntry.values().toArray(entries);
	return entries;
    }

    private StyleSheetInfo[] styleSheetInfo;

    /**
     * Built lazily in sorted order; callers receive the cached array itself.
     */
    public StyleSheetInfo[] getStyleSheetInfo()
    {
	if (styleSheetInfo == null)
	{
	    Entry[] entries = getEntries();
	    if (entries.length > 1)
	    {
		Arrays.sort(entries);
	    }

	    styleSheetInfo = new StyleSheetInfo[entries.length];
	    for (int i = 0; i < entries.length; ++i)
	    {
		Entry entry = entries[i];
		styleSheetInfo[i] =
		    new StyleSheetInfo(entry.location.url, entry.alternate,
				       entry.name);
	    }
	}

	return styleSheetInfo;
    }

    public static final Name ALTERNATE_ATTRIBUTE =
	Name.get(Namespace.NONE, "alternate");

    public boolean load(Element elem, LoadContext context, List<LoadError> errors)
    {
	String name = elem.getTokenAttribute(NAME_ATTRIBUTE, null);
	if (name == null || name.length() == 0)
	{
	    LoadError.add(errors, elem, "missingOrInvalidAttribute", "name");
	    return false;
	}

	Location loc = null;
	String location =
	    elem.getAnyURIAttribute(LOCATION_ATTRIBUTE, null);

	if (location != null)
	{
	    // An empty location is accepted only for the entry named "-"; any other name with an empty
	    // location is an error.
	    if (location.length() > 0 || NO_CSS_NAME.equals(name))
	    {
		try
		{
		    loc = new Location(location, elem.getBaseURL());
		}
		catch (MalformedURLException ex)
		{
		}
	    }

	    if (loc == null)
	    {
		LoadError.add(errors, elem, "missingOrInvalidAttribute",
			      "location");
		return false;
	    }
	}

	// A css element without a location attribute removes the entry of that name, so a later or
	// included element can cancel an earlier style sheet.
	if (loc == null)
	{
	    nameToEntry.remove(name);
	}
	else
	{
	    boolean alternate =
		elem.getBooleanAttribute(ALTERNATE_ATTRIBUTE, false);

	    Entry entry = new Entry(name, loc, alternate);
	    nameToEntry.put(name, entry);
	}

	// Drops the cached array so the next getStyleSheetInfo reflects the change.
	styleSheetInfo = null;
	return true;
    }

    /**
     * Builds a new map keyed by the translated names. If two names translate to the same text, or
     * a translation equals another entry's name, whichever entry iterates last wins.
     */
    public void translate(Map<String,String> msgMap)
    {
	HashMap<String,Entry> map = new HashMap<String,Entry>();

	for (Entry entry : nameToEntry.values())
	{
	    String name = entry.name;
	    String msg = msgMap.get(name);

	    if (msg == null)
	    {
		map.put(name, entry);
	    }
	    else
	    {
		map.put(msg, new Entry(msg, entry.location, entry.alternate));
	    }
	}

	nameToEntry = map;
	styleSheetInfo = null;
    }

    /**
     * Returns false and appends nothing when there are no entries. Entries are written in the same
     * sorted order as getStyleSheetInfo.
     */
    public boolean save(NamespaceToPrefixes n2p, Element elem)
    {
	if (nameToEntry.size() == 0)
	{
	    return false;
	}

	Entry[] entries = getEntries();
	if (entries.length > 1)
	{
	    Arrays.sort(entries);
	}

	for (int i = 0; i < entries.length; ++i)
	{
	    Entry entry = entries[i];

	    Element child = new Element(Name.get(Namespace.CONFIGURATION, "css"));
	    elem.appendChild(child);

	    child.putAttribute(NAME_ATTRIBUTE, entry.name);
	    child.putAttribute(LOCATION_ATTRIBUTE, entry.location.systemId);
	    // The flag is written only when true, since load reads a missing attribute as false.
	    if (entry.alternate)
	    {
		child.putAttribute(ALTERNATE_ATTRIBUTE, "true");
	    }
	}

	return true;
    }
}
