package com.obdelio.xml.save;

import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.load.CharEntities;
import com.obdelio.xml.load.EntityRef;
import com.obdelio.xml.load.XInclusion;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.sxpath.ElementMatcher;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xml.validate.DiagnosticUtil;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.SchemaKind;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
   This class implements the serialization algorithm.
*/
public class DocumentWriter
{
    protected Writer out;
    protected QNameHelper qNameHelper;
    protected TextHelper textHelper;
    protected boolean preserveInclusions;
    protected boolean filterDuplicateIDs;
    protected DiagnosticUtil.DuplicateIDFilter duplicateIDFilter;
    protected ElementMatcher cdataSections;
    protected DocumentType documentType;

    protected static final class AttributeComparator
        implements Comparator<Attribute>
    {
        public int compare(Attribute attr1, Attribute attr2) {
            // Sorting by attribute name.
            return attr1.name.compareTo(attr2.name);
        }
    }

    protected static final AttributeComparator attributeComparator =
        new AttributeComparator();

    // Set from system property XXE_PREDECLARE_NAMESPACE_PREFIXES.
    protected static boolean alwaysPredeclarePrefixPrefs;

    static {
        String value =
            System.getProperty("XXE_PREDECLARE_NAMESPACE_PREFIXES");
        alwaysPredeclarePrefixPrefs = (value != null && value.length() > 0);
    }

    public DocumentWriter(Writer out) {
        this.out = out;

        qNameHelper = new QNameHelper();
        textHelper = new TextHelper();

        preserveInclusions = true; // See setPreserveInclusions().
        filterDuplicateIDs = true; // See setFilterDuplicateIDs().

        duplicateIDFilter = null;
        cdataSections = null;
        documentType = null; // See setDocumentType().
    }

    // Here, the term "encoding" refers to the character set
    // in which the characters emitted by this class are encoded.
    // To convert the output stream write by this class to a
    // sequence of bytes having a particular encoding, the
    // application does something like:
    //
    // OutputStreamWriter out = new OutputStreamWriter(
    //     bytes, documentWriter.getEncoding());

    /**
       Sets output encoding.
    */
    public void setEncoding(String encoding)
        throws UnsupportedEncodingException
    {
        textHelper.setEncoding(encoding);
    }

    /**
       Returns output encoding.
    */
    public String getEncoding() {
        return textHelper.getEncoding();
    }

    /**
       Sets the {@link CharEntities} to use.
    */
    public void setCharEntities(CharEntities charEntities) {
        textHelper.setCharEntities(charEntities);
    }

    /**
       Returns the {@link CharEntities} to use.
    */
    public CharEntities getCharEntities() {
        return textHelper.getCharEntities();
    }

    /**
       Sets the ranges of characters saved as entity references.
    */
    public void setCharsSavedAsEntityRefs(CharRange[] ranges) {
        textHelper.setCharsSavedAsEntityRefs(ranges);
    }

    /**
       See {@link #setCharsSavedAsEntityRefs}.
    */
    public CharRange[] getCharsSavedAsEntityRefs() {
        return textHelper.getCharsSavedAsEntityRefs();
    }

    /**
       Sets namespace prefix preferences.
    */
    public void setPrefixPreferences(PrefixEntry[] prefixes) {
        qNameHelper.setPrefixPreferences(prefixes);
    }

    /**
       Gets namespace prefix preferences.
       @see #setPrefixPreferences
    */
    public PrefixEntry[] getPrefixPreferences() {
        return qNameHelper.getPrefixPreferences();
    }

    /**
       Controls how inclusions are saved. If true, document's inclusions
       are not expanded and maintained by keeping the same <i>inclusion
       markers</i>. Default value is true. If false, document's
       inclusions are reduced to their included nodes and inclusion
       markers are discarded.
     */
    public void setPreserveInclusions(boolean preserveInclusions) {
        this.preserveInclusions = preserveInclusions;
    }

    /**
       See {@link #setPreserveInclusions}.
     */
    public boolean getPreserveInclusions() {
        return preserveInclusions;
    }

