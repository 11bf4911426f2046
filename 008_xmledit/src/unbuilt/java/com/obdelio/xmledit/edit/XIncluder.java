/*
 * Expands XInclude include elements in a document tree, replacing each one in place by the text or
 * XML nodes it references. processDocument resets the per-run state (preferred prefixes, inclusion
 * status, optional document cache), then doProcessDocument pushes the document's URL and type on
 * documentStack and walks the tree with process. For each include element, loadReplacement reads
 * href, xpointer, parse and encoding, then hands off to loadTextReplacement or loadXMLReplacement.
 * loadXMLReplacement loads the target and recursively runs doProcessDocument on it, sharing
 * documentStack for loop detection and for finding a document type for XPointer lookups. Errors
 * are collected in a list rather than thrown, and are exposed afterwards through getErrors.
 */
package com.obdelio.xmledit.edit;

import com.jclark.xml.parse.NotWellFormedException;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.InclusionInfo;
import com.obdelio.xmledit.doc.InclusionStatus;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.Tree;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.doctype.UnconstrainedDocumentType;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.ElementXPointer;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;
import com.obdelio.xmledit.xmlutil.PrefixEntry;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Stack;

public class XIncluder
{
    public XIncluder() {
	// The loader is created once and reused by every processDocument call; the cache and detector
	// accessors forward to it.
	loader = new LoaderBase();
    }

    // ---------------------------------------------------------------------
    // Configuration
    // ---------------------------------------------------------------------

    public void setDocumentTypeCache(DocumentTypeCache cache) {
	loader.setDocumentTypeCache(cache);
    }

    public DocumentTypeCache getDocumentTypeCache() {
	return loader.getDocumentTypeCache();
    }

    public void setDocumentTypeDetector(DocumentTypeDetector detector) {
	loader.setDocumentTypeDetector(detector);
    }

    public DocumentTypeDetector getDocumentTypeDetector() {
	return loader.getDocumentTypeDetector();
    }

    public void setAddingInclusionInfo(boolean flag) {
	// Only acts on includes written in the top document whose replacement is made solely of
	// elements; the include element is then kept in the inserted element's INCLUSION_INFO
	// property.
	addInclusionInfo = flag;
    }

    public boolean isAddingInclusionInfo() {
	return addInclusionInfo;
    }

    /**
     * Sets the size of the cache of documents.
     * If the cache size is greater than zero, a cache of loaded documents
     * is created for the duration of the {@link
     * #processDocument processDocument} method and discarded upon its
     * return.
     * A cache size of 0 (or a negative size) disables the document cache
     * (default).
     */
    public void setDocumentCacheSize(int cacheSize) {
	// Negative sizes are clamped to 0, so docCacheSize > 0 is the single test for building a
	// cache; for example -5 stores 0.
	if (cacheSize <= 0)
	    cacheSize = 0;
	docCacheSize = cacheSize;
    }

    /**
     *
     * @see #setDocumentCacheSize setDocumentCacheSize
     */
    public int getDocumentCacheSize() {
	return docCacheSize;
    }

    // ---------------------------------------------------------------------
    // XIncluder methods
    // ---------------------------------------------------------------------

