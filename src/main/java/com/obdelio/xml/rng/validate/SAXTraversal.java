/*
 * Replays an in-memory element tree as a stream of SAX events, and serves both as the XMLReader
 * that emits them and as the Locator given to the content handler. Each visited element is
 * appended to a list, and its 1-based position in that list is reported as the line number while
 * its events are emitted, so getElementAt can turn a locator line back into an element. parse
 * replays the document bound at construction through traverse, which callers may also use
 * directly. Prefix mappings in scope at the root are started before it and ended after it, and
 * each element's own declarations bracket its start and end events.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.name.PrefixEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

final class SAXTraversal implements XMLReader, Locator
{
    /**
     * Standard SAX feature and property URIs; getFeature and setFeature accept only these, with
     * namespaces fixed on and every other feature fixed off.
     */
    public static final String NAMESPACES_FEATURE =
        "http://xml.org/sax/features/namespaces";

    public static final String NAMESPACE_PREFIX_FEATURE =
        "http://xml.org/sax/features/namespace-prefixes";

    public static final String VALIDATION_FEATURE =
        "http://xml.org/sax/features/validation";

    public static final String EXTERNAL_GENERAL_ENTITIES_FEATURE =
        "http://xml.org/sax/features/external-general-entities";

    public static final String EXTERNAL_PARAMETER_ENTITIES_FEATURE =
        "http://xml.org/sax/features/external-parameter-entities";

    public static final String PARAMETER_ENTITIES_FEATURE =
        "http://xml.org/sax/features/lexical-handler/parameter-entities";

    public static final String LEXICAL_HANDLER_PROPERTY =
        "http://xml.org/sax/properties/lexical-handler";

    public static final String DECLARATION_HANDLER_PROPERTY =
        "http://xml.org/sax/properties/declaration-handler";

    /**
     * Returned by getSystemId, because the events come from an in-memory tree rather than a
     * resource.
     */
    public static final String PSEUDO_SYSTEM_ID = "(SAX traversal)";

    /**
     * Used only by parse; the element list may be null, in which case traverse fills a private
     * list that is discarded afterwards.
     */
    private Document boundDocument;
    private ArrayList traversedElements;
    /**
     * The entity resolver and DTD handler are only stored and returned by their getters; the
     * traversal never calls them.
     */
    private EntityResolver entityResolver;
    private DTDHandler dtdHandler;
    /**
     * contentHandler and errorHandler hold exactly what the caller set, possibly null, while
     * handleContent and handleError are never null because they fall back to the shared
     * DefaultHandler.
     */
    private ContentHandler contentHandler;
    private ErrorHandler errorHandler;
    private DefaultHandler defaultHandler = new DefaultHandler();
    private ContentHandler handleContent = defaultHandler;
    private ErrorHandler handleError = defaultHandler;

    /**
     * Document of the root of the current or most recent traversal; elements is non-null only
     * while a traversal runs.
     */
    private Document doc;
    private ArrayList elements = null;
    private AttributesImpl attributes = new AttributesImpl();
    /**
     * Stack of line numbers of the open elements, with the innermost on top; it starts at capacity
     * 10 and grows by doubling.
     */
    private int lineNumbers[] = new int[10];
    private int lineNumberCount = 0;

    public SAXTraversal()
    {
        // Without a bound document parse throws, and only the traverse methods can be used.
        this(null, null);
    }

    public SAXTraversal(Document boundDocument)
    {
        this(boundDocument, null);
    }

    public SAXTraversal(Document boundDocument, ArrayList traversedElements)
    {
        this.boundDocument = boundDocument;
        this.traversedElements = traversedElements;
    }

    public Document getBoundDocument()
    {
        return boundDocument;
    }

    public ArrayList getTraversedElements()
    {
        return traversedElements;
    }

    public void traverse(Document doc) throws SAXException
    {
        // Passes no list, so the visited elements are not kept after the call.
        traverse(doc.getRootElement(), null);
    }

    /**
     * Replays the subtree rooted at specified element as a whole document.
     */
    public void traverse(Element root) throws SAXException
    {
        traverse(root, null);
    }

    /**
     * A supplied list is cleared and filled in document order, and it stays usable with the static
     * getElementAt after this returns.
     */
    public void traverse(Element root, ArrayList elements) throws SAXException
    {
        // The document may be null, and doTraverse then skips the document's prefix preferences.
        this.doc = root.getDocument();

        if (elements != null) {
            elements.clear();
            this.elements = elements;
        } else {
            this.elements = new ArrayList();
        }

        // The per-traversal state is reset even when a handler throws, so the next traversal
        // starts with an empty line-number stack.
        try {
            doTraverse(root);
        } finally {
            this.elements = null;
            attributes.clear();
            popAllLineNumbers();

            // The handlers in use are rebuilt from those set by the caller, with the same
            // DefaultHandler fallback as the setters.
            handleContent = contentHandler;
            if (handleContent == null) {
                handleContent = defaultHandler;
            }

            handleError = errorHandler;
            if (handleError == null) {
                handleError = defaultHandler;
            }
        }
    }

    private void doTraverse(Element root) throws SAXException
    {
        // The locator is set before startDocument so that the handler can keep it; getLineNumber
        // gives -1 until the root is pushed.
        handleContent.setDocumentLocator(this);
        handleContent.startDocument();

        // The prefixes in scope at the root: those of the PrefixPreferences of the document, if
        // any, then those declared by the ancestors of the root (nearest first). They are
        // declared once, before the root element, and ended in reverse order after it.
        ArrayList<PrefixEntry> inScope = new ArrayList<PrefixEntry>();
        Object map = (doc == null)? null :
            doc.getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY);
        // The property may be absent or of another type, and only a PrefixPreferences value
        // contributes mappings.
        if (map instanceof PrefixPreferences) {
            PrefixPreferences preferences = (PrefixPreferences) map;
            inScope.addAll(Arrays.asList(preferences.getAll()));
            if (preferences.getDefaultNamespace() != null) {
                // The default namespace is announced under the empty prefix.
                inScope.add(new PrefixEntry("",
                                            preferences.getDefaultNamespace()));
            }
        }

        // Walking outward from the parent, the nearest declaration of a prefix wins: if the parent
        // maps "a" to X and the grandparent maps "a" to Y and "b" to Z, the mappings a to X and b
        // to Z are added.
        HashSet<String> declared = new HashSet<String>();
        for (Element e = root.getParentElement(); e != null; 
             e = e.getParentElement()) {
            PrefixEntry[] entries = (PrefixEntry[]) 
                e.getProperty(Constants.DECLARED_PREFIXES_PROPERTY);
            if (entries != null) {
                for (PrefixEntry entry : entries) {
                    if (declared.add(entry.prefix)) {
                        inScope.add(entry);
                    }
                }
            }
        }

        for (PrefixEntry e : inScope) {
            handleContent.startPrefixMapping(e.prefix, e.namespace.uri);
        }

        traverseElement(root);

        // Mappings end in the reverse of the order in which they started, matching the nesting SAX
        // expects.
        for (int i = inScope.size()-1; i >= 0; --i) {
            handleContent.endPrefixMapping(inScope.get(i).prefix);
        }

        handleContent.endDocument();
    }

    private void traverseElement(Element e) throws SAXException
    {
        // Register the element first: its 1-based index is the line number.
        elements.add(e);
        // While this element's events are emitted, getLineNumber returns its position in elements,
        // so getElementAt finds it again; with a root, its first child, that child's child and a
        // second root child, the numbers are 1, 2, 3 and 4, and the root's endElement reports 1
        // again.
        pushLineNumber(elements.size());

        // This element's own declarations start before startElement and end after endElement, in
        // reverse order.
        PrefixEntry[] declarations = (PrefixEntry[])
            e.getProperty(Constants.DECLARED_PREFIXES_PROPERTY);
        if (declarations != null) {
            for (PrefixEntry entry : declarations) {
                handleContent.startPrefixMapping(entry.prefix, entry.namespace.uri);
            }
        }

        Name name = e.getName();
        Namespace namespace = name.namespace;
        String namespaceURI = namespace.uri;
        String localName = name.localPart;
        // The element itself is the context for prefix lookup, for its own name and for its
        // attributes.
        String qName = makeQName(e, namespace, localName);

        // One AttributesImpl is reused for every element, so a handler that keeps attributes after
        // startElement returns must copy them, as the SAX contract requires.
        attributes.clear();
        for (Iterator<Attribute> attrs = e.getAttributes(); attrs.hasNext(); ) {
            Attribute a = attrs.next();

            Namespace attributeNamespace = a.name.namespace;
            String attributeLocalName = a.name.localPart;
            String attributeQName =
                makeQName(e, attributeNamespace, attributeLocalName);

            attributes.addAttribute(attributeNamespace.uri,
                                    attributeLocalName,
                                    attributeQName,
                                    "CDATA",
                                    a.value);
        }

        handleContent.startElement(namespaceURI, localName, qName, attributes);

        for (Node child = e.getFirstChild(); 
             child != null; 
             child = child.getNextSibling()) {
            switch (child.getType()) {
            case ELEMENT:
                traverseElement((Element) child);
                break;

            case TEXT: {
                Text t = (Text) child;
                // Each text node gives one characters call spanning its whole buffer from offset
                // 0.
                handleContent.characters(t.getTextChars(), 0, t.getTextLength());
                break;
            }

            case PROCESSING_INSTRUCTION: {
                ProcessingInstruction pi = (ProcessingInstruction) child;
                handleContent.processingInstruction(pi.getTarget(), pi.getText());
                break;
            }

            // Other node types produce no event.
            default:
            }
        }

        handleContent.endElement(namespaceURI, localName, qName);

        if (declarations != null) {
            for (int i = declarations.length-1; i >= 0; --i) {
                handleContent.endPrefixMapping(declarations[i].prefix);
            }
        }

        // The pop comes after endElement and the endPrefixMapping calls, so those events still
        // report this element's line.
        popLineNumber();
    }

    /**
     * No namespace gives the bare local name, and the XML namespace always uses "xml". Any other
     * namespace takes the first prefix mapped to it in the context of the element, for example
     * prefix "h" and "p" give "h:p"; the bare local name if no prefix is found (the namespaced
     * name is given anyway by the namespace URI and the local name).
     */
    private static String makeQName(Element context, Namespace namespace, String localName)
    {
        if (namespace == Namespace.NONE) {
            return localName;
        } else if (namespace == Namespace.XML) {
            return "xml:" + localName;
        } else {
            String[] prefixes = context.namespaceToPrefixes(namespace);
            // Only the first prefix is consulted, and an empty one, meaning the default namespace,
            // also yields the bare local name.
            if (prefixes == null || prefixes.length == 0 ||
                prefixes[0].length() == 0) {
                return localName;
            }
            return prefixes[0] + ":" + localName;
        }
    }

    private void pushLineNumber(int elementNumber)
    {
        // When the stack is full its capacity doubles, 10 to 20 to 40; the count is never zero
        // here because the length starts at 10.
        if (lineNumberCount == lineNumbers.length) {
            int[] array = new int[2 * lineNumberCount];
            System.arraycopy(lineNumbers, 0, array, 0, lineNumberCount);
            lineNumbers = array;
        }

        lineNumbers[lineNumberCount++] = elementNumber;
    }

    private void popLineNumber()
    {
        // Each call must follow a matching pushLineNumber; traverseElement keeps them paired, and
        // popAllLineNumbers resets the stack when an exception skips the pops.
        --lineNumberCount;
    }

    private void popAllLineNumbers()
    {
        lineNumberCount = 0;
    }

    /**
     * Stays set after a traversal ends, unlike the element list.
     */
    public Document getDocument()
    {
        return doc;
    }

    /**
     * Returns non-null only during a traversal, since elements is reset to null once it ends.
     */
    public Element getElementAt(int lineNumber)
    {
        if (elements == null) {
            return null;
        } else {
            return getElementAt(elements, lineNumber);
        }
    }

    public static Element getElementAt(ArrayList elements, int lineNumber)
    {
        if (lineNumber > 0 && lineNumber <= elements.size()) {
            return (Element) elements.get(lineNumber-1);
        } else {
            return null;
        }
    }

    // ---------------------------------------------------------------
    // XMLReader methods
    // ---------------------------------------------------------------

    public boolean getFeature(String name)
        throws SAXNotRecognizedException, SAXNotSupportedException
    {
        // Namespace processing is always on and every other feature is off, matching what
        // setFeature accepts.
        if (NAMESPACES_FEATURE.equals(name)) {
            return true;
        } else if (NAMESPACE_PREFIX_FEATURE.equals(name)) {
            return false;
        } else if (VALIDATION_FEATURE.equals(name)) {
            return false;
        } else if (EXTERNAL_GENERAL_ENTITIES_FEATURE.equals(name)) {
            return false;
        } else if (EXTERNAL_PARAMETER_ENTITIES_FEATURE.equals(name)) {
            return false;
        } else if (PARAMETER_ENTITIES_FEATURE.equals(name)) {
            return false;
        }

        // else
        throw new SAXNotRecognizedException("unknown feature " + name);
    }

    public void setFeature(String name, boolean value)
        throws SAXNotRecognizedException, SAXNotSupportedException
    {
        // Only the value that getFeature reports is accepted; nothing is stored, so an accepted
        // call has no effect.
        if (NAMESPACES_FEATURE.equals(name)) {
            if (! value) {
                throw new SAXNotSupportedException("unsupported value" +
                                                   " for feature " + name);
            }
        } else if (NAMESPACE_PREFIX_FEATURE.equals(name)) {
            if (value) {
                throw new SAXNotSupportedException("unsupported value" +
                                                   " for feature " + name);
            }
        } else if (VALIDATION_FEATURE.equals(name)) {
            if (value) {
                throw new SAXNotSupportedException("unsupported value" +
                                                   " for feature " + name);
            }
        } else if (EXTERNAL_GENERAL_ENTITIES_FEATURE.equals(name)) {
            if (value) {
                throw new SAXNotSupportedException("unsupported value" +
                                                   " for feature " + name);
            }
        } else if (EXTERNAL_PARAMETER_ENTITIES_FEATURE.equals(name)) {
            if (value) {
                throw new SAXNotSupportedException(name);
            }
        } else if (PARAMETER_ENTITIES_FEATURE.equals(name)) {
            if (value) {
                throw new SAXNotSupportedException("unsupported value" +
                                                   " for feature " + name);
            }
        } else {
            throw new SAXNotRecognizedException("unknown feature " + name);
        }
    }

    public Object getProperty(String name)
        throws SAXNotRecognizedException, SAXNotSupportedException
    {
        // Both handler properties are recognized but always report null, since no lexical or
        // declaration handler is supported.
        if (LEXICAL_HANDLER_PROPERTY.equals(name) ||
            DECLARATION_HANDLER_PROPERTY.equals(name)) {
            // OK
            return null;
        } else {
            throw new SAXNotRecognizedException("unknown property " + name);
        }
    }

    public void setProperty(String name, Object value)
        throws SAXNotRecognizedException, SAXNotSupportedException
    {
        if (LEXICAL_HANDLER_PROPERTY.equals(name) ||
            DECLARATION_HANDLER_PROPERTY.equals(name)) {
            // Only null is accepted, which keeps the reported value null.
            if (value != null) {
                throw new SAXNotSupportedException("unsupported value" +
                                                   " for property " + name);
            }
        } else {
            throw new SAXNotRecognizedException("unknown property " + name);
        }
    }

    public void setEntityResolver(EntityResolver resolver)
    {
        this.entityResolver = resolver;
    }

    public EntityResolver getEntityResolver()
    {
        return entityResolver;
    }

    public void setDTDHandler(DTDHandler handler)
    {
        this.dtdHandler = handler;
    }

    public DTDHandler getDTDHandler()
    {
        return dtdHandler;
    }

    public void setContentHandler(ContentHandler handler)
    {
        // The raw value is kept for getContentHandler, which returns null if null was set, while
        // events go to the DefaultHandler fallback.
        handleContent = handler;
        this.contentHandler = handleContent;
        if (handleContent == null) {
            handleContent = defaultHandler;
        }
    }

    public ContentHandler getContentHandler()
    {
        return contentHandler;
    }

    public void setErrorHandler(ErrorHandler handler)
    {
        // Same split as setContentHandler: the getter returns the raw value, and handleError never
        // becomes null.
        handleError = handler;
        this.errorHandler = handleError;
        if (handleError == null) {
            handleError = defaultHandler;
        }
    }

    public ErrorHandler getErrorHandler()
    {
        return errorHandler;
    }

    /**
     * The system id is ignored; both parse forms replay the bound document.
     */
    public void parse(String systemId) throws IOException, SAXException
    {
        parse((InputSource) null);
    }

    public void parse(InputSource input) throws IOException, SAXException
    {
        if (boundDocument == null) {
            // This is an unchecked exception rather than a SAXException.
            throw new UnsupportedOperationException(
                "no bound document, please directly use traverse(Document)");
        }

        // The bound list, if any, receives the visited elements and can be queried with the static
        // getElementAt after parsing.
        traverse(boundDocument.getRootElement(), traversedElements);
    }

    // ---------------------------------------------------------------
    // Locator methods
    // ---------------------------------------------------------------

    public String getPublicId()
    {
        return null;
    }

    public String getSystemId()
    {
        // Constant for every event, since there is no real source document.
        return PSEUDO_SYSTEM_ID;
    }

    public int getLineNumber()
    {
        // !! A 1-based index !!
        return (lineNumberCount > 0 ? lineNumbers[lineNumberCount-1] : -1);
    }

    public int getColumnNumber()
    {
        // Columns are not tracked.
        return -1;
    }
}
