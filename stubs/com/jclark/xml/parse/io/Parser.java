/*
 * A small replacement for the XP parser's API (com.jclark.xml), written from this project's
 * callers, over the JDK's SAX parser.
 */
package com.jclark.xml.parse.io;

import com.jclark.xml.parse.OpenEntity;

import java.io.IOException;

/**
 * A non-validating XML parser handing its events to an application.
 */
public interface Parser
{
    void setApplication(Application application);

    /**
     * Parses a document entity, reading its external DTD subset and external entities.
     *
     * @exception com.jclark.xml.parse.NotWellFormedException if the document is not well-formed.
     * @exception IOException on an I/O error, or as thrown by the application.
     */
    void parseDocument(OpenEntity entity)
        throws IOException;
}
