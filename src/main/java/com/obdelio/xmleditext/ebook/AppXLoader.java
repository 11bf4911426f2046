/*
 * Parses an XML document into the editor's own XML model and converts it into a W3C DOM Document.
 * load parses the stream with LoadDocument, reports the collected errors and warnings to the
 * console, adds xml:base information, then hands the tree to toW3CDOMDocument, which creates the
 * DOM root and fills it through the recursive toW3CDOM. Each converted element with a known source
 * URL and line/column gets a NodeLocation stored as user data under NODE_LOCATION. When element
 * pointers are enabled, elementPointer reads the parent's NodeLocation, so a parent must be tagged
 * before its children are converted.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.domutil.ConsoleHelper;
import com.obdelio.domutil.DOMUtil;
import com.obdelio.domutil.Loader;
import com.obdelio.domutil.LoaderImpl;
import com.obdelio.domutil.NodeLocation;
import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.LoadErrorImpl;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.save.DocumentWriter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

final class AppXLoader implements Loader {
    public final ConsoleHelper console;
    private EntityResolver entityResolver;

    public AppXLoader(ConsoleHelper console) {
        this.console = console;
    }

    // ---

    public void setConsole(Console console) {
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

    // ---

    public Document load(InputStream in, URL systemId)
        throws IOException {
        in = new BufferedInputStream(in, 65535);

        // The system id, when known, gives the parser a base against which relative references in
        // the document are resolved.
        InputSource input = new InputSource(in);
        if (systemId != null) {
            input.setSystemId(systemId.toExternalForm());
        }

        ArrayList errors = new ArrayList();
        ArrayList warnings = new ArrayList();
        int optDocBits = 3;

        com.obdelio.xml.doc.Document xdoc;
        try {
            xdoc = LoadDocument.load(input, optDocBits, console, 
                                     errors, warnings);
        } catch (SAXParseException e) {
            // Parse failures surface as IOException with the cause kept: a SAXParseException is
            // formatted by DocumentLoader.format, and any other SAXException uses its reason text.
            throw new IOException(DocumentLoader.format(e), e);
        } catch (SAXException e) {
            throw new IOException(ThrowableUtil.reason(e), e);
        }

        // Non-fatal problems collected during parsing do not abort the load; they are reported
        // afterwards, all errors first and then all warnings.
        final Iterator i = errors.iterator();
        while (i.hasNext()) {
            LoadError error = (LoadError)i.next();
            console.error(LoadErrorImpl.format(error, false));
        }
        final Iterator w = warnings.iterator();
        while (w.hasNext()) {
            LoadError warning = (LoadError)w.next();
            console.warning(LoadErrorImpl.format(warning, true));
        }

        // ---

        DocumentWriter.addXMLBase(xdoc, true);

        // ---

        return toW3CDOMDocument(xdoc, LoaderImpl.isAddingElementPointer());
    }

    /**
     * A DocumentType is created only when the source had a document type declaration. The document
     * element is created with the root's namespace and qualified name, its content is filled by
     * toW3CDOM, and the document URI is set from the source URL when there is one.
     */
    private static final Document 
    toW3CDOMDocument(com.obdelio.xml.doc.Document xdoc, 
                     boolean addElementPointer) {
        DOMImplementation implementation = DOMUtil.getDOMImplementation();

        DocumentTypeDeclaration dtd = xdoc.getDocumentTypeDeclaration();
        Element rootElement = xdoc.getRootElement();

        DocumentType docType = null;
        if (dtd != null) {
            docType = implementation.
                createDocumentType(dtd.rootElementName,
                                   dtd.publicId, dtd.systemId);
        }
            
        Document doc = implementation.
                 createDocument(nsURI(rootElement), qName(rootElement), 
                                docType);

        // createDocument has already made the DOM root element, so the recursion starts by filling
        // that element rather than creating a new one.
        toW3CDOM(doc, rootElement, doc.getDocumentElement(), addElementPointer);

        // ---

        URL sourceURL = xdoc.getSourceURL();
        if (sourceURL != null) {
            doc.setDocumentURI(sourceURL.toExternalForm());
        }
            
        return doc;
    }

    /**
     * Copies one element's location, attributes and children into an already created DOM element,
     * recursing depth first into child elements. Any node type not handled by the switch (other
     * than comment, text, processing instruction and element) is silently skipped.
     */
    private static final void 
    toW3CDOM(Document doc, Element xelem, org.w3c.dom.Element elem,
             boolean addElementPointer) {
        URL sourceURL = xelem.getSourceURL();
        int[] lc = (int[]) xelem.getProperty(
            com.obdelio.xml.doc.Constants.LINE_COLUMN_PROPERTY);
        // Location data is attached only when both the source URL and the LINE_COLUMN_PROPERTY
        // pair exist; elements without them get no NODE_LOCATION, and their children then get no
        // element pointer.
        if (sourceURL != null && lc != null) {
            String elementPointer = null;
            // The pointer is computed before this element's own NodeLocation is stored, but after
            // the parent's was stored, because elementPointer reads the parent's entry.
            if (addElementPointer) {
                elementPointer = elementPointer(xelem, elem);
            }
            String sourceFile = sourceURL.toExternalForm();                                             elem.setUserData("NODE_LOCATION", 
                         new NodeLocation(sourceFile, lc[0], lc[1],
                                          elementPointer),
                         DOMUtil.COPY_USER_DATA);
        }            

        // ---

        Iterator i = xelem.getAttributes();
        while (i.hasNext()) {
            Attribute attribute = (Attribute) i.next();
            // Attributes go through the namespace-aware setter, so a prefixed name such as xml:id
            // keeps its namespace, while unprefixed attributes get a null namespace URI from
            // nsURI.
            elem.setAttributeNS(nsURI(attribute.name, xelem),
                                qName(attribute.name, xelem),
                                attribute.value);
        }

        Node node = xelem.getFirstChild();
        for (; node != null; node = node.getNextSibling()) {
            switch (node.getType()) {
                case COMMENT:
                    Comment xcomment = (Comment) node;
                    elem.appendChild(doc.createComment(xcomment.getText()));
                    break;

                case TEXT:
                    Text xtext = (Text) node;
                    elem.appendChild(doc.createTextNode(xtext.getText()));
                    break;

                case PROCESSING_INSTRUCTION:
                    ProcessingInstruction xpi = (ProcessingInstruction) node;
                    elem.appendChild(doc.
                                     createProcessingInstruction(xpi.getTarget(),
                                                                 xpi.getText()));
                    break;

                // The child is appended before recursing so that DOMUtil.getParentElement can find
                // this element when the child computes its own pointer.
                case ELEMENT:
                    Element xchild = (Element) node;
                    org.w3c.dom.Element child = doc.createElementNS(nsURI(xchild),
                                                                    qName(xchild));
                    elem.appendChild(child);
                    toW3CDOM(doc, xchild, child, addElementPointer);
                    break;
            }
        }
    }

    /**
     * Builds a child-sequence pointer such as /1/3/2: the root is /1, and every other element
     * appends its 1-based position among its parent's element children to the parent's pointer. It
     * returns null when the parent has no recorded pointer, so one missing location drops pointers
     * for that whole subtree.
     */
    private static String
    elementPointer(Element xelem, org.w3c.dom.Element elem) {
        Element xparent = xelem.getParentElement();
        if (xparent == null) {
            return "/1";
        }

        String parentEP = null;
        org.w3c.dom.Element parent = DOMUtil.getParentElement(elem);
        if (parent != null) {
            NodeLocation loc = (NodeLocation) 
                parent.getUserData("NODE_LOCATION");
            if (loc != null) {
                parentEP = loc.elementPointer;
            }
        }
        if (parentEP == null) {
            return null;
        }

        // Determine my index. Elements only, count starts from 1.

        int i = 1;
        // Example: with parent children text, a, comment, b, text, c, element c gets index 3,
        // because only elements a and b are counted before it.
        Node node = xparent.getFirstChild();
        for (; node != null; node = node.getNextSibling()) {
            if (node.getType() == Node.Type.ELEMENT) {
                if (node == xelem) {
                    break;
                }

                ++i;
            }
            // else: Text, Comment, etc.
        }

        // ---

        StringBuilder buf = new StringBuilder();

        buf.append(parentEP);
        buf.append('/');
        buf.append(Integer.toString(i));

        return buf.toString();
    }

    /**
     * The no-namespace marker maps to null, which is what the namespace-aware DOM create and set
     * methods expect for unqualified names.
     */
    private static final String nsURI(Element elem) {
        Namespace ns = elem.getNamespace();
        return (ns == Namespace.NONE) ? null : ns.uri;
    }

    private static final String qName(Element elem) {
        return elem.getName().format(false, elem);
    }

    private static final String nsURI(Name name, Element context) {
        Namespace ns = name.namespace;
        return (ns == Namespace.NONE) ? null : ns.uri;
    }

    private static final String qName(Name name, Element context) {
        return name.format(true, context);
    }
}
