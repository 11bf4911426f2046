package com.obdelio.xml.save;

import com.obdelio.util.FileUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.load.CharEntities;
import com.obdelio.xml.load.Entities;
import com.obdelio.xml.load.SimpleInclusion;
import com.obdelio.xml.load.XIncluder;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.SchemaKind;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Static methods for saving XML documents.
 *
 */
public final class SaveDocument
{
	private SaveDocument() {}

    private static String documentWriterClassName = null;
    private static String documentIndenterClassName = null;

    /**
     * Specifies the class, extending DocumentWriter and having a (Writer)
     * constructor, used by createDocumentWriter when the document is not
     * indented; null reverts to DocumentWriter itself.
     */
    public static void setDocumentWriterClassName(String className)
    {
	documentWriterClassName = className;
    }

    /**
     * Specifies the class, extending DocumentIndenter and having a (Writer)
     * constructor, used by createDocumentWriter when the document is
     * indented; null reverts to DocumentIndenter itself.
     */
    public static void setDocumentIndenterClassName(String className)
    {
	documentIndenterClassName = className;
    }

    /**
     * Instantiates className with out, or returns null (after reporting the
     * error) when className is null or cannot be used.
     */
    private static DocumentWriter newDocumentWriter(String className,
						    Writer out)
    {
	if (className == null) {
	    return null;
	}
	try {
	    return (DocumentWriter) Class.forName(className).getConstructor(
		Writer.class).newInstance(out);
	} catch (Exception e) {
	    System.err.println("cannot instantiate '" + className + "': " + e);
	    return null;
	}
    }

    /**
     * Saves doc to the specified file using the default save options.
     *
     * @param doc the document to save.
     * @param file a file specifier.
     * @exception IOException if things go wrong.
     * @see #save(Document,File,SaveOptions)
     */
    public static void save(Document doc, File file)
	throws IOException
    {
	save(doc, file, null);
    }
    
    /**
     * Saves doc as an XML file having the specified XML encoding.
     *
     * @param doc the document to save.
     * @param file the file to create or update (if a file having the
     * specified name already exists, it is overwritten).
     * @param opt the save options -- may be null.
     * @exception IOException if things go wrong.
     * @see #save(Document,OutputStream,SaveOptions)
     */
    public static void save(Document doc, File file, SaveOptions opt)
	throws IOException
    {
	OutputStream out = new FileOutputStream(file);
	try {
	    save(doc, out, opt);
	} finally {
	    out.close();
	}
    }

    /**
     * Saves doc as an XML file having the specified XML encoding.
     *
     * @param doc the document to save.
     * @param out the stream to write to.
     * @param opt the save options -- may be null.
     * @exception IOException if things go wrong.
     * @see #save(Document,Writer,SaveOptions)
     */
    public static void save(Document doc, OutputStream out, SaveOptions opt)
	throws IOException
    {
	// One-element array used as an out parameter: xmlDecl stores in it whether the XML declaration
	// is to be omitted.
	boolean[] tmp = new boolean[1];
	String[] xmlDecl = xmlDecl(doc, opt, tmp);

	String version = xmlDecl[0];
	String enc = xmlDecl[1];
	String standalone = xmlDecl[2];
	
	// The declaration keeps a null encoding; the output defaults to UTF-8.
	String outEnc = (enc == null) ? "UTF-8" : enc;

	BufferedWriter out2 = new BufferedWriter(
	    new OutputStreamWriter(out, outEnc));

	// When the declaration is omitted, xmlDecl has already forced UTF-8, so the stream encoding
	// still matches what an HTML meta charset announces.
	if (!tmp[0]) {
	    writeXMLDeclaration(version, enc, standalone, out2);
	    out2.write('\n');
	}
    
	// The writer receives the resolved stream encoding, never null, so it can judge which
	// characters must be escaped as references.
	DocumentWriter outw =
	    SaveDocument.createDocumentWriter(out2, outEnc, opt, doc);
	// Nothing here flushes or closes out2; a caller supplying its own stream relies on
	// DocumentWriter.write to push buffered text through.
	outw.write(doc);
    }