    /**
     * Processes the XInclude <code>include</code> elements found
     * in a document.
     * For each <code>include</code> element, whose <code>href</code> or
     * <code>xpointer</code> attribute can be resolved, the
     * <code>include</code> element is replaced by what the <code>href</code>
     * or <code>xpointer</code> attribute points at. This replacement of
     * an <code>include</code> element by the nodes it points at is performed
     * in depth (i.e. it is recursive). That is, if an included document
     * contains its own <code>include</code> elements, those included
     * documents are included too, etc.
     * Any <code>include</code> element which cannot be resolved
     * is not replaced and an entry is added to
     * the list of XInclude errors. XInclude errors are never fatal errors.
     * In other words, {@link #processDocument processDocument} tries to
     * apply the XInclude rules as much as possible.
     *
     * @param doc the document in which XInclude elements must be processed.
     * The location of this document ({@link Document#getLocation}) must
     * not be null.
     */
    public void processDocument(Document doc) {
	// errors is null while a run is in progress, and stays null if doProcessDocument throws,
	// because it is only filled after a normal return.
	ArrayList errorList = new ArrayList();
	errors = null;

	preferredPrefix = null;
	// Prefixes declared by included documents are later added to this same object, so the top
	// document's map is updated in place.
	Object ppf = doc.getProperty("NAMESPACE_PREFIX_MAP");
	if (ppf != null && ppf instanceof PreferredPrefix)
	    preferredPrefix = (PreferredPrefix)ppf;

	// May be null; then no example include tag is recorded.
	inclusionStatus =
	    (InclusionStatus)doc.getProperty("INCLUSION_STATUS");

	// The cache lives only for this call and is dropped in the finally block.
	if (docCacheSize > 0)
	    documentCache = new SimpleDocumentCache(docCacheSize, loader);

	try {
	    doProcessDocument(doc, errorList);
	}
	finally {
	    // Emptying the stack here matters when an exception escapes a nested doProcessDocument
	    // before its pop; leftover items would make a later run see a depth above 1 and report
	    // false inclusion loops.
	    while (!documentStack.empty())
		documentStack.pop();

	    documentCache = null;
	}

	errors = new XIncludeError[errorList.size()];
	errorList.toArray(errors);
    }

    /**
     * @see #processDocument processDocument
     */
    public XIncludeError[] getErrors() {
	return errors;
    }

    // ---------------------------------------------------------------------
    // Internal
    // ---------------------------------------------------------------------

    private static final class StackItem
    {
	/**
	 * URL of a document currently being processed, compared with each new include target to detect
	 * loops.
	 */
	public URL documentURL;
	/**
	 * May be null; dereferenceXPointer then searches lower items for the nearest non-null type.
	 */
	public DocumentType documentType;

	public StackItem(URL documentURL, DocumentType documentType) {
	    this.documentURL = documentURL;
	    this.documentType = documentType;
	}
    }

    /**
     * What one include element resolved to: the nodes to insert in its place, plus the attribute
     * values needed to rebuild an include tag and an InclusionInfo.
     */
    private static final class Replacement
    {
	public String hrefAttr;
	public String xpointerAttr;
	public boolean isText;
	public URL baseURL;

	/**
	 * Set only for XML includes chosen by xpointer: the pointed element's location relative to the
	 * loaded document's URL.
	 */
	public String xpointedElementLocation;
	public Node[] nodes;

	public PreferredPrefix preferredPrefix;

	public Replacement(String hrefAttr, String xpointerAttr,
			   boolean isText, URL baseURL) {
	    this.hrefAttr = hrefAttr;
	    this.xpointerAttr = xpointerAttr;
	    this.isText = isText;
	    this.baseURL = baseURL;
	}
    }

    /**
     * Literal prefixed names used when the document is not namespace-aware; like Name.XI_INCLUDE
     * they are compared with ==, which requires Name.get to return one shared instance per name.
     */
    private static final Name XI_INCLUDE_NAME = Name.get("xi:include");
    private static final Name XI_FALLBACK_NAME = Name.get("xi:fallback");

    private static final Name HREF_NAME = Name.get("href");
    private static final Name XPOINTER_NAME = Name.get("xpointer");
    private static final Name PARSE_NAME = Name.get("parse");
    private static final Name ENCODING_NAME = Name.get("encoding");

    private LoaderBase loader;
    private boolean addInclusionInfo = false;
    private int docCacheSize = 0;
    private XIncludeError[] errors;

    /**
     * One StackItem per document being processed, top document at the bottom; its size is exactly
     * 1 while the top document itself is walked.
     */
    private Stack documentStack = new Stack();
    private PreferredPrefix preferredPrefix;
    private InclusionStatus inclusionStatus;
    private SimpleDocumentCache documentCache;

