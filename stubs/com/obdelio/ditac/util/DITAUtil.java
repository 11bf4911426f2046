/*
 * A small replacement for the DITA converter's util API (DITAUtil), written from this project's
 * callers, over the JDK's DOM.
 */
package com.obdelio.ditac.util;

import com.obdelio.domutil.DOMUtil;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DITA helper functions: class attribute tests (" map/topicref "), topicref kinds, @domains.
 */
public final class DITAUtil {
    private DITAUtil() {}

    /**
     * Tests whether the class attribute of <code>elem</code> contains the token
     * <code>cls</code>, e.g. "map/topicref" (surrounding spaces are optional).
     */
    public static boolean hasClass(Element elem, String cls) {
        String value = elem.getAttributeNS(null, "class");
        if (value == null || value.length() == 0) {
            return false;
        }
        return (" " + value.replace('\t', ' ').replace('\n', ' ') + " ")
            .contains(" " + cls.trim() + " ");
    }

    /**
     * Tests whether <code>elem</code> has any of the classes.
     */
    public static boolean hasClass(Element elem, String[] classes) {
        for (String cls : classes) {
            if (hasClass(elem, cls)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first child element of <code>parent</code> having class <code>cls</code>, or
     * null.
     */
    public static Element findChildByClass(Element parent, String cls) {
        for (Node child = parent.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && hasClass((Element) child, cls)) {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * See DOMUtil.getNonEmptyAttribute.
     */
    public static String getNonEmptyAttribute(Element elem, String namespaceURI,
                                              String localName) {
        return DOMUtil.getNonEmptyAttribute(elem, namespaceURI, localName);
    }

    /**
     * Tests whether <code>topicref</code> points (through its href) to a local DITA topic or map,
     * that is, its scope (inherited in the map) is "local" and its format (inherited, else guessed
     * from the extension of the href) is "dita" or "ditamap". When <code>format</code> is not
     * null, format[0] receives that format.
     */
    public static boolean isLocalMapOrTopicRef(Element topicref, String[] format) {
        String href = getNonEmptyAttribute(topicref, null, "href");
        if (href == null) {
            return false;
        }

        String scope = inheritedAttribute(topicref, "scope");
        if (scope != null && !"local".equals(scope.trim())) {
            return false;
        }

        String fmt = inheritedAttribute(topicref, "format");
        if (fmt != null) {
            fmt = fmt.trim().toLowerCase(Locale.ROOT);
        } else {
            String path = href.trim();
            int hash = path.indexOf('#');
            if (hash >= 0) {
                path = path.substring(0, hash);
            }
            path = path.toLowerCase(Locale.ROOT);
            if (path.endsWith(".ditamap")) {
                fmt = "ditamap";
            } else if (path.endsWith(".dita") || path.endsWith(".xml") || path.length() == 0) {
                fmt = "dita";
            }
        }

        if (!"dita".equals(fmt) && !"ditamap".equals(fmt)) {
            return false;
        }
        if (format != null) {
            format[0] = fmt;
        }
        return true;
    }

    /**
     * The attribute of the topicref or of its closest topicref ancestor which has it.
     */
    private static String inheritedAttribute(Element topicref, String name) {
        for (Element e = topicref; e != null && hasClass(e, "map/topicref");
             e = DOMUtil.getParentElement(e)) {
            String value = getNonEmptyAttribute(e, null, name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static final Pattern DOMAIN = Pattern.compile("a?\\([^()]*\\)");

    /**
     * Tests whether content having the <code>targetDomains</code> (an @domains value such as
     * "(topic hi-d) a(props audience)") may be reused in a document having
     * <code>domains</code>: each domain of the target must also be a domain of the document.
     */
    public static boolean checkDomains(String domains, String targetDomains) {
        Set<String> available = parseDomains(domains);
        for (String domain : parseDomains(targetDomains)) {
            if (!available.contains(domain)) {
                return false;
            }
        }
        return true;
    }

    private static Set<String> parseDomains(String domains) {
        Set<String> set = new HashSet<String>();
        Matcher m = DOMAIN.matcher(domains);
        while (m.find()) {
            set.add(m.group().replaceAll("\\s+", " ").replace("( ", "(").replace(" )", ")"));
        }
        return set;
    }
}