    /**
     * Saves doc as an XML file having the specified XML encoding.
     *
     * @param doc the document to save.
     * @param out the stream to write to.
     * @param opt the save options -- may be null.
     * @exception IOException if things go wrong.
     * @see #save(Document,OutputStream,SaveOptions)
     */
    public static void save(Document doc, Writer out, SaveOptions opt)
	throws IOException
    {
	boolean[] tmp = new boolean[1];
	String[] xmlDecl = xmlDecl(doc, opt, tmp);

	String version = xmlDecl[0];
	String enc = xmlDecl[1];
	String standalone = xmlDecl[2];
	
	// The declaration keeps a null encoding; the output defaults to UTF-8.
	String outEnc = (enc == null) ? "UTF-8" : enc;

	// The caller's Writer already fixed the character encoding, so enc only affects what the
	// declaration announces.
	if (!tmp[0]) {
	    writeXMLDeclaration(version, enc, standalone, out);
	    out.write('\n');
	}
    
	DocumentWriter outw = createDocumentWriter(out, outEnc, opt, doc);
	outw.write(doc);
    }

    /**
     * Returns {version, encoding, standalone} for the XML declaration. The ORIGINAL_* markers are
     * compared by identity, so only the SaveOptions constants themselves trigger lookup of the
     * declaration stored on the document.
     */
    private static String[] xmlDecl(Document doc, SaveOptions opt, 
				    boolean[] omitXMLDeclaration)
    {
	if (opt == null) {
	    opt = SaveOptions.INSTANCE;
	}
		
	String version = opt.version;
	String enc = opt.encoding;
	String standalone = opt.standalone;
	
	// A null option means auto-detect: the declaration is omitted only for XHTML whose meta
	// element announces text/html with a UTF-8 charset.
	if (opt.omitXMLDeclaration == null) {
	    String[] t = getHTMLContentType(doc);

	    if (t == null) {
		omitXMLDeclaration[0] = false;
	    } else {
		String media = t[0];
		String charset = t[1];

		if ("text/html".equalsIgnoreCase(media) &&
		    "utf-8".equalsIgnoreCase(charset)) {

		    omitXMLDeclaration[0] = true;
		    enc = "UTF-8";
		} else {
		    omitXMLDeclaration[0] = false;

		    // Any other meta charset replaces the configured encoding, but only when the platform
		    // lists it as supported; otherwise the configured encoding is kept.
		    if (charset != null && 
			StringList.containsIgnoreCase(SystemUtil.listEncodings(),
						       charset)) {
			enc = charset;
		    }
		}
	    }
	} else {
	    omitXMLDeclaration[0] = opt.omitXMLDeclaration.booleanValue();
	}

	if (omitXMLDeclaration[0]) {
	    // With no declaration, UTF-8 is returned so that the stream encoding agrees with the HTML
	    // charset.
	    return new String[] { null, "UTF-8", null };
	}

	if (version == SaveOptions.ORIGINAL_VERSION ||
	    enc == SaveOptions.ORIGINAL_ENCODING ||
	    standalone == SaveOptions.ORIGINAL_STANDALONE) {

	    String[] t = null;

	    if (doc != null) {
		t = (String[])
		    doc.getProperty(Constants.XML_DECLARATION_PROPERTY);
	    }

	    // The stored property holds {version, encoding, standalone}, any of which may be null, in
	    // which case that pseudo-attribute is not written.
	    if (t != null) {
		if (version == SaveOptions.ORIGINAL_VERSION) {
		    version = t[0];
		}
		if (enc == SaveOptions.ORIGINAL_ENCODING) {
		    enc = t[1];
		}
		if (standalone == SaveOptions.ORIGINAL_STANDALONE) {
		    standalone = t[2];
		}
	    } else {
		// No declaration was recorded for the document, so each ORIGINAL_* marker falls back to
		// null. writeXMLDeclaration then writes "1.0", and the encoding and standalone attributes
		// are left out.
		if (version == SaveOptions.ORIGINAL_VERSION) {
		    version = null;
		}
		if (enc == SaveOptions.ORIGINAL_ENCODING) {
		    enc = null;
		}
		if (standalone == SaveOptions.ORIGINAL_STANDALONE) {
		    standalone = null;
		}
	    }
	}

	return new String[] { version, enc, standalone };
    }

