/*
 * Parses and builds XPointer fragments in two custom schemes, anchor and link, that share one
 * namespace. parseXPointer splits the scheme data on spaces into an AnchorXPtr or a LinkXPtr. Each
 * of these later resolves against a document by looking up its link type by name and asking
 * LinkHandlers for the matching element. getAnchorURL and getLinkURL work the other way, writing
 * an anchor or link as a fragment in the same syntax, so the text they produce is what
 * parseXPointer reads back.
 */
package com.obdelio.xmleditapp.linktype;

import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.xpointer.SimpleXPointer;
import com.obdelio.xml.xpointer.SimpleXPointerScheme;

import java.net.MalformedURLException;
import java.net.URL;

public final class LinkXPointerScheme implements SimpleXPointerScheme, Constants
{
    public static final Namespace SCHEME_NAMESPACE = Namespace.get("urn:xxe:link");
    public static final Name SCHEME_NAME1 = Name.get(SCHEME_NAMESPACE, "anchor");
    public static final Name SCHEME_NAME2 = Name.get(SCHEME_NAMESPACE, "link");

    public static final Name[] SCHEME_NAMES =
        new Name[] {SCHEME_NAME1, SCHEME_NAME2};

    public LinkXPointerScheme()
    {}
    
    public Name[] getSchemeNames()
    {
        return SCHEME_NAMES;
    }
    
    public SimpleXPointer parseXPointer(
        Name schemeName, String data, PrefixToNamespace declaredNamespaces)
    {
        if (schemeName == SCHEME_NAME1) {
            // anchor(name [type]).

            String name;
            String type;

            // Only the first space splits the data, and everything after it is the type. For
            // example, "sec1 xml:id" gives name "sec1" and type "xml:id", while "sec1" alone gets
            // type "default".
            int sp = data.indexOf(' ');
            if (sp >= 0) {
                name = data.substring(0, sp);
                type = data.substring(sp + 1);
            } else {
                name = data;
                type = "default";
            }

            // A leading or trailing space leaves the name or type empty, which rejects the pointer
            // with null.
            if ((name.length() == 0) || (type.length() == 0)) {
                return null;
            }

            return new AnchorXPtr(name, type);
        } else if (schemeName == SCHEME_NAME2) {
            // link(location ref [type]).

            String location, ref, type;

            // A space must follow the location even when the location is empty, so " r1" means no
            // location and ref "r1"; data without any space is rejected.
            int sp = data.indexOf(' ');
            if (sp < 0) {
                return null;
            }

            location = data.substring(0, sp);
            if (location.length() == 0) {
                location = null;
            }

            int prevSp = sp;
            // This search starts after the first space, so the test is true exactly when a second
            // space exists. For example, "a.xml r1 t" gives ref "r1" and type "t", and "a.xml r1"
            // gives type "default".
            sp = data.indexOf(' ', prevSp + 1);
            if (sp >= (prevSp + 1)) {
                ref = data.substring(prevSp + 1, sp);
                type = data.substring(sp + 1);
            } else {
                ref = data.substring(prevSp + 1);
                type = "default";
            }

            if (ref.length() == 0) {
                ref = null;
            }

            // At least one of location and ref must be non-empty, and a trailing second space,
            // which leaves an empty type, is also rejected.
            if (((location == null) && (ref == null)) ||
                (type.length() == 0)) {
                return null;
            }

            return new LinkXPtr(location, ref, type);
        } else {
            return null;
        }
    }

    private static final class AnchorXPtr implements SimpleXPointer
    {
        public final String name;
        public final String linkTypeName;

        public AnchorXPtr(String name, String linkTypeName)
        {
            this.name = name;
            this.linkTypeName = linkTypeName;
        }
        
        /**
         * Returns null when the document knows no link type of that name or no anchor matches;
         * otherwise it returns a one-element array.
         */
        public Node[] findNodes(Document doc, Object resolver)
        {
            LinkType linkType = LinkHandler.getLinkType(doc, linkTypeName);
            if (linkType == null) {
                return null;
            }

            Element targetElem = LinkHandlers.findAnchor(
                new Anchor(linkType, name), doc, false, null);
            if (targetElem == null) {
                return null;
            }
            return new Node[] {targetElem};
        }
    }
    
    private static final class LinkXPtr implements SimpleXPointer
    {
        public final String location;
        public final String ref;
        public final String linkTypeName;

        public LinkXPtr(String location, String ref, String linkTypeName)
        {
            this.location = location;
            this.ref = ref;
            this.linkTypeName = linkTypeName;
        }
        
        public Node[] findNodes(Document doc, Object resolver)
        {
            LinkType linkType = LinkHandler.getLinkType(doc, linkTypeName);
            if (linkType == null) {
                return null;
            }

            // A relative location resolves against the document's source URL, and a malformed one
            // returns null instead of searching without a URL. A null location leaves url null, so
            // the link is matched by its ref alone.
            URL url = null;
            if (location != null) {
                try {
                    url = URLUtil.createURL(doc.getSourceURL(), location);
                } catch (MalformedURLException e) {}
                
                if (url == null) {
                    return null;
                }
            }
            
            Element targetElem = LinkHandlers.findLink(
                new Link(linkType, url, ref), doc, false);
            if (targetElem == null) {
                return null;
            }
            return new Node[] {targetElem};
        }
    }

    /**
     * An xml:id anchor becomes a bare fragment holding its name. Other types use the scheme
     * syntax; for example, name "s1" of type "t" gives xmlns(l=urn:xxe:link)l:anchor(s1 t). The
     * type is left out for "default", matching the parser's default. A null anchor passes a null
     * fragment to setFragment.
     */
    public static URL getAnchorURL(URL docURL, Anchor anchor)
    {
        if (docURL == null) {
            return null;
        }

        String fragment = null;
        if (anchor != null) {
            String typeName = anchor.type.getName();
            if ("xml:id".equals(typeName)) {
                fragment = anchor.name;
            } else {
                StringBuilder temp = new StringBuilder();
                temp.append("xmlns(l=");
                temp.append(LinkXPointerScheme.SCHEME_NAMESPACE.uri);
                temp.append(")l:anchor(");
                temp.append(anchor.name);
                if (! "default".equals(typeName)) {
                    temp.append(' ');
                    temp.append(typeName);
                }
                temp.append(')');
                fragment = temp.toString();
            }
        }

        return URLUtil.setFragment(docURL, fragment);
    }

    public static URL getLinkURL(URL docURL, Link link)
    {
        if (docURL == null) {
            return null;
        }

        String fragment = null;

        if (link != null) {
            StringBuilder temp = new StringBuilder();
            temp.append("xmlns(l=");
            temp.append(LinkXPointerScheme.SCHEME_NAMESPACE.uri);
            temp.append(")l:link(");

            // The link URL is written relative to docURL with its own fragment removed, so it
            // cannot clash with the fragment being built.
            if (link.url != null) {
                String relUrl = URLUtil.getRawRelativePath(link.url, docURL);
                // Strip any fragment.
                relUrl = URIComponent.setRawFragment(relUrl, null);
                temp.append(relUrl);
            }
                
            // This space is always written, even when the URL or ref is absent, because
            // parseXPointer rejects link data that has no first space.
            temp.append(' ');
            if (link.ref != null) {
                temp.append(link.ref);
            }

            String typeName = link.type.getName();
            if (! "default".equals(typeName)) {
                temp.append(' ');
                temp.append(typeName);
            }
            temp.append(')');

            fragment = temp.toString();
        }

        return URLUtil.setFragment(docURL, fragment);
    }
}
