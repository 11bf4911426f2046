/*
 * Implements the DITA conref inclusion, in which an element whose conref attribute points at
 * another element is replaced by a copy of that target that keeps the source's own attributes. A
 * Conref is built either by parsing the attribute (fromElement) or from its clipboard string (the
 * String constructor), and toClipboardForm writes the same pseudo-attributes back. include loads
 * the target document through the given context, locates the target with findConrefTarget, checks
 * element names and domains, then merges source and target. uninclude reverses this by rebuilding
 * the conref attribute on a copy of the stored source element.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.SimpleInclusion;
import com.obdelio.xml.load.SpaceTrimmer;
import com.obdelio.xml.load.XInclusionContext;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.save.DocumentWriter;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.IDDataType;
import com.obdelio.xml.xpath.DocumentManagerImpl;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.xml.sax.InputSource;

/**
 * Holds one conref target and the trimmed source element in final fields; only markedForUpdate can
 * change after construction.
 */
public class Conref implements SimpleInclusion
{
    public String getSchemeName()
    {
	return "Conref";
    }

    /**
     * Creates a new Conref by parsing "conref" attribute of element.
     *
     * @throws InclusionException if this conref is not valid.
     */
    public static final Conref fromElement(Element element) 
	throws InclusionException
    {
	URL targetURL = null;
	String absoluteTargetPath = null;
	String targetTopicId = null;
	String targetElementId = null;

	String conref = element.getAttribute(Constants.CONREF_NAME);
        if (conref == null) {
	    throw new InclusionException(
		Msg.msg("C.missingAttr", conref, 
			Constants.CONREF_NAME.localPart));
	}

	// splitHref fills the three slots as path, topic id and element id, in the order read below,
	// and a false result rejects the attribute.
	String[] parts = new String[3];
	if (!HrefUtil.splitHref(conref, parts)) {
	    throw new InclusionException(
		Msg.msg("C.invalidAttr", conref, 
			Constants.CONREF_NAME.localPart));
	}

	String path = parts[0];
	targetTopicId = parts[1];
	targetElementId = parts[2];

	// The path is tried first through the XML catalogs, then as an absolute URL, then relative to
	// the element's base URL. absoluteTargetPath is kept only in the first two cases, so a
	// relative path leaves it null and uninclude later recomputes a relative path.
	if (path != null && path.length() > 0) {
	    try {
		String catalogedPath = XMLCatalogs.resolveURI(path);
		if (catalogedPath != null) {
		    targetURL = URLUtil.createURL(catalogedPath);
		    absoluteTargetPath = path;
		} else {
		    try {
			targetURL = URLUtil.createURL(path);
			absoluteTargetPath = path;
		    } catch (MalformedURLException ignored) {
		    }

		    if (targetURL == null) {
			targetURL = URLUtil.createURL(element.getBaseURL(), 
						      path);
		    }
		}
	    } catch (MalformedURLException ignored) {
		// Reached when the catalog result or the base-relative URL is malformed; a failed absolute
		// attempt alone only falls through to the relative one.
		throw new InclusionException(
		    Msg.msg("C.invalidAttr", conref, 
			    Constants.CONREF_NAME.localPart));
	    }
	}

	// An empty or absent path means the target lies in the referring document itself, as in
	// "#t1/p2".
	if (targetURL == null) {
	    targetURL = element.getBaseURL();
	}

	// The copy is trimmed and kept, so the element that stays in the document is never altered.
	Element conrefSource = (Element) element.copy();
	spaceTrimmer.processSpace(conrefSource);

	return new Conref(targetURL, absoluteTargetPath,
			  targetTopicId, targetElementId, conrefSource);
    }

    /**
     * Shared by every fromElement call.
     */
    private static final SpaceTrimmer spaceTrimmer = new SpaceTrimmer();

    public Conref(URL targetURL, 
		  String absoluteTargetPath, 
		  String targetTopicId, String targetElementId,
		  Element conrefSource)
    {
	this.targetURL = targetURL;
	this.absoluteTargetPath = absoluteTargetPath;
	this.targetTopicId = targetTopicId;
	this.targetElementId = targetElementId;
	this.conrefSource = conrefSource;
    }

