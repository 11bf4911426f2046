/*
 * A small replacement for the XP parser's API (com.jclark.xml), written from this project's
 * callers, over the JDK's SAX parser.
 */
package com.jclark.xml.jaxp;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The JAXP factory named by the javax.xml.parsers.SAXParserFactory system property: makes the
 * JDK's own SAX parsers, non-validating as XP was, with this factory's settings.
 */
public class SAXParserFactoryImpl
    extends SAXParserFactory
{
    private final Map<String, Boolean> features = new LinkedHashMap<String, Boolean>();

    private SAXParserFactory configured()
        throws ParserConfigurationException, SAXNotRecognizedException,
               SAXNotSupportedException
    {
        if (isValidating()) {
            throw new ParserConfigurationException("validation is not supported");
        }

        SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
        factory.setNamespaceAware(isNamespaceAware());
        for (Map.Entry<String, Boolean> feature : features.entrySet()) {
            factory.setFeature(feature.getKey(), feature.getValue());
        }
        return factory;
    }

    @Override
    public SAXParser newSAXParser()
        throws ParserConfigurationException, SAXException
    {
        return configured().newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value)
        throws ParserConfigurationException, SAXNotRecognizedException,
               SAXNotSupportedException
    {
        // Checked now, so an unknown feature is refused at once.
        SAXParserFactory.newDefaultInstance().setFeature(name, value);
        features.put(name, value);
    }

    @Override
    public boolean getFeature(String name)
        throws ParserConfigurationException, SAXNotRecognizedException,
               SAXNotSupportedException
    {
        Boolean value = features.get(name);
        return (value != null) ? value : SAXParserFactory.newDefaultInstance().getFeature(name);
    }
}