    /**
     * Precondition: doc has a location. The push and pop bracket the walk so nested includes see
     * this document as in progress; processDocument's finally block clears the stack if an
     * exception skips the pop.
     */
    private void doProcessDocument(Document doc, ArrayList errorList) {
	URL docURL = doc.getLocation();
	// Without a location, relative hrefs cannot be resolved and loops cannot be detected, so a
	// single error is recorded on the root element.
	if (docURL == null) {
	    addError(errorList, doc.getRootElement(),
		     Msg.msg("XI.cannotProcessXIncludes"));
	    return;
	}

	DocumentType docType = (DocumentType)doc.getProperty("DOCUMENT_TYPE");
	documentStack.push(new StackItem(docURL, docType));

	// namespaceAware is false only when a document type is present and is a DTD; include elements
	// are then matched by their literal xi: name.
	process(doc, docType == null || !docType.isDTD(), errorList);

	documentStack.pop();
    }

    private static final void addError(final ArrayList errorList,
				       final Element elem,
				       final String message) {
	errorList.add(new XIncludeError(elem, message));
    }

    // ---------------------------------------------------------------------

    private void process(final Tree tree, boolean namespaceAware,
			 final ArrayList errorList) {
	// Set when the tree has a text child or a replacement contains text, so adjacent text nodes
	// are merged once the walk ends.
	boolean mergeContiguousText = false;

	for (Node node = tree.getFirstChild(); node != null; ) {
	    // nextNode is read before the current node may be removed, so the walk resumes after the
	    // inserted replacement; those nodes are not walked again here, XML ones having already
	    // been processed inside loadXMLReplacement.
	    Node nextNode = node.getNextSibling();

	    switch (node.getNodeType()) {
		case 0: // text
		    mergeContiguousText = true;
		    break;
		case 4: // element
		{
		    Element elem = (Element)node;
		    Name name = elem.getName();

		    boolean includeElem;

		    if (namespaceAware) {
			includeElem = (name == Name.XI_INCLUDE);

			// A stray fallback is reported, but it still falls through to the else branch and is
			// walked as an ordinary element.
			if (name == Name.XI_FALLBACK) {
			    addError(errorList, elem,
				     Msg.msg("XI.unexpectedXiFallback"));
			}
		    }
		    else {
			includeElem = (name == XI_INCLUDE_NAME);

			if (name == XI_FALLBACK_NAME) {
			    addError(errorList, elem,
				     Msg.msg("XI.unexpectedXiFallback"));
			}
		    }

		    if (includeElem) {
			Replacement repl = loadReplacement(elem, errorList);
			// On failure the include element stays in the tree; loadReplacement has already
			// recorded the error, and break leaves only the switch.
			if (repl == null)
			    break;

			boolean replIsTextOnly = false;

			// Becomes true as soon as any replacement node is a Text, even if elements are present
			// as well.
			for (int i = 0; i < repl.nodes.length; ++i) {
			    if (repl.nodes[i] instanceof Text) {
				replIsTextOnly = true;
				break;
			    }
			}

			// When tree is the Document, the include is its document element; replacing it with
			// text is refused and the include element is left in place.
			if (replIsTextOnly && (tree instanceof Document)) {
			    addError(errorList, elem,
				     Msg.msg("XI.cannotReplaceDocumentElementByText"));

			    break;
			}

			// Same as mergeContiguousText || replIsTextOnly.
			mergeContiguousText = (!mergeContiguousText &&
					       !replIsTextOnly) ? false : true;

			// Evaluated while elem is still in the tree, since insideDocumentEntity reads
			// elem.getDocument().
			boolean insideDocEntity = insideDocumentEntity(elem);

			// Replace include by repl.nodes
			{
			    // Each replacement node is then inserted at nextNode in array order, at the
			    // position the include element held.
			    tree.removeChild(elem);

			    for (int i = 0; i < repl.nodes.length; ++i)
				tree.insertChild(nextNode, repl.nodes[i]);
			}

			// Possibly update NAMESPACE_PREFIX_MAP.
			if (preferredPrefix != null &&
			    repl.preferredPrefix != null) {

			    // Merging requires both maps; an included document without one adds nothing.
			    PrefixEntry[] entries = repl.preferredPrefix.getAll();
			    for (int i = 0; i < entries.length; ++i) {
				PrefixEntry entry = entries[i];
				preferredPrefix.add(entry.namespace, entry.prefix);
			    }
			}

			// Left as the last element examined; used only when every replacement node is an
			// element.
			Element single = null;

			// Possibly manage XML inclusion.
			if (insideTopDocument() && insideDocEntity) {
			    boolean manageInclusion = false;

			    if (addInclusionInfo) {
				boolean allElems = true;
				for (int i = 0; i < repl.nodes.length; ++i) {
				    Node n = repl.nodes[i];
				    if (!(n instanceof Element)) {
					allElems = false;
					break;
				    }
				    single = (Element)n;
				}

				// Example: a single element is managed; an empty node array leaves single null and
				// is not managed.
				manageInclusion = (allElems && single != null);
			    }

			    if (inclusionStatus != null) {
				// Rebuilds a minimal include tag, e.g. href a.xml and xpointer id1 give
				// <xi:include href='a.xml' xpointer='id1'/>; only the first managed and first
				// unmanaged examples are kept.
				StringBuffer buf = new StringBuffer();

				buf.append("<xi:include href='");
				buf.append(repl.hrefAttr);
				buf.append('\'');

				if (repl.xpointerAttr != null) {
				    buf.append(" xpointer='");
				    buf.append(repl.xpointerAttr);
				    buf.append('\'');
				}

				if (repl.isText)
				    buf.append(" parse='text'");

				buf.append("/>");

				if (manageInclusion &&
				    inclusionStatus.managed == null)
				    inclusionStatus.managed = buf.toString();
				else if (!manageInclusion &&
					 inclusionStatus.notManaged == null)
				    inclusionStatus.notManaged = buf.toString();
			    }

			    // The detached include element is reused as a record: its href and xpointer are
			    // set to the resolved values (fragment removed, href possibly empty) and it is
			    // stored in the inserted element's InclusionInfo.
			    if (manageInclusion) {
				// Manage XML inclusion.

				elem.putAttribute(HREF_NAME, repl.hrefAttr);
				if (repl.xpointerAttr != null) {
				    elem.putAttribute(XPOINTER_NAME, 
						      repl.xpointerAttr);
				}

				single.putProperty("INCLUSION_INFO",
					new InclusionInfo(repl.hrefAttr,
							  repl.xpointerAttr,
							  elem,
				              repl.xpointedElementLocation));
			    }
			}
		    }
		    else {
			// Every non-include element is descended into with the same namespace mode and error
			// list.
			process(elem, namespaceAware, errorList);
		    }
		}
		break;
	    }

	    node = nextNode;
	}

	// Only an Element parent is merged; text children of a Document are left as they are.
	if (mergeContiguousText && (tree instanceof Element))
	    EditUtil.mergeContiguousText((Element)tree);
    }

