package com.obdelio.xmleditext.dita;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;

import java.util.Map;

/**
 * Collects the elements of a DITA topic document which can be referenced by an id, under the
 * fragment identifier which references them: "topicId" for a topic, "topicId/elementId" for an
 * element of a topic (its nearest enclosing topic).
 */
final class IdCollector
{
    private IdCollector()
    {
    }

    /**
     * Adds to <code>ids</code> every referenceable element of <code>doc</code>. When several
     * elements have the same identifier, they are all listed, in document order. Returns false
     * (adding nothing) when the document contains no topic.
     */
    public static boolean collect(Document doc, Map<String, Element[]> ids)
    {
        Element root = doc.getRootElement();
        if (root == null) {
            return false;
        }

        if (DITAHelp.hasClass(root, "topic/topic")) {
            collect(root, null, ids);
            return true;
        }

        // A <dita> document (or anything else): its topics may be child elements.
        boolean found = false;
        for (Node child = root.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT &&
                DITAHelp.hasClass((Element) child, "topic/topic")) {
                collect((Element) child, null, ids);
                found = true;
            }
        }
        return found;
    }

    private static void collect(Element elem, String topicId, Map<String, Element[]> ids)
    {
        String id = elem.getAttribute(Constants.ID_NAME);
        if (id != null) {
            id = id.trim();
            if (id.length() == 0) {
                id = null;
            }
        }

        if (DITAHelp.hasClass(elem, "topic/topic")) {
            // A topic without an id makes its contents unreferenceable.
            topicId = id;
            if (id != null) {
                add(id, elem, ids);
            }
        } else if (id != null && topicId != null) {
            add(topicId + "/" + id, elem, ids);
        }

        for (Node child = elem.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                collect((Element) child, topicId, ids);
            }
        }
    }

    private static void add(String key, Element elem, Map<String, Element[]> ids)
    {
        Element[] elems = ids.get(key);
        ids.put(key, (elems == null) ? new Element[] { elem } : ArrayUtil.append(elems, elem));
    }
}
