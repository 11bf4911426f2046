package com.obdelio.xmleditext.assembly;

import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.DocumentCache;
import com.obdelio.xml.name.Name;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * A resource declared by an assembly: a <code>resource</code> element having an
 * <code>xml:id</code>. Its URL is its <code>href</code> resolved against its base URL or, for a
 * resource having its content inline (no <code>href</code>), the URL of the document containing
 * the resource element. Resources whose URL cannot be determined are ignored.
 */
public final class ResourceInfo implements Constants
{
    public final String id;
    public final URL url;

    /**
     * The name of the root element of the resource and its title; both are null until
     * {@link #getTitle} has loaded the resource. documentTitle stays null when the resource has no
     * title.
     */
    public Name documentName;
    public String documentTitle;

    // Not null when the content of the resource is inline.
    private final Element inlineResource;

    private ResourceInfo(String id, URL url, Element inlineResource)
    {
        this.id = id;
        this.url = url;
        this.inlineResource = inlineResource;
    }

    /**
     * Returns the resources declared by the document, in document order.
     */
    public static ResourceInfo[] getAll(Document doc)
    {
        ArrayList<ResourceInfo> list = new ArrayList<ResourceInfo>();

        Element root = doc.getRootElement();
        if (root != null) {
            collectResources(root, list);
        }

        return list.toArray(new ResourceInfo[list.size()]);
    }

