/*
 * Interns qualified XML names so that each namespace and local part pair maps to one shared Name,
 * which makes identity the equality test. The synchronized get looks pairs up in a table through a
 * reused probe key and creates an entry on a miss. The other get overloads, fromString, parse and
 * readResolve all end in that method. toString and fromString convert to and from {uri}local
 * notation, while parse and format convert prefix:local names through prefix lookup interfaces.
 */
package com.obdelio.xmledit.xmlutil;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Hashtable;

public final class Name implements Serializable {
    public static Name XML_LANG;
    public static Name XML_SPACE;
    public static Name XML_BASE;

    public static Name XSI_TYPE;
    public static Name XSI_NIL;
    public static Name XSI_SCHEMA_LOCATION;
    public static Name XSI_NO_NAMESPACE_SCHEMA_LOCATION;

    public static Name XI_INCLUDE;
    public static Name XI_FALLBACK;

    /**
     * Table key that compares namespaces by identity and local parts by value; hashCode follows
     * the same split.
     */
    private static final class NameKey {
        public Namespace namespace;
        public String localPart;

        public NameKey(Namespace namespace, String localPart) {
            this.namespace = namespace;
            this.localPart = localPart;
        }

        public boolean equals(Object other) {
            if (other == null || !(other instanceof NameKey)) {
                return false;
            }

            NameKey otherKey = (NameKey)other;
            return namespace == otherKey.namespace &&
                   localPart.equals(otherKey.localPart);
        }

        public int hashCode() {
            return System.identityHashCode(namespace) ^ localPart.hashCode();
        }
    }

    private static Hashtable names = new Hashtable();
    /**
     * Reused lookup key; it is changed only inside the synchronized get, so a lookup allocates no
     * key.
     */
    private static NameKey probe = new NameKey(null, null);

    private Namespace namespace;
    private String localPart;

    // Must run after names and probe are initialized.
    static {
        XML_LANG = get(Namespace.XML, "lang");
        XML_SPACE = get(Namespace.XML, "space");
        XML_BASE = get(Namespace.XML, "base");

        XSI_TYPE = get(Namespace.XSI, "type");
        XSI_NIL = get(Namespace.XSI, "nil");
        XSI_SCHEMA_LOCATION =
        get(Namespace.XSI, "schemaLocation");
        XSI_NO_NAMESPACE_SCHEMA_LOCATION =
        get(Namespace.XSI, "noNamespaceSchemaLocation");

        XI_INCLUDE = get(Namespace.XI, "include");
        XI_FALLBACK = get(Namespace.XI, "fallback");
    }

    public static Name get(String localPart) {
        return get(Namespace.NONE, localPart);
    }

    public static Name get(String namespaceUri, String localPart) {
        return get(Namespace.get(namespaceUri), localPart);
    }

    public static synchronized Name get(Namespace namespace, String localPart) {
        if (namespace == null) {
            throw new IllegalArgumentException("null namespace");
        }
        if (localPart == null) {
            throw new IllegalArgumentException("null localPart");
        }

        probe.namespace = namespace;
        probe.localPart = localPart;
        Name name = (Name)names.get(probe);
        if (name == null) {
            name = new Name(namespace, localPart);
            // Stores a fresh key rather than the probe, because the next lookup overwrites the
            // probe and would then corrupt this entry.
            names.put(new NameKey(namespace, localPart), name);
        }
        return name;
    }

