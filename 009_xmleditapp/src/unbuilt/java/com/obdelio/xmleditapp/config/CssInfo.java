/*
 * Collects named CSS style sheet entries in one map keyed by name, which every method reads or
 * replaces. load applies one configuration element at a time: a name with a location adds or
 * replaces an entry, and a name without one removes it. translate renames entries through a lookup
 * table, getStyleSheetInfo converts them for the editor, and save writes them back as css elements
 * in name order.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public final class CssInfo extends Info
{
    /**
     * No code shown here reassigns an entry's fields, so translate builds a new Entry rather than
     * renaming one. Entries order by name alone.
     */
    public static final class Entry implements Comparable
    {
        private String name;
        private Location location;
        private boolean alternate;

        public Entry(String name, Location location, boolean alternate)
        {
            this.name = name;
            this.location = location;
            this.alternate = alternate;
        }

        public String getName()
        {
            return name;
        }

        public Location getLocation()
        {
            return location;
        }

        public boolean isAlternate()
        {
            return alternate;
        }

        // Since Comparable.

        public int compareTo(Object obj)
        {
            // String.compareTo orders by UTF-16 code unit, so the order is case-sensitive: "Print"
            // sorts before "print".
            return this.name.compareTo(((Entry) obj).name);
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    private HashMap nameToEntry;

    public CssInfo()
    {
        this(null);
    }

    /**
     * The map is keyed by name, so when two array entries share a name the later one wins. A null
     * array gives an empty set.
     */
    public CssInfo(Entry[] entries)
    {
        nameToEntry = new HashMap();

        if (entries != null)
        {
            for (int i = 0; i < entries.length; ++i)
            {
                Entry entry = entries[i];
                nameToEntry.put(entry.name, entry);
            }
        }
    }

    public Entry[] getEntries()
    {
        Entry[] array = new Entry[nameToEntry.size()];
        nameToEntry.values().toArray(array);
        return array;
    }

    /**
     * The array follows HashMap iteration order, which is unspecified, as getEntries also does.
     * Each item takes its URL, alternate flag and name from one entry.
     */
    public StyleSheetInfo[] getStyleSheetInfo()
    {
        StyleSheetInfo[] array = new StyleSheetInfo[nameToEntry.size()];

        int i = 0;
        Iterator iter = nameToEntry.values().iterator();
        while (iter.hasNext())
        {
            Entry entry = (Entry) iter.next();
            array[i++] = new StyleSheetInfo(entry.location.getURL(), 
                entry.alternate, entry.name);

        }

        return array;
    }

    ////////////////////////////////////////////////////////////////////////////

    public boolean load(Element configElem, PrefixToNamespace mapping,
        ArrayList errors)
    {
        // A missing attribute yields the null default and is rejected in the same way as an empty
        // value. This records one error and leaves the map unchanged.
        String name = configElem.getTokenAttribute(Constants.NAME_ATTRIBUTE, null);
        if (name == null || name.length() == 0)
        {
            LoadError.add(errors, configElem, 
                "missingOrInvalidAttribute", 
                "name");
            return false;
        }

        Location location = null;
        // An absent or empty location is not an error. It leaves location null, and the branch
        // below treats that as a removal.
        String url = configElem.getAnyURIAttribute(Constants.LOCATION_ATTRIBUTE, null);
        if (url != null && url.length() > 0)
        {
            try
            {
                location = new Location(url, configElem.getLocation());
            }
            catch (MalformedURLException e)
            {
                LoadError.add(errors, configElem, 
                    "missingOrInvalidAttribute", 
                    "location");
                return false;
            }
        }

        // For example, name="print" with no location deletes an earlier print entry. With a
        // location, put overwrites that key and so replaces the entry.
        if (location == null)
        {
            // Means remove.
            nameToEntry.remove(name);
        }
        else
        {
            boolean alternate = configElem.getBooleanAttribute(
                Constants.ALTERNATE_ATTRIBUTE, false);

            nameToEntry.put(name, 
                new Entry(name, location, alternate));
        }

        return true;
    }

    /**
     * Entries whose name is a key in mapping are renamed to the mapped value, and the rest keep
     * their names. If two entries end up with the same name, the one reached last in iteration
     * wins.
     */
    public void translate(HashMap mapping)
    {
        HashMap newNameToEntry = new HashMap();

        Iterator iter = nameToEntry.values().iterator();
        while (iter.hasNext())
        {
            Entry entry = (Entry) iter.next();

            String name = entry.getName();
            String localizedName = (String) mapping.get(name);

            if (localizedName == null)
            {
                newNameToEntry.put(name, entry);
            }
            else
            {
                newNameToEntry.put(localizedName, 
                    new Entry(localizedName, entry.getLocation(), 
                        entry.isAlternate()));
            }
        }

        nameToEntry = newNameToEntry;
    }

    public boolean save(NamespaceToPrefixes mapping, Document document)
    {
        // Returns false, adding nothing, when there are no entries to write.
        if (nameToEntry.size() == 0)
        {
            return false;
        }

        Entry[] entries = getEntries();
        // Sorting makes the written order independent of HashMap order.
        if (entries.length > 1)
        {
            Arrays.sort(entries);
        }

        Element configElem = document.getRootElement();

        for (int i = 0; i < entries.length; ++i)
        {
            Entry entry = entries[i];

            Element cssElem = new Element(Name.get(Constants.CONFIGURATION_NAMESPACE, "css"));
            configElem.appendChild(cssElem);

            cssElem.putAttribute(Constants.NAME_ATTRIBUTE, entry.name);
            // alternate is written only when true, so a missing attribute means false, which is
            // how load reads it back.
            cssElem.putAttribute(Constants.LOCATION_ATTRIBUTE, 
                entry.location.getSystemId());
            if (entry.alternate)
            {
                cssElem.putAttribute(
                    Constants.ALTERNATE_ATTRIBUTE, "true");
            }
        }

        return true;
    }
}