    /**
     * Renders a short start tag for messages, such as <p conref="a.dita#t1/p2">, with the ids
     * passed through quoteFragment; the element id is shown only when a topic id is present.
     */
    public String toString()
    {
	StringBuilder builder = new StringBuilder();
	builder.append('<');
	builder.append(conrefSource.getName().localPart);
	builder.append(" conref=\"");
	builder.append(absoluteTargetPath != null ? 
		       absoluteTargetPath : 
		       targetURL.toExternalForm());
	if (targetTopicId != null) {
	    builder.append('#');
	    builder.append(URIComponent.quoteFragment(targetTopicId));
	    if (targetElementId != null) {
		builder.append('/');
		builder.append(URIComponent.quoteFragment(targetElementId));
	    }
	}
	builder.append("\">");
	return builder.toString();
    }

    /**
     * absoluteTargetPath is null when the attribute's path was relative or empty, and
     * targetElementId is only written out together with targetTopicId.
     */
    public final URL targetURL;
    public final String absoluteTargetPath;
    public final String targetTopicId;
    public final String targetElementId;
    public final Element conrefSource;

    /**
     * Parses the string made by toClipboardForm, whose pseudo-attributes come back as a flat name,
     * value, name, value array, hence the loop step of two.
     */
    public Conref(String clipboardForm) 
	throws InclusionException
    {
	String[] attrs = 
	    ProcessingInstruction.parsePseudoAttributes(clipboardForm);

	if (attrs == null) {
	    throw new InclusionException(
		Msg.msg("C.invalidClipboardForm", clipboardForm));
	}

	URL targetURL = null;
	String absoluteTargetPath = null;
	String targetTopicId = null;
	String targetElementId = null;
	Element conrefSource = null;

	for (int i = 0; i < attrs.length; i += 2) {
	    String name = attrs[i];
	    String value = attrs[i+1];

	    if ("targetURL".equals(name)) {
		try {
		    targetURL = URLUtil.createURL(value);
		} catch (MalformedURLException ignored) {
		    throw new InclusionException(
			Msg.msg("C.invalidPseudoAttr", value, name));
		}
	    } else if ("absoluteTargetPath".equals(name)) {
		absoluteTargetPath = value;
	    } else if ("targetTopicId".equals(name)) {
		targetTopicId = value;
	    } else if ("targetElementId".equals(name)) {
		targetElementId = value;
	    } else if ("conrefSource".equals(name)) {
		// The serialized source element is reparsed and detached from its temporary document so
		// this Conref owns it alone.
		InputSource in = new InputSource(new StringReader(value));
		in.setSystemId("(string)");
		DocumentLoader docLoader = new DocumentLoader();
		try {
		    Document conrefSourceDocument = docLoader.load(in);
		    conrefSource = conrefSourceDocument.getRootElement();
		    conrefSourceDocument.removeChild(conrefSource);
		} catch (Exception ex) {
		}

		// Any load failure leaves conrefSource null and is reported as an invalid
		// pseudo-attribute.
		if (conrefSource == null) {
		    throw new InclusionException(
			Msg.msg("C.invalidPseudoAttr", value, name));
		}
	    } else {
		// Unknown names are rejected rather than skipped.
		throw new InclusionException(
		    Msg.msg("C.unknownPseudoAttr", name));
	    }
	}

	// targetURL and conrefSource are required, while the ids and absoluteTargetPath may be absent.
	if (targetURL == null) {
	    throw new InclusionException(
		Msg.msg("C.missingPseudoAttr", "targetURL"));
	}

	if (conrefSource == null) {
	    throw new InclusionException(
		Msg.msg("C.missingPseudoAttr", "conrefSource"));
	}

	this.targetURL = targetURL;
	this.absoluteTargetPath = absoluteTargetPath;
	this.targetTopicId = targetTopicId;
	this.targetElementId = targetElementId;
	this.conrefSource = conrefSource;
    }

    public void setMarkedForUpdate(boolean markedForUpdate)
    {
	this.markedForUpdate = markedForUpdate;
    }

    public boolean isMarkedForUpdate()
    {
	return markedForUpdate;
    }

