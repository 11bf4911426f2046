package com.obdelio.xml.name;

import com.obdelio.util.XMLText;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Immutable QName. The only two components of a Name: a namespace and a local
 * part.
 * <BR><BR>
 * Two Names are <EM>equal</EM> if their namespace and their local part are
 * <EM>equal</EM>.
 * <BR><BR>
 * The main operations supported by Name are:
 * <BR>
 * <BR><B>*</B>&nbsp;parsing and formatting,
 * <BR><B>*</B>&nbsp;caching and sharing.
 */
public final class Name implements Serializable, Comparable<Name>
{
    /*--------------------------------------------------------
     * Shared names.
     *--------------------------------------------------------*/

    /**
     * The shared name <CODE>{http://www.w3.org/XML/1998/namespace}lang</CODE>.
     *
     * @see Namespace#XML
     */
    public static Name XML_LANG;

    /**
     * The shared name <CODE>{http://www.w3.org/XML/1998/namespace}space</CODE>.
     *
     * @see Namespace#XML
     */
    public static Name XML_SPACE;

    /**
     * The shared name <CODE>{http://www.w3.org/XML/1998/namespace}base</CODE>.
     *
     * @see Namespace#XML
     */
    public static Name XML_BASE;

    /**
     * The shared name <CODE>{http://www.w3.org/XML/1998/namespace}id</CODE>.
     *
     * @see Namespace#XML
     */
    public static Name XML_ID;

    /**
     * The shared name <CODE>{http://www.w3.org/2001/XMLSchema-instance}type</CODE>.
     *
     * @see Namespace#XSI
     */
    public static Name XSI_TYPE;

    /**
     * The shared name <CODE>{http://www.w3.org/2001/XMLSchema-instance}nil</CODE>.
     *
     * @see Namespace#XSI
     */
    public static Name XSI_NIL;

    /**
     * The shared name <CODE>{http://www.w3.org/2001/XMLSchema-instance}schemaLocation</CODE>.
     *
     * @see Namespace#XSI
     */
    public static Name XSI_SCHEMA_LOCATION;

    /**
     * The shared name <CODE>{http://www.w3.org/2001/XMLSchema-instance}noNamespaceSchemaLocation</CODE>.
     *
     * @see Namespace#XSI
     */
    public static Name XSI_NO_NAMESPACE_SCHEMA_LOCATION;

    /**
     * The shared name <CODE>{http://www.w3.org/2001/XInclude}include</CODE>.
     *
     * @see Namespace#XI
     */
    public static Name XI_INCLUDE;

    /**
     * The shared name <CODE>{http://www.w3.org/2001/XInclude}fallback</CODE>.
     *
     * @see Namespace#XI
     */
    public static Name XI_FALLBACK;

    /**
     * The name <CODE>{http://www.w3.org/1999/xhtml}html</CODE>.
     *
     * @see Namespace#XHTML
     */
    public static Name HTML;

    /**
     * The Name <CODE>{*}*</CODE> which matches any other Name.
     */
    public static Name ANY_NAME;

    /*--------------------------------------------------------
     * Caching (interned names).
     *--------------------------------------------------------*/

    private static HashMap<Name,Name> names = new HashMap<Name,Name>();

    /**
     * Shared names are built with the private constructor and put in the cache directly. A later
     * get() for the same namespace and local part therefore returns these very instances, so ==
     * against XML_LANG and the others holds. Reading Namespace.XML here runs Namespace's static
     * block first, so the namespaces are never null.
     */
    static
    {
        XML_LANG = new Name(Namespace.XML, "lang");
        names.put(XML_LANG, XML_LANG);

        XML_SPACE = new Name(Namespace.XML, "space");
        names.put(XML_SPACE, XML_SPACE);

        XML_BASE = new Name(Namespace.XML, "base");
        names.put(XML_BASE, XML_BASE);

        XML_ID = new Name(Namespace.XML, "id");
        names.put(XML_ID, XML_ID);

        XSI_TYPE = new Name(Namespace.XSI, "type");
        names.put(XSI_TYPE, XSI_TYPE);

        XSI_NIL = new Name(Namespace.XSI, "nil");
        names.put(XSI_NIL, XSI_NIL);

        XSI_SCHEMA_LOCATION =
            new Name(Namespace.XSI, "schemaLocation");
        names.put(XSI_SCHEMA_LOCATION, XSI_SCHEMA_LOCATION);

        XSI_NO_NAMESPACE_SCHEMA_LOCATION =
            new Name(Namespace.XSI, "noNamespaceSchemaLocation");
        names.put(XSI_NO_NAMESPACE_SCHEMA_LOCATION,
                  XSI_NO_NAMESPACE_SCHEMA_LOCATION);

        XI_INCLUDE = new Name(Namespace.XI, "include");
        names.put(XI_INCLUDE, XI_INCLUDE);

        XI_FALLBACK = new Name(Namespace.XI, "fallback");
        names.put(XI_FALLBACK, XI_FALLBACK);

        HTML = new Name(Namespace.XHTML, "html");
        names.put(HTML, HTML);

        ANY_NAME = new Name(Namespace.ANY_NAMESPACE, "*");
        names.put(ANY_NAME, ANY_NAME);
    }

