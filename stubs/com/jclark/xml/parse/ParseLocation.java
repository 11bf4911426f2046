/*
 * A small replacement for the XP parser's API (com.jclark.xml), written from this project's
 * callers, over the JDK's SAX parser.
 */
package com.jclark.xml.parse;

import java.net.URL;

/**
 * Where an event occurred: the entity (null base and location inside an internal entity) and
 * the line (first is 1) and column (first is 0) in that entity.
 */
public final class ParseLocation
{
    /**
     * Unlike XP's ParseLocation, no getter exposes the entity location.
     */
    private final String entityLocation;
    private final URL entityBase;
    private final int lineNumber;
    private final int columnNumber;

    ParseLocation(String entityLocation, URL entityBase, int lineNumber,
                  int columnNumber)
    {
        this.entityLocation = entityLocation;
        this.entityBase = entityBase;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
    }

    public URL getEntityBase()
    {
        return entityBase;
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
