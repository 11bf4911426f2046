package com.obdelio.xmleditapp.linktype;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Structure;

import java.net.URL;

/**
 * Helpers used to find links and anchors in a document.
 */ 
public final class LinkHandlers
{
    /**
     * Holds only static helpers and is never instantiated.
     */
    private LinkHandlers()
    {
    }
    
    // --- FindAnchor
    
    /**
     * Find the target of an anchor in a document.
     *
     * @param anchor the anchor
     * @param document the document
     * @param traverseInclusions whether or not to traverse inclusions
     * @param anchorSourceURL when inclusions are traversed, only accept
     * targets having this source URL; null meaning accept all of them
     *
     * @return the target of <code>anchor</code> or null
     */
    public static Element findAnchor(Anchor anchor, Document document, 
                                     boolean traverseInclusions,
                                     final URL anchorSourceURL)
    {
        final String anchorName = anchor.name;
        
        // Every non-null value this handler returns is the link Element, so the cast of the
        // traverse result below holds.
        LinkHandler handler = new LinkHandler() {
                protected Object handleLink(Element link, 
                                            ElementType elementType, 
                                            Structure structure,
                                            LinkType linkType, 
                                            int what,
                                            RefList refs, 
                                            StringList anchors, 
                                            StringList errors)
                {
                    int anchorCount = anchors.size;
                    String[] list = anchors.list;
                    
                    for (int i = 0; i < anchorCount; ++i) {
                        if (anchorName.equals(list[i])) {
                            // With inclusions traversed and a source URL given, a name match
                            // counts only if the element's source URL equals anchorSourceURL. A
                            // null source URL never equals it. Otherwise the first name match is
                            // accepted.
                            if (traverseInclusions && anchorSourceURL != null) {
                                URL url = link.getSourceURL();
                                if (anchorSourceURL.equals(url)) {
                                    return link;
                                }
                            } else {
                                return link;
                            }
                        }
                    }
                    
                    // This element declares no anchor with the wanted name.
                    return null;
                }
            };

        // 2: anchors; 4: do not traverse inclusions.
        int mode = 2;
        if (!traverseInclusions) {
            // mode is 2 when inclusions are traversed and 6 (2|4) when they are not.
            mode |= 4;
        }
        
        // Only anchor.type is searched. The result is null when no element declares the anchor.
        return (Element) handler.traverse(document.getRootElement(), 
                                          LinkHandler.getDocumentType(document),
                                          new LinkType[] { anchor.type }, 
                                          mode);
    }
    
    // --- FindLink
    
    /**
     * First link pointing to a given target in a document.
     *
     * @param link the link
     * @param document the document
     * @param traverseInclusions whether or not to traverse inclusions
     *
     * @return the first XML element corresponding to <code>link</code> or
     * null
     */
    public static Element findLink(Link link, Document document, 
                                   boolean traverseInclusions)
    {
        final URL linkURL = link.url;
        final String linkRef = link.ref;

        LinkHandler handler = new LinkHandler() {
                protected Object handleLink(Element link, 
                                            ElementType elementType, 
                                            Structure structure,
                                            LinkType linkType, 
                                            int what,
                                            RefList refs, 
                                            StringList anchors, 
                                            StringList errors)
                {
                    int refCount = refs.size;
                    Object[] list = refs.list;

                    // The list stores two slots per reference: URL at the even index, ref string
                    // at the next. So refCount 4 means two references.
                    for (int i = 0; i < refCount; i += 2) {
                        if (sameTarget(linkURL, linkRef, 
                                       (URL) list[i], (String) list[i+1])) {
                            return link;
                        }
                    }

                    return null;
                }
            };

        // 1: links; 4: do not traverse inclusions.
        int mode = 1;
        if (!traverseInclusions) {
            mode |= 4;
        }

        return (Element) handler.traverse(document.getRootElement(), 
                                          LinkHandler.getDocumentType(document),
                                          new LinkType[] { link.type }, 
                                          mode);
    }

    /**
     * A null URL on either side matches any URL, because ref-only links carry no URL. Refs must be
     * both null or equal. Example: (null, "x") vs (file URL, "x") gives true; ("x") vs (null)
     * gives false.
     */
    private static boolean sameTarget(URL url1, String ref1, URL url2, String ref2)
    {
        boolean sameURL = (url1 == null || url2 == null || url1.equals(url2));
        boolean sameRef = (ref1 == null && ref2 == null ||
                           ref1 != null && ref1.equals(ref2));
        return sameURL && sameRef;
    }

    // --- FindLinkAfter
    
