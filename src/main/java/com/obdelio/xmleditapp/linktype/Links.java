/*
 * Builds and caches a map from each link found in a document to the elements that carry it, kept
 * per document and per array of link types. getLinks stores the Links object as a property of the
 * document's cache entry, so later calls with an equal key reuse it. Collector fills the map by
 * traversing the document through LinkHandler and receiving each element's references in
 * handleLink. containsEquivalentLink then answers queries against the map.
 */
package com.obdelio.xmleditapp.linktype;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentCache;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Structure;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * All possible link-based relationships in some document.
 */
public final class Links
{
    public static Links getLinks(URL docURL, LinkType[] linkTypes)
        throws IOException
    {
        DocumentCache.Entry entry = DocumentCache.getCache().getEntry(docURL);
        Document doc = entry.document;
        
        if (linkTypes == null) {
            // A null array of link types falls back to the defaults before building the key, so
            // passing null and passing the defaults share one cached object.
            linkTypes = LinkHandler.DEFAULT_LINK_TYPES;
        }

        LinkTypesKey key = new LinkTypesKey("links", linkTypes);
        Links links = (Links) entry.getProperty(key);

        if (links == null) {
            links = new Links();
            entry.putProperty(key, links);

            // When bit 0x1000 of the entry's load options is clear, collect is passed true and
            // adds flag 4.
            boolean target = ((entry.loadOptions & 0x1000) == 0);
            Collector collector = new Collector();
            collector.collect(doc, linkTypes, target, links);
        }

        return links;
    }

    public static final class Collector extends LinkHandler
    {
        private HashMap<Link,Element[]> linkMap;

        public void collect(Document doc, LinkType[] linkTypes, boolean source,
                            Links links)
        {
            if (linkTypes == null) {
                linkTypes = LinkHandler.DEFAULT_LINK_TYPES;
            }
            // The collector writes straight into the given Links' map, so collect must run before
            // traversal invokes handleLink.
            this.linkMap = links.linkMap;

            // 1: collecting links; 4: sources matter.
            int flags = 1;
            if (source) {
                flags |= 4;
            }

            traverse(
                doc.getRootElement(), LinkHandler.getDocumentType(doc),
                linkTypes, flags);
        }

        protected Object handleLink(
            Element elem, ElementType elemType, Structure elemRules,
            LinkType linkType, int flags,
            RefList refList, StringList anchorList, StringList errorList)
        {
            if ((flags & 1) != 0) {
                // refList holds URL/ref pairs at even and odd indexes, hence the step of 2. Each
                // element carrying a given link is appended to that link's array in the order
                // handleLink is called.
                for (int i = 0, n = refList.size; i < n; i += 2) {
                    Link link = new Link(
                        linkType, (URL) refList.list[i], (String) refList.list[i+1]);

                    Element[] elements = linkMap.get(link);
                    if (elements == null) {
                        elements = new Element[] {elem};
                    } else {
                        elements = ArrayUtil.append(elements, elem);
                    }
                    linkMap.put(link, elements);
                }
            }

            return null;
        }
    }

    private final HashMap<Link,Element[]> linkMap =
        new HashMap<Link,Element[]>();

    /**
     * An exact key match comes first. Then, for a link with both a URL and a ref, a key with the
     * same type and ref but no URL also counts. For a ref without a URL, any key whose
     * sameTargetAs returns true counts. A link with no ref matches only exactly.
     */
    public boolean containsEquivalentLink(Link link)
    {
        if (linkMap.containsKey(link)) {
            return true;
        }

        if (link.ref != null) {
            if (link.url != null) {
                return linkMap.containsKey(new Link(link.type, null, link.ref));
            } else {
                for (Link l : linkMap.keySet()) {
                    if (l.sameTargetAs(link)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public Map<Link,Element[]> getMap()
    {
        return linkMap;
    }
}