    private boolean insideTopDocument() {
	return (documentStack.size() == 1);
    }

    /**
     * True when both locations are null or equal; an element with any other location is treated as
     * coming from another entity.
     */
    private static final boolean insideDocumentEntity(Element elem) {
	URL elemURL = elem.getLocation();
	URL docURL = elem.getDocument().getLocation();

	return ((elemURL == null && docURL == null) ||
		(elemURL != null && elemURL.equals(docURL)));
    }

    // ---------------------------------------------------------------------
    // Replacement
    // ---------------------------------------------------------------------

    private Replacement loadReplacement(Element includeElem,
					ArrayList errorList) {
	// href is split at its last '#': "doc.xml#intro" gives href "doc.xml" and fragment "intro".
	String href = includeElem.getAnyURIAttribute(HREF_NAME, null);
	String fragment = null;
	if (href != null) {
	    int n = href.lastIndexOf('#');
	    if (n >= 0) {
		fragment = href.substring(n+1);
		href = href.substring(0, n);
	    }
	}

	String xpointer = includeElem.getAttribute(XPOINTER_NAME);
	// The fragment becomes the xpointer only when no xpointer attribute exists; with both present
	// the fragment stays set and an XML include is rejected below.
	if (xpointer == null && fragment != null) {
	    xpointer = fragment;
	    fragment = null;
	}
	
	boolean textual; 

	// parse defaults to xml when absent and is trimmed; any value other than text or xml rejects
	// the include.
	String parse = includeElem.getAttribute(PARSE_NAME);
	if (parse == null)
	    textual = false;
	else {
	    parse = parse.trim();
	    if ("text".equals(parse))
		textual = true;
	    else if ("xml".equals(parse))
		textual = false;
	    else {
		addError(errorList, includeElem,
			 Msg.msg("XI.invalidParseAttribute", parse));
		return null;
	    }
	}

	String encoding = null;
	// encoding is only read for text includes; XML includes ignore it.
	if (textual) {
	    encoding = includeElem.getAttribute(ENCODING_NAME);
	    if (encoding != null)
		encoding = encoding.trim();
	}

	// Consistency ------------------------------------------

	if (textual) {
	    if (xpointer != null) {
		addError(errorList, includeElem,
			 Msg.msg("XI.inconsistentXPointerAttribute"));

		return null;
	    }

	    if (href == null) {
		addError(errorList, includeElem,
			 Msg.msg("XI.missingHrefAttribute"));
		return null;
	    }
	}
	else {
	    if (href == null) {
		if (xpointer == null) {
		    addError(errorList, includeElem,
			     Msg.msg("XI.missingHrefAttribute"));
		    return null;
		}

		// An xpointer alone leaves href empty, so new URL(base, "") resolves to the base URL
		// itself.
		href = "";
	    }
	    else {
		if (fragment != null) {
		    addError(errorList, includeElem,
			     Msg.msg("XI.hrefAttributeHasAFragment"));
		    return null;
		}
	    }
	}

	// base may be null; then only an absolute href yields a URL.
	URL base = includeElem.getBase();
	URL url;
	try {
	    url = new URL(base, href);
	}
	catch (MalformedURLException e) {
	    addError(errorList, includeElem,
		     Msg.msg("XI.unsupportedHrefAttribute", href,
			base == null ? "???" : base.toExternalForm()));
	    return null;
	}

	if (textual) {
	    return loadTextReplacement(href, base, url, encoding,
				       includeElem, errorList);
	}
	else {
	    return loadXMLReplacement(href, xpointer, base, url,
				      includeElem, errorList);
	}
    }

