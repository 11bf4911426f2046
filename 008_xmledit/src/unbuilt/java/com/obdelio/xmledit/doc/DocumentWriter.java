package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.PrefixEntry;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * A class used when saving {@link Document XML documents}.
 *
 * <p>This class preserves all XML constructs, including comments and processing
 * instructions, and does not pretty print XML.</p>
 */
public class DocumentWriter
{
    public static final String[] KNOWN_ENCODINGS =
    {
        "ISO-8859-1",
        "ISO-8859-13",
        "ISO-8859-15",
        "ISO-8859-2",
        "ISO-8859-3",
        "ISO-8859-4",
        "ISO-8859-5",
        "ISO-8859-7",
        "ISO-8859-9",
        "KOI8-R",
        "MacRoman",
        "US-ASCII",
        "UTF-16",
        "UTF-8",
        "Windows-1250",
        "Windows-1251",
        "Windows-1252",
        "Windows-1253",
        "Windows-1257"
    };

    private static final byte SINGLE_BYTE = 0x01;
    private static final byte ASCII_SUPERSET = 0x02;

    /**
     * Same order as KNOWN_ENCODINGS; setEncoding looks up the flags by index into that array, so
     * both arrays must be edited together.
     */
    private static final byte[] ENCODING_FLAGS =
    {
        /* "ISO-8859-1" */ SINGLE_BYTE | ASCII_SUPERSET,
        /* "ISO-8859-13" */ SINGLE_BYTE | ASCII_SUPERSET,
        /* "ISO-8859-15" */ SINGLE_BYTE | ASCII_SUPERSET,
        /* "ISO-8859-2" */ SINGLE_BYTE | ASCII_SUPERSET,
        /* "ISO-8859-3" */ SINGLE_BYTE | ASCII_SUPERSET,
        /* "ISO-8859-4" */ SINGLE_BYTE | ASCII_SUPERSET,
        /* "ISO-8859-5" */ SINGLE_BYTE | ASCII_SUPERSET,
        /* "ISO-8859-7" */ SINGLE_BYTE | ASCII_SUPERSET,
        /* "ISO-8859-9" */ SINGLE_BYTE | ASCII_SUPERSET,
        /* "KOI8-R" */ SINGLE_BYTE | ASCII_SUPERSET,
        /* "MacRoman" */ SINGLE_BYTE | ASCII_SUPERSET,
        /* "US-ASCII" */ SINGLE_BYTE | ASCII_SUPERSET,
        /* "UTF-16" */ 0,
        /* "UTF-8" */ 0,
        /* "Windows-1250" */ SINGLE_BYTE | ASCII_SUPERSET,
        /* "Windows-1251" */ SINGLE_BYTE | ASCII_SUPERSET,
        /* "Windows-1252" */ SINGLE_BYTE | ASCII_SUPERSET,
        /* "Windows-1253" */ SINGLE_BYTE | ASCII_SUPERSET,
        /* "Windows-1257" */ SINGLE_BYTE | ASCII_SUPERSET,
    };

    /**
     * Preserve entity references.
     *
     * <p>Used with
     * {@link DocumentWriter#setPreserveInclusions DocumentWriter.setPreserveInclusions}.
     * </p>
     */
    public static final int PRESERVE_ENTITY_REFERENCES = 1;

    /**
     * Preserve xi:include.
     *
     * <p>Used with
     * {@link DocumentWriter#setPreserveInclusions DocumentWriter.setPreserveInclusions}.
     * </p>
     */
    public static final int PRESERVE_XINCLUDES = 2;

    /**
     * Preserve resolved inclusions.
     *
     * <p>Used with
     * {@link DocumentWriter#setPreserveInclusions DocumentWriter.setPreserveInclusions}.
     * </p>
     */
    public static final int PRESERVE_INCLUSIONS = 3;

    /**
     * Saves character data in the Unicode encoding.
     */
    protected static final class UnicodeCharSet implements CharSet
    {
        public boolean contains(char c)
        {
            return true;
        }
    }

    /**
     * Saves character data in the US-ASCII encoding.
     */
    protected static final class ASCIICharSet implements CharSet
    {
        public boolean contains(char c)
        {
            return c <= 127;
        }
    }

    /**
     * Saves character data in the ISO-8859-1 (Latin1) encoding.
     */
    protected static final class Latin1CharSet implements CharSet
    {
        public boolean contains(char c)
        {
            return c <= 255;
        }
    }

    /**
     * Superclass of all single-byte encodings (each character representable in this
     * encoding is encoded in one byte).
     */
    protected static class SingleByteCharSet implements CharSet
    {
        protected char[] chars;

        public SingleByteCharSet(String encoding)
            throws UnsupportedEncodingException
        {
            // Decodes every byte value 0-255 in the encoding to list its whole repertoire; the
            // array is sorted so contains can binary search it.
            byte[] bytes = new byte[256];
            for (int i = 0; i < 256; ++i) {
                bytes[i] = (byte) i;
            }

            chars = new String(bytes, encoding).toCharArray();
            Arrays.sort(chars);
        }

        public boolean contains(char c)
        {
            return Arrays.binarySearch(chars, c) >= 0;
        }
    }

    /**
     * Superclass of all ASCII-compatible (bytes in range [0-127] are encoded as [0-127])
     * single-byte encodings.
     */
    protected static final class ASCIISuperset extends SingleByteCharSet
    {
        public ASCIISuperset(String encoding)
            throws UnsupportedEncodingException
        {
            super(encoding);
        }

        public boolean contains(char c)
        {
            // Skips the binary search for ASCII, which every ASCII superset encodes as itself.
            return (c <= 127) || (Arrays.binarySearch(chars, c) >= 0);
        }
    }

    /**
     * Saves character data in an arbitrary encoding.
     */
    protected static final class CharSetImpl implements CharSet
    {
        private CharsetEncoder encoder;

