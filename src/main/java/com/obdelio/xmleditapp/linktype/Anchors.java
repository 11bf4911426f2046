package com.obdelio.xmleditapp.linktype;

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
 * Collection of {@link Anchor anchors} defined in an XML document.
 */
public final class Anchors
{
    /**
     * Returns the collection of anchors defined in the specified document.
     * The first time, this method creates
     * a {@link Anchors} instance for the specified URL and stores it
     * as a property of the {@link DocumentCache.Entry} entry corresponding
     * to the URL.
     * <p>
     * Subsequent calls of {@code Anchors.getAnchors} with the same
     * URL and the same link types simply return this previously created
     * and cached {@link Anchors} instance.
     *
     * @param url URL of the document to parse
     *
     * @param types link types to consider when a link is encountered while
     * walking the document. {@code null} means
     * {@link LinkHandler#DEFAULT_LINK_TYPES}.
     *
     * @return a {@link Anchors} instance
     *
     * @exception IOException if the document cannot be loaded
    */
    public static Anchors getAnchors(URL url, LinkType[] types)
	throws IOException
    {
        DocumentCache.Entry entry = DocumentCache.getCache().getEntry(url);
        Document theDocument = entry.document;

        if (types == null)
            types = LinkHandler.DEFAULT_LINK_TYPES;

        // The key pairs a tag with the link types, so each set of link types gets its own cached
        // collection for the same URL.
        LinkTypesKey key = new LinkTypesKey("anchors", types);
        Anchors anchors = (Anchors) entry.getProperty(key);

        if (anchors == null)
        {
            anchors = new Anchors();

            // Stored before it is filled, so any lookup of the same URL and key made while
            // collecting returns this instance instead of starting another collection.
            entry.putProperty(key, anchors);

            // Errors are reported unless load option 0x1000 is set.
            boolean reportErrors = (entry.loadOptions & 0x1000) == 0;
            new Collector().collect(theDocument, types, reportErrors,
                                    anchors);
        }

        return anchors;
    }

    private final HashMap<Anchor,Element> anchorMap =
        new HashMap<Anchor,Element>();

    /**
     * Tells whether this collection contains the specified anchor.
     *
     * @param anchor anchor to look for
    */
    public boolean contains(Anchor anchor)
    {
        return anchorMap.containsKey(anchor);
    }

    /**
     * Returns a map from anchors to elements where those anchors have
     * been defined.
     *
     * @return a map from {@link Anchor} objects to {@link Element} objects
     */
    public Map<Anchor,Element> getMap()
    {
        // Returns the live map, not a copy. Changes made through it are seen by contains.
        return anchorMap;
    }

    public static final class Collector
	extends LinkHandler
    {
        // Anchors found.
        private HashMap<Anchor,Element> anchorMap;

        public Collector()
        {
        }

        public void collect(Document theDocument,
                            LinkType[] types,
                            boolean reportErrors,
                            Anchors result)
        {
            if (types == null)
                types = LinkHandler.DEFAULT_LINK_TYPES;

            // Writes straight into the result's map. A Collector can be reused with another
            // Anchors, which rebinds this field.
            this.anchorMap = result.anchorMap;

            // Only anchors are requested. LINK is never set here, so references are not gathered.
            int flags = Constants.ANCHOR;
            if (reportErrors)
                flags |= Constants.ERROR;

            traverse(theDocument.getRootElement(), 
                     LinkHandler.getDocumentType(theDocument),
                     types, flags);
        }

        protected Object handleLink(Element elem, ElementType elemType,
                                    Structure elemStruct,
                                    LinkType linkType, 
                                    int flags,
                                    RefList refs,
                                    StringList IDs,
                                    StringList errors)
        {
            if ((flags & Constants.ANCHOR) != 0)
            {
                // Reads only the first IDs.size entries of IDs.list. The array may hold more slots
                // than that.
                for (int i = 0, count = IDs.size; i < count; ++i)
                {
                    Anchor anchor = new Anchor(linkType, IDs.list[i]);

                    // The first definition wins. If ID "a" is on two elements, the one met first
                    // in the traversal stays mapped and the later one is put back out.
                    Element previous = anchorMap.put(anchor, elem);
                    if (previous != null)
                        anchorMap.put(anchor, previous); // restore existing mapping
                }
            }

            // Nothing is returned to the traversal. All results go into anchorMap.
            return null;
        }
    }
}
