/*
 * A small replacement for the DITA converter's domutil API (DOMUtil), written from this
 * project's callers, over the JDK's DOM.
 */
package com.obdelio.domutil;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

/**
 * DOM helper functions.
 */
public final class DOMUtil {
    private DOMUtil() {}

    public static final String XML_NS_URI = "http://www.w3.org/XML/1998/namespace";

    /**
     * A user data handler which carries the user data of a node over to its clones and imports.
     */
    public static final UserDataHandler COPY_USER_DATA = new UserDataHandler() {
        public void handle(short operation, String key, Object data, Node src, Node dst) {
            if (dst != null &&
                (operation == NODE_CLONED || operation == NODE_IMPORTED)) {
                dst.setUserData(key, data, this);
            }
        }
    };

    private static DOMImplementation domImplementation;

    /**
     * Returns the JDK's (namespace aware) DOM implementation.
     */
    public static synchronized DOMImplementation getDOMImplementation() {
        if (domImplementation == null) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
            factory.setNamespaceAware(true);
            try {
                domImplementation = factory.newDocumentBuilder().getDOMImplementation();
            } catch (ParserConfigurationException e) {
                throw new IllegalStateException(e);
            }
        }
        return domImplementation;
    }

    /**
     * Returns the parent of <code>node</code> if it is an element, otherwise null.
     */
    public static Element getParentElement(Node node) {
        Node parent = node.getParentNode();
        return (parent != null && parent.getNodeType() == Node.ELEMENT_NODE)
            ? (Element) parent : null;
    }

    /**
     * Returns the value of the specified attribute, or null when it is absent or contains
     * nothing but white space.
     */
    public static String getNonEmptyAttribute(Element elem, String namespaceURI,
                                              String localName) {
        String value = elem.getAttributeNS(namespaceURI, localName);
        // getAttributeNS returns "" for an absent attribute.
        return (value == null || value.trim().length() == 0) ? null : value;
    }

    /**
     * Tests whether <code>elem</code> has the specified namespace URI (null for none) and local
     * name.
     */
    public static boolean hasName(Element elem, String namespaceURI, String localName) {
        String ns = elem.getNamespaceURI();
        String name = elem.getLocalName();
        if (name == null) {
            // Created by a DOM Level 1 method.
            name = elem.getNodeName();
        }
        return localName.equals(name) &&
            ((namespaceURI == null) ? ns == null : namespaceURI.equals(ns));
    }

    /**
     * Returns the first child element of <code>parent</code> having the specified name, or null.
     */
    public static Element getChildElementByName(Element parent, String namespaceURI,
                                                String localName) {
        for (Node child = parent.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE &&
                hasName((Element) child, namespaceURI, localName)) {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * Returns the child element of <code>parent</code> at 0-based <code>index</code> among the
     * child elements, or null when there are fewer.
     */
    public static Element getNthChildElement(Element parent, int index) {
        int i = 0;
        for (Node child = parent.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (i == index) {
                    return (Element) child;
                }
                ++i;
            }
        }
        return null;
    }

    /**
     * Returns the base URL of <code>node</code>: the document URI, modified by the xml:base
     * attributes of the node and its ancestors. Returns null when none of these is known.
     */
    public static URL getBaseURL(Node node) {
        if (node == null) {
            return null;
        }
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            String uri = ((Document) node).getDocumentURI();
            try {
                return (uri == null) ? null : new URL(uri);
            } catch (MalformedURLException e) {
                return null;
            }
        }

        Node parent = node.getParentNode();
        if (parent == null) {
            parent = node.getOwnerDocument();
        }
        URL parentBase = getBaseURL(parent);

        if (node.getNodeType() == Node.ELEMENT_NODE) {
            String xmlBase = getNonEmptyAttribute((Element) node, XML_NS_URI, "base");
            if (xmlBase != null) {
                try {
                    return (parentBase == null)
                        ? new URL(xmlBase.trim()) : new URL(parentBase, xmlBase.trim());
                } catch (MalformedURLException ignored) {
                    // Keep parentBase.
                }
            }
        }
        return parentBase;
    }
}
