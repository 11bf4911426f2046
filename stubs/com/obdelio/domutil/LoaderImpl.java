/*
 * A small replacement for the DITA converter's domutil API (LoaderImpl), written from this
 * project's callers, over the JDK's SAX parser and DOM.
 */
package com.obdelio.domutil;

import com.obdelio.util.Console;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads a document with the JDK's SAX parser and builds its DOM, attaching a NodeLocation to each
 * element. Warnings and recoverable errors go to the console.
 */
public class LoaderImpl implements Loader {
    private static volatile boolean addingElementPointer;

    /**
     * When set, the NodeLocation of each loaded element also carries its element pointer.
     */
    public static void setAddingElementPointer(boolean add) {
        addingElementPointer = add;
    }

    public static boolean isAddingElementPointer() {
        return addingElementPointer;
    }

    private ConsoleHelper console;
    private EntityResolver entityResolver;

    public LoaderImpl(ConsoleHelper console) {
        this.console = console;
    }

    public void setConsole(Console console) {
        this.console = (console instanceof ConsoleHelper)
            ? (ConsoleHelper) console : new ConsoleHelper(console);
    }

    public ConsoleHelper getConsole() {
        return console;
    }

    public void setEntityResolver(EntityResolver resolver) {
        entityResolver = resolver;
    }

    public EntityResolver getEntityResolver() {
        return entityResolver;
    }

    public Document load(InputStream in, URL systemId) throws IOException {
        InputSource input = new InputSource(in);
        if (systemId != null) {
            input.setSystemId(systemId.toExternalForm());
        }

        Document doc = DOMUtil.getDOMImplementation().createDocument(null, null, null);
        Builder builder = new Builder(doc, addingElementPointer);
        try {
            SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(builder);
            reader.setErrorHandler(builder);
            if (entityResolver != null) {
                reader.setEntityResolver(entityResolver);
            }
            reader.parse(input);
        } catch (SAXParseException e) {
            throw new IOException(format(e), e);
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException(e.getMessage(), e);
        }

        if (systemId != null) {
            doc.setDocumentURI(systemId.toExternalForm());
        }
        return doc;
    }

    private static String format(SAXParseException e) {
        return e.getSystemId() + ":" + e.getLineNumber() + ":" + e.getColumnNumber() + ": " +
            e.getMessage();
    }

    private final class Builder extends DefaultHandler {
        private final Document doc;
        private final boolean withPointers;
        private Node current;
        private Locator locator;
        // Number of child elements seen so far, one counter per open element.
        private final ArrayList<int[]> counts = new ArrayList<int[]>();

        Builder(Document doc, boolean withPointers) {
            this.doc = doc;
            this.withPointers = withPointers;
            this.current = doc;
            counts.add(new int[1]);
        }

        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }

        public void startElement(String uri, String localName, String qName,
                                 Attributes atts) {
            Element elem = doc.createElementNS((uri.length() == 0) ? null : uri, qName);
            for (int i = 0; i < atts.getLength(); ++i) {
                String attURI = atts.getURI(i);
                elem.setAttributeNS((attURI.length() == 0) ? null : attURI, atts.getQName(i),
                                    atts.getValue(i));
            }

            int index = ++counts.get(counts.size() - 1)[0];
            if (locator != null) {
                String pointer = null;
                if (withPointers) {
                    NodeLocation parentLoc = (current == doc) ? null
                        : (NodeLocation) current.getUserData("NODE_LOCATION");
                    if (current == doc) {
                        pointer = "/1";
                    } else if (parentLoc != null && parentLoc.elementPointer != null) {
                        pointer = parentLoc.elementPointer + "/" + index;
                    }
                }
                elem.setUserData("NODE_LOCATION",
                                 new NodeLocation(locator.getSystemId(),
                                                  locator.getLineNumber(),
                                                  locator.getColumnNumber(), pointer),
                                 DOMUtil.COPY_USER_DATA);
            }

            current.appendChild(elem);
            current = elem;
            counts.add(new int[1]);
        }

        public void endElement(String uri, String localName, String qName) {
            current = current.getParentNode();
            counts.remove(counts.size() - 1);
        }

        public void characters(char[] ch, int start, int length) {
            if (current != doc) {
                current.appendChild(doc.createTextNode(new String(ch, start, length)));
            }
        }

        public void ignorableWhitespace(char[] ch, int start, int length) {
            characters(ch, start, length);
        }

        public void processingInstruction(String target, String data) {
            current.appendChild(doc.createProcessingInstruction(target, data));
        }

        public void warning(SAXParseException e) {
            if (console != null) {
                console.warning(format(e));
            }
        }

        public void error(SAXParseException e) {
            if (console != null) {
                console.error(format(e));
            }
        }

        public void fatalError(SAXParseException e) throws SAXException {
            throw e;
        }
    }
}
