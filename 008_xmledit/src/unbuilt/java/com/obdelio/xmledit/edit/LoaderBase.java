/*
 * Parses an XML instance through a DocumentLoader, then finds a document type for it by trying, in
 * a fixed order, a cached DTD, the instance's own DTD, W3C XML Schema, RELAX NG, types found by a
 * DocumentTypeDetector, and built-in schemas for schemas. Registered as the loader's
 * TypedDocumentLoader, it receives openExternalDTDSubset and startRootElement while the instance
 * is being parsed. If the detector supplies a DTD system id that the instance lacks,
 * startRootElement throws StopLoadingException and loadInstance reparses the instance inside a
 * generated DOCTYPE wrapper. Per-load fields are reset in loadInstance and read afterwards by
 * annotateInstance, so one object serves one load at a time.
 */
package com.obdelio.xmledit.edit;

import com.jclark.xml.parse.EntityManager;
import com.jclark.xml.parse.OpenEntity;
import com.jclark.xml.parse.StartElementEvent;
import com.jclark.xml.sax.NamespaceStack;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentLoader;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.TypedDocumentLoader;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeError;
import com.obdelio.xmledit.doctype.DocumentTypeLoader;
import com.obdelio.xmledit.doctype.UnconstrainedDocumentType;
import com.obdelio.xmledit.rng.doctype.RNGSchemaForSchemas;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.NamespaceURLPair;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;
import com.obdelio.xmledit.xmlutil.PrefixEntry;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xsd.dtdtoxsd.DTD;
import com.obdelio.xmledit.xsd.dtdtoxsd.DTDUtil;
import com.obdelio.xmledit.xsd.validate.Schema;
import com.obdelio.xmledit.xsd.validate.SchemaUtil;
import com.obdelio.xmledit.xsd.validate.XMLSchemaForSchemas;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Holds one DocumentLoader, three document type loaders and the per-load state shared between the
 * parse callbacks and annotateInstance.
 */