    private Replacement loadTextReplacement(String href,
					    URL base, URL url,
					    String encoding,
					    Element includeElem,
					    ArrayList errorList) {
	String text = null;
	try {
	    text = XIncluderUtil.loadText(url, encoding);
	}
	catch (IOException e) {
	    String reason = e.getMessage();
	    // Some IOExceptions carry no message, so the class name is reported instead.
	    if (reason == null)
		reason = e.getClass().getName();

	    addError(errorList, includeElem,
		     Msg.msg("XI.cannotLoad", URLUtil.toLabel(url), reason));
	    return null;
	}

	boolean containsNonXMLChars = false;

	// Checks each character against the XML Char ranges (tab, LF, CR, 0x20-0xD7FF, 0xE000-0xFFFD);
	// a high surrogate passes only with a following low surrogate, and the pair is skipped
	// together. A lone 0x0 or 0xFFFE rejects the whole text.
	for (int i = 0, len = text.length(); i < len; ++i) {
	    char c = text.charAt(i);

	    if (c == 0x9 || c == 0xA || c == 0xD ||
		(c >= 0x20 && c <= 0xD7FF) ||
		(c >= 0xE000 && c <= 0xFFFD)) {
		// Ok.
	    }
	    else if (c >= 0xD800 && c <= 0xDBFF && i+1 < len &&
		     text.charAt(i+1) >= 0xDC00 && text.charAt(i+1) <= 0xDFFF) {
		// Ok: surrogate pair.
		++i;
	    }
	    else {
		containsNonXMLChars = true;
		break;
	    }
	}

	if (containsNonXMLChars) {
	    addError(errorList, includeElem,
		     Msg.msg("XI.containsNonXMLChars", URLUtil.toLabel(url)));
	    return null;
	}

	// Text includes carry no xpointer and no prefix map.
	Replacement r = new Replacement(href, null, true, base);

	r.nodes = new Node[] {
	    new Text(text)
	};

	return r;
    }

