/*
 * Keeps one shared Name object for each namespace and local-part pair, so that names can be
 * compared by the namespace object's identity. The static block builds the predefined constants
 * and puts them in the map first. After that, every get call builds a candidate, looks it up under
 * a lock and registers it only if it is absent. fromString and toString convert between a name and
 * its "{uri}local", "xml:local" or bare text form, while parse and format do the same through
 * prefix mappings supplied by the caller. readResolve sends deserialized objects back through get
 * so that the shared instance replaces them.
 */
package com.obdelio.xml.name;

import com.obdelio.util.XMLText;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Represents a name made of a namespace and a local part.
 * 
 * <p>Name objects are immutable and canonical: they are obtained using 
 * <code>get</code>, which always returns the same object for the same 
 * namespace and local part.</p> 
 */
public final class Name implements Serializable, Comparable<Name>
{
    public static final Name XML_LANG;
    public static final Name LANG;
    public static final Name XML_SPACE;
    public static final Name XML_BASE;
    public static final Name XML_ID;

    public static final Name XSI_TYPE;
    public static final Name XSI_NIL;
    public static final Name XSI_SCHEMA_LOCATION;
    public static final Name XSI_NO_NAMESPACE_SCHEMA_LOCATION;

    public static final Name XI_INCLUDE;
    public static final Name XI_FALLBACK;

    public static final Name HTML;
    public static final Name SVG;
    public static final Name MATH;

    /** Wildcard name. */
    public static final Name ANY_NAME;
    public static final String ANY_LOCAL_PART; // "*"

    /** Fake name. */
    public static final Name NOT_A_NAME;
    public static final String NOT_A_LOCAL_PART; // "-"

    /**
     * Intern table mapping each name to itself. get guards it by synchronizing on the map itself,
     * while the static block fills it without a lock because class initialization runs only once.
     */
    private static final HashMap<Name, Name> names;

    /**
     * Each constant is built directly and registered here, so a later get with the same namespace
     * and local part returns the constant itself; for example, fromString("xml:lang") yields
     * XML_LANG.
     */
    static
    {
        names = new HashMap<Name, Name>();

        XML_LANG = new Name(Namespace.XML, "lang");
        names.put(XML_LANG, XML_LANG);
        LANG = new Name(Namespace.NONE, "lang");
        names.put(LANG, LANG);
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
        XSI_SCHEMA_LOCATION = new Name(Namespace.XSI, "schemaLocation");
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
        SVG = new Name(Namespace.SVG, "svg");
        names.put(SVG, SVG);
        MATH = new Name(Namespace.MATHML, "math");
        names.put(MATH, MATH);

        ANY_LOCAL_PART = "*";
        ANY_NAME = new Name(Namespace.ANY_NAMESPACE, ANY_LOCAL_PART);
        names.put(ANY_NAME, ANY_NAME);

        NOT_A_LOCAL_PART = "-";
        NOT_A_NAME = new Name(Namespace.NONE, NOT_A_LOCAL_PART);
        names.put(NOT_A_NAME, NOT_A_NAME);
    }

    public static Name get(String localPart)
    {
        return get(Namespace.NONE, localPart);
    }
    
    public static Name get(String uri, String localPart)
    {
        return get(Namespace.get(uri), localPart);
    }

    /**
     * Both arguments must be non-null. A new candidate is allocated on every call and simply
     * dropped when an equal name is already registered. If two threads ask for the same new pair,
     * whichever enters the synchronized block first stores its candidate, and the other finds and
     * returns that same object.
     */
    public static Name get(Namespace namespace, String localPart)
    {
        if (namespace == null)
            throw new IllegalArgumentException("null namespace");
        if (localPart == null)
            throw new IllegalArgumentException("null localPart");

        Name name = new Name(namespace, localPart);
        Name prevName;

        synchronized (names)
        {
            prevName = names.get(name);
            if (prevName == null)
            {
                prevName = name;
                names.put(prevName, prevName);
            }
        }
        
        return prevName;
    }