    /**
     * Returns the interned Name having no namespace and specified local part.
     *
     * @param localPart a non-null String.
     * @return an interned Name without namespace.
     *
     * @exception IllegalArgumentException if localPart is null.
     */
    public static Name get(String localPart)
    {
        // Every public lookup funnels into get(Namespace, String), the only place besides the
        // static block that adds to the cache.
        return get(Namespace.NONE, localPart);
    }

    /**
     * Returns the interned Name having specified namespace URI and local part.
     *
     * @param uri a non-null namespace URI.
     * @param localPart a non-null String.
     * @return an interned Name.
     *
     * @exception IllegalArgumentException if uri or localPart is null.
     */
    public static Name get(String uri, String localPart)
    {
        return get(Namespace.get(uri), localPart);
    }

    /**
     * Returns the interned Name having specified namespace and local part.
     *
     * @param namespace a non-null Namespace.
     * @param localPart a non-null String.
     * @return an interned Name.
     *
     * @exception IllegalArgumentException if namespace or localPart is null.
     */
    public static Name get(Namespace namespace, String localPart)
    {
        if(namespace == null) {
            throw new IllegalArgumentException("null namespace");
        }
        if(localPart == null) {
            throw new IllegalArgumentException("null localPart");
        }

        // The probe key is built outside the lock. When the name is new, this same object becomes
        // the cached instance, so no second allocation is needed.
        Name key = new Name(namespace, localPart);
        Name name;

        // The cache is a plain HashMap shared by all threads, so every read and write goes through
        // this lock. Entries are never removed, so the cache only grows.
        synchronized(names) {
            //Have we already seen this Name?
            name = names.get(key);

            if(name == null) {
                name = key;
                names.put(key, key);
            }
        }
        return name;
    }

    /*--------------------------------------------------------
     *--------------------------------------------------------*/

    /**
     * The Namespace of this Name.
     * @see Namespace
     */
    public final Namespace namespace;

    /**
     * The local part of this Name.
     */
    public final String localPart;

    /**
     * Private, so instances come only from the static block, get() and deserialization, which
     * readResolve folds back into the cache.
     */
    private Name(Namespace namespace, String localPart)
    {
        this.namespace = namespace;
        this.localPart = localPart;
    }

    /*--------------------------------------------------------
     *--------------------------------------------------------*/

    /**
     * Returns <VAR>true</VAR> if other is a Name with the same
     * namespace and the same local part.
     */
    public boolean equals(Object other)
    {
        // Identity comparison of namespaces is enough because every Namespace held by a Name comes
        // from the Namespace cache. The local part still needs equals, since the probe key in
        // get() carries the caller's string.
        if(other != null && other instanceof Name) {
            Name name = (Name) other;
            return namespace == name.namespace &&
                   localPart.equals(name.localPart);
        }
        return false;
    }

    /**
     * Returns <CODE>namespace.hashCode() ^ localPart.hashCode()</CODE>.
     */
    public int hashCode()
    {
        // Namespace.hashCode is the URI's hash, so this stays consistent with equals.
        return namespace.hashCode() ^ localPart.hashCode();
    }

