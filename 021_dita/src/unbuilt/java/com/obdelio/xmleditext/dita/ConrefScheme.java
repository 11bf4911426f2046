/*
 * Exposes DITA @conref/@conkeyref elements to the editor's inclusion machinery through one shared
 * INSTANCE. detectXInclusion reports an element with a content reference as an inclusion, but only
 * when inclusions are resolved on demand. createSimpleInclusion goes the other way: it turns a run
 * of sibling elements into a new conref element that points back at them by topic and element IDs.
 * listIncludables offers the elements of a document that such a conref could target. All three
 * paths share hasConref, and the last two also share the ID rules in findElementId.
 */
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
import java.util.Map;

public class ConrefScheme implements SimpleInclusionScheme
{
    public static final ConrefScheme INSTANCE = new ConrefScheme();

    @Override
    public String getSchemeName()
    {
        return "Conref";
    }

    // ----------------------------------------------------------------------
    // Conref
    // ----------------------------------------------------------------------

    public boolean detectXInclusion(Node[] nodes, boolean onDemand,
        XInclusion[] inclusions)
        throws InclusionException
    {
        // Conrefs are only detected on demand; otherwise the nodes are left as ordinary content.
        if(!onDemand)
            return false;

        // The caller must pass an element as the first node; a non-element there throws
        // ClassCastException.
        Element elem = (Element) nodes[0];

        if(!hasConref(elem))
            return false;

        // A null array means the caller only asks whether nodes[0] is a conref, so no Conref is
        // built.
        if(inclusions != null)
            inclusions[0] = conrefFromElement(elem);

        return true;
    }

    private final static boolean hasConref(Element elem)
    {
        // (@conref != null || @conkeyref != null) && @conaction == null
        if((elem.getAttribute(Constants.CONREF_NAME) != null ||
                elem.getAttribute(Constants.CONKEYREF_NAME) != null) &&
            elem.getAttribute(Constants.CONACTION_NAME) == null)
            return true;
        else
            return false;
    }

    protected Conref conrefFromElement(Element elem)
        throws InclusionException
    {
        return Conref.fromElement(elem);
    }

    /*
    Create a simple inclusion referencing the range of sibling elements
    startNode..endNode. Returns false if no node of this range may be
    referenced this way (non-elements, existing inclusions or conrefs,
    elements without usable IDs, etc). When inclusions is null, only
    checks whether this is possible.
    */
    public boolean createSimpleInclusion(Node startNode, Node endNode,
        boolean toBeUsed, String fragmentLabel, Map<Object, Object> docURLCache,
        SimpleInclusion[] inclusions)
    {
        Element startElem = null;
        Element endElem = null;

        Node n = startNode;
        // Walks forward through siblings from startNode and stops at endNode. If endNode is not a
        // following sibling, the walk runs off the end and endElem stays null.
        while(n != null)
        {
            // Any node of the range that is already an inclusion or a conref rejects the whole
            // range, so inclusions are never nested.
            if(n.lookupInclusion() != null)
            {
                return false;
            }

            Element elem = null;
            if(n.getType() == Node.Type.ELEMENT)
                elem = (Element) n;

            if(elem != null && hasConref(elem))
            {
                return false;
            }

            if(n == startNode)
            {
                if(elem == null)
                {
                    return false;
                }

                startElem = elem;
            }

            if(n == endNode)
            {
                if(elem == null)
                {
                    return false;
                }

                endElem = elem;
                break;
            }

            n = n.getNextSibling();
        }

        // Both ends must have been found as elements; this also covers an endNode that was never
        // reached.
        if(startElem == null || endElem == null)
        {
            return false;
        }

        // A range of several elements must start and end with the same element name, compared with
        // != on the name objects.
        if(endElem != startElem && endElem.getName() != startElem.getName())
        {
            return false;
        }

        Document doc = startElem.getDocument();
        URL docURL = doc.getSourceURL();

        // The new @conref needs the source document's URL, so an unsaved or in-memory document
        // cannot be referenced.
        if(docURL == null)
        {
            return false;
        }

        if(inclusions == null) // check only
        {
            // Range must have id's.

            if(!findElementId(startElem, null))
                return false;

            // Only the two ends need IDs; the elements between them are covered by
            // @conref/@conrefend.
            if(endElem != startElem && !findElementId(endElem, null))
                return false;

            return true;
        }

        String inclLabel = null;
        String docURLString = docURL.toExternalForm();
        // The inclusion gets a label only when it is to be used: the caller's fragment label if
        // given, else the document URL.
        if(toBeUsed)
        {
            if(fragmentLabel != null)
                inclLabel = fragmentLabel;
            else
                inclLabel = docURLString; 
        }

        DirectRef startDirectRef;
        DirectRef endDirectRef;
        {
            // Range must have id's.

            String[] startId2 = new String[2];
            // For example, a <p id="p1"> inside a topic with id "t1" gives startId2 = {"t1",
            // "p1"}, while the topic element itself gives {"t1", null}.
            if(!findElementId(startElem, startId2))
            {
                return false;
            }

            startDirectRef = new DirectRef(docURL, inclLabel,
                startId2[0], startId2[1]);

            endDirectRef = null;
            if(endElem != startElem)
            {
                String[] endId2 = new String[2];
                if(!findElementId(endElem, endId2))
                {
                    return false;
                }

                endDirectRef = new DirectRef(docURL, inclLabel,
                    endId2[0], endId2[1]);
            }
        }

        // The replacement element is a new instance of the start element's type and carries only
        // the reference attributes set below.
        Element newElem = DocumentTypeUtil.createInstance(startElem);
            // a @conref element

        newElem.putAttribute(Constants.CONREF_NAME,
            DITAHelp.joinHref(docURLString, startDirectRef.id,
                startDirectRef.id2));
        // @conrefend is added only for a multi-element range; a single element is referenced by
        // @conref alone.
        if(endDirectRef != null)
            newElem.putAttribute(Constants.CONREFEND_NAME,
                DITAHelp.joinHref(docURLString, endDirectRef.id,
                    endDirectRef.id2));

        inclusions[0] = createSimpleConref(startDirectRef, endDirectRef,
            newElem);
        // a Conref

        return true;
    }

