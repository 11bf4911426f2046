/*
 * A small replacement for the XP parser's API (com.jclark.xml), written from this project's
 * callers, over the JDK's SAX parser.
 */
package com.jclark.xml.parse;

import java.io.IOException;

/**
 * A well-formedness error, with the entity and the line (first is 1) and column (first is 0) at
 * which it was detected. The message is "location:line:column: message".
 */
public class NotWellFormedException
    extends IOException
{
    private static final long serialVersionUID = 1L;

    private final String messageWithoutLocation;
    private final String entityLocation;
    private final int lineNumber;
    private final int columnNumber;

    NotWellFormedException(String messageWithoutLocation,
                           String entityLocation, int lineNumber,
                           int columnNumber)
    {
        super(entityLocation + ":" + lineNumber + ":" + columnNumber + ": "
              + messageWithoutLocation);
        this.messageWithoutLocation = messageWithoutLocation;
        this.entityLocation = entityLocation;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
    }

    public String getMessageWithoutLocation()
    {
        return messageWithoutLocation;
    }

    public String getEntityLocation()
    {
        return entityLocation;
    }

    public int getLineNumber()
    {
        return lineNumber;
    }

    public int getColumnNumber()
    {
        return columnNumber;
    }
}
