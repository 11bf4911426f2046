/*
 * A small replacement for the DITA converter's preprocess API (Transcluder), written from this
 * project's callers, over the JDK's DOM.
 */
package com.obdelio.ditac.preprocess;

import com.obdelio.ditac.util.ConsoleHelper;
import com.obdelio.ditac.util.DITAUtil;
import com.obdelio.ditac.util.LoadDocument;
import com.obdelio.domutil.DOMUtil;
import com.obdelio.util.Console;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Performs the transclusions of a loaded document, in place:
 * <ul>
 * <li>@conref ("doc.dita#topicid/elementid", "#topicid/elementid", "doc.dita#topicid",
 * "map.ditamap#id") and @conkeyref ("key/elementid", when keys were given) are replaced by a copy
 * of their target, whose own transclusions are performed in turn, and whose hrefs are made
 * absolute; the attributes of the referencing element (except "-dita-use-conref-target" values)
 * override those of the target.
 * <li>For a map (when <code>processMap</code> is true): the hrefs of the topicrefs are made
 * absolute, and each topicref pointing to a submap (format="ditamap") is replaced by the
 * contents of that submap, itself processed the same way.
 * </ul>
 */
public class Transcluder {
    /**
     * User data: the href of a topicref as written, before it was made absolute.
     */
    static final String ORIGINAL_HREF = "ditac.originalHref";

    /**
     * User data: how many submap inclusions deep an element of a map comes from (Integer).
     */
    static final String MAP_DEPTH = "ditac.mapDepth";

    private final boolean processMap;
    private final ConsoleHelper console;
    private Keys keys;

    // Targets are taken from the documents as loaded, never from partly transcluded ones.
    private final Map<URL, Document> loaded = new HashMap<URL, Document>();
    private final Set<String> conrefStack = new HashSet<String>();
    private final Set<URL> mapStack = new HashSet<URL>();
    private boolean ok;

    public Transcluder(boolean processMap, Console console) {
        this.processMap = processMap;
        this.console = (console instanceof ConsoleHelper)
            ? (ConsoleHelper) console : new ConsoleHelper(console);
    }

    /**
     * The keys used to resolve @conkeyref; without keys, @conkeyref falls back to @conref.
     */
    public void setKeys(Keys keys) {
        this.keys = keys;
    }

    static int mapDepth(Element e) {
        Object depth = e.getUserData(MAP_DEPTH);
        return (depth instanceof Integer) ? ((Integer) depth).intValue() : 0;
    }

    /**
     * Transcludes <code>doc</code>. Errors are reported to the console; returns false when there
     * was any.
     */
    public boolean process(LoadedDocument doc) {
        ok = true;
        if (!loaded.containsKey(doc.url)) {
            loaded.put(doc.url, (Document) doc.document.cloneNode(true));
        }

        Element root = doc.document.getDocumentElement();
        if (processMap) {
            mapStack.add(doc.url);
            processMap(root, doc.url);
            mapStack.remove(doc.url);
        }
        resolveConrefs(root, doc.url);
        return ok;
    }

    private void error(Element elem, String message) {
        ok = false;
        console.error(elem, message);
    }

    // ---------------------------------------------------------------- maps

    private void processMap(Element parent, URL base) {
        Node child = parent.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) child;
                makeHrefAbsolute(e, base);

