/*
 * Stores named properties whose values are either plain strings or URL Locations, keyed by name so
 * that a later property of the same name replaces an earlier one. load reads one property element,
 * and save writes all entries back sorted by name. setSystemProperties copies every entry into the
 * JVM system properties, turning Location values into the external form of their URL.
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

/**
 * <configuration ...>
 *     <property name="">...*</property>*
 * </configuration>
 */
public final class PropertyInfo extends Info
{
    /**
     * A name/value pair with final fields, ordered by name alone; that order is the one save
     * writes entries in.
     */
    public static final class Entry implements Comparable<Entry> {
        public final String name;
        public final Object value;

        /**
         * <code>value</code> must be a String (a String value) or a
         * Location (an URL which must be resolved to an absolute URL).
         */
        public Entry(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        public int compareTo(Entry other) {
            return name.compareTo(other.name);
        }
    }

    // ---------------------------------------------------------------------

    public static final Entry[] NO_ENTRIES = new Entry[0];

    private HashMap<String,Entry> nameToEntry = new HashMap<String,Entry>();

    public PropertyInfo()
    {
        this(null);
    }

    public PropertyInfo(Entry[] entries)
    {
        super();

        if (entries != null) {
            for (Entry entry : entries) {
                nameToEntry.put(entry.name, entry);
            }
        }
    }

    // ----------------------------------------------------------------------

    public Entry put(String name, Object value)
    {
        // Replaces any entry of the same name and returns the replaced entry, or null if there was
        // none.
        return nameToEntry.put(name, new Entry(name, value));
    }

    public Entry remove(String name)
    {
        // Returns the removed entry, or null when no entry had this name.
        return nameToEntry.remove(name);
    }

    public int size()
    {
        return nameToEntry.size();
    }

    /**
     * Returns a fresh array in unspecified HashMap order.
     */
    public Entry[] getEntries()
    {
        Entry[] entries = new Entry[nameToEntry.size()];
        nameToEntry.values().toArray(entries);

        return entries;
    }

    public void setSystemProperties() {
        for (Entry entry : nameToEntry.values()) {
            String value;
            // A Location contributes the external form of its url rather than its systemId; any
            // value that is neither a Location nor a String fails the cast with
            // ClassCastException.
            if (entry.value instanceof Location) {
                value = ((Location) entry.value).url.toExternalForm();
            } else {
                value = (String) entry.value;
            }

            System.setProperty(entry.name, value);
        }
    }

    // ----------------------------------------------------------------------

    public PropertyInfo copy()
    {
        // The copy gets a new map holding the same Entry objects.
        return new PropertyInfo(getEntries());
    }

    public boolean load(Element element, LoadContext context,
        List<LoadError> errorList)
    {
        String name = InfoUtil.getExpandedName(element, NAME_ATTRIBUTE,
            context);

        // A null result from InfoUtil.getExpandedName is reported as a missing or invalid name.
        if (name == null) {
            LoadError.add(errorList, element, "missingOrInvalidAttribute",
                "name");
            return false;
        }

        Object value = null;

        String text = element.getText();
        if (text != null) {
            // When the url attribute is true, the text is trimmed and resolved against the
            // element's base URL; blank text or a malformed URL leaves value null, which is
            // reported below.
            if (element.getBooleanAttribute(URL_ATTRIBUTE, false)) {
                text = text.trim();

                if (text.length() > 0) {
                    try {
                        value = new Location(text, element.getBaseURL());
                    } catch (MalformedURLException ignored) {
                    }
                }
            } else {
                // Plain text is kept untrimmed, so any surrounding whitespace becomes part of the
                // property value.
                value = text;
            }
        }

        if (value == null) {
            LoadError.add(errorList, element, "invalidElement", "property");
            return false;
        }

        nameToEntry.put(name, new Entry(name, value));
        return true;
    }

    public boolean save(NamespaceToPrefixes n2p, Element preparedElement)
    {
        if (nameToEntry.size() == 0) {
            return false;
        }

        Entry[] entries = getEntries();

        // Sorting by name gives a fixed written order, so entries b and a are written as a then b.
        if (entries.length > 1) {
            Arrays.sort(entries);
        }

        for (Entry entry : entries) {
            Element propertyElement = new Element(
                Name.get(Namespace.CONFIGURATION, "property"));
            preparedElement.appendChild(propertyElement);

            propertyElement.putAttribute(NAME_ATTRIBUTE, entry.name);

            String value;
            if (entry.value instanceof Location) {
                // Marks the element with url="true" and writes the Location's systemId, not the
                // resolved url that setSystemProperties uses.
                propertyElement.putAttribute(URL_ATTRIBUTE, "true");
                value = ((Location) entry.value).systemId;
            } else {
                value = (String) entry.value;
            }

            propertyElement.appendChild(new Text(value));
        }

        return true;
    }

    // ----------------------------------------------------------------------

    public static final Name URL_ATTRIBUTE = Name.get(Namespace.NONE, "url");
}