    /**
     * First link pointing to a given target after a given element in
     * a document.
     *
     * @param link the link
     * @param startElement the start element
     * @param traverseInclusions whether or not to traverse inclusions
     *
     * @return the first element <code>elem</code> placed after 
     * <code>startElement</code> and such that <code>link</code> is a link
     * starting in <code>elem</code> or null
     */
    public static Element findLinkAfter(Link link, final Element startElement, 
                                        boolean traverseInclusions)
    {
        final URL linkURL = link.url;
        final String linkRef = link.ref;

        LinkHandler handler = new LinkHandler() {
                // 0 means startElement not entered yet, 1 means entered, 2 means the first link
                // after entering has been skipped.
                private int foundStartElement;
                
                public Object enterElement(Element elem)
                {
                    // Compared by identity, and only the first entry counts.
                    if (foundStartElement == 0 && elem == startElement) {
                        foundStartElement = 1;
                    }
                    
                    return super.enterElement(elem);
                }

                protected Object handleLink(Element link, 
                                            ElementType elementType, 
                                            Structure structure,
                                            LinkType linkType, 
                                            int what,
                                            RefList refs, 
                                            StringList anchors, 
                                            StringList errors)
                {
                    switch (foundStartElement) {
                    case 0: // too early
                        break;

                    case 1: // skip first link found once startElement is entered
                        // That first link is skipped whatever its targets are.
                        foundStartElement = 2;
                        break;

                    case 2: 
                        {
                            int refCount = refs.size;
                            Object[] list = refs.list;

                            for (int i = 0; i < refCount; i += 2) {
                                // Same pairwise matching as in findLink.
                                if (sameTarget(linkURL, linkRef, 
                                               (URL) list[i], 
                                               (String) list[i+1])) {
                                    return link;
                                }
                            }
                        }
                        break;
                    }

                    return null;
                }
            };

        // Traversal starts at the root, not at startElement. Links before startElement are visited
        // but ignored by state 0.
        Document document = startElement.getDocument();
        // 1: links; 4: do not traverse inclusions.
        int mode = 1;
        if (!traverseInclusions) {
            mode |= 4;
        }

        return (Element) handler.traverse(document.getRootElement(), 
                                          LinkHandler.getDocumentType(document),
                                          new LinkType[] { link.type }, 
                                          mode);
    }

    // --- FindLinkBefore
    
    /**
     * Last link pointing to a given target placed before a given element in
     * a document.
     *
     * @param link the link
     * @param endElement the end element
     * @param traverseInclusions whether or not to traverse inclusions
     *
     * @return the last element <code>elem</code> placed before 
     * <code>endElement</code> and such that <code>link</code> is a link
     * starting in <code>elem</code> or null
     */
    public static Element findLinkBefore(Link link, final Element endElement, 
                                         boolean traverseInclusions)
    {
        final URL linkURL = link.url;
        final String linkRef = link.ref;

        LinkHandler handler = new LinkHandler() {
                // A non-null placeholder, so reaching endElement with no candidate still returns a
                // value distinct from null. It is mapped back to null at the end.
                private Object found = Boolean.FALSE;
                
                public Object enterElement(Element elem)
                {
                    // Compared by identity. At endElement the last candidate seen so far is
                    // returned instead of descending further.
                    if (elem == endElement) {
                        return found;
                    } else {
                        return super.enterElement(elem);
                    }
                }

                protected Object handleLink(Element link, 
                                            ElementType elementType, 
                                            Structure structure,
                                            LinkType linkType, 
                                            int what,
                                            RefList refs, 
                                            StringList anchors, 
                                            StringList errors)
                {
                    int refCount = refs.size;
                    Object[] list = refs.list;

                    for (int i = 0; i < refCount; i += 2) {
                        // Each match overwrites found, so the last matching link before endElement
                        // wins.
                        if (sameTarget(linkURL, linkRef, 
                                       (URL) list[i], (String) list[i+1])) {
                            // Possible candidate.
                            found = link;
                        }
                    }
                    
                    // Never returns a value here. The result can only come from enterElement or
                    // from traverse itself.
                    return null;
                }
            };

        Document document = endElement.getDocument();
        // 1: links; 4: do not traverse inclusions.
        int mode = 1;
        if (!traverseInclusions) {
            mode |= 4;
        }

        Object result = handler.traverse(document.getRootElement(), 
                                         LinkHandler.getDocumentType(document),
                                         new LinkType[] { link.type }, 
                                         mode);
                                         
        // FALSE means endElement was reached with no matching link before it.
        if (result == Boolean.FALSE) {
            return null;
        } else {
            return (Element) result;
        }
    }
}