    private Name(Namespace namespace, String localPart)
    {
        this.namespace = namespace;
        this.localPart = localPart;
    }

    /**
     * Namespace of this name.
     * 
     * @see #localPart
     */
    public final Namespace namespace;

    /**
     * Local part of this name. 
     * 
     * @see #namespace
     */
    public final String localPart;

    /**
     * Determines whether two names are identical.
     */
    public boolean equals(Object other)
    {   
        // Namespaces are compared with == rather than equals, so two distinct Namespace objects
        // with the same URI give unequal names; hashCode matches this by using the identity hash.
        if (other != null && other instanceof Name)
        {   
            Name otherName = (Name) other;
            return namespace == otherName.namespace &&
                   localPart.equals(otherName.localPart);
        }

        return false;
    }   
    
    public int hashCode()
    {
        // The identity hash of the namespace is consistent with the identity comparison in equals,
        // which keeps the intern map lookups correct.
        return System.identityHashCode(namespace) ^ localPart.hashCode();
    }

    /**
     * Parses a <code>{namespace}localPart</code> expanded name specifier, 
     * an <code>xml:localPart</code> name or a plain name and returns a 
     * canonical Name. Returns <code>null</code> if the string is not valid.
     */
    public static Name fromString(String string)
    {
        // The string must be non-null, since its length is read at once; an empty string yields
        // null.
        int length = string.length();
        if (length == 0)
            return null;

        int rightBrace;

        // The brace form applies only when the string starts with '{' and a '}' follows. Because
        // lastIndexOf is used, the URI runs to the last brace: "{a}b}c" gives URI "a}b" and local
        // part "c". "{abc", which has no closing brace, falls through to the later branches.
        if (string.charAt(0) == '{' &&
            (rightBrace = string.lastIndexOf('}')) > 0)
        {
            // "{uri}" with nothing after the brace has no local part, so it yields null.
            if (rightBrace + 1 == length)
                return null;

            String namespaceURI = string.substring(1, rightBrace);
            String localPart = string.substring(rightBrace + 1);
            // Empty braces, as in "{}x", mean no namespace, and the local part is then checked
            // with isName, as for a bare name. A non-empty URI made only of whitespace is
            // rejected.
            if (namespaceURI.length() == 0)
            {
                if (!XMLText.isName(localPart))
                    return null;

                return get(localPart);
            }
            else
            {
                if (namespaceURI.trim().length() == 0 ||
                    !XMLText.isNCName(localPart))
                    return null;

                return get(namespaceURI, localPart);
            }
        }
        else if (string.startsWith("xml:"))
        {
            String localPart = string.substring(4);
            if (!XMLText.isNCName(localPart))
                return null;

            return get(Namespace.XML, localPart);
        }
        else
        {
            if (!XMLText.isName(string))
                return null;

            return get(string);
        }
    }

    /**
     * Returns the same string as <code>Name.fromString(name.toString())</code>
     */
    public String toString()
    {
        // Each branch produces one of the three forms fromString accepts: bare for NONE, "xml:"
        // for XML, and braces otherwise.
        if (namespace == Namespace.NONE)
            return localPart;
        else if (namespace == Namespace.XML)
            return "xml:" + localPart;
        else
        {
            StringBuilder buffer = new StringBuilder();
            buffer.append('{');
            buffer.append(namespace.uri);
            buffer.append('}');
            buffer.append(localPart);
            return buffer.toString();
        }
    }

    /**
     * Names in the same namespace object are ordered by local part; otherwise ordering is left to
     * Namespace.compareTo, so names are grouped by namespace.
     */
    public int compareTo(Name other)
    {
        if (namespace == other.namespace)
            return localPart.compareTo(other.localPart);
        else
            return namespace.compareTo(other.namespace);
    }

    /**
     * Empty array.
     */
    public static final Name[] EMPTY_LIST = new Name[0];

