package com.obdelio.xmleditapp.vdrive;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Creates the stream handlers of the protocols registered in {@link DriveFactories}, so that
 * URLs such as <tt>ftp://</tt> or <tt>webdav://</tt> open through their virtual drive.
 */
public class URLStreamHandlerFactoryImpl implements URLStreamHandlerFactory
{
    /**
     * Returns a handler for <code>protocol</code> if a drive factory is registered for it, or
     * null to let the next factory (or the JDK) handle it. "jar" stays with the JDK: the jar
     * drive reads its archives through the JDK's handler. So do "http" and "https": reading a
     * URL of the WebDAV drive's protocols is a plain GET to any web server, and the editor's code
     * takes their connections for HttpURLConnections (HEAD, POST).
     */
    public URLStreamHandler createURLStreamHandler(String protocol)
    {
        // The lookup runs first, but the exclusions below apply even when a factory is registered
        // under those protocols.
        DriveFactory factory = DriveFactories.get(protocol);
        if (factory == null || "jar".equals(protocol) ||
            "http".equals(protocol) || "https".equals(protocol))
            return null;

        // Every call builds a new handler bound to this protocol and its factory.
        return new URLStreamHandlerImpl(protocol, factory);
    }
}
