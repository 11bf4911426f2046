/*
 * A small replacement for the XP parser's API (com.jclark.xml), written from this project's
 * callers, over the JDK's SAX parser.
 */
package com.jclark.xml.parse;

/**
 * A markup declaration just added to the DTD.
 */
public final class MarkupDeclarationEvent
{
    // Declaration types returned by getType.
    static final int ATTRIBUTE = 0;
    static final int ELEMENT = 1;
    static final int GENERAL_ENTITY = 2;
    static final int PARAMETER_ENTITY = 3;
    static final int NOTATION = 4;

    private final int type;
    private final String name;
    private final String attributeName;
    private final DTD dtd;

    MarkupDeclarationEvent(int type, String name, String attributeName,
                           DTD dtd)
    {
        this.type = type;
        this.name = name;
        this.attributeName = attributeName;
        this.dtd = dtd;
    }

    /**
     * Returns 0 attribute definition, 1 element type, 2 general entity, 3 parameter entity,
     * 4 notation.
     */
    public int getType()
    {
        return type;
    }

    /**
     * Returns the declared name; the element type name for an attribute definition.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the attribute name of an attribute definition, else null.
     */
    public String getAttributeName()
    {
        return attributeName;
    }

    public DTD getDTD()
    {
        return dtd;
    }
}
