/*
 * Pairs a prefix with a namespace. Equality, hashing and ordering use the prefix only, so entries
 * with the same prefix and different namespaces count as equal and sort together, which
 * PreferredPrefix.toString uses to sort its output.
 */
package com.obdelio.xmledit.xmlutil;

import java.io.Serializable;

/**
 * The values for prefix and namespace are <b>not</b> checked for validity.
 **/
public final class PrefixEntry implements Serializable, Comparable {
    public String prefix;
    public Namespace namespace;

    public PrefixEntry(String prefix, Namespace namespace) {
        this.prefix = prefix;
        this.namespace = namespace;
    }

    public int hashCode() {
        return prefix.hashCode();
    }

    public boolean equals(Object other) {
        if (other == null || !(other instanceof PrefixEntry)) {
            return false;
        }
        return prefix.equals(((PrefixEntry)other).prefix);
    }

    public int compareTo(Object other) {
        if (other == null || !(other instanceof PrefixEntry)) {
            return Integer.MIN_VALUE;
        }
        return prefix.compareTo(((PrefixEntry)other).prefix);
    }
}