public class LoaderBase
    implements TypedDocumentLoader
{
    // ~[Class]======================================================

    public static void setDefaultDocumentTypeCache(DocumentTypeCache cache)
    {
        // Static default shared by every LoaderBase whose own cache is unset; docTypeCache() reads
        // it at each lookup, so a change applies to later loads of existing objects too.
        defaultDocTypeCache = cache;
    }

    public static DocumentTypeCache getDefaultDocumentTypeCache()
    {
        return defaultDocTypeCache;
    }

    public static void setDefaultDocumentTypeDetector(
        DocumentTypeDetector detector)
    {
        // Static default detector, used the same way as the default cache through
        // docTypeDetector().
        defaultDocTypeDetect = detector;
    }

    public static DocumentTypeDetector getDefaultDocumentTypeDetector()
    {
        return defaultDocTypeDetect;
    }

    private static DocumentTypeCache defaultDocTypeCache;
    private static DocumentTypeDetector defaultDocTypeDetect;

    
    // ~[Constructors]===============================================

    public LoaderBase()
    {
        // Registering this object lets the loader call openExternalDTDSubset and startRootElement
        // back during parsing.
        docLoader = new DocumentLoader();
        docLoader.setTypedDocumentLoader(this);
        // 16433 has bit 8 clear (16384 + 32 + 16 + 1), so isAddingInclusionInfo returns false
        // until setAddingInclusionInfo(true) is called.
        docLoader.setAddedProperties(16433);
        
        // One loader per schema language; docTypeLoader later points at whichever one produced the
        // chosen type or its errors.
        dtdLoader = new com.obdelio.xmledit.xsd.dtdtoxsd.DocumentTypeLoaderImpl();
        wxsLoader = new com.obdelio.xmledit.xsd.load.DocumentTypeLoaderImpl();
        rngLoader = new com.obdelio.xmledit.rng.doctype.DocumentTypeLoaderImpl();
    }
    
    // ~[Document loading]===========================================

    public DocumentLoader getDocumentLoader()
    {
        return docLoader;
    }
    
    private DocumentLoader docLoader;
    private DocumentTypeLoader dtdLoader, wxsLoader, rngLoader;

    public void setDocumentTypeCache(DocumentTypeCache cache)
    {
        this.appDocTypeCache = cache;
    }

    public DocumentTypeCache getDocumentTypeCache()
    {
        return appDocTypeCache;
    }

    private DocumentTypeCache docTypeCache()
    {
        // The per-instance cache wins over the static default; when both are null, every fetch and
        // cache method below returns without doing anything.
        return (appDocTypeCache != null) ? appDocTypeCache : defaultDocTypeCache;
    }

    public void setDocumentTypeDetector(DocumentTypeDetector detector)
    {
        this.appDocTypeDetect = detector;
    }

    public DocumentTypeDetector getDocumentTypeDetector()
    {
        return appDocTypeDetect;
    }

    private DocumentTypeDetector docTypeDetector()
    {
        // The per-instance detector wins over the static default; when both are null, no detection
        // takes place.
        return (appDocTypeDetect != null) ?
            appDocTypeDetect : defaultDocTypeDetect;
    }
    
    private DocumentTypeCache appDocTypeCache = null;
    private DocumentTypeDetector appDocTypeDetect = null;

    public void setConsole(Console console)
    {
        this.console = console;

        // Forwarded so that all three type loaders report through the same console as this object.
        dtdLoader.setDocumentTypeLoadConsole(console);
        wxsLoader.setDocumentTypeLoadConsole(console);
        rngLoader.setDocumentTypeLoadConsole(console);
    }

    public Console getConsole()
    {
        return console;
    }

    private Console console = null;

    public void setUsingHelperDocumentType(boolean flag)
    {
        // When set, a HelperDocumentType is used as the last resort once every other source has
        // failed.
        useHelperDocumentType = flag;
    }

    public boolean isUsingHelperDocumentType()
    {
        return useHelperDocumentType;
    }

    private boolean useHelperDocumentType = false;

    public void setUsingBuiltinSchemaForSchemas(boolean flag)
    {
        // On by default: an instance whose root element is in the XSD namespace gets
        // XMLSchemaForSchemas when no other type was found.
        useSchemaForSchemas = flag;
    }

    public boolean isUsingBuiltinSchemaForSchemas()
    {
        return useSchemaForSchemas;
    }

    private boolean useSchemaForSchemas = true;

    public void setUsingBuiltinSchemaForRelaxng(boolean flag)
    {
        // On by default: an instance whose root element is in the RELAX NG namespace gets
        // RNGSchemaForSchemas when no other type was found.
        useSchemaForRelaxng = flag;
    }

    public boolean isUsingBuiltinSchemaForRelaxng()
    {
        return useSchemaForRelaxng;
    }

    private boolean useSchemaForRelaxng = true;

    public void setAddingInclusionInfo(boolean flag)
    {
        // Read-modify-write keeps the other property bits; for example, 16433 | 8 gives 16441, and
        // 16441 & ~8 gives 16433 back.
        int addedProperties = docLoader.getAddedProperties();

        // Bit 8 is the inclusion info property.
        if (flag) {
            addedProperties |= 8;
        } else {
            addedProperties &= ~8;
        }

        docLoader.setAddedProperties(addedProperties);
    }

    public boolean isAddingInclusionInfo()
    {
        return ((docLoader.getAddedProperties() & 8) != 0);
    }

    public Document load(File file)
        throws IOException
    {
        // Converts the file to a URL so that both paths share the same loading code.
        return load(FileUtil.fileToURL(file));
    }

    public Document load(URL docURL)
        throws IOException
    {
        // The stream is opened here and handed to the OpenEntity; the external form of the URL
        // serves as the entity name and the URL itself as its base.
        InputStream istream = docURL.openStream();

        OpenEntity entity = new OpenEntity(istream, docURL.toExternalForm(),
                                           docURL);

        // Order matters: annotateInstance reads cachedDTD and detectedDocType, which are left
        // behind by loadInstance.
        Document document = loadInstance(entity);
        annotateInstance(document);

        return document;
    }

    public Document load(OpenEntity entity)
        throws IOException
    {
        // The caller supplies the entity, so its base becomes docURL inside loadInstance.
        Document document = loadInstance(entity);
        annotateInstance(document);

        return document;
    }

    public DocumentTypeError[] getDocumentTypeErrors()
    {
        // docTypeLoader is null when no loader ran or the type came from a cache hit; a shared
        // empty array is returned in that case.
        return (docTypeLoader == null) ?
            NO_DOCUMENT_TYPE_ERRORS : docTypeLoader.getDocumentTypeErrors();
    }

    public DocumentTypeError[] getDocumentTypeWarnings()
    {
        // Warnings come from the same loader as the errors, or from the empty array under the same
        // conditions.
        return (docTypeLoader == null) ?
            NO_DOCUMENT_TYPE_ERRORS : docTypeLoader.getDocumentTypeWarnings();
    }

    /**
     * Reset at the start of loadDocumentTypeForInstance and set only by the branch that used a
     * loader.
     */
    private DocumentTypeLoader docTypeLoader = null; 
        
    private static final DocumentTypeError[] NO_DOCUMENT_TYPE_ERRORS = 
        new DocumentTypeError[0]; 

    // ~[DTD special handling]=======================================

    public OpenEntity openExternalDTDSubset(String rootName,
                                            URL baseURL,
                                            String publicId)
        throws IOException
    {
        // Cleared first, so that a DTD found in an earlier call is not reused when this call
        // returns null.
        cachedDTD = null;

        // Only a public id can form a DTD cache key, so a DOCTYPE with only a system id is left to
        // the parser.
        if (publicId == null) {
            return null;
        }

        DocumentTypeCache cache = docTypeCache();

        if (cache == null) {
            // Not using a document type cache.
            return null;
        }

        DocumentTypeCache.Entry cacheEntry = null;

        // Any exception from the cache is treated as a miss, and the parser then reads the
        // external subset as it normally would.
        try {
            cacheEntry = cache.get(DocumentTypeCache.dtd(publicId), console);
        } catch (Exception e) {
            // Ignore.
        }

        if (cacheEntry == null) {
            // DTD was not cached.
            return null;
        }

        // Kept for startRootElement and loadDocumentTypeForInstance, which use it instead of
        // loading the DTD again.
        cachedDTD = cacheEntry.getDocumentType();

        // The parser reads the cached general entity declarations in place of the external subset.
        return DTDUtil.toOpenEntity(cacheEntry.getGeneralEntities());
    }

    public void startRootElement(Document document,
                                 boolean dtdFound,
                                 StartElementEvent event)
        throws IOException
    {
        // During the wrapped reparse, detection is skipped entirely, so a second
        // StopLoadingException cannot arise.
        if (loadingInstanceWithDTD) {
            // Not our problem...
            return;
        }

        // The mode set here applies to the rest of this parse; with a cached DTD, the detector is
        // not consulted.
        if (cachedDTD != null) {
            // No need for namespace processing: we already have a DTD.

            docLoader.setNamespaceMode(0);
            return;
        }

        // Declarations in the instance itself (DOCTYPE, RELAX NG processing instruction, xsi
        // schema locations) take precedence; the detector runs only when none of them is present.
        if (dtdFound) {
            // Document declares a DTD.

            // Don't try anything else...
            return;
        }

        if (hasRelaxngPI(document)) {
            // Document declares RELAX NG schema (i.e. SCHEMA=...)

            // Don't try anything else...
            return;
        }

        // Only the start tag is available at this point, so the detector sees a root element that
        // has attributes but no children.
        Element placeholder = startElementEventToElement(event);

        if (getSchemaLocations(placeholder) != null) {
            // Document declares XML-Schema, for example:
            //xsi:schemaLocation='http://docbook.org/ns/docbook
            //    http://www.oasis-open.org/docbook/xml/5.0/xsd/docbook.xsd'>

            // Don't try anything else...
            return;
        }

        DocumentTypeDetector detect = docTypeDetector();

        if (detect != null) {
            // docURL was set by loadInstance before parsing began.
            detectedDocType = detect.detectDocumentType(placeholder, docURL);
            // Records that detection already ran, so annotateInstance does not run it again even
            // when the result is null.
            usedDocTypeDetect = true;

            // Reparsing is requested only when the detector names a DTD system id and the instance
            // has no DOCTYPE of its own.
            if (detectedDocType != null && detectedDocType.dtdSystemId != null) {
                if (document.getDocumentTypeDeclaration() == null) {
                    // No DOCTYPE declaration was found in the instance but
                    // we have a DTD location. Stop loading immediately and
                    // try again with the new DTD.

                    throw new StopLoadingException();
                }
            }
        }
    }

    // Returns an Element built from the start tag of the document element.
    // Namespace declarations are used to resolve names but are not copied
    // as attributes.
    private Element startElementEventToElement(StartElementEvent startElement)
    {
        // Namespace declarations.
        
        this.nsSupport.reset();
        // reset followed by pushContext discards declarations from a previous document before this
        // start tag's declarations are added.
        this.nsSupport.pushContext();
        
        int nAttributes = startElement.getAttributeSpecifiedCount();

        for (int i = 0; i < nAttributes; ++i) {
            String attrName = startElement.getAttributeName(i);

            // Keeps only attributes whose names start with xmlns. For example, "xmlns" declares
            // the default prefix "" and "xmlns:db" declares "db"; for a name such as "xmlnsfoo",
            // neither branch matches, so prefix stays null and nothing is declared.
            if (attrName.indexOf("xmlns") != 0) {
                // Not a namespace declaration.
                continue;
            }

            String prefix = null;
            int len = attrName.length();

            if (len == 5) {
                prefix = "";
            } else if (attrName.charAt(5) == ':') {
                prefix = (len > 6) ? attrName.substring(6) : "";

                if (!XMLUtil.isNCName(prefix)) {
                    // Invalid prefix: this declaration is ignored.
                    prefix = null;
                }
            }

            if (prefix != null) {
                String uri = startElement.getAttributeValue(i);
                this.nsSupport.declarePrefix(prefix, uri);
            }
        }

        // Document element.

        Element de =             
            new Element(newName(startElement.getName(), false));

        // A second pass runs after all declarations are known, so an attribute's prefix resolves
        // even if its declaration appears later in the tag.
        for (int i = 0; i < nAttributes; ++i) {
            String attrName = startElement.getAttributeName(i);

            if (attrName.indexOf("xmlns") == 0) {
                // Namespace declaration.
                continue;
            }

            // Passes true so processName applies its attribute rules when resolving the name.
            Name name = newName(attrName, true);
            String value = startElement.getAttributeValue(i);
            de.putAttribute(name, value);
        }
        
        return de;
    }

    private Name newName(String qname, boolean isAttribute)
    {
        // Both slots are cleared first because processName may leave them unset, and a value left
        // from the previous call would otherwise be read.
        this.nameParts[1] = null;
        this.nameParts[0] = null;
        this.nsSupport.processName(qname, this.nameParts, isAttribute);

        Name name;

        // A two-part Name is used only when processName filled both slots; otherwise the qualified
        // name is used as written.
        if (this.nameParts[0] != null && this.nameParts[1] != null) {
            // Namespace-aware.
            name = Name.get(this.nameParts[0], this.nameParts[1]);
        } else {
            // Namespace-ignorant.
            name = Name.get(qname);
        }

        return name;
    }

    private NamespaceStack nsSupport = new NamespaceStack();
    /**
     * Three slots, as processName expects; only the first two are read.
     */
    private String[] nameParts = new String[3]; 

    private static final NamespaceURLPair[] getSchemaLocations(
        Element documentElement)
    {
        NamespaceURLPair[] nunPairs = null;
        
        // A malformed location URL is treated the same as having no locations.
        try {
            nunPairs = SchemaUtil.getSchemaLocations(documentElement);
        } catch (MalformedURLException e) {
            return null;
        }

        // An empty result is also turned into null, so callers only have to test for null.
        if (nunPairs.length == 0) {
            return null;
        }

        return nunPairs;
    }

    public String getDocumentElementEntityName()
    {
        // The name of the entity through which the generated wrapper includes the instance.
        return DOCUMENT_ELEMENT_ENTITY_NAME;
    }

    private static final String DOCUMENT_ELEMENT_ENTITY_NAME =
        "__wrapped_document_element__";

    // ~[Loading process]===========================================

    private Document loadInstance(OpenEntity entity)
        throws IOException
    {
        // The entity's base is reused as the detector's document URL and as the location for any
        // reparse.
        this.docURL = entity.getBase();

        // All per-load state is reset so that nothing from a previous load influences this one.
        loadingInstanceWithDTD = false;
        // Mode 2 is the starting mode for the first pass; startRootElement switches to 0 when a
        // cached DTD was found.
        docLoader.setNamespaceMode(2);

        cachedDTD = null;
        detectedDocType = null;
        usedDocTypeDetect = false;
        
        try {
            return docLoader.load(entity);
        } catch (StopLoadingException e) {
            // Only startRootElement throws this exception, and only after the detector returned a
            // non-null result with a DTD system id, so detectedDocType is set here.
            return loadInstanceWithDTD(docURL, detectedDocType.dtdPublicId,
                                       detectedDocType.dtdSystemId);
        }
    }

    /**
     * Extends IOException so that it can pass through docLoader.load, which declares only
     * IOException.
     */
    private static class StopLoadingException
        extends IOException
    {
    }

    private URL docURL = null;
    private boolean loadingInstanceWithDTD = false;
    private DocumentType cachedDTD = null;
    private DetectedDocumentType detectedDocType = null;
    private boolean usedDocTypeDetect = false;
    
    private Document loadInstanceWithDTD(final URL instanceURL,
                                         String publicId, URL systemURL)
        throws IOException
    {
        loadingInstanceWithDTD = true;
        
        // The reparse is namespace-aware when the detector also named XML Schema locations or a
        // RELAX NG location; otherwise mode 0 is used.
        boolean namespaceAware = (detectedDocType == null) ? false :
            (detectedDocType.wxsLocations != null &&
             detectedDocType.wxsLocations.length > 0) || 
            detectedDocType.rngLocation != null; 

        docLoader.setNamespaceMode((namespaceAware) ? 1 : 0);

        // With a public id P, a DTD URL D and an instance URL I, this builds the following
        // document: the XML declaration, then <!DOCTYPE __document_element_wrapper__ PUBLIC 'P'
        // "D" [ <!ENTITY __wrapped_document_element__ SYSTEM "I"> ]>, then
        // <__document_element_wrapper__>&__wrapped_document_element__;</__document_element_wrapper__>.
        StringBuffer sb = new StringBuffer();
                
        sb.append("<?xml version='1.0' encoding='UTF-8' ?>\n");

        if (publicId == null) {
            sb.append("<!DOCTYPE " + DOCUMENT_ELEMENT_WRAPPER_NAME + " " +
                      SYSTEM_IDENTIFIER + " ");
        } else {
            sb.append("<!DOCTYPE " + DOCUMENT_ELEMENT_WRAPPER_NAME + " " +
                      PUBLIC_IDENTIFIER + " '" + publicId + "' ");
        }

        appendQuoted(sb, systemURL.toExternalForm());

        sb.append(" [\n");

        sb.append("<!ENTITY " + DOCUMENT_ELEMENT_ENTITY_NAME + " " +
                  SYSTEM_IDENTIFIER + " ");
        final String instanceLocation = instanceURL.toExternalForm();
        appendQuoted(sb, instanceLocation);
        sb.append('>');

        sb.append("\n]>\n");

        sb.append("<" + DOCUMENT_ELEMENT_WRAPPER_NAME + ">" +
                  "&" + DOCUMENT_ELEMENT_ENTITY_NAME + ";" + 
                  "</" + DOCUMENT_ELEMENT_WRAPPER_NAME + ">\n");

        ByteArrayInputStream bais = null;

        try {
            // The bytes are encoded as UTF-8 to match the encoding named in the generated XML
            // declaration.
            bais = new ByteArrayInputStream(sb.toString().getBytes("UTF8"));
        } catch (UnsupportedEncodingException e) {
            // Impossible...
        }

        // The wrapper gets a placeholder location; the real instance location is set on the
        // resulting document further down.
        URL wrapperURL = FileUtil.fileToURL("bytes");
        OpenEntity entity = new OpenEntity(bais, wrapperURL.toExternalForm(),
                                           wrapperURL);

        Document wrapper;

        try {
            // The instance is supplied only when the requested entity name equals
            // instanceLocation; any other request gets null from this manager.
            docLoader.setEntityManager(new EntityManager() {
                    public OpenEntity open(String entityName, URL base,
                                           String systemId)
                        throws IOException
                    {
                        if (instanceLocation.equals(entityName)) {
                            InputStream istream = instanceURL.openStream();
                            byte[] bytes = null;

                            try {
                                // The whole instance is read into memory so that its XML
                                // declaration can be patched; the finally block closes the stream
                                // even if reading fails.
                                bytes = FileUtil.loadBytes(istream);
                            } finally {
                                istream.close();
                            }

                            // The wrapper is UTF-8, so make the instance
                            // declare its own encoding.
                            bytes = checkXMLDeclaration(bytes);

                            ByteArrayInputStream bais =
                                new ByteArrayInputStream(bytes);

                            return new OpenEntity(bais, instanceLocation,
                                                  instanceURL);
                        }

                        return null;
                    }
                });

            wrapper = docLoader.load(entity);
        } finally {
            // Cleared in finally, so later loads by the same docLoader do not use this manager
            // even if the wrapper fails to parse.
            docLoader.setEntityManager(null);
        }

        // The result is a new Document carrying the instance's location rather than the wrapper's
        // placeholder location.
        Document document = new Document();
        document.putLocationInfo(instanceLocation, false);

        // Copy useful information.

        document.putProperty("DTD", wrapper.getProperty("DTD"));
        document.putProperty("NAMESPACE_PREFIX_MAP",
                             wrapper.getProperty("NAMESPACE_PREFIX_MAP"));

        Object charEntities = wrapper.getProperty("CHAR_ENTITIES");
        if (charEntities != null) {
            document.putProperty("CHAR_ENTITIES", charEntities);
        }

        Object inclusionStatus = wrapper.getProperty("INCLUSION_STATUS");
        if (inclusionStatus != null) {
            document.putProperty("INCLUSION_STATUS", inclusionStatus);
        }
        
        // Move nodes from wrapper's document element into document. 

        Element documentElement = null;
        Element wrapperRoot = wrapper.getRootElement();
        
        // The next sibling is read before the child is moved, so the walk continues over the
        // wrapper's original children; nodes of any type other than 4, 1 or 2 stay in the wrapper
        // and are dropped with it.
        for (Node child = wrapperRoot.getFirstChild(); child != null; ) {
            Node sibling = child.getNextSibling();

            switch (child.getNodeType())
            {
            // Falls through on purpose: the node of type 4 is recorded as the document element and
            // then moved like nodes of types 1 and 2.
            case 4:
                documentElement = (Element) child;
                //NO break;
            case 1:
            case 2:
                wrapperRoot.removeChild(child);
                document.appendChild(child);
                break;
            }

            child = sibling;
        }

        // The moved element loses these two properties; the new document already carries the
        // instance location set by putLocationInfo.
        documentElement.removeProperty("LOCATION_INFO");
        documentElement.removeProperty("INCLUSION_INFO");

        return document;
    }

    private static final void appendQuoted(StringBuffer sb, String s)
    {
        // Use double quotes unless s contains one.
        
        char quote = (s.indexOf('\"') < 0) ? '\"' : '\'';
        sb.append(quote);
        sb.append(s);
        sb.append(quote);
    }

    private static final String DOCUMENT_ELEMENT_WRAPPER_NAME =
        "__document_element_wrapper__"; 

    private static final String SYSTEM_IDENTIFIER = "SYSTEM";
    private static final String PUBLIC_IDENTIFIER = "PUBLIC";

    // Adds " encoding='UTF-8'" to the XML declaration found in the first
    // 1024 bytes of the document, if any, when it has no encoding
    // declaration.

    private static byte[] START_XML_PI = null; // "<?xml "
    /**
     * These byte patterns are built lazily on the first call to checkXMLDeclaration.
     */
    private static byte[] END_XML_PI = null; // "?>"
    private static byte[] ENCODING_NAME = null; // "encoding"
    private static byte[] ENCODING_SPEC = null; // " encoding='UTF-8'"
    
    private static final byte[] checkXMLDeclaration(byte[] bytes)
    {
        if (START_XML_PI == null) {
            try {
                START_XML_PI = "<?xml ".getBytes("US-ASCII");
                END_XML_PI = "?>".getBytes("US-ASCII");
                ENCODING_NAME = "encoding".getBytes("US-ASCII");
                ENCODING_SPEC = " encoding='UTF-8'".getBytes("US-ASCII");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        final int MAX_DECLARATION_SIZE = 1024;

        // Only the first 1024 bytes are searched, or the whole array when it is shorter.
        int limit = Math.min(MAX_DECLARATION_SIZE, bytes.length);

        int start = 0;
        int end, p;

        // Trace for "<?xml version='1.0'?><a/>": "<?xml " is found at 0, so start is 6; "?>" is
        // found at 19; "encoding" is not found. The result is "<?xml version='1.0'
        // encoding='UTF-8'?><a/>".
        if ((end = indexOf(bytes, start, limit, START_XML_PI)) < 0) {
            return bytes;
        }

        start = end + START_XML_PI.length;

        if ((end = indexOf(bytes, start, limit, END_XML_PI)) < 0) {
            return bytes;
        }

        // An "encoding" found after "?>" (for example, in the content) does not count; only one
        // that lies inside the declaration leaves the bytes unchanged.
        if ((p = indexOf(bytes, start, limit, ENCODING_NAME)) >= start &&
            p < end) {
            return bytes;
        }

        // The inserted text goes immediately before "?>", and the rest of the bytes shift by its
        // length.
        byte[] modifiedBytes =
            new byte[bytes.length + ENCODING_SPEC.length];
        
        System.arraycopy(bytes, 0, modifiedBytes, 0, end);
        System.arraycopy(ENCODING_SPEC, 0, modifiedBytes, end,
                         ENCODING_SPEC.length);
        System.arraycopy(bytes, end,
                         modifiedBytes, end + ENCODING_SPEC.length,
                         bytes.length - end);

        return modifiedBytes;
    }

    /**
     * A linear search for the first match starting at a position from start up to limit; the
     * pattern itself may run past limit. An empty pattern yields -1.
     */
    private static final int indexOf(byte[] bytes, int start, int limit,
                                     byte[] pattern)
    {
        int n = pattern.length;

        if (n > 0) {
            byte b = pattern[0];

            for (int i = start; i < limit; ++i) {
                if (bytes[i] != b) {
                    continue;
                }

                boolean found = true;

                for (int j = 1; j < n; ++j) {
                    if (bytes[i + j] != pattern[j]) {
                        found = false;
                        break;
                    }
                }

                if (found) {
                    return i;
                }
            }
        }

        return -1;
    }
    
    protected void annotateInstance(Document document)
        throws IOException
    {
        // The message is sent only when a console is set; no other step below depends on the
        // console.
        if (console != null) {
            console.showMessage(
                Msg.msg("L.documentLoaded", document.getLocation()),
                0);
        }

        //--

        DocumentType docType = loadDocumentTypeForInstance(document);

        // The chosen type is stored under DOCUMENT_TYPE; a null result leaves that property unset.
        if (docType != null) {
            document.putProperty("DOCUMENT_TYPE", docType);
        }
            
        if (docType != null) {
            // A DTD-typed document drops the prefix map; other types add their preferred prefixes
            // to it, and Schema types also add "xsi" for Namespace.XSI.
            if (docType.isDTD()) {
                document.removeProperty("NAMESPACE_PREFIX_MAP");
            } else {
                Object o = document.getProperty("NAMESPACE_PREFIX_MAP");

                if (o instanceof PreferredPrefix) {
                    PreferredPrefix prefMap = (PreferredPrefix) o;
                    PrefixEntry[] entries = docType.getPreferredPrefixes(); 

                    if (entries != null) {
                        for (int i = 0; i < entries.length; ++i) {
                            PrefixEntry entry = entries[i];
                            prefMap.add(entry.namespace, entry.prefix);
                        }
                    }

                    if (docType instanceof Schema) {
                        prefMap.add(Namespace.XSI, "xsi");
                    }
                }
            }
        }

        //--

        if (detectedDocType == null && !usedDocTypeDetect) {
            DocumentTypeDetector detect = docTypeDetector();

            if (detect != null) {
                Element documentElement = document.getRootElement();
                detectedDocType = detect.detectDocumentType(documentElement,
                                                            document.getLocation()); 
            }
        }

        //--

        if (detectedDocType != null &&
            detectedDocType.preserveSpaceElements != null) {
            document.putProperty("PRESERVE_SPACE_ELEMENTS",
                                 detectedDocType.preserveSpaceElements);
        }
    }

    private DocumentType loadDocumentTypeForInstance(Document document)
        throws IOException
    {
        DocumentType docType = null;
        // Reset so that errors from a previous load are not reported for this one.
        docTypeLoader = null; 

        if (cachedDTD != null) {
            docType = cachedDTD;
            // The cached DTD is used once and then cleared.
            cachedDTD = null;
        } else {
            //--

            docType = dtdLoader.loadDocumentTypeForInstance(document);

            if (docType == null) {
                // A failed DTD load with errors yields the UnconstrainedDocumentType sentinel,
                // which stops the probes below and is turned into null at the end, while
                // getDocumentTypeErrors still reports those errors.
                if (dtdLoader.getDocumentTypeErrors().length > 0) {
                    // The document has a bad DTD declaration: keep the
                    // errors and stop probing for other document types.

                    docTypeLoader = dtdLoader; 

                    docType = UnconstrainedDocumentType.INSTANCE;
                }
            } else {
                docTypeLoader = dtdLoader; 
                // The instance document is passed along because its DTD property holds the parsed
                // declarations that cacheDTD stores.
                cacheDTD((DTD) docType, document);
            }
                        
            //--

            if (docType == null) {
                // The detector's schema locations are preferred over the instance's own xsi hints;
                // a cache hit leaves docTypeLoader null.
                if (detectedDocType != null &&
                    detectedDocType.wxsLocations != null &&
                    detectedDocType.wxsLocations.length > 0) {
                    docType = fetchWXS(detectedDocType.wxsLocations);
                } else {
                    docType = fetchWXS(document);
                }
            }

            if (docType == null) {
                Document docTypeDocument;

                if (detectedDocType != null &&
                    detectedDocType.wxsLocations != null &&
                    detectedDocType.wxsLocations.length > 0) {
                    // A dummy document carrying xsi attributes lets wxsLoader read the detector's
                    // locations as if the instance had declared them.
                    docTypeDocument = createDocTypeSource(
                        detectedDocType.wxsLocations);
                } else {
                    docTypeDocument = document;
                }
                
                docType = wxsLoader.loadDocumentTypeForInstance(
                    docTypeDocument);

                if (docType == null) {
                    if (wxsLoader.getDocumentTypeErrors().length > 0) {
                        docTypeLoader = wxsLoader; 

                        docType = UnconstrainedDocumentType.INSTANCE;
                    }
                } else {
                    docTypeLoader = wxsLoader; 

                    // Stored in the cache under the schema's target namespaces.
                    cacheWXS((Schema) docType);
                }
            }

            //--

            if (docType == null) {
                String name = null;
                
                // The RELAX NG cache is looked up by name, taken from the detector or, failing
                // that, from the instance's processing instruction; fetchRNG returns null for a
                // null or empty name.
                if (detectedDocType != null &&
                    detectedDocType.rngLocation != null) {
                    name = detectedDocType.rngName;
                } else if (getRelaxngPI(document, relaxngInfo)) {
                    name = relaxngInfo.name;
                }

                docType = fetchRNG(name);
            }

            if (docType == null) {
                String name = null;
                URL schemaURL = null;
                String mimeType = null;
                String encoding = null;

                if (detectedDocType != null &&
                    detectedDocType.rngLocation != null) {
                    name = detectedDocType.rngName;
                    schemaURL = detectedDocType.rngLocation;

                    // Syntax code 1 maps to "application/x-rng" and 2 to "application/x-rnc"; any
                    // other code passes a null MIME type to rngLoader.
                    switch (detectedDocType.rngSyntax) {
                    case 1:
                        mimeType = "application/x-rng";
                        break;
                    case 2:
                        mimeType = "application/x-rnc"; 
                        break;
                    default:
                        mimeType = null;
                        break;
                    }

                    encoding = detectedDocType.rncEncoding;
                } else if (getRelaxngPI(document, relaxngInfo)) {
                    name = relaxngInfo.name;
                    schemaURL = relaxngInfo.url;
                    
                    switch (relaxngInfo.syntax) {
                    case 1:
                        mimeType = "application/x-rng";
                        break;
                    case 2:
                        mimeType = "application/x-rnc"; 
                        break;
                    default:
                        mimeType = null;
                        break;
                    }

                    encoding = relaxngInfo.encoding;
                }

                // Loading is attempted only when a schema URL was obtained from the detector or
                // from the processing instruction.
                if (schemaURL != null) {
                    docType = rngLoader.loadDocumentType(schemaURL, mimeType,
                                                         encoding);

                    if (docType == null) {
                        if (rngLoader.getDocumentTypeErrors().length > 0) {
                            docTypeLoader = rngLoader;

                            docType = UnconstrainedDocumentType.INSTANCE;
                        }
                    } else {
                        docTypeLoader = rngLoader;

                        // Cached under the schema's name; cacheRNG skips a null or empty name.
                        cacheRNG(name, docType);
                    }
                }
            }

            //--

            if (docType == null && detectedDocType != null &&
                detectedDocType.dtdPublicId != null) {
                // Only a cache lookup by public id; a hit here does not set docTypeLoader.
                docType = fetchDTD(detectedDocType.dtdPublicId);
            }

            //--

            Document docTypeDocument = null;

            if (docType == null && detectedDocType != null &&
                detectedDocType.dtdSystemId != null) {
                // A DTD system id from the detector is loaded through a dummy document that
                // declares it; createDocTypeSource returns null if that document cannot be parsed.
                docTypeDocument =
                    createDocTypeSource(detectedDocType.dtdPublicId,
                                        detectedDocType.dtdSystemId);

                if (docTypeDocument != null) {
                    docType = dtdLoader.loadDocumentTypeForInstance(
                        docTypeDocument);
                        
                    if (docType == null) {
                        if (dtdLoader.getDocumentTypeErrors().length > 0) {
                            docTypeLoader = dtdLoader;

                            docType = UnconstrainedDocumentType.INSTANCE;
                        }
                    } else {
                        docTypeLoader = dtdLoader;

                        // docTypeDocument, not the instance, holds the DTD property for this DTD,
                        // so it is the document passed to cacheDTD.
                        cacheDTD((DTD) docType, docTypeDocument);
                    }
                }
            }

            //--

            if (docType == null && useSchemaForSchemas) {
                docType = checkSchemaForSchemas(document);
            }

            if (docType == null && useSchemaForRelaxng) {
                docType = checkSchemaForRelaxng(document);
            }

            if (docType == null && useHelperDocumentType) {
                docType = new HelperDocumentType(document);
            }
        }
        
        // The sentinel only serves to stop probing; callers receive null, and the errors remain
        // available through docTypeLoader.
        if (docType == UnconstrainedDocumentType.INSTANCE) {
            docType = null;
        }

        return docType;
    }

    private DocumentType checkSchemaForSchemas(Document document)
    {
        XMLSchemaForSchemas xsSchema = null;
        Element rootElement = document.getRootElement();

        // Namespace objects are compared by reference, just as Namespace.NONE is compared
        // elsewhere in this class.
        if (rootElement.getName().getNamespace() == Namespace.XSD) {
            xsSchema = XMLSchemaForSchemas.getInstance();
        }

        return xsSchema;
    }

    private DocumentType checkSchemaForRelaxng(Document document)
    {
        DocumentType relaxngSchema = null;
        Element rootElement = document.getRootElement();

        if (rootElement.getName().getNamespace() == Namespace.RNG) {
            relaxngSchema = RNGSchemaForSchemas.getInstance();
        }

        return relaxngSchema;
    }
    
    /**
     * Produces "<!DOCTYPE dummy SYSTEM "D">" or "<!DOCTYPE dummy PUBLIC 'P' "D">" followed by an
     * empty dummy element, so that dtdLoader can load D with no real instance.
     */
    private static final Document createDocTypeSource(String publicId,
                                                      URL systemURL)
    {
        StringBuffer sb = new StringBuffer();
                
        sb.append("<?xml version='1.0' encoding='UTF-8' ?>\n");

        if (publicId == null) {
            sb.append("<!DOCTYPE dummy SYSTEM ");
        } else {
            sb.append("<!DOCTYPE dummy PUBLIC '" + publicId + "' ");
        }
        
        appendQuoted(sb, systemURL.toExternalForm());

        sb.append(">\n");

        sb.append("<dummy/>\n");
        
        ByteArrayInputStream bais = null;

        try {
            bais = new ByteArrayInputStream(sb.toString().getBytes("UTF8"));
        } catch (UnsupportedEncodingException e) {
            // Impossible...
        }

        URL wrapperURL = FileUtil.fileToURL("bytes");
        OpenEntity entity = new OpenEntity(bais, wrapperURL.toExternalForm(),
                                           wrapperURL);

        // A fresh loader is used, so this object's parse callbacks are not triggered and the
        // instance loader's settings stay untouched.
        DocumentLoader docLoader = new DocumentLoader();
        docLoader.setAddedProperties(32);
        docLoader.setNamespaceMode(0);

        Document wrapper = null;

        try {
            // A parse failure yields null, and the caller then skips this source.
            wrapper = docLoader.load(entity);
        } catch (IOException e) {
            return null;
        }

        return wrapper;
    }

    // ~[DocumentType fetching]======================================

    private DocumentType fetchDTD(String publicId)
    {
        // Cache-only lookup keyed by public id; any exception is treated as a miss.
        DocumentTypeCache cache = docTypeCache();

        if (cache == null) {
            // Not using a document type cache.
            return null;
        }

        DocumentTypeCache.Entry cacheEntry = null;

        try {
            cacheEntry = cache.get(DocumentTypeCache.dtd(publicId), console);
        } catch (Exception e) {
            // Ignore.
        }

        if (cacheEntry == null) {
            // DTD was not cached.
            return null;
        }

        DocumentType dtd = cacheEntry.getDocumentType();

        return dtd;
    }

    private void cacheDTD(DTD dtd, Document document)
    {
        String publicId = dtd.getPublicId();

        // A DTD without a public id has no cache key and is not cached.
        if (publicId == null) {
            return;
        }
        
        DocumentTypeCache cache = docTypeCache();

        if (cache == null) {
            // Not using a document type cache.
            return;
        }

        com.jclark.xml.parse.DTD jclarkDTD = (com.jclark.xml.parse.DTD)
            document.getProperty("DTD");
        // The general entity text comes from the parsed DTD stored on the document; without it,
        // nothing is cached.
        if (jclarkDTD == null) {
            return;
        }

        String text = DTDUtil.getGeneralEntities(jclarkDTD);

        if (text != null) {
            // The wrapper's document element entity is only meaningful
            // while loading the instance, so remove its declaration.

            int p = text.indexOf("<!ENTITY " + DOCUMENT_ELEMENT_ENTITY_NAME);
            // Example: with text "<!ENTITY a 'x'><!ENTITY __wrapped_document_element__ SYSTEM
            // "doc.xml"><!ENTITY b 'y'>", p is 15 and q is the '>' that closes that declaration;
            // joining the text before p and after q leaves "<!ENTITY a 'x'><!ENTITY b 'y'>".
            if (p >= 0) {
                int q = text.indexOf('>', p + 20);

                if (q > 0) {
                    StringBuffer sb = new StringBuffer();

                    if (p > 0) {
                        sb.append(text.substring(0, p));
                    }

                    if (q + 1 < text.length()) {
                        sb.append(text.substring(q + 1));
                    }

                    text = sb.toString();
                }
            }
        }

        try {
            // The text may be null here. A write failure is ignored, so caching problems do not
            // fail the load.
            cache.put(DocumentTypeCache.dtd(publicId), dtd, text, console);
        } catch (IOException e) {
            // Ignore.
        }
    }

    /**
     * Pairs with a namespace are joined as "uri url" lines, for example "ns1 u1\nns2 u2"; if
     * several pairs lack a namespace, the last one sets noNamespaceSchemaLocation.
     */
    private final static Document createDocTypeSource(
        NamespaceURLPair[] nunPairs)
    {
        Document wrapper = new Document();
        
        Element dummy = new Element(Name.get("dummy"));
        wrapper.appendChild(dummy);

        StringBuffer schemaLocation = new StringBuffer();
        String noNamespaceSchemaLocation = null;
        
        for (int i = 0; i < nunPairs.length; ++i) {
            NamespaceURLPair nunPair = nunPairs[i];

            if (nunPair.namespace == Namespace.NONE) {
                noNamespaceSchemaLocation = nunPair.url.toExternalForm();
            } else {
                if (schemaLocation.length() > 0) {
                    schemaLocation.append('\n');
                }

                schemaLocation.append(nunPair.namespace.getURI());
                schemaLocation.append(' ');
                schemaLocation.append(nunPair.url.toExternalForm());
            }
        }

        if (schemaLocation.length() > 0) {
            dummy.putAttribute(Name.XSI_SCHEMA_LOCATION, schemaLocation.toString());
        }

        if (noNamespaceSchemaLocation != null) {
            dummy.putAttribute(Name.XSI_NO_NAMESPACE_SCHEMA_LOCATION,
                               noNamespaceSchemaLocation);
        }
        
        return wrapper;
    }
    
    private DocumentType fetchWXS(Document document)
    {
        Element documentElement = document.getRootElement();
        // The cache key comes from the xsi schema locations on the instance's root element.
        NamespaceURLPair[] nunPairs = getSchemaLocations(documentElement);

        if (nunPairs == null) {
            // No namespace hint about the schema(s) used by document.
            return null;
        }

        return fetchWXS(nunPairs);
    }

    private DocumentType fetchWXS(NamespaceURLPair[] nunPairs)
    {
        DocumentTypeCache cache = docTypeCache();

        if (cache == null) {
            // Not using a document type cache.
            return null;
        }

        // The key lists the namespace URIs in the order of the pairs.
        String[] namespaceURIs = new String[nunPairs.length];

        for (int i = 0; i < nunPairs.length; ++i) {
            Namespace namespace = nunPairs[i].namespace;
            if (namespace == Namespace.NONE) {
                // A schema without target namespace cannot be looked up
                // in the cache.

                return null;
            }

            namespaceURIs[i] = namespace.getURI();
        }

        DocumentTypeCache.Entry cacheEntry = null;

        try {
            // Any exception from the cache is treated as a miss.
            cacheEntry =
                cache.get(DocumentTypeCache.wxs(namespaceURIs), console);
        } catch (Exception e) {
            // Ignore.
        }

        if (cacheEntry == null) {
            // Document's schemas were not cached.
            return null;
        }

        DocumentType wxs = cacheEntry.getDocumentType();

        return wxs;
    }

    private void cacheWXS(Schema schema)
    {
        DocumentTypeCache cache = docTypeCache();

        if (cache == null) {
            // Not using a document type cache.
            return;
        }
        
        // The schema is keyed by its target namespaces; none, or any NONE entry, means it is not
        // cached.
        Namespace[] targetNamespaces = SchemaUtil.getTargetNamespaces(schema);

        if (targetNamespaces == null || targetNamespaces.length == 0) {
            return;
        }

        String[] namespaceURIs = new String[targetNamespaces.length];

        for (int i = 0; i < targetNamespaces.length; ++i) {
            Namespace namespace = targetNamespaces[i];
            if (namespace == Namespace.NONE) {
                return;
            }

            namespaceURIs[i] = namespace.getURI();
        }

        try {
            // No entity text is stored for schemas; a write failure is ignored.
            cache.put(DocumentTypeCache.wxs(namespaceURIs), schema, null, console);
        } catch (IOException e) {
            // Ignore.
        }
    }
    
    private DocumentType fetchRNG(String name)
    {
        if (name == null || name.length() == 0) {
            // No RELAX NG schema name to look up.
            return null;
        }
        
        DocumentTypeCache cache = docTypeCache();

        if (cache == null) {
            // Not using a document type cache.
            return null;
        }

        DocumentTypeCache.Entry cacheEntry = null;

        try {
            // Any exception from the cache is treated as a miss.
            cacheEntry = cache.get(DocumentTypeCache.rng(name), console);
        } catch (Exception e) {
            // Ignore.
        }

        if (cacheEntry == null) {
            // RNG schema was not cached.
            return null;
        }

        DocumentType rng = cacheEntry.getDocumentType();

        return rng;
    }

    private void cacheRNG(String name, DocumentType rng)
    {
        if (name == null || name.length() == 0) {
            // RELAX NG schema has no "name".
            return;
        }
        
        DocumentTypeCache cache = docTypeCache();

        if (cache == null) {
            // Not using a document type cache.
            return;
        }
        
        try {
            // No entity text is stored for RELAX NG schemas; a write failure is ignored.
            cache.put(DocumentTypeCache.rng(name), rng, null, console);
        } catch (IOException e) {
            // Ignore.
        }
    }

    private static final boolean hasRelaxngPI(Document document)
    {
        // Used by startRootElement, where only the presence of the processing instruction matters.
        return (RelaxngInfo.findPI(document) != null);
    }
        
    private static final boolean getRelaxngPI(Document document,
                                              RelaxngInfo info)
    {
        ProcessingInstruction pi = RelaxngInfo.findPI(document);

        if (pi == null) {
            return false;
        }

        // Returns false when there is no processing instruction or it cannot be parsed; callers
        // read info only after a true result.
        return RelaxngInfo.parsePI(pi, document.getLocation(), info);
    }

    /**
     * A single scratch object, refilled by each getRelaxngPI call.
     */
    private RelaxngInfo relaxngInfo = new RelaxngInfo();
}
