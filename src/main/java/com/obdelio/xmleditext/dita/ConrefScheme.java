package com.obdelio.xmleditext.dita;

import com.obdelio.util.ArrayUtil;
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

public final class ConrefScheme implements SimpleInclusionScheme
{
    public static final ConrefScheme INSTANCE = new ConrefScheme();

    public String getSchemeName()
    {
        return "Conref";
    }

    public boolean detectXInclusion(Node[] nodes, boolean element,
                                    XInclusion[] xinclusion)
        throws InclusionException
    {
        if (!element) {
            return false;
        }

        // Only the first node is examined; the cast assumes callers pass an element there.
        Element xtrc = (Element) nodes[0];

        if (!hasConref(xtrc)) {
            return false;
        }

        // A null output array means the caller only asks whether nodes[0] is an inclusion, so no
        // Conref is built.
        if (xinclusion != null) {
            xinclusion[0] = Conref.fromElement(xtrc);
        }

        return true;
    }

    private static boolean hasConref(Element e)
    {
        return (e.getAttribute(Constants.CONREF_NAME) != null ||
                e.getAttribute(Constants.CONKEYREF_NAME) != null) &&
               // Elements having a @conaction attribute are not considered
               // to be inclusions.
               e.getAttribute(Constants.CONACTION_NAME) == null;
    }

    public boolean createSimpleInclusion(Node firstNode, Node lastNode,
                                         boolean xrefIsExternal, String hrefAsSpecified,
                                         Map<Object, Object> options,
                                         SimpleInclusion[] simpleInclusion)
    {
        Element element1 = null, element2 = null;
        // Walks the siblings from firstNode up to lastNode. Every node in the range, text included,
        // must be free of inclusions and conrefs. If lastNode is never reached, element2 stays null
        // and the call fails.
        for (Node current = firstNode; current != null; ) {
            // Nodes already part of an inclusion cannot be included.
            if (current.lookupInclusion() != null) {
                return false;
            }

            Element element = null;
            if (current.getType() == Node.Type.ELEMENT) {
                element = (Element) current;
            }

            // Elements which themselves have a conref cannot be included.
            if (element != null && hasConref(element)) {
                return false;
            }

            // The check against lastNode comes after this one so that a single-node selection
            // (firstNode == lastNode) fills both element1 and element2 on the same pass.
            if (current == firstNode) {
                if (element == null) {
                    return false;
                }
                element1 = element;
            }

            if (current == lastNode) {
                if (element == null) {
                    return false;
                }
                element2 = element;
                break;
            }

            current = current.getNextSibling();
        }

        if (element1 == null || element2 == null) {
            return false;
        }

        // A conref/conrefend range must start and end on elements with the same name. Names are
        // compared by identity, which relies on Name.get returning one shared instance per name.
        if (element2 != element1 && element2.getName() != element1.getName()) {
            return false;
        }

        URL o_document1 = element1.getDocument().getSourceURL();
        if (o_document1 == null) {
            // Not created by loading. Cannot be used as a source.
            return false;
        }

        // Dry run: with no output array, only the id lookup is performed, so both endpoints are
        // still validated before any answer is given.
        if (simpleInclusion == null) {
            // Only check whether an inclusion could be created.
            if (!findElementId(element1, null)) {
                return false;
            }

            if (element2 != element1 && !findElementId(element2, null)) {
                return false;
            }

            return true;
        }

        // 1. Get id (element1) || id2/id (element1)
        // 2. Get id (element2) || id2/id (element2)
        // 3. Compose direct refs

        String key = null;

        String document_external_form = o_document1.toExternalForm();
        // For external references the DirectRef key is hrefAsSpecified when one is given, otherwise the
        // source document URL. For internal references it stays null.
        if (xrefIsExternal) {
            if (hrefAsSpecified != null) {
                key = hrefAsSpecified;
            } else {
                key = document_external_form;
            }
        }

        // Reused for element2. Each call to findElementId overwrites both slots, so ids[1] is
        // never left over from element1.
        String[] ids = new String[2];

        if (!findElementId(element1, ids)) {
            return false;
        }

        DirectRef conref1 = new DirectRef(o_document1, key, ids[0], ids[1]);

        DirectRef conref2 = null;
        if (element2 != element1) {
            if (!findElementId(element2, ids)) {
                return false;
            }
            conref2 = new DirectRef(o_document1, key, ids[0], ids[1]);
        }

        // Create a new instance of element1 referencing the included
        // elements.
        Element xtrc1 = DocumentTypeUtil.createInstance(element1);

        // Both hrefs are always built from the source document URL, whatever key was chosen above.
        String href = DITAHelp.joinHref(document_external_form,
                                        conref1.id, conref1.id2);
        xtrc1.putAttribute(Constants.CONREF_NAME, href);

        // A @conrefend attribute is added only when the selection spans two distinct elements.
        if (conref2 != null) {
            href = DITAHelp.joinHref(document_external_form,
                                     conref2.id, conref2.id2);
            xtrc1.putAttribute(Constants.CONREFEND_NAME, href);
        }

        simpleInclusion[0] =
            new Conref(null, conref1, conref2, xtrc1);
        return true;
    }

