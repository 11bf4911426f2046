/*
 * Implements the DITA link scheme, in which link elements carry an href and targets are addressed
 * as a document URL with an optional "#topicId/elementId" fragment. The set of link element names
 * is built by initLinkTypes, once in the constructor and again in setHost, from system properties
 * or defaults; every parsing and checking method scans that array in order. Anchors are gathered
 * from a topic, or from every topic a map references, by walking an id-to-elements map filled by
 * IdCollector.collect. checkLinks and findLinks walk the element tree recursively, sharing one
 * three-slot Object array that parseLinkTarget fills with URL, topic id and element id.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmleditapp.cmd.link.Anchor;
import com.obdelio.xmleditapp.cmd.link.Link;
import com.obdelio.xmleditapp.cmd.link.LinkScheme;
import com.obdelio.xmleditapp.cmd.link.LinkSchemeHost;
import com.obdelio.xmleditapp.cmd.link.LinkSchemeUtil;
import com.obdelio.xmleditapp.cmd.link.LinkType;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DITALinkScheme implements LinkScheme
{
    /**
     * Identifies a link target by document URL, optional topic id and optional element id; equals
     * and hashCode use only these three, so description, label and mayOmitFragment never affect
     * set membership.
     */
    protected static class AnchorImpl implements Anchor
    {
	public final URL location;
	public final String topicId;
	public final String elementId;

	// -----------------------------------------------------------------

	public final String description;
	public final String label;

	// -----------------------------------------------------------------

	public boolean mayOmitFragment;

	// -----------------------------------------------------------------

	public AnchorImpl(URL location, String topicId, String elementId,
	    String description)
	{
	    this.location = location;
	    this.topicId = topicId;
	    this.elementId = elementId;
	    this.description = description;

	    // Runs after the three id fields are assigned, because createLabel reads them.
	    this.label = createLabel();
	}

	/**
	 * A null topic id stands for the whole document and yields a parenthesized message; otherwise
	 * topicId "t1" with elementId "p2" gives "t1/p2", and with no element id just "t1".
	 */
	protected String createLabel()
	{
	    if(topicId == null) {
		StringBuilder sb = new StringBuilder();

		sb.append('(');
		sb.append(Msg.msg("firstTopicOfDoc",
		    URLUtil.toLabel(location)));
		sb.append(')');

		return sb.toString();
	    }

	    if(elementId != null) {
		StringBuilder sb = new StringBuilder(topicId);
		sb.append('/');
		sb.append(elementId);

		return sb.toString();
	    }

	    return topicId;
	}

	public URL getLocation()
	{
	    return location;
	}

	public String getLabel()
	{
	    return label;
	}

	public String getDescription()
	{
	    return description;
	}

	public int hashCode()
	{
	    int code = location.hashCode();

	    if(topicId != null)
		code ^= topicId.hashCode();

	    if(elementId != null)
		code ^= elementId.hashCode();

	    return code;
	}

	public boolean equals(/*Const*/Object obj2)
	{
	    if(obj2 == null || !(obj2 instanceof AnchorImpl))
		return false;

	    /*Const*/ AnchorImpl a2 = (AnchorImpl)obj2;

	    // ObjectUtil.equals is used for the ids because either may be null, as in whole-document
	    // anchors.
	    return location.equals(a2.location) &&
	        ObjectUtil.equals(topicId, a2.topicId) &&
	        ObjectUtil.equals(elementId, a2.elementId);
	}

	public String toString()
	{
	    return getLabel();
	}
	
        /**
         * Without a topic id the whole external URL is returned instead of a fragment; otherwise
         * topic "t1" and element "p2" give "#t1/p2", each part quoted separately so the slash
         * stays a separator.
         */
        public String toFragment()
        {
            if(topicId == null) {
                return location.toExternalForm();
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append('#');
                sb.append(URIComponent.quoteFragment(topicId));
                if(elementId != null) {
                    sb.append('/');
                    sb.append(URIComponent.quoteFragment(elementId));
                }

                return sb.toString();
            }
        }
    }

    // =====================================================================

    protected static class LinkTypeImpl implements LinkType
    {
	public final Name elementName;
        public final boolean isXref;

	// -----------------------------------------------------------------

	public final Element elementTemplate;

	// -----------------------------------------------------------------

	public LinkTypeImpl(Name elementName, boolean isXref)
	{
	    this.elementName = elementName;
            this.isXref = isXref;
	    // The template is built once, here, and getElementTemplate hands back this same field each
	    // time.
	    this.elementTemplate = createElementTemplate();
	}

	protected Element createElementTemplate()
	{
	    Element e = new Element(elementName);

	    // The "???" placeholder is what checkLinks reports as an unspecified link target.
	    e.putAttribute(Constants.HREF_NAME, "???");

	    // xref templates get an empty text child.
            if(isXref)
                e.appendChild(new Text());

	    return e;
	}

	public String getLabel()
	{
	    // The label is the element's local name, for example "xref".
	    return elementName.localPart;
	}

	public Element getElementTemplate()
	{
	    return elementTemplate;
	}

	/**
	 * Rewrites e so it points at anchor, wrapping the change in beginEdit/endEdit when e belongs
	 * to a document; anchor must be an AnchorImpl.
	 */
	public void setTarget(Element e, Anchor anchor)
	{
	    AnchorImpl a = (AnchorImpl)anchor;

	    Document doc = e.getDocument();
	    if(doc != null)
		doc.beginEdit();

	    // Every attribute is dropped, not only href, so the element ends up with href alone.
	    e.removeAllAttributes();

            // By default, a fragment-only href (same document).
	    String href = a.toFragment();

            String rel = null;
            // With no source URL the target gets an absolute URL; otherwise rel stays null for the
            // same document and is a relative path for another one.
            URL sourceURL = e.getSourceURL();
            if(sourceURL == null) {
                // Absolute URL of the target document.
                rel = a.location.toExternalForm();
            } else {
                // Path of the target document relative to this one.
                if(!a.location.equals(sourceURL))
                    rel = URLUtil.getRawRelativePath(a.location, 
                        sourceURL);
            }

            // For another document, say rel "b.dita" and topic "t", href becomes "b.dita#t", or
            // just "b.dita" when the anchor is a document's single topic; in the same document it
            // stays "#t".
            if(rel != null) {
                // Target in another document: URL, followed by the
                // fragment unless it may be omitted.
                if(a.mayOmitFragment)
                    href = rel;
                else
                    href = rel + href;
            }

	    e.putAttribute(Constants.HREF_NAME, href);

	    if(doc != null)
		doc.endEdit();
	}

	public boolean canTarget(Anchor anchor, URL href)
	{
	    // Any anchor and href are accepted for every link type.
	    return true;
	}

	public String toString()
	{
	    return getLabel();
	}
    }

    // =====================================================================

    protected static class LinkImpl implements Link
    {
	public final LinkTypeImpl type;
	public final URL location;
	public final AnchorImpl target;

	public LinkImpl(LinkTypeImpl type, URL location, AnchorImpl target)
	{
	    this.type = type;
	    this.location = location;
	    this.target = target;
	}

	public LinkType getType()
	{
	    return type;
	}

	public URL getLocation()
	{
	    return location;
	}

	public Anchor getTarget()
	{
	    return target;
	}
    }

    // =====================================================================

    protected LinkTypeImpl[] linkTypes;
    /**
     * Set by setHost; it is only stored and returned here.
     */
    protected LinkSchemeHost linkSchemeHost;

    // =====================================================================

    public DITALinkScheme()
    {
	// Built eagerly so getLinkTypes and parseLinkType work before any host is set.
	initLinkTypes(); 
    }

    /**
     * With getName() "DITA", properties DITA.xref.names and DITA.link.names are split into element
     * names; an unset property or one that splits to nothing falls back to "xref" or "link", so by
     * default the array is [xref, link], xref-style types first.
     */
    protected void initLinkTypes()
    {
        ArrayList<LinkTypeImpl> aList = new ArrayList<LinkTypeImpl>();

        String obdelio = getName();

        String[] names = new String[]{obdelio + ".xref.names",
            obdelio + ".link.names"};
        String[] defaultNames = new String[]{"xref", "link"};
        boolean[] isXref = new boolean[]{true, false};

        // The three arrays are parallel: index 0 produces xref-style types (text child in the
        // template), index 1 link-style types.
        for(int i = 0; i < 2; ++i) {
            String[] ourNames = null;

            String value = System.getProperty(names[i]);
            if(value != null)
                ourNames = StringUtil.split(value);
            if(ourNames == null || ourNames.length == 0)
                ourNames = new String[]{defaultNames[i]};

            for(String our : ourNames) {
                Name n = Name.get(our);
                aList.add(new LinkTypeImpl(n, isXref[i]));
            }
        }

        linkTypes = new LinkTypeImpl[aList.size()];
        aList.toArray(linkTypes);
    }

    // -----------------------------------------------------------------

    public void setHost(LinkSchemeHost linkSchemeHost)
    {
	this.linkSchemeHost = linkSchemeHost;

        // Replaces the array built by the constructor, picking up property values set since then.
        initLinkTypes();
    }

    public LinkSchemeHost getHost()
    {
	return linkSchemeHost;
    }

    public String getName()
    {
	return "DITA";
    }

    // -----------------------------------------------------------------

    public LinkType[] getLinkTypes()
    {
        return linkTypes;
    }

    /**
     * The first type in initLinkTypes order whose element name equals e's wins; null means e is
     * not a link element.
     */
    public LinkType  parseLinkType(Element e)
    {
	for(LinkTypeImpl type : linkTypes) {
	    if(e.getName().equals(type.elementName))
		return type;
	}

	return null;
    }

    // -----------------------------------------------------------------

    public Anchor[] collectAnchors(Document doc, boolean forTargeting)
	throws IOException
    {
        // One id map is handed to every collectAnchorInTopic call, including each topic of a map.
        HashMap<String, Element[]> id2first = new HashMap<String, Element[]>();
	ArrayList<Anchor> aList = new ArrayList<Anchor>();

        // A root whose class attribute holds the "map/map" token is a map; any other root is
        // treated as one topic.
        if(hasClass(doc.getRootElement(), "map/map")) {
            // DITA map: collect the anchors of all the topics it
            // references.
            URL[] hrefs = TopicrefCollector.collectTopicrefs(doc.getSourceURL());

            for(URL href : hrefs) {
                // An IOException while loading a referenced topic ends the whole collection and
                // propagates to the caller.
                Document topic = LinkSchemeUtil.loadDocument(this, href);
                collectAnchorInTopic(topic, id2first, aList);
            }
        } else {
            // DITA topic.
            collectAnchorInTopic(doc, id2first, aList);
        }

	Anchor[] result = new Anchor[aList.size()];
	aList.toArray(result);
	return result;
    }

    /**
     * Matches className as a space-delimited token: for class "- map/map ", indexOf finds offset
     * 2, preceded by a space and followed by one, so true. Offset 0 is rejected, and only the
     * first occurrence is tried; an empty className or a missing class attribute gives false.
     */
    protected final static boolean hasClass(Element e, String className)
    {
	String clasz = DocumentTypeUtil.getElementAttribute(e, 
            Constants.CLASS_NAME, null);
	if(clasz != null) {
	    int len = className.length();
	    if(len > 0) {
		int offset = clasz.indexOf(className);
		if(offset > 0 && clasz.charAt(offset - 1) == ' ' &&
		    ((offset + len == clasz.length()) ||
		    clasz.charAt(offset + len) == ' '))
		{
		    return true;
		}
	    }
	}
    
	return false;
    }

    /**
     * Returns with nothing added when IdCollector.collect fails or the document has no source URL,
     * since anchors need a location.
     */
    protected void collectAnchorInTopic(Document doc,
        Map<String, Element[]> id2first, List<Anchor> aList)
    {
	if(!IdCollector.collect(doc, id2first))
	    return;

	URL location = doc.getSourceURL();
	if(location == null)
	    return;

        // Counts topic-level anchors (no element id); if exactly one is found, it is flagged so
        // setTarget may write an href without a fragment.
        AnchorImpl oneAnchor = null;
        int anchorCount = 0;

        String[] ids = new String[2];
        Iterator<Map.Entry<String, Element[]>> iter = id2first.entrySet().iterator();
	while(iter.hasNext()) {
            Map.Entry<String, Element[]> entry = iter.next();
            String id = entry.getKey();

	    // isValidId fills ids as [topicId, elementId]; the array is reused for each entry and
	    // invalid ids are skipped.
	    if(!DITAHelp.isValidId(id, ids))
                continue;

            // Only the first element with the id supplies the description, which is requested with
            // a length argument of 30.
            Element value = entry.getValue()[0];

	    AnchorImpl anchor = new AnchorImpl(location, /*topicId*/ids[0],
		/*elementId*/ids[1],
		/*description*/LinkSchemeUtil.getAnchorDescription(value, 30));
	    aList.add(anchor);

            if(ids[1] == null) {
                oneAnchor = anchor;
                ++anchorCount;
            }
	}

        // A single topic anchor may be targeted without a fragment.
        if(anchorCount == 1)
            oneAnchor.mayOmitFragment = true;
    }

    // -----------------------------------------------------------------

    public Diagnostic[] checkLinks(Document doc, Anchor[] anchors2Check)
    {
	// Builds the set of valid targets first (local anchors, this document, supplied anchors of
	// other documents and those documents themselves), then walks the tree; every problem becomes
	// a SEMANTIC_WARNING diagnostic.
	ArrayList<Diagnostic> diagnostics = new ArrayList<Diagnostic>();
	HashSet<AnchorImpl> anchors = new HashSet<AnchorImpl>();

	// First, check anchors defined in doc.
	checkLocalAnchors(doc, anchors, diagnostics);

	// The document itself is a valid link target.
	URL myself = doc.getSourceURL();
	// An anchor with null ids matches an href without a fragment, since parseLinkTarget then
	// leaves both id slots null.
	if(myself != null)
	    anchors.add(new AnchorImpl(myself, null, null, null));

        // Anchors found in other documents, as well as these documents
        // themselves, are valid link targets too.
	if(anchors2Check != null) {
	    HashSet<URL> otherDocuments = new HashSet<URL>();

	    for(int i = 0; i < anchors2Check.length; ++i) {
		/*Const*/ AnchorImpl a = (AnchorImpl)anchors2Check[i];
		// Supplied anchors of this document are ignored; its anchors come from checkLocalAnchors
		// on its current content.
		if(a.location.equals(myself))
		    continue;

		// Collected in a set so each other document adds one whole-document anchor, however many
		// of its anchors were supplied.
		otherDocuments.add(a.location);
		anchors.add(a);
	    }

	    Iterator<URL> iter = otherDocuments.iterator();
	    while(iter.hasNext()) {
		URL location = iter.next();
		anchors.add(new AnchorImpl(location, null, null, null));
	    }
	}

	// Check links in doc.
	Object[] components = new Object[3];
	// The components array is scratch space reused by every recursive call.
	checkLinks(doc.getRootElement(), components, anchors, diagnostics);

	Diagnostic[] result = new Diagnostic[diagnostics.size()];
	diagnostics.toArray(result);
	return result;
    }

    /**
     * For an id found on three elements, the second and third each get a duplicate warning and the
     * anchor is still added; an id isValidId rejects is reported once, on its first element.
     */
    protected void checkLocalAnchors(Document doc,
	Set<AnchorImpl> anchors, List<Diagnostic> diagnostics)
    {
	HashMap<String, Element[]> id2first = new HashMap<String, Element[]>();
	if(!IdCollector.collect(doc, id2first))
	    return;

	URL location = doc.getSourceURL();
	if(location == null)
	    return;

        String[] ids = new String[2];
        Iterator<Map.Entry<String, Element[]>> iter = id2first.entrySet().iterator();
	while(iter.hasNext()) {
            Map.Entry<String, Element[]> entry = iter.next();
            String id = entry.getKey();
            Element[] value = entry.getValue();

            if(DITAHelp.isValidId(id, ids)) {
                if(value.length > 1) {
                    String message = Msg.msg("duplicateAnchor", id);
                    for(int i = 1; i < value.length; ++i)
                        diagnostics.add(new DiagnosticImpl(value[i],
                            message, Diagnostic.Severity.SEMANTIC_WARNING));
                }

                anchors.add(new AnchorImpl(location, /*topicId*/ids[0],
                    /*elementId*/ids[1], /*description*/null));
            } else {
                diagnostics.add(new DiagnosticImpl(value[0],
                    Msg.msg("malformedAnchor", id),
                    Diagnostic.Severity.SEMANTIC_WARNING));
            }
        }
    }

    /**
     * Link elements are checked but not descended into; other elements are walked child by child,
     * elements only.
     */
    protected void checkLinks(Element e,
        Object[] components, Set<AnchorImpl> anchors,
        List<Diagnostic> diagnostics)
    {
	boolean checkDescendants = true;

	// -------------------------------------------------------------

	Name name = e.getName();

	for(LinkTypeImpl type : linkTypes) {
	    if(name.equals(type.elementName)) {
		checkDescendants = false;

		String href = e.getAttribute(Constants.HREF_NAME);
		// A missing, empty or placeholder href is one case: the target was never chosen.
		if(href == null || href.length() == 0 || "???".equals(href)) {
		    diagnostics.add(new DiagnosticImpl(e,
			Msg.msg("unspecifiedLinkTarget"),
			Diagnostic.Severity.SEMANTIC_WARNING));
		} else if(!isExternalHref(href, e)) {
                    // Hrefs that are not external must parse and then match one of the collected
                    // anchors exactly, by URL and both ids.
                    if(parseLinkTarget(e, components)) {
                        AnchorImpl anchor = new AnchorImpl(
                            (URL)components[0],
                            (String)components[1],
                            (String)components[2],
                            /*description*/null);
                        if(!anchors.contains(anchor)) {
                            diagnostics.add(new DiagnosticImpl(e,
                                Msg.msg("linkTargetNotFound", href),
                                Diagnostic.Severity.SEMANTIC_WARNING));
                        }
                    } else {
                        diagnostics.add(new DiagnosticImpl(e,
                            Msg.msg("malformedLinkTarget", href),
                            Diagnostic.Severity.SEMANTIC_WARNING));
                    }
		}

		// Only the first matching link type is used for an element.
		break;
	    }
	}
	
	// -------------------------------------------------------------

	if(checkDescendants) {
	    for(Node child = e.getFirstChild();
		child != null; child = child.getNextSibling())
	    {
		if(child.getType() == Node.Type.ELEMENT)
		    checkLinks((Element)child, components, anchors, diagnostics);
	    }
	}
    }

    /**
     * The tests run in order: a "#..." href is internal; a scope other than local or a format
     * other than dita makes it external; otherwise the extension decides, so "b.dita#t" is
     * internal while "guide.pdf" or an href with no extension is external.
     */
    protected final static boolean isExternalHref(String href, Element e)
    {
	// A fragment-only href points inside the same document.
	if(href.startsWith("#"))
	    return false;

	String scope = e.getAttribute(Constants.SCOPE_NAME);
	if(scope != null) {
	    // Trimmed and lower-cased so the comparisons ignore case and surrounding spaces.
	    scope = scope.trim().toLowerCase();
	    if(!"local".equals(scope))
		return true;
	}

	String format = e.getAttribute(Constants.FORMAT_NAME);
	if(format != null) {
	    format = format.trim().toLowerCase();
	    if(!"dita".equals(format))
		return true;
	}

	String path = href;
	
	// The fragment is removed first so a dot in it cannot be taken as the file extension.
	if(URIComponent.getRawFragment(href) != null)
	    path = URIComponent.setRawFragment(path, null);

	String ext = URIComponent.getExtension(path);
	if(ext != null)
	    ext = ext.trim().toLowerCase();
	return !("dita".equals(ext) || "xml".equals(ext));
    }

    // -----------------------------------------------------------------

    public Link parseLink(Element e)
    {
	// Returns null for non-link elements, and also for link elements whose target is not a topic
	// in their own document.
	Name name = e.getName();

	for(LinkTypeImpl type : linkTypes) {
    	    if(name.equals(type.elementName)) {
		LinkImpl link = null;
		AnchorImpl target = parseLinkTarget(e);
		if(target != null)
		    link = new LinkImpl(type, e.getSourceURL(), target);

                return link;
            }
        }

        return null;
    }

    /**
     * Only targets in e's own document that name a topic are returned; e must belong to a
     * document, since its getDocument() result is dereferenced.
     */
    protected AnchorImpl parseLinkTarget(Element e)
    {
        Object[] components = new Object[3];

        if(parseLinkTarget(e, components) &&
            components[0] != null &&
            components[1] != null &&
            components[0].equals(e.getDocument().getSourceURL()))
        {
            return new AnchorImpl(
                /*location*/(URL)components[0],
                /*topicId*/(String)components[1],
                /*elementId*/(String)components[2],
                /*descriptions*/null);
        } else
            return null;
    }

    /**
     * Fills components as [URL without fragment, topic id, element id]: href "b.dita#t1/p2" gives
     * topic "t1" and element "p2". The result is true only with a URL, a topic id that is an XML
     * Name and an element id that is an NMTOKEN, so "#t1/a/b" fails because the slash in "a/b" is
     * no NMTOKEN character.
     */
    protected boolean parseLinkTarget(Element e, Object[] components)
    {
        // Cleared first because callers reuse one array, and stale values would survive a failed
        // parse.
        components[0] = null;
        components[1] = null;
        components[2] = null;

        String href = e.getAttribute(Constants.HREF_NAME);
	if(href != null) {
            URL location = null;

            try {
                // A malformed href leaves location null, so nothing else is filled and the result
                // is false.
                location = URLUtil.createURL(e.getBaseURL(), href);
            } catch(MalformedURLException ex) {
            }

            if(location != null) {
                String fragment = null;
                // The fragment is dropped from the URL so it compares equal to anchor locations,
                // which carry none.
                int offset = href.lastIndexOf('#');
                if(offset >= 0) {
                    fragment = href.substring(offset + 1);
                    location = URLUtil.setFragment(location, null);
                }

                components[0] = location;

                if(fragment != null) {
                    // Decoding undoes the quoting done by toFragment.
                    fragment = URIComponent.decode(fragment);

                    String topicId;
                    String elementId;

                    offset = fragment.indexOf('/');
                    if(offset < 0) {
                        topicId = fragment;
                        elementId = null;
                    } else {
                        topicId = fragment.substring(0, offset);
                        elementId = fragment.substring(offset + 1);
                    }

                    components[1] = topicId;
                    components[2] = elementId;
                }
            }
        }

        return components[0] != null &&
            (components[1] == null || XMLText.isName((String)components[1])) &&
            (components[2] == null || XMLText.isNmtoken((String)components[2]));
    }

    // -----------------------------------------------------------------

    public Anchor parseAnchor(Element anchorElement)
    {
	// The id must be an NMTOKEN; a <p id="p2"> inside topic "t1" becomes anchor t1/p2, a topic
	// element becomes a topic anchor, and anything else yields null.
	String id = anchorElement.getAttribute(Constants.ID_NAME);
	if(id == null || !XMLText.isNmtoken(id))
	    return null;

	Element topicElement = DITAHelp.lookupTopic(anchorElement);
	if(topicElement == null)
	    return null;

	URL location = anchorElement.getDocument().getSourceURL();

	// An element which is not a topic is addressed through its
	// enclosing topic:
	//
	// <xref href="#topic-id/element-id"/>
	if(topicElement == anchorElement)
	    return new AnchorImpl(location, id, null, null);

	// An element anchor also needs its enclosing topic's id to be an XML Name, as parseLinkTarget
	// requires.
	String topicId = topicElement.getAttribute(Constants.ID_NAME);
	if(topicId != null && XMLText.isName(topicId))
	    return new AnchorImpl(location, topicId, id, null);
	else
	    return null;
    }

    // -----------------------------------------------------------------

    public Element[] findLinks(Document doc, Anchor anchor)
    {
	// anchor must be an AnchorImpl; a whole-document anchor matches only links whose href has no
	// fragment.
	Object[] components = new Object[3];
	ArrayList<Element> aList = new ArrayList<Element>();

	findLinks(doc.getRootElement(), (AnchorImpl)anchor,
            components, aList);

	Element[] result = new Element[aList.size()];
	aList.toArray(result);
	return result;
    }

    /**
     * Same walk as the recursive checkLinks: link elements are tested against all three parts of
     * the anchor and not descended into.
     */
    protected void findLinks(Element e,
        AnchorImpl anchor, Object[] components, List<Element> aList)
    {
	boolean checkDescendants = true;

	// -------------------------------------------------------------

	Name name = e.getName();

	for(LinkTypeImpl type : linkTypes) {
	    if(name.equals(type.elementName)) {
		checkDescendants = false;

                if(parseLinkTarget(e, components) &&
                    components[0] != null &&
                    components[0].equals(anchor.location) &&
                    ObjectUtil.equals(components[1], anchor.topicId) &&
                    ObjectUtil.equals(components[2], anchor.elementId))
                {
                    aList.add(e);
                }

		break;
	    }
	}
	
	// -------------------------------------------------------------

	if(checkDescendants) {
	    for(Node child = e.getFirstChild();
		child != null; child = child.getNextSibling())
	    {
		if(child.getType() == Node.Type.ELEMENT)
		    findLinks((Element)child, anchor, components, aList);
	    }
	}
    }

    public Element findAnchor(Document doc, Anchor anchor)
    {
	HashMap<String, Element[]> id2first = new HashMap<String, Element[]>();
	if(!IdCollector.collect(doc, id2first))
	    return null;

	/*Const*/ Anchor a = anchor;

	// The label is the lookup key: "t1" for a topic anchor and "t1/p2" for an element anchor; the
	// first element stored under it is returned, or null when there is none.
	Element[] elements = id2first.get(a.getLabel());
        if(elements != null && elements.length != 0)
	    return elements[0];
        else
            return null;
    }
}