    /**
     * Only set and read here; nothing in this class acts on it.
     */
    private boolean markedForUpdate;

    public Node[] include(
	Node referrer, 
	Node firstNode, boolean inclusive,
	XInclusionContext context)
	throws InclusionException
    {
	// Load, locate, check and copy run in this order, and any failing step throws
	// InclusionException before anything is returned.
	Document document = context.getDocument(targetURL);
	Element conrefTarget = findConrefTarget(document, context);
	Element conrefSource2 = copyConrefTarget(conrefSource, 
						 referrer, 
						 conrefTarget);

	// Make sure conrefTarget.getSourceURL() appears in 
	// conrefSource2.getBaseURL(). See Element.getBaseURL().
	URL sourceURL = conrefTarget.getSourceURL();
	if (sourceURL != null) {
	    conrefSource2.putProperty(
		com.obdelio.xml.doc.Constants.SOURCE_URL_PROPERTY, 
		sourceURL);
	}

	// Exactly one node replaces the referring element.
	return new Node[] {
	    conrefSource2
	};
    }

    protected Element findConrefTarget(Document document,
				       XInclusionContext context)
	throws InclusionException
    {
	Element conrefTarget;

	// Without a topic id the target is the root element, or the first child element of a dita
	// wrapper.
	if (targetTopicId == null) {
	    conrefTarget = document.getRootElement();

	    // Support multiple topics defined in a DITA document:
	    if (conrefTarget.getName() == Constants.DITA_NAME) {
		conrefTarget = conrefTarget.getChildElement(0);
		if (conrefTarget == null) {
		    throw new InclusionException(
			Msg.msg("C.emptyMultiTopic", targetURL));
		}
	    }

	    // The chosen root must have an id attribute whose declared data type is IDDataType, or the
	    // reference is refused as suspicious.
	    AttributeType idAttributeType =
		DocumentTypeUtil.getAttributeType(conrefTarget, 
						  Constants.ID_NAME);
	    if (idAttributeType == null ||
		!(idAttributeType.getAttributeDataType() 
		  instanceof IDDataType)) {
		throw new InclusionException(
		    Msg.msg("C.suspiciousIncludedElement", 
			    conrefTarget.getName().format(false, conrefTarget),
			    targetURL));
	    }
	} else {
	    // With a topic id the lookup goes through the context, which decides how ids are matched.
	    conrefTarget = context.findElementById(document, targetTopicId);
	    if (conrefTarget == null) {
		throw new InclusionException(
		    Msg.msg("C.includedElementNotFound1", 
			    targetTopicId, targetURL));
	    }
	}

	if (targetElementId == null) {
	    return conrefTarget;
	}

	// The element id is searched only among descendants of the topic, not in the topic itself, and
	// each id is compared after trimming.
	ArrayList conrefTargets = new ArrayList();
	doFindElementById(conrefTarget, targetElementId, conrefTargets);

	switch (conrefTargets.size()) {
	case 0:
	    throw new InclusionException(
		Msg.msg("C.includedElementNotFound2", 
			targetTopicId, targetElementId, targetURL));

	case 1:
	    return (Element) conrefTargets.get(0);

	default:
	    // More than one match. Sort candidates and pick the one
	    // which was probably intended by the user.

	    Collections.sort(conrefTargets, DocumentTypeUtil.sortByInclusion);
	    return (Element) conrefTargets.get(0);
	}
    }

    /**
     * Tests this element, then recurses into its child elements, so matches are appended in
     * document preorder.
     */
    protected static final void findElementById(
	Element element, String id,
	ArrayList<Element> conrefTargets)
    {
	String id2 = element.getAttribute(Constants.ID_NAME);
	if (id2 != null && id2.trim().equals(id)) {
	    conrefTargets.add(element);
	}

	doFindElementById(element, id, conrefTargets);
    }

    private static final void doFindElementById(
	Element element, String id,
	ArrayList<Element> conrefTargets)
    {
	for (Node child = element.getFirstChild();
	     child != null;
	     child = child.getNextSibling()) {

	    if (child.getType() == Node.Type.ELEMENT) {
		findElementById((Element) child, id, conrefTargets);
	    }
	}
    }