    /**
       Controls whether duplicate IDs are filtered when a document
       is saved without preserving its inclusions.
       Default value is true.
     */
    public void setFilterDuplicateIDs(boolean filterDuplicateIDs) {
        this.filterDuplicateIDs = filterDuplicateIDs;
    }

    /**
       See {@link #setFilterDuplicateIDs}.
     */
    public boolean getFilterDuplicateIDs() {
        return filterDuplicateIDs;
    }

    /**
       Sets the list of elements to save their content (text) as CData
       sections. A text chunk containing "]]&gt;" is saved as ordinary
       escaped text.
     */
    public void setCdataSectionElements(XPath[] xpaths) {
        if (xpaths != null && xpaths.length > 0) {
            cdataSections = new ElementMatcher(xpaths);
        } else {
            cdataSections = null;
        }
    }

    /**
       See {@link #setCdataSectionElements}.
     */
    public XPath[] getCdataSectionElements() {
        return (cdataSections == null) ? null : cdataSections.xpaths;
    }

    /**
       Specifies the type of document to save. The default value is null,
       which means the XML document to save is not based on any
       DocumentType.

       <p>Namespace prefix preferences are predeclared in the root element
       unless the document type is DTD-based.
    */
    public void setDocumentType(DocumentType documentType) {
        this.documentType = documentType;

        boolean predeclare = (documentType == null ||
                              documentType.getSchemaKind() !=
                              SchemaKind.DTD ||
                              alwaysPredeclarePrefixPrefs);
        qNameHelper.setPredeclarePrefixPreferences(predeclare);
    }

    /**
       See {@link #setDocumentType}.
     */
    public DocumentType getDocumentType() {
        return documentType;
    }

    ///////////////////////////////////////////////////////////////////////

    /**
       Saves the entire specified document.
    */
    public void write(Document document) throws IOException {
        beginWrite(document);

        for (Node p = document.getFirstChild(); p != null; ) {
            // Runs of adjacent siblings sharing the same Inclusion object are grouped so the
            // inclusion is written once; nextFirst ends up past the last node of the run.
            Node nextFirst = p.getNextSibling();

            Inclusion inclusion;
            // Inclusion identity is compared with != on purpose: two separate references to the
            // same entity are distinct objects and are written separately.
            if (preserveInclusions && (inclusion = p.getInclusion()) != null) {
                Node q = p;

                for (Node n = nextFirst; n != null;
                     n = n.getNextSibling()) {
                    Inclusion nInclusion = n.getInclusion();
                    if (nInclusion != inclusion) {
                        break;
                    }

                    q = n;
                    nextFirst = n.getNextSibling();
                }

                writeInclusion(inclusion, p, q);
            } else {
                switch (p.getType()) {
                case COMMENT:
                    writeComment((Comment) p);
                    break;
                case PROCESSING_INSTRUCTION:
                    writeProcessingInstruction((ProcessingInstruction) p);
                    break;
                case DOCUMENT_TYPE_DECLARATION:
                    writeDocumentTypeDeclaration((DocumentTypeDeclaration) p);
                    break;
                case ELEMENT:
                    writeElement((Element) p);
                    break;
                }
            }

            // A newline follows each top-level node, including after the root element, so prologue
            // and epilogue items each sit on their own line.
            out.write('\n');
            p = nextFirst;
        }

        endWrite(document);
    }

    protected void beginWrite(Document document)
        throws IOException
    {
        // Duplicate IDs can only arise when inclusions are expanded, since the same included
        // content may then be written several times; with inclusions preserved no filter is
        // created.
        if (!preserveInclusions) {
            if (filterDuplicateIDs) {
                // The filter stays set on this writer after the document is written; writing a
                // single element clears it in beginWrite(Element).
                duplicateIDFilter =
                    DiagnosticUtil.createDuplicateIDFilter(document);
            }
        }
    }

    protected void endWrite(Document document)
        throws IOException
    {
        flush();
    }

