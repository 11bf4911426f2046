package com.obdelio.xml.name;

/**
 * A fixed NamespacePrefixMap made of a few {@link PrefixEntry PrefixEntries},
 * for example the prefix which should be used for a namespace when
 * formatting names.
 */
public final class PrefixEntries implements NamespacePrefixMap
{
    /**
     * Set once in the constructor and never changed, so the map is fixed.
     */
    private final PrefixEntry[] entries;

    /**
     * Creates a map containing a single entry.
     *
     * @param prefix a non-null prefix, possibly empty (default namespace).
     * @param namespace a non-null Namespace.
     */
    public PrefixEntries(String prefix, Namespace namespace)
    {
        entries = new PrefixEntry[] { new PrefixEntry(prefix, namespace) };
    }

    /**
     * Returns the Namespace associated with <var>prefix</var>.
     * Prefix "xml" maps to Namespace.XML unless explicitly associated.
     *
     * @return the Namespace or <code>null</code> if the prefix is unknown.
     */
    public Namespace prefixToNamespace(String prefix)
    {
        // Entries are scanned in order, so the first entry binding the prefix wins.
        for (PrefixEntry entry : entries) {
            if (entry.prefix.equals(prefix)) {
                return entry.namespace;
            }
        }

        // An explicit entry for "xml" takes precedence over this fallback.
        return "xml".equals(prefix) ? Namespace.XML : null;
    }

    /**
     * Returns the prefixes associated with <var>namespace</var>, in the
     * order of the entries.
     *
     * @return the prefixes, {@link #XML_PREFIXES} for an unmapped
     * Namespace.XML or <code>null</code> if the namespace is unknown.
     */
    public String[] namespaceToPrefixes(Namespace namespace)
    {
        String[] prefixes = null;

        for (PrefixEntry entry : entries) {
            // Namespaces are compared by identity, relying on them being interned.
            if (entry.namespace == namespace) {
                if (prefixes == null) {
                    prefixes = new String[] { entry.prefix };
                } else {
                    // The array grows by one for each match, so the prefixes keep entry order.
                    String[] more = new String[prefixes.length + 1];
                    System.arraycopy(prefixes, 0, more, 0, prefixes.length);
                    more[prefixes.length] = entry.prefix;
                    prefixes = more;
                }
            }
        }

        if (prefixes == null && namespace == Namespace.XML) {
            return XML_PREFIXES;
        }
        return prefixes;
    }
}
