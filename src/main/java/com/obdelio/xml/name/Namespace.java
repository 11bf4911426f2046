package com.obdelio.xml.name;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Immutable Namespace.
 * <BR><BR>
 * Two Namespaces are <EM>equal</EM> if their URI are <EM>equal</EM>.
 * <BR><BR>
 * Namespaces are cached and shared.
 */
public final class Namespace implements Serializable, Comparable<Namespace>
{
    /*--------------------------------------------------------
     * Shared Namespaces.
     *--------------------------------------------------------*/

    /**
     * The No Namespace.
     *
     * @see Name
     */
    public static Namespace NONE;

    /**
     * The Namespaces in XML Namespace.
     *
     * @see Name
     */
    public static Namespace XML;

    /**
     * The Namespace Declarations Namespace.
     */
    public static Namespace XMLNS;

    /**
     * The Extensible HyperText Markup Language Namespace.
     */
    public static Namespace XHTML;

    /**
     * The XSL Transformations Namespace.
     */
    public static Namespace XSLT;

    /**
     * The XML Schema Structures Namespace.
     */
    public static Namespace XSD;

    /**
     * The XMLSchema-instance Namespace.
     */
    public static Namespace XSI;

    /**
     * The XML Inclusions Namespace.
     */
    public static Namespace XI;

    /**
     * The Scalable Vector Graphics Namespace.
     */
    public static Namespace SVG;

    /**
     * The XSL Formatting Objects Namespace.
     */
    public static Namespace FO;

    /**
     * The Mathematical Markup Language Namespace.
     */
    public static Namespace MATHML;

    /**
     * The XML Linking Language Namespace.
     */
    public static Namespace XLINK;

    /**
     * The DocBook Namespace.
     */
    public static Namespace DOCBOOK;

    /**
     * The Relax NG Namespace.
     */
    public static Namespace RNG;

    /**
     * The Schematron Namespace.
     */
    public static Namespace SCHEMATRON;

    /**
     * The Namespace <CODE>*</CODE> which matches any other Namespace.
     */
    public static Namespace ANY_NAMESPACE;

    /**
     * The configuration Namespace.
     */
    public static Namespace CONFIGURATION;

    /*--------------------------------------------------------
     * Caching (interned namespaces).
     *--------------------------------------------------------*/

    private static HashMap<String,Namespace> namespaces = new HashMap<String,Namespace>();

    /**
     * NONE has the empty URI, so get("") and get("  ") both return NONE. ANY_NAMESPACE is only the
     * URI "*"; matching any namespace is left to callers.
     */
    static
    {
        NONE = new Namespace("");
        namespaces.put(NONE.uri, NONE);

        XML = new Namespace("http://www.w3.org/XML/1998/namespace");
        namespaces.put(XML.uri, XML);

        XMLNS = new Namespace("http://www.w3.org/2000/xmlns/");
        namespaces.put(XMLNS.uri, XMLNS);

        XHTML = new Namespace("http://www.w3.org/1999/xhtml");
        namespaces.put(XHTML.uri, XHTML);

        XSLT = new Namespace("http://www.w3.org/1999/XSL/Transform");
        namespaces.put(XSLT.uri, XSLT);

        XSD = new Namespace("http://www.w3.org/2001/XMLSchema");
        namespaces.put(XSD.uri, XSD);

        XSI = new Namespace("http://www.w3.org/2001/XMLSchema-instance");
        namespaces.put(XSI.uri, XSI);

        XI = new Namespace("http://www.w3.org/2001/XInclude");
        namespaces.put(XI.uri, XI);

        SVG = new Namespace("http://www.w3.org/2000/svg");
        namespaces.put(SVG.uri, SVG);

        FO = new Namespace("http://www.w3.org/1999/XSL/Format");
        namespaces.put(FO.uri, FO);

        MATHML = new Namespace("http://www.w3.org/1998/Math/MathML");
        namespaces.put(MATHML.uri, MATHML);

        XLINK = new Namespace("http://www.w3.org/1999/xlink");
        namespaces.put(XLINK.uri, XLINK);

        DOCBOOK = new Namespace("http://docbook.org/ns/docbook");
        namespaces.put(DOCBOOK.uri, DOCBOOK);

        RNG = new Namespace("http://relaxng.org/ns/structure/1.0");
        namespaces.put(RNG.uri, RNG);

        SCHEMATRON = new Namespace("http://purl.oclc.org/dsdl/schematron");
        namespaces.put(SCHEMATRON.uri, SCHEMATRON);

        CONFIGURATION =
            new Namespace("http://www.obdelio.com/xmleditor/schema/configuration");
        namespaces.put(CONFIGURATION.uri, CONFIGURATION);

        ANY_NAMESPACE = new Namespace("*");
        namespaces.put(ANY_NAMESPACE.uri, ANY_NAMESPACE);
    }

    /**
     * Returns the interned Namespace having the specified (trimmed) URI.
     *
     * @param uri a non-null String.
     * @return an interned Namespace.
     *
     * @exception IllegalArgumentException if uri is null.
     */
    public static Namespace get(String uri)
    {
        if(uri == null) {
            throw new IllegalArgumentException("null uri");
        }

        uri = uri.trim();
        Namespace namespace;

        // The cache is a plain HashMap shared by all threads, so all access takes this lock.
        // Entries are never removed, so each distinct URI keeps one instance for the life of the
        // class.
        synchronized(namespaces) {
            //Have we already seen this Namespace?
            namespace = namespaces.get(uri);

            if(namespace == null) {
                namespace = new Namespace(uri);
                namespaces.put(uri, namespace);
            }
        }

        return namespace;
    }

    /*--------------------------------------------------------
     *--------------------------------------------------------*/

    /**
     * The URI of this Namespace.
     */
    public final String uri; // this uri is trimmed e.g. ' http://foo' -> 'http://foo'.

    /**
     * Private, so instances come only from the static block, get() and deserialization. This is
     * what lets Name and PrefixPreferences compare namespaces with ==.
     */
    private Namespace(String uri)
    {
        this.uri = uri;
    }

    /*--------------------------------------------------------
     *--------------------------------------------------------*/

    /**
     * Returns <VAR>true</VAR> if other is a Namespace with the same
     * URI.
     */
    public boolean equals(Object other)
    {
        // URI equality agrees with identity for cached instances. It also covers a deserialized
        // copy before readResolve replaces it.
        if(other != null && other instanceof Namespace) {
            return uri.equals(((Namespace) other).uri);
        }
        return false;
    }

    /**
     * Returns <CODE>uri.hashCode()</CODE>.
     */
    public int hashCode()
    {
        return uri.hashCode();
    }

    /**
     * Returns <CODE>uri</CODE>.
     */
    public String toString()
    {
        return uri;
    }

    /**
     * Compares two Namespaces for order.
     *
     * @return a negative integer, zero, or a positive integer as this Namespace
     * is less than, equal to, or greater than the specified Namespace.
     *
     * @exception NullPointerException if the specified Namespace is null.
     */
    public int compareTo(Namespace other)
    {
        // Plain String order on the URI, so NONE ("") sorts first.
        return uri.compareTo(other.uri);
    }

    /*--------------------------------------------------------
     * Serialization Support.
     *--------------------------------------------------------*/

    /**
     * Called out to resolve the de-serialized Namespace into a singleton Namespace.
     *
     * @return an interned Namespace.
     */
    private Object readResolve() throws ObjectStreamException
    {
        // Replaces the deserialized copy with the cached instance, creating that instance if the
        // URI has not been seen yet.
        return get(uri);
    }
}