    /**
       Convenience method which saves the specified element and its
       contents.
    */
    public void write(Element element) throws IOException {
        beginWrite(element);

        writeElement(element);

        endWrite(element);
    }

    protected void beginWrite(Element element)
        throws IOException
    {
        // A lone element is written without ID filtering, even if a filter was left from an
        // earlier document write.
        duplicateIDFilter = null;
    }

    protected void endWrite(Element element)
        throws IOException
    {
        flush();
    }

    /**
       Flushes the output stream managed by this class and sends
       any buffered output characters to its destination.
    */
    public void flush() throws IOException {
        out.flush();
    }

    /**
       Returns the output stream managed by this class.
     */
    public Writer getWriter() {
        return out;
    }

    ///////////////////////////////////////////////////////////////////////

    protected void writeDocumentTypeDeclaration(DocumentTypeDeclaration declaration)
        throws IOException
    {
        out.write("<!DOCTYPE ");
        out.write(declaration.rootElementName);

        String systemID = declaration.systemId;
        if (systemID != null) {
            String publicID = declaration.publicId;
            if (publicID == null) {
                out.write(" SYSTEM ");
            } else {
                out.write(" PUBLIC \"");
                out.write(publicID);
                out.write("\"\n");
            }

            // A system literal may contain either quote but not both; double quotes are used
            // unless the identifier contains one.
            char quote = (systemID.indexOf('"') < 0) ? '"' : '\'';

            out.write(quote);
            out.write(systemID);
            out.write(quote);
        }

        String internalSubset = declaration.internalSubset;
        if (internalSubset != null) {
            // An internal subset made only of whitespace is dropped so no empty " [ ]" is written.
            internalSubset = internalSubset.trim();
            if (internalSubset.length() == 0) {
                internalSubset = null;
            }
        }

        if (internalSubset != null) {
            out.write(" [\n");
            out.write(internalSubset);
            out.write("\n]");
        }

        out.write('>');
    }

    protected void writeComment(Comment comment)
        throws IOException
    {
        checkComment(comment);
        out.write("<!--");
        out.write(comment.getText());
        out.write("-->");
    }

    protected static void checkComment(Comment comment)
        throws IOException
    {
        String text = comment.getText();
        // XML forbids "--" inside a comment and a trailing "-" which would form "--->"; the
        // comment is rejected rather than altered.
        if (text.indexOf("--") >= 0 || text.endsWith("-")) {
            throw new IOException(Msg.msg("badCommentChars", shorten(text)));
        }
    }

    protected static String shorten(String s) {
        int length = s.length();
        String t;

        // Strings up to 70 chars are kept whole; longer ones keep the first 33 and last 32 chars,
        // e.g. 100 chars give 33 + " ... " + 32 = 70 chars.
        if (length <= 66 + 4) {
            t = s;
        } else {
            t = s.substring(0, 33) +
                " ... " +
                s.substring(length - 32);
        }
        // Line breaks are turned into spaces so the message stays on one line.
        if (t.indexOf('\r') >= 0) {
            t = t.replace('\r', ' ');
        }
        if (t.indexOf('\n') >= 0) {
            t = t.replace('\n', ' ');
        }

        return t;
    }

    protected void writeProcessingInstruction(ProcessingInstruction pi)
        throws IOException
    {
        checkProcessingInstruction(pi);
        out.write("<?");
        out.write(pi.getTarget());
        out.write(' ');
        out.write(pi.getText());
        out.write("?>");
    }

    protected static void checkProcessingInstruction(ProcessingInstruction pi)
        throws IOException
    {
        String target = pi.getTarget();
        // The target is checked only as an XML Name here; a target such as "xml" passes this
        // check.
        if (!XMLText.isName(target)) {
            throw new IOException(Msg.msg("badPITarget", target));
        }

        String text = pi.getText();
        if (text.indexOf("?>") >= 0) {
            throw new IOException(Msg.msg("badPIChars", shorten(text)));
        }
    }

