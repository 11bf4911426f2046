/*
 * A small replacement for the DITA converter's util API (LoadDocument), written from this
 * project's callers, over the JDK's SAX parser and DOM.
 */
package com.obdelio.ditac.util;

import com.obdelio.domutil.DOMUtil;

import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Loads the documents of the DITA converter: parses with the JDK's SAX parser (DTDs resolved
 * through Resolve) and builds the DOM with the current SAXToDOMFactory.
 */
public final class LoadDocument {
    private LoadDocument() {}

    private static volatile boolean addingElementPointer;
    private static volatile SAXToDOMFactory saxToDOMFactory = SAXToDOMFactory.INSTANCE;

    /**
     * When set, the NodeLocation of each loaded element also carries its element pointer.
     */
    public static void setAddingElementPointer(boolean add) {
        addingElementPointer = add;
    }

    public static boolean isAddingElementPointer() {
        return addingElementPointer;
    }

    /**
     * Sets the factory of the DOM builders used by the next loads; null restores the standard
     * one.
     */
    public static void setSAXToDOMFactory(SAXToDOMFactory factory) {
        saxToDOMFactory = (factory == null) ? SAXToDOMFactory.INSTANCE : factory;
    }

    /**
     * Returns a new empty document.
     */
    public static Document createDocument() {
        return DOMUtil.getDOMImplementation().createDocument(null, null, null);
    }

    /**
     * Loads the document found at <code>url</code>; its document URI is set to the URL. Any
     * parse error is reported as an IOException.
     */
    public static Document load(URL url) throws IOException {
        Document doc = createDocument();
        SAXToDOM handler = saxToDOMFactory.createSAXToDOM(doc, true);
        try {
            SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            reader.setErrorHandler(handler);
            EntityResolver resolver = Resolve.createEntityResolver();
            if (resolver != null) {
                reader.setEntityResolver(resolver);
            }
            reader.parse(url.toExternalForm());
        } catch (SAXParseException e) {
            throw new IOException(e.getSystemId() + ":" + e.getLineNumber() + ":" +
                                  e.getColumnNumber() + ": " + e.getMessage(), e);
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException(e.getMessage(), e);
        }
        doc.setDocumentURI(url.toExternalForm());
        return doc;
    }
}
