/*
 * A small replacement for the XP parser's API (com.jclark.xml), written from this project's
 * callers, over the JDK's SAX parser.
 */
package com.jclark.xml.parse;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An element type of a DTD: its content model and its attribute definitions. An element type
 * named only in an ATTLIST declaration has the content type -1 (undeclared).
 */
public final class ElementType
{
    private int contentType = -1;
    private String contentSpec;
    private final Map<String, AttributeDefinition> attributes =
        new LinkedHashMap<String, AttributeDefinition>();

    ElementType()
    {
    }

    /**
     * @return false if the element type was already declared (the first declaration binds).
     */
    boolean declare(String model)
    {
        if (contentType != -1) {
            return false;
        }

        if (model.equals("ANY")) {
            contentType = 0;
        } else if (model.equals("EMPTY")) {
            contentType = 2;
        } else if (model.startsWith("(#PCDATA")) {
            contentType = 1;
        } else {
            contentType = 3;
        }

        contentSpec = model;
        return true;
    }

    /**
     * @return false if the attribute was already defined (the first definition binds).
     */
    boolean addAttributeDefinition(String name, AttributeDefinition def)
    {
        return attributes.putIfAbsent(name, def) == null;
    }

    /**
     * Returns -1 undeclared, 0 ANY, 1 mixed, 2 EMPTY, 3 element content.
     */
    public int getContentType()
    {
        return contentType;
    }

    /**
     * Returns the content specification without blanks: "EMPTY", "ANY", "(#PCDATA|a)*",
     * "(a,(b|c)+)?", ...; null for an undeclared element type.
     */
    public String getContentSpec()
    {
        return contentSpec;
    }

    public AttributeDefinition getAttributeDefinition(String name)
    {
        return attributes.get(name);
    }

    /**
     * Returns the defined attribute names, in declaration order.
     */
    public Enumeration<String> attributeNames()
    {
        return Collections.enumeration(attributes.keySet());
    }
}
