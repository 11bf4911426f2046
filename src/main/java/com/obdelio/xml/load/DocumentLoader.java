package com.obdelio.xml.load;

import com.jclark.xml.sax.SAX2Driver;
import com.obdelio.util.FileUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.Attributes2;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.ext.Locator2;

/**
 * Parses an XML document (SAX2, through the XP driver) and builds the
 * corresponding {@link Document}.
 * <p>
 * The Document has the following properties: its source URL, its namespace
 * prefix map (a {@link PrefixPreferences} containing all the prefixes
 * declared in the document), its XML declaration (<tt>String[]{version,
 * encoding, standalone}</tt>) and, if its DTD declares general entities, its
 * {@link Entities}. A DOCTYPE becomes a {@link DocumentTypeDeclaration} node.
 * The nodes which are the replacement of a reference to a parsed entity
 * (external, or internal and longer than a single character) have an
 * {@link EntityRef} inclusion.
 * <p>
 * Subclasses may observe the root element as soon as it is parsed
 * ({@link #rootElement}), the DTD declared by the document
 * ({@link #getDTDSpec}) and change the resolution of entities
 * ({@link #resolveEntity}, {@link #getExternalSubset}).
 */
public class DocumentLoader extends DefaultHandler2
{
    /**
     * Bitwise-OR of:
     * <dl>
     * <dt>1<dd>add the source URL property to the elements coming from an
     * external entity other than the one of their parent;
     * <dt>2<dd>add the line/column property (<tt>int[]{line, column}</tt>)
     * to elements;
     * <dt>4<dd>add the declared-prefixes property (<tt>PrefixEntry[]</tt>)
     * to the elements declaring namespace prefixes.
     * </dl>
     */
    protected int options;

    /**
     * The DTD declared by the document being loaded; null if the
     * document has no DOCTYPE.
     */
    protected DTDSpec dtdSpec;

    /**
     * The locator of the parser, while a document is being parsed.
     */
    protected Locator locator;

    /**
     * True while the DOCTYPE (internal subset and external subset) is being
     * parsed.
     */
    protected boolean insideDTD;

    // State of a load ---------------------------------------------------

    private URL documentURL;
    private Document document;
    private Tree current;
    private boolean isRootElement;
    private final StringBuilder chars = new StringBuilder();
    private ArrayList<PrefixEntry> allPrefixes;
    /**
     * Non-null only with option 4, and only until the next start tag.
     */
    private ArrayList<PrefixEntry> declaredPrefixes;
    private Entities entities;

    /**
     * Greater than 0 while inside the external subset, counting the entities nested in it.
     */
    private int externalSubsetDepth;
    private StringBuilder internalSubset;
    private StringBuilder externalSubset;

    /**
     * One frame per entity being parsed: the entity name (null for an
     * entity which is not an inclusion), the tree and the last child of
     * this tree when the entity started.
     */
    private static final class EntityFrame
    {
        final String name;
        final Tree tree;
        final Node lastChild;

        EntityFrame(String name, Tree tree, Node lastChild)
        {
            this.name = name;
            this.tree = tree;
            this.lastChild = lastChild;
        }
    }

    private ArrayList<EntityFrame> entityStack;

    public DocumentLoader()
    {
    }

    /**
     * Sets the options of this loader (see {@link #options}).
     */
    public void setOptions(int options)
    {
        this.options = options;
    }

    public int getOptions()
    {
        return options;
    }

    /**
     * Returns the DTD declared by the document being (or last) loaded, or
     * null if this document has no DOCTYPE.
     */
    public DTDSpec getDTDSpec()
    {
        return dtdSpec;
    }

    // Loading -----------------------------------------------------------

    public Document load(File file)
        throws IOException, SAXException
    {
        return load(FileUtil.fileToURL(file));
    }

    public Document load(URL url)
        throws IOException, SAXException
    {
        return load(url, false);
    }

    /**
     * Loads the document found at specified URL.
     *
     * @param noCache if true, the document is read without using the
     *   caches of the URL connection
     */
    public Document load(URL url, boolean noCache)
        throws IOException, SAXException
    {
        // The stream is closed even when parsing throws.
        InputStream in = noCache ? URLUtil.openStreamNoCache(url) :
            url.openStream();
        try {
            InputSource source =
                new InputSource(new BufferedInputStream(in, 65535));
            source.setSystemId(url.toExternalForm());
            return load(source);
        } finally {
            in.close();
        }
    }