    /*
    Can be overridden to create instances of a subclass of Conref.
    */
    protected Conref createSimpleConref(DirectRef startDirectRef,
        DirectRef endDirectRef, Element newElem)
    {
        return new Conref(null, startDirectRef, endDirectRef, newElem);
    }

    /*
    Returns false if elem cannot be referenced by its ID. Otherwise, if
    id2 is not null, stores in it the ID of elem (when elem is a topic)
    or the ID of its topic followed by the ID of elem.
    */
    protected boolean findElementId(Element elem, String[] id2)
    {
        String id = elem.getAttribute(Constants.ID_NAME);
        // The element's own ID only needs to be an NMTOKEN, but the enclosing topic's ID below
        // must be an XML Name.
        if(id != null && XMLText.isNmtoken(id))
        {
            Element parentTopic = DITAHelp.lookupTopic(elem);
            // An element outside any topic cannot be addressed this way.
            if(parentTopic == null)
                return false;

            if(parentTopic == elem)
            {
                if(id2 != null)
                {
                    id2[0] = id;
                    id2[1] = null;
                }
            }
            else
            {
                String topicID = parentTopic.getAttribute(Constants.ID_NAME);

                if(topicID == null || !XMLText.isName(topicID))
                    return false;

                if(id2 != null)
                {
                    id2[0] = topicID;
                    id2[1] = id;
                }
            }
            return true;
        }

        return false;
    }

    // ----------------------------------------------------------------------
    // Includables
    // ----------------------------------------------------------------------

    public Includable[] listIncludables(Document doc)
    {
        // Maps each ID to every element that carries it, so duplicate IDs arrive as arrays with
        // more than one element.
        Map<String, Element[]> ids = new HashMap<String, Element[]>();
        collectIds(doc, ids);

        ArrayList<Includable> includables = 
            new ArrayList<Includable>();

        // The HashMap gives no particular order, so the includables come back in arbitrary order.
        for(Map.Entry<String, Element[]> entry : ids.entrySet())
        {
            String id = entry.getKey();

            if(!DITAHelp.isValidId(id, null))
                continue;

            Element refedElement = null;

            Element[] elems = entry.getValue();
            // Picks the first element for this ID that is neither an inclusion nor a conref. If
            // none qualifies, the ID is skipped.
            for(int i = 0; i < elems.length; ++i)
            {
                Element elem = elems[i];
                if(elem.lookupInclusion() == null && !hasConref(elem))
                {
                    refedElement = elems[i];
                    break;
                }
            }

            if(refedElement == null)
                continue;

            includables.add(
                new Includable(refedElement, refedElement, 
                    id, elementLabel(refedElement)));
        }

        Includable[] array = new Includable[includables.size()];
        includables.toArray(array);
        return array;
    }

    /**
     * Called by listIncludables.
     */
    protected void collectIds(Document doc, Map<String, Element[]> ids)
    {
        IdCollector.collect(doc, ids);
    }

    private final static String elementLabel(Element elem)
    {
        // Builds a label such as "<p> first words", where the description part is omitted when
        // getDescription returns null.
        StringBuilder label = new StringBuilder();

        label.append('<');
        label.append(elem.getName().format(false, elem));
        label.append('>');

        String elemContent = elem.getDescription(20);

        // getDescription may return null.

        if(elemContent != null)
        {
            label.append(' ');
            label.append(elemContent);
        }

        return label.toString();
    }    
}
