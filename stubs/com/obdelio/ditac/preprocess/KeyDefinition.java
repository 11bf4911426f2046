/*
 * A small replacement for the DITA converter's preprocess API (KeyDefinition), written from this
 * project's callers, over the JDK's DOM.
 */
package com.obdelio.ditac.preprocess;

import com.obdelio.ditac.util.DITAUtil;

import org.w3c.dom.Element;

/**
 * The definition of a key: a copy of the topicref (often a keydef) whose @keys names the key, with
 * its href made absolute.
 */
public class KeyDefinition {
    public final String key;

    /**
     * The defining topicref (a detached copy).
     */
    protected final Element element;

    private final boolean absoluteHref;

    /**
     * <code>absoluteHref</code> tells whether the href of the definition was written as an
     * absolute URL (rather than relative to its map).
     */
    public KeyDefinition(String key, Element element, boolean absoluteHref) {
        this.key = key;
        this.element = element;
        this.absoluteHref = absoluteHref;
    }

    /**
     * The absolute href of the key (may have a fragment), or null when the key has none.
     */
    public String getHref() {
        return getAttribute(null, "href");
    }

    public boolean isAbsoluteHref() {
        return absoluteHref;
    }

    /**
     * The value of an attribute of the definition, or null when it has none.
     */
    public String getAttribute(String namespaceURI, String localName) {
        return element.hasAttributeNS(namespaceURI, localName)
            ? element.getAttributeNS(namespaceURI, localName) : null;
    }

    /**
     * The topicmeta of the definition, or null.
     */
    public Element getMeta() {
        return DITAUtil.findChildByClass(element, "map/topicmeta");
    }
}
