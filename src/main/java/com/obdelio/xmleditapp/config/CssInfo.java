/*
 * Keeps a configuration's named CSS style sheets, one Entry per name. Each loaded element adds or
 * replaces an entry, or removes it when the location attribute is absent. translate renames
 * entries through the message map. save writes one css element per entry, with non-alternate
 * sheets first and then by name. getStyleSheetInfo builds a StyleSheetInfo array in that same
 * order and caches it until load or translate clears the cache.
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
    /**
     * Immutable name, location and alternate-flag triple.
     */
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

        // For Arrays.sort(). Alternate sort last.
        public int compareTo(Entry e)
        {
            if (alternate != e.alternate) {
                // Non-alternate sorts before alternate. For example, (a, alternate) against (b,
                // not alternate) gives 1 - 0 = 1, so b comes first.
                return (alternate ? 1 : 0) - (e.alternate ? 1 : 0);
            } else {
                return name.compareTo(e.name);
            }
        }
    }

    /**
     * A later entry with an already-used name replaces the earlier one.
     */
    private HashMap<String,Entry> nameToEntry;
    // alternate style sheets sorted last.
    private StyleSheetInfo[] styleSheetInfo;

    public CssInfo()
    {
        this(null);
    }

    public CssInfo(Entry[] entries)
    {
        nameToEntry = new HashMap<String,Entry>();
        if (entries != null) {
            for (int i = 0; i < entries.length; ++i) {
                Entry entry = entries[i];

                nameToEntry.put(entry.name, entry);
            }
        }
        // A null cache means getStyleSheetInfo must rebuild it.
        styleSheetInfo = null;
    }

    public CssInfo copy()
    {
        // The new instance shares the same immutable Entry objects and starts with no cache.
        return new CssInfo(getEntries());
    }

    public Entry[] getEntries()
    {
        Entry[] entries = new Entry[nameToEntry.size()];
        nameToEntry.values().toArray(entries);

        return entries;
    }

    public StyleSheetInfo[] getStyleSheetInfo()
    {
        // The array is built lazily and kept until load or translate resets the field to null.
        if (styleSheetInfo == null) {
            Entry[] entries = getEntries();
            int n = entries.length;

            if (n > 1) {
                Arrays.sort(entries);
            }

            styleSheetInfo = new StyleSheetInfo[n];

            for (int i = 0; i < n; ++i) {
                Entry e = entries[i];

                styleSheetInfo[i] = new StyleSheetInfo(e.location.url,
                                                       e.alternate,
                                                       e.name);
            }
        }

        return styleSheetInfo;
    }

    public boolean load(Element elem, LoadContext context, List<LoadError> errors)
    {
        // The name is mandatory; an empty or absent name fails without changing any entry.
        String name = elem.getTokenAttribute(NAME_ATTRIBUTE, null);
        if (name == null || name.length() == 0) {
            LoadError.add(errors, elem,
                "missingOrInvalidAttribute", "name");
            return false;
        }

        Location location = null;
        String s = elem.getAnyURIAttribute(LOCATION_ATTRIBUTE, null);
        if (s != null) {
            // An empty location is accepted only for the name "-" (NO_CSS_NAME), in which case it
            // is resolved against the base URL. For example, name "x" with location "" is an
            // error.
            if (s.length() > 0 || "-".equals(name)) {
                try {
                    location = new Location(s, elem.getBaseURL());
                } catch (MalformedURLException e) {
                }
            }

            if (location == null) {
                LoadError.add(errors, elem,
                    "missingOrInvalidAttribute", "location");
                return false;
            }
        }

        // With no location attribute at all, the element deletes any entry of that name.
        if (location == null) {
            // Remove.
            nameToEntry.remove(name);
        } else {
            boolean alt = elem.getBooleanAttribute(ALTERNATE_ATTRIBUTE, false);

            // alternate defaults to false when the attribute is absent.
            nameToEntry.put(name, new Entry(name, location, alt));
        }

        // Any successful load invalidates the cached array.
        styleSheetInfo = null;

        return true;
    }

    public void translate(Map<String,String> messages)
    {
        // Builds a new map keyed by the translated names. Names with no message keep their entry.
        // If two names translate to the same text, the later one in iteration order replaces the
        // earlier one.
        HashMap<String,Entry> map = new HashMap<String,Entry>();

        for (Entry entry : nameToEntry.values()) {
            String k = entry.name;
            String v = messages.get(k);

            if (v == null) {
                map.put(k, entry);
            } else {
                Entry newEntry = new Entry(v, entry.location, entry.alternate);
                map.put(v, newEntry);
            }
        }

        nameToEntry = map;
        styleSheetInfo = null;
    }

    // NOTE: ``elem'' is the <configuration> root element.
    public boolean save(NamespaceToPrefixes prefixes, Element elem)
    {
        // Returns false and appends nothing when there are no entries.
        if (nameToEntry.size() == 0) {
            return false;
        }

        Entry[] entries = getEntries();
        int n = entries.length;

        if (n > 1) {
            Arrays.sort(entries);
        }

        for (Entry entry : entries) {
            Element cssElem = new Element(
                Name.get(Namespace.CONFIGURATION, "css"));
            elem.appendChild(cssElem);

            cssElem.putAttribute(NAME_ATTRIBUTE, entry.name);
            // The location is written as its systemId, not as the resolved url.
            cssElem.putAttribute(LOCATION_ATTRIBUTE, entry.location.systemId);
            // alternate is written only when true, matching load's false default.
            if (entry.alternate) {
                cssElem.putAttribute(ALTERNATE_ATTRIBUTE, "true");
            }
        }

        return true;
    }

    // DATA --------------------------------------------------------------

    public static final String NO_CSS_NAME = "-";

    public static final Name ALTERNATE_ATTRIBUTE =
        Name.get(Namespace.NONE, "alternate");
}
