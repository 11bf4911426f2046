/*
 * A small replacement for the XP parser's API (com.jclark.xml), written from this project's
 * callers, over the JDK's SAX parser.
 */
package com.jclark.xml.parse;

import com.jclark.xml.parse.io.Application;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.Attributes2;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Runs the JDK's SAX parser (without namespace processing, like XP) over a document and hands
 * the application XP's events: the DTD is built from the DeclHandler and DTDHandler callbacks,
 * entity references come from the LexicalHandler, external entities are opened through the
 * entity manager, and a fatal error becomes a {@link NotWellFormedException}.
 */
public final class SAXEventBridge
{
    private SAXEventBridge()
    {
    }

    public static void parse(OpenEntity entity, Application application,
                             EntityManager entityManager)
        throws IOException
    {
        Handler handler = new Handler(application, entityManager);
        XMLReader reader;

        try {
            // The JDK's own parser: the javax.xml.parsers.SAXParserFactory system property may
            // name this package's SAXParserFactoryImpl.
            SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
            factory.setNamespaceAware(false);
            factory.setValidating(false);
            reader = factory.newSAXParser().getXMLReader();
            // Entity, notation and DOCTYPE system identifiers are kept as written.
            reader.setFeature("http://xml.org/sax/features/resolve-dtd-uris", false);
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
            reader.setProperty("http://xml.org/sax/properties/declaration-handler", handler);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("cannot create the SAX parser: " + e.getMessage(), e);
        }

        reader.setContentHandler(handler);
        reader.setDTDHandler(handler);
        reader.setEntityResolver(handler);
        reader.setErrorHandler(handler);

        try {
            reader.parse(handler.startDocument(entity));
        } catch (SAXParseException e) {
            throw handler.notWellFormed(e);
        } catch (SAXException e) {
            throw unwrap(e);
        } finally {
            entity.getInputStream().close();
        }
    }

    private static IOException unwrap(SAXException e)
    {
        Exception cause = e;

        while (cause instanceof SAXException) {
            if (cause instanceof ApplicationIOException) {
                return ((ApplicationIOException) cause).ioException;
            }

            Exception inner = ((SAXException) cause).getException();
            if (inner == null) {
                break;
            }
            cause = inner;
        }

        if (cause instanceof IOException) {
            return (IOException) cause;
        }
        return new IOException(e.getMessage(), e);
    }

    /**
     * Carries an IOException of the application or the entity manager through the SAX parser.
     */
    private static final class ApplicationIOException
        extends SAXException
    {
        private static final long serialVersionUID = 1L;

        final IOException ioException;

        ApplicationIOException(IOException ioException)
        {
            super(ioException.getMessage());
            this.ioException = ioException;
        }
    }

    /**
     * An entity being parsed: location and base are those of the OpenEntity, both null inside an
     * internal entity.
     */
    private static final class Frame
    {
        final String location;
        final URL base;

        Frame(String location, URL base)
        {
            this.location = location;
            this.base = base;
        }
    }

    private static final Frame INTERNAL = new Frame(null, null);

    // A reference to a predefined entity (amp, lt, ...), which XP does not report.
    private static final Frame PREDEFINED = new Frame(null, null);

    private static final Set<String> PREDEFINED_NAMES =
        Set.of("amp", "lt", "gt", "apos", "quot");

