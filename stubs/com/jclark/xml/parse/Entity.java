/*
 * A small replacement for the XP parser's API (com.jclark.xml), written from this project's
 * callers, over the JDK's SAX parser.
 */
package com.jclark.xml.parse;

import java.net.URL;

/**
 * A general entity, a parameter entity or a notation declared in a DTD. The external DTD subset
 * is the parameter entity "#DOCTYPE".
 */
public final class Entity
{
    private final String replacementText;
    private final String systemId;
    private final String publicId;
    private final URL base;
    private final String notationName;

    /**
     * @param replacementText the replacement text of an internal entity, else null.
     * @param systemId the system identifier as written, or null.
     * @param base the base URL of the entity holding the declaration.
     * @param notationName the notation of an unparsed entity, else null.
     */
    Entity(String replacementText, String systemId, String publicId, URL base,
           String notationName)
    {
        this.replacementText = replacementText;
        this.systemId = systemId;
        this.publicId = publicId;
        this.base = base;
        this.notationName = notationName;
    }

    /**
     * Returns the replacement text of an internal entity: character references are replaced,
     * general entity references are kept as written. Null for an external entity or a notation.
     */
    public String getReplacementText()
    {
        return replacementText;
    }

    /**
     * Returns the system identifier as written in the declaration (to be resolved against
     * {@link #getBase}), or null.
     */
    public String getSystemId()
    {
        return systemId;
    }

    public String getPublicId()
    {
        return publicId;
    }

    /**
     * Returns the base URL of the entity in which this one was declared.
     */
    public URL getBase()
    {
        return base;
    }

    public String getNotationName()
    {
        return notationName;
    }
}
