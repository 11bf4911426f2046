package com.obdelio.xml.name;

import com.obdelio.util.XMLText;

import java.io.Serializable;

/**
 * Associates a prefix with a Namespace, in order to be used as an xmlns[:foo]
 * attribute. An empty prefix denotes the default namespace, as in
 * xmlns="namespace".
 */
public final class PrefixEntry implements Serializable, Comparable<PrefixEntry>
{
    /**
     * A shared empty array of PrefixEntries; it must not be modified.
     */
    public static final PrefixEntry[] EMPTY_LIST = new PrefixEntry[0];

    /**
     * The xmlns[:foo] prefix, possibly empty.
     */
    public final String prefix;

    /**
     * The namespace.
     * @see Namespace
     */
    public final Namespace namespace;

    /**
     * Creates a PrefixEntry.
     *
     * @param prefix a non-null String, possibly empty.
     * @param namespace a non-null Namespace.
     */
    public PrefixEntry(String prefix, Namespace namespace)
    {
        // There are no checks here. hashCode, equals and compareTo throw on a null prefix, and
        // toString throws on a null namespace.
        this.prefix = prefix;
        this.namespace = namespace;
    }

    /*--------------------------------------------------------
     *--------------------------------------------------------*/

    /**
     * Returns <CODE>prefix.hashCode()</CODE>.
     */
    public int hashCode()
    {
        // Identity is the prefix alone and the namespace is ignored. Two entries binding the same
        // prefix to different namespaces are therefore equal and collapse in a HashSet.
        return prefix.hashCode();
    }

    /**
     * Returns <VAR>true</VAR> if other is a PrefixEntry with the same
     * prefix.
     */
    public boolean equals(Object other)
    {
        if(other != null && other instanceof PrefixEntry) {
            return prefix.equals(((PrefixEntry) other).prefix);
        }
        return false;
    }

    /**
     * Compares two PrefixEntry for order, by comparing their prefix.
     *
     * @return a negative integer, zero, or a positive integer as this
     * PrefixEntry is less than, equal to, or greater than the specified
     * PrefixEntry.
     *
     * @exception NullPointerException if the specified PrefixEntry
     * is null.
     */
    public int compareTo(PrefixEntry other)
    {
        // Consistent with equals. The empty default prefix sorts first.
        return prefix.compareTo(other.prefix);
    }

    /**
     * Returns xmlns=namespace.uri or xmlns:prefix=namespace.uri.
     */
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append("xmlns");

        if(prefix.length() > 0) {
            buf.append(':');
            buf.append(prefix);
        }

        buf.append('=');
        // Quoting and escaping of the URI are left to XMLText.quoteXML.
        XMLText.quoteXML(namespace.uri, buf);

        return buf.toString();
    }
}