    // ids: 0: topic id (or element id), 1: element id within the topic
    // (or null).
    private static boolean findElementId(Element elem, String[] ids)
    {
        // elem : @id is mandatory.
        String id = elem.getAttribute(Constants.ID_NAME);
        // Elements without an id, or whose id is not an NMTOKEN, cannot be referenced.
        if (id == null || !XMLText.isNmtoken(id)) {
            return false;
        }

        // The element is a candidate only if it is contained in a map
        // or in a topic.

        Element map = DITAHelp.getMap(elem);
        // Inside a map the element's own id is enough. The map branch is tried before the topic
        // branch.
        if (map != null) {
            if (ids != null) {
                ids[0] = id;
                ids[1] = null;
            }
            return true;
        }

        String[] topicId = new String[1];
        Element topic_elem = DITAHelp.lookupTopic(elem, topicId);
        if (topic_elem == null) {
            // Cannot find any valid candidate.
            return false;
        }

        // A topic is addressed by its own id alone. A nested element needs its enclosing topic's
        // id too, giving e.g. ids = {"t1", "p3"}. It is rejected when that topic has no id.
        if (topic_elem == elem) {
            if (ids != null) {
                ids[0] = id;
                ids[1] = null;
            }
        } else {
            if (topicId[0] == null) {
                // Cannot find any valid candidate.
                return false;
            }
            if (ids != null) {
                ids[0] = topicId[0];
                ids[1] = id;
            }
        }

        return true;
    }

    public Includable[] listIncludables(Document doc)
    {
        // Map: id to conref/conrefend candidates.
        Map<String, Element[]> id_elems = new HashMap<String, Element[]>();

        collectIds(doc, id_elems);

        ArrayList<Includable> includables = new ArrayList<Includable>();
        for (Map.Entry<String, Element[]> entry : id_elems.entrySet()) {
            String id = entry.getKey();

            // Ids collected from anywhere in the document are filtered here by the DITA id rules
            // before being offered as targets.
            if (!DITAHelp.isValidId(id, /*whyNot*/null)) {
                continue;
            }

            Element elem = null;
            Element[] candidates = entry.getValue();
            // The same id may occur on several elements, for example in different topics. Only the
            // first usable one is offered, and the order follows collection order.
            for (int i = 0; i < candidates.length; ++i) {
                Element cand = candidates[i];
                // Pick the first candidate which is neither an inclusion
                // nor has a conref. If none, skip this id.
                if (cand.lookupInclusion() == null && !hasConref(cand)) {
                    elem = candidates[i];
                    break;
                }
            }
            if (elem != null) {
                Includable includable =
                    new Includable(elem, elem, id, elementLabel(elem));
                includables.add(includable);
            }
        }

        Includable[] array = new Includable[includables.size()];
        includables.toArray(array);
        return array;
    }

    private static void collectIds(Document doc,
                                   Map<String/*id*/, Element[]/*candidates*/>
                                   id_elems)
    {
        Element root = doc.getRootElement();
        // In a map every id is document-wide, so a plain recursive walk suffices. Other documents
        // are handled by IdCollector.
        if (DITAHelp.hasClass(root, "map/map")) {
            doCollectIds(root, id_elems);
            return;
        }

        IdCollector.collect(doc, id_elems);
    }

    private static void doCollectIds(Element elem,
                                     Map<String/*id*/, Element[]/*candidates*/>
                                     id_elems)
    {
        // Add elem to id_elems.
        String id = elem.getAttribute(Constants.ID_NAME);
        // Here the id must be an XML Name, which is stricter than the NMTOKEN test used in
        // findElementId.
        if (id != null && XMLText.isName(id)) {
            Element[] elems = id_elems.get(id);
            if (elems == null) {
                elems = new Element[] { elem };
            } else {
                // Candidates are appended, preserving document order for the first-match choice in
                // listIncludables.
                elems = ArrayUtil.append(elems, elem);
            }
            id_elems.put(id, elems);
        }

        // Scan children elements:
        for (Node child = elem.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                doCollectIds((Element) child, id_elems);
            }
        }
    }

    /**
     * Builds a label such as "<p> Some text" with the element description limited to 20
     * characters. The description part is omitted when there is none.
     */
    private static String elementLabel(Element elem)
    {
        StringBuilder sb = new StringBuilder();

        sb.append('<');
        sb.append(elem.getName().format(false, elem));
        sb.append('>');

        String content = elem.getDescription(20/*maxLength*/);
        if (content != null) {
            sb.append(' ');
            sb.append(content);
        }

        return sb.toString();
    }
}