        public CharSetImpl(String encoding)
            throws IllegalCharsetNameException,
                   UnsupportedCharsetException,
                   UnsupportedOperationException
        {
            encoder = Charset.forName(encoding).newEncoder();
        }

        public boolean contains(char c)
        {
            return encoder.canEncode(c);
        }
    }

    /**
     * Encoding to use during saving, as specified in the XML declaration. Default is
     * "UTF-8".
     */
    protected String xmlEncoding = "UTF-8";

    /**
     * Used to determine if a character can be output literally (A.K.A. is present in the
     * character repertoire of the {@link #xmlEncoding encoding to use} during saving)
     * or must be escaped to a character entity reference or output as a numeric character
     * reference.
     */
    protected CharSet charSet = new UnicodeCharSet();

    /**
     * Whether to output characters as character entity references whenever possible.
     *
     * <p>Default is <code>false</code>.</p>
     */
    protected boolean saveCharsAsEntityRefs = false;

    /**
     * List of character ranges which should be <em>always</em> output as character entity
     * references. Only used when {@link #saveCharsAsEntityRefs} is <code>true</code>.
     */
    protected CharRange[] charsSavedAsEntityRefs = null;

    /**
     * Elements which must be saved with a CDATA section instead of text.
     */
    protected ElementMatcher cdataSections = null;

    // Key and value: target of an ignored processing instruction.
    private HashMap ignoredPIs = null;

    /**
     * The preferred prefixes.
     */
    protected PrefixEntry[] preferredPrefixes = null;

    private Namespace defaultNS = Namespace.NONE;
    private HashMap namespacePrefixes = new HashMap();
    private HashMap prefixesInUse = new HashMap();

    /**
     * One slot per open element, holding the namespace bound to the empty prefix in that element.
     */
    private Namespace[] emptyPrefixNSStack = new Namespace[10];
    private int emptyPrefixNSStackSize = 0;

    /**
     * Namespace entries declared on open elements, each element's group sitting on a null marker.
     */
    private NamespaceEntry[] inScopeStack = new NamespaceEntry[10];
    private int inScopeStackSize = 0;
    private HashMap inScopeSet = new HashMap();
    /**
     * Reusable lookup key; only its namespace field is set before each get, so no entry is
     * allocated per lookup.
     */
    private NamespaceEntry probe = new NamespaceEntry(null, null);

    /**
     * Preserve inclusions through XInclude.
     */
    protected boolean preserveXIncludes = false;

    /**
     * Preserve inclusions through general entities.
     */
    protected boolean preserveEntityRefs = false;

    private CharEntities charEnts = null;
    private boolean hasCharEnts = false;

    /**
     * Key: entity public id + "\n" + entity system id<br>
     * Value: entity name
     */
    private HashMap entityNames = null;

    /**
     * The character stream being written to.
     */
    protected Writer out = null;

    private static final class NamespaceEntry
    {
        public Namespace namespace;
        public String prefix;

        public NamespaceEntry(Namespace namespace, String prefix)
        {
            this.namespace = namespace;
            this.prefix = prefix;
        }

        /**
         * Entries compare by namespace identity only, ignoring the prefix, so probe can look up
         * the entry for a namespace in inScopeSet and namespacePrefixes.
         */
        public boolean equals(Object obj)
        {
            if (obj == null || !(obj instanceof NamespaceEntry)) {
                return false;
            }
            return this.namespace == ((NamespaceEntry) obj).namespace;
        }

        public int hashCode()
        {
            return System.identityHashCode(this.namespace);
        }
    }

    // =========================================================================

    private static final class AttributeComparator implements Comparator
    {
        public int compare(Object a1, Object a2)
        {
            return ((Attribute) a1).name.compareTo(((Attribute) a2).name);
        }
    }

    private static final AttributeComparator attributeComparator =
        new AttributeComparator();

    // =========================================================================

