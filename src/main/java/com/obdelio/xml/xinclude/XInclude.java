/*
 * Holds one XML inclusion reference and resolves it into nodes. An instance is built either from
 * an xi:include element by fromElement or from the pseudo-attribute string that toClipboardForm
 * produces; both routes end in init, which turns the xpointer into a list of SimpleXPointer
 * alternatives, or into none for parse="text". include then loads the target through the
 * XInclusionContext, selects nodes with the first pointer that matches and copies them, while
 * uninclude rebuilds an equivalent xi:include element. The static toHref turns the element an
 * XPath iterator points at into an href with a shorthand fragment.
 */
package com.obdelio.xml.xinclude;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.DocumentManager;
import com.obdelio.xml.load.SimpleInclusion;
import com.obdelio.xml.load.SpaceTrimmer;
import com.obdelio.xml.load.XInclusionContext;
import com.obdelio.xml.load.XInclusionContextImpl;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.save.DocumentWriter;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpointer.ElementXPointer;
import com.obdelio.xml.xpointer.SimpleXPointer;
import com.obdelio.xml.xpointer.XPointer;
import com.obdelio.xml.xpointer.XPointerException;
import com.obdelio.xml.xpointer.XPointerXPointer;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

import org.xml.sax.InputSource;

/**
 * <p>XML Inclusion 1.0 implemented as a simple scheme.
 **/
public final class XInclude implements SimpleInclusion
{
    @Override
    public String getSchemeName() {
	return "XInclude";
    }

    /**
     * Resolved location of the included resource; when the href attribute is absent or is only a
     * fragment, fromElement falls back to the element's base URL, so both constructors leave it
     * non-null, as init asserts.
     */
    public final URL href;

    /**
     * The href text as written, kept only when it came through an XML catalog or already parsed as
     * a URL on its own; null when it had to be resolved against the base URL, which makes
     * uninclude relativize href instead.
     */
    public final String absoluteHref;

    /* --- */

    public final String xpointer;

    /**
     * When true, init rejects any xpointer and leaves pointers null, so text inclusion never runs
     * pointer code.
     */
    public final boolean parseText;

    /**
     * Null means no encoding was given, and include then lets XMLUtil.loadText choose how to
     * decode.
     */
    public final String textEncoding;

    public final Element fallback;

    /**
     * Null for text inclusion, the shared DOCUMENT_CONTENTS_POINTER when there is no xpointer,
     * otherwise the parsed alternatives, which are tried in order.
     */
    private SimpleXPointer[] pointers;
    
    private boolean markedForUpdate;

    /* --- */

