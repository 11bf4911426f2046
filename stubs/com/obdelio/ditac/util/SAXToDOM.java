/*
 * A small replacement for the DITA converter's util API (SAXToDOM), written from this project's
 * callers, over the JDK's SAX and DOM.
 */
package com.obdelio.ditac.util;

import com.obdelio.domutil.DOMUtil;

import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler which builds a DOM in the given document. Each node created is appended to the top
 * of <code>nodeStack</code>; an element is pushed on start and popped on end.
 */
public class SAXToDOM extends DefaultHandler {
    protected final Document document;

    /**
     * When true, each element gets its NodeLocation (user data "NODE_LOCATION"), with its element
     * pointer when LoadDocument.isAddingElementPointer().
     */
    protected final boolean generateDOMFeatures;

    protected final Stack<Node> nodeStack = new Stack<Node>();
    protected Locator locator;

    public SAXToDOM(Document document, boolean generateDOMFeatures) {
        this.document = document;
        this.generateDOMFeatures = generateDOMFeatures;
    }

    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    public void startDocument() throws SAXException {
        nodeStack.clear();
        nodeStack.push(document);
    }

    public void endDocument() throws SAXException {
        nodeStack.clear();
    }

    public void startElement(String namespaceURI, String localName, String qName,
                             Attributes atts) throws SAXException {
        Element elem = document.createElementNS(
            (namespaceURI == null || namespaceURI.length() == 0) ? null : namespaceURI, qName);
        for (int i = 0; i < atts.getLength(); ++i) {
            String uri = atts.getURI(i);
            elem.setAttributeNS((uri == null || uri.length() == 0) ? null : uri,
                                atts.getQName(i), atts.getValue(i));
        }

        Node parent = nodeStack.peek();
        if (generateDOMFeatures && locator != null) {
            String pointer = null;
            if (LoadDocument.isAddingElementPointer()) {
                pointer = elementPointer(parent);
            }
            elem.setUserData("NODE_LOCATION",
                             new NodeLocation(locator.getSystemId(), locator.getLineNumber(),
                                              locator.getColumnNumber(), pointer),
                             DOMUtil.COPY_USER_DATA);
        }

        parent.appendChild(elem);
        nodeStack.push(elem);
    }

    /**
     * The pointer of an element about to be appended to <code>parent</code>: "/1" for the root,
     * else the parent's pointer followed by "/" and the 1-based index of the new element among
     * the element children. Null when the parent has no pointer.
     */
    private static String elementPointer(Node parent) {
        if (parent.getNodeType() == Node.DOCUMENT_NODE) {
            return "/1";
        }
        NodeLocation loc = (NodeLocation) parent.getUserData("NODE_LOCATION");
        if (loc == null || loc.elementPointer == null) {
            return null;
        }
        int index = 1;
        for (Node child = parent.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                ++index;
            }
        }
        return loc.elementPointer + "/" + index;
    }

    public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException {
        nodeStack.pop();
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        Node parent = nodeStack.peek();
        if (parent.getNodeType() == Node.DOCUMENT_NODE) {
            return;
        }
        Node last = parent.getLastChild();
        if (last != null && last.getNodeType() == Node.TEXT_NODE) {
            ((org.w3c.dom.Text) last).appendData(new String(ch, start, length));
        } else {
            parent.appendChild(document.createTextNode(new String(ch, start, length)));
        }
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        characters(ch, start, length);
    }

    public void processingInstruction(String target, String data) throws SAXException {
        nodeStack.peek().appendChild(document.createProcessingInstruction(target, data));
    }

    public void fatalError(SAXParseException e) throws SAXException {
        throw e;
    }

    public void error(SAXParseException e) throws SAXException {
        // Validity errors do not stop loading.
    }
}