    /**
     * Creates either a Name which was already seen or a brand new Name.
     * The format of <CODE>text</CODE> is either:<BR>
     * <BR><B>*</B>&nbsp;<CODE><VAR>localPart</VAR></CODE> for names
     * without any namespace (e.g., class="button large"),<BR>
     * <BR><B>*</B>&nbsp;<CODE>xml:<VAR>localPart</VAR></CODE> for names
     * whose namespace is
     * {@link Namespace#XML http://www.w3.org/XML/1998/namespace}<BR>
     * (hence xml:lang, xml:base, ...),<BR>
     * <BR><B>*</B>&nbsp;<CODE>{<VAR>namespaceName</VAR>}<VAR>localPart</VAR></CODE>
     * for other names.
     *
     * @param text the non-null String to be parsed.
     * @return either a valid interned Name, either null.
     */
    public static Name fromString(String text)
    {
        // text must not be null. An empty string gives null rather than an exception.
        int textLength = text.length();

        if(textLength == 0) {
            return null;
        }

        int cbIndex;

        // lastIndexOf, not indexOf, so "{a}b}c" reads as namespace "a}b" and local part "c". The
        // index can't be 0 because char 0 is '{'. With no '}' at all, the text falls through to
        // the branches below.
        if(text.charAt(0) == '{' &&
           (cbIndex = text.lastIndexOf('}')) > 0) {

            // "{uri}" with nothing after the brace has no local part.
            if(cbIndex + 1 == textLength) {
                //trailing }
                return null;
            }

            String namespaceName = text.substring(1, cbIndex);
            String localPart = text.substring(cbIndex + 1);

            // Assume a Name with an empty namespaceName such as
            // {}something is a Name without any namespace.

            if(namespaceName.length() == 0) {
                if(!XMLText.isName(localPart)) {
                    return null;
                }

                return Name.get(localPart);
            } else {
                // A namespaced local part has to be an NCName.

                if(namespaceName.trim().length() == 0 ||
                   !XMLText.isNCName(localPart)) {
                    // Reached for a blank-only URI such as "{  }a". Namespace.get would trim it to
                    // the empty URI of Namespace.NONE, so unlike "{}a" it is rejected.
                    return null;
                } else {
                    return Name.get(namespaceName, localPart);
                }
            }
        } else if(text.startsWith("xml:")) {
            // Example: "xml:lang" gives local part "lang" in Namespace.XML, i.e. the shared
            // XML_LANG instance.
            String localPart = text.substring("xml:".length());

            if(!XMLText.isNCName(localPart)) {
                return null;
            } else {
                return Name.get(Namespace.XML, localPart);
            }
        } else {
            // Unprefixed text is checked as a Name, not an NCName, so "a:b" is accepted and kept
            // whole as a no-namespace local part.
            if(!XMLText.isName(text)) {
                return null;
            }

            return Name.get(text);
        }
    }

    /**
     * Returns one of:<BR>
     * <BR><B>*</B>&nbsp;<CODE><VAR>localPart</VAR></CODE> for names
     * without any namespace (e.g., class="button large"),<BR>
     * <BR><B>*</B>&nbsp;<CODE>xml:<VAR>localPart</VAR></CODE> for names
     * whose namespace is
     * {@link Namespace#XML http://www.w3.org/XML/1998/namespace}<BR>
     * (hence xml:lang, xml:base, ...),<BR>
     * <BR><B>*</B>&nbsp;<CODE>{<VAR>namespaceName</VAR>}<VAR>localPart</VAR></CODE>
     * for other names.
     */
    public String toString()
    {
        // Namespaces are interned, so identity selects the two short forms; these are the three
        // formats fromString reads.
        if(namespace == Namespace.NONE) {
            return localPart;
        } else if(namespace == Namespace.XML) {
            return "xml:" + localPart;
        } else {
            StringBuilder buf = new StringBuilder();

            buf.append('{');
            buf.append(namespace.uri);
            buf.append('}');
            buf.append(localPart);

            return buf.toString();
        }
    }

    /**
     * Compares two Names for order.
     *
     * @return a negative integer, zero, or a positive integer as this Name
     * is less than, equal to, or greater than the specified Name.
     *
     * @exception NullPointerException if the specified Name is null.
     */
    public int compareTo(Name other)
    {
        // Same namespace orders by local part; otherwise order is by namespace URI alone, so every
        // no-namespace name (URI "") sorts before any namespaced one.
        if(namespace == other.namespace) {
            return localPart.compareTo(other.localPart);
        } else {
            return namespace.compareTo(other.namespace);
        }
    }

