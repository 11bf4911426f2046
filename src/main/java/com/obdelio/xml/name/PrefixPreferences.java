package com.obdelio.xml.name;

import com.obdelio.util.XMLText;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Maps between prefixes and Namespaces. Prefixes are used when parsing qnames.
 *
 * In some sense this class behaves like the {@link java.util.Dictionary}
 * class. It provides methods for looking up a Namespace for a specified
 * prefix or conversely for looking up a prefix for a specified Namespace.
 * It also provides methods for listing prefixes and Namespaces and methods
 * for adding or removing prefixes.<P>
 *
 * Empty prefixes denote the default namespace.
 */
public final class PrefixPreferences implements NamespacePrefixMap
{
    /** A shared, initially empty, PrefixPreferences. */
    public static final PrefixPreferences INSTANCE =
        new PrefixPreferences();

    /**
     * Invariant: prefixTONS and nsToPrefix are exact inverses, with one prefix per namespace and
     * one namespace per prefix. Every mutator updates both. A non-null defaultNamespace is always
     * one of the mapped namespaces.
     */
    private HashMap<String,Namespace> prefixTONS =
        new HashMap<String,Namespace>();

    // Namespace is "interned" so identity comparison can be done.

    private IdentityHashMap<Namespace,String> nsToPrefix =
        new IdentityHashMap<Namespace,String>();

    // This is not Namespace.XML.
    // It is the Namespace used for unprefixed qualified names,

    // such as those found in class="cde1",
    // it is not the Namespace used for names such
    // as xml:lang, xml:base, xsl:copy-of, ...

    private Namespace defaultNamespace = null;

    /**
     * Creates an empty PrefixPreferences.
     */
    public PrefixPreferences()
    {
        this(null, false);
    }

    /**
     * Creates a PrefixPreferences from an array of PrefixEntry's.
     *
     * @param prefixes possibly null.
     * @param defaultIsFirstPrefix if <VAR>true</VAR> then the first
     * entry having an empty prefix (aka the default namespace) which could
     * be added becomes the default namespace of this PrefixPreferences.
     *
     * @see #add
     */
    public PrefixPreferences(PrefixEntry[] prefixes,
                             boolean defaultIsFirstPrefix)
    {
        if(prefixes != null) {
            add(prefixes, defaultIsFirstPrefix);
        }
    }

    /**
     * Completely copies this PrefixPreferences.
     */
    public PrefixPreferences copy()
    {
        PrefixPreferences copy = new PrefixPreferences();
        // The clones are shallow. That is enough here because the keys and values are Strings and
        // interned Namespaces, and later puts or removes on either object do not reach the other.
        copy.prefixTONS = (HashMap<String,Namespace>) prefixTONS.clone();
        copy.nsToPrefix = (IdentityHashMap<Namespace,String>) nsToPrefix.clone();
        copy.defaultNamespace = defaultNamespace;

        return copy;
    }

    /**
     * Adds an array of PrefixEntry's.
     *
     * @param prefixes non-null.
     * @param defaultIsFirstPrefix if <VAR>true</VAR> then the first
     * entry having an empty prefix (aka the default namespace) which could
     * be added becomes the default namespace of this PrefixPreferences,
     * unless a default namespace is already set.
     *
     * @see #add
     */
    public void add(PrefixEntry[] prefixes, boolean defaultIsFirstPrefix)
    {
        int count = prefixes.length;

        for(int i = 0; i < count; ++i) {
            PrefixEntry pe = prefixes[i];

            // xmlns="namespace-uri" must be treated specially: the default
            // namespace cannot be directly handled by add() since the prefix
            // would be the empty string --> see below.

            if(pe.prefix.length() > 0) {
                add(pe.namespace, pe.prefix);
            }
        }

        // This second pass runs after all explicit prefixes are taken. A default-namespace entry
        // gets the prefix "ns" (or "ns2", ...). If its namespace already got a prefix in the first
        // pass, add returns that prefix instead, so the namespace still qualifies as default.
        for(int i = 0; i < count; ++i) {
            PrefixEntry pe = prefixes[i];

            if(pe.prefix.length() == 0) {
                // Only the first successfully added default-namespace entry becomes the default,
                // and only if no default is set yet.
                if(add(pe.namespace, "ns") != null && defaultIsFirstPrefix &&
                   defaultNamespace == null) {
                    defaultNamespace = pe.namespace;
                }
            }
        }
    }

