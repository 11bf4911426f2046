/*
 * A small replacement for the XP parser's API (com.jclark.xml), written from this project's
 * callers, over the JDK's SAX parser.
 */
package com.jclark.xml.parse;

/**
 * The start of the replacement text of an entity reference: a general entity in content, a
 * parameter entity in the DTD, or the external DTD subset (named "#DOCTYPE").
 */
public final class StartEntityReferenceEvent
{
    private final String name;

    StartEntityReferenceEvent(String name)
    {
        this.name = name;
    }

    /**
     * Returns the entity name, without '%' for a parameter entity.
     */
    public String getName()
    {
        return name;
    }
}
