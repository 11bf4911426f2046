/*
 * Keeps an ordered list of named XInclusionScheme entries that are read from and written to
 * configuration elements. Each load call handles one element: if its first child is a class
 * element, the parsed scheme is put under the element's optional name and replaces a same-named
 * entry; if it has no such child but has a name, that entry is removed instead.
 * getXInclusionSchemes builds and caches an array of the non-null schemes, and putEntry and
 * removeEntry clear that cache. save appends one element per entry to the root.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a list of XInclusionScheme's.
 */
final public class InclusionSchemeInfo extends Info 
{
	/**
	 * A name and a XInclusionScheme instance.
	 */
	static final public class Entry
	{
		public final String name;
		public final XInclusionScheme inclusionScheme;
		
		public Entry(String name, XInclusionScheme inclusionScheme)
		{
			this.name = name;
			this.inclusionScheme = inclusionScheme;
		}
		
		/**
		 * An entry with a name equals any entry with the same name. If either name is null, it is
		 * equal only to itself.
		 */
		@Override public boolean equals(Object object)
		{
			if (object == null || !(object instanceof Entry))
				return false;
			
			Entry entry = (Entry) object;
			
			if (name != null && entry.name != null)
				return name.equals(entry.name);
			else
				return (this == entry);
		}
	}
	
	private ArrayList<Entry> entryList = new ArrayList<Entry>();

	/**
	 * Creates an InclusionSchemeInfo instance, with no XInclusionScheme instance.
	 */
    public InclusionSchemeInfo() 
    {
        this(null);
    }

	/**
	 * Creates a InclusionSchemeInfo instance.
	 * @param entries an array of Entry instances. May be null.
	 */
	public InclusionSchemeInfo(Entry[] entries) 
	{
		if (entries != null) {
            for(int i=0; i<entries.length; ++i)
                entryList.add(entries[i]);
		}
	}

	public Entry[] getEntries()
	{
		Entry[] entries = new Entry[entryList.size()];
		entryList.toArray(entries);
		return entries;
	}

	/**
	 * Cached result of getXInclusionSchemes; null means the array must be rebuilt from entryList.
	 */
	private XInclusionScheme[] inclusionSchemes;

	/**
	Returns the XInclusionScheme instances contained in this instance,
	skipping entries which have no XInclusionScheme. The returned array is
	cached until the entries change.
	@return the list of XInclusionScheme's contained in this instance.
	@see #getEntries()
	 */
	public XInclusionScheme[] getXInclusionSchemes()
	{
		if (inclusionSchemes == null) {
			int count = entryList.size();

			inclusionSchemes = new XInclusionScheme[count];
			
			int n = 0;

			for (int i = 0; i < count; ++i) {
				Entry entry = entryList.get(i);
				
				if (entry.inclusionScheme != null)
					inclusionSchemes[n++] = entry.inclusionScheme;
			}
			
			// Entries whose scheme is null leave empty slots at the end. For example, with 3
			// entries and a null scheme in the middle, n ends at 2 and the array is trimmed to
			// length 2.
			if (n != count) {
				inclusionSchemes = (XInclusionScheme[]) 
					ArrayUtil.trimToSize(inclusionSchemes, n);
			}
		}
		
		return inclusionSchemes;
	}
	
	public boolean load(Element inclusionSchemeE,
			LoadContext loadContext, List<LoadError> errors)
    {
		// The name is optional, but if the attribute is present it must not be an empty token.
		String name = inclusionSchemeE.getTokenAttribute(NAME_ATTRIBUTE, null);
		if (name != null && name.length() == 0) {
			LoadError.add(errors, inclusionSchemeE, "invalidAttribute",
					"name");
			return false;
		}

		XInclusionScheme inclusionScheme = null;

		// Only the first child element is examined; any other child leaves the scheme null.
		Element classE = inclusionSchemeE.getChildElement(0);
		if (classE != null && classE.getName() == CLASS_ELEMENT) {
			inclusionScheme = (XInclusionScheme) InfoUtil.parseInstance(classE,
					false, false, null, XInclusionScheme.class, errors);

			// A class element that fails to parse makes the whole load fail, and no entry is
			// changed.
			if (inclusionScheme == null)
				return false;
		}
		
		// Without a scheme, the element only makes sense as a removal by name; with no name
		// either, it is an error.
		if (inclusionScheme == null) {
			if (name == null) {
				LoadError.add(errors, inclusionSchemeE, "invalidElement",
						"inclusionScheme");
				return false;
			}
			
			removeEntry(name);
		} else
			putEntry(name, inclusionScheme);
		
		return true;
    }

	private void removeEntry(String name)
	{
		int pos = indexOfEntry(name);
		if (pos < 0)
			return;

		entryList.remove(pos);
		inclusionSchemes = null;
	}
	
	private int indexOfEntry(String name)
	{
		int count = entryList.size();
		for (int pos = 0; pos < count; ++pos) {
			// Entries with a null name never match, because name is non-null here.
			if (name.equals(entryList.get(pos).name))
				return pos;
		}
		
		return -1;
	}
	
	private void putEntry(String name, XInclusionScheme inclusionScheme)
	{
		// Unnamed entries are always appended, since they cannot match an existing entry.
		int pos = (name == null) ? -1 : indexOfEntry(name);
			
		if (pos < 0)
			entryList.add(new Entry(name, inclusionScheme));
		else
			entryList.set(pos, new Entry(name, inclusionScheme));
		
		inclusionSchemes = null;
	}

    public boolean save(NamespaceToPrefixes unused, Element rootE)
    {
		int count = entryList.size();
		// Returning false when the list is empty means nothing is written.
		if (count == 0)
			return false;
		
		for (int i = 0; i < count; ++i) {
			Entry entry = entryList.get(i);
			rootE.appendChild(inclusionSchemeElement(entry.name, 
					entry.inclusionScheme));
		}
		
		return true;
	}
	
	static private final Element inclusionSchemeElement(String name, 
			XInclusionScheme inclusionScheme)
	{
		Element inclusionSchemeE = new Element(Name.get(Namespace.CONFIGURATION,
				"inclusionScheme"));
		
		if (name != null)
			inclusionSchemeE.putAttribute(NAME_ATTRIBUTE, name);
		
		if (inclusionScheme != null)
			InfoUtil.saveInstance(inclusionScheme, inclusionSchemeE);
		
		return inclusionSchemeE;
	}
}