    /**
     * Adds a <EM>prefix / namespace</EM> pair.
     *
     * @return Either the xmlnsPrefix -- it is not necessarily equal to prefix
     * -- if this pair can be used, either null if this pair cannot be used.
     *
     * Namespace.XML itself and Namespace.NONE cannot be added.
     */
    public String add(Namespace namespace, String prefix)
    {
        // A namespace that is already mapped keeps its first prefix. The requested prefix is
        // ignored even if it differs or is invalid, because this check runs before validation.
        String xmlnsPrefix = nsToPrefix.get(namespace);

        if(xmlnsPrefix != null) {
            // namespace was already found, kept the first associated prefix.
            return xmlnsPrefix;
        }

        // The case-insensitive regionMatches also rejects prefixes such as "XMLfoo" or "Xml".
        if(   namespace == Namespace.NONE ||
              namespace == Namespace.XML ||
              !XMLText.isNCName(prefix) ||
              prefix.regionMatches(true, 0, "xml", 0, 3)) {
            // Invalid prefix, prefix reserved (starting with "xml", in any
            // case) or namespace which cannot be mapped.

            return null;
        }

        // Example: with "a" and "a2" already mapped, a new namespace asking for "a" gets "a3".
        // With only "a" mapped, it gets "a2".
        if(prefixTONS.get(prefix) == null) {
            xmlnsPrefix = prefix;
        } else {
            // prefix already seen, create new xmlnsPrefix by appending
            // the largest numeric suffix found plus one (at least 2).

            int prefixLength = prefix.length();
            int largestPostfix = -1;

            Iterator<String> ivalues = nsToPrefix.values().iterator();

            while(ivalues.hasNext()) {
                String xpref = ivalues.next();

                // Only longer prefixes that start with prefix count, and the rest must parse as an
                // int. So "ab" is skipped, and "a-1" (value -1) can't raise the maximum.
                if(xpref.indexOf(prefix) == 0 && xpref.length() != prefixLength) {
                    int postfix = -1;

                    try {
                        postfix = Integer.parseInt(xpref.substring(prefixLength));
                    } catch(NumberFormatException e) {
                    }

                    if(postfix > largestPostfix) {
                        largestPostfix = postfix;
                    }
                }
            }

            // The floor of 1 makes the first generated suffix 2, never 0 or 1.
            if(largestPostfix < 1) {
                largestPostfix = 1;
            }

            xmlnsPrefix = prefix + Integer.toString(largestPostfix + 1);
        }

        // Both maps are updated together so they stay inverse.
        nsToPrefix.put(namespace, xmlnsPrefix);
        prefixTONS.put(xmlnsPrefix, namespace);
        return xmlnsPrefix;
    }

    /**
     * Removes the Namespace associated with the specified prefix.
     *
     * @return either null if the specified prefix is invalid, either the
     * associated Namespace.
     */
    public Namespace remove(String prefix)
    {
        Namespace namespace = prefixTONS.remove(prefix);

        if(namespace != null) {
            // associated namespace found, removing it.
            nsToPrefix.remove(namespace);

            // The default must stay a mapped namespace, so removing its pair also clears it.
            if(namespace == defaultNamespace) {
                defaultNamespace = null;
            }
        }

        return namespace;
    }

    /**
     * Removes the xmlnsPrefix associated with the specified namespace.
     *
     * @return either null if the specified Namespace is invalid, either the
     * associated xmlnsPrefix.
     */
    public String remove(Namespace namespace)
    {
        String xmlnsPrefix = nsToPrefix.remove(namespace);

        if(xmlnsPrefix != null) {
            // associated xmlnsPrefix found, removing it.
            prefixTONS.remove(xmlnsPrefix);

            if(namespace == defaultNamespace) {
                defaultNamespace = null;
            }
        }

        return xmlnsPrefix;
    }

    /**
     * Removes all mapping between prefixes and Namespaces.
     */
    public void clear()
    {
        prefixTONS.clear();
        nsToPrefix.clear();
        defaultNamespace = null;
    }

    /**
     * Returns the Namespace associated with the specified xmlnsPrefix.
     *
     * @param xmlnsPrefix an xmlnsPrefix, possibly empty.
     * @return either null if the specified xmlnsPrefix is invalid, either the
     * Namespace associated with xmlnsPrefix.
     */
    public Namespace get(String xmlnsPrefix)
    {
        return prefixTONS.get(xmlnsPrefix);
    }

    /**
     * Returns the xmlnsPrefix associated with the specified Namespace.
     *
     * @param namespace a non-null Namespace
     * @return either null if the specified Namespace is invalid, either the
     * xmlnsPrefix associated with namespace.
     */
    public String get(Namespace namespace)
    {
        return nsToPrefix.get(namespace);
    }

    /**
     * Returns the number of <EM>prefix / namespace</EM> pairs.
     */
    public int size()
    {
        // Counts pairs; the default namespace is not counted separately.
        return nsToPrefix.size();
    }

    /**
     * Returns the array of <EM>prefix / namespace</EM> pairs.
     *
     * @return a non-null array of PrefixEntry.
     */
    public PrefixEntry[] getAll()
    {
        PrefixEntry[] prefixes = new PrefixEntry[nsToPrefix.size()];
        int i = 0;

        // IdentityHashMap iteration order is unspecified, so the array order is arbitrary.
        for(Map.Entry<Namespace,String> me : nsToPrefix.entrySet()) {
            prefixes[i++] = new PrefixEntry(me.getValue(), me.getKey());
        }
        return prefixes;
    }

