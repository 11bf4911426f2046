/*
 * Static helpers for DITA editing: class-attribute tests, id lookups, parsing and building of href
 * and keyref strings, and the functions behind DITA XPath extensions. Topics are found by walking
 * up the parent elements with lookupTopic, and getUniqueId and getHref build "topicId/elementId"
 * references from them. Key resolution reads the document set stored as a document property, and
 * uses it only when it implements KeyDefs or KeyDefinitions. The NodeIterator variants take the
 * iterator's first node, map a non-element to its parent element, and return "-", an empty string
 * or an empty iterator when nothing applies.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.IDDataType;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.NullNodeIterator;
import com.obdelio.xml.xpath.SingleNodeIterator;
import com.obdelio.xmleditapp.docset.DocumentSet;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Various utility functions for DITA editors.
 */
public final class DITAHelp
{
    private DITAHelp()
    {
    }

    /*
     * Name-and-other-tag-predicate helper functions.
     * -------------------------------------------------------------------*/

    public static boolean hasClass(Element e, String klass)
    {
        // Matches klass as a whole space-delimited token, which must be preceded by a space. For
        // example, class "- topic/topic " with "topic/topic" finds index 2, a space at 1 and a
        // space at 13, giving true, while "- topic/topicref " gives false because of the 'r'. Only
        // the first occurrence is examined, and an empty klass gives false.
        boolean result = false;

        String s = DocumentTypeUtil.getElementAttribute(e, Constants.CLASS_NAME, null);
        if(s != null) {
            int klasslen = klass.length();
            int index;

            if((klasslen > 0) && ((index = s.indexOf(klass)) > 0) &&
                    (s.charAt(index-1) == ' ')) {
                int i = index + klasslen;
                result = (i == s.length()) || (s.charAt(i) == ' ');
            }
        }

        return result;
    }

    /*
     * Miscellaneous helper functions.
     * -------------------------------------------------------------------*/

    public static Element findElementById(Tree tree, String id)
    {
        // A one-slot array carries the best match through the recursion; it stays null when
        // nothing matches.
        Element result[] = new Element[1];
        findElementById(tree, id, result);
        return result[0];
    }

    /**
     * Depth-first, pre-order search comparing trimmed id values. An element that is not inside an
     * inclusion ends the search at once, while the first match inside an inclusion is only kept as
     * a fallback and the search continues.
     */
    private static boolean findElementById(Tree tree, String id, Element result[])
    {
        Node child = tree.getFirstChild();
        while(child != null) {
            if(child.getType() == Node.Type.ELEMENT) {
                Element e = (Element) child;

                String value = e.getAttribute(Constants.ID_NAME);
                if(value != null) {
                    if((value.length() > 0) && value.trim().equals(id)) {
                        if(e.lookupInclusion() == null) {
                            result[0] = e;
                            return true;
                        } else if(result[0] == null) {
                            result[0] = e;
                        }
                    }
                }

                if(findElementById(e, id, result)) {
                    return true;
                }
            }

            child = child.getNextSibling();
        }

        return false;
    }

    /**
     * For example, " mykey/para1 " gives key "mykey" and id "para1", and "mykey" gives an id of
     * null. On failure result is left unchanged.
     */
    public static boolean splitKeyref(String keyref, KeyRef result)
    {
        if(keyref == null) {
            return false;
        }

        keyref = keyref.trim();
        int slash = keyref.indexOf('/');

        String key, id;
        if(slash < 0) {
            key = keyref;
            id = null;
        } else {
            key = keyref.substring(0, slash);
            id = keyref.substring(slash+1);
        }

        if(!(isValidKey(key) && (id == null || XMLText.isNmtoken(id)))) {
            return false;
        }

        result.key = key;
        result.id = id;
        return true;
    }