    /**
     * Both the referring document and the target must have a document type, since the domains
     * values are read through them.
     */
    private static final Element copyConrefTarget(
	Element conrefSource, 
	Node referrer, 
	Element conrefTarget)
	throws InclusionException
    {
	DocumentType referrerType = 
	    DocumentTypeUtil.getDocumentType(referrer.getDocument());
	if (referrerType == null) {
	    throw new InclusionException(
		Msg.msg("C.noDocumentType", 
			referrer.getDocument().getSourceURL()));
	}

	DocumentType conrefTargetType = 
	    DocumentTypeUtil.getDocumentType(conrefTarget);
	if (conrefTargetType == null) {
	    throw new InclusionException(
		Msg.msg("C.noDocumentType", 
			conrefTarget.getDocument().getSourceURL()));
	}

	checkDomains(conrefSource, referrer, referrerType,
		     conrefTarget, conrefTargetType);
	    
	return copyConrefTarget(conrefSource, conrefTarget);
    }

    /**
     * Builds a new element with the target's name. Source attributes come first, except conref,
     * xtrf, xtrc, xml:lang and placeholder values; the target's remaining attributes fill in after
     * them, then xml:lang is taken from the target, then the target's children are deep-copied.
     */
    private static final Element copyConrefTarget(
	Element conrefSource, 
	Element conrefTarget)
    {
	Name name = conrefTarget.getName();
	Element conrefSource2 = new Element(name);

	// Four fixed names plus at most one per source attribute, so the array cannot overflow.
	Name[] conrefSourceAttributeNames = 
	    new Name[4 + conrefSource.getAttributeCount()];
	int nconrefSourceAttributeNames = 0;

	// id attribute comes first.
	conrefSourceAttributeNames[nconrefSourceAttributeNames++] = 
	    Constants.ID_NAME;

	// xtrf, xtrc then other attributes in conrefSource (attributes
	// in conrefTarget which have the same name are ignored).
	conrefSourceAttributeNames[nconrefSourceAttributeNames++] = 
	    Constants.XTRF_NAME;
	conrefSourceAttributeNames[nconrefSourceAttributeNames++] = 
	    Constants.XTRC_NAME;
	conrefSourceAttributeNames[nconrefSourceAttributeNames++] = Name.XML_LANG;

	for (Iterator it = conrefSource.getAttributes(); it.hasNext();) {
	    Attribute attr = (Attribute) it.next();
	    Name attrName = attr.name;
	    String attrValue = attr.value;

	    // The source id is always kept, and because ID_NAME is in the list the target's id is
	    // never copied, so the result has no id when the source has none.
	    if (attrName == Constants.ID_NAME) {
		conrefSource2.putAttribute(attrName, attrValue);
	    } else {
		if (attrName == Constants.CONREF_NAME ||
		    attrName == Constants.XTRF_NAME ||
		    attrName == Constants.XTRC_NAME ||	    
		    attrName == Name.XML_LANG ||
		    Constants.USE_CONREF_TARGET_VALUE.equals(attrValue) ||
		    "???".equals(attrValue)) {
		    // Drop conref attribute. Replace "-dita-use-conref-target" by
		    // corresponding targetValue attribute. Drop xtrf, xtrc and
		    // xml:lang.
		} else {
		    conrefSource2.putAttribute(attrName, attrValue);

		    conrefSourceAttributeNames[nconrefSourceAttributeNames++]
			= attrName;
		}
	    }
	}

	// All remaining attributes from conrefTarget (attributes with
	// the same name, as well as other attributes).
	for (Iterator it = conrefTarget.getAttributes(); it.hasNext();) {
	    Attribute attr = (Attribute) it.next();
	    Name attrName = attr.name;
	    String attrValue = attr.value;

	    // Linear scan of the names already taken: with source attributes id and a non-placeholder
	    // outputclass, a target outputclass is skipped while a target audience is copied.
	    boolean add = true;
	    for (int i = 0; i < nconrefSourceAttributeNames; ++i) {
		if (conrefSourceAttributeNames[i] == attrName) {
		    add = false;
		    break;
		}
	    }

	    if (add) {
		conrefSource2.putAttribute(attrName, attrValue);
	    }
	}

	// xml:lang was dropped from the source and excluded from the target loop, so only this lookup
	// on the target can set it.
	String lang = conrefTarget.lookupAttribute(Name.XML_LANG);
	if (lang != null) {
	    conrefSource2.putAttribute(Name.XML_LANG, lang);
	}

	// Copy children of conrefTarget.
	for (Node child = conrefTarget.getFirstChild();
	     child != null;
	     child = child.getNextSibling()) {
	    // Children come only from the target; the source element's children are discarded.
	    conrefSource2.appendChild(child.copy());
	}

	return conrefSource2;
    }

