/*
 * Keeps a two-way, one-to-one mapping between namespaces and preferred prefixes, plus an optional
 * default namespace that must already have a prefix. add checks the requested prefix and derives a
 * numbered variant when it is taken. Both remove methods and clear keep the two maps and the
 * default in step. The lookup interface methods answer from these maps, treating "" as the default
 * and xml as built in, and merge uses add to combine two entry lists.
 */
package com.obdelio.xmledit.xmlutil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

public final class PreferredPrefix implements NamespacePrefixMap {
    public final static PreferredPrefix INSTANCE = new PreferredPrefix();

    private HashMap prefixToNamespaces;
    /**
     * Keyed by namespace object identity, so a lookup needs the same Namespace instance that was
     * added.
     */
    private IdentityHashMap namespaceToPrefix;
    private Namespace defaultNamespace;

    /**
     * Scratch arrays returned by namespaceToPrefixes and refilled by each call, so a later call
     * overwrites an array returned earlier.
     */
    private String[] singlePrefix = new String[1];
    private String[] prefixPair = new String[2];

    public PreferredPrefix() {
        this(null);
    }

    public PreferredPrefix(PrefixEntry[] prefixes) {
        prefixToNamespaces = new HashMap();
        namespaceToPrefix = new IdentityHashMap();
        defaultNamespace = null;

        if (prefixes != null) {
            for (int i = 0; i < prefixes.length; ++i) {
                PrefixEntry e = prefixes[i];
                add(e.namespace, e.prefix);
            }
        }
    }

    /**
     * Returns the prefix now bound to namespace: an existing binding wins over the requested
     * prefix, and null means the request was refused.
     */
    public String add(Namespace namespace, String prefix) {
        String p = (String)namespaceToPrefix.get(namespace);
        if (p != null) {
            return p;
        }

        // Refuses the no-namespace and xml namespaces, non-NCName prefixes, and any prefix that
        // begins with xml in any letter case.
        if (namespace == Namespace.NONE || namespace == Namespace.XML ||
            !XMLUtil.isNCName(prefix) || prefix.regionMatches(true, 0, "xml", 0, 3)) {
            return null;
        }

        // On a clash the new prefix gets the number after the highest numeric suffix already
        // derived from it, starting at 2. E.g. with "a" and "a2" taken, max is 2 and the result is
        // "a3"; with only "a", max stays -1, is raised to 1, and the result is "a2".
        if ((Namespace)prefixToNamespaces.get(prefix) != null) {
            int length = prefix.length();
            int max = -1;

            Collection values = namespaceToPrefix.values();

            // Yes, this is far from being efficient. But it should hardly
            // never take any time.

            for (Iterator i = values.iterator(); i.hasNext();) {
                String q = (String)i.next();

                // Only strictly longer prefixes that start with prefix count; a non-numeric tail,
                // as in "ab", parses to -1 and leaves max alone.
                if (q.indexOf(prefix) == 0 && q.length() != length) {
                    // Numeric suffix of a prefix already derived from this one
                    int n;
                    try {
                        n = Integer.parseInt(q.substring(length));
                    } catch (NumberFormatException e) {
                        n = -1;
                    }
                    if (n > max) {
                        max = n;
                    }
                }
            }

            if (max < 1) {
                max = 1;
            }

            p = new StringBuffer().append(prefix).append(Integer.toString(max+1)).toString();
        } else {
            p = prefix;
        }

        namespaceToPrefix.put(namespace, p);
        prefixToNamespaces.put(p, namespace);

        return p;
    }

    public Namespace remove(String prefix) {
        Namespace namespace = (Namespace)prefixToNamespaces.remove(prefix);
        if (namespace != null) {
            namespaceToPrefix.remove(namespace);
            // Dropping the default namespace's prefix also clears the default, keeping the rule
            // that the default has a prefix.
            if (namespace == defaultNamespace) {
                defaultNamespace = null;
            }
        }
        return namespace;
    }

    public String remove(Namespace namespace) {
        String prefix = (String)namespaceToPrefix.remove(namespace);
        if (prefix != null) {
            prefixToNamespaces.remove(prefix);
            if (namespace == defaultNamespace) {
                defaultNamespace = null;
            }
        }
        return prefix;
    }

    public void clear() {
        prefixToNamespaces.clear();
        namespaceToPrefix.clear();
        defaultNamespace = null;
    }

    public Namespace get(String prefix) {
        return (Namespace)prefixToNamespaces.get(prefix);
    }

    public String get(Namespace namespace) {
        return (String)namespaceToPrefix.get(namespace);
    }