    /**
     * Accepts letters and digits in the Unicode sense of Character.isLetterOrDigit plus the listed
     * punctuation, so '/', '#' and spaces are rejected, as is an empty key.
     */
    public static boolean isValidKey(String key)
    {
        if((key == null) || (key.length() == 0)) {
            return false;
        }

        for(int i = 0, cnt = key.length(); i < cnt; ++i) {
            char c = key.charAt(i);

            switch(c) {
            case '-':
            case '_':
            case '.':
            case '~':
            case '!':
            case '*':
            case '(':
            case ')': 
            case '\'':
                break;

            default:
                if(!Character.isLetterOrDigit(c)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Reverses splitKeyref: ("k", "p") gives "k/p", and a null id gives just the key.
     */
    public static String joinKeyref(String key, String id)
    {
        if(id == null) {
            return key;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(key);
        builder.append('/');
        builder.append(id);
        return builder.toString();
    }

    /**
     * id must not be null. "t" fills result with "t" and null, and "t/p" fills it with "t" and
     * "p". The topic part must be a Name, the element part an NMTOKEN, and result is only written
     * on success.
     */
    public final static boolean isValidId(String id, String result[])
    {
        boolean good;

        int slash = id.indexOf('/');
        if(slash < 0) {
            good = XMLText.isName(id);
            if(good) {
                if(result != null) {
                    result[0] = id;
                    result[1] = null;
                }
            }
        } else {
            String topicId = id.substring(0, slash);
            if(!XMLText.isName(topicId)) {
                return false;
            }

            String elementId = id.substring(slash+1);
            if(!XMLText.isNmtoken(elementId)) {
                return false;
            }

            if(result != null) {
                result[0] = topicId;
                result[1] = elementId;
            }

            good = true;
        }

        return good;
    }

    /**
     * Fills result, which needs at least three slots, with the document, the topic id and the
     * element id. For example, "a.dita#t/p" gives "a.dita", "t", "p"; "#t" gives null, "t", null;
     * and "" gives three nulls and still returns true. The last '#' splits the string, and result
     * is not written on failure.
     */
    public static boolean splitHref(String href, String result[])
    {
        if(href == null) {
            return false;
        }

        href = href.trim();

        String destDoc = null;
        String absId = null;
        String relId = null;

        int lastSharp = href.lastIndexOf('#');
        if(lastSharp < 0) {
            if(href.length() > 0) {
                destDoc = href;
            }
        } else {
            if(lastSharp > 0) {
                destDoc = href.substring(0, lastSharp);
            }

            // The fragment is percent-decoded before it is split, so an escaped '/' inside an id
            // also counts as the separator.
            href = URIComponent.decode(href.substring(lastSharp+1));
            int slash = href.indexOf('/');
            if(slash < 0) {
                absId = href;
                if(!XMLText.isName(absId)) {
                    return false;
                }
            } else {
                absId = href.substring(0, slash);
                if(!XMLText.isName(absId)) {
                    return false;
                }

                relId = href.substring(slash+1);
                if(!XMLText.isNmtoken(relId)) {
                    return false;
                }
            }
        }

        result[0] = destDoc;
        result[1] = absId;
        result[2] = relId;

        return true;
    }

    /**
     * For example, ("a.dita", "t", "p") gives "a.dita#t/p" with both ids quoted for a fragment; id
     * is dropped when fragment is null, and all nulls give "".
     */
    public static String joinHref(String url, String fragment, String id)
    {
        StringBuilder builder = new StringBuilder();
        
        if(url != null) {
            builder.append(url);
        }
        
        if(fragment != null) {
            builder.append('#');
            builder.append(URIComponent.quoteFragment(fragment));

            if(id != null) {
                builder.append('/');
                builder.append(URIComponent.quoteFragment(id));
            }
        }

        return builder.toString();
    }

    /**
     * Returns null when e has no id, is in no topic, or its document has no source URL, and also
     * when the built URL is malformed.
     */
    public static URL getHref(Element e, boolean noIDForFullFile)
    {
        Element topic[] = new Element[1];

        String id = getUniqueId(e, topic);
        if(id == null) {
            return null;
        }

        id = URIComponent.quoteFragment(id);
        URL targetURL = topic[0].getDocument().getSourceURL();
        if(targetURL == null) {
            return null;
        }

        URL result;

        // A root topic referenced as a whole file gets the bare document URL when noIDForFullFile
        // is set.
        if(noIDForFullFile && (topic[0] == e) && (e.getParentElement() == null)) {
            result = targetURL;
        } else {
            String url = targetURL.toExternalForm();
            int lastSharp = url.lastIndexOf('#');
            if(lastSharp >= 0) {
                // Remove the previous id/fragment, if any.
                url = url.substring(0, lastSharp);
            }
            // For example, source file:/d/a.dita with unique id "t/p" gives file:/d/a.dita#t/p.
            url = url + "#" + id;

            try {
                targetURL = URLUtil.createURL(url);
            } catch(MalformedURLException ee) {
                targetURL = null;
            }

            result = targetURL;
        }

        return result;
    }

    /**
     * Gives the bare id for a topic and "topicId/id" for an element inside one. isTopic only
     * accepts elements that have an id attribute, so the topic's id read for the builder is never
     * null.
     */
    public static String getUniqueId(Element e, Element topic[])
    {
        String id = e.getAttribute(Constants.ID_NAME);
        if(id == null) {
            return null;
        }

        Element t = lookupTopic(e);
        if(t == null) {
            return null;
        }

        String result;

        if(topic != null) {
            topic[0] = t;
        }

        if(t == e) {
            result = id;
        } else {
            StringBuilder buffer = new StringBuilder(t.getAttribute(Constants.ID_NAME));
            buffer.append('/');
            buffer.append(id);

            result = buffer.toString();
        }

        return result;
    }

    /**
     * Returns the nearest ancestor-or-self that passes isTopic, that is, any element with an
     * ID-typed id attribute, whatever its class; null if there is none.
     */
    public static Element lookupTopic(Element e)
    {
        Element result = e;

        while(result != null) {
            if(isTopic(result)) {
                break;
            }
            result = result.getParentElement();
        }

        return result;
    }

    /**
     * Like {@link #lookupTopic(Element)}, but a topic is any element of class topic/topic, with
     * or without an id. Its id (or null) is returned in <code>topicId[0]</code>.
     */
    public static Element lookupTopic(Element e, String[] topicId)
    {
        // topicId needs at least one slot and is written only when a topic is found.
        Element result = e;
        while(result != null && !hasClass(result, "topic/topic")) {
            result = result.getParentElement();
        }

        if(result != null) {
            topicId[0] = result.getAttribute(Constants.ID_NAME);
        }

        return result;
    }

    /**
     * Returns the map (element of class map/map) which contains <code>e</code> (or is
     * <code>e</code>); null if there is none.
     */
    public static Element getMap(Element e)
    {
        Element result = e;
        while(result != null && !hasClass(result, "map/map")) {
            result = result.getParentElement();
        }
        return result;
    }

    /**
     * Returns the value of @locktitle in effect for <code>e</code>: that of the nearest
     * ancestor-or-self which specifies it. The default is false.
     */
    public static boolean lookupLocktitle(Element e)
    {
        // Values are trimmed; only "yes" and "no" decide, and any other value, including the
        // conref-target marker, passes the question on to the parent.
        for(Element elem = e; elem != null; elem = elem.getParentElement()) {
            String value = elem.getAttribute(Constants.LOCKTITLE_NAME);
            if(value != null) {
                value = value.trim();
                // "-dita-use-conref-target" does not say anything: keep looking up.
                if("yes".equals(value)) {
                    return true;
                } else if("no".equals(value)) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Returns the navtitle element of topicref, that is, the navtitle child of its topicmeta
     * child; null if there is none.
     */
    public static Element getNavtitleElement(Element topicref)
    {
        Element topicmeta = findChildByClass(topicref, "map/topicmeta");
        return (topicmeta == null) ? null : findChildByClass(topicmeta, "topic/navtitle");
    }

    /**
     * Returns the text of the navtitle element of topicref with white space collapsed; null if
     * there is no navtitle element or if its text is empty.
     */
    public static String getNavtitleText(Element topicref)
    {
        Element navtitle = getNavtitleElement(topicref);
        if(navtitle == null) {
            return null;
        }

        // Empty text is reported as null, the same as a missing navtitle.
        String text = navtitle.getAllText(/*trimAndCollapseWhiteSpace*/ true);
        return (text == null || text.length() == 0) ? null : text;
    }

    /**
     * Checks only direct element children and returns the first whose class matches.
     */
    private static Element findChildByClass(Element parent, String klass)
    {
        for(Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if(child.getType() == Node.Type.ELEMENT && hasClass((Element) child, klass)) {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * Relies on the document type: without attribute type information, or when the id is not
     * declared as type ID, the element is not a topic.
     */
    public static boolean isTopic(Element e)
    {
        boolean result = false;

        if(e.hasAttribute(Constants.ID_NAME)) {
            AttributeType type = DocumentTypeUtil.getAttributeType(e, Constants.ID_NAME);
            if(type != null) {
                if(type.getAttributeDataType() instanceof IDDataType) {
                    result = true;
                }
            }
        }

        return result;
    }

    /*
     * DITA-specific XPath functions helper functions.
     * -------------------------------------------------------------------*/

    public static String resolveKey(String key, Node context)
    {
        // Returns the key definition's href; null when the document set has no KeyDefs, the key is
        // unknown, or the definition has no href.
        String result = null;

        KeyDefs keyDefs = getKeyDefs(context);
        if(keyDefs != null) {
            KeyDef keyDef = keyDefs.getKeyDef(key);
            if(keyDef != null) {
                result = keyDef.href;
            }
        }

        return result;
    }

    private static KeyDefs getKeyDefs(Node context)
    {
        KeyDefs result = null;

        Document doc;
        if((context != null) && ((doc = context.getDocument()) != null)) {
            DocumentSet docSet = (DocumentSet) doc.getProperty(DocumentSet.DOCUMENT_SET_PROPERTY);
            // Only document sets that implement KeyDefs can resolve keys.
            if((docSet != null) && (docSet instanceof KeyDefs)) {
                result = (KeyDefs) docSet;
            }
        }

        return result;
    }

    /**
     * Returns the key definitions (with their attributes) of the document set which contains the
     * document of <code>context</code>; null if there are none.
     */
    public static KeyDefinitions getKeyDefinitions(Node context)
    {
        Document doc;
        if((context != null) && ((doc = context.getDocument()) != null)) {
            Object docSet = doc.getProperty(DocumentSet.DOCUMENT_SET_PROPERTY);
            if(docSet instanceof KeyDefinitions) {
                return (KeyDefinitions) docSet;
            }
        }
        return null;
    }

    /**
     * "-" means there is no element to work on, while "" means the element has no unique id.
     */
    public static String getUniqueId(NodeIterator it)
    {
        Element e = toElement(it);
        if(e == null) {
            return "-";
        }

        String result = getUniqueId(e, null);
        if(result == null) {
            result = "";
        }

        return result;
    }

    /**
     * Reads only the first node; an EvalException is treated like an empty iterator. An attribute
     * or text node maps to its parent element.
     */
    private static Element toElement(NodeIterator it)
    {
        XNode n = null;
        try {
            n = it.next();
        } catch(EvalException ignored) {
        }

        Element result = null;

        if((n != null) && (n instanceof Node)) {
            if(n.type() == XNode.Type.ELEMENT) {
                result = (Element) n;
            } else {
                result = ((Node) n).getParentElement();
            }
        }

        return result;
    }

    /**
     * Returns "-" when there is no context element, no KeyDefs, or the key has no href. A
     * malformed keyref or an unknown key throws RuntimeException with a localized message. For
     * example, key href "b.dita" with keyref "k/p" gives "b.dita#p", and href "b.dita#t" gives
     * "b.dita#t/p".
     */
    public static String resolveKeyRef(String keyref, NodeIterator it)
    {
        Element context = toElement(it);
        if(context == null) {
            return "-";
        }

        KeyDefs keyDefs = getKeyDefs(context);
        if(keyDefs == null) {
            return "-";
        }

        keyref = keyref.trim();
        int slash = keyref.indexOf('/');

        String key, id;
        if(slash < 0) {
            key = keyref;
            id = null;
        } else {
            key = keyref.substring(0, slash);
            id = keyref.substring(slash+1);
        }

        if(!(isValidKey(key) && (id == null || XMLText.isNmtoken(id)))) {
            throw new RuntimeException(Msg.msg("DH.invalidKeyref", keyref));
        }

        KeyDef keyDef = keyDefs.getKeyDef(key);
        if(keyDef == null) {
            throw new RuntimeException(Msg.msg("DH.unknownKey", key));
        }

        String result;

        if(keyDef.href == null) {
            result = "-";
        } else {
            if(id == null) {
                result = keyDef.href;
            } else {
                StringBuilder buffer = new StringBuilder(keyDef.href);

                char separator;
                if(keyDef.href.lastIndexOf('#') >= 0) {
                    // The key's href already has a fragment: the id
                    // is appended to it as an element id.
                    separator = '/';
                } else {
                    separator = '#';
                }
                
                buffer.append(separator);
                buffer.append(URIComponent.quoteFragment(id));

                result = buffer.toString();
            }
        }

        return result;
    }

    public static boolean isTopicElement(NodeIterator it)
    {
        Element e = toElement(it);
        if(e == null) {
            return false;
        }

        return isTopic(e);
    }

    public static NodeIterator getTopicAncestor(NodeIterator it)
    {
        Element e = toElement(it);
        if(e == null) {
            // No element or no enclosing topic both give an empty node set.
            return NullNodeIterator.INSTANCE;
        }

        Element topic = lookupTopic(e);
        if(topic == null) {
            return NullNodeIterator.INSTANCE;
        }

        return new SingleNodeIterator(topic);
    }
}