    /**
     * Returns {media, charset} from the first meta element inside head that yields a media type,
     * or null. Only head as the first child element of an XHTML html root is examined.
     */
    private static String[] getHTMLContentType(Document doc)
    {
	Element root = doc.getRootElement();
	// Names are compared by identity, which relies on Name.get returning one shared instance per
	// name.
	if (root.getName() != Name.HTML) {
	    return null;
	}

	Element head = root.getChildElement(0);
	if (head == null || head.getName() != Name.get(Namespace.XHTML, "head")) {
	    return null;
	}

	Name tn_meta = Name.get(Namespace.XHTML, "meta");
	Name an_charset = Name.get("charset");
	Name an_http_equiv = Name.get("http-equiv");
	Name an_content = Name.get("content");

	for (Node n = head.getFirstChild(); n != null; n = n.getNextSibling()) {
	    if (n.getType() == Node.Type.ELEMENT) {
		Element elem = (Element) n;

		if (elem.getName() == tn_meta) {
		    String media = null;
		    String charset = getTokenAttr(elem, an_charset);
		    
		    // A charset attribute (HTML5 style) implies text/html; otherwise
		    // http-equiv="content-type" with its content attribute is parsed.
		    if (charset != null) {
			media = "text/html";
		    } else {
			String http_equiv = getTokenAttr(elem, an_http_equiv);

			if ("content-type".equals(http_equiv)) {
			    String content = getTokenAttr(elem, an_content);
			    if (content != null) {
				media = URLUtil.contentTypeToMedia(content);
				charset = URLUtil.contentTypeToCharset(content);
			    }
			}
		    }

		    if (media != null) {
			return new String[] { media, charset };
		    }
		}
	    }
	}

	return null;
    }

    /**
     * Returns the attribute value trimmed and lower-cased, or null when it is absent or blank, so
     * callers can compare it without regard to case.
     */
    private static String getTokenAttr(Element elem, Name name)
    {
	String v = elem.getAttribute(name);

	if (v != null) {
	    v = v.trim().toLowerCase();

	    if (v.length() == 0) {
		v = null;
	    }
	}

	return v;
    }