    private static final void checkDomains(
	Element conrefSource,
	Node referrer, 
	DocumentType referrerType,
	Element conrefTarget,
	DocumentType conrefTargetType)
	throws InclusionException
    {
	// Source and target must have the same element name.
	if (conrefSource.getName() != conrefTarget.getName()) {
	    throw new InclusionException(
		Msg.msg("C.sourceAndTargetAreDifferentElements"));
	}

	// For a non-element referrer, the nearest parent element, or failing that the root, supplies
	// the domains value.
	Element sourceElem;
	if (referrer.getType() == Node.Type.ELEMENT) {
	    sourceElem = (Element) referrer;
	} else {
	    sourceElem = referrer.getParentElement();
	    if (sourceElem == null) {
		sourceElem = referrer.getDocument().getRootElement();
	    }
	}	    

	String lhs = referrerType.lookupElementAttribute(
	    sourceElem, Constants.DOMAINS_NAME, null);

	if (lhs == null) {
	    throw new InclusionException(
		Msg.msg("C.noDomains", 
			referrer.getDocument().getSourceURL()));
	}

	String rhs = conrefTargetType.lookupElementAttribute(
	    conrefTarget, Constants.DOMAINS_NAME, null);

	if (rhs == null) {
	    throw new InclusionException(
		Msg.msg("C.noDomains", 
			conrefTarget.getDocument().getSourceURL()));
	}

	// Fast paths: identical strings, or the whole target value found inside the source value.
	if (lhs.equals(rhs)) {
	    return;
	}

	if (lhs.indexOf(rhs) >= 0) {
	    return;
	}

	// Otherwise each parenthesized group of the target value must appear in the source value.
	doCheckDomains(lhs, rhs);
    }

    private static final void doCheckDomains(String lhs, String rhs)
	throws InclusionException
    {
	// Checks one group per call and recurses on the rest. For rhs "(topic hi-d) (topic ut-d)", ')'
	// is at 11, the token is "(topic hi-d)", and rhs.substring(13) is "(topic ut-d)"; text with no
	// further ')' ends the check.
	int index = rhs.indexOf(')');
	if (index < 0) {
	    return;
	}

	String token = rhs.substring(0, index + 1);
	// Only the token is collapsed, while lhs is searched as it is.
	token = XMLText.collapseWhiteSpace(token);

	if (lhs.indexOf(token) < 0) {
	    throw new InclusionException(Msg.msg("C.domainMismatch"));
	}

	if (index + 2 >= rhs.length()) {
	    return;
	}

	// index + 2 skips the ')' and one separator character.
	rhs = rhs.substring(index + 2);
	doCheckDomains(lhs, rhs);
    }

    public Node[] uninclude(
	Node conrefSource, 
	Node conrefTarget)
    {
	// Works from the stored source copy rather than the nodes passed in; only the parent base URL
	// of conrefSource is read, so it must have a parent.
	Element conrefSource2 = (Element) this.conrefSource.copy();

	String path = null;

	// A stored absolute path is reused verbatim. Otherwise the path is made relative to the
	// parent's base URL, falling back to the full URL, and it stays null when the target URL
	// equals that base, giving a reference with only a fragment.
	if (absoluteTargetPath != null) {
	    path = absoluteTargetPath;
	} else {
	    URL baseURL = conrefSource.getParent().getBaseURL();

	    if (!targetURL.equals(baseURL)) {
		if (baseURL != null) {
		    path = URLUtil.getRawRelativePath(targetURL, baseURL);
		}

		if (path == null) { // Just in case ...
		    path = targetURL.toExternalForm();
		}
	    }
	}

	String conrefTarget = HrefUtil.joinHref(
	    path, targetTopicId, targetElementId);

        conrefSource2.putAttribute(Constants.CONREF_NAME, conrefTarget);

	return new Node[] {
	    conrefSource2
	};
    }

