/*
 * A small replacement for the XP parser's API (com.jclark.xml), written from this project's
 * callers, over the JDK's SAX parser.
 */
package com.jclark.xml.parse;

import java.io.IOException;
import java.net.URL;

/**
 * Opens the external entities (external DTD subset, external parameter and general entities) the
 * parser meets.
 */
public interface EntityManager
{
    /**
     * @param systemId the system identifier as written in the declaration.
     * @param base the base URL of the entity containing the declaration.
     * @param publicId the public identifier, or null.
     * @return the opened entity, or null to let the parser open the system identifier itself.
     */
    OpenEntity open(String systemId, URL base, String publicId)
        throws IOException;
}
