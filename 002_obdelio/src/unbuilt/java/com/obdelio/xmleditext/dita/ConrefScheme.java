/*
 * Recognizes DITA content references (conref or conkeyref without conaction) as inclusions, and
 * builds new ones from a run of sibling elements. detectXInclusion tests an element with hasConref
 * and turns it into a Conref through conrefFromElement. createSimpleInclusion walks the siblings
 * from start to end, resolves topic and element ids with findElementId, and returns a Conref whose
 * replacement element carries conref and, for a range, conrefend. listIncludables gathers elements
 * by id through collectIds and offers the first usable element for each valid id. The class keeps
 * no fields, so the shared INSTANCE holds no state.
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
import java.util.Set;

public class ConrefScheme implements SimpleInclusionScheme
{
    /**
     * Shared instance; it can be shared because the scheme has no fields.
     */
    public final static ConrefScheme INSTANCE = new ConrefScheme();

    // SimpleInclusionScheme overrides.

    @Override
	public String getSchemeName()
    {
        return "Conref";
    }

    @Override
	public boolean detectXInclusion(Node widget[], boolean includable,
        XInclusion include[])
        throws InclusionException
    {
        if(!includable) {
            return false;
        }

        // The caller must pass an element in widget[0]; any other node type makes this cast throw
        // ClassCastException.
        Element e = (Element) widget[0];
        if(!hasConref(e)) {
            return false;
        }

        // A null include array means the caller only asks whether the element is a conref, so no
        // Conref is built.
        if(include != null) {
            include[0] = conrefFromElement(e);
        }

        return true;
    }

    private static final boolean hasConref(Element e)
    {
        // For example, conref="a.dita#t/p" alone gives true, but the same element with
        // conaction="pushafter" gives false.
        boolean result = ((e.getAttribute(Constants.CONREF_NAME) != null) ||
                (e.getAttribute(Constants.CONKEYREF_NAME) != null)) &&
            (e.getAttribute(Constants.CONACTION_NAME) == null);

        return result;
    }

    protected Conref conrefFromElement(Element e)
        throws InclusionException
    {
        Conref conref = Conref.fromElement(e);
        return conref;
    }

    @Override
	public boolean createSimpleInclusion(Node start, Node end,
        boolean wholeDocuments, String wholeDocumentsDir, Object reserved,
        SimpleInclusion include[])
    {
        Element startE = null;
        Element endE = null;

        // Follows next-sibling links from start. It gives up on any node already inside an
        // inclusion or any conref element, and requires both start and end to be elements. If end
        // is not a following sibling of start, the loop runs out with endE still null and the
        // method returns false.
        Node current = start;
        while(current != null) {
            if(current.lookupInclusion() != null) {
                return false;
            }

            Element e = null;
            if(current.getType() == Node.Type.ELEMENT) {
                e = (Element) current;
            }

            if((e != null && hasConref(e))) {
                return false;
            } else if(current == start) {
                if(e == null) {
                    return false;
                } else {
                    startE = e;
                }
            }

            if(current == end) {
                if(e == null) {
                    return false;
                } else {
                    endE = e;
                }
                break;
            }

            current = current.getNextSibling();
        }

        if(!(startE != null && endE != null)) {
            return false;
        } else if((endE != startE) && (endE.getName() != startE.getName())) {
            return false;
        }

        // A conref needs the target document's URL, so an unsaved document cannot be referenced.
        URL targetURL = startE.getDocument().getSourceURL();
        if(targetURL == null) {
            return false;
        }

        // With no include array, only feasibility is checked: both ends must yield usable ids, and
        // nothing is built.
        if(include == null) {
            if(!findElementId(startE, null)) {
                return false;
            } else if((endE != startE) && !findElementId(endE, null)) {
                return false;
            } else {
                return true;
            }
        }

        String targetPath = null;
        String targetURLString = targetURL.toExternalForm();
        // targetPath stays null unless whole documents are wanted; DirectRef.toString then falls
        // back to the URL.
        if(wholeDocuments) {
            targetPath = (wholeDocumentsDir != null) ?
                wholeDocumentsDir : targetURLString;
        }

        DirectRef startRef = null;
        DirectRef endRef = null;

        // The same array is reused for both ends; findElementId overwrites both slots, so startRef
        // must be built before the end is looked up.
        String ids[] = new String[2];

        if(!findElementId(startE, ids)) {
            return false;
        }
        startRef = new DirectRef(targetURL, targetPath, ids[0], ids[1]);

        if(endE != startE) {
            if(!findElementId(endE, ids)) {
                return false;
            }
            endRef = new DirectRef(targetURL, targetPath, ids[0], ids[1]);
        }

        // The replacement is created from startE through DocumentTypeUtil and gets a conref such
        // as file:/d/a.dita#t/p built by joinHref.
        Element replacement =
            (Element) DocumentTypeUtil.createInstance(startE);

        replacement.putAttribute(Constants.CONREF_NAME,
            DITAHelp.joinHref(targetURLString, startRef.id, startRef.id2));
        if(endRef != null) {
            replacement.putAttribute(Constants.CONREFEND_NAME,
                DITAHelp.joinHref(targetURLString, endRef.id, endRef.id2));
        }

        include[0] = createSimpleConref(startRef, endRef, replacement);

        return true;
    }

    protected Conref createSimpleConref(
        DirectRef start, DirectRef end, Element replacement)
    {
        return new Conref(null, start, end, replacement);
    }

    /**
     * Gets its result from the element's own id, which must be an NMTOKEN, and from the nearest
     * topic found by lookupTopic; a topic id must also be a valid Name. A null ids array turns
     * this into a pure validity test.
     */
    protected boolean findElementId(Element e, String ids[])
    {
        // e.g. ids[0]="topic" ids[1]="para"
        // <topic id="topic">
        //     <para id="para">

        String id = e.getAttribute(Constants.ID_NAME);
        if(!(id != null && XMLText.isNmtoken(id))) {
            return false;
        }

        Element topic = DITAHelp.lookupTopic(e);
        if(topic == null) {
            return false;
        } else if(topic == e) {
            if(ids != null) {
                ids[0] = id;
                ids[1] = null;
            }
        } else {
            String topicId = topic.getAttribute(Constants.ID_NAME);
            if(topicId == null || !XMLText.isName(topicId)) {
                return false;
            } else {
                if(ids != null) {
                    ids[0] = topicId;
                    ids[1] = id;
                }
            }
        }

        return true;
    }

    @Override
	public Includable[] listIncludables(Document document)
    {
        // Collect the elements of the document, keyed by their ID.
        HashMap<String, Element[]> idMap = new HashMap<>();
        collectIds(document, idMap);

        ArrayList<Includable> includables = new ArrayList<>();
        Set<Map.Entry<String, Element[]>> entrySet = idMap.entrySet();

        // Ids that are not of the form "topic" or "topic/element" accepted by isValidId are never
        // offered.
        for(Map.Entry<String, Element[]> entry : entrySet) {
            String id = entry.getKey();
            if(!DITAHelp.isValidId(id, null)) {
                continue;
            }

            Element target = null;
            Element elements[] = entry.getValue();

            // Elements inside an inclusion or carrying a conref are skipped; if every element with
            // this id is one of these, the id is left out.
            for(int i = 0; i < elements.length; i++) {
                Element e = elements[i];
                if(e.lookupInclusion() != null || hasConref(e)) {
                    continue;
                }

                target = elements[i];
                break;
            }

            if(target != null) {
                // The first element having this ID which is neither
                // included nor a conref.

                Includable includable = new Includable(
                    target, target, id, elementLabel(target));

                includables.add(includable);
            }
        }

        // The order follows HashMap iteration, so the includables are not sorted.
        Includable result[] = new Includable[includables.size()];
        includables.toArray(result);

        return result;
    }

    protected void collectIds(Document document, Map<String, Element[]> idMap)
    {
        IdCollector.collect(document, idMap);
    }

    private static final String elementLabel(Element e)
    {
        // Builds a label such as "<p>" followed by a short description of the element, which
        // getDescription returns with a limit argument of 20.
        StringBuilder buffer = new StringBuilder();
        buffer.append('<');
        buffer.append(e.getName().format(false, e));
        buffer.append('>');

        String description = e.getDescription(20);
        if(description != null) {
            buffer.append(' ');
            buffer.append(description);
        }

        return buffer.toString();
    }
}
