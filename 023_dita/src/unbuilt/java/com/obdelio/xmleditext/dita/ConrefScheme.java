package com.obdelio.xmleditext.dita;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.Includable;
import com.obdelio.xml.load.SimpleInclusion;
import com.obdelio.xml.load.SimpleInclusionScheme;
import com.obdelio.xml.load.XInclusion;
import com.obdelio.xml.validate.DocumentTypeUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ConrefScheme implements SimpleInclusionScheme
{
    public ConrefScheme()
    {
    }

    public String getSchemeName()
    {
	return "Conref";
    }

    /**
     * On the one hand, Conref is a sort of Inclusion (or XInclusion). 
     * Because it defines a way to include an arbitrary element fragment
     * from an underlying document. However it is not an Inclusion (or
     * XInclusion) as the xinclusion and inclusion Element property
     * cannot be set on the copy included into the referring document.
     */
    public boolean detectXInclusion(
	Node[] selectedNodes, boolean inclusive,
	XInclusion[] detectedInclusion)
	throws InclusionException
    {
	// Only an inclusive selection starting with an element that has a conref attribute is a
	// conref; the first selected node is assumed to be an Element.
	if (!inclusive) {
	    return false;
	}

	Element conrefSource = (Element) selectedNodes[0];
	if (conrefSource.getAttribute(Constants.CONREF_NAME) == null) {
	    return false;
	}

	if (detectedInclusion != null) {
	    detectedInclusion[0] = conrefFromElement(conrefSource);
	}

	return true;
    }

    protected Conref conrefFromElement(Element conrefSource)
	throws InclusionException
    {
	return Conref.fromElement(conrefSource);
    }

    public boolean createSimpleInclusion(
	Node conrefTarget, Node documentNode, boolean inclusive,
	String absoluteTargetPath, Object xinclusionInfo,
	SimpleInclusion[] inclusion)
    {
	if (conrefTarget == documentNode &&
	    conrefTarget.getType() == Node.Type.ELEMENT) {
	    
	    Element conrefSource = (Element) conrefTarget;
	    
	    URL destURL = conrefSource.getDocument().getSourceURL();
	    if (destURL == null) {
		return false;
	    }

	    // An element already referring elsewhere cannot become a new conref target.
	    if (conrefSource.getAttribute(Constants.CONREF_NAME) != null) {
		// Has already a conref attribute.
		return false;
	    }

	    if (conrefSource.lookupInclusion() != null) {
		// Has already an inclusion attribute.
		return false;
	    }

	    // With a null result array the call only tests whether a usable target id exists.
	    if (inclusion == null) {
		return findElementId(conrefSource, null);
	    }

	    String[] ids = new String[2];
	    if (!findElementId(conrefSource, ids)) {
		return false;
	    }
			
	    Element conrefSource2 = 
		DocumentTypeUtil.createInstance(conrefSource);

	    String targetId = ids[0];
	    String targetElementId = ids[1];

	    String conref = HrefUtil.joinHref(
		destURL.toExternalForm(), targetId, targetElementId);

	    conrefSource2.putAttribute(Constants.CONREF_NAME, conref);

	    String targetURI;
	    // A non-inclusive request leaves absoluteTargetPath null, so uninclude writes a relative
	    // path.
	    if (!inclusive) {
		targetURI = null;
	    } else {
		if (absoluteTargetPath != null) {
		    targetURI = absoluteTargetPath;
		} else {
		    targetURI = destURL.toExternalForm();
		}
	    }

	    inclusion[0] = createConref(destURL, targetURI, 
					targetId, targetElementId, 
					conrefSource2);
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Override createConref to use a different instance
     * of Conref.
     */
    protected Conref createConref(URL targetURL, 
				  String absoluteTargetPath, 
				  String targetTopicId, 
				  String targetElementId,
				  Element conrefSource)
    {
	return new Conref(targetURL, absoluteTargetPath, 
			  targetTopicId, targetElementId, 
			  conrefSource);
    }

    /**
     * Finds the element id that can be safely used as the target of 
     * a conref.
     *
     * @param parts an array that must have at least two elements,
     * which, upon a successful return, hold the conref target id, 
     * e.g. ID1[/ID2]. If parts == null, doesn't set any id but just 
     * checks whether a conref target id can be found.
     * @return false means no conref target id could be found.
     */
    protected boolean findElementId(Element conrefTarget, String[] parts)
    {
	String id = conrefTarget.getAttribute(Constants.ID_NAME);

	// The element's id must be an NMTOKEN; when the topic is another element, that topic's id must
	// also be an XML Name, giving "topic/element".
	if (id == null || !XMLText.isNmtoken(id)) {
	    return false;
	}

	Element topicElement = 
	    HrefUtil.lookupTopic(conrefTarget);
	if (topicElement == null) {
	    return false;
	}

	// A topic targeted directly yields a one-part "#topicId" reference.
	if (topicElement == conrefTarget) {
	    if (parts != null) {
		parts[0] = id;
		parts[1] = null;
	    }
	} else {
	    String topicId = topicElement.getAttribute(Constants.ID_NAME);
	    if (topicId == null || !XMLText.isName(topicId)) {
		return false;
	    }

	    if (parts != null) {
		parts[0] = topicId;
		parts[1] = id;
	    }
	}

	return true;
    }

    public Includable[] listIncludables(Document document)
    {
	HashMap idMap = new HashMap();
	collectIds(document, idMap);

	ArrayList list = new ArrayList();

	for (Iterator it = idMap.entrySet().iterator(); it.hasNext();) {
	    Map.Entry entry = (Map.Entry) it.next();
	    String id = (String) entry.getKey();

	    // HrefUtil.isValidId screens ids; entries with none usable are not listed.
	    if (HrefUtil.isValidId(id, null)) {
		Element elem = null;
		Element[] ents = (Element[]) entry.getValue();

		// We cannot count occurences (cf. findConrefTarget)
		// and only consider the *first* valid occurence.
		for (int i = 0; i < ents.length; ++i) {
		    Element ent = ents[i];
		    // Elements that are themselves inclusions or conrefs are skipped; the first other one
		    // found is offered.
		    if (ent.lookupInclusion() == null &&
			ent.getAttribute(Constants.CONREF_NAME) == null) {
			elem = ents[i];
			break;
		    }
		}

		if (elem != null) {
		    list.add(new Includable(elem, elem, id, elementLabel(elem)));
		}
	    }
	}

	Includable[] elems = new Includable[list.size()];
	list.toArray(elems);

	return elems;
    }

    /**
     * Fills idMap with each id and all elements carrying it, in the order IdCollector returns
     * them.
     */
    protected void collectIds(Document document, Map<String, Element[]> idMap)
    {
	IdCollector.collect(document, idMap);
    }

    private static final String elementLabel(Element elem)
    {
	StringBuilder builder = new StringBuilder();
	builder.append('<');
	builder.append(elem.getName().format(false, elem));
	builder.append('>');
	return builder.toString();
    }

    public static final ConrefScheme INSTANCE = 
	new ConrefScheme();
}