    public static XInclude fromElement(Element e) 
	throws InclusionException
    {
	// Values are gathered here and handed to the constructor, whose init performs the
	// cross-attribute checks.
	URL href = null;
	String absoluteHref = null; // if defined: unresolved <href>
	String xpointer = null;
	boolean parseText = false;
	String textEncoding = null;

	String s = e.getAttribute(HREF);
	if (s != null) {
	    s = s.trim();
	    
	    // Save xpointer to <xi:include> in case no xpointer pointer is
	    // specified.
	    // 
	    xpointer = URIComponent.getFragment(s);
	    // The fragment becomes the default xpointer, e.g. href "doc.xml#c1" gives xpointer "c1"
	    // and leaves s as "doc.xml"; an explicit xpointer attribute later overrides it.
	    if (xpointer != null) {
		// Remove it from <href>
		// 
		s = URIComponent.setFragment(s, null); // no fragment
	    }
	    
	    // A fragment-only href such as "#c1" leaves s empty, so href stays null and the element's
	    // own base URL is used further down.
	    if (s.length() > 0) { // not a plain frag. ref such as 'xpointer(id(c1))'
		try {
		    // A catalog match takes priority over treating the text as a URL.
		    String systemId = XMLCatalogs.resolveURI(s);
		    if (systemId != null) { // XML catalog rule
			href = URLUtil.createURL(systemId);
			absoluteHref = s;
		    } else {
			try {
			    // A relative reference throws here and the exception is swallowed, leaving
			    // absoluteHref null so the base-URL branch below resolves it.
			    href = URLUtil.createURL(s);
			    absoluteHref = s;
			} catch (MalformedURLException ignored) {
			}
			
			if (href == null) {
			    href = URLUtil.createURL(e.getBaseURL(), s);
			}
		    }
		} catch (MalformedURLException ex) {
		    // Reached when either the catalog result or the base-relative resolution cannot form a
		    // URL.
		    throw new InclusionException(Msg.msg("invalidAttr", s, HREF.localPart));
		}
	    }
	}
	
	if (href == null) {
	    href = e.getBaseURL();
	}

	/* --- */

	s = e.getAttribute(XPOINTER);
	// Checked after href, so this attribute wins over any fragment taken from href.
	if (s != null) {
	    s = s.trim();
	    xpointer = s;
	}

	s = e.getAttribute(PARSE);
	// Only "text" and "xml" are accepted; an absent attribute keeps the XML default.
	if (s != null) {
	    s = s.trim();
	    if ("text".equals(s)) {
		parseText = true;
	    } else if ("xml".equals(s)) {
		parseText = false;
	    } else {
		throw new InclusionException(Msg.msg("invalidAttr", s, PARSE.localPart));
	    }
	}

	s = e.getAttribute(ENCODING);
	if (s != null) {
	    s = s.trim();

	    try {
		// Charset.forName throws on an illegal or unsupported name; the broad catch reports both
		// as an invalid encoding attribute.
		Charset.forName(s);
		textEncoding = s;
	    } catch (Exception ex) {
		throw new InclusionException(Msg.msg("invalidAttr", s, ENCODING.localPart));
	    }
	}

	/* --- */

	Element child = e.getChildElement(0);
	// Only the first child element is checked, and it must be xi:fallback or the whole element is
	// rejected.
	if (child != null) {
	    if (child.getName() != Name.XI_FALLBACK) {
		throw new InclusionException(Msg.msg("notAFallback", 
						     child.getName().format(false, e)));
	    }

	    // Keep a private copy of the fallback, with whitespace trimmed.
	    child = (Element)child.copy();
	    spaceTrimmer.processSpace(child);
	}
	
	return new XInclude(href, absoluteHref, 
			    xpointer, parseText, textEncoding, child);
    }

    // ---

    public XInclude(URL href, String absoluteHref,
		    String xpointer, boolean parseText, String textEncoding, 
		    Element fallback)
	throws InclusionException
    {
	this.href = href;
	this.absoluteHref = absoluteHref;

	this.xpointer = xpointer;
	this.parseText = parseText;
	this.textEncoding = textEncoding;

	this.fallback = fallback;

	init();
    }

    private void init()
	throws InclusionException
    {
	// fromElement and the clipboard constructor both guarantee a non-null href before calling
	// this.
	assert href != null;

	if (parseText) {
	    if (xpointer != null) {
		throw new InclusionException(Msg.msg("xpointerToText"));
	    }
	    
	    pointers = null;
	} else {
	    if (xpointer == null) {
		// The shared static array is stored itself rather than a copy, because getIncludedNodes
		// recognizes whole-document inclusion by reference identity.
		pointers = DOCUMENT_CONTENTS_POINTER;
	    } else {
		try {
		    pointers = XPointer.parse(xpointer);
		} catch (XPointerException ex) {
		    throw new InclusionException(ThrowableUtil.reason(ex));
		}
	    }
	}
    }

    // ---

    public boolean hasSimpleXPointer() {
	// True for text inclusion, or for exactly one element() pointer that names an ID or the root
	// element; several alternatives or an xpointer() expression give false.
	if (pointers == null) { // parse="text"
	    return true;
	}

	if (pointers.length == 1 && pointers[0] instanceof ElementXPointer) {
	    ElementXPointer ptr = (ElementXPointer)pointers[0];
	    return ptr.isElementID() || ptr.isRootElement();
	}

	return false;
    }
    