    /**
     * Loads the document read from specified source. The system ID of the
     * source, if any, is the source URL of the document.
     */
    public Document load(InputSource source)
        throws IOException, SAXException
    {
        // A system ID which is not a URL is taken as a file path. The source is rewritten with the
        // file URL so the parser resolves relative references against it.
        documentURL = null;
        String systemId = source.getSystemId();
        if (systemId != null) {
            try {
                documentURL = new URL(systemId);
            } catch (MalformedURLException e) {
                documentURL = FileUtil.fileToURL(new File(systemId));
                source.setSystemId(documentURL.toExternalForm());
            }
        }

        // All per-load state is reset here. One instance handles one load at a time, since these
        // fields are shared.
        document = new Document();
        current = document;
        isRootElement = true;
        chars.setLength(0);
        allPrefixes = new ArrayList<PrefixEntry>();
        declaredPrefixes = null;
        entities = null;
        dtdSpec = null;
        insideDTD = false;
        externalSubsetDepth = 0;
        internalSubset = null;
        externalSubset = null;
        externalEntities = null;
        entityStack = new ArrayList<EntityFrame>();

        if (documentURL != null) {
            document.putProperty(Constants.SOURCE_URL_PROPERTY, documentURL);
        }

        // namespace-prefixes is false, so xmlns attributes are not reported as attributes;
        // prefixes arrive through startPrefixMapping instead. use-entity-resolver2 makes the
        // parser call the four-argument resolveEntity, including for the external subset. The
        // lexical and declaration handlers supply the DTD, entity, comment and declaration events.
        XMLReader reader = new SAX2Driver();
        reader.setFeature("http://xml.org/sax/features/namespace-prefixes",
                          false);
        reader.setFeature("http://xml.org/sax/features/use-entity-resolver2",
                          true);
        reader.setProperty("http://xml.org/sax/properties/lexical-handler",
                           this);
        reader.setProperty(
            "http://xml.org/sax/properties/declaration-handler", this);
        reader.setContentHandler(this);
        reader.setDTDHandler(this);
        reader.setEntityResolver(this);
        reader.setErrorHandler(this);

        try {
            reader.parse(source);
        } finally {
            // Cleared even when the parse throws.
            locator = null;
            current = null;
            entityStack = null;
        }

        Document loaded = document;
        document = null;

        // The first default namespace declared becomes the default namespace
        // of the map.
        PrefixPreferences prefixMap = new PrefixPreferences();
        prefixMap.add(allPrefixes.toArray(new PrefixEntry[allPrefixes.size()]),
                      true);
        allPrefixes = null;
        loaded.putProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY, prefixMap);
        // The entities property is set only when at least one general entity was declared.
        if (entities != null && entities.size() > 0) {
            loaded.putProperty(Constants.ENTITIES_PROPERTY, entities);
        }