    private Name(Namespace namespace, String localPart) {
        this.namespace = namespace;
        this.localPart = localPart;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    public String getLocalPart() {
        return localPart;
    }

    public boolean equals(Object other) {
        // !!! Careful
        // If fromString (below) returns a Name and if this Name gets
        // deserialized in the same JVM, then this name should be identical
        // (that is "==") to the original Name.
        return other == this;
    }

    /**
     * Identity hash, matching the identity-based equals; interning through get keeps one object
     * per pair.
     */
    public int hashCode() {
        // !!! Careful
        return System.identityHashCode(this);
    }

    /**
     * Converts name to a string, using fixed {nsuri}localPart "Clark
     * notation," as in {http://ns.example}foo if the namespace
     * URI is not empty.
     *
     * @see #fromString
     **/
    public String toString() {
        // A name without a namespace prints as the bare local part, e.g. "title", with no braces.
        if (namespace == Namespace.NONE) {
            return localPart;
        }

        StringBuffer b = new StringBuffer();
        b.append('{');
        b.append(namespace.getURI());
        b.append('}');
        b.append(localPart);
        return b.toString();
    }

    /**
     * Converts a string in the notation produced by toString back to a
     * name. Returns null if the string is not a valid name.
     *
     * @see #toString
     **/
    public static Name fromString(String name) {
        final int n = name.length();
        if (n <= 0) {
            return null;
        }

        int j;
        // Only a string that starts with '{' and has a later '}' is read as Clark notation, and
        // the last '}' ends the URI, e.g. "{urn:a}b" gives URI "urn:a" and local part "b".
        if (name.charAt(0) == '{' && (j = name.lastIndexOf('}')) > 0) {
            // Nothing after '}' means there is no local part, so "{urn:a}" is rejected.
            if (j+1 == n) {
                return null;
            }

            String uri = name.substring(1, j);
            name = name.substring(j+1);

            if (uri.length() == 0) {
                if (!XMLUtil.isName(name)) {
                    return null;
                }
                return get(name);

            } else if (uri.trim().length() == 0 || !XMLUtil.isNCName(name)) {
                // A URI made only of whitespace is rejected, and a namespaced local part must be
                // an NCName, so it may not contain a colon.
                return null;
            }

            return get(uri, name);

        } else if (!XMLUtil.isName(name)) {
            return null;
        }

        return get(name);
    }

    /**
     * Compares local parts of names belonging to the same namespace,
     * otherwise compares the namespaces.
     **/
    public int compareTo(Name other) {
        if (namespace == other.namespace) {
            return localPart.compareTo(other.localPart);
        }
        return namespace.compareTo(other.namespace);
    }

    /**
     * Resolves a prefix:local qualified name through ptn; returns null when the syntax is bad or a
     * prefix other than xml is unbound.
     */
    public static Name parse(String name, boolean makeAttributeName,
    PrefixToNamespace ptn) {
        int n = name.indexOf(':');
        String prefix;
        String localName;

        if (n < 0) {
            prefix = "";
            localName = name;
            if (!XMLUtil.isNCName(localName)) {
                return null;
            }
        } else {
            // A colon at either end, as in ":a" or "a:", would leave an empty prefix or local
            // part.
            if (n == 0 || n == name.length()-1) {
                return null;
            }

            prefix = name.substring(0, n);
            localName = name.substring(n+1);
            if (!XMLUtil.isNCName(prefix) || !XMLUtil.isNCName(localName)) {
                return null;
            }
        }

        Namespace namespace;
        // An unprefixed attribute is never in a namespace, while an unprefixed element takes the
        // namespace bound to prefix "", or none when ptn is null or has no default.
        if (prefix.length() == 0) {
            if (makeAttributeName) {
                namespace = Namespace.NONE;
            } else {
                namespace = (ptn == null) ? null : ptn.prefixToNamespace("");
                if (namespace == null) {
                    namespace = Namespace.NONE;
                }
            }
        } else if ("xml".equals(prefix)) {
            namespace = Namespace.XML;
        } else {
            namespace = (ptn == null) ? null : ptn.prefixToNamespace(prefix);
            // The xml prefix is built in; any other prefix must be bound, or the name is null.
            if (namespace == null) {
                return null;
            }
        }

        return get(namespace, localName);
    }

    /**
     * Writes the name as prefix:local using the first suitable prefix from ntp; an attribute skips
     * the empty prefix, since that would drop its namespace. E.g. with prefixes ["", "p"], an
     * element prints "local" and an attribute prints "p:local".
     */
    public String format(boolean makeAttributeName, NamespaceToPrefixes ntp) {
        if (namespace == Namespace.NONE) {
            return localPart;
        }

        String prefix = null;

        if (namespace == Namespace.XML) {
            prefix = "xml";

        } else {
            String[] prefixes =
            (ntp == null) ? null : ntp.namespaceToPrefixes(namespace);

            if (prefixes != null) {
                for (int i = 0; i < prefixes.length; ++i) {
                    String p = prefixes[i];

                    if (p.length() > 0 || !makeAttributeName) {
                        prefix = p;
                        break;
                    }
                }
            }

            // With no usable prefix the name falls back to Clark notation from toString.
            if (prefix == null) {
                return toString();
            }
        }

        StringBuffer b = new StringBuffer();
        if (prefix.length() > 0) {
            b.append(prefix);
            b.append(':');
        }
        b.append(localPart);
        return b.toString();
    }

    /**
     * Either reuses an existing name "identical" to what is serialized
     * here or eventually creates a new one in which namespace is replaced
     * by the serialized namespace.
     **/
    private Object readResolve() throws ObjectStreamException {
        // Re-interns the deserialized name so the result is the table's own entry; the namespace
        // is first looked up again by URI, because table keys compare namespaces by identity.
        Namespace ns = Namespace.get(namespace.getURI());
        return get(ns, localPart);
    }
}