    @Override
    public String toString() {
	// Prefers the href as written, falling back to the resolved URL; an xpointer is shown only for
	// XML inclusion.
	StringBuilder buffer = new StringBuilder("<xi:include href=\"");
	buffer.append(absoluteHref != null ? absoluteHref : href);
	buffer.append('"');
	
	if (parseText) {
	    buffer.append(" parse=\"text\"");

	    if (textEncoding != null) {
		buffer.append(" encoding=\"");
		buffer.append(textEncoding);
		buffer.append('"');
	    }
	} else if (xpointer != null) {
	    buffer.append(" xpointer=\"");
	    buffer.append(xpointer);
	    buffer.append('"');
	}

	buffer.append('>');
	return buffer.toString();
    }

    // --- Clipboard support

    // Used to construct XInclude objects from clipboard forms.
    public XInclude(String clipboardForm) 
	throws InclusionException
    {
	// Yields a flat name/value array, so names sit at even indexes and values at the following odd
	// ones; null signals unparsable input.
	String[] pseudoAttrs = ProcessingInstruction.parsePseudoAttributes(clipboardForm);
	if (pseudoAttrs == null) {
	    throw new InclusionException(Msg.msg("invalidClipboardForm", clipboardForm));
	}
	
	URL href = null;
	String absoluteHref = null;
	String xpointer = null;
	boolean parseText = false;
	String textEncoding = null;
	Element fallback = null;

	for (int i = 0; i < pseudoAttrs.length; i += 2) {
	    String name = pseudoAttrs[i];
	    String value = pseudoAttrs[i+1];

	    if ("href".equals(name)) {
		try {
		    href = URLUtil.createURL(value);
		} catch (MalformedURLException ex) {
		    throw new InclusionException(Msg.msg("invalidPseudoAttr",
							 value, name));
		}
	    } else if ("absoluteHref".equals(name)) {
		absoluteHref = value;
	    } else if ("xpointer".equals(name)) {
		xpointer = value;
	    } else if ("parse".equals(name)) {
		// Unlike fromElement, any value other than "text" silently means XML here, and encoding
		// below is not checked against Charset.
		parseText = "text".equals(value);
	    } else if ("encoding".equals(name)) {
		textEncoding = value;
	    } else if ("fallback".equals(name)) {
		// The fallback travels as serialized XML; it is parsed as a document and its root is
		// detached so the stored element has no parent.
		InputSource input = new InputSource(new StringReader(value));
		input.setSystemId("(string)");

		DocumentLoader loader = new DocumentLoader();
		Document doc = null;
		try {
		    doc = loader.load(input);
		    fallback = doc.getRootElement();
		    doc.removeChild(fallback);

		    if (fallback.getName() != Name.XI_FALLBACK) {
			fallback = null;
		    }
		} catch (Exception ex) {
		}
		
		// Load failures swallowed above and a root that is not xi:fallback both end up here as the
		// same error.
		if (fallback == null) {
		    throw new InclusionException(Msg.msg("invalidPseudoAttr",
							 value, name));
		}
	    } else {
		throw new InclusionException(Msg.msg("unknownPseudoAttr", name));
	    }
	}
	
	if (href == null) {
	    throw new InclusionException(Msg.msg("missingPseudoAttr", "href"));
	}

	/* --- */

	this.href = href;
	this.absoluteHref = absoluteHref; // null is ok!
	
	this.xpointer = xpointer;
	this.parseText = parseText;
	this.textEncoding = textEncoding;

	this.fallback = fallback;

	// Revalidates the combination, so a clipboard string with parse "text" plus an xpointer is
	// rejected just as the element form would be.
	init();
    }

    /* --- */
    