    /**
     * Parses a simple name -- like "style" or "xml:lang" --, as seen
     * in an attribute specification. If there is a non-empty prefix
     * it must be present in the <CODE>prefixes</CODE> map.
     *
     * @param qname a non-null String.
     * @param defaultToNone if <CODE>true</CODE> an unprefixed name (such as
     * class="button large") does not use the default namespace -- possibly
     * set by the <CODE>prefixes</CODE> map -- but is assumed to belong to
     * {@link Namespace#NONE no namespace}.
     * @param prefixes possibly null.
     * @return either a valid name, either null.
     */
    public static Name parse(String qname, boolean defaultToNone,
                             PrefixToNamespace prefixes)
    {
        String prefix, localPart;

        // Only the first colon splits. "a:b:c" gives local part "b:c", which fails the NCName test
        // and returns null.
        int c = qname.indexOf(':');
        if(c < 0) {
            prefix = "";
            localPart = qname;

            if(!XMLText.isNCName(localPart)) {
                return null;
            }
        } else {
            // ":a" and "a:" have an empty side and are rejected.
            if(c == 0 || c == qname.length() - 1) {
                return null;
            }

            prefix = qname.substring(0, c);
            localPart = qname.substring(c + 1);

            if(!XMLText.isNCName(prefix) || !XMLText.isNCName(localPart)) {
                return null;
            }
        }

        Namespace namespace;

        // With defaultToNone the map's default namespace is ignored. With no map or no default, an
        // unprefixed name has no namespace.
        if(prefix.length() == 0) {
            if(defaultToNone) {
                namespace = Namespace.NONE;
            } else {
                namespace = prefixes == null ? null : prefixes.prefixToNamespace("");
                
                if(namespace == null) {
                    namespace = Namespace.NONE;
                }
            }
        } else {
            // "xml" is bound before the map is consulted, so a map cannot rebind it.
            if("xml".equals(prefix)) {
                namespace = Namespace.XML;
            } else {
                namespace = prefixes == null ? null : prefixes.prefixToNamespace(prefix);

                if(namespace == null) {
                    // Undeclared prefix.

                    return null;
                }
            }
        }

        // The result is interned, so callers may compare it with ==.
        return Name.get(namespace, localPart);
    }

    /**
     * Formats this simple names as a qname -- like "style" or "xml:lang" --
     * as seen in an attribute specification.
     *
     * @param omitEmptyPrefix if <CODE>true</CODE> no empty prefix -- as in
     * class="button large" -- is produced.
     * @param prefixes possibly null.
     * @return a non-null String.
     *
     */
    public String format(boolean omitEmptyPrefix, NamespaceToPrefixes prefixes)
    {
        String prefix;

        // No-namespace and XML names never consult prefixes; XML always uses "xml".
        if(namespace == Namespace.NONE) {
            return localPart;
        } else if(namespace == Namespace.XML) {
            prefix = "xml";
        } else {
            String[] prefixList =
                prefixes == null ? null : prefixes.namespaceToPrefixes(namespace);
            prefix = null;

            if(prefixList != null) {
                int count = prefixList.length;

                // The first usable prefix wins, and the empty one is skipped when omitEmptyPrefix
                // is set. PrefixPreferences lists its default namespace as {"", real}, which gives
                // "a" normally and "p:a" when omitEmptyPrefix is set.
                for(int i = 0; i < count; ++i) {
                    String pr = prefixList[i];

                    if(pr.length() > 0 || !omitEmptyPrefix) {
                        prefix = pr;
                        break;
                    }
                }
            }

            if(prefix == null) {
                // No usable prefix: fall back to the {uri}localPart form.

                return toString();
            }
        }

        StringBuilder buf = new StringBuilder();

        // An empty prefix here means the default namespace was chosen, so the name is written
        // unprefixed.
        if(prefix.length() > 0) {
            buf.append(prefix);
            buf.append(':');
        }
        buf.append(localPart);
        return buf.toString();
    }

    /*--------------------------------------------------------
     * Serialization Support.
     *--------------------------------------------------------*/

    /**
     * Called out to resolve the de-serialized Name into a singleton Name.
     *
     * @return an interned Name.
     */
    private Object readResolve() throws ObjectStreamException
    {
        // Goes through Namespace.get and get(), so the result is the cached instance. That keeps
        // == comparisons and the identity test in equals valid after deserialization.
        return Name.get(Namespace.get(namespace.uri), localPart);
    }
}
