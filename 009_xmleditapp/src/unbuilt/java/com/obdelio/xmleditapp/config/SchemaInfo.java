/*
 * Holds the schema locations of a schema configuration element as Entry pairs of namespace and
 * Location, and turns them into NamespaceURLPair values on request. load walks the element's
 * children: each location child gives namespace/URL pairs from its text, each noNamespaceLocation
 * child gives one URL for Namespace.NONE, and any other element stops the load with an error.
 * Entries are equal when their namespaces are, so the first location seen for a namespace is kept
 * and later ones are dropped. getLocations caches its result in pairs, which load resets so the
 * cache is rebuilt for new entries. save writes the entries back in the same two child forms.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.NamespaceURLPair;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * XMLEditApp configuration: info about a <code>&lt;schema&gt;</code>
 * element.
 *
 * @exclude
 */
public final class SchemaInfo extends Info
{
    /**
     * Schema info: namespace and location pair.
     */
    public static final class Entry
    {
        private Namespace namespace;
        private Location  location;

        public Entry(Namespace namespace, Location location)
        {
            this.namespace = namespace;
            this.location  = location;
        }

        public Namespace getNamespace()
        {
            return namespace;
        }

        public Location getLocation()
        {
            return location;
        }

        /**
         * Equality compares namespaces by reference and ignores location, which is what lets
         * list.contains in load keep one entry per namespace.
         */
        public boolean equals(Object o)
        {
            if (o != null && o instanceof Entry) {
                Entry e = (Entry) o;
                return (namespace == e.namespace);
                    // Do not take location into account.
            }

            return false;
        }
    };

    /**
     * Stays a zero-length array after the no-argument constructor; save returns false for it.
     */
    private Entry[] entries;
    /**
     * Built lazily from entries by getLocations; null means the cache must be rebuilt.
     */
    private NamespaceURLPair[] pairs;

    public SchemaInfo()
    {
        this(new Entry[0]);
    }

    public SchemaInfo(Entry[] entries)
    {
        this.entries = entries;
        pairs = null;
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public Entry[] getEntries()
    {
        return entries;
    }

    /**
     * Built once per entries array, so repeated calls return the same cached array until load
     * replaces entries; each element pairs an entry's namespace with location.getURL().
     */
    public NamespaceURLPair[] getLocations()
    {
        if (pairs == null) {
            pairs = new NamespaceURLPair[entries.length];
            for (int i = 0; i < entries.length; ++i) {
                Entry sic = (Entry) entries[i];
                NamespaceURLPair nup = new NamespaceURLPair(sic.namespace,
                                                            sic.location.getURL());
                pairs[i] = nup;
            }
        }

        return pairs;
    }

    public boolean load(Element root, PrefixToNamespace p2ns,
                        ArrayList errors)
    {
        ArrayList list = new ArrayList();
        Name name;

        // Only Element children are examined; text and other nodes between them are skipped.
        for (Node child = root.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child instanceof Element) {
                Element e = (Element) child;
                name = e.getName();

                if (name == Constants.LOCATION_ELEMENT) {
                    boolean bad = false;
                    String text = e.getText();

                    if (text != null) {
                        String[] words = XMLUtil.splitList(text);
                        // The words must come in namespace-then-URL pairs, so zero words or an odd
                        // count is invalid, e.g. "urn:a a.xsd urn:b" with three words fails.
                        if (words.length > 0 && words.length % 2 == 0) {
                            for (int i = 0; i < words.length; i += 2) {
                                String ns = words[i];
                                String url = words[i + 1];
                                Location location = null;

                                try {
                                    location = new Location(url, e.getLocation());
                                } catch (MalformedURLException ignored) {
                                    // Ignored.
                                }

                                // One malformed URL marks the whole location element as bad and
                                // stops reading its remaining pairs.
                                if (location == null) {
                                    bad = true;
                                    break;
                                } else {
                                    Entry si =
                                        new Entry(Namespace.get(ns), location);
                                    // Because Entry.equals matches on namespace alone, a pair
                                    // whose namespace equals that of an earlier entry is skipped
                                    // and its location is lost.
                                    if (!list.contains(si)) {
                                        list.add(si);
                                    }                            
                                }
                            }
                        } else {
                            bad = true;
                        }
                    } else {
                        bad = true;
                    }

                    if (bad) {
                        LoadError.add(errors, e, "invalidElement",
                                      "location");
                        return false;
                    }
                } else if (name == Constants.NO_NAMESPACE_LOCATION_ELEMENT) {
                    Location location = null;

                    String location0 = e.getText();
                    if (location0 != null) {
                        // Trimming allows whitespace around the URL, but blank text or a malformed
                        // URL still gives invalidElement.
                        location0 = location0.trim();
                        if (location0.length() > 0) {
                            try {
                                location = new Location(location0, e.getLocation());
                            } catch (MalformedURLException ignored) {
                                // Ignored.
                            }
                        }          
                    }

                    if (location == null) {
                        LoadError.add(errors, e, "invalidElement",
                                      "noNamespaceLocation");
                        return false;
                    } else {
                        Entry si = new Entry(Namespace.NONE, location);
                        if (!list.contains(si)) {
                            list.add(si);
                        }                       
                    }
                } else {
                    LoadError.add(errors, e, "unknownElement", name.getLocalPart());
                    return false;
                }
            }
        }

        int n = list.size();
        // A schema element with no usable children is an error even when no child failed.
        if (n == 0) {
            LoadError.add(errors, root, "invalidElement", "schema");
            return false;
        }

        // The fields are replaced only after every child has passed, so any failure above keeps
        // the previous entries; pairs is reset so that getLocations rebuilds from the new array.
        entries = new Entry[n];
        list.toArray(entries);
        pairs = null;

        return true;
    }

    public boolean save(NamespaceToPrefixes ns2p, Document document)
    {
        if (entries.length == 0) {
            return false;
        }

        Element schema = new Element
            (Name.get(Constants.CONFIGURATION_NAMESPACE, "schema"));
        document.getRootElement().appendChild(schema);

        boolean addLocations = false;

        // The first pass writes one noNamespaceLocation element for each Namespace.NONE entry and
        // notes whether any entry has a namespace.
        for (int i = 0; i < entries.length; ++i) {
            Entry sic = (Entry) entries[i];
            if (sic.namespace == Namespace.NONE) {
                Element e = new Element(Constants.NO_NAMESPACE_LOCATION_ELEMENT);
                schema.appendChild(e);
                e.appendChild(new Text(sic.location.getSystemId()));
            } else {
                addLocations = true;
            }
        }

        if (addLocations) {
            StringBuffer value = new StringBuffer();

            // The second pass joins all entries that have a namespace into one location element,
            // e.g. urn:a→a.xsd and urn:b→b.xsd become "urn:a a.xsd urn:b b.xsd", which load splits
            // back into pairs.
            for (int i = 0; i < entries.length; ++i) {
                Entry sic = (Entry) entries[i];

                if (sic.namespace != Namespace.NONE) {
                    if (value.length() > 0) {
                        value.append(' ');
                    }
                    value.append(sic.namespace.getURI());
                    value.append(' ');
                    value.append(sic.location.getSystemId());
                }
            }

            Element e = new Element(Constants.LOCATION_ELEMENT);
            schema.appendChild(e);
            e.appendChild(new Text(value.toString()));
        }

        return true;
    }
};