    @Override
    public void setMarkedForUpdate(boolean markedForUpdate) {
        this.markedForUpdate = markedForUpdate;
    }
    
    @Override
    public boolean isMarkedForUpdate() {
        return markedForUpdate;
    }

    /* --- Simple inclusion ----------------------------------------------- */

    @Override
    public Node[] include(Node firstNode, Node lastNode, boolean movePreserveIDs,
			  XInclusionContext context)
	throws InclusionException
    {
	// Text inclusion yields a single Text node; XML inclusion yields copies of the nodes chosen by
	// pointers.
	Node[] included = null;

	if (parseText) {
	    String content;

	    try {
		if (textEncoding != null) {
		    content = URLUtil.loadString(href, textEncoding);
		} else {
		    content = XMLUtil.loadText(href, null);
		}
	    } catch (IOException ex) {
		throw new InclusionException(Msg.msg("cannotLoadText", href,
						     ThrowableUtil.reason(ex)));
	    }

	    Text t = new Text(content);
	    // Tags the text with its origin, as getNode does for copied element nodes.
	    t.putProperty(Constants.SOURCE_URL_PROPERTY, href);
	    included = new Node[] { t };
	} else {
	    Document doc = context.getDocument(href);
	    // Copying keeps the returned nodes independent of the document held by the context.
	    included = getIncludedNodes(doc, true, context);

	    // Attach the prefix preferences of the source document to the
	    // first included element.
	    declarePrefixes(included, doc);
	}

	return included;
    }

    private Node[] getIncludedNodes(Document doc, boolean copy, XInclusionContext context) 
	throws InclusionException
    {
	// Only reached for XML inclusion, where init has made pointers non-null.
	int count = pointers.length;
	
	// Optimization when whole document is included
	if (count == 1 && pointers[0] == DOCUMENT_CONTENTS_POINTER[0]) {
	    // An element(/1) pointer would select just the root element, but this shortcut returns
	    // every top-level comment, processing instruction and element of the document.
	    return getDocumentNodes(doc, copy);
	}

	/* --- */

	Node[] nodes = null;
	String msg = null;

	// The first pointer yielding a non-empty result wins; an XPointerException only records its
	// reason and the loop moves on to the next alternative.
	for (int i = 0; i < count; i++) {
	    SimpleXPointer ptr = pointers[i];
	
	    if (ptr instanceof ElementXPointer) {
		ElementXPointer expr = (ElementXPointer)ptr;
		nodes = expr.findNodes(doc, new XIncludeContext(context));
	    } else if (ptr instanceof XPointerXPointer) {
		XPointerXPointer expr = (XPointerXPointer)ptr;

		XIncludeExprContext exprContext = new XIncludeExprContext(context);
		try {
		    nodes = expr.findNodes(doc, exprContext);
		} catch (XPointerException ex) {
		    msg = ThrowableUtil.reason(ex);
		}
	    }

	    if (nodes != null && nodes.length > 0) {
		nodes = getNodes(nodes, copy);
		break;
	    }
	}

	/* --- */

	if (nodes == null || nodes.length == 0) {
	    // msg holds the reason of the last failing xpointer() alternative, appended so the error
	    // explains why nothing matched.
	    String message = Msg.msg("includedNodesNotFound", href, xpointer);
	    if (msg != null) {
		message += ": " + msg;
	    }
	    throw new InclusionException(message);
	}

	return nodes;
    }

    private static Node[] getDocumentNodes(Document doc, boolean copy) {
	// Two passes, counting then filling, size the array exactly; any other node type at document
	// level is skipped, so a document with one comment and a root element yields 2 nodes.
	int count = 0;
	for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling()) {
	    switch (n.getType()) {
	    case COMMENT:
	    case PROCESSING_INSTRUCTION:
	    case ELEMENT:
		++count;
		break;
	    default: 
		break;
	    }
	}
	
	Node[] nodes = new Node[count];