    protected void writeInclusion(Inclusion inclusion, Node firstNode, Node lastNode)
        throws IOException
    {
        if (inclusion instanceof EntityRef) {
            writeEntityRef((EntityRef) inclusion);
        } else if (inclusion instanceof XInclusion) {
            // For XInclude, uninclude() turns the run firstNode..lastNode back into the nodes to
            // write, typically the xi:include element, so they are written as ordinary content.
            Node[] children = ((XInclusion) inclusion).uninclude(firstNode, lastNode);
            for (int i = 0; i < children.length; ++i) {
                Node p = children[i];

                switch (p.getType()) {
                case COMMENT:
                    writeComment((Comment) p);
                    break;
                case PROCESSING_INSTRUCTION:
                    writeProcessingInstruction((ProcessingInstruction) p);
                    break;
                case ELEMENT:
                    writeElement((Element) p);
                    break;
                case TEXT:
                    writeText((Text) p);
                    break;
                }
            }
        } else {
            throw new IOException(Msg.msg("unsupportedInclusion",
                                          inclusion.getClass().getName()));
        }
    }

    protected void writeEntityRef(EntityRef inclusion)
        throws IOException
    {
        out.write('&');
        out.write(inclusion.name);
        out.write(';');
    }

    ///////////////////////////////////////////////////////////////////////

    protected void writeElement(Element element)
        throws IOException
    {
       // The frame must be pushed before any QName is computed, because toQName() records new
       // namespace declarations in the current frame.
       pushElement(element); // namespace push

        Name name = element.getName();
        // The element QName is computed before the attribute QNames so the default namespace for
        // this element is settled first; writeFrame() then lists every declaration gathered for
        // the frame.
        String qName = qNameHelper.toQName(name, false);

        writeStartTag(qName);
        writeAttributes(element);
        writeFrame(); // namespace declarations

        // The newline is placed inside the tag, before ">", so line breaks are added without
        // creating whitespace text nodes.
        out.write("\n>");
        writeElementProperties(element);

        for (Node p = element.getFirstChild(); p != null; ) {
            Node nextFirst = p.getNextSibling();

            Inclusion inclusion;
            if (preserveInclusions && (inclusion = p.getInclusion()) != null) {
                Node q = p;

                for (Node n = nextFirst; n != null;
                     n = n.getNextSibling()) {
                    Inclusion nInclusion = n.getInclusion();
                    if (nInclusion != inclusion) {
                        break;
                    }

                    q = n;
                    nextFirst = n.getNextSibling();
                }

                writeInclusion(inclusion, p, q);
            } else {
                switch (p.getType()) {
                case COMMENT:
                    // cdataSections don't apply to comments, PIs.
                    writeComment((Comment) p);
                    break;
                case PROCESSING_INSTRUCTION:
                    writeProcessingInstruction((ProcessingInstruction) p);
                    break;
                case ELEMENT:
                    writeElement((Element) p);
                    break;
                case TEXT:
                    // The CDATA match is tested on the parent element, so all its direct text
                    // children become CDATA sections but text inside child elements does not.
                    if (cdataSections != null && cdataSections.match(element)) {
                        writeCDATA((Text) p);
                    } else {
                        writeText((Text) p);
                    }
                    break;
                }
            }

            p = nextFirst;
        }

        // The same qName string is reused so the end tag matches the start tag even if prefixes
        // change later.
        writeEndTag(qName);

        popElement(); // namespace pop
    }

    /**
     * Returns true if element has no content: no child, or a single empty
     * text node. Subclasses may write such elements as empty-element tags.
     */
    protected boolean isEmptyElement(Element element)
    {
        switch (element.getChildCount()) {
        case 0:
            return true;
        case 1:
            Node child = element.getFirstChild();
            return (child.getType() == Node.Type.TEXT) &&
                (((Text) child).getTextLength() == 0);
        default:
            return false;
        }
    }

    /**
     * Called right after the start tag of element is written, before its
     * content. Lets subclasses write what they keep about an element other
     * than its attributes (e.g. as a processing instruction). Does nothing
     * by default.
     */
    protected void writeElementProperties(Element element)
        throws IOException
    {
    }

