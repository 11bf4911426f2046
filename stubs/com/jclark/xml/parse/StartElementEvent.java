/*
 * A small replacement for the XP parser's API (com.jclark.xml), written from this project's
 * callers, over the JDK's SAX parser.
 */
package com.jclark.xml.parse;

/**
 * The start of an element. Names are qualified names as written (no namespace processing).
 * Attributes specified in the start-tag come first, then those defaulted from the DTD.
 */
public final class StartElementEvent
{
    private final String name;
    private final String[] attributeNames;
    private final String[] attributeValues;
    private final int specifiedCount;
    private final ParseLocation location;

    StartElementEvent(String name, String[] attributeNames,
                      String[] attributeValues, int specifiedCount,
                      ParseLocation location)
    {
        this.name = name;
        this.attributeNames = attributeNames;
        this.attributeValues = attributeValues;
        this.specifiedCount = specifiedCount;
        this.location = location;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Returns the number of attributes, specified and defaulted.
     */
    public int getAttributeCount()
    {
        return attributeNames.length;
    }

    /**
     * Returns the number of attributes specified in the start-tag; they are the first ones.
     */
    public int getAttributeSpecifiedCount()
    {
        return specifiedCount;
    }

    public String getAttributeName(int i)
    {
        return attributeNames[i];
    }

    /**
     * Returns the normalized value of attribute i.
     */
    public String getAttributeValue(int i)
    {
        return attributeValues[i];
    }

    /**
     * Returns where the SAX parser reported the start-tag (its end).
     */
    public ParseLocation getLocation()
    {
        return location;
    }
}