	int i = 0;
	for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling()) {
	    switch (n.getType()) {
	    case COMMENT:
	    case PROCESSING_INSTRUCTION:
	    case ELEMENT:
		nodes[i++] = getNode(n, copy);
		break;
	    default: 
		break;
	    }
	}

	return nodes;
    }

    /**
     * Replaces entries in place in the array it was given rather than building a new one.
     */
    private static Node[] getNodes(Node[] nodes, boolean copy) {
	if (copy) {
	    for (int i = 0, count = nodes.length; i < count; ++i) {
		nodes[i] = getNode(nodes[i], copy);
	    }
	}

	return nodes;
    }

    private static Node getNode(Node n, boolean copy) {
	if (copy) {
	    // The source URL is read from the original node and set on the copy explicitly.
	    Node copied = n.copy();

	    // Keep the source URL of the original node on the copy.
	    URL url = n.getSourceURL();
	    if (url != null) {
		copied.putProperty(Constants.SOURCE_URL_PROPERTY, url);
	    }
	    return copied;
    	}

	return n;
    }

    /**
     * Adapts element() ID lookups to the inclusion context.
     */
    private static final class XIncludeContext implements ElementXPointer.Context
    {
	private final XInclusionContext context;

	public XIncludeContext(XInclusionContext context) {
	    this.context = context;
	}

	@Override
	public Element findElementById(Document doc, String id) {
	    return context.findElementById(doc, id);
	}
    }

    /**
     * Gives xpointer() expressions ID lookups through the inclusion context and loads other
     * documents through it via XIncludeDocumentManager.
     */
    private static final class XIncludeExprContext extends ExprContextImpl 
    {
	private final XInclusionContext context;

	public XIncludeExprContext(XInclusionContext context) {
	    super(new XIncludeDocumentManager(context));
	    this.context = context;
	}

	@Override
	public XNode findElementWithId(XNode node, String id) throws EvalException {
	    Document doc = (Document)node.document();
	    return context.findElementById(doc, id);
	}
	    
	@Override
	public boolean isElementWithId(XNode node, String id) throws EvalException {
	    Document doc = (Document)node.document();
	    Element e = context.findElementById(doc, id);
		
	    // Compares by identity, so the node must be the very element the context returns for that
	    // ID.
	    return e == null ? false : (e == node);
	}
    }

    private static final class XIncludeDocumentManager implements DocumentManager
    {
	private final XInclusionContext context;

	public XIncludeDocumentManager(XInclusionContext context) {
	    this.context = context;
	}

	@Override
	public Document getDocument(URL url)
	    throws IOException
	{
	    // DocumentManager only allows IOException, so inclusion failures are rewrapped with their
	    // reason.
	    try {
		return context.getDocument(url);
	    } catch (InclusionException ex) {
		throw new IOException(ThrowableUtil.reason(ex));
	    }
	}
    }

    /**
     * Only the first element among the included nodes gets the source document's prefix
     * preferences; leading comments or processing instructions are passed over, and with no
     * element nothing is attached.
     */
    private static void declarePrefixes(Node[] included, Document doc) {
	Element first = null;
	for (int i = 0; i < included.length; ++i) {
	    if (included[i].getType() == Node.Type.ELEMENT) {
		first = (Element)included[i];
		break;
	    }
	}
	
	if (first == null) {
	    return;
	}

	PrefixEntry[] prefixPrefs = doc.getPrefixPreferences(false);
	if (prefixPrefs != null) {
	    first.putProperty(Constants.DECLARED_PREFIXES_PROPERTY, prefixPrefs);
	}
    }

    /**
     * Builds a fresh xi:include element from the stored fields; firstNode is read only for its
     * parent's base URL, which assumes it has a parent.
     */
    @Override
    public Node[] uninclude(Node firstNode, Node lastNode) {
	// Expand @xi:include (and the xi: namespace decl., so that we don't
	// get things like <xi:foo>).
	// 
	Element e = new Element(Name.XI_INCLUDE);
	e.putProperty(Constants.DECLARED_PREFIXES_PROPERTY, XI_PREFIX);
	
	if (absoluteHref != null) { // unresolved @href
	    e.putAttribute(HREF, absoluteHref);
	} else {
	    // Relativize @href, CAUTION: don't relativize @href-s like
	    // 'xpointer(id(c1))', 'c1', etc.
	    // 
	    URL baseURL = firstNode.getParent().getBaseURL();
	    // A self-inclusion relative to the same base becomes an empty href, e.g. for a
	    // fragment-only reference.
	    if (href.equals(baseURL)) {
		e.putAttribute(HREF, "");
	    } else {
		String rawPath = null;
		if (baseURL != null) {
		    // Yields null when no relative path can be formed, and the absolute external form is
		    // used instead.
		    rawPath = URLUtil.getRawRelativePath(href, baseURL);
		}
		if (rawPath == null) {
		    rawPath = href.toExternalForm();
		}

		e.putAttribute(HREF, rawPath);
	    }
	}

	/* --- */

	if (parseText) {
	    // Mirrors toString: text inclusion writes parse and encoding, XML inclusion writes only
	    // the xpointer.
	    e.putAttribute(PARSE, "text");
	    if (textEncoding != null) {
		e.putAttribute(ENCODING, textEncoding);
	    }
	} else {
	    if (xpointer != null) {
		e.putAttribute(XPOINTER, xpointer);
	    }
	}

	/* --- */

	if (fallback != null) {
	    // A copy is appended so the stored fallback is never reparented into a document.
	    e.appendChild(fallback.copy());
	}

	/* --- */

	return new Node[] { e };
    }

    @Override
    public String toClipboardForm() {
	// Twelve slots hold the six possible pairs: href, absoluteHref, xpointer, parse, encoding and
	// fallback.
	String[] pseudoAttrs = new String[12];

	int count = 0;
	pseudoAttrs[count++] = "href";
	pseudoAttrs[count++] = href.toExternalForm();

	if (absoluteHref != null) { // unresolved @href
	    pseudoAttrs[count++] = "absoluteHref";
	    pseudoAttrs[count++] = absoluteHref;
	}

	if (xpointer != null) {
	    pseudoAttrs[count++] = "xpointer";
	    pseudoAttrs[count++] = xpointer;
	}

	// parse is written only for text, since the clipboard constructor treats a missing parse as
	// XML.
	if (parseText) {
	    pseudoAttrs[count++] = "parse";
	    pseudoAttrs[count++] = "text";
	    if (textEncoding != null) {
		pseudoAttrs[count++] = "encoding";
		pseudoAttrs[count++] = textEncoding;
	    }
	}

	if (fallback != null) {
	    StringWriter sw = new StringWriter();
	    // The serialized fallback declares the xi prefix so it can be reparsed on its own by the
	    // clipboard constructor.
	    DocumentWriter writer = new DocumentWriter(sw);
		
	    // Declare the xi: prefix.
	    writer.setPrefixPreferences(XI_PREFIX);
		
	    writer.setPreserveInclusions(false);
	    try {
		writer.write(fallback);
		writer.flush();
	    } catch (IOException ignored) {
	    }

	    pseudoAttrs[count++] = "fallback";
	    pseudoAttrs[count++] = sw.toString();
	}

	// Absent optional pairs leave unused slots, e.g. href alone gives count 2, and the trim avoids
	// emitting nulls.
	if (count != pseudoAttrs.length) {
	    pseudoAttrs = ArrayUtil.trimToSize(pseudoAttrs, count);
	}

	return ProcessingInstruction.formatPseudoAttributes(pseudoAttrs);
    }

    /* --- Init ----------------------------------------------------------- */

    private static final Name HREF = Name.get("href");
    /**
     * These attribute names are unprefixed, matching attributes in no namespace on xi:include.
     */
    private static final Name XPOINTER = Name.get("xpointer");
    private static final Name PARSE = Name.get("parse");
    private static final Name ENCODING = Name.get("encoding");

    private static final PrefixEntry[] XI_PREFIX = {
	new PrefixEntry("xi", Namespace.XI)
    };    
    
    // The XPointer element(/1) used to include the whole document contents.
    private static final SimpleXPointer[] DOCUMENT_CONTENTS_POINTER = {
	new ElementXPointer(null, new int[] { 1 })
    };

    private static final SpaceTrimmer spaceTrimmer = new SpaceTrimmer();

    /* --- */
    
    @Override
    public URL getSourceURL(Node firstNode) {
	// Returns the same URL whichever node is passed.
	return href;
    }
    
    @Override
    public Node[] getSourceNodes(Document sourceDoc, Node firstNode) 
	throws InclusionException
    {
	// Text inclusion has no source nodes to point back to.
	if (parseText) {
	    throw new InclusionException(Msg.msg("noSourceNodes"));
	}

	// Pointers are resolved against the source document itself, and the nodes come back
	// uncopied so callers reach the originals.
	XInclusionContext context = new XInclusionContextImpl(true, sourceDoc);
	// Passing false for copying returns the source document's own nodes.
	return getIncludedNodes(sourceDoc, false, context);
    }
    
    @Override
    public Node[] copySourceNodes(Node firstNode, Node lastNode) {
	return null;
    }
    
    /**
     * Returns "-" when the iterator yields no node or no enclosing element, or when parse is
     * anything but "xml"; the element's name itself is not checked.
     */
    public static String toHref(NodeIterator np) {
	Element e = toElement(np);
	if (e == null) {
	    return "-"; // not pointing to an <xi:include>.
	}

	/* --- */
		
	String parse = e.getAttribute(PARSE);
	if (parse != null) {
	    parse = parse.trim();
	    if (!"xml".equals(parse)) {
		return "-"; // not pointing to an <xi:include parse='xml'>.
	    }
	}

	/* --- */
		
	String href;
		
	String s = e.getAttribute(HREF);
	if (s != null) {
	    href = s.trim();
	} else {
	    href = "";
	}

	/* --- */

	s = e.getAttribute(XPOINTER);
	if (s != null) {
	    String fragment = s.trim();

	    // Only element() pointers are shortened: "element(c1)" becomes fragment "c1" and
	    // "element(/1)" with a non-empty href is dropped entirely; child sequences such as
	    // "element(c1/2)" keep the full xpointer text.
	    if (fragment.startsWith("element(")) {
		// index > 8 requires at least one character between the parentheses, so "element()" keeps
		// the whole text as its fragment.
		int index = fragment.indexOf(')', 8); // 8 == "element(".length()
		if (index > 8) {
		    // <ptr>
		    s = fragment.substring(8, index);

		    // '/1' => root element => ''
		    //
		    if ("/1".equals(s)) {
			// With an empty href the "element(/1)" text is kept, giving "#element(/1)" rather than
			// an empty string.
			if (href.length() > 0) {
			    fragment = null;
			} 
		    } else {
			// Make sure <ptr> is not a child sequence.
			index = s.indexOf('/');
			if (index < 0) {
			    fragment = s;
			}
		    }
		}
	    }

	    // No fragment => does not set any fragment at all.
	    // 
	    href = URIComponent.setFragment(href, fragment);
	}

	return href;
    }

    private static Element toElement(NodeIterator np) {
	XNode n = null;
	try {
	    // Only the first node is used, and an evaluation error is treated the same as no node.
	    n = np.next();
	} catch (EvalException ignored) {
	}

	if (n == null || !(n instanceof Node)) {
	    return null;
	}

	// A non-element node, such as text inside the element, maps to its parent element.
	if (n.type() == XNode.Type.ELEMENT) {
	    return (Element)n;
	} else {
	    return ((Node)n).getParentElement();
	}
    }
}
