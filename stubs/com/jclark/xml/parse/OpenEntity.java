/*
 * A small replacement for the XP parser's API (com.jclark.xml), written from this project's
 * callers, over the JDK's SAX parser.
 */
package com.jclark.xml.parse;

import java.io.InputStream;
import java.net.URL;

/**
 * An entity whose bytes are ready to be read: the stream, the location used in messages and the
 * base URL against which relative URIs in the entity are resolved.
 */
public class OpenEntity
{
    private final InputStream inputStream;
    private final String location;
    private final URL base;
    private final String encoding;

    public OpenEntity(InputStream inputStream, String location, URL base)
    {
        this(inputStream, location, base, null);
    }

    /**
     * @param encoding the encoding of the bytes, or null to detect it from the entity itself.
     */
    public OpenEntity(InputStream inputStream, String location, URL base,
                      String encoding)
    {
        this.inputStream = inputStream;
        this.location = location;
        this.base = base;
        this.encoding = encoding;
    }

    public InputStream getInputStream()
    {
        return inputStream;
    }

    public String getLocation()
    {
        return location;
    }

    public URL getBase()
    {
        return base;
    }

    public String getEncoding()
    {
        return encoding;
    }
}