    /**
     * Outputs the XML declaration.
     */
    public static void writeXMLDeclaration(String version, String enc,
					   String standalone, 
					   Writer out)
	throws IOException
    {
	out.write("<?xml version=\"");

	// A null version is written as "1.0", so the declaration always has its required version
	// attribute.
	if (version == null) {
	    version = "1.0";
	}

	out.write(version);
	out.write('"');
	
	if (enc != null) {
	    out.write(" encoding=\"");
	    out.write(enc);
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
     * Creates a document writer based on the specified save options.
     */
    public static DocumentWriter createDocumentWriter(Writer out,
						      String enc,
						      SaveOptions opt,
						      Document doc)
        throws UnsupportedEncodingException
    {
	if (opt == null) {
	    opt = SaveOptions.INSTANCE;
	}

        DocumentWriter outw = null;

	// AnyDocumentType is treated as no document type, so neither conditional indentation nor
	// DTD-driven prefix handling applies to it.
	DocumentType documentType = (DocumentType)
	    doc.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
	if (documentType != null && documentType instanceof AnyDocumentType) {
	    documentType = null;
	}

        // indent >= 0 always indents. A value produced by INDENT(n), which is -2-n, indents only
        // when there is a real document type. NO_INDENT (-1) never indents.
        if (opt.indent != SaveOptions.NO_INDENT &&
	    (opt.indent >= 0 || (opt.indent < 0 && documentType != null))) {

            DocumentIndenter outi = (DocumentIndenter)
		newDocumentWriter(documentIndenterClassName, out);
	    if (outi == null) {
		outi = new DocumentIndenter(out);
	    }

            outi.setDocumentType(documentType);

	    // Decodes INDENT(n): for example, the default -4 gives -2 - (-4) = 2 spaces.
	    outi.setIndent(opt.indent >= 0 ? opt.indent :
			   -2 - opt.indent);
	    outi.setMaxLineLength(opt.maxLineLength);
            outi.setAddOpenLines(opt.addOpenLines);
            outi.setFavorInteroperability(opt.favorInteroperability);

            outw = outi;
        }

        if (outw == null) {
            outw = newDocumentWriter(documentWriterClassName, out);
	    if (outw == null) {
		outw = new DocumentWriter(out);
	    }
        }

	// The indenter may already hold the document type; set it only on a plain writer that has
	// none.
	if (outw.getDocumentType() == null && documentType != null) {
	    outw.setDocumentType(documentType);
	}

        outw.setEncoding(enc);
	outw.setPreserveInclusions(opt.preserveInclusions);
	outw.setFilterDuplicateIDs(opt.filterDuplicateIDs);

	if (opt.saveCharsAsEntityRefs) {
	    Entities ents = (Entities)
		doc.getProperty(Constants.ENTITIES_PROPERTY);
	    if (ents != null) {
		CharEntities ceents = ents.getCharEntities();
		// An empty entity table is not installed, so the writer keeps its default escaping.
		if (ceents != null && ceents.size() > 0) {
		    outw.setCharEntities(ceents);
		}
	    }
	}

	outw.setCharsSavedAsEntityRefs(opt.charsSavedAsEntityRefs);
	outw.setCdataSectionElements(opt.cdataSectionElements);

	boolean useOriginalPrefixes = opt.useOriginalPrefixes;
	boolean preserveDefaultNamespace = opt.useDefaultNamespace;
	// For a DTD, original prefixes and the default namespace are always kept, overriding the
	// options, because DTD content models refer to qualified names as written.
	if (documentType != null &&
	    documentType.getSchemaKind() == SchemaKind.DTD) {

	    preserveDefaultNamespace = true;
	    useOriginalPrefixes = true;
	}

	if (useOriginalPrefixes) {
	    outw.setPrefixPreferences(
		doc.getPrefixPreferences(preserveDefaultNamespace));
	}

        return outw;
    }

    /**
     * Saves doc as an XML file having the UTF-8 encoding. The content of doc
     * is saved literally (nothing is escaped, unescape, expanded, resolved
     * and the layout is not impacted).
     *
     * @param elem the element to save.
     * @param file the file to create or update (if a file having the
     * specified name already exists, it is overwritten).
     * @exception IOException if things go wrong.
     * @see #save(Element,File,String)
     */
    public static void save(Element elem, File file)
	throws IOException
    {
	save(elem, file, null);
    }

    /**
     * Saves doc as an XML file having the specified XML encoding. The
     * content of doc is saved literally (nothing is escaped, unescape,
     * expanded, resolved and the layout is not impacted).
     *
     * @param elem the element to save.
     * @param file the file to create or update (if a file having the
     * specified name already exists, it is overwritten).
     * @param enc encoding as in the encoding="..." attribute of an XML
     * declaration -- may be null (defaults to UTF-8).
     * @exception IOException if things go wrong.
     * @see #save(Element,OutputStream,String)
     */
    public static void save(Element elem, File file, String enc)
	throws IOException
    {
	OutputStream out = new FileOutputStream(file);
	try {
	    save(elem, out, enc);
	} finally {
	    out.close();
	}
    }

    /**
     * Saves doc as an XML file having the specified XML encoding. The
     * content of doc is saved literally (nothing is escaped, unescape,
     * expanded, resolved and the layout is not impacted).
     *
     * @param elem the element to save.
     * @param out the stream to write to.
     * @param enc encoding as in the encoding="..." attribute of an XML
     * declaration or encoding as in Writer constructor -- may be null
     * (defaults to UTF-8).
     * @exception IOException if things go wrong.
     * @see #save(Element,Writer,String)
     */
    public static void save(Element elem, OutputStream out, String enc)
	throws IOException
    {
	// The same string serves both as the Java charset name and as the declared encoding, so it
	// must be valid as both.
	if (enc == null) {
	    enc = "UTF-8";
	}

	BufferedWriter out2 =
	    new BufferedWriter(new OutputStreamWriter(out, enc));

	DocumentWriter outw = new DocumentWriter(out2);
	outw.setEncoding(enc);
	// Inclusions are expanded, not written as references, so the saved element is self-contained.
	outw.setPreserveInclusions(false);

	PrefixEntry[] prefixes = getPrefixPreferences(elem);
	if (prefixes != null) {
	    outw.setPrefixPreferences(prefixes);
	}

	writeXMLDeclaration(null, enc, null, out2);
	out2.write('\n');

	outw.write(elem);
	// Flushing is needed because out2 is buffered and is not closed here; the caller's stream
	// stays open.
	outw.flush();
    }

    /**
     * Saves doc as an XML file having the specified XML encoding. The
     * content of doc is saved literally (nothing is escaped, unescape,
     * expanded, resolved and the layout is not impacted).
     *
     * @param elem the element to save.
     * @param out the stream to write to.
     * @param enc encoding as in the encoding="..." attribute of an XML
     * declaration or encoding as in Writer constructor -- may be null
     * (defaults to UTF-8).
     * @exception IOException if things go wrong.
     * @see #save(Element,OutputStream,String)
     */
    public static void save(Element elem, Writer out, String enc)
	throws IOException
    {
	if (enc == null) {
	    enc = "UTF-8";
	}

	DocumentWriter outw = new DocumentWriter(out);
	outw.setEncoding(enc);
	outw.setPreserveInclusions(false);

	PrefixEntry[] prefixes = getPrefixPreferences(elem);
	if (prefixes != null) {
	    outw.setPrefixPreferences(prefixes);
	}

	writeXMLDeclaration(null, enc, null, out);
	out.write('\n');

	outw.write(elem);
	outw.flush();
    }

    /**
     * If elem is part of a larger document, returns the prefixes declared
     * for the document.
     */
    private static PrefixEntry[] getPrefixPreferences(Element elem)
    {
	PrefixEntry[] prefixes = null;

	Document doc = elem.getDocument();

	if (doc != null) {
	    // Used in output only => do not force default namespace.
	    prefixes = doc.getPrefixPreferences(false);

	    if (prefixes != null) {
		// Make sure that default namespace (as in xmlns="...") is
		// correctly output.

		Namespace ns = elem.getNamespace();
		// A prefixed namespace on the element is added with the empty prefix. The entry is
		// appended after the document's own entries, so a declared prefix is found first.
		if (ns != Namespace.NONE && ns != Namespace.XML) {
		    String prefix = null;
		    int nprefixes = prefixes.length;

		    for (int i = 0; i < nprefixes; ++i) {
			if (prefixes[i].namespace == ns) {
			    prefix = prefixes[i].prefix;
			    break;
			}
		    }

		    // An empty prefix means the namespace is already the default, so nothing needs adding.
		    if (prefix != null && prefix.length() > 0) {
			PrefixEntry[] prefixes2 =
			    new PrefixEntry[nprefixes + 1];
			System.arraycopy(prefixes, 0,
					 prefixes2, 0, nprefixes);
			prefixes2[nprefixes] =
			    new PrefixEntry("", ns);

			prefixes = prefixes2;
		    }
		}
	    }
	}

	return prefixes;
    }

    /**
     * Equivalent to:
     * <pre>
     * prepareSaveAs(doc, FileUtil.fileToURL(file));
     * save(doc, file);
     * </pre>
     *
     * @param doc the document to save.
     * @param file a file specifier.
     * @exception IOException if things go wrong.
     *
     * @exception IllegalArgumentException if doc has no "sourceURL" property
     * or if doc's "sourceURL" property is an invalid URL or if file is not
     * a valid file pathname.
     */
    public static void saveAs(Document doc, File file)
	throws IOException
    {
	URL fileAsURL = FileUtil.fileToURL(file);
	prepareSaveAs(doc, fileAsURL);

	save(doc, file);
    }

    /**
     * Prepares for "save as behavior". Called automatically by
     * saveAs(Document doc, File file). Useful in "save
     * as"-like scenarios in which the file specifier naming the resource
     * where doc is saved is not a file specifier.
     *
     * @param doc the document to prepare.
     * @param saveURL the URL naming the resource where doc will be saved.
     * @return true if doc has been changed.
     *
     * @exception IllegalArgumentException if doc has no "sourceURL" property
     * or if doc's "sourceURL" property is an invalid URL value or if
     * saveURL is an invalid URL value.
     *
     * @see Constants
     */
    public static boolean prepareSaveAs(Document doc, URL saveURL)
    {
	// Saving back to the source URL changes nothing, so the method returns false before any check
	// of directories.
	URL sourceURL = doc.getSourceURL();
	if (sourceURL == null) {
	    throw new IllegalArgumentException(
		"document has no sourceURL property");
	} else if (sourceURL.equals(saveURL)) {
	    return false;
	}

	URL sourceDir = URLUtil.getParent(sourceURL);
	if (sourceDir == null) {
	    throw new IllegalArgumentException("'" + sourceURL +
					       "', invalid document URL");
	}

	URL saveDir = URLUtil.getParent(saveURL);
	if (saveDir == null) {
	    throw new IllegalArgumentException("'" + saveURL +
					       "', invalid saveURL");
	}

	boolean[] changed = new boolean[1];
	boolean opened = false;

	XInclusionScheme[] schemes = (XInclusionScheme[])
	    doc.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);

	// Simple inclusions coming from this same document are first turned back into their source
	// form. The document is re-processed by the XIncluder after its URL changes, so references are
	// resolved against the new location.
	if (schemes != null) {
	    prepareSaveAs1(doc, doc, sourceURL, changed);
	    opened = changed[0];
	}

	// Relative references need rewriting only when the directory changes; a rename within one
	// directory keeps them valid.
	if (!sourceDir.equals(saveDir)) {
	    ResourceSelector[] selectors = (ResourceSelector[])
		doc.getProperty(Constants.DOCUMENT_RESOURCES_PROPERTY);

	    if (selectors != null) {
		prepareSaveAs2(doc, selectors, sourceURL, saveURL, changed);
	    }
	}

	// The source URL is switched before re-inclusion so the XIncluder resolves against the save
	// location.
	doc.putProperty(Constants.SOURCE_URL_PROPERTY, saveURL);

	if (opened) {
	    XIncluder xi = new XIncluder(schemes);
	    xi.process(doc, null, null, null, null);
	}

        // beginEdit was called at most once, on the first change, and is paired here with a single
        // endEdit.
        if (changed[0]) {
	    doc.endEdit();
        }

	return changed[0];
    }

    private static void prepareSaveAs1(Tree parent, Document doc,
				       URL sourceURL,
				       boolean[] changed)
    {
	// next is read before the node can be replaced, and it is advanced past each run of adjacent
	// siblings that share one inclusion, so the whole run is handled once.
	for (Node n = parent.getFirstChild(), next; n != null; n = next) {
	    next = n.getNextSibling();

	    Inclusion incl = n.getInclusion();
	    if (incl != null) {
		Node first = n;
		Node last = first;

		while (next != null && next.getInclusion() == incl) {
		    last = next;
		    next = next.getNextSibling();
		}

		if (incl instanceof SimpleInclusion) {
		    SimpleInclusion sincl = (SimpleInclusion) incl;

		    // Only inclusions whose source is the document being moved are reverted; the others
		    // are left included.
		    if (sourceURL.equals(sincl.getSourceURL(first))) {
			Node[] nodes = sincl.uninclude(first, last);
			if (nodes != null && nodes.length > 0) {
			    if (!changed[0]) {
				changed[0] = true;
				doc.beginEdit();
			    }

			    replaceNodes(first, last, nodes);
			}
		    }
		}
	    } else if (n.getType() == Node.Type.ELEMENT) {
		prepareSaveAs1((Element) n, doc, sourceURL, changed);
	    }
	}
    }

    private static void replaceNodes(Node first, Node last, Node[] nodes)
    {
	// The anchor is taken after last before removal; inserting each node before that anchor keeps
	// nodes in their order. When last is the final child, the anchor is null and the nodes are
	// appended.
	Tree parent = first.getParent();
	Node next = last.getNextSibling();

	for (Node n = first, next2; n != next; n = next2) {
	    next2 = n.getNextSibling();
	    parent.removeChild(n);
	}

	for (int i = 0; i < nodes.length; ++i) {
	    parent.insertChild(next, nodes[i]);
	}
    }

    public static void prepareSaveAs2(Document doc, 
				       ResourceSelector[] selectors, 
				       URL sourceURL, URL saveURL,
				       boolean[] changed)
    {
	int nselectors = selectors.length;

	for (int i = 0; i < nselectors; ++i) {
	    XNode[] xnodes = selectors[i].selectResource(doc);
	    for (int j = 0; j < xnodes.length; ++j) {
		XNode xnode = xnodes[j];
		    
		Attribute attr = null;
		Element elem = null;
		String ref = null;
		URL baseURL = null;

		if (xnode instanceof Attribute) {
		    attr = (Attribute) xnode;

		    // Do not adjust ref, presume that (included) attribute
		    // value were already adjusted.
		    if (attr.element.lookupInclusion() != null) {
			continue;
		    }

		    ref = attr.value;
		    baseURL = attr.element.getBaseURL();
		    if (baseURL == null) {
			baseURL = sourceURL;
		    }
		} else if (xnode instanceof Element) {
		    elem = (Element) xnode;

		    // Do not adjust ref, presume that (included) element text
		    // was already adjusted.
		    if (elem.lookupInclusion() != null) {
			continue;
		    }

		    ref = elem.getText();
		    baseURL = elem.getBaseURL();
		    if (baseURL == null) {
			baseURL = sourceURL;
		    }
		}
		    
		if (ref != null) {
		    ref = ref.trim();
		    // A blank reference or the literal placeholder "???" is left untouched.
		    if (ref.length() == 0 || ref.equals("???")) {
			ref = null;
		    }
		}

		if (ref != null) {
		    URL refURL = null;
		    boolean resolved = false;

		    // References resolved through the catalog, or parseable as absolute URLs, are marked
		    // resolved and never rewritten. Only relative references, resolved against the base
		    // URL, are adjusted.
		    try {
			String resolved_ref = XMLCatalogs.resolveURI(ref);
			if (resolved_ref != null) {
			    refURL = URLUtil.createURL(resolved_ref);
			    resolved = true;
			} else {
			    try {
				// For example, "mailto:..." URLs.
				refURL = URLUtil.createURL(ref);
				resolved = true;
			    } catch (MalformedURLException e) {
			    }

			    if (refURL == null) {
				refURL = URLUtil.createURL(baseURL, ref);
			    }
			}
		    } catch (MalformedURLException e) {
		    }

		    if (!resolved && refURL != null) {
			String fragment = refURL.getRef();
			if (fragment != null) {
			    // This is the length of ref before '#'. Zero means a pure "#id" reference, which
			    // is relative to the document itself and needs no change.
			    int tmp = ref.length() - fragment.length() - 1;
			    if (tmp == 0) {
				// Do not adjust "#id" references.
				continue;
			    }

			    ref = ref.substring(0, tmp);
			    refURL = URLUtil.setFragment(refURL, null);
			}

			// Recomputes the reference relative to the save URL, or makes it absolute when no
			// relative path exists.
			String newRef =
			    URLUtil.getRawRelativePath(refURL, saveURL);
			if (newRef == null) {
			    newRef = refURL.toExternalForm();
			}

			if (fragment != null) {
			    newRef += '#';
			    newRef += fragment;
			    // The fragment is put back on both strings, so an unchanged reference compares
			    // equal and is not rewritten.
			    ref += '#';
			    ref += fragment;
			}
						    
			if (!newRef.equals(ref)) {
			    if (changed != null && !changed[0]) {
				changed[0] = true;
				doc.beginEdit();
			    }

			    if (attr != null) {
				attr.element.putAttribute(attr.name, newRef);
			    } else {
				elem.setText(newRef);
			    }
			}
		    }
		}
	    }
	}
    }
}
