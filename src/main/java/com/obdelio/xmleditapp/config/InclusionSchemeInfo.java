/*
 * Keeps an ordered list of named or unnamed inclusion-scheme entries, built from configuration
 * elements and written back out as child elements. Each load call reads an optional name attribute
 * and an optional leading class child. A class child adds the scheme or replaces the entry with
 * the same name, while a name alone removes that entry. getXInclusionSchemes caches the non-null
 * schemes in list order, and every list change clears that cache.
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

public final class InclusionSchemeInfo extends Info {
    public static final class Entry {
	public final String name;
	public final XInclusionScheme inclusionScheme;

	public Entry(String name, XInclusionScheme inclusionScheme) {
	    this.name = name;
	    this.inclusionScheme = inclusionScheme;
	}

        /**
         * Two named entries are equal when their names match; if either name is null, only the
         * same object is equal.
         */
        public boolean equals(Object object) {
	    if (object != null && object instanceof Entry) {
		Entry other = (Entry) object;

		if (name != null && other.name != null) {
		    return name.equals(other.name);
		} else {
		    return (this == other);
		}
	    } else {
		return false;
	    }
	}
    }
    
    public static final Entry[] NO_ENTRIES = new Entry[0];
    
    /**
     * Entries stay in load order, and a replaced named entry keeps its position.
     */
    private ArrayList<Entry> entryList;
    /**
     * Cached result of getXInclusionSchemes; null means it must be rebuilt on the next call.
     */
    private XInclusionScheme[] inclusionSchemes;

    public InclusionSchemeInfo() {
	this(null);
    }
    
    public InclusionSchemeInfo(Entry[] entries) {
	entryList = new ArrayList<Entry>();
	
	if (entries != null) {
	    for (Entry entry : entries) {
		entryList.add(entry);
	    }
	}
    }

    /**
     * The copy gets a new list holding the same Entry objects and starts with no cache.
     */
    public InclusionSchemeInfo copy() {
	return new InclusionSchemeInfo(getEntries());
    }

    // -----------------------------------------------------------------------

    public Entry[] getEntries() {
	return entryList.toArray(NO_ENTRIES);
    }

    /**
     * Built once and then reused until putEntry or removeEntry clears it; e.g. three entries whose
     * second has a null scheme fill indexes 0 and 1, and the array is trimmed to length 2.
     */
    public XInclusionScheme[] getXInclusionSchemes() {
	if (inclusionSchemes == null) {
	    int count = entryList.size();
	    inclusionSchemes = new XInclusionScheme[count]; 
	    // count is reused from here on as the next free index.
	    count = 0;

	    for (int i = 0; i < inclusionSchemes.length; ++i) {
		Entry entry = entryList.get(i);
		if (entry.inclusionScheme != null) {
		    inclusionSchemes[count++] = entry.inclusionScheme;
		}
	    }

	    if (count != inclusionSchemes.length) {
		inclusionSchemes = ArrayUtil.trimToSize(inclusionSchemes, count);
	    }
	}

	return inclusionSchemes;
    }
    
    // -----------------------------------------------------------------------

    public boolean load(Element element, 
	    LoadContext loadContext, List<LoadError> errorList) {
	String name = element.getTokenAttribute(NAME_ATTRIBUTE, null);
	// A missing name attribute is allowed, but a present and empty one fails the load before
	// anything changes.
	if (name != null && name.length() == 0) {
	    LoadError.add(errorList, element, "invalidAttribute", "name");
	    return false;
	}
	
	XInclusionScheme inclusionScheme = null;
	// Only the first child element is looked at, and it counts as a scheme only when its name is
	// CLASS_ELEMENT.
	Element child = element.getChildElement(0);

	if (child != null && child.getName() == CLASS_ELEMENT) {
	    inclusionScheme = (XInclusionScheme) InfoUtil.parseInstance(child, 
		    true, false, null, XInclusionScheme.class, errorList);
	    if (inclusionScheme == null) {
		// A class child that cannot be parsed fails the load and leaves the list unchanged.
		return false;
	    }
	}

	if (inclusionScheme == null) {
	    if (name == null) {
	        // <inclusionScheme> with neither name= nor inclusionScheme

	        LoadError.add(errorList, element, "invalidElement", "inclusionScheme");
	        return false;
	    } else {
		// A name with no scheme removes the earlier entry of that name; if there is none, this
		// does nothing and load still succeeds.
		removeEntry(name);
	    }
	} else {
	    // Unnamed schemes are always appended; named ones replace a match in place.
	    putEntry(name, inclusionScheme);
	}

	return true;
    }

    private void removeEntry(String name) {
	int index = indexOfEntry(name);
	if (index < 0) {
	    return;
	}

	entryList.remove(index);
	inclusionSchemes = null;
    }

    /**
     * Linear scan; name must be non-null, and entries with a null name never match.
     */
    private int indexOfEntry(String name) {
	int count = entryList.size();

	for (int i = 0; i < count; ++i) {
	    Entry entry = entryList.get(i);

	    if (name.equals(entry.name)) { 
		return i;
	    }
	}

	return -1;
    }
    
    private void putEntry(String name, XInclusionScheme inclusionScheme) {
	int index;
	// index is assigned only when name is non-null, so it is read only in the first branch.
	if (name != null && (index = indexOfEntry(name)) >= 0) {
	    entryList.set(index, new Entry(name, inclusionScheme));
	} else {
	    entryList.add(new Entry(name, inclusionScheme));
	}
	
	inclusionSchemes = null;
    }
    
    // -----------------------------------------------------------------------

    public boolean save(NamespaceToPrefixes nsToPrefixes, Element element) {
	int count = entryList.size();
	if (count == 0) {
	    // Important: return false!

	    return false;
	}
	 
	for (int i = 0; i < count; ++i) {
	    Entry entry = entryList.get(i);
	    
	    // One child per entry, in list order; each child gets a name attribute only if the entry
	    // has a name.
	    Element child = inclusionSchemeElement(entry.name, 
		    entry.inclusionScheme);

	    element.appendChild(child);
	}

	return true;
    }

    private static final Element inclusionSchemeElement(String name,
	    XInclusionScheme inclusionScheme) {
	Element element = new Element(Name.get(Namespace.CONFIGURATION, 
		    "inclusionScheme"));
	
	if (name != null) {
	    element.putAttribute(NAME_ATTRIBUTE, name);
	}

	if (inclusionScheme != null) {
	    InfoUtil.saveInstance(inclusionScheme, element);
	}

	return element;
    }
}