    protected void writeStartTag(String qName)
        throws IOException
    {
        out.write('<');
        out.write(qName);
    }

    protected void writeAttributes(Element element) 
        throws IOException
    {
        // The single-attribute case skips building and sorting an array.
        switch (element.getAttributeCount()) {
        case 0:
            break;

        case 1:
            Attribute attr = element.getAttributes().next();

            String value = attr.value;
            if (duplicateIDFilter != null) {
                value = duplicateIDFilter.filter(element, attr.name, value);
            }

            String qName = qNameHelper.toQName(attr.name, true);
            writeAttribute(qName, value);
            break;

        default:
            Attribute[] attributes = element.getAllAttributes();
            // Attributes are sorted by name so output order is stable from one save to the next.
            Arrays.sort(attributes, attributeComparator);

            for (int i = 0; i < attributes.length; ++i) {
                attr = attributes[i];

                value = attr.value;
                if (duplicateIDFilter != null) {
                    value = duplicateIDFilter.filter(element, attr.name, value);
                }

                qName = qNameHelper.toQName(attr.name, true);
                writeAttribute(qName, value);
            }
            break;
        }
    }

    protected void writeFrame() 
        throws IOException
    {
        // The list alternates attribute name and value: xmlns or xmlns:prefix, then the namespace
        // URI.
        List list = qNameHelper.listFrame();
        int i = 0, n = list.size();

        while (i < n) {
            String qName = (String) list.get(i++);
            String value = (String) list.get(i++);
            writeAttribute(qName, value);
        }
    }

    protected void writeAttribute(String qName, String value)
        throws IOException
    {
        out.write('\n');
        out.write(qName);
        out.write("=\"");

        // Escaped as an attribute value.
        StringBuilder buffer = new StringBuilder();
        char[] chars = value.toCharArray();

        // The first argument true asks for attribute-value escaping, which differs from the
        // escaping of text content.
        textHelper.escapeXML(true, chars, 0, chars.length, buffer);
        out.write(buffer.toString());
        out.write('"');
    }

    protected void writeEndTag(String qName)
        throws IOException
    {
        out.write("</");
        out.write(qName);
        out.write("\n>");
    }

    protected void writeCDATA(Text text) 
        throws IOException
    {
        String s = text.getText();

        // "]]>" would end the section early, so such text falls back to escaped text.
        if (s.indexOf("]]>") < 0) {
            out.write("<![CDATA[");
            out.write(s);
            out.write("]]>");
        } else {
            // Cannot create a CDATA section !
            writeText(text);
        }
    }

    protected void writeText(Text text)
        throws IOException
    {
        StringBuilder buffer = new StringBuilder();

        textHelper.escapeXML(false,
                             text.getTextChars(), 0, text.getTextLength(),
                             buffer);
        out.write(buffer.toString());
    }

    protected void pushElement(Element element) {
        qNameHelper.pushFrame();
    }

    protected void popElement() {
        qNameHelper.popFrame();
    }

    /**
       Adds an xml:base attribute to each element, inside an inclusion (or
       anywhere when <code>inInclusion</code> is true), whose source URL
       differs from its parent's, so that the relative references of the
       included elements keep their meaning once the inclusions are expanded.
    */
    public static void addXMLBase(Document document, boolean inInclusion) {
        Element root = document.getRootElement();
        if (root != null) {
            addXMLBase(root, inInclusion);
        }
    }

    private static void addXMLBase(Element element, boolean inInclusion) {
        inInclusion = inInclusion || (element.getInclusion() != null);

        URL sourceURL = element.getSourceURL();
        URL parentURL = element.getParent().getSourceURL();
        if (inInclusion && sourceURL != null && !sourceURL.equals(parentURL)) {
            element.putAttribute(Name.XML_BASE, (parentURL == null)
                                 ? sourceURL.toExternalForm()
                                 : URLUtil.getRawRelativePath(sourceURL, parentURL));
        }

        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                addXMLBase((Element) child, inInclusion);
            }
        }
    }
}
