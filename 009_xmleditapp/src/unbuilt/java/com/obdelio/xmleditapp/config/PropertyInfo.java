/*
 * Holds named configuration properties, reads and writes them as property elements, and can copy
 * them into Java system properties. Each load call reads one element and puts an Entry into
 * nameToEntry under its name, so a later property with the same name replaces an earlier one. save
 * writes every entry back as its own property element, sorted by name. setSystemProperties passes
 * each value to System.setProperty. A value is a plain String, or a Location resolved against the
 * element's own location when the element's url attribute is true.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * XMLEditApp configuration: info about an <code>&lt;property&gt;</code>
 * element.
 *
 * @exclude
 */
public final class PropertyInfo extends Info
{
    /**
     * Property info.
     */
    public static final class Entry implements Comparable
    {
        private String name;
        private Object value;

        public Entry(String name, Object value)
        {
            this.name = name;
            this.value = value;
        }

        public String getName()
        {
            return name;
        }

        public Object getValue()
        {
            return value;
        }

        /**
         * Orders entries by name alone, which is what lets save sort them; passing an object that
         * is not an Entry throws ClassCastException.
         */
        public int compareTo(Object to)
        {
            return name.compareTo(((Entry) to).name);
        }
    }

    /**
     * Maps each property name to its Entry; keys are unique, so entries that share a name collapse
     * to the last one put.
     */
    private HashMap nameToEntry;

    public PropertyInfo()
    {
        this(null);
    }

    /**
     * A null array yields an empty map; an array holding two entries with the same name keeps only
     * the later one.
     */
    public PropertyInfo(Entry[] entries)
    {
        nameToEntry = new HashMap();
        if (entries != null) {
            for (int i = 0; i < entries.length; ++i) {
                Entry e = (Entry) entries[i];
                nameToEntry.put(e.name, e);
            }
        }
    }

    /**
     * Order follows the HashMap and is unspecified; callers that need a stable order must sort, as
     * save does.
     */
    public Entry[] getEntries()
    {
        Entry[] entries = new Entry[nameToEntry.size()];
        nameToEntry.values().toArray(entries);
        return entries;
    }

    public void setSystemProperties()
    {
        for (Iterator i = nameToEntry.values().iterator(); i.hasNext(); ) {
            Entry entry = (Entry) i.next();

            // Only String and Location values are handled; any other value type given to the Entry
            // constructor fails this cast.
            String value = (entry.value instanceof Location)?
                ((Location) entry.value).getSystemId() : (String) entry.value;

            System.setProperty(entry.name, value);
        }
    }

    public boolean load(Element root, PrefixToNamespace p2ns,
                        ArrayList errors)
    {
        String name = root.getTokenAttribute(Constants.NAME_ATTRIBUTE, null);
        if (name == null || name.length() == 0) {
            LoadError.add(errors, root, "missingOrInvalidAttribute", "name");
            return false;
        }

        Object value = null;

        // Plain values are kept untrimmed, so leading and trailing whitespace survive; only url
        // values are trimmed.
        String text = root.getText();
        if (text != null) {
            boolean url = root.getBooleanAttribute(Constants.URL_ATTRIBUTE,
                                                   false);
            if (url) {
                text = text.trim();
                if (text.length() > 0) {
                    try {
                        // An unparsable URL leaves value null and ends in the invalidElement error
                        // below, not in a separate message.
                        value = new Location(text, root.getLocation());
                    } catch (MalformedURLException ignored) {
                        // Ignored.
                    }
                }
            } else {
                value = text;
            }
        }

        // Reached with null when the element has no text, or when a url value is blank or
        // malformed; nothing is added to the map then.
        if (value == null) {
            LoadError.add(errors, root, "invalidElement", "property");
            return false;
        }

        nameToEntry.put(name, new Entry(name, value));
        return true;
    }

    public boolean save(NamespaceToPrefixes ns2p, Document document)
    {
        if (nameToEntry.size() == 0) {
            return false;
        }

        Entry[] entries = getEntries();
        if (entries.length > 1) {
            // Sorting with Entry.compareTo makes the output order depend only on names, e.g.
            // entries "b" and "a" are written as a, then b.
            Arrays.sort(entries);
        }

        Element root = document.getRootElement();

        for (int i = 0; i < entries.length; ++i) {
            Entry e = (Entry) entries[i];

            Element property = new Element
                (Name.get(Constants.CONFIGURATION_NAMESPACE, "property"));
            root.appendChild(property);

            property.putAttribute(Constants.NAME_ATTRIBUTE, e.name);

            String value;
            if (e.value instanceof Location) {
                // The url flag is written only for Location values, so the next load turns this
                // text back into a Location.
                property.putAttribute(Constants.URL_ATTRIBUTE, "true");
                
                value = ((Location) e.value).getSystemId();
            } else {
                value = (String) e.value;
            }

            property.appendChild(new Text(value));
        }

        return true;
    }
};