    /**
     * Parses a qualified name (prefix:localPart) and returns a Name object. 
     * Returns <code>null</code> if the qualified name is invalid or if its 
     * prefix cannot be mapped to a namespace.
     */
    public static Name parse(
        String qname, boolean noDefaultNamespace, 
        PrefixToNamespace prefixToNamespace)
    {
        String prefix;
        String localPart;
        // Only the first colon splits the name: "a:b:c" gives prefix "a" and local part "b:c",
        // which must then pass isNCName.
        int colon = qname.indexOf(':');

        if (colon < 0)
        {
            prefix = "";
            localPart = qname;

            if (!XMLText.isNCName(localPart))
                return null;
        }
        else
        {
            // A leading or trailing colon, as in ":a" or "a:", returns null before any substring
            // is taken.
            if (colon == 0 || colon == qname.length() - 1)
                return null;

            prefix = qname.substring(0, colon);
            localPart = qname.substring(colon + 1);

            if (!XMLText.isNCName(prefix) || !XMLText.isNCName(localPart))
                return null;
        }

        Namespace namespace;

        // With no prefix and noDefaultNamespace set, the mapping is not consulted at all.
        // Otherwise the mapping for "" is asked, and a missing entry falls back to NONE instead of
        // failing.
        if (prefix.length() == 0)
        {
            if (noDefaultNamespace)
                namespace = Namespace.NONE;
            else
            {
                namespace = 
                    prefixToNamespace == null ?
                    null : prefixToNamespace.prefixToNamespace("");

                if (namespace == null)
                    namespace = Namespace.NONE;
            }
        }
        else if ("xml".equals(prefix))
            namespace = Namespace.XML;
        else
        {
            namespace = 
                prefixToNamespace == null ?
                null : prefixToNamespace.prefixToNamespace(prefix);

            // Unlike the unprefixed case, an explicit prefix that cannot be mapped makes the whole
            // parse return null.
            if (namespace == null)
                return null;
        }

        return get(namespace, localPart);
    }

    /**
     * Formats this name for display or output. 
     *
     * @param noDefaultNamespace same as 'noDefaultNamespace' passed to 
     * <code>Name.parse</code>.
     * @param namespaceToPrefixes the mapping.
     * @return the (possibly prefixed) name, or the same string as 
     * <code>toString</code> if no suitable prefix could be found.
     */
    public String format(
        boolean noDefaultNamespace, NamespaceToPrefixes namespaceToPrefixes)
    {
        String prefix;

        // No-namespace names are written bare and XML names with "xml", whatever the mapping
        // holds.
        if (namespace == Namespace.NONE)
            return localPart;
        else if (namespace == Namespace.XML)
            prefix = "xml";
        else
        {
            String[] prefixes = (namespaceToPrefixes == null) ?
                                null :
                                namespaceToPrefixes.namespaceToPrefixes(namespace);
            prefix = null;

            if (prefixes != null)
            {
                // Takes the first usable prefix in array order; an empty prefix is skipped only
                // when noDefaultNamespace is true. With prefixes {"", "p"}, noDefaultNamespace
                // true gives "p:local" and false gives "local".
                for (int i = 0; i < prefixes.length; ++i)
                {
                    String s = prefixes[i];

                    if (s.length() > 0 || noDefaultNamespace == false)
                    {
                        prefix = s;
                        break;
                    }
                }
            }

            // When no usable prefix is found, the output falls back to the "{uri}local" form from
            // toString.
            if (prefix == null)
                return toString();
        }

        StringBuilder buffer = new StringBuilder();

        // An empty prefix, meaning the default namespace, produces an unprefixed local part with
        // no colon.
        if (prefix.length() > 0)
        {
            buffer.append(prefix);
            buffer.append(':');
        }

        buffer.append(localPart);
        return buffer.toString();
    }

    // -----------------------------------------------------------------------
    // Serialization
    // -----------------------------------------------------------------------

    private Object readResolve() throws ObjectStreamException
    {
        // Deserialization creates a new object without going through get. Here the namespace is
        // looked up again by its URI and the pair is interned, so the stream yields the shared
        // instance and identity comparisons in equals keep working.
        return get(Namespace.get(namespace.uri), localPart);
    }
}