    private Replacement loadXMLReplacement(String href, String xpointer,
					   URL base, URL url,
					   Element includeElem,
					   ArrayList errorList) {
	// The target is compared with every document on the stack: if a.xml includes b.xml which
	// includes a.xml, the second load of a.xml is refused.
	boolean alreadyProcessing = false;
	for (int i = documentStack.size()-1; i >= 0; --i) {
	    StackItem item = (StackItem)documentStack.elementAt(i);
	    if (item.documentURL.equals(url)) {
		alreadyProcessing = true;
		break;
	    }
	}

	if (alreadyProcessing) {
	    addError(errorList, includeElem,
		     Msg.msg("XI.alreadyProcessingXIncludes", URLUtil.toLabel(url)));
	    return null;
	}

	Document doc = loadDocument(url, includeElem, errorList);
	if (doc == null)
	    return null;

	// doProcessDocument and the node removals below modify the document, so a cached one is copied
	// and a later include of the same URL still finds it unchanged.
	if (documentCache != null) {
	    // Cached documents are copied before being modified.

	    doc = (Document)doc.copy();
	}

	ArrayList xiErrors = new ArrayList();
	// The nested run pushes the loaded document on the shared stack; its errors go to a separate
	// list, and only the first is reported as one error on this include, which is then left
	// unreplaced.
	doProcessDocument(doc, xiErrors);
	if (xiErrors.size() > 0) {
	    XIncludeError error = (XIncludeError)xiErrors.get(0);

	    addError(errorList, includeElem,
		Msg.msg("XI.hasXIncludeErrors", URLUtil.toLabel(url),
			error.getElement(), error.getMessage()));

	    return null;
	}

	String xpointedLocation = null;
	Node[] nodes = null;

	// Without an xpointer, each element child is tagged with href location info and moved, along
	// with children of node types 1 and 2; children of other types stay in the loaded document.
	if (xpointer == null) {
	    nodes = new Node[doc.getChildCount()];
	    int count = 0;

	    for (Node node = doc.getFirstChild(); node != null; ) {
		Node nextNode = node.getNextSibling();
		switch (node.getNodeType()) {
		case 4: // element
		    ((Element)node).putLocationInfo(href, true);
		    // Fall through: elements are moved too.
		case 1:
		case 2:
		    doc.removeChild(node);
		    nodes[count++] = node;
		    break;
		}

		node = nextNode;
	    }

	    // The array was sized by child count; for example 3 children of which 2 moved give a final
	    // array of length 2.
	    if (count != nodes.length) {
		Node[] tmp = new Node[count];
		System.arraycopy(nodes, 0, tmp, 0, count);
		nodes = tmp;
	    }
	}
	else {
	    Element xpointed = dereferenceXPointer(doc, xpointer, includeElem,
						   errorList);

	    if (xpointed != null) {
		// The pointed element's location is made relative to the loaded URL, then re-resolved
		// against href and base so its location info fits the including document.
		xpointedLocation = XIncluderUtil.relativeLocation(
				    xpointed.getLocation(), url);
		xpointed.putLocationInfo(
			XIncluderUtil.relativeLocation(xpointedLocation, 
						       href, base),
			true
		);

		// Detached so the element can be inserted into the including tree.
		xpointed.getParent().removeChild(xpointed);

		nodes = new Node[] {
		    xpointed
		};
	    }
	}

	// Null when dereferenceXPointer failed; it has already recorded the error.
	if (nodes == null)
	    return null;

	Replacement r = new Replacement(href, xpointer, false, base);
	r.xpointedElementLocation = xpointedLocation;
	r.nodes = nodes;

	// The loaded document's prefix map, merged into the top document's map by process.
	Object ppf = doc.getProperty("NAMESPACE_PREFIX_MAP");
	if (ppf != null && ppf instanceof PreferredPrefix)
	    r.preferredPrefix = (PreferredPrefix)ppf;

	return r;
    }

