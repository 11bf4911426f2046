/*
 * A small replacement for the XP parser's API (com.jclark.xml), written from this project's
 * callers, over the JDK's SAX parser.
 */
package com.jclark.xml.parse;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The information declared in the internal and external DTD subsets of a document. Entities live
 * in three name spaces: general entities, parameter entities and notations (code 2). Names are
 * enumerated in declaration order. The external subset is the parameter entity "#DOCTYPE", which
 * getEntity finds but entityNames leaves out.
 */
public final class DTD
{
    public static final byte GENERAL_ENTITY = 0;
    public static final byte PARAMETER_ENTITY = 1;

    private static final String EXTERNAL_SUBSET = "#DOCTYPE";

    private String documentTypeName;
    private Entity externalSubset;
    private final Map<String, ElementType> elementTypes =
        new LinkedHashMap<String, ElementType>();
    // General entities, parameter entities, notations.
    private final List<Map<String, Entity>> entities = List.of(
        new LinkedHashMap<String, Entity>(),
        new LinkedHashMap<String, Entity>(),
        new LinkedHashMap<String, Entity>());

    DTD()
    {
    }

    void setDocumentTypeName(String name)
    {
        documentTypeName = name;
    }

    void setExternalSubset(Entity entity)
    {
        externalSubset = entity;
    }

    ElementType elementType(String name)
    {
        return elementTypes.computeIfAbsent(name, n -> new ElementType());
    }

    /**
     * @return false if the name was already declared in that name space (the first declaration
     *         binds).
     */
    boolean addEntity(byte type, String name, Entity entity)
    {
        return entities.get(type).putIfAbsent(name, entity) == null;
    }

    /**
     * Returns the name in the DOCTYPE declaration, or null without one.
     */
    public String getDocumentTypeName()
    {
        return documentTypeName;
    }

    public ElementType getElementType(String name)
    {
        return elementTypes.get(name);
    }

    /**
     * Returns the names of the element types declared or named in an ATTLIST declaration.
     */
    public Enumeration<String> elementTypeNames()
    {
        return Collections.enumeration(elementTypes.keySet());
    }

    /**
     * @param type 0 general entity, 1 parameter entity, 2 notation.
     */
    public Entity getEntity(byte type, String name)
    {
        if (type == PARAMETER_ENTITY && name.equals(EXTERNAL_SUBSET)) {
            return externalSubset;
        }
        return entities.get(type).get(name);
    }

    /**
     * @param type 0 general entity, 1 parameter entity, 2 notation.
     */
    public Enumeration<String> entityNames(byte type)
    {
        return Collections.enumeration(entities.get(type).keySet());
    }
}