                String[] format = new String[1];
                if (DITAUtil.hasClass(e, "map/topicref") &&
                    DITAUtil.isLocalMapOrTopicRef(e, format) && "ditamap".equals(format[0])) {
                    includeSubmap(e);
                } else {
                    processMap(e, base);
                }
            }
            child = next;
        }
    }

    private static void makeHrefAbsolute(Element e, URL base) {
        String href = DOMUtil.getNonEmptyAttribute(e, null, "href");
        if (href == null || base == null || Keys.isAbsoluteURI(href)) {
            return;
        }
        try {
            String absolute = new URL(base, href.trim()).toExternalForm();
            if (e.getUserData(ORIGINAL_HREF) == null) {
                e.setUserData(ORIGINAL_HREF, href, DOMUtil.COPY_USER_DATA);
            }
            e.setAttributeNS(null, "href", absolute);
        } catch (MalformedURLException ignored) {
            // Left as is.
        }
    }

    private void includeSubmap(Element mapref) {
        URL url;
        try {
            url = withoutFragment(new URL(mapref.getAttributeNS(null, "href").trim()));
        } catch (MalformedURLException e) {
            error(mapref, "invalid map reference \"" + mapref.getAttributeNS(null, "href") +
                  "\"");
            mapref.getParentNode().removeChild(mapref);
            return;
        }
        if (mapStack.contains(url)) {
            error(mapref, "map \"" + url + "\" includes itself");
            mapref.getParentNode().removeChild(mapref);
            return;
        }

        Document submap;
        try {
            submap = LoadDocument.load(url);
        } catch (IOException e) {
            error(mapref, "cannot load map \"" + url + "\": " + e.getMessage());
            mapref.getParentNode().removeChild(mapref);
            return;
        }

        mapStack.add(url);
        Element subroot = submap.getDocumentElement();
        processMap(subroot, url);
        resolveConrefs(subroot, url);
        mapStack.remove(url);

        Document doc = mapref.getOwnerDocument();
        Node parent = mapref.getParentNode();
        for (Node child = subroot.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE ||
                DITAUtil.hasClass((Element) child, new String[] {
                        "topic/title", "map/topicmeta" })) {
                continue;
            }
            Element copy = (Element) doc.importNode(child, true);
            increaseMapDepth(copy);
            parent.insertBefore(copy, mapref);
        }
        parent.removeChild(mapref);
    }

    private static void increaseMapDepth(Element e) {
        e.setUserData(MAP_DEPTH, Integer.valueOf(mapDepth(e) + 1), DOMUtil.COPY_USER_DATA);
        for (Node child = e.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                increaseMapDepth((Element) child);
            }
        }
    }

    // ---------------------------------------------------------------- conrefs

    /**
     * Resolves the transclusions in the descendants of <code>parent</code>, whose relative
     * references are relative to <code>base</code>.
     */
    private void resolveConrefs(Element parent, URL base) {
        Node child = parent.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) child;
                if (DOMUtil.getNonEmptyAttribute(e, null, "conref") != null ||
                    DOMUtil.getNonEmptyAttribute(e, null, "conkeyref") != null) {
                    resolveConref(e, base);
                } else {
                    resolveConrefs(e, base);
                }
            }
            child = next;
        }
    }

    private void resolveConref(Element elem, URL base) {
        String ref = conrefTarget(elem);
        if (ref == null) {
            return;
        }

        URL url;
        String fragment = null;
        try {
            int hash = ref.indexOf('#');
            if (hash >= 0) {
                fragment = ref.substring(hash + 1);
            }
            url = (hash == 0) ? base
                : withoutFragment((base == null) ? new URL(ref) : new URL(base, ref));
        } catch (MalformedURLException e) {
            error(elem, "invalid conref \"" + ref + "\"");
            dropConref(elem);
            return;
        }

        String id = url + "#" + fragment;
        if (conrefStack.contains(id)) {
            error(elem, "circular conref \"" + ref + "\"");
            dropConref(elem);
            return;
        }

        Document targetDoc = loaded.get(url);
        if (targetDoc == null) {
            try {
                targetDoc = LoadDocument.load(url);
            } catch (IOException e) {
                error(elem, "cannot load \"" + url + "\": " + e.getMessage());
                dropConref(elem);
                return;
            }
            loaded.put(url, targetDoc);
        }

        Element target = findTarget(targetDoc, fragment);
        if (target == null) {
            error(elem, "conref target \"" + ref + "\" not found");
            dropConref(elem);
            return;
        }
        if (!target.getTagName().equals(elem.getTagName())) {
            console.warning(elem, "conref target \"" + ref + "\" is a \"" +
                            target.getTagName() + "\", not a \"" + elem.getTagName() + "\"");
        }

        Element copy = (Element) elem.getOwnerDocument().importNode(target, true);
        NamedNodeMap atts = elem.getAttributes();
        for (int i = 0; i < atts.getLength(); ++i) {
            Attr att = (Attr) atts.item(i);
            String name = att.getLocalName();
            // This stub removes @conrefend and @conaction along with the other conref attributes
            // but never acts on them, so only the single target element is copied. Under the DITA
            // standard, @conrefend makes the transclusion a range of sibling elements running from
            // the @conref target to the @conrefend target, and @conaction pushes the referencing
            // element's content into the target instead.
            if (att.getNamespaceURI() == null &&
                ("conref".equals(name) || "conkeyref".equals(name) ||
                 "conaction".equals(name) || "conrefend".equals(name))) {
                continue;
            }
            if (!"-dita-use-conref-target".equals(att.getValue())) {
                copy.setAttributeNS(att.getNamespaceURI(), att.getName(), att.getValue());
            }
        }
        elem.getParentNode().replaceChild(copy, elem);

        conrefStack.add(id);
        if (DOMUtil.getNonEmptyAttribute(copy, null, "conref") != null ||
            DOMUtil.getNonEmptyAttribute(copy, null, "conkeyref") != null) {
            // The target itself pulls its contents from elsewhere.
            resolveConref(copy, url);
        } else {
            resolveConrefs(copy, url);
            if (!url.equals(base)) {
                makeHrefsAbsolute(copy, url);
            }
        }
        conrefStack.remove(id);
    }

    /**
     * The target of @conkeyref (as an absolute URL with fragment) when its key is defined, else
     * the value of @conref; null, after reporting it, when neither gives a target.
     */
    private String conrefTarget(Element elem) {
        String conkeyref = DOMUtil.getNonEmptyAttribute(elem, null, "conkeyref");
        if (conkeyref != null && keys != null) {
            conkeyref = conkeyref.trim();
            int slash = conkeyref.indexOf('/');
            String key = (slash < 0) ? conkeyref : conkeyref.substring(0, slash);
            Keys.Entry entry = keys.get(key);
            String href = (entry == null) ? null : entry.getHref();
            if (href != null) {
                if (slash < 0) {
                    return href;
                }
                String elementId = conkeyref.substring(slash + 1);
                int hash = href.indexOf('#');
                // An empty topic part stands for the first topic of the document.
                return (hash < 0) ? href + "#/" + elementId : href + "/" + elementId;
            }
        }

        String conref = DOMUtil.getNonEmptyAttribute(elem, null, "conref");
        if (conref == null) {
            error(elem, "cannot resolve conkeyref \"" + conkeyref + "\": undefined key");
            dropConref(elem);
            return null;
        }
        return conref.trim();
    }

    private static void dropConref(Element elem) {
        elem.removeAttributeNS(null, "conref");
        elem.removeAttributeNS(null, "conkeyref");
    }

    /**
     * "topicid/elementid" (an empty topicid meaning the first topic), "id" (any element) or null
     * (the root element).
     */
    private static Element findTarget(Document doc, String fragment) {
        Element root = doc.getDocumentElement();
        if (fragment == null || fragment.length() == 0) {
            return root;
        }
        int slash = fragment.indexOf('/');
        if (slash < 0) {
            return findById(root, fragment, false);
        }

        String topicId = fragment.substring(0, slash);
        Element topic = (topicId.length() == 0) ? findFirstTopic(root)
            : findById(root, topicId, true);
        return (topic == null) ? null : findById(topic, fragment.substring(slash + 1), false);
    }

    static Element findFirstTopic(Element e) {
        if (DITAUtil.hasClass(e, "topic/topic")) {
            return e;
        }
        for (Node child = e.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element topic = findFirstTopic((Element) child);
                if (topic != null) {
                    return topic;
                }
            }
        }
        return null;
    }

    static Element findById(Element e, String id, boolean topicOnly) {
        if (id.equals(e.getAttributeNS(null, "id")) &&
            (!topicOnly || DITAUtil.hasClass(e, "topic/topic"))) {
            return e;
        }
        for (Node child = e.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element found = findById((Element) child, id, topicOnly);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void makeHrefsAbsolute(Element e, URL base) {
        List<Element> list = new ArrayList<Element>();
        collectWithHref(e, list);
        for (Element elem : list) {
            makeHrefAbsolute(elem, base);
        }
    }

    private static void collectWithHref(Element e, List<Element> list) {
        if (e.hasAttributeNS(null, "href")) {
            list.add(e);
        }
        for (Node child = e.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                collectWithHref((Element) child, list);
            }
        }
    }

    static URL withoutFragment(URL url) throws MalformedURLException {
        String s = url.toExternalForm();
        int hash = s.indexOf('#');
        return (hash < 0) ? url : new URL(s.substring(0, hash));
    }
}