    public int size() {
        return namespaceToPrefix.size();
    }

    public PrefixEntry[] getAll() {
        PrefixEntry[] tmp = new PrefixEntry[namespaceToPrefix.size()];

        int i = 0;

        for (Iterator entries = namespaceToPrefix.entrySet().iterator(); entries.hasNext();) {
            Map.Entry entry = (Map.Entry)entries.next();

            tmp[i++] = new PrefixEntry(
            /*prefix*/(String)entry.getValue(),
            /*namespace*/(Namespace)entry.getKey());
        }

        return tmp;
    }

    public boolean setDefaultNamespace(Namespace namespace) {
        // A namespace can become the default only once it has a prefix; null clears the default.
        if (namespace == null || namespaceToPrefix.get(namespace) != null) {
            // OK
        } else {
            return false;
        }

        defaultNamespace = namespace;
        return true;
    }

    public Namespace getDefaultNamespace() {
        return defaultNamespace;
    }

    /**
     * Adds a's entries before b's, so a keeps its prefixes and a b entry whose prefix is taken
     * gets a numbered one; a namespace present in both keeps a's prefix. When either list is null
     * or empty the other is returned as is, unchecked.
     */
    public static PrefixEntry[] merge(PrefixEntry[] a, PrefixEntry[] b) {
        if (a != null && a.length != 0) {
            if (b == null || b.length == 0) {
                return a;
            }

            PreferredPrefix p = new PreferredPrefix();
            int i;

            for (i = 0; i < a.length; ++i) {
                PrefixEntry e = a[i];
                p.add(e.namespace, e.prefix);
            }

            for (i = 0; i < b.length; ++i) {
                PrefixEntry e = b[i];
                p.add(e.namespace, e.prefix);
            }

            return p.getAll();

        } else {
            return b;
        }
    }

    /**
     * Shallow clone.
     **/
    public PreferredPrefix copy() {
        PreferredPrefix p = new PreferredPrefix();
        // The maps are copied, so later adds or removes do not reach the original, but the
        // Namespace and String objects inside are shared.
        p.prefixToNamespaces = (HashMap)this.prefixToNamespaces.clone();
        p.namespaceToPrefix = (IdentityHashMap)this.namespaceToPrefix.clone();
        p.defaultNamespace = this.defaultNamespace;
        return p;
    }

    public String toString() {
        StringBuffer b = new StringBuffer();

        Namespace defaultNamespace = getDefaultNamespace();
        if (defaultNamespace != null) {
            b.append("xmlns=\"");
            b.append(defaultNamespace.getURI());
            b.append("\"\n");
        }

        PrefixEntry[] a = getAll();
        if (a.length > 1) {
            Arrays.sort(a);
        }

        for (int i = 0; i < a.length; ++i) {
            PrefixEntry e = a[i];

            b.append("xmlns:");
            b.append(e.prefix);
            b.append("=\"");
            b.append(e.namespace.getURI());
            b.append("\"\n");
        }

        return b.toString();
    }

    // ------------------------------------------------------------------------
    // PrefixToNamespace Impl
    // ------------------------------------------------------------------------

    /**
     * Special cases, prefix is "" or "xml".
     **/
    public Namespace prefixToNamespace(String prefix) {
        // The empty prefix means the default namespace when one is set; an unbound xml prefix
        // still maps to the xml namespace.
        if (prefix.length() == 0 && defaultNamespace != null) {
            return defaultNamespace;
        }

        Namespace namespace = (Namespace)prefixToNamespaces.get(prefix);
        if (namespace == null && "xml".equals(prefix)) {
            return Namespace.XML;
        }
        return namespace;
    }

    // ------------------------------------------------------------------------
    // NamespaceToPrefixes Impl
    // ------------------------------------------------------------------------

    /**
     * Returned arrays are reused, DO NOT ALTER.
     *
     * @return null if namespace has no prefix, except for
     * <code>Namespace.XML</code>.
     **/
    public String[] namespaceToPrefixes(Namespace namespace) {
        String prefix = (String)namespaceToPrefix.get(namespace);
        if (prefix == null) {
            return (namespace == Namespace.XML) ?
            NamespaceToPrefixes.XML_PREFIXES : null;
        } else if (namespace == defaultNamespace) {
            // The default namespace reports "" first and then its real prefix, so element names
            // can be written unprefixed while attributes still get the prefix.
            prefixPair[0] = "";
            prefixPair[1] = prefix;
            return prefixPair;
        } else {
            singlePrefix[0] = prefix;
            return singlePrefix;
        }
    }
}
