/*
 * A small replacement for the DITA converter's util API (SAXToDOMFactory), written from this
 * project's callers, over the JDK's DOM.
 */
package com.obdelio.ditac.util;

import org.w3c.dom.Document;

/**
 * Creates the SAX handler which LoadDocument uses to build a DOM. Subclass it to build a
 * different tree.
 */
public class SAXToDOMFactory {
    public static final SAXToDOMFactory INSTANCE = new SAXToDOMFactory();

    protected SAXToDOMFactory() {}

    public SAXToDOM createSAXToDOM(Document document, boolean generateDOMFeatures) {
        return new SAXToDOM(document, generateDOMFeatures);
    }
}
