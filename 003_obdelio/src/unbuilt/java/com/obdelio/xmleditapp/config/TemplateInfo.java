/*
 * Keeps a set of template entries that load builds from configuration elements, translate renames,
 * and save writes back as sorted "template" elements. Entries are matched only by name and
 * category, so a later load with the same name and category replaces the stored location and
 * order, and one with no location removes the entry. translate builds a new map, because renamed
 * entries hash differently. save orders entries by category path, then order, then name.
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
import java.util.List;
import java.util.Map;

/**
 * Template descriptors.
 */
public final class TemplateInfo extends Info
{
    /**
     * Identity is name plus category; location and order are left out of equals and hashCode, so
     * they can change without creating a second map key.
     */
    public static final class Entry implements Comparable<Entry>
    {
        public final String name;
        public final Location location;
        public final String[] category;
        public final int order;

        public Entry(String name, Location location, String[] category,
                     int order)
        {
            this.name = name;
            this.location = location;
            this.category = category;
            this.order = order;
        }

        /**
         * XORs the name hash with each category segment's hash, so segment order does not change
         * the hash, and two equal segments cancel out; equals still tells them apart through
         * Arrays.equals.
         */
        public int hashCode() {
            int xor = name.hashCode();
            if (category != null) {
                for (String t : category) {
                    xor ^= t.hashCode();
                }
            }
            return xor;
        }

        public boolean equals(Object obj) {
            if (obj != null && obj instanceof Entry) {
                Entry other = (Entry) obj;
                return name.equals(other.name) &&
                    Arrays.equals(category, other.category);
            } else {
                return false;
            }
        }

        /**
         * With equal categories, lower order comes first, then name; for example, order 5 against
         * 100 gives -95. Otherwise the '/'-joined paths are compared, with a null category as "",
         * so uncategorized entries sort before categorized ones.
         */
        public int compareTo(Entry other) {
            if (Arrays.equals(category, other.category)) {
                int diff = order - other.order;
                if (diff != 0) {
                    return diff;
                } else {
                    return this.name.compareTo(other.name);
                }
            } else {
                String c = (category == null)? "" : 
                    StringUtil.join('/', category);
                String oc = (other.category == null)? "" : 
                    StringUtil.join('/', other.category);
                return c.compareTo(oc);
            }
        }
    }

    /**
     * Each entry is mapped to itself, so put replaces the stored instance and the newest location
     * and order are kept.
     */
    private HashMap<Entry, Entry> entrySet = new HashMap<Entry, Entry>();

    /*--------------------------------------------------------------------
     * Constructors
     *--------------------------------------------------------------------*/

    public TemplateInfo()
    {
        this(null);
    }

    /**
     * A later array element with the same name and category replaces an earlier one; a null array
     * leaves the set empty.
     */
    public TemplateInfo(Entry[] entries)
    {
        if (entries != null)
        {
            for (int i = 0; i < entries.length; ++i)
            {
                Entry entry = entries[i];
                entrySet.put(entry, entry);
            }
        }
    }

    /**
     * Returns a new array in HashMap iteration order, which is not sorted.
     */
    public Entry[] getEntries() 
	{
        Entry[] entry = new Entry[entrySet.size()];
		entrySet.values().toArray(entry);
		return entry;
	}

    /*--------------------------------------------------------------------
     * Info
     *--------------------------------------------------------------------*/

    public static final Name CATEGORY_ATTRIBUTE = 
        Name.get(Namespace.NONE, "category");
    public static final Name ORDER_ATTRIBUTE =
        Name.get(Namespace.NONE, "order");

    public static final int DEFAULT_ORDER = 100;

