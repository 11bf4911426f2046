/*
 * A small replacement for the XP parser's API (com.jclark.xml), written from this project's
 * callers, over the JDK's SAX parser.
 */
package com.jclark.xml.sax;

import org.xml.sax.helpers.NamespaceSupport;

/**
 * The namespace declarations in scope, one context per element, over SAX's NamespaceSupport.
 * The "xml" prefix is always declared.
 */
public class NamespaceStack
{
    private final NamespaceSupport support = new NamespaceSupport();
    private final String[] result = new String[3];

    /**
     * Forgets every context.
     */
    public void reset()
    {
        support.reset();
    }

    public void pushContext()
    {
        support.pushContext();
    }

    public void popContext()
    {
        support.popContext();
    }

    /**
     * Declares a prefix in the current context; "" is the default namespace.
     *
     * @return false if the prefix cannot be declared ("xml" or "xmlns").
     */
    public boolean declarePrefix(String prefix, String uri)
    {
        return support.declarePrefix(prefix, uri);
    }

    /**
     * Splits a qualified name into parts[0] namespace URI ("" for none), parts[1] local name and
     * parts[2] the qualified name. An unprefixed attribute has no namespace. With an undeclared
     * prefix, parts is left as it was.
     *
     * @return parts, or null if the prefix is undeclared.
     */
    public String[] processName(String qName, String[] parts, boolean isAttribute)
    {
        if (support.processName(qName, result, isAttribute) == null) {
            return null;
        }

        parts[0] = result[0];
        parts[1] = result[1];
        parts[2] = result[2];
        return parts;
    }
}
