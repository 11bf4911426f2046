/*
 * A small replacement for the DITA converter's preprocess API (Keys), written from this project's
 * callers, over the JDK's DOM.
 */
package com.obdelio.ditac.preprocess;

import com.obdelio.ditac.util.DITAUtil;
import com.obdelio.domutil.DOMUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The keys defined in a map (after the inclusion of its submaps by Transcluder). When a key is
 * defined several times, the definition in the map closest to the root map wins (submap depth,
 * recorded by Transcluder), then the first in document order.
 */
public class Keys {
    /**
     * One key definition.
     */
    public static final class Entry extends KeyDefinition {
        public Entry(String key, Element element, boolean absoluteHref) {
            super(key, element, absoluteHref);
        }
    }

    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();

    /**
     * Collects the keys defined by the topicrefs of <code>map</code>. Hrefs in the map are
     * expected to be absolute already.
     */
    public Keys(Element map) {
        List<Element> definitions = new ArrayList<Element>();
        collect(map, definitions);
        definitions.sort((a, b) -> Integer.compare(Transcluder.mapDepth(a),
                                                   Transcluder.mapDepth(b)));

        for (Element def : definitions) {
            for (String key : def.getAttributeNS(null, "keys").trim().split("\\s+")) {
                if (key.length() > 0 && !entries.containsKey(key)) {
                    Element copy = (Element) def.cloneNode(true);
                    boolean absolute = false;
                    Object original = def.getUserData(Transcluder.ORIGINAL_HREF);
                    if (original instanceof String) {
                        absolute = isAbsoluteURI((String) original);
                    } else if (copy.hasAttributeNS(null, "href")) {
                        absolute = isAbsoluteURI(copy.getAttributeNS(null, "href"));
                    }
                    entries.put(key, new Entry(key, copy, absolute));
                }
            }
        }
    }

    private static void collect(Element parent, List<Element> definitions) {
        for (Node child = parent.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) child;
                if (DITAUtil.hasClass(e, "map/topicref") &&
                    DOMUtil.getNonEmptyAttribute(e, null, "keys") != null) {
                    definitions.add(e);
                }
                collect(e, definitions);
            }
        }
    }

    static boolean isAbsoluteURI(String href) {
        try {
            return new URI(href.trim()).isAbsolute();
        } catch (URISyntaxException e) {
            return false;
        }
    }

    public Entry get(String key) {
        return entries.get(key);
    }

    public Entry[] getAllEntries() {
        return entries.values().toArray(new Entry[entries.size()]);
    }
}
