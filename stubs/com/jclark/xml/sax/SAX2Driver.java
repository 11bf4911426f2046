/*
 * A small replacement for the XP parser's API (com.jclark.xml), written from this project's
 * callers, over the JDK's SAX parser.
 */
package com.jclark.xml.sax;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * A SAX2 XMLReader (namespace processing on, as SAX2 wants by default) that hands everything to
 * the JDK's own SAX parser. Made by class name (Batik, Jing), so it has a public no-argument
 * constructor.
 */
public class SAX2Driver
    implements XMLReader
{
    private final XMLReader reader;

    public SAX2Driver()
        throws SAXException
    {
        try {
            // The JDK's own parser, whatever the javax.xml.parsers.SAXParserFactory property says.
            SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
            factory.setNamespaceAware(true);
            factory.setValidating(false);
            reader = factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }

    public boolean getFeature(String name)
        throws SAXNotRecognizedException, SAXNotSupportedException
    {
        return reader.getFeature(name);
    }

    public void setFeature(String name, boolean value)
        throws SAXNotRecognizedException, SAXNotSupportedException
    {
        reader.setFeature(name, value);
    }

    public Object getProperty(String name)
        throws SAXNotRecognizedException, SAXNotSupportedException
    {
        return reader.getProperty(name);
    }

    public void setProperty(String name, Object value)
        throws SAXNotRecognizedException, SAXNotSupportedException
    {
        reader.setProperty(name, value);
    }

    public void setEntityResolver(EntityResolver resolver)
    {
        reader.setEntityResolver(resolver);
    }

    public EntityResolver getEntityResolver()
    {
        return reader.getEntityResolver();
    }

    public void setDTDHandler(DTDHandler handler)
    {
        reader.setDTDHandler(handler);
    }

    public DTDHandler getDTDHandler()
    {
        return reader.getDTDHandler();
    }

    public void setContentHandler(ContentHandler handler)
    {
        reader.setContentHandler(handler);
    }

    public ContentHandler getContentHandler()
    {
        return reader.getContentHandler();
    }

    public void setErrorHandler(ErrorHandler handler)
    {
        reader.setErrorHandler(handler);
    }

    public ErrorHandler getErrorHandler()
    {
        return reader.getErrorHandler();
    }

    public void parse(InputSource input)
        throws IOException, SAXException
    {
        reader.parse(input);
    }

    public void parse(String systemId)
        throws IOException, SAXException
    {
        reader.parse(systemId);
    }
}