        return loaded;
    }

    /**
     * Invoked when the start tag of the root element has been parsed. The
     * root element has its attributes and has been added to the document.
     * The default implementation does nothing.
     */
    protected void rootElement(Element rootElement)
    {
    }

    /**
     * Invoked at the end of the DOCTYPE. Returns the node representing the
     * DOCTYPE, added to the document, or null to add no node. The default
     * implementation returns a DocumentTypeDeclaration made from
     * {@link #dtdSpec}.
     */
    protected DocumentTypeDeclaration createDocumentTypeDeclaration()
    {
        // Only called from endDTD, so dtdSpec is never null here.
        return new DocumentTypeDeclaration(dtdSpec.name, dtdSpec.publicId,
                                           dtdSpec.systemId,
                                           dtdSpec.getInternalSubset());
    }

    // EntityResolver2 ---------------------------------------------------

    /**
     * Resolves an external entity using the XML catalogs. Returns null
     * (the system ID is opened as is) if the catalogs do not resolve it.
     *
     * @param name the name of the entity: <tt>[dtd]</tt> for the external
     *   subset, <tt>%name</tt> for a parameter entity
     */
    public InputSource resolveEntity(String name, String publicId,
                                     String baseURI, String systemId)
        throws SAXException, IOException
    {
        String resolved = XMLCatalogs.getCatalogResolver().getResolvedEntity(
            publicId, systemId);

        if (resolved == null && systemId != null && baseURI != null) {
            // The catalogs may contain absolute system IDs.
            try {
                String absolute =
                    new URL(new URL(baseURI), systemId).toExternalForm();
                // A second lookup is skipped when resolving changed nothing.
                if (!absolute.equals(systemId)) {
                    resolved = XMLCatalogs.getCatalogResolver().
                        getResolvedEntity(publicId, absolute);
                }
            } catch (MalformedURLException ignored) {
            }
        }

        if (resolved == null) {
            return null;
        }

        InputSource source = new InputSource(URIComponent.encode(resolved));
        source.setPublicId(publicId);
        return source;
    }

    // ContentHandler ----------------------------------------------------

    public void setDocumentLocator(Locator locator)
    {
        this.locator = locator;
    }

    /**
     * Invoked once the XML declaration, if any, has been parsed.
     */
    private void xmlDeclaration()
    {
        // The XML declaration is recorded only if the parser exposes a Locator2 and reports an
        // encoding. The standalone entry is always null.
        if (locator instanceof Locator2) {
            Locator2 locator2 = (Locator2) locator;
            String encoding = locator2.getEncoding();
            if (encoding != null) {
                document.putProperty(Constants.XML_DECLARATION_PROPERTY,
                    new String[] { locator2.getXMLVersion(), encoding, null });
            }
        }
    }

    public void startPrefixMapping(String prefix, String uri)
    {
        Namespace namespace = Namespace.get(uri);
        // Every declaration is kept, in document order and with duplicates, whatever the options.
        allPrefixes.add(new PrefixEntry(prefix, namespace));

        if ((options & 4) != 0) {
            // The pending list is attached to the next element and then reset by startElement, so
            // each element gets only the prefixes declared on it. SAX reports prefix mappings
            // before their startElement.
            if (declaredPrefixes == null) {
                declaredPrefixes = new ArrayList<PrefixEntry>();
            }
            declaredPrefixes.add(new PrefixEntry(prefix, namespace));
        }
    }

    public void startElement(String uri, String localName, String qName,
                             Attributes atts)
        throws SAXException
    {
        // Text gathered before this tag must be added to the parent first, to keep document order.
        flushText();

        Element element = new Element(Name.get(uri, localName));

        int count = atts.getLength();
        for (int i = 0; i < count; ++i) {
            // An attribute that the DTD defaults is not the document's: its document type gives it
            // (DocumentTypeUtil.getElementAttribute) and saving leaves it out.
            if (atts instanceof Attributes2 && !((Attributes2) atts).isSpecified(i)) {
                continue;
            }
            element.putAttribute(Name.get(atts.getURI(i), atts.getLocalName(i)),
                                 atts.getValue(i));
        }

        if (declaredPrefixes != null) {
            PrefixEntry[] prefixes = new PrefixEntry[declaredPrefixes.size()];
            declaredPrefixes.toArray(prefixes);
            element.putProperty(Constants.DECLARED_PREFIXES_PROPERTY, prefixes);
            declaredPrefixes = null;
        }

        if (locator != null) {
            if ((options & 2) != 0) {
                element.putProperty(Constants.LINE_COLUMN_PROPERTY,
                    new int[] { locator.getLineNumber(),
                                locator.getColumnNumber() });
            }

            // The root is skipped because the document carries the source URL. Other elements get
            // a URL only when they come from an external entity other than their parent's.
            if ((options & 1) != 0 && !isRootElement) {
                String systemId = locator.getSystemId();
                URL parentURL = current.getSourceURL();
                if (systemId != null &&
                    (parentURL == null ||
                     !systemId.equals(parentURL.toExternalForm()))) {
                    try {
                        element.putProperty(Constants.SOURCE_URL_PROPERTY,
                                            new URL(systemId));
                    } catch (MalformedURLException ignored) {
                    }
                }
            }
        }

        current.appendChild(element);
        current = element;

        // The XML declaration has been parsed by the first start tag. The hook runs after the root
        // has its attributes and is in the document.
        if (isRootElement) {
            isRootElement = false;
            xmlDeclaration();
            rootElement(element);
        }
    }

    public void endElement(String uri, String localName, String qName)
    {
        flushText();
        current = current.getParent();
    }

    public void characters(char[] ch, int start, int length)
    {
        // Characters outside the root element are dropped.
        if (current != document) {
            chars.append(ch, start, length);
        }
    }

    public void ignorableWhitespace(char[] ch, int start, int length)
    {
        // Ignorable whitespace is kept as ordinary text.
        characters(ch, start, length);
    }

    public void processingInstruction(String target, String data)
        throws SAXException
    {
        // Processing instructions and comments inside the DTD are part neither of the tree nor of
        // the collected declarations.
        if (insideDTD) {
            return;
        }
        flushText();
        current.appendChild(new ProcessingInstruction(target, data));
    }

    /**
     * The tree being built, as returned by {@link #top}.
     */
    protected static final class OpenTree
    {
        /**
         * The element whose content is being parsed, or the document
         * itself outside the root element.
         */
        public final Tree tree;

        OpenTree(Tree tree)
        {
            this.tree = tree;
        }
    }

    /**
     * Returns the tree being built, to which the next parsed node is added.
     */
    protected final OpenTree top()
    {
        return new OpenTree(current);
    }

    private void flushText()
    {
        if (chars.length() > 0) {
            // Adjacent character callbacks give one Text node.
            current.appendChild(new Text(chars.toString()));
            chars.setLength(0);
        }
    }

    // LexicalHandler ----------------------------------------------------

    public void startDTD(String name, String publicId, String systemId)
    {
        insideDTD = true;
        // baseURL is null when the source has no system ID.
        dtdSpec = new DTDSpec(name, publicId, systemId, documentURL);
        internalSubset = new StringBuilder();
        externalSubset = new StringBuilder();
    }

    public void endDTD()
        throws SAXException
    {
        insideDTD = false;

        // An empty internal subset stays null.
        if (internalSubset.length() > 0) {
            dtdSpec.internalSubset = internalSubset.toString();
        }
        // With a system ID but no declarations, the external subset becomes "" rather than null.
        // This records that it is known to be empty, as opposed to not known.
        if (dtdSpec.systemId != null || externalSubset.length() > 0) {
            dtdSpec.externalSubset = externalSubset.toString();
        }
        // The buffers are dropped, so declaration callbacks are expected only between startDTD and
        // endDTD.
        internalSubset = externalSubset = null;

        DocumentTypeDeclaration doctype = createDocumentTypeDeclaration();
        if (doctype != null) {
            document.appendChild(doctype);
        }
    }

    public void startEntity(String name)
    {
        if (insideDTD) {
            // The "[dtd]" entity starts the external subset, and every entity nested in it is
            // counted too, so the depth returns to 0 only when the external subset ends. Parameter
            // entities referenced from the internal subset are not counted, so their declarations
            // go to the internal subset.
            if ("[dtd]".equals(name) || externalSubsetDepth > 0) {
                ++externalSubsetDepth;
            }
            return;
        }

        flushText();

        String inclusion = null;
        // Parameter entities (names starting with '%') are never inclusions. A general entity is
        // one only if it is declared and is external, or its value is longer than one character.
        // For example, a value "x" is not an inclusion, but "abc" is.
        if (name.charAt(0) != '%' && entities != null) {
            EntityDecl decl = entities.get(name);
            if (decl != null && (decl.origin.length() > 1 ||
                                 isExternal(decl))) {
                inclusion = name;
            }
        }
        // A frame is pushed for every entity, inclusion or not, so that endEntity always pops the
        // frame of the entity that is ending. lastChild marks where the replacement will start.
        entityStack.add(new EntityFrame(inclusion, current,
                                        current.getLastChild()));
    }

    public void endEntity(String name)
    {
        if (insideDTD) {
            if (externalSubsetDepth > 0) {
                --externalSubsetDepth;
            }
            return;
        }

        flushText();

        // Entities nest, so the last frame pushed is the one of this entity.
        EntityFrame frame = entityStack.remove(entityStack.size() - 1);
        // An entity is an inclusion only if its replacement is made of whole
        // nodes, that is, if it starts and ends in the same tree.
        if (frame.name == null || frame.tree != current) {
            return;
        }

        // A null lastChild means the tree was empty when the entity started, so the replacement
        // begins at its first child.
        Node first = (frame.lastChild == null) ?
            current.getFirstChild() : frame.lastChild.getNextSibling();
        // The replacement added no node, so there is nothing to mark.
        if (first == null) {
            return;
        }

        EntityRef ref = new EntityRef(frame.name,
                                      entities.get(frame.name).origin);
        // Every sibling added since the entity started belongs to the replacement.
        for (Node node = first; node != null; node = node.getNextSibling()) {
            node.putProperty(Constants.INCLUSION_PROPERTY, ref);
        }
    }

    private boolean isExternal(EntityDecl decl)
    {
        return externalEntities != null && externalEntities.contains(decl);
    }

    private ArrayList<EntityDecl> externalEntities;

    public void comment(char[] ch, int start, int length)
    {
        if (insideDTD) {
            return;
        }
        flushText();
        current.appendChild(new Comment(new String(ch, start, length)));
    }

    // DeclHandler -------------------------------------------------------

    private StringBuilder declarations()
    {
        // Declarations nested in the external subset go to its buffer; all others go to the
        // internal one.
        return (externalSubsetDepth > 0) ? externalSubset : internalSubset;
    }

    public void elementDecl(String name, String model)
    {
        StringBuilder buffer = declarations();
        buffer.append("<!ELEMENT ");
        buffer.append(name);
        buffer.append(' ');
        buffer.append(model);
        buffer.append(">\n");
    }

    public void attributeDecl(String eName, String aName, String type,
                              String mode, String value)
    {
        StringBuilder buffer = declarations();
        buffer.append("<!ATTLIST ");
        buffer.append(eName);
        buffer.append(' ');
        buffer.append(aName);
        buffer.append(' ');
        buffer.append(type);
        if (mode != null) {
            buffer.append(' ');
            buffer.append(mode);
        }
        if (value != null) {
            buffer.append(' ');
            appendLiteral(value, buffer);
        }
        buffer.append(">\n");
    }

    public void internalEntityDecl(String name, String value)
    {
        StringBuilder buffer = declarations();
        buffer.append("<!ENTITY ");
        appendEntityName(name, buffer);
        buffer.append(' ');
        appendLiteral(value, buffer);
        buffer.append(">\n");

        // Parameter entities go into the declaration text only, never into entities.
        if (name.charAt(0) != '%') {
            addEntity(new EntityDecl(name, value), true);
        }
    }

    public void externalEntityDecl(String name, String publicId,
                                   String systemId)
    {
        // System IDs are made absolute against the entity being parsed, so the collected
        // declarations mean the same thing when reparsed from another place, for example from the
        // text an accelerator returns.
        String absolute = absoluteSystemId(systemId);

        StringBuilder buffer = declarations();
        buffer.append("<!ENTITY ");
        appendEntityName(name, buffer);
        appendExternalId(publicId, absolute, buffer);
        buffer.append(">\n");

        if (name.charAt(0) != '%') {
            EntityDecl decl = new EntityDecl(name, absolute);
            // Only the first declaration of a name binds. A later duplicate is still written to
            // the declaration text but is not recorded as an entity or as external.
            if (addEntity(decl, false)) {
                if (externalEntities == null) {
                    externalEntities = new ArrayList<EntityDecl>();
                }
                externalEntities.add(decl);
            }
        }
    }

    public void notationDecl(String name, String publicId, String systemId)
    {
        StringBuilder buffer = declarations();
        buffer.append("<!NOTATION ");
        buffer.append(name);
        // A notation may have a public ID alone; an entity may not.
        if (publicId != null && systemId == null) {
            buffer.append(" PUBLIC ");
            appendLiteral(publicId, buffer);
        } else {
            appendExternalId(publicId, absoluteSystemId(systemId), buffer);
        }
        buffer.append(">\n");
    }

    public void unparsedEntityDecl(String name, String publicId,
                                   String systemId, String notationName)
    {
        StringBuilder buffer = declarations();
        buffer.append("<!ENTITY ");
        buffer.append(name);
        appendExternalId(publicId, absoluteSystemId(systemId), buffer);
        buffer.append(" NDATA ");
        buffer.append(notationName);
        buffer.append(">\n");
    }

    private boolean addEntity(EntityDecl decl, boolean internal)
    {
        if (entities == null) {
            entities = new Entities();
        }
        // Duplicates are ignored, so the first declaration wins, as in XML.
        if (entities.get(decl.name) != null) {
            return false;
        }
        entities.add(decl, internal);
        return true;
    }

    /**
     * Resolves a system ID declared in the entity being parsed against the
     * URL of this entity.
     */
    private String absoluteSystemId(String systemId)
    {
        // While parsing, the locator's system ID is that of the entity being read.
        String base = (locator == null) ? null : locator.getSystemId();
        if (base != null) {
            try {
                return new URL(new URL(base), systemId).toExternalForm();
            } catch (MalformedURLException ignored) {
            }
        }
        return systemId;
    }

    private static void appendEntityName(String name, StringBuilder buffer)
    {
        // A parameter entity "%foo" must be declared as "% foo".
        if (name.charAt(0) == '%') {
            buffer.append("% ");
            buffer.append(name, 1, name.length());
        } else {
            buffer.append(name);
        }
    }

    private static void appendExternalId(String publicId, String systemId,
                                         StringBuilder buffer)
    {
        if (publicId != null) {
            buffer.append(" PUBLIC ");
            appendLiteral(publicId, buffer);
        } else {
            buffer.append(" SYSTEM");
        }
        buffer.append(' ');
        appendLiteral(systemId, buffer);
    }

    /**
     * Appends a literal which can be parsed back: quoted, with the
     * characters which would be interpreted (quote, <tt>&amp;</tt>,
     * <tt>%</tt>) or are not allowed in an attribute default
     * (<tt>&lt;</tt>) as character references.
     */
    private static void appendLiteral(String value, StringBuilder buffer)
    {
        // Character references make reparsing give back the same value: a"b&c is written
        // "a&#34;b&#38;c". An unescaped % would start a parameter entity reference inside an
        // entity value.
        buffer.append('"');
        int length = value.length();
        for (int i = 0; i < length; ++i) {
            char c = value.charAt(i);
            switch (c) {
            case '"':
                buffer.append("&#34;");
                break;
            case '&':
                buffer.append("&#38;");
                break;
            case '%':
                buffer.append("&#37;");
                break;
            case '<':
                buffer.append("&#60;");
                break;
            default:
                buffer.append(c);
                break;
            }
        }
        buffer.append('"');
    }

    // ErrorHandler ------------------------------------------------------

    /**
     * Validity errors are not reported: the document is checked by its
     * DocumentType once loaded.
     */
    public void error(SAXParseException e)
    {
    }

    public void fatalError(SAXParseException e)
        throws SAXException
    {
        // Aborts the parse; validity errors, by contrast, are ignored by error.
        throw e;
    }

    // Formatting --------------------------------------------------------

    /**
     * Formats specified exception as
     * <tt>system_id:line:column: message</tt>. The parts of the location
     * which are unknown are left empty.
     */
    public static String format(SAXParseException e)
    {
        StringBuilder buffer = new StringBuilder();

        String systemId = e.getSystemId();
        if (systemId != null) {
            buffer.append(systemId);
        }
        buffer.append(':');
        // SAX reports an unknown line or column as less than 1. For example, a line of 3 with no
        // system ID or column gives ":3:: message".
        if (e.getLineNumber() >= 1) {
            buffer.append(e.getLineNumber());
        }
        buffer.append(':');
        if (e.getColumnNumber() >= 1) {
            buffer.append(e.getColumnNumber());
        }
        buffer.append(": ");

        String message = e.getMessage();
        // Falls back to toString when the exception has no message.
        buffer.append((message == null) ? e.toString() : message);

        return buffer.toString();
    }
}