    /**
     * Fails and records an error if the name is empty, the location is malformed, or the category
     * is invalid. The location is resolved against the element's base URL.
     */
    public boolean load(Element elem, LoadContext ctx, List<LoadError> errors) 
    {
        String name = elem.getTokenAttribute(NAME_ATTRIBUTE, null);
        if (name == null || name.length() == 0) {
            LoadError.add(errors, elem, "missingOrInvalidAttribute", "name");
            return false;
        }

        Location location = null;
        String url = elem.getAnyURIAttribute(LOCATION_ATTRIBUTE, null);
        if (url != null && url.length() > 0) {
            try {
                location = new Location(url, elem.getBaseURL());
            } catch (MalformedURLException ex) {
                LoadError.add(errors, elem, "invalidAttribute", "location");
                return false;
            }
        }

        String[] category = null;
        String categoryAttr = elem.getTokenAttribute(CATEGORY_ATTRIBUTE, null);
        if (categoryAttr != null) {
            if (categoryAttr.length() > 0) {
                // For example, "Docs / Letters" becomes ["Docs", "Letters"] after trimming, while
                // "Docs//Old" contains an empty segment and is rejected.
                category = StringUtil.split(categoryAttr, '/');

                for (int i = 0; i < category.length; ++i) {
                    category[i] = category[i].trim();

                    if (category[i].length() == 0) {
                        category = null;
                        break;
                    }
                }
            }

            // This is reached when the attribute is present but empty, or when a segment trimmed
            // to nothing.
            if (category == null) {
                LoadError.add(errors, elem, "invalidAttribute", "category");
                return false;
            }
        }

        // An absent order becomes 100, which save leaves unwritten, so it reloads to the same
        // value.
        int order = elem.getIntAttribute(ORDER_ATTRIBUTE, DEFAULT_ORDER);

        Entry entry = new Entry(name, location, category, order);

        // A template without a location removes a previously declared one.
        if (location == null)
			entrySet.remove(entry);
        else
			entrySet.put(entry, entry);

        return true;
    }

    /**
     * Each name and each category segment found in nameMap is replaced; unmatched values are kept.
     * If two entries translate to the same name and category, they collapse into one, and
     * whichever is iterated last wins.
     */
    public void translate(Map<String, String> nameMap) 
    {
        HashMap<Entry, Entry> translatedEntrySet = new HashMap<Entry, Entry>();

        for (Entry entry : entrySet.values())
        {
            String name = entry.name;
            boolean changed = false;

            {
                String name2 = nameMap.get(name);
                if (name2 != null) {
                    name = name2;
                    changed = true;
                }
            }

            Location location = entry.location;

            String[] category =
                (entry.category == null) ? null : entry.category.clone();
            if (category != null) {
                for (int i = 0, n = category.length; i < n; ++i) {
                    String name2 = nameMap.get(category[i]);
                    if (name2 != null) {
                        // The translated category is written into a copy of the entry's array, so
                        // the original entry's category is kept. A new entry is built so it hashes
                        // under the new values.
                        category[i] = name2;
                        changed = true;
                    }
                }
            }

            int order = entry.order;

            // An unchanged entry reuses its instance, since its hash stays valid.
            if (changed) {
                entry = new Entry(name, location, category, order);
            }

            translatedEntrySet.put(entry, entry);
        }

        entrySet = translatedEntrySet;
    }

    /**
     * Returns false and writes nothing when the set is empty; otherwise it appends one element per
     * entry under parentElem.
     */
    public boolean save(NamespaceToPrefixes nsToPrefixes,
                        Element parentElem)
    {
        if (entrySet.size() == 0) {
            return false;
        }

        Entry[] entry = getEntries();
        // Sorting makes the output order stable, unlike the map's iteration order.
        if (entry.length > 1) {
            Arrays.sort(entry);
        }

        for (int i = 0; i < entry.length; ++i) {
            Entry e = entry[i];

            Element elem = new Element(
                Name.get(Namespace.CONFIGURATION, "template"));
            parentElem.appendChild(elem);

            elem.putAttribute(NAME_ATTRIBUTE, e.name);
            // Writes the location's systemId, the string that load reads back through
            // LOCATION_ATTRIBUTE.
            elem.putAttribute(LOCATION_ATTRIBUTE, e.location.systemId);

            if (e.category != null) {
                elem.putAttribute(CATEGORY_ATTRIBUTE,
                                  StringUtil.join('/', e.category));
            }

            // The order is written only when it differs from DEFAULT_ORDER, matching the default
            // that load applies.
            if (e.order != DEFAULT_ORDER) {
                elem.putAttribute(ORDER_ATTRIBUTE, Integer.toString(e.order));
            }
        }

        return true;
    }
}
