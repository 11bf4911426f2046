/*
 * Holds a configuration's schema locations as Entry pairs of a namespace and a Location, and reads
 * and writes them as a schema configuration element. load walks the element's children. It turns
 * each location element's token list into pairs and each noNamespaceLocation element into a
 * Namespace.NONE entry. It replaces the entries only if every child is valid. save writes the
 * entries back in that two-element form. getLocations derives NamespaceURLPair objects from the
 * entries and caches them until the next successful load.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.load.NamespaceURLPair;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public final class SchemaInfo extends Info
{
    public static final class Entry
    {
        // .........................................................................

        public final Namespace namespace;

        public final Location location;

        // .........................................................................

        public Entry(Namespace namespace, Location location)
        {
            this.namespace = namespace;
            this.location = location;
        }

        /**
         * Compares only the namespaces, by identity, and ignores the location. load uses this
         * through ArrayList.contains to keep just the first entry seen for a namespace.
         */
        public boolean equals(Object obj)
        {
            if (obj != null && obj instanceof Entry)
                return (namespace == ((Entry) obj).namespace);
            else
                return false;
        }
    }

    // .........................................................................

    public static final Name LOCATION_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "location");

    public static final Name NO_NAMESPACE_LOCATION_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "noNamespaceLocation");

    public static final Name SCHEMA_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "schema");

    // .........................................................................

    // Special location value, accepted only for the XML Schema namespace.
    public static final String SCHEMA_FOR_SCHEMA = "xxe-schema-for-schema";

    private Entry[] entries;

    // Derived.
    private NamespaceURLPair[] pairs;

    // .........................................................................

    public SchemaInfo()
    {
        this(new Entry[0]);
    }

    /**
     * Takes the array as given. The pairs cache starts empty and is built on the first
     * getLocations call.
     */
    public SchemaInfo(Entry[] entries)
    {
        this.entries = entries;
        this.pairs = null;
    }

    public SchemaInfo copy()
    {
        // The new instance receives the same entries array, not a duplicate, and builds its own
        // pairs cache.
        return new SchemaInfo(getEntries());
    }

    public Entry[] getEntries()
    {
        return entries;
    }

    /**
     * Builds one pair per entry, in the same order, on first use. It keeps them until a successful
     * load replaces the entries and clears the cache.
     */
    public NamespaceURLPair[] getLocations()
    {
        if (pairs == null) {
            int len = entries.length;
            pairs = new NamespaceURLPair[len];
            for (int i = 0; i < len; ++i) {
                Entry entry = entries[i];
                pairs[i] = new NamespaceURLPair(entry.namespace,
                            entry.location.url);
            }
        }

        return pairs;
    }

    // .........................................................................

    public boolean load(Element element, LoadContext loadContext,
                List<LoadError> errors)
    {
        // Entries are collected here first, so a load that returns false leaves the current
        // entries and cache untouched.
        ArrayList<Entry> entryVec = new ArrayList<Entry>();

        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {

            if (child.getType() != Node.Type.ELEMENT)
                continue;

            Element child2 = (Element) child;
            Name name = child2.getName();

            if (name == LOCATION_ELEMENT) {
                boolean err = false;

                String s = child2.getText();
                if (s != null) {
                    // The text is a token list read two at a time: namespace URI, then location.
                    // For example, "urn:a a.xsd urn:b b.xsd" gives four tokens and two entries,
                    // while three tokens fail the even-count test below.
                    String [] tokens = XMLText.splitList(s);
                    int n = tokens.length;

                    if (n > 0 && (n % 2) == 0) {
                        for (int i = 0; i < n; i += 2) {
                            String namespaceURI = tokens[i];
                            String location = tokens[i + 1];

                            Location loc = null;

                            // The special value is stored as is, without URL resolution, but only
                            // when it is paired with the XML Schema namespace URI. With any other
                            // namespace it is resolved like an ordinary location.
                            if (SCHEMA_FOR_SCHEMA.equals(location) &&
                                Namespace.XSD.uri.equals(namespaceURI)) {
                                loc = new Location(SCHEMA_FOR_SCHEMA);
                            } else {
                                try {
                                    // Relative locations resolve against the base URL of the
                                    // location element. A malformed one leaves loc null, which
                                    // ends the loop as an error.
                                    loc = new Location(location,
                                                child2.getBaseURL());
                                } catch (MalformedURLException e) {
                                    // OK.
                                }
                            }

                            if (loc == null) {
                                err = true;
                                break;
                            }

                            Entry entry = new Entry(
                                        Namespace.get(namespaceURI), loc);
                            // A repeated namespace keeps the location it was given first.
                            if (! entryVec.contains(entry))
                                entryVec.add(entry);
                        }
                    } else
                        err = true;
                } else
                    err = true;

                // One bad pair rejects the whole location element, and load stops at the first
                // invalid child.
                if (err) {
                    LoadError.add(errors, child2, "invalidElement",
                        LOCATION_ELEMENT.localPart);
                    return false;
                }
            } else if (name == NO_NAMESPACE_LOCATION_ELEMENT) {
                Location loc = null;

                String s = child2.getText();
                if (s != null) {
                    s = s.trim();

                    if (s.length() > 0) {
                        try {
                            loc = new Location(s, child2.getBaseURL());
                        } catch (MalformedURLException e) {
                            // OK.
                        }
                    }
                }

                if (loc == null) {
                    LoadError.add(errors, child2, "invalidElement",
                        NO_NAMESPACE_LOCATION_ELEMENT.localPart);
                    return false;
                }

                Entry entry = new Entry(Namespace.NONE, loc);
                if (! entryVec.contains(entry))
                    entryVec.add(entry);
            } else {
                LoadError.add(errors, child2, "unknownElement",
                    name.localPart);
                return false;
            }
        }

        int entryCount = entryVec.size();
        // A schema element that yields no entry at all, for instance one with no element children,
        // is itself invalid.
        if (entryCount == 0) {
            LoadError.add(errors, element, "invalidElement",
                SCHEMA_ELEMENT.localPart);
            return false;
        }

        entries = new Entry[entryCount];
        entryVec.toArray(entries);

        pairs = null;
        return true;
    }

    public boolean save(NamespaceToPrefixes prefixes, Element whereToSave)
    {
        // Nothing is written for an empty configuration, and the false result reports that.
        if (entries.length == 0)
            return false;

        Element schemaElem = new Element(SCHEMA_ELEMENT);
        whereToSave.appendChild(schemaElem);

        boolean hasLocation = false;

        // The first pass writes one noNamespaceLocation element, holding the systemId, for each
        // Namespace.NONE entry. It also notes whether any other entries exist.
        for (int i = 0; i < entries.length; ++i) {
            Entry entry = entries[i];

            if (entry.namespace == Namespace.NONE) {
                Element noNSLocElem = new Element(NO_NAMESPACE_LOCATION_ELEMENT);
                schemaElem.appendChild(noNSLocElem);
                noNSLocElem.appendChild(new Text(entry.location.systemId));
            } else {
                hasLocation = true;
            }
        }

        // The second pass joins all other entries into one location element as space-separated URI
        // and systemId pairs. For example, entries urn:a->a.xsd, NONE->n.xsd, urn:b->b.xsd give a
        // noNamespaceLocation of n.xsd followed by a location of "urn:a a.xsd urn:b b.xsd".
        if (hasLocation) {
            StringBuilder buffer = new StringBuilder();

            for (int i = 0; i < entries.length; ++i) {
                Entry entry = entries[i];

                if (entry.namespace != Namespace.NONE) {
                    if (buffer.length() > 0)
                        buffer.append(' ');

                    buffer.append(entry.namespace.uri);
                    buffer.append(' ');
                    buffer.append(entry.location.systemId);
                }
            }

            Element locElem = new Element(LOCATION_ELEMENT);
            schemaElem.appendChild(locElem);
            locElem.appendChild(new Text(buffer.toString()));
        }

        return true;
    }
}