    private Document loadDocument(URL url,
				  Element includeElem,
				  ArrayList errorList) {
	// Each failure becomes one reason string; NotWellFormedException also reports entity, line and
	// column, and is caught before the broader types.
	String reason = null;

	Document doc = null;
	try {
	    // With a cache, documents come from documentCache, which was built over the same loader.
	    if (documentCache == null)
		doc = loader.load(url);
	    else
		doc = documentCache.get(url);
	}
	catch (NotWellFormedException e) {
	    reason = Msg.msg("XI.xmlError", e.getEntityLocation(),
			     new Integer(e.getLineNumber()),
			     new Integer(e.getColumnNumber()),
			     e.getMessageWithoutLocation());
	}
	catch (IOException e) {
	    reason = MiscUtil.reason(e);
	}
	catch (Exception e) {
	    reason = MiscUtil.detailedReason(e);
	}

	if (reason != null) {
	    addError(errorList, includeElem,
		     Msg.msg("XI.cannotLoad", URLUtil.toLabel(url), reason));
	    return null;
	}

	return doc;
    }

    // ---------------------------------------------------------------------

    private Element dereferenceXPointer(Document doc, String xpointer,
					Element includeElem,
					ArrayList errorList) {
	ElementXPointer xp = ElementXPointer.parse(xpointer);
	// A pointer that ElementXPointer cannot parse is reported and nothing is included.
	if (xp == null) {
	    addError(errorList, includeElem,
		     Msg.msg("XI.invalidXPointer", xpointer));
	    return null;
	}

	DocumentType docType =
	    (DocumentType)doc.getProperty("DOCUMENT_TYPE");
	// If the loaded document has no type, the nearest type on the stack, searched from the top, is
	// used; UnconstrainedDocumentType is the last resort.
	if (docType == null) {
	    for (int i = documentStack.size()-1; i >= 0; --i) {
		StackItem item = (StackItem)documentStack.elementAt(i);
		if (item.documentType != null) {
		    docType = item.documentType;
		    break;
		}
	    }
	}

	if (docType == null)
	    docType = UnconstrainedDocumentType.INSTANCE;

	String id = xp.getId();
	// An ID-based pointer is rejected rather than searched when only the unconstrained type is
	// available.
	if (id != null && (docType instanceof UnconstrainedDocumentType)) {
	    addError(errorList, includeElem,
		     Msg.msg("XI.incompatibleXPointer", xpointer, id));
	    return null;
	}

	Element xpointed =
	    DocumentTypeUtil.findElement(doc, xp, docType);

	// The not-found error names the loaded document; null is still returned so the caller skips
	// the include.
	if (xpointed == null) {
	    addError(errorList, includeElem,
		     Msg.msg("XI.badXPointer", xpointer, 
			     URLUtil.toLabel(doc.getLocation())));
	}

	return xpointed;
    }
}
