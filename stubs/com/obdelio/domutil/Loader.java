/*
 * A small replacement for the DITA converter's domutil API (Loader), written from this
 * project's callers, over the JDK's DOM.
 */
package com.obdelio.domutil;

import com.obdelio.util.Console;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;

/**
 * Loads an XML document as a DOM whose elements carry their NodeLocation.
 */
public interface Loader {
    void setConsole(Console console);

    ConsoleHelper getConsole();

    void setEntityResolver(EntityResolver resolver);

    EntityResolver getEntityResolver();

    /**
     * Parses <code>in</code>; <code>systemId</code>, when not null, is the URL of the document,
     * against which its relative references resolve. Any parse error is an IOException.
     */
    Document load(InputStream in, URL systemId) throws IOException;
}