    private static void collectResources(Element element, ArrayList<ResourceInfo> list)
    {
        // The test is by reference, so only the very Name object RESOURCE_ELEM matches, never an
        // equal copy.
        if (element.getName() == RESOURCE_ELEM) {
            ResourceInfo resource = createResourceInfo(element);
            if (resource != null) {
                list.add(resource);
            }
            // A resource contains no other resource declaration.
            return;
        }

        for (Node child = element.getFirstChild(); child != null; 
             child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                collectResources((Element) child, list);
            }
        }
    }

    private static ResourceInfo createResourceInfo(Element element)
    {
        String id = element.getAttribute(Name.XML_ID);
        // A missing or blank xml:id drops the resource. The kept ID is trimmed, so " a " is found
        // as "a".
        if (id == null || (id = id.trim()).length() == 0) {
            return null;
        }

        String href = element.getAttribute(HREF_ATTR);
        // With no href the content is inline. Every inline resource of a document gets that
        // document's URL, so find(URL) returns only the first of them.
        if (href == null) {
            URL docURL = element.getSourceURL();
            return (docURL == null) ? null : new ResourceInfo(id, docURL, element);
        }

        URL url = null;
        try {
            // A malformed href drops the resource instead of failing the whole listing.
            url = URLUtil.createURL(element.getBaseURL(), href.trim());
        } catch (MalformedURLException ignored) {
        }

        return (url == null) ? null : new ResourceInfo(id, url, null);
    }

    /**
     * Returns the first resource declared by the document with this ID, or null.
     */
    public static ResourceInfo find(String id, Document doc)
    {
        for (ResourceInfo resource : getAll(doc)) {
            if (resource.id.equals(id)) {
                return resource;
            }
        }
        return null;
    }

    /**
     * Returns the first resource declared by the document at this URL (fragment included), or
     * null.
     */
    public static ResourceInfo find(URL url, Document doc)
    {
        String location = url.toExternalForm();

        for (ResourceInfo resource : getAll(doc)) {
            if (resource.url.toExternalForm().equals(location)) {
                return resource;
            }
        }
        return null;
    }

    /**
     * Suggests an ID for a new resource at this URL: the base name of the URL without its
     * extension, turned into an NCName, followed by "_2", "_3", etc. when an element of the
     * document already has this <code>xml:id</code>. For example, "intro.xml" gives "intro" and
     * "1 part.xml" gives "_1_part".
     */
    public static String createId(URL url, Document doc)
    {
        String name = URLUtil.getBaseName(url);
        if (name != null) {
            int dot = name.lastIndexOf('.');
            // Because dot must be above 0, a leading dot is not treated as an extension: ".hidden"
            // stays ".hidden", then becomes "_.hidden".
            if (dot > 0) {
                name = name.substring(0, dot);
            }
        }

        StringBuilder b = new StringBuilder();
        if (name != null) {
            for (int i = 0; i < name.length(); ++i) {
                char c = name.charAt(i);
                b.append(XMLText.isNCNameChar(c) ? c : '_');
            }
        }

        // A URL with no base name, or one made only of an extension, falls back to "resource".
        if (b.length() == 0) {
            b.append("resource");
        } else if (!XMLText.isNCNameStartChar(b.charAt(0))) {
            b.insert(0, '_');
        }
        String baseId = b.toString();

        HashSet<String> usedIds = new HashSet<String>();
        Element root = doc.getRootElement();
        if (root != null) {
            collectIds(root, usedIds);
        }

        String id = baseId;
        // Every xml:id in the document counts, not only those of resources. If "intro" and
        // "intro_2" are taken, the result is "intro_3".
        for (int i = 2; usedIds.contains(id); ++i) {
            id = baseId + "_" + i;
        }
        return id;
    }

    private static void collectIds(Element element, HashSet<String> ids)
    {
        String id = element.getAttribute(Name.XML_ID);
        if (id != null) {
            // Trimmed so that IDs compare the same way createResourceInfo and findElement compare
            // them.
            ids.add(id.trim());
        }

        for (Node child = element.getFirstChild(); child != null; 
             child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                collectIds((Element) child, ids);
            }
        }
    }

    /**
     * Loads the resource, if not already done, to set its documentName and documentTitle, and
     * returns its title. The resource is the element of the loaded document whose
     * <code>xml:id</code> is the fragment of its URL, else the root element; for an inline resource,
     * the first child element of the <code>resource</code> element. Its title is the text of its
     * <code>title</code> child element or of the <code>title</code> child of its
     * <code>info</code> or <code>head</code> child (DocBook, DITA, XHTML). A resource which cannot
     * be loaded (not XML, not found) keeps null fields.
     */
    public static String getTitle(ResourceInfo resource)
    {
        // documentName doubles as the "already loaded" flag. A resource that failed to load keeps
        // it null and is loaded again on every call.
        if (resource.documentName != null) {
            return resource.documentTitle;
        }

        Element element = null;
        if (resource.inlineResource != null) {
            // An inline resource with no child element leaves both fields null.
            element = resource.inlineResource.getFirstChildElement();
        } else {
            Document doc = null;
            try {
                // The fragment is removed, so every resource of one document shares a single cache
                // entry.
                doc = DocumentCache.getCache().get(
                    URLUtil.setRawFragment(resource.url, null));
            } catch (IOException ignored) {
            }

            if (doc != null) {
                String fragment = URLUtil.getFragment(resource.url);
                if (fragment != null) {
                    element = findElement(doc.getRootElement(), fragment);
                }
                // A fragment that names no element falls back to the root instead of giving no
                // title.
                if (element == null) {
                    element = doc.getRootElement();
                }
            }
        }

        if (element != null) {
            resource.documentName = element.getName();
            resource.documentTitle = findTitle(element);
        }
        return resource.documentTitle;
    }

    private static Element findElement(Element element, String id)
    {
        if (element == null) {
            return null;
        }

        String value = element.getAttribute(Name.XML_ID);
        if (value != null && id.equals(value.trim())) {
            return element;
        }

        for (Node child = element.getFirstChild(); child != null; 
             child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element found = findElement((Element) child, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String findTitle(Element element)
    {
        // A direct title child wins. Otherwise info is tried before head, and only the first child
        // with each name is looked at.
        Element title = findChild(element, "title");
        if (title == null) {
            Element info = findChild(element, "info");
            if (info == null) {
                info = findChild(element, "head");
            }
            if (info != null) {
                title = findChild(info, "title");
            }
        }

        return (title == null) ? null : title.getAllText(true);
    }

    private static Element findChild(Element element, String localName)
    {
        for (Node child = element.getFirstChild(); child != null; 
             child = child.getNextSibling()) {
            // Only the local name is compared, so a title, info or head in any namespace matches.
            if (child.getType() == Node.Type.ELEMENT && 
                localName.equals(((Element) child).getLocalName())) {
                return (Element) child;
            }
        }
        return null;
    }
}
