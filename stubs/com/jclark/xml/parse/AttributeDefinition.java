/*
 * A small replacement for the XP parser's API (com.jclark.xml), written from this project's
 * callers, over the JDK's SAX parser.
 */
package com.jclark.xml.parse;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * The definition of one attribute in an ATTLIST declaration.
 */
public final class AttributeDefinition
{
    // Type codes returned by getType.
    static final int CDATA = 0;
    static final int ID = 1;
    static final int IDREF = 2;
    static final int IDREFS = 3;
    static final int ENTITY = 4;
    static final int ENTITIES = 5;
    static final int NMTOKEN = 6;
    static final int NMTOKENS = 7;
    static final int ENUM = 8;
    static final int NOTATION = 9;

    private final int type;
    private final List<String> allowedValues;
    private final String defaultValue;
    private final String unnormalizedDefaultValue;
    private final boolean required;

    /**
     * @param type the attribute type as SAX reports it: "CDATA", "ID", ..., "(a|b)" or
     *        "NOTATION (a|b)".
     * @param mode "#IMPLIED", "#REQUIRED", "#FIXED" or null.
     * @param value the default value, or null.
     */
    AttributeDefinition(String type, String mode, String value)
    {
        List<String> values = null;
        int code;

        if (type.startsWith("NOTATION")) {
            code = NOTATION;
            values = tokens(type.substring(type.indexOf('(')));
        } else if (type.startsWith("(")) {
            code = ENUM;
            values = tokens(type);
        } else {
            code = typeCode(type);
        }

        this.type = code;
        this.allowedValues = values;
        this.unnormalizedDefaultValue = value;
        // Values of types other than CDATA are normalized: spaces trimmed and collapsed.
        this.defaultValue = (value == null || code == CDATA) ?
            value : value.trim().replaceAll(" +", " ");
        this.required = "#REQUIRED".equals(mode) || "#FIXED".equals(mode);
    }

    private static int typeCode(String type)
    {
        switch (type) {
        case "ID":
            return ID;
        case "IDREF":
            return IDREF;
        case "IDREFS":
            return IDREFS;
        case "ENTITY":
            return ENTITY;
        case "ENTITIES":
            return ENTITIES;
        case "NMTOKEN":
            return NMTOKEN;
        case "NMTOKENS":
            return NMTOKENS;
        default:
            return CDATA;
        }
    }

    // "(a|b|c)" with blanks already removed -> [a, b, c].
    private static List<String> tokens(String group)
    {
        String inner = group.substring(1, group.lastIndexOf(')'));
        return List.of(inner.trim().split("\\s*\\|\\s*"));
    }

    /**
     * Returns 0 CDATA, 1 ID, 2 IDREF, 3 IDREFS, 4 ENTITY, 5 ENTITIES, 6 NMTOKEN, 7 NMTOKENS,
     * 8 enumeration, 9 NOTATION.
     */
    public int getType()
    {
        return type;
    }

    /**
     * Returns the values of an enumeration or NOTATION type, null for other types.
     */
    public Enumeration<String> allowedValues()
    {
        return (allowedValues == null) ?
            null : Collections.enumeration(allowedValues);
    }

    /**
     * Returns the normalized default value, or null for #IMPLIED and #REQUIRED.
     */
    public String getDefaultValue()
    {
        return defaultValue;
    }

    /**
     * Returns the default value as the SAX parser declared it (entity and character references
     * replaced), or null for #IMPLIED and #REQUIRED.
     */
    public String getDefaultUnnormalizedValue()
    {
        return unnormalizedDefaultValue;
    }

    /**
     * Returns true for #REQUIRED and #FIXED attributes.
     */
    public boolean isRequired()
    {
        return required;
    }
}