    private static final class Handler
        extends DefaultHandler2
    {
        private final Application app;
        private final EntityManager entityManager;
        private final DTD dtd = new DTD();
        private final Deque<Frame> frames = new ArrayDeque<Frame>();
        // The external entity just opened by resolveEntity; the next startEntity is its start.
        private Frame pending;
        // System identifier given to the SAX parser -> base URL of the OpenEntity.
        private final Map<String, URL> bases = new HashMap<String, URL>();
        private Locator locator;
        private boolean prologEnded;

        Handler(Application app, EntityManager entityManager)
        {
            this.app = app;
            this.entityManager = entityManager;
        }

        InputSource startDocument(OpenEntity entity)
            throws IOException
        {
            frames.push(new Frame(entity.getLocation(), entity.getBase()));
            return toInputSource(entity);
        }

        private InputSource toInputSource(OpenEntity entity)
            throws IOException
        {
            InputSource source = new InputSource();
            InputStream in = entity.getInputStream();

            if (entity.getEncoding() != null) {
                source.setCharacterStream(new InputStreamReader(in, entity.getEncoding()));
            } else {
                source.setByteStream(in);
            }

            String systemId = (entity.getBase() != null) ?
                entity.getBase().toExternalForm() : entity.getLocation();
            source.setSystemId(systemId);
            bases.put(systemId, entity.getBase());
            return source;
        }

        NotWellFormedException notWellFormed(SAXParseException e)
        {
            // The innermost external entity.
            String location = null;
            for (Frame frame : frames) {
                if (frame.location != null) {
                    location = frame.location;
                    break;
                }
            }
            if (location == null) {
                location = e.getSystemId();
            }
            return new NotWellFormedException(e.getMessage(), location, e.getLineNumber(),
                                              Math.max(0, e.getColumnNumber() - 1));
        }

        private ParseLocation location()
        {
            Frame frame = frames.peek();
            int line = (locator == null) ? -1 : locator.getLineNumber();
            // An unknown SAX column (-1) comes out as 0 rather than as unknown. With no locator,
            // line and column are both -1.
            int column = (locator == null) ? -1 : Math.max(0, locator.getColumnNumber() - 1);
            return new ParseLocation(frame.location, frame.base, line, column);
        }

        // Base URL of the declarations being read: that of the innermost external entity.
        private URL declarationBase()
        {
            for (Frame frame : frames) {
                if (frame != INTERNAL && frame != PREDEFINED) {
                    return frame.base;
                }
            }
            return null;
        }

        private static SAXException wrap(IOException e)
        {
            return new ApplicationIOException(e);
        }

        // ---- EntityResolver2 ----

        @Override
        public InputSource getExternalSubset(String name, String baseURI)
        {
            return null;
        }

        @Override
        public InputSource resolveEntity(String name, String publicId,
                                         String baseURI, String systemId)
            throws SAXException, IOException
        {
            URL base = bases.get(baseURI);
            if (base == null && baseURI != null) {
                try {
                    base = new URL(baseURI);
                } catch (MalformedURLException e) {
                    base = null;
                }
            }

            OpenEntity entity;
            try {
                entity = entityManager.open(systemId, base, publicId);
            } catch (IOException e) {
                throw wrap(e);
            }

            if (entity == null) {
                // The SAX parser opens the system identifier itself.
                URL url;
                try {
                    url = new URL(base, systemId);
                } catch (MalformedURLException e) {
                    url = null;
                }
                pending = new Frame(systemId, url);
                return null;
            }

            pending = new Frame(entity.getLocation(), entity.getBase());
            return toInputSource(entity);
        }

        // ---- LexicalHandler ----

        @Override
        public void startDTD(String name, String publicId, String systemId)
            throws SAXException
        {
            dtd.setDocumentTypeName(name);
            if (systemId != null) {
                dtd.setExternalSubset(new Entity(null, systemId, publicId, declarationBase(),
                                                 null));
            }

            try {
                app.startDocumentTypeDeclaration(new StartDocumentTypeDeclarationEvent());
            } catch (IOException e) {
                throw wrap(e);
            }
        }

        @Override
        public void endDTD()
            throws SAXException
        {
            try {
                app.endDocumentTypeDeclaration(new EndDocumentTypeDeclarationEvent(dtd));
            } catch (IOException e) {
                throw wrap(e);
            }
        }

        @Override
        public void startEntity(String name)
            throws SAXException
        {
            String xpName;
            if (name.equals("[dtd]")) {
                xpName = "#DOCTYPE";
            } else if (name.startsWith("%")) {
                xpName = name.substring(1);
            } else {
                xpName = name;
            }

            if (pending != null) {
                frames.push(pending);
                pending = null;
            } else if (PREDEFINED_NAMES.contains(name)) {
                // Met in the replacement text of another entity.
                frames.push(PREDEFINED);
                return;
            } else {
                frames.push(INTERNAL);
            }

            try {
                app.startEntityReference(new StartEntityReferenceEvent(xpName));
            } catch (IOException e) {
                throw wrap(e);
            }
        }

        @Override
        public void endEntity(String name)
            throws SAXException
        {
            if (frames.pop() == PREDEFINED) {
                return;
            }

            try {
                app.endEntityReference(new EndEntityReferenceEvent());
            } catch (IOException e) {
                throw wrap(e);
            }
        }

        @Override
        public void comment(char[] ch, int start, int length)
            throws SAXException
        {
            try {
                app.comment(new CommentEvent(new String(ch, start, length)));
            } catch (IOException e) {
                throw wrap(e);
            }
        }

        // ---- DeclHandler and DTDHandler ----

        private void declared(int type, String name, String attributeName)
            throws SAXException
        {
            try {
                app.markupDeclaration(new MarkupDeclarationEvent(type, name, attributeName,
                                                                 dtd));
            } catch (IOException e) {
                throw wrap(e);
            }
        }

        @Override
        public void elementDecl(String name, String model)
            throws SAXException
        {
            if (dtd.elementType(name).declare(model)) {
                declared(MarkupDeclarationEvent.ELEMENT, name, null);
            }
        }

        @Override
        public void attributeDecl(String eName, String aName, String type, String mode,
                                  String value)
            throws SAXException
        {
            AttributeDefinition def = new AttributeDefinition(type, mode, value);
            if (dtd.elementType(eName).addAttributeDefinition(aName, def)) {
                declared(MarkupDeclarationEvent.ATTRIBUTE, eName, aName);
            }
        }

        private void entityDecl(String name, Entity entity)
            throws SAXException
        {
            if (name.startsWith("%")) {
                name = name.substring(1);
                if (dtd.addEntity(DTD.PARAMETER_ENTITY, name, entity)) {
                    declared(MarkupDeclarationEvent.PARAMETER_ENTITY, name, null);
                }
            } else if (dtd.addEntity(DTD.GENERAL_ENTITY, name, entity)) {
                declared(MarkupDeclarationEvent.GENERAL_ENTITY, name, null);
            }
        }

        @Override
        public void internalEntityDecl(String name, String value)
            throws SAXException
        {
            entityDecl(name, new Entity(value, null, null, declarationBase(), null));
        }

        @Override
        public void externalEntityDecl(String name, String publicId, String systemId)
            throws SAXException
        {
            entityDecl(name, new Entity(null, systemId, publicId, declarationBase(), null));
        }

        @Override
        public void unparsedEntityDecl(String name, String publicId, String systemId,
                                       String notationName)
            throws SAXException
        {
            entityDecl(name, new Entity(null, systemId, publicId, declarationBase(),
                                        notationName));
        }

        @Override
        public void notationDecl(String name, String publicId, String systemId)
            throws SAXException
        {
            // Notations are the entity name space 2.
            if (dtd.addEntity((byte) 2, name,
                              new Entity(null, systemId, publicId, declarationBase(), null))) {
                declared(MarkupDeclarationEvent.NOTATION, name, null);
            }
        }

        // ---- ContentHandler ----

        @Override
        public void setDocumentLocator(Locator locator)
        {
            this.locator = locator;
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes atts)
            throws SAXException
        {
            try {
                if (!prologEnded) {
                    prologEnded = true;
                    app.endProlog(new EndPrologEvent(dtd));
                }

                // Specified attributes first, then those defaulted from the DTD.
                int count = atts.getLength();
                List<Integer> order = new ArrayList<Integer>(count);
                List<Integer> defaulted = new ArrayList<Integer>();
                for (int i = 0; i < count; ++i) {
                    if (atts instanceof Attributes2 && !((Attributes2) atts).isSpecified(i)) {
                        defaulted.add(i);
                    } else {
                        order.add(i);
                    }
                }
                int specified = order.size();
                order.addAll(defaulted);

                String[] names = new String[count];
                String[] values = new String[count];
                for (int i = 0; i < count; ++i) {
                    names[i] = atts.getQName(order.get(i));
                    values[i] = atts.getValue(order.get(i));
                }

                app.startElement(new StartElementEvent(qName, names, values, specified,
                                                       location()));
            } catch (IOException e) {
                throw wrap(e);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName)
            throws SAXException
        {
            try {
                app.endElement(new EndElementEvent());
            } catch (IOException e) {
                throw wrap(e);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length)
            throws SAXException
        {
            try {
                // CDATA sections reach the application only as character data, because startCDATA
                // and endCDATA keep DefaultHandler2's empty bodies.
                app.characterData(new CharacterDataEvent(ch, start, length));
            } catch (IOException e) {
                throw wrap(e);
            }
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException
        {
            // Whitespace in element content is character data, as in XP.
            characters(ch, start, length);
        }

        @Override
        public void processingInstruction(String target, String data)
            throws SAXException
        {
            try {
                app.processingInstruction(new ProcessingInstructionEvent(target, data));
            } catch (IOException e) {
                throw wrap(e);
            }
        }

        // ---- ErrorHandler ----

        @Override
        public void warning(SAXParseException e)
        {
            // A non-validating parser: nothing to report.
        }

        @Override
        public void error(SAXParseException e)
        {
            // Validity errors: nothing to report for a non-validating parser.
        }

        @Override
        public void fatalError(SAXParseException e)
            throws SAXException
        {
            throw e;
        }
    }
}