    public String toClipboardForm()
    {
	// Five name/value pairs at most; the array is trimmed below when fewer are set.
	String[] attrs = new String[10]; // at most.
	int nattrs = 0;

	attrs[nattrs++] = "targetURL";
	attrs[nattrs++] = targetURL.toExternalForm();

	if (absoluteTargetPath != null) {
	    attrs[nattrs++] = "absoluteTargetPath";
	    attrs[nattrs++] = absoluteTargetPath;
	}

	// targetElementId is only written with a topic id, the same nesting toString uses.
	if (targetTopicId != null) {
	    attrs[nattrs++] = "targetTopicId";
	    attrs[nattrs++] = targetTopicId;

	    if (targetElementId != null) {
		attrs[nattrs++] = "targetElementId";
		attrs[nattrs++] = targetElementId;
	    }
	}

	// The source element is serialized as XML text, which the String constructor reparses.
	StringWriter what = new StringWriter();
	DocumentWriter output = new DocumentWriter(what);
	output.setPreserveInclusions(false);
	try {
	    output.write(conrefSource);
	    output.flush();
	} catch (IOException ignored) {
	}

	attrs[nattrs++] = "conrefSource";
	attrs[nattrs++] = what.toString();

	if (nattrs != attrs.length) {
	    attrs = (String[]) ArrayUtil.trimToSize(attrs, nattrs);
	}

	return ProcessingInstruction.formatPseudoAttributes(attrs);
    }

    public URL getSourceURL()
    {
	return targetURL;
    }

    /**
     * Locates the target inside an already loaded document, using a context whose cache holds that
     * document when it has a source URL.
     */
    public Node[] getSourceNodes(Document document)
	throws InclusionException
    {
	XInclusionContextImpl context = 
	    new XInclusionContextImpl(document);
	
	Element conrefTarget = findConrefTarget(document, context);

	return new Node[] {
	    conrefTarget
	};
    }

    private static final class XInclusionContextImpl 
	implements XInclusionContext
    {
	public XInclusionContextImpl(Document conrefSourceDocument)
	{
	    URL sourceURL = conrefSourceDocument.getSourceURL();
	    // A document without a source URL is not cached.
	    if (sourceURL != null) {
		// Save conrefSourceDocument in docCache.
		docCache.put(sourceURL, conrefSourceDocument);
	    }
	}

	public Document getDocument(URL url)
	    throws InclusionException
	{
	    try {
		return docCache.get(url);
	    } catch (IOException ex) {
		throw new InclusionException(
		    Msg.msg("C.cannotLoadDocument", 
			    URLUtil.toLabel(url),
			    ThrowableUtil.reason(ex)));
	    }
	}
    
	/**
	 * Returns the first element carrying the id, or null when none does.
	 */
	public Element findElementById(Document document, String id)
	{
	    DocumentType type = 
		DocumentTypeUtil.getDocumentType(document);

	    Element[] elements = 
		DocumentTypeUtil.findElementById(
		    type, document.getRootElement(), id, false);

	    if (elements != null && elements.length > 0) {
		return elements[0];
	    } else {
		return null;
	    }
	}

	private DocumentManagerImpl docCache = 
	    new DocumentManagerImpl(3);
    }

    public Node[] copySourceNodes(Node rootNode, Node selectionRoot)
    {
	// Applies only when the selection is exactly one element. A prototype instance from the
	// document type stands in as the source, so the result takes its name, attributes and children
	// from the target.
	if (rootNode == selectionRoot &&
	    rootNode.getType() == Node.Type.ELEMENT) {
	    
	    Element conrefTarget = (Element) rootNode;
	    Element prototype = 
		DocumentTypeUtil.createInstance(conrefTarget);
	    Element conrefSource2 = 
		copyConrefTarget(prototype, conrefTarget);
	    
	    return new Node[] {
		conrefSource2
	    };	    
	} else {
	    return null;
	}
    }
}
