/*
 * A small replacement for the XP parser's API (com.jclark.xml), written from this project's
 * callers, over the JDK's SAX parser.
 */
package com.jclark.xml.parse;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The default entity manager: opens the system identifier resolved against the base URL.
 */
public class EntityManagerImpl
    implements EntityManager
{
    public OpenEntity open(String systemId, URL base, String publicId)
        throws IOException
    {
        URL url = new URL(base, systemId);
        return new OpenEntity(url.openStream(), url.toExternalForm(), url);
    }

    /**
     * Returns the file: URL of a file, made absolute first.
     */
    public static URL fileToURL(File file)
    {
        try {
            return file.getAbsoluteFile().toURI().toURL();
        } catch (MalformedURLException e) {
            // A file: URI built by File.toURI always converts.
            throw new IllegalArgumentException(e.toString());
        }
    }
}