    /**
     * Tests if the specified encoding belongs to the set of {@link #KNOWN_ENCODINGS
     * known encodings}.
     */
    public static final boolean isKnownEncoding(String encoding)
    {
        for (int i = 0; i < KNOWN_ENCODINGS.length; ++i) {
            if (KNOWN_ENCODINGS[i].equalsIgnoreCase(encoding)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the {@link #xmlEncoding encoding to use} during saving.
     *
     * <p>Default encoding is "UTF-8".</p>
     */
    public void setEncoding(String xmlEncoding)
    {
        try {
            // takes care of e.g. "ASCII" != "US-ASCII"
            this.xmlEncoding = Charset.forName(xmlEncoding).name();
        } catch (Exception ignored) {
            this.xmlEncoding = xmlEncoding;
        }

        charSet = null;

        // for better performance, we use a special class for some encodings.

        if (this.xmlEncoding.toLowerCase().startsWith("utf")) {
            // all UTF-xxx encodings
            charSet = new UnicodeCharSet();
        } else if ("iso-8859-1".equalsIgnoreCase(this.xmlEncoding)) {
            charSet = new Latin1CharSet();
        } else if ("us-ascii".equalsIgnoreCase(this.xmlEncoding)) {
            charSet = new ASCIICharSet();
        } else {
            int encodingIndex = -1;
            for (int i = 0; i < KNOWN_ENCODINGS.length; ++i) {
                if (KNOWN_ENCODINGS[i].equalsIgnoreCase(this.xmlEncoding)) {
                    encodingIndex = i;
                    break;
                }
            }

            try {
                // Encodings not in KNOWN_ENCODINGS go through a CharsetEncoder; a known multibyte
                // one leaves charSet null and falls back to Unicode below.
                if (encodingIndex < 0) {
                    charSet = new CharSetImpl(this.xmlEncoding);
                } else if ((ENCODING_FLAGS[encodingIndex] & SINGLE_BYTE) != 0) {
                    if ((ENCODING_FLAGS[encodingIndex] & ASCII_SUPERSET) != 0) {
                        charSet = new ASCIISuperset(this.xmlEncoding);
                    } else {
                        charSet = new SingleByteCharSet(this.xmlEncoding);
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // A failed encoder or decoder leaves charSet null; every character is then written
        // literally.
        if (charSet == null) {
            // fall back to Unicode whenever the specified encoding is not supported
            charSet = new UnicodeCharSet();
        }
    }

    /**
     * {@link #xmlEncoding Encoding to use} during saving.
     */
    public String getEncoding()
    {
        return xmlEncoding;
    }

    /**
     * Sets the {@link #preferredPrefixes preferred prefixes} used during saving.
     *
     * <p>Entries for the no-namespace or XML namespace, and entries whose prefix is not
     * an NCName or starts with "xml", are ignored. An entry with an empty prefix sets
     * the default namespace.</p>
     */
    public void setPreferredPrefixes(PrefixEntry[] preferredPrefixes)
    {
        // null means no empty-prefix entry has been seen yet; if none is found it becomes NONE
        // below. When several entries have an empty prefix, the last one wins.
        defaultNS = null;

        if (preferredPrefixes != null) {
            // Eliminate overlap.
            LinearHashtable ht = new LinearHashtable();
            PrefixEntry p;
            int n;

            for (int i = 0; i < preferredPrefixes.length; ++i) {
                p = preferredPrefixes[i];

                if (p.namespace == Namespace.NONE) {
                    // ignored (hard-coded).
                    continue;
                }
                if (p.namespace == Namespace.XML) {
                    // ignored (hard-coded).
                    continue;
                }

                n = p.prefix.length();
                if (n <= 0) {
                    defaultNS = p.namespace;
                } else {
                    if (!XMLUtil.isNCName(p.prefix)) {
                        // ignored (either ill-formed or forbidden).
                        continue;
                    }
                    if (p.prefix.regionMatches(true, 0, "xml", 0, 3)) {
                        // ignored (forbidden).
                        continue;
                    }
                    // The entry is used as both key and value, so entries that PrefixEntry treats
                    // as equal keep only one copy.
                    ht.put(p, p);
                }
            }

            // The filtered and sorted copy replaces the argument, so getPreferredPrefixes returns
            // it rather than the array the caller passed in.
            preferredPrefixes = new PrefixEntry[ht.size()];
            ht.copyElementsInto(preferredPrefixes);
            if (preferredPrefixes.length > 1) {
                Arrays.sort(preferredPrefixes);
            }
        }

        if (defaultNS == null) {
            defaultNS = Namespace.NONE;
        }
        this.preferredPrefixes = preferredPrefixes;
    }

    /**
     * Returns the value of the last
     * {@link #setPreferredPrefixes setPreferredPrefixes} call.
     */
    public PrefixEntry[] getPreferredPrefixes()
    {
        return preferredPrefixes;
    }

    /**
     * Sets which inclusions must be preserved during saving.
     *
     * <p>(A.K.A preserve inclusions in the source document that were introduced by
     * xinclude or by general entity references.)</p>
     *
     * @param flags combination of:
     *   <ul>
     *     <li> {@link #PRESERVE_ENTITY_REFERENCES}: preserve
     *          inclusions through general entity references in the saved document.</li>
     *     <li> {@link #PRESERVE_XINCLUDES}: preserve
     *          inclusions through XInclude in the saved document.</li>
     *   </ul>
     */
    public void setPreserveInclusions(int flags)
    {
        preserveEntityRefs = (flags & PRESERVE_ENTITY_REFERENCES) != 0;
        preserveXIncludes = (flags & PRESERVE_XINCLUDES) != 0;
    }

    /**
     * Returns the value of the last call to {@link #setPreserveInclusions
     * setPreserveInclusions}.
     */
    public int getPreserveInclusions()
    {
        int flags = 0;
        if (preserveEntityRefs) {
            flags |= PRESERVE_ENTITY_REFERENCES;
        }
        if (preserveXIncludes) {
            flags |= PRESERVE_XINCLUDES;
        }
        return flags;
    }

    /**
     * Sets the {@link #cdataSections XPath expressions} identifying elements which must
     * be serialized using a CDATA section instead of text.
     */
    public void setCdataSectionElements(XPath[] xpaths)
    {
        if (xpaths != null && xpaths.length > 0) {
            cdataSections = new ElementMatcher(xpaths);
        } else {
            cdataSections = null;
        }
    }

    /**
     * The value of the last call to {@link #setCdataSectionElements
     * setCdataSectionElements}.
     */
    public XPath[] getCdataSectionElements()
    {
        return (cdataSections == null) ? null : cdataSections.getXPaths();
    }

    /**
     * Sets whether to output characters not included in the output encoding as character
     * entity references, when the document defines such references.
     *
     * @see #setEncoding
     */
    public void setSaveCharsAsEntityRefs(boolean saveCharsAsEntityRefs)
    {
        this.saveCharsAsEntityRefs = saveCharsAsEntityRefs;
    }

    /**
     * The value of the last call to {@link #setSaveCharsAsEntityRefs
     * setSaveCharsAsEntityRefs}.
     */
    public boolean getSaveCharsAsEntityRefs()
    {
        return saveCharsAsEntityRefs;
    }

    /**
     * Sets a list of Unicode character ranges which must be always output as entity
     * references.
     *
     * <p>This list is only used when {@link #saveCharsAsEntityRefs} is
     * <code>true</code>.</p>
     *
     * @param ranges a list of character ranges which must be always output as character
     * entity references.
     */
    public void setCharsSavedAsEntityRefs(CharRange[] ranges)
    {
        if (ranges != null) {
            if (ranges.length == 0) {
                // An empty array is stored as null, so escapeXML only has to test for null. The
                // non-empty array is sorted in place for CharRange.contains.
                ranges = null;
            } else if (ranges.length > 1) {
                Arrays.sort(ranges);
            }
        }

        this.charsSavedAsEntityRefs = ranges;
    }

    /**
     * The value of the last call to {@link #setCharsSavedAsEntityRefs
     * setCharsSavedAsEntityRefs}.
     */
    public CharRange[] getCharsSavedAsEntityRefs()
    {
        return charsSavedAsEntityRefs;
    }

    /**
     * Sets the list of processing instructions to be not output during saving.
     *
     * @param targets names of the processing instructions which should be not output when
     * saving. <code>null</code> means "don't ignore any processing instruction".
     */
    public void setIgnoredProcessingInstructions(String[] targets)
    {
        // An empty list is treated like null: no processing instruction is ignored.
        if (targets != null && targets.length == 0) {
            targets = null;
        }

        if (targets != null) {
            ignoredPIs = new HashMap();
            for (int i = 0; i < targets.length; ++i) {
                ignoredPIs.put(targets[i], targets[i]);
            }
        } else {
            ignoredPIs = null;
        }
    }

    /**
     * The value of the last call to {@link #setIgnoredProcessingInstructions
     * setIgnoredProcessingInstructions}.
     */
    public String[] getIgnoredProcessingInstructions()
    {
        if (ignoredPIs == null) {
            return null;
        } else {
            String[] targets = new String[ignoredPIs.size()];
            ignoredPIs.values().toArray(targets);
            return targets;
        }
    }

    // =========================================================================
    // writeDocument
    // =========================================================================

    /**
     * Saves the specified document as a file.
     */
    public void writeDocument(Document document, File xmlFile)
        throws IOException, UnsupportedEncodingException
    {
        OutputStream out = new FileOutputStream(xmlFile);

        try {
            writeDocument(document, out);
        } finally {
            out.close();
        }
    }

    /**
     * Saves the specified document to an output stream.
     *
     * <p>This method never closes the output stream it is given.</p>
     */
    public void writeDocument(Document document, OutputStream out)
        throws IOException, UnsupportedEncodingException
    {
        BufferedWriter writer =
            new BufferedWriter(new OutputStreamWriter(out, xmlEncoding));
        // The declaration names the same encoding that the OutputStreamWriter uses, so the file
        // matches its declaration.
        writeXMLDeclaration(xmlEncoding, null, writer);
        writer.write('\n');
        writeDocument(document, writer);
        // Flushes the buffer without closing, so the caller's stream stays open.
        writer.flush();
    }

    /**
     * Writes the XML declaration of an XML document to a character stream.
     *
     * <p>Note that the XML declaration is always written using XML version 1.0.</p>
     */
    public void writeXMLDeclaration(String encoding, String standalone, Writer out)
        throws IOException
    {
        out.write("<?xml version=\"1.0\"");
        if (encoding != null) {
            out.write(" encoding=\"");
            out.write(encoding);
            out.write('"');
        }
        if (standalone != null) {
            out.write(" standalone=\"");
            out.write(standalone);
            out.write('"');
        }
        out.write("?>");
    }

    /**
     * Saves the specified document to a character stream (this method does not output
     * the XML declaration.)
     *
     * <p>This method never closes the character stream it is given.</p>
     */
    public void writeDocument(Document document, Writer out)
        throws IOException
    {
        // cleanUp runs even when writing fails, so the next write starts from empty namespace
        // state.
        init(document, out);
        try {
            writeDocumentChildren(document);
        } finally {
            cleanUp();
        }
    }

    private void init(Document doc, Writer out)
    {
        if (preserveEntityRefs) {
            // A fresh table for each write; it maps each entity to the name used for its
            // declaration.
            entityNames = new HashMap();
        }

        if (saveCharsAsEntityRefs) {
            // may be null.
            charEnts =
                (CharEntities) doc.getProperty("CHAR_ENTITIES");
            hasCharEnts = (charEnts != null);
        } else {
            hasCharEnts = false;
        }

        // The "xml" prefix is always in scope.
        NamespaceEntry prefix = new NamespaceEntry(Namespace.XML, "xml");
        // Entering "xml" in inScopeSet makes toQName write xml:* names with the "xml" prefix and
        // never declare it.
        inScopeSet.put(prefix, prefix);

        this.out = out;
    }

    private void cleanUp()
    {
        out = null;

        namespacePrefixes.clear();
        prefixesInUse.clear();

        emptyPrefixNSStackSize = 0;
        // Shrinks back to 10 slots after a deep document so the grown array is not kept.
        if (emptyPrefixNSStack.length > 10) {
            emptyPrefixNSStack = new Namespace[10];
        }

        inScopeStackSize = 0;
        if (inScopeStack.length > 10) {
            inScopeStack = new NamespaceEntry[10];
        }

        inScopeSet.clear();

        charEnts = null;
        hasCharEnts = false;

        entityNames = null;
    }

    /**
     * Adds entity information about the specified entity to {@link #entityNames}.
     *
     * @return <code>false</code>
     *   <ul>
     *     <li> if the entity corresponding to the <code>info</code> parameter has already
     *          been added before.</li>
     *     <li> if this method is invoked for a DTD module.</li>
     *   </ul>
     */
    private boolean addEntityName(InclusionInfo info)
    {
        if (info.isDTDModule()) {
            return false;
        }

        String key = entityKey(info);

        // The first entity seen with a given public and system id pair keeps its name; later
        // entities with the same ids are referenced under that name.
        if (entityNames.get(key) != null) {
            return false;
        }

        // OK, we have a new entity.
        entityNames.put(key, info.getEntityName());
        return true;
    }

    private static final String entityKey(InclusionInfo info)
    {
        StringBuffer sb = new StringBuffer();

        String id;

        id = info.getEntityPublicId();
        if (id != null) {
            sb.append(id);
        }
        // The newline separates the two ids, so a public id alone and a system id alone never give
        // the same key.
        sb.append('\n');

        id = info.getEntitySystemId();
        if (id != null) {
            sb.append(id);
        }

        return sb.toString();
    }

    /*
     * information was gathered in addEntityName.
     */
    protected String getEntityName(InclusionInfo info)
    {
        if (info.isDTDModule()) {
            return info.getEntityName();
        }
        // Uses the name gathered by writeDocumentChildren; when none was gathered, falls back to
        // the entity's own name.
        String name = (String) entityNames.get(entityKey(info));
        return (name != null) ? name : info.getEntityName();
    }

    // =========================================================================
    // writeDocumentElement
    // =========================================================================

    /**
     * Writes the root element of the specified document to a character stream (unlike
     * {@link #writeDocument writeDocument}, the XML declaration and the document type
     * declaration are not output).
     *
     * <p>This method does not close the character stream it is given.</p>
     */
    public void writeDocumentElement(Document document, Writer out)
        throws IOException
    {
        writeDocumentElement(document.getRootElement(), out);
    }

    /**
     * Writes the specified element to a character stream (this method does not output
     * the XML declaration.)
     *
     * <p>For convenience, this method accepts any element, which is then written as if
     * it were the root element.</p>
     */
    public void writeDocumentElement(Element element, Writer out)
        throws IOException
    {
        init(element.getDocument(), out);
        try {
            writeElement(element);
        } finally {
            cleanUp();
        }
    }

    // =========================================================================
    // writeDocumentChildren
    // =========================================================================

    /**
     * Writes the children of the specified document to a character stream.
     *
     * <p>The method {@link #writeDocument writeDocument} uses this.</p>
     */
    protected void writeDocumentChildren(Document document)
        throws IOException
    {
        DocumentTypeDeclaration dtd = document.getDocumentTypeDeclaration();
        String qName = rootQName(document.getRootElement().getName());

        if (preserveEntityRefs) {
            // Gather the declarations of the entities referenced by the document
            // and add them to the internal subset of the document type declaration.
            final StringBuffer subset = new StringBuffer();

            Traversal.traverse(
                document.getRootElement(),
                new Traversal.HandlerBase() {
                    public Object enterElement(Element element)
                    {
                        InclusionInfo info =
                            (InclusionInfo) element.getProperty("INCLUSION_INFO");
                        if (info != null) {
                            if (info.getEntityName() != null
                                && addEntityName(info)) {
                                info.toEntityDeclaration(subset);
                                subset.append('\n');
                            }
                            // Elements inside an inclusion are not visited, so nested entity
                            // references are declared only through the outer entity.
                            return Traversal.LEAVE_ELEMENT;
                        }

                        return null;
                    }
                });

            if (subset.length() > 0) {
                if (dtd == null) {
                    dtd = new DocumentTypeDeclaration(null, null, subset.toString());
                } else {
                    final String data = dtd.getInternalSubset();
                    if (data != null) {
                        // The existing internal subset comes first, followed by the gathered
                        // entity declarations.
                        subset.insert(0, '\n');
                        subset.insert(0, data);
                    }

                    dtd =
                        new DocumentTypeDeclaration(
                            dtd.getPublicId(), dtd.getSystemId(), subset.toString());
                }
            }
        }

        Node node = document.getFirstChild();
        Node firstNode = node;

        while (node != null) {
            if (node != firstNode) {
                out.write('\n');
            }

            switch (node.getNodeType()) {
                case 2: // processing instruction
                    writeProcessingInstruction((ProcessingInstruction) node);
                    break;
                case 1: // comment
                    writeComment((Comment) node);
                    break;
                case 3: // document type declaration
                    // The DTD is written where the document has it, rebuilt with the gathered
                    // entity declarations; setting it to null stops a second write before the root
                    // element.
                    writeDocumentTypeDeclaration(dtd, qName);
                    dtd = null;
                    break;
                case 4: // element
                    // A DTD made only from gathered entity declarations is written just before the
                    // root element.
                    if (dtd != null) {
                        writeDocumentTypeDeclaration(dtd, qName);
                        out.write('\n');
                        dtd = null;
                    }
                    writeElement((Element) node);
                    break;
                default:
                    throw new RuntimeException(
                        "internal error: unexpected node type: "
                            + node.getNodeType());
            }

            node = node.getNextSibling();
        }
    }

    /**
     * Returns the name under which the root element will be written.
     */
    private String rootQName(Name name)
    {
        Namespace ns = name.getNamespace();
        String localPart = name.getLocalPart();
        if (ns == Namespace.NONE || ns == defaultNS) {
            return localPart;
        }
        probe.namespace = ns;
        NamespaceEntry entry = (NamespaceEntry) inScopeSet.get(probe);
        if (entry != null) {
            return qName(entry.prefix, localPart);
        }
        if (preferredPrefixes != null) {
            for (int i = 0; i < preferredPrefixes.length; ++i) {
                PrefixEntry pe = preferredPrefixes[i];
                if (pe.namespace == ns) {
                    return qName(pe.prefix, localPart);
                }
                prefixesInUse.put(pe.prefix, pe.namespace);
            }
        }
        return qName(declarePrefix(ns).prefix, localPart);
    }

    /**
     * Writes the document type declaration of an XML document to a character stream.
     *
     * <p>If the declaration has neither a system id nor a non-empty internal subset,
     * this method <em>does not</em> output anything.</p>
     *
     * @param qName name of the document's root element.
     */
    protected void writeDocumentTypeDeclaration(
        DocumentTypeDeclaration dtd, String qName)
        throws IOException
    {
        final String systemId = dtd.getSystemId();
        String data = dtd.getInternalSubset();

        if (data != null) {
            data = data.trim();
            if (data.length() == 0) {
                data = null;
            }
        }

        if (systemId == null && data == null) {
            return;
        }

        out.write("<!DOCTYPE ");
        out.write(qName);

        if (systemId != null) {
            final String publicId = dtd.getPublicId();
            if (publicId == null) {
                out.write(" SYSTEM ");
            } else {
                out.write(" PUBLIC ");
                out.write('"');
                out.write(publicId);
                // A public id is followed by a newline before the system id.
                out.write("\"\n");
            }

            // The system id is quoted with double quotes unless it contains one; then single
            // quotes are used.
            final int q = (systemId.indexOf('"') < 0) ? '"' : '\'';
            out.write(q);
            out.write(systemId);
            out.write(q);
        }

        if (data != null) {
            out.write(" [\n");
            out.write(data);
            out.write("\n]");
        }

        out.write('>');
    }

    /**
     * Writes a comment to a character stream.
     */
    protected void writeComment(Comment comment)
        throws IOException
    {
        checkComment(comment);

        out.write("<!--");
        out.write(comment.getText());
        out.write("-->");
    }

    /**
     * Throws an IOException if the comment text contains "--" or ends with "-".
     */
    protected final static void checkComment(Comment comment)
        throws IOException
    {
        final String text = comment.getText();

        // XML forbids "--" inside a comment and a text ending with "-", because that would form
        // "--->".
        if (text.indexOf("--") >= 0 || text.endsWith("-")) {
            throw new IOException(Msg.msg("badCommentChars", shorten(text)));
        }
    }

    // Shortens text for use in an error message.
    private static final String shorten(String text)
    {
        final int len = text.length();

        final String shorten;
        if (len <= 70) {
            shorten = text;
        } else {
            // Keeps 33 leading and 32 trailing characters around " ... ", so for texts over 70
            // characters the result is 70 characters long.
            shorten =
                text.substring(0, 33)
                    + " ... "
                    + text.substring(len - 32);
        }

        String replacement = shorten;

        if (replacement.indexOf('\r') >= 0) {
            replacement = replacement.replace('\r', ' ');
        }

        if (replacement.indexOf('\n') >= 0) {
            replacement = replacement.replace('\n', ' ');
        }

        return replacement;
    }

    /**
     * Writes a processing instruction to a character stream.
     *
     * <p>Processing instructions whose target is in the
     * {@link #setIgnoredProcessingInstructions set of ignored targets} are not written.
     * </p>
     */
    protected void writeProcessingInstruction(ProcessingInstruction pi)
        throws IOException
    {
        if (ignoreProcessingInstruction(pi)) {
            return;
        }

        checkProcessingInstruction(pi);

        out.write("<?");
        out.write(pi.getTarget());
        out.write(' ');
        out.write(pi.getText());
        out.write("?>");
    }

    protected final boolean ignoreProcessingInstruction(ProcessingInstruction pi)
    {
        return ignoredPIs != null && ignoredPIs.containsKey(pi.getTarget());
    }

    /**
     * Throws an IOException if the target is not a valid name or the text contains
     * "?&gt;".
     */
    protected final static void checkProcessingInstruction(ProcessingInstruction pi)
        throws IOException
    {
        final String target = pi.getTarget();
        if (!XMLUtil.isName(target)) {
            throw new IOException(Msg.msg("badPITarget", target));
        }

        final String text = pi.getText();
        if (text.indexOf("?>") >= 0) {
            throw new IOException(Msg.msg("badPIChars", shorten(text)));
        }
    }

    // =========================================================================

    /**
     * Writes an element to a character stream.
     *
     * <p>If the element is an &quot;xinclusion&quot; (an element that represents an
     * entity reference or an xi:include element), then we write the entity reference or
     * the xi:include element instead of the element proper.</p>
     */
    protected void writeElement(Element element)
        throws IOException
    {
        if (preserveEntityRefs || preserveXIncludes) {
            InclusionInfo info =
                (InclusionInfo) element.getProperty("INCLUSION_INFO");
            if (info != null) {
                // An element with an entity name stands for an entity reference; one without
                // stands for an xi:include.
                if (info.getEntityName() != null) {
                    // It is an inclusion through an entity ref.
                    if (preserveEntityRefs) {
                        out.write('&');
                        out.write(getEntityName(info));
                        out.write(';');
                        return;
                    }
                } else {
                    // It is an inclusion through XInclude.
                    if (preserveXIncludes) {
                        // The xi:include element is written in place of the content it brought in.
                        element = info.getXIncludeElement();
                    }
                }
            }
        }

        doWriteElement(element);
    }

    /**
     * Writes an element to a character stream.
     */
    protected void doWriteElement(Element element)
        throws IOException
    {
        pushFrame();
        // Preferred prefixes are declared once, on the first element written, where only the
        // marker of the outermost frame is on the stack; descendants inherit them through
        // inScopeSet.
        if (inScopeStackSize == 1 && preferredPrefixes != null) {
            pushPreferredPrefixes();
            // Makes the outermost element declare the preferred default namespace even when its
            // own name is not in it.
            setEmptyPrefixNS(defaultNS);
        }

        // The element name is resolved before its attributes, so the element's namespace claims
        // its prefix or the default namespace first; the same string is reused for the end tag.
        final String qnameElement = toQName(element.getName(), false);
        writeElementStartTag(element, qnameElement);

        switch (element.getAttributeCount()) {
            case 0:
                // no attribute.
                break;
            case 1:
                // a single attribute.
                Attribute attr =
                    (Attribute) element.getAttributes().nextElement();
                writeElementAttribute(
                    element, toQName(attr.name, true), attr.name, attr.value);
                break;
            // Sorting by name makes the attribute order the same on every save.
            default:
                // multiple attributes, output them in a well-known order.
                Attribute[] attrs = element.getAllAttributes();
                Arrays.sort(attrs, attributeComparator);

                for (int i = 0; i < attrs.length; ++i) {
                    attr = attrs[i];
                    writeElementAttribute(
                        element, toQName(attr.name, true), attr.name, attr.value);
                }
                break;
        }

        // Namespace declarations come after the regular attributes because toQName on the
        // attribute names may still push new prefixes.
        writeTopFrame(element);

        boolean handled = false;

        // A CDATA section is only used for a single non-empty text child which does
        // not contain "]]>".
        if (cdataSections != null && cdataSections.match(element)) {
            String text = null;
            Node child;

            if (element.getChildCount() == 1
                && ((child = element.getFirstChild()) instanceof Text)) {
                text = ((Text) child).getText();
            }

            // The CDATA section is used only when the text can be written as is; "]]>" would end
            // it early, and an empty text is written as ordinary content.
            if (text != null
                && text.length() > 0
                && text.indexOf("]]>") < 0) {
                handled = true;
                writeCdataSection(text);
            }
        }

        if (!handled) {
            writeElementChildren(element);
        }

        writeElementEndTag(element, qnameElement);
        popFrame();
    }

    /**
     * Writes an element's tag up to the point where all the element's attributes should
     * be written.
     */
    protected void writeElementStartTag(Element element, String qnameElement)
        throws IOException
    {
        out.write('<');
        out.write(qnameElement);
    }

    /**
     * Writes an element attribute (reached through
     * {@link com.obdelio.xmledit.doc.Element#getAttributes Element.getAttributes}).
     */
    protected void writeElementAttribute(
        Element element, String qnameAttribute, Name nameAttribute, String value)
        throws IOException
    {
        // The newline goes inside the tag, before each attribute, so lines stay short without
        // adding whitespace to the content.
        out.write('\n');
        out.write(qnameAttribute);
        out.write("=\"");

        final char[] a = value.toCharArray();
        StringBuffer sb = new StringBuffer();
        escapeXML(true, a, 0, a.length, sb);

        out.write(sb.toString());
        out.write('"');
    }

    /**
     * Closes the start tag of an element and writes its children.
     */
    protected void writeElementChildren(Element element)
        throws IOException
    {
        // The newline is written before ">" so it stays inside the tag and adds no text to the
        // element.
        out.write("\n>");

        for (Node child = element.getFirstChild();
            child != null;
            child = child.getNextSibling()) {
            switch (child.getNodeType()) {
                case 4: // element
                    writeElement((Element) child);
                    break;
                case 0: // text
                    writeText((Text) child);
                    break;
                case 1: // comment
                    writeComment((Comment) child);
                    break;
                case 2: // processing instruction
                    writeProcessingInstruction((ProcessingInstruction) child);
                    break;
                default:
                    throw new RuntimeException(
                        "internal error: unexpected node type: "
                            + child.getNodeType());
            }
        }
    }

    /**
     * Writes a CDATA section.
     */
    protected void writeCdataSection(String text)
        throws IOException
    {
        out.write("\n><![CDATA[");
        out.write(text);
        out.write("]]>");
    }

    /**
     * Writes the closing tag of an element.
     */
    protected void writeElementEndTag(Element element, String qnameElement)
        throws IOException
    {
        out.write("</");
        out.write(qnameElement);
        out.write("\n>");
    }

    /**
     * Writes a character data.
     */
    protected void writeText(Text text)
        throws IOException
    {
        StringBuffer sb = new StringBuffer();
        escapeXML(false, text.getTextChars(), 0, text.getTextLength(), sb);
        out.write(sb.toString());
    }

    // =========================================================================

    private void pushFrame()
    {
        // Each element starts with the parent's empty-prefix namespace; toQName may then overwrite
        // this copy without touching the parent's slot.
        dupEmptyPrefixNS();
        // A null entry marks the bottom of this element's declarations for writeTopFrame and
        // popFrame.
        pushNamespace(null); // marker
    }

    private void dupEmptyPrefixNS()
    {
        if (emptyPrefixNSStackSize >= emptyPrefixNSStack.length) {
            Namespace[] tmp =
                new Namespace[Math.max(10, 2 * emptyPrefixNSStack.length)];
            // Copies the old slots into a larger array; the size doubles, and is at least 10.
            System.arraycopy(emptyPrefixNSStack, 0, tmp, 0, emptyPrefixNSStack.length);
            emptyPrefixNSStack = tmp;
        }

        Namespace ns;
        if (emptyPrefixNSStackSize > 0) {
            ns = emptyPrefixNSStack[emptyPrefixNSStackSize - 1];
        } else {
            ns = Namespace.NONE;
        }
        emptyPrefixNSStack[emptyPrefixNSStackSize++] = ns;
    }

    private void pushNamespace(NamespaceEntry entry)
    {
        if (inScopeStackSize >= inScopeStack.length) {
            NamespaceEntry[] tmp =
                new NamespaceEntry[Math.max(10, 2 * inScopeStack.length)];
            System.arraycopy(inScopeStack, 0, tmp, 0, inScopeStack.length);
            inScopeStack = tmp;
        }
        inScopeStack[inScopeStackSize++] = entry;

        if (entry != null) {
            inScopeSet.put(entry, entry);
        }
    }

    private void pushPreferredPrefixes()
    {
        NamespaceEntry entry;
        PrefixEntry pe;

        for (int i = 0; i < preferredPrefixes.length; ++i) {
            pe = preferredPrefixes[i];

            prefixesInUse.put(pe.prefix, pe.namespace);

            entry = new NamespaceEntry(pe.namespace, pe.prefix);
            namespacePrefixes.put(entry, entry);

            pushNamespace(entry);
        }
    }

    private String toQName(Name name, boolean forAttribute)
        throws IOException
    {
        NamespaceEntry entry;
        Namespace ns = name.getNamespace();
        String localPart = name.getLocalPart();

        if (forAttribute) {
            if (ns == Namespace.NONE) {
                // attribute not belonging to namespace.
                return localPart;
            } else {
                probe.namespace = ns;
                // A namespace already bound to some prefix in scope reuses that prefix; otherwise
                // a prefix is found and declared on the current element. Attributes never use the
                // default namespace, because an unprefixed attribute is in no namespace.
                if ((entry = (NamespaceEntry) inScopeSet.get(probe)) == null) {
                    entry = declarePrefix(ns);
                    pushNamespace(entry);
                }
                return qName(entry.prefix, localPart);
            }
        } else {
            if (ns == Namespace.NONE) {
                // element not belonging to any namespace: default namespace must be
                // considered as NONE instead of its previous value.
                setEmptyPrefixNS(Namespace.NONE);
                return localPart;
            } else if (ns == defaultNS) {
                // namespace corresponding to the default prefix: the element is
                // written without a prefix.
                setEmptyPrefixNS(defaultNS);
                return localPart;
            } else {
                probe.namespace = ns;
                if ((entry = (NamespaceEntry) inScopeSet.get(probe)) == null) {
                    entry = declarePrefix(ns);
                    pushNamespace(entry);
                }
                return qName(entry.prefix, localPart);
            }
        }
    }

    private NamespaceEntry declarePrefix(Namespace ns)
    {
        probe.namespace = ns;
        NamespaceEntry entry;

        // A namespace keeps the same prefix for the whole write, even after leaving the scope
        // where it was first declared; namespacePrefixes is only cleared by cleanUp.
        if ((entry = (NamespaceEntry) namespacePrefixes.get(probe)) == null) {
            // find an available prefix
            String prefix = "ns";
            int uniq = 2;

            // Tries "ns" first, then "ns2", "ns3", ... until a prefix not yet used for any
            // namespace is found, so two namespaces never share a prefix.
            if (prefixesInUse.containsKey(prefix)) {
                do {
                    prefix = new StringBuffer().append("ns")
                        .append(uniq++).toString();
                } while (prefixesInUse.containsKey(prefix));
            }

            // Records the prefix as taken so later namespaces skip it; preferred prefixes are put
            // here by pushPreferredPrefixes and are never chosen again.
            prefixesInUse.put(prefix, ns);

            entry = new NamespaceEntry(ns, prefix);
            namespacePrefixes.put(entry, entry);
        }

        return entry;
    }

    private final static String qName(String prefix, String localName)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(prefix);
        sb.append(':');
        sb.append(localName);
        return sb.toString();
    }

    private void setEmptyPrefixNS(Namespace ns)
    {
        // Valid only after pushFrame, which guarantees at least one slot.
        emptyPrefixNSStack[emptyPrefixNSStackSize - 1] = ns;
    }

    private Namespace getEmptyPrefixNS()
    {
        return emptyPrefixNSStack[emptyPrefixNSStackSize - 1];
    }

    private void writeTopFrame(Element element)
        throws IOException
    {
        Namespace defaultNS;
        // The parent's value of the empty-prefix namespace is one slot below; xmlns="..." is
        // written only when this element's value differs, e.g. a no-namespace child of a
        // default-namespace parent gets xmlns="".
        if (emptyPrefixNSStackSize >= 2) {
            defaultNS = emptyPrefixNSStack[emptyPrefixNSStackSize - 2];
        } else {
            defaultNS = Namespace.NONE;
        }

        Namespace ns = emptyPrefixNSStack[emptyPrefixNSStackSize - 1];
        if (ns != defaultNS) {
            writeElementAttribute(element, "xmlns", null, ns.getURI());
        }

        int i;
        NamespaceEntry entry;
        // Walks down from the top of the in-scope stack to the null marker pushed by pushFrame, so
        // only declarations first made for this element are written; every frame has such a
        // marker, so the loop always stops.
        for (i = inScopeStackSize - 1; (entry = inScopeStack[i]) != null; --i) {
            writeElementAttribute(
                element,
                new StringBuffer()
                    .append("xmlns:")
                    .append(entry.prefix)
                    .toString(),
                null, entry.namespace.getURI());
        }
    }

    private void popFrame()
    {
        --emptyPrefixNSStackSize;

        int i;
        NamespaceEntry entry;
        // Removes from inScopeSet every entry this element declared, down to its null marker;
        // inScopeStackSize then points at the marker, so the marker is dropped too and the parent
        // frame becomes the top.
        for (i = inScopeStackSize - 1; (entry = inScopeStack[i]) != null; --i) {
            inScopeSet.remove(entry);
        }
        inScopeStackSize = i;
    }

    // =========================================================================

    /**
     * Escapes character data.
     */
    protected final void escapeXML(boolean attribute, char[] buffer, int offset,
                                   int length, StringBuffer sb)
    {
        final int end = offset + length;
        for (int i = offset; i < end; ++i) {
            final char c = buffer[i];

            switch (c) {
                case '"':
                    if (attribute) {
                        sb.append("&quot;");
                    } else {
                        sb.append(c);
                    }
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                // A non-breaking space is never written literally; it becomes its entity or
                // &#160;, whatever the encoding.
                case 160:
                    {
                        // Non-breaking space: use its entity reference when available.
                        String entName;
                        if (hasCharEnts && (entName = charEnts.getName(c)) != null) {
                            sb.append('&').append(entName).append(';');
                            break;
                        }

                        sb.append("&#160;");
                    }
                    break;
                default:
                    if (charSet.contains(c)) {
                        // representable in the encoding
                        String entName;

                        // A character the encoding can represent is still written as an entity
                        // when it falls in charsSavedAsEntityRefs and the document names it.
                        if (hasCharEnts
                            && charsSavedAsEntityRefs != null
                            && CharRange.contains(charsSavedAsEntityRefs, c)
                            && ((entName = charEnts.getName(c)) != null)) {
                            sb.append('&').append(entName).append(';');
                        } else {
                            sb.append(c);
                        }
                    } else {
                        // save the char with a character entity reference if the
                        // document defines one, otherwise with a numeric character
                        // reference.
                        String entName;
                        if (hasCharEnts
                            && (entName = charEnts.getName(c)) != null) {
                            sb.append('&').append(entName).append(';');
                        } else {
                            // Falls back to a decimal character reference, e.g. U+20AC becomes
                            // "&#8364;". A surrogate pair becomes a single reference to its
                            // code point.
                            sb.append("&#");
                            if (Character.isHighSurrogate(c) && i + 1 < end
                                && Character.isLowSurrogate(buffer[i + 1])) {
                                sb.append(Integer.toString(
                                    Character.toCodePoint(c, buffer[++i])));
                            } else {
                                sb.append(Integer.toString(c));
                            }
                            sb.append(';');
                        }
                    }
                    break;
            }
        }
    }

    // =========================================================================

    /*
     * Tells which characters the output encoding can represent.
     */
    protected interface CharSet
    {
        boolean contains(char c);
    }
}