    /**
     * Tells the namespace to be used to format unprefixed qualified names
     * -- such as those found in class="cde1", not in xml:lang, xml:base,
     * xsl:copy-of, ... --.
     *
     * @param defaultNamespace null to clear the default namespace, otherwise
     * a Namespace which has previously been added.
     * @return <VAR>true</VAR> if the default namespace has been set,
     * <VAR>false</VAR> if specified Namespace has not been added.
     */
    public boolean setDefaultNamespace(Namespace defaultNamespace)
    {
        // Accepts only a namespace that is already mapped, so the default is always backed by a
        // real prefix.
        if(defaultNamespace == null || nsToPrefix.get(defaultNamespace) != null) {
            this.defaultNamespace = defaultNamespace;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the default namespace which was previously set.
     * See {@link #setDefaultNamespace setDefaultNamespace}.
     */
    public Namespace getDefaultNamespace()
    {
        return defaultNamespace;
    }

    /**
     * Returns the xmlns:xxxx attributes of this PrefixPreferences.
     *
     * @return a non-null String, an empty string when no prefixes
     * have been added.
     */
    public String toString()
    {
        StringBuilder buf = new StringBuilder();

        Namespace defaultNamespace = getDefaultNamespace();

        if(defaultNamespace != null) {
            buf.append("xmlns=\"");
            buf.append(defaultNamespace.uri);
            buf.append("\"\n");
        }

        PrefixEntry[] prefixes = getAll();

        if(prefixes.length > 1) {
            // Sorting by prefix makes the output order stable.
            Arrays.sort(prefixes);
        }

        for(int i = 0; i < prefixes.length; ++i) {
            PrefixEntry pe = prefixes[i];

            buf.append("xmlns:");
            buf.append(pe.prefix);
            buf.append("=\"");
            buf.append(pe.namespace.uri);
            buf.append("\"\n");
        }

        return buf.toString();
    }

    /*--------------------------------------------------------
     * NamespacePrefixMap implementation.
     *--------------------------------------------------------*/

    /**
     * Returns the Namespace associated with the specified prefix.
     *
     * @param prefix a prefix, possibly empty. If prefix is empty and a
     * default namespace has been previously set (see
     * {@link #setDefaultNamespace setDefaultNamespace}), then this default
     * namespace is returned. Prefix "xml" always maps to Namespace.XML
     * unless explicitly added.
     * @return either a non-null Namespace, either null if the specified
     * prefix is unknown.
     */
    public Namespace prefixToNamespace(String prefix)
    {
        // An empty prefix resolves to the default namespace only when one is set; otherwise it
        // falls through to the map lookup.
        if(prefix.length() == 0 && defaultNamespace != null) {
            return defaultNamespace;
        }

        Namespace namespace = prefixTONS.get(prefix);

        // add() refuses any prefix starting with "xml", so the map never holds "xml" and this
        // fallback is what resolves it.
        if(namespace == null && "xml".equals(prefix)) {
            namespace = Namespace.XML;
        }

        return namespace;
    }

    /**
     * Returns the list of prefixes associated with the specified Namespace.
     *
     * If the specified Namespace is the default namespace then an empty
     * prefix is inserted first in the list.
     *
     * If the specified Namespace is Namespace.XML and has not been
     * explicitly added then the method returns the shared { "xml" } string
     * array.
     *
     * @param namespace a non-null Namespace.
     * @return either a non-null String[], either null if the specified
     * Namespace is unknown.
     */
    public String[] namespaceToPrefixes(Namespace namespace)
    {
        String xmlnsPrefix = nsToPrefix.get(namespace);

        if(xmlnsPrefix == null) {
            // An unmapped namespace gets null, except Namespace.XML, which always has "xml".
            return namespace == Namespace.XML ? XML_PREFIXES : null;
        } else if(namespace == defaultNamespace) {
            // 2 prefixes: default and real.
            return new String[] {"", xmlnsPrefix};
        } else {
            return new String[] {xmlnsPrefix};
        }
    }

    /*--------------------------------------------------------
     * Others.
     *--------------------------------------------------------*/

    /**
     * Merges two PrefixEntry arrays. Does not produce any duplicate.
     * If either array is null or empty, the other one is returned as is.
     *
     * @param a1 Can be null.
     * @param a2 Can be null.
     */
    static public PrefixEntry[] merge(PrefixEntry[] a1, PrefixEntry[] a2)
    {
        // The other array itself is returned, not a copy. When both are empty or null, a2 is
        // returned and may be null.
        if(a1 == null || a1.length == 0) {
            return a2;
        } else if(a2 == null || a2.length == 0) {
            return a1;
        }

        // This one filters out any duplicate:

        PrefixPreferences pp = new PrefixPreferences();

        int count = a1.length;

        // a1 goes first, so its bindings win. A namespace present in both keeps a1's prefix, and a
        // prefix clash from a2 gets a numeric suffix. Entries add refuses, such as Namespace.NONE
        // or xml-prefixed ones, are dropped.
        for(int i = 0; i < count; ++i) {
            PrefixEntry pe = a1[i];
            pp.add(pe.namespace, pe.prefix);
        }

        count = a2.length;

        for(int i = 0; i < count; ++i) {
            PrefixEntry pe = a2[i];
            pp.add(pe.namespace, pe.prefix);
        }

        // The order of the result is unspecified.
        return pp.getAll();
    }
}
